/*
 * Keeps two SQLite caches per manager, CONFIG in cache.db and CACHE in cache_file.db in one
 * directory, and forwards reads and writes to a shared CacheStore or SeedStore. The data helpers,
 * except loadEntry, first check that a host manager exists and that its CONFIG database is open,
 * so they do nothing until initDatabase has opened it; failures become empty, null or false
 * results. Records to be remembered go through a static queue: enqueue puts the newest record
 * first and starts a java.util.Timer, whose task pops one record per tick and writes it through
 * writeEntry. Timer, flags and queue are guarded by the class monitor and the pending list's lock,
 * taken in that order whenever both are held. reset cancels the timer and drops queued records.
 */
package app.viewer;

import android.content.Context;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.db.SqliteCache;
import app.files.FileRecord;
import core.CacheStore;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queue state and the flush timer are static and shared process-wide. Each manager object owns two
 * SqliteCache instances, but most static helpers reach them through
 * MyApp.instance.getHost().
 */
public class CacheManager {
    /**
     * Single process-wide stores; each data helper calls them with the host manager from
     * MyApp.instance.getHost().
     */
    public static final CacheStore cacheStore = new CacheStore();
    public static final SeedStore entryStore = new SeedStore();
    /**
     * Records waiting to be written into the file-read cache; index 0 holds the newest record and
     * is also the next one taken, so writes run newest first (enqueue A then B gives [B, A], and B
     * is written first). Compound steps lock on this list itself rather than relying on the
     * synchronized wrapper alone.
     */
    private static final List pending = Collections.synchronizedList(new ArrayList());
    public static boolean paused = false;
    /**
     * Copy of pending.size(), set under the list lock whenever the list changes, so pollEntry and
     * scheduleFlush can test for an empty queue without locking; reset sets it to 0.
     */
    public static volatile int queueSize = 0;
    /**
     * Non-null only while a flush is running; reset nulls it before cancelling, so resetIfIdle and
     * scheduleFlush see no timer from then on.
     */
    private static volatile Timer timer = null;
    /**
     * True once a task is on the current timer, so scheduleFlush does not add a second one.
     */
    private static volatile boolean scheduled = false;
    /**
     * Set for the length of one tick; a tick that starts while it is true returns at once.
     */
    private static volatile boolean stopping = false;
    private static Thread worker = null;
    /**
     * Slot 0 holds CONFIG and slot 1 holds CACHE, matching CacheKind.index(); both stay unopened
     * until initDatabase runs.
     */
    private final SqliteCache[] databases = new SqliteCache[2];

    public enum CacheKind {
        CONFIG,
        CACHE;

        /**
         * The ordinal is the array index, so reordering or inserting constants changes which slot
         * each kind uses.
         */
        public int index() {
            return ordinal();
        }
    }

    public CacheManager() {
        databases[0] = new SqliteCache();
        databases[1] = new SqliteCache();
    }

