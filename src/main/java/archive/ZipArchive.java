/*
 * Reads ZIP archives through zip4j for the app's archive layer. openStream builds the ZipFile,
 * checks passwords and validity, and can index the entries. lookupHeader then maps a requested
 * name to a FileHeader. extractEntry, copyEntryTo and readBytes stream that header's data into a
 * file, a DataBuffer or a byte array. Shared state sits in inherited fields (opened, path,
 * entries, caseInsensitive, strict, hint) plus zipFile, and resetState clears it. The reading
 * methods reopen through openPath when opened is false, so they still work after a failure has
 * reset the reader.
 */
package archive;

import app.text.AttributeMap;
import app.text.DataBuffer;
import app.text.TextBuffer;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.doc.ReaderSession;
import app.files.FileExtensions;
import app.files.FileUtils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;

public class ZipArchive extends ArchiveReader {
    /**
     * Pairs the zip4j header with the filtered path stored in the entry list, so a path match can
     * be turned back into a header to open a stream on.
     */
    static class ZipEntry extends ArchiveEntry {
        FileHeader header;
    }

    /**
     * Null until openStream builds it, and set back to null by resetState; every read goes through
     * it.
     */
    private ZipFile zipFile = null;

    public ZipArchive(ArchiveExtractor owner, boolean passwordPromptEnabled) {
        super(owner, passwordPromptEnabled);
        setFormat(ArchiveType.ZIP);
        dirty = true;
    }


    /**
     * Builds the entry list once: if entries already exist it returns true without rescanning. It
     * skips folders and empty files, and stops after maxEntries kept entries when maxEntries is
     * above zero. On any exception it resets the whole reader and returns false.
     */
    private boolean indexEntries(String password, int maxEntries) {
        try {
            if (hasEntries()) {
                return true;
            }
            clearEntries();

            if (!opened || zipFile == null) {
                return false;
            }

            password = resolvePassword(password);
            // Starts each scan in case-insensitive mode; the loop below may switch it off.
            caseInsensitive = true;
            List<FileHeader> headers = zipFile.getFileHeaders();
            if (headers == null) {
                return false;
            }

            TextBuffer nameBuffer = new TextBuffer();
            String allowedExtensions = FileExtensions.getSystemFileExtensions();
            List<ZipEntry> tempList = new ArrayList<>();
            AttributeMap seenNames = new AttributeMap();

            int addedCount = 0;
            for (FileHeader header : headers) {
                // A size of 0 or less excludes the header from the list, so these files can never
                // be looked up later.
                if (header.isDirectory() || header.getUncompressedSize() <= 0) {
                    continue;
                }

                String entryName = header.getFileName();
                // names not flagged as UTF-8 are re-read from CP437 bytes as MS949
                if (!header.isFileNameUTF8Encoded()) {
                    try {
                        entryName = new String(header.getFileName().getBytes("CP437"), Charset.forName("MS949"));
                    } catch (Exception ignored) {
                    }
                }

                // An empty result from filterName means the entry is rejected. The size is passed
                // along with the name and password.
                String path = filterName(nameBuffer, entryName, password, allowedExtensions, header.getUncompressedSize());
                if (path.isEmpty()) {
                    continue;
                }

                String normalizedName = path.toLowerCase();
                // In strict (EPUB) archives, two names differing only in case switch lookups to
                // exact matching. For example, "A.xhtml" and "a.xhtml" both lower-case to
                // "a.xhtml", so the second one turns caseInsensitive off for the rest of the
                // session.
                if (strict && caseInsensitive && seenNames.contains(normalizedName)) {
                    caseInsensitive = false;
                }
                seenNames.put(normalizedName, "1");

                ZipEntry zipEntry = new ZipEntry();
                zipEntry.header = header;
                zipEntry.path = path;
                tempList.add(zipEntry);

                // With maxEntries 5, the loop breaks right after the fifth kept entry. A value of
                // 0 or less leaves the count unlimited.
                if (maxEntries > 0) {
                    addedCount++;
                    if (addedCount >= maxEntries) {
                        break;
                    }
                }
            }

            addEntries(tempList);
            tempList.clear();
            seenNames.clear();
            return true;
        } catch (Exception ignored) {
            resetState();
            return false;
        }
    }

