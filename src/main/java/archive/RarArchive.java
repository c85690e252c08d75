/*
 * Reads RAR archives through junrar. openStream builds the shared Archive from the caller's
 * stream, then a file on disk, then a stream opened through FileUtils, using any password
 * PasswordStore holds for the file name. addEntryFromName then turns the file headers into a
 * sorted list of RarEntry items, with a parallel list of paths. extractEntry and readBytes look
 * entries up by path and decompress them under an exclusive lock, reopening the archive first if
 * an earlier failure reset it. Most failures are reported and end in resetState, which closes the
 * archive so the next call starts clean.
 */
package archive;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.LockHelper;
import app.config.NaturalKeys;
import app.config.StorageHelper;
import app.files.FileExtensions;
import app.files.FileUtils;
import app.text.DataBuffer;
import app.text.TextBuffer;

import android.content.Context;

import com.github.junrar.Archive;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;

public class RarArchive extends ArchiveReader {

    /**
     * Only extractEntry and readBytes take this lock, always as a write lock, so their extractions
     * from the shared archive run one at a time; copyEntryTo is covered because it goes through
     * readBytes.
     */
    protected final LockHelper archiveLock = new LockHelper();
    /**
     * Null whenever no archive is open; resetState closes it and sets it back to null.
     */
    private Archive archive = null;

    @Override
    public void clearEntries() {
        super.clearEntries();
        entries.clear();
    }

    @Override
    public void resetState() {
        super.resetState();
        if (null != archive) {
            // Close errors are swallowed so that the reset always completes and the field is still
            // cleared.
            try {
                archive.close();
            } catch (Exception ignored) {
            }
            archive = null;
        }
    }

    @Override
    public int getEntryCount() {
        // Stays 0 when opening fails or anything throws; otherwise it counts every header,
        // including directories and empty files that addEntryFromName leaves out.
        int count = 0;
        try {
            if (!opened) {
                // Opens lazily without building the entry list, because only the header list is
                // needed here.
                if (!openPath(path, false))
                    return count;
            }
            if (archive != null) {
                List<FileHeader> headers = archive.getFileHeaders();
                if (headers != null)
                    count = headers.size();
            }
        } catch (Exception ignored) {
        }
        return count;
    }

    @Override
    public long getEntrySize(String name) {
        // The lookup passes isSeekable() as the flag that allows a base-name fallback, so a name
        // that does not match exactly is found only on seekable readers; -1 means no match.
        FileHeader header = findHeaderByName(name);
        if (header == null) {
            return -1;
        }
        return header.getUnpSize();
    }

    public RarArchive(ArchiveExtractor source, boolean isFixedCharset) {
        super(source, isFixedCharset);
        setFormat(ArchiveType.RAR);
    }

    public RarArchive(ArchiveExtractor source, boolean isFixedCharset, InputStream inputStream, String fileName, boolean necessaryFull) throws Exception {
        this(source, isFixedCharset);
        // necessaryFull is passed on, so with true the entry list must also build for the
        // constructor to succeed.
        if (openStream(inputStream, fileName, necessaryFull)) {
            return;
        }
        // A failed open with hasPasswordError() set is reported as a password error, kept apart from a
        // plain open error.
        if (hasPasswordError()) {
            throw new Exception("zip.open.password error");
        }
        // open error
        throw new Exception("zip.open error");
    }

    /**
     * The caller must pass the returned lock to releaseLock in a finally block.
     */
    private Lock acquireLock() {
        Lock lock = archiveLock.writeLock();
        lock.lock();
        return lock;
    }

    private void releaseLock(Lock lock) {
        archiveLock.release(lock);
    }

    public static boolean isAvailable() {
        return true;
    }

