// Stand-in for Glide's WebP integration WebpBitmapFactory (a native libwebp binding that Maven
// Central does not serve). Android's own BitmapFactory decodes WebP since API 14 (lossless and
// alpha since 18), so this hands the stream to it.
package com.bumptech.glide.integration.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

public class WebpBitmapFactory {
    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        return BitmapFactory.decodeStream(is, outPadding, opts);
    }
}
