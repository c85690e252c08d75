/*
 * Tracks the app's activity lifecycle in static counters and answers which screen is showing by
 * reading the open counts kept on the main, text viewer, image viewer and options activities. The
 * lifecycle callbacks bump the counters, refresh MyApp on create, start, resume and stop, and
 * release it on destroy, swallowing any exception from those MyApp calls. Foreground means more
 * resumes than pauses, so the static queries rely on each resume being matched by a pause. reset()
 * and updateCounters() overwrite that state directly.
 */
package app.config;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actMain;
import com.alvario.easyview.actOption;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.actViewText;

import app.viewer.ActivityHelper;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Compared with pausedCount by isForeground and isInBackground; these counters are never
     * decremented, only zeroed by reset().
     */
    public static int resumedCount = 0;
    public static int pausedCount = 0;
    public static int startedCount = 0;
    public static int stoppedCount = 0;
    /**
     * Written only by markTimestamp, as wall-clock milliseconds.
     */
    public static long lastTimestamp = 0;
    /**
     * Starts true and is replaced on each resume and each stop by AppUtils.isScreenInteractive.
     */
    public static boolean appVisible = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        try {
            // The activity is registered before the refresh; a throw in either call silently skips
            // what follows inside the try.
            MyApp.setActivity(activity);

            MyApp.instance.refresh();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        ActivityTracker.startedCount += 1;

        try {
            MyApp.instance.refresh();
        } catch (Exception ex) {
        }

        // Runs after the refresh and outside the try, so an exception here reaches the lifecycle
        // caller.
        ActivityHelper.clearActivityState(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        ActivityTracker.resumedCount += 1;

        try {
            MyApp.instance.refresh();
        } catch (Exception ex) {
        }

        ActivityHelper.isDevMode(activity);

        // Updated after resumedCount has risen, so isForeground already reads true by this point
        // for a matched resume.
        appVisible = AppUtils.isScreenInteractive(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        ActivityTracker.pausedCount += 1;
    }

    public static void onPausedHook(Activity activity)
    {
    }

    public static void onCreatedHook(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ActivityTracker.stoppedCount += 1;
        try {
            MyApp.instance.refresh();
        } catch (Exception ex) {
        }
        appVisible = AppUtils.isScreenInteractive(activity);
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        try {
            // Runs for every destroyed activity, not only the last one.
            MyApp.instance.release();
        } catch (Exception ex) {
        }
    }

    /**
     * True only in the foreground, with the main activity count positive, no text viewer open and
     * no image viewer open.
     */
    public static boolean isMainScreenActive()
    {
        if (isForeground() == false ) {
            return false;
        }
        if (actMain.activeCount > 0 && actViewText.openCount <= 0 && actViewImage.activeCount <= 0) {
            return true;
        }
        return false;
    }
    public static boolean isViewingImage()
    {
        if ( actViewImage.activeCount > 0 ) {
            return true;
        }
        return false;
    }
    public static boolean isMainActive()
    {
        if ( actMain.activeCount > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * The same screen test as isMainScreenActive but without the foreground check, so it can be
     * true while the app is paused.
     */
    public static boolean isMainVisibleOnly()
    {
        if ( isMainActive() ) {
            if ( !isViewingText() ) {
                if ( !isViewingImage() ) {
                    return true;
                }
            }
        }
        return false;
    }
    public static boolean isOptionsShown()
    {
        if ( actOption.isOpen ) {
            return true;
        }
        return false;
    }


    public static boolean isViewingText()
    {
        if ( actViewText.openCount > 0 ) {
            return true;
        }
        return false;
    }
    public static boolean isInBackground()
    {
        // Exact complement of isForeground.
        if (ActivityTracker.resumedCount > ActivityTracker.pausedCount) {
            return false;
        }
        return true;
    }

    public static boolean isForeground()
    {
        // Example: 4 resumes and 3 pauses is foreground; 3 and 3 is not.
        if (ActivityTracker.resumedCount > ActivityTracker.pausedCount) {
            return true;
        }
        return false;
    }

    public static boolean isVisible()
    {
        return appVisible;
    }

    /** A text viewer that finishes no longer counts as open. */
    public static void remove(Activity activity)
    {
        // The count is floored at zero, and activities of any other type are ignored.
        if (activity instanceof actViewText && actViewText.openCount > 0) {
            actViewText.openCount -= 1;
        }
    }

    /**
     * Zeros the lifecycle counters and the screen counts but leaves appVisible and lastTimestamp
     * as they were; afterwards isForeground is false until the next resume.
     */
    public static void reset() {
        resumedCount = 0;
        pausedCount = 0;
        startedCount = 0;
        stoppedCount = 0;

        actMain.activeCount = 0;
        actViewImage.activeCount = 0;
        actViewText.openCount = 0;
        actOption.isOpen = false;
    }

    public static void markTimestamp() {
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Forces the state to read as main screen showing and app in foreground.
     */
    public static void updateCounters()
    {
        if ( actMain.activeCount <= 0 ) {
            // A count of 0 becomes 1, but a negative count only rises by one: -2 becomes -1 and
            // isMainActive still reads false.
            actMain.activeCount += 1;
        }

        if ( !ActivityTracker.isForeground() ) {
            if ( ActivityTracker.resumedCount <= ActivityTracker.pausedCount ) {
                // Example: 3 resumes and 5 pauses become 6 resumes, so isForeground turns true;
                // the pause count is left alone.
                ActivityTracker.resumedCount = ActivityTracker.pausedCount + 1;
            }
        }
    }
}
