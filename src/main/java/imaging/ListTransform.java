/*
 * Folds a page's filters into one Glide transformation, passing the bitmap through each in list
 * order.
 */
package imaging;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Runs a page image's filters, in order, as one Glide transformation. */
public class ListTransform extends BitmapTransformation {
    private final List<BitmapFilter> filters = new ArrayList<>();

    /**
     * Items that are not BitmapFilters are dropped, and the rest keep their order.
     */
    public ListTransform(List filters) {
        for (Object f : filters) {
            if (f instanceof BitmapFilter) {
                this.filters.add((BitmapFilter) f);
            }
        }
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap bitmap = toTransform;
        for (BitmapFilter filter : filters) {
            Bitmap out = filter.apply(null, bitmap);
            // A null result keeps the current bitmap, so a filter with nothing to do passes it on
            // to the next one unchanged.
            if (out != null) {
                bitmap = out;
            }
        }
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key uses the list's string form, which joins each filter's toString in order.
        messageDigest.update(("imaging.ListTransform" + filters).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        // Lists are equal when the same filters, by their equals, come in the same order.
        return o instanceof ListTransform && ((ListTransform) o).filters.equals(filters);
    }

    @Override
    public int hashCode() {
        return filters.hashCode();
    }
}
