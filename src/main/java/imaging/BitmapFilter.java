package imaging;

import android.content.Context;
import android.graphics.Bitmap;

/** One step applied to a decoded page image; null leaves the image as it was. */
public interface BitmapFilter {
    Bitmap apply(Context context, Bitmap bitmap);
}
