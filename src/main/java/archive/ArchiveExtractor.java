/*
 * Opens an archive by picking a chain of reader classes from the file extension and keeping the
 * first reader that constructs in handler, which the listing, selection and extraction methods
 * then use. Every attempt in a chain stores the password under the archive path, clears failed and
 * builds a reader. A NoClassDefFoundError moves on to the next reader, while any other exception
 * goes to reportError, which sets failed on a password error and so stops the chain.
 * extractArchive drives a whole-archive extraction through openInternal and extractEntry, checks
 * that each output stays under one folder and reports progress to an ExtractListener. lastError
 * and zipFile are static and shared by all instances; zipFile backs separate zip4j methods that
 * build a ZIP file.
 */
package archive;

import android.content.Context;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.doc.ReaderSession;
import app.files.CachePolicy;
import app.files.FileExtensions;
import app.files.FileUtils;
import app.text.DataBuffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.ZipFile;

/**
 * Unified interface for extracting files from archives.
 *
 * Usage:
 *   ArchiveExtractor extractor = new ArchiveExtractor(false);
 *   extractor.openArchive(context, archivePath);
 *   extractor.extractEntry(context, outputPath, entryName);
 *   extractor.closeArchive();
 */
public class ArchiveExtractor {

    // Store error for propagation to caller
    public static String lastError = "";

    /**
     * The one ZIP being built, held by the class rather than by each extractor: openZipFile sets
     * it, addToZipFile writes into it, and closeZip closes it and sets it back to null.
     */
    private static ZipFile zipFile;

    /**
     * Fixed at construction. isSevenZipEnabled turns it into the useSevenZip argument that every
     * opener passes to its reader, and it counts only when the format is SEVEN_ZIP.
     */
    private final boolean sevenZipEnabled;

    public String label = "";

    /**
     * The reader that opened the archive. It is null before an open, after releaseHandler or
     * reset, and after an open in which no reader constructed, because a failing constructor never
     * reaches the assignment. Most query methods return null, an empty value or -1 while it is
     * null.
     */
    private ArchiveReader handler      = null;
    /**
     * Chosen by openStream from the file extension, and read again by reopen to rebuild the RAR or
     * ZIP reader chain. It starts as AUTO, which no case in openStream handles.
     */
    private ArchiveReader.ArchiveType  format = ArchiveReader.ArchiveType.AUTO;
    /**
     * Archive path from the last openStream call. extractEntry uses it for PasswordStore lookups
     * and reopen, and getEntries checks its extension for the CBZ filter.
     */
    private String path = "";
    /**
     * Read by extractEntry and extractEntryTo, which hand it to the reader through setOption
     * before each extraction.
     */
    private boolean                    altNamesEnabled   = true;
    /**
     * Set only by recordFailure after a password error. It is cleared by every reader attempt, a
     * successful extraction and clearPasswordError.
     */
    protected boolean                 failed = false;

    public ArchiveExtractor(boolean aSevenZipEnabled) {
        // Only the 7z flag is set here; nothing is opened until openArchive, openStream or a
        // related call runs.
        sevenZipEnabled = aSevenZipEnabled;
    }

