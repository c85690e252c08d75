/*
 * Keeps reading positions in step with a database file on a remote server or cloud drive, through
 * one lazily built instance behind static entry points. A viewer opening a file goes through
 * openWithSync and prepareOpen to askPendingUpload. When no upload is confirmed, runSync and
 * runDownload fetch the remote database, and messages on a main-looper handler drive
 * mergeSyncedRecords and then processQueue, which apply the stored rows through the controller.
 * Uploads go the other way: enqueueUpload fills pendingUploads, a worker thread stores each record
 * through workerLoop, and runUpload sends the local database. init must succeed first, because it
 * creates the instance, opens the download store and builds the handler. The static flags
 * (initialized, pendingFlag, confirmed, showErrors) and the static lists are shared by every
 * caller.
 */
package app.viewer;

import app.reader.settings.ExitAction;

import app.reader.settings.TimerInterval;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.ftp.CacheManager;
import app.ftp.RemoteFileCache;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.SaveMode;
import app.reader.settings.SyncAction;
import app.reader.settings.SyncTarget;
import app.config.ActivityTracker;
import app.text.AttributeMap;
import app.text2.TextEncoding;
import download.ThreadUtil;

/**
 * Static methods reach the single instance through the instance field, so most of them do nothing
 * until init has run. Instance methods hold the stores, the sessions, the handler and the worker
 * thread.
 */
public final class SyncManager {

    /**
     * Holds lastSyncTime and syncInterval, which checkSyncExpired compares and markSyncTime and
     * clearSyncTimes write.
     */
    public static final SyncSettings               settings = new SyncSettings();
    /**
     * Entries isAlreadySynced compares against. A finished upload replaces them with uploadQueue,
     * and loadPendingList extends the list only for the length of its check.
     */
    public static final List<String>      downloadQueue = new ArrayList<>();
    /**
     * Rebuilt by each enqueueUpload call from the given entries that resolvePath turns into a
     * non-empty string, then trimmed to those isUploadable accepts.
     */
    public static final List<String>        uploadQueue = new ArrayList<>();
    /**
     * At most one record per first segment, compared ignoring case; a re-added file moves to the
     * end. collectRecent drains it.
     */
    private static final List<FileRecord> recentItems  = new ArrayList<>();

    /**
     * Set by runWorkerFor from its finishAfter argument. While true, an upload that fails or
     * completes finishes the current activity instead of notifying the selection callback.
     */
    public  static boolean showErrors   = false;
    public  static boolean running      = false;
    public  static String  lastMessage  = "";
    /**
     * Mirrors pendingUploads.size() and is updated under the class lock in pollQueue and
     * enqueueRecord. workerLoop and kickWorker read it without the lock.
     */
    public  static int     queueSize    = 0;

    /**
     * Master switch checked by init, runSync, isSyncConfigured, isStoreReady and syncFileRecord;
     * while false none of them starts work.
     */
    public  static boolean enabled      = true;
    /**
     * Checked only by enqueueUpload: while false, nothing is queued for upload.
     */
    public  static boolean uploadEnabled = true;
    /**
     * One-shot flag. openWithSync clears it on every call, and when it was set the file opens
     * without any sync step.
     */
    public  static boolean skipPrompt   = false;

    /**
     * Set 60,000 ms ahead by enqueueUpload and by the SyncCallback constructor when sync waiting
     * is enabled; the base onSuccess and onFailure reset it to 0.
     */
    public static long nextSyncTime = 0L;
    /**
     * Cleared by askPendingUpload and set by the dialog's positive button, so the dismiss listener
     * reports failure only when the user did not confirm.
     */
    public static boolean confirmed = false;

    /**
     * The singleton. init creates it and clearCache drops it, so getInstance returns null before
     * init or after a teardown.
     */
    private static SyncManager         instance    = null;
    /**
     * True once init has opened the download store and built the handler. Shutdown, a runDownload
     * call that finds sync unconfigured, or a missing instance reset it.
     */
    private static boolean          initialized = false;
    /**
     * Set by markPending and cleared by clearPending. It gates syncRecord, and runSync reads it to
     * choose success or failure for an early return.
     */
    private static boolean         pendingFlag = false;
    /** The message a viewer keeps while a sync runs, shown once it ends. */
    public static String pendingMessage = "";
    /** Whether a sync is running (the manager's busy state, for the viewers). */
    public static boolean isBusy = false;
    /** Set when a download replaced reading positions, so the viewer saves its own again. */
    public static boolean reloadRequired = false;

    /**
     * Upload queue with the newest record at index 0 and at most one record per file key.
     * pollQueue takes index 0, so after enqueuing A then B the worker handles B first. Changes
     * happen under the SyncManager class lock.
     */
    private final List<FileRecord>        pendingUploads = new ArrayList<>();
    /**
     * The records whose keys select which stored rows apply. It holds a snapshot of pendingUploads
     * when the worker starts or addPaths runs, or only the selected file when runSync starts a
     * download.
     */
    private final List<FileRecord>        pendingBatch    = new ArrayList<>();

    /**
     * Session for FTP and SFTP profiles; getSessionFor creates it once from the file browser's FTP
     * instance.
     */
    private CacheManager ftpSession   = null;
    /**
     * Session for every other profile, including when no profile is found; getSessionFor creates
     * it once from the cloud instance.
     */
    private CacheManager otherSession = null;
    private Handler                handler            = null;
    /**
     * True from the worker's start until workerLoop or a teardown stops the queue; runWorkerFor
     * starts the thread only while it is false.
     */
    private boolean         queueRunning = false;
    /**
     * Re-entry guard shared by processQueue and mergeSyncedRecords. mergeSyncedRecords clears it
     * before its own call to processQueue, which would otherwise return at once.
     */
    private boolean         busy        = false;
    /**
     * Chooses how handleMessage reacts. runDownload sets DOWNLOAD, and enqueueUpload and runUpload
     * set UPLOAD.
     */
    private SyncDirection              mode = SyncDirection.NONE;
    /**
     * Worker thread. Setting it to null is the stop signal that workerLoop checks before each
     * record.
     */
    private Thread                 worker             = null;

    /**
     * Store built with false and reopened by initDownloadCache. Records are saved into it and rows
     * are merged into it.
     */
    private FileSyncStore   downloadCache = null;
    /**
     * Store built with true; mergeSyncedRecords opens it, reads rows from it, then closes it and
     * sets it back to null.
     */
    private FileSyncStore     uploadCache = null;

    /**
     * Callback of the file being opened or uploaded; handleMessage, runSync, runDownload and
     * runUpload report outcomes to it.
     */
    private SyncCallback selectionCallback = null;
    /**
     * True while workerLoop's body runs. It stops a second entry into the loop, and stopWorker
     * waits for it to clear.
     */
    private boolean         workerRunning = false;

    /**
     * The activity messages are handled for. The handler reads this field when a message arrives,
     * not when the handler is built.
     */
    private AppCompatActivity activity = null;

    /**
     * Tears down the instance and drops it. instance is set to null even when shutdown throws, so
     * the next init builds a new one.
     */
    public static void clearCache(AppCompatActivity uiContext) {
        SyncManager uploader = instance;
        if (uploader == null) return;
        try {
            // shutdown runs while instance still points at the uploader, so its saveSession call
            // can still find the session.
            uploader.shutdown(uiContext);
            instance = null;
        } catch (Exception ignored) {
            instance = null;
        }
    }

    /**
     * With lastSyncTime at 0, checkSyncExpired returns false until markSyncTime sets it again.
     */
    public static void clearSyncTimes() {
        SyncManager.settings.lastSyncTime = 0L;
        MyApp.controller.getSyncHost();
        MyApp.controller.getSyncCacheMode();
    }

