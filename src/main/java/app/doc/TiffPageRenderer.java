/*
 * Renders one TIFF page to the file pagePath through Picker. It gives false when the source can't
 * be set, no bitmap comes back, saving fails, or decoding throws.
 */
package app.doc;

import android.content.Context;
import android.graphics.Bitmap;

import app.image.BitmapUtils;
import app.image.Clock;
import app.image.Picker;

/** Draws one page of a TIFF (sourcePath) into the image file pagePath (ReaderSession.renderPage). */
final class TiffPageRenderer {
    private TiffPageRenderer() {
    }

    static boolean render(Context context, Book page, String pagePath, String sourcePath, int pageIndex) {
        Picker decoder = new Picker();
        try {
            if (!decoder.setSource(context, sourcePath)) {
                return false;
            }
            // pageIndex goes in as the first argument, where the PSD renderer passes 0 for its
            // single image.
            Bitmap bitmap = decoder.decodeSampled(context, pageIndex, 0, 0, Clock.AUTO);
            return bitmap != null && BitmapUtils.saveBitmap(context, pagePath, bitmap, true);
        } catch (Exception | OutOfMemoryError ex) {
            return false;
        } finally {
            decoder.reset();
        }
    }
}
