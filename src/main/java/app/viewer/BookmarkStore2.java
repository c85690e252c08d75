/*
 * Keeps the bookmark list for the bookmark menu tab in the inherited FileListCache, reading it
 * from and writing it to the bookmark file named by the application instance. Public mutators take
 * the inherited lock and hand off to list-level helpers such as addToList, removeIndex,
 * removeByName and removeAt. Those helpers edit the given list, clear BookmarkManager's cache,
 * raise the static modified flag and mark the tab for reload. Entries are matched either as the
 * same book through FileRecord.isSameBook, optionally also by minimum page, or by trimmed
 * first-segment path ignoring case. Before listing, refreshLabels points each entry at the last
 * existing path its ezfs key was seen at, kept in a separate label file.
 */
package app.viewer;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.SortOrder;
import app.browser.RefreshMode;
import app.reader.settings.MenuTab;
import app.text.AttributeMap;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * 북마크 파일 목록 저장/병합/라벨 동기화를 담당하는 저장소입니다.
 */
public class BookmarkStore2 extends FileListCache {
    // 북마크 목록이 변경되었는지 표시합니다.
    public static boolean modified;
    /**
     * When false, refreshLabels still loads the label file but leaves every entry's path untouched
     * and writes nothing back.
     */
    public boolean enabled = true;

    /**
     * Hands the bookmark tab to the FileListCache constructor.
     */
    public BookmarkStore2() {
        super(MenuTab.MENU_TAB_BOOKMARK);
    }

    /** The last path each bookmarked book (by its ezfs key) was found at, kept in its own file. */
    private static final LabelCache labelCache = new LabelCache();

    /**
     * String map from ezfs key to last known path, shared by every BookmarkStore2 instance because
     * the field holding it is static.
     */
    static class LabelCache extends app.text.FileStore {
        private boolean loaded = false;

        /**
         * Name of the label file, resolved through the application's getEasyviewFile.
         */
        static String getFile() {
            return MyApp.instance.getEasyviewFile(".bmk_label");
        }

        /** Reads the file once, on first use. */
        synchronized void ensureLoaded() {
            if (loaded) return;
            // Set before load runs, so if load throws the file is not read again on a later call;
            // since loaded is never reset, later changes on disk are not picked up.
            loaded = true;
            load(MyApp.instance.context, getFile());
        }

        /**
         * Writes the whole cache to the same file that ensureLoaded reads.
         */
        void store(Context context) {
            save(context, getFile());
        }
    }

    /**
     * Rewrites the first segment of each keyed record in the list to a path known to exist,
     * updating the label cache to match. The records are changed in place, and the cache is saved
     * once at the end.
     */
    private void refreshLabels(Context context, List<FileRecord> list) {
        // Runs before the enabled check, so the label file is read even when labels are off.
        labelCache.ensureLoaded();
        if (!enabled) {
            return;
        }
        if (list == null) {
            return;
        }
        // Per-call flags keyed by ezfs key, telling whether the entry's path was found valid in
        // this pass; a key that is absent reads as false.
        AttributeMap entryes = new AttributeMap();
        for (FileRecord fr : list) {
            // Records without an ezfs key keep their path as is.
            String name = fr.getEzfsKeyOrEmpty();
            if (name.isEmpty()) {
                continue;
            }
            String label = labelCache.getString(name);
            // With no label yet, the current path becomes the label, and its flag records whether
            // that path exists.
            if (label.isEmpty()) {
                label = fr.getFirstSegment();
                labelCache.put(name, label);
                boolean exist = FileUtils.isValidFile(context, StorageHelper.resolvePath(context, fr.getFirstSegment()));
                entryes.putBoolean(name, exist);
            } else if (!label.equals(fr.getFirstSegment()) && FileUtils.isValidFile(context, StorageHelper.resolvePath(context, fr.getFirstSegment()))) {
                label = fr.getFirstSegment();
                labelCache.put(name, label);
                entryes.putBoolean(name, true);
            }
            // Keys with no true flag go to the history lookup, and that includes entries whose
            // label already equals their path. Example: label "/sd/b.txt", entry path "/sd/b.txt"
            // now missing, history path "/usb/b.txt" valid: the entry and label both become
            // "/usb/b.txt".
            if (!entryes.getBoolean(name, false)) {
                FileRecord cache = MyApp.instance.getHistory().findByKey(context, name);
                if (cache != null && FileUtils.isValidFile(context, StorageHelper.resolvePath(context, cache.getFirstSegment()))) {
                    String first = cache.getFirstSegment();
                    labelCache.put(name, first);
                    entryes.putBoolean(name, true);
                    fr.setSegment(0, first);
                }
            } else {
                // A flag is only true after label was set to the entry's own current path, so this
                // writes back the same value.
                fr.setSegment(0, label);
            }
        }
        // Saved after every pass, even when no label changed.
        labelCache.store(context);
    }

