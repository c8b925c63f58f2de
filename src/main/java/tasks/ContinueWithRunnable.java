/*
 * Runs a continuation that returns a new Task and chains the owner to it, so that task's result,
 * failure or cancellation later reaches the owner's source task through the owner's listener
 * methods.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinueWithRunnable implements Runnable {
	
	final ContinuationCompleter owner;
	
	final Task task;
	
	/**
	 * Default Constructor.
	 * @param owner Owner of this runnable.
	 * @param task Task reference.
	 */
	ContinueWithRunnable(ContinuationCompleter owner, Task task) {
		this.owner = owner;
		this.task = task;
	}
	

	
    @Override
    public final void run() {
        Task resultTask;
        try {
        	resultTask = (Task)ContinuationCompleter.getContinuation(this.owner).then(task);
        }
        catch(final ContinuationException ce) {
            if (ce.getCause() instanceof Exception) {                
            	ContinuationCompleter.getSource(this.owner).setException((Exception)ce.getCause());
            	return;
            }
            
        	ContinuationCompleter.getSource(this.owner).setException(ce);
        	return;
        }
        catch(final Exception e) {
        	ContinuationCompleter.getSource(this.owner).setException(e);
        	return;
        }
        
        // A null task has nothing to attach listeners to, so the source fails with a
        // NullPointerException at once.
        if (resultTask == null) {
        	this.owner.setException(new NullPointerException("Continuation returned null"));

        	return;
        }

        // All three listeners are the owner, which hands success, failure or cancellation straight
        // on to its source task.
        final Executor executor = DirectExecutor.INSTANCE;
        resultTask.addOnSuccessListener(executor, this.owner);
        resultTask.addOnFailureListener(executor, this.owner);
        resultTask.addOnCanceledListener(executor, this.owner);
     }

}
