package app.browser;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.IntentLauncher;
import app.config.Protocol;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.SortOrder;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;
import app.settings.MainMenuPanel;
import app.text.FileStore;
import app.viewer.BookPreloader;
import app.viewer.TabRefreshHelper;
import app.viewer.ViewerDefaults;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.CheckConfirmDialog;
import com.alvario.easyview.dialog.OptionsDialog4;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import download.PausableTaskQueue;
import download.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base for one browser tab. It holds the tab's task queues, its view references and its
 * filter, sort and layout state, and it builds the long-press menus for the file, find, history,
 * favorite and bookmark tabs.
 */
public abstract class FileBrowserBase {

    /**
     * Hooks the host supplies. Only getHandler and getActivity must be implemented; the rest
     * default to no-ops, and getSelectionInfo returns null unless overridden.
     */
    public abstract static class HostCallbacks {
        public IntentLauncher getSelectionInfo() { return null; }
        public void onHide() {}
        public void onPageEvent(boolean scrollingDown, String retainedItem) {}
        public void onInputEnabledChanged(boolean enabled) {}
        public abstract Handler getHandler();
        public abstract d_2 getActivity();
    }

    /**
     * Static, so the value is shared by every browser instance rather than kept per tab.
     */
    private static boolean fastScrollEnabled;

    /**
     * favSortIds and favFolderIds list the same four sort keys in the same order: name, modify
     * time, size, read progress.
     */
    public final int[] favSortIds = {
            R.id.btn_sort_name, R.id.btn_sort_modify_time,
            R.id.btn_sort_size, R.id.btn_sort_read_progress,
    };

    public final int[] favFolderIds = {
            R.id.btn_sort_name_folder, R.id.btn_sort_modify_time_folder,
            R.id.btn_sort_size_folder, R.id.btn_sort_read_progress_folder,
    };

    public final int[] favorActionIds = {
            R.id.btn_favorite_read_all, R.id.btn_favorite_read_done,
            R.id.btn_favorite_read_now, R.id.btn_favorite_read_file,
    };

    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
    protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();
    protected final PausableTaskQueue actionQueue = new PausableTaskQueue();
    private final List pendingPaths = new ArrayList<>();
    public boolean busy = false;
    public boolean autoRefresh = true;
    public ViewMode previousMode;
    /**
     * The chained assignment sets previousMode to NONE first and then copies it into currentMode,
     * so both modes start equal.
     */
    public ViewMode currentMode = previousMode = ViewMode.NONE;
    public boolean keepScroll = false;
    public boolean editMode = false;
    public String currentPath2 = "";
    protected final FileStore selectionState = new FileStore();
    public boolean autoRefresh2 = true;
    public String currentName = "";
    protected boolean dirty = false;
    protected long lastRefreshTime = 0L;
    protected String lastQuery = "";
    protected boolean locked = false;
    protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;
    protected ListLayoutType layoutMode = ListLayoutType.VERT;
    protected FileBrowserBase owner = this;
    private int tabIndex = 0;
    private ViewPager2 pager = null;
    private TabPagerAdapter adapter = null;
    private RecyclerController listAdapter = null;
    private TextView emptyText = null;
    private FileListView listAdapter2 = null;
    private FastScrollRecyclerView recyclerView = null;
    private View rootView = null;
    private View contentView = null;
    private View favoritePanel = null;
    private View fabView = null;
    private View emptyView = null;
    private View footerView = null;
    private View containerView = null;
    private ViewGroup contentContainer = null;
    private ViewGroup bottomContainer = null;
    private TextSize iconSize = ViewerDefaults.defaultTextSize;
    private BookPreloader.PreloadCallback preloadCallback = null;
    private CacheManager.CancelSignal pendingCallback = null;
    private String currentFolder = "";
    private String currentPath = null;
    private MainMenuPanel actionBar = null;
    protected EzSimpleTextView titleView = null;
    protected View anchorView = null;
    protected final PausableTaskQueue mainHandler = new PausableTaskQueue();
    protected final List pendingItems = new ArrayList<>();
    private long lastAccessTime = 0L;
    private final HostCallbacks callbacks;

