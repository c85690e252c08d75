package app.ftp;

import app.files.FileRecord;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import download.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.config.AppUtils;
import app.config.CharsetType;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.config.StorageHelper;

import app.files.FileExtensions;
import app.files.FileUtils;

import app.reader.settings.ConflictPolicy;
import app.reader.settings.MessageCode;
import app.reader.settings.SortMode;

import app.text.TsvWriter;
import app.text2.TextDecoder;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import ui.filelist.ListBinder;

public class FtpBackend extends RemoteFileCache {
    /**
     * Created lazily by createClient and never set back to null; disconnect only closes its
     * connection, so the same object, with the options applied when it was built, is reused for
     * every later session.
     */
    private FTPClient ftpClient = null;

    public FtpBackend(CacheManager cacheManager) {
        super(cacheManager, Protocol.FTP, "FTP");
    }

    /**
     * Lists the exact path and trusts the result only when it holds a single plain file. A missing
     * client, zero or several entries, a directory entry or any exception all give -1.
     * downloadFile treats any result of 0 or less as unknown and keeps the size it already had.
     */
    private long getRemoteFileSize(AppCompatActivity activity, String relativePath) {
        if (ftpClient == null) {
            return -1L;
        }
        try {
            ErrorCodeHolder.setCode(-1);

            ErrorCodeHolder.setCode(-1);
            FTPFile[] listFiles = ftpClient.listFiles(relativePath);
            if (listFiles != null && listFiles.length == 1 && listFiles[0].isFile()) {
                ErrorCodeHolder.setCode(0);
                return listFiles[0].getSize();
            }
            return -1L;
        } catch (Exception ignore) {
            return -1L;
        }
    }

