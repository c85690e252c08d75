package viewer;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The webtoon pages decoded so far, shared by the viewer's list; cleared when another book opens. */
public class ToonPageCache {
    private static final LruCache<String, Bitmap> pages = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void clear() {
        pages.evictAll();
    }
}
