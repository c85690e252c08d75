package render;

import android.graphics.Bitmap;

/**
 * One named page resource (an image of a book page): its key, where it is stored, the copy in
 * the cache, and the bitmap once loaded with its size.
 */
public class PageEntry {
    private final String name;
    private final String path;
    private final String cachePath;
    private Bitmap bitmap;
    private Object data;
    public int width, height;

    public PageEntry(String name, String path, String cachePath) {
        this.name = name == null ? "" : name;
        this.path = path;
        this.cachePath = cachePath;
    }

    public String getName() {
        return name;
    }

    /** The sort key of the entry lists: the name. */
    public String getKey() {
        return name;
    }

    /** The entry of the book the resource is read from (its stored path). */
    public String getEntryName() {
        return path;
    }

    public String getPath() {
        return path;
    }

    /** The copy in the cache, tried when the stored path is gone. */
    public String getAltPath() {
        return cachePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
