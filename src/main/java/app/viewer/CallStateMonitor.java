/*
 * Watches the phone's call state so that a listener hears when a call starts ringing and when that
 * call ends. start checks the READ_PHONE_STATE permission, builds a monitor whose anonymous
 * PhoneStateListener subclass reports ringing and the idle state that follows to the
 * CallEventListener, and registers it with TelephonyManager. stop unregisters the same listener
 * object. Both factories return null on failure, and stop returns null on every path, so callers
 * can write monitor = stop(activity, monitor) to drop their reference.
 */
package app.viewer;

import app.bluetooth.CallEventListener;
import app.config.PermissionHelper;
import app.reader.settings.PageType;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class CallStateMonitor {
    public static boolean enabled = false;
    /** Set while read-aloud is paused by a ringing call, so that the end of the call resumes it. */
    public static boolean pausedByCall = false;

    /**
     * Stored from start's uiMode; the listener itself reads only callback.
     */
    private PageType mode = PageType.TEXT;
    private CallEventListener callback = null;
    private CallStateListener phoneListener = null;

    /**
     * A result of 0 is the only value taken as granted, and any exception counts as not granted.
     */
    public static boolean hasPhonePermission(AppCompatActivity activity, boolean silent) {
        try {
            int permission = new PermissionHelper().checkPermission(activity, silent, "android.permission.READ_PHONE_STATE");
            return (permission == 0);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Any exception is swallowed, so the caller learns the outcome only if the listener is called.
     */
    public static void requestPermission(AppCompatActivity activity, PermissionHelper.PermissionResultListener listener) {
        try {
            new PermissionHelper().requestPermission(activity, R.string.warn_phone_perm, listener, "android.permission.READ_PHONE_STATE");
        } catch (Exception error) {
            // request fail
        }
    }

    /**
     * A null monitor is accepted and yields null. Registering the listener again with LISTEN_NONE
     * cancels all of its callbacks.
     */
    public static CallStateMonitor stop(AppCompatActivity activity, CallStateMonitor monitor) {
        if (monitor == null) return null;
        try {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(monitor.phoneListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception error) {
            // stop fail
        }

        return null;
    }

    public static CallStateMonitor start(AppCompatActivity activity, PageType uiMode, CallEventListener listener) {
        try {
            boolean requested = true;
            // Passes true as the silent flag. Without the permission, no listener is registered
            // and null comes back.
            if (!hasPhonePermission(activity, requested)) {
                return null;
            }

            CallStateMonitor monitor = new CallStateMonitor();
            monitor.callback = listener;
            monitor.mode = uiMode;
            monitor.phoneListener = new CallStateListener() {
                // Set on RINGING and cleared only by the idle report. A call that is answered
                // (ringing, offhook, idle) still produces onCallIdle, while a call that never rang
                // produces none.
                boolean ringing = false;

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (TelephonyManager.CALL_STATE_RINGING == state) {
                        try {
                            ringing = true;
                            if (monitor.callback != null) monitor.callback.onCallRinging(incomingNumber);
                        } catch (Exception e) {}
                    }
                    try {
                        // 0 is TelephonyManager.CALL_STATE_IDLE.
                        if (state == 0) {
                            if (ringing) {
                                ringing = false;
                                if (monitor.callback != null) monitor.callback.onCallIdle(incomingNumber);
                            }
                        }
                    } catch (Exception e) {}
                }
            };

            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(monitor.phoneListener, CallStateListener.LISTEN_CALL_STATE);
            return monitor;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * A named subclass, so start can build the listener as an anonymous class; LISTEN_CALL_STATE
     * is the constant inherited from PhoneStateListener.
     */
    public static abstract class CallStateListener extends PhoneStateListener {}
}
