package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import util.Checks;

/**
 * This class contains static utility methods to operate on or return {@link Task} instances. 
 * 
 */
public abstract class Tasks {

	/**
	 * Creates a {@link TaskImpl} that is immediately completed with the given exception.
	 * @param e Exception to handle the error.
	 * @return a new {@link TaskImpl} instance.
	 */
	public static Task forException(final Exception e) {
		// The returned task is already complete, holding the given exception.
		final TaskImpl source = new TaskImpl();
		source.setException(e);
		return source;
	}

	/**
	 * Creates a {@link TaskImpl} that is immediately completed with the given result.
	 * @param obj the Object returned by the task.
	 * @return a new {@link TaskImpl} instance.
	 */
	public static Task forResult(final Object obj) {
		final TaskImpl source = new TaskImpl();
		source.setResult(obj);
		return source;
	}
	
	/**
	 * Returns a {@link Task} that is completed with the result of the given callable.
	 * @param exe The Executor that should be used to run the callable.
	 * @param c the callable to be executed
	 * @return the task
	 */
	public static Task call(final Executor exe, final Callable c) {
		// Both arguments are checked before a task exists, so nothing is scheduled on bad input.
		Checks.checkNotNull(exe, "Executor must not be null");
		Checks.checkNotNull(c, "Callback must not be null");
		
		final TaskImpl source = new TaskImpl();
		// The task is returned at once and completes when the executor runs the callable. That may
		// be on another thread, or before this method returns if the executor runs commands
		// inline.
		exe.execute(new CallableRunnable(source, c));
		return source;
	}

}