    /**
     * Field initializers have already run when this body starts, so layoutMode is VERT here and
     * iconSize still holds the default.
     */
    public FileBrowserBase(HostCallbacks callbacks, int tabIndex, boolean autoRefresh, TextSize iconSize, ListLayoutType layoutType) {
        this.callbacks = callbacks;
        this.autoRefresh = autoRefresh;
        setTabIndex(tabIndex);
        // This runs before iconSize is assigned, so it still sees ViewerDefaults.defaultTextSize.
        updateLoadState();
        this.iconSize = iconSize;
        // setViewMode is called only when the requested layout differs from the initial VERT.
        // layoutMode is stored before the call, so setViewMode already sees the new value.
        if (layoutMode != layoutType) {
            layoutMode = layoutType;
            this.setViewMode(layoutType, true);
        }
        setIconSize(this.iconSize, false);
        // Runs last, so the tab is marked for reload only after layout and icon size are set up.
        notifyTabUpdate(RefreshMode.RELOAD);
    }

    /**
     * Deletes the file at the given path. With {@code confirm} set, a dialog first asks whether the
     * entry should also be removed from the history, the favorites and the bookmarks.
     */
    public static void deleteFileWithConfirm(Context context, FileBrowserBase browser, String path, boolean confirm, Runnable onDone) {
        try {
            if (FileRecord.parse(path) == null) {
                return;
            }
            if (confirm) {
                new CheckConfirmDialog(browser.getActivityContext(), new CheckConfirmDialog.Listener() {
                    @Override
                    public boolean onConfirm(boolean removeHistory, boolean removeFavorite, boolean removeBookmark) {
                        try {
                            // The history, favorites and bookmarks are touched only when the
                            // delete itself succeeded. If it fails, the dialog still closes
                            // because true is returned below.
                            if (FileBrowserBase.callDeleteFile(context, browser, path, confirm)) {
                                // Each store is saved and its tab flagged only when removeByPath
                                // reports a match, which is an index of 0 or more here and true
                                // for bookmarks.
                                if (removeHistory && MyApp.instance.getHistory().removeByPath(context, path) >= 0) {
                                    MyApp.instance.saveHistory(context);
                                    MenuTab tab = MenuTab.MENU_TAB_HISTORY;
                                    // The tab is flagged even when hidden, so it reloads when next
                                    // shown. Only the visible tab reloads at once.
                                    TabRefreshHelper.setReloadState(tab, RefreshMode.RELOAD);
                                    if (browser.getCurrentTab() == tab) {
                                        browser.reloadFolder(false);
                                    }
                                }
                                if (removeFavorite && MyApp.instance.getFavorites().removeByPath(context, path) >= 0) {
                                    MyApp.instance.saveFavorites(context);
                                    MenuTab tab = MenuTab.MENU_TAB_FAVOR;
                                    TabRefreshHelper.setReloadState(tab, RefreshMode.RELOAD);
                                    if (browser.getCurrentTab() == tab) {
                                        browser.reloadFolder(false);
                                    }
                                }
                                if (removeBookmark && MyApp.instance.getBookmarks().removeByPath(context, path, true)) {
                                    MyApp.instance.saveBookmarks(context);
                                    MenuTab tab = MenuTab.MENU_TAB_BOOKMARK;
                                    TabRefreshHelper.setReloadState(tab, RefreshMode.RELOAD);
                                    if (browser.getCurrentTab() == tab) {
                                        browser.reloadFolder(false);
                                    }
                                }
                                Runnable runnable = onDone;
                                if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        } catch (Exception e) {}
                        return true;
                    }
                }).show();
            } else if (deleteFile(context, browser, path, confirm) && onDone != null) {
                onDone.run();
            }
        } catch (Exception e) {}
    }

    /**
     * Selecting the filter that is already active does nothing, which avoids a redundant reload.
     * The filter is stored before the reload so the reload uses it.
     */
    private void onFavFileClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favFile = FavoriteFilter.favFile;
            if (current != favFile) {
                favoriteFilter = favFile;
                updateFavSortIcons(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                reloadFolder(false);
            }
        } catch (Exception e) {}
    }

