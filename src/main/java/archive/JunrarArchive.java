/*
 * Reads RAR archives through junrar and exposes them via the ArchiveReader contract. openStream
 * first tries the supplied stream, then falls back to opening the path through a DocumentFile,
 * using a password from PasswordStore if one is stored. Once open, addEntryFromName builds a
 * sorted entry list that pairs each name with its FileHeader. findHeaderIn resolves keys to
 * headers for extractEntry, readEntryBytes and getEntrySize. Most failures end in resetState,
 * which closes the junrar Archive, so later calls reopen.
 */
package archive;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.NaturalKeys;
import app.files.FileExtensions;
import app.files.FileUtils;
import app.text.DataBuffer;
import app.text.TextBuffer;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;

import com.github.junrar.Archive;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class JunrarArchive extends ArchiveReader {

    /**
     * Keeps the junrar header beside the entry path so extraction can use it directly without
     * rescanning the archive.
     */
    static class RarEntry extends ArchiveEntry {
        FileHeader header;
    }

    /**
     * The open junrar archive, null when closed; resetState closes it and clears it.
     */
    private Archive rar = null;

    public JunrarArchive(ArchiveExtractor context, boolean verifyId) {
        super(context, verifyId);
        super.setFormat(ArchiveType.RAR);
    }

    /**
     * A false result from openStream becomes an exception, so a constructed instance has opened
     * successfully.
     */
    public JunrarArchive(ArchiveExtractor context, boolean verifyId, InputStream stream, String path, boolean allowMultipleImages) throws Exception {
        this(context, verifyId);
        boolean opened = openStream(stream, path, allowMultipleImages);
        if (!opened) {
                throw new Exception("TEzZip_Rar_Saf.open error");
        }
    }

    /**
     * An empty path falls back to this.path. If the Archive constructor throws, the buffered
     * stream is closed before the exception reaches the outer handlers, which report it and return
     * false.
     */
    private boolean openFromPath(String path) {
        initHost();
        String candidate = path;
        try {
            reopenIfChanged(path);
            if (candidate.isEmpty()) candidate = this.path;
            if (candidate.isEmpty()) return false;
            DocumentFile f = openFromContext(ContextUtils.getCurrentAppContext(), candidate);
            if (f == null) return false;
            InputStream in = ContextUtils.getCurrentAppContext().getContentResolver().openInputStream(f.getUri());
            if (in == null) return false;
            BufferedInputStream single = new BufferedInputStream(in);
            try {
            String storedPass = PasswordStore.findPassword(candidate);
            if (storedPass != null && !storedPass.isEmpty()) {
                Archive tmp = new Archive(single, storedPass);
                rar = tmp;
                return true;
            } else {
                Archive tmp = new Archive(single);
                rar = tmp;
                return true;
            }
            } catch (Exception e) {
                try { single.close(); } catch (Exception ignored) {}
                throw e;
            }
        } catch (InitDeciphererFailedException e) {
            reportException(candidate, e);
        } catch (Exception e) {
            reportException(candidate, e);
        }
        return false;
    }

    /**
     * No password is passed here. Only decipherer-init failures are reported; other exceptions
     * fail silently. The stream is kept in this.stream for later reopening through openPath.
     */
    private boolean openFromStream(InputStream slotStream) {
        initHost();
        if (slotStream == null) return false;
        try {
            Archive tmp = new Archive(slotStream);
            rar = tmp;
            this.stream = slotStream;
            return true;
        } catch (InitDeciphererFailedException e) {
            reportException(getName(), e);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Loose name matching is enabled only when the reader is seekable.
     */
    private FileHeader findHeader(String path) {
        return findHeaderIn(path, isSeekable());
    }

    /**
     * An exact search through searchEntry runs first. When looseMatch is set and that fails, the
     * first entry whose AppUtils.getFileName result equals the target's, ignoring case, wins.
     */
    private FileHeader findHeaderIn(String target, boolean looseMatch) {
        if (entries.size() <= 0) return null;
        int index = searchEntry(entries, target, true);
        if (index >= 0) {
            RarEntry blEntry = (RarEntry) entries.get(index);
            return blEntry.header;
        }
        // 緩い検索は、完全一致の検索に失敗した場合
        if (!looseMatch) return null;
        String shortTarget = AppUtils.getFileName(target);
        for (int i = 0; i < entries.size(); i++) {
            String itemShort = AppUtils.getFileName(((ArchiveEntry) entries.get(i)).path);
            if (shortTarget.equalsIgnoreCase(itemShort)) {
                return ((RarEntry) entries.get(i)).header;
            }
        }
        return null;
    }

    /**
     * The steps run in order: reset state, resolve the target path, try the stream, then try the
     * path. On success, path, name and opened are set, and in searchMode the entry list is built.
     * NoClassDefFoundError and Exception both end in a reset and false; any other Throwable is
     * reset and rethrown.
     */
    @Override
    public boolean openStream(InputStream stream, String path, boolean searchMode) {
        initHost();
        try {
            reopenIfChanged(path);
            resetState();
            String target = path.isEmpty() ? this.path : path;
            if (target.isEmpty()) {
                resetState();
                return false;
            }
            boolean opened = false;

            // rar opened from stream
            opened = openFromStream(stream);

            // path
            if (!opened) {
                opened = openFromPath(target);
            }
            if (!opened) {
                // Check for encrypted archive
                try {
                    // Any exception from this encryption probe is swallowed, so the method still
                    // resets and returns false.
                    if (rar.isEncrypted()) {
                        reportMessage(getName());
                    }
                } catch (Exception e) {
                }
                resetState();
                return false;
            }
            this.path = target;
            this.name = this.path;
            this.opened = true;
            if (searchMode) {
                if (!addSingleEntry()) {
                    resetState();
                    return false;
                }
            }
            return true;
        } catch (NoClassDefFoundError e) {
        } catch (Exception e) {
        } catch (Throwable t) {
            resetState();
            throw t;
        }
        resetState();
        return false;
    }

    /**
     * Reuses the currently held stream and forwards the path.
     */
    @Override
    protected boolean openPath(String filepath, boolean searchMode) {
        return openStream(stream, filepath, searchMode);
    }

    /**
     * Builds the full list with no selected password and no count limit.
     */
    @Override
    public boolean addSingleEntry() {
        return addEntryFromName("", -1);
    }

    /**
     * An existing list is kept as is. Directories and entries with zero unpacked size are skipped.
     * Names are lowercased before filterName, which may return empty to drop an entry. A null
     * header list still returns true, leaving the list empty.
     */
    @Override
    public boolean addEntryFromName(String selectPass, int imageLimit) {
        try {
            if (hasEntries()) { return true; }
            clearEntries();
            if (!opened) return false;
            if (rar == null) return false;
            String pass = resolvePassword(selectPass);
            // read contents
            List<FileHeader> fileHeaders = rar.getFileHeaders();
            if (fileHeaders == null) return true;
            TextBuffer excluded = new TextBuffer();
            final String imageExt = FileExtensions.getSystemFileExtensions();
            int readCount = 0;
            for (FileHeader header : fileHeaders) {
                if (header.isDirectory()) { continue; }
                if (header.getUnpSize() <= 0) { continue; }
                String entryName = header.getFileName().toLowerCase();
                entryName = filterName(excluded, entryName, pass, imageExt, header.getUnpSize());
                if (entryName.isEmpty()) continue;
                // ファイル名をエントリーに追加
                RarEntry entry = new RarEntry();
                entry.path = entryName;
                entry.sortKey = NaturalKeys.naturalKeyDefault(entry.path);
                entry.header = header;
                // A negative index appends the entry; otherwise it is inserted in place. entries
                // and paths are updated together, so they stay parallel.
                int pos = findInsertIndex(entries, (ArchiveEntry) entry);
                if (pos < 0) {
                    entries.add(entry);
                    paths.add(entry.path);
                } else {
                    entries.add(pos, entry);
                    paths.add(pos, entry.path);
                }
                // A positive imageLimit caps the entries added; with 3, the loop breaks right
                // after the third accepted entry. Zero or negative means no cap.
                if (imageLimit > 0) {
                    readCount++;
                    if (readCount >= imageLimit) break;
                }
            }
            return true;
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        resetState();
        return false;
    }

    /**
     * Reopens with entry search if not open and resolves the key with loose matching. An existing
     * output file is reused only when its length equals the unpacked size.
     */
    @Override
    public boolean extractEntry(Context context, String outputPath, String key) {
        if (!opened) {
            if (!openStream(stream, path, true)) return false;
        }
        try {
            FileHeader header = findHeaderIn(key, true);
            if (header == null) return false;
            // 変換ファイルが存在してファイルサイズが一致すれば処理終了
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                if (outputFile.length() == header.getUnpSize()) {
                    return true;
                }
            }
            try (InputStream istream = rar.getInputStream(header);
                 OutputStream out = FileUtils.openOutputStream(context, outputPath)) {
                if (out == null) return false;
                // Copies in 0x20000-byte (131072) chunks through FileUtils.openOutputStream.
                byte[] buf = new byte[0x20000];
                for (;;) {
                    int len = istream.read(buf, 0, buf.length);
                    if (len <= 0) {
                        break;
                    }
                    out.write(buf, 0, len);
                }
                out.flush(); // ここで必ずバッファをフラッシュ
            }
            // When the size cannot be read back, the output is deleted and the call fails.
            if (FileUtils.getFileSize(context, outputPath) < 0) {
                new File(outputPath).delete();
                return false; // ファイルサイズが確認できない場合は失敗とする
            }
            // 出力ファイルにデータを出力
            // 再度出力ストリームを用意し、rar.extractFile() で再度データを書き込む
            new File(outputPath).delete();
            // The second write uses a plain FileOutputStream, not openOutputStream.
            try (FileOutputStream out2 = new FileOutputStream(outputPath)) {
                rar.extractFile(header, out2);
                try { out2.flush(); } catch (Exception e) {}
            }
            return true;
        } catch (Exception e) {
        }
        // Any exception removes a partial output file and resets the reader.
        try {
            File f = new File(outputPath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
        }
        resetState();
        return false;
    }

    /**
     * Clears buf first. On success buf.data points at the extracted array, and capacity is raised
     * to at least its length.
     */
    @Override
    public boolean copyEntryTo(DataBuffer buf, String key) {
        buf.reset();
        try {
            byte[] b = readEntryBytes(key);
            if (b == null) return false;
            // 参照を差し替え（コピーしない）
            buf.data = b;
            buf.length = b.length;
            if (buf.capacity < buf.length) buf.capacity = buf.length;
            return true;
        } catch (Exception e) {}
        resetState();
        return false;
    }

    /**
     * Returns null for a missing key, a zero size, or more than 200 * 1024 * 1024 = 209715200
     * bytes. Those checks return without a reset; exceptions do reset.
     */
    public byte[] readEntryBytes(String key) {
        if (!opened) {
            if (!openStream(stream, path, true)) return null;
        }
        try {
            FileHeader header = findHeaderIn(key, true);
            if (header == null) return null;
            long size = header.getUnpSize();
            if (size <= 0) return null;
            if (size > 200 * 1024 * 1024L) return null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                rar.extractFile(header, os);
                return os.toByteArray();
            }
        } catch (Exception ignored) {
        }
        resetState();
        return null;
    }
    @Override
    public void clearEntries() {
        super.clearEntries();
        entries.clear();
    }

    /**
     * Close errors are ignored; rar is nulled either way, so a later call reopens.
     */
    @Override
    public void resetState() {
        super.resetState();
        if (this.rar != null) {
            try { this.rar.close(); } catch (Exception e) {}
            this.rar = null;
        }
    }

    /**
     * Opens without searchMode, so no entry list is built. The count is of all headers, including
     * the directories and empty files that addEntryFromName skips.
     */
    @Override
    public int getEntryCount() {
        try {
            if (!opened) {
                if (!openPath(path, false)) return 0;
            }
            if (rar != null) {
                List<FileHeader> headers = rar.getFileHeaders();
                return headers != null ? headers.size() : 0;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Does not reopen; returns -1 when the key does not resolve to a header.
     */
    @Override
    public long getEntrySize(String path) {
        FileHeader header = findHeader(path);
        if (header == null) return -1;
        return header.getUnpSize();
    }

}
