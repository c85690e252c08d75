/*
 * Queues book and folder entries that still lack a thumbnail or metadata, and fills each book's
 * metadata cache in the background. The list entry points (startPreload, preloadBooks) filter
 * records on the executor and replace the shared pendingQueue. The single-record path
 * (preloadBook) inserts one entry. Both then start PreloadScheduler, whose Timer task takes up to
 * three entries per tick, calls fetchMetadata on each and notifies the PreloadCallback. All state
 * is static and shared by every caller: the queue and its counter pendingCount, recentKeys, the
 * callback, the paginator and the scheduler. Cache files hold AttributeMap text, are named from a
 * hash of the lowercased file name, and are rejected once the stored size no longer matches the
 * file length.
 */
package app.viewer;

import meta.BookInfo;
import meta.BookInfoReader;

import app.cachesize.ThumbCache;

import app.text.AttributeMap;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;

import app.image.ThumbnailCache;

import android.content.Context;
import android.graphics.Point;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TextPaginator;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import download.PausableTaskQueue;
import download.ThreadUtil;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.LockHelper;
import app.config.Protocol;
import app.config.StorageHelper;

import app.reader.settings.ScanScope;

/**
 * General-Purpose File Preloader
 * Preprocesses metadata and thumbnails for book files in the background.
 */
public abstract class BookPreloader {

    // Screen size (shared across methods)
    public static final Point screenSize = new Point();

    // Queue of pending preload entries
    private static final List<String> pendingQueue = Collections.synchronizedList(new ArrayList<>());

    // Recently used files (at most 10 are kept)
    private static final List<String> recentKeys = Collections.synchronizedList(new ArrayList<>());

    /** Single callback for preload notifications. */
    public static abstract class PreloadCallback {
        /** Shared attribute map for metadata */
        public final AttributeMap metadataBuilder = new AttributeMap();
        /** Called when a single item is preloaded. */
        public abstract void onPreloaded(Context context, String itemPath);
        /** Called when preloading is finished. */
        public abstract void onFinished(Context context);
    }

    /**
     * Mirrors pendingQueue.size() and is updated inside the queue lock. It is read without the
     * lock by getPendingCount, so checks against it only decide whether locking is worth doing.
     */
    public static int pendingCount = 0;
    /**
     * Number of entries queued by the most recent processBatch. clearAll and resetAll leave it
     * unchanged.
     */
    public static int lastBatchSize = 0;
    public static float baseConcurrency = 5f;

    // Preload executor
    private static final PausableTaskQueue executor = new PausableTaskQueue();

    // Preload scheduler
    private static final PreloadScheduler scheduler = new PreloadScheduler();

    // Callback reference
    private static PreloadCallback callback = null;

    /**
     * An empty string means the list has not been built yet, and buildSkippedExtensions fills it
     * on first use.
     */
    private static String skippedExtensions = "";

    /**
     * Time of the last display-size read, in milliseconds. It limits updateScreenWidth to one read
     * per 60 seconds, and is reset to 0 when the paginator is missing.
     */
    private static long lastScanTime=0;
    /**
     * Set by setMode, which also sizes ThumbnailCache.maxDepth and maxFilesPerFolder for this
     * scope.
     */
    public static ScanScope preloadMode = ScanScope.DEFAULT;

    /** Shared lock object */
    private static final LockHelper syncLock = new LockHelper();

    /**
     * Timer-based scheduler for thumbnail and metadata generation.
     */
    public static class PreloadScheduler {
        /**
         * A new Timer is created for each run. cancelTimer sets this back to null, and schedule
         * treats null as a first run.
         */
        private Timer timer = null;
        /**
         * Set for the length of one tick, so a tick that finds it set returns without doing work.
         * preloadEntry clears it when the queue was empty.
         */
        private boolean isRunning = false;
        /**
         * Built or resized by updateScreenWidth with the screen width, and released by stop.
         */
        private TextPaginator loader = null;
        /**
         * Start of the current run in milliseconds, or 0 when no run is active. schedule starts a
         * new Timer only when this is 0.
         */
        private long startTime=0;

