package app.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.reader.settings.MenuTab;

import com.alvario.easyview.MyApp;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Manages the recently-opened-files history and the last viewed file.
 */
public class RecentFiles extends FileListCache {
    /**
     * Viewer path seen by the last sync or restore. When the path differs from it, syncWith and
     * restoreLastFile register the new path with the cache manager.
     */
    private String lastPath = "";
    /**
     * Holds the text of the last accepted record. addFileChecked clears it first, so after a
     * rejection it stays empty.
     */
    public final FileRecord store;
    /** Path of the last viewed file, as stored in the preferences. */
    private String currentPath = "";

    public RecentFiles() {
        super(MenuTab.MENU_TAB_HISTORY);
        store = new FileRecord();
    }

    // ---------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------


    /**
     * Attempts to insert a single file entry, merging entries with the same path.
     *
     * @param isTrimmed    If true, paths are compared as given; otherwise they are normalized first.
     * @param context      Application context.
     * @param list         Target list, modified in place.
     * @param fileName     Path to add.
     * @param addFirst     Not used.
     * @param checkDup     If true, removes other entries of the same kind from the same directory.
     * @param checkExists  If true, fetches the file size when it is not yet known.
     * @param needUpdate   If true, registers the entry with the cache manager.
     * @return {@code true} if the entry was accepted and added to {@code list}.
     */
    private boolean addFile(boolean isTrimmed, Context context, List<FileRecord> list, String fileName, boolean addFirst, boolean checkDup, boolean checkExists, boolean needUpdate) {
        // Arguments shift here. addFileChecked receives checkExists = true, so the same-path merge
        // always runs. This method's checkExists arrives as autoTrimmed, which gates the file-size
        // fetch.
        return addFileChecked(isTrimmed, context, list, fileName, addFirst, true, checkDup, checkExists, needUpdate);
    }

