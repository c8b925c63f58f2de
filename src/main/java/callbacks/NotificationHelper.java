package callbacks;

/**
 * Hook called before a notification channel is built. The platform channel needs no preparation,
 * so it does nothing.
 */
public abstract class NotificationHelper {

	public static void prepare() {
	}
}
