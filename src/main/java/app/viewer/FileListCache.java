package app.viewer;

import app.text2.TextEncoding;

import app.files.FileRecord;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import app.config.AppUtils;
import app.config.LockHelper;
import app.config.StorageHelper;
import app.reader.settings.MenuTab;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.files.FileType;
import app.files.FileUtils;
import textutil.TextUtils2;

public abstract class FileListCache {
    protected final List items = new ArrayList();
    protected boolean dirty = false;
    protected final AttributeMap nameMap = new AttributeMap();
    public long lastUpdate = 0;
    /** When the list was last read from its file; 0 before the first read. */
    public long lastLoadTime = 0;

    private final LockHelper lockPool = new LockHelper();
    protected final MenuTab tabType;
    public FileListCache(MenuTab type) {
        this.tabType = type;
    }

    public List getItems() {
        return items;
    }

    public MenuTab getTabType() {
        return tabType;
    }

    protected String buildDateKey(Context context, FileRecord item) {
        String name = getKeyName(context, item);
        String str = String.format(Locale.getDefault(), "%014d", item.getModifiedAt()) + "_$_" + name
                + "_$_" + String.format(Locale.getDefault(), "%05d", item.getRating())
                + "_$_" + item.getMinPage()
        + "_$_" + item.getName()
        + "_$#$_" + item;
        return str;
    }

    protected String buildTypeKey(Context context, FileRecord item) {
        String name = getKeyName(context, item);
        String str = "";
        if (FileType.fromName(name) == FileType.PDF) {
            str = AppUtils.getFileName(item.getFirstSegment()) + "_$_" + name + "_$_"
                    + String.format(Locale.getDefault(), "%014d", item.getMinPage())
                    + "_$_" + item.getAccessedAt() + "_$#$_" + item;
        } else {
            str = AppUtils.getFileName(item.getFirstSegment()) + "_$_" + name + "_$_"
                    + String.format(Locale.getDefault(), "%05d", item.getRating())
                    + "_$_" + item.getName() + "_$_"
                    + String.format(Locale.getDefault(), "%014d", item.getMinPage())
                    + "_$_" + item.getModifiedAt() + "_$#$_" + item;
        }
        return str;
    }

    protected String buildPercentKey(Context context, FileRecord item) {
        String name = getKeyName(context, item);
        String str = String.format(Locale.getDefault(), "%08d", (int) (MyApp.settings.getReadRatio(item) * 100f)) + "_$_" + name
                + "_$_" + String.format(Locale.getDefault(), "%05d", item.getRating())
                + "_$_" + item.getMinPage()
                + "_$_" + item.getName()
                + "_$#$_" + item;
        return str;
    }

    public String getKeyName(Context context, FileRecord item) {
        String name;
        if (getTabType() == MenuTab.MENU_TAB_BOOKMARK) {
            name = buildKey(context, nameMap, item);
        } else {
            name = item.joinSegmentsWithFlags("/", false, true, true);
        }
        return name;
    }

    public static String buildKey(Context context, AttributeMap nameMap, FileRecord item) {
        String key = item.getEzfsKeyOrEmpty();
        String name;
        if (key.isEmpty()) {
            name = AppUtils.getFileName(item.getFirstSegment());
        } else if (nameMap == null) {
            name = AppUtils.getFileName(item.getFirstSegment());
        } else {
            name = nameMap.get(key);
            if (name.isEmpty()) {
                name = AppUtils.getFileName(item.getFirstSegment());
                nameMap.put(key, name);
            }
        }
        name = name + "_?_" + key + "_?_"
                + item.joinSegmentsWithFlags("/", false, true, true);
        return name;

    }

    public void clearItems() {
        Lock wl = lock();
        try {
            items.clear();
        } finally {
            if (wl != null) unlock(wl);
        }
    }

    public List copyItems() {
        List copy = new ArrayList();
        Lock rl = readLock();
        try {
            copy = copyList(getItems());
        } finally {
            if (rl != null) unlock(rl);
        }
        return copy;
    }

    public FileRecord findItem(Context context, String name) {
        Lock rl = readLock();
        try {
            int index = indexOfName(context, items, name);
            if (index >= 0) return (FileRecord) items.get(index);
            return null;
        } finally {
            if (rl != null) unlock(rl);
        }
    }