    private boolean addFileChecked(boolean isTrimmed, Context context, List<FileRecord> list, String fileName, boolean addFirst, boolean checkExists, boolean checkDup, boolean autoTrimmed, boolean needUpdate) {
        // Cleared first, so store holds a value only when the call reaches the reload further
        // down.
        store.clearAll();

        if (list == null) return false;

        // This runs outside the try block, so fileName must not be null or the exception reaches
        // the caller.
        fileName = fileName.trim();

        if (fileName.isEmpty())               return false; // blank
        // A double slash is rejected outright rather than collapsed.
        if (fileName.contains("//"))          return false;
        String filePath = StorageHelper.trimPath(context, fileName);

        if (ThumbCache.isExcludedPath(context, filePath)) return false;

        if (isTrimmed && containsEntry(list, filePath)) {
            store.reload(filePath);
            return false;
        }

        FileRecord fr = FileRecord.parse(filePath);
        if (fr == null) return false;

        // Records whose file reference cannot be found are never added.
        if (!StorageHelper.isFileRefPresent(context, fr)) return false;

        try {
            String trimName = AppUtils.getFileName(fr.getFirstSegment());
            if (trimName.isEmpty()) return false;

            fr.setIsFile(true);

            // ── Step 1: remove entries of the same kind from the same directory ──
            if (checkDup) {
                String extensions = FileExtensions.getImageExtensions();
                if (!extensions.isEmpty() && AppUtils.matchesExtension(fr.getFirstSegment(), extensions)) {
                    String newParent = AppUtils.getParentPath(fr.getFirstSegment());
                    // Walks backwards so removing index i does not shift entries still to be
                    // visited. Null entries are dropped along the way.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        FileRecord entry = list.get(i);
                        if (entry == null) {
                            list.remove(i);
                            markDirty();
                        } else {
                            String entryPath = entry.getFirstSegment();
                            if (extensions.isEmpty() || AppUtils.matchesExtension(entryPath, extensions)) {
                                String oldParent = AppUtils.getParentPath(entryPath);
                                // Directories compare ignoring case, and entries without a parent
                                // path are kept. Example: when both match the extension list,
                                // adding /a/b.zip removes /A/c.zip but keeps /a/x/c.zip.
                                if (oldParent != null && !oldParent.isEmpty() && oldParent.equalsIgnoreCase(newParent)) {
                                    list.remove(i);
                                    markDirty();
                                }
                            }
                        }
                    }
                }
            }

            // ── Step 2: check same-path entries ────────────────────────────────────────
            // Attributes of existing entries for the same path are carried over to the
            // new record before those entries are removed.
            if (checkExists) {
                // With isTrimmed the paths are compared as stored; otherwise both sides go through
                // trimPath first. Every matching entry is merged and removed, not just the first.
                String newHint  = isTrimmed ? fr.getFirstSegment() : StorageHelper.trimPath(context, fr.getFirstSegment());
                for (int i = list.size() - 1; i >= 0; i--) {
                    FileRecord entry = list.get(i);
                    if (entry == null) {
                        list.remove(i);
                        markDirty();
                        continue;
                    }
                    String oldHint = isTrimmed ? entry.getFirstSegment() : StorageHelper.trimPath(context, entry.getFirstSegment());
                    if (oldHint.equalsIgnoreCase(newHint)) {
                        // Keep the later timestamps.
                        if (fr.createdAt  < entry.createdAt)  fr.createdAt = entry.createdAt;
                        if (fr.modifiedAt < entry.modifiedAt) fr.modifiedAt = entry.modifiedAt;
                        // An empty key or a non-positive size is filled from a removed match.
                        // Since the walk goes backwards, the highest-index match that has a value
                        // wins.
                        if (fr.getEzfsKeyOrEmpty().isEmpty()) fr.setEzfsKey(entry.getEzfsKeyOrEmpty());
                        if (fr.getOriginalSize() <= 0) fr.setOriginalSize(entry.getOriginalSize());
                        list.remove(i);
                        markDirty();
                    }
                }
            }

            // Set only when no match supplied a timestamp, in which case both get the current
            // time.
            if (fr.createdAt <= 0) fr.createdAt = System.currentTimeMillis();
            if (fr.modifiedAt <= 0) fr.modifiedAt = System.currentTimeMillis();

            // Fetch the file size once while it is still unknown.
            if (autoTrimmed && fr.getOriginalSize() <= 0) {
                // Marks dirty only when updateFileSize reports a change; the record is added
                // either way.
                if (MyApp.instance.updateFileSize(context, fr)) {
                    markDirty();
                }
            }

            // Ensure non-image files have a cache key.
            if (fr.getEzfsKey().isEmpty() && FileType.fromFileName(fr.getFileName()) != FileType.IMAGE
                    && MyApp.instance.updateEzfsKey(context, fr)) {
                markDirty();
            }

            // ── Add the new entry ────────────────────────────────────────────────
            if (checkExists) {
                // Same-path entries were already removed, so a match here comes from
                // findIndexByName's own comparison. The match is replaced in place and keeps its
                // position; otherwise the record goes to the end.
                int index = FileListCache.findIndexByName(context, list, null, fr.toString());
                if (index < 0)
                    list.add(fr);
                else {
                    list.set(index, fr);
                }
            } else {
                // Without the merge the record is appended even when the list already holds the
                // same path.
                list.add(fr);
            }

            // Every successful add leaves store holding the record's text and marks the list
            // dirty.
            store.reload(fr.toString());
            markDirty();
        } catch (Exception e) {
            // Removals already made in steps 1 and 2 stay in the list when this path is taken.
            return false;
        }

