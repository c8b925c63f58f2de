/*
 * Tells the owner's listener that a task was canceled, reading the listener under the owner's lock
 * and skipping it when null.
 */
package tasks;

final class OnCanceledRunnable implements Runnable {
	
	final CancelTarget owner;
	
    OnCanceledRunnable(CancelTarget owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        synchronized (CancelTarget.getLock(this.owner)) {
            if (CancelTarget.getListener(this.owner) != null) {
                CancelTarget.getListener(this.owner).setCanceled();
            }
        }
    }

}
