/*
 * Renders PDF pages with PdfBox for the viewer's page cache. open only records the path and checks
 * it with FileUtils.isValidFileAge. Each renderPage and countPages call loads the whole document
 * again, and any exception or OutOfMemoryError turns into false or 0.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.InputStream;

import app.files.FileUtils;

/** Renders the pages of a PDF into image files with PdfBox (a thumbnail-sized render when thumb is set). */
public class PdfSupport extends ImageDecoder {
    private final boolean thumb;
    private String path = "";

    public PdfSupport(boolean thumb) {
        this.thumb = thumb;
    }

    @Override
    public boolean open(Context context, String path) {
        this.path = path == null ? "" : path;
        return FileUtils.isValidFileAge(context, this.path, 0L);
    }

    /** The number of pages of the PDF at path (0 where it cannot be read). */
    public static int countPages(Context context, String path) {
        try {
            // PdfBox's resources are set up before every load.
            PDFBoxResourceLoader.init(context);
            try (InputStream in = FileUtils.openInputStream(context, path);
                 PDDocument document = PDDocument.load(in)) {
                return document.getNumberOfPages();
            }
        } catch (Exception | OutOfMemoryError ex) {
            return 0;
        }
    }

    @Override
    public boolean renderPage(Context context, String outPath, int page, Clock quality) {
        if (path.isEmpty()) return false;
        try {
            PDFBoxResourceLoader.init(context);
            try (InputStream in = FileUtils.openInputStream(context, path);
                 PDDocument document = PDDocument.load(in)) {
                // A page outside 0 to count - 1 gives false, not an exception.
                if (page < 0 || page >= document.getNumberOfPages()) return false;
                // PDFRenderer draws scale 1 at 72 dpi, so a 612 x 792 point page becomes 612 x 792
                // pixels. Scale 0.5, for thumbnails or low quality, gives 306 x 396 pixels.
                float scale = (thumb || quality == Clock.THUMB_MODE || quality == Clock.VERY_LOW) ? 0.5f : 1.0f;
                Bitmap bitmap = new PDFRenderer(document).renderImage(page, scale);
                return bitmap != null && BitmapUtils.saveBitmap(context, outPath, bitmap, true);
            }
        } catch (Exception | OutOfMemoryError ex) {
            return false;
        }
    }
}
