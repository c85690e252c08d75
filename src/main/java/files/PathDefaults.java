package files;

import android.content.Context;

import app.config.ContextUtils;

/** Folders the app itself fills, whose files have no lasting name of their own. */
public final class PathDefaults {
    private PathDefaults() {
    }

    /**
     * The app's cache folder, where archive entries and downloads are unpacked for viewing; the
     * app's package name when no context is at hand.
     */
    public static String getDefaultPath() {
        Context context = ContextUtils.getCurrentAppContext();
        if (context == null) return "com.alvario.easyview";
        return context.getCacheDir().getPath();
    }
}