    /**
     * Returns the head record, or null when the queue is empty or anything throws. The unlocked
     * queueSize test avoids locking in the common empty case; emptiness is checked again under the
     * lock because another thread may have taken the last record in between.
     */
    private static FileRecord pollEntry() {
        try {
            if (getQueueSize() <= 0) {
                return null;
            }
            try {
                startBatch();
                List queue = pending;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        return null;
                    }
                    FileRecord first = (FileRecord) queue.get(0);
                    queue.remove(0);
                    queueSize = queue.size();
                    return first;
                }
            } finally {
                endBatch();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns an empty string when there is no host manager, when its CONFIG database is not
     * ready, or when the store call throws; readValue uses null for the same cases, so callers
     * must check each one differently.
     */
    public static String readConfigFile(Context context, String name) {
        try {
            if (MyApp.instance.getHost() == null) {
                return "";
            }
            if (!MyApp.instance.getHost().isConfigReady()) {
                return "";
            }
            return getCacheStore().readFileReadIfEnabled(context, MyApp.instance.getHost(), name);
        } catch (Exception ex) {
            return "";
        }
    }

    public static String readValue(Context context, String type, String path) {
        try {
            if (MyApp.instance.getHost() == null) {
                return null;
            }
            if (!MyApp.instance.getHost().isConfigReady()) {
                return null;
            }
            return getCacheStore().readOpdsCache(context, MyApp.instance.getHost(), type, path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null for a null manager or when the lookup throws.
     */
    public static SqliteCache databaseOf(CacheManager manager, CacheKind kind) {
        if (manager == null) {
            return null;
        }
        try {
            return manager.getDatabase(kind);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Picks CONFIG for type EPUB or for a path that StorageHelper reports as a relative alias, and
     * CACHE otherwise; a null type makes equals throw and so also yields CONFIG. Example: type PDF
     * with a non-alias path gives CACHE.
     */
    public static CacheKind resolveType(Context context, String type, String path) {
        CacheKind kind = CacheKind.CONFIG;
        try {
            return (type.equals("EPUB") || StorageHelper.isRelativeAlias(context, path))
                ? kind
                : CacheKind.CACHE;
        } catch (Exception ex) {
            return kind;
        }
    }

    /**
     * Joins cache.db onto the app files directory and takes the parent, which gives the directory
     * holding both database files. The result is empty when the directory is unknown or an error
     * occurs, and initDatabase then skips opening.
     */
    public static String cacheDbPath(Context context) {
        try {
            String appDir = StorageHelper.getAppFilesDir(context);
            if (appDir != null && !appDir.isEmpty()) {
                return AppUtils.getParentPath(AppUtils.joinPath(appDir, "cache.db"));
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Unlike the other data helpers, calls the seed store without checking the host or its
     * readiness; any exception, including one from a missing host, yields null.
     */
    public static FileRecord loadEntry(Context context, FileRecord seed) {
        try {
            return getEntryStore().loadSeedForFile(context, MyApp.instance.getHost(), seed);
        } catch (Exception ex) {
            return null;
        }
    }

    public static CacheStore getCacheStore() {
        return cacheStore;
    }

    public static SeedStore getEntryStore() {
        return entryStore;
    }

    public static CacheManager getManager() {
        return MyApp.instance.getHost();
    }

    // Each tick writes one queued record into the file-read cache; the timer is torn down once the queue is empty.
    private static TimerTask createFlushTask(Context context) {
        try {
            return new TimerTask() {
                @Override
                public void run() {
                    // Skips this tick while another is marked in progress.
                    if (CacheManager.isStopping()) return;
                    // Resets and stops when the timer is gone or the queue has emptied.
                    if (CacheManager.resetIfIdle()) {
                        return;
                    }

                    try {
                        // Marks the tick as in progress, then checks again, because the queue may
                        // have drained after the first check.
                        CacheManager.setStopping(true);
                        try {
                            if (CacheManager.resetIfIdle()) {
                                return;
                            }
                        } catch (Exception ignored) {
                        }

                        // Pops at most one record per tick; with the 50 ms period, a queue of 20
                        // records drains in about one second.
                        FileRecord fileRecord = CacheManager.takeNext();
                        if (fileRecord != null) {
                            // The record's first path segment, trimmed by StorageHelper, becomes
                            // the row key, and the record's string form is stored as data.
                            String cacheSeed = StorageHelper.trimPath(context, fileRecord.getFirstSegment());
                            CacheManager.writeEntry(context, cacheSeed, fileRecord.toString(), true);
                            // The finally block still runs after this return.
                            return;
                        }
                    } catch (Exception ex) {
                        return;
                    } finally {
                        // Clears the in-progress mark on every exit path, then cancels the timer
                        // if that record was the last.
                        CacheManager.setStopping(false);
                        CacheManager.resetIfIdle();
                    }
                }
            };
        } catch (Exception ignored) {
            // A null task makes scheduleFlush clear scheduled and return without scheduling.
            return null;
        }
    }

    public static void startBatch() {
    }

    public static int getQueueSize() {
        return queueSize;
    }

    public static void endBatch() {
    }

    static Timer getTimer() {
        return timer;
    }

    static boolean isStopping() {
        return stopping;
    }

    static void setScheduled(boolean value) {
        scheduled = value;
    }

    static void setStopping(boolean value) {
        stopping = value;
    }

    static FileRecord takeNext() {
        return pollEntry();
    }

    /**
     * Returns false for a null record, a missing or unready host, a null or empty getEzfsKey, or
     * an exception; otherwise returns the seed store's result.
     */
    public static boolean cacheEntry(Context context, FileRecord fileRecord, long chunkSize) {
        if (fileRecord == null) return false;

        try {
            if (MyApp.instance.getHost() == null)
                return false;

            if (MyApp.instance.getHost().isConfigReady() == false)
                return false;

            String key = fileRecord.getEzfsKey();

            if (key == null || key.isEmpty())
                return false;

            return CacheManager.getEntryStore().saveSeed(
                    context, MyApp.instance.getHost(), fileRecord, chunkSize, true
            );

        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Same guards as cacheEntry, including the check on the record's own getEzfsKey; the key
     * argument is passed to saveSeedWithData as given.
     */
    public static boolean cacheEntryWithKey(
            Context context,
            FileRecord fileRecord,
            String key,
            long chunkSize
    ) {
        if (fileRecord == null) return false;

        try {
            if (MyApp.instance.getHost() == null)
                return false;

            if (MyApp.instance.getHost().isConfigReady() == false)
                return false;

            String cacheKey = fileRecord.getEzfsKey();

            if (cacheKey == null || cacheKey.isEmpty())
                return false;

            return CacheManager.getEntryStore().saveSeedWithData(
                    context,
                    MyApp.instance.getHost(),
                    fileRecord,
                    key,
                    chunkSize,
                    true
            );

        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Both calls share one try, so if the CONFIG step throws, the CACHE database is not touched.
     */
    public static void clearDatabases() {
        try {
            if (CacheManager.getManager() == null)
                return;

            CacheManager.getManager().getDatabase(CacheKind.CONFIG).vacuum();
            CacheManager.getManager().getDatabase(CacheKind.CACHE).vacuum();

        } catch (Exception ignored) {
        }
    }

    public static void saveIndex(Context context, String type, String path, List metadata) {
        try {
            if (MyApp.instance.getHost() == null) return;

            if (!MyApp.instance.getHost().isConfigReady())
                return;

            CacheManager.getCacheStore().saveCacheEntries(context, MyApp.instance.getHost(), type, path, metadata);
        } catch (Exception ignored) {
        }
    }

    public static void closeCache() {
        try {
            if (MyApp.instance.getFileCache() != null)
                MyApp.instance.getFileCache().trimIfDue();
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls resetAll before closeAll on each database; one try covers all three steps, so an
     * exception stops the rest.
     */
    public static void resetDatabases() {
        try {
            if (MyApp.instance.getHost() == null)
                return;

            MyApp.instance.getHost().resetAll();
            MyApp.instance.getHost().getDatabase(CacheKind.CONFIG).closeAll();
            MyApp.instance.getHost().getDatabase(CacheKind.CACHE).closeAll();

        } catch (Exception ignored) {

        }
    }

    public static void deleteEntry(Context context, String type, String path) {
        try {
            if (MyApp.instance.getHost() == null)
                return;

            if (!MyApp.instance.getHost().isConfigReady())
                return;

            CacheManager.getCacheStore().deleteStaleAsync(context, MyApp.instance.getHost(), type, path);

        } catch (Exception ignored) {
        }
    }

    public static void clearCache() {
        try {
            if (MyApp.instance.getFileCache() != null)
                MyApp.instance.getFileCache().purge(0L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes offset through to readCacheData; returns null on any guard failure or exception.
     */
    public static String readEntry(Context context, String type, String path, long offset) {
        try {
            if (MyApp.instance.getHost() == null)
                return null;

            if (!MyApp.instance.getHost().isConfigReady())
                return null;

            return CacheManager.getCacheStore()
                    .readCacheData(context, MyApp.instance.getHost(), type, path, offset);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As in clearDatabases, a failure on CONFIG skips CACHE.
     */
    public static void closeDatabases() {
        try {
            if (CacheManager.getManager() == null)
                return;

            CacheManager.getManager().getDatabase(CacheKind.CONFIG).scheduleVacuum();
            CacheManager.getManager().getDatabase(CacheKind.CACHE).scheduleVacuum();

        } catch (Exception ignored) {
        }
    }

    // Moves the record to the front of the queue, dropping the last older entry for the same path.
    public static void enqueue(Context context, FileRecord fileRecord) {
        // Null records are ignored and do not start the timer.
        if (fileRecord == null) return;

        boolean scheduleNeeded = false;
        try {
            startBatch();
            List queue = pending;
            synchronized (queue) {
                String cacheSeed = StorageHelper.trimPath(context, fileRecord.getFirstSegment());
                int size = queue.size();
                // Scans from the tail, which holds the oldest records, and removes only the first
                // match, comparing trimmed seeds without regard to case. Example: [X:p, Y:q, Z:p]
                // plus W:p removes Z and gives [W, X, Y].
                for (int i = size - 1; i >= 0; i--) {
                    FileRecord item = (FileRecord) queue.get(i);
                    String itemSeed = StorageHelper.trimPath(context, item.getFirstSegment());
                    if (itemSeed.equalsIgnoreCase(cacheSeed)) {
                        queue.remove(i);
                        break;
                    }
                }
                queue.add(0, fileRecord);
                queueSize = queue.size();
                // Always true after the add; stays false only when an exception skipped the add.
                scheduleNeeded = !queue.isEmpty();
            }
        } catch (Exception ignored) {
        } finally {
            // scheduleFlush runs after the list lock is released, because it takes the class
            // monitor and then, through reset, the list lock; calling it while holding the list
            // would reverse that order.
            try {
                endBatch();
                if (scheduleNeeded) {
                    scheduleFlush(context);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * isIo is passed to putFileRead unchanged; nothing is written when the host or its CONFIG
     * database is not ready.
     */
    public static void writeEntry(Context context, String path, String data, boolean isIo) {
        try {
            if (MyApp.instance.getHost() == null) return;
            if (!MyApp.instance.getHost().isConfigReady()) return;

            CacheManager.getCacheStore().putFileRead(context, MyApp.instance.getHost(), path, data, isIo);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the result of saveOpdsEntry, or false on any guard failure or exception.
     */
    public static boolean hasEntry(Context context, String key, String value, String data) {
        try {
            if (MyApp.instance.getHost() == null)
                return false;

            if (!MyApp.instance.getHost().isConfigReady())
                return false;

            return CacheManager.getCacheStore()
                    .saveOpdsEntry(context, MyApp.instance.getHost(), key, value, data);

        } catch (Exception e) {
            return false;
        }
    }

    public static void prepareDatabase(Context context) {
        try {
            if (MyApp.instance.getHost() == null)
                return;

            if (!MyApp.instance.getHost().isConfigReady())
                return;

            CacheManager.getCacheStore().purgeAllCaches(context, MyApp.instance.getHost());

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true, after a full reset, when there is no timer or nothing is queued; false means
     * the tick should carry on. Takes the class monitor and then the list lock, the order that
     * other code must keep.
     */
    private static synchronized boolean resetIfIdle() {
        synchronized (pending) {
            if (timer != null && !pending.isEmpty()) return false;
            reset();
            return true;
        }
    }

    /**
     * Interrupts and drops worker, then cancels the timer and empties the queue, but only if a
     * timer exists; with no timer, queued records are kept. The flags are cleared both first and
     * in the finally block, so they end false even if clearing the queue throws.
     */
    public static synchronized void reset() {
        scheduled = false;
        stopping = false;

        if (worker != null) {
            try {
                Thread toStop = worker;
                worker = null;
                toStop.interrupt();
            } catch (Exception ignored) {
            }
        }

        if (timer == null) return;

        try {
            Timer toCancel = timer;
            timer = null;
            toCancel.cancel();
        } catch (Exception ignored) {
        }

        try {
            queueSize = 0;
            List queue = pending;
            synchronized (queue) {
                queue.clear();
            }
        } finally {
            scheduled = false;
            stopping = false;
        }
    }

    public static void purge(Context context, String type) {
        try {
            if (MyApp.instance.getHost() == null)
                return;

            if (!MyApp.instance.getHost().isConfigReady())
                return;

            CacheManager.getCacheStore().purgeOpdsSeq(context, MyApp.instance.getHost(), type);

        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the timer on demand and adds one fixed-delay task that starts after 10 ms and
     * repeats every 50 ms; a call while scheduled is true does nothing. An empty queue resets
     * instead, and any exception resets everything, queue included.
     */
    private static synchronized void scheduleFlush(final Context context) {
        try {
            if (timer == null) {
                scheduled = false;
                stopping = false;
            }

            if (getQueueSize() <= 0) {
                reset();
                return;
            }

            if (timer == null) {
                timer = new Timer();
                scheduled = false;
                stopping = false;
            }

            if (scheduled || timer == null) return;

            scheduled = true;
            stopping = false;

            // Initialises StorageHelper before the first tick when it is not ready yet.
            if (!StorageHelper.isReady()) {
                StorageHelper.ensureInitialized(context);
            }

            TimerTask task = createFlushTask(context);
            if (task == null) {
                scheduled = false;
                stopping = false;
                return;
            }

            timer.schedule(task, 10L, 50L);
        } catch (Exception ex) {
            reset();
        }
    }

    public SqliteCache getConfigDatabase() {
        try {
            return databaseOf(this, CacheKind.CONFIG);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Uses an empty type, so only the alias test on the path decides; a non-alias path maps to
     * CACHE.
     */
    public SqliteCache getDatabaseByKey(Context context, String absolutePath) {
        return getDatabase(resolveType(context, "", absolutePath));
    }

    /**
     * The cacheSeed argument serves as the type for resolveType, so EPUB selects CONFIG.
     */
    public SqliteCache getDatabaseByPath(Context context, String cacheSeed, String key) {
        return getDatabase(resolveType(context, cacheSeed, key));
    }

    /**
     * Reads the slot from the host manager returned by MyApp.instance.getHost(), not from this
     * object's array; returns null when there is no host or the lookup throws.
     */
    public SqliteCache getDatabase(CacheKind type) {
        try {
            return MyApp.instance.getHost().databases[type.index()];
        } catch (Exception ignored) {
        }
        return null;
    }

    public SqliteCache getCacheDatabase() {
        try {
            return databaseOf(this, CacheKind.CACHE);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Empty when the database is missing or the call throws, which isReady treats as not ready.
     */
    public String getDatabasePath(CacheKind type) {
        try {
            return getDatabase(type).getFilePath();
        } catch (Exception ignored) {
        }
        return "";
    }

    public void initDatabases(Context context) {
        initDatabase(context, CacheKind.CONFIG);
        initDatabase(context, CacheKind.CACHE);
    }

    /**
     * Returns early when the database is already open or when no directory is known; both kinds
     * get the same tables and differ only in file name. The statements use IF NOT EXISTS, so
     * opening an existing file keeps its rows. Any exception leaves the database closed, so isOpen
     * stays false and the data helpers keep returning their defaults.
     */
    public void initDatabase(Context context, CacheKind type) {
        if (isOpen(type)) return;

        String dirPath = cacheDbPath(context);
        if (dirPath == null || dirPath.isEmpty()) return;

        try {
            SqliteCache cache = getDatabase(type);
            if (type == CacheKind.CACHE) {
                cache.setFileName("cache_file.db");
            } else {
                cache.setFileName("cache.db");
            }
            cache.setDirPath(dirPath);

            cache.addInitStatement("CREATE TABLE IF NOT EXISTS t_cache (\n" +
                    "  type VARCHAR(50), \n" +
                    "  path VARCHAR(2048), \n" +
                    "  data MEMO,\n" +
                    "  mdate INT64(144) NOT NULL DEFAULT 0,\n" +
                    "CONSTRAINT sqlite_autoindex_t_cache_1 PRIMARY KEY (type, path));\n");
            cache.addInitStatement("CREATE TABLE IF NOT EXISTS t_cache_id (\n" +
                    "  type VARCHAR(50), \n" +
                    "  id VARCHAR(200), \n" +
                    "  path VARCHAR(2048),\n" +
                    "  mdate INT64(144) NOT NULL DEFAULT 0,\n" +
                    "CONSTRAINT sqlite_autoindex_t_cache_id_1 PRIMARY KEY (type, id));\n");
            cache.addInitStatement("CREATE UNIQUE INDEX IF NOT EXISTS i_cache_id_path ON t_cache_id (type, path);");
            cache.addInitStatement("CREATE TABLE IF NOT EXISTS t_file_read (\n" +
                    "  path VARCHAR(2048), \n" +
                    "  data VARCHAR(2048), \n" +
                    "  mdate INT64(144) NOT NULL DEFAULT 0,\n" +
                    "CONSTRAINT sqlite_autoindex_t_file_read_1 PRIMARY KEY (path));\n");
            cache.addInitStatement("CREATE TABLE IF NOT EXISTS t_file_seed (\n" +
                    "  seed VARCHAR(100) NOT NULL, \n" +
                    "  type VARCHAR(100) NOT NULL, \n" +
                    "  data VARCHAR(2048), \n" +
                    "  mdate INT64(144) NOT NULL DEFAULT 0,\n" +
                    "CONSTRAINT sqlite_autoindex_t_file_seed_1 PRIMARY KEY (seed));\n");
            cache.addInitStatement("CREATE INDEX IF NOT EXISTS i_file_seed_mdate ON t_file_seed (mdate DESC);");
            cache.addInitStatement("CREATE TABLE IF NOT EXISTS t_cache_opds (\n" +
                    "  seq VARCHAR(50), \n" +
                    "  path VARCHAR(2048), \n" +
                    "  data MEMO,\n" +
                    "  mdate INT64(144) NOT NULL DEFAULT 0,\n" +
                    "CONSTRAINT sqlite_autoindex_t_cache_opds_1 PRIMARY KEY (seq, path));\n");
            cache.open(context);
        } catch (Exception ignored) {
        }
    }

    /** Time spent in cache queries, for the cache settings screen. */
    public static class Stats {
        public long queryCount = 0;
        public long queryMillis = 0;

        /** Counts one query that started at start (System.currentTimeMillis). */
        public synchronized void addQueryTime(long start) {
            queryCount++;
            queryMillis += System.currentTimeMillis() - start;
        }
    }

    private final Stats stats = new Stats();

    public Stats getStats() {
        return stats;
    }

    /** The caches can be used: the CONFIG database is open. */
    public boolean isAvailable() {
        return isConfigReady();
    }

    public SqliteCache getDb(CacheKind type) {
        return getDatabase(type);
    }

    public boolean isConfigReady() {
        return isReady(CacheKind.CONFIG);
    }

    /**
     * Needs both a non-empty file path and an open database.
     */
    public boolean isReady(CacheKind type) {
        try {
            if (getDatabasePath(type).isEmpty()) return false;
            return isOpen(type);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Checks only the open state, unlike isConfigReady, which also requires a file path.
     */
    public boolean isConfigOpen() {
        return isOpen(CacheKind.CONFIG);
    }

    public boolean isOpen(CacheKind type) {
        try {
            return getDatabase(type).isOpen();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * One try covers both kinds, so a failure on CONFIG skips CACHE.
     */
    public void resetAll() {
        try {
            resetDatabase(CacheKind.CONFIG);
            resetDatabase(CacheKind.CACHE);
        } catch (Exception ignored) {
        }
    }

    public void resetDatabase(CacheKind type) {
    }

    /** Whether the settings database can be used (see isConfigReady). */
    public boolean isReady() {
        return isConfigReady();
    }

    /**
     * Only stored by setConfigHandler within this class.
     */
    private android.os.Handler configHandler = null;

    /** The handler told about settings database changes; null detaches it. */
    public void setConfigHandler(android.os.Handler handler) {
        configHandler = handler;
    }
}
