/*
 * Executes commands by posting them to a handler on the main looper, so each one runs later on the
 * main thread.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import handlers.LooperHandler;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
	
	private final Handler handler = new LooperHandler(Looper.getMainLooper());
	
	public MainThreadExecutor() {}
	
    @Override
    public final void execute(Runnable command) {
    	this.handler.post(command);
    }
    
    
}
