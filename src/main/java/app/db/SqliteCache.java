/*
 * Wraps one SQLite database for the app: setFileName and setDirPath build filePath, and open
 * creates the file when needed, builds a SqliteHelper over it (or over memory), runs the queued
 * init statements once and starts a background VACUUM. Readable and writable handles are fetched
 * lazily from the helper and cached in readDb and writeDb until closeAll drops them along with the
 * helper. The query methods swallow exceptions and return null (or an empty string for file data)
 * instead of throwing. Before a file database is opened, a size check and a delete-marker file may
 * remove the file so it starts empty.
 */
package app.db;

import app.text.AttributeMap;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.LockHelper;
import app.config.StorageHelper;
import app.files.FileUtils;

// SQLite 数据库封装：管理数据库文件路径、读写连接、初始化语句与后台 VACUUM
public class SqliteCache {
    /**
     * Static, so it is shared by every instance; when true, an existing file is passed to
     * FileUtils.unzipFirstEntry both in ensureFile and again in open.
     */
    private static boolean wipeOnOpen;

    /**
     * SQL queued by addInitStatement and run in order by runInitStatements on the first successful
     * open.
     */
    private final ArrayList<String> initStatements;
    /**
     * Supplies the locks taken around queries, handle creation and acquire/release.
     */
    private final LockHelper lockProvider ;
    /**
     * When true, open overwrites the path fields with memory markers and passes a null name to
     * SqliteHelper, so no file is created, checked or deleted.
     */
    public    boolean inMemory = false;

    protected String      fileSuffix;      // ".db"
    protected String      dirPath;         // 目录
    protected String      fileName;        // 文件名（不含扩展名）
    /**
     * Set only by setDirPath, as dirPath + fileName + fileSuffix; stays empty until both a
     * directory and a name have been given.
     */
    protected String      filePath;
    /**
     * Cached handles from the helper; null until first requested and reset by closeAll.
     */
    private   SQLiteDatabase  readDb     = null;
    private   SQLiteDatabase  writeDb    = null;
    private SqliteHelper helper = null;
    /**
     * Localized message of the last exception caught in ensureFile, open, execute or flush;
     * nothing here clears it.
     */
    private String lastError;
    private boolean failed;
    /**
     * Nonzero once runInitStatements has finished its loop, which blocks later runs; closeAll does
     * not reset it, so reopening does not rerun the statements.
     */
    private long initDoneTime;

    /**
     * The single background VACUUM thread, guarded by synchronized(this); while it is non-null
     * scheduleVacuum starts no other.
     */
    private Thread vacuumThread = null;
    public SqliteCache() {
        fileSuffix      = ".db";
        dirPath         = "";
        fileName        = "";
        filePath        = "";
        lastError       = "";
        failed          = false;
        initDoneTime    = 0;
        initStatements  = new ArrayList<>();
        lockProvider    = new LockHelper();
    }

    /**
     * Body of the background thread: VACUUM is skipped while the write handle is in a transaction
     * or locked by this thread, since SQLite cannot vacuum inside a transaction. The finally block
     * clears vacuumThread only if it still points at this thread, then cancels the watchdog timer.
     */
    private void runVacuum(Timer timer) {
        try {
            if(!isOpen())   return;
            if (getWriteDb() == null) return;
            if(getWriteDb().inTransaction()) return;
            if(getWriteDb().isDbLockedByCurrentThread()) return;
            getWriteDb().execSQL("VACUUM;");
        }catch (Exception ignored){}finally {
            synchronized (this) {
                if (vacuumThread == Thread.currentThread()) vacuumThread = null;
            }
            try {
                timer.cancel();
            }catch (Exception ignored) {}
        }
    }


    /**
     * Splits the trimmed name into base and extension, using "data" when the name is blank; if the
     * extension comes back as "sqlite", fileSuffix becomes ".sqlite", and with no extension the
     * previous suffix (".db" by default) stays.
     */
    public void setFileName(String name) {
        name = name.trim();
        String nameWithoutExtension = AppUtils.getNameWithoutExtension(name.isEmpty() ? "data" : name);
        String suffix               = AppUtils.getExtension(name.isEmpty() ? "data" : name);
        if (suffix != null && ! suffix.isEmpty()) fileSuffix = suffix.startsWith(".") ? suffix : "." + suffix;
        fileName = nameWithoutExtension;
        // Re-runs setDirPath with the current directory so filePath picks up the new name; if no
        // directory was set yet, dirPath is empty and setDirPath returns early.
        setDirPath(dirPath);
    }

