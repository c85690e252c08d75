package app.compat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decode options that only newer platforms honour; callers check the API level first.
 */
public class OptionsCompat {
    /** Asks the decoder for the given pixel format. */
    public static void apply(BitmapFactory.Options options, Bitmap.Config config) {
        if (options != null && config != null) options.inPreferredConfig = config;
    }
}
