package app.image;

import android.content.Context;

/**
 * The PDF text of the document the viewer has open, read through one shared PdfThumbnailProvider:
 * the whole text for a page's preview, a page's first line for its caption. reset drops the open
 * document (a page that belongs to no PDF or TIFF). An instance renders the pages of one document
 * (PdfSupport for PDF).
 */
public class ImageDecoder {
    private static final PdfThumbnailProvider provider = new PdfThumbnailProvider();

    protected ImageDecoder() {
    }

    /** Opens the document at path for rendering; false when it cannot be read (a decoder of no format). */
    public boolean open(Context context, String path) {
        return false;
    }

    /** Renders page of the open document into the image file outPath at the quality; false when nothing is open. */
    public boolean renderPage(Context context, String outPath, int page, Clock quality) {
        return false;
    }

    public static synchronized void reset() {
        provider.reset();
    }

    /** The text of the whole document at path, "" when it has none or cannot be read. */
    public static synchronized String getPreviewPath(Context context, String path) {
        if (!provider.setSource(context, path)) return "";
        String text = provider.renderThumbnail(context, new BaseDialog.Request());
        return text == null ? "" : text;
    }

    /** The first line of page's text (0-based, of count pages) in the document at path; "" when it has none. */
    public static synchronized String pageName(Context context, String path, int page, int count) {
        if (page < 0 || page >= count) return "";
        if (!provider.setSource(context, path)) return "";
        String text = provider.renderPage(context, page).trim();
        int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end).trim();
    }
}
