package compat.binding;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds a service connection through the given context.
 */
public abstract class ServiceBinder {

	public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
		return context.bindService(intent, connection, flags);
	}
}
