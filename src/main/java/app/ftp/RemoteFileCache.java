/*
 * Provides the shared base for remote file sources. It keeps a ConnectionProfile and a hashed
 * state key derived from it, and it memoizes the last directory listing loaded from the bookmark
 * store or the cache database. It also copies content URIs into the local cache directory, sending
 * progress messages to a Handler as it goes. The stop and abort flags are static and volatile, so
 * every instance shares them; the copy loops read them, and resetFlags or setAborted(false) clears
 * them before a new transfer. A copy with a callback runs on a lazily created PausableTaskQueue,
 * while one without a callback runs on the calling thread. Subclasses supply listing, transfer,
 * rename, delete and upload, which methods such as downloadAndResolve and startDownload call into,
 * and outcomes are reported through ErrorCodeHolder codes as well as return values.
 */
package app.ftp;

import app.viewer.option.NameSource;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.OpenableColumns;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.viewer.FileListCache;
import app.config.PermissionLauncher;
import app.config.Protocol;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.reader.settings.ConflictPolicy;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.text.AttributeMap;
import app.viewer.BookmarkStore;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PendingMessageHolder;
import download.PausableTaskQueue;
import download.ThreadUtil;
import textutil.TextUtils2;
import ui.filelist.ListBinder;

/**
 * Abstract base class for remote file sources.
 * Handles connection state, local cache indexing and downloads from content URIs.
 */
public abstract class RemoteFileCache {

    protected final CacheManager owner;

    /**
     * The connection settings currently in effect. applySettings copies each incoming profile into
     * this same object rather than replacing it, and hasSettingsChanged compares this object's
     * state key with the key of a new profile.
     */
    private final ConnectionProfile settings = new ConnectionProfile();
    /**
     * The list filled by addEntry and emptied by resetQueue. getEntries returns this same list
     * object, so callers see later additions and clears.
     */
    private final List entries = new ArrayList();

    public InputStream stream = null;
    public final Protocol protocol;
    public final String serviceName;

    /**
     * The relative cache path of the last finished copy. downloadFromResolver,
     * downloadFromDocument and resolveLocalPath write it.
     */
    public String localPath = "";
    public boolean cacheValid = false;
    /**
     * Zero means idle. resetCounters sets both locks to -99, and waitForReadIdle and
     * waitForWriteIdle hold -99 while they sleep, then set 0.
     */
    public int readLock = 0;
    public int writeLock = 0;
    public Handler handler = null;

    /**
     * Static, so a single connect or prepare call marks it for every instance. This class only
     * ever sets it to true.
     */
    private static boolean connected = false;
    public boolean dirty = false;
    public final AttributeMap nameToPath = new AttributeMap();
    protected final String cacheDirName;
    public final AttributeMap pathToName = new AttributeMap();
    /**
     * Volatile, so a request made on one thread is seen by a copy loop running on another. Static,
     * so one request reaches the transfer of every instance.
     */
    private static volatile boolean stopRequested = false;
    private static volatile boolean aborted = false;
    protected String rootPath = "";
    /**
     * applySettings sets this to whether the state key changed, and markInitialized sets it to
     * true.
     */
    protected boolean initialized = false;
    /**
     * Set to true by applySettings when the state key differs; nothing in this class sets it back
     * to false.
     */
    protected boolean changed = false;
    protected boolean paused = false;
    /**
     * The hashed key from computeStateKey for the last profile passed to applySettings.
     */
    protected String stateKey = "";
    protected String loginKey = "";
    protected boolean online = false;
    protected boolean verified = false;
    protected String baseDir = "";
    /**
     * The memo used by getFileList. lastDir is the resolved directory whose filtered, sorted
     * listing is held in cachedList. An empty lastDir means there is no memo, and clearListCache
     * resets both fields.
     */
    private String lastDir = "";
    private List cachedList;
    /**
     * Progress counters for the current copy. The copy loops set fileSize from the stream's
     * available() and add each read to downloadedBytes, and these values are read alongside the
     * MSG_FILE_DOWN messages.
     */
    private long fileSize = 0L;
    private long downloadedBytes = 0L;
    /**
     * The profile id joined with the display name of the file being copied, set by downloadToCache
     * and downloadUriToCache.
     */
    private String currentUrl = "";
    private int queuedCount = 0;
    private int skipCount = 0;
    /**
     * Created on the first copy request that has a callback. cancelTasks clears it and sets it
     * back to null, so the next such request builds a new one.
     */
    private PausableTaskQueue taskRunner = null;
    public boolean forceRefresh = false;
    /**
     * The last value passed to setStatusCode, which also copies it into ErrorCodeHolder.
     */
    private int statusCode = 0;

    //  Constructor

