/*
 * Passes a successful task's result to the owner's listener, holding the owner's lock across both
 * the null check and the call so a null listener is skipped.
 */
package tasks;

final class OnSuccessRunnable implements Runnable {

	final SuccessTarget owner;
	
	final Task task;
	
    OnSuccessRunnable(final SuccessTarget owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (SuccessTarget.getLock(this.owner)) {
            if (SuccessTarget.getListener(this.owner) != null) {
                // The listener receives the task's result value, not the task itself.
                SuccessTarget.getListener(this.owner).setResult(this.task.getResult());
            }
        }
    }
    
}