    /**
     * Removes the entry at index along with every other entry whose trimmed first segment equals
     * its path, ignoring case. It works on getItems() and returns true once the index is valid;
     * any exception gives false.
     */
    private boolean removeAt(Context context, int index, boolean saving) {
        if (isEmpty()) {
            return false;
        }
        try {
            List<FileRecord> list = getItems();
            // An index of -1, which removeByTitle passes when nothing matched, ends here.
            if (index < 0 || index >= list.size()) {
                return false;
            }
            FileRecord removed = list.get(index);
            if (removed == null) {
                return false;
            }
            String path = StorageHelper.trimPath(context, removed.getFirstSegment());
            // Walks backwards so each removal leaves the indexes still to be visited unchanged;
            // null entries met on the way are dropped too.
            for (int i = list.size() - 1; i >= 0; i--) {
                FileRecord it = list.get(i);
                if (it == null) {
                    list.remove(i);
                    continue;
                }
                if (!path.equalsIgnoreCase(StorageHelper.trimPath(context, it.getFirstSegment()))) {
                    continue;
                }
                list.remove(i);
                BookmarkStore2.modified = true;
                TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
            }
            BookmarkManager.clearCache();
            if (saving) {
                save(context, list);
            }
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Parses path into a bookmark, makes sure it has an ezfs key, drops any entry for the same
     * book at the same page and appends the new one. Re-adding a bookmark therefore moves it to
     * the end, and exceptions are swallowed.
     */
    public void addToList(Context context, List<FileRecord> list, String path, String title, boolean saving) {
        try {
            FileRecord bookmark = FileRecord.parse(path);
            if (bookmark == null) {
                return;
            }
            if (title == null) {
                title = "";
            }
            bookmark.setDirectory(false);
            if (!title.isEmpty()) {
                bookmark.setTitle(title);
            }
            // Now holds the parsed record's title when no title was given, so it is empty only if
            // neither source had one.
            title = bookmark.getTitle();
            String userId = bookmark.getEzfsKey();
            if (userId == null || userId.isEmpty()) {
                String real = StorageHelper.resolvePath(context, bookmark.getFirstSegment());
                userId = AppUtils.computeCacheKey(context, real);
                if (userId != null && !userId.isEmpty()) {
                    bookmark.setEzfsKey(userId);
                    // A newly computed key forces a write even when the caller asked for none, so
                    // the key reaches the file.
                    saving = true;
                }
            }
            BookmarkManager.clearCache();
            try {
                // Match by page too, so only the same book at the same first page is replaced;
                // image files ignore the page in indexOfEntry.
                int index = indexOfPath(list, path, true);
                if (index >= 0) {
                    if (title.isEmpty()) {
                        // An untitled re-add keeps the title of the entry it replaces.
                        bookmark.setTitle(list.get(index).getTitle());
                    }
                    // Removed without saving; the single save below covers both the removal and
                    // the append.
                    removeIndex(context, list, index, false);
                }
            } catch (Exception ignored) {
            }
            list.add(bookmark);
            BookmarkStore2.modified = true;
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
            if (saving) {
                save(context, list);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first index whose record is the same book as target and, when pageMatch holds,
     * has the same minimum page. It returns -1 for an empty list, a null target or any exception.
     */
    public int indexOfEntry(List<FileRecord> list, FileRecord target, boolean pageMatch) {
        try {
            if (list.isEmpty() || target == null) {
                return -1;
            }
            FileType type = FileType.fromName(target.getName());
            // 이미지 파일은 페이지를 비교하지 않습니다.
            if (type == FileType.IMAGE && type != FileType.TIFF) {
                pageMatch = false;
            }
            for (int i = 0; i < list.size(); ++i) {
                FileRecord entry = list.get(i);
                if (entry == null || !FileRecord.isSameBook(entry, target) || pageMatch && entry.getMinPage() != target.getMinPage()) continue;
                return i;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * A path that parses to null reaches indexOfEntry as a null target and yields -1.
     */
    public int indexOfPath(List<FileRecord> list, String path, boolean pageMatch) {
        try {
            FileRecord target = FileRecord.parse(path);
            return this.indexOfEntry(list, target, pageMatch);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Removes exactly one position. The reload mark is set only on success, and any index outside
     * 0 to size-1 returns false, including -1.
     */
    protected boolean removeIndex(Context context, List<FileRecord> list, int index, boolean saving) {
        try {
            if (list.isEmpty()) {
                return false;
            }
            if (index >= 0 && index < list.size()) {
                list.remove(index);
                BookmarkManager.clearCache();
                BookmarkStore2.modified = true;
                if (saving) {
                    this.save(context, list);
                }
                TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Always matches by page. The pageSensitive argument becomes the saving flag of removeIndex,
     * and the emptiness check looks at the store itself, not at items.
     */
    public boolean removeByPath(Context context, List<FileRecord> items, String path, boolean pageSensitive) {
        if (this.isEmpty()) {
            return false;
        }
        try {
            int index = this.indexOfPath(items, path, true);
            return this.removeIndex(context, items, index, pageSensitive);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Removes every entry whose trimmed string equals the parsed key's: the first segment when
     * pathOnly holds, the full record string otherwise, ignoring case. It never saves, and it
     * notifies the application when the final element was among those removed.
     */
    protected boolean removeByName(Context context, List<FileRecord> list, String path, boolean pathOnly) {
        if (context == null || list == null) {
            return false;
        }
        try {
            // Storage prefix and surrounding spaces are stripped first; an empty key removes
            // nothing.
            String key = StorageHelper.trimPath(context, path).trim();
            if (key.isEmpty()) {
                return false;
            }
            boolean removed = false;
            boolean hadLastVisible = false;
            FileRecord parsed = FileRecord.parse(key);
            if (parsed != null) {
                String target = pathOnly ? parsed.getFirstSegment() : parsed.toString();
                // Index of the final element before any removal, used below to detect whether it
                // was taken off.
                int last = list.size() - 1;
                for (int i = list.size() - 1; i >= 0; --i) {
                    FileRecord it = list.get(i);
                    String current = "";
                    if (it != null) {
                        if (pathOnly) {
                            current = StorageHelper.trimPath(context, it.getFirstSegment()).trim();
                        } else {
                            current = StorageHelper.trimPath(context, it.toString()).trim();
                        }
                    }
                    // A null entry or one with an empty string skips the comparison and is removed
                    // as well.
                    if (!current.isEmpty() && !current.equalsIgnoreCase(target)) continue;
                    // Only the first iteration can have i equal to last, because the loop runs
                    // backwards.
                    hadLastVisible |= i == last;
                    list.remove(i);
                    removed = true;
                    BookmarkStore2.modified = true;
                }
            }
            // Cleared even when nothing matched.
            BookmarkManager.clearCache();
            if (hadLastVisible) {
                MyApp.instance.onLastBookmarkRemoved(context);
            }
            if (removed) {
                TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
            }
            return removed;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Passes a copy of items to the onSaving and onSaved hooks, ignoring their exceptions, then
     * writes items to the bookmark file. It returns the result of that write.
     */
    public boolean save(Context context, List<FileRecord> items) {
        if (items != null) {
            try {
                List<FileRecord> saved = this.copyList(items);
                this.onSaving(context, saved);
                this.onSaved(context, saved);
            } catch (Exception ignored) {
            }
        }
        try {
            String path = MyApp.instance.getBookmarkFileName();
            // Stamped before the write, so even a failed write ends isStale.
            lastUpdate = System.currentTimeMillis();
            return FileListCache.saveFileList(context, path, items);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the list in sort-key order. Each record is stored in an AttributeMap under its key
     * as its string form, the list is cleared, and records are parsed back in map index order. The
     * list thus ends up holding newly parsed records, not the original objects.
     */
    public void sortEntries(Context context, List<FileRecord> list, SortOrder order) {
        try {
            AttributeMap map = new AttributeMap();
            for (FileRecord entry : list) {
                // NAME uses buildTypeKey, READ_PER uses buildPercentKey, and any other order uses
                // buildDateKey.
                String key = order == SortOrder.NAME ? this.getNameSortKey(context, entry) : (order == SortOrder.READ_PER ? this.getReadPercentSortKey(context, entry) : this.getDefaultSortKey(context, entry));
                map.put(key, entry.toString());
            }
            list.clear();
            int i = 0;
            if (order == SortOrder.NAME) {
                while (i < map.size()) {
                    FileRecord entry = FileRecord.parse(map.getValueAt(i));
                    if (entry != null) {
                        list.add(entry);
                    }
                    ++i;
                }
            } else {
                // Orders other than NAME read the map from its last index to its first.
                for (i = map.size() - 1; i >= 0; --i) {
                    FileRecord entry = FileRecord.parse(map.getValueAt(i));
                    if (entry != null) {
                        list.add(entry);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps only the entry at index. pageSensitive makes the application save the bookmarks
     * through saveBookmarks, not through this.save.
     */
    protected boolean keepOnlyIndex(Context context, int index, boolean pageSensitive) {
        if (index < 0 || index >= this.size()) {
            return false;
        }
        try {
            // Read before the clear, which would otherwise discard it.
            FileRecord entry = (FileRecord) this.getItems().get(index);
            if (entry == null) {
                return false;
            }
            this.getItems().clear();
            this.getItems().add(entry);
            BookmarkManager.clearCache();
            BookmarkStore2.modified = true;
            if (pageSensitive) {
                MyApp.instance.saveBookmarks(context, true);
            }
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks that path parses before taking the lock. pageSensitive becomes the saving flag of
     * addToList.
     */
    public void addEntry(Context context, String path, String title, boolean pageSensitive) {
        FileRecord entry = FileRecord.parse(path);
        if (entry == null) {
            return;
        }
        Lock locker = this.lock();
        try {
            this.addToList(context, this.getItems(), path, title, pageSensitive);
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
        } catch (Exception ignored) {
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
    }

    /**
     * Deletes the bookmark file from storage and leaves the in-memory list unchanged.
     */
    public void backup(Context context) {
        try {
            BookmarkManager.clearCache();
            String path = MyApp.instance.getBookmarkFileName();
            FileUtils.deleteFile(context, path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Delegates to FileListCache.findIndexByName over items, passing null as its third argument.
     */
    public int findPathIndex(Context context, String path) {
        return FileListCache.findIndexByName(context, this.items, null, path);
    }

    /**
     * Reads items without taking the lock.
     */
    public int findIndex(String path, boolean pageMatch) {
        return this.indexOfPath(this.items, path, pageMatch);
    }

    /**
     * Returns a new FileRecord built from the matching stored entry, or null when none matches or
     * an exception occurs.
     */
    public FileRecord copyEntry(String path, boolean pageSensitive) {
        try {
            int index = this.indexOfPath(this.items, path, pageSensitive);
            if (index < 0) {
                return null;
            }
            return new FileRecord((FileRecord) this.items.get(index));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Reloads the stored bookmarks; true when there are any (as DictionaryStore.isReady). */
    public boolean isSourceReady(Context context) {
        // If the file is missing or empty, the reload changes nothing, so the result still
        // reflects any entries already held.
        reloadFromFile(context);
        return !isEmpty();
    }

    /** True until the list has been read from or written to its file. */
    public boolean isStale() {
        // Both save and reloadFromFile set lastUpdate.
        return lastUpdate == 0L;
    }

    /**
     * Merges the bookmark file into a copy of the current items and installs the result. It
     * returns false, leaving items unchanged, when the file is missing or empty. Note that
     * addToList may write the partly merged list itself whenever it computes a missing ezfs key.
     */
    public synchronized boolean reloadFromFile(Context context) {
        List<String> saved = FileListCache.loadFileList(context, MyApp.instance.getBookmarkFileName());
        if (saved == null || saved.isEmpty()) {
            return false;
        }
        try {
            String title;
            lastUpdate = System.currentTimeMillis();
            // Merge target: existing entries are kept, and lines for the same book and page
            // replace them through addToList.
            List<FileRecord> list = copyItems();
            boolean legacy = false;
            for (String line : saved) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // A line with this prefix makes the file be rewritten once the merge finishes.
                if (!legacy && line.startsWith("_$(")) {
                    legacy = true;
                }
                // Only lines that are absolute after trimming, or that the application can resolve
                // or find, are taken.
                if ((line = StorageHelper.trimPath(context, line)).startsWith("/") || MyApp.instance.resolveEntry(context, line) != null || MyApp.instance.findEntry(context, line) != null) {
                    FileRecord entry = FileRecord.parse(line);
                    if (entry == null) continue;
                    // The record's own string form is passed on, not the raw line.
                    String key = entry.toString();
                    title = entry.getTitle();
                    this.addToList(context, list, key, title, false);
                }
            }
            this.setItems(list);
            if (legacy) {
                this.save(context, list);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Locks, then removes the same-book, same-page entry through removeByPath.
     */
    public boolean removeEntry(Context context, String path, boolean pageSensitive) {
        if (this.isEmpty()) {
            return false;
        }
        Lock locker = this.lock();
        try {
            List<FileRecord> items = this.getItems();
            boolean bl = this.removeByPath(context, items, path, pageSensitive);
            return bl;
        } catch (Exception ignored) {
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
        return false;
    }

    /**
     * Has no emptiness check; removeByName catches its own exceptions and returns false.
     */
    public boolean removeMatching(Context context, String path, boolean pathOnly) {
        Lock locker = this.lock();
        try {
            return removeByName(context, this.getItems(), path, pathOnly);
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
    }

    /**
     * With pageSensitive the empty list is written out. When the store is already empty it returns
     * early without marking the tab for reload.
     */
    public void clearAll(Context context, boolean pageSensitive) {
        if (this.isEmpty()) {
            return;
        }
        Lock locker = this.lock();
        try {
            this.getItems().clear();
            BookmarkManager.clearCache();
            BookmarkStore2.modified = true;
            if (pageSensitive) {
                this.save(context, this.getItems());
            }
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
        TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
    }

    /**
     * Matches by page; when nothing matches, keepOnlyIndex gets -1 and returns false.
     */
    public boolean keepOnly(Context context, String path, boolean pageSensitive) {
        if (this.isEmpty()) {
            return false;
        }
        Lock locker = this.lock();
        try {
            return this.keepOnlyIndex(context, this.findIndex(path, true), pageSensitive);
        } catch (Exception ignored) {
            return false;
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
    }

    /**
     * Finds the first entry whose trimmed first segment equals that of path, ignoring case.
     * removeAt then drops every entry sharing that path, and pageSensitive becomes its saving
     * flag.
     */
    public boolean removeByTitle(Context context, String path, boolean pageSensitive) {
        if (this.isEmpty()) {
            return false;
        }
        FileRecord entry = FileRecord.parse(path);
        if (entry == null) {
            return false;
        }
        Lock locker = this.lock();
        try {
            String key = StorageHelper.trimPath(context, entry.getFirstSegment());
            List<FileRecord> items = this.getItems();
            int index = -1;
            for (int i = 0; i < items.size(); ++i) {
                FileRecord it = items.get(i);
                if (it == null || !StorageHelper.trimPath(context, it.getFirstSegment()).equalsIgnoreCase(key)) continue;
                index = i;
                break;
            }
            boolean bl = this.removeAt(context, index, pageSensitive);
            return bl;
        } catch (Exception ignored) {
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
        return false;
    }

    /**
     * Only empties the list and clears the cache; it neither sets modified, saves nor marks the
     * tab for reload.
     */
    @Override
    public void clearItems() {
        Lock locker = this.lock();
        try {
            this.items.clear();
            BookmarkManager.clearCache();
        } finally {
            if (locker != null) {
                this.unlock(locker);
            }
        }
    }

    /**
     * Writes a copy of the current items, so the write does not work on the live list.
     */
    public boolean saveCurrent(Context context) {
        try {
            List<FileRecord> list = this.copyItems();
            return this.save(context, list);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Hook run by save after onSaving, given the copy; it is empty here.
     */
    public void onSaved(Context activity, List<FileRecord> list) {
    }

    /**
     * Hook run by save before onSaved, given the copy; it is empty here.
     */
    public void onSaving(Context activity, List<FileRecord> list) {
    }

    /**
     * Makes sure the application's configuration and lists are loaded, then returns a
     * label-refreshed copy of the bookmarks. Without a path the copy comes back sorted; with one,
     * only entries under that path are returned, unsorted. An empty store or any exception gives
     * an empty list.
     */
    public List<FileRecord> listEntries(Context context, String path, SortOrder order) {
        try {
            PendingMessageHolder.initLibrary(context);
            if (!MyApp.instance.getNavigator().isLoaded()) {
                MyApp.instance.loadConfig(context);
            }
            if (MyApp.instance.getProfiles().isEmpty()) {
                MyApp.instance.importFavorites(context);
            }
            if (MyApp.instance.getItemList().isEmpty()) {
                MyApp.instance.reloadList(context);
            }
            if (this.isEmpty()) {
                return new ArrayList<FileRecord>();
            }
            FileRecord entry = null;
            if (path != null && !path.isEmpty()) {
                entry = FileRecord.parse(path);
            }
            List<FileRecord> list = this.copyItems();
            this.refreshLabels(context, list);
            if (entry == null) {
                this.sortEntries(context, list, order);
                return list;
            }
            String prefix = StorageHelper.trimPath(context, entry.getFirstSegment());
            ArrayList<FileRecord> files = new ArrayList<FileRecord>();
            for (FileRecord it : list) {
                // A plain case-sensitive prefix test, unlike the ignore-case matches elsewhere;
                // for example, prefix "/books" keeps both "/books/a.txt" and "/books2/b.txt".
                if (!StorageHelper.trimPath(context, it.getFirstSegment()).startsWith(prefix)) continue;
                files.add(it);
            }
            return files;
        } catch (Exception ignored) {
            return new ArrayList<FileRecord>();
        }
    }

    public int indexOf(Context context, String path) {
        return findPathIndex(context, path);
    }

    public boolean saveItems(Context context, List<FileRecord> list) {
        return save(context, list);
    }


    /**
     * Name order sorts by the key from buildTypeKey.
     */
    protected String getNameSortKey(Context context, FileRecord item) {
        return buildTypeKey(context, item);
    }

    protected String getReadPercentSortKey(Context context, FileRecord item) {
        return buildPercentKey(context, item);
    }

    protected String getDefaultSortKey(Context context, FileRecord item) {
        return buildDateKey(context, item);
    }

    public FileRecord findRecord(String path, boolean pageSensitive) {
        return copyEntry(path, pageSensitive);
    }

    /**
     * Same as indexOf, and so as findPathIndex.
     */
    public int indexOfPath(Context context, String path) {
        return indexOf(context, path);
    }

    /** Takes the bookmarks of the path off (with pageSensitive only the one of its page). */
    public boolean removeByPath(Context context, String path, boolean pageSensitive) {
        return removeEntry(context, path, pageSensitive);
    }
}