    /**
     * Copies one entry to targetPath. It returns true when the copy finishes, or when an existing
     * file is kept. The ensureComplete flag changes three things: an existing target is accepted
     * without a size check, short reads are not refused, and exceptions return true instead of
     * false.
     */
    private boolean extractEntry(Context context, String targetPath, String entryName, boolean ensureComplete) {
        if (indexed) {
            return false;
        }

        boolean success = false;
        try {
            if (!opened && !openPath(path, true)) {
                return false;
            }

            // Lookup here always allows the base-name fallback, so "images/a.png" can resolve to
            // "OEBPS/images/a.png".
            FileHeader header = lookupHeader(entryName, true);
            if (header == null) {
                return false;
            }

            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                if (ensureComplete) {
                    return true;
                }
                // When ensureComplete is false, an existing target is reused only if its length
                // equals the entry's uncompressed size. Otherwise it is overwritten below.
                if (targetFile.length() == header.getUncompressedSize()) {
                    return true;
                }
            }

            // The size is kept as a long so large entries do not wrap; a negative result is refused.
            long expectedSize = header.getUncompressedSize();
            if (expectedSize < 0) {
                return false;
            }
            // Empty entries need no stream; an empty file is created instead.
            if (expectedSize == 0) {
                try {
                    targetFile.createNewFile();
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }

            try {
                try (ZipInputStream inputStream = zipFile.getInputStream(header);
                     OutputStream outputStream = FileUtils.openOutputStream(context, targetPath)) {
                    if (inputStream == null) {
                        return false;
                    }
                    if (outputStream == null) {
                        return false;
                    }

                    // Reads in 131072-byte chunks. For a 300000-byte entry the running total goes
                    // 131072, 262144, then 300000, and the size check then ends the loop.
                    byte[] buffer = new byte[131072];
                    long totalRead = 0;
                    while (true) {
                        int bytesRead = 0;
                        try {
                            bytesRead = inputStream.read(buffer, 0, buffer.length);
                        } catch (Exception ignored) {
                        }
                        // A read exception leaves bytesRead at 0, which is treated like end of
                        // stream.
                        if (bytesRead <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        if (totalRead >= expectedSize) {
                            break;
                        }
                    }
                    outputStream.flush();
                    // A short copy fails only when ensureComplete is false. In that case success
                    // stays false and the finally block deletes the partial file.
                    if (!ensureComplete && totalRead < expectedSize) {
                        return false;
                    }
                    success = true;
                }
                return true;
            } catch (Exception ignored) {
                return ensureComplete;
            } finally {
                // keep the target only when the copy got through, otherwise remove it
                try {
                    // Runs on every exit from the copy, including early returns, so a target that
                    // was not marked successful is always removed.
                    if (success && (ensureComplete || targetFile.length() >= 0)) {
                        targetFile.setReadable(true);
                        targetFile.setWritable(true);
                    } else {
                        targetFile.setWritable(true);
                        targetFile.delete();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            return ensureComplete;
        }
    }

    /**
     * Allows the base-name fallback only when the inherited isSeekable() says so.
     */
    private FileHeader findHeader(String entryName) {
        return lookupHeader(entryName, isSeekable());
    }
    /**
     * Tries three passes in order. First it matches in the current case mode. If exact matching
     * found nothing, it retries ignoring case. Last, if matchBaseName is set, it takes the first
     * entry whose file name alone matches. hint is cleared on entry and holds the chosen path only
     * when that last pass succeeds, so callers can tell a loose match from a direct one.
     */
    private FileHeader lookupHeader(String entryName, boolean matchBaseName) {

        hint = "";
        // Returns null before any indexing has happened, so callers must list entries before
        // looking one up.
        if (entries.isEmpty()) {
            return null;
        }

        int index = searchEntry(entries, entryName, caseInsensitive);
        if (index >= 0) {
            return ((ZipEntry) entries.get(index)).header;
        }

        if (!caseInsensitive) {
            index = searchEntry(entries, entryName, true);
            if (index >= 0) {
                return ((ZipEntry) entries.get(index)).header;
            }
        }

        // fall back to the first entry whose file name matches, ignoring case and folders
        if (matchBaseName) {
            String baseName = AppUtils.getFileName(entryName);
            for (int i = 0; i < entries.size(); i++) {
                if (baseName.equalsIgnoreCase(AppUtils.getFileName(((ArchiveEntry) entries.get(i)).path))) {
                    hint = ((ArchiveEntry) entries.get(i)).path;
                    return ((ZipEntry) entries.get(i)).header;
                }
            }
        }
        return null;
    }

    @Override
    public boolean openStream(InputStream stream, String path, boolean listEntries) {
        // Ends with opened true and, when listEntries is set, with the entries indexed. The
        // finally block resets all state on any failure path, so a half-opened zipFile is never
        // left behind.
        initHost();
        boolean succeeded = false;
        try {
            reopenIfChanged(path);
            resetState();

            // An empty path argument reuses the previously stored path. If both are empty, opening
            // fails.
            if (path.isEmpty()) {
                path = this.path;
            }

            if (path.isEmpty()) {
                return false;
            }

            char[] password = PasswordStore.findPasswordChars(path);
            zipFile = password != null ? new ZipFile(path, password) : new ZipFile(path);

            // 비밀번호가 있어야 하는데 파일 헤더나 내용 읽기에 실패하는 경우 처리
            if (password != null && zipFile.isEncrypted()) {
                try {
                    // 비밀번호 존재 여부 및 적합성 검사를 위해 첫 번째 헤더 읽기 시도
                    if (PasswordStore.findFallbackPassword(path) == null) {
                        // Opening and closing a stream on the first header makes zip4j check the
                        // password right away, instead of failing later during extraction.
                        List<FileHeader> headers = zipFile.getFileHeaders();
                        zipFile.getInputStream(headers.get(0)).close();
                    }
                } catch (Exception e) {
                    reportException(path, e);
                    // A password error stops the open. Other failures fall through to the checks
                    // below.
                    if (hasPasswordError()) return false;
                }
            }

            try {
                if (password == null && zipFile.isEncrypted()) {
                    // encrypted, but no password is known
                    reportMessage(path);
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if (!zipFile.isValidZipFile()) {
                    // Marks the archive as invalid by putting a resource string into
                    // ReaderSession.pendingPath before failing.
                    ReaderSession.pendingPath = AppUtils.getStringRes(ContextUtils.getCurrentAppContext(), 2131821766);
                    return false;
                }
            } catch (Exception ignored) {
            }

            this.path = path;
            this.name = path;
            opened = true;
            // Only .epub and .epub3 paths enable strict mode, which allows the case-collision
            // check during indexing.
            strict = AppUtils.matchesExtension(path, ".epub;.epub3");
            if (listEntries) {
                if (!addSingleEntry()) {
                    return false;
                }
            }
            succeeded = true;
            return true;
        } catch (IOException e) {
            reportException(path, e);
        } catch (Exception e) {
            reportException(path, e);
        } finally {
            if (!succeeded) {
                resetState();
            }
        }
        return false;
    }

    @Override
    protected boolean openPath(String path, boolean listEntries) {
        // Reuses the inherited stream field, so reopening goes through the same checks as the
        // first open.
        return openStream(stream, path, listEntries);
    }

    @Override
    public boolean addSingleEntry() {
        // An empty password and a maxEntries of -1 index every eligible entry.
        return addEntryFromName("", -1);
    }

    @Override
    public boolean addEntryFromName(String password, int maxEntries) {
        try {
            if (hasEntries()) {
                return true;
            }
            clearEntries();
            if (!opened || zipFile == null) {
                return false;
            }
            return indexEntries(password, maxEntries);
        } catch (Exception ignored) {
            resetState();
        }
        return false;
    }

    @Override
    public boolean extractEntry(Context context, String targetPath, String entryName) {
        return extractEntry(context, targetPath, entryName, false);
    }

    @Override
    public boolean copyEntryTo(DataBuffer buffer, String entryPath) {
        buffer.reset();
        if (!opened && !openPath(path, true)) {
            return false;
        }

        try {
            FileHeader header = lookupHeader(entryPath, true);
            if (header == null) {
                return false;
            }

            int entrySize = (int) header.getUncompressedSize();
            // Entries that are empty or larger than 209715200 bytes are refused before any memory
            // is allocated.
            if (entrySize <= 0 || entrySize > 209715200) {
                return false;
            }

            buffer.allocate(entrySize);
            try (InputStream inputStream = zipFile.getInputStream(header)) {
                if (inputStream == null) {
                    return false;
                }
                int totalRead = 0;
                int remaining = entrySize;
                while (true) {
                    int bytesRead = 0;
                    try {
                        bytesRead = inputStream.read(buffer.data, totalRead, remaining);
                    } catch (Exception ignored) {
                    }
                    if (bytesRead <= 0) {
                        break;
                    }
                    totalRead += bytesRead;
                    remaining -= bytesRead;
                    if (totalRead >= entrySize) {
                        break;
                    }
                }
                buffer.length = entrySize;
                if (totalRead >= entrySize) {
                    return true;
                }
                if (totalRead > 0) {
                    buffer.length = totalRead;
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            reportException(path, e);
        }
        // Reached only after an exception; the reader is reset and the next call reopens it.
        resetState();
        return false;
    }

    public boolean openFromStream(InputStream input, String key) {
        return openStream(input, key, true);
    }

    /**
     * Works like copyEntryTo but returns a fresh array, or null on failure. A short read is
     * trimmed into an array of exactly the bytes read.
     */
    public byte[] readBytes(String entryPath) {
        if (!opened && !openPath(path, true)) {
            return null;
        }
        try {
            FileHeader header = lookupHeader(entryPath, true);
            if (header == null) {
                return null;
            }

            int entrySize = (int) header.getUncompressedSize();
            if (entrySize <= 0 || entrySize > 209715200) {
                return null;
            }

            try (InputStream inputStream = zipFile.getInputStream(header)) {
                if (inputStream == null) {
                    return null;
                }

                byte[] buffer = new byte[entrySize];
                int totalRead = 0;
                int remaining = entrySize;
                while (true) {
                    int bytesRead = 0;
                    try {
                        bytesRead = inputStream.read(buffer, totalRead, remaining);
                    } catch (Exception ignored) {
                    }
                    if (bytesRead <= 0) {
                        break;
                    }
                    totalRead += bytesRead;
                    remaining -= bytesRead;
                    if (totalRead >= entrySize) {
                        break;
                    }
                }
                if (totalRead == entrySize) {
                    return buffer;
                }
                if (totalRead <= 0) {
                    return null;
                }
                byte[] exact = new byte[totalRead];
                System.arraycopy(buffer, 0, exact, 0, totalRead);
                return exact;
            }
        } catch (Exception ignored) {
            resetState();
        }
        return null;
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
        // Clears this class's entry list after the parent's own clearing.
        entries.clear();
    }

    @Override
    public void resetState() {
        super.resetState();
        if (zipFile != null) {
            zipFile = null;
        }
    }

    @Override
    public int getEntryCount() {
        try {
            if (!opened) {
                if (!openPath(path, false)) {
                    return 0;
                }
            }
            if (zipFile != null) {
                List<FileHeader> headers = zipFile.getFileHeaders();
                return headers != null ? headers.size() : 0;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    @Override
    public long getEntrySize(String filePath) {
        AbstractFileHeader header = findHeader(filePath);
        if (header == null) return -1;
        return header.getUncompressedSize();
    }

    /**
     * Opens immediately and throws on failure. The message distinguishes a password error from any
     * other open failure, so callers can react to each.
     */
    public ZipArchive(ArchiveExtractor owner, boolean passwordPromptEnabled, InputStream stream, String path, boolean listEntries)  throws Exception {
        this(owner, passwordPromptEnabled);
        if (!openStream(stream, path, listEntries)) {
            if (hasPasswordError()) {
                throw new Exception("zip.open.password error");
            } else {
                throw new Exception("zip.open error");
            }
        }
    }

}