    /**
     * Extracts a whole archive into destPath/ArchiveName.
     *
     * @param context     Application context
     * @param destPath    Archive output root
     * @param archivePath Path to archive file
     * @param listener    Optional listener
     * @return true on success
     */
    public static boolean extractArchive(Context context, String destPath, String archivePath, ExtractListener listener) {
        // Declared outside the try so the finally block can release whatever reader was opened, on
        // every return path including exceptions.
        ArchiveExtractor extractor = null;
        try {
            // Block RW/Document path usage
            if (StorageHelper.isMediaRwPath(destPath)) {
                if (listener != null) listener.onOpenFailed(archivePath);
                return false;
            }
            // Output goes to a folder named after the archive without its extension, under the
            // resolved destination: archive /x/book.cbz with destination D gives the folder
            // D/book.
            String name = AppUtils.getNameWithoutExtension(archivePath);
            String outDir = AppUtils.joinPath(StorageHelper.resolvePath(context, destPath), name);
            // The output folder has to be reachable before the archive is opened; a false result
            // ends the run with onOpenFailed.
            if (!FileUtils.isPathAccessible(context, outDir)) {
                if (listener != null) listener.onOpenFailed(archivePath);
                return false;
            }
            if (listener != null) listener.onOpenStart(archivePath);
            // A fresh extractor with 7z enabled, opened with the full-open flag so its reader can
            // list every path.
            extractor = new ArchiveExtractor(true);
            if (extractor.openInternal(context, archivePath, true)) {
                // The raw list from the reader, not getEntries, so the CBZ filter of getEntries
                // does not drop any entry from a whole-archive extraction.
                List paths = extractor.handler.getPaths();
                int total = paths.size();
                if (listener != null) listener.onListStart(total, archivePath);
                int done = 0;
                for (int index = 0; index < total; index++) {
                    String outputPath;
                    String entry = ((String) paths.get(index));
                    // Each entry is joined to the output folder and checked with canonical paths.
                    // Entry ../x joined to D/book resolves to D/x, which lies outside the folder,
                    // so the whole run stops with onFailed before anything is written for it.
                    outputPath = AppUtils.joinPath(outDir, entry);
                    if (!isInsideDir(outDir, outputPath)) {
                        if (listener != null) listener.onFailed(total, done);
                        return false;
                    }
                    // Only entries with a slash have a parent folder. For a/b/c.jpg the parent is
                    // a/b, which must be reachable under the output folder before that entry is
                    // extracted.
                    String parentDir = "";
                    if (entry.indexOf('/') >= 0) {
                        parentDir = AppUtils.getParentPath(entry);
                    }
                    if (!parentDir.isEmpty()) {
                        if (!FileUtils.isPathPartsAccessible(context, outDir, parentDir)) {
                            if (listener != null) listener.onOpenFailed(archivePath);
                            return false;
                        }
                    }
                    // done is counted before extraction, so onEntryStart receives the 1-based
                    // position of the entry about to be extracted.
                    done++;
                    if (listener != null) listener.onEntryStart(total, done, entry);
                    // One failed entry aborts the run; entries already written are not removed
                    // here.
                    if (!extractor.extractEntry(context, outputPath, entry)) {
                        if (listener != null) listener.onFailed(total, done);
                        return false;
                    }
                }
                // Success needs one extractEntry success per listed entry. An archive with no
                // entries gives total 0, skips the loop and reports onSuccess(0).
                if (done == total) {
                    if (listener != null) listener.onSuccess(total);
                    return true;
                } else {
                    if (listener != null) listener.onFailed(total, done);
                }
            } else {
                // Reached when no reader for this extension constructed, or when the extension
                // maps to a type openStream has no case for.
                if (listener != null) listener.onOpenFailed(archivePath);
            }
        } catch (Exception e) {
            // Any exception, including one from a listener callback, ends in onOpenFailed; a
            // second exception thrown by that callback is swallowed so false is still returned.
            try { if (listener != null) listener.onOpenFailed(archivePath); } catch (Exception ignored) { }
        } finally {
            // The reader is reset and dropped whether the run succeeded, failed or threw.
            if (extractor != null) extractor.releaseHandler();
        }
        return false;
    }


    /**
     * Whether child resolves to dir itself or a location below it.
     */
    private static boolean isInsideDir(String dir, String child) {
        try {
            // Canonical paths resolve .. parts and symbolic links before the comparison. The
            // separator is appended so a sibling sharing a prefix is rejected: base /d/book with
            // target /d/bookshelf/x fails, while /d/book/x passes.
            String base = new File(dir).getCanonicalPath();
            String target = new File(child).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside, which stops extractArchive.
            return false;
        }
    }

    /**
     * Extracts error message from exception, clears lastError.
     */
    private static String messageOf(Exception e) {
        // A null exception gives an empty message and leaves lastError untouched; for any other
        // exception lastError is cleared as a side effect, and a missing message becomes an empty
        // string.
        if (e == null) return "";
        String msg = e.getMessage();
        if (msg == null) msg = "";
        lastError = "";
        return msg;
    }

