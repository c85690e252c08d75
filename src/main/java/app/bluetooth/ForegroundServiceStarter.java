/*
 * Starts a service as each Android version allows: startForegroundService from API 26 on,
 * startService before that. Any failure is ignored, including the API 31+ refusal to start a
 * foreground service.
 */
package app.bluetooth;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class ForegroundServiceStarter {
	public static void startForegroundCompat(Context context, Intent intent)
	{
		if(context == null) return;

		int sdkInt = Build.VERSION.SDK_INT;

		try {
			if(sdkInt >= 31) {
				try {
					context.startForegroundService(intent);
				} catch(ForegroundServiceStartNotAllowedException ignore) {
				}
			} else if(sdkInt >= 26) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch(Exception ignore) {
		}
	}
}
