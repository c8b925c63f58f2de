package tasks;

import java.util.concurrent.Callable;

/**
 * Handles calls to {@link java.util.concurrent.Callable} for {@link Tasks}.
 * 
 */
final class CallableRunnable implements Runnable {

	/** Source task implementation. */
	final TaskImpl source;
	
	/** Callable instance. */
	final Callable callable;
	

	/**
	 * Default Constructor.
	 * @param source Task implementation.
	 * @param callable Callable instance.
	 */
	CallableRunnable(final TaskImpl source, final Callable callable) {
		super();
		this.source = source;
		this.callable = callable;
	}
	

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
	    // The source task is always completed. It gets either the result, the thrown Exception, or
	    // any other Throwable wrapped in a RuntimeException.
	    try {
	        this.source.setResult(this.callable.call());
	    }
	    catch(Exception e) {
	        this.source.setException(e);
	        
	    }
	    catch(Throwable t) {
	        this.source.setException(new RuntimeException(t));	    
	    }
	}
	
}
