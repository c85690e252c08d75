/*
 * Renders a PSD's composite image to the file pagePath with the PSD thumbnail decoder. It gives
 * false when the source can't be set, no bitmap comes back, saving fails, or decoding throws.
 */
package app.doc;

import android.content.Context;
import android.graphics.Bitmap;

import app.image.BitmapUtils;
import app.image.Clock;
import app.image.PsdThumbnailProvider;

/** Draws a PSD's composite image (sourcePath) into the image file pagePath (ReaderSession.renderPage). */
final class PsdPageRenderer {
    private PsdPageRenderer() {
    }

    static boolean render(Context context, Book page, String pagePath, String sourcePath) {
        PsdThumbnailProvider decoder = new PsdThumbnailProvider();
        try {
            if (!decoder.setSource(context, sourcePath)) {
                return false;
            }
            Bitmap bitmap = decoder.decodeSampled(context, 0, 0, 0, Clock.AUTO);
            return bitmap != null && BitmapUtils.saveBitmap(context, pagePath, bitmap, true);
        } catch (Exception | OutOfMemoryError ex) {
            return false;
        } finally {
            // This runs on every path, the early false return included, so the decoder is reset
            // however render ends.
            decoder.reset();
        }
    }
}
