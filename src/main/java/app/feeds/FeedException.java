package app.feeds;

/**
 * Unchecked exception carrying a message and the underlying cause.
 */
public class FeedException extends RuntimeException {

   public FeedException(String message, Throwable cause) {
      super(message, cause);
   }
}
