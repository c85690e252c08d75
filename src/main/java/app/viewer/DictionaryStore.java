package app.viewer;

import android.content.Context;

import app.browser.RefreshMode;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.reader.settings.MenuTab;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites list (the favourites tab), one record a line in the file getFavoriteSuffix()
 * names, read and written like the history and bookmark lists.
 */
public class DictionaryStore extends FileListCache {

    public DictionaryStore() {
        super(MenuTab.MENU_TAB_FAVOR);
    }

    /** Replaces the items with the stored list; false when nothing is stored. */
    public synchronized boolean reload(Context context) {
        List<String> saved = FileListCache.loadFileList(context, MyApp.instance.getFavoriteSuffix());
        if (saved == null || saved.isEmpty()) {
            return false;
        }
        List list = new ArrayList();
        for (String line : saved) {
            FileRecord entry = FileRecord.parse(StorageHelper.trimPath(context, line.trim()));
            if (entry != null && FileListCache.findIndex(context, list, entry.toString()) < 0) {
                list.add(entry);
            }
        }
        lastUpdate = System.currentTimeMillis();
        setItems(list);
        clearDirty();
        return true;
    }

    /** Reloads the stored list; true when favourites are there. */
    public boolean isReady(Context context) {
        reload(context);
        return !isEmpty();
    }

    public boolean save(Context context) {
        clearDirty();
        lastUpdate = System.currentTimeMillis();
        return FileListCache.saveFileList(context, MyApp.instance.getFavoriteSuffix(), copyItems());
    }

    /** Makes the list the favourites and stores it. */
    public boolean saveList(List list) {
        setItems(list);
        return save(MyApp.instance.context);
    }

    public List getEntries() {
        return getItems();
    }

    /** The index of the favourite for the path (its first segment), -1 when none. */
    public int indexOfPath(Context context, String path) {
        return FileListCache.findIndex(context, getItems(), path);
    }

    /** A path in the form favourites are stored and compared in. */
    public String normalize(String path) {
        return path == null ? null : StorageHelper.trimPath(MyApp.instance.context, path.trim());
    }

    /**
     * Adds the path to the list unless a favourite for it is there; the record is marked a file or
     * a folder. With save set, the favourites are stored.
     */
    public boolean addEntry(Context context, List list, String path, boolean isFile, boolean save) {
        FileRecord entry = FileRecord.parse(normalize(path));
        if (entry == null || FileListCache.findIndex(context, list, entry.toString()) >= 0) {
            return false;
        }
        entry.setIsFile(isFile);
        list.add(entry);
        markDirty();
        if (save) {
            save(context);
        }
        return true;
    }

    /** Adds the path (its record carries the remark) to the favourites; with save set, stores them. */
    public boolean addEntry(Context context, String path, String remark, boolean save) {
        FileRecord entry = FileRecord.parse(normalize(path));
        if (entry == null) {
            return false;
        }
        if (!addEntry(context, getItems(), path, entry.isFile(), false)) {
            return false;
        }
        getRecordAt(size() - 1).setRemark(remark == null ? "" : remark);
        if (save) {
            save(context);
        }
        return true;
    }

    public void register(Context context, String path, boolean isFile, boolean save) {
        addEntry(context, getItems(), path, isFile, save);
    }

    /** Adds the path and stores the favourites: its index, or -1 when it was there or unusable. */
    public int insert(Context context, String path) {
        FileRecord entry = FileRecord.parse(normalize(path));
        if (entry == null || !addEntry(context, getItems(), path, entry.isFile(), true)) {
            return -1;
        }
        return size() - 1;
    }

    /** Removes the favourite for the path and stores the rest; false when there was none. */
    public boolean removeEntry(Context context, String path) {
        int index = indexOfPath(context, path);
        if (index < 0) {
            return false;
        }
        remove(index);
        save(context);
        TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
        return true;
    }

    /** The favourite for oldPath now points at newPath. */
    public void updateEntry(Context context, String oldPath, String newPath) {
        int index = indexOfPath(context, oldPath);
        if (index < 0) {
            return;
        }
        FileRecord entry = FileRecord.parse(normalize(newPath));
        if (entry == null) {
            return;
        }
        entry.setIsFile(get(index).isFile());
        set(index, entry);
        save(context);
    }

    public FileRecord set(int index, FileRecord item) {
        markDirty();
        return replaceItem(index, item);
    }

    /** Empties the list; the next getDictionaryStore() reads the file again. */
    public void clear() {
        clearItems();
        lastLoadTime = 0L;
    }


    public int indexOf(Context context, String path) {
        return indexOfPath(context, path);
    }

    public int indexOfRecord(Context context, String path) {
        return indexOfPath(context, path);
    }

    public FileRecord getRecordAt(int index) {
        return get(index);
    }

    public List getAll() {
        return getItems();
    }

    public boolean addItem(Context context, String path, String remark, boolean save) {
        return addEntry(context, path, remark, save);
    }

    /** Removes the favourite for the path and stores the rest: its former index, -1 when none. */
    public int removeByPath(Context context, String path) {
        int index = indexOfPath(context, path);
        if (index >= 0) {
            removeEntry(context, path);
        }
        return index;
    }

    /** Files the favourites of the listed records under the group (their remark). */
    public void assignGroup(Context context, List items, String group, boolean save) {
        for (Object item : items) {
            int index = indexOfPath(context, ((FileRecord) item).getFirstSegment());
            if (index >= 0) getRecordAt(index).setRemark(group == null ? "" : group);
        }
        if (save) save(context);
    }
}
