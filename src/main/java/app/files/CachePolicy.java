package app.files;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How long files extracted into the cache stay valid, and which cached file came from which
 * archive entry.
 */
public final class CachePolicy {

    private static long maxAge = 0;

    private static final Map<String, String> cachedEntries = new LinkedHashMap<>();

    private CachePolicy() {
    }

    /** Sets the maximum age of a cached file, in milliseconds. */
    public static void applyExpiry(long millis) {
        maxAge = millis;
    }

    public static long getMaxAge() {
        return maxAge;
    }

    /** Records that the file at path now holds the archive entry entryName. */
    public static synchronized void updateCache(Context context, String path, String entryName) {
        if (path == null || path.isEmpty()) return;
        if (new File(path).isFile()) {
            cachedEntries.put(path, entryName);
        } else {
            cachedEntries.remove(path);
        }
    }
}
