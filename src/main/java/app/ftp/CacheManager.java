package app.ftp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.reader.settings.MessageCode;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.files.FileRecord;

/**
 * The file source behind FileBrowser.getCache(): opens, lists and changes files of the local
 * storage and of the remote folders (FTP, OneDrive), reporting through the caller's handler and
 * CancelSignal. The state of the last operation (error code, progress, result bundle) is kept
 * here for the screens that read it after the message arrives.
 */
public class CacheManager {

    /**
     * The caller's side of an operation: whether it may still run, and the callbacks each
     * operation reports to. Every method has a neutral default; callers override what they use.
     * The file operations (create, copy, move, delete, rename) report on the main thread, where
     * the browser's callbacks reload its list.
     */
    public abstract static class CancelSignal {
        public boolean isValid() { return true; }
        public boolean isActive() { return true; }
        public boolean isEnabled() { return true; }
        public boolean isCancelable() { return false; }
        public boolean isCancelled() { return false; }
        /** A folder listing; a signal that names it onListLoaded hears it there. */
        public boolean onOpen(AppCompatActivity activity, String path, List files) { return onListLoaded(activity, path, files); }
        public boolean onOpenSync(AppCompatActivity activity, String path, List files) { return false; }
        public boolean onListLoaded(AppCompatActivity activity, String path, List files) { return false; }
        public boolean onResult(AppCompatActivity activity, String path, List<String> files) { return false; }
        public void onFileReady(AppCompatActivity activity, String url, SelectionState items) { }
        public void onFileCreated(AppCompatActivity activity) { }
        public void onFolderCreated(AppCompatActivity activity) { }
        public void onCopied(AppCompatActivity activity) { }
        public void onMoved(AppCompatActivity activity) { }
        public void onDeleted(AppCompatActivity activity, String dest, List files, int listSize, int count) { }
        public void onDone(AppCompatActivity activity) { }
        public void onFinished(AppCompatActivity activity) { }
        public void onFinished(AppCompatActivity activity, String header, List files, int listSize, int fileCount) { }
        public void onError(AppCompatActivity activity, int error) { }
        public void onFailed(AppCompatActivity activity, int code) { }
    }

    /** Handed to the open calls by callers that need no answer beyond the handler's messages. */
    public interface OpenCallback {
    }

    /** The cloud service the user chose to connect to, and the one a connection is open with. */
    public static Protocol selectedProtocol = Protocol.NONE;
    public static Protocol activeProtocol = Protocol.NONE;
    /** Result code of the last remote operation; negative values are errors (-3: not connected). */
    public static int lastError = 0;

    private int errorCode = 0;
    private int progress = 0;
    private int status = 0;
    private int pageIndex = 0;
    private int position = 0;
    private String currentPath = "";
    private String lastPath = "";
    private Bundle resultBundle = new Bundle();
    private Bundle lastListData = new Bundle();
    private Bundle lastResult = new Bundle();

    /** The folder of a listing: the given path, or else the parent of the list's first entry. */
    public static String pickFirstPath(String path, List fileList) {
        if (path != null && !path.isEmpty()) return path;
        if (fileList == null || fileList.isEmpty()) return "";
        FileRecord first = FileRecord.parse(String.valueOf(fileList.get(0)));
        return first == null ? "" : AppUtils.getParentPath(first.getFirstSegment());
    }

    public static String findListPath(String path, List fileList) {
        return pickFirstPath(path, fileList);
    }

    public int getErrorCode() { return errorCode; }

    public void setErrorCode(int code) { errorCode = code; }

    /** The state the last file open left (FileOpener's setProgress): negative when it failed. */
    public int checkError() { return progress; }

    public void setProgress(int value) { progress = value; }

    public int getProgress() { return progress; }

    public void setStatus(int value) { status = value; }

    public int getStatus() { return status; }

    public void setPageIndex(int index) { pageIndex = index; }

    public int getPageIndex() { return pageIndex; }

    public void setPosition(int value) { position = value; }

    public int getPosition() { return position; }

    public String getCurrentPath() { return currentPath; }

    public String getLastPath() { return lastPath; }

    /** Name of the bundle the remote listing's path is kept under. */
    public String getPrefsName() { return "ftp_cache"; }

    public Bundle getResultBundle() { return resultBundle; }

    public Bundle getLastListData() { return lastListData; }

    public Bundle getLastResult() { return lastResult; }

    // ---- local files (main screen and file browser) ----


    // ---- remote folders (network) ----

    private RemoteFileCache remoteCache = null;
    private ConnectionProfile profile = null;
    /** Whether the profile applied last has been connected (connectSession). */
    private boolean connected = false;
    /** The backend is one session (one FTP client): the background calls on it run one at a time. */
    private final Object remoteLock = new Object();

    /** Runs a call on the remote folder's backend in turn with the other background calls on it. */
    private <T> T inTurn(java.util.function.Supplier<T> call) {
        synchronized (remoteLock) {
            return call.get();
        }
    }

