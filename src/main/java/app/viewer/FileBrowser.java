package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import app.reader.settings.ContentType;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.actMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import app.config.FileSorter;
import app.config.IntentLauncher;
import app.doc.ReaderSession;
import app.files.FileRecord;
import app.ftp.CacheManager;
import app.viewer.option.ViewMode;

/**
 * The hub through which every part opens a file and reaches the open document: the one reader
 * session (the open book tree and position), the file source that lists, fetches and changes
 * files (local or remote), the load state of the last open, and the viewer that holds the screen.
 * A viewer started for a file reads it back from its intent with openPath / openFromIntent.
 */
public class FileBrowser {

    /** Which entries of a listing are kept. */
    public enum EntryType { FILE, FOLDER, BOTH }

    /**
     * Result of opening a file. The source reports onComplete/onError; the viewers override
     * onOpened/onFailed (or onOpen): each name leads to the same result.
     */
    public abstract static class OpenCallback {
        public void onOpened(String fileName, boolean flag) { onOpen(fileName, flag); }
        public void onOpen(String fileName, boolean flag) { }
        public void onFailed() { }
        public void onComplete(String fileName, boolean flag) { onOpened(fileName, flag); }
        public void onError() { onFailed(); }
    }

    /** An open request that the user or the intent can also cancel. */
    public abstract static class OpenListener extends OpenCallback {
        public void onCancel() { }
        @Override
        public void onFailed() { onCancel(); }
    }

    /** Receives the path a listing or a file selector settled on ("" for none). */
    public abstract static class ListingListener {
        public void onResult(String path) { onSelected(path); }
        public void onSelected(String path) { }
    }

    /** Receives the neighbouring file found next to the open one ("" for none). */
    public interface Callback {
        void onFileFound(String path);
    }

    /** State of the last open: 0 when it succeeded, a negative error code otherwise. */
    public static class LoadState {
        private volatile int state = 0;

        public void setState(int state) { this.state = state; }

        public int getState() { return state; }
    }

    private static FileBrowser instance;
    private static ReaderSession session;
    private static CacheManager cache;
    private static CacheManager ftpCache;
    private static CacheManager cloudCache;
    private static final LoadState loadState = new LoadState();
    private static final Map<Activity, IntentLauncher> launchers = new WeakHashMap<>();
    private static ViewMode activeMode = ViewMode.NONE;
    private static WeakReference<Activity> activeViewer = new WeakReference<>(null);

    /** Set while a document is being changed so that a second change waits. */
    public boolean locked = false;

    public static synchronized FileBrowser getInstance() {
        if (instance == null) instance = new FileBrowser();
        return instance;
    }

    public static FileBrowser get() {
        return getInstance();
    }

    /** The one reader session: the open book tree and the current position in it. */
    public static synchronized ReaderSession getDocument() {
        if (session == null) session = new ReaderSession();
        return session;
    }

    public static ReaderSession getProgressDialog() {
        return getDocument();
    }

    public static LoadState getLoadState() {
        return loadState;
    }

    /** Creates the file source once; every part calls this before it reaches getCache. */
    public static synchronized void initCache(Context context) {
        if (cache == null) cache = new CacheManager();
    }

    public static synchronized CacheManager getCache() {
        if (cache == null) cache = new CacheManager();
        return cache;
    }

    public static synchronized CacheManager getFtpInstance() {
        if (ftpCache == null) ftpCache = new CacheManager();
        return ftpCache;
    }

    public static synchronized CacheManager getCloudInstance() {
        if (cloudCache == null) cloudCache = new CacheManager();
        return cloudCache;
    }

    /** The activity-result launcher of an activity, used when a folder needs the user's grant. */
    public static synchronized IntentLauncher getSession(AppCompatActivity activity) {
        IntentLauncher launcher = launchers.get(activity);
        if (launcher == null) {
            launcher = new IntentLauncher(activity);
            launchers.put(activity, launcher);
        }
        return launcher;
    }

    /** Records which viewer holds the screen. */
    public static void setMode(ViewMode mode, Activity viewer) {
        activeMode = mode;
        activeViewer = new WeakReference<>(viewer);
    }

    /** A viewer that closes gives up the screen, unless another one took it meanwhile. */
    public static void release(ViewMode mode) {
        if (activeMode == mode) {
            activeMode = ViewMode.NONE;
            activeViewer = new WeakReference<>(null);
        }
    }