    private void showHistoryOptionsDialog(String path) {
        try {
            new OptionsDialog4(getActivityContext(), new OptionsDialog4.Listener() {
                @Override
                public void onCancel(OptionsDialog4 dialog) {
                    super.onCancel(dialog);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {}
                }

                @Override
                public void onOpen(OptionsDialog4 dialog, boolean inTabs) {
                    try {
                        String requested = path;
                        // A null or empty path falls back to the app-wide selected path.
                        String target = requested == null || requested.isEmpty() ? MyApp.instance.selectedPath : requested;
                        FileBrowserBase.this.openPathFromHistory(target, inTabs);
                        dialog.dismiss();
                    } catch (Exception e) {}
                }

                @Override
                public void onClear(OptionsDialog4 dialog, boolean clearData) {
                    try {
                        // The history list is read only when clearData is set, and before
                        // clearHistory runs.
                        List list;
                        if (clearData) {
                            list = MyApp.instance.getHistory().getList();
                        } else {
                            list = null;
                        }
                        FileBrowserBase.clearHistory(FileBrowserBase.this);
                        // Remove the stored data of every local file that was in the history
                        if (clearData && list != null) {
                            for (FileRecord record : (List<FileRecord>) list) {
                                // Null records are skipped, and remote entries are skipped too, so
                                // only the stored data of local files is deleted.
                                if (record == null) {
                                    continue;
                                }
                                String recordPath = record.getPath();
                                if (StorageHelper.isRemotePath(FileBrowserBase.this.getActivityContext(), recordPath)) {
                                    continue;
                                }
                                String dataPath = StorageHelper.getDataPath(FileBrowserBase.this.getActivityContext(), recordPath);
                                new StorageEntry(FileBrowserBase.this.getActivityContext(), dataPath).delete();
                            }
                        }
                        dialog.dismiss();
                    } catch (Exception e) {}
                }
            }).show();
        } catch (Exception e) {}
    }

    private void toggleLock(View view) {
        try {
            // Flips the flag and passes the new value to both the icon and the list adapter.
            updateLockIcon(locked ^= true);
            getListAdapter().setLocked(locked);
        } catch (Exception e) {}
    }

    private void onSortNameClick(View first, View second, View third, View clicked) {
        applySortOption(first, second, third, SortOrder.NAME);
    }

    private void onSortModifyDateClick(View first, View second, View third, View clicked) {
        applySortOption(first, second, third, SortOrder.MODIFY_DATE);
    }