    @Override
    public boolean openStream(InputStream inputStream, String fileName, boolean necessaryFull) {
        initHost();
        try {
            try {
                reopenIfChanged(fileName);
                // Closes any previous archive before a new one is opened.
                resetState();
                // An empty name falls back to the current path; if that is empty too, the open
                // fails.
                if (fileName.isEmpty()) {
                    fileName = path;
                }
                if (fileName.isEmpty()) {
                    resetState();
                    return false;
                }
                // An empty stored password is treated the same as no password.
                String pwd = PasswordStore.findPassword(fileName);
                // Three attempts follow in turn; each one that fails leaves archive null, so the
                // next attempt runs.
                if (inputStream != null) {
                    try {
                        archive = pwd != null && !pwd.isEmpty() ? new Archive(inputStream, pwd) : new Archive(inputStream);
                    } catch (Exception ignored) {
                        archive = null;
                    }
                }
                if (archive == null) {
                    try {
                        // Paths that StorageHelper marks as media-rw skip direct File access and
                        // go straight to the FileUtils stream.
                        if (!StorageHelper.isMediaRwPath(fileName)) {
                            File zipFile = new File(fileName);
                            archive = pwd != null && !pwd.isEmpty() ? new Archive(zipFile, pwd) : new Archive(zipFile);
                        }
                    } catch (Exception ignored) {
                        archive = null;
                    }
                }
                if (archive == null) {
                    try (InputStream inputStreamAgain = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), fileName);
                         BufferedInputStream bis = new BufferedInputStream(inputStreamAgain)) {
                        if (inputStreamAgain == null) {
                            resetState();
                            return false;
                        }
                        archive = pwd != null && !pwd.isEmpty() ? new Archive(bis, pwd) : new Archive(bis);
                    } catch (Exception ex) {
                        resetState();
                        return false;
                    }
                }
                // A protected archive fails to open when no password was found or the archive
                // holds none, and reportMessage is called for the name.
                if (archive.isPasswordProtected()) {
                    if (pwd == null || archive.getPassword() == null) {
                        reportMessage(fileName);
                        resetState();
                        return false;
                    }
                    // When no fallback password exists, the first entry is decompressed into a
                    // throwaway buffer. A wrong password then throws one of the junrar exceptions
                    // caught below, which reports the error and resets.
                    if (PasswordStore.findFallbackPassword(fileName) == null) {
                        // Extract the first entry to verify the password
                        Iterator<FileHeader> it = archive.iterator();
                        if (it.hasNext()) {
                            FileHeader header = it.next();
                            if (header != null) {
                                try (ByteArrayOutputStream dummyOut = new ByteArrayOutputStream()) {
                                    archive.extractFile(header, dummyOut);
                                }
                            }
                        }
                    }
                }
                // path and name change only after the archive has opened and passed the password
                // check.
                path = fileName;
                name = fileName;
                opened = true;
                // With necessaryFull set, a failure to build the entry list undoes the open.
                if (!necessaryFull || addSingleEntry()) {
                    return true;
                }
                resetState();
                return false;
            } catch (NoSuchElementException | NoClassDefFoundError ex) {
                // not reported, state is reset below
            } catch (InitDeciphererFailedException ex) {
                reportException(fileName, ex);
            } catch (UnsupportedRarEncryptedException ex) {
                reportException(fileName, ex);
            } catch (RarException ex) {
                reportException(fileName, ex);
            } catch (Exception ex) {
                reportException(fileName, ex);
            }
        } catch (Throwable ex) {
            resetState();
            throw ex;
        }
        resetState();
        return false;
    }

    @Override
    protected boolean openPath(String fileName, boolean necessaryFull) {
        // Always uses the reader's own stream field, which openStream tries first.
        return openStream(stream, fileName, necessaryFull);
    }


    @Override
    public boolean addSingleEntry() {
        // An empty filter with maxItems -1 adds every entry that passes the filters.
        return addEntryFromName("", -1);
    }

    @Override
    public boolean addEntryFromName(String filter, int maxItems) {
        try {
            // An entry list that is already built is kept as it is.
            if (hasEntries()) {
                return true;
            }
            clearEntries();
            if (!opened) {
                return false;
            }
            if (null == archive) {
                return false;
            }
            filter = resolvePassword(filter);
            List<FileHeader> headers = archive.getFileHeaders();
            if (null == headers) {
                // A null header list counts as success with no entries.
                return true;
            }
            int count = 0;
            TextBuffer buffer = new TextBuffer();
            String systemExt = FileExtensions.getSystemFileExtensions();
            for (FileHeader fh : headers) {
                // Directories and entries with an unpacked size of zero or less never enter the
                // list.
                if (fh.isDirectory() || fh.getUnpSize() <= 0) {
                    continue;
                }
                // The lowercased name goes through filterName, and an empty result drops the
                // entry.
                String entryFilter = filterName(buffer, fh.getFileName().toLowerCase(), filter, systemExt, fh.getUnpSize());
                if (entryFilter.isEmpty()) {
                    continue;
                }
                RarEntry currentEntry = new RarEntry();
                currentEntry.path = entryFilter;
                currentEntry.sortKey = NaturalKeys.naturalKeyDefault(currentEntry.path);
                currentEntry.header = fh;
                // A negative index appends; otherwise both lists insert at the same position, so
                // paths stays index-aligned with entries.
                int insertPos = findInsertIndex(entries, currentEntry);
                if (insertPos < 0) {
                    entries.add(currentEntry);
                    paths.add(currentEntry.path);
                } else {
                    entries.add(insertPos, currentEntry);
                    paths.add(insertPos, currentEntry.path);
                }
                count++;
                // maxItems counts only accepted entries: with 5 the loop stops after the fifth one
                // added, and 0 or less means no limit.
                if (maxItems > 0 && count >= maxItems) {
                    break;
                }
            }
            return true;
        } catch (OutOfMemoryError ex) {
            // Out of memory resets the state without reporting.
            resetState();
            return false;
        } catch (Exception ex) {
            reportException(path, ex);
            resetState();
            return false;
        }
    }

    private FileHeader findHeaderByName(String fileName) {
        return findHeader(fileName, isSeekable());
    }

    /**
     * Tries searchEntry first. If that fails and ignoreDirectory is set, it returns the first
     * entry whose AppUtils.getFileName part equals that of fileName, ignoring case.
     */
    private FileHeader findHeader(String fileName, boolean ignoreDirectory) {
        if (entries.isEmpty())
            return null;
        int index = searchEntry(entries, fileName, true);
        if (index >= 0) {
            return ((RarEntry) entries.get(index)).header;
        }
        if (ignoreDirectory) {
            String baseName = AppUtils.getFileName(fileName);
            for (int i = 0 ; i < entries.size() ; i++) {
                if (baseName.equalsIgnoreCase(AppUtils.getFileName(((ArchiveEntry) entries.get(i)).path))) {
                    return ((RarEntry) entries.get(i)).header;
                }
            }
        }
        return null;
    }

    @Override
    public boolean extractEntry(Context context, String fileName, String entryPath) {
        // The lock covers the reopen as well as the extraction.
        Lock lockWrite = acquireLock();
        try {
            if (!opened) {
                // Reopens with the full entry list, because findHeader searches entries and not
                // the raw headers.
                if (!openStream(stream, path, true))
                    return false;
            }
            try {
                FileHeader header = findHeader(entryPath, true);
                if (null == header) {
                    return false;
                }
                File target = new File(fileName);
                // A target that already exists with the unpacked size is treated as already
                // extracted and is not written again.
                if (target.exists() && target.length() == header.getUnpSize()) {
                    return true;
                }
                int fileSize = (int) header.getUnpSize();
                if (fileSize < 0)
                    return false;
                // A zero-size header produces an empty file instead of running the extractor.
                if (fileSize == 0) {
                    try {
                        target.createNewFile();
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                } else {
                    boolean hasError = true;
                    // If FileUtils returns no stream, the method fails with nothing written.
                    try (OutputStream outputStream = FileUtils.openOutputStream(context, fileName)) {
                        if (outputStream == null) {
                            return false;
                        }
                        try {
                            archive.extractFile(header, outputStream);
                        } catch (Exception ex) {
                            return false;
                        }
                        try {
                            outputStream.flush();
                        } catch (Exception ignored) {
                        }
                        // A negative length from FileUtils.getFileSize counts as a failed write,
                        // and the file is removed.
                        if (FileUtils.getFileSize(context, fileName) < 0) {
                            new File(fileName).delete();
                            return false;
                        }
                        // Only reached after extraction, flush and the size check have all passed.
                        // Every earlier return leaves hasError true, so the finally block deletes
                        // the target.
                        hasError = false;
                    } catch (Exception ex) {
                        reportException(path, ex);
                        try {
                            target = new File(fileName);
                            if (target.exists()) {
                                target.delete();
                            }
                        } catch (Exception ignored) {
                        }
                        resetState();
                        return false;
                    } finally {
                        try {
                            // On success the file is made readable and writable; otherwise it is
                            // deleted.
                            if (hasError || target.length() < 0) {
                                target.setWritable(true);
                                target.delete();
                            } else {
                                target.setReadable(true);
                                target.setWritable(true);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    return true;
                }
            } catch (Exception ex) {
                // An unexpected failure deletes any partial target and resets, so the next call
                // reopens the archive.
                reportException(path, ex);
                try {
                    File target = new File(fileName);
                    if (target.exists()) {
                        target.delete();
                    }
                } catch (Exception ignored) {
                }
                resetState();
            }
            return false;
        } finally {
            releaseLock(lockWrite);
        }
    }

    @Override
    public boolean copyEntryTo(DataBuffer dataBuffer, String entryPath) {
        // Reset first, so a failed copy leaves the buffer reset.
        dataBuffer.reset();
        try {
            byte[] data = readBytes(entryPath);
            if (data == null)
                return false;
            // The buffer takes the extracted array itself, and its capacity is raised to at least
            // the data length.
            dataBuffer.data = data;
            dataBuffer.length = data.length;
            if (dataBuffer.capacity < dataBuffer.length)
                dataBuffer.capacity = dataBuffer.length;
            return true;
        } catch (Exception ex) {
            reportException(path, ex);
            resetState();
        }
        return false;
    }

    /**
     * Decompresses a whole entry into memory. It returns null when the entry is not found, has a
     * size of zero or less, or is larger than 200 MiB (209,715,200 bytes).
     */
    public byte[] readBytes(String fileName) {
        Lock lockWrite = acquireLock();
        try {
            if (!opened) {
                if (!openStream(stream, path, true))
                    return null;
            }
            try {
                FileHeader header = findHeader(fileName, true);
                if (null == header) {
                    return null;
                }
                int fileSize = (int) header.getUnpSize();
                // Unlike extractEntry, a zero-size entry counts as a failure here.
                if (fileSize <= 0)
                    return null;
                if (fileSize > 200 * 1024 * 1024) {
                    return null;
                }
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    archive.extractFile(header, bos);
                    return bos.toByteArray();
                }
            } catch (Exception ex) {
                reportException(path, ex);
                // The reset closes the archive, and the next read reopens it through openStream.
                resetState();
            }
            return null;
        } finally {
            releaseLock(lockWrite);
        }
    }


    /**
     * Keeps the junrar header for each listed entry so it can be extracted later without a second
     * search of the archive's headers.
     */
    static class RarEntry extends ArchiveEntry {

        FileHeader header;
    }
}
