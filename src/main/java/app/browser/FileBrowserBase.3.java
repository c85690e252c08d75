package app.browser;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.ftp.CacheManager;
import app.image.ThumbnailCache;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ViewMode;
import app.text.FileStore;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import archive.ArchiveExtractor;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actCoverImage;
import com.alvario.easyview.ezview.FileOpener;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import app.viewer.AppController;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;
import download.PausableTaskQueue;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Base for the tabbed file browser. Each tab (file, history, favourites, bookmarks) changes which
 * stores a list action touches, which buttons show and which messages are used.
 */
public abstract class FileBrowserBase {

    private final HostCallbacks callbacks;

    /**
     * Raw list. An element that is not a FileRecord throws a ClassCastException, which is caught
     * and stops the remaining items. The message is shown once, and only if at least one
     * deleteDocument call returned true.
     */
    private void addAllFavorites(List list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            Iterator iterator = list.iterator();
            boolean added = false;
            while (iterator.hasNext()) {
                FileRecord item = (FileRecord) iterator.next();
                if (FileUtils.deleteDocument(getActivityContext(), item.getFirstSegment())) {
                    getListAdapter().selectByName(item.toString());
                    added = true;
                }
            }
            if (added) {
                MessageDispatcher.showNormalResourceFlag(getActivityContext(), 2131821827, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A file gets the folder-thumbnail item. Create and delete items are added for non-files and
     * for files whose first segment is not a special folder. A null record throws and adds
     * nothing.
     */
    private void addContextMenuItems(Menu menu, FileRecord record) {
        try {
            if (record.isFile()) {
                menu.add(Menu.FIRST, MenuId.MENU_ID_THUMB_CREATE_FOLDER.getId(), Menu.NONE, 2131821501);
            }
            if (!record.isFile() || !FileType.isSpecialFolder(record.getFirstSegment())) {
                menu.add(Menu.FIRST, MenuId.MENU_ID_THUMB_CREATE.getId(), Menu.NONE, 2131821500);
                menu.add(Menu.FIRST, MenuId.MENU_ID_THUMB_DELETE.getId(), Menu.NONE, 2131821502);
            }
        } catch (Exception ignored) {
        }
    }

    private void addFavorite(FileRecord file) {
        try {
            if (FileUtils.deleteDocument(getActivityContext(), file.getFirstSegment())) {
                getListAdapter().selectByName(file.toString());
                MessageDispatcher.showNormalResourceFlag(getActivityContext(), 2131821827, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the selected entries from the stores the current tab maps to, then saves each
     * changed store once after the loop. After the flag setup below, fromHistory is true on every
     * tab, sameTab is false only on the favourites tab, and wasFavor is false only on the history
     * tab.
     */
    private void applyListAction(List<FileRecord> items) {
        boolean dirty = false;
        boolean addedList = false;
        try {
            getListAdapter().setSplitDisplay(true);
            int count = items.size();
            boolean fromHistory = false;
            boolean historyClear = false;
            if (getCurrentTab() == MenuTab.MENU_TAB_HISTORY) {
                fromHistory = true;
                // A selection as large as the whole history list is treated as "clear all" and
                // skips the per-item loop.
                historyClear = items.size() == MyApp.instance.getHistoryList().getCount();
            }
            boolean wasFavor = false;
            boolean wasFavorClear = false;
            if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                wasFavor = true;
                wasFavorClear = items.size() == MyApp.instance.getFavoriteList().getCount();
            }
            // Which stores the selected entries are removed from depends on the current tab
            boolean sameTab = getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK;
            if (getCurrentTab() != MenuTab.MENU_TAB_FAVOR) {
                fromHistory = true;
                sameTab = true;
            }
            if (getCurrentTab() != MenuTab.MENU_TAB_HISTORY) {
                fromHistory = true;
                wasFavor = true;
            }
            // Computed once outside the loop because moveHistoryItem takes the same root for every
            // record.
            FileRecord headerPath = FileRecord.parse(MyApp.instance.getRootFolder(getActivityContext()));
            FileListView.PathMode mode = FileListView.PathMode.ALL;
            int removed = 0;
            // Clearing empties the caller's list, so the loop below has nothing to visit and
            // removed equals count, which gives the success message.
            if (historyClear) {
                removed = items.size();
                count = items.size();
                items.clear();
                MyApp.instance.getHistoryList().clear();
                MyApp.instance.getHistoryList().save(getActivityContext());
                getListAdapter().clearAll();
                dirty = true;
            }
            if (wasFavorClear) {
                removed = items.size();
                count = items.size();
                items.clear();
                MyApp.instance.getFavoriteList().clear();
                MyApp.instance.getFavoriteList().save(getActivityContext());
                getListAdapter().clearAll();
                addedList = true;
            }
            java.util.Iterator<FileRecord> itemsItr = items.iterator();
            boolean headerListCleared = false;
            while (itemsItr.hasNext()) {
                FileRecord record = itemsItr.next();
                // Null entries are skipped without counting. For example, 5 selected with 1 null
                // gives removed 4 against count 5, which gives the error message.
                if (record == null) {
                    continue;
                }
                try {
                    // Counted before the work, so an item whose removal throws still counts as
                    // handled.
                    removed++;
                    String path = record.toString();
                    if (sameTab) {
                        // Taken per item, and released in finally even if the lookup throws, so
                        // one bad record cannot leave the cache locked.
                        Lock lock = MyApp.instance.getCacheManager().lock();
                        try {
                            int index = FileListView.indexOfFileInList(MyApp.instance.getCacheManager().getItems(), record, mode);
                            if (index >= 0) {
                                MyApp.instance.getCacheManager().getItems().remove(index);
                                headerListCleared = true;
                                TabRefreshHelper.requestBookmarkReload();
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (lock != null) {
                                MyApp.instance.getCacheManager().unlock(lock);
                            }
                        }
                    }
                    if (fromHistory) {
                        MyApp.instance.moveHistoryItem(getActivityContext(), headerPath, record);
                        if (MyApp.instance.removeEntry(getActivityContext(), path)) {
                            dirty = true;
                            TabRefreshHelper.requestHistoryReload();
                        }
                        if (MyApp.instance.openFileWithFlag(getActivityContext(), path, false)) {
                            dirty = true;
                            TabRefreshHelper.requestHistoryReload();
                        }
                    }
                    if (wasFavor && MyApp.instance.addFavorite(getActivityContext(), path, record.isFile(), false)) {
                        addedList = true;
                        TabRefreshHelper.requestFavoriteReload();
                    }
                } catch (Exception ignored) {
                }
            }
            // Saves are batched here, so a run of many items writes each store at most once.
            if (dirty) {
                MyApp.instance.getHistoryList().notifyChanged();
                MyApp.instance.saveHistory(getActivityContext());
            }
            if (addedList) {
                MyApp.instance.saveFavorites(getActivityContext());
            }
            if (headerListCleared) {
                MyApp.instance.saveBookmarks(getActivityContext());
            }
            int successRes;
            int errorRes;
            // Outside the file tab, success and error share one resource and differ only by log
            // filter.
            if (getCurrentTab() != MenuTab.MENU_TAB_FILE) {
                successRes = 2131821725;
                errorRes = 2131821725;
            } else {
                successRes = 2131821723;
                errorRes = 2131821724;
            }
            if (removed == count) {
                MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, successRes);
            } else {
                MessageDispatcher.showResource(getActivityContext(), LogFilter.ERROR, errorRes);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * favorTab is true on the file and history tabs. Those tabs show the more button and hide
     * refresh, and other tabs do the reverse. On the favourites tab the reload button is
     * relabelled and copy is disabled.
     */
    private void bindButtons() {
        try {
            View root = getTopGroup();
            AppUtils.hideView(root);
            refreshList(root);
            applyVisibility(false);
            View selectView = root.findViewById(R.id.buttonSelect);
            if (selectView != null) {
                selectView.setOnClickListener(this::showSelectMenu);
            }
            View copyView = root.findViewById(R.id.buttonCopy);
            if (copyView != null) {
                copyView.setOnClickListener(this::copyAllToSelection);
            }
            View reloadView = root.findViewById(R.id.buttonRooad);
            if (reloadView != null) {
                reloadView.setOnClickListener(this::reloadSelection);
            }
            View copyListView = root.findViewById(R.id.buttonCopyList);
            if (copyListView != null) {
                copyListView.setOnClickListener(this::copyAllList);
                if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                    // On the file tab, copy-list visibility follows the delete-hidden setting.
                    AppUtils.toggleGone(copyListView, !MyApp.instance.isDeleteHidden());
                }
            }
            View moreView = root.findViewById(R.id.buttonMore);
            if (moreView != null) {
                moreView.setOnClickListener(this::showMoreMenu);
            }
            View refreshView = root.findViewById(R.id.buttonRefreash);
            if (refreshView != null) {
                refreshView.setOnClickListener(this::refreshList);
            }
            boolean favorTab = false;
            if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                AppUtils.setTextFromResource(reloadView, 2131821201);
                AppUtils.setEnabledSafe(copyView, false);
            }
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                favorTab = true;
            } else if (getCurrentTab() == MenuTab.MENU_TAB_HISTORY) {
                favorTab = true;
            }
            if (favorTab) {
                AppUtils.showView(moreView);
                AppUtils.hideView(refreshView);
            } else {
                AppUtils.hideView(moreView);
                AppUtils.showView(refreshView);
            }
            ThemeUtils.applyDefaultColors(root, MyApp.instance.isLightReader(getActivityContext()));
        } catch (Exception ignored) {
        }
    }

    private void bindViewPair(View root, View viewRef) {
        containerViewBind(root);
    }

    /**
     * Refreshes the history tab by index even when it is not showing. canSwipe runs only when it
     * is.
     */
    private void clearHistory(DialogInterface dialog, int which) {
        MyApp.instance.resetAllViews(getActivityContext());
        MessageDispatcher.showNormalResource(getActivityContext(), 2131821759);
        MenuTab historyTab = MenuTab.MENU_TAB_HISTORY;
        refreshTab(historyTab.getIndex(), RefreshMode.RELOAD);
        if (getCurrentTab() == historyTab) {
            canSwipe();
        }
        dialog.dismiss();
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only the file tab with delete confirmation enabled asks first. The negative button has no
     * handler, so it just closes the dialog. Every other case runs the action at once.
     */
    private void confirmRemove(List<FileRecord> items) {
        try {
            AppUtils.clearCurrentFocus(getActivityContext());
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                if (MyApp.instance.isDeleteConfirm()) {
                    AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext());
                    builder.setTitle(2131820959)
                            .setMessage(2131820834)
                            .setPositiveButton(AppUtils.getStringRes(getActivityContext(), 2131820720),
                                    (dialog, which) -> onCopyConfirm(items, dialog, which))
                            .setNegativeButton(AppUtils.getStringRes(getActivityContext(), 2131820715),
                                    null);
                    ThemeUtils.showDialog(getActivityContext(), builder);
                    return;
                }
                runSelectedAction(items);
                return;
            }
            runSelectedAction(items);
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulls and non-files are ignored. The message is shown only when ensureThumb returns true.
     */
    private void createFolder(FileRecord record) {
        if (record == null || !record.isFile()) {
            return;
        }
        try {
            if (ThumbnailCache.ensureThumb(getActivityContext(), record)) {
                MessageDispatcher.showNormalResourceFlag(getActivityContext(), 2131821826, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the current history entry when a selected item's trimmed first segment matches it,
     * ignoring case. An empty current path never matches.
     */
    private void deleteSelected(List<FileRecord> items, DialogInterface dialog, int which) {
        boolean currentMatched;
        FileRecord currentRecord = FileRecord.parse(MyApp.instance.getHistoryList().getCurrentPath(getActivityContext()));
        String currentNormalized = "";
        if (currentRecord != null) {
            currentNormalized = StorageHelper.trimPath(getActivityContext(), currentRecord.getFirstSegment());
        }
        for (FileRecord item : items) {
            currentMatched = false;
            if (!currentNormalized.isEmpty() && currentNormalized.equalsIgnoreCase(StorageHelper.trimPath(getActivityContext(), item.getFirstSegment()))) {
                currentMatched = true;
            }
            if (currentMatched) {
                MyApp.instance.getHistoryList().clearCurrent(getActivityContext());
            }
            loadFavoriteEntry(item.toString(), false);
        }
        // History is saved once after all items, not per item.
        MyApp.instance.saveHistory(getActivityContext());
        MessageDispatcher.showSystemResource(getActivityContext(), 2131821804);
        refreshList(null);
        // These two tabs rebuild their list from a fresh query through the current favourite
        // filter.
        if (getCurrentTab() == MenuTab.MENU_TAB_HISTORY || getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
            try {
                List entries = MyApp.instance.queryEntries(getActivityContext(), favoriteFilter, false, true);
                getListAdapter().setItems(entries, true, true);
            } catch (Exception ignored) {
            }
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openCoverImage(FileRecord record) {
        try {
            Intent intent = new Intent(getActivityContext(), actCoverImage.class);
            intent.putExtra("file", record.toString());
            intent.addFlags(AppController.getIntentFlagNewTask());
            getActivityContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every selected record from the cache manager's list. It holds the lock across all
     * removals and the save, so no other holder sees a partly edited list.
     */
    private void removeBookmarks(List<FileRecord> items) {
        try {
            getListAdapter().setSplitDisplay(true);
            int removed = 0;
            FileListView.PathMode mode = FileListView.PathMode.ALL;
            Lock shelfLock = MyApp.instance.getCacheManager().lock();
            try {
                // Walks the selection from its last entry to its first.
                for (int end = items.size() - 1; end >= 0; end--) {
                    try {
                        FileRecord record = (FileRecord) items.get(end);
                        if (record != null) {
                            // Searches again after each removal, so duplicate entries for one
                            // record are all removed. removed therefore counts cache entries, not
                            // selected items.
                            while (true) {
                                List<FileRecord> currentItems = MyApp.instance.getCacheManager().getItems();
                                int indexInList = FileListView.indexOfFileInList(currentItems, record, mode);
                                if (indexInList < 0) {
                                    break;
                                }
                                removed++;
                                MyApp.instance.getCacheManager().getItems().remove(indexInList);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Nothing is written when no entry matched.
                if (removed > 0) {
                    MyApp.instance.getCacheManager().saveItems(getActivityContext(), MyApp.instance.getCacheManager().getItems());
                }
            } finally {
                if (shelfLock != null) {
                    MyApp.instance.getCacheManager().unlock(shelfLock);
                }
            }
            // The reload request comes after unlock, so a reload can take the lock itself.
            if (removed > 0) {
                TabRefreshHelper.requestBookmarkReload();
                getListAdapter().refreshAdapter();
            }
            // The success message is shown even when nothing matched.
            MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, 2131821723);
        } catch (Exception ignored) {
        }
    }

    /**
     * Extracts on loadQueue, off the caller's thread. MSG_FILE_PROCESS_CLOSE is posted from the
     * failed, open-failed and success callbacks and again after extractArchive returns, so
     * receivers can get it more than once per run.
     */
    private void runFileTask(Context context, String fileName, String folderName) {
        loadQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_START.getCode(), new String[0]);
                    boolean result = ArchiveExtractor.extractArchive(getActivityContext(), folderName, fileName, new ArchiveExtractor.ExtractListener() {
                        @Override
                        public void onListStart(int rowCount, String fileName) {
                            super.onListStart(rowCount, fileName);
                        }

                        @Override
                        public void onFailed(int success, int fail) {
                            super.onFailed(success, fail);
                            MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_CLOSE.getCode(), new String[0]);
                        }

                        @Override
                        public void onOpenFailed(String encoding) {
                            super.onOpenFailed(encoding);
                            MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_CLOSE.getCode(), new String[0]);
                        }

                        @Override
                        public void onSuccess(int message) {
                            super.onSuccess(message);
                            MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_CLOSE.getCode(), new String[0]);
                        }

                        @Override
                        public void onOpenStart(String fileName) {
                            super.onOpenStart(fileName);
                        }

                        @Override
                        public void onEntryStart(int colCount, int index, String fileName) {
                            super.onEntryStart(colCount, index, fileName);
                            // Progress text is index, slash, count, then the file name. For
                            // example, index 3 of 10 shows "3 / 10 " followed by the name.
                            FileBrowserBase.setFilterQuery(FileBrowserBase.this, index + " / " + colCount + " " + AppUtils.getFileName(fileName));
                            MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS.getCode(), new String[0]);
                        }
                    });
                    if (result) {
                        MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_CLOSE.getCode(), new String[0]);
                        MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, 2131821777);
                        // The file list is marked changed and reloaded only when the file tab is
                        // showing.
                        if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                            FileOpener.getInstance().markChanged();
                            MyApp.instance.postNowAt(MessageCode.WM_FILELIST_RELOAD.getCode(), new String[0]);
                        }
                    } else {
                        MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_CLOSE.getCode(), new String[0]);
                        MessageDispatcher.showResource(getActivityContext(), LogFilter.ERROR, 2131821705);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Entry point for the selection action. Non-file tabs only edit lists. The file tab runs a
     * cache delete when canOpenPair allows the first item's path; otherwise it asks for access to
     * that path.
     */
    private void runSelectedAction(final List<FileRecord> selectedFiles) {
        try {
            AppUtils.clearCurrentFocus(getActivityContext());
            getListAdapter().setSplitDisplay(true);
            // An empty selection still switches the adapter to split display before returning.
            if (selectedFiles.isEmpty()) {
                return;
            }
            if (getCurrentTab() != MenuTab.MENU_TAB_FILE) {
                MyApp.instance.clearNotice2();
                // Bookmarks have their own removal path because they live in the cache manager's
                // list, not in the history or favourites store.
                if (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
                    removeBookmarks(selectedFiles);
                } else {
                    applyListAction(selectedFiles);
                }
                canSwipe();
                return;
            }
            TabRefreshHelper.requestFileReload();
            if (MyApp.instance.canOpenPair(getActivityContext(), selectedFiles.get(0).getFirstSegment(), selectedFiles.get(0).getFirstSegment())) {
                FileBrowser.getCache().runDelete(getActivityContext(), getHandler(), new CacheManager.CancelSignal() {
                    @Override
                    public boolean isActive() {
                        // Always active, so the delete run is never told to stop through this
                        // signal.
                        return true;
                    }

                    @Override
                    public void onFailed(AppCompatActivity activity, int messageResId) {
                        super.onFailed(activity, messageResId);
                        MyApp.instance.clearNotice2();
                        MessageDispatcher.showResource(activity, LogFilter.ERROR, messageResId);
                        FileBrowserBase.this.reloadCurrent();
                    }

                    @Override
                    public void onFinished(AppCompatActivity activity, String header, List files, int listSize, int fileCount) {
                        MyApp.instance.clearNotice2();
                        // Only the finished path forwards the selection. The failed path just
                        // shows the error and reloads.
                        FileBrowserBase.forwardSelectionUpdate(FileBrowserBase.this, selectedFiles);
                        FileBrowserBase.this.reloadCurrent();
                    }
                }, AppUtils.mapToKeys(selectedFiles));
            } else {
                MyApp.instance.requestPathAccess(getActivityContext(), selectedFiles.get(0).getFirstSegment());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows only the views at the current tab index in the three id arrays and hides the rest. An
     * index outside 0 to 3 hides them all.
     */
    private void updateTabVisibility() {
        try {
            View contentView = getContentView();
            View favoritePanel = getFavoritePanel();
            View actionRow = getContainerView();
            // The bound comes from favSortIds, so the other two arrays must be at least as long. A
            // shorter one throws part way through, and the views not yet reached keep their old
            // visibility.
            for (int tabIndex = 0; tabIndex < favSortIds.length; tabIndex++) {
                View sortView = contentView.findViewById(favSortIds[tabIndex]);
                View folderView = favoritePanel.findViewById(favFolderIds[tabIndex]);
                View actionView = actionRow.findViewById(favorActionIds[tabIndex]);
                if (tabIndex == getTabIndex()) {
                    AppUtils.showView(sortView);
                    AppUtils.showView(folderView);
                    AppUtils.showView(actionView);
                } else {
                    AppUtils.hideView(sortView);
                    AppUtils.hideView(folderView);
                    AppUtils.hideView(actionView);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The three id arrays are parallel. Position i belongs to tab index i.
     */
    public final int[] favSortIds = new int[]{
            R.id.buttonNull,
            R.id.buttonHeader,
            R.id.buttonFileRecent,
            R.id.buttonMarkClear
    };

    public final int[] favFolderIds = new int[]{
            R.id.buttonRating,
            R.id.buttonFolder,
            R.id.ButtonNewFolder,
            R.id.buttonRemoveFolder
    };

    public final int[] favorActionIds = new int[]{
            R.id.buttonFilter,
            R.id.buttonFavAdd,
            R.id.buttonFavAddFolder,
            R.id.buttonFavorDelete
    };

    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();

    protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();

    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();

    public ViewMode currentMode = ViewMode.NONE;
    public ViewMode previousMode = ViewMode.NONE;

    public String currentPath2 = "";

    protected final FileStore selectionState = new FileStore();

    public String currentPath3 = "";

    protected boolean dirty = false;

    protected boolean dirty2 = false;

    protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;

    protected ListLayoutType layoutMode = ListLayoutType.VERT;

    private TabPagerAdapter adapter = null;

    private TextView emptyText = null;
    private String currentPath = null;

}
