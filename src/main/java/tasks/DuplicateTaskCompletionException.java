package tasks;

/**
 * Thrown when trying to complete a {@link Task} that is already complete.
 * 
 */
public final class DuplicateTaskCompletionException extends IllegalStateException {

    private DuplicateTaskCompletionException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Creates a new instance of {@link IllegalStateException} with a descriptive error message for the given {@link Task}.
     * @param task Task.
     * @return the exception.
     */
    public static IllegalStateException create(final Task task) {
        // Calling this for an incomplete task is itself a misuse, so a plain IllegalStateException
        // is returned instead.
        if (!task.isComplete()) {
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        }

        String errorMessage;
        // A failure is checked first and becomes the cause. Other outcomes carry a null cause.
        final Exception exception = task.getException();
        if (exception != null) {
            errorMessage = "failure";
        } else if (task.isSuccessful()) {
            errorMessage = "result ".concat(String.valueOf(task.getResult()));
        } else if (task.isCanceled()) {
            errorMessage = "cancellation";
        } else {
            errorMessage = "unknown issue";
        }

        // For example, a task that succeeded with 42 gives "Complete with: result 42".
        return new DuplicateTaskCompletionException("Complete with: " + errorMessage, exception);
    }

}