    /**
     * Writes the entries one per line to the pending list file at the controller's sync path and
     * returns the write result. An empty or null list deletes that file instead, and a null or
     * finishing activity or an exception gives false.
     */
    public static boolean confirmUpload(AppCompatActivity uiContext, List<String> manager) {
        boolean status = false;
        if (uiContext == null) return status;
        if (manager == null || manager.isEmpty()) {
            dismissDialog(uiContext);
            return status;
        }
        try {
            if (uiContext.isFinishing()) return status;
            String filePath = MyApp.controller.getSyncPath();
            status = FileUtils.writeLinesFile(filePath, manager);
            return status;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The field is cleared whether or not closeAll throws, so the next initDownloadCache builds a
     * fresh store.
     */
    private void stopDownloadCache() {
        FileSyncStore uploader = downloadCache;
        if (uploader != null) {
            try {
                uploader.closeAll();
                downloadCache = null;
            } catch (Exception ignored) {
                downloadCache = null;
            }
        }
    }

    /**
     * Same teardown as stopDownloadCache, for the upload store.
     */
    private void stopUploadCache() {
        FileSyncStore manager = uploadCache;
        if (manager != null) {
            try {
                manager.closeAll();
                uploadCache = null;
            } catch (Exception ignored) {
                uploadCache = null;
            }
        }
    }

    /**
     * A null token removes every pending callback and message, so nothing queued reaches
     * handleMessage after teardown. The field is nulled in finally, so createHandler builds a new
     * handler next time.
     */
    private void quitHandler() {
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        } finally {
            handler = null;
        }
    }

    public static void markPending() {
        pendingFlag = true;
    }

    /**
     * Maps message.what to a MessageCode and reacts according to mode. The return value goes back
     * to the Handler callback: true marks the message as consumed. MSG_CONNECT_OK and
     * MSG_DEVICE_LOGIN_REQ reach the final return true, and an exception anywhere gives false.
     */
    private boolean handleMessage(AppCompatActivity uiContext, Message message) {
        try {
            MessageCode code = MessageCode.fromCode(message.what);
            switch (code) {
                // A general error ends the run: in download mode the callback hears of failure,
                // and in upload mode the activity finishes only while showErrors is set.
                case MSG_ERROR: {
                    hideProgress(uiContext.getApplicationContext());
                    if (mode == SyncDirection.DOWNLOAD) {
                        SyncCallback manager = selectionCallback;
                        if (manager != null) manager.onFailure(manager.path);
                        return true;
                    }
                    if (mode == SyncDirection.UPLOAD && showErrors) {
                        MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
                    }
                    return true;
                }

                case MSG_HIDE:
                    hideProgress(uiContext.getApplicationContext());
                    return false;

                // Shows a progress toast with a spinner, choosing one of three string resources by
                // mode.
                case MSG_WAIT_WORK:
                    if (mode == SyncDirection.DOWNLOAD) {
                        showToast(uiContext.getApplicationContext(), 2131821673, true);
                    } else if (mode == SyncDirection.UPLOAD) {
                        showToast(uiContext.getApplicationContext(), 2131821679, true);
                    } else {
                        showToast(uiContext.getApplicationContext(), 2131821672, true);
                    }
                    return false;

                // The waiting-to-connect toast has no spinner and does not depend on mode.
                case MSG_WAIT_CONNECT:
                    showToast(uiContext.getApplicationContext(), 2131821837, false);
                    return false;

                // A connection failure ends the run the same way as MSG_ERROR.
                case MSG_CONNECT_ERROR: {
                    hideProgress(uiContext.getApplicationContext());
                    if (mode == SyncDirection.DOWNLOAD) {
                        SyncCallback manager = selectionCallback;
                        if (manager != null) manager.onFailure(manager.path);
                    } else if (mode == SyncDirection.UPLOAD && showErrors) {
                        MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
                    }
                    return true;
                }

                case MSG_CONNECT_OK:
                    break;

                // The FTP instance shows its device login on the current activity, falling back to
                // the context the handler was built for.
                case MSG_DEVICE_LOGIN_REQ:
                    FileBrowser.getFtpInstance().showDeviceLogin(getActivity() != null ? getActivity() : uiContext);
                    break;

                // Progress and per-file messages are not acted on here.
                case MSG_FILE_LIST_ERROR:
                case MSG_FILE_LIST_OK:
                case MSG_FILE_DOWN_START:
                case MSG_FILE_DOWN:
                case MSG_FILE_DOWN_ERROR:
                case MSG_FILE_DOWN_OK:
                case MSG_FILE_UPLOAD_START:
                case MSG_FILE_UPLOAD:
                case MSG_FILE_UPLOAD_ERROR:
                case MSG_FILE_UPLOAD_OK:
                case MSG_FILE_COPY_START:
                case MSG_FILE_COPY:
                case MSG_FILE_COPY_ERROR:
                case MSG_FILE_COPY_OK:
                    return false;

                // A permission error while downloading ends the run in failure, whatever the mode.
                case MSG_FILE_DOWN_PERM_ERROR: {
                    hideProgress(uiContext.getApplicationContext());
                    SyncCallback manager = selectionCallback;
                    if (manager != null) manager.onFailure(manager.path);
                    return true;
                }

                // The transfer finished. The pending list file is deleted and the session closes
                // its dialog, with any error in that step ignored.
                case MSG_FILE_SYNC_COPY_OK: {
                    dismissDialog(uiContext);
                    if (message.getData() != null) {
                        message.getData().getString("file");
                    }
                    try {
                        CacheManager updater = getSessionFor(uiContext);
                        if (updater != null) updater.closeDialog(uiContext);
                    } catch (Exception ignored) {
                    }

                    // After a download, the pending flag is set and mergeSyncedRecords applies the
                    // fetched rows before the callback hears of success.
                    if (mode == SyncDirection.DOWNLOAD) {
                        markPending();
                        mergeSyncedRecords(uiContext);
                        showToast(uiContext.getApplicationContext(), 2131821677, false);
                        SyncCallback manager = selectionCallback;
                        if (manager != null) manager.onSuccess(manager.path);
                    } else if (mode == SyncDirection.UPLOAD) {
                        // After an upload, downloadQueue takes the uploaded entries, so
                        // isAlreadySynced treats them as done and they are not offered again.
                        downloadQueue.clear();
                        downloadQueue.addAll(uploadQueue);
                        showToast(uiContext.getApplicationContext(), 2131821678, false);
                        if (showErrors) {
                            MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
                        } else {
                            // Without showErrors, only a callback marked ready is told of success.
                            SyncCallback manager = selectionCallback;
                            if (manager != null && manager.ready) {
                                manager.onSuccess(manager.path);
                            }
                        }
                    }
                    return true;
                }

                // A copy starting shows the same spinner toast as MSG_WAIT_WORK for either mode;
                // with no mode set nothing is shown.
                case MSG_FILE_SYNC_COPY_START:
                    if (mode == SyncDirection.DOWNLOAD) {
                        showToast(uiContext.getApplicationContext(), 2131821673, true);
                    } else if (mode == SyncDirection.UPLOAD) {
                        showToast(uiContext.getApplicationContext(), 2131821679, true);
                    }
                    return false;

                case MSG_FILE_SYNC_COPY:
                    return false;

                // A failed copy in download mode still runs mergeSyncedRecords, so rows already in
                // the local stores are applied before the callback hears of failure. Every mode
                // then shows a toast.
                case MSG_FILE_SYNC_COPY_ERROR: {
                    hideProgress(uiContext.getApplicationContext());
                    if (mode == SyncDirection.DOWNLOAD) {
                        markPending();
                        if (CacheManager.lastError == -3) {
                            markPending();
                        }
                        mergeSyncedRecords(uiContext);
                        SyncCallback manager = selectionCallback;
                        if (manager != null) manager.onFailure(manager.path);
                    } else if (mode == SyncDirection.UPLOAD && showErrors) {
                        MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
                    }
                    showToast(uiContext.getApplicationContext(), 2131821675, false);
                    return true;
                }

                // Any other code reaches the controller's message display only while a worker
                // thread exists.
                default:
                    if (worker != null) {
                        MyApp.controller.showMessageNow(uiContext, code);
                    }
                    return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shows nothing while the controller hides sync messages; otherwise the resource message goes
     * out as a system log entry.
     */
    public static void showToast(Context uiContext, int messageResId, boolean showSpinner) {
        if (MyApp.controller.isSyncMsgHidden()) return;
        MessageDispatcher.showResourceMessage(uiContext, LogFilter.SYSTEM, messageResId, showSpinner);
    }

    /**
     * Reuses an existing store but reopens its database on each call; errors are swallowed, so
     * callers check isSyncAvailable afterwards.
     */
    private void initDownloadCache(Context uiContext) {
        try {
            if (downloadCache == null) {
                downloadCache = new FileSyncStore(uiContext, false);
            }
            downloadCache.openDatabase(uiContext);
        } catch (Exception ignored) { }
    }

    /**
     * When sync is not configured, the store is closed instead of opened.
     */
    private void initUploadCache(Context uiContext) {
        try {
            if (!isSyncConfigured()) {
                stopUploadCache();
                return;
            }
            if (uploadCache == null) {
                uploadCache = new FileSyncStore(uiContext, true);
            }
            uploadCache.openDatabase(uiContext);
        } catch (Exception ignored) { }
    }

    /**
     * Starts the download for the selected file. Every early return before the transfer starts
     * reports to the callback in finally: success if the pending flag is set, failure otherwise.
     */
    private void runSync(AppCompatActivity uiContext) {
        // the callback is told the outcome unless the download was started
        boolean notifyCallback = true;
        try {
            if (!MyApp.controller.isReady()) {
                return;
            }
            if (!enabled) {
                return;
            }
            init(uiContext);
            if (!initialized) {
                return;
            }

            clearPending();
            if (isPending()) {
                return;
            }

            // From here the outcome comes through runDownload and the handler, so finally no
            // longer reports it.
            notifyCallback = false;
            setActivity(uiContext);
            // The upload worker is stopped before the download starts, so the two do not run
            // together.
            stopWorker(uiContext);
            ActivityTracker.reset();

            // Only the selected file goes into pendingBatch, so processQueue and
            // mergeSyncedRecords later apply rows for that file alone. A path that cannot be
            // parsed leaves the batch empty.
            if (selectionCallback != null) {
                try {
                    pendingBatch.clear();
                    pendingBatch.add(FileRecord.parse(selectionCallback.path));
                } catch (Exception ignored) {
                }
            }

            runDownload(uiContext);
        } catch (Exception ignored) {
        } finally {
            if (notifyCallback && selectionCallback != null) {
                if (isPending()) {
                    selectionCallback.onSuccess(selectionCallback.path);
                } else {
                    selectionCallback.onFailure(selectionCallback.path);
                }
            }
        }
    }

    /**
     * Deletes the pending list file at the controller's sync path. Errors are ignored, and a null
     * activity does nothing.
     */
    public static void dismissDialog(AppCompatActivity uiContext) {
        if (uiContext == null) return;
        try {
            FileUtils.deleteFile(uiContext, MyApp.controller.getSyncPath());
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears worker, which workerLoop checks before each record, then waits for at most 2000
     * ThreadUtil.pause calls for workerRunning to clear. The thread is not interrupted, and the
     * method returns after the wait even if the loop still runs.
     */
    private void stopWorker(AppCompatActivity uiContext) {
        try {
            if (worker == null) return;
            worker = null;
            for (int i = 0; i < 2000; i++) {
                if (!workerRunning) break;
                ThreadUtil.pause();
            }
        } catch (Exception ignored) {
        }
        worker = null;
    }

    /**
     * Points the current session at the controller's sync folder; only an activity context can do
     * this, and any error is ignored.
     */
    public static void saveSession(Context uiContext) {
        try {
            CacheManager updater = getSessionFor(uiContext);
            if (updater == null) return;
            if (uiContext instanceof AppCompatActivity) updater.setRootPath((AppCompatActivity) uiContext, MyApp.controller.getSyncFolder());
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies rows from the download store through controller.replaceEntry. It returns at once
     * while busy or unconfigured, and busy and isBusy are cleared in finally even after an early
     * return.
     */
    private void processQueue(Context uiContext) {
        if (!MyApp.controller.isReady()) return;
        try {
            if (busy) return;
            if (!isSyncConfigured()) return;
            try {
                busy = true;
                isBusy = true;
                refreshDownloads(uiContext);
                if (!isSyncAvailable()) return;

                // With no rows, nothing is replaced and reloadRequired keeps its previous value,
                // but the sync date is still recorded.
                List<AttributeMap> rows = downloadCache.loadRecent(uiContext);
                if (rows != null) {
                    boolean matched = false;
                    try {
                        // replaceEntry runs inside one cache batch. endBatch sits in the finally,
                        // so the batch ends even if an entry fails.
                        app.viewer.CacheManager.startBatch();
                        // Builds the distinct non-empty keys of the batch records. A missing key
                        // is computed from the resolved first segment and written back into the
                        // record.
                        List<String> seeds = new ArrayList<>();
                        try {
                            for (FileRecord candidate : pendingBatch) {
                                if (candidate != null) {
                                    String k = candidate.getFileKey();
                                    if (k == null || k.isEmpty()) {
                                        candidate.setFileKey(uiContext != null
                                                ? AppUtils.computeCacheKey(uiContext, StorageHelper.resolvePath(uiContext, candidate.getFirstSegment())) : "");
                                    }
                                }
                                if (candidate != null && !candidate.getFileKey().isEmpty() && !seeds.contains(candidate.getFileKey())) {
                                    seeds.add(candidate.getFileKey());
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        // For example, with a selected file whose key is K, a row whose seed is J
                        // is skipped and only rows seeded K reach replaceEntry. Without a
                        // selection every row is applied.
                        for (AttributeMap row : rows) {
                            // with a selected file only its own records are applied
                            if (selectionCallback != null && seeds.indexOf(row.getValue("seed")) < 0) continue;
                            if (MyApp.controller.replaceEntry(uiContext, row.getValue("seed"), row.getValue("data"))) {
                                matched = true;
                            }
                        }
                    } finally {
                        app.viewer.CacheManager.endBatch();
                    }
                    if (matched) MyApp.controller.refreshSyncState(uiContext);
                    // True only when at least one entry was replaced, which tells the viewer to
                    // save its own positions again.
                    reloadRequired = matched;
                }

                // The sync date is recorded as 10,000 ms before now; at a clock of 1,000,000 it
                // stores 990,000.
                MyApp.controller.setSyncDate(System.currentTimeMillis() - 10000L);
                MyApp.controller.resetSyncFlags(uiContext);
            } finally {
                busy = false;
                isBusy = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts or resumes the queue without finishing the activity on failure.
     */
    private void startWorker(AppCompatActivity uiContext) {
        runWorkerFor(uiContext, false);
    }

    /**
     * Saves one record into the download store, first computing and storing its key when it has
     * none. It gives false if the controller is not ready, sync is disabled, the instance is not
     * initialised, the store is unavailable or no key results.
     */
    private boolean syncFileRecord(Context uiContext, FileRecord record, long startTime, boolean immediate) {
        if (!MyApp.controller.isReady()) return false;
        if (!enabled) return false;
        if (record == null) return false;
        if (!initialized) return false;
        try {
            if (!isSyncAvailable()) return false;
            String key = record.getFileKey();
            if (key == null || key.isEmpty()) {
                if (uiContext != null) {
                    key = AppUtils.computeCacheKey(uiContext, StorageHelper.resolvePath(uiContext, record.getFirstSegment()));
                } else {
                    key = "";
                }
                record.setFileKey(key);
            }
            if (key != null && !key.isEmpty()) {
                // storeRecord overwrites an existing entry for the same key.
                return storeRecord(uiContext, record, -1L, true, immediate);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Builds the worker thread when none exists and starts it only while the queue is not already
     * running. pendingBatch takes a snapshot of pendingUploads first. Any failure, like a
     * controller that is not ready, finishes the activity when finishAfter is set.
     */
    private void runWorkerFor(AppCompatActivity uiContext, boolean finishAfter) {
        setActivity(uiContext);
        // The flag stays set for the whole run and also steers handleMessage and workerLoop's
        // cleanup.
        showErrors = finishAfter;
        if (!MyApp.controller.isReady()) {
            if (showErrors) {
                MyApp.controller.finishActivity(uiContext);
            }
            return;
        }
        try {
            // The download store is reopened and purged before a new run, because workerLoop
            // acquires it straight away.
            if (!queueRunning || worker == null) {
                refreshDownloads(uiContext);
            }
            if (worker == null) {
                Runnable task = () -> workerLoop(uiContext);
                queueRunning = false;
                workerRunning = false;
                worker = new Thread(task);
            }
            if (worker != null && !queueRunning) {
                pendingBatch.clear();
                pendingBatch.addAll(pendingUploads);
                queueRunning = true;
                workerRunning = false;
                worker.start();
            }
        } catch (Exception e) {
            if (showErrors) {
                MyApp.controller.finishActivity(uiContext);
            }
        }
    }

    /**
     * A path that FileRecord.parse rejects with an exception gives false.
     */
    private boolean syncPath(Context uiContext, String path, long startTime, boolean immediate) {
        try {
            return syncFileRecord(uiContext, FileRecord.parse(path), startTime, immediate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the remote database into the local download folder. When sync is not configured, it
     * performs the same teardown as shutdown, without saving the session.
     */
    private void runDownload(AppCompatActivity uiContext) {
        // the callback hears of a failure unless the transfer was started
        boolean notifyFailure = true;
        try {
            if (!MyApp.controller.isReady()) return;
            if (!initialized) return;
            if (!isSyncConfigured()) {
                quitHandler();
                initialized = false;
                queueRunning = false;
                worker = null;
                closeStores(uiContext);
                return;
            }

            // The remote path is the host, the folder for server profiles, and the fixed database
            // file name; the local path comes from the store class.
            String remoteDbPath = getRemoteDbPath(uiContext);
            String localDbPath = getDownloadDbPath(uiContext);
            String localFolder = AppUtils.getParentPath(localDbPath);
            mode = SyncDirection.DOWNLOAD;
            RemoteFileCache.setAborted(false);
            RemoteFileCache.requestStop();

            // Without an instance no session exists; the callback then hears of failure through
            // finally.
            CacheManager updater = getSessionFor(uiContext);
            if (updater == null) {
                return;
            }

            try {
                if (updater.getSession() != null) {
                    // Creates the remote parent folder before the transfer; a failure here does
                    // not stop the download.
                    updater.getSession().ensureFolder(uiContext, AppUtils.getParentPath(remoteDbPath));
                }
            } catch (Exception ignored) {
            }

            // From here the outcome comes through handler messages rather than through finally.
            notifyFailure = false;
            sendMessage(MessageCode.MSG_WAIT_WORK.getCode());

            // The previous local copy is removed before the transfer writes a new one into
            // localFolder.
            FileUtils.deleteFile(uiContext, localDbPath);
            updater.startTask(uiContext, handler, new CacheManager.CancelSignal() {
            }, localFolder, remoteDbPath);

        } catch (Exception ignored) {
        } finally {
            if (notifyFailure && selectionCallback != null) {
                selectionCallback.onFailure(selectionCallback.path);
            }
        }
    }

    /**
     * Runs after a download. It merges rows from the upload store into the download store, then
     * calls processQueue. The selected key is filled in first, either from the record in the
     * callback's path or by computing it from the record's first segment.
     */
    private void mergeSyncedRecords(Context uiContext) {
        if (!MyApp.controller.isReady()) return;
        try {
            if (busy) return;
            if (!isSyncConfigured()) return;
            try {
                SyncCallback callback = selectionCallback;
                if (callback != null && callback.key.isEmpty()) {
                    FileRecord current = FileRecord.parse(selectionCallback.path);
                    if (current == null) {
                        return;
                    }
                    selectionCallback.key = current.getFileKey();
                    if (selectionCallback.key.isEmpty()) {
                        selectionCallback.key = AppUtils.computeCacheKey(uiContext, StorageHelper.resolvePath(uiContext, current.getFirstSegment()));
                    }
                }
                busy = true;
                isBusy = true;
                refreshDownloads(uiContext);
                refreshUploads(uiContext);
                // Both stores must be ready, otherwise no rows are merged, but the upload store is
                // still closed and processQueue still runs.
                if (isSyncAvailable() && isUploadReady()) {
                    List<AttributeMap> rows = uploadCache.loadRecent(uiContext);
                    if (rows != null) {
                        String selectedKey = selectionCallback.key;
                        // Without a selected key all rows go to syncAll unchanged; with one, the
                        // rows shrink to at most one.
                        if (selectedKey != null && !selectedKey.isEmpty()) {
                            // keys and records share indexes, so records.get(index) gives the
                            // local record that owns key index.
                            List<String> keys = new ArrayList<>();
                            List<FileRecord> records = new ArrayList<>();
                            try {
                                for (FileRecord candidate : pendingBatch) {
                                    if (candidate != null) {
                                        String k = candidate.getFileKey();
                                        if (k == null || k.isEmpty()) {
                                            candidate.setFileKey(uiContext != null
                                                    ? AppUtils.computeCacheKey(uiContext, StorageHelper.resolvePath(uiContext, candidate.getFirstSegment())) : "");
                                        }
                                    }
                                    if (candidate != null && !candidate.getFileKey().isEmpty() && !keys.contains(candidate.getFileKey())) {
                                        keys.add(candidate.getFileKey());
                                        records.add(candidate);
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            // keep only the newest stored record that belongs to a queued file
                            List<AttributeMap> matches = new ArrayList<>();
                            String seedPrefix = StorageHelper.resolveToken("#SEED");
                            // Scans from the last row back. The first row whose stored key is
                            // queued and whose first segment starts with the #SEED token wins, and
                            // the loop stops there.
                            for (int i = rows.size() - 1; i >= 0; i--) {
                                try {
                                    AttributeMap row = rows.get(i);
                                    FileRecord stored = FileRecord.parse(row.getValue("data"));
                                    if (stored != null) {
                                        String storedPath = stored.getFirstSegment();
                                        int index = keys.indexOf(stored.getFileKey());
                                        if (index >= 0 && storedPath.startsWith(seedPrefix)) {
                                            FileRecord local = records.get(index);
                                            if (local != null) {
                                                // The seed token is replaced with the queued
                                                // record's local path, and the callback's path
                                                // becomes the merged record, so the viewer opens at
                                                // the stored position.
                                                stored.setSegment(0, local.getFirstSegment());
                                                selectionCallback.path = stored.toString();
                                                matches.add(row);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            rows.clear();
                            rows.addAll(matches);
                        }
                        // When syncAll reports a change, rows older than the store's maxDate minus
                        // 300,000 ms (five minutes) are purged before the flush; with maxDate
                        // 10,000,000 the cutoff is 9,700,000.
                        if (downloadCache.syncAll(uiContext, rows, selectionCallback.record)) {
                            FileSyncStore store = downloadCache;
                            store.purgeOld(uiContext, store.maxDate - 300000L);
                            downloadCache.flush();
                        }
                    }
                }
                // The upload store is closed and busy cleared before processQueue, which returns
                // immediately while busy is set.
                uploadCache.closeAll();
                uploadCache = null;
                busy = false;
                isBusy = false;
                processQueue(uiContext);
            } catch (Exception ignored) {
            } finally {
                busy = false;
                isBusy = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null before init and after clearCache.
     */
    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * Queues changed files for upload and starts the worker. An entry is dropped when resolvePath
     * turns it into an empty string or isUploadable rejects it. requirePending makes the pending
     * flag necessary, and finishOnFail closes the activity when nothing is sent. A non-null
     * performerCallback replaces the selection callback; if it is ready and has no path, it takes
     * the previous callback's path.
     */
    public static void enqueueUpload(AppCompatActivity uiContext, List<String> changedFiles, boolean finishOnFail,
                                     boolean requirePending, boolean force, SyncCallback performerCallback) {
        boolean proceed = false;
        boolean failed = false;
        try {
            uploadQueue.clear();
            for (String path : changedFiles) {
                String resolved = resolvePath(uiContext, path);
                if (resolved != null && !resolved.isEmpty()) {
                    uploadQueue.add(path);
                }
            }

            // Entries that normalize to "" (no key) are left out; the others are queued with their
            // local path, which isUploadable checks. Nothing
            // is queued unless at least one entry remains, uploads are enabled and the controller
            // is ready.
            if (!uploadQueue.isEmpty() && uploadEnabled && MyApp.controller.isReady()) {
                // When sync is unconfigured, the instance is torn down and nothing is queued.
                if (!isSyncConfigured()) {
                    clearCache(uiContext);
                } else if (!requirePending || isPending()) {
                    if (instance == null) {
                        init(uiContext);
                    }
                    SyncManager manager = instance;
                    if (manager != null) {
                        manager.mode = SyncDirection.UPLOAD;
                        // A failed network check leaves proceed false; no callback hears of it,
                        // because null is passed.
                        if (checkNetwork(uiContext, null)) {
                            if (performerCallback != null) {
                                String path = "";
                                SyncManager current = instance;
                                SyncCallback previous = current.selectionCallback;
                                if (previous != null) path = previous.path;
                                current.selectionCallback = performerCallback;

                                if (performerCallback.ready && performerCallback.path.isEmpty()) {
                                    instance.selectionCallback.path = path;
                                }
                            } else {
                                // Without a caller callback a plain one is installed, which sets
                                // nextSyncTime as it is built.
                                instance.selectionCallback = new SyncCallback();
                            }

                            instance.selectionCallback.force = force;
                            for (int i = uploadQueue.size() - 1; i >= 0; i--) {
                                String filename = uploadQueue.get(i);
                                if (!isUploadable(uiContext, filename)) {
                                    uploadQueue.remove(i);
                                }
                            }
                            proceed = !uploadQueue.isEmpty();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // the upload is still started after an error while preparing the queue
            failed = true;
        } catch (Throwable t) {
            // Errors that are not Exceptions finish the activity when finishOnFail is set and are
            // rethrown; an exception while finishing ends the method quietly.
            if (finishOnFail) {
                try {
                    MyApp.controller.finishActivity(uiContext);
                } catch (Exception e) {
                    return;
                }
            }
            throw t;
        }

        try {
            // For example, with finishOnFail true and every entry rejected by isUploadable, the
            // activity is finished and the method returns.
            if ((failed || !proceed) && finishOnFail) {
                MyApp.controller.finishActivity(uiContext);
            }
        } catch (Exception e) {
            return;
        }
        if (!failed && !proceed) {
            return;
        }

        try {
            // the stores are open before the paths are added (a send closed them)
            SyncManager manager = instance;
            if (manager.downloadCache == null || !manager.isSyncAvailable()) {
                instance.initDownloadCache(uiContext);
            }
            // Adds every queued path to pendingUploads without starting the worker.
            instance.addPaths(uiContext, uploadQueue);

            // The controller's dictionary name is parsed as one more record. It is stored at once
            // and queued as well, so it goes up with the files.
            String rootPath = MyApp.controller.getDictionaryName(uiContext);

            instance.syncPath(uiContext, rootPath, -1L, true);
            instance.addPath(uiContext, rootPath, false);
            // Holds the next sync 60,000 ms off while this upload runs.
            nextSyncTime = System.currentTimeMillis() + 60000L;

            instance.mode = SyncDirection.UPLOAD;
            instance.runWorkerFor(uiContext, finishOnFail);
        } catch (Exception ignored) {
        }
    }

    public static void markIdle(boolean ready) {
    }

    /**
     * Starts the interval that checkSyncExpired measures, and touches the controller's
     * last-activity time.
     */
    public static void markSyncTime() {
        settings.lastSyncTime = System.currentTimeMillis();
        MyApp.controller.touchLastActivity();
    }

    /**
     * Returns null before init. A profile using FTP or SFTP gets the FTP session; any other
     * profile, or no profile, gets the cloud session. Each session is created once and keeps the
     * first profile applied to it.
     */
    public static CacheManager getSessionFor(Context uiContext) {
        if (instance == null) {
            return null;
        }
        AppController app = MyApp.controller;
        ConnectionProfile profile = app.getConnectionProfile(uiContext, app.getSyncHost());
        Protocol protocol = Protocol.NONE;
        if (profile != null) {
            Protocol type = profile.getProtocol();
            if (type == Protocol.FTP || type == Protocol.SFTP) {
                SyncManager manager = instance;
                if (manager.ftpSession == null) {
                    manager.ftpSession = FileBrowser.getFtpInstance();
                }
                return withProfile(instance.ftpSession, profile);
            }
        }
        SyncManager manager = instance;
        if (manager.otherSession == null) {
            manager.otherSession = FileBrowser.getCloudInstance();
        }
        // Records whether the cloud session had no remote folder before the profile was applied.
        boolean fresh = instance.otherSession.getRemoteFile() == null;
        CacheManager cloud = withProfile(instance.otherSession, profile);
        // a cloud folder made for the sync signs in (silently once its account has signed in)
        if (fresh && cloud.getRemoteFile() != null && uiContext instanceof AppCompatActivity) {
            cloud.connectSession((AppCompatActivity) uiContext);
        }
        return cloud;
    }

    /** The sync's session works in the remote folder of the profile Sync.Host names; its backend is made once. */
    private static CacheManager withProfile(CacheManager session, ConnectionProfile profile) {
        // A null session or profile, or a session that already has a remote folder, is returned
        // unchanged.
        if (session != null && profile != null && session.getRemoteFile() == null) session.applyProfile(null, profile);
        return session;
    }

    /**
     * Sends the local upload database to the remote folder. If the readiness checks throw, the
     * upload is still attempted; if they merely fail, the method returns after finishing the
     * activity when showErrors is set.
     */
    private void runUpload(AppCompatActivity uiContext) {
        if (!MyApp.controller.isReady()) {
            return;
        }
        boolean finishAfter = showErrors;
        boolean ready = false;
        boolean failed = false;
        try {
            ready = initialized && uiContext != null && app.viewer.CacheManager.getManager().isConfigReady() && isSyncConfigured();
        } catch (Exception e) {
            failed = true;
        }
        if (!ready) {
            if (finishAfter) {
                MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
            }
            // after an error in the checks the upload is still attempted
            if (!failed) {
                return;
            }
        }
        try {
            final String localDbPath = getUploadDbPath(uiContext);
            String remoteFolder = AppUtils.getParentPath(getRemoteDbPath(uiContext));
            // The stores are closed before the transfer reads the database file.
            closeStores(uiContext);
            mode = SyncDirection.UPLOAD;
            RemoteFileCache.setAborted(false);
            RemoteFileCache.requestStop();
            // A missing or empty database file means nothing to send: the pending list file is
            // deleted and the activity finished when showErrors is set.
            if (FileUtils.getFileSize(uiContext, localDbPath) <= 0L) {
                dismissDialog(uiContext);
                if (showErrors) {
                    MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
                }
                return;
            }
            sendMessage(MessageCode.MSG_WAIT_WORK.getCode());
            CacheManager updater = getSessionFor(uiContext);
            if (updater != null) {
                // The transfer reports through the handler, and this signal also tells the
                // selection callback the outcome with the local database path.
                updater.startTask(uiContext, handler, new CacheManager.CancelSignal() {
                    @Override
                    public void onFailed(AppCompatActivity activity, int code) {
                        super.onFailed(activity, code);
                        if (SyncManager.this.selectionCallback != null) {
                            SyncManager.this.selectionCallback.onFailure(localDbPath);
                        }
                    }

                    @Override
                    public void onFinished(AppCompatActivity activity) {
                        super.onFinished(activity);
                        if (SyncManager.this.selectionCallback != null) {
                            SyncManager.this.selectionCallback.onSuccess(localDbPath);
                        }
                    }
                }, remoteFolder, localDbPath);
            }
        } catch (Exception e) {
            if (showErrors) {
                MyApp.controller.finishActivity(getActivity() != null ? getActivity() : uiContext);
            }
        }
    }

    /**
     * Adds path to the recent list, returns all recent records as strings in insertion order, and
     * empties the list. With sync disabled, it clears the list and returns an empty one.
     */
    public static List<String> collectRecent(Context uiContext, String path) {
        List<String> list = new ArrayList<>();
        if (!MyApp.controller.isSyncEnabled()) {
            clearRecent();
            return list;
        }
        try {
            addRecent(uiContext, path);
            for (FileRecord record : recentItems) {
                list.add(record.toString());
            }
            recentItems.clear();
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Only server profiles use the configured sync folder; cloud profiles get an empty string, so
     * the database sits directly under the host root.
     */
    public static String getRemoteSubFolder(Context uiContext) {
        if (isServerConnection(uiContext)) {
            return MyApp.controller.getSyncFolder();
        }
        return "";
    }

    /**
     * Rewrites the record's first segment to the resolved #SEED token and returns the record as a
     * string. The record argument is changed in place. A key is computed only to test that one can
     * exist; it is not stored. An empty string means no key or an error.
     */
    public static String normalizeRecord(Context uiContext, FileRecord record) {
        if (record == null) {
            return "";
        }
        try {
            String path = StorageHelper.resolvePath(uiContext, record.getFirstSegment());
            String key = record.getFileKey();
            if (key == null || key.isEmpty()) {
                key = AppUtils.computeCacheKey(uiContext, path);
            }
            if (key != null && !key.isEmpty()) {
                record.setSegment(0, StorageHelper.resolveToken("#SEED"));
                return record.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * A string that does not parse comes back unchanged, while a parsable one can come back empty
     * from normalizeRecord; enqueueUpload drops entries in that second case.
     */
    public static String resolvePath(Context uiContext, String path) {
        try {
            FileRecord record = FileRecord.parse(path);
            if (record == null) {
                return path;
            }
            return normalizeRecord(uiContext, record);
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Finds a recent item by first segment, ignoring case, so "/a/B.pdf" matches "/A/b.pdf"; -1
     * when none matches.
     */
    public static int indexOfRecent(FileRecord record) {
        if (recentItems.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < recentItems.size(); i++) {
            FileRecord item = recentItems.get(i);
            if (record.getFirstSegment().equalsIgnoreCase(item.getFirstSegment())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the instance once. A missing instance forces a rebuild, and an unconfigured sync
     * tears any instance down. Otherwise the pending flag is cleared, the download store opened
     * and purged, and the handler made, before initialized is set. Any exception leaves
     * initialized false.
     */
    public static void init(AppCompatActivity uiContext) {
        try {
            if (!MyApp.controller.isReady()) {
                return;
            }
            if (!enabled) {
                return;
            }
            if (instance == null) {
                initialized = false;
            }
            if (initialized) {
                return;
            }
            if (!isSyncConfigured()) {
                clearCache(uiContext);
                return;
            }
            clearPending();
            if (instance == null) {
                instance = new SyncManager();
            }
            instance.refreshDownloads(uiContext);
            instance.createHandler(uiContext);
            initialized = true;
        } catch (Exception e) {
            initialized = false;
        }
    }

    public static void loadSettings() {
        MyApp.controller.getSyncHost();
        MyApp.controller.getSyncFolder();
        MyApp.controller.getSyncUser();
        MyApp.controller.isSyncEnabled();
        MyApp.controller.isSyncMsgHidden();
        MyApp.controller.getSyncPort();
        MyApp.controller.getSyncPassword();
        MyApp.controller.getSyncType();
        MyApp.controller.getSyncHost();
        MyApp.controller.getSyncCacheMode();
    }

    /**
     * Opens the download store and purges entries older than 604,800,000 ms, that is 7 × 24 ×
     * 3,600,000 or seven days.
     */
    private void refreshDownloads(Context uiContext) {
        try {
            initDownloadCache(uiContext);
            downloadCache.purgeOld(uiContext, System.currentTimeMillis() - 604800000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same seven-day purge for the upload store, which is closed instead when sync is not
     * configured.
     */
    private void refreshUploads(Context uiContext) {
        try {
            if (!isSyncConfigured()) {
                stopUploadCache();
                return;
            }
            initUploadCache(uiContext);
            uploadCache.purgeOld(uiContext, System.currentTimeMillis() - 604800000L);
        } catch (Exception ignored) {
        }
    }

    private void createHandler(AppCompatActivity uiContext) {
        if (handler != null) {
            return;
        }
        // The handler runs on the main looper, so message handling, toasts and dialogs happen on
        // the UI thread even when the worker or a transfer posts the message. It is created only
        // once, and messages go to the activity most recently set through setActivity.
        setActivity(uiContext);
        handler = new Handler(Looper.getMainLooper(), message -> handleMainMessage(activity, message));
    }

    public static void clearPending() {
        pendingFlag = false;
    }

    /**
     * True only when sync is enabled here and in the controller, the controller is ready and the
     * sync host is non-empty; any exception gives false.
     */
    public static boolean isSyncConfigured() {
        if (!enabled) {
            return false;
        }
        try {
            if (!MyApp.controller.isReady()) {
                return false;
            }
            if (!MyApp.controller.isSyncEnabled()) {
                return false;
            }
            return !AppUtils.safeString(MyApp.controller.getSyncHost()).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same settings checks as isSyncConfigured, apart from controller readiness, plus a non-null
     * store that reports itself available.
     */
    public static boolean isStoreReady(FileSyncStore store) {
        if (!enabled) {
            return false;
        }
        try {
            if (!MyApp.controller.isSyncEnabled()) {
                return false;
            }
            if (AppUtils.safeString(MyApp.controller.getSyncHost()).isEmpty()) {
                return false;
            }
            if (store == null) {
                return false;
            }
            return store.isAvailable(true);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPending() {
        return pendingFlag;
    }

    /**
     * Checks controller readiness, the controller's sync setting and a non-empty host, without
     * reading the local enabled field; exceptions are not caught here.
     */
    public static boolean hasSyncRoot(boolean flag) {
        if (!MyApp.controller.isReady()) {
            return false;
        }
        if (!MyApp.controller.isSyncEnabled()) {
            return false;
        }
        String root = MyApp.controller.getSyncHost();
        return root != null && !root.isEmpty();
    }

    /**
     * Fills the callback for the file to open. In MANUAL_ALL save mode without force, the file
     * opens at once. When the path has the same first segment as the last opened file, that file's
     * record and key go onto the callback. Then askPendingUpload runs with a wrapper: its failure,
     * or a declined or dismissed dialog, starts the download through runSync, and its success
     * passes straight to the caller's callback.
     */
    private void prepareOpen(AppCompatActivity uiContext, boolean force, String path, SyncCallback callback) {
        if (callback != null) {
            callback.path = path;
            callback.record = null;
            callback.force = force;
            callback.ready = true;
            if (!force && MyApp.controller.getSyncType() == SaveMode.MANUAL_ALL) {
                dismissDialog(uiContext);
                selectionCallback = callback;
                callback.onSuccess(path);
                return;
            }
            FileRecord current = FileRecord.parse(StorageHelper.normalizePath(uiContext, MyApp.controller.getLastFilePath(uiContext, true)));
            if (current != null) {
                path = StorageHelper.normalizePath(uiContext, path);
                FileRecord target = FileRecord.parse(path);
                if (target != null && target.getFirstSegment().equalsIgnoreCase(current.getFirstSegment())) {
                    callback.record = current;
                    if (callback.key.isEmpty()) {
                        callback.key = current.getFileKey();
                    }
                }
            }
        }
        // askPendingUpload sets the wrapper's path when path is non-empty, and that path is what
        // onFailure's download then uses.
        askPendingUpload(uiContext, force, path, new SyncCallback() {
            @Override
            public void onFailure(String failedPath) {
                try {
                    SyncManager.this.selectionCallback = callback;
                    SyncManager.init(uiContext);
                    SyncManager.this.runSync(uiContext);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInit() {
                // Runs from the SyncCallback constructor and copies ready from the caller's
                // callback, which was set to true above.
                if (callback != null) {
                    ready = callback.ready;
                }
            }

            @Override
            public void onSuccess(String donePath) {
                try {
                    super.onSuccess(donePath);
                    if (callback != null) {
                        callback.onSuccess(donePath);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * True when the profile named by the sync host uses a server protocol; a missing profile gives
     * false.
     */
    public static boolean isServerConnection(Context uiContext) {
        AppController app = MyApp.controller;
        return isServerProfile(app.getConnectionProfile(uiContext, app.getSyncHost()));
    }

    /**
     * Saves one entry into the download store. It gives false when the store is not available or
     * saveEntry throws.
     */
    private boolean saveRecord(Context uiContext, String key, String name, String data, long time, boolean overwrite, boolean immediate) {
        boolean available = isSyncAvailable();
        boolean saved = false;
        if (!available) {
            return false;
        }
        try {
            saved = downloadCache.saveEntry(uiContext, key, name, data, time, overwrite, true, immediate);
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Everything except the three cloud drives counts as a server, null included; isNonCloud
     * differs only in rejecting null.
     */
    public static boolean isServerProtocol(Protocol protocol) {
        return protocol != Protocol.DROPBOX && protocol != Protocol.ONEDRIVE && protocol != Protocol.GDRIVE;
    }

    /** A server protocol (FTP, SFTP, SMB, WebDAV ...), not a cloud drive. */
    public static boolean isNonCloud(Protocol protocol) {
        return protocol != null && protocol != Protocol.DROPBOX && protocol != Protocol.ONEDRIVE && protocol != Protocol.GDRIVE;
    }

    /**
     * A null profile is not a server, but a profile with a null protocol is.
     */
    public static boolean isServerProfile(ConnectionProfile profile) {
        boolean server = false;
        if (profile == null) {
            return false;
        }
        try {
            Protocol protocol = profile.getProtocol();
            if (protocol != Protocol.DROPBOX && protocol != Protocol.ONEDRIVE && protocol != Protocol.GDRIVE) {
                server = true;
            }
        } catch (Exception ignored) {
        }
        return server;
    }

    /**
     * Accepts a path only if it resolves to a parsable record of a supported file type. An image
     * counts only when its path starts with the internal storage root, so a supported image on
     * removable storage is refused. Null, empty or unparsable paths give false.
     */
    public static boolean isUploadable(AppCompatActivity uiContext, String path) {
        boolean uploadable = false;
        if (path != null && !path.isEmpty()) {
            try {
                FileRecord record = FileRecord.parse(StorageHelper.resolvePath(uiContext, path));
                if (record == null) {
                    return false;
                }
                String localRoot = StorageHelper.getInternalRootPath(uiContext);
                String filePath = record.getFirstSegment();
                // Files of a type the viewers do not open are never uploaded.
                if (!FileType.isSupported(filePath)) {
                    return false;
                }
                // images outside the local storage are not uploaded
                if (FileType.fromPath(filePath) == FileType.IMAGE && !filePath.startsWith(localRoot)) {
                    return uploadable;
                }
                uploadable = true;
            } catch (Exception ignored) {
            }
        }
        return uploadable;
    }

    /**
     * Stores a record only while the instance exists, is initialised and the pending flag is set;
     * otherwise, or on an exception, it gives false.
     */
    public static boolean syncRecord(Context uiContext, FileRecord record, long time, boolean immediate) {
        if (record == null) {
            return false;
        }
        try {
            if (!MyApp.controller.isReady()) {
                return false;
            }
            if (!initialized) {
                return false;
            }
            if (!isPending()) {
                return false;
            }
            if (getInstance() == null) {
                return false;
            }
            return getInstance().syncFileRecord(uiContext, record, -1L, immediate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs for the dialog's positive button. It sets confirmed so the dismiss listener stays
     * quiet, writes any missing file keys back into the files list, sets the pending flag and
     * queues the files without requiring the pending flag again.
     */
    private static void onUploadConfirmed(List<String> files, AppCompatActivity uiContext, boolean force,
                                          SyncCallback callback, DialogInterface dialog, int which) {
        confirmed = true;
        for (int i = 0; i < files.size(); i++) {
            FileRecord record = FileRecord.parse(files.get(i));
            if (record != null) {
                String key = record.getFileKey();
                if (key == null || key.isEmpty()) {
                    record.setFileKey(AppUtils.computeCacheKey(uiContext, StorageHelper.resolvePath(uiContext, record.getFirstSegment())));
                    files.set(i, record.toString());
                }
            }
        }
        markPending();
        enqueueUpload(uiContext, files, false, false, force, callback);
    }

    public static void addToRecent(Context uiContext, String path) {
        addRecent(uiContext, path);
    }

    /**
     * Records path as the newest recent item: an existing entry with the same first segment is
     * removed, then the record is appended. Adding A, B, then A again gives [B, A]. With sync
     * disabled the list is cleared instead.
     */
    public static void addRecent(Context uiContext, String path) {
        try {
            if (!MyApp.controller.isSyncEnabled()) {
                clearRecent();
                return;
            }
            if (path != null && !path.isEmpty()) {
                FileRecord record = FileRecord.parse(StorageHelper.resolvePath(uiContext, path));
                if (record == null) {
                    return;
                }
                int index = indexOfRecent(record);
                if (index >= 0) {
                    recentItems.remove(index);
                }
                recentItems.add(record);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the pending list file. The dismiss listener then reports failure because confirmed
     * is still false, which in prepareOpen starts the download.
     */
    private static void onUploadDeclined(AppCompatActivity uiContext, DialogInterface dialog, int which) {
        dismissDialog(uiContext);
    }

    public static boolean uploadFiles(AppCompatActivity uiContext, List<String> files, boolean force) {
        return uploadFilesWithCallback(uiContext, files, force, null);
    }

    /**
     * Runs on every dismissal, after either button too; it reports failure only when the upload
     * was not confirmed.
     */
    private static void onUploadDialogDismissed(SyncCallback callback, DialogInterface dialog) {
        if (!confirmed && callback != null) {
            callback.onFailure("");
        }
    }

    /** The names the viewers call the sync steps by: a file opened (or synced again) with the sync's download first. */
    public static boolean startSyncTask(AppCompatActivity uiContext, boolean force, String path, SyncCallback callback) {
        // Always returns true; the outcome reaches the callback.
        openWithSync(uiContext, force, path, callback);
        return true;
    }

    public static boolean hasBaseFolder(boolean flag) {
        return hasSyncRoot(flag);
    }

    /**
     * This and shouldSync both report the pending flag that markPending sets and clearPending
     * resets.
     */
    public static boolean hasPendingUpload() {
        return isPending();
    }

    public static boolean shouldSync() {
        return isPending();
    }

    public static String resolveLocal(Context uiContext, String path) {
        return resolvePath(uiContext, path);
    }

    /**
     * Only runs init; nothing is shown and nothing is returned.
     */
    public static void canShowDialog(AppCompatActivity uiContext) {
        init(uiContext);
    }

    public static boolean onActivityResult(AppCompatActivity uiContext, int requestCode, int resultCode, Intent data) {
        return handleActivityResult(uiContext, requestCode, resultCode, data);
    }

    public static boolean onActivityResume(AppCompatActivity uiContext) {
        return resumeSession(uiContext);
    }

    public static boolean upload(AppCompatActivity uiContext, List<String> files, boolean force) {
        return uploadFiles(uiContext, files, force);
    }

    /** Queues the files for upload without asking and without closing the screen on failure. */
    public static void enqueueQuiet(AppCompatActivity uiContext, List<String> files, boolean force) {
        enqueueUpload(uiContext, files, false, false, force, null);
    }

    /**
     * Offers to upload the pending list before a file opens. A null or finishing activity gives
     * false with no callback. A failed network check, or an empty or fully synced list, reports
     * failure to the callback; a fully synced list also deletes the file. True only when the
     * dialog was shown.
     */
    public static boolean askPendingUpload(AppCompatActivity uiContext, boolean force, String path, SyncCallback callback) {
        confirmed = false;
        if (uiContext == null) {
            return false;
        }
        try {
            if (uiContext.isFinishing()) {
                return false;
            }
            if (!path.isEmpty()) {
                callback.path = path;
            }
            if (!checkNetwork(uiContext, callback)) {
                return false;
            }
            List<String> pending = loadPendingList(uiContext);
            if (pending != null && !pending.isEmpty()) {
                List<String> files = new ArrayList<>();
                for (String entry : pending) {
                    // Entries isAlreadySynced finds in downloadQueue are not offered again.
                    if (!entry.isEmpty() && !isAlreadySynced(uiContext, entry)) {
                        files.add(entry);
                    }
                }
                if (files.isEmpty()) {
                    dismissDialog(uiContext);
                    if (callback != null) {
                        callback.onFailure("");
                    }
                    return false;
                }
                String message = MyApp.controller.getStringRes(uiContext, 2131822305);
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(uiContext);
                builder.setTitle(MyApp.controller.getStringRes(uiContext, 2131822419)).setMessage(message)
                        .setPositiveButton(MyApp.controller.getStringRes(uiContext, 2131820720),
                                (dialog, which) -> onUploadConfirmed(files, uiContext, force, callback, dialog, which))
                        .setNegativeButton(MyApp.controller.getStringRes(uiContext, 2131820715),
                                (dialog, which) -> onUploadDeclined(uiContext, dialog, which));
                builder.setOnDismissListener(dialog -> onUploadDialogDismissed(callback, dialog));
                ThemeUtils.showDialog(uiContext, builder);
                return true;
            }
            if (callback != null) {
                callback.onFailure("");
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Worker body. It holds the download store acquired while it stores queued records one by one,
     * and uploads only after the queue drains. The workerRunning check makes a second entry return
     * at once. When the queue is empty or the run was started with finishAfter, finally stops the
     * queue, interrupts and drops the thread, and closes the stores.
     */
    private void workerLoop(AppCompatActivity uiContext) {
        if (workerRunning) {
            return;
        }
        boolean finishAfter = showErrors;
        try {
            workerRunning = true;
            if (!queueRunning) {
                return;
            }
            long startTime = System.currentTimeMillis();
            boolean upload = false;
            try {
                // acquire and release are paired through the finally below, even when a record
                // throws.
                downloadCache.acquire();
                while (true) {
                    // upload is set only when the queue runs empty. A loop stopped through worker
                    // or queueRunning breaks without setting it, so a stopped run sends
                    // nothing.
                    if (getQueueSize() <= 0) {
                        upload = true;
                        break;
                    }
                    try {
                        if (worker == null || !queueRunning) {
                            break;
                        }
                        FileRecord record = pollQueue();
                        if (record == null) {
                            upload = true;
                            break;
                        }
                        // The loop swallows a record that fails, so one bad record does not stop
                        // the queue.
                        syncFileRecord(uiContext, record, startTime, false);
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                downloadCache.release();
            }
            if (upload) {
                runUpload(uiContext);
            }
        } catch (Exception ignored) {
        } finally {
            workerRunning = false;
            // For example, a run stopped by stopWorker with 3 records left and finishAfter false
            // keeps queueRunning and the stores. Here stopWorker has already nulled worker.
            if (getQueueSize() == 0 || finishAfter) {
                queueRunning = false;
                Thread thread = worker;
                if (thread != null) {
                    try {
                        worker = null;
                        thread.interrupt();
                    } catch (Exception ignored) {
                    }
                }
                closeStores(uiContext);
                if (finishAfter) {
                    // Sets showErrors to true again when the run began with it set, in case
                    // runWorkerFor changed it meanwhile.
                    showErrors = finishAfter;
                }
            }
        }
    }

    /**
     * Same as uploadFilesNow, with finishOnFail false.
     */
    public static boolean uploadFilesWithCallback(AppCompatActivity uiContext, List<String> files, boolean force, SyncCallback callback) {
        return uploadFilesNow(uiContext, files, force, false, callback);
    }

    /**
     * Handles a copy of the message; any exception, copying included, gives false to the handler.
     */
    private boolean handleMainMessage(AppCompatActivity uiContext, Message message) {
        try {
            Message copy = new Message();
            copy.copyFrom(message);
            return handleMessage(uiContext, copy);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps the non-empty entries not yet synced, writes them to the pending list file, sets the
     * pending flag and queues them. True means they were handed to enqueueUpload, not that the
     * upload worked. A null or finishing activity, an empty list or nothing changed gives false.
     */
    public static boolean uploadFilesNow(AppCompatActivity uiContext, List<String> files, boolean force,
                                         boolean finishOnFail, SyncCallback callback) {
        if (uiContext == null) {
            return false;
        }
        if (files != null && !files.isEmpty()) {
            try {
                if (uiContext.isFinishing()) {
                    return false;
                }
                List<String> changed = new ArrayList<>();
                for (String entry : files) {
                    if (!entry.isEmpty() && !isAlreadySynced(uiContext, entry)) {
                        changed.add(entry);
                    }
                }
                if (changed.isEmpty()) {
                    return false;
                }
                confirmUpload(uiContext, changed);
                markPending();
                enqueueUpload(uiContext, changed, finishOnFail, false, force, callback);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the pending list file as UTF-8 lines and deletes it first when it is older than
     * 1,800,000 ms (thirty minutes). Null means no list: the activity is null or finishing, sync
     * is disabled, or nothing usable remains. In the last two cases the file is deleted.
     */
    public static List<String> loadPendingList(AppCompatActivity uiContext) {
        if (uiContext == null) {
            return null;
        }
        try {
            if (uiContext.isFinishing()) {
                return null;
            }
            if (!MyApp.controller.isSyncEnabled()) {
                dismissDialog(uiContext);
                return null;
            }
            String filePath = MyApp.controller.getSyncPath();
            java.io.File pendingList = new java.io.File(filePath);
            if (pendingList.exists() && System.currentTimeMillis() - pendingList.lastModified() > 1800000L) FileUtils.deleteFile(uiContext, filePath);
            List<String> list = FileUtils.readLinesWithEncoding(uiContext, filePath, TextEncoding.ttUTF8);
            if (list != null) {
                // The check runs against downloadQueue extended by the list's own lines, so a
                // parsable line finds its own copy there; the saved contents are restored
                // afterwards.
                List<String> saved = new ArrayList<>(downloadQueue);
                downloadQueue.addAll(list);
                for (int i = list.size() - 1; i >= 0; i--) {
                    String entry = list.get(i);
                    if (FileRecord.parse(entry) == null) {
                        list.remove(i);
                    } else if (!entry.isEmpty() && !isAlreadySynced(uiContext, entry)) {
                        list.remove(i);
                    }
                }
                downloadQueue.clear();
                downloadQueue.addAll(saved);
                saved.clear();
            }
            if (list != null && !list.isEmpty()) {
                return list;
            }
            dismissDialog(uiContext);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Stores the record when syncRecord's conditions hold, then returns it normalised with the
     * seed token; an empty or unparsable path gives an empty string.
     */
    public static String syncAndNormalize(Context uiContext, String path) {
        if (path != null && !path.isEmpty()) {
            try {
                FileRecord record = FileRecord.parse(path);
                if (record != null) {
                    syncRecord(uiContext, record, -1L, true);
                    return normalizeRecord(uiContext, record);
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    public static void markBusy(boolean ready) {
    }

    /**
     * True once syncInterval has passed since lastSyncTime, and lastSyncTime is then reset. With
     * an interval of 3,600,000, a last sync at 1,000,000 and a clock of 4,700,000, the elapsed
     * 3,700,000 is enough, so it returns true and later calls give false until markSyncTime. A
     * zero interval or last time gives false.
     */
    public static boolean checkSyncExpired() {
        SyncSettings current = settings;
        if (current.syncInterval <= 0L) {
            return false;
        }
        if (current.lastSyncTime <= 0L) {
            return false;
        }
        if (System.currentTimeMillis() - current.lastSyncTime >= current.syncInterval) {
            clearSyncTimes();
            return true;
        }
        return false;
    }

    /**
     * Fails when no network exists, or when the controller requires Wi-Fi and Wi-Fi is not
     * connected; in both cases the callback gets onFailure with an empty path.
     */
    public static boolean checkNetwork(Context uiContext, SyncCallback callback) {
        if (!AppUtils.isNetworkAvailable(uiContext)) {
            if (callback != null) {
                callback.onFailure("");
            }
            return false;
        }
        if (MyApp.controller.isSyncWifi() && !AppUtils.isWifiConnected(uiContext)) {
            if (callback != null) {
                callback.onFailure("");
            }
            return false;
        }
        return true;
    }

    /**
     * Passes an activity result to the sync session only when the instance exists, a session is
     * found and sync is configured; otherwise, or on an exception, it gives false.
     */
    public static boolean handleActivityResult(AppCompatActivity uiContext, int requestCode, int resultCode, Intent data) {
        if (getInstance() == null) {
            return false;
        }
        CacheManager updater = getSessionFor(uiContext);
        if (updater == null) {
            return false;
        }
        if (!isSyncConfigured()) {
            return false;
        }
        try {
            return updater.onActivityResult(uiContext, requestCode, resultCode, data);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares path against downloadQueue with the key, pages, modification time and size replaced
     * by the same placeholder values, so only the identifying parts must match. Two records of one
     * file at pages 5 and 9 count as the same entry. An empty queue or an unparsable path gives
     * false.
     */
    public static boolean isAlreadySynced(Context uiContext, String path) {
        boolean found = false;
        if (path != null && !path.isEmpty()) {
            if (downloadQueue.isEmpty()) {
                return false;
            }
            try {
                // fixed placeholder values so that only the identifying parts are compared
                List<String> normalized = new ArrayList<>();
                for (String entry : downloadQueue) {
                    FileRecord record = FileRecord.parse(entry);
                    if (record == null) {
                        continue;
                    }
                    record.setFileKey("ezview");
                    record.setMinPage(1111);
                    record.setCurrentPage(2222);
                    record.setModifiedAt(3333L);
                    record.setFileSize(4444L);
                    normalized.add(record.toString());
                }
                if (normalized.isEmpty()) {
                    return false;
                }
                FileRecord record = FileRecord.parse(path);
                if (record == null) {
                    return false;
                }
                record.setFileKey("ezview");
                record.setMinPage(1111);
                record.setCurrentPage(2222);
                record.setModifiedAt(3333L);
                record.setFileSize(4444L);
                if (normalized.contains(record.toString())) {
                    found = true;
                }
            } catch (Exception ignored) {
            }
        }
        return found;
    }

    /**
     * Passes an activity resume to the sync session under the same three conditions as
     * handleActivityResult.
     */
    public static boolean resumeSession(AppCompatActivity uiContext) {
        if (getInstance() == null) {
            return false;
        }
        CacheManager updater = getSessionFor(uiContext);
        if (updater == null) {
            return false;
        }
        if (!isSyncConfigured()) {
            return false;
        }
        try {
            return updater.onResume(uiContext);
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearRecent() {
        recentItems.clear();
    }

    /**
     * Entry point for opening a file. A null callback does nothing. When skipPrompt is set or the
     * file is not uploadable, the file opens at once. A record whose min page is -6 also opens at
     * once. Otherwise init runs if needed and prepareOpen takes over; no instance after init, or
     * an exception, reports failure with the path.
     */
    public static void openWithSync(AppCompatActivity uiContext, boolean force, String path, SyncCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            // The key is reset here and set again from the record below, so a key from an earlier
            // file is not kept.
            callback.path = path;
            callback.key = "";
            callback.force = force;
            if (skipPrompt || !isUploadable(uiContext, path)) {
                skipPrompt = false;
                dismissDialog(uiContext);
                if (getInstance() != null) {
                    getInstance().selectionCallback = callback;
                }
                callback.onSuccess(path);
                return;
            }
            skipPrompt = false;
            if (getInstance() == null) {
                init(uiContext);
            }
            if (getInstance() == null) {
                callback.onFailure(path);
                return;
            }
            FileRecord record = FileRecord.parse(path);
            if (record != null) {
                if (record.getMinPage() == -6) {
                    dismissDialog(uiContext);
                    callback.onSuccess(path);
                    return;
                }
                callback.key = record.getFileKey();
            }
            if (getInstance() == null) {
                init(uiContext);
            }
            if (getInstance() == null) {
                callback.onFailure(path);
                return;
            }
            getInstance().prepareOpen(uiContext, force, path, callback);
        } catch (Exception e) {
            skipPrompt = false;
            callback.onFailure(path);
        }
    }

    /**
     * Closes the download store, then the upload store, leaving both fields null.
     */
    public void closeStores(Context uiContext) {
        stopDownloadCache();
        stopUploadCache();
    }

    /**
     * Posts the code to the handler through AppUtils; nothing is sent while the controller is not
     * ready.
     */
    public void sendMessage(int what) {
        if (!MyApp.controller.isReady()) {
            return;
        }
        AppUtils.sendMessage(handler, what);
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Empty when no sync host is set or the path lookup throws; otherwise the store class's path
     * for the false variant.
     */
    public String getUploadDbPath(Context uiContext) {
        try {
            if (AppUtils.safeString(MyApp.controller.getSyncHost()).isEmpty()) {
                return "";
            }
            return FileSyncStore.getDbPath(uiContext, false);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Takes and removes the record at index 0 under the class lock and updates queueSize; null
     * when the queue is empty, the instance is not initialised or the controller is not ready.
     */
    public FileRecord pollQueue() {
        if (!MyApp.controller.isReady()) {
            return null;
        }
        if (!initialized) {
            return null;
        }
        FileRecord record = null;
        try {
            markBusy(true);
            synchronized (SyncManager.class) {
                if (!pendingUploads.isEmpty()) {
                    record = pendingUploads.get(0);
                    pendingUploads.remove(0);
                    queueSize = pendingUploads.size();
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            markIdle(true);
        }
        return record;
    }

    /**
     * Empty when no sync host is set or the lookup throws; otherwise the store class's path for
     * the true variant.
     */
    public String getDownloadDbPath(Context uiContext) {
        try {
            if (AppUtils.safeString(MyApp.controller.getSyncHost()).isEmpty()) {
                return "";
            }
            return FileSyncStore.getDbPath(uiContext, true);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Joins the host, the folder for server profiles, and the fixed file name; an empty host or an
     * error gives an empty string, and runDownload then works with that.
     */
    public String getRemoteDbPath(Context uiContext) {
        try {
            String root = AppUtils.safeString(MyApp.controller.getSyncHost());
            if (root.isEmpty()) {
                return "";
            }
            String subFolder = getRemoteSubFolder(uiContext);
            return AppUtils.joinPath(!subFolder.isEmpty() ? AppUtils.joinPath(root, subFolder) : root, "ezview_sync.db");
        } catch (Exception e) {
            return "";
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Hides every toast; the context argument is not read.
     */
    public void hideProgress(Context uiContext) {
        ToastHelper.hideAll();
    }

    /**
     * True when the controller is ready and the download store passes isStoreReady.
     */
    public boolean isSyncAvailable() {
        if (!MyApp.controller.isReady()) {
            return false;
        }
        try {
            return isStoreReady(downloadCache);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queues each path without starting the worker and then takes a fresh pendingBatch snapshot;
     * it does nothing while the download store is unavailable.
     */
    public void addPaths(AppCompatActivity uiContext, List<String> paths) {
        try {
            if (!isSyncAvailable()) {
                return;
            }
            try {
                markBusy(true);
                for (String path : paths) {
                    addPath(uiContext, path, false);
                }
                try {
                    pendingBatch.clear();
                    pendingBatch.addAll(pendingUploads);
                } catch (Exception ignored) {
                }
            } finally {
                markIdle(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same check as isSyncAvailable, applied to the upload store.
     */
    public boolean isUploadReady() {
        if (!MyApp.controller.isReady()) {
            return false;
        }
        try {
            return isStoreReady(uploadCache);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves a record under its key, computing the key from the resolved path when missing. The
     * entry name is the lower-cased file name, and the stored data is the record with its first
     * segment replaced by the #SEED token, so the record argument changes. The time saved is the
     * record's modification time, or now when that is zero or less; the time parameter is not
     * read.
     */
    public boolean storeRecord(Context uiContext, FileRecord record, long time, boolean overwrite, boolean immediate) {
        if (!MyApp.controller.isReady()) {
            return false;
        }
        if (record == null) {
            return false;
        }
        if (!initialized) {
            return false;
        }
        if (!isSyncAvailable()) {
            return false;
        }
        try {
            String path = StorageHelper.resolvePath(uiContext, record.getFirstSegment());
            String key = record.getFileKey();
            if (key == null || key.isEmpty()) {
                key = AppUtils.computeCacheKey(uiContext, path);
            }
            if (key != null && !key.isEmpty()) {
                String name = AppUtils.getFileName(path).toLowerCase();
                record.setSegment(0, StorageHelper.resolveToken("#SEED"));
                String data = record.toString();
                if (data != null && !data.isEmpty()) {
                    long timestamp = record.modifiedAt;
                    return saveRecord(uiContext, key, name, data,
                            timestamp <= 0L ? System.currentTimeMillis() : timestamp, overwrite, immediate);
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Removes handler messages first, then marks the instance uninitialised, stops the queue,
     * closes the stores and points the session at the sync folder; errors are swallowed.
     */
    public void shutdown(Context uiContext) {
        try {
            quitHandler();
            initialized = false;
            queueRunning = false;
            worker = null;
            closeStores(uiContext);
            saveSession(uiContext);
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts a record at the front of the upload queue after removing any queued record with the
     * same key, ignoring case. Queue [B, A] with a newer A becomes [A, B]. A missing key is
     * computed and written into the record. When start is set, kickWorker may resume the worker.
     */
    public void enqueueRecord(AppCompatActivity uiContext, FileRecord record, boolean start) {
        if (!MyApp.controller.isReady()) {
            return;
        }
        if (record == null) {
            return;
        }
        if (!initialized) {
            return;
        }
        try {
            if (!isSyncAvailable()) {
                return;
            }
            String key = record.getFileKey();
            if (key == null || key.isEmpty()) {
                if (uiContext != null) {
                    key = AppUtils.computeCacheKey(uiContext, StorageHelper.resolvePath(uiContext, record.getFirstSegment()));
                } else {
                    key = "";
                }
                record.setFileKey(key);
            }
            if (key != null && !key.isEmpty()) {
                try {
                    markBusy(start);
                    synchronized (SyncManager.class) {
                        for (int i = 0; i < pendingUploads.size(); i++) {
                            // Queued records always have a key, because only records with a
                            // non-empty key are added.
                            if (pendingUploads.get(i).getFileKey().equalsIgnoreCase(key)) {
                                pendingUploads.remove(i);
                                break;
                            }
                        }
                        pendingUploads.add(0, record);
                        queueSize = pendingUploads.size();
                    }
                } finally {
                    markIdle(start);
                }
                if (start) {
                    kickWorker(uiContext);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void addPath(AppCompatActivity uiContext, String path, boolean start) {
        if (!MyApp.controller.isReady()) {
            return;
        }
        try {
            enqueueRecord(uiContext, FileRecord.parse(path), start);
        } catch (Exception ignored) {
        }
    }

    /**
     * Resumes the queue only when a worker thread object exists and records are waiting;
     * runWorkerFor then starts it if it is not already running.
     */
    public void kickWorker(AppCompatActivity uiContext) {
        if (!MyApp.controller.isReady()) {
            return;
        }
        if (worker == null) {
            return;
        }
        try {
            if (getQueueSize() > 0) {
                startWorker(uiContext);
            }
        } catch (Exception ignored) {
        }
    }

    public enum SyncDirection {
        NONE,
        DOWNLOAD,
        UPLOAD
    }

    /**
     * Outcome receiver for open and upload steps. The constructor sets nextSyncTime, then calls
     * onInit, which runs onPrepare unless a subclass overrides onInit. The base onSuccess and
     * onFailure reset nextSyncTime to 0, so an override that skips super leaves it set.
     */
    public static class SyncCallback {
        /**
         * Path of the file the step concerns; askPendingUpload, prepareOpen and mergeSyncedRecords
         * rewrite it.
         */
        public String path = "";
        /**
         * File key of the selected file; an empty key makes mergeSyncedRecords compute one from
         * the path.
         */
        public String key = "";
        /**
         * Record of the last opened file when it matches the path, passed to the store's syncAll.
         */
        public FileRecord record = null;
        public boolean force = false;
        /**
         * When false, a finished upload without showErrors does not call onSuccess.
         */
        public boolean ready = false;

        public SyncCallback() {
            if (MyApp.controller.isSyncWaitEnabled()) {
                SyncManager.nextSyncTime = System.currentTimeMillis() + 60000L;
            } else {
                SyncManager.nextSyncTime = 0L;
            }
            onInit();
        }

        public void onFailure(String path) {
            SyncManager.nextSyncTime = 0L;
        }

        public void onInit() {
            onPrepare();
        }

        /** The hook a callback readies itself in (the listeners set ready); runs from onInit. */
        public void onPrepare() {
        }

        public void onSuccess(String path) {
            SyncManager.nextSyncTime = 0L;
        }
    }

    /**
     * Sync options. checkSyncExpired reads lastSyncTime and syncInterval; markSyncTime and
     * clearSyncTimes write lastSyncTime.
     */
    public static class SyncSettings {
        public boolean enabled = false;
        public String server = "";
        public String folder = "";
        public long lastCheckTime = 0L;
        public boolean wifiOnly = false;
        public boolean silent = false;
        public long lastSyncTime = 0L;
        public long syncInterval = 0L;
        public SaveMode saveMode = SaveMode.AUTO;
        public SyncAction action = SyncAction.NONE;
        public SyncTarget target = SyncTarget.NONE;
        public boolean notify = true;
        public boolean paused = false;
        // read and written by the settings ("Sync.AutoSave", "Sync.AutoSave.After", "Sync.Option.Date")
        public TimerInterval autoSave = TimerInterval.NONE;
        public ExitAction autoSaveAfter = ExitAction.NONE;
        public boolean autoPrompt = false;
        /** Set once a remote row has been taken into the local sync store. */
        public static boolean synced = false;
    }

    /** Queues the reading state of record for upload when sync is set up (the viewer leaving one file for another). */
    public static void syncIfActive(AppCompatActivity uiContext, FileRecord record, long time, boolean force) {
        // The time argument is not passed on; the record goes as a one-element list, without
        // requiring the pending flag and without finishing the activity on failure.
        if (record == null || !isSyncConfigured()) return;
        enqueueUpload(uiContext, java.util.Collections.singletonList(record.toString()), false, false, force, null);
    }
}
