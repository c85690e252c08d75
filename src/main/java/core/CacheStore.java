/*
 * Stores and reads JSON cache data in SQLite tables reached through a CacheManager: per-type
 * entries in t_cache, ids keyed by file name in t_cache_id, per-file read data in t_file_read, and
 * OPDS pages grouped by a sequence string in t_cache_opds. Most public methods first check that
 * the manager is present and available and normalize paths with StorageHelper.trimPath. They then
 * hand off to private helpers, which write with bound statements and read with quoted query
 * strings. Exceptions are caught and turned into false, null or "", so callers cannot tell an
 * error from a miss. Every write stamps mdate with the current time. Purges delete rows older than
 * a cutoff, and saves into the CONFIG store run such a purge only when none is recorded in the
 * last two hours, using one static timestamp.
 */
package core;

import app.files.FileRecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.config.AppUtils;
import app.config.StorageHelper;

import app.db.SqliteCache;
import app.viewer.CacheChecker;
import app.viewer.CacheManager;
import app.viewer.PendingMessageHolder;


/**
 * Instances keep no fields of their own. The only state is the static cleanup timestamp, which
 * every instance in the process shares.
 */
public class CacheStore extends CacheChecker {

    /**
     * Milliseconds since the epoch of the last throttled cleanup. Zero means no cleanup has been
     * recorded, and isCleanupRecent then answers false.
     */
    private static long lastCleanupTime = 0;

    private static void recordCleanupTime() {
        try {
            lastCleanupTime = System.currentTimeMillis();
        } catch (Exception ignored) {
        }
    }