    public RemoteFileCache(final CacheManager owner, final Protocol protocol, final String serviceName) {
        this.protocol = protocol;
        this.serviceName = serviceName;
        // The per-service cache name. For example, serviceName "ftp" gives
        // "easyview.ftp.cache.ftp", and getCacheDir and getCacheIdFile build their paths from it.
        this.cacheDirName = "easyview.ftp.cache." + serviceName;
        this.owner = owner;

        // cacheDirName is assigned above first because deleteCacheFiles builds its paths from it.
        // All of these steps share one try, so a failure in any step skips the remaining ones but
        // construction still completes.
        try {
            // Initialize settings
            getSettings().initialize();
            // The protocol is stored in the settings so that computeStateKey(getSettings())
            // includes this source's protocol code from the start.
            getSettings().setProtocol(protocol);

            // Delete the local cache files
            deleteCacheFiles();

            // Clear the config handler
            MyApp.instance.getConfigStore().setConfigHandler(null);

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Returns the shared static flag; the context and remoteCache arguments do not change the
     * result.
     */
    public static boolean isStopRequested(final Context context, final RemoteFileCache remoteCache) {
        return stopRequested;
    }

    public static boolean isAborted() {
        return aborted;
    }

    /**
     * Download file using ContentResolver stream
     */
    private void downloadFromResolver(final ContentResolver resolver, final Uri remoteUri, final FileBrowser.OpenCallback callback, final String outputPath, final String relativePath, final Context context, final Handler handler) {
        // Both streams are closed in the finally block on every path, including the early returns
        // inside the try.
        InputStream input = null;
        OutputStream output = null;

        try {
            input = resolver.openInputStream(remoteUri);
            // Resetting right after the input opens clears any stop or abort left over from an
            // earlier transfer, so only requests made during this copy can end it.
            resetFlags();

            if (input == null) {
                ErrorCodeHolder.setErrorCode(-1010);
                if (callback != null) callback.onError();
                return;
            }

            // available() is only the number of bytes readable without blocking. When it is 0 or
            // less, setFileSize and the reuse check are skipped and the copy goes ahead. For
            // example, an existing 2,000,000-byte output file with available() of 2,000,000
            // completes at once through onComplete without copying any bytes.
            final long inputSize = input.available();
            if (inputSize > 0) {
                try {
                    setFileSize(inputSize);

                    final File outputFile = new File(outputPath);
                    if (outputFile.exists()) {
                        // A matching length alone counts as a complete earlier copy; the contents
                        // are not compared.
                        if (outputFile.length() == inputSize) {
                            ErrorCodeHolder.setErrorCode(0);
                            if (callback != null) callback.onComplete(relativePath, false);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Failures from here on report an error and remove the partial file
            try {
                // A failure from this point goes to the inner catch, which also deletes the file
                // at outputPath.
                output = FileUtils.openOutputStream(context, outputPath);
                // The flags are cleared again, and downloadedBytes is set to 0 after setFileSize,
                // so progress counts from zero against the size reported above.
                resetFlags();
                setDownloadedBytes(0L);

                if (output == null) {
                    ErrorCodeHolder.setErrorCode(-1010);
                    if (callback != null) callback.onError();
                    return;
                }

                // This start message is sent before any byte is read, so the receiver can set up
                // progress before the first MSG_FILE_DOWN arrives.
                AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN_START.getCode());

                final byte[] buffer = new byte[65536];
                int bytesRead = 0;
                long lastReportedSize = 0;
                // Counts reads that return 0 bytes. After 10,001 such reads the loop leaves as it
                // would at end of stream, and the flush and completion path follows.
                int zeroReadCount = 0;

                while (true) {
                    // Abort is checked first on every pass and ends the copy with -1011, whether
                    // or not a callback is present.
                    if (isAborted()) {
                        ErrorCodeHolder.setErrorCode(-1011);
                        if (callback != null) callback.onError();
                        return;
                    }
                    // A stop request only ends a copy that has no callback; it then returns with
                    // -1 and no notification. Copies with a callback keep going until abort, end
                    // of stream or an error.
                    if (isStopRequested(context, this) && callback == null) {
                        ErrorCodeHolder.setErrorCode(-1);
                        return;
                    }

                    bytesRead = input.read(buffer, 0, (int) buffer.length);
                    if (bytesRead < 0) break;

                    if (bytesRead == 0) {
                        zeroReadCount++;
                        if (zeroReadCount > 10000) break;
                    } else {
                        output.write(buffer, 0, bytesRead);
                    }

                    // Empty reads add 0 here, so the counter moves only with bytes actually
                    // written.
                    setDownloadedBytes(getDownloadedBytes() + bytesRead);

                    // Progress is reported at most once per 32 KiB. With 20 KiB reads, nothing is
                    // sent after the first read; after the second read 40 KiB minus 0 is at least
                    // 32 KiB, so a message goes out and lastReportedSize becomes 40 KiB. Each full
                    // 64 KiB read reports once.
                    if ((getDownloadedBytes() - lastReportedSize) >= (32 * 1024)) {
                        lastReportedSize = getDownloadedBytes();
                        AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN.getCode());
                    }
                }

                // The stream is flushed before onComplete so the buffered bytes reach the file
                // before the callback looks at it. The stream itself is closed later, in the
                // finally block.
                output.flush();
                ErrorCodeHolder.setErrorCode(0);
                this.localPath = relativePath;

                if (callback != null) {
                    callback.onComplete(relativePath, false);
                }

            } catch (final Exception e) {
                // A failure during the copy reports -1010 and then removes the partial output
                // file; the deletion is skipped when outputPath is empty.
                ErrorCodeHolder.setErrorCode(-1010);
                if (callback != null) callback.onError();
                try {
                    if (!outputPath.isEmpty()) {
                        new File(outputPath).delete();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (final Exception e) {
            // This outer catch handles failures while opening the input or checking its size,
            // before this call has opened any output, so no file is deleted here.
            ErrorCodeHolder.setErrorCode(-1010);
            if (callback != null) callback.onError();
        } finally {
            // Each close has its own try, so a failure closing the output still lets the input be
            // closed.
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Performs the same copy as downloadFromResolver, including the size-based reuse, the stop and
     * abort rules and the deletion of a partial file. The input comes from a DocumentFile through
     * FileUtils, and MessageDispatcher.hideMessage runs after the flush.
     */
    private void downloadFromDocument(final AppCompatActivity activity, final androidx.documentfile.provider.DocumentFile documentFile, final FileBrowser.OpenCallback callback, final String outputPath, final String relativePath, final Handler handler) {
        InputStream input = null;
        OutputStream output = null;

        try {
            // The activity serves as the Context for both the document input here and the output
            // stream opened below.
            input = FileUtils.openDocumentInputStream(activity, documentFile);
            resetFlags();

            if (input == null) {
                ErrorCodeHolder.setErrorCode(-1010);
                if (callback != null) callback.onError();
                return;
            }

            final long inputSize = input.available();
            if (inputSize > 0) {
                try {
                    setFileSize(inputSize);

                    final File outputFile = new File(outputPath);
                    if (outputFile.exists()) {
                        if (outputFile.length() == inputSize) {
                            ErrorCodeHolder.setErrorCode(0);
                            if (callback != null) callback.onComplete(relativePath, false);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Failures from here on report an error and remove the partial file
            try {
                output = FileUtils.openOutputStream(activity, outputPath);
                resetFlags();
                setDownloadedBytes(0L);

                if (output == null) {
                    ErrorCodeHolder.setErrorCode(-1010);
                    if (callback != null) callback.onError();
                    return;
                }

                AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN_START.getCode());

                final byte[] buffer = new byte[65536];
                int bytesRead = 0;
                long lastReportedSize = 0;
                int zeroReadCount = 0;

                while (true) {
                    if (isAborted()) {
                        ErrorCodeHolder.setErrorCode(-1011);
                        if (callback != null) callback.onError();
                        return;
                    }
                    if (isStopRequested(activity, this) && callback == null) {
                        ErrorCodeHolder.setErrorCode(-1);
                        return;
                    }

                    bytesRead = input.read(buffer, 0, (int) buffer.length);
                    if (bytesRead < 0) break;

                    if (bytesRead == 0) {
                        zeroReadCount++;
                        if (zeroReadCount > 10000) break;
                    } else {
                        output.write(buffer, 0, bytesRead);
                    }

                    setDownloadedBytes(getDownloadedBytes() + bytesRead);

                    if ((getDownloadedBytes() - lastReportedSize) >= (32 * 1024)) {
                        lastReportedSize = getDownloadedBytes();
                        AppUtils.sendFileMessageNow(handler, MessageCode.MSG_FILE_DOWN.getCode());
                    }
                }

                output.flush();
                // The message display is hidden before the completion code and callback, unlike
                // the resolver path, which leaves it showing.
                MessageDispatcher.hideMessage();
                ErrorCodeHolder.setErrorCode(0);
                this.localPath = relativePath;

                if (callback != null) {
                    callback.onComplete(relativePath, false);
                }

            } catch (final Exception e) {
                ErrorCodeHolder.setErrorCode(-1010);
                if (callback != null) callback.onError();
                try {
                    if (!outputPath.isEmpty()) {
                        new File(outputPath).delete();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (final Exception e) {
            ErrorCodeHolder.setErrorCode(-1010);
            if (callback != null) callback.onError();
        } finally {
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Connects the selected cloud service once the account permission has been granted.
     */
    private static void onAccountPermissionResult(final AppCompatActivity activity, final boolean granted) {
        // A denial does nothing: no error code, message or callback.
        if (granted) {
            try {
                // applyProtocol stores selectedProtocol statically before it launches the request,
                // which is how this static callback knows which service to connect. Protocols
                // other than GDRIVE and ONEDRIVE fall through without any action.
                if (CacheManager.selectedProtocol == Protocol.GDRIVE) {
                    FileBrowser.initCache(activity);
                    // For GDRIVE the order is connect, apply the profile, connect again, and apply
                    // again. The second connect has its own try, so a failure there still lets the
                    // profile be applied and the browser path be updated.
                    FileBrowser.getCache().connectSession(activity);
                    FileBrowser.getCache().getRemoteCache().isConnected(activity);

                    final ConnectionProfile profile = new ConnectionProfile();
                    profile.setProtocol(Protocol.GDRIVE);
                    FileBrowser.getCache().applyProfile(activity, profile);

                    try {
                        FileBrowser.getCache().connectSession(activity);
                        FileBrowser.getCache().getRemoteCache().isConnected(activity);
                    } catch (Exception ignored) {
                    }

                    FileBrowser.getCache().applyProfile(activity, profile);

                    // The new browser path is the profile id joined with the remote directory, as
                    // both read from the profile after applyProfile has run.
                    final String new_file_browser_path = AppUtils.joinPath(profile.getProfileId(), profile.getRemoteDir());
                    MyApp.instance.browserPath = new_file_browser_path;

                    // Posting WM_FILELIST with no arguments asks the app to rebuild the file list
                    // at the new browser path.
                    MyApp.instance.postMessage(MessageCode.WM_FILELIST.getCode(), new String[0]);
                } else if (CacheManager.selectedProtocol == Protocol.ONEDRIVE) {
                    // OneDrive stops here on an older OS and shows a message instead of
                    // connecting.
                    if (!app.ftp.OneDriveService.isOreoOrLater()) {
                        MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.one_drive_requires_newer_os);
                        return;
                    }

                    FileBrowser.initCache(activity);

                    final ConnectionProfile profile = new ConnectionProfile();
                    profile.setProtocol(Protocol.ONEDRIVE);

                    FileBrowser.getCache().applyProfile(activity, profile);
                    FileBrowser.getCache().getRemoteCache().isConnected(activity);
                    // The remote cache is marked dirty and the active cache invalidated before the
                    // list message below is posted.
                    FileBrowser.getCache().getRemoteCache().dirty = true;
                    FileBrowser.getCache().getActiveCache().invalidate();

                    final String new_file_browser_path = AppUtils.joinPath(profile.getProfileId(), profile.getRemoteDir());
                    MyApp.instance.browserPath = new_file_browser_path;

                    MyApp.instance.postMessage(MessageCode.WM_FILELIST.getCode(), new String[0]);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears the static stop and abort state flags.
     */
    public static void resetFlags() {
        stopRequested = false;
        aborted = false;
    }

    /**
     * Resolves the absolute local path for a remote path, trimming trailing slashes.
     */
    public static String resolvePath(final Context context, final String path) {
        return resolvePathWithEncoding(context, path, false);
    }

    /**
     * Resolves the absolute local path for a remote path, or for its parent directory.
     */
    public static String resolvePathWithEncoding(final Context context, final String path, final boolean parentDir) {
        // PendingMessageHolder.initLibrary runs on every resolve, before StorageHelper is asked
        // for a storage path.
        PendingMessageHolder.initLibrary(context);
        // When parentDir is true, the parent of path is resolved instead of path itself;
        // indexOfName and indexOfPath pass their contextUserName flag as this argument.
        if (parentDir) {
            return AppUtils.trimTrailingSlash(StorageHelper.getStoragePath(context, AppUtils.getParentPath(path)));
        }
        return AppUtils.trimTrailingSlash(StorageHelper.getStoragePath(context, path));
    }

    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * Clearing abort also clears stop, so setAborted(false) resets both flags just as resetFlags
     * does. Setting abort to true leaves the stop flag as it is.
     */
    public static void setAborted(final boolean aborted) {
        RemoteFileCache.aborted = aborted;
        if (!aborted) stopRequested = false;
    }

    /**
     * Removes the stored entry for the namespace from the cache store. It returns quietly when the
     * config store is missing or not ready, and it swallows errors.
     */
    public static void notifyCacheEvent(final String cacheNamespace) {
        try {
            if (MyApp.instance.getConfigStore() == null) return;
            if (!MyApp.instance.getConfigStore().isReady()) return;
            app.viewer.CacheManager.getCacheStore().removeEntry(MyApp.instance.getConfigStore(), cacheNamespace);

        } catch (final Exception e) {
            // Ignore
        }
    }

    /**
     * Clears the cached entries for a remote path.
     */
    public static void clearCacheEntry(final Context context, final String cacheLabel, final String remotePath) {
        // Two separate stores are cleared: the bookmarks first, then the cache database entry.
        // loadFileList reads the bookmark store for relative aliases and the database otherwise.
        BookmarkStore.deleteBookmarks(context, remotePath);

        // Delete cache database entries
        app.viewer.CacheManager.deleteEntry(context, cacheLabel, remotePath);
    }

    /**
     * Returns an empty fallback path.
     */
    public static String fallbackPath(final String path) {
        return "";
    }

    /**
     * Returns an empty path.
     */
    public static String resolveRelativePath(final String basePath, final String relativePath) {
        return "";
    }

    public static void setStatusCode(final RemoteFileCache cache, final int newStatus) {
        // A null cache leaves both statusCode and ErrorCodeHolder unchanged.
        if (cache == null) return;
        cache.statusCode = newStatus;
        ErrorCodeHolder.setErrorCode(cache.statusCode);
    }

    /**
     * Returns true for the FILE protocol or when the network is connected. Otherwise it records
     * -900 on the cache and returns false. An exception also yields true.
     */
    public static boolean isFileBased(AppCompatActivity activity, RemoteFileCache remoteCache) {
        try {
            // Both protocols are checked because applySettings can change the settings' protocol
            // after construction, while the protocol field stays as the constructor set it.
            if (remoteCache != null && remoteCache.getSettings().getProtocol() == Protocol.FILE) {
                return true;
            }
            if (remoteCache != null && remoteCache.protocol == Protocol.FILE) {
                return true;
            }
            if (AppUtils.isNetworkConnected(activity)) {
                return true;
            }
            setStatusCode(remoteCache, -900);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Ends the session; nothing to close by default.
     */
    public boolean disconnect(final Context context) {
        return true;
    }

    public String normalizeRemotePath(final AppCompatActivity context, final String path) {
        // false selects the form relative to the root, where an empty or root path becomes "/".
        return normalizePath(context, path, false);
    }

    public void resume() {
        paused = false;
    }

    public void addEntry(final String entry) {
        try {
            // The counter rises even for duplicate entries, and resetQueue zeroes it together with
            // the list.
            queuedCount++;
            entries.add(entry);
        } catch (Exception ignored) {
        }
    }

    public void saveConfig() {
        try {
            if (MyApp.instance.getConfigStore() == null) return;
            if (!MyApp.instance.getConfigStore().isReady()) return;
            // Saves the CONFIG database. This is a no-op when the config store is missing or not
            // ready.
            MyApp.instance.getConfigStore().getDatabase(app.viewer.CacheManager.CacheKind.CONFIG).save();
        } catch (Exception ignored) {
        }
    }

    public void countSkip() {
        skipCount++;
    }

    public int indexOfEntry(final Context context, final List entries, final String remotePath) {
        // The list must hold FileRecord objects, because this delegates to indexOfName, which
        // casts each entry.
        if (entries != null && !entries.isEmpty()) {
            return indexOfName(context, entries, remotePath, false);
        }
        return -1;
    }

    /**
     * Delegates to {@link #startDownloadSimple} with update enabled.
     */
    public boolean startDownload(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final String serialId, final String localPath, final long fileSize, final String displayName, final boolean overwrite) {
        return startDownloadSimple(true, activity, handler, stopCheck, serialId, localPath, fileSize, displayName, overwrite);
    }

    /**
     * Entries must already be FileRecord objects, because each one is cast. indexOfPath, by
     * contrast, takes raw String lines and parses them. The match is case-insensitive on the first
     * segment, compared against the resolved path, and the first hit wins.
     */
    public int indexOfName(final Context context, final List entries, final String name, final boolean contextUserName) {
        if (entries == null || entries.isEmpty()) return -1;

        // The target is resolved once before the loop. With contextUserName true it is the
        // resolved parent of name that is compared.
        final String targetPath = resolvePathWithEncoding(context, name, contextUserName);
        for (int i = 0; i < entries.size(); i++) {
            final FileRecord entry = (FileRecord) entries.get(i);
            if (entry != null && entry.getFirstSegment().equalsIgnoreCase(targetPath)) {
                return i;
            }
        }
        return -1;
    }

    public boolean startDownloadChecked(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final String serialId, final String localPath, final long fileSize, final String displayName, final boolean overwrite, final boolean changedOnly) {
        // Calls the subclass downloadFile with bodyOnly true and passes changedOnly through.
        return downloadFile(true, activity, handler, stopCheck, serialId, localPath, fileSize, displayName, overwrite, changedOnly);
    }

    public int indexOfFile(final Context context, final List entries, final String name) {
        if (entries != null && !entries.isEmpty()) {
            return indexOfPath(context, entries, name, false);
        }
        return -1;
    }

    public boolean startDownloadSimple(final boolean update, final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final String serialId, final String localPath, final long fileSize, final String displayName, final boolean mediaScan) {
        // Calls the subclass downloadFile with changedOnly true.
        return downloadFile(true, activity, handler, stopCheck, serialId, localPath, fileSize, displayName, mediaScan, true);
    }

    /**
     * Entries here are serialized String lines, parsed one by one. Lines that fail to parse are
     * skipped. Passing FileRecord objects would fail the String cast.
     */
    public int indexOfPath(final Context context, final List entries, final String path, final boolean contextUserName) {
        if (entries == null || entries.isEmpty()) return -1;
        // As in indexOfName, the target is resolved once and compared case-insensitively against
        // each parsed line's first segment, and the first match wins.
        final String root = resolvePathWithEncoding(context, path, contextUserName);
        for (int i = 0; i < entries.size(); i++) {
            final FileRecord entry = FileRecord.parse((String) entries.get(i));
            if (entry != null) {
                if (entry.getFirstSegment().equalsIgnoreCase(root)) return i;
            }
        }
        return -1;
    }

    public void resetLocks() {
        // Zero is the idle value that waitForReadIdle and waitForWriteIdle check for.
        readLock = 0;
        writeLock = 0;
    }

    public boolean downloadFileByName(final boolean update, final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final String serialId, final String localPath, final long fileSize, final boolean overwrite) {
        // The absolute path from StorageHelper is passed in the displayName argument, while
        // localPath is passed unchanged.
        final String outputPath = StorageHelper.resolvePath(activity, localPath);
        return startDownloadSimple(update, activity, handler, stopCheck, serialId, localPath, fileSize, outputPath, overwrite);
    }

    /**
     * Requests the GET_ACCOUNTS permission for the given protocol if it is missing.
     */
    public void applyProtocol(final AppCompatActivity activity, final Protocol protocol) {
        // A null activity is ignored, since both the permission check and the launcher need it.
        if (activity == null) return;

        try {
            // In this class hasAccountPermission always returns true, so the request below only
            // happens when a subclass overrides that check.
            if (hasAccountPermission(activity)) return;

            // Runtime permissions exist from API 23 onward; on older versions the permission is
            // granted at install, so nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // Stored statically so that onAccountPermissionResult, which receives only the
                // activity and the result, can pick the service to connect.
                CacheManager.selectedProtocol = protocol;
                final PermissionLauncher permissionLauncher = MyApp.instance.getPermissionLauncher();
                final PermissionLauncher.BoolCallback boolCallback = isGranted -> onAccountPermissionResult(activity, isGranted);
                // Without a launcher nothing is requested and no callback follows.
                if (permissionLauncher != null) {
                    permissionLauncher.launch(Manifest.permission.GET_ACCOUNTS, boolCallback);
                }
            }
        } catch (final Exception ignored) {
            // Ignore
        }
    }

    /**
     * Not supported by default: sets error code -1013 and returns false.
     */
    public boolean createRemoteDirectory(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final String listPath, final String folderName) {
        // Subclasses that support folders override this; the base reports -1013 so callers can
        // tell the operation is unsupported apart from a failure.
        ErrorCodeHolder.setErrorCode(-1013);
        return false;
    }

    public boolean pause() {
        paused = true;
        return true;
    }

    /**
     * Returns the path of the nearest file before or after remotePath in its folder listing,
     * skipping directories, or "" when there is none. It calls listRemoteDirectory only when no
     * cached listing exists and cachedOnly is false. The error code moves through -1, then -1005
     * while listing, then -3 while building the list, ending at -10 or -11 when there is no
     * neighbour, or 0 on success.
     */
    public String downloadAndResolve(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final String remotePath, final String contentUser, final boolean next, final boolean cachedOnly, final boolean keepOrder) {
        try {
            ErrorCodeHolder.setErrorCode(-1);

            final FileRecord entry = FileRecord.parse(remotePath);
            // A path that does not parse returns "" with the error code left at -1.
            if (entry == null) return "";

            final String targetPath = StorageHelper.trimPath(activity, entry.getFirstSegment());
            final String folder = AppUtils.getParentPath(entry.getFirstSegment());
            final String baseUserDir = AppUtils.trimTrailingSlash(folder);

            // 1. Resolve listing
            ErrorCodeHolder.setErrorCode(-1005);
            final String currentFolder = StorageHelper.trimPath(activity, baseUserDir);

            // The cached listing is tried first, and the subclass listing is fetched only when no
            // cached listing exists and cachedOnly is false.
            List entries = loadFileList(activity, currentFolder);
            if (entries == null && !cachedOnly) {
                entries = listRemoteDirectory(activity, handler, stopCheck, currentFolder);
            }
            if (entries == null) {
                return "";
            }

            // 2. Parse filename list
            ErrorCodeHolder.setErrorCode(-3);
            final List targetNames = entries;
            // An empty listing returns "" with -3 as the error code.
            if (targetNames.isEmpty()) {
                return "";
            }

            // 3. Build sorted FileRecord list
            final List sortedList = new ArrayList();
            // Each line becomes a FileRecord; a line that fails to parse adds null, which the
            // index search and the seek loop below both skip.
            for (final String name : (List<String>)targetNames) {
                sortedList.add(FileRecord.parse(name));
            }
            FileBrowser.listDefault(sortedList, FileBrowser.EntryType.FILE);

            // 4. Apply sort mode
            final List sortedEntries;
            // keepOrder reuses the order cached for this folder by FileListCache. Otherwise that
            // cache is cleared and the list is sorted, by name when the app's sort type is NAME.
            if (keepOrder) {
                sortedEntries = FileListCache.applyCache(baseUserDir, sortedList);
            } else {
                FileListCache.clearCache(baseUserDir);
                ListBinder.sortListByMode(sortedList, MyApp.instance.getSortType() == NameSource.NAME);
                sortedEntries = sortedList;
            }

            // 5. Find current file index via path match
            final int index = indexOfEntry(activity, sortedEntries, targetPath);
            if (index < 0) return "";

            // 6. Seek to previous / next, skipping directory entries
            int newIndex = index + (next ? 1 : -1);
            String newPath = "";
            while (newIndex >= 0 && newIndex < sortedEntries.size()) {
                final FileRecord item = (FileRecord) sortedEntries.get(newIndex);
                if (item != null && !item.isDirectory()) {
                    newPath = ((FileRecord) sortedEntries.get(newIndex)).getFirstSegment();
                    break;
                }
                newIndex += (next ? 1 : -1);
            }
            if (newPath.isEmpty()) {
                if (!next) {
                    ErrorCodeHolder.setErrorCode(-10);
                } else {
                    ErrorCodeHolder.setErrorCode(-11);
                }
                return "";
            }
            ErrorCodeHolder.setErrorCode(0);
            return newPath;

        } catch (final Exception e) {
            return "";
        }
    }

    public boolean isOnline() {
        return online;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setCurrentUrl(String url) {
        this.currentUrl = url;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public boolean isConnected(AppCompatActivity context) {
        // The base treats a source as always connected; subclasses with real sessions override
        // this.
        return true;
    }

    public boolean handleActivityResult(final AppCompatActivity activity, final int requestCode, final int resultCode, final Intent data) {
        return false;
    }

    /**
     * Load a cached file list from persistent storage. Returns null if not cached or expired.
     */
    public List loadFileList(final Context context, final String remotePath) {
        // The steps run in a fixed order. First a local modification time is found for internal or
        // external SD storage. Then relative aliases are served from the bookmark store. Otherwise
        // the cache database is read with that time as the expected value. Any failure returns
        // null.
        try {
            final String targetPath = StorageHelper.trimPath(context, remotePath);

            // Retrieve the modification date of the local file. Use this value for validation before reading from the cache.
            long expectedModTime = -1;
            if (StorageHelper.isInternalRoot(context, targetPath) || StorageHelper.isUnderExtSd(context, targetPath)) {
                final String absolutePath = StorageHelper.resolvePath(context, remotePath);
                final FileRecord entry = FileRecord.parse(absolutePath);
                if (entry != null) {
                    final long modified = new StorageEntry(context, entry.getFirstSegment()).lastModified();
                    if (modified > 0) {
                        expectedModTime = modified;
                    }
                }
            }

            // Both the bookmark store and the database are keyed by the resolved path, not by
            // remotePath as given.
            final String key = resolvePath(context, remotePath);
            if (StorageHelper.isRelativeAlias(context, key)) {
                final List bookmarks = BookmarkStore.loadBookmarks(context, key);
                if (bookmarks != null) {
                    return bookmarks;
                }
            }

            final String dbPath = app.viewer.CacheManager.readEntry(context, serviceName, key, expectedModTime);
            if (dbPath == null || dbPath.isEmpty()) return null;

            // The stored entry is one block of text split into lines. Each line is a serialized
            // record that callers turn into a FileRecord with FileRecord.parse.
            return AppUtils.splitLines(dbPath);
        } catch (final Exception ignored) {
        }
        return null;
    }

    public boolean isCacheable(final AppCompatActivity context) {
        return false;
    }

    public List getFileList(final Context context, final String remotePath) {
        // The directory is resolved first, so two spellings that resolve to the same path share
        // the memo.
        final String currentDir = resolvePath(context, remotePath);

        // Return cached list if navigating the same directory
        if (!lastDir.isEmpty() && currentDir.equals(lastDir)) {
            // This also returns null when the previous load for this directory found nothing.
            return cachedList;
        }

        // Clear previous cache and reload the listing
        clearListCache();
        cachedList = loadFileList(context, currentDir);
        lastDir = currentDir;

        // Drop entries that fail to parse or are directories
        if (cachedList != null && !cachedList.isEmpty()) {
            final int prevSize = cachedList.size();
            // Walks backwards so that removing an entry does not shift the indexes still to be
            // visited. For example, with entries 0 to 4 and entry 2 a directory, removing 2 leaves
            // 0 and 1 unvisited and in place. The kept entries stay as strings.
            for (int i = prevSize - 1; i >= 0; i--) {
                final FileRecord entry = FileRecord.parse((String) cachedList.get(i));
                if (entry == null || entry.isDirectory()) {
                    cachedList.remove(i);
                }
            }

            // Apply current sort order
            boolean sortByName = false;
            if (MyApp.instance.getSortType() == NameSource.NAME) {
                sortByName = true;
            }
            // The memoized list is sorted in place, so later returns of cachedList come back in
            // this order.
            ListBinder.sortListByModeAlt(cachedList, sortByName);

            return cachedList;
        } else {
            return cachedList;
        }
    }

    /**
     * Marks the connection as established and notifies the handler.
     */
    public boolean prepare(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck) {
        // Sets the shared static flag and reports CONNECT_OK, which also clears paused through
        // notifyState.
        if (!connected) {
            connected = true;
        }
        notifyState(ConnectResult.CONNECT_OK);
        return true;
    }

    /**
     * Looks up a stored cache entry for this service.
     */
    public String fetchRemoteUrl(final Context context, final String cacheLabel) {
        try {
            if (MyApp.instance.getConfigStore() == null) return "";
            if (!MyApp.instance.getConfigStore().isReady()) return "";
            // Looks up the entry stored under this service's name and the label. Returns "" when
            // the config store is missing or not ready, or when the lookup fails.
            return app.viewer.CacheManager.getCacheStore().lookupEntry(context, MyApp.instance.getConfigStore(), serviceName, cacheLabel);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns the cache file path.
     */
    public String getCacheDir(final Context context) {
        // The cache directory is the app files directory joined with cacheDirName, and
        // getCacheIdFile appends ".id" to this path.
        final String configDir = AppUtils.joinPath(StorageHelper.getAppFilesDir(context), cacheDirName);
        return configDir;
    }

    public void resetQueue() {
        try {
            // Counters and list are reset together, so queuedCount starts again from 0 along with
            // the empty list.
            queuedCount = 0;
            skipCount = 0;
            entries.clear();
        } catch (Exception ignored) {
        }
    }

    public String getCacheIdFile(final Context context) {
        return getCacheDir(context) + ".id";
    }

    public void notifyState(final ConnectResult connectResult) {
        try {
            // Only CONNECT_OK and CONNECT_ERROR clear paused; any other result is only forwarded.
            if (connectResult == ConnectResult.CONNECT_OK || connectResult == ConnectResult.CONNECT_ERROR) {
                resume();
            }

            if (handler != null) {
                // The message's what value is the result's code, sent only when setHandler has
                // supplied a handler.
                handler.sendEmptyMessage(connectResult.getCode());
            }

        } catch (Exception ignored) {
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnline(boolean offline) {
        this.online = offline;
    }

    protected String getStateKey() {
        return stateKey;
    }

    /**
     * Joins the protocol code, host, port, account and user with '#', lowercases the result and
     * hashes it. For example, code 3, host "Host", port 21, an empty account and user "Bob" give
     * "3#host#21##bob" before hashing. Because of the lowercasing, profiles that differ only in
     * letter case produce the same key. A null profile uses the FILE code, an empty host, port 0
     * and empty account and user.
     */
    protected String computeStateKey(final ConnectionProfile connectionProfile) {
        String key = "";
        int protocolId = Protocol.FILE.getCode();
        String host = "";
        int port = 0;
        String account = "";
        String user = "";

        if (connectionProfile != null) {
            protocolId = connectionProfile.getProtocolCode();
            host = connectionProfile.getHost();
            port = connectionProfile.getPort();
            account = connectionProfile.getCloudAccount();
            user = connectionProfile.getAccountUser();
        }

        key = protocolId + "#" + host + "#" + port + "#" + account + "#" + user;
        key = key.toLowerCase();
        return AppUtils.hashString(key);
    }

    public void markInitialized(final Context context) {
        this.initialized = true;
    }

    public String getDefaultRootPath() {
        // The base getRootPath ignores its argument and returns rootPath, so false here only
        // matters to overrides.
        return getRootPath(false);
    }

    /**
     * Returns the root path for this cache.
     */
    public String getRootPath(final boolean createMissing) {
        return rootPath;
    }

    public void saveFileList(Context context, final String serviceName, String remotePath, List entries) {
        // The bookmark store is written whether or not the config store is ready. The database
        // index is saved only when the store is present and ready.
        BookmarkStore.saveBookmarks(context, remotePath, entries);
        if (MyApp.instance.getConfigStore() == null) return;
        if (!MyApp.instance.getConfigStore().isReady()) return;

        try {
            app.viewer.CacheManager.saveIndex(context, serviceName, remotePath, entries);
        } catch (Exception ignored) {
        }
    }

    public List filterEntries(Context context, List entries, String path) {
        // Never returns null: null or empty input gives an empty list, and lines that fail to
        // parse are skipped.
        List newList = new ArrayList();
        if (entries == null || entries.isEmpty()) return newList;

        final String targetPath = resolvePath(context, path);
        for (int i = 0; i < entries.size(); i++) {
            FileRecord entry = FileRecord.parse((String) entries.get(i));
            if (entry == null) continue;

            // The returned list holds parsed FileRecord objects, not the original strings.
            if (entry.getFirstSegment().equalsIgnoreCase(targetPath)) {
                newList.add(entry);
            }
        }
        return newList;
    }

    /**
     * Keeps a two-way mapping between a path and an alias. Keys are stored without a trailing
     * slash, which matches how getNameForPath trims before it looks a path up. An empty or null
     * alias becomes "root", and an empty path is not registered.
     */
    public void registerAlias(AppCompatActivity activity, final String path, final String alias) {
        String normalizedPath = StorageHelper.trimPath(activity, path);
        normalizedPath = AppUtils.trimTrailingSlash(normalizedPath);

        if (normalizedPath == null || normalizedPath.isEmpty()) return;

        String aliasValue = alias;
        if (aliasValue == null || aliasValue.isEmpty()) {
            aliasValue = "root";
        }

        pathToName.put(normalizedPath, aliasValue);
        nameToPath.put(aliasValue, normalizedPath);
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public RemoteFileCache applySettings(ConnectionProfile profile) {
        if (profile == null) return this;

        // Compares before copying: copying the profile first would make the current settings equal
        // the new profile, so a change would never be seen.
        final boolean changedValue = hasSettingsChanged(profile);
        this.initialized = changedValue;
        if (changedValue) {
            // changed stays true once set, while initialized follows each comparison.
            this.changed = changedValue;
        }

        this.stateKey = computeStateKey(profile);
        this.settings.copyFrom(profile, true);
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs disconnect with a null context, so any override of disconnect has to accept null.
        disconnect(null);
    }

    /**
     * Copy a content URI to the local cache as a file.
     */
    public void downloadToCache(final Context context, final Handler handler, final CacheManager.CancelSignal stopCheck, final String uriString, final boolean overwrite, final FileBrowser.OpenCallback callback) {
        // Copies a content URI into the CACHE directory under its display name. It first checks
        // whether an earlier copy can be reused, then opens a ContentResolver and either runs the
        // copy on this thread when there is no callback or queues it when there is one. Errors
        // before the copy starts report -1 or only onError.
        String displayName = "";

        try {
            // Reduces the provider's name to its last segment. For example, "a/b/photo.jpg"
            // becomes "photo.jpg", while "." and ".." become "" and end the call with -1.
            displayName = fileNameOnly(queryDisplayName(context, uriString));
            if (displayName == null || displayName.isEmpty()) {
                ErrorCodeHolder.setErrorCode(-1);
                if (callback != null) callback.onError();
                return;
            }

            final String urlPath = AppUtils.joinPath(getSettingsRoot(), displayName);
            // The local copy's path is relative to the CACHE directory and is the path given to
            // onComplete; the absolute form is used to open and check the file.
            final String relativeOutputPath = AppUtils.joinPath(ThumbCache.getDirFor(context, Protocol.CACHE), displayName);
            final String absoluteOutputPath = StorageHelper.resolvePath(context, relativeOutputPath);

            if (handler != null) {
                setCurrentUrl(urlPath);
                // With a handler, getFileSize() reads 1 until the copy sets the real size from
                // available(). Without one, it still holds whatever the last transfer left.
                setFileSize(1L);
            }

            // Check if file already exists and is complete
            try {
                final File cachedFile = new File(absoluteOutputPath);
                if (cachedFile.exists()) {
                    if (cachedFile.length() == getFileSize()) {
                        // Returns early with success only when the existing file's length equals
                        // getFileSize(), overwrite is not set and the conflict policy is
                        // SKIP. In every other case the file is copied again.
                        if (!overwrite && MyApp.instance.getConflictPolicy() == ConflictPolicy.SKIP) {
                            ErrorCodeHolder.setErrorCode(0);
                            if (callback != null) callback.onComplete(relativeOutputPath, false);
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Open content URI
            final Uri uri;
            uri = Uri.parse(uriString);
            if (uri == null) {
                if (callback != null) callback.onError();
                return;
            }

            final ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                if (callback != null) callback.onError();
                return;
            }

            // Download
            setCurrentUrl(urlPath);
            // Flags are cleared before the task is queued, and the copy clears them again when its
            // input opens.
            resetFlags();

            final RemoteFileCache self = this;
            final Runnable executor = () -> {
                self.downloadFromResolver(resolver, uri, callback, absoluteOutputPath, relativeOutputPath, context, handler);
            };
            // Without a callback the copy runs on the calling thread, and its outcome is only
            // visible through ErrorCodeHolder and localPath. With one, it runs on the task queue
            // and reports through the callback.
            if (callback == null) {
                executor.run();
            } else {
                if (taskRunner == null) {
                    taskRunner = new PausableTaskQueue();
                }
                taskRunner.execute(executor);
            }

        } catch (final Exception e) {
            ErrorCodeHolder.setErrorCode(-1);
            if (callback != null) callback.onError();
        }
    }

    public void resetCounters() {
        // -99 is the same value the wait methods hold while sleeping, so it is not the idle value
        // 0.
        readLock = -99;
        writeLock = -99;
    }

    /**
     * Copy a content URI to the local cache as a file.
     */
    public void downloadUriToCache(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck, final Uri readContentUri, final boolean overwrite, final FileBrowser.OpenCallback callback) {
        // Does the same as downloadToCache, but takes a Uri directly and copies through a
        // DocumentFile from fromSingleUri instead of a ContentResolver stream.
        String displayName = "";

        try {
            // The name is queried from the Uri itself, and that query also clears the stop and
            // abort flags through setAborted(false).
            displayName = fileNameOnly(queryDisplayNameFromUri(activity, readContentUri));
            if (displayName == null || displayName.isEmpty()) {
                ErrorCodeHolder.setErrorCode(-1);
                if (callback != null) callback.onError();
                return;
            }

            final String urlPath = AppUtils.joinPath(getSettingsRoot(), displayName);
            final String relativeOutputPath = AppUtils.joinPath(ThumbCache.getDirFor(activity, Protocol.CACHE), displayName);
            final String absoluteOutputPath = StorageHelper.resolvePath(activity, relativeOutputPath);

            if (handler != null) {
                setCurrentUrl(urlPath);
                setFileSize(1L);
            }

            // Check if file already exists and is complete
            try {
                final File cachedFile = new File(absoluteOutputPath);
                if (cachedFile.exists()) {
                    if (cachedFile.length() == getFileSize()) {
                        if (!overwrite && MyApp.instance.getConflictPolicy() == ConflictPolicy.SKIP) {
                            ErrorCodeHolder.setErrorCode(0);
                            if (callback != null) callback.onComplete(relativeOutputPath, false);
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            final androidx.documentfile.provider.DocumentFile documentFile;
            documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, readContentUri);
            // A null DocumentFile reports onError without changing the error code left by the name
            // query.
            if (documentFile == null) {
                if (callback != null) callback.onError();
                return;
            }

            // Download
            setCurrentUrl(urlPath);
            resetFlags();

            final RemoteFileCache self = this;
            final Runnable executor = () -> {
                self.downloadFromDocument(activity, documentFile, callback, absoluteOutputPath, relativeOutputPath, handler);
            };
            if (callback == null) {
                executor.run();
            } else {
                if (taskRunner == null) {
                    taskRunner = new PausableTaskQueue();
                }
                taskRunner.execute(executor);
            }

        } catch (final Exception e) {
            ErrorCodeHolder.setErrorCode(-1);
            if (callback != null) callback.onError();
        }
    }

    /**
     * Returns the internal entries list.
     */
    public List getEntries() {
        return entries;
    }

    public void waitForWriteIdle() {
        try {
            // Returns at once when already idle. Otherwise it holds -99, sleeps four times 50 ms
            // (about 200 ms in all), then sets 0 whether or not the writer has finished.
            if (writeLock == 0) return;
            writeLock = -99;
            for (int i = 0; i < 4; i++) {
                try {
                    ThreadUtil.sleepMillis(50L);
                } catch (Exception ignored) {
                }
            }
            writeLock = 0;
        } catch (Exception ignored) {
        }
    }

    public int getQueuedCount() {
        return queuedCount;
    }

    public void waitForReadIdle() {
        try {
            // Same pattern as waitForWriteIdle: -99 for about 200 ms, then 0.
            if (readLock == 0) return;
            readLock = -99;
            for (int i = 0; i < 4; i++) {
                try {
                    ThreadUtil.sleepMillis(50L);
                } catch (Exception ignored) {
                }
            }
            readLock = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Computes and records the local cache path for a content URI without copying anything. For
     * example, a provider name "x/report.pdf" gives the CACHE directory joined with "report.pdf".
     * A missing name returns "" with -1.
     */
    public String resolveLocalPath(AppCompatActivity activity, String serverFile) {
        String displayName = "";
        try {
            displayName = fileNameOnly(queryDisplayName(activity, serverFile));
            if (displayName == null || displayName.isEmpty()) {
                ErrorCodeHolder.setErrorCode(-1);
                return "";
            }

            ErrorCodeHolder.setErrorCode(0);
            localPath = AppUtils.joinPath(ThumbCache.getDirFor(activity, Protocol.CACHE), displayName);
            return localPath;
        } catch (Exception e) {
            ErrorCodeHolder.setErrorCode(-1);
            return "";
        }
    }

    public int getSkipCount() {
        return skipCount;
    }

    /**
     * Reduces a provider display name to its last path segment.
     */
    private static String fileNameOnly(final String name) {
        // Keeps what follows the last '/'. For example, "dir/sub/file.txt" gives "file.txt", and a
        // name without '/' comes back whole because lastIndexOf returns -1 and the start becomes
        // 0. A trailing '/' gives "", which callers treat as an error.
        if (name == null) return null;
        final String result = name.substring(name.lastIndexOf('/') + 1);
        if (result.equals(".") || result.equals("..")) return "";
        return result;
    }

    /**
     * Query the display name of a content URI.
     */
    public String queryDisplayName(final Context context, final String uriValue) {
        String displayName = "";
        try {
            // -1010 stays in place if an early return below happens; success sets 0 and an
            // exception sets -1.
            ErrorCodeHolder.setErrorCode(-1010);
            // Calling setAborted(false) clears both shared flags, so any name query also cancels
            // pending stop and abort requests.
            RemoteFileCache.setAborted(false);

            final Uri uri;
            uri = Uri.parse(uriValue);
            if (uri == null) return "";

            final ContentResolver resolver = context.getContentResolver();
            if (resolver == null) return "";

            // Query display name from content URI
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                // Only the first row is read. A null or empty cursor throws, which the outer catch
                // turns into -1 and "".
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }
            ErrorCodeHolder.setErrorCode(0);
            return displayName;

        } catch (final Exception e) {
            ErrorCodeHolder.setErrorCode(-1);
            return "";
        }
    }

    /**
     * Query the display name of a content URI.
     */
    public String queryDisplayNameFromUri(final Context context, final Uri readContentUri) {
        String displayName = "";
        try {
            ErrorCodeHolder.setErrorCode(-1010);
            // As in queryDisplayName, this clears both shared flags as a side effect.
            RemoteFileCache.setAborted(false);

            // A null Uri returns "" with -1010 left set.
            if (readContentUri == null) return "";

            final ContentResolver resolver = context.getContentResolver();
            if (resolver == null) return "";

            // Query display name from content URI
            try (Cursor cursor = resolver.query(readContentUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }
            ErrorCodeHolder.setErrorCode(0);
            return displayName;

        } catch (final Exception e) {
            ErrorCodeHolder.setErrorCode(-1);
            return "";
        }
    }

    public void saveList(Context context, String path, List entries) {
        try {
            saveFileList(context, serviceName, path, entries);
            // The memo is cleared after saving so the next getFileList reloads the newly stored
            // listing.
            clearListCache();
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up a file's size in the cached listing of its parent folder without contacting the
     * server. Returns -1 when the name does not parse, no listing is cached, or the file is not in
     * it.
     */
    protected long getCachedSize(final Context context, String originalName) {
        try {
            final String absoluteName = StorageHelper.trimPath(context, originalName);
            final FileRecord entry = FileRecord.parse(absoluteName);
            if (entry == null) return -1;

            final String originalPath = entry.getFirstSegment();
            final String currentDir = AppUtils.getParentPath(originalPath);
            final String currentFolder = StorageHelper.trimPath(context, currentDir);
            final List entries = loadFileList(context, currentFolder);
            if (entries == null) return -1;

            return findEntrySize(context, entries, originalPath);
        } catch (final Exception ignored) {
        }
        return -1;
    }

    public void updateEntry(Context context, String remotePath, String cacheData) {
        try {
            if (MyApp.instance.getConfigStore() == null) return;
            if (!MyApp.instance.getConfigStore().isReady()) return;
            // Stores the data under this service's name and the path. Nothing is stored when the
            // config store is missing or not ready.
            app.viewer.CacheManager.getCacheStore().storeEntry(context, MyApp.instance.getConfigStore(), serviceName, remotePath, cacheData);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the original size of the first entry whose path matches case-insensitively, or -1
     * when no entry matches, the path does not parse, or an error occurs. The list must hold
     * String lines, since each is cast and parsed.
     */
    protected long findEntrySize(final Context context, final List entries, final String serializedPath) {
        if (entries == null) return -1;

        long fileSize = -1;
        try {
            final String originalName = StorageHelper.trimPath(context, serializedPath);
            final FileRecord entry = FileRecord.parse(originalName);
            if (entry == null) return -1;

            final String originalPath = entry.getFirstSegment();
            final String originName = AppUtils.getParentPath(originalPath);
            final String currentName = StorageHelper.trimPath(context, originName);

            // Find the target file and return its size
            for (final String entryName : (List<String>)entries) {
                final FileRecord item = FileRecord.parse(entryName);
                if (item == null) continue;
                final String currentPath = item.getFirstSegment();
                if (currentPath.equalsIgnoreCase(originalPath)) {
                    fileSize = item.getOriginalSize();
                    break;
                }
            }
        } catch (Exception e) {
            fileSize = -1;
        }
        return fileSize;
    }

    public void markPaused() {
        paused = true;
    }

    /**
     * Uses the size embedded in the record first. For example, when the record gives 0 and
     * contextUserName is true, the parent folder's cached listing is searched; with
     * contextUserName false the 0 is returned as it is.
     */
    protected long getSizeOrFallback(final Context context, String path, final boolean contextUserName) {
        long size = -1;
        try {
            size = getSizeFromRecord(path);
            if (size <= 0 && contextUserName) {
                size = getCachedSize(context, path);
            }
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    public void flushConfig() {
        try {
            if (MyApp.instance.getConfigStore() == null) return;
            if (!MyApp.instance.getConfigStore().isReady()) return;
            MyApp.instance.getConfigStore().getDatabase(app.viewer.CacheManager.CacheKind.CONFIG).flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same fallback as getSizeOrFallback, but searches the list it is given instead of loading the
     * parent's cached listing.
     */
    protected long getSizeOrFallbackList(final Context context, final List entries, final String originalName, final boolean contextUserName) {
        long size = -1;
        try {
            size = getSizeFromRecord(originalName);
            if (size <= 0 && contextUserName) {
                size = findEntrySize(context, entries, originalName);
            }
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    public void onClose() {
        // Empty
    }

    protected long getSizeFromRecord(final String path) {
        long fileSize = -1;
        try {
            // Parses the path as a serialized record and reads its original size; -1 is returned
            // when the path does not parse or parsing fails.
            final FileRecord item = FileRecord.parse(path);
            if (item != null) {
                fileSize = item.getOriginalSize();
            }
        } catch (Exception e) {
            fileSize = -1;
        }
        return fileSize;
    }

    public boolean hasSettingsChanged(final ConnectionProfile profile) {
        if (profile == null) return false;
        // Both sides go through the same hash, so any difference in protocol, host, port, account
        // or user, apart from letter case, counts as a change. A null profile counts as unchanged.
        return !computeStateKey(getSettings()).equals(computeStateKey(profile));
    }

    /**
     * Returns the alias name for a given path.
     */
    public String getNameForPath(final AppCompatActivity activity, final String path) {
        String trimmed = StorageHelper.trimPath(activity, path);
        trimmed = AppUtils.trimTrailingSlash(trimmed);
        // An empty path returns "" without a lookup; otherwise the result is whatever pathToName
        // holds for the trimmed key.
        if (trimmed == null || trimmed.isEmpty()) return "";
        return pathToName.get(trimmed);
    }

    public ConnectionProfile getSettings() {
        return settings;
    }

    /**
     * Returns true when the account permission does not need to be requested.
     */
    public boolean hasAccountPermission(final AppCompatActivity activity) {
        return true;
    }

    public void invalidate() {
        // Removes the stored cache entry under this service's name and drops the listing memo, so
        // the next getFileList loads again.
        notifyCacheEvent(serviceName);
        clearListCache();
    }

    /**
     * Opens a stream without a handler.
     */
    public InputStream openStream(final AppCompatActivity activity, final String serialId, final String localPath) {
        // Passes a null handler and a cancel signal whose isCancelled always returns true on to
        // the subclass openInputStream.
        return openInputStream(activity, null,
                new CacheManager.CancelSignal() { @Override public boolean isCancelled() { return true; }},
                serialId, localPath);
    }

    public void clearListCache() {
        // An empty lastDir is what getFileList treats as having no memo.
        lastDir = "";
        cachedList = null;
    }

    public String resolveStoragePath(AppCompatActivity activity, String originalPath) {
        try {
            originalPath = StorageHelper.getRelativeFromRoot(activity, originalPath);
            originalPath = AppUtils.trimTrailingSlash(originalPath);
            return originalPath;
        } catch (final Exception e) {
            // Returns whatever originalPath held when the failure happened, which may already be
            // the relative form.
            return originalPath;
        }
    }

    public void cancelTasks() {
        try {
            if (taskRunner != null) {
                // Queued tasks are cleared and the runner dropped, so the next copy with a
                // callback creates a fresh queue.
                taskRunner.clearTasks();
            }
            taskRunner = null;
        } catch (Exception ignored) {
        }
    }

    public String resolveFullPath(AppCompatActivity activity, String relativePath) {
        String fullPath = relativePath;
        try {
            // Prefixes the profile root only when the path does not already start with it, so
            // calling this twice does not add the root twice.
            if (!fullPath.startsWith(getSettingsRoot())) {
                fullPath = AppUtils.joinPath(getSettingsRoot(), fullPath);
            }
            fullPath = StorageHelper.trimPath(activity, fullPath);
            fullPath = AppUtils.trimTrailingSlash(fullPath);
        } catch (final Exception ignored) {
        }
        return fullPath;
    }

    /**
     * Marks the connection as established and notifies the handler.
     */
    public boolean connect(final AppCompatActivity activity, final Handler handler, final CacheManager.CancelSignal stopCheck) {
        if (!connected) {
            connected = true;
        }
        notifyState(ConnectResult.CONNECT_OK);
        return true;
    }

    public String getSettingsRoot() {
        // The profile id serves as the root in paths built by downloadToCache, resolveFullPath and
        // normalizePath.
        return settings.getProfileId();
    }

    public void clearCachedFile(final Context context, final String path) {
        final String key = resolvePath(context, path);
        clearCacheEntry(context, serviceName, key);
        // The memo is dropped only when the cleared entry is the directory it holds; other
        // directories leave it in place.
        if (key.equals(lastDir)) {
            clearListCache();
        }
    }

    public String normalizeLocalPath(AppCompatActivity activity, String path) {
        // true selects the trimPath form, where an empty or root path maps to the profile root.
        return normalizePath(activity, path, true);
    }

    public void deleteCacheFiles() {
        try {
            // A null context is passed because no Activity exists during construction, where this
            // is called; the surrounding try catches any failure.
            final String configPath = getCacheDir(null);
            final String cacheIdPath = getCacheIdFile(null);

            final File configFile = new File(configPath);
            if (configFile.exists()) {
                configFile.delete();
            }

            final File cacheIdFile = new File(cacheIdPath);
            if (cacheIdFile.exists()) {
                cacheIdFile.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Has two modes. With getSettingsRoot true, paths take the trimPath form and an empty or root
     * path maps to the profile id. With false, paths are made relative to the root and empty
     * results become "/". Any exception returns the same fallback as an empty path.
     */
    public String normalizePath(AppCompatActivity activity, String path, boolean getSettingsRoot) {
        String normalizedPath = "/";
        try {
            if (path == null || path.isEmpty() || path.equals("/")) {
                if (getSettingsRoot) {
                    return getSettingsRoot();
                } else {
                    return normalizedPath;
                }
            }

            final Protocol protocol = getProtocol();
            // For SMB and WebDAV, the last segment is cut at its first '#'. For example,
            // "/share/dir/file#2" becomes "/share/dir" joined with "file". A '#' in the first
            // position is left alone because the index must be greater than 0.
            if (protocol == Protocol.SMB || protocol == Protocol.WEBDAV) {
                final String trimmedPath = AppUtils.trimTrailingSlash(path);
                final String parentPath = AppUtils.getParentPath(trimmedPath);

                final String fileName = AppUtils.getFileName(trimmedPath);

                int winLabelIndex = fileName.indexOf("#");
                if (winLabelIndex > 0) {
                    final String rejoinedId = AppUtils.joinPath(parentPath, TextUtils2.substringSafe(fileName, 0, winLabelIndex));
                    path = rejoinedId;
                }
            }

            path = AppUtils.trimTrailingSlash(path);
            // The trimming above can leave the path empty, so the storage conversion runs only on
            // a non-empty result.
            if (path != null && !path.isEmpty()) {
                if (getSettingsRoot) {
                    path = StorageHelper.trimPath(activity, path);
                } else {
                    path = StorageHelper.getRelativeFromRoot(activity, path);
                }
            }

            if (getSettingsRoot) {
                if (path == null || path.equals("/")) {
                    return getSettingsRoot();
                }
            } else {
                // In relative mode a null or empty conversion falls back to "/"; in root mode only
                // null or "/" fall back to the profile id.
                if (path == null) {
                    return normalizedPath;
                }
                if (path.isEmpty()) {
                    return normalizedPath;
                }
            }

            return path;
        } catch (final Exception e) {
            if (getSettingsRoot) {
                return getSettingsRoot();
            } else {
                return normalizedPath;
            }
        }
    }

    /** An extension filter as the listings match it (";.ext;..."); null is none. */
    protected String normalizeFilter(String filter) {
        if (filter == null) return "";
        // ROOT locale keeps lowercasing the same on every device; a default locale such as Turkish
        // would turn 'I' into a dotless i. For example, " ;.JPG;.Png; " becomes ";.jpg;.png;".
        return filter.trim().toLowerCase(java.util.Locale.ROOT);
    }

    //  Subclass contract

    public abstract void setRootPath(AppCompatActivity activity, String remotePath);

    public abstract boolean rename(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal stopCheck, String serverPath, String localFile, String remoteFileName);

    public abstract boolean uploadFile(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal stopCheck, String serialId, String localPath, long fileSize);

    /**
     * downloadAndResolve calls this when no cached listing exists and casts the result to
     * List<String>, so implementations return serialized record lines.
     */
    public abstract List listRemoteDirectory(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal stopCheck, String remotePath);

    public abstract List listRemoteDirectoryFiltered(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal stopCheck, String remotePath, String filterRegex);

    /**
     * openStream calls this with a null handler, so implementations have to accept one.
     */
    public abstract InputStream openInputStream(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal stopCheck, String serialId, String localPath);

    public abstract boolean deleteFiles(AppCompatActivity context, Handler handler, CacheManager.CancelSignal stopCheck, String... localPath);

    /**
     * startDownloadChecked, startDownloadSimple and, through it, startDownload and
     * downloadFileByName all end here with bodyOnly true.
     */
    public abstract boolean downloadFile(boolean bodyOnly, AppCompatActivity activity, Handler handler, CacheManager.CancelSignal stopCheck, String serialId, String localPath, long fileSize, String displayName, boolean overwrite, boolean changedOnly);
}
