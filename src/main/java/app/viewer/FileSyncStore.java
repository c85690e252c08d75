/*
 * Keeps a local SQLite table of per-file sync rows, keyed by seed, each with a type, a data string
 * and a modification time, and applies remote rows to it. openDatabase creates the table and an
 * mdate index in a directory chosen by the constructor flag. Every other operation first calls
 * isAvailable(true), so nothing happens until sync is enabled with a host set and the database is
 * open. syncAll wipes the table, merges each remote row's FileRecord through mergeEntry, stores it
 * with saveEntry's insert-then-update path and, unless readOnly, hands it to CacheManager;
 * purgeOld trims the table by age and count.
 */
package app.viewer;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.db.SqliteCache;
import app.files.FileRecord;
import app.text.AttributeMap;
import app.viewer.SyncManager.SyncSettings;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.alvario.easyview.MyApp;

import java.util.List;

public class FileSyncStore extends SqliteCache {
    /**
     * Set from the constructor flag. openDatabase uses it to pick the cache directory over the
     * files directory, and it stops syncAll from caching records.
     */
    private boolean readOnly;

    /**
     * Oldest and newest mdate among the rows saved by the last syncAll. Both are reset to 0 at its
     * start and stay 0 if nothing was saved.
     */
    public long minDate = 0;
    public long maxDate = 0;

    public FileSyncStore(Context context, boolean enabled) {
        try {
            readOnly = enabled;
        } catch (Exception error) {
            // skip init
        }
    }