    /** The remote folder's backend of the profile applied last: FTP or OneDrive; null before any. */
    public RemoteFileCache getRemoteCache() { return remoteCache; }

    /** Makes the profile the current remote folder, with a backend for its protocol. */
    public void applyProfile(AppCompatActivity activity, ConnectionProfile newProfile) {
        profile = newProfile;
        connected = false;
        Protocol p = newProfile.getProtocol();
        if (remoteCache == null || remoteCache.getProtocol() != p) {
            remoteCache = (p == Protocol.ONEDRIVE) ? new OneDriveService(this) : new FtpBackend(this);
        }
        remoteCache.applySettings(newProfile);
    }

    /** Connects the current remote folder; its backend reports the result to the activity's handler. */
    public void connectSession(AppCompatActivity activity) {
        if (remoteCache != null) connected = remoteCache.connect(activity, null, new CancelSignal() { });
    }

    /** The backend of the current remote folder (null before a profile is applied). */
    public RemoteFileCache getRemoteFile() { return remoteCache; }

    public RemoteFileCache getActiveCache() { return remoteCache; }

    /**
     * Readies a backend for an operation on path: the current one, or one for the active protocol
     * (OneDrive or a server) with the profile applied last; its folder becomes path's folder.
     */
    public void prepareFor(AppCompatActivity activity, String path) {
        if (remoteCache == null) {
            remoteCache = (activeProtocol == Protocol.ONEDRIVE) ? new OneDriveService(this) : new FtpBackend(this);
            if (profile != null) remoteCache.applySettings(profile);
        }
        remoteCache.setRootPath(activity, AppUtils.getParentPath(path));
    }

