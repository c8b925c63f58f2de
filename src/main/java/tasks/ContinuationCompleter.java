package tasks;

import java.util.concurrent.Executor;

/**
 * Runs a continuation that returns a Task. The source is completed with that task's outcome, not
 * with the antecedent's.
 */
final class ContinuationCompleter implements OnSuccessListener, OnCanceledListener, OnCompleteListener, OnFailureListener {
	
	/** Executor to run the continue with task. */
	private final Executor executor;
	
	/** Continuation to handle the task completion. */
	private final Continuation continuation;
	
	/** Task implementation for base operations. */
	private final TaskImpl source;
	
	
	/**
	 * Default Constructor.
	 * @param executor Executor to run the task.
	 * @param continuation Continuation to handle the task completion.
	 * @param source Task reference to base operation.
	 */
	public ContinuationCompleter(Executor executor, Continuation continuation, TaskImpl source) {
		this.executor = executor;
		this.continuation = continuation;
		this.source = source;
	}
	
	/**
	 * Continuation operation handler.
	 * @param instance Continuation completer instance.
	 * @return the continuation operation handler instance.
	 */
	static final Continuation getContinuation(final ContinuationCompleter instance) {
        return instance.continuation;
    }
	
	/**
	 * Base task operations handler.
	 * @param instance Continuation completer instance.
	 * @return the base task operations handler.
	 */
	static final TaskImpl getSource(final ContinuationCompleter instance) {
        return instance.source;
    }
	
	
    /**
     * setResult, setCanceled and setException only forward to source. They fire from the task
     * returned by the continuation.
     */
    @Override
    public void setResult(final Object obj) {
    	this.source.setResult(obj);
    }
    
    @Override
    public void setCanceled() {
    	this.source.setCanceled();
    }
    
    @Override
    public void onComplete(final Task task) {
    	// The antecedent's completion runs the continuation on the given executor rather than
    	// calling it inline.
    	this.executor.execute(new ContinueWithRunnable(this, task));
    }
    
    @Override
    public void setException(Exception exception) {
    	this.source.setException(exception);
    }
	
	
}
