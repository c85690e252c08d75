/*
 * Keeps static references to a primary and a fallback AppCompatActivity and derives contexts from
 * them. getCurrentActivity uses the fallback when no primary is set and stores it as the primary,
 * while getPrimaryActivity returns the raw field without that fallback. release clears whichever
 * reference points at the given activity.
 */
package app.config;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class ContextUtils
{
    private static AppCompatActivity currentPrimaryActivity;
    private static AppCompatActivity fallbackActivity;

    public static Context getBaseContextOf(Activity obj) {
        if ( obj == null ) {
            return null;
        }
        return obj.getBaseContext();
    }

    @Nullable
    public static AppCompatActivity getPrimaryActivity()
    {
        return currentPrimaryActivity;
    }

    public static Context toApplicationContext(Context base) {
        if ( base == null ) {
            return null;
        }
        return base.getApplicationContext();
    }

    public static Context asContext(Context value) {
        return value;
    }

    /**
     * Unlike getBaseContextOf, a null activity throws here.
     */
    public static Context getAppContext(Activity activity) {
        return activity.getApplicationContext();
    }

    public static Context getAppContextViaActivity(Activity activity) {
        return getAppContext(activity);
    }


    public static Context getCurrentAppContext() {
        try {
            if ( getCurrentActivity() != null ) {
                return getCurrentActivity().getApplicationContext();
            }
        } catch (Exception ex) {
        }
        // Reached when there is no current activity or getApplicationContext throws; it returns
        // the activity itself, or null when none is set.
        return getCurrentActivity();
    }

    public static AppCompatActivity getCurrentActivity()
    {
        if ( currentPrimaryActivity == null ) {
            // Promotes the fallback, so later getPrimaryActivity calls return it too, until
            // release or setPrimaryActivity changes it.
            currentPrimaryActivity = fallbackActivity;
        }
        return currentPrimaryActivity;
    }

    public static void setFallbackActivity(AppCompatActivity activity)
    {
        fallbackActivity = activity;
    }

    public static void setPrimaryActivity(AppCompatActivity activity)
    {
        currentPrimaryActivity = activity;
    }

    /** A finishing activity is no longer the one the app reaches as current. */
    public static void release(Activity activity)
    {
        if (currentPrimaryActivity == activity) currentPrimaryActivity = null;
        if (fallbackActivity == activity) fallbackActivity = null;
    }
}
