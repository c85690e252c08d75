/*
 * Builds a home screen shortcut that opens one file path in the image viewer, labelled with the
 * file's name.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import java.io.File;

import app.settings2.ShortcutHelper;

/** Home screen shortcuts of files. */
public final class ShortcutUtils {
    private ShortcutUtils() {
    }

    /** A shortcut that opens the file in the image viewer (API 26+). */
    public static ShortcutInfo createShortcut(Context context, String path) {
        // The intent names its activity by class, so the shortcut always opens the image viewer,
        // carrying the path as an extra.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(context, "com.alvario.easyview.actViewImage");
        intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, path);
        // For "/sdcard/a.zip" the label is "a.zip"; a path with no name part, such as "/", gives
        // an empty name, so the whole path becomes the label.
        String label = new File(path).getName();
        return ShortcutHelper.createBuilder(context, path)
                .setShortLabel(label.isEmpty() ? path : label)
                .setIntent(intent)
                .build();
    }
}
