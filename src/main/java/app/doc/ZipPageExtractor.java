/*
 * Copies one named entry of an archive into the file pagePath. It gives false when the archive
 * won't open, the entry won't extract, or either step throws.
 */
package app.doc;

import android.content.Context;

import archive.ArchiveExtractor;

/** Extracts the entry name of the ZIP sourcePath into pagePath (ReaderSession.renderPage). */
final class ZipPageExtractor {
    private ZipPageExtractor() {
    }

    static boolean extract(Context context, Book page, String pagePath, String sourcePath, String name) {
        ArchiveExtractor archive = new ArchiveExtractor(false);
        try {
            return archive.openArchive(context, sourcePath) && archive.extractEntry(context, pagePath, name);
        } catch (Exception ex) {
            return false;
        } finally {
            // The archive is closed even when opening it failed.
            archive.closeArchive();
        }
    }
}