    /** An activity result (a sign-in) for the current remote folder's backend. */
    public boolean onActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data) {
        return remoteCache != null && remoteCache.handleActivityResult(activity, requestCode, resultCode, data);
    }

    public boolean handleActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data) {
        return onActivityResult(activity, requestCode, resultCode, data);
    }

    private AppCompatActivity sessionActivity = null;
    private final AuthHelper authHelper = new AuthHelper();
    private final Session session = new Session();
    private final OneDriveClient oneDriveClient = new OneDriveClient();

    /** The activity a cloud sign-in answers to, and whether a sign-in was started. */
    public static class AuthHelper {
        public boolean authStarted = false;
        private AppCompatActivity activity = null;

        public void attach(AppCompatActivity activity) {
            this.activity = activity;
        }
    }

    /** The open remote folder: starts its connection, makes folders in it. */
    public class Session {
        public boolean start() {
            if (remoteCache == null || sessionActivity == null) return false;
            connectSession(sessionActivity);
            return true;
        }

        /** Makes folder (a path in the remote folder) unless it stands. */
        public boolean ensureFolder(AppCompatActivity activity, String folder) {
            if (remoteCache == null) return false;
            String path = AppUtils.trimTrailingSlash(folder);
            return remoteCache.createRemoteDirectory(activity, null, new CancelSignal() { }, AppUtils.getParentPath(path), AppUtils.getFileName(path));
        }
    }

    /** Interactive sign-in to OneDrive with the activity the auth helper holds. */
    public class OneDriveClient {
        public void signIn() {
            if (remoteCache instanceof OneDriveService && authHelper.activity != null) {
                ((OneDriveService) remoteCache).signInInteractive(authHelper.activity);
            }
        }
    }

    public AuthHelper getAuthHelper() { return authHelper; }

    /** The open remote folder; null before a profile is opened. */
    public Session getSession() { return remoteCache == null ? null : session; }

    public OneDriveClient getOneDriveClient() { return oneDriveClient; }

    /** Opens a connection profile: its backend becomes the current one and its protocol the active one. */
    public void openProfile(AppCompatActivity activity, ConnectionProfile newProfile) {
        if (newProfile == null) return;
        sessionActivity = activity;
        activeProtocol = newProfile.getProtocol();
        applyProfile(activity, newProfile);
    }

    /** Opens the profile and connects it. */
    public void connect(AppCompatActivity activity, ConnectionProfile newProfile) {
        openProfile(activity, newProfile);
        connectSession(activity);
    }

    /** A sign-in the backend asked for (MSG_DEVICE_LOGIN_REQ): OneDrive signs in interactively. */
    public void requestLogin(AppCompatActivity activity) {
        authHelper.attach(activity);
        authHelper.authStarted = true;
        oneDriveClient.signIn();
    }

    public void showDeviceLogin(AppCompatActivity activity) {
        requestLogin(activity);
    }

    public void requestDeviceLogin(AppCompatActivity activity) {
        requestLogin(activity);
    }

    /** Back from a sign-in or a pause: the backend runs again; false when there is none. */
    public boolean onResume(AppCompatActivity activity) {
        if (remoteCache == null) return false;
        remoteCache.resume();
        return true;
    }

    public boolean handleResume(AppCompatActivity activity) {
        return onResume(activity);
    }

    /** The folder of the remote folder the next operations work in. */
    public void setRootPath(AppCompatActivity activity, String path) {
        if (remoteCache != null) remoteCache.setRootPath(activity, path);
    }

    /**
     * Copies source into targetFolder in the background: a local file goes up into the remote
     * folder, a remote one comes down into the local folder. Returns the copy's path, "" on failure.
     */
    private String copy(AppCompatActivity activity, Handler handler, CancelSignal signal, String targetFolder, String source) {
        if (remoteCache == null) return "";
        String name = AppUtils.getFileName(AppUtils.trimTrailingSlash(source));
        java.io.File local = new java.io.File(source);
        if (local.isFile()) {
            boolean ok = remoteCache.uploadFile(activity, handler, signal, targetFolder, source, local.length());
            return ok ? AppUtils.joinPath(targetFolder, name) : "";
        }
        String target = AppUtils.joinPath(targetFolder, name);
        // the item comes down by its record in its folder's listing (every kind of file listed), as a listed file opens
        String item = source;
        List<String> listing = remoteCache.listRemoteDirectoryFiltered(activity, handler, signal, AppUtils.getParentPath(source), "");
        if (listing != null) for (String entry : listing) {
            FileRecord record = FileRecord.parse(entry);
            if (record != null && AppUtils.getFileName(record.getFirstSegment()).equalsIgnoreCase(name)) item = entry;
        }
        boolean ok = remoteCache.downloadFile(true, activity, handler, signal, item, source, 0L, target, true, false);
        return ok ? target : "";
    }

    /** The settings file's copy: the answer is MSG_CONFIG_COPY_OK (with the copy as "file") or MSG_CONFIG_COPY_ERROR. */
    public void transferFile(AppCompatActivity activity, Handler handler, CancelSignal signal, String targetFolder, String source) {
        new Thread(() -> {
            String copied = "";
            try {
                copied = inTurn(() -> copy(activity, handler, signal, targetFolder, source));
            } catch (Exception ignored) {
            }
            sendCopied(handler, copied, MessageCode.MSG_CONFIG_COPY_OK, MessageCode.MSG_CONFIG_COPY_ERROR);
        }, "transferFile").start();
    }

    /** A copy's answer to the handler: ok with the copy as "file", or error when nothing was copied. */
    private static void sendCopied(Handler handler, String copied, MessageCode ok, MessageCode error) {
        if (handler == null) return;
        android.os.Message msg = handler.obtainMessage((copied.isEmpty() ? error : ok).getCode());
        Bundle data = new Bundle();
        data.putString("file", copied);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * The sync data's copy: the signal hears onFinished, or onFailed with the error code; the
     * handler MSG_FILE_SYNC_COPY_OK (with the copy as "file") or MSG_FILE_SYNC_COPY_ERROR.
     */
    public void startTask(AppCompatActivity activity, Handler handler, CancelSignal signal, String targetFolder, String source) {
        new Thread(() -> {
            String copied = "";
            try {
                copied = inTurn(() -> copy(activity, handler, signal, targetFolder, source));
            } catch (Exception ignored) {
            }
            lastError = copied.isEmpty() ? ErrorCodeHolder.getCode() : 0;
            if (signal != null) {
                if (copied.isEmpty()) signal.onFailed(activity, lastError);
                else signal.onFinished(activity);
            }
            sendCopied(handler, copied, MessageCode.MSG_FILE_SYNC_COPY_OK, MessageCode.MSG_FILE_SYNC_COPY_ERROR);
        }, "startTask").start();
    }


    // ---- main screen and file browser ----

    /** The queue the browser's background file work runs on; cancel stops it, clear drops what waits. */
    public static class Worker extends download.SerialTaskQueue {
        public void cancel() {
            stopWorker();
        }

        public void clear() {
            clearQueue();
        }
    }

    private final Worker worker = new Worker();
    private final app.files.FileScanner scanner = new app.files.FileScanner();

    public Worker getWorker() {
        return worker;
    }

    public app.files.FileScanner getScanner() {
        return scanner;
    }

    /** Stops the folder scans and the queued file work. */
    public void cancelTasks() {
        app.files.FileScanner.cancel();
        worker.clear();
    }

    /** Forgets the last folder listing (the file tab lists its folder again). */
    public void clearListing() {
        lastListData = new Bundle();
    }

    /** Forgets the last listing and the last operation's result. */
    public void clearCache() {
        clearListing();
        resultBundle = new Bundle();
        errorCode = 0;
    }

    public void clearAllCache() {
        clearCache();
    }

    /** Forgets the listing kept for path, so the next open lists it again. */
    public void invalidate(AppCompatActivity activity, String path) {
        String listed = lastListData.getString("file_list_path", "");
        if (path == null || path.isEmpty() || AppUtils.trimTrailingSlash(listed).equalsIgnoreCase(AppUtils.trimTrailingSlash(path))) {
            clearListing();
        }
    }

    /** Shows the folder in the main screen's file tab. */
    public void openFolderInTab(AppCompatActivity activity, String path, boolean reload) {
        app.viewer.TabRefreshHelper.openPathInFileTab(activity, path);
    }

    /**
     * Opens the file the record text names in its viewer: text and books in the text viewer,
     * images, archives and PDFs in the image viewer; a file of the open remote folder is
     * downloaded into its cache folder first. A file that cannot be read gives the signal
     * onFailed and the handler MSG_ERROR; the signal hears onFileReady with the file ready. The main
     * screen starts the viewer itself: its tabs' open listener posts MSG_FILE_OPEN_DOWN_OK to it.
     */
    public void openEntry(AppCompatActivity activity, Handler handler, CancelSignal signal, String path, app.reader.settings.ContentType type, boolean newTask) {
        try {
            FileRecord record = FileRecord.parse(path);
            String file = record != null ? record.getFileName() : path;
            java.io.File f = new java.io.File(file == null ? "" : file);
            if (!f.isFile() && remoteCache != null && file != null && !file.isEmpty()) {
                // a file of the open remote folder comes into its cache folder first, then opens from there
                java.io.File cached = new java.io.File(remoteCache.getCacheDir(activity), AppUtils.getFileName(file));
                new Thread(() -> {
                    boolean ok = (cached.getParentFile().isDirectory() || cached.getParentFile().mkdirs())
                            && inTurn(() -> remoteCache.downloadFile(true, activity, handler, signal, path, file, record != null ? record.getOriginalSize() : 0L, cached.getPath(), true, false));
                    activity.runOnUiThread(() -> openEntry(activity, handler, signal, ok ? (record != null ? record.setSegment(0, cached.getPath()).toString() : cached.getPath()) : "", type, newTask));
                }, "openEntry").start();
                return;
            }
            if (!f.isFile() || !f.canRead()) {
                errorCode = -3;
                if (signal != null) signal.onFailed(activity, errorCode);
                if (handler != null) handler.sendEmptyMessage(MessageCode.MSG_ERROR.getCode());
                return;
            }
            boolean text = type == app.reader.settings.ContentType.TEXT
                    || (type != app.reader.settings.ContentType.IMAGE && app.files.FileType.isDocument(file));
            // a text's record with its place (a bookmark) goes to the reader whole: it opens at that place
            String open = text && record != null && record.getMinPage() >= 0 ? path : file;
            Intent intent = new Intent(activity, text ? com.alvario.easyview.actViewText.class : com.alvario.easyview.actViewImage.class);
            intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, open);
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!(activity instanceof com.alvario.easyview.actMain)) activity.startActivity(intent);
            if (signal != null) signal.onFileReady(activity, open, null);
        } catch (Exception e) {
            if (signal != null) signal.onFailed(activity, -1);
        }
    }

    public void openContent(AppCompatActivity activity, Handler handler, CancelSignal signal, String path, app.reader.settings.ContentType type, boolean newTask) {
        openEntry(activity, handler, signal, path, type, newTask);
    }

    public void loadEntry(AppCompatActivity activity, Handler handler, CancelSignal signal, String path, app.reader.settings.ContentType type, boolean newTask) {
        openEntry(activity, handler, signal, path, type, newTask);
    }

    /**
     * The browser's new-folder dialog (MENU_ID_FILE_NEW_FOLDER): makes the folder name in folder
     * in the background (in the open remote folder when folder is none of the device); the signal hears onFileCreated, or onFailed with the
     * error code.
     */
    public void createFile(AppCompatActivity activity, Handler handler, CancelSignal signal, String folder, String name) {
        new Thread(() -> {
            boolean ok = false;
            try {
                java.io.File file = new java.io.File(app.config.StorageHelper.resolvePath(activity, folder), name);
                ok = isRemote(activity, folder) ? inTurn(() -> remoteCache.createRemoteDirectory(activity, handler, signal, folder, name))
                        : !file.exists() && file.mkdir();
            } catch (Exception ignored) {
            }
            errorCode = ok ? 0 : -14;
            if (signal == null) return;
            boolean created = ok;
            int code = errorCode;
            activity.runOnUiThread(() -> { if (created) signal.onFileCreated(activity); else signal.onFailed(activity, code); });
        }, "createFile").start();
    }

    /** The folder the file tab shows now. */
    public void updateCurrentPath(AppCompatActivity activity, String path) {
        currentPath = path == null ? "" : path;
    }

    /**
     * Lists the folder in the background (a connection's path, as "p1/docs", in the remote folder
     * of the profile opened last, or of the saved connection the path starts with). The handler then hears MSG_FILE_LIST_OK with
     * "file_list_path" (the folder) and "file_list" (one record text per entry, folders and
     * files; hidden ones only with the show-hidden setting), or MSG_FILE_LIST_ERROR when the
     * folder cannot be read. The listing is kept as the last listing data.
     */
    public void loadPath(AppCompatActivity activity, Handler handler, CancelSignal signal, String path, boolean refresh) {
        new Thread(() -> {
            // a remote folder is listed, and its message sent, in turn with the other calls on the backend: a listing never lands after a later one
            if (app.config.StorageHelper.isRelativeAlias(activity, path == null ? "" : path)) inTurn(() -> listFolder(activity, handler, signal, path));
            else listFolder(activity, handler, signal, path);
        }, "loadPath").start();
    }

    /** loadPath's listing, on its thread; true when the handler heard MSG_FILE_LIST_OK. */
    private boolean listFolder(AppCompatActivity activity, Handler handler, CancelSignal signal, String path) {
        java.util.ArrayList<String> entries = new java.util.ArrayList<>();
        boolean ok = false;
        String folder = path == null ? "" : path;
        try {
            String local = app.config.StorageHelper.resolvePath(activity, folder);
            java.io.File dir = new java.io.File(local == null || local.isEmpty() ? folder : local);
            java.io.File[] children = dir.listFiles();
            if (children == null && openSavedConnection(activity, handler, folder)) return false;
            List remote = children == null && isRemote(activity, folder) ? remoteCache.listRemoteDirectory(activity, handler, signal, folder) : null;
            if (remote != null) entries.addAll(remote);
            ok = remote != null;
            if (children != null) {
                boolean showHidden = com.alvario.easyview.MyApp.settings.isShowHiddenFiles();
                for (java.io.File child : children) {
                    if (!showHidden && child.getName().startsWith(".")) continue;
                    if (signal != null && !signal.isValid()) break;
                    FileRecord record = FileRecord.fromFile(child);
                    if (record != null) entries.add(record.toString());
                }
                ok = true;
            }
        } catch (Exception ignored) {
        }
        Bundle data = new Bundle();
        data.putString("file_list_path", folder);
        data.putStringArrayList("file_list", entries);
        if (ok) {
            lastListData = data;
            currentPath = folder;
            errorCode = 0;
        } else {
            errorCode = -3;
        }
        if (handler == null) return false;
        android.os.Message msg = handler.obtainMessage((ok ? MessageCode.MSG_FILE_LIST_OK : MessageCode.MSG_FILE_LIST_ERROR).getCode());
        msg.setData(data);
        handler.sendMessage(msg);
        return ok;
    }

    /**
     * A folder of a saved connection other than the open one (the file tab lists it): that
     * connection opens; the open one, saved or new (a drive being added), connects when not yet
     * connected (a drive signs in before its listing). True when a drive being added signed in:
     * it stands under the entry the sign-in saved (OneDriveService.saveAccountInfo), whose folder
     * the tab then opens (and keeps as its last path) instead of the added profile's.
     */
    private boolean openSavedConnection(AppCompatActivity activity, Handler handler, String folder) {
        ConnectionProfile saved = com.alvario.easyview.MyApp.controller.resolveEntry(activity, folder);
        if (saved != null && (remoteCache == null || profile == null || !saved.getProfileId().equals(profile.getProfileId()))) {
            openProfile(activity, saved);
        }
        // the backend reports its connection's result (a failed login, no server) to the screen's handler, this connection's too
        if (remoteCache != null) remoteCache.setHandler(handler);
        if (!connected && (saved != null || isRemote(activity, folder))) connectSession(activity);
        ConnectionProfile signedIn = saved == null && profile != null && isRemote(activity, folder) && !remoteCache.getSettingsRoot().equals(profile.getProfileId())
                ? com.alvario.easyview.MyApp.controller.findEntry(remoteCache.getSettingsRoot()) : null;
        return signedIn != null && AppUtils.sendFileMessageNow(handler, MessageCode.MSG_GOTO_FOLDER.getCode(), AppUtils.joinPath(signedIn.getProfileId(), signedIn.getRemoteDir()));
    }

    /** Whether the path (a record text or a plain path) is one of the open remote folder: a connection's path, as "p1/docs", not the device's. */
    private boolean isRemote(AppCompatActivity activity, String path) {
        return remoteCache != null && app.config.StorageHelper.isRelativeAlias(activity, fileOf(path));
    }

    /** Uploads the local file into the remote folder. */
    private boolean upload(AppCompatActivity activity, Handler handler, CancelSignal signal, String folder, java.io.File src) {
        if (src.isDirectory()) {
            boolean ok = inTurn(() -> remoteCache.createRemoteDirectory(activity, handler, signal, folder, src.getName()));
            java.io.File[] children = src.listFiles();
            String target = AppUtils.joinPath(folder, src.getName());
            if (children != null) for (java.io.File child : children) ok &= upload(activity, handler, signal, target, child);
            return ok;
        }
        return src.isFile() && inTurn(() -> remoteCache.uploadFile(activity, handler, signal, folder, src.getPath(), src.length()));
    }

    private static String fileOf(String entry) {
        FileRecord record = FileRecord.parse(entry);
        return record != null ? AppUtils.trimTrailingSlash(record.getFileName()) : entry;
    }

    private static boolean copyTree(AppCompatActivity activity, java.io.File src, java.io.File dst) {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) return false;
            java.io.File[] children = src.listFiles();
            boolean ok = true;
            if (children != null) for (java.io.File child : children) ok &= copyTree(activity, child, new java.io.File(dst, child.getName()));
            return ok;
        }
        return app.files.FileUtils.copyFile(activity, dst.getPath(), src.getPath());
    }

    private static boolean deleteTree(java.io.File f) {
        java.io.File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) for (java.io.File child : children) deleteTree(child);
        return f.delete();
    }

    /**
     * Deletes the files and folders of the record texts in the background (those that are none of
     * the device in the open remote folder). The signal hears
     * onDeleted with the list, its size and how many went, or onError when none could be deleted.
     */
    public void deleteFiles(AppCompatActivity activity, Handler handler, CancelSignal signal, java.util.ArrayList<String> entries) {
        new Thread(() -> {
            int deleted = 0;
            for (String entry : entries) {
                if (signal != null && !signal.isEnabled()) break;
                try {
                    java.io.File f = new java.io.File(fileOf(entry));
                    if (f.exists() ? deleteTree(f) : isRemote(activity, entry) && inTurn(() -> remoteCache.deleteFiles(activity, handler, signal, entry))) deleted++;
                } catch (Exception ignored) {
                }
            }
            errorCode = deleted > 0 ? 0 : -1006;
            if (signal == null) return;
            int count = deleted, code = errorCode;
            activity.runOnUiThread(() -> { if (count > 0 || entries.isEmpty()) signal.onDeleted(activity, "", entries, entries.size(), count); else signal.onError(activity, code); });
        }, "deleteFiles").start();
    }

    /**
     * Copies the files and folders of the record texts into folder (uploaded when folder is one of
     * the open remote folder); the signal hears onCopied, or onFailed.
     */
    public void copyFiles(AppCompatActivity activity, Handler handler, CancelSignal signal, String folder, java.util.ArrayList<String> entries) {
        new Thread(() -> {
            boolean ok = !entries.isEmpty();
            for (String entry : entries) {
                if (signal != null && !signal.isEnabled()) break;
                try {
                    java.io.File src = new java.io.File(fileOf(entry));
                    ok &= src.exists() && (isRemote(activity, folder) ? upload(activity, handler, signal, folder, src)
                            : copyTree(activity, src, new java.io.File(folder, src.getName())));
                } catch (Exception e) {
                    ok = false;
                }
            }
            errorCode = ok ? 0 : -1006;
            if (signal == null) return;
            boolean copied = ok;
            int code = errorCode;
            activity.runOnUiThread(() -> { if (copied) signal.onCopied(activity); else signal.onFailed(activity, code); });
        }, "copyFiles").start();
    }

    /**
     * Moves the files and folders of the record texts into folder (renamed in place when they are
     * on the same storage, else copied and deleted; uploaded and deleted when folder is one of the
     * open remote folder); the signal hears onMoved, or onFailed.
     */
    public void moveFiles(AppCompatActivity activity, Handler handler, CancelSignal signal, String folder, java.util.ArrayList<String> entries) {
        new Thread(() -> {
            boolean ok = !entries.isEmpty();
            for (String entry : entries) {
                if (signal != null && !signal.isEnabled()) break;
                try {
                    java.io.File src = new java.io.File(fileOf(entry));
                    java.io.File dst = new java.io.File(folder, src.getName());
                    if (src.exists() && isRemote(activity, folder)) {
                        ok &= upload(activity, handler, signal, folder, src) && deleteTree(src);
                        continue;
                    }
                    if (!src.exists() || dst.exists()) {
                        ok = false;
                        continue;
                    }
                    if (!src.renameTo(dst)) ok &= copyTree(activity, src, dst) && deleteTree(src);
                } catch (Exception e) {
                    ok = false;
                }
            }
            errorCode = ok ? 0 : -1006;
            if (signal == null) return;
            boolean moved = ok;
            int code = errorCode;
            activity.runOnUiThread(() -> { if (moved) signal.onMoved(activity); else signal.onFailed(activity, code); });
        }, "moveFiles").start();
    }

    /** A screen came up: the remote folder's session resumes for it. */
    public void attach(AppCompatActivity activity) {
        onResume(activity);
    }

    /** A screen that lists files came back: the next listing is read again. */
    public void refreshCache(AppCompatActivity activity) {
        clearListing();
    }

    /** Forgets what is kept for the folder, so it is listed again. */
    public void clearCache(AppCompatActivity activity, String path) {
        invalidate(activity, path);
    }

    /** The browser's copy with a task signal: it hears onCopyDone when the copy went through. */
    public void copyFiles(AppCompatActivity activity, Handler handler, task.FileTask.CancelSignal task, String folder, java.util.ArrayList<String> entries) {
        copyFiles(activity, handler, new CancelSignal() {
            @Override public boolean isEnabled() { return task == null || task.shouldRun(); }
            @Override public void onCopied(AppCompatActivity a) { if (task != null) task.onCopyDone(a); }
        }, folder, entries);
    }

    /** The browser's move with a task signal: it hears onMoveDone when the move went through. */
    public void moveFiles(AppCompatActivity activity, Handler handler, task.FileTask.CancelSignal task, String folder, java.util.ArrayList<String> entries) {
        moveFiles(activity, handler, new CancelSignal() {
            @Override public boolean isEnabled() { return task == null || task.shouldRun(); }
            @Override public void onMoved(AppCompatActivity a) { if (task != null) task.onMoveDone(a); }
        }, folder, entries);
    }

    /** The browser's delete: its signal hears onFinished when some went, or onFailed, and stops when no longer active. */
    public void runDelete(AppCompatActivity activity, Handler handler, CancelSignal signal, java.util.ArrayList<String> entries) {
        deleteFiles(activity, handler, signal == null ? null : new CancelSignal() {
            @Override public boolean isEnabled() { return signal.isActive(); }
            @Override public void onDeleted(AppCompatActivity a, String dest, List files, int listSize, int count) { signal.onFinished(a, dest, files, listSize, count); }
            @Override public void onError(AppCompatActivity a, int error) { signal.onFailed(a, error); }
        }, entries);
    }

    /** The remote connection profile stored under the name or address, or null. */
    public ConnectionProfile findProfile(android.content.Context context, String name) {
        return com.alvario.easyview.MyApp.settings.getConnectionProfile(context, name);
    }

    /**
     * The rename dialog's OK (NameInputDialog hands the old and the new full path of the entry):
     * renames the file or folder in the background (in the open remote folder when it is none of the device); the signal hears onFolderCreated and the
     * handler MSG_FILE_RENAME_OK, or MSG_FILE_RENAME_ERROR when it cannot be renamed.
     */
    public void createFolder(AppCompatActivity activity, Handler handler, CancelSignal signal, String entry, String oldPath, String newPath) {
        new Thread(() -> {
            boolean ok = false;
            try {
                java.io.File dst = new java.io.File(newPath);
                java.io.File src = new java.io.File(oldPath);
                ok = src.exists() ? !dst.exists() && src.renameTo(dst)
                        : isRemote(activity, oldPath) && inTurn(() -> remoteCache.rename(activity, handler, signal, AppUtils.getParentPath(oldPath), oldPath, newPath));
            } catch (Exception ignored) {
            }
            errorCode = ok ? 0 : -1006;
            if (ok) titleCache.putNewPath(oldPath, newPath);
            if (ok && signal != null) activity.runOnUiThread(() -> signal.onFolderCreated(activity));
            if (handler != null) {
                handler.sendEmptyMessage((ok ? MessageCode.MSG_FILE_RENAME_OK : MessageCode.MSG_FILE_RENAME_ERROR).getCode());
            }
        }, "rename").start();
    }

    /** Opens the entry in the viewer for its kind; the callback stands for the caller. */
    public void openWithCallback(AppCompatActivity activity, Handler handler, OpenCallback callback, String path) {
        openEntry(activity, handler, null, path, app.reader.settings.ContentType.AUTO, false);
    }

    /** The folder the next listing is for. */
    public void updatePath(AppCompatActivity activity, String path) {
        updateCurrentPath(activity, path);
    }

    /** Lists the folder as loadPath does; the filter text is applied by the one that gets the list. */
    public void loadEntries(AppCompatActivity activity, Handler handler, CancelSignal signal, String path, String filter, boolean refresh) {
        loadPath(activity, handler, signal, path, refresh);
    }

    /** The menu bar of the screen remote operations report to (attachActivity). */
    public class Toolbar {
        /** Opens the screen's menu. */
        public void show() {
            AppCompatActivity a = sessionActivity;
            if (a != null) a.runOnUiThread(a::openOptionsMenu);
        }

        /** The screen's menu is built again (its entries follow the viewer's state). */
        public void refresh() {
            AppCompatActivity a = sessionActivity;
            if (a != null) a.runOnUiThread(a::invalidateOptionsMenu);
        }
    }

    private final Toolbar toolbar = new Toolbar();

    public Toolbar getToolbar() { return toolbar; }

    /** A new file opens: the last error and what the hub kept of the last listing and operation go. */
    public static void clearAll() {
        lastError = 0;
        CacheManager cache = app.viewer.FileBrowser.getCache();
        if (cache != null) cache.clearAllCache();
    }

    /** The accounts a cloud folder may sign in with, read by loadAccounts. */
    private android.accounts.Account[] accounts = new android.accounts.Account[0];

    /** The screen remote operations report to. */
    public void attachActivity(AppCompatActivity activity) {
        sessionActivity = activity;
    }

    /** Reads the Google accounts on the device (the Drive folder signs in with one). */
    public void loadAccounts(android.content.Context context) {
        try {
            accounts = android.accounts.AccountManager.get(context).getAccountsByType("com.google");
        } catch (SecurityException e) {
            accounts = new android.accounts.Account[0];
        }
    }

    public android.accounts.Account[] getAccounts() {
        return accounts;
    }

    /** Opens the file in its viewer (as openEntry), from a reader screen. */
    public void openFile(AppCompatActivity activity, android.view.ViewGroup root, OpenCallback callback, String path, app.reader.settings.ContentType type, boolean newTask) {
        openEntry(activity, null, null, path, type, newTask);
    }


    /** The remote folder of the connection profile named account (its remote dir), "" for none. */
    public String resolveRoot(android.content.Context context, String account) {
        ConnectionProfile p = com.alvario.easyview.MyApp.controller.findEntry(AppUtils.trimTrailingSlash(account));
        if (p == null) return "";
        profile = p;
        return p.getRemoteDir();
    }

    /** The folder the next operations work in, for a caller that holds a plain context. */
    public void setRootPath(android.content.Context context, String path) {
        if (context instanceof AppCompatActivity) setRootPath((AppCompatActivity) context, path);
    }

    /** The settings copy is done: the profile applied last is applied again, so the backend reads it anew. */
    public void applyConfig(AppCompatActivity activity) {
        if (profile != null) applyProfile(activity, profile);
    }

    /** The sync's copy is done: the sign-in it may have waited on is over. */
    public void closeDialog(AppCompatActivity activity) {
        authHelper.authStarted = false;
    }

    /** New paths of files the file operations moved or renamed, by their old path. */
    public static class TitleCache {
        private final java.util.Map<String, String> titles = new java.util.HashMap<>();

        public synchronized void putNewPath(String path, String title) {
            if (path != null && title != null) titles.put(path, title);
        }

        /** The new path recorded for the old one, or null. */
        public synchronized String findNewPath(String path) {
            return titles.get(path);
        }
    }

    private final TitleCache titleCache = new TitleCache();

    public TitleCache getTitleCache() { return titleCache; }

    /**
     * Makes the folder name in parent in the background: on the device when parent is a local
     * folder, else in the remote folder of the profile applied last. The handler then hears
     * MSG_FILE_NEW_FOLDER_OK, or MSG_FILE_NEW_FOLDER_ERROR; the signal hears onFolderCreated.
     */
    public void createFolder(AppCompatActivity activity, Handler handler, CancelSignal signal, String parent, String name) {
        new Thread(() -> {
            boolean ok = false;
            try {
                app.files.StorageEntry local = new app.files.StorageEntry(activity, app.config.StorageHelper.resolvePath(activity, parent));
                if (local.isDirectory()) {
                    app.files.StorageEntry folder = new app.files.StorageEntry(activity, local, name);
                    ok = folder.isDirectory() || folder.mkdirs();
                } else if (remoteCache != null) {
                    ok = inTurn(() -> remoteCache.createRemoteDirectory(activity, handler, signal, parent, name));
                }
            } catch (Exception ignored) {
            }
            if (ok && signal != null) activity.runOnUiThread(() -> signal.onFolderCreated(activity));
            if (handler != null) {
                handler.sendEmptyMessage((ok ? MessageCode.MSG_FILE_NEW_FOLDER_OK : MessageCode.MSG_FILE_NEW_FOLDER_ERROR).getCode());
            }
        }, "createFolder").start();
    }

    /** Opens a file of the list in the viewer for its content type (the browser's openEntry). */
    public void openFileAsync(AppCompatActivity activity, Handler handler, CancelSignal signal, String path, app.reader.settings.ContentType type, boolean newTask) {
        openEntry(activity, handler, signal, path, type, newTask);
    }

    public void login(AppCompatActivity activity) {
        requestLogin(activity);
    }

    /** The result of the last operation (its "file_name" names the file it made). */
    public Bundle getResult() { return getLastResult(); }

    /** Downloads a remote page into the cache through the active connection; the handler hears the progress. */
    public String download(AppCompatActivity activity, Handler handler, CancelSignal stopCheck, String remotePath, app.reader.settings.ContentType type, boolean overwrite) {
        RemoteFileCache cache = getActiveCache();
        return cache == null ? "" : cache.downloadAndResolve(activity, handler, stopCheck, remotePath, "", false, false, false);
    }
}
