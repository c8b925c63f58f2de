package callbacks;

import android.app.NotificationChannel;

/**
 * Creates notification channels; callers check for API 26 first.
 */
public abstract class NotificationChannelFactory {

	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