    /**
     * -1004 stays set on every failure. On success updatePath runs with the same path, so rootPath
     * follows the server's new working directory, which the listing code relies on.
     */
    private boolean changeDirectory(String relativePath) {
        try {
            ErrorCodeHolder.setCode(-1004);
            if (ftpClient == null) {
                return false;
            }
            if (ftpClient.changeWorkingDirectory(relativePath)) {
                ErrorCodeHolder.setCode(0);
                updatePath(relativePath);
                return true;
            }
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Builds the client only when none exists; once an object is held, later calls do nothing.
     * Passive or active mode, the transfer settings and the control encoding are applied here from
     * the settings, and with null settings only UTF-8 autodetection is set. Exceptions are
     * swallowed, so callers either test the client for null or rely on their own catch for a later
     * failure.
     */
    private void createClient() {
        if (this.ftpClient == null) {
            try {
                this.ftpClient = new FTPClient();
                applyPassiveSetting();
                setBinaryStreamMode();
                this.ftpClient.setAutodetectUTF8(true);
                if (getSettings() != null) {
                    this.ftpClient.setControlEncoding(getSettings().getControlEncoding());
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean supportsResume() {
        return true;
    }

    private void setControlKeepAlive(int timeoutMillis) {
        if (this.ftpClient == null) {
            return;
        }
        try {
            // The Duration overloads need java.time, which Android offers from API 26, so older
            // devices get the int-milliseconds overload with the same value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.ftpClient.setControlKeepAliveTimeout(Duration.ofMillis(timeoutMillis));
            } else {
                this.ftpClient.setControlKeepAliveTimeout(timeoutMillis);
            }
        } catch (Exception ignore) {
        }
    }

    private void setDataTimeout(int timeoutMs) {
        if (this.ftpClient == null) {
            return;
        }
        try {
            // Same API-level split as setControlKeepAlive; downloads and listings call this with
            // 20000 ms before opening data connections.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.ftpClient.setDataTimeout(Duration.ofMillis(timeoutMs));
            } else {
                this.ftpClient.setDataTimeout(timeoutMs);
            }
        } catch (Exception ignore) {
        }
    }

    private void setBinaryMode() {
        if (this.ftpClient == null) {
            return;
        }
        try {
            this.ftpClient.setFileType(2);
            this.ftpClient.setFileTransferMode(10);
        } catch (Exception ignore) {
        }
    }

    /**
     * Sends the same two settings as setBinaryMode; both ignore a missing client and swallow
     * errors, so a failed setting does not stop the transfer that follows.
     */
    private void setBinaryStreamMode() {
        if (this.ftpClient == null) {
            return;
        }
        try {
            this.ftpClient.setFileType(2);
            this.ftpClient.setFileTransferMode(10);
        } catch (Exception e) {
        }
    }

    /**
     * Called only from createClient, before any connection exists; connectToServer enters passive
     * mode again after login when the setting asks for it.
     */
    private void applyPassiveSetting() {
        if (this.ftpClient == null) {
            return;
        }
        try {
            if (getSettings() != null) {
                setPassiveMode(getSettings().isPassiveMode());
            }
        } catch (Exception ignore) {
        }
    }

    private void setPassiveMode(boolean passive) {
        if (this.ftpClient == null) {
            return;
        }
        try {
            if (passive) {
                this.ftpClient.enterLocalPassiveMode();
            } else {
                this.ftpClient.enterLocalActiveMode();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Always clears the online flag, resets the path to the root through updatePath and empties
     * loginKey, so isOnline reports false afterwards even if the socket close fails. It returns
     * false only when no client was ever created.
     */
    @Override
    public boolean disconnect(Context context) {
        setOnline(false);
        updatePath("/");
        this.loginKey = "";
        if (this.ftpClient == null) {
            return false;
        }
        // logout is tried when the session was marked initialized or the socket is still open, and
        // a failed logout does not stop the socket close below.
        if (this.initialized || this.ftpClient.isConnected()) {
            try {
                this.ftpClient.logout();
            } catch (Exception ignore) {
            }
        }
        try {
            this.ftpClient.disconnect();
        } catch (Exception ignore) {
        }
        // Clearing initialized here means that the next connectToServer is not forced into another
        // disconnect because of this flag.
        this.initialized = false;
        return true;
    }

    @Override
    public boolean deleteFiles(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String... paths) {
        try {
            // The varargs are copied into a mutable list of serialized records for deleteList, and
            // any exception becomes false.
            return deleteList(activity, handler, cancelSignal, new ArrayList<>(Arrays.asList(paths)));
        } catch (Exception ignore) {
            return false;
        }
    }

    @Override
    public boolean downloadFile(boolean sendProgress, AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String listPath, String remoteUrl, long expectedSize, String localPath, boolean overwrite, boolean cacheOnly) {
        // -1010 is set first, so each failing return below leaves it in place; the skip and
        // completed paths set 0 before returning true.
        ErrorCodeHolder.setCode(-1010);
        setAborted(false);
        // localPath must parse as a FileRecord; its first segment is used to find the file's entry
        // in the cached listing of its folder.
        FileRecord record = FileRecord.parse(localPath);
        if (record == null) {
            return false;
        }
        File existingTarget = new File(localPath);
        // When a local copy exists, its length is checked against the original size in the cached
        // folder listing: with 500 bytes on disk and 800 listed, the copy is deleted as stale. An
        // expectedSize of 1 or less is replaced with the listed size. Errors in this lookup are
        // ignored, and the download carries on.
        if (existingTarget.exists() && existingTarget.isFile()) {
            try {
                long existingLength = existingTarget.length();
                String fileName = StorageHelper.trimPath(activity, record.getFirstSegment());
                String fileDir = AppUtils.getParentPath(fileName);
                List<String> fileList = loadFileList(activity, fileDir);
                if (fileList != null) {
                    int entryIndex = indexOfFile(activity, fileList, fileName);
                    if (entryIndex >= 0) {
                        String entry = fileList.get(entryIndex);
                        FileRecord staleInfo = FileRecord.parse(entry);
                        if (staleInfo != null && existingLength != staleInfo.getOriginalSize()) {
                            existingTarget.delete();
                        }
                        if (expectedSize <= 1 && staleInfo != null) {
                            expectedSize = staleInfo.getOriginalSize();
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
        File localFile = new File(localPath);
        // A non-empty local file whose length equals expectedSize counts as already downloaded:
        // its modification time is refreshed and no network call is made.
        if (localFile.exists() && localFile.isFile() && localFile.length() > 0 && localFile.length() == expectedSize) {
            localFile.setLastModified(System.currentTimeMillis());
            return true;
        }
        // The download is written to a temporary file and renamed once complete
        String tempPath = localPath + "._$$_ez_down_$$_";
        // Both flags are read by the finally block of each attempt to decide whether the temp file
        // is renamed, the files are removed, or nothing is touched.
        boolean success = false;
        boolean skipped = false;
        try {
            try {
                createClient();
                ErrorCodeHolder.setCode(-1010);
                setAborted(false);
                if (sendProgress) {
                    setCurrentUrl(remoteUrl);
                }
                String parentDir = AppUtils.getParentPath(AppUtils.trimTrailingSlash(remoteUrl));
                String relativePath = resolveStoragePath(activity, remoteUrl);
                ErrorCodeHolder.setCode(-1010);
                // A size still unknown is taken from the record in listPath before the cached-copy
                // check below.
                if (expectedSize <= 0) {
                    expectedSize = getSizeFromRecord(listPath);
                }
                setFileSize(expectedSize);
                try {
                    File cachedFile = new File(localPath);
                    // With overwrite set, or with the conflict policy SKIP, a local file that
                    // already has the expected size is kept and reported as done.
                    if (cachedFile.exists() && cachedFile.length() == getFileSize()
                            && (overwrite || MyApp.settings.getConflictPolicy() == ConflictPolicy.SKIP)) {
                        ErrorCodeHolder.setCode(0);
                        return true;
                    }
                } catch (Exception ignore) {
                }
                long targetSize;
                // Still no size: the entry is looked up in the parent folder's cached list, or in
                // a fresh server listing when nothing is cached. A missing listing or entry fails,
                // a negative listed size fails, and a listed size of 0 passes on.
                if (expectedSize <= 0) {
                    List<String> parsedList = getFileList(activity, parentDir);
                    if (parsedList == null) {
                        parsedList = listRemoteDirectory(activity, handler, cancelSignal, parentDir);
                    }
                    if (parsedList == null) {
                        ErrorCodeHolder.setCode(-1010);
                        return false;
                    }
                    int idx = indexOfFile(activity, parsedList, remoteUrl);
                    if (idx < 0) {
                        ErrorCodeHolder.setCode(-1010);
                        return false;
                    }
                    targetSize = expectedSize;
                    if (idx < parsedList.size()) {
                        try {
                            FileRecord entryInfo = FileRecord.parse(parsedList.get(idx));
                            if (entryInfo != null) {
                                targetSize = entryInfo.getOriginalSize();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    if (targetSize < 0) {
                        ErrorCodeHolder.setCode(-1010);
                        return false;
                    }
                    if (sendProgress) {
                        setFileSize(targetSize);
                    }
                } else {
                    targetSize = expectedSize;
                }
                if (sendProgress) {
                    setDownloadedBytes(0L);
                    AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN_START.getCode());
                }
                // A positive size from the server wins over the listed one. With 1000 listed and
                // 1024 on the server, the loop reads 1024 bytes, and the progress total and
                // counter are reset to match.
                long remoteSize = getRemoteFileSize(activity, relativePath);
                if (remoteSize > 0) {
                    targetSize = remoteSize;
                }
                if (targetSize <= 0) {
                    targetSize = expectedSize;
                }
                if (targetSize != expectedSize && sendProgress) {
                    setFileSize(targetSize);
                    setDownloadedBytes(0L);
                }
                InputStream inputStream = null;
                // Two attempts. One that ends with a byte count other than targetSize waits 200 ms
                // and loops, an IOException disconnects before the next attempt, and other
                // exceptions are swallowed and also fall through to the next attempt.
                for (int attempt = 0; attempt < 2; attempt++) {
                    boolean retrPending = false;
                    try {
                        createClient();
                        // A session that is no longer live is rebuilt before RETR; the second
                        // createClient covers a client that does not exist yet.
                        if (!isOnline()) {
                            disconnect(activity);
                            connect(activity, handler, cancelSignal);
                        }
                        createClient();
                        if (sendProgress) {
                            setDownloadedBytes(0L);
                        }
                        FileUtils.prepareTargetFile(activity, localPath);
                        setBinaryStreamMode();
                        setDataTimeout(20000);
                        // The SKIP check is repeated after a reconnect. skipped keeps the finally
                        // block from deleting the file that is being kept.
                        if (MyApp.settings.getConflictPolicy() == ConflictPolicy.SKIP) {
                            File file = new File(localPath);
                            if (file.exists() && file.length() == getFileSize()) {
                                success = true;
                                skipped = true;
                                ErrorCodeHolder.setCode(0);
                                return true;
                            }
                        }
                        if (sendProgress) {
                            setDownloadedBytes(0L);
                        }
                        // The old local file is removed before RETR. Data goes to tempPath, so
                        // localPath stays absent until the rename in finally.
                        FileUtils.deleteFile(activity, localPath);
                        // If RETR yields no stream, the session is rebuilt and RETR is sent once
                        // more; a second null ends the download with -1010.
                        for (int connectionRetry = 0; connectionRetry < 2; connectionRetry++) {
                            try {
                                inputStream = this.ftpClient.retrieveFileStream(relativePath);
                            } catch (Exception ignore) {
                            }
                            if (inputStream == null) {
                                markInitialized(activity);
                                disconnect(activity);
                                connect(activity, handler, cancelSignal);
                            }
                            if (inputStream != null) {
                                break;
                            }
                        }
                        if (inputStream == null) {
                            ErrorCodeHolder.setCode(-1010);
                            return false;
                        }
                        // From here the server owes a final reply for this RETR, and the finally
                        // block reads it with completePendingCommand while the session is still
                        // online.
                        retrPending = true;
                        long downloadedSize = 0;
                        // try-with-resources closes the temp file's stream before the finally
                        // block renames or deletes it.
                        try (OutputStream outputStream = FileUtils.openOutputStream(activity, tempPath)) {
                            if (outputStream == null) {
                                ErrorCodeHolder.setCode(-1010);
                                return false;
                            }
                            if (sendProgress) {
                                setDownloadedBytes(0L);
                                AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN_START.getCode());
                            }
                            byte[] data = new byte[65536];
                            long lastUpdate = 0;
                            int noDataCount = 0;
                            while (true) {
                                // Abort and stop requests end with -1011. success is still false,
                                // so finally removes both the temp file and localPath.
                                if (isAborted()) {
                                    ErrorCodeHolder.setCode(-1011);
                                    return false;
                                }
                                if (isStopRequested(activity, this)) {
                                    ErrorCodeHolder.setCode(-1011);
                                    return false;
                                }
                                long remaining = targetSize - downloadedSize;
                                if (remaining <= 0) {
                                    break;
                                }
                                long requestBytes;
                                // Full 65536-byte reads are used while more than that remains, and
                                // the tail is read in requests of half the remainder, never below
                                // 1 byte. With 10 bytes left and each read filling its request,
                                // the requests are 5, 2, 1, 1, 1, so no read asks for bytes past
                                // targetSize.
                                if (remaining > 65536L) {
                                    requestBytes = 65536L;
                                } else {
                                    long half = remaining / 2L;
                                    requestBytes = half <= 1L ? 1L : half;
                                }
                                int read = inputStream.read(data, 0, (int) requestBytes);
                                // End of stream stops the loop; a short total is caught by the
                                // size check after the loop.
                                if (read < 0) {
                                    break;
                                }
                                // A zero-byte read adds nothing. After more than 100000 of them in
                                // one attempt the loop ends, and the short count sends the attempt
                                // to a retry.
                                if (read == 0) {
                                    noDataCount++;
                                    if (noDataCount > 100000) {
                                        break;
                                    }
                                } else {
                                    outputStream.write(data, 0, read);
                                }
                                downloadedSize += read;
                                if (sendProgress) {
                                    setDownloadedBytes(downloadedSize);
                                }
                                // A progress message goes out after each 32768 new bytes; with
                                // full 65536-byte reads that is one message per read.
                                if (downloadedSize - lastUpdate >= 32768) {
                                    if (sendProgress) {
                                        AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN.getCode());
                                    }
                                    lastUpdate = downloadedSize;
                                }
                            }
                            outputStream.flush();
                        }
                        try {
                            inputStream.close();
                        } catch (Exception ignore) {
                        }
                        // A byte count that differs from targetSize, such as 900 of 1024 after an
                        // early end of stream, fails this attempt. finally deletes both files and
                        // reads the pending reply before the next attempt.
                        if (downloadedSize != targetSize) {
                            inputStream = null;
                            success = false;
                            try {
                                ThreadUtil.sleepMillis(200L);
                            } catch (Exception ignore) {
                            }
                            continue;
                        }
                        inputStream = null;
                        success = true;
                        ErrorCodeHolder.setCode(0);
                        return true;
                    } catch (IOException e) {
                        disconnect(activity);
                    } catch (Exception e) {
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ignore) {
                            }
                        }
                        // This finally block runs on every exit from the attempt, including
                        // continue and early returns. Only a successful attempt replaces localPath
                        // with the temp file. A skip keeps the existing file. Any other outcome
                        // removes both files, so a partial download is never left at localPath.
                        if (success && !skipped) {
                            FileUtils.deleteFile(activity, localPath);
                            FileUtils.renameFile(activity, tempPath, localPath);
                        } else if (!skipped) {
                            FileUtils.deleteFile(activity, localPath);
                            FileUtils.deleteFile(activity, tempPath);
                        }
                        try {
                            if (retrPending && isOnline()) {
                                this.ftpClient.completePendingCommand();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                // Reached after both attempts fail to complete, so success is false here.
                return success;
            } finally {
                setAborted(false);
            }
        } catch (Exception e) {
            disconnect(activity);
            return success;
        }
    }

    @Override
    public boolean createRemoteDirectory(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String listPath, String folderName) {
        try {
            createClient();
            setBinaryMode();
            ErrorCodeHolder.setCode(-1013);
            FileRecord record = FileRecord.parse(listPath);
            if (record == null) {
                return false;
            }
            // The new folder is the listing's first segment joined with folderName, with any
            // trailing slash removed, and then mapped to a server path.
            String relativePath = resolveStoragePath(activity, AppUtils.trimTrailingSlash(AppUtils.joinPath(record.getFirstSegment(), folderName)));
            int replyCode = this.ftpClient.mkd(relativePath);
            // Reply 200 or any 2xx counts as created. -1013 stays on every other outcome,
            // including the exception thrown by a missing client.
            if (replyCode != 200 && !FTPReply.isPositiveCompletion(replyCode)) {
                return false;
            }
            ErrorCodeHolder.setCode(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This returns true only when a client exists, a state key is set, serviceName is non-empty,
     * the key equals lastError (which connectToServer sets after a successful login), and the
     * control connection is still open. In short, it reports a live login that matches the current
     * settings.
     */
    @Override
    public boolean isOnline() {
        if (this.ftpClient == null) {
            return false;
        }
        try {
            if (getStateKey().isEmpty()) {
                return false;
            }
            if (!this.serviceName.isEmpty() && getStateKey().equals(this.loginKey)) {
                return this.ftpClient.isConnected();
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String listPath, String remoteUrl, long expectedSize) {
        ErrorCodeHolder.setCode(-1020);
        setAborted(false);
        FileRecord record = FileRecord.parse((listPath == null || listPath.isEmpty()) ? "/" : listPath);
        if (record == null) {
            return false;
        }
        // In this method remoteUrl names the local file to send, and listPath is the record of the
        // remote folder. The remote name is the local file's name appended to that folder's path,
        // which is given a trailing slash for this join.
        String relativePath = AppUtils.withTrailingSlash(StorageHelper.getRelativeFromRoot(activity, record.getFirstSegment()));
        String targetUrl = relativePath + AppUtils.getFileName(remoteUrl);
        File file = new File(remoteUrl);
        // A local file that does not exist fails before any connection is made.
        if (!file.exists()) {
            ErrorCodeHolder.setCode(-1020);
            return false;
        }
        setCurrentUrl(remoteUrl);
        boolean uploaded = false;
        try {
            try {
                createClient();
                ErrorCodeHolder.setCode(-1020);
                setAborted(false);
                if (this.ftpClient == null) {
                    return false;
                }
                // A fresh login also changes into relativePath. A reused session keeps its
                // directory, and targetUrl carries the folder in either case.
                if (!connectToServer(activity, handler, cancelSignal, relativePath)) {
                    return false;
                }
                if (this.ftpClient == null) {
                    return false;
                }
                try {
                    // Errors from MKD are ignored, so a folder that already exists does not stop
                    // the upload.
                    this.ftpClient.makeDirectory(relativePath);
                } catch (Exception ignore) {
                }
                setFileSize(file.length());
                OutputStream outputStream = null;
                try {
                    setDownloadedBytes(0L);
                    setCurrentUrl(remoteUrl);
                    setBinaryStreamMode();
                    AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_UPLOAD_START.getCode());
                    setAborted(false);
                    // Under SKIP, any stream that RETR opens for targetUrl is taken to mean that
                    // the file exists. The upload then reports success without sending data, and
                    // uploaded makes finally read the pending reply.
                    if (MyApp.settings.getConflictPolicy() == ConflictPolicy.SKIP) {
                        InputStream existingStream = null;
                        try {
                            existingStream = this.ftpClient.retrieveFileStream(targetUrl);
                        } catch (Exception ignore) {
                        }
                        if (existingStream != null) {
                            try {
                                existingStream.close();
                            } catch (Exception ignore) {
                            }
                            uploaded = true;
                            ErrorCodeHolder.setCode(0);
                            return true;
                        }
                    }
                    // STOR is tried up to twice on the same session; no stream after both tries
                    // returns false with -1020 still set.
                    for (int storeRetry = 0; storeRetry < 2; storeRetry++) {
                        try {
                            outputStream = this.ftpClient.storeFileStream(targetUrl);
                            if (outputStream != null) {
                                break;
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    if (outputStream == null) {
                        return false;
                    }
                    try (FileInputStream inputStream = FileUtils.openInputStream(activity, file.getAbsolutePath())) {
                        if (inputStream == null) {
                            return false;
                        }
                        byte[] buffer = new byte[65536];
                        long transferredSinceUpdate = 0;
                        long accumulatedDownloaded = 0;
                        int zeroRetry = 0;
                        while (true) {
                            if (isAborted()) {
                                ErrorCodeHolder.setCode(-1021);
                                return false;
                            }
                            if (isStopRequested(activity, this)) {
                                ErrorCodeHolder.setCode(-1021);
                                return false;
                            }
                            // The remaining count comes from the shared progress counters: a
                            // 100000-byte file is read as 65536 bytes, then 34464.
                            long remaining = getFileSize() - getDownloadedBytes();
                            if (remaining <= 0) {
                                break;
                            }
                            int read = inputStream.read(buffer, 0, (int) (remaining > 65536L ? 65536L : remaining));
                            // The local file ending before fileSize bytes fails the upload, and
                            // finally deletes the partial remote file.
                            if (read < 0) {
                                return false;
                            }
                            if (read == 0) {
                                // Zero-byte reads are capped at 100 per upload, after which the
                                // loop ends and the final size check decides the result.
                                if (++zeroRetry > 100) {
                                    break;
                                }
                            } else {
                                outputStream.write(buffer, 0, read);
                            }
                            setDownloadedBytes(getDownloadedBytes() + read);
                            if (getDownloadedBytes() - transferredSinceUpdate >= 32768) {
                                transferredSinceUpdate = getDownloadedBytes();
                                AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_UPLOAD.getCode());
                            }
                            accumulatedDownloaded += read;
                            // accumulatedDownloaded counts the same bytes as the shared counter
                            // and also ends the loop once the file size is reached.
                            if (accumulatedDownloaded >= getFileSize()) {
                                break;
                            }
                        }
                        outputStream.flush();
                        try {
                            outputStream.close();
                        } catch (Exception ignore) {
                        }
                        // The stream is closed before this check, so a short upload has already
                        // ended its STOR when finally deletes the remote file.
                        if (getDownloadedBytes() != getFileSize()) {
                            return false;
                        }
                        uploaded = true;
                        ErrorCodeHolder.setCode(0);
                    } catch (IOException e) {
                        // An IOException disconnects, and uploaded stays false, so finally removes
                        // the partial remote file.
                        disconnect(activity);
                        uploaded = false;
                    } catch (Exception e) {
                    }
                    return uploaded;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignore) {
                        }
                    }
                    // Remove a partially stored remote file
                    try {
                        if (!uploaded && outputStream != null && this.ftpClient.listFiles(targetUrl) != null) {
                            this.ftpClient.deleteFile(targetUrl);
                        }
                    } catch (Exception ignore) {
                    }
                    // completePendingCommand is attempted whenever a STOR, or the skip's RETR, is
                    // pending, so its reply is consumed even after a failed or skipped transfer.
                    try {
                        if (outputStream != null || uploaded) this.ftpClient.completePendingCommand();
                    } catch (Exception ignore) {
                    }
                }
            } finally {
                setAborted(false);
            }
        } catch (Exception e) {
            disconnect(activity);
            return uploaded;
        }
    }

    @Override
    public boolean rename(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String listPath, String sourcePath, String targetPath) {
        try {
            createClient();
            ErrorCodeHolder.setCode(-1);
            ErrorCodeHolder.setCode(-1000);
            ErrorCodeHolder.setCode(-1006);
            // Both paths are mapped to server paths before the rename command. -1006 is the code
            // left when the rename fails or the client is missing.
            String relativeSource = resolveStoragePath(activity, sourcePath);
            String relativeTarget = resolveStoragePath(activity, targetPath);
            setBinaryMode();
            if (ftpClient.rename(relativeSource, relativeTarget)) {
                ErrorCodeHolder.setCode(0);
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    @Override
    public void setRootPath(AppCompatActivity activity, String remotePath) {
        // The path is trimmed by StorageHelper before updatePath joins it to the base path from
        // the settings.
        updatePath(StorageHelper.trimPath(activity, remotePath));
    }

    @Override
    public String getDefaultRootPath() {
        // A null root is stored as the empty string, so listing entries joined to it never start
        // from null.
        if (this.rootPath == null || this.rootPath.isEmpty()) {
            this.rootPath = "";
        }
        return this.rootPath;
    }

    @Override
    public String getRootPath(boolean trimTrailingSlash) {
        // Returns the field as is, whatever the flag, and does not replace null the way
        // getDefaultRootPath does.
        return rootPath;
    }

    public boolean deleteRecursive(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String rootPath, FTPFile fileInfo) {
        // countSkip runs once for this entry and once more for each child handled below.
        countSkip();
        if (fileInfo.isDirectory()) {
            try {
                createClient();
                setBinaryMode();
                // rootPath ends with a slash for folders, as deleteList and the recursion pass it,
                // so children are found by appending a name.
                FTPFile[] ftpFiles = this.ftpClient.listFiles(rootPath);
                if (ftpFiles != null) {
                    int length = ftpFiles.length;
                    int nextIndex = 0;
                    while (true) {
                        int index = nextIndex;
                        if (index >= length) {
                            break;
                        }
                        FTPFile file = ftpFiles[index];
                        String convertedName = convertFileName(activity, file.getName());
                        // The child path uses the name after charset conversion, for example
                        // "docs/sub/" + "a.txt" gives "docs/sub/a.txt".
                        String childPath = rootPath + convertedName;
                        if (file.isDirectory()) {
                            // A subfolder is emptied depth first and then removed with RMD on its
                            // path without the trailing slash.
                            deleteRecursive(activity, handler, cancelSignal, childPath + "/", file);
                            try {
                                this.ftpClient.removeDirectory(childPath);
                            } catch (Exception e) {
                            }
                        }
                        try {
                            countSkip();
                            setCurrentUrl(childPath);
                            AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DELETE.getCode());
                            // deleteFile is tried for every entry, including folders already
                            // removed above, and only a true reply records the path with addEntry.
                            if (this.ftpClient.deleteFile(childPath)) {
                                addEntry(childPath);
                            }
                        } catch (Exception e) {
                        }
                        nextIndex = index + 1;
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            // Files get a progress message with their own path. For a folder, DELE on the
            // slash-ended path is tried, and removing the folder is left to the caller's RMD.
            if (!fileInfo.isDirectory()) {
                setCurrentUrl(rootPath);
                AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DELETE.getCode());
            }
            if (this.ftpClient.deleteFile(rootPath)) {
                addEntry(rootPath);
            }
        } catch (Exception e) {
        }
        // Returns true even when no deletion succeeded; results are seen only through addEntry.
        return true;
    }

    /** The server-side folder of a listing's path (a serialized record or a plain path). */
    private String resolveListPath(AppCompatActivity activity, String remotePath) {
        FileRecord record = FileRecord.parse((remotePath == null || remotePath.isEmpty()) ? "/" : remotePath);
        return resolveStoragePath(activity, record != null ? record.getFirstSegment() : remotePath);
    }

    @Override
    public List listRemoteDirectory(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String remotePath) {
        // Lists with the default extension set from FileExtensions.
        return listRemoteDirectoryFiltered(activity, handler, cancelSignal, remotePath, FileExtensions.getExtensions());
    }

    @Override
    public List listRemoteDirectoryFiltered(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String remotePath, String extensionFilter) {
        // workingDir stays empty when PWD fails, which sends listing down the explicit-path
        // branch.
        String workingDir = "";
        try {
            String normalizedFilter = normalizeFilter(extensionFilter);
            ErrorCodeHolder.setCode(-1005);
            String relativePath = resolveListPath(activity, remotePath);
            createClient();
            ErrorCodeHolder.setCode(-1000);
            // A session that cannot be made live ends the listing with null, before any directory
            // change.
            if (!ensureConnected(activity, handler, cancelSignal, "")) {
                return null;
            }
            setBinaryMode();
            AppUtils.sendFileMessageNow(handler, MessageCode.MSG_WAIT_WORK.getCode());
            ErrorCodeHolder.setCode(-1004);
            // The parent folder is the fallback target when relativePath cannot be entered.
            String parentPath = AppUtils.getParentDirectory(AppUtils.trimTrailingSlash(relativePath));
            String currentPath = "";
            boolean needReconnect = true;
            // PWD serves as a liveness probe: a failure rebuilds the session and probes once more,
            // and two failures return null.
            for (int tries = 0; tries < 2; tries++) {
                try {
                    currentPath = this.ftpClient.printWorkingDirectory();
                    needReconnect = false;
                } catch (Exception e) {
                    needReconnect = true;
                }
                if (needReconnect) {
                    markInitialized(activity);
                    disconnect(activity);
                    connect(activity, handler, cancelSignal);
                }
                if (!needReconnect) {
                    break;
                }
            }
            if (needReconnect) {
                return null;
            }
            // The directories are compared with a trailing slash, so "/a" and "/a/" count as
            // already being there.
            boolean changed = AppUtils.withTrailingSlash(relativePath).equals(AppUtils.withTrailingSlash(currentPath));
            // When the server is not already there, the folder itself is tried first.
            if (!changed && changeDirectory(relativePath)) {
                changed = true;
            }
            // Without forceRefresh, failing to enter the folder falls back to the parent, the
            // folder again, and the parent once more, and then to the server root, which also
            // becomes the listed path. With forceRefresh, a folder that cannot be entered returns
            // null instead of listing elsewhere.
            if (!forceRefresh) {
                if (!changed && changeDirectory(parentPath)) {
                    changed = true;
                }
                if (!changed && changeDirectory(relativePath)) {
                    changed = true;
                }
                if (!changed && !changeDirectory(parentPath)) {
                    changeDirectory("/");
                    relativePath = "/";
                }
            } else if (!changed) {
                return null;
            }
            try {
                // relativePath is replaced by the server's actual working directory with a
                // trailing slash, so the entries reflect where the server really is.
                relativePath = AppUtils.withTrailingSlash(this.ftpClient.printWorkingDirectory());
            } catch (Exception e) {
            }
            setDataTimeout(20000);
            ErrorCodeHolder.setCode(-1005);
            this.ftpClient.setAutodetectUTF8(true);
            String endsWithSlash = AppUtils.withTrailingSlash(relativePath);
            try {
                workingDir = AppUtils.withTrailingSlash(this.ftpClient.printWorkingDirectory());
            } catch (Exception e) {
            }
            FTPFile[] ftpFiles = null;
            for (int retry = 0; retry < 2; retry++) {
                try {
                    // When PWD already matches the target, LIST runs without an argument;
                    // otherwise the path is passed explicitly.
                    if (!workingDir.isEmpty() && workingDir.equals(endsWithSlash)) {
                        ftpFiles = this.ftpClient.listFiles();
                    } else {
                        ftpFiles = this.ftpClient.listFiles(relativePath);
                    }
                } catch (Exception e) {
                }
                // A null listing rebuilds the session and tries once more; two nulls return null.
                if (ftpFiles == null) {
                    markInitialized(activity);
                    disconnect(activity);
                    connect(activity, handler, cancelSignal);
                }
                if (ftpFiles != null) {
                    break;
                }
            }
            if (ftpFiles == null) {
                return null;
            }
            // updatePath sets rootPath from the listed folder, and getDefaultRootPath below joins
            // each entry to it.
            updatePath(relativePath);
            List<FileRecord> entries = new ArrayList<>();
            for (FTPFile file : ftpFiles) {
                // The "." and ".." entries are skipped, so only real children become records.
                if (!file.getName().equals(".") && !file.getName().equals("..")) {
                    String convertedName = convertFileName(activity, file.getName());
                    // Files must match the extension filter when it is non-empty, and folders are
                    // always kept with a trailing slash added to their path.
                    String path = AppUtils.joinPath(getDefaultRootPath(), convertedName);
                    if (file.isFile()) {
                        if (!normalizedFilter.isEmpty() && !AppUtils.matchesExtension(path, normalizedFilter)) {
                            continue;
                        }
                    } else {
                        path = path + "/";
                    }
                    FileRecord entry = new FileRecord();
                    entry.setSegment(0, path);
                    // The server's size fills both the size and the original size; downloadFile
                    // later compares local lengths with the original size.
                    entry.setFileSize(file.getSize());
                    entry.setOriginalSize(file.getSize());
                    entry.setDirectory(!file.isFile());
                    // The one server timestamp is used for both the modified and created times,
                    // and 0 when the server sent none.
                    entry.setLastModified(file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0L);
                    entry.setCreatedAt(file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0L);
                    entries.add(entry);
                }
            }
            try {
                ListBinder.sortListByMode(entries, SortMode.SORT == SortMode.SORT_NAME);
            } catch (Exception e) {
            }
            List<String> result = new ArrayList<>();
            // One TsvWriter is reused to serialize every entry.
            TsvWriter textBuffer = new TsvWriter();
            for (FileRecord entry : entries) {
                result.add(entry.serialize(textBuffer));
            }
            updatePath(relativePath);
            // The serialized list is stored under the folder's root path, where downloadFile's
            // list lookups can find it.
            saveList(activity, getDefaultRootPath(), result);
            ErrorCodeHolder.setCode(0);
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            // The data timeout is set back to 20000 ms on every exit, including failures.
            try {
                setDataTimeout(20000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true as soon as a rebuilt session connects. When the session is live,
     * connectToServer is still called and reuses it. connected starts true and is only ever
     * cleared, never set back to true, so an iteration that fails to reconnect leaves false as the
     * result unless a later connect returns true.
     */
    public boolean ensureConnected(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String path) {
        boolean connected = true;
        for (int retry = 0; retry < 2; retry++) {
            try {
                if (!isOnline() || !connectToServer(activity, handler, cancelSignal, "")) {
                    markInitialized(activity);
                    disconnect(activity);
                    if (connect(activity, handler, cancelSignal)) {
                        return true;
                    }
                    connected = false;
                }
            } catch (Exception e) {
                connected = false;
            }
            if (connected) {
                break;
            }
        }
        return connected;
    }

    /**
     * Any failure leaves the session reset through disconnect and reports CONNECT_ERROR. A
     * session that is already live and matches the settings is reused without reconnecting.
     */
    public boolean connectToServer(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String targetPath) {
        // An empty state key means the settings cannot identify a server, so this fails before any
        // network call.
        if (computeStateKey(getSettings()).isEmpty()) {
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
            return false;
        }
        boolean loggedIn = false;
        try {
            createClient();
            ErrorCodeHolder.setCode(-1000);
            String host = getSettings().getHost();
            int port = getSettings().getPort();
            String user = getSettings().getUserName();
            String pass = getSettings().getPassword();
            boolean passive = getSettings().isPassiveMode();
            boolean anonymous = getSettings().isAnonymous();
            CharsetType currentType = getSettings().getCharsetType();
            // A missing host or a port of 0 or less fails with -1000 still set.
            if (host.isEmpty() || port <= 0) {
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
                return false;
            }
            // Anonymous mode replaces the stored user and password with fixed values before the
            // empty-value checks.
            if (anonymous) {
                user = "anonymous";
                pass = "anonymous@client.example";
            }
            if (user.isEmpty()) {
                ErrorCodeHolder.setCode(-1002);
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
                return false;
            }
            if (pass.isEmpty()) {
                ErrorCodeHolder.setCode(-1003);
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
                return false;
            }
            String currentKey = computeStateKey(getSettings());
            // A session marked initialized, an empty stored key, or settings whose key differs
            // from the stored one all force a disconnect before reuse is considered.
            if (this.initialized || getStateKey().isEmpty() || !currentKey.equals(getStateKey())) {
                disconnect(activity);
            }
            // initialized is cleared so that the reuse check below and later calls do not force
            // another disconnect.
            this.initialized = false;
            ErrorCodeHolder.setCode(-1000);
            // A live session whose loginKey still matches is reused with no new login.
            if (isOnline()) {
                loggedIn = true;
                ErrorCodeHolder.setCode(0);
                setOnline(true);
                notifyState(ConnectResult.CONNECT_OK);
                return true;
            }
            // disconnect keeps the client object, so createClient here builds one only when none
            // exists yet; the encoding is therefore set again explicitly.
            disconnect(activity);
            createClient();
            ErrorCodeHolder.setCode(-1000);
            this.ftpClient.setAutodetectUTF8(true);
            this.ftpClient.setControlEncoding(getSettings().getControlEncoding());
            // Default and socket timeouts are 20 s and the connect timeout 10 s; the keep-alive
            // for the control connection during transfers is 180 s.
            try {
                this.ftpClient.setDefaultTimeout(20000);
            } catch (Exception e) {
            }
            try {
                this.ftpClient.setSoTimeout(20000);
            } catch (Exception e) {
            }
            try {
                this.ftpClient.setConnectTimeout(10000);
            } catch (Exception e) {
            }
            setDataTimeout(20000);
            setControlKeepAlive(180000);
            try {
                this.ftpClient.setKeepAlive(true);
            } catch (Exception e) {
            }
            try {
                this.ftpClient.setStrictReplyParsing(false);
            } catch (Exception e) {
            }
            try {
                // An exception whose message holds "220" is let through, and the reply-code check
                // below decides the outcome.
                this.ftpClient.connect(host, port);
            } catch (Exception e) {
                // A failure that still carries the 220 greeting is treated as connected
                if (e.getLocalizedMessage() == null || !e.getLocalizedMessage().contains("220")) {
                    throw e;
                }
            }
            int replyCode = this.ftpClient.getReplyCode();
            // Any 1xx, 2xx or 3xx reply to the connection counts as a greeting; anything else
            // fails.
            if (!FTPReply.isPositiveCompletion(replyCode) && !FTPReply.isPositiveIntermediate(replyCode)
                    && !FTPReply.isPositivePreliminary(replyCode) && replyCode != 125) {
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
                return false;
            }
            ErrorCodeHolder.setCode(-1001);
            // A rejected login disconnects and leaves -1001 as the result code.
            if (!this.ftpClient.login(user, pass)) {
                disconnect(activity);
                setOnline(false);
                notifyState(ConnectResult.CONNECT_ERROR);
                return false;
            }
            if (passive) {
                try {
                    this.ftpClient.enterLocalPassiveMode();
                } catch (Exception e) {
                }
            }
            // For the UTF-8 charset setting, OPTS UTF8 ON is sent and its reply is read but not
            // checked, so a server that refuses it still leaves the login in place.
            if (currentType == CharsetType.UTF8) {
                try {
                    this.ftpClient.sendCommand("OPTS UTF8 ON");
                    this.ftpClient.getReplyString();
                } catch (Exception e) {
                }
            }
            // loginKey is what isOnline compares with getStateKey; setting it here marks the
            // session as live for these settings.
            this.loginKey = currentKey;
            if (targetPath != null) {
                try {
                    if (!targetPath.isEmpty()) {
                        // A failed directory change does not fail the login; the server just stays
                        // in its starting folder.
                        changeDirectory(targetPath);
                    }
                } catch (Exception e) {
                }
            }
            loggedIn = true;
            ErrorCodeHolder.setCode(0);
            setOnline(true);
            notifyState(ConnectResult.CONNECT_OK);
            return true;
        } catch (Exception e) {
            disconnect(activity);
            setOnline(false);
            notifyState(ConnectResult.CONNECT_ERROR);
        } finally {
            // Any exit without a completed login disconnects once more, so a half-open session is
            // never kept.
            if (!loggedIn) {
                try {
                    disconnect(activity);
                } catch (Exception e) {
                }
            }
        }
        // Reached only after the catch above, so the error state is reported again before
        // returning false.
        setOnline(false);
        notifyState(ConnectResult.CONNECT_ERROR);
        return false;
    }

    /**
     * Each item is a serialized FileRecord. Items that do not parse are skipped, and paths are
     * resolved against the storage root.
     */
    public boolean deleteList(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, List list) {
        try {
            setAborted(false);
            // The queue is reset at the start, so the final count covers only the deletions made
            // by this call.
            resetQueue();
            ErrorCodeHolder.setCode(-1030);
            if (list == null || list.isEmpty()) {
                return false;
            }
            createClient();
            setBinaryMode();
            ErrorCodeHolder.setCode(-1000);
            AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DELETE_START.getCode());
            ErrorCodeHolder.setCode(-1030);
            Iterator it = list.iterator();
            while (it.hasNext()) {
                FileRecord record = FileRecord.parse((String) it.next());
                if (record != null) {
                    boolean isDir = record.isDirectory();
                    String relativePath = StorageHelper.getRelativeFromRoot(activity, record.getFirstSegment());
                    if (isDir) {
                        String dirPath = StorageHelper.getRelativeFromRoot(activity, record.getFirstSegment());
                        // For a folder, its direct children are removed first: subfolders go
                        // through deleteRecursive and then RMD, and files go through DELE.
                        FTPFile[] ftpFiles = this.ftpClient.listFiles(relativePath);
                        if (ftpFiles != null) {
                            for (FTPFile file : ftpFiles) {
                                // Children here are joined with the server's raw name, without the
                                // charset conversion that deleteRecursive applies.
                                String fullPath = AppUtils.joinPath(dirPath, file.getName());
                                if (file.isDirectory()) {
                                    deleteRecursive(activity, handler, cancelSignal, fullPath + "/", file);
                                    try {
                                        this.ftpClient.removeDirectory(fullPath);
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                                try {
                                    setCurrentUrl(getSettingsRoot() + "/" + fullPath);
                                    AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DELETE.getCode());
                                } catch (Exception e) {
                                }
                                try {
                                    if (this.ftpClient.deleteFile(fullPath)) {
                                        addEntry(fullPath);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    try {
                        setCurrentUrl(relativePath);
                        AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DELETE.getCode());
                        // DELE is tried first and RMD second, so the same step removes a file or a
                        // folder emptied above.
                        if (this.ftpClient.deleteFile(relativePath)) {
                            addEntry(relativePath);
                        } else if (this.ftpClient.removeDirectory(relativePath)) {
                            addEntry(relativePath);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Returns true only when getQueuedCount reports entries after the reset at the start;
            // each successful delete calls addEntry.
            if (getQueuedCount() > 0) {
                ErrorCodeHolder.setCode(0);
                return true;
            }
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    @Override
    public void onClose() {
        // The superclass closes first. Then any transfer in progress is aborted and the socket
        // closed, and the second check closes it again if it is still connected.
        super.onClose();
        if (this.ftpClient == null) {
            return;
        }
        try {
            if (this.ftpClient.isConnected()) {
                this.ftpClient.abort();
                this.ftpClient.disconnect();
            }
        } catch (Exception ignore) {
        }
        try {
            if (this.ftpClient.isConnected()) {
                this.ftpClient.disconnect();
            }
        } catch (Exception ignore) {
        }
    }

    public String convertFileName(AppCompatActivity activity, String remoteName) {
        try {
            byte[] rawBytes;
            // For EUC-KR the name is re-encoded as EUC-KR bytes and passed through TextDecoder.
            // Every other type starts from the platform default charset's bytes.
            rawBytes = (getSettings().getCharsetType() == CharsetType.EUC_KR) ? remoteName.getBytes("euc-kr") : remoteName.getBytes();
            if (getSettings().getCharsetType() == CharsetType.EUC_KR) {
                byte[] convertedBytes = TextDecoder.decodeEucKr(activity, rawBytes, -1);
                remoteName = new String(convertedBytes, 0, convertedBytes.length);
            } else if (getSettings().getCharsetType() == CharsetType.UNICODE) {
                // UTF-16 types reinterpret those bytes as little- or big-endian UTF-16, and
                // ISO-8859-1 as single-byte text. Any other charset type, or any exception,
                // returns the name unchanged.
                remoteName = new String(rawBytes, StandardCharsets.UTF_16LE);
            } else if (getSettings().getCharsetType() == CharsetType.UNICODE_BE) {
                remoteName = new String(rawBytes, StandardCharsets.UTF_16BE);
            } else if (getSettings().getCharsetType() == CharsetType.ISO_8859_1) {
                remoteName = new String(rawBytes, StandardCharsets.ISO_8859_1);
            } else {
                getSettings().getCharsetType();
            }
        } catch (Exception ignored) {
        }
        return remoteName;
    }

    @Override
    public InputStream openInputStream(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal, String listPath, String remoteUrl) {
        ErrorCodeHolder.setCode(-1010);
        setAborted(false);
        try {
            try {
                createClient();
                ErrorCodeHolder.setCode(-1010);
                setAborted(false);
                // The URL is mapped to a server path once; both attempts and reconnects reuse it.
                String relativePath = resolveStoragePath(activity, remoteUrl);
                ErrorCodeHolder.setCode(-1010);
                InputStream inputStream = null;
                // The inner loop always returns, so the second outer attempt runs only when an
                // exception escapes the first one.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        createClient();
                        if (!isOnline()) {
                            disconnect(activity);
                            connect(activity, handler, cancelSignal);
                        }
                        createClient();
                        setBinaryStreamMode();
                        setDataTimeout(20000);
                        for (int attempts = 0; attempts < 2; attempts++) {
                            try {
                                // baseDir is set to the path being opened, just before each RETR.
                                this.baseDir = relativePath;
                                inputStream = this.ftpClient.retrieveFileStream(relativePath);
                            } catch (Exception ignore) {
                            }
                            if (inputStream == null) {
                                markInitialized(activity);
                                disconnect(activity);
                                connect(activity, handler, cancelSignal);
                            }
                            if (inputStream != null) {
                                ErrorCodeHolder.setCode(0);
                                // The open stream is returned as is. Unlike downloadFile, no
                                // completePendingCommand is sent here.
                                return inputStream;
                            }
                        }
                        ErrorCodeHolder.setCode(-1010);
                        return null;
                    } catch (Exception ignore) {
                    }
                }
                return null;
            } finally {
                setAborted(false);
            }
        } catch (Exception e) {
            disconnect(activity);
            return null;
        }
    }

    public void updatePath(String remoteUrl) {
        // rootPath becomes the settings' base path joined with the mapped path; resolveStoragePath
        // gets a null activity here.
        this.rootPath = AppUtils.joinPath(getSettings().getBasePath(), resolveStoragePath(null, remoteUrl));
    }

    @Override
    public boolean connect(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal cancelSignal) {
        // Connecting with an empty target path skips the directory change after login.
        return connectToServer(activity, handler, cancelSignal, "");
    }
}
