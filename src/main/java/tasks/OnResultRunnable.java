package tasks;

final class OnResultRunnable implements Runnable {
	
	final ResultTarget owner;
	
	final Task task;
	
    OnResultRunnable(ResultTarget owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (ResultTarget.getLock(this.owner)) {
            if (ResultTarget.getListener(this.owner) != null) {
                // Like the success runnable, this passes the task's result value instead of the
                // task.
                ResultTarget.getListener(this.owner).onResult(this.task.getResult());
            }
        }
    }
    
}
