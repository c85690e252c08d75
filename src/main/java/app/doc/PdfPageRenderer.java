/*
 * Renders one page of a PDF to an image file. The document opens from sourcePath, and the chosen
 * page is drawn to a bitmap and saved to pagePath. Any exception or out-of-memory error gives
 * false.
 */
package app.doc;

import android.content.Context;
import android.graphics.Bitmap;

import app.files.FileUtils;
import app.image.BitmapUtils;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.InputStream;

/** Draws one page of a PDF (sourcePath) into the image file pagePath (ReaderSession.renderPage). */
final class PdfPageRenderer {
    private PdfPageRenderer() {
    }

    static boolean render(Context context, Book page, String pagePath, String sourcePath, int pageIndex) {
        try {
            PDFBoxResourceLoader.init(context);
            try (InputStream in = FileUtils.openInputStream(context, sourcePath);
                 PDDocument document = PDDocument.load(in)) {
                // Page indexes count from 0, so a 3-page PDF accepts 0 to 2. Any other index gives
                // false before anything is drawn.
                if (pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
                    return false;
                }
                Bitmap bitmap = new PDFRenderer(document).renderImage(pageIndex);
                return bitmap != null && BitmapUtils.saveBitmap(context, pagePath, bitmap, true);
            }
        } catch (Exception | OutOfMemoryError ex) {
            return false;
        }
    }
}