        /**
         * doParse is read once when the task is created, so a settings change takes effect only on
         * the next run. A null return tells schedule the run could not be started.
         */
        private TimerTask createTask(Context context, PreloadCallback callback) {
            try {

                boolean doParse= MyApp.settings.isMetadataParsingEnabled();
                return new TimerTask() {
                    @Override public void run() {
                        try {
                            if (isRunning) return;
                            isRunning = true;

                            // Process a small batch directly on this thread
                            int processed = 0;
                            final int quota = 3; // do a few items per tick
                            while (processed < quota) {
                                // Stop when the main screen is no longer active
                                if (isOffline()) {
                                    clearPending();
                                    cancel();
                                    return;
                                }
                                
                                String p = pollPendingPath();
                                // pollPendingPath returns "" when the queue is empty, so an empty
                                // string ends this tick's batch early.
                                if (p == null || p.isEmpty()) break;
                                // Queue entries carry a two-character marker before the path.
                                p = p.length() > 2 ? p.substring(2) : "";
                                // Example: buildQueueEntry turns the file /sdcard/a.epub into
                                // "09/sdcard/a.epub", and stripping two characters gives back
                                // /sdcard/a.epub. An entry of two characters or fewer is skipped
                                // and does not count toward the quota.
                                if (p.isEmpty()) continue;
                                // fetchMetadata returns null whenever shouldSkipPreload reports
                                // nothing to do, for example when a valid cache already exists. So
                                // onPreloaded fires only for items whose metadata was read from
                                // the file on this tick.
                                BookInfo inf = fetchMetadata(context, p, null, doParse);
                                if (inf != null && callback != null) {
                                    callback.onPreloaded(context, p);
                                }
                                processed++;
                            }
                            // The task cancels itself once the queue is drained and clears the
                            // start time so the next schedule call starts a new run; the Timer
                            // reference stays until cancelTimer clears it.
                            if (pendingCount <=0) {
                                startTime = 0;
                                cancel();
                                // This is the callback given to schedule, captured when the task
                                // was created, not the static field at this moment.
                                if (callback != null) callback.onFinished(context);
                            }
                        } finally {
                            // Runs on the early offline return as well, so the next tick is never
                            // blocked by a stale flag.
                            isRunning = false;
                        }
                    }
                };
            } catch (Exception e) { return null; }
        }

        /** Resets the scheduler and pending count. */
        public void reset() {
            // Only the counter and the tick flag are reset. The entries in pendingQueue stay where
            // they are.
            BookPreloader.pendingCount = 0;
            isRunning = false;
        }

        /**
         * Stops the scheduler and releases resources.
         */
        public void stop() {
            // Resets before and after cancelling the timer, then drops the paginator. Because
            // loader becomes null, the next updateScreenWidth re-reads the display and builds a
            // new one.
            reset();
            cancelTimer();
            reset();
            try { if (loader != null) loader.release(); } catch (Exception ignored) {}
            loader = null;
        }

        /**
         * Schedules preloading tasks with the given callback.
         */
        public void schedule(Context context, PreloadCallback callback) {
            // A new run starts only when startTime is 0. A run older than 120000 ms counts as
            // stale: at startTime + 130000 ms the check below clears startTime, and resetAll then
            // cancels the old Timer before a new one is made.
            try {
                //first time run
                if (timer==null) {
                    startTime=0;
                    isRunning = false;
                }

                //no pending
                if (getPendingCount() <= 0) { resetAll(); return; }

                //max time
                if (startTime > 0 && System.currentTimeMillis() - startTime > 120000) {
                    startTime = 0;
                }

                //start
                if (startTime == 0) {
                    isRunning = false;

                    //store data
                    final List<String> ok = Collections.synchronizedList(new ArrayList<>());
                    // resetAll empties pendingQueue as well as cancelling the timer and the
                    // executor. The entries are copied out here and put back afterwards, so queued
                    // work survives the reset.
                    try {
                        pendingCount = 0;
                        synchronized (getPendingQueue()) {
                            ok.addAll(getPendingQueue());
                        }
                    } catch (Exception ignored) {}

                    resetAll();

                    //put data back
                    try {
                        pendingCount = 0;
                        synchronized (getPendingQueue()) {
                            getPendingQueue().addAll(ok);
                            // Recounted from the queue so that pendingCount matches what was
                            // restored.
                            pendingCount = getPendingQueue().size();
                        }
                    } catch (Exception ignored) {}

                    // Only schedule timer if there are pending items
                    if (pendingCount > 0) {

                        timer = new Timer();
                        //new time
                        startTime = System.currentTimeMillis();

                        // Storage is initialised before the first tick, which opens files through
                        // fetchMetadata.
                        if (!StorageHelper.isReady()) StorageHelper.ensureInitialized(context);

                        TimerTask t = createTask(context, callback);
                        if (t == null) {
                            startTime = 0;
                            resetAll();
                            return;
                        }
                        isRunning = false;
                        // The first tick runs at once, and later ticks follow with a fixed 8 ms
                        // delay. At up to three entries per tick, 30 entries need at least ten
                        // ticks.
                        timer.schedule(t, 0, 8);
                    }
                }
            } catch (Exception e) {
                startTime = 0;
                resetAll();
            }
        }