    public static ViewMode getMode() {
        return activeMode;
    }

    /** Keeps the entries of the given kind and puts them in the default order. */
    public static void listDefault(List list, EntryType type) {
        filterEntries(list, type, "");
        try {
            new FileSorter(true).sortUsingDefault(list);
        } catch (Exception ignored) {
        }
    }

    public static void filterEntries(List list, EntryType type) {
        filterEntries(list, type, "");
    }

    /**
     * Keeps the entries of the given kind; with a filter (an extension list such as ";.jpg;.png;",
     * as the choosers pass it) a file stays only when its extension is in it, folders stay.
     */
    public static void filterEntries(List list, EntryType type, String filter) {
        if (list == null) return;
        String key = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        for (int i = list.size() - 1; i >= 0; i--) {
            Object item = list.get(i);
            if (!(item instanceof FileRecord)) continue;
            FileRecord record = (FileRecord) item;
            boolean keep = type == EntryType.BOTH
                    || (type == EntryType.FILE) == record.isFile();
            if (keep && !key.isEmpty() && record.isFile()) {
                keep = app.config.AppUtils.matchesExtension(new File(record.getPath()).getName(), key);
            }
            if (!keep) list.remove(i);
        }
    }

    /**
     * Opens the file a viewer was started for: a file: or plain path from the intent's data or
     * its actMain.EXTRA_OPEN_PATH extra; a content: URI is first copied into the cache folder.
     */
    public static void openPath(Activity activity, Handler handler, OpenCallback callback) {
        String path = null;
        try {
            path = pathFromIntent(activity, activity.getIntent());
        } catch (Exception ignored) {
        }
        // an archive's entry comes as its record: the archive must be there
        FileRecord record = FileRecord.parse(path);
        String file = record == null ? path : record.getFirstSegment();
        if (file == null || !new File(file).isFile() || !new File(file).canRead()) {
            loadState.setState(-1);
            callback.onError();
            return;
        }
        loadState.setState(0);
        callback.onComplete(path, false);
    }

    public static void openFromIntent(Activity activity, Handler handler, OpenListener listener) {
        openPath(activity, handler, listener);
    }

    static String pathFromIntent(Context context, Intent intent) throws Exception {
        if (intent == null) return null;
        Uri uri = intent.getData();
        if (uri == null) {
            return intent.getStringExtra(actMain.EXTRA_OPEN_PATH);
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            return copyToCache(context, uri);
        }
        return null;
    }

