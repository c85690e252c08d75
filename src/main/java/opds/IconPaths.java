package opds;

import android.content.Context;

import java.io.File;

/**
 * Where an OPDS catalogue's files are kept in the app's storage: its logo (one file per folder
 * name and key), and the folder of its downloaded books with their thumbnails.
 */
public abstract class IconPaths {

    public static String buildIconPath(Context context, String directory, String key) {
        File folder = new File(context.getFilesDir(), "opds_icons");
        return new File(folder, safeName(directory) + "_" + Integer.toHexString(String.valueOf(key).hashCode()) + ".img").getPath();
    }

    /** The folder of the catalogue with this key (its address). */
    public static String getCatalogFolder(Context context, String key) {
        return new File(new File(context.getFilesDir(), "opds"), Integer.toHexString(String.valueOf(key).hashCode())).getPath();
    }

    public static String getThumbFolder(Context context, String key) {
        return new File(getCatalogFolder(context, key), ".thumb").getPath();
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return !file.exists() || file.delete();
    }

    static String safeName(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }
}