        // ── Register with the cache manager ─────────────────────────────────────
        if (needUpdate) {
            try {
                // Failures here and in the listener are swallowed and do not change the true
                // result.
                CacheManager.enqueue(context, fr);
                SyncManager.addRecent(context, fr.toString());
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Linear search for an entry whose cache key equals {@code recId}.
     */
    public static int indexOfById(Context context, List<FileRecord> list, String recId, String entry) {
        try {
            // entry only gates the search: a null, empty or unparseable entry gives -1, but the
            // match compares recId with each key alone. A null list ends in the catch and also
            // gives -1. The lowest matching index is returned.
            if (recId == null || recId.isEmpty())
                return -1;
            if (entry == null || entry.isEmpty())
                return -1;
            FileRecord fi = FileRecord.parse(entry);
            if (fi == null)
                return -1;
            for (int i = 0; i < list.size(); i++) {
                FileRecord fri = list.get(i);
                if (fri == null)
                    continue;
                String recoId = fri.getEzfsKey();
                if (recoId == null || recoId.isEmpty())
                    continue;
                if (recoId.equals(recId))
                    return i;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Re-loads {@link #items} from the stored list.
     */
    private boolean reloadList(Context context, boolean readOnly) {
        try {
            List<String> saved = FileListCache.loadFileList(context, MyApp.instance.getHistoryPath());
            // A missing or empty stored list returns false before items is touched, even when
            // readOnly is false.
            if (saved == null || saved.isEmpty()) return false;

            lastUpdate = System.currentTimeMillis();

            if (!readOnly) {
                // clearItems marks the list dirty, so a non-read-only reload reports pending
                // changes unless a save below clears them.
                clearItems();
            }

            boolean updated = false;
            // In read-only mode loader starts as a copy of the current items and stored entries
            // merge into it; otherwise it starts empty.
            List<FileRecord> loader = copyItems();
            for (String srcPath : saved) {
                srcPath = srcPath.trim();
                if (srcPath.isEmpty()) continue;
                // An entry in this form causes the list to be written back below.
                if (!updated && srcPath.startsWith("_$(")) {
                    updated = true;
                }
                String fileName = StorageHelper.trimPath(context, srcPath);
                boolean fused = fileName.startsWith("_$(#");
                // Entries are kept only when fused, absolute, or resolvable to a known storage or
                // document.
                if (fused || fileName.startsWith("/") || MyApp.instance.findEntry(context, fileName) != null
                        || MyApp.instance.resolveEntry(context, fileName) != null) {
                    // Flags the rewritten entry so the list is written back below.
                    if (fused && fileName.contains("/)$_")) {
                        fileName = fileName.replace("/)$_", ")$_");
                        updated = true;
                    }
                    if (readOnly) {
                        // Goes through addFile, so stored entries merge with same-path entries
                        // already in loader. There is no size fetch and no cache registration.
                        addToList(context, loader, fileName, true, false, false, false, false);
                    } else {
                        // Plain append with no merge, sibling removal, size fetch or registration.
                        // This relies on items having just been cleared.
                        addFileChecked(false, context, loader, fileName, true, false, false, false, false);
                    }
                }
            }
            // Trimmed before setItems, so items never exceeds the limit after a reload.
            trimToLimit(loader, MyApp.instance.getTimeout());
            setItems(loader);

            if (updated) {
                // saveList writes nothing when clean, hence the mark. It also merges the viewer
                // path into loader and clears the flag, so after a rewrite this method returns
                // false.
                markDirty();
                saveList(context, loader);
            }

        } catch (Exception ignored) {
        }
        // Exceptions are swallowed. The result is the dirty flag, which may also reflect changes
        // made before this call.
        return isDirty();
    }

    // ---------------------------------------------------------------------------
    // Add operations
    // ---------------------------------------------------------------------------

    /**
     * Acquires the list lock, then delegates to {@link #addAndSave}.
     */
    private boolean addWithLock(boolean isTrimmed, Context context, String fileName, boolean addFirst, boolean checkDup, boolean checkExists, boolean canSave, boolean needUpdate) {
        // lock() may return null, in which case the list is used without holding it.
        Lock lck = lock();
        try {
            return addAndSave(isTrimmed, context, getItems(), fileName, addFirst, checkDup, checkExists, canSave, needUpdate);
        } catch (Exception ignored) {
        } finally {
            if (lck != null) unlock(lck);
        }
        return false;
    }

    /**
     * Adds an entry and, if requested, trims and saves the list.
     */
    private boolean addAndSave(boolean isTrimmed, Context context, List<FileRecord> list, String fileName, boolean addFirst, boolean checkDup, boolean checkExists, boolean canSave, boolean needUpdate) {
        try {
            // When addFile rejects the path, nothing is trimmed or saved.
            if (!addFile(isTrimmed, context, list, fileName, addFirst, checkDup, checkExists, needUpdate))
                return false;

            if (canSave) {
                // Trimming happens only when saving, so adds with canSave false can leave the list
                // above the limit.
                trimToLimit(list, MyApp.instance.getTimeout());

                // Replace the in-memory list when it differs from the given one
                if (items.hashCode() != list.hashCode())
                    setItems(list);

                // Writes because addFile marked the list dirty. saveList first merges the current
                // viewer path into list.
                saveList(context, list);
            }

            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Currently never reports a match.
     */
    private boolean containsEntry(List<FileRecord> list, String fileName)  {
        return false;
    }

    /** Applies the editor, ignoring any failure. */
    private void applyEditor(SharedPreferences.Editor editor) {
        if (editor == null) return;
        try {
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the entry text that {@link #saveLastFile} stores and {@link #loadLastFile(Context)} reads.
     */
    public static String prepareEntry(Context context, FileRecord fr, boolean markAlive, boolean checkRead) {
        // An empty string means failure, and saveLastFile then stores nothing.
        if (context == null)
            return "";
        if (fr == null)
            return "";
        try {
            PendingMessageHolder.initLibrary(context);
            String orgPath = StorageHelper.trimPath(context, fr.getFirstSegment());

            if (ThumbCache.isExcludedPath(context, orgPath)) return "";

            // Changes the caller's record: its first segment becomes the normalized path.
            fr.setSegment(0, orgPath);
            if (checkRead) {
                String key = StorageHelper.resolvePath(context, orgPath);
                // Relative aliases skip the existence check.
                if (!StorageHelper.isRelativeAlias(context, key)  && !StorageHelper.isFileRefPresent(context, fr)){
                    return "";
                }
                if (fr.getEzfsKeyOrEmpty().isEmpty()) {
                    try {
                        // The key comes from the resolved path. If computing it fails, the key
                        // stays empty and the entry is still returned.
                        fr.setEzfsKey(AppUtils.computeCacheKey(context, key));
                    } catch (Exception ignored) {
                    }
                }
                MyApp.instance.updateFileSize(context, fr);
            }
            // saveLastFile passes its checkWrite here.
            if(markAlive){
                fr.setModifiedAt(System.currentTimeMillis());
            }
            return StorageHelper.trimPath(context, fr.toString());
        }
        catch (Exception ignored){
        }
        return "";
    }

    /**
     * Persists the list only when {@code dirty == true}.
     *
     * <p>The current viewer path is merged into the list before writing.</p>
     *
     * @param list The list to persist.
     * @return {@code true} if the list was written.
     */
    public boolean saveList(Context context, List<FileRecord> list) {
        // A clean list is never written, even when list differs from items.
        if (!isDirty()) return false;
        try {
            syncWithBrowser(context, list);
            // Cleared after the viewer-path merge, which may mark the list dirty again, and before
            // the write.
            clearDirty();
            String listName = MyApp.instance.getHistoryPath();
            lastUpdate = System.currentTimeMillis();

            return FileListCache.saveFileList(context, listName, list);
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Stores the list when it has unsaved changes. */
    public boolean flush() {
        return saveList(MyApp.instance.context, getItems());
    }

    // --- addPath overloads ----------------------------------------------------------

    /**
     * Convenience wrapper: full-options add operation on the in-memory list.
     *
     * @param context     Application context.
     * @param fr          File to add.
     * @param addFirst    Not used.
     * @param checkDup    Remove entries of the same kind from the same directory.
     * @param checkExists Fetch the file size when it is not yet known.
     * @param canSave     Persist the list after adding.
     * @param needUpdate  Register the entry with the cache manager.
     * @return {@code true} on success.
     */
    public boolean addPath(Context context, String fr, boolean addFirst, boolean checkDup, boolean checkExists, boolean canSave, boolean needUpdate) {
        // The same-path merge compares first segments as stored, without trimPath.
        return addWithLock(true, context, fr, addFirst, checkDup, checkExists, canSave, needUpdate);
    }

    /**
     * Add operation for callers that already hold the list lock or manage
     * the list independently of {@link #items}.
     */
    public boolean addToList(Context context, List<FileRecord> list, String path, boolean addFirst, boolean checkDup, boolean checkExists, boolean canSave, boolean needUpdate) {
        // No lock here: the caller supplies the list.
        return addAndSave(true, context, list, path, addFirst, checkDup, checkExists, canSave, needUpdate);
    }

    /**
     * Adds without comparing normalized paths and without saving, for callers
     * that manage the list independently of {@link #items}.
     */
    public boolean addSimple(Context context, List<FileRecord> list, String path, boolean needUpdate) {
        // No lock here: the caller supplies the list.
        return addAndSave(false, context, list, path, true, false, false, false, needUpdate);
    }

    /**
     * Records path as opened (added first, merged with an entry of the same path, registered with
     * the cache manager; the list is written by the caller's flush) and returns its index, -1 when
     * it was not recorded.
     */
    public int updatePath(Context context, String path) {
        addPath(context, path, true, false, true, false, true);
        return indexOfEntry(context, path);
    }

    // --- Misc -----------------------------------------------------------------------

    /**
     * Clears the stored last-viewed path from SharedPreferences.
     */
    public void clearLastFile(Context context) {
        if(context == null)
            return;

        try {
            SharedPreferences pf = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
            if (pf == null) {
                return;
            }
            SharedPreferences.Editor editor = pf.edit();
            if (editor == null) {
                return;
            }
            // Only the file key goes. lastPath is also reset, so the next syncWith sees any viewer
            // path as changed and registers it.
            editor.remove("file");
            applyEditor(editor);
            lastPath = "";
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when newFile and lastFile have the same path after normalizing;
     * in that case the stored last-viewed path is cleared.
     */
    public boolean isSameFile(Context context, FileRecord newFile, FileRecord lastFile) {
        if(context == null)
            return false;

        if(newFile == null)
            return false;

        if(lastFile == null)
            return false;

        try{
            // First segments are compared after trimPath, ignoring case. A match also clears the
            // stored last file, so this call has a side effect.
            String pt1 = StorageHelper.trimPath(context, newFile.getFirstSegment());
            String pt2 = StorageHelper.trimPath(context, lastFile.getFirstSegment());
            if (pt2.equalsIgnoreCase(pt1)) {
                clearLastFile(context);
                return true;
            }
        }
        catch (Exception ignored){
        }
        return false;
    }

    /** Deletes the persisted list. */
    public void clearStoredList(Context context) {
        try {
            FileUtils.deleteFile(context, MyApp.instance.getHistoryPath());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the index in the in-memory list of the entry matching {@code fileName}.
     *
     * @param fileName Path to search for.
     * @return Index, or -1 if not found.
     */
    /** The entry whose ezfs key is the hash (AppUtils.computeFileHash), or null. */
    public FileRecord findByHash(Context context, String hash) {
        if (hash == null || hash.isEmpty()) return null;
        for (Object item : items) {
            FileRecord record = (FileRecord) item;
            if (record != null && hash.equals(record.getEzfsKey())) return record;
        }
        return null;
    }

    public int indexOfEntry(Context context, String fileName) {
        // Reads items without taking the lock; removeFile and updateFile call it while holding it.
        return FileListCache.findIndexByName(context, items, null, fileName);
    }

    // --- Last viewed path -----------------------------------------------------------

    /**
     * Returns the last viewed file path held in memory.
     */
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Reloads the history list from the stored list and merges it.
     *
     * @param context Application context.
     * @return {@code true} if the list has pending changes.
     */
    public boolean reload(Context context) {
        return refresh(context);
    }

    public synchronized boolean refresh(Context context) {
        // Read-only refresh: stored entries merge into the current items instead of replacing
        // them.
        return refreshWith(context, true);
    }

    public boolean refreshWith(Context context, boolean readOnly) {
        boolean orgState = isDirty();
        boolean reloaded;
        try {
            lastUpdate = System.currentTimeMillis();
            reloaded = reloadList(context, readOnly);
        } catch (Throwable e) {
            // reloadList catches every Exception, so only an Error gets here. The viewer path is
            // still merged and the earlier dirty state restored before rethrowing.
            try {
                persistState(context);
                setDirty(orgState);
            } catch (Exception ignored) {
            }
            throw e;
        }
        try {
            persistState(context);
            // Replaces any dirty mark set by persistState with the reload result.
            setDirty(reloaded);
        } catch (Exception ignored) {
        }
        return isDirty();
    }

    // --- Last-opened file persistence -----------------------------------------------

    /**
     * Loads and validates the last-opened file path from SharedPreferences.
     *
     * <p>The returned value is normalized but not resolved; use
     * {@link StorageHelper#resolvePath(Context, String)} before passing it to java.io.File-based APIs.
     */
    public String loadLastFile(Context context) {
        if (context == null) return "";
        try {
            PendingMessageHolder.initLibrary(context);

            SharedPreferences pref = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
            if (pref == null) return "";
            String fileName = pref.getString("file", "");
            // Nothing stored gives "" and leaves currentPath unchanged.
            if (fileName.isEmpty()) return "";
            fileName = StorageHelper.trimPath(context, fileName);
            FileRecord fi = FileRecord.parse(fileName);

            // Retry once after initializing again and normalizing the path a second time
            if(fi == null){
                // The second attempt runs init and trimPath again on the already trimmed path
                // before giving up.
                PendingMessageHolder.initLibrary(context);
                fileName = StorageHelper.trimPath(context, fileName);

                fi = FileRecord.parse(fileName);
                if (fi == null)
                    return "";
            }

            if (!StorageHelper.isFileRefPresent(context, fi)) return "";

            // currentPath changes only after the file reference is found.
            currentPath = fileName;
            return currentPath;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Adds the current viewer path to the in-memory list without saving.
     *
     * @param context Android context.
     * @return the current viewer path, or an empty string if none is available
     */
    public String persistState(Context context) {
        // With canSave false, the path is registered with the cache manager only when it changed
        // since the last sync.
        return syncCurrent(context, false);
    }

    @Override
    public void clearItems() {
        super.clearItems();
        // Marks dirty so an emptied list is written by the next saveList.
        markDirty();
    }

    /**
     * Adds the current viewer path to the given list.
     *
     * @param context Android application context.
     * @param targetList List to add to.
     * @return the viewer path, or an empty string if none was available.
     */
    public String syncWithBrowser(Context context, List<FileRecord> targetList) { return syncWith(context, targetList, false); }

    /**
     * Adds the current viewer path to the given list, registering it with the
     * cache manager when requested or when the path changed.
     */
    public String syncWith(Context context, List<FileRecord> targetList, boolean canSave) {
        try {
            String displayPath = MyApp.instance.getViewerPath(context);
            if (!displayPath.isEmpty()) {
                // Removes same-kind siblings in the same directory, merges same-path entries and
                // fetches the size, but never saves. lastPath is updated even when the add is
                // rejected.
                if (addToList(context, targetList, displayPath, true, true, true, false, canSave || !displayPath.equalsIgnoreCase(lastPath)))
                    markDirty();
                lastPath = displayPath;
            }
            return displayPath;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Adds the current viewer path to the in-memory list under the list lock.
     */
    public String syncCurrent(Context context, boolean canSave) {
        Lock lck = lock();
        try {
            // items is read and changed while the lock is held.
            return syncWith(context, getItems(), canSave);
        } finally {
            if (lck != null) unlock(lck);
        }
    }

    /**
     * Deletes one entry from {@link #items}.
     *
     * @param fileName Path to remove.
     * @return Index of the removed entry, or -1 if not found.
     */
    public int removeFile(Context context, String fileName) {
        fileName = StorageHelper.trimPath(context, fileName);
        FileRecord fi = FileRecord.parse(fileName);
        if (fi == null) return -1;

        fileName = fi.getFirstSegment().trim();
        fileName = AppUtils.trimTrailingSlash(fileName);
        // Lookup uses the lower-cased first segment without a trailing slash. trimPath and parse
        // run before the lock is taken.
        fileName = fileName.toLowerCase();

        Lock lck = lock();
        try {
            int index = indexOfEntry(context, fileName);
            if (index >= 0) {
                getItems().remove(index);
                markDirty();
            }
            // This is the index the entry had before removal.
            return index;
        } finally {
            if (lck != null) unlock(lck);
        }
    }

    /**
     * Finds the existing entry for the same file and replaces it with the refreshed record.
     */
    public void updateFile(Context context, FileRecord fi) {
        if (fi == null) return;

        Lock lck = lock();
        try {
            String fileName = StorageHelper.trimPath(context, fi.getFirstSegment());
            int index = indexOfEntry(context, fileName);
            // Records not already in the list are ignored, and refreshFileInfo runs only on a
            // match.
            if (index >= 0) {
                MyApp.instance.refreshFileInfo(context, fi);
                items.set(index, fi);
                markDirty();
            }
        } finally {
            if (lck != null) unlock(lck);
        }
    }

    /**
     * Saves the list when it has pending changes.
     */
    public boolean reloadFiles(Context context) {
        if (!isDirty()) return false;
        try {
            // Adds the viewer path to items first, then writes a copy. The merge inside saveList
            // lands in that copy only.
            persistState(context);
            return saveList(context, copyItems());
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Prepares the supplied item and stores it as the last viewed file.
     */
    public boolean saveLastFile(Context context, FileRecord fi, boolean checkWrite, boolean checkRead, boolean update) {
        try {
            // checkWrite becomes markAlive, which sets the modified time to now.
            String fileName = prepareEntry(context, fi, checkWrite, checkRead);
            if (fileName == null || fileName.isEmpty()) return false;

            SharedPreferences pf = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
            if (pf == null) return false;
            SharedPreferences.Editor editor = pf.edit();
            if (editor == null) return false;
            editor.putString("file", fileName);
            applyEditor(editor);

            currentPath = fileName;
            // Marks the list dirty although only the preference changed, so the next save writes
            // it.
            markDirty();
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Adds the stored last viewed file and the given file to the history and
     * remembers the given path.
     */
    public boolean restoreLastFile(Context context, String lastFile) {
        if (lastFile == null || lastFile.isEmpty()) return false;

        Lock lck = lock();
        try {
            List<FileRecord> list = getItems();
            PendingMessageHolder.initLibrary(context);
            // Keeps the dirty flag as it was across loadLastFile, which may also set currentPath.
            boolean mark_save = isDirty();
            String storedFile = loadLastFile(context);
            setDirty(mark_save);
            // The stored file is registered with the cache manager only when it differs from
            // lastPath.
            boolean changed = !storedFile.equalsIgnoreCase(lastPath);

            boolean sameFile = storedFile.equalsIgnoreCase(lastFile);
            // An empty storedFile is rejected inside addFileChecked.
            addToList(context, list, storedFile, true, true, true, false, changed);
            lastFile.equalsIgnoreCase(storedFile);

            // The given file is added with canSave true, so this call writes the list only when
            // the two files differ.
            if (!sameFile)
                addToList(context, list, lastFile, true, true, true, true, true);

            // Reached only when no exception occurred.
            lastPath = lastFile;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (lck != null) unlock(lck);
        }
        return true;
    }

    /**
     * Sets the last viewed file path in memory only.
     */
    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }
    // --- Names the file lists call -------------------------------------------------

    public FileRecord findByKey(Context context, String key) {
        return findByHash(context, key);
    }

    public int removeByPath(Context context, String fileName) {
        return removeFile(context, fileName);
    }

    public int getCount() {
        return size();
    }

    public void clear() {
        clearItems();
    }

    public boolean save(Context context) {
        return saveList(context, getItems());
    }

    /** The list changed in memory: it is saved with the next flush. */
    public void notifyChanged() {
        markDirty();
    }

    public void clearCurrent(Context context) {
        clearLastFile(context);
    }

    /** Stores the record: the entry of its file is replaced, or it is added. */
    public void put(Context context, FileRecord record) {
        if (record == null) return;
        if (indexOfEntry(context, StorageHelper.trimPath(context, record.getFirstSegment())) >= 0) updateFile(context, record);
        else addSimple(context, items, record.toString(), false);
    }

    public FileRecord getEntry(int index) {
        return getItem(index);
    }

    public boolean flushEntries(String key) {
        return flush();
    }

    public boolean addEntry(Context context, String path, boolean addFirst, boolean checkDup, boolean checkExists, boolean canSave, boolean needUpdate) {
        return addPath(context, path, addFirst, checkDup, checkExists, canSave, needUpdate);
    }

    public boolean update(Context context, String path, boolean addFirst, boolean checkDup, boolean checkExists, boolean canSave, boolean needUpdate) {
        return addPath(context, path, addFirst, checkDup, checkExists, canSave, needUpdate);
    }


    public String getCurrentPath(Context context) {
        return getCurrentPath();
    }
}
