package cache;

import android.content.Context;

import java.io.File;

/** The folder decoded page images are cached in. */
public final class ImageCache {
    private ImageCache() {
    }

    /** Makes sure the cache folder exists before pages are decoded into it. */
    public static File prepare(Context context) {
        File dir = new File(context.getCacheDir(), "image");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }
}
