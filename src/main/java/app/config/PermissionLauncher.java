/*
 * Wraps the AndroidX activity-result API for requesting one runtime permission and reporting the
 * answer to a callback. Registration happens once in the constructor, and a failure leaves it
 * unregistered so launch returns false. Only a granted permission reaches the callback; a denial
 * calls nothing.
 */
package app.config;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

public class PermissionLauncher
{
    private BoolCallback callback = null;
    private ActivityResultLauncher<String> launcher = null;

    public PermissionLauncher(AppCompatActivity activity)
    {
        registerLauncher(activity);
    }

    private void registerLauncher(AppCompatActivity activity)
    {
        if ( launcher == null ) {
            try {
                launcher = activity.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), result -> onResult((Boolean) result));
            } catch (Exception ex) {
                launcher = null;
            }
        }
    }

    private void onResult(Boolean result)
    {
        // Denied requests end here without calling the callback, and callback exceptions are
        // swallowed.
        if ( result ) {
            try {
                if ( callback != null ) {
                    callback.onResult(result);
                }
            } catch (Exception ex) {
            }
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
        // Cleared even if unregister throws, so isRegistered reads false afterwards.
        launcher = null;
    }

    public boolean isRegistered()
    {
        return launcher != null;
    }

    public boolean launch(String permission, BoolCallback callback)
    {
        if ( launcher == null ) {
            return false;
        }

        this.callback = callback;
        // Unlike IntentLauncher.launch, an exception from launching is not caught and reaches the
        // caller.
        launcher.launch(permission);

        return true;
    }

    public interface BoolCallback
    {
        void onResult(boolean result);
    }

}
