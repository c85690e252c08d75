package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests. A request for permissions already granted answers its
 * listener at once; otherwise the system asks the user.
 */
public class PermissionHelper {

    public interface PermissionResultListener {
        void onPermissionResult(boolean granted);
    }

    /** Listener of the request made when the text reader starts its call monitor. */
    public static class Options implements PermissionResultListener {
        /** Granted, the reader starts listening for calls (its WM_CALL_STATE_INIT). */
        @Override
        public void onPermissionResult(boolean granted) {
            if (granted) AppUtils.sendFileMessageNow(com.alvario.easyview.MyApp.controller.getTextHandler(),
                    app.reader.settings.MessageCode.WM_CALL_STATE_INIT.getCode());
        }
    }

    /** Listener of the request made when the image viewer starts its call monitor. */
    public static class Request implements PermissionResultListener {
        @Override
        public void onPermissionResult(boolean granted) {
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, boolean silent) {
        new PermissionHelper().requestPermissions(activity, silent, new String[] { permission });
    }

    /** 0 when granted, -1 when not. */
    public int checkPermission(Activity activity, boolean silent, String permission) {
        return hasPermission(activity, permission) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    public void requestPermission(Activity activity, int messageResId, PermissionResultListener listener, String... permissions) {
        if (missing(activity, permissions).isEmpty()) {
            if (listener != null) listener.onPermissionResult(true);
            return;
        }
        ToastHelper.show(activity, activity.getString(messageResId), true);
        requestPermissions(activity, false, permissions);
    }

    public void requestPermissions(Activity activity, boolean silent, String[] permissions) {
        List<String> missing = missing(activity, permissions);
        if (!missing.isEmpty()) ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
    }

    private static List<String> missing(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) if (!hasPermission(activity, p)) missing.add(p);
        return missing;
    }
}
