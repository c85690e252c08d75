package core;

import android.content.Context;
import android.content.Intent;

/** Keeps the last system broadcast a viewer received (its action and when it came). */
public class ReceiverUtils {
    public static String lastAction = "";
    public static long lastTime = 0L;

    public static void onBroadcast(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        lastAction = intent.getAction();
        lastTime = System.currentTimeMillis();
    }
}