    /**
     * Upserts one row keyed by type and trimmed key, stamped with the current time. Returns true
     * only when executeInsert reports a row id of 1 or more; a null or unavailable manager, a
     * missing database or any exception gives false. The acquire is paired with a release in
     * finally, so the database hold is given back even when the insert throws.
     */
    private boolean writeCache(Context context, CacheManager cache, String type, String key, String json) {
        if (cache == null) return false;
        if (!cache.isAvailable()) return false;
        SqliteCache kv = null;
        try {
            kv = cache.getDatabaseByPath(context, type, key);
            if (kv == null) return false;
            kv.acquire();
            SQLiteDatabase db = kv.getDatabase();
            String path = StorageHelper.trimPath(context, key);
            try (SQLiteStatement insertStatement = db.compileStatement("INSERT OR REPLACE INTO t_cache (type, path, data, mdate) VALUES (?, ?, ?, ?);")) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, type);
                insertStatement.bindString(2, path);
                insertStatement.bindString(3, json);
                insertStatement.bindLong(4, System.currentTimeMillis());
                long insertedId = insertStatement.executeInsert();
                if (insertedId >= 1) return true;
            }
        } catch (Exception ignored) {
        } finally {
            if (kv != null) kv.release();
        }
        return false;
    }

    private boolean touchEntry(Context context, SqliteCache kv, String type, String key) {
        return false;
    }

    /**
     * Returns the stored JSON for type and key, or null on a miss, an empty value or any
     * exception. A positive threshold adds an mdate filter, so only rows written at or after that
     * instant count; zero or a negative value reads a row regardless of age.
     */
    private String readCache(Context context, CacheManager cache, String type, String key, long cacheExpiryThreshold) {
        if (cache == null) return null;
        if (!cache.isAvailable()) return null;
        try {
            SqliteCache kv = cache.getDatabaseByPath(context, type, key);
            // Single quotes are doubled so a value such as O'Neil becomes O''Neil and stays inside
            // the SQL string literal. The type is escaped the same way below, after String.valueOf
            // turns a null type into the text null.
            String escapedKey = key.replace("'", "''");
            String where = "type = '" + String.valueOf(type).replace("'", "''") + "' AND path = '" + escapedKey + "'";
            String query = "SELECT data FROM t_cache WHERE " + where + " LIMIT 1";
            if (cacheExpiryThreshold > 0) {
                query = "SELECT data FROM t_cache WHERE " + where + " AND mdate >= " + cacheExpiryThreshold + " LIMIT 1";
            }
            long start = System.currentTimeMillis();
            String json = kv.queryStringSafe(context, query);
            // The elapsed time since start is recorded in the manager's stats whether or not a row
            // was found.
            cache.getStats().addQueryTime(start);
            if (json == null || json.isEmpty()) return null;
            touchEntry(context, kv, type, escapedKey);
            return json;
        } catch (Exception ignored) {
        }
        return null;
    }

    // True when a cleanup ran within the last two hours.
    private static boolean isCleanupRecent() {
        try {
            long now = System.currentTimeMillis();
            long lastTime = lastCleanupTime;
            // Example: with lastCleanupTime at 1,000,000 and now at 7,000,000, the cutoff is
            // 7,000,000 − 7,200,000 = −200,000, so the check is true. Once now passes 8,200,000
            // the check turns false.
            if (lastTime <= 0) return false;
            return lastTime >= (now - 7200000L);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Deletes every t_cache row whose mdate is older than now minus timeout. Example: a timeout of
     * 86,400,000 ms removes rows written more than a day ago. A null or closed database, or a
     * timeout of zero or less, leaves the table untouched.
     */
    private void purgeExpiredCache(Context context, SqliteCache kv, long timeout) {
        if (kv == null) return;
        if (!kv.isOpen()) return;
        if (timeout <= 0) return;
        try {
            kv.acquire();
            long limit = System.currentTimeMillis() - timeout;
            SQLiteDatabase db = kv.getDatabase();
            try (SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM t_cache WHERE mdate < ?")) {
                if (deleteStatement == null) return;
                deleteStatement.bindLong(1, limit);
                deleteStatement.executeUpdateDelete();
            }
        } catch (Exception ignored) {
        } finally {
            kv.release();
        }
    }

    /**
     * Same cutoff rule as purgeExpiredCache, applied to the t_cache_id table.
     */
    private void purgeExpiredIds(Context context, SqliteCache kv, long timeout) {
        if (kv == null) return;
        if (!kv.isOpen()) return;
        if (timeout <= 0) return;
        try {
            kv.acquire();
            long limit = System.currentTimeMillis() - timeout;
            SQLiteDatabase db = kv.getDatabase();
            try (SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM t_cache_id WHERE mdate < ?")) {
                if (deleteStatement == null) return;
                deleteStatement.bindLong(1, limit);
                deleteStatement.executeUpdateDelete();
            }
        } catch (Exception ignored) {
        } finally {
            kv.release();
        }
    }

    private void purgeOldFileReads(Context context, SqliteCache kv) {
        if (kv == null) return;
        if (!kv.isOpen()) return;
        // The cast makes the first product a long, so the whole chain is computed in long
        // arithmetic. The result is 15,552,000,000 ms, well past Integer.MAX_VALUE
        // (2,147,483,647), which int arithmetic would overflow.
        final long SIX_MONTHS_MS = (long) 180 * 24 * 60 * 60 * 1000;
        SQLiteStatement deleteStatement = null;
        try {
            kv.acquire();
            long limit = System.currentTimeMillis() - SIX_MONTHS_MS;
            SQLiteDatabase db = kv.getDatabase();
            deleteStatement = db.compileStatement("DELETE FROM t_file_read WHERE mdate < ?");
            if (deleteStatement == null) return;
            deleteStatement.bindLong(1, limit);
            deleteStatement.executeUpdateDelete();
        } catch (Exception ignored) {
        } finally {
            if (deleteStatement != null) {
                try {
                    deleteStatement.close();
                } catch (Exception ignored) {
                }
            }
            kv.release();
        }
    }

    /**
     * Runs on the background thread started by deleteStaleAsync. It removes rows for this type and
     * trimmed path whose mdate is strictly below the time captured when the delete was scheduled.
     * A row rewritten after that instant carries a newer mdate and survives.
     */
    private static void deleteStaleCache(Context context, String key, CacheManager cache, String type, long mdate) {

        SqliteCache kv = null;
        SQLiteStatement deleteStaleStatement = null;

        try {
            String path = StorageHelper.trimPath(context, key);
            kv = cache.getDatabaseByPath(context, type, path);
            if (kv == null) return;

            kv.acquire();
            SQLiteDatabase db = kv.getDatabase();
            String deleteSql = "DELETE FROM t_cache WHERE type=? AND path=? AND mdate < ?;";
            deleteStaleStatement = db.compileStatement(deleteSql);
            deleteStaleStatement.clearBindings();
            deleteStaleStatement.bindString(1, type);
            deleteStaleStatement.bindString(2, path);
            deleteStaleStatement.bindLong(3, mdate);
            deleteStaleStatement.executeUpdateDelete();

        } catch (Exception ignored) {
        } finally {
            if (kv != null) {
                kv.release();
            }
            if (deleteStaleStatement != null) {
                deleteStaleStatement.close();
            }
        }
    }

    /**
     * Writes data under path in the database chosen by getDatabaseByKey. With replace set, an
     * existing row is overwritten; without it, a plain INSERT is used. Success here means a row id
     * of 0 or more, while executeInsert reports −1 on failure. Any exception gives false.
     */
    public boolean insertFileRead(Context context, CacheManager cache, String path, String data, boolean replace) {
        if (cache == null) return false;
        if (!cache.isAvailable()) return false;
        SQLiteStatement insertReadStatement = null;
        try {
            SqliteCache kv = cache.getDatabaseByKey(context, path);
            if (!replace) {
                insertReadStatement = kv.getDatabase().compileStatement("INSERT INTO t_file_read (path, data, mdate) VALUES (?, ?, ?);");
                insertReadStatement.clearBindings();
                insertReadStatement.bindString(1, path);
                insertReadStatement.bindString(2, data);
                insertReadStatement.bindLong(3, System.currentTimeMillis());
            } else {
                String sql = "INSERT OR REPLACE INTO t_file_read (path, data, mdate) VALUES (?, ?, ?);";
                insertReadStatement = kv.getDatabase().compileStatement(sql);
                insertReadStatement.clearBindings();
                insertReadStatement.bindString(1, path);
                insertReadStatement.bindString(2, data);
                insertReadStatement.bindLong(3, System.currentTimeMillis());
            }
            long insertedId = insertReadStatement.executeInsert();
            return insertedId >= 0;
        } catch (Exception ignored) {
        } finally {
            if (insertReadStatement != null) {
                try {
                    insertReadStatement.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * OPDS pages always go to the CACHE-kind database, keyed by seq and the trimmed path. The
     * replace flag only switches between INSERT OR REPLACE and a plain INSERT. True needs a row id
     * of at least 1.
     */
    public boolean insertOpdsCache(Context context, CacheManager cache, String seq, String path, String data, boolean replace) {
        if (cache == null) return false;
        if (!cache.isAvailable()) return false;
        SQLiteStatement insertOpdsStatement = null;
        try {
            String storedPath = StorageHelper.trimPath(context, path);
            SqliteCache kv = cache.getDb(CacheManager.CacheKind.CACHE);
            String sql = "INSERT OR REPLACE INTO t_cache_opds (seq, path, data, mdate) VALUES (?, ?, ?, ?);";
            if (!replace) {
                sql = "INSERT INTO t_cache_opds (seq, path, data, mdate) VALUES (?, ?, ?, ?);";
            }
            insertOpdsStatement = kv.getDatabase().compileStatement(sql);
            insertOpdsStatement.clearBindings();
            insertOpdsStatement.bindString(1, seq);
            insertOpdsStatement.bindString(2, storedPath);
            insertOpdsStatement.bindString(3, data);
            insertOpdsStatement.bindLong(4, System.currentTimeMillis());
            long rowId = insertOpdsStatement.executeInsert();
            return rowId >= 1;
        } catch (Exception ignored) {
        } finally {
            if (insertOpdsStatement != null) {
                try {
                    insertOpdsStatement.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Serializes the list with AppUtils.serializeList and writes it through writeCache. Before
     * that, if the type resolves to the CONFIG store and no cleanup is recorded in the last two
     * hours, expired t_cache rows and six-month-old file reads in that store are purged. The
     * cleanup time is then recorded, so later saves skip the purge until two hours pass.
     */
    public boolean saveCacheEntries(Context context, CacheManager cache, String type, String key, List entries) {
        if (cache == null) return false;
        if (!cache.isAvailable()) return false;
        try {
            CacheManager.CacheKind kind = CacheManager.resolveType(context, type, key);
            if (kind == CacheManager.CacheKind.CONFIG && !isCleanupRecent()) {
                purgeExpiredCache(context, cache.getDb(kind), MyApp.settings.cacheDurationMs());
                purgeOldFileReads(context, cache.getDb(kind));
                recordCleanupTime();
            }

            String storedKey = StorageHelper.trimPath(context, key);
            String json = AppUtils.serializeList(entries);
            return writeCache(context, cache, type, storedKey, json);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Maps id to a file for one type in the CONFIG store. Only the file name of the trimmed path
     * is stored, so readCacheId matches by type and file name alone, whatever folder the file sits
     * in. Null or empty id or path does nothing. Expired id rows are purged before each insert.
     */
    public void saveCacheId(Context context, CacheManager cache, String type, String id, String path) {
        if (cache == null) return;
        try {
            if (!cache.isAvailable()) return;
            if (id == null || path == null) return;
            if (id.isEmpty() || path.isEmpty()) return;
            long mdate = System.currentTimeMillis();
            String fileName = AppUtils.getFileName(StorageHelper.trimPath(context, path));

            SQLiteStatement insertIdStatement = null;

            try {
                SqliteCache kv = cache.getDb(CacheManager.CacheKind.CONFIG);
                purgeExpiredIds(context, kv, MyApp.settings.cacheDurationMs());
                String sql = "INSERT OR REPLACE INTO t_cache_id (type, id, path, mdate) VALUES (?, ?, ?, ?);";
                insertIdStatement = kv.getDatabase().compileStatement(sql);
                insertIdStatement.clearBindings();
                insertIdStatement.bindString(1, type);
                insertIdStatement.bindString(2, id);
                insertIdStatement.bindString(3, fileName);
                insertIdStatement.bindLong(4, mdate);
                insertIdStatement.executeInsert();
            } catch (Exception ignored) {
            } finally {
                if (insertIdStatement != null) {
                    insertIdStatement.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The FileRecord built from targetPath is checked with CacheManager.cacheEntry and, when that
     * returns true, synced. This happens before the manager checks, so it runs even when the cache
     * is unavailable. After that, the trimmed target is stored as the data for the trimmed path,
     * with saveToDisk passed on as insertFileRead's replace flag.
     */
    public void storeFileRead(Context context, CacheManager cache, String path, String targetPath, boolean saveToDisk) {
        if (path == null || path.isEmpty() || targetPath == null || targetPath.isEmpty()) return;
        try {
            FileRecord fileRecord = FileRecord.fromPath(targetPath);
            if (CacheManager.cacheEntry(context, fileRecord, -1)) {
                app.viewer.SyncManager.syncRecord(context, fileRecord, -1, true);
            }
        } catch (Exception ignored) {
        }

        String storedPath = StorageHelper.trimPath(context, path);
        String storedTarget = StorageHelper.trimPath(context, targetPath);
        if (cache == null) return;
        if (!cache.isAvailable()) return;
        try {
            insertFileRead(context, cache, storedPath, storedTarget, saveToDisk);
        } catch (Exception ignored) {
        }
    }

    /**
     * The timestamp is taken on the calling thread, before the new thread starts. Only rows older
     * than this call are deleted, however late the thread runs. Each call starts its own Thread.
     */
    public void deleteStaleAsync(Context context, CacheManager cache, String type, String key) {
        if (cache == null) return;
        if (!cache.isAvailable()) return;
        try {
            long mdate = System.currentTimeMillis();
            new Thread(() -> deleteStaleCache(context, key, cache, type, mdate)).start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the stored read data for path, passed through StorageHelper.restoreValue, or "" when
     * the path is empty, the cache is unusable, no row exists or anything throws. The database is
     * picked with the path as given, while the query matches the trimmed path.
     */
    public String readFileRead(Context context, CacheManager cache, String path) {
        if (path == null || path.isEmpty()) return "";
        if (cache == null) return "";
        if (!cache.isAvailable()) return "";
        try {
            String normalized = StorageHelper.trimPath(context, path);
            String sql = "SELECT data FROM t_file_read WHERE path = '" + normalized.replace("'", "''") + "' LIMIT 1";
            List<String> rows = cache.getDatabaseByKey(context, path).queryStrings(context, sql);
            if (rows != null && !rows.isEmpty()) {
                return StorageHelper.restoreValue(context, rows.get(0));
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The now argument is handed to readCache as its expiry threshold. Any positive value drops
     * rows whose mdate is below it, and zero or a negative value disables the age check. Returns
     * null on a miss or an empty value.
     */
    public String readCacheData(Context context, CacheManager cache, String type, String key, long now) {
        if (cache == null) return null;
        if (!cache.isAvailable()) return null;
        try {
            // The storage tables are set up before any path normalization.
            PendingMessageHolder.initLibrary(context);
            String path = StorageHelper.trimPath(context, key);
            String json = readCache(context, cache, type, path, now);
            if (json != null && !json.isEmpty()) {
                return json;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * jsonData is handed on as storeFileRead's target path. It therefore goes through
     * FileRecord.fromPath and trimPath like a path before it is stored.
     */
    public void putFileRead(Context context, CacheManager cache, String path, String jsonData, boolean saveToDisk) {
        storeFileRead(context, cache, path, jsonData, saveToDisk);
    }

    /**
     * Rejects an empty path or empty JSON before touching the cache, then always writes in replace
     * mode, so a later page overwrites one with the same seq and path.
     */
    public boolean saveOpdsEntry(Context context, CacheManager cache, String seq, String path, String entryJson) {
        if (path == null || path.isEmpty()) return false;
        if (entryJson == null || entryJson.isEmpty()) return false;
        if (cache == null) return false;
        if (!cache.isAvailable()) return false;
        try {
            return insertOpdsCache(context, cache, seq, path, entryJson, true);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The CONFIG store is purged with the duration from settings, covering t_cache, then
     * t_cache_id, then t_file_read older than six months. The CACHE store's t_cache rows get a
     * fixed 172,800,000 ms cutoff, which is 48 hours. This path does not update lastCleanupTime.
     */
    public void purgeAllCaches(Context context, CacheManager cache) {
        if (cache == null) return;
        if (!cache.isAvailable()) return;
        try {
            long timeout = MyApp.settings.cacheDurationMs();

            SqliteCache configCache = cache.getDb(CacheManager.CacheKind.CONFIG);
            purgeExpiredCache(context, configCache, timeout);
            purgeExpiredIds(context, configCache, timeout);
            purgeOldFileReads(context, configCache);

            SqliteCache remoteCache = cache.getDb(CacheManager.CacheKind.CACHE);
            long remoteTimeout = 172800000L;
            purgeExpiredCache(context, remoteCache, remoteTimeout);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every t_cache_id row of the given type from the CONFIG store, whatever its age.
     */
    public void deleteIdsByType(CacheManager cache, String type) {
        try {
            if (cache == null) return;
            if (!cache.isAvailable()) return;
            SQLiteStatement statement = null;
            SqliteCache kv = null;
            try {
                kv = cache.getDb(CacheManager.CacheKind.CONFIG);
                kv.acquire();
                SQLiteDatabase db = kv.getDatabase();
                statement = db.compileStatement("DELETE FROM t_cache_id WHERE type=?; ");
                statement.clearBindings();
                statement.bindString(1, type);
                statement.executeUpdateDelete();
            } catch (Exception ignored) {
            } finally {
                if (kv != null) kv.release();
                if (statement != null) statement.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes rows of this seq written more than 20 ms before the call. Example: at now = 10,000,
     * rows with mdate below 9,980 go, and a row written at 9,990 stays. This method does not check
     * isAvailable, only that the CACHE database is open.
     */
    public void purgeOpdsSeq(Context context, CacheManager cache, String seq) {
        if (cache == null) return;
        SqliteCache kv = cache.getDb(CacheManager.CacheKind.CACHE);
        if (!kv.isOpen()) return;
        long now = System.currentTimeMillis();
        long tsOpdsSeq = 20;
        try {
            long before = now - (tsOpdsSeq);
            kv.acquire();
            SQLiteDatabase db = kv.getDatabase();
            try (SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM t_cache_opds WHERE seq = ? AND mdate < ?")) {
                deleteStatement.bindString(1, seq);
                deleteStatement.bindLong(2, before);
                deleteStatement.executeUpdateDelete();
            }
        } catch (Exception ignored) {
        } finally {
            kv.release();
        }
    }

    /**
     * The path is parsed into a FileRecord, and its path is trimmed and reduced to a file name,
     * mirroring how saveCacheId stored it. The id found for that type and name is returned. An
     * empty path, a null record, an unavailable cache or an exception gives "".
     */
    public String readCacheId(Context context, CacheManager cache, String type, String path) {
        if (cache == null) return "";
        try {
            if (!cache.isAvailable()) return "";
            if (path == null || path.isEmpty()) return "";
            FileRecord fileRecord = FileRecord.fromPath(path);
            if (fileRecord == null) return "";
            String fileName = AppUtils.getFileName(StorageHelper.trimPath(context, fileRecord.getPath()));
            String sql = "SELECT id FROM t_cache_id WHERE type='" + String.valueOf(type).replace("'", "''") + "' " + "AND path='" + fileName.replace("'", "''") + "'";
            return cache.getDb(CacheManager.CacheKind.CONFIG).queryFirstString(context, sql);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * When settings disable file reads this returns "" before any cache access, so callers get the
     * same value as a miss.
     */
    public String readFileReadIfEnabled(Context context, CacheManager cache, String path) {
        if (MyApp.settings.isFileReadDisabled()) return "";
        if (path == null || path.isEmpty()) return "";
        if (cache == null) return "";
        if (!cache.isAvailable()) return "";
        return readFileRead(context, cache, path);
    }

    public String readOpdsCache(Context context, CacheManager cache, String seq, String path) {
        if (path == null || path.isEmpty()) return null;
        if (cache == null) return null;
        if (!cache.isAvailable()) return null;
        // A cache written by an older version is emptied on the first read, which marks it
        // current and returns "". A normal miss returns null instead.
        if (!MyApp.settings.isOpdsCacheCurrent()) {
            // The version is marked current before the table is cleared. If the DELETE throws, the
            // old rows stay and are not cleared again on the next read.
            MyApp.settings.updateOpdsCacheVersion(context);
            try {
                SqliteCache kv = cache.getDb(CacheManager.CacheKind.CACHE);
                kv.exec("DELETE FROM t_cache_opds");
            } catch (Exception ignored) {
            }
            return "";
        }
        try {
            String normalized = StorageHelper.trimPath(context, path);
            String query = "SELECT data FROM t_cache_opds WHERE seq = '" + String.valueOf(seq).replace("'", "''") + "' AND path = '" +
                    normalized.replace("'", "''") + "' LIMIT 1";
            SqliteCache kv = cache.getDb(CacheManager.CacheKind.CACHE);
            // Like readFileRead, a stored value goes through StorageHelper.restoreValue, but a
            // miss here gives null rather than "".
            String json = kv.queryFirstString(context, query);
            if (json != null && !json.isEmpty()) {
                return StorageHelper.restoreValue(context, json);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Drops every entry kept for the remote folder's namespace. */
    public void removeEntry(CacheManager cache, String namespace) {
        deleteIdsByType(cache, namespace);
    }

    /** The data kept for key in the namespace, "" when none. */
    public String lookupEntry(Context context, CacheManager cache, String namespace, String key) {
        // key is resolved through FileRecord.fromPath and matched by file name only, as
        // readCacheId does.
        return readCacheId(context, cache, namespace, key);
    }

    /** Keeps data for key in the namespace. */
    public void storeEntry(Context context, CacheManager cache, String namespace, String key, String data) {
        // The arguments are reordered: data becomes the stored id and key becomes the path, which
        // saveCacheId reduces to its file name.
        saveCacheId(context, cache, namespace, data, key);
    }
}