    /** getItem, removeItem, copyItems and getItems under the names their callers use. */
    public FileRecord get(int index) {
        return getItem(index);
    }

    public FileRecord remove(int index) {
        return removeItem(index);
    }

    public List loadList() {
        return copyItems();
    }

    public List getList() {
        return getItems();
    }

    public FileRecord getItem(int index) {
        Lock rl = readLock();
        try {
            FileRecord item = (FileRecord) items.get(index);
            return item;
        } finally {
            if (rl != null) unlock(rl);
        }
    }

    public void setItems(List newItems) {
        if (newItems == null) return;
        Lock wl = lock();
        try {
            items.clear();
            items.addAll(newItems);
            TabRefreshHelper.setReloadState(getTabType(), app.browser.RefreshMode.RELOAD);
        } finally {
            if (wl != null) unlock(wl);
        }
    }

    public int size() {
        return items.size();
    }

    public FileRecord updateItemPath(Context context, FileRecord item) {
        if (item == null) return null;
        try {
            List copy = copyItems();
            if (copy == null || copy.isEmpty()) return null;

            int index = indexOfItem(context, copy, item);
            if (index < 0) return null;
            FileRecord entry = (FileRecord) copy.get(index);
            item.setSegment(0, StorageHelper.trimPath(context, entry.getFirstSegment()));
            return item;
        } catch (Exception e) {
        }
        return null;
    }

    public static int indexOfName(Context context, List list, String key) {
        key = key.trim();
        if (key.isEmpty()) return -1;

        for (int i = list.size() - 1; i >= 0; i--) {
            FileRecord item = (FileRecord) list.get(i);
            if (item != null && item.getEzfsKeyOrEmpty().equalsIgnoreCase(key)) return i;
        }
        return -1;
    }

    public List copyList(List list) {
        if (list == null) return new ArrayList();

        List copy = new ArrayList();
        try {
            for (FileRecord fd : (List<FileRecord>)list) {
                FileRecord f_new = new FileRecord(fd);
                copy.add(f_new);
            }

        } catch (Exception e) {
            return new ArrayList();
        }
        return copy;
    }

    public static List loadFileList(Context context, String path) {
        if (FileUtils.isZipFile(context, path)) {
            TextBuffer tb = new TextBuffer();
            if (!FileUtils.readZipFirstEntryInto(context, tb, path)) return null;
            List entries = AppUtils.splitToList(tb.asString(), '\n');
            if (entries == null) return null;

            for (int i = entries.size() - 1; i >= 0; i--) {
                String entry = (String) entries.get(i);
                entry = entry.replace('\u000e', '=');
                entry = entry.trim();
                if (entry.isEmpty()) entries.remove(i);
                else entries.set(i, entry);
            }

            return entries;
        } else {
            List entries = FileUtils.readLinesWithEncoding(context, path, TextEncoding.ttUTF8);
            if (entries == null || entries.isEmpty()) return null;
            return entries;
        }
    }

