package app.image;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Whether an image file can be decoded whole within the heap the app has left: its pixel size
 * (4 bytes a pixel) against half the free heap, so the decode never takes the last of it.
 */
public class MemoryCheck {

    /** Heap bytes still free to the app. */
    static long availableHeap() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /** Bytes of the full decode, or -1 when the file's size cannot be read. */
    static long decodeBytes(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapDecoder.decodeFile(context, path, options);
        if (options.outWidth < 1 || options.outHeight < 1) return -1;
        return (long) options.outWidth * options.outHeight * 4L;
    }

    /** One full decode fits. */
    public static boolean canDecode(Context context, String path) {
        long bytes = decodeBytes(context, path);
        return bytes > 0 && bytes < availableHeap() / 2;
    }

    /** A full decode and one transformed copy of it (a rotation) fit together. */
    public static boolean fitsInMemory(Context context, String path) {
        long bytes = decodeBytes(context, path);
        return bytes > 0 && bytes * 2 < availableHeap() / 2;
    }
}
