/*
 * Gates app features behind checks on MyApp.instance, on the sync base folder or on the installed
 * text-to-speech services. Every method except hasPaidAccess shows an error string through
 * MessageDispatcher at ERROR level when its check fails, then returns false. hasPaidAccess runs
 * the paid-or-purchase test without any message. An exception inside a check, such as a null
 * MyApp.instance, is caught and gives false with no message, so callers can use the result
 * directly to decide whether to go on.
 */
package app.viewer;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.reader.settings.LogFilter;

public abstract class FeatureGate {

    public static boolean ensureDeviceAccess(AppCompatActivity context) {
        try {
            if (MyApp.instance.hasDeviceAccess(context) == true) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.NOTE_12STR);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ensureAccessNotify(AppCompatActivity context) {
        try {
            // Same outcome as ensureAccess: hasPaidAccess tests the paid version and then a
            // purchase, and it turns its own exceptions into false, which here leads to the
            // message.
            if (hasPaidAccess(context) == true) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.NOTE_12STR);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasPaidAccess(AppCompatActivity context) {
        try {
            // The paid-version flag is checked first, so hasPurchase, which needs the activity, is
            // consulted only when that flag is false.
            if (MyApp.instance.isPaidVersion() == true) return true;
            if (MyApp.instance.hasPurchase(context) == true) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ensureExtraAccess(AppCompatActivity context) {
        try {
            if (MyApp.instance.hasExtraAccess(context) == true) return true;
            // Extra access and pro access report NOTE_13STR, while the device and paid gates
            // report NOTE_12STR.
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.NOTE_13STR);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ensureAccess(AppCompatActivity context) {
        try {
            if (MyApp.instance.isPaidVersion() == true) return true;
            if (MyApp.instance.hasPurchase(context) == true) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.NOTE_12STR);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ensureProAccess(AppCompatActivity context) {
        try {
            // Either the pro version or a purchase passes, so a purchase opens both this gate and
            // ensureAccess.
            if (MyApp.instance.isProVersion() == true) return true;
            if (MyApp.instance.hasPurchase(context) == true) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.NOTE_13STR);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sync (uploading a file's reading state to the sync folder) is open to those the sync
     * settings' own gate lets through: the pro version or a purchase, else its message.
     */
    public static boolean isSyncAllowed(AppCompatActivity context) {
        return ensureProAccess(context);
    }

    public static boolean ensureFeatureAccess(AppCompatActivity context, boolean enabled) {
        try {
            // The result depends only on SyncManager.hasBaseFolder with the caller's flag; the
            // activity is used only to reach the application context for the message.
            if (SyncManager.hasBaseFolder(enabled) == true) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.TTS_25);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A text-to-speech engine is installed on the device; without one read-aloud shows its error
     * message.
     */
    public static boolean isTtsSupported(AppCompatActivity context) {
        try {
            // Asks the package manager for services that handle the standard TTS service action;
            // an empty list means no engine can be found.
            android.content.Intent probe = new android.content.Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            if (!context.getPackageManager().queryIntentServices(probe, 0).isEmpty()) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.message_error_tts);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** The viewer's colour presets: the same gate as ensureAccess (the paid version or a purchase). */
    public static boolean isAllowed(AppCompatActivity context) {
        return ensureAccess(context);
    }

    /** Read-aloud is switched on in its settings; otherwise its error message shows. */
    public static boolean isTtsReady(AppCompatActivity context) {
        try {
            // Reads only the user setting, not whether an engine exists; isTtsSupported covers
            // that.
            if (MyApp.instance.isTtsEnabled()) return true;
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, R.string.message_error_tts);
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
