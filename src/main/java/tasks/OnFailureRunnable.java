/*
 * Passes a failed task's exception to the owner's listener under the owner's lock, skipping a null
 * listener.
 */
package tasks;

import util.Checks;

final class OnFailureRunnable implements Runnable {
	
	final FailureTarget owner;
	
	final Task task;
	
	OnFailureRunnable(FailureTarget owner, Task task) {
		this.owner = owner;
		this.task = task;
	}


    @Override
    public final void run() {
        synchronized (FailureTarget.getLock(this.owner)) {
            if (FailureTarget.getListener(this.owner) != null) {
                // The task must already hold an exception when this runs.
                FailureTarget.getListener(this.owner).setException((Exception)Checks.notNull(task.getException()));
            }
        }
    }
    
}
