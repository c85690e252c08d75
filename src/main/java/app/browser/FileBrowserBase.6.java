package app.browser;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.FileSorter;
import app.config.SelectedEntry;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.files.FileRecord;
import app.files.ItemType;
import app.files.SortOrder;
import app.reader.settings.ContentType;
import app.reader.settings.FileAction;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.SortMode;
import app.reader.settings.StartupView;
import app.reader.settings.ViewMode;
import app.reader.settings.ViewerSetting;
import app.settings.MainMenuPanel;
import app.text.FileStore;
import app.viewer.option.NameSource;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;

import app.viewer.BookPreloader;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import ui.filelist.ListBinder;

import download.PausableTaskQueue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FileBrowserDialog2;
import com.alvario.easyview.dialog.SpinnerDialog;
import com.alvario.easyview.dialog.TextStyleDialog;
import com.alvario.easyview.ezview.FileOpener;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.easyview.recyclerview.SplitMode;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared base for one browser tab: it holds the tab's list adapter, views, selection state and
 * four separate PausableTaskQueue instances for loading, background work, deletes and actions.
 * Almost every public method catches all exceptions and falls back to doing nothing or returning
 * false or null, so callers never see a failure.
 */
public abstract class FileBrowserBase {
    private static boolean fastScrollEnabled;
    public final int[] favorActionIds = {R.id.action_all_select, R.id.action_files_only,
            R.id.action_action_list, R.id.action_three_column};
    /**
     * Index-aligned with favorActionIds; all three arrays have four entries in the same order.
     */
    public final int[] favorActionAltIds = {2131297595, 2131297597, 2131297593, 2131297591};
    public final int[] favorActionViewIds = {2131297573, 2131297575, 2131297572, 2131297571};
    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
    protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();
    protected final PausableTaskQueue actionQueue = new PausableTaskQueue();
    private final List pendingPaths = new ArrayList();
    public boolean autoRefresh = true;
    public boolean editMode = false;
    public String currentPath2 = "";
    protected final FileStore selectionState = new FileStore();
    public String currentPath3 = "";
    protected boolean dirty = false;
    protected ListLayoutType layoutMode = ListLayoutType.VERT;
    private int tabIndex = 0;
    private TabPagerAdapter adapter = null;
    private RecyclerController listAdapter = null;
    private TextView emptyText = null;
    private FastScrollRecyclerView recyclerView = null;
    private View rootView = null;
    private MainMenuPanel actionBar = null;
    protected EzSimpleTextView titleView = null;
    protected View anchorView = null;
    /** Host callbacks giving access to the activity and its handler. */
    private final HostCallbacks callbacks;

    /**
     * Only the activity and the handler must be provided. The other callbacks default to doing
     * nothing, and getSelectedPath defaults to null.
     */
    public abstract static class HostCallbacks {
        public abstract AppCompatActivity getActivity();

        public abstract Handler getHandler();

        public SelectedEntry getSelectedPath() {
            return null;
        }

        public void onInputEnabledChanged(boolean enabled) {
        }

        public void onHide() {
        }

        public void onPageEvent(boolean paging, String path) {
        }
    }