    /** Copies a content: URI into the cache folder under its display name; returns that path. */
    static String copyToCache(Context context, Uri uri) throws Exception {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) return null;
        File dir = new File(context.getCacheDir(), "open");
        dir.mkdirs();
        File target = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) return null;
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return target.getPath();
    }

    /** The reader session lets go of what it resolved for the closed book. */
    public void flush() {
        if (session != null) session.reset();
    }


    /** A new file in the download folder for a saved page, named by the time (and the moment's milliseconds when unique is set). */
    public static String getSavePath(Context ctx, boolean unique) {
        long now = System.currentTimeMillis();
        String name = app.config.AppUtils.formatDate(now, "yyyyMMdd_HHmmss") + (unique ? String.format(Locale.US, "_%03d", now % 1000) : "");
        return app.config.StorageHelper.getDownloadPath(ctx) + name + ".jpg";
    }

    /** A file in the download folder for page pageNo of a batch saved under prefix. */
    public static String getPagedSavePath(Context ctx, String prefix, int pageNo) {
        return app.config.StorageHelper.getDownloadPath(ctx) + prefix + String.format(Locale.US, "%04d", pageNo) + ".jpg";
    }

    /** The entries of a folder listing (FileRecord strings) as records; unreadable ones are left out. */
    public static List<FileRecord> parseEntries(List list) {
        List<FileRecord> records = new java.util.ArrayList<>();
        if (list == null) return records;
        for (Object item : list) {
            FileRecord record = item instanceof FileRecord ? (FileRecord) item : FileRecord.parse(String.valueOf(item));
            if (record != null) records.add(record);
        }
        return records;
    }

    // File operations the lists start through the hub, done by the file source.

    public void deleteFiles(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal signal, java.util.ArrayList<String> entries) {
        getCache().deleteFiles(activity, handler, signal, entries);
    }

    /**
     * Renames the file or folder at oldPath to name (in the same folder) in the background; the
     * signal hears onDone, or onError. The new path is kept in the file source's title cache.
     */
    public void renameFile(AppCompatActivity activity, Handler handler, CacheManager.CancelSignal signal, String oldPath, String path, String name) {
        new Thread(() -> {
            boolean ok = false;
            String from = app.config.StorageHelper.resolvePath(activity, oldPath);
            String to = app.config.AppUtils.joinPath(app.config.AppUtils.getParentPath(app.config.AppUtils.trimTrailingSlash(from)), name);
            try {
                ok = app.files.FileUtils.renameFile(activity, app.config.AppUtils.trimTrailingSlash(from), to);
            } catch (Exception ignored) {
            }
            if (ok) getCache().getTitleCache().putNewPath(app.config.StorageHelper.trimPath(activity, app.config.AppUtils.trimTrailingSlash(from)), app.config.StorageHelper.trimPath(activity, to));
            if (signal == null) return;
            if (ok) signal.onDone(activity);
            else signal.onError(activity, -1);
        }, "renameFile").start();
    }

    /** Something a list started (a folder scan, the book preloading): cancel stops it. */
    public interface Loader {
        void cancel();
    }

    public Loader getFileLoader() {
        return app.files.FileScanner::cancel;
    }

    public Loader getThumbLoader() {
        return BookPreloader::stop;
    }

    /** The archive of the open book's current entry. */
    public archive.ArchiveExtractor getArchive() {
        return getDocument().getCurrentArchive();
    }

    public app.doc.Book getRootBook() {
        return getDocument().getRootNode();
    }

    public app.doc.Book getCurrentBook() {
        return getDocument().getCurrentBook();
    }

    public app.doc.Book getCurrentBook(Context context) {
        return getDocument().getCurrentBook(context);
    }

    public void setCurrentBook(app.doc.Book book) {
        getDocument().setCurrentBook(book);
    }

    public app.doc.Book getCurrentItem() {
        return getDocument().getCurrentNode();
    }

    /** The book entry an image marker (by its id) shows. */
    public String getImageName(String id) {
        return getDocument().lookupPath(id);
    }

    /** The extracted file of an image marker, "" before it is extracted. */
    public String getImageFile(String id) {
        return getDocument().lookupTarget(id);
    }

    /** The file an image named inside the book resolves to, "" when none. */
    public String resolveImageFile(Context context, String name) {
        return getDocument().findPath(context, name);
    }

    /** A search text as the open archive names its entries (lower case when it ignores case). */
    public String makeSearchKey(String search) {
        archive.ArchiveExtractor a = getArchive();
        return a != null && a.isCaseInsensitive() ? search.toLowerCase(java.util.Locale.ROOT) : search;
    }

    /** Turns a link name into the text the book shows for it. */
    public interface LinkResolver {
        String resolve(String key);
    }

    /** Names the book's link targets know map to their ids; any other name stays as it is. */
    public LinkResolver getLinkResolver() {
        return key -> {
            String id = getDocument().resolvePath(key);
            return id == null || id.isEmpty() ? key : id;
        };
    }

    /** The record's entry inside its book becomes path. */
    public void openSegments(Context context, List segments, String path) {
        getDocument().resolvePath(context, segments, path);
    }

    /** The file hub, for an export of the text on screen. */
    public static FileBrowser getViewInstance() {
        return getInstance();
    }

    /** An export is about to read and write: the background book loads stop. */
    public void prepareExport(Context context) {
        BookPreloader.stop();
    }

    /** Set while an open should not ask before it replaces the open file. */
    public static boolean skipPrompt = false;

    /** The next file opens by itself after the last page when the settings say so. */
    public boolean isAutoNextEnabled(Context context) {
        return com.alvario.easyview.MyApp.controller.isAutoOpenNext();
    }

    /** Opens a file in the viewer its type takes; an empty path fails. */
    public void open(Activity activity, Handler handler, OpenCallback callback, String path, ContentType type, boolean prompt) {
        if (path == null || path.isEmpty()) {
            loadState.setState(-1);
            if (callback != null) callback.onError();
            return;
        }
        loadState.setState(0);
        com.alvario.easyview.MyApp.controller.openInViewer(activity, path, type);
        if (callback != null) callback.onComplete(path, prompt);
    }
}
