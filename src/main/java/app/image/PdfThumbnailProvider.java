/*
 * Extracts the text of a PDF with PDFBox, either of the whole document or of one page, and keeps
 * each result in a FileStore cache keyed by page index. Both renderThumbnail and renderPage first
 * call setSource, which checks that the file exists and empties the cache when the resolved path
 * differs from the previous one, and only then read the cache. On a miss they open the file, run
 * PDFTextStripper over a page range and store the string. The page count is loaded lazily into the
 * inherited pageCount field.
 */
package app.image;

import android.content.Context;

import app.config.ContextUtils;
import app.config.StorageHelper;
import app.doc.ReaderSession;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.text.FileStore;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.InputStream;

public class PdfThumbnailProvider extends BaseDialog {

    /**
     * Holds page texts under keys of the form "page_" plus the index. It must be emptied whenever
     * the source file changes, which setSource and its failure path do.
     */
    private final FileStore cache = new FileStore(true);

    public PdfThumbnailProvider() {
        this.fileType = FileType.PDF;
    }

    /**
     * Returns null when nothing is cached for the index, and callers treat that as a miss; for
     * example index 3 reads key "page_3".
     */
    private String readCachedPage(int pageIndex) {
        String key = "page_" + pageIndex;
        return cache.getString(key, null);
    }

    public static boolean isSupported() {
        return true;
    }

    private void cachePage(int pageIndex, String bitmap) {
        String key = "page_" + pageIndex;
        cache.putString(key, bitmap);
    }

    private void clearCache() {
        cache.clear();
    }

    @Override
    public String renderThumbnail(Context context, Request request) {
        if (!isSupported() || path == null || path.isEmpty()) {
            return null;
        }
        try {
            // setSource runs before the cache read so that a switched or missing file empties the
            // cache first and text from another file is not returned.
            if ( ! setSource(context, path)) {
                return null;
            } else {
                // Index -1 holds the result for the whole document.
                String cachedPage = readCachedPage(-1);
                if (cachedPage != null) {
                    return cachedPage;
                } else {
                    // The document is loaded again on every miss and closed by the
                    // try-with-resources block.
                    String pdfPath = StorageHelper.resolvePath(context, path);
                    try (InputStream fis = FileUtils.openInputStream(context, pdfPath);
                         PDDocument renderer = PDDocument.load(fis); ) {
                        int pageCount = renderer.getNumberOfPages();
                        // A document without pages yields null and caches nothing.
                        if (pageCount < 1) {
                            return null;
                        } else {
                            // PDFTextStripper numbers pages from 1, so pages 1 through pageCount
                            // cover the whole document, and the joined text is cached under index
                            // -1.
                            PDFTextStripper pdfRender = new PDFTextStripper();
                            pdfRender.setStartPage(1);
                            pdfRender.setEndPage(pageCount);
                            String bitmap = pdfRender.getText(renderer);
                            cachePage(-1, bitmap);
                            return bitmap;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any failure while opening or stripping ends here and returns null without touching the
        // cache.
        return null;
    }

    @Override
    protected boolean setSource(Context context, String path) {
        if (!isSupported()) {
            return false;
        }
        try {
            // A null or empty path empties the cache and resets the base state before reporting
            // failure.
            if (path == null || path.isEmpty()) {
                clearCache();
                reset();
                return false;
            }
            // When the base class accepts the path, the method returns at once and the cache is
            // left as it is.
            if (super.setSource(context, path)) {
                return true;
            }
            reset();
            StorageEntry file = new StorageEntry(context, path);
            if (!file.exists()) {
                clearCache();
                return false;
            }
            String newId = StorageHelper.resolvePath(context, path);
            // this.path still holds the previous file here and is assigned only after this check.
            // A changed path, compared with letter case, or no previous path empties the page
            // cache. So cached pages always belong to the current file.
            String prevId = StorageHelper.resolvePath(context, this.path);
            if (prevId.isEmpty() || !prevId.equals(newId)) {
                clearCache();
            }
            this.path = path;
            return true;
        } catch (Exception e) {
            // The exception message is lowercased and matched against fixed fragments; on a match
            // the lowercased message is stored in ReaderSession.pendingPath for other code to
            // read. Any exception also resets the base state and empties the cache.
            String errMsg = e.getMessage();
            if (errMsg != null) {
                errMsg = errMsg.toLowerCase();
                if (errMsg.contains("pass")
                        || errMsg.contains("ncorrect")
                        || errMsg.contains("corrupted")
                        || errMsg.contains("format")) {
                    ReaderSession.pendingPath = errMsg;
                }
            }
            resetProvider();
            clearCache();
            return false;
        }
    }

    @Override
    public void reset() {
        try {
            resetProvider();
        } catch (Exception e) {
        }
    }

    @Override
    public int getPageCount() {
        if (!isSupported()) {
            return 0;
        }
        // A pageCount of zero or less means the count is not known yet; it is filled by loading
        // the document through the current app context, and a failed load leaves it unchanged.
        if (pageCount <= 0) {
            Context context = ContextUtils.getCurrentAppContext();
            String pdfPath = StorageHelper.resolvePath(context, path);
            try (InputStream fis = FileUtils.openInputStream(context, pdfPath);
                    PDDocument renderer = PDDocument.load(fis); ) {
                pageCount = renderer.getNumberOfPages();
            } catch (Exception e) {
            }
        }
        return pageCount;
    }

    /**
     * Calls the base reset and swallows any exception; reset and the failure path of setSource
     * both go through it.
     */
    public void resetProvider() {
        try {
            super.reset();
        } catch (Exception e) {
        }
    }

    public String renderPage(Context context, int pageIndex) {
        if (!isSupported() || path == null || path.isEmpty()) {
            return "";
        }
        try {
            if ( ! setSource(context, path)) {
                return "";
            } else {
                // Each page has its own cache entry, so index 2 reads key "page_2".
                String cachedPage = readCachedPage(pageIndex);
                if (cachedPage != null) {
                    return cachedPage;
                } else {
                    String pdfPath = StorageHelper.resolvePath(context, path);
                    try (InputStream fis = FileUtils.openInputStream(context, pdfPath);
                            PDDocument renderer = PDDocument.load(fis); ) {
                        // The count taken from the already open document fills pageCount, so the
                        // getPageCount calls below do not load the file again.
                        if (pageCount <= 0) {
                            pageCount = renderer.getNumberOfPages();
                        }
                        // Out of range indexes return an empty string; with 5 pages the valid
                        // indexes are 0 to 4.
                        if (pageIndex < 0 || pageIndex >= getPageCount()) {
                            return "";
                        } else {
                            if (pageIndex >= getPageCount()) {
                                pageIndex = getPageCount() - 1;
                            }
                            if (pageIndex < 0) {
                                pageIndex = 0;
                            }
                            // Converts the zero-based index to a one-based page; index 0 extracts
                            // page 1 only, since start and end page are equal.
                            int pageNumber = pageIndex + 1;
                            PDFTextStripper pdfRender = new PDFTextStripper();
                            pdfRender.setStartPage(pageNumber);
                            pdfRender.setEndPage(pageNumber);
                            String bitmap = pdfRender.getText(renderer);
                            cachePage(pageIndex, bitmap);
                            return bitmap;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Failures here return an empty string, whereas renderThumbnail returns null.
        return "";
    }
}