    /**
     * Steps run in order, and any exception skips the rest, so a failure in binding leaves the top
     * group and the adapter as they were.
     */
    private void refreshAfterChange() {
        try {
            bindButtons();
            AppUtils.showView(getTopGroup());
            if (getListAdapter() != null) {
                getListAdapter().onDetach();
            }
        } catch (Exception e) {
        }
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Returns true only on the Files tab when the path is a favourite; the list is then left in
     * its stored order. Every other outcome returns false, even after sorting.
     */
    protected boolean sortFileList(AppCompatActivity activity, String path, List list) {
        try {
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                if (isCurrentPathFavorite(path))
                    return true;
                this.selectionState.reset();
                SortMode sortMode = SortMode.SORT;
                if (getDefaultFilter() == ViewMode.LIST) {
                    FileSorter fileSorter = new FileSorter(true);
                    // Directories-first is passed negated, so the flag here means "files first".
                    AppUtils.sortAndArrangeEntries(list, fileSorter.getSortMode(), !MyApp.appState.isFileSortFirst(), MyApp.appState.getFileSortType(), true, MyApp.appState.isFileSortReverse());
                } else
                    ListBinder.sortListByMode(list, (sortMode == SortMode.SORT_NAME));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the filtered items only when the path does not open as a folder, after starting the
     * preload. In every other case it returns null, including when the tab is not Files, the list
     * is null, or the browse dialog is shown.
     */
    protected List openFolderAndFilter(AppCompatActivity activity, String path, List list) {
        List items;
        String alias;
        FileRecord entry, loaded;
        try {
            ToastHelper.dismiss();
            refreshList(getRootView());
            updateHistoryView();
            if (getCurrentTab() != MenuTab.MENU_TAB_FILE)
                return null;
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.NONE);
            try {
                getListAdapter().setCurrentPath(path);
            } catch (Exception e) {
            }
            if (list == null)
                return null;
            items = AppUtils.parseEntries(list);
            ViewMode defaultFilter = getDefaultFilter();
            if (defaultFilter == ViewMode.LIST) {
                // Both filters walk backwards so that removing an element does not shift the
                // indices still to be checked. LIST drops files and keeps folders; VIEW drops
                // directories.
                for (int i = items.size() - 1; i >= 0; i--) {
                    entry = (FileRecord) items.get(i);
                    if (entry.isFile()) {
                        items.remove(i);
                    }
                }
            }
            if (defaultFilter == ViewMode.VIEW) {
                for (int j = items.size() - 1; j >= 0; j--) {
                    loaded = (FileRecord) items.get(j);
                    if (loaded.isDirectory2()) {
                        items.remove(j);
                    }
                }
            }
            FileBrowser.listDefault(items, FileBrowser.EntryType.BOTH);
            // Paths that do not open as a folder are preloaded and handed back to the caller
            boolean aliasMode = (ListBinder.resolveOpenModePath(activity, path) != StartupView.FOLDER);
            if (aliasMode) {
                BookPreloader.resetAll();
                BookPreloader.startPreload(activity, items, getPreloadCallback());
                return items;
            }
            FileRecord loadedPath = new FileRecord();
            loadedPath.reload(path);
            // For a file path the parent folder is used, so primaryPath and the breadcrumbs always
            // point to a folder.
            alias = loadedPath.getFirstSegment();
            if (loadedPath.isFile())
                alias = AppUtils.getParentPath(alias);
            MyApp.appState.primaryPath = alias;
            updateBreadcrumbs(AppUtils.toPath(alias));
            FileBrowserDialog2 fb = new FileBrowserDialog2(activity, 2131821585, items, path, new FileBrowserDialog2.SelectListener() {
                @Override
                public boolean onItemChosen(FileBrowserDialog2 d, String path) {
                    boolean ret = false;
                    try {
                        MyApp.appState.lastPath = path;
                        MyApp.appState.setLastPath(path);
                        SyncManager.skipPrompt = false;
                        FileBrowser.getCache().openEntry(getActivityContext(), getHandler(), createFileOpenListener(), path, ContentType.AUTO, false);
                        ret = true;
                    } catch (Exception e) {
                    }
                    return ret;
                }
            });
            // If the dialog has entries, the user picks from it. Otherwise control falls through
            // to open an entry directly.
            if (fb.hasItems()) {
                fb.show();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            MyApp.appState.lastPath = alias;
            MyApp.appState.setLastPath(alias);
            entry = MyApp.appState.findEntry(activity, FileRecord.parse(path));
            // When the app state has no stored entry for the path, the first listed item is
            // opened. With an empty list and no stored entry, nothing is opened.
            if (entry == null && !items.isEmpty())
                entry = (FileRecord) items.get(0);
            if (entry != null) {
                // skipPrompt is reset before every open started from here, the same as in the
                // dialog callback.
                SyncManager.skipPrompt = false;
                FileBrowser.getCache().openEntry(getActivityContext(), getHandler(), createFileOpenListener(), entry.toString(), ContentType.AUTO, false);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public MenuTab getCurrentTab() {
        return MenuTab.fromIndex(getTabIndex());
    }

    /**
     * Always returns false, whether it succeeds or throws.
     */
    protected boolean sortAndOpenFolder(AppCompatActivity activity, String path, List list, boolean sortFolders) {
        try {
            try {
                MyApp.appState.getEntryStore().flushEntries(MyApp.appState.cacheKey);
                SortMode sortMode = SortMode.SORT;
                getListAdapter().resetSelection();
                if (getCurrentTab() != MenuTab.MENU_TAB_BOOKMARK) {
                    if (sortFolders) {
                        ListBinder.reloadFileList(activity, getListAdapter(), list, sortMode);
                    } else {
                        getListAdapter().setItemsWithFlags(list, false, false);
                    }
                }
            } finally {
                // endUpdate runs in finally, so the adapter's update is closed even if the reload
                // or the item setting throws. The Bookmark tab keeps its current items.
                getListAdapter().endUpdate();
            }
            getListAdapter().setLoadPath(activity, path);
            MenuTab currentTab = getCurrentTab();
            MenuTab menuTab = MenuTab.MENU_TAB_FILE;
            boolean isAlias = false;
            // A pending query is used once: it builds the header and is then cleared.
            if (currentTab == menuTab && !MyApp.appState.pendingQuery.isEmpty()) {
                getListAdapter().pendingFlag = true;
                getListAdapter().setHeader(false, ListBinder.buildPathList(activity, getListAdapter()));
                MyApp.appState.pendingQuery = "";
            }
            getListAdapter().setLoading(true);
            MyApp.appState.primaryPath = path;
            String pathString = AppUtils.toPath(path);
            updateBreadcrumbs(pathString);
            updateFileList(getActivityContext(), list);
            boolean isRelative = StorageHelper.isRelativeAlias(activity, pathString);
            // Remembers the last real path for each storage kind: internal goes to defaultSdPath,
            // external SD to lastPath, and USB to tempPath. Relative aliases instead update the
            // app's primary path.
            if (!isRelative) {
                if (StorageHelper.isInternalPath(activity, pathString)) {
                    StorageHelper.defaultSdPath = pathString;
                } else if (StorageHelper.isExtSdPath(activity, pathString)) {
                    StorageHelper.lastPath = pathString;
                } else if (StorageHelper.isUsbPath(activity, pathString)) {
                    StorageHelper.tempPath = pathString;
                }
            } else {
                isAlias = true;
                MyApp.appState.setPrimaryPath(activity, pathString);
            }
            if (getCurrentTab() == menuTab) {
                FileOpener.getInstance().clearChanged();
            }
            // Opens the first file of the folder when folders are set to open directly
            if (getCurrentTab() == menuTab && isAlias && MyApp.appState.getNetworkDownAll() == FileAction.FOLDER_OPEN && list != null && !list.isEmpty()) {
                String linkPath = "";
                for (Object item : list) {
                    FileRecord record = (FileRecord) item;
                    if (record.isFile()) {
                        linkPath = record.toString();
                        break;
                    }
                }
                if (!linkPath.isEmpty()) {
                    FileBrowser.getCache().openFolderInTab(activity, linkPath, true);
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always returns false. List state and the folder are reset before the busy check, so a busy
     * storage still leaves them cleared.
     */
    public boolean openPath(String path, boolean force) {
        clearListState();
        changeFolder(path);
        try {
            getListAdapter().resetView();
        } catch (Exception e) {
        }
        if (isStorageBusy()) {
            return false;
        }
        // The ready flag is lowered before the library is re-initialised.
        StorageHelper.ready = false;
        PendingMessageHolder.initLibrary(getActivityContext());
        try {
            HostCallbacks host = callbacks;
            if (host != null) {
                host.onHide();
            }
        } catch (Exception e) {
        }
        showFooter();
        if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
            // On the Files tab, edit mode and the title survive when there is no current path yet
            // or when the target is a favourite. Every other tab always leaves edit mode.
            if (!(getCurrentPath().isEmpty() || isCurrentPathFavorite(path))) {
                this.editMode = false;
                updateDisplayTitle("");
            }
        } else {
            this.editMode = false;
            updateDisplayTitle("");
        }
        FileRecord targetRecord = FileRecord.parse(path);
        if (targetRecord != null) {
            String targetFirst = StorageHelper.trimPath(getActivityContext(), targetRecord.getFirstSegment());
            String currentFirst = getListAdapter().getLastPath();
            // A reload is requested only when the target's first segment differs from the
            // adapter's last path, or when no last path is known.
            if (currentFirst.isEmpty() || !currentFirst.equals(targetFirst)) {
                notifyTabUpdate(RefreshMode.RELOAD);
            }
        }
        return false;
    }

    /**
     * Always requests a reload, then reports whether the tabs can be shown.
     */
    public boolean reloadCurrent() {
        notifyTabUpdate(RefreshMode.RELOAD);
        return canShowTabs(true);
    }

    public RecyclerController getAdapter() {
        return this.listAdapter;
    }

    public void refreshList(View view) {
        applyVisibility(true);
    }

    public boolean openRootPath(boolean force) {
        openPath("", force);
        return false;
    }

    protected void applySort(List list, SortMode sortMode, boolean reload) {
        if (ListBinder.reloadFileList(getActivityContext(), getListAdapter(), list, sortMode)) {
            getListAdapter().setNeedsReload(reload);
        }
    }

    /**
     * The empty-text view is looked up once and cached. It returns null when the lookup throws.
     */
    public TextView getTitleView() {
        try {
            if (this.emptyText == null)
                this.emptyText = (TextView) getTabContentView().findViewById(R.id.emptyText);
            return this.emptyText;
        } catch (Exception e) {
            return null;
        }
    }

    public void attachActivity(Activity activity) {
        if (getListAdapter() == null) {
            return;
        }
        try {
            getListAdapter().attach(activity);
        } catch (Exception e) {
        }
    }

    public RefreshMode getTabMode() {
        return TabRefreshHelper.getReloadState(getCurrentTab());
    }

    /**
     * Despite its name, this adds every item selected at the moment the dialog is built as a
     * favourite under the chosen label. Then it reloads the Favourites tab and sends the
     * rename-done message only while that tab is showing.
     */
    public void showRenameDialog(View v) {
        try {
            List selected = getListAdapter().getSelectedItems();
            if (selected == null || selected.isEmpty())
                return;
            SpinnerDialog dialog = new SpinnerDialog(getActivityContext(), false, new SpinnerDialog.Listener() {
                @Override
                public void onConfirm(SpinnerDialog dialogInstance, String selectedText) {
                    super.onConfirm(dialogInstance, selectedText);
                }

                @Override
                public void onCancel(SpinnerDialog dialogInstance) {
                    super.onCancel(dialogInstance);
                    dialogInstance.dismiss();
                }

                @Override
                public void onSelect(SpinnerDialog dialogInstance, String selectedText) {
                    super.onSelect(dialogInstance, selectedText);
                    for (Object item : selected) {
                        FileRecord entry2 = (FileRecord) item;
                        addFavorite(entry2.toString(), selectedText, entry2.isFile());
                    }
                    MessageDispatcher.showSystemResource(getActivityContext(), R.string.add_favorits);
                    refreshList(null);
                    int index = MenuTab.MENU_TAB_FAVOR.getIndex();
                    refreshTab(index, RefreshMode.RELOAD);
                    getListAdapter().setHeader(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
                    if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                        AppUtils.sendFileMessageNow(getHandler(), MessageCode.MSG_FILE_RENAME_OK.getCode());
                    }
                    dialogInstance.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    public AppCompatActivity getActivityContext() {
        return this.callbacks.getActivity();
    }

    public void showDeleteDialog(View v) {
        try {
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            // The selection is captured when the dialog is built, so "yes" acts on those items
            // even if the selection changes while the dialog is open.
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).i(R.string.selected_file_delete).r(R.string.yes, (dialog, which) -> deleteSelected(list, dialog, which)).k(R.string.no, (dialog, which) -> closeDialog(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    public boolean applyCurrentTabOptions() {
        MenuTab menuTab = getCurrentTab();
        return applyTabOptions(menuTab, false);
    }

    public List getItems() {
        return this.pendingPaths;
    }

    public void shareSelectedFiles(View v) {
        try {
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            ArrayList<String> paths = new ArrayList();
            for (Object itemObj : list) {
                FileRecord item = (FileRecord) itemObj;
                // Directories are skipped. A selection made only of folders shares nothing.
                if (!item.isDirectory2()) {
                    String path = StorageHelper.resolvePath(getActivityContext(), item.getFirstSegment());
                    paths.add(path);
                }
            }
            if (paths.isEmpty()) {
                return;
            }
            MyApp.appState.shareFiles(getActivityContext(), paths);
        } catch (Exception e) {
        }
    }

    /**
     * Edit mode is forced off for non-File tabs before it is read, so only the Files tab passes
     * true on.
     */
    public boolean applyTabOptions(MenuTab tab, boolean normalizeSearch) {
        try {
            FileBrowser.getCache().clearListing();
            if (tab != MenuTab.MENU_TAB_FILE) {
                this.editMode = false;
            }
            boolean z = this.editMode;
            ItemType itemType = MyApp.appState.getFolderSort();
            SortOrder sortOrder = MyApp.appState.getFileSortType();
            boolean sortReverse = MyApp.appState.isFileSortReverse();
            boolean sortFirst = MyApp.appState.isFileSortFirst();
            boolean showHidden = MyApp.appState.isShowHiddenFiles();
            boolean excludeFiles = MyApp.appState.isFileFilterExcluded();
            boolean eliminateOverlap = MyApp.appState.isFolderFilterEnabled();
            String areaFilter = getListAdapter().getFilterQuery();
            String defaultFilterText = getListAdapter().getDefaultFilterText();
            // The search text is rebuilt from app state only when normalising on the Files tab.
            // Otherwise the adapter's default filter text is reused.
            String searchQuery = (normalizeSearch && tab == MenuTab.MENU_TAB_FILE) ? MyApp.appState.buildFilterString(getActivityContext()) : defaultFilterText;
            return applyDisplayOptions(z, itemType, sortOrder, sortReverse, sortFirst, showHidden, excludeFiles, eliminateOverlap, areaFilter, searchQuery);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the stored path is empty, updateDisplayTitle is asked to fill it from primaryPath
     * before it is returned. Any failure there is ignored, and the possibly empty value is
     * returned.
     */
    public String getCurrentPath() {
        try {
            if (this.currentPath2.isEmpty()) {
                updateDisplayTitle(MyApp.appState.primaryPath);
            }
        } catch (Exception e) {
        }
        return this.currentPath2;
    }

    public void showPermissionsDialog(View v) {
        try {
            List selected = getListAdapter().getSelectedItems();
            if (selected == null || selected.isEmpty())
                return;
            // The dialog is shown for the first selected item, but on confirm the setting is
            // stored for every selected file. Directories are skipped.
            String path = ((FileRecord) selected.get(0)).toString();
            TextStyleDialog dialog = new TextStyleDialog(getActivityContext(), path, new TextStyleDialog.Listener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                }

                @Override
                public void onConfirm(DialogInterface dialog, ViewLayout subDirPolicy, PageDirection dialogMode) {
                    try {
                        ViewerSetting viewerSetting = new ViewerSetting(subDirPolicy, dialogMode);
                        for (Object record2 : selected) {
                            FileRecord record = (FileRecord) record2;
                            if (!record.isFile()) {
                                continue;
                            }
                            String path = record.getFirstSegment();
                            MyApp.appState.addEntryData(getActivityContext(), path, viewerSetting);
                        }
                        MessageDispatcher.showSystemResource(getActivityContext(), R.string.permissions);
                        refreshList(null);
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    public boolean applyDisplayOptions(boolean editMode, ItemType folderSort, SortOrder fileSortType, boolean reverseOrder, boolean directoriesFirst, boolean showHidden, boolean excludeFiles, boolean eliminateOverlap, String areaFilter, String filter) {
        return applyFullOptions(editMode, getCurrentTab(), folderSort, fileSortType, reverseOrder, directoriesFirst, showHidden, excludeFiles, eliminateOverlap, areaFilter, filter);
    }

    public SplitMode getRecyclerMode() {
        try {
            if (getListAdapter() != null) {
                return getListAdapter().getSplitMode();
            }
        } catch (Exception e) {
        }
        return SplitMode.NONE;
    }

    public void showNewItemDialog(View v) {
        try {
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).i(R.string.location_create).r(R.string.yes, (dialog, which) -> deleteSelected2(list, dialog, which)).k(R.string.no, (dialog, which) -> dismissDialog2(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    /**
     * Null filters become empty strings first, so the adapter setters below always get a non-null
     * value.
     */
    public boolean applyFullOptions(boolean editMode, MenuTab tab, ItemType folderSort, SortOrder fileSortType, boolean reverseOrder, boolean directoriesFirst, boolean showHidden, boolean excludeFiles, boolean eliminateOverlap, String areaFilter, String filter) {
        if (areaFilter == null)
            areaFilter = "";
        if (filter == null)
            filter = "";
        try {
            FileBrowser.getCache().clearListing();
            boolean isFileTab = tab == MenuTab.MENU_TAB_FILE;
            if (isFileTab) {
                this.editMode = editMode;
                String path = MyApp.appState.primaryPath;
                if (path.isEmpty()) {
                    path = MyApp.appState.fallbackPath;
                }
                if (!isCurrentPathFavorite(path)) {
                    this.selectionState.reset();
                }
                updateDisplayTitle(path);
                // The cache is cleared only when the sort source is SYSTEM. With any other source
                // the new sort values are stored without clearing anything.
                if (MyApp.appState.getSortOrder() == NameSource.SYSTEM) {
                    // This comparison must stay ahead of the setters further down. Once the new
                    // values are stored it would always be false, and the file cache would never
                    // be cleared.
                    boolean changed = (MyApp.appState.getFileSortType() != fileSortType || MyApp.appState.isFileSortReverse() != reverseOrder || MyApp.appState.isFileSortFirst() != directoriesFirst || MyApp.appState.isShowHiddenFiles() != showHidden);
                    if (changed) {
                        MyApp.appState.clearFileCache();
                        // A change to hidden-file visibility also clears the whole listing cache,
                        // not just the file cache, because entries that were hidden or shown
                        // earlier would otherwise stay cached.
                        if (MyApp.appState.isShowHiddenFiles() != showHidden) {
                            FileBrowser.getCache().clearAllCache();
                        }
                    }
                }
                MyApp.appState.setFolderSort(folderSort);
                MyApp.appState.setFileSortType(fileSortType);
                MyApp.appState.setFileSortReverse(reverseOrder);
                MyApp.appState.setFileSortFirst(directoriesFirst);
                MyApp.appState.setShowHiddenFiles(showHidden);
            } else {
                this.editMode = false;
                this.selectionState.reset();
                updateDisplayTitle("");
            }
            MyApp.appState.setFileFilterExclude(excludeFiles);
            MyApp.appState.setFilterFolder(eliminateOverlap);
            MyApp.appState.applyPreferences(getActivityContext());
            getListAdapter().setFastScroll(excludeFiles);
            getListAdapter().setHideHeader(eliminateOverlap);
            getListAdapter().setFilter(areaFilter);
            // The secondary filter is set only on the Files tab. Other tabs keep whatever value
            // the adapter already holds.
            if (isFileTab) {
                getListAdapter().setSecondaryFilter(filter);
            }
            if (getListAdapter().isFilterActive() || getListAdapter().isSearchActive()) {
                getListAdapter().refreshItems(true);
            }
            notifyTabUpdate(RefreshMode.RELOAD);
            // Returns the adapter's updated flag, or false when any step above throws.
            return getListAdapter().isUpdated();
        } catch (Exception e) {
            return false;
        }
    }

    protected String getDefaultPathText() {
        return MyApp.appState.getDefaultPath();
    }

    public void showCompressDialog(View v) {
        try {
            // Needs pro access and sync to be enabled, as well as a non-empty selection, before
            // the bookmark prompt is shown.
            if (!FeatureGate.ensureProAccess(getActivityContext()))
                return;
            if (!MyApp.appState.isSyncUse())
                return;
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).i(R.string.bookmark_create).r(R.string.yes, (dialog, which) -> addBookmarks(list, dialog, which)).k(R.string.no, (dialog, which) -> dismissPrompt(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    public void updateHeaderVisibility() {
        try {
            // fastScrollEnabled is static, so every instance shows or hides this panel the same
            // way.
            AppUtils.toggleGone(rootView.findViewById(R.id.fast_scroll_ll), fastScrollEnabled);
        } catch (Exception e) {
        }
    }

    public void onViewModeChanged(ViewMode viewMode) {
    }

    protected void showToast(String message) {
        TabRefreshHelper.openPathInFileTab(getActivityContext(), message);
    }

    public void showFileOptionsDialog(View v) {
        try {
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).i(R.string.location_delete).r(R.string.yes, (dialog, which) -> removeSelectedFiles(list, dialog, which)).k(R.string.no, (dialog, which) -> dismissConfirm(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the given path in the breadcrumb bar; on the Files tab each path
     * segment becomes one breadcrumb entry.
     */
    public void updateBreadcrumbs(String message) {
        // When storage is busy this returns before currentPath3 is cleared, so the previous
        // breadcrumb path stays in place.
        if (isStorageBusy()) {
            return;
        }
        try {
            this.currentPath3 = "";
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                String trimmedMkdir = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), message));
                FileRecord entry = FileRecord.parse(trimmedMkdir);
                String tempDirs = StorageHelper.getAppFilesDir(getActivityContext()).toLowerCase();
                String thumbDir = ThumbCache.getCacheRoot(getActivityContext()).toLowerCase();
                // Paths inside the app's own files or thumbnail cache directories are shown as the
                // SD volume root. The prefix check ignores case.
                if (message.toLowerCase().startsWith(tempDirs) || message.toLowerCase().startsWith(thumbDir)) {
                    String homeDir = StorageHelper.getVolumeRootPath(getActivityContext(), "#SD");
                    trimmedMkdir = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), homeDir));
                }
                this.currentPath3 = trimmedMkdir;
                String aliased = StorageHelper.toAliasForPath(getActivityContext(), AppUtils.withTrailingSlash(trimmedMkdir));
                aliased = AppUtils.trimTrailingSlash(aliased);
                String[] segments = aliased.split("/");
                List stateStrings = new ArrayList();
                FileRecord tempEntry = new FileRecord();
                // Each breadcrumb holds the path up to and including its own segment. For "/x/y"
                // the split gives "", "x", "y". The empty first segment gets no entry but still
                // takes part in the joins, so the entries are "/x" and "/x/y".
                for (int i = 0; i < segments.length; ++i) {
                    if (segments[i].isEmpty()) {
                        continue;
                    }
                    StringBuilder pathBuilder = new StringBuilder();
                    for (int j = 0; j <= i; ++j) {
                        if (j > 0) {
                            pathBuilder.append('/');
                        }
                        pathBuilder.append(segments[j]);
                    }
                    String displayPath = StorageHelper.trimPath(getActivityContext(), pathBuilder.toString());
                    // One FileRecord is reused for every segment. This works because its text is
                    // copied out with toString() before the next segment overwrites it.
                    tempEntry.setSegment(0, displayPath);
                    tempEntry.setDirectory(true);

                    // Only the last segment can be marked as a file, and only when the target path
                    // parsed as a file. Every earlier segment is a directory.
                    if (entry != null && i == segments.length - 1 && entry.isFile()) {
                        tempEntry.setDirectory(false);
                    }
                    stateStrings.add(tempEntry.toString());
                }
                // An empty result, such as for the root, still shows a single "/" entry.
                if (stateStrings.isEmpty()) {
                    stateStrings.add("/");
                }
                // statusPath stores the real breadcrumb list before selection mode swaps the
                // visible items for the select-mode label.
                getListAdapter().statusPath = stateStrings.toString();
                if (getListAdapter().isSelectionMode()) {
                    String selectTip = "#" + AppUtils.getStringRes(getActivityContext(), R.string.select_mode);
                    stateStrings.clear();
                    stateStrings.add(selectTip);
                }
                getAdapter().setItems(stateStrings);
            } else {
                // Other tabs show no breadcrumbs: the trimmed path becomes the status text and the
                // last query, and the Find tab also shows it as its title.
                String trimmedLm = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), message));
                getListAdapter().statusPath = trimmedLm;
                MyApp.appState.setLastQuery(trimmedLm);
                if (getCurrentTab() == MenuTab.MENU_TAB_FIND) {
                    String displayPath = StorageHelper.toDisplayPath(getActivityContext(), trimmedLm);
                    displayPath = AppUtils.trimTrailingSlash(displayPath);
                    AppUtils.setText(getTitleView(), displayPath);
                }
            }
        } catch (Exception e) {
        }
    }

    public void updateHistoryView() {
        // Has an effect only while the History tab is current; other tabs are left as they are.
        if (getCurrentTab() == MenuTab.MENU_TAB_HISTORY) {
            if (MyApp.appState.isHistoryHidden()) {
                AppUtils.hideView(this.recyclerView);
            } else {
                AppUtils.showView(this.recyclerView);
            }
        }
    }

    protected void showMessage(String message) {
        TabRefreshHelper.openPathInFileTab(getActivityContext(), message);
    }
}