    /**
     * Null or empty paths are ignored, and a path that ends up as "/" is replaced by the internal
     * storage root. filePath is rebuilt only once a fileName exists, so setFileName and setDirPath
     * can be called in either order.
     */
    public void setDirPath(String path) {
        if(path == null || path.isEmpty()) return  ;
        this.dirPath = AppUtils.withTrailingSlash(path);
        if(this.dirPath.isEmpty() || this.dirPath.equals("/")) this.dirPath = StorageHelper.getInternalRootOrDefault();
        try{ new File(this.dirPath).mkdirs(); }catch (Exception ignored){}
        if(!fileName.isEmpty())
        {
            this.filePath = AppUtils.joinPath(this.dirPath, this.fileName + this.fileSuffix);
        }
    }


    /**
     * Runs SQL without arguments and collects column 0 of each row, dropping null and empty
     * values. Returns null for no handle, failed open, no rows or any exception, so callers see
     * the same null for "empty" and "error".
     */
    public List<String> queryStrings(Context ctx, String sqlText) {
        failed = false ;
        // getReadDb is checked first, so a query on a cache that was never opened returns null
        // rather than opening it; on an opened cache open(ctx) still runs again, replacing the
        // helper and scheduling another VACUUM, while the query uses the handle fetched here.
        SQLiteDatabase query = getReadDb();
        if(query == null) return null;
        if(!open(ctx)) return null;
        Lock lock = lockProvider.readLock();
        try (android.database.Cursor c = query.rawQuery(sqlText, null)) {
            if(c == null) return null;
            if(c.moveToFirst() && c.getCount() > 0) {
                List<String> params = new ArrayList<>();
                while(true) {
                    if(c.getCount() > 0){
                        String text = c.getString(0);
                        if(text != null && ! text.isEmpty()) params.add(text);
                    }
                    if(!c.moveToNext()) break ;
                }
                return params ;
            }
        }catch (Exception ignored){
        }finally {
            if(lock != null) lockProvider.release(lock);
        }
        return null ;
    }

    /**
     * Same flow as queryStrings, but each row becomes an AttributeMap from column name to string
     * value; rows whose first column is null or empty are skipped.
     */
    public List<AttributeMap> queryRows(Context ctx, String sqlText) {
        failed = false ;
        SQLiteDatabase query = getReadDb();
        if(query == null) return null;
        if(!open(ctx)) return null;
        Lock lock = lockProvider.readLock();
        try (android.database.Cursor c = query.rawQuery(sqlText, null)) {
            if(c == null) return null;
            if(c.moveToFirst() && c.getCount() > 0) {
                List<AttributeMap> params = new ArrayList<>();
                if(c.getCount() < 1) return params;
                String[] names = c.getColumnNames();
                while(true) {
                    // 首列为空的行跳过
                    String text = c.getString(0);
                    if(text != null && ! text.isEmpty()) {
                        AttributeMap row = new AttributeMap();
                        for(int i = 0; i < names.length; i++) {
                            try {
                                // A column whose getString throws is left out of this row's map
                                // instead of dropping the row.
                                row.put(names[i], c.getString(i));
                            }catch (Exception ignored){}
                        }
                        params.add(row);
                    }
                    if(!c.moveToNext()) break ;
                }
                return params ;
            }
        }catch (Exception ignored){
        }finally {
            if(lock != null) lockProvider.release(lock);
        }
        return null ;
    }

    /**
     * Turns an exception from queryFirstString into "", but queryFirstString already catches query
     * errors and returns null, so null still reaches the caller for a missing row or an unopened
     * cache.
     */
    public String queryStringSafe(Context ctx, String sqlText, String ...params)
    {
        failed = false ;
        String  v ;
        try
        {
            v = queryFirstString(ctx, sqlText, params);
        } catch (Exception e)
        {
            v = "";
        }
        return  v;
    }

