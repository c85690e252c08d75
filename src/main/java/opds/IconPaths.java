package opds;

import android.content.Context;

import app.config.AppUtils;
import app.config.StorageHelper;

/** Where the logo of a catalogue (or another listed item) is kept: one file per folder and key. */
public abstract class IconPaths {

    public static String buildIconPath(Context context, String directory, String key) {
        String folder = Integer.toHexString(String.valueOf(directory).hashCode());
        return AppUtils.joinPath(AppUtils.joinPath(StorageHelper.getAppFilesDir(context), "opds_icons"), folder + "_" + key + ".img");
    }
}
