// Stand-in for the JPEG 2000 decoder (a native library that no package registry reached here
// serves). Own code: it reports the format as unavailable, so JP2 files are not offered among
// the image extensions, and every load, size probe or page save refuses.
package app.image;

import android.content.Context;
import android.graphics.Point;

public class Jp2Support {

    private String path = "";
    private int pageCount = 0;

    /** Whether a JPEG 2000 decoder is present: never in this build. */
    public static boolean isAvailable() {
        return false;
    }

    /** The size of a JP2 image; null, as no decoder can read it. */
    public static Point getImageSize(Context context, String path) {
        return null;
    }

    /** Opens the file; false, as no decoder can read it, and the state is left empty. */
    public boolean load(Context context, String path) {
        this.path = "";
        this.pageCount = 0;
        return false;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Whether path is the file loaded last. */
    public boolean matches(String path) {
        return !this.path.isEmpty() && this.path.equals(path);
    }

    /** Writes the page to filename as a JPEG; false, as nothing is loaded. */
    public boolean save(Context context, String filename, long cacheTime) {
        return false;
    }
}