    /**
     * Binds params to the ? placeholders and returns column 0 of the first row, with SQL NULL
     * turned into ""; null means no handle, failed open, no row or an error.
     */
    public String queryFirstString(Context ctx, String sqlText, String ...params) {
        failed = false ;
        SQLiteDatabase query = getReadDb();
        if(query == null)  return null ;
        if(!open(ctx))  return null ;
        Lock lock = lockProvider.readLock();
        try (android.database.Cursor c = query.rawQuery(sqlText, params))
        {
            if(c == null)  return null;
            if(!c.moveToFirst())  return null;
            if(c.getCount() <= 0)  return null;
            String data = c.getString(0);
            if(data == null) data = "";
            return data ;
        }catch (Exception ignored){
        }
        finally {
            if(lock != null) lockProvider.release(lock);
        }
        return null ;
    }

    public String loadFileData(Context ctx, String fileName) {
        failed = false ;
        SQLiteDatabase query = getReadDb();
        if(query == null)  return "";
        if(!open(ctx))  return "";
        // The name plus "%" is matched with LIKE, so "a/b" also matches "a/b2", and any % or _
        // inside the name acts as a wildcard. Among matches the alphabetically first path wins,
        // and for equal paths the newest mdate.
        String sql = "SELECT data FROM t_file_cache WHERE path LIKE ? ORDER BY path ASC, mdate DESC LIMIT 1";

        Lock lock = lockProvider.readLock();
        try (Cursor cursor = query.rawQuery(sql, new String[]{fileName + "%"})) {
            if (cursor == null) return "";
            if (!cursor.moveToFirst()) return "";

            String data = "";
            if (cursor.getCount() > 0) {
                data = cursor.getString(0);
                if (data == null) data = "";
            }
            return data;
        } catch (Exception ignored) {
        } finally {
            if (lock != null) lockProvider.release(lock);
        }
        return "";
    }


    public void onRelease() {

    }


    /**
     * True once open has built a helper, even before any handle has been obtained; closeAll sets
     * it back to false.
     */
    public boolean isOpen() {
        return helper != null;
    }


    /**
     * Makes sure the database file exists before the helper opens it: first drops an oversized or
     * delete-marked file, then creates an empty database with openOrCreateDatabase and closes it
     * at once. Returns true for in-memory, and false with lastError set if creation throws.
     */
    public boolean ensureFile(Context ctx) {
        String path = filePath ;
        FileUtils.isPathAccessible(ctx, this.dirPath);
        SQLiteDatabase db  = null ;
        try {
            if(inMemory) return true;
            deleteOversizedFile();
            File file = new File(path);
            boolean exists = file.exists();
            if(exists) {
                if(wipeOnOpen) {
                    FileUtils.unzipFirstEntry(ctx, path);
                }
            }
            if(!exists) {
                db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
                if (db == null) return false;
                db.close();
            }
            return true ;
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            if(db != null){
                try{
                    db.close();
                }catch (Exception ignored){}
            }
            return false;
        }
    }

    /**
     * Closes handles and helper if the garbage collector finalizes this object, which happens at
     * an unspecified time or not at all.
     */
    @Override
    protected void finalize() {
        closeAll();
    }

    public boolean exec(String sqlText) {
        return execute(sqlText);
    }

    /**
     * Each queued statement is trimmed and blanks are skipped; a failing statement is ignored and
     * the rest still run, so later statements should not depend on one that may fail. Without a
     * write handle nothing runs and initDoneTime stays 0, so the next open retries.
     */
    public void runInitStatements() {
        if (getWriteDb() == null) return;
        if (initDoneTime > 0) return;
        try {
            for (String sql : initStatements) {
                sql = sql.trim();
                if (sql.isEmpty()) continue;
                try {
                    getWriteDb().execSQL(sql);
                } catch (Exception ignored) {
                }
            }
            initDoneTime = System.currentTimeMillis();
        } catch (Exception ignored) {
        }
    }
    /**
     * For a file database the path setters must be called first. A file database goes through
     * ensureFile and gets a new SqliteHelper on every call, while in-memory mode reuses an
     * existing helper. Any exception records lastError, closes everything and returns false.
     */
    public boolean open(Context ctx) {
        failed = false ;
        try {
            if(inMemory) {
                filePath= ":memory:";
                fileName = ":memory";
                dirPath = ":memory";
                if(helper != null) return true;
            }
            ensureReady();
            if(!ensureFile(ctx)){
                return false;
            }
            if(!inMemory) {
                File file = new File(filePath);
                boolean exists = file.exists();
                if (!exists) {
                    ensureReady();
                    return false;
                }
                if (wipeOnOpen) {
                    FileUtils.unzipFirstEntry(ctx, filePath);
                }
            }
            // SQLiteOpenHelper opens the database lazily; runInitStatements next triggers that
            // through getWriteDb when no write handle is cached.
            helper = new SqliteHelper(ctx, inMemory ? null : this.filePath);
            runInitStatements();
            scheduleVacuum();
            return helper != null ;
        } catch (SQLiteException se) {
            lastError = se.getLocalizedMessage();
            closeAll();
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            closeAll();
        }
        return false;
    }