    public static String getDbPath(Context context, boolean allowCache) {
        try {
            String directory = getDbDir(context, allowCache);
            if (directory == null || directory.isEmpty()) return "";
            return AppUtils.joinPath(directory, "ezview_sync.db");
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Joins the file name, then takes the parent back, so the result is the directory that
     * getDbPath joins onto. Returns an empty string for a missing base path or on an exception.
     */
    public static String getDbDir(Context context, boolean allowCache) {
        try {
            String basePath = allowCache ? ThumbCache.getFileCacheDir(context) : StorageHelper.getAppFilesDir(context);
            if (basePath == null || basePath.isEmpty()) return "";
            String legacyPath = AppUtils.joinPath(basePath, "ezview_sync.db");
            return AppUtils.getParentPath(legacyPath);
        } catch (Exception error) {
            return "";
        }
    }

    public void clearTable() {
        if (!isAvailable(true)) return;
        try {
            // A DELETE is skipped while the write database is inside a transaction, rather than
            // being mixed into it.
            if (getWriteDb().inTransaction()) return;
        } catch (Exception error) {
            // skip transaction check
        }

        try {
            exec("DELETE FROM t_file_sync;");
        } catch (Exception error) {
            // skip clear
        }
    }

    /**
     * Returns true only if a row was inserted or updated. The insert runs first. Because seed is
     * the table's primary key, a seed that is already present makes the insert fail, and when
     * existsOk is set the row is updated instead. With useLocalDb the write is bracketed by
     * canWrite and, in the finally, by isWriteReady.
     */
    public boolean saveEntry(Context context, String seed, String type, String data, long modifiedAt, boolean existsOk, boolean skipIfExists, boolean useLocalDb) {
        if (!isAvailable(true)) return false;

        SQLiteStatement stmt = null;

        try {
            if (useLocalDb) {
                try {
                    canWrite();
                } catch (Exception error) {
                    return false;
                }
            }

            // Zero or negative times become now, so every stored row gets a positive mdate.
            if (modifiedAt <= 0) modifiedAt = System.currentTimeMillis();

            try {
                String qry = "INSERT INTO t_file_sync (seed, type, data, mdate) VALUES (?, ?, ?, ?);";
                stmt = getWriteDb().compileStatement(qry);
                stmt.clearBindings();
                stmt.bindString(1, seed);
                stmt.bindString(2, type);
                stmt.bindString(3, data);
                stmt.bindLong(4, modifiedAt);
                long id = stmt.executeInsert();
                // Both success paths set CacheManager.paused before returning.
                if (id >= 0) {
                    CacheManager.paused = true;
                    return true;
                }
            } catch (Exception error) {
                // insert fail
            } finally {
                try { if (stmt != null) stmt.close(); } catch (Exception error) {}
                stmt = null;
            }

            if (!existsOk) return false;

            try {
                // With skipIfExists, a stored row at least 20000 newer is kept. For modifiedAt
                // 100000, a stored mdate of 115000 is below 120000 and is overwritten; one of
                // 125000 is not.
                String qry = skipIfExists
                        ? "UPDATE t_file_sync SET type=?, data=?, mdate=? WHERE seed=? AND mdate < ?; "
                        : "UPDATE t_file_sync SET type=?, data=?, mdate=? WHERE seed=?; ";
                stmt = getWriteDb().compileStatement(qry);
                stmt.clearBindings();
                stmt.bindString(1, type);
                stmt.bindString(2, data);
                stmt.bindLong(3, modifiedAt);
                stmt.bindString(4, seed);
                if (skipIfExists) {
                    stmt.bindLong(5, (modifiedAt + 20000));
                }
                int count = stmt.executeUpdateDelete();
                if (count >= 1) {
                    CacheManager.paused = true;
                    return true;
                }
            } catch (Exception error) {
                // update fail
            } finally {
                try { if (stmt != null) stmt.close(); } catch (Exception error) {}
            }
        } finally {
            if (useLocalDb) {
                isWriteReady();
            }
        }

        return false;
    }

    /**
     * Returns null only when remoteData fails to parse. The remote record wins as parsed when
     * there is no local record, when the local key can't be computed, or when syncKey names
     * another key. When the keys match and the remote time is older, the local time, minPage and
     * currentPage are copied onto it. For example, remote 1000 against local 2000 returns the
     * remote record stamped 2000 with the local pages.
     */
    public FileRecord mergeEntry(Context context, String syncKey, String remoteData, FileRecord existing) {
        FileRecord remote = FileRecord.parse(remoteData);
        if (remote == null) return null;

        if (existing == null) return remote;

        try {
            String localKey = existing.getEzfsKeyOrEmpty();
            if (localKey == null || localKey.isEmpty()) {
                // A missing key is derived from the resolved first path segment and stored on the
                // existing record, so later calls reuse it.
                String dir  = StorageHelper.resolvePath(context, existing.getFirstSegment());
                localKey = AppUtils.computeCacheKey(context, dir);
                existing.setEzfsKey(localKey);
                if (localKey == null || localKey.isEmpty()) return remote;
            }

            // A null or empty syncKey skips the comparison and returns the remote record
            // unchanged.
            if (syncKey != null && !syncKey.isEmpty()) {
                if (!syncKey.equals(localKey)) return remote;

                long remoteTime = remote.getModifiedAt();
                long localTime = existing.getModifiedAt();
                if (remoteTime < localTime) {
                    remote.setModifiedAt(localTime);
                    remote.minPage = existing.minPage;
                    remote.currentPage = existing.currentPage;
                    remote.modifiedAt = existing.modifiedAt;
                    long newRemoteTime = remote.getModifiedAt();
                }
            }
        } catch (Exception error) {
            // skip file record error
        }

        return remote;
    }

    public void onQueried() {}

    public List<AttributeMap> loadRecent(Context context) {
        try {
            // 7 * 24 * 60 * 60 * 1000 = 604800000 ms. Multiplying by 1000L last makes the product
            // a long.
            long oneWeek = (7 * 24 * 60 * 60 * 1000L);
            long fromTime = (System.currentTimeMillis() - oneWeek);
            return loadSince(context, fromTime);
        } catch (Exception error) {
            return null;
        }
    }

    public List<AttributeMap> loadSince(Context context, long fromTime) {
        if (!isAvailable(true)) return null;

        try {
            List<AttributeMap> rows = null;
            String query = "SELECT seed, type, data, mdate FROM t_file_sync";
            // A fromTime of 0 or less loads every row.
            if (fromTime > 0) {
                query += " WHERE mdate > " + fromTime;
            }
            rows = queryRows(context, query);
            onQueried();
            return rows;
        } catch (Exception error) {
            // query fail
        }

        return null;
    }

    /**
     * Closes everything when sync is disabled or has no host, and does nothing when the database
     * is already open. The init statements are added before open, so the table (with seed as
     * primary key) and the descending mdate index exist on first use.
     */
    public void openDatabase(Context context) {
        if (!isAvailable(false)) {
            closeAll();
            return;
        }

        if (isOpen()) return;
        boolean allowCacheDir = readOnly;
        String directory = getDbDir(context, allowCacheDir);
        if (directory == null || directory.isEmpty()) return;
        try {
            setFileName("ezview_sync.db");
            setDirPath(directory);
            addInitStatement("CREATE TABLE IF NOT EXISTS t_file_sync (\n" + "  seed VARCHAR(100), \n" + "  type VARCHAR(100), \n" + "  data VARCHAR(2048), \n" + "  mdate INT64(144) NOT NULL DEFAULT 0, \n" + "  CONSTRAINT sqlite_autoindex_t_file_sync_1 PRIMARY KEY (seed));\n");
            addInitStatement("CREATE INDEX IF NOT EXISTS i_file_sync_mdate ON t_file_sync (mdate DESC);");
            open(context);
        } catch (Exception error) {
            // skip open db
        }
    }

    /**
     * With permissionOnly false, only the settings are checked, so openDatabase can call this
     * before the database exists. With true, the database must also be open. Any exception reads
     * as unavailable.
     */
    public boolean isAvailable(boolean permissionOnly) {
        try {
            if (!MyApp.settings.isSyncEnabled()) return false;
            String hostName = MyApp.settings.getSyncHost();
            if (hostName.isEmpty()) return false;

            if (permissionOnly) {
                return isOpen();
            }

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns false for null rows, an unavailable store or an exception; otherwise it returns
     * true, even when no row was saved. The table is cleared first, so afterwards it holds only
     * the remote rows that saved. The same merge1 record is merged against every row. The finally
     * clears CacheManager's cache and calls isWriteReady, matching the canWrite at the start.
     */
    public boolean syncAll(Context context, List<AttributeMap> remoteRows, FileRecord merge1) {
        if (remoteRows == null) return false;
        if (!isAvailable(true)) return false;

        try {
            minDate = 0;
            maxDate = 0;
            canWrite();
            CacheManager.closeCache();
            clearTable();

            for (AttributeMap row : remoteRows) {
                String syncKey = row.getString("seed");
                String syncType = row.getString("type");
                String syncData = row.getString("data");
                long syncDate = row.getLong("mdate");

                FileRecord merged = mergeEntry(context, syncKey, syncData, merge1);
                if (merged == null) continue;

                syncData = merged.toString();
                // existsOk and skipIfExists are true and useLocalDb is false. A duplicate seed in
                // remoteRows therefore updates the earlier row unless that row is at least 20000
                // newer, and the canWrite/isWriteReady bracketing stays with syncAll.
                if (saveEntry(context, syncKey, syncType, syncData, syncDate, true, true, false)) {
                    SyncSettings.synced = true;
                    if (minDate == 0 || minDate > syncDate) minDate = syncDate;
                    if (maxDate < syncDate) maxDate = syncDate;
                }

                if (readOnly) continue;

                // Parsed again from the merged string and keyed with syncKey before caching.
                FileRecord record = FileRecord.parse(syncData);
                if (record == null) continue;
                record.setEzfsKey(syncKey);
                CacheManager.cacheEntryWithKey(context, record, syncType, syncDate);
            }
        } catch (Exception error) {
            return false;
        } finally {
            CacheManager.clearCache();
            isWriteReady();
        }

        return true;
    }

    /**
     * Runs two deletes between canWrite and isWriteReady. The first drops rows whose mdate is more
     * than a week before now. The second keeps only the 20 newest remaining rows by mdate, so at
     * most 20 rows survive. Each delete can fail on its own without stopping the other.
     */
    public void purgeOld(Context context, long maxDate) {
        if (!isAvailable(true)) return;

        try {
            SQLiteStatement stmt = null;
            canWrite();
            long now = System.currentTimeMillis();
            long oneWeek = (now - (7 * 24 * 60 * 60 * 1000L));

            try {
                String qry = "DELETE FROM t_file_sync WHERE mdate < ?;";
                stmt = getWriteDb().compileStatement(qry);
                stmt.clearBindings();
                stmt.bindLong(1, oneWeek);
                stmt.executeUpdateDelete();
            } catch (Exception error) {
                // skip delete
            } finally {
                try { if (stmt != null) stmt.close(); } catch (Exception error) {}
                stmt = null;
            }
            try {
                String qry = "DELETE FROM t_file_sync \n" +
                        "WHERE seed NOT IN ( \n" +
                        "  SELECT seed \n" +
                        "  FROM t_file_sync \n" +
                        "  WHERE mdate > ? \n" +
                        "  ORDER BY mdate DESC \n" +
                        "  LIMIT ? \n" +
                        ");";
                stmt = getWriteDb().compileStatement(qry);
                stmt.clearBindings();
                stmt.bindLong(1, oneWeek);
                stmt.bindLong(2, 20);
                stmt.executeUpdateDelete();
            } catch (Exception error) {
                // skip purge
            } finally {
                try { if (stmt != null) stmt.close(); } catch (Exception error) {}
            }
        } finally {
            isWriteReady();
        }
    }
}
