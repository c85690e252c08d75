package viewer;

import android.content.Context;

import archive.ArchiveExtractor;
import archive.ArchiveReader;

/** Opens archives for the image viewer and hands out the reader of the one opened last. */
public class ArchiveManager {
    private static ArchiveManager instance;

    private ArchiveExtractor extractor;

    public static synchronized ArchiveManager getInstance() {
        if (instance == null) instance = new ArchiveManager();
        return instance;
    }

    /** The reader of the archive at path, or null when it does not open. */
    public synchronized ArchiveReader openReader(Context context, String path) {
        if (extractor != null) extractor.closeArchive();
        extractor = new ArchiveExtractor(false);
        if (!extractor.openArchive(context, path)) return null;
        return extractor.getReader();
    }
}
