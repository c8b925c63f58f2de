package app.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks side by side on the shared thread pool rather than one after another.
 */
public abstract class AsyncRunner {

	@SafeVarargs
	public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
