/*
 * Keeps file records in the t_file_seed table of the CONFIG cache database, keyed by a seed
 * string. Saving goes from saveSeed to saveSeedWithData to upsertSeed: the type comes from the
 * path, the record's path is swapped for a "#SEED" marker, and the text is written by UPDATE or
 * INSERT. Loading goes from loadSeedForFile to loadSeed, which reads and parses the stored text;
 * the caller's path then replaces the marker. Every method that touches the database first
 * requires isCacheReady.
 */
package app.viewer;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.db.SqliteCache;
import app.files.FileRecord;

public class SeedStore extends CacheChecker {

    public SeedStore() {
    }


    public FileRecord loadSeed(Context context, CacheManager cacheMgr, String key) {
        if (!isCacheReady(cacheMgr)) return null;
        try {
            if (key == null) return null;
            // Only keys starting with "ezfs_" are looked up; any other key answers null without a
            // query.
            if (!key.startsWith("ezfs_")) return null;
            SqliteCache cache = cacheMgr.getDatabase(CacheManager.CacheKind.CONFIG);
            // sqlEscapeString quotes the key as an SQL string literal. The data column of the
            // first match is parsed back into a FileRecord.
            String sql = "SELECT data FROM t_file_seed WHERE seed = " + DatabaseUtils.sqlEscapeString(key) + " ";
            String result = cache.queryFirstString(context, sql);
            if (result == null || result.isEmpty()) return null;
            return FileRecord.parse(result);
        } catch (Exception e) {
        }
        return null;
    }


    public boolean saveSeed(Context context, CacheManager cacheMgr, FileRecord fileRecord, long date, boolean insertOnly) {
        if (fileRecord == null) return false;
        if (!isCacheReady(cacheMgr)) return false;

        try {
            String path = StorageHelper.resolvePath(context, fileRecord.getFirstSegment());
            // The stored type is the lower-cased AppUtils.getBaseName of the resolved path. An
            // empty one makes the save fail before any database work.
            String type = AppUtils.getBaseName(path).toLowerCase();
            if (type != null && !type.isEmpty()) {
                return saveSeedWithData(context, cacheMgr, fileRecord, type, date, insertOnly);
            }
        } catch (Exception e) {
        }
        return false;
    }


    public  boolean saveSeedWithData(Context context, CacheManager cacheMgr, FileRecord fileRecord, String type, long date, boolean insertOnly) {
        if (fileRecord == null) return false;
        if (!isCacheReady(cacheMgr)) return false;

        try {
            FileRecord record = new FileRecord();
            // Works on a new record filled by copyFrom, so the segment swap below changes that
            // record and not the argument.
            record.copyFrom(fileRecord);
            String key = record.getEzfsKey();
            String path = StorageHelper.resolvePath(context, record.getFirstSegment());
            if (key == null || key.isEmpty()) {
                key = AppUtils.computeCacheKey(context, path);
            }
            if (type == null || type.isEmpty() || key == null || key.isEmpty()) return false;
            // Stores the wrapped "#SEED" marker in place of the path; loadSeedForFile puts the
            // caller's path back wherever it finds the marker.
            record.setSegment(0, StorageHelper.wrapVolumeKey("#SEED"));
            String data = record.toString();
            if (data == null || data.isEmpty()) return false;
            return upsertSeed(cacheMgr, type, key, data, date, insertOnly, true);
        } catch (Exception e) {
        }
        return false;
    }

    public boolean upsertSeed(CacheManager cacheMgr, String fileType, String key, String data, long date, boolean insertOnly, boolean useUpdate) {
        if (!isCacheReady(cacheMgr)) return false;
        if (fileType == null || fileType.isEmpty()) return false;
        if (key == null || key.isEmpty()) return false;
        if (date <= 0) date = System.currentTimeMillis();

        SqliteCache conf_db = cacheMgr.getDatabase(CacheManager.CacheKind.CONFIG);
        if (conf_db == null) return false;

        String insertSql = "INSERT INTO t_file_seed (seed, type, data, mdate) VALUES (?, ?, ?, ?);";
        String updateSql = "UPDATE t_file_seed SET type=?, data=?, mdate=? WHERE seed=?; ";
        String updateSql_sub = "UPDATE t_file_seed SET type=?, data=?, mdate=? WHERE seed=? AND mdate < ?; ";

        try {
            conf_db.canWrite();
            // With insertOnly, an UPDATE is tried first. With useUpdate it only replaces a row
            // whose mdate is older than date: a stored 200 and a date of 100 change nothing. One
            // changed row sets CacheManager.paused and returns true; otherwise, or on an
            // exception, control falls through to the INSERT.
            if (insertOnly) {
                try {
                    String sqlSecond = useUpdate ? updateSql_sub : updateSql;
                    try (SQLiteStatement statement = conf_db.getWriteDb().compileStatement(sqlSecond)) {
                        // Bindings follow the placeholders: type, data, mdate and seed, then mdate
                        // again for the older-than test.
                        statement.clearBindings();
                        statement.bindString(1, fileType);
                        statement.bindString(2, data);
                        statement.bindLong(3, date);
                        statement.bindString(4, key);
                        if (useUpdate) statement.bindLong(5, date);
                        int changes = statement.executeUpdateDelete();
                        if (changes >= 1) {
                            CacheManager.paused = true;
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // The INSERT binds seed, type, data and mdate in column order. A row id of zero or
            // more sets CacheManager.paused and counts as success.
            try (SQLiteStatement statement = conf_db.getWriteDb().compileStatement(insertSql)) {
                statement.clearBindings();
                statement.bindString(1, key);
                statement.bindString(2, fileType);
                statement.bindString(3, data);
                statement.bindLong(4, date);

                long rowId = statement.executeInsert();
                if (rowId >= 0) {
                    CacheManager.paused = true;
                    return true;
                }
            } catch (Exception e) {
            }
        } finally {
            // Runs on every path after the database was obtained, pairing with canWrite above.
            conf_db.isWriteReady();
        }
        // Reached when neither statement wrote a row, so in insertOnly mode the result is still
        // true.
        return insertOnly;
    }

    public FileRecord loadSeedForFile(Context context, CacheManager cacheMgr, FileRecord fileRecord) {
        if (!isCacheReady(cacheMgr)) return null;
        if (fileRecord == null) return null;
        try {
            // A record without an ezfs key gets one computed from its resolved path, stored on the
            // caller's record before the lookup.
            if (fileRecord.getEzfsKey().isEmpty()) {
                fileRecord.setEzfsKey(AppUtils.computeCacheKey(context, StorageHelper.resolvePath(context, fileRecord.getFirstSegment())));
            }
            FileRecord record = loadSeed(context, cacheMgr, fileRecord.getEzfsKey());
            if (record == null) return null;

            String volumeKey = StorageHelper.wrapVolumeKey("#SEED");
            if (record.getFirstSegment().startsWith(volumeKey)) {
                record.setSegment(0, fileRecord.getFirstSegment());
            }
            return record;
        } catch (Exception e) {
        }
        return null;
    }
}