    /**
     * Opens the archive and returns its entry count.
     */
    public static int countEntries(Context context, String filePath) {
        // Opened without the full-open flag. If no reader constructs, handler stays null and
        // getEntryCount returns 0; the inner finally releases the reader even when counting
        // throws, and any exception also gives 0.
        try {
            ArchiveExtractor extractor = new ArchiveExtractor(false);
            extractor.openInternal(context, filePath, false);
            try {
                return extractor.getEntryCount();
            } finally {
                extractor.releaseHandler();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resolves an entry's output path inside the cache directory of the source archive.
     */
    public static String resolveEntryPath(Context context, String source, String origName) {
        // getCachePath gives the archive's own cache folder, and resolvePath places the entry
        // inside it.
        return resolvePath(context, getCachePath(context, source), origName);
    }

    /**
     * Resolves file path inside the cache directory for a specific archive.
     * Non-archive entries are placed under their subdirectory.
     */
    public static String resolvePath(Context context, String cacheDir, String entryName) {
        // Entries named with an archive extension stay at the cache folder root; every other entry
        // goes under the subdirectory ThumbCache returns for it, when that is not empty. Entry
        // p1.jpg with subdirectory sub gives cacheDir/sub/p1.jpg.
        if (!AppUtils.matchesExtension(entryName, FileExtensions.getArchiveExtensions())) {
            String s = ThumbCache.getSubDirectory(context, entryName);
            if (!s.isEmpty()) entryName = s + "/" + entryName;
        }
        return AppUtils.joinPath(cacheDir, entryName);
    }

    /**
     * Gets the ZIP cache directory path.
     */
    public static String getZipCacheDir(Context context) {
        // Every archive's cache folder from getCachePath sits under this one directory inside the
        // file cache.
        return AppUtils.joinPath(AppUtils.trimTrailingSlash(ThumbCache.getFileCacheDir(context)), "/_all_zip_/");
    }

    /**
     * Gets the cache path for an archive.
     */
    public static String getCachePath(Context context, String sourcePath) {
        // Only the file name of the archive's thumbnail file path is used, placed under the ZIP
        // cache directory and then mapped by ThumbCache to its cached location. Two source
        // archives get separate folders only as far as those file names differ.
        return ThumbCache.getCachedPath(context, AppUtils.joinPath(getZipCacheDir(context), AppUtils.getFileName(ThumbCache.getThumbFilePath(context, sourcePath))));
    }

    /** Treats a message containing "pass", or a 7z "hresult: 0x1 (false)" failure, as a password error. */
    private static boolean isPasswordError(Exception e) {
        // messageOf also clears lastError. The lowercase copy makes the match case-insensitive, so
        // a message such as Wrong Password matches pass.
        String msg = messageOf(e).toLowerCase();
        if (e != null) lastError = "";
        // Any message containing pass counts, for example bad password or passphrase required.
        if (e != null && msg.contains("pass")) return true;
        // The 7z case needs both substrings: hresult: 0x1 (false) alone, without the 7z format
        // text, is not taken as a password error.
        if (e != null && msg.contains("hresult: 0x1 (false)") && (
                msg.contains("file (format: 7z")
        )) return true;
        return false;
    }

    /**
     * Opens a RAR archive with JunrarArchive or RarArchive.
     */
    private boolean tryOpenDirect(boolean useSevenZip, InputStream stream,
                                              String sourcePath, String password, boolean fullOpen) {
        // Readers are tried in order: JunrarArchive on the stream when one is given, then
        // RarArchive and JunrarArchive by path, and the first constructor that returns becomes the
        // handler. A NoClassDefFoundError moves on silently; any other exception goes to
        // reportError, and when that marks a password error the chain stops instead of trying the
        // next reader.
        try {
            if (stream != null) {
                try {
                    // Stored again before each attempt because reportError clears the stored
                    // password after any failed constructor. failed is cleared so only this
                    // attempt's error can stop the chain.
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new JunrarArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new RarArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new JunrarArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
                return false;
            } catch (Exception e) {
                reportError(this, sourcePath, e);
                return false;
            }
        } catch (Exception e) { return false; }
    }

    /**
     * Tries the readers of tryOpenWithStream first when asked, then those of tryOpenDirect.
     */
    private boolean fallbackOpen(boolean useSevenZip, InputStream stream,
                                                String sourcePath, String password, boolean fullOpen, boolean tryFirst) {
        // With tryFirst the stream-capable RAR readers run first. tryOpenDirect runs whenever they
        // did not open, even after a password error there, because its first attempt clears failed
        // again.
        if (tryFirst && tryOpenWithStream(useSevenZip, stream, sourcePath, password, fullOpen)) return true;
        return tryOpenDirect(useSevenZip, stream, sourcePath, password, fullOpen);
    }

    /**
     * Reopens the archive by its format so a failed extraction can be retried.
     */
    private boolean reopen(String source, String password) {
        // Runs only when there is no reader or the last error was not a password error. reset then
        // closes and drops the current reader, so the openers start from null.
        if (handler == null || !failed) {
            reset();
            // Only RAR and ZIP are rebuilt, with the full-open flag and no stream; every other
            // format returns false, so extractEntry gets no retry for them.
            if (getFormat() == ArchiveReader.ArchiveType.RAR) {
                return fallbackOpen(false, null,
                        source, password, true, true);
            } else if (getFormat() == ArchiveReader.ArchiveType.ZIP) {
                // dirty
                if (handler != null && !handler.dirty) {
                    return openZipWithFormats(false, null,
                            source, password, true, true);
                }
                return openZipWithFormats(false, null,
                        source, password, true, false);
            }
        }
        return false;
    }

    /**
     * Tries RarArchive2 then Rar5Archive when Rar5Archive is available.
     */
    private boolean tryOpenWithStream(boolean useSevenZip, InputStream stream,
                                              String sourcePath, String password, boolean fullOpen) {
        try {
            // Both readers need Rar5Archive.isAvailable(); when it is false this returns false
            // without any attempt. With a stream, RarArchive2 and Rar5Archive are tried on it
            // first, then both again by path.
            if (stream != null && Rar5Archive.isAvailable()) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new RarArchive2(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) {
                    reportError(this, sourcePath, e);
                    if (failed) return false;
                }
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new Rar5Archive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) {
                    reportError(this, sourcePath, e);
                    if (failed) return false;
                }
            }
            if (Rar5Archive.isAvailable()) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new RarArchive2(this, useSevenZip, null, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) {
                    reportError(this, sourcePath, e);
                    if (failed) return false;
                }
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new Rar5Archive(this, useSevenZip, null, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                    // Last reader in this chain, so a failure of any kind here ends it with false.
                    return false;
                } catch (Exception e) {
                    reportError(this, sourcePath, e);
                    return false;
                }
            }
        } catch (Exception e) { return false; }
        return false;
    }

    /**
     * Tries the ZIP readers in order; tryFirst selects the first group of readers.
     */
    private boolean openZipWithFormats(boolean useSevenZip, InputStream stream,
                                                   String sourcePath, String password, boolean fullOpen, boolean tryFirst) {
        try {
            // Every attempt in both groups is guarded by handler == null, which holds on entry
            // because openStream and reopen clear the reader first. This first group tries
            // ZipReaderStrict on the stream, then ZipArchive and ZipReader by path, and returns
            // without falling into the second group.
            if (tryFirst) {
                // ZipReaderStrict reads from the stream
                if (stream != null) {
                    if (handler == null) {
                        try {
                            PasswordStore.storePassword(sourcePath, password);
                            failed = false;
                            handler = new ZipReaderStrict(this, useSevenZip, stream, sourcePath, fullOpen);
                            return true;
                        } catch (NoClassDefFoundError e) {
                        } catch (Exception e) { reportError(this, sourcePath, e); }
                    }
                    // Checked only when the stream attempt ran: a password error from
                    // ZipReaderStrict ends the group before the path-based readers.
                    if (failed) return false;
                }
                if (handler == null) {
                    try {
                        PasswordStore.storePassword(sourcePath, password);
                        failed = false;
                        handler = new ZipArchive(this, useSevenZip, null, sourcePath, fullOpen);
                        return true;
                    } catch (NoClassDefFoundError e) {
                    } catch (Exception e) { reportError(this, sourcePath, e); }
                }
                if (failed) return false;
                if (handler == null) {
                    try {
                        PasswordStore.storePassword(sourcePath, password);
                        failed = false;
                        handler = new ZipReader(this, useSevenZip, null, sourcePath, fullOpen);
                        return true;
                    } catch (NoClassDefFoundError e) {
                        return false;
                    } catch (Exception e) { reportError(this, sourcePath, e); return false; }
                }
                return false;
            }
            // RW/Document paths go to ZipFormatReader2 first.
            if (handler == null && StorageHelper.isMediaRwPath(sourcePath)) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new ZipFormatReader2(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); }
                if (failed) return false;
            }
            // ZipFormatReader3
            if (stream != null) { // streaming
                if (handler == null) {
                    try {
                        PasswordStore.storePassword(sourcePath, password);
                        failed = false;
                        handler = new ZipFormatReader3(this, useSevenZip, stream, sourcePath, fullOpen);
                        return true;
                    } catch (NoClassDefFoundError e) {
                    } catch (Exception e) { reportError(this, sourcePath, e); }
                }
                if (failed) return false;
            }
            // ZipFormatReader1
            if (handler == null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new ZipFormatReader1(this, useSevenZip, null, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); }
            }
            if (failed) return false;
            // ZipFormatReader2: last resort.
            if (handler == null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new ZipFormatReader2(this, useSevenZip, null, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                    return false;
                } catch (Exception e) { reportError(this, sourcePath, e); return false; }
            }
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Opens a 7z archive, from the stream first if one is given.
     */
    private boolean openSevenZipWithFallback(boolean useSevenZip, InputStream stream,
                                                         String sourcePath, String password, boolean fullOpen) {
        // SevenZipArchive2 is tried on the stream, if there is one, then by path. A password error
        // stops after the first attempt; when nothing constructs, the password stored for the path
        // is cleared before returning false.
        try {
            // tries first.
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new SevenZipArchive2(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new SevenZipArchive2(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens an ARJ archive, from the stream first if one is given.
     */
    private boolean openArjWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // Same two-step chain with ArjArchive: stream, then path, stopping on a password error and
        // clearing the stored password when neither attempt opens.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new ArjArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new ArjArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    public static void clearPasswordError(ArchiveExtractor ArchiveReading) {
        // A null extractor is ignored. Clearing failed lets extractEntry retry through reopen
        // again and makes hasPasswordError report false.
        if (ArchiveReading == null) return;
        try { ArchiveReading.failed = false; } catch (Exception ignored) {}
    }

    /**
     * Opens a BZIP2 archive, from the stream first if one is given.
     */
    private boolean openBzip2WithFallback(boolean useSevenZip, InputStream stream,
                                                      String sourcePath, String password, boolean fullOpen) {
        // Bzip2Archive gets the stream first and the path second; the stored password is cleared
        // when neither opens, and a password error ends the chain early.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new Bzip2Archive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new Bzip2Archive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens a CAB archive, from the stream first if one is given.
     */
    private boolean openCabWithFallback(boolean useSevenZip, InputStream stream,
                                                   String sourcePath, String password, boolean fullOpen) {
        // CabArchive follows the same stream-then-path order, with the same early stop on a
        // password error and password clearing on failure.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new CabArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new CabArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Stores extraction error for delayed propagation.
     */
    public static void recordFailure(ArchiveExtractor extractor, String text) {
        // The text goes to lastError and ReaderSession.pendingText, and failed is set on the given
        // extractor. The password stored under text is cleared, which is the archive's own
        // password when reportError passes the source path as the text.
        try {
            lastError = text;
            // Also publish the error to the reader session.
            ReaderSession.pendingText = text;
            if (extractor != null)
            {
                extractor.failed = true;
            }
            PasswordStore.clearPassword(text);
        } catch (Exception ignored) {}
    }

    /**
     * Opens a CHM archive, from the stream first if one is given.
     */
    private boolean openChmWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // ChmArchive is tried on the stream, then by path; a password error stops the chain and a
        // total failure clears the stored password.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new ChmArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new ChmArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens an EGG archive by path.
     */
    private boolean openEggWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // The stream is not used: EggArchive only ever gets null and the path, so a single attempt
        // decides.
        try {
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new EggArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens a GZIP archive.
     */
    private boolean openGzWithFallback(boolean useSevenZip, InputStream stream,
                                                   String sourcePath, String password, boolean fullOpen) {
        // One reader and one attempt. The stream is passed as given, which is null when the reader
        // is not built in, and a failure clears the stored password.
        try {
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new GzipArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }


    /**
     * Writes into the ZIP from openZipFile; with none open addFileToZip returns false.
     */
    public static boolean addToZipFile(String path) {
        return addFileToZip(zipFile, path);
    }

    /**
     * Opens an ISO image, from the stream first if one is given.
     */
    private boolean openIsoWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // IsoArchive is tried on the stream, then by path, with the early stop on a password error
        // and the password cleared when nothing opens.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new IsoArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new IsoArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }


    public static void closeZip() {
        // Works with no ZIP open: closeQuietly ignores null and any close error.
        closeQuietly(zipFile);
        zipFile = null;
    }

    /**
     * Opens an LZH archive, from the stream first if one is given.
     */
    private boolean openLzhWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // LzhArchive follows the stream-then-path order; a password error ends it early and total
        // failure clears the stored password.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new LzhArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new LzhArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }



    /**
     * Closes any previous zip, then creates a new one at the path.
     */
    public static boolean openZipFile(String path, boolean keepExisting) {
        // The previous ZIP is closed even when the new path is rejected, so after a false return
        // no ZIP is open.
        closeZip();
        if (path == null || path.isEmpty()) return false;

        try
        {
            // With keepExisting an existing file makes createZipFile return null, so this returns
            // false instead of opening that file.
            zipFile = createZipFile(path, keepExisting);
            if (zipFile != null) return true;
        }
        catch (Exception e)
        {}
        closeZip();
        return false;
    }

    private boolean openRarWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        boolean opened = false;
        if (Rar5Archive.isAvailable()) {
            opened = fallbackOpen(useSevenZip, stream, sourcePath, password, fullOpen, true);
        }
        if (!opened) {
            opened = fallbackOpen(useSevenZip, stream, sourcePath, password, fullOpen, false);
        }
        if (!opened) PasswordStore.clearPassword(sourcePath);
        return opened;
    }

    /**
     * Opens a TAR archive, from the stream first if one is given.
     */
    private boolean openTarWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // TarArchive is tried on the stream first and by path second; a password error stops early
        // and a total failure clears the stored password.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new TarArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new TarArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens a TAR.GZ archive.
     */
    private boolean openTgzWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // A single TarGzArchive attempt with the stream as given; failure clears the stored
        // password.
        try {
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new TarGzArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens a WIM image, from the stream first if one is given.
     */
    private boolean openWimWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // WimArchive is tried on the stream, then by path, with the same early stop on a password
        // error and password clearing on failure.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new WimArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new WimArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Opens a XAR archive, from the stream first if one is given.
     */
    private boolean openXarWithFallback(boolean useSevenZip, InputStream stream,
                                                    String sourcePath, String password, boolean fullOpen) {
        // XarArchive follows the same stream-then-path order, stopping on a password error and
        // clearing the stored password when neither opens.
        try {
            if (stream != null) {
                try {
                    PasswordStore.storePassword(sourcePath, password);
                    failed = false;
                    handler = new XarArchive(this, useSevenZip, stream, sourcePath, fullOpen);
                    return true;
                } catch (NoClassDefFoundError e) {
                } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            }
            try {
                PasswordStore.storePassword(sourcePath, password);
                failed = false;
                handler = new XarArchive(this, useSevenZip, null, sourcePath, fullOpen);
                return true;
            } catch (NoClassDefFoundError e) {
            } catch (Exception e) { reportError(this, sourcePath, e); if (failed) return false; }
            PasswordStore.clearPassword(sourcePath);
            return false;
        } catch (Exception e) { PasswordStore.clearPassword(sourcePath); return false; }
    }

    /**
     * Archive opener for ZIP.
     */
    private boolean openZipWithFallback(boolean useSevenZip, InputStream stream,
                                                   String sourcePath, String password, boolean fullOpen) {
        // The second group runs only if the first opened nothing. A password error in the first
        // group does not skip it, because each path through the second group clears failed in an
        // attempt before failed is checked again.
        boolean opened = openZipWithFormats(useSevenZip, stream, sourcePath, password, fullOpen, true);
        if (!opened) {
            opened = openZipWithFormats(useSevenZip, stream, sourcePath, password, fullOpen, false);
        }
        if (!opened) PasswordStore.clearPassword(sourcePath);
        return opened;
    }

    public static boolean addFileToZip(ZipFile zip, String path) {
        // A null ZIP or a missing path gives false. Files go in through addFile and folders
        // through addFolder; any exception closes the given ZipFile and returns false.
        if (zip == null) return false;

        try
        {
            File file = new File(path);
            if (!file.exists()) return false;
            if (file.isFile())
            {
                zip.addFile(file);
            }
            else if (file.isDirectory())
            {
                zip.addFolder(file);
            }
        }
        catch (Exception e)
        {
            closeQuietly(zip);
            return false;
        }

        return true;
    }

    public static void closeQuietly(ZipFile zip) {
        if (zip == null) return;
        // Close errors are swallowed so error paths can close without another try block.
        try { zip.close(); } catch (Exception ignored) {}
    }

    public static ZipFile createZipFile(String path, boolean keepExisting) {
        // An existing folder, or an existing file when keepExisting is set, gives null. Otherwise
        // an existing file is made writable and deleted, and a zip4j ZipFile is created for the
        // path; any exception also gives null.
        if (path == null || path.isEmpty()) return null;

        try
        {
            File file = new File(path);
            if (file.exists())
            {
                if (!file.isFile()) return null; // folder error
                if (keepExisting) return null; // cant overwrite
                file.setWritable(true);
                file.delete();
            }
            return new ZipFile(path);
        }
        catch (Exception e) {}

        return null;
    }

    private boolean isSevenZipEnabled(ArchiveReader.ArchiveType type) {
        // With sevenZipEnabled true, SEVEN_ZIP gives true and ZIP gives false; with it false every
        // format gives false.
        return sevenZipEnabled && type == ArchiveReader.ArchiveType.SEVEN_ZIP;
    }

    public static void reportError(ArchiveExtractor extractor, String sourcePath, Exception e) {
        // Any non-null exception clears lastError and the password stored for sourcePath. A
        // password error then goes to recordFailure, which sets failed; the openers check failed
        // right after this call to decide whether to stop their chains.
        try {
            if (e != null) {
                lastError = "";
                PasswordStore.clearPassword(sourcePath);
            }
            if (isPasswordError(e)) {
                recordFailure(extractor, sourcePath);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Resets and drops the handler.
     */
    public void releaseHandler() {
        // The reader is reset before the reference is dropped; a reset error is ignored so the
        // reference is still cleared.
        try { if (handler != null) handler.resetState(); } catch (Exception ignored) {}
        handler = null;
    }

    /**
     * Fully resets extractor by closing and releasing handler.
     */
    public void reset() {
        // closeArchive resets the reader, then releaseHandler resets it again and sets it to null.
        closeArchive();
        releaseHandler();
    }

    /**
     * Gets total number of entries in archive.
     */
    public int getEntryCount() {
        if (handler != null) return handler.getEntryCount();
        return 0;
    }

    /**
     * Lists all file paths in archive.
     */
    /** The entries that are archives themselves (a ZIP inside the ZIP), in entry order. */
    public List getSubEntries() {
        // Built from getEntries, so the CBZ filter applies first. With no reader an empty list is
        // returned rather than null.
        List<String> subEntries = new java.util.ArrayList<>();
        List entries = getEntries();
        if (entries == null) return subEntries;
        for (Object entry : entries) {
            if (app.files.FileType.isArchive(String.valueOf(entry))) subEntries.add(String.valueOf(entry));
        }
        return subEntries;
    }

    public List getEntries() {
        if (handler != null) {
            List paths = handler.getPaths();
            // For a path with a CBZ extension, entries other than images and PDFs are removed from
            // the list getPaths returned. The loop runs from the end so removing index i does not
            // shift entries that are still to be checked.
            if (paths != null && AppUtils.matchesExtension(path, FileExtensions.getCbzExtensions())) {
                String allExts = FileExtensions.getImageAndPdfExtensions(false);
                for (int i = paths.size() - 1; i >= 0; i--) {
                    if (!AppUtils.matchesExtension(((String) paths.get(i)), allExts)) paths.remove(i);
                }
            }
            return paths;
        }
        // Null rather than an empty list when no archive is open; getSubEntries guards against
        // this.
        return null;
    }

    /**
     * Gets the name reported by the handler.
     */
    public String getExtractedPath() {
        if (handler != null) return handler.getName();
        return "";
    }

    /**
     * Returns the handler's list of unique entries.
     */
    public List getFolderList() {
        if (handler != null) return handler.getUniqueEntries();
        return null;
    }

    /**
     * Gets the handler's hint text.
     */
    public String getStatus() {
        if (handler != null) return handler.hint;
        return "";
    }

    /**
     * Gets the size of a specific entry.
     */
    public long getEntrySize(String entryName) {
        // -1 means no reader is open; what an unknown entry name gives is up to the reader.
        if (handler != null) return handler.getEntrySize(entryName);
        return -1;
    }

    public ArchiveReader.ArchiveType getFormat() {
        return format;
    }

    /**
     * Find entry by path.
     */
    public int findEntry(String entryName, boolean equals) {
        // -1 means no reader; otherwise the reader's index, which selectEntry accepts.
        if (handler != null) return handler.indexOf(entryName, equals);
        return -1;
    }

    /**
     * Returns the handler's caseInsensitive flag.
     */
    public boolean isCaseInsensitive() {
        if (handler != null) return handler.caseInsensitive;
        return false;
    }

    /**
     * Whether extractEntry also tries the bare file name when the full entry path fails.
     */
    public boolean isAltNamesEnabled() {
        return altNamesEnabled;
    }

    /**
     * Check if archive was successfully opened.
     */
    public boolean isValid() {
        // A constructed reader can still report not opened; that and a missing reader both give
        // false.
        if (handler != null) return handler.isOpened();
        return false;
    }

    /**
     * Whether a password error occurred during the last operation.
     */
    public boolean hasPasswordError() {
        return failed;
    }

    /**
     * Reopens the archive at the current path.
     * @see #openArchive(Context, String)
     */
    public boolean openCurrent( Context context) {
        // Uses the path of the last openStream call; before any open it is empty, and openStream
        // rejects it.
        return openInternal(context, path, true);
    }

    public boolean openStream( Context context, InputStream stream,
                              String archivePath, boolean fullOpen) {
        // A null or empty path returns false before anything is reset, so the current reader stays
        // open.
        if (archivePath == null || archivePath.isEmpty()) return false;

        // The type comes from the extension only; the file contents are not examined here.
        ArchiveReader.ArchiveType type = ArchiveReader.typeForExtension(archivePath);
        // The old handler is closed and released, and the reference is cleared below, so the
        // openers start from null.
        reset();
        // Set before the openers run, because reopen, extractEntry and getEntries read them
        // afterwards.
        format = type; path = archivePath;
        handler = null;
        boolean opened = false;
        // Looked up once; each opener stores it again before every reader attempt.
        String password = PasswordStore.findPassword(archivePath);
        // The stream is only handed on when the reader is built in
        InputStream input;
        // Without a built-in reader input is null, so every opener skips its stream attempts and
        // opens by path, while GZ and TGZ pass the null on to their single reader.
        if (!ArchiveReader.isBuiltIn()) {
            input = null;
        }
        else
        {
            input = stream;
        }
        boolean useSevenZip = isSevenZipEnabled(getFormat());
        // A type with no case here, such as AUTO, leaves opened false.
        switch (getFormat()) {
            case EGG:
                opened = openEggWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case WIM:
                opened = openWimWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case ZIP:
                opened = openZipWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case RAR:
                opened = openRarWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case GZ:
                opened = openGzWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case TGZ:
                opened = openTgzWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case TAR:
                opened = openTarWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case ARJ:
                opened = openArjWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case SEVEN_ZIP:
                opened = openSevenZipWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case LZH:
                opened = openLzhWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case BZIP2:
                opened = openBzip2WithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case CAB:
                opened = openCabWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case CHM:
                opened = openChmWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case ISO:
                opened = openIsoWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
            case XAR:
                opened = openXarWithFallback(useSevenZip, input, archivePath, password, fullOpen);
                break;
        }

        // A failed open clears the stored password; a successful one clears both error texts left
        // by earlier password failures.
        if (!opened)
            PasswordStore.clearPassword(archivePath);
        else {
            ReaderSession.pendingText = ""; // set on password error
            lastError = "";
        }
        return opened;
    }

    /**
     * Opens an archive file.
     * @see #openAndSelect(Context, String, String, int)
     * @see #openCurrent(Context) opens currently added path.
     */
    public boolean openArchive( Context context, String archivePath) {
        return openInternal(context, archivePath, true);
    }

    /**
     * Opens the archive, then selects the named entry or tests the archive.
     */
    public boolean openAndSelect( Context context, String archivePath, String entryName, int i) {
        // Opened without the full-open flag. A non-empty entry name then selects that entry at
        // index i; otherwise testArchive decides the result.
        if (!openInternal(context, archivePath, false)) return false;
        if (entryName != null && !entryName.isEmpty()) {
            return selectEntry(entryName, i);
        }
        return testArchive();
    }

    public boolean openInternal(Context context, String filePath, boolean open) {
        // Every path-based open goes through openStream with a null stream.
        return openStream(context, null, filePath, open);
    }

    public boolean testArchive() {
        // Any failure, including having no reader, clears the password stored for the current
        // path.
        if (handler != null && handler.addSingleEntry()) return true;
        PasswordStore.clearPassword(path);
        return false;
    }

    public boolean selectEntry(String entryName, int index) {
        // As with testArchive, a failure or a missing reader clears the stored password.
        if (handler != null && handler.addEntryFromName(entryName, index)) return true;
        PasswordStore.clearPassword(path);
        return false;
    }

    /**
     * Clears the handler's hint text.
     */
    public void clearStatus() {
        if (handler != null) handler.hint = "";
    }

    /**
     * Enables or disables alternative name matching.
     * When enabled, if the full path fails during extractEntry, the extractor
     * also tries the entry's bare file name.
     */
    public void setAltNamesEnabled(boolean value) {
        altNamesEnabled = value;
    }

    /**
     * Extracts a single entry from the archive.
     */
    public boolean extractEntry(Context context, String outputPath, String entryName) {
        // The reader's hint is cleared so getStatus reflects only this extraction.
        clearStatus();
        if (handler != null) {
            // Pass the alt-name setting to the handler.
            handler.setOption(isAltNamesEnabled());
            // The result of the parent folder check and any exception are ignored; extraction goes
            // ahead either way.
            try { FileUtils.isPathAccessible(context, AppUtils.getParentPath(outputPath)); } catch (Exception e) { }

            String archivePath = this.path;
            // Read before the first attempt so reopen gets the password that was stored when this
            // extraction began.
            String password = PasswordStore.findPassword(archivePath);
            boolean extracted = handler.extractEntry(context, outputPath, entryName);
            // Example: a failing entry comics/vol1/p01.jpg is retried as p01.jpg. An entry with no
            // folder part equals its file name and gets no second try.
            if (!extracted && isAltNamesEnabled()) {
                String fileName = AppUtils.getFileName(entryName);
                if (!fileName.equals(entryName)) extracted = handler.extractEntry(context, outputPath, fileName);
            }
            // The reopen retry happens once, and only when no password error was recorded; reopen
            // itself rebuilds only RAR and ZIP readers.
            if (!extracted && !failed) {
                // reopen and retry once
                String savedPath = path;
                // After a failed reopen handler can be null, so later calls find no reader until
                // the archive is opened again.
                if (reopen(savedPath, password)) {
                    extracted = handler.extractEntry(context, outputPath, entryName);
                    if (!extracted && isAltNamesEnabled()) {
                        String fileName = AppUtils.getFileName(entryName);
                        if (!fileName.equals(entryName)) extracted = handler.extractEntry(context, outputPath, fileName);
                    }
                }
                path = savedPath; // restore path back.
            }
            // Success clears the error state. The file's timestamp is set to now, and only when
            // that succeeds is the file made readable and writable and the cache policy updated
            // for the entry.
            if (extracted) {
                lastError = "";
                failed = false;
                File file = new File(outputPath);
                if (file.setLastModified(System.currentTimeMillis())) {
                    file.setReadable(true);
                    file.setWritable(true);
                    CachePolicy.updateCache(context, outputPath, entryName);
                }
                // Runs after every success, including one reached through the bare-name try or the
                // reopen retry.
                PasswordStore.storeFallbackPassword(path);
            }
            else {
                // lastError becomes the archive path only after a password error; the stored
                // password is cleared on any failure.
                if (failed) lastError = path;
                PasswordStore.clearPassword(path);
            }
            return extracted;
        }
        return false;
    }

    /**
     * Extracts a single entry into a DataBuffer.
     */
    public boolean extractEntryTo( DataBuffer buffer, String entryName) {
        // Unlike extractEntry there is no bare-name retry or reopen here, and a success does not
        // clear failed or lastError.
        clearStatus();
        if (handler != null) {
            handler.setOption(isAltNamesEnabled());
            if (handler.copyEntryTo( buffer, entryName)) return true;
            if (failed) lastError = path;
        }
        return false;
    }

    /**
     * Reports an open error for this extractor.
     */
    public void handleError(String sourcePath, Exception e) {
        // Reports through reportError with this extractor, so a password error sets this
        // extractor's failed flag.
        reportError(this, sourcePath, e);
    }

    /**
     * Closes the archive handler.
     */
    public void closeArchive() {
        // The reader is reset but the reference is kept, so isValid and the listing methods still
        // query it; releaseHandler drops it.
        if (handler != null) handler.resetState();
    }

    /**
     * Progress callbacks for extractArchive.
     */
    public static abstract class ExtractListener
    {
        /**
         * All callbacks default to doing nothing. A successful extractArchive run calls
         * onOpenStart, onListStart once, onEntryStart for each entry and then onSuccess; failures
         * end with onFailed or onOpenFailed.
         */
        public void onListStart(int total, String archivePath) {}
        public void onOpenStart(String archivePath) {}
        public void onEntryStart(int total, int index, String entryName){}
        public void onFailed(int total, int index){}
        public void onOpenFailed(String archivePath){}
        public void onSuccess(int total){}
    }

    /** The reader of the archive opened last (null before one opens). */
    public ArchiveReader getReader() {
        return handler;
    }

    /** A search for an entry starts: the last status is cleared. */
    public void prepareEntry(String entryName) {
        // entryName is not used; only the reader's hint is cleared.
        clearStatus();
    }

    /** Selects the entry named entryName (the whole name with equals, else a part of it); false when there is none. */
    public boolean loadEntry(String entryName, boolean equals) {
        // Example: findEntry returns 3 for a match and selectEntry then selects that name at index
        // 3. A result of -1 skips selectEntry, so the stored password is kept.
        int index = findEntry(entryName, equals);
        return index >= 0 && selectEntry(entryName, index);
    }
}