    private void showMoreMenu(View view) {
        try {
            List list = new ArrayList<>();
            List ids = new ArrayList<>();
            ids.add(MenuId.MENU_ID_MORE_CLOSE);
            // ids and list are appended in pairs, so a popup position indexes both. The sync entry
            // is conditional and shifts the later positions, which is why the handler switches on
            // the MenuId rather than on the position.
            list.add(AppUtils.getString(getActivityContext(), 2131820763));
            ids.add(MenuId.MENU_ID_FILE_NEW_FOLDER);
            list.add(AppUtils.getString(getActivityContext(), 2131820975));
            ids.add(MenuId.MENU_ID_MORE_ADD_FAVOR);
            list.add(AppUtils.getString(getActivityContext(), 2131820933));
            ids.add(MenuId.MENU_ID_MORE_RESET_FILE);
            list.add(AppUtils.getString(getActivityContext(), 2131822517));
            if (MyApp.instance.isSyncEnabled()) {
                ids.add(MenuId.MENU_ID_MORE_SYNC_FILE_SELECT);
                list.add(AppUtils.getString(getActivityContext(), 2131822641));
            }
            ids.add(MenuId.MENU_ID_SPLIT_DATA_ADD);
            list.add(AppUtils.getString(getActivityContext(), 2131821460));
            ids.add(MenuId.MENU_ID_SPLIT_DATA_DEL);
            list.add(AppUtils.getString(getActivityContext(), 2131821461));
            ids.add(MenuId.MENU_ID_THUMB_DELETE);
            list.add(AppUtils.getString(getActivityContext(), 2131821502));
            ids.add(MenuId.MENU_ID_SEND_TO);
            list.add(AppUtils.getString(getActivityContext(), 2131821424));
            AppUtils.showListPopup(view, list, new AppUtils.ItemCallback() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // The position maps back to the MenuId added at the same index.
                        MenuId menuId = (MenuId) ids.get(position);
                        switch (menuId) {
                            case MENU_ID_MORE_CLOSE:
                                FileBrowserBase.this.onCloseClick(null);
                                break;
                            case MENU_ID_FILE_NEW_FOLDER:
                                FileBrowserBase.createNewFolder(FileBrowserBase.this, AppUtils.toFolderPath(MyApp.instance.currentFolderPath));
                                break;
                            case MENU_ID_MORE_ADD_FAVOR:
                                FileBrowserBase.this.onAddFavoriteClick(null);
                                break;
                            case MENU_ID_MORE_RESET_FILE:
                                FileBrowserBase.this.onResetFileClick(null);
                                break;
                            case MENU_ID_MORE_SYNC_FILE_SELECT:
                                FileBrowserBase.this.onSyncFileSelectClick(null);
                                break;
                            case MENU_ID_SPLIT_DATA_ADD:
                                FileBrowserBase.this.onSplitDataAddClick(null);
                                break;
                            case MENU_ID_SPLIT_DATA_DEL:
                                FileBrowserBase.this.onSplitDataDelClick(null);
                                break;
                            case MENU_ID_THUMB_DELETE:
                                FileBrowserBase.this.onThumbDeleteClick(null);
                                break;
                            case MENU_ID_SEND_TO:
                                FileBrowserBase.this.shareSelectedFiles(null);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {}
                    return true;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * The path is resolved and parsed first. It returns false when that fails, when the current
     * tab is not file, find, history, favorite or bookmark, or when anything throws.
     */
    private boolean showItemMenu(FileListView fileList, View anchor, String path, int position) {
        try {
            FileRecord record = FileRecord.parse(StorageHelper.resolvePath(getActivityContext(), path));
            if (record == null) {
                return false;
            }
            boolean isFile = record.isFile();
            MenuTab tab = getCurrentTab();
            MenuTab historyTab = MenuTab.MENU_TAB_HISTORY;
            // History and bookmark entries always get the file menu variant, whatever the record
            // reports.
            if (tab == historyTab) {
                isFile = true;
            }
            MenuTab tab2 = getCurrentTab();
            MenuTab bookmarkTab = MenuTab.MENU_TAB_BOOKMARK;
            if (tab2 == bookmarkTab) {
                isFile = true;
            }
            record.setDirectory(!isFile);
            String recordText = record.toString();
            MyApp.instance.selectedPath = recordText;
            // For files whose record text is null or empty, the shared selection falls back to the
            // source path. The menus still receive recordText.
            if (isFile && (recordText == null || recordText.isEmpty())) {
                MyApp.instance.selectedPath = record.getSourcePath();
            }
            MyApp.instance.selectedPosition = position;
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE || getCurrentTab() == MenuTab.MENU_TAB_FIND) {
                return showFileMenu(fileList, anchor, recordText, record, isFile);
            }
            if (getCurrentTab() == historyTab) {
                return showHistoryMenu(fileList, anchor, recordText, record, isFile);
            }
            if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                return showFavoriteMenu(fileList, anchor, recordText, record, isFile);
            }
            if (getCurrentTab() == bookmarkTab) {
                return showBookmarkMenu(fileList, anchor, recordText, record, isFile);
            }
        } catch (Exception e) {}
        return false;
    }

    private void onSortReadPerClick(View first, View second, View third, View clicked) {
        applySortOption(first, second, third, SortOrder.READ_PER);
    }

    private boolean showBookmarkMenu(FileListView fileList, View anchor, String path, FileRecord record, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            // PopupMenu.setGravity exists only from API 23, so older devices keep the default
            // placement.
            if (sdk >= 23) {
                menu.setGravity(8388613);
            }
            Menu items = menu.getMenu();
            // Every item goes into group 1 with order 0, so entries appear in the order they are
            // added.
            items.add(1, MenuId.MENU_ID_BOOKMARK_DEL.getId(), 0, 2131820698);
            items.add(1, MenuId.MENU_ID_BOOKMARK_FILE_DEL.getId(), 0, 2131820699);
            items.add(1, MenuId.MENU_ID_BOOKMARK_CLEAR_SEL.getId(), 0, 2131820697);
            items.add(1, MenuId.MENU_ID_BOOKMARK_CLEAR.getId(), 0, 2131820696);
            items.add(1, MenuId.MENU_ID_BOOKMARK_MEMO.getId(), 0, 2131820700);
            items.add(1, MenuId.MENU_ID_GOTO_FOLDER.getId(), 0, 2131821112);
            if (isFile) {
                items.add(1, MenuId.MENU_ID_SEND_TO.getId(), 0, 2131821424);
            }
            // Pinned shortcuts need API 26, so the item is offered only there, and only for files.
            if (sdk >= 26 && isFile) {
                items.add(1, MenuId.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820982);
            }
            if (StorageHelper.isRemotePath(getActivityContext(), record.getPath())) {
                items.add(1, MenuId.MENU_ID_CACHE_CLEAR.getId(), 0, 2131820951);
            }
            // Shared context items are appended after the tab-specific ones.
            addContextMenuItems(items, record);
            menu.setOnMenuItemClickListener(createMenuItemListener(fileList, record));
            menu.setOnDismissListener(popup -> onBookmarkMenuDismissed(popup));
            menu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing when there is no title view. Otherwise the update is posted to the UI thread,
     * because views may only be changed there.
     */
    private void updateTitleAsync(Context context, String title, String accel) {
        try {
            if (titleView == null) {
                return;
            }
            FileBrowserBase browser = this;
            ThreadUtil.runOnUiThread(getActivityContext(), () -> browser.setTitleAndAccel(title, accel));
        } catch (Exception e) {}
    }

    private void onFavAllClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favAll = FavoriteFilter.favAll;
            if (current != favAll) {
                favoriteFilter = favAll;
                updateFavoriteTabs(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                reloadFolder(false);
            }
        } catch (Exception e) {}
    }

    private boolean showFavoriteMenu(FileListView fileList, View anchor, String path, FileRecord record, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 23) {
                menu.setGravity(8388613);
            }
            Menu items = menu.getMenu();
            if (isFile) {
                items.add(1, MenuId.MENU_ID_GOTO_FOLDER.getId(), 0, 2131821112);
            }
            items.add(1, MenuId.MENU_ID_FAVOR_CATE_EDIT.getId(), 0, 2131820941);
            items.add(1, MenuId.MENU_ID_FAVOR_DEL.getId(), 0, 2131820947);
            items.add(1, MenuId.MENU_ID_FAVOR_CLEAR.getId(), 0, 2131820945);
            if (!isFile) {
                items.add(1, MenuId.MENU_ID_DEF_PATH_ADD.getId(), 0, 2131820790);
            }
            if (isFile) {
                items.add(1, MenuId.MENU_ID_SEND_TO.getId(), 0, 2131821424);
            }
            if (sdk >= 26 && isFile) {
                items.add(1, MenuId.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820982);
            }
            if (StorageHelper.isRemotePath(getActivityContext(), record.getPath())) {
                items.add(1, MenuId.MENU_ID_CACHE_CLEAR.getId(), 0, 2131820951);
            }
            addContextMenuItems(items, record);
            menu.setOnMenuItemClickListener(createMenuItemListener(fileList, record));
            menu.setOnDismissListener(popup -> onFavoriteMenuDismissed(popup));
            menu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void onFavReadNowClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favReadNow = FavoriteFilter.favReadNow;
            if (current != favReadNow) {
                favoriteFilter = favReadNow;
                updateFavoriteTabs(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                reloadFolder(false);
            }
        } catch (Exception e) {}
    }

    /**
     * The copy item is added but always hidden. Delete is hidden only when deletion is disabled
     * app-wide.
     */
    private boolean showFileMenu(FileListView fileList, View anchor, String path, FileRecord record, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 23) {
                menu.setGravity(8388613);
            }
            Menu items = menu.getMenu();
            items.add(1, MenuId.MENU_ID_FAVOR_ADD.getId(), 0, 2131820933);
            if (!isFile) {
                items.add(1, MenuId.MENU_ID_DEF_PATH_ADD.getId(), 0, 2131820790);
            }
            MenuItem copyItem = items.add(1, MenuId.MENU_ID_FILE_COPY.getId(), 0, 2131820956);
            MenuItem renameItem = items.add(1, MenuId.MENU_ID_FILE_RENAME.getId(), 0, 2131820978);
            MenuItem deleteItem = items.add(1, MenuId.MENU_ID_FILE_DEL.getId(), 0, 2131820959);
            if (MyApp.instance.isDeleteDisabled()) {
                deleteItem.setVisible(false);
            }
            copyItem.setVisible(false);
            boolean isRemote = StorageHelper.isRemotePath(getActivityContext(), record.getPath());
            // Unzipping is offered only for local ZIP files.
            if (isFile && !isRemote && FileType.of(record.getPath()) == FileType.ZIP) {
                String baseName = AppUtils.getBaseName(record.getPath());
                // A base name of 16 or more characters is cut to 16 and gets an ellipsis; a
                // shorter name gets a trailing slash. For example "comics_volume_01_extra" gives
                // "[comics_volume_01…]" and "book" gives "[book/]". A name of exactly 16
                // characters gets the ellipsis with nothing cut.
                String folderLabel = "[" + (baseName.length() >= 16 ? baseName.substring(0, 16) + "\u2026" : baseName + "/") + "]";
                String format = AppUtils.getString(getActivityContext(), 2131821264);
                String title = String.format(Locale.getDefault(), format, folderLabel);
                items.add(1, MenuId.MENU_ID_FILE_UNZIP_FOLDER.getId(), 0, title);
            }
            if (isFile) {
                items.add(1, MenuId.MENU_ID_SEND_TO.getId(), 0, 2131821424);
            }
            if (sdk >= 26 && isFile) {
                items.add(1, MenuId.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820982);
            }
            if (isRemote) {
                // Delete and rename are enabled only when a connection profile is found for one of
                // the listed protocols. Otherwise they keep the state they were added with.
                ConnectionProfile profile = MyApp.instance.findConnection(getActivityContext(), path);
                if (profile != null) {
                    if (profile.getProtocol() == Protocol.SMB) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.GDRIVE) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.DROPBOX) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.WEBDAV) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.ONEDRIVE) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    }
                }
            }
            if (isRemote) {
                items.add(1, MenuId.MENU_ID_CACHE_CLEAR.getId(), 0, 2131820951);
            }
            // Sync upload appears only on the file tab, not on find, and only while sync is
            // enabled.
            if (isFile && getCurrentTab() == MenuTab.MENU_TAB_FILE && MyApp.instance.isSyncEnabled()) {
                items.add(1, MenuId.MENU_ID_FILE_SYNC_UPLOAD.getId(), 0, 2131822640);
            }
            addContextMenuItems(items, record);
            menu.setOnMenuItemClickListener(createMenuItemListener(fileList, record));
            menu.setOnDismissListener(popup -> onFileMenuDismissed(popup));
            menu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void onFavReadDoneClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favReadDone = FavoriteFilter.favReadDone;
            if (current != favReadDone) {
                favoriteFilter = favReadDone;
                updateFavoriteTabs(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                reloadFolder(false);
            }
        } catch (Exception e) {}
    }
}