    public static boolean saveFileList(Context context, String path, List entryList) {
        if (path == null || path.isEmpty()) return false;
        if (entryList == null) return false;

        try {
            List copy = new ArrayList(entryList);
            List strList = new ArrayList();
            FileRecord record;

            for (int i = 0; i < copy.size(); i++) {
                record = (FileRecord) copy.get(i);
                if (!StorageHelper.isFileRefPresent(context, record)) continue;
                String str = record.toString();
                str = StorageHelper.trimPath(context, str);
                if (StorageHelper.isValidVolume(str)) strList.add(str);
            }
            synchronized (FileListCache.class) {
                return FileUtils.zipListToFile(context, path, strList);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void trimToLimit(List list, int limit) {
        if (list == null) return;
        if (limit == 0) limit = 3000;
        if (limit <= 10) limit = 10;
        if (limit > 3000) limit = 3000;
        try {
            while (list.size() > limit) {
                list.remove(0);
            }
        } catch (Exception e) {
        }
    }

    public FileRecord removeItem(int index) {
        Lock wl = lock();
        try {
            return (FileRecord) items.remove(index);
        } finally {
            if (wl != null) unlock(wl);
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public FileRecord replaceItem(int index, FileRecord item) {
        Lock wl = lock();
        try {
            return (FileRecord) items.set(index, item);
        } finally {
            if (wl != null) unlock(wl);
        }
    }

    public Lock lock() {
        return lockPool.writeLock();
    }

    public Lock readLock() {
        return lockPool.readLock();
    }

    public void unlock(Lock lock) {
        if (lock != null) lockPool.release(lock);
    }


    public static int findIndexByName(Context context, List list, AttributeMap indexMap, String str) {
        str = str.trim();
        if (str.isEmpty()) return -1;
        FileRecord keyRecord = FileRecord.parse(AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, str)));
        if (keyRecord == null) return -1;

        str = AppUtils.trimTrailingSlash(keyRecord.getFirstSegment().toLowerCase());
        if (indexMap != null && indexMap.getInt(str) <= 0) return -1;

        for (int i = list.size() - 1; i >= 0; i--) {
            FileRecord record = (FileRecord) list.get(i);
            if (record == null) continue;
            String entry = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, record.getFirstSegment())).toLowerCase();
            if (TextUtils2.equalsNullable(entry, str, true)) {
                if (indexMap != null) indexMap.putInt(str, 1);
                return i;
            }
        }
        return -1;
    }

    public static int findIndex(Context context, List list, String str) {
        return findIndexByName(context, list, null, str);
    }

    public static int indexOfItem(Context context, List list, FileRecord record) {
        if (record == null) return -1;
        // A record without its ezfs key gets it from its file first.
        if (record.getEzfsKeyOrEmpty().isEmpty()) {
            String key = AppUtils.computeFileHash(context, StorageHelper.resolvePath(context, record.getFirstSegment()));
            if (key != null) record.setFileKey(key);
        }
        String ezfsKey = record.getEzfsKey();
        if (ezfsKey == null || ezfsKey.isEmpty()) return -1;
        return indexOfName(context, list, ezfsKey);
    }


    /** The order a folder's listing was shown in, by folder, so a listing again can keep it. */
    private static final java.util.Map<String, List<String>> folderOrders = new java.util.HashMap<>();

    private static String orderKey(Object record) {
        return record instanceof FileRecord ? ((FileRecord) record).getFirstSegment() : String.valueOf(record);
    }

    /**
     * The records in the order cached for the folder, records it did not hold after them in their
     * own order; with none cached, the given order becomes the folder's.
     */
    public static List applyCache(String folder, List records) {
        synchronized (folderOrders) {
            List result = new ArrayList();
            List rest = new ArrayList(records);
            List<String> order = folderOrders.get(folder);
            if (order != null) {
                for (String key : order) {
                    for (int i = 0; i < rest.size(); i++) {
                        if (key.equals(orderKey(rest.get(i)))) {
                            result.add(rest.remove(i));
                            break;
                        }
                    }
                }
            }
            result.addAll(rest);
            List<String> keys = new ArrayList<>();
            for (Object r : result) keys.add(orderKey(r));
            folderOrders.put(folder, keys);
            return result;
        }
    }

    /** Forgets the folder's cached order. */
    public static void clearCache(String folder) {
        synchronized (folderOrders) {
            folderOrders.remove(folder);
        }
    }

    private static final java.util.Set<FileListCache> caches =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<FileListCache, Boolean>());

    {
        synchronized (caches) {
            caches.add(this);
        }
    }

    /**
     * Every list cache drops its cached names (the reader closing for good); the items stay, as
     * they are the history, bookmarks and dictionary the main screen lists and the next save
     * writes. Not named clear: the lists have their own clear(), which empties that one list.
     */
    public static void clearAllLists() {
        synchronized (caches) {
            for (FileListCache cache : caches) cache.nameMap.clear();
        }
    }


    /** A copy of the pages of the container at path in natural name order (page2 before page10). */
    public static java.util.List<app.doc.Book> sorted(String path, java.util.List<app.doc.Book> books) {
        java.util.List<app.doc.Book> result = new java.util.ArrayList<>(books);
        java.util.Collections.sort(result, (a, b) -> app.config.NaturalKeys.naturalKeyDefault(a.getName())
                .compareTo(app.config.NaturalKeys.naturalKeyDefault(b.getName())));
        return result;
    }

    /** The records in an order shuffled by key, the same for the same key (a folder's shuffled pages stay put). */
    public static java.util.List reorder(String key, java.util.List records) {
        java.util.List result = new java.util.ArrayList(records);
        java.util.Collections.shuffle(result, new java.util.Random(key == null ? 0 : key.hashCode()));
        return result;
    }
}
