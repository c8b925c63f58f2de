/*
 * Runs a continuation against a finished task and completes the owner's source task with the
 * outcome: canceled if the input task was canceled, otherwise the continuation's return value or
 * the exception it threw.
 */
package tasks;

final class ContinuationRunnable implements Runnable {
	
	final TaskContinuation owner;
	
	final Task task;
	
	/**
	 * Default Constructor.
	 * @param owner Owner of this runnable.
	 * @param task Task reference.
	 */
	ContinuationRunnable(TaskContinuation owner, Task task) {
		this.owner = owner;
		this.task = task;
	}

	
    @Override
    public final void run() {
        if (this.task.isCanceled()) {
        	TaskContinuation.getSource(this.owner).setCanceled();
        	return;
        }

        final Object result;
        try {
        	result = TaskContinuation.getContinuation(this.owner).then(task);
        }
        catch(final ContinuationException ce) {
            // A ContinuationException is unwrapped so the source fails with its cause when that
            // cause is an Exception; otherwise the wrapper itself is stored.
            if (ce.getCause() instanceof Exception) { 
            	TaskContinuation.getSource(this.owner).setException((Exception)ce.getCause());
            } 
            else {
            	TaskContinuation.getSource(this.owner).setException(ce);
            }
            return;
        }
        catch(final Exception e) {
        	TaskContinuation.getSource(this.owner).setException(e);
        	return;
        }

        TaskContinuation.getSource(this.owner).setResult(result);
    }

}
