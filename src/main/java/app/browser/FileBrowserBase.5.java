package app.browser;

import app.settings.MainMenuPanel;

import app.text.FileStore;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.SpinnerDialog;
import com.alvario.easyview.dialog.SpinnerDialog2;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.ZipListAdapter;
import com.alvario.ezlib.text.EzSimpleTextView;

import java.util.ArrayList;
import java.util.List;

import download.PausableTaskQueue;

import app.config.AppUtils;
import app.config.IntentLauncher;
import app.config.Protocol;
import app.config.StorageHelper;

import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import app.reader.settings.ContentType;
import app.reader.settings.CopyMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ViewMode;

import app.cachesize.ThumbCache;
import tree.TreeNode;
import ui.filelist.ListBinder;

public abstract class FileBrowserBase {
    private static boolean fastScrollEnabled = false;

    public final int[] favorActionIds = {
        R.id.IDR_FAVOR_ADD_FILE,
        R.id.IDR_FAVOR_ADD_FOLDER,
        R.id.IDR_FAVOR_REMV_FILE,
        R.id.IDR_FAVOR_REMV_FOLDER
    };
    public final int[] favFolderIds = new int[]{
        R.id.IDR_FAV_DEFAULT,
        R.id.IDR_FAV_ADD,
        R.id.IDR_FAV_DIR,
        R.id.IDR_FAV_SUB
    };
    public final int[] favSortIds = new int[]{
        R.id.IDR_FAV_SORT_NAME,
        R.id.IDR_FAV_SORT_TIME,
        R.id.IDR_FAV_SORT_LINE,
        R.id.IDR_FAV_SORT_DIR
    };
    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();
    private final List pendingPaths = new ArrayList<>();
    public boolean busy = false;
    public boolean enabled = true;
    public ViewMode currentMode = previousMode = ViewMode.NONE;
    protected final FileStore selectionState = new FileStore();
    public String currentText = "";
    protected boolean changed = false;
    protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;
    protected ListLayoutType layoutType = ListLayoutType.VERT;
    private BrowserView browserView = null;
    private ViewGroup container = null;
    private MainMenuPanel menuPanel = null;
    protected EzSimpleTextView titleView = null;
    protected View headerView = null;
    private final HostCallbacks callbacks;

    /**
     * getHandler and getActivity must be supplied. The other callbacks default to doing nothing,
     * and getSelectionInfo defaults to null.
     */
    public abstract static class HostCallbacks {
        public abstract Handler getHandler();
        public abstract AppCompatActivity getActivity();
        public void onHide() {}
        public void onSwipeEnabledChanged(boolean enabled, String message) {}
        public void onInputEnabledChanged(boolean enabled) {}
        public IntentLauncher getSelectionInfo() { return null; }
    }

    static void runDeleteDialog(FileBrowserBase browser) {
        browser.showDeleteDialog();
    }

    private void applyPendingOption(DialogInterface dialog, int which) {
        try {
            // Keeps only the first segment of the selected path, drops the other segments and
            // resets the page to 0. It then reloads with that reduced path. Any exception leaves
            // selectedPath unchanged.
            FileRecord fileRecord = FileRecord.parse(MyApp.controller.selectedPath);
            if (fileRecord != null) {
                String str = fileRecord.getFirstSegment();
                fileRecord.clearAll();
                fileRecord.setSegment(0, str);
                fileRecord.setMinPage(0);
                String str2 = fileRecord.toString();
                MyApp.controller.selectedPath = str2;
                FileBrowser.getCache().loadEntry(getActivityContext(), getHandler(), createFileOpenListener(), MyApp.controller.selectedPath, ContentType.AUTO, false);
            }
        } catch (Exception e) {
        }
    }

    static void toggleItemSelection(FileBrowserBase browser, RecyclerView.ViewHolder holder, int position, TreeNode node) {
        browser.toggleItemAt(holder, position, node);
    }

    private void reloadAfterCancel(DialogInterface dialog, int which) {
        // Reloads the unchanged selectedPath.
        FileBrowser.getCache().loadEntry(getActivityContext(), getHandler(), createFileOpenListener(), MyApp.controller.selectedPath, ContentType.AUTO, false);
    }

    static void runTypeDialog(FileBrowserBase browser) {
        browser.reloadListing();
    }

