package app.screen;

import android.content.Context;
import android.os.SystemClock;

/** When the app last came to the front; the pass check measures its lock time from it. */
public final class ScreenLock {
    private static long lastActive = 0L;

    private ScreenLock() {
    }

    public static void refresh(Context context) {
        lastActive = SystemClock.elapsedRealtime();
    }

    public static long getLastActive() {
        return lastActive;
    }
}
