/*
 * Wraps the NotificationChannel constructor, which needs API 26 or later.
 */
package app.bluetooth;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
	public static NotificationChannel createChannel(String channelId, CharSequence name, int importance)
	{
		return new NotificationChannel(channelId, name, importance);
	}
}