    /**
     * Only SQLException is caught, so other runtime exceptions from execSQL propagate to the
     * caller.
     */
    public boolean execute(String sqlText) {
        if (getWriteDb() == null) return false;
        try {
            getWriteDb().execSQL(sqlText);
            return true;
        } catch (SQLException se) {
            lastError = se.getLocalizedMessage();
        }
        return false;
    }

    private boolean ensureReady() {

        return true;
    }

    /**
     * Synchronous form of the background VACUUM, with the same transaction and lock guards; errors
     * are ignored.
     */
    public void vacuum() {
        if(!isOpen()) return;
        if (getWriteDb() == null) return;
        try {
            if(getWriteDb().inTransaction()) return;
            if(getWriteDb().isDbLockedByCurrentThread()) return;
            getWriteDb().execSQL("VACUUM;");
        } catch (Exception ignored) {
        }

    }

    // 后台线程执行 VACUUM，2 秒后仍未结束则中断
    public void scheduleVacuum(){
        // Does nothing until open has produced a helper and a write handle; open calls this after
        // runInitStatements, so setup statements have already run.
        if(!isOpen()){
            vacuumThread = null;
            return ;
        }
        if (getWriteDb() == null) {
            vacuumThread = null;
            return;
        }
        try
        {
            Timer timer;
            // Check, creation and start happen under the monitor so two concurrent calls cannot
            // both start a thread; runVacuum takes the same monitor to clear the field.
            synchronized (this) {
                if(vacuumThread != null) return ;
                timer = new Timer();
                vacuumThread = new Thread(()->{
                    runVacuum(timer);
                });
                vacuumThread.start();
            }
            // After 2000 ms the watchdog interrupts a VACUUM that is still running; the field is
            // cleared only when that thread ends, so a later call can then start another.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Copied to a local because runVacuum may clear the field between the null
                        // check and the interrupt.
                        Thread thd = vacuumThread;
                        if(thd != null){
                            thd.interrupt();
                            timer.cancel();
                        }
                    }catch (Exception ignored){}
                }
            }, 2000);
        }catch (Exception ignored){}
    }

    /**
     * Close errors are ignored and the field is nulled regardless, so closeAll always reaches
     * every close step.
     */
    private void closeHelper() {
        try { if (helper != null) helper.close(); } catch (Exception ignored) {}
        helper = null;
    }

    private void closeReadDb() {
        try { if (readDb != null) readDb.close(); } catch (Exception ignored) {}
        readDb = null;
    }

    private void closeWriteDb() {
        try { if (writeDb != null) writeDb.close(); } catch (Exception ignored) {}
        writeDb = null;
    }

    /**
     * Statements added after the first successful open are not run by this instance, since
     * runInitStatements runs only once.
     */
    public void addInitStatement(String sql) {
        if(initStatements == null) return ;
        initStatements.add(sql);
    }

    public boolean canWrite() {
        return getWriteDb() != null;
    }

    // 写入删除标记文件，下次打开时删除数据库文件
    public boolean markForDelete(long sizeOfBytes) {
        // The argument is subtracted from the current time in milliseconds, and the call is
        // refused while the difference is under 1500. Otherwise a marker named ".db_delete_" plus
        // the base file name is written unless a valid one already exists; deleteFileIfOversized
        // removes the database when it finds that marker during the next ensureFile.
        if(inMemory) return false;
        try {
            long now = System.currentTimeMillis() ;
            long delta = now - sizeOfBytes;
            if(delta < 1500) return false ;
            String mainFileName = AppUtils.getNameWithoutExtension(filePath);
            String markFile = ".db_delete_" + mainFileName ;
            String file = MyApp.controller.getEasyviewPath(ContextUtils.getCurrentAppContext(), markFile);
            if(!FileUtils.isValidFile(ContextUtils.getCurrentAppContext(), file)){
                FileUtils.writeTextToPath(ContextUtils.getCurrentAppContext(), file, mainFileName);
            }
            return true ;
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean deleteOversizedFile() {
        return deleteFileIfOversized(true);
    }

    /**
     * True only when the database file was removed. A marker that exists is deleted even when the
     * database file is missing or cannot be deleted.
     */
    public boolean deleteFileIfOversized(boolean checkSize) {
        if(inMemory) return false;
        try {
            // 4 * 1024 * 1024 = 4,194,304 bytes; with checkSize, a larger file is deleted together
            // with its marker before the marker check.
            final int threshold = 4 * 1024 * 1024;
            String mainFileName = AppUtils.getNameWithoutExtension(filePath);
            String markFile = ".db_delete_" + mainFileName ;
            String file = MyApp.controller.getEasyviewPath(ContextUtils.getCurrentAppContext(), markFile);
            File db = new File(filePath);
            File mark = new File(file);

            if(checkSize){
                if(db.exists()){
                    try {
                        if(db.length() > threshold){
                            db.delete();
                            mark.delete();
                            return true ;
                        }
                    }catch (Exception ignored){}
                }
            }
            if (mark.exists()) {
                mark.delete();
                if(! db.exists()) return false;
                if(db.delete())
                {
                    return true ;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void clearInitStatements() {
        if(initStatements == null) return ;
        initStatements.clear();
    }

    /**
     * Closes the cached handles before the helper and always returns true; the init statements and
     * initDoneTime are kept.
     */
    public boolean closeAll() {
        try {
            onRelease();
            closeReadDb();
            closeWriteDb();
            closeHelper();
        } catch (Exception ignored) {
        }
        return true;
    }
    public boolean isWriteReady() {
        return getWriteDb() != null;
    }

    /** The writable database, which the cache tables are read and written through. */
    public SQLiteDatabase getDatabase() {
        return getWriteDb();
    }

    /** Holds the write lock over a run of statements until release(). */
    public void acquire() {
        // If writeLock() returns null nothing is locked; each acquire should be matched by one
        // release.
        Lock lock = lockProvider.writeLock();
        if (lock != null) lock.lock();
    }

    public void release() {
        lockProvider.releaseCurrent();
    }

    /**
     * Lazily asks the helper for a readable handle and caches it; a failure is swallowed and
     * leaves null, so the next call tries again.
     */
    public SQLiteDatabase getReadDb() {
        if(helper == null) return null;
        if(readDb == null) {
            Lock lock = lockProvider.readLock();
            try {
                readDb = helper.getReadableDatabase();
            }catch (Exception ignored){
            }finally {
                lockProvider.release(lock);
            }
        }
        return readDb;
    }
    /**
     * Same lazy caching for the writable handle; getWritableDatabase is where SQLiteOpenHelper
     * opens the file and runs onCreate or onUpgrade.
     */
    public SQLiteDatabase getWriteDb() {
        if(helper == null) return null;
        if(writeDb == null) {
            Lock lock = lockProvider.readLock();
            try {
                writeDb = helper.getWritableDatabase();
            }catch (Exception ignored){
            }finally {
                lockProvider.release(lock);
            }
        }
        return writeDb;
    }


    public String getFilePath() {
        return filePath;
    }

    public SqliteHelper getHelper() {
        return helper;
    }

    /** Writes what the database holds into its main file (a WAL checkpoint). */
    public boolean flush() {
        SQLiteDatabase db = getWriteDb();
        if (db == null) return false;
        try (Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            c.moveToFirst();
            return true;
        } catch (SQLException se) {
            lastError = se.getLocalizedMessage();
        }
        return false;
    }

    public boolean save() {
        return flush();
    }
}
