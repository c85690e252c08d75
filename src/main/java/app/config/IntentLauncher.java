/*
 * Wraps the AndroidX activity-result API for starting an activity and receiving its result through
 * a callback. The launcher is registered once in the constructor; if registration throws, the
 * object stays unregistered and launch returns false. One callback slot is shared by all launches,
 * so each launch replaces it.
 */
package app.config;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

public class IntentLauncher
{
    private ResultCallback callback = null;
    private ActivityResultLauncher<Intent> launcher = null;

    public IntentLauncher(AppCompatActivity activity)
    {
        registerLauncher(activity);
    }

    private void registerLauncher(AppCompatActivity activity)
    {
        if ( launcher == null ) {
            try {
                // registerForActivityResult has to run before the activity reaches STARTED, so
                // this object belongs in the activity's creation step.
                launcher = activity.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onResult((ActivityResult) result));
            } catch (Exception ex) {
                launcher = null;
            }
        }
    }

    private void onResult(ActivityResult result)
    {
        try {
            // A result that arrives with no callback set is dropped, and exceptions thrown by the
            // callback are swallowed.
            if ( result != null && callback != null ) {
                callback.onResult(result);
            }
        } catch (Exception ex) {
        }
    }

    public void unregister()
    {
        try {
            if ( launcher != null ) {
                launcher.unregister();
            }
        } catch (Exception ex) {
        }
        // Cleared even if unregister throws, so afterwards isRegistered is false and launch
        // refuses.
        launcher = null;
    }

    public boolean isRegistered()
    {
        return launcher != null;
    }

    /**
     * Returns true when a launcher exists and launching does not throw. A result still pending
     * from an earlier launch goes to this callback.
     */
    public boolean launch(Intent intent, ResultCallback callback)
    {
        if ( launcher == null ) {
            return false;
        }

        this.callback = callback;

        try {
            launcher.launch(intent);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    public interface ResultCallback
    {
        void onResult(ActivityResult result);
    }
}