    private void showReloadDialog() {
        try {
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext());
            builder.setMessage(AppUtils.getStringRes(getActivityContext(), R.string.message_reload_question))
                    .setPositiveButton(R.string.alert_ok, (dialog, which) -> this.applyPendingOption(dialog, which))
                    .setNegativeButton(R.string.alert_cancel, (dialog, which) -> this.reloadAfterCancel(dialog, which));
            ThemeUtils.showDialog(this.getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    private void showDeleteDialog() {
        try {
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext())
                    .setMessage(R.string.message_delete_history)
                    .setPositiveButton(R.string.alert_ok, (dialog, which) -> clearHistory(dialog, which))
                    .setNegativeButton(R.string.alert_cancel, (dialog, which) -> dismissDialog(dialog, which));
            ThemeUtils.showDialog(this.getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    static void runFavorDialog(FileBrowserBase browser) {
        browser.reloadFull();
    }

    private void onCopyConfirm(List list, DialogInterface dialog, int which) {
        runSelectedAction(list);
    }

    static void runClearDialog(FileBrowserBase browser) {
        browser.reloadWithIcons();
    }

    private void onMoveConfirm(List list, DialogInterface dialog, int which) {
        confirmRemove(list);
    }

    static void runItemAction(FileBrowserBase browser, String path) {
        browser.createFileDialog(path);
    }

    private static void applyItemToHost(FileListView listView, FileRecord fileRecord) {
        try {
            listView.clearCache();
            listView.selectByName(fileRecord.toString());
        } catch (Exception e) {
        }
    }

    /**
     * The record is stored in every case. The toast and the history reload happen only when reload
     * is true.
     */
    private void loadFavoriteEntry(String path, boolean reload) {
        try {
            FileRecord fileRecord = FileRecord.parse(path);
            if (fileRecord == null) {
                return;
            }
            MyApp.controller.getEntryStore().put(getActivityContext(), fileRecord);
            if (reload) {
                MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, R.string.favor_add_message);
                MenuTab htab = MenuTab.MENU_TAB_HISTORY;
                refreshTab(htab.getCode(), RefreshMode.RELOAD);
                if (getCurrentTab() == htab) {
                    canSwipe();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flag is static and shared by every browser instance. The context is not used.
     */
    public static void setGlobalFlag(Context context, boolean enabled) {
        if (FileBrowserBase.fastScrollEnabled != enabled) {
            FileBrowserBase.fastScrollEnabled = enabled;
        }
    }

    static boolean openPathInTab(Context context, FileBrowserBase browser, String path, boolean reload) {
        return loadAndOpenEntry(context, browser, path, reload);
    }

    private void refreshHistoryTab() {
        MenuTab htab = MenuTab.MENU_TAB_HISTORY;
        refreshTab(htab.getCode(), RefreshMode.RELOAD);
        getListAdapter().setPendingItems(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
        if (getCurrentTab() == htab) {
            canSwipe();
        }
    }

    /**
     * Handles opening a list item. The host is hidden first. With a page already loaded the click
     * is consumed without opening anything. selectedPath is cleared before the new path is parsed,
     * so it stays empty when parsing fails.
     */
    private boolean openItemAsync(FileListView listView, View view, int position, String path, boolean reload) {
        try {
            SyncManager.skipPrompt = false;
            try {
                if (callbacks != null) {
                    callbacks.onHide();
                }
            } catch (Exception ignored) {
            }
            try {
                if (hasLoadedPage()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            MyApp.controller.resolveTitle(getActivityContext());
            MyApp.controller.selectedPath = "";
            String relPath = StorageHelper.trimPath(getActivityContext(), path);
            FileRecord fileRecord = FileRecord.parse(relPath);
            if (fileRecord == null) {
                return false;
            }
            MenuTab tab = getCurrentTab();
            boolean isFile = fileRecord.isFile();
            // History and bookmark entries always point at a file
            if (tab == MenuTab.MENU_TAB_HISTORY || tab == MenuTab.MENU_TAB_BOOKMARK) {
                isFile = true;
            }
            fileRecord.setIsFile(isFile);
            // The existence check only runs for files whose first segment is not a relative alias.
            // Alias paths are passed through unchecked.
            if (isFile && !StorageHelper.isRelativeAlias(getActivityContext(), fileRecord.getFirstSegment())) {
                String resolvedPath = StorageHelper.resolvePath(getActivityContext(), fileRecord.getFirstSegment());
                if (!FileUtils.isValidFile(getActivityContext(), resolvedPath)) {
                    MessageDispatcher.showSystemResource(getActivityContext(), R.string.message_file_not_found);
                    return false;
                }
            }
            // The actual open runs later on deleteQueue, so true here only means it was queued,
            // not that it succeeded. The copy exists because the lambda needs an effectively final
            // value.
            final boolean finalIsFile = isFile;
            deleteQueue.post(() -> handleItemAction(listView, position, relPath, fileRecord, reload, finalIsFile));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refreshes the bookmark tab after the history is reset, and only calls canSwipe when that tab
     * is showing.
     */
    private void onBookmarkClearConfirm(DialogInterface dialog, int which) {
        MyApp.controller.refreshHistory(getActivityContext(), true);
        MessageDispatcher.showNormalResource(getActivityContext(), R.string.bookmark_clear_done_message);
        MenuTab btab = MenuTab.MENU_TAB_BOOKMARK;
        refreshTab(btab.getCode(), RefreshMode.RELOAD);
        getListAdapter().setPendingItems(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
        if (getCurrentTab() == btab) {
            canSwipe();
        }
        dialog.dismiss();
    }

    /**
     * The dictionary entry for the current path is removed in every tab. Thumbnails are cleared
     * only in the file tab, and clearedPath only in file selection mode.
     */
    private void refreshFileTab() {
        try {
            MyApp.controller.getDictionaryStore().removeEntry(getActivityContext(), getCurrentPath2());
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                ThumbCache.clearThumbs(getActivityContext(), MyApp.controller.currentDir);
                if (isFileSelectionMode()) {
                    MyApp.controller.clearedPath = "";
                    clearThumbnailCache();
                }
            }
            getListAdapter().setPendingItems(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
            reloadCurrent();
        } catch (Exception e) {
        }
    }

    /**
     * Bottom margin = fab_margin, plus shelf_height when the file menu is not on top, plus
     * menu_bar_height when the controller flag is off. For example 16 + 48 + 56 = 120 px when both
     * extras apply.
     */
    public static void applyBottomMargin(View view) {
        if (view == null) {
            return;
        }
        try {
            Context context = view.getContext();
            int margin = AppUtils.getDimensionPixel(context, R.dimen.fab_margin);
            if (!MyApp.controller.isMenuFileTop()) {
                margin += AppUtils.getDimensionPixel(context, R.dimen.shelf_height);
            }
            if (!MyApp.controller.isFlagged()) {
                margin += AppUtils.getDimensionPixel(context, R.dimen.menu_bar_height);
            }
            // Only views with MarginLayoutParams are adjusted. Other layout params throw on the
            // cast, and the view is left as it was.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.bottomMargin = margin;
            view.setLayoutParams(lp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignored while busy. selectedPath and lastIndex are reset before any menu is shown. With a
     * page loaded, only the grid layout gets the item menu.
     */
    private boolean handleItemClick(FileListView listView, View view, String path, int position, long id) {
        try {
            if (busy) {
                return false;
            }
            MyApp.controller.selectedPath = "";
            MyApp.controller.lastIndex = -1;
            if (hasLoadedPage() && listView.getLayoutType() != ListLayoutType.GRID) {
                return false;
            }
            return showItemMenu(listView, view, path, position);
        } catch (Exception e) {
            return false;
        }
    }

    private static void dismissDialog3(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only applies while a page is loaded and the holder is a ZipItemHolder with a checkbox. The
     * adapter selection, the tree node, the checkbox view and the adapter checked state are all
     * set to the same value, so they stay in step.
     */
    private void setItemChecked(RecyclerView.ViewHolder holder, int position, TreeNode node, boolean checked) {
        try {
            if (!hasLoadedPage()) {
                return;
            }
            ZipListAdapter.ZipItemHolder itemHolder = (ZipListAdapter.ZipItemHolder) holder;
            if (itemHolder.getCheckBox() == null) {
                return;
            }

            getListAdapter().selectItem(position, checked);
            node.checked = checked;
            itemHolder.getCheckBox().setChecked(checked);
            getListAdapter().setItemChecked(position, checked, true);
        } catch (Exception e) {
        }
    }

    /**
     * Adds or removes a bookmark, depending on reload, and updates the visible lists. selectedPath
     * is overwritten before updateBookmark runs, so it keeps the new value even when the method
     * returns false.
     */
    private static boolean loadAndOpenEntry(Context context, FileBrowserBase browser, String path, boolean reload) {
        MenuTab currentTab;
        MenuTab fileTab;
        try {
            FileRecord fileRecord = FileRecord.parse(path);
            if (fileRecord == null) {
                return false;
            }
            fileRecord.setStarred(reload);
            MyApp.controller.selectedPath = fileRecord.toString();
            int index = MyApp.controller.updateBookmark(context, MyApp.controller.selectedPath, reload);
            if (index < 0) {
                return false;
            }
            MenuTab tab = MenuTab.MENU_TAB_HISTORY;
            // The history tab is always invalidated first. If it is on screen, the changed row is
            // patched in place and the selection and scroll position are restored. Otherwise the
            // tab is fully reloaded.
            browser.refreshTab(tab.getCode(), RefreshMode.INVALIDATE);
            if (TabRefreshHelper.getCurrentTabType() == tab) {
                try {
                    int position = browser.getListAdapter().indexOfName(path);
                    if (position >= 0) {
                        // Replaces the row at the matching position with the stored entry at the
                        // index that updateBookmark returned.
                        FileRecord fileRecord1 = new FileRecord(MyApp.controller.getEntryStore().getEntry(index));
                        browser.getListAdapter().getFiles().set(position, fileRecord1);
                        boolean isDeleted = MyApp.controller.isAutoDelete();
                        List files = MyApp.controller.filterList(context, browser.favoriteFilter, isDeleted, true);
                        browser.getListAdapter().setItemsDeferred(files, true, true);
                        browser.getListAdapter().setSelectedIndex(position);
                        browser.getListAdapter().setTargetPosition(position);
                        browser.getListAdapter().scrollTo(position);
                    }
                } catch (Exception ignored) {
                }
            } else {
                browser.refreshTab(tab.getCode(), RefreshMode.RELOAD);
            }
            if (reload) {
                MessageDispatcher.showNormalResource(context, R.string.toast_bookmark_added);
            } else {
                MessageDispatcher.showNormalResource(context, R.string.toast_bookmark_removed);
            }
            // The tab is read inside the try so that a failure above returns false. Failures in
            // the file-tab block below are ignored, and the method still returns true.
            currentTab = TabRefreshHelper.getCurrentTabType();
            fileTab = MenuTab.MENU_TAB_FILE;
        } catch (Exception e) {
            return false;
        }
        if (currentTab == fileTab) {
            try {
                int position = browser.getListAdapter().indexOfName(path);
                if (position >= 0) {
                    browser.getListAdapter().selectAndShow(position);
                }
                browser.getListAdapter().refreshIfDirty();
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Same refresh sequence as the bookmark clear, applied to the favourite tab.
     */
    private void onFavorClearConfirm(DialogInterface dialog, int which) {
        MyApp.controller.reloadFavorites(getActivityContext());
        MessageDispatcher.showNormalResource(getActivityContext(), R.string.favor_changed_message);
        MenuTab favTab = MenuTab.MENU_TAB_FAVOR;
        refreshTab(favTab.getCode(), RefreshMode.RELOAD);
        getListAdapter().setPendingItems(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
        if (getCurrentTab() == favTab) {
            canSwipe();
        }
        dialog.dismiss();
    }

    private void toggleItemAt(RecyclerView.ViewHolder holder, int position, TreeNode node) {
        try {
            if (!hasLoadedPage()) {
                return;
            }
            // Uses the holder's current binding position rather than the position passed in, since
            // the passed value can be out of date once rows have moved.
            int adapterPosition = holder.getBindingAdapterPosition();
            boolean checked = !getListAdapter().isChecked(adapterPosition);
            setItemChecked(holder, adapterPosition, node, checked);
        } catch (Exception e) {
        }
    }

    /**
     * Walks a directory tree depth-first and adds to results each directory that directly holds at
     * least one file passing the extension filter. A directory is still searched below even when
     * it holds no matching file itself. Returns false for a plain file, for an entry matching one
     * of the prefixes, for a listing that comes back null, or on any exception. The results of the
     * recursive calls are not used.
     */
    private static boolean collectMatchingItems(Context context, List results, List prefixes, StorageEntry entry, Runnable runnable) {
        boolean isDeleted;
        try {
            if (entry.isFile()) {
                return false;
            }
            if (matchesAnyPrefix(prefixes, entry)) {
                return false;
            }
            StorageEntry[] file1s = entry.listFiles();
            if (file1s == null) {
                return false;
            }
            // An empty filter string means every file counts as a match. When
            // FileExtensions.restricted is set, the filter is forced empty, so no extension
            // filtering is done.
            String str = FileExtensions.getFilteredExtensions(false);
            if (FileExtensions.restricted) {
                str = "";
            }
            if (!str.isEmpty()) {
                // The list is wrapped in separators so containsTag can match a whole ";ext;"
                // token. For example "jpg;png" becomes ";jpg;png;", and "jpg;" becomes ";jpg;;"
                // and then ";jpg;", because a doubled separator at either edge is collapsed.
                str = ";" + str + ";";
                str = str.replace(";;", ";");
            }
            isDeleted = false;
            for (StorageEntry entry1 : file1s) {
                // Called once for every child, directories included, before that child is
                // examined.
                if (runnable != null) {
                    runnable.run();
                }
                if (entry1.isDirectory()) {
                    // A subdirectory is only descended into when no prefixes are given or none of
                    // them match it.
                    if (prefixes.isEmpty() || !matchesAnyPrefix(prefixes, entry1)) {
                        collectMatchingItems(context, results, prefixes, entry1, runnable);
                    }
                } else if (str.isEmpty() || containsTag(entry1.getName(), str)) {
                    isDeleted = true;
                }
            }
            if (isDeleted) {
                results.add(entry);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private PopupMenu.OnMenuItemClickListener createMenuItemListener(FileListView listView, FileRecord entry) {
        return menuItem -> onMenuItemSelected(entry, listView, menuItem);
    }

    private static void dismissDialogAction(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void copyAllToSelection(View view) {
        // The item list is cleared first. If reading all files fails, the copy dialog still opens
        // with an empty list.
        this.getItems().clear();
        try {
            this.getItems().addAll(this.getListAdapter().getAllFiles());
        } catch (Exception e) {
        }
        this.showCopyOrMoveDialog(CopyMode.COPY);
    }

    private boolean onMenuItemSelected(FileRecord fileRecord, FileListView listView, MenuItem item) {
        MenuId menu = MenuId.fromId(item.getItemId());
        // Dispatch is by enum ordinal, so each case number is tied to the declaration order of
        // MenuId. Inserting or reordering MenuId constants silently changes which action runs.
        // Unknown ordinals still report the click as consumed.
        switch (menu.ordinal()) {
            case 25:
                this.createFileDialog(AppUtils.toPath(MyApp.controller.currentDir));
                return true;
            case 31:
                this.addFavorite(fileRecord);
                return true;
            case 58:
                MyApp.controller.openPath(this.getActivityContext(), fileRecord.getFirstSegment());
                return true;
            case 29:
                this.createFolder(fileRecord);
                return true;
            case 30:
                this.openCoverImage(fileRecord);
                return true;
            case 11:
            case 12:
                this.showNameInputDialog(fileRecord.toString());
                return true;
            case 1:
                this.openPathWithCallback(fileRecord.toString(), !fileRecord.isStarred(), () -> FileBrowserBase.applyItemToHost(listView, fileRecord));
                return true;
            case 19: {
                // The folder to switch to is the entry itself, or its parent when the entry is a
                // file.
                String folder = AppUtils.trimTrailingSlash(fileRecord.getFirstSegment());
                if (fileRecord.isFile()) {
                    folder = AppUtils.trimTrailingSlash(AppUtils.getParentPath(fileRecord.getFirstSegment()));
                }
                String newPageFile = fileRecord.toString();
                FileRecord origEntry = new FileRecord();
                // origPath1 must be taken from currentDir before currentDir is overwritten a few
                // lines below. The case-insensitive comparison decides whether the saved list
                // position still applies.
                origEntry.reload(MyApp.controller.currentDir);
                String origPath1 = origEntry.joinSegmentsBy("/", false, false);
                origEntry.reload(newPageFile);
                String origPath2 = origEntry.joinSegmentsBy("/", false, false);
                if (!origPath1.equalsIgnoreCase(origPath2)) {
                    listView.setTargetPosition(-1);
                }
                MyApp.controller.currentDir = folder;
                MyApp.controller.lastOpened = newPageFile;
                MyApp.controller.selectedPath = newPageFile;
                TabRefreshHelper.updateReloadState(this.getCurrentTab(), RefreshMode.INVALIDATE, true);
                if (!origPath1.equalsIgnoreCase(origPath2)) {
                    listView.setTargetPosition(-1);
                }
                this.showMessage(newPageFile);
                return true;
            }
            case 13:
                MyApp.controller.showFontSizePicker(this.getActivityContext(), null, () -> this.refreshHistoryTab());
                return true;
            case 14: {
                // The bookmark tab is reloaded whether or not the save succeeded. Only the toast
                // depends on the result.
                if (MyApp.controller.addItemSafely(this.getActivityContext(), MyApp.controller.selectedPath, true)) {
                    MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.bookmark_saved_message);
                }
                MenuTab btab = MenuTab.MENU_TAB_BOOKMARK;
                this.refreshTab(btab.getCode(), RefreshMode.RELOAD);
                this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(this.getActivityContext(), this.getListAdapter()));
                if (this.getCurrentTab() == btab) {
                    this.canSwipe();
                }
                return true;
            }
            case 15: {
                if (MyApp.controller.saveFileOption(this.getActivityContext(), MyApp.controller.selectedPath, true)) {
                    MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.bookmark_saved_message);
                }
                MenuTab btab = MenuTab.MENU_TAB_BOOKMARK;
                this.refreshTab(btab.getCode(), RefreshMode.RELOAD);
                this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(this.getActivityContext(), this.getListAdapter()));
                if (this.getCurrentTab() == btab) {
                    this.canSwipe();
                }
                return true;
            }
            case 16: {
                if (MyApp.controller.openFileSafely(this.getActivityContext(), MyApp.controller.selectedPath, true)) {
                    MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.bookmark_saved_message);
                }
                MenuTab btab = MenuTab.MENU_TAB_BOOKMARK;
                this.refreshTab(btab.getCode(), RefreshMode.RELOAD);
                this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(this.getActivityContext(), this.getListAdapter()));
                if (this.getCurrentTab() == btab) {
                    this.canSwipe();
                }
                return true;
            }
            case 17: {
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this.getActivityContext())
                        .setMessage(R.string.boolmark_clear_message)
                        .setPositiveButton(R.string.alert_ok, (dialog, which) -> this.onBookmarkClearConfirm(dialog, which))
                        .setNegativeButton(R.string.alert_cancel, (dialog, which) -> dismissDialog3(dialog, which));
                ThemeUtils.showDialog(this.getActivityContext(), builder);
                return true;
            }
            case 18:
                this.openBookmarkDialog(this.getActivityContext());
                return true;
            case 5:
                // Only acts when selectedPath parses into a record.
                if (FileRecord.parse(MyApp.controller.selectedPath) == null) {
                    return false;
                }
                MyApp.controller.setDefaultPath(this.getActivityContext(), MyApp.controller.selectedPath);
                MyApp.controller.resetSettings(this.getActivityContext());
                MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.home_reset_text);
                MyApp.controller.postNowAt(MessageCode.WM_MAIN_TOOLBAR_UPDATE.getCode(), new String[0]);
                return true;
            case 6:
                new SpinnerDialog2(this.getActivityContext(), "", fileRecord, new RenameDialogListener(this, fileRecord)).dismiss2();
                return true;
            case 7:
            case 8:
                // Cases 7 and 8 share one dialog. The flag is true only for
                // MENU_ID_FAVOR_ADD_FOLDER.
                new SpinnerDialog(this.getActivityContext(), (menu == MenuId.MENU_ID_FAVOR_ADD_FOLDER), new FileDialogListener(this, fileRecord)).dismiss2();
                return true;
            case 9: {
                FileRecord file = FileRecord.parse(MyApp.controller.selectedPath);
                if (file == null) {
                    return false;
                }
                MyApp.controller.addFavorite(this.getActivityContext(), MyApp.controller.selectedPath, file.isFile(), true);
                MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.favor_changed_message);
                MenuTab ftab = MenuTab.MENU_TAB_FAVOR;
                this.refreshTab(ftab.getCode(), RefreshMode.RELOAD);
                this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(this.getActivityContext(), this.getListAdapter()));
                if (this.getCurrentTab() == ftab) {
                    this.canSwipe();
                }
                return true;
            }
            case 10: {
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this.getActivityContext())
                        .setMessage(R.string.favor_clear_question_message)
                        .setPositiveButton(R.string.alert_ok, (dlg, which) -> this.onFavorClearConfirm(dlg, which))
                        .setNegativeButton(R.string.alert_cancel, (dlg, which) -> dismissDialogAction(dlg, which));
                ThemeUtils.showDialog(this.getActivityContext(), builder);
                return true;
            }
            case 20: {
                // When delete is hidden, the click is reported as not handled.
                if (MyApp.controller.isDeleteHidden()) {
                    return false;
                }
                List list = new ArrayList<>();
                list.add(FileRecord.parse(MyApp.controller.selectedPath));
                this.showConfirmDialog(list);
                return true;
            }
            case 22:
                // Copy and move always run on exactly the current selectedPath. Any earlier
                // pending entries are dropped.
                this.pendingPaths.clear();
                this.pendingPaths.add(FileRecord.parse(MyApp.controller.selectedPath));
                this.showCopyOrMoveDialog(CopyMode.COPY);
                return true;
            case 23:
                this.pendingPaths.clear();
                this.pendingPaths.add(FileRecord.parse(MyApp.controller.selectedPath));
                this.showCopyOrMoveDialog(CopyMode.MOVE);
                return true;
            case 24:
                this.createFolderDialog(MyApp.controller.selectedPath);
                return true;
            case 38: {
                FileRecord selected = FileRecord.parse(MyApp.controller.selectedPath);
                if (selected == null) {
                    return false;
                }
                String shortcutKey = selected.getFirstSegment();
                String cacheValue = ThumbCache.getDirFor(this.getActivityContext(), Protocol.NONE);
                // Only paths under the cache directory are opened externally. For a file, its
                // parent folder is opened instead.
                if (!shortcutKey.startsWith(cacheValue)) {
                    return false;
                }
                if (selected.isFile()) {
                    shortcutKey = AppUtils.getParentPath(shortcutKey);
                }
                MyApp.controller.openExternal(this.getActivityContext(), shortcutKey, "");
                return true;
            }
            case 36:
                MyApp.controller.createShortcut(this.getActivityContext(), MyApp.controller.selectedPath);
                return true;
            case 26: {
                if (!FeatureGate.ensureProAccess(this.getActivityContext())) {
                    return false;
                }
                // In the file tab, the entry found by findEntry is preferred. Otherwise, or when
                // nothing is found, the clicked record itself is queued.
                FileRecord targetFolder = (getCurrentTab() == MenuTab.MENU_TAB_FILE)
                        ? MyApp.controller.findEntry(this.getActivityContext(), fileRecord) : null;
                FileRecord resolvedSyncPath = fileRecord;
                if (targetFolder != null) {
                    resolvedSyncPath = targetFolder;
                }
                List paths = ListUtil.listOf(resolvedSyncPath.toString());
                SyncManager.enqueueQuiet(this.getActivityContext(), paths, true);
                return true;
            }
            case 28:
                this.showNewFolderDialog(fileRecord.getFirstSegment());
                return true;
            default:
                return true;
        }
    }

    private void copyAllList(View view) {
        this.showConfirmDialog(this.getListAdapter().getAllFiles());
    }

    private void switchToFavoriteFolder(View view, View view2, View view3, View view4) {
        try {
            // Does nothing when the folder filter is already active, so repeated taps do not
            // reload.
            if (this.favoriteFilter != FavoriteFilter.favFolder) {
                this.favoriteFilter = FavoriteFilter.favFolder;
                this.updateFavSortIcons(view, view2, view3);
                this.notifyTabUpdate(RefreshMode.RELOAD);
                this.openRootPath(false);
            }
        } catch (Exception ignored) {
        }
    }
}