        /**
         * Cancels all scheduled tasks and cleans up.
         */
        public void cancelTimer() {
            // The finally block always clears the Timer reference and the tick flag, even when
            // cancel throws.
            try {
                if (timer != null) {
                    try {
                        timer.cancel();
                    } catch (Exception ignored) {}
                    try { timer.notify(); } catch (Exception ignored) {}
                }

                return;
            }
            finally
            {
                timer=null;
                isRunning = false;
            }
        }
    }

    /**
     * Returns null when the item has no cache path, the cache is missing or unreadable, the stored
     * size differs from the file, or the title is empty.
     */
    private static BookInfo loadMetadata(Context context, String itemPath, String displayName) {
        try {
            String meta = resolveMetadataPath(context,itemPath,displayName);
            if (meta == null || meta.isEmpty()) return null;
            BookInfo inf = parseMetadata(context, itemPath, meta);
            return (inf != null) ? inf : null;
        } catch (Exception ignored) { return null; }
    }

    /** Retrieves the screen size from the context and updates the paginator. */
    private static void updateScreenWidth(Context context) {
        // A missing paginator forces a read. Otherwise reads are at least 60000 ms apart: calls 10
        // s and 50 s after the last read do nothing, and a call at 61 s reads again.
        try {
            if (scheduler.loader==null)
            {
                lastScanTime=0;//make sure reload
            }
            long now = System.currentTimeMillis();
            if (lastScanTime <=0 || now - lastScanTime > 60000 ) {

                //set
                lastScanTime = now;

                // The pendingQueue lock also serialises writes to the shared screenSize and the
                // creation of the shared paginator.
                synchronized (getPendingQueue()) {

                    Point sz = screenSize;
                    AppUtils.readDisplaySize(context, sz);

                    if (scheduler.loader == null)
                        scheduler.loader = new TextPaginator(context, sz.x);
                    else
                        scheduler.loader.setDefaultSize(sz.x);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Checks if item is in recent cache to prevent re-preloading. */
    public static boolean isRecentlyUsed(String itemPath) {
        try {
            // Recent keys filter items only while something is pending. With an empty queue every
            // item is treated as new.
            if (getPendingCount() <= 0) return false;

            synchronized (recentKeys) {
                if (pendingQueue.isEmpty()) return false;
                // Keys are compared in lower case, matching how rememberRecent stores them.
                return recentKeys.contains(itemPath.toLowerCase());
            }
        } catch (Exception ignored) { return false; }
    }

    /** Returns true if parsing should be skipped (cached file exists and is valid). */
    public static boolean shouldSkipPreload(Context context, String itemPath, String displayName, boolean doParse) {
        // True means there is nothing to do for this item. That covers parsing being off, a file
        // that is not an ebook or cbz (no cache path), a cache file over 5 bytes, a cache written
        // during this call, or any error. False means the cache was missing or too small and was
        // not regenerated.
        try {
            // Check if parsing features are enabled
            if (!MyApp.settings.isMetadataParsingEnabled()) return true; // Skip if parsing disabled

            String cachePath = locateMetadataFile(context, itemPath, displayName);
            if (cachePath == null) return true; // Skip if no cache path available

            StorageEntry cacheFile = new StorageEntry(context, cachePath);
            // A cache of 5 bytes or less counts as invalid and is deleted, so it is rebuilt later.
            if (cacheFile.exists() && cacheFile.length() > 5) return true;
            cacheFile.delete();

            // Generate metadata if parsing is enabled
            if (doParse)
            {
                BookInfo newInf = loadMetadata(context, itemPath, displayName);
                if (newInf != null) {
                    String infoText = metadataToString(newInf);
                    if (infoText != null && !infoText.isEmpty()) {
                        // The result of the write is returned, so a failed write reports the item
                        // as still needing work.
                        return writeMetadataCache(context, itemPath, displayName, infoText);
                    }
                }
            }

            // should process item
            return false;
        } catch (Exception ignored) {
            return true; // Skip on error
        }
    }

    /** Returns true if cover already cached in expected public dir for item. */
    public static boolean isAlreadyCached(Context context, FileRecord fi) {
        // Directories are never reported as cached. Only files whose extension is in the image
        // list built by buildSkippedExtensions are checked with StorageHelper.isPublicFile.
        if (fi==null) return false;
        if (fi.isDirectory()) return false;
        String key = StorageHelper.resolvePath(context, fi.getFirstSegment());
        String exts = buildSkippedExtensions();
        if (AppUtils.matchesExtension(key, exts)) return StorageHelper.isPublicFile(context, fi);
        return false;
    }

    /** Alternative check using path string. */
    public static boolean isCachedPath(Context context, String itemPath) {
        FileRecord fi = FileRecord.parse(itemPath);
        if (fi==null) return false;//not book
        return isAlreadyCached(context, fi);
    }

    /** Returns true when app should be offline (e.g., main screen not active). */
    public static boolean isOffline() {
        return !ActivityTracker.isMainScreenActive();
    }

    /** FileRecord-based entry point (preferred). */
    public static void preloadBook(final Context context, FileRecord fi) {
        // Queues one record at the front of the queue and starts the scheduler.
        preloadItem(context, fi, false, true);
    }

    /** Queues the given items for preloading on the executor. */
    public static void preloadBooks(final Context context, List<FileRecord> items, PreloadCallback preloadCallback) {
        try {
            // Cleared during setup. The finally block stores preloadCallback again on every path,
            // including the early return when info display is off.
            callback = null;
            if (MyApp.settings.getInfoDisplayMode() == app.reader.settings.InfoDisplayMode.NONE) return;

            updateScreenWidth(context);
            callback = preloadCallback;

            if (items != null && !items.isEmpty()) {
                // The batch works on a copy, so the caller may change its list after this returns.
                final List<FileRecord> copy = new ArrayList<>(items);
                executor.post(() -> runBatch(context, copy));
            }
        } catch (Exception e) {
            clearExecutor();
        } finally {
            callback = preloadCallback;
        }
    }

    /** Clears the preload queue and recent tracking. */
    public static void clearAll() {
        // Clears the two lists and the counter only. The timer and the executor keep running;
        // resetAll stops those as well.
        try {
            pendingCount = 0;
            synchronized (pendingQueue) {
                pendingQueue.clear();
            }
            synchronized (recentKeys) {
                recentKeys.clear();
            }
        } catch (Exception ignored) {}
    }

    // ===== Internal helpers: metadata serialize/deserialize =====

    private static String metadataToString(BookInfo inf) {
        AttributeMap a = new AttributeMap();
        writeMetadataFields(a, inf);
        return a.toString();
    }

    private static String resolveMetadataPath(Context context, String itemPath, String displayName) {
        String cacheFile = locateMetadataFile(context, itemPath, displayName);
        return resolveCachePath(context, cacheFile);
    }

    private static String resolveCachePath(Context context, String cacheFile) {
        return FileUtils.readUtf8Text(context, cacheFile);
    }

    private static BookInfo parseMetadata(Context context, String itemPath, String data) {
        try {
            // parseMetadata needs both an item path and non-empty cache text.
            if (itemPath == null || itemPath.isEmpty() || data == null || data.isEmpty()) return null;

            AttributeMap a = new AttributeMap();
            a.parse(data.toCharArray());
            int sz=a.size();
            if (sz<=0) return null;//fail

            StorageEntry file= new StorageEntry(context, itemPath);
            // A file whose length changed since the cache was written invalidates it. For example,
            // a stored size of 1048576 against a current length of 1048600 returns null.
            if (a.getLong("size")!=file.length()) return null;//fail

            BookInfo inf = new BookInfo();
            inf.path = itemPath;
            readMetadataFields(inf, a);
            if (inf.title.isEmpty())return null;//fail
            return inf;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keys must match writeMetadataFields exactly, including "page_count" and "cate". An exception
     * leaves the fields read so far in place.
     */
    private static void readMetadataFields(BookInfo info, AttributeMap a) {
        if (info == null || a == null) return;
        try {
            info.title = a.getString("title");
            info.creator = a.getString("creator");
            info.language = a.getString("language");
            info.publisher = a.getString("publisher");
            info.date = a.getString("date");
            info.size = a.getString("size");
            info.pageCount = a.getString("page_count");
            info.category = a.getString("cate");
            info.url = a.getString("url");
        } catch (Exception ignored) {
        }
    }

    private static void writeMetadataFields(AttributeMap a, BookInfo info) {
        if (info == null || a == null) return;
        try {
            a.put("title", info.title);
            a.put("creator", info.creator);
            a.put("language", info.language);
            a.put("publisher", info.publisher);
            a.put("date", info.date);
            a.put("size", info.size);
            a.put("page_count", info.pageCount);
            a.put("cate", info.category);
            a.put("url", info.url);
        } catch (Exception ignored) {}
    }

    /**
     * A repeated key moves to the end, and the oldest keys at index 0 are dropped. With 10 keys
     * stored, adding a new one makes 11 and removes the first.
     */
    public static void rememberRecent(String itemPath) {
        try {
            synchronized (recentKeys) {
                String key = itemPath.toLowerCase();
                int idx = recentKeys.indexOf(key);
                if (idx >= 0) {
                    recentKeys.remove(idx);
                }
                recentKeys.add(key);
                while (recentKeys.size()>10 )
                {
                    recentKeys.remove(0);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unchanged records, info display mode NONE, cached files, fonts and images are dropped here,
     * before any thread is started.
     */
    private static void preloadItem(final Context context, final FileRecord fi, final boolean bottom, final boolean isbook) {
        try {
            if (fi==null || fi.isUnchanged()) return;

            if (MyApp.settings.getInfoDisplayMode() == app.reader.settings.InfoDisplayMode.NONE) return;

            if (fi.isFile()) {
                if (isAlreadyCached(context, fi)) return;

                //dont process
                String fileName=StorageHelper.resolvePath(context, fi.getFirstSegment());
                if (AppUtils.matchesExtension(fileName, FileExtensions.getFontExtensions())) return;
                if (FileType.typeOf(fileName)==FileType.IMAGE) return;

            }

            updateScreenWidth(context);

            Runnable task = ()->
            {
              preloadEntry(context, fi, bottom, isbook);
            };

            // On the main thread the work moves to a new thread, because preloadEntry checks files
            // on storage.
            if (ThreadUtil.isMainThread())
            {
                new Thread(task).start();
            }
            else {
                task.run();
            }
        } catch (Exception ignored) {}
    }

    private static void preloadEntry(final Context context, final FileRecord fi, final boolean bottom, final boolean isbook) {
        try {
            String queueItem=buildQueueEntry(context, fi);
            if (queueItem==null || queueItem.isEmpty()) return;//not add

            boolean add=false;

            // An existing equal entry is removed first, so each entry appears once. bottom appends
            // it and otherwise it goes to the front, which pollPendingPath takes next.
            synchronized (pendingQueue) {
                boolean firstAdd=pendingQueue.isEmpty();
                if (firstAdd) {
                    try {
                        scheduler.isRunning = false;
                    } catch (Exception ignored) {}
                }
                pendingQueue.remove(queueItem);
                if (bottom)
                    pendingQueue.add(queueItem);
                else
                    pendingQueue.add(0, queueItem);
                pendingCount = pendingQueue.size();
                add = pendingCount > 0;

            }

            // Only book requests start the scheduler, and they use the static callback set by the
            // last preloadBooks.
            if (isbook && add) runPreload(context, callback);

        } catch (Exception ignored) {}
    }


    /** Preparation hook; currently does nothing. */
    public static void prepare() {
    }

    /** Release hook; currently does nothing. */
    public static void release() {
    }

    /** Calls resetScheduler without resetting, so nothing is cleared. */
    private static void clearPending() { resetScheduler(false); }

    /**
     * Reset timer-based scheduling if requested.
     */
    public static void resetScheduler(boolean resetSchedule) {
        // With false this does nothing. With true it clears queues and the executor, stops the
        // scheduler and releases the paginator.
        try { if (resetSchedule) { resetAll(); scheduler.stop(); scheduler.reset(); } } catch (Exception ignored) {}
    }

    public static void refreshMode() {
        setMode(MyApp.settings.getScanScope());
    }

    /**
     * SUBFOLDER uses depth 2 with 10 files per folder and ALL uses depth 10 with 50. DEFAULT and
     * any other scope use depth 1 with 5 files.
     */
    public static void setMode(ScanScope mode) {
        preloadMode = mode;
        switch (preloadMode) {

            case SUBFOLDER:
                ThumbnailCache.maxDepth = 2;
                ThumbnailCache.maxFilesPerFolder = 10;
                break;

            case ALL:
                ThumbnailCache.maxDepth = 10;
                ThumbnailCache.maxFilesPerFolder = 50;
                break;

            default:
                ThumbnailCache.maxDepth = 1;
                ThumbnailCache.maxFilesPerFolder = 5;
                break;

        }
    }

    /** Total pending items awaiting preload. */
    public static int getPendingCount() { return pendingCount; }

    /** Fully stops preloading and clears all queues. */
    public static void shutdown() {
        resetAll();
    }

    /** Returns the shared pending queue. */
    static List<String> getPendingQueue() { return pendingQueue; }

    /** Polls next pending item path safely (returns an empty string if none). */
    static String takeNextPending() {
        return pollPendingPath();
    }

    /**
     * Fully resets the scheduler, clearing timer, executor, pending queue, recent cache, and internal state.
     */
    public static void resetAll() {
        // The timer is cancelled first, so no new tick polls while the queue is being emptied. A
        // tick already running finishes its batch.
        try { scheduler.cancelTimer(); } catch (Exception ignored) {}
        clearExecutor();  // Clear any pending tasks in the executor queue
        clearAll();
        try { scheduler.reset(); } catch (Exception ignored) {}
    }

    private static void clearExecutor() {
        executor.clearTasks();
    }

    /** Gets next item path from the queue or returns an empty string if empty. */
    private static String pollPendingPath() {
        try {
            // A zero counter returns "" without taking the lock.
            if (getPendingCount() <= 0) return "";

            synchronized (pendingQueue) {
                if (!pendingQueue.isEmpty()) {
                    String key = pendingQueue.get(0);
                    pendingQueue.remove(0);
                    pendingCount=pendingQueue.size();
                    return key;
                }
            }
            return "";
        } catch (Exception ignored) { return ""; }
    }

    /** Builds queue marker for fi, skipping if cached. */
    private static String buildQueueEntry(Context context, FileRecord fi) {
        // The entry is the path with a two-character prefix: "1" for a directory or "0" for a
        // file, followed by "9". A directory /sdcard/Books becomes "19/sdcard/Books". Unchanged,
        // cached, font and missing items give null.
        try {
            if (fi==null || fi.isUnchanged()) return null;

            if (isAlreadyCached(context, fi)) return null;

            //dont process
            String itemPath=StorageHelper.resolvePath(context, fi.getFirstSegment());
            if (AppUtils.matchesExtension(itemPath, FileExtensions.getFontExtensions())) return null;

            StorageEntry itemFile = new StorageEntry(context,itemPath);

            // check already gone
            if (!itemFile.exists()) return null;
            itemPath="9"+itemPath;
            return fi.isDirectory() ? "1" + itemPath : "0" + itemPath;
        } catch (Exception ignored) { return null; }
    }

    /** Gets location for .epub_info cache file. */
    public static String locateMetadataFile(Context context, String itemPath, String displayName) {
        try {
            FileRecord fi = FileRecord.parse(itemPath);
            if (fi == null) return null;

            // The cache location depends only on the resolved, lowercased first segment. Two paths
            // that differ only in case share one cache file.
            String name = StorageHelper.resolvePath(context, fi.getFirstSegment()).toLowerCase();
            String exts = FileExtensions.getEbookExtensions()+";"+FileExtensions.getCbzExtensions();
            if (!AppUtils.matchesExtension(name, exts)) return null;

            // The hashed name plus ".epub_info" is placed in the ICON thumbnail directory, and
            // ThumbCache maps that to the final path.
            String fname = AppUtils.hashString(name);
            String infoPath = ThumbCache.getDirForType(context, Protocol.ICON, false);
            String fullPath = AppUtils.joinPath(infoPath, fname+".epub_info");
            return ThumbCache.getCachedPath(context, fullPath);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Builds concatenated description text from cached metadata, or fetches if missing. */
    public static String buildDescription(Context context, String itemPath, String displayName, boolean autoFetch) {
        // Returns "" when the item is missing, or when shouldSkipPreload without parsing reports
        // work still to do.
        StorageEntry itemFile= new StorageEntry(context, itemPath);
        if (!itemFile.exists()) return "";

        if (shouldSkipPreload(context, itemPath, displayName, false))
        {
            BookInfo info = loadMetadata(context, itemPath, displayName);
            if (info==null)
            {
                if (!autoFetch) return "";
                // Drop the unusable cache file so fetchMetadata reads the item again.
                writeMetadataCache(context, itemPath, displayName, "");
                info = fetchMetadata(context, itemPath, displayName, false);
            }
            if (info == null) return "";

            String sbStr = "";
            // Category, author and publisher lines are added only after a non-empty title. Title X
            // with creator Y gives "X", a newline, then the author label, ": " and Y.
            if (!info.title.isEmpty()) sbStr = info.title;
            // Add category after title (if present)
            if (!sbStr.isEmpty() && !info.category.isEmpty()) {
                sbStr = sbStr + "\n" + MyApp.settings.getString(context, R.string.category) + ": " + info.category;
            }

            if (!sbStr.isEmpty() && !info.creator.isEmpty()) {
                sbStr = sbStr + "\n" + MyApp.settings.getString(context, R.string.author) + ": " + info.creator;
            }

            if (!sbStr.isEmpty() && !info.publisher.isEmpty()) {
                sbStr = sbStr + "\n" + MyApp.settings.getString(context, R.string.publisher) + ": " + info.publisher;
            }

            return sbStr;
        }

        return "";
    }

    /** Fetches metadata for the given path, with fallback to file size if parsing fails. */
    public static BookInfo fetchMetadata(Context context, String itemPath, String displayName, boolean doParse) {
        // A skip result returns null, even when a valid cache exists. Callers wanting cached data
        // use loadMetadata.
        if (shouldSkipPreload(context, itemPath, displayName, doParse))
        {
            return null;
        }

        BookInfo info = new BookInfoReader().read(context, itemPath);
        // When the reader fails, a record with only the path and the current file size is cached.
        // The size check in parseMetadata can then pass for that file.
        if (info == null)
        {
            info = new BookInfo();
            info.path = itemPath;
            info.size=String.valueOf(FileUtils.getFileSize(context,itemPath));
        }

        String cacheData=metadataToString(info);
        writeMetadataCache(context, itemPath, displayName, cacheData);

        return info;
    }


    /**
     * Writes metadata text to the cache file; deletes the cache file when the text is empty.
     */
    public static boolean writeMetadataCache(Context context, String itemPath, String displayName, String text) {
        // Returns true only when non-empty text was written. Null or empty text deletes the cache
        // file and returns false.
        String cachePath = locateMetadataFile(context, itemPath, displayName);
        if (cachePath == null)return false;
        FileUtils.hasPathAccess(context, cachePath);
        StorageEntry cacheFile =new StorageEntry(context, cachePath);

        //cache text
        if (text != null && !text.isEmpty()) {
            try {
                OutputStream os = FileUtils.openOutputStream(context, cachePath);
                if (os == null) return false;

                try {
                    os.write(text.getBytes());
                    os.flush();
                } finally {
                    os.close();
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        //no content
        cacheFile.delete();
        return false;
    }

    /**
     * The scan scope is applied before each start. The scheduler needs a positive pendingCount,
     * otherwise everything is reset.
     */
    private static void runPreload(Context context, PreloadCallback callback) {
        try {
            refreshMode();
            if (getPendingCount() <= 0) {
                resetAll();
                return;
            }

            clearPending();
            scheduler.schedule(context, callback);
        } catch (Exception e) {
            resetAll();
        }
    }

    /** Runs one batch of preload work. */
    private static void runBatch(Context ctxRef, List<FileRecord> items) {
        processBatch(ctxRef, items);
    }

    /**
     * Builds the pending queue from items that still need preloading and starts the scheduler.
     */
    private static void processBatch(Context ctxRef, List<FileRecord> items) {
        // Runs on the executor thread. It replaces the whole queue with this batch, so entries
        // queued earlier by preloadBook are dropped.
        try {
            if (items != null && !items.isEmpty()) {
                //vars
                String exts = buildSkippedExtensions();
                // 1 when metadata parsing is on, else 0.
                int imgPre = MyApp.settings.isMetadataParsingEnabled() ? 1 : 0;

                //place
                List<String> next = new ArrayList<>();

                //process
                for (int idx = 0; idx < items.size(); idx++) {
                    FileRecord fi = items.get(idx);
                    if (fi != null) {
                        boolean isFile = fi.isFile();
                        String itemPath = fi.getFirstSegment();
                        if (isFile) {
                            // Image files are never queued.
                            if (AppUtils.matchesExtension(itemPath, exts)) continue;

                            // Skip when the thumbnail exists and metadata needs no preload
                            final String displayName = fi.getEzfsKey();
                            // shouldSkipPreload, which may write a cache as a side effect, runs
                            // only when the file already has a thumbnail and parsing is on.
                            if (ThumbnailCache.hasThumb(ctxRef, itemPath, false)
                                    && (imgPre == 0 || shouldSkipPreload(ctxRef, itemPath, displayName, true))) {
                                continue;
                            }
                        } else {
                            if (ThumbnailCache.hasThumb(ctxRef, itemPath, true)) continue;
                        }

                        //recently visited
                        if (isRecentlyUsed(StorageHelper.resolvePath(ctxRef,itemPath))) continue;

                        String queueItem = buildQueueEntry(ctxRef, fi);
                        if (queueItem!=null && !queueItem.isEmpty()) next.add(queueItem);
                    }
                }

                // Queue items for preload
                boolean add;
                synchronized (pendingQueue) {
                    pendingQueue.clear();
                    pendingQueue.addAll(next);
                    pendingCount = pendingQueue.size();
                    lastBatchSize = pendingCount;
                    add = pendingCount > 0;
                }

                if (add) runPreload(ctxRef, callback);
            }
        } catch (Exception ignored) {}
    }

    /** Image extensions without .avif, .svg, .jp2 and .psd; cached after the first call. */
    private static String buildSkippedExtensions() {
        // Each replace removes an extension only when it has a semicolon on both sides, so one at
        // the very start or end of the list stays. For example, ".jpg;.avif;.png" becomes
        // ".jpg;.png". An exception returns whatever was built so far.
        if (!skippedExtensions.isEmpty()) return skippedExtensions;
        try {
            skippedExtensions= FileExtensions.getImageNoPdfNoTiff();
            skippedExtensions = skippedExtensions.replace(";.avif;",";");
            skippedExtensions = skippedExtensions.replace(";.svg;",";");
            skippedExtensions = skippedExtensions.replace(";.jp2;",";");
            skippedExtensions = skippedExtensions.replace(";.psd;",";");

            return skippedExtensions;
        } catch (Exception ignored) { return skippedExtensions; }
    }

    public static ScanScope getPreloadMode() {
        return preloadMode;
    }
    // Names the file lists call the preloader by.

    /** Preloads the books of the list; its items are records or their paths. */
    public static void startPreload(Context context, List items, PreloadCallback callback) {
        // Items may be FileRecord objects or values whose string form FileRecord.parse accepts.
        // Items it rejects are dropped.
        List<FileRecord> records = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                FileRecord record = item instanceof FileRecord ? (FileRecord) item : FileRecord.parse(String.valueOf(item));
                if (record != null) records.add(record);
            }
        }
        preloadBooks(context, records, callback);
    }

    public static void start(Context context, List items, PreloadCallback callback) {
        startPreload(context, items, callback);
    }

    public static void preload(Context context, FileRecord record) {
        preloadBook(context, record);
    }

    /**
     * Same as resetAll. The paginator is not released, because scheduler.stop is not called.
     */
    public static void stop() {
        shutdown();
    }

    public static void clear() {
        clearAll();
    }

}
