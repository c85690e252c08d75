/*
 * Works through the context of the reader's controller in MyApp.controller. isRunning asks
 * ActivityManager whether ttsService is among the running services, intentFor builds an intent
 * aimed at ttsService, and start hands an intent to ForegroundServiceStarter with that controller
 * context.
 */
package core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.ForegroundServiceStarter;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.service.ttsService;

/** Checks and starts the read-aloud foreground service (ttsService) from the reader. */
public final class PlaybackService {
    private PlaybackService() {
    }

    private static Context context() {
        // Null while no controller exists, in which case isRunning reports false.
        return MyApp.controller == null ? null : MyApp.controller.context;
    }

    @SuppressWarnings("deprecation")
    public static boolean isRunning() {
        Context ctx = context();
        if (ctx == null) return false;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Integer.MAX_VALUE asks for the running services without a cap on the count.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (ttsService.class.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static Intent intentFor(Context ctx) {
        return new Intent(ctx, ttsService.class);
    }

    public static void start(Intent intent) {
        ForegroundServiceStarter.startForegroundCompat(context(), intent);
    }
}
