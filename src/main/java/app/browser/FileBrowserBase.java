/*
 * Runs one page of a tabbed file browser whose tabs are files, history, favourites, bookmarks and
 * find. It binds a FileListView to the page's views, builds the long-press menus and dialogs, and
 * keeps the shared settings and stored lists on MyApp in step with what the list shows. The host
 * supplies a Handler and an activity through HostCallbacks. Slow work such as listing, grouping,
 * extracting, compressing and album scans runs on PausableTaskQueue instances and reports back as
 * MessageCode messages that handleMessage acts on. A listed folder goes from MSG_FILE_LIST_OK or
 * MSG_FILE_LIST_ADD into getOperationListener, where openFolderAndFilter filters it,
 * normalizeFileList or sortFileList run on backgroundQueue, and sortAndOpenFolder fills the list
 * on the UI thread. Pages ask each other to reload through TabRefreshHelper's per-tab reload
 * states and refreshTab, and every view getter looks its view up lazily from the rootView that
 * bindView sets, so little works before bindView has run.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ContextUtils;
import app.config.ErrorCodeHolder;
import app.config.FileSorter;
import app.config.IntentLauncher;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.StyleHolder;
import app.config.ToastHelper;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.ItemType;
import app.files.SortOrder;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.ftp.SelectionState;
import app.image.FileGroupResolver;
import app.image.ThumbnailCache;
import app.reader.settings.ButtonId;
import app.reader.settings.ContentType;
import app.reader.settings.CopyMode;
import app.reader.settings.FileAction;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ResetMode;
import app.reader.settings.ScreenState;
import app.reader.settings.SortMode;
import app.reader.settings.StartupView;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;
import app.reader.settings.ViewerSetting;
import app.settings.MainMenuPanel;
import app.text.AttributeMap;
import app.text.FileStore;
import app.viewer.AppController;
import app.viewer.BookPreloader;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;
import app.viewer.ViewerDefaults;
import app.viewer.option.NameSource;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;
import archive.ArchiveExtractor;
import chooser.DialogHost;
import chooser.FileChooserListener;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actCoverImage;
import com.alvario.easyview.dialog.CheckConfirmDialog;
import com.alvario.easyview.dialog.FileBrowserDialog2;
import com.alvario.easyview.dialog.InputDialog2;
import com.alvario.easyview.dialog.InputDialog;
import com.alvario.easyview.dialog.NameInputDialog;
import com.alvario.easyview.dialog.OptionsDialog4;
import com.alvario.easyview.dialog.SaveFileDialog;
import com.alvario.easyview.dialog.SettingsDialog3;
import com.alvario.easyview.dialog.SpinnerDialog2;
import com.alvario.easyview.dialog.SpinnerDialog;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.dialog.TextStyleDialog;
import com.alvario.easyview.ezview.FileOpener;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.HorizontalListView;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.easyview.recyclerview.SplitMode;
import com.alvario.easyview.recyclerview.TextListAdapter;
import com.alvario.easyview.recyclerview.ZipListAdapter;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import androidx.documentfile.provider.DocumentFile;
import download.PausableTaskQueue;
import download.ThreadUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import settings.AutoOpenMode;
import settings.OpenTarget;
import task.FileTask;
import tree.TreeAdapter;
import tree.TreeNode;
import ui.filelist.ListBinder;


public abstract class FileBrowserBase {

    /**
     * Host hooks for the page. getHandler and getActivity are abstract because every message post
     * goes through getHandler and every context lookup through getActivityContext. The other hooks
     * do nothing by default, and getSelectionInfo answers null unless a subclass overrides it.
     * onHide is called before an item opens and whenever openPath runs. onInputEnabledChanged
     * receives the at-the-end flag that updateScrollState works out.
     */
    public abstract static class HostCallbacks {
        public IntentLauncher getSelectionInfo() { return null; }
        public void onHide() {}
        public void onPageEvent(boolean scrollingDown, String retainedItem) {}
        public void onSwipeEnabledChanged(boolean enabled, String message) {}
        public void onInputEnabledChanged(boolean enabled) {}
        /**
         * getHandler and getActivityContext forward straight to these two, and most methods here
         * call into the result at once, so a null here ends up in their catch blocks.
         */
        public abstract Handler getHandler();
        public abstract AppCompatActivity getActivity();
    }

    /**
     * Static, so one value is shared by every page. toggleHeaderVisibility flips it from the
     * header view's visibility and saves it in settings, and setGlobalFlag writes it directly.
     * updateHeaderVisibility shows or hides the fast_scroll_ll view from it.
     */
    private static boolean fastScrollEnabled;

    /**
     * Indexed by tab index. getFirstRowView takes the view with this page's id from the content
     * view, and updateTabVisibility() shows only the entry at this page's index and hides the
     * other three. A tab index of four or more makes those lookups throw, and their catch blocks
     * turn that into null or no change.
     */
    public final int[] favSortIds = {
            R.id.btn_sort_name, R.id.btn_sort_modify_time,
            R.id.btn_sort_size, R.id.btn_sort_read_progress,
    };

    /**
     * Parallel to favSortIds, but looked up in the favourite panel. getSecondRowView and
     * updateTabVisibility() read the entry at this page's index.
     */
    public final int[] favFolderIds = {
            R.id.btn_sort_name_folder, R.id.btn_sort_modify_time_folder,
            R.id.btn_sort_size_folder, R.id.btn_sort_read_progress_folder,
    };

    /**
     * Parallel to favSortIds, looked up in the container view. getTabContentView and getHeaderView
     * both start from the entry at this page's index, so the tab content and the header come from
     * the same container.
     */
    public final int[] favorActionIds = {
            R.id.btn_favorite_read_all, R.id.btn_favorite_read_done,
            R.id.btn_favorite_read_now, R.id.btn_favorite_read_file,
    };

    /**
     * Runs archive extraction (runFileTask) and folder compression (compressFolder) off the
     * calling thread. Both report progress and results through messages and never touch views
     * directly.
     */
    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
    /**
     * getOperationListener posts the grouping or sorting of a freshly listed folder here. The
     * result is then handed back to the UI thread.
     */
    protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    /**
     * openItemAsync posts every item open here, and the posted task hands the actual work to the
     * UI thread.
     */
    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();
    /**
     * loadFilesAndReset enqueues the album folder scan here when no saved album list can be
     * loaded.
     */
    protected final PausableTaskQueue actionQueue = new PausableTaskQueue();
    /**
     * The records that a copy, move or group dialog acts on, exposed through getItems.
     * copyAllToSelection and reloadSelection refill it from the whole list, and the copy and move
     * menu cases put in the single selected path. Each of these fillers clears it first, so
     * earlier picks do not carry over into the next dialog.
     */
    private final List pendingPaths = new ArrayList<>();
    /**
     * While true, long presses show no menu (handleItemClick), openItem runs the tab refreshes but
     * opens nothing, and the header hides its checkbox, filter and view-option buttons.
     */
    public boolean busy = false;
    /**
     * When false, setViewMode and getViewMode turn a GRID layout into VERT. When true,
     * getItemLayoutId swaps in the fixed-size grid item layout.
     */
    public boolean autoRefresh = true;
    public ViewMode previousMode;
    /**
     * The chained assignment starts both fields at NONE. updateLoadState sets previousMode and
     * hasFilter reads it, so album (LIST) handling is keyed off previousMode. openItem and
     * loadFilesAndReset write currentMode.
     */
    public ViewMode currentMode = previousMode = ViewMode.NONE;
    public boolean keepScroll = false;
    /**
     * editMode and editFolder work as a pair: isInEditFolder is true only while editMode is on and
     * the path's folder equals editFolder. openPath, applyTabOptions, applyFullOptions and
     * exitFileList switch edit mode off or move the folder.
     */
    public boolean editMode = false;
    public String editFolder = "";
    /**
     * Caches the group FileGroupResolver finds for each lower-cased file name, so
     * normalizeFileList resolves each name only once until the cache is reset; an empty group is
     * looked up again. sortFileList, applyFullOptions and getOperationListener reset or clear it
     * when the folder or the edit state changes.
     */
    protected final FileStore selectionState = new FileStore();
    public boolean touchEnabled = true;
    public String currentName = "";
    protected boolean sortDescending = false;
    protected long lastRefreshTime = 0L;
    protected String appliedThemeName = "";
    protected boolean locked = false;
    /**
     * Which favourites subset the list shows. The favourite filter buttons set it, and
     * updateFavoriteTabs and updateFavSortIcons highlight the buttons from it. deleteSelected and
     * loadAndOpenEntry pass it when they refetch the entries.
     */
    protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;
    /**
     * Current list layout. It starts at VERT, so the constructor rebuilds the list only when
     * another layout is asked for; getViewMode may still rewrite GRID to VERT.
     */
    protected ListLayoutType layoutMode = ListLayoutType.VERT;
    protected FileBrowserBase owner = this;
    /**
     * Index of this page in the pager. getCurrentTab maps it to a MenuTab, and it picks this
     * page's entries in the id arrays, so it has to be set before anything reads the tab.
     */
    private int tabIndex = 0;
    /**
     * The pager and its adapter arrive in bindView and are null until then. Before that,
     * refreshTab does nothing, and the WM_TAB_* handlers fail inside handleMessage's catch.
     */
    private ViewPager2 pager = null;
    private TabPagerAdapter adapter = null;
    /**
     * Horizontal list of breadcrumb entries, created in bindView and filled by updateBreadcrumbs.
     */
    private RecyclerController breadcrumbBar = null;
    private TextView emptyText = null;
    private FileListView listAdapter = null;
    private FastScrollRecyclerView recyclerView = null;
    private View rootView = null;
    private View contentView = null;
    private View favoritePanel = null;
    private View firstRowView = null;
    private View secondRowView = null;
    private View tabContentView = null;
    private View containerView = null;
    private ViewGroup contentContainer = null;
    private ViewGroup bottomContainer = null;
    /**
     * Size passed to the constructor. setIconSize copies it into currentIconSize, which is the
     * value getIconSize and getItemLayoutId use.
     */
    private TextSize iconSize = ViewerDefaults.defaultTextSize;
    private BookPreloader.PreloadCallback preloadCallback = null;
    private CacheManager.CancelSignal pendingCallback = null;
    /**
     * Holds the extraction progress text written through setFilterQuery, for example "3 / 10
     * b.jpg". The MSG_FILE_PROCESS case hands it to the process dialog.
     */
    private String currentFolder = "";
    /**
     * Stored by setCurrentPath after the dictionary store normalises it and it is trimmed.
     * refreshFileTab removes the dictionary entry for it.
     */
    private String currentPath = null;
    private MainMenuPanel actionBar = null;
    /**
     * Header title. setupPathView looks it up and leaves it null when that fails, and then
     * updateTitleAsync and updateFileList return without touching the title.
     */
    protected EzSimpleTextView titleView = null;
    /**
     * Header view cached by getHeaderView; showFooter and setupPathView assign it again.
     */
    protected View anchorView = null;
    /**
     * updateFileList posts the list summary here, so counting the records and building the text
     * happen off the caller. The finished text reaches the title on the UI thread.
     */
    protected final PausableTaskQueue mainHandler = new PausableTaskQueue();
    /**
     * Records from the last album scan, that is, MSG_SCAN_ALBUM_OK with a non-alias path.
     * indexOfFile searches them.
     */
    protected final List pendingItems = new ArrayList<>();
    /**
     * Time of the last throttled message, used by showThrottledMessage. A value of 0 lets the next
     * message show at once.
     */
    private long lastAccessTime = 0L;
    private final HostCallbacks callbacks;

    /**
     * setTabIndex comes first because updateLoadState and notifyTabUpdate read the tab through
     * getCurrentTab. Before bindView supplies rootView, any adapter setup started from here fails
     * inside initAdapter's catch and leaves the list adapter unset. setIconSize with reload false
     * only records the size. The final notifyTabUpdate sets this tab's reload state to RELOAD.
     */
    public FileBrowserBase(HostCallbacks callbacks, int tabIndex, boolean autoRefresh, TextSize iconSize, ListLayoutType layoutType) {
        this.callbacks = callbacks;
        this.autoRefresh = autoRefresh;
        setTabIndex(tabIndex);
        updateLoadState();
        this.iconSize = iconSize;
        if (layoutMode != layoutType) {
            layoutMode = layoutType;
            this.setViewMode(layoutType, true);
        }
        setIconSize(this.iconSize, false);
        notifyTabUpdate(RefreshMode.RELOAD);
    }

    /**
     * Deletes the file or folder the record text names and takes it off the browser's list; true
     * when it is gone. confirm only tells whether the user was asked first.
     */
    public static boolean deleteFile(Context context, FileBrowserBase browser, String path, boolean confirm) {
        // The file deleted is the record's file name, but the list removal is keyed by the full
        // record text passed in. A path that does not parse, a failed delete or any exception all
        // give false and leave the list as it was.
        try {
            FileRecord record = FileRecord.parse(path);
            if (record == null) return false;
            String file = record.getFileName();
            if (!FileUtils.deleteFile(context, file)) return false;
            if (browser != null && browser.getListAdapter() != null) {
                browser.getListAdapter().removeItemsByPath(path, true);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the file at the given path. With {@code confirm} set, a dialog first asks whether the
     * entry should also be removed from the history, the favorites and the bookmarks.
     */
    public static void deleteFileWithConfirm(Context context, FileBrowserBase browser, String path, boolean confirm, Runnable onDone) {
        try {
            // A path that does not parse is dropped without a word: no dialog, no delete, and
            // onDone never runs.
            if (FileRecord.parse(path) == null) {
                return;
            }
            // The dialog's three checkboxes choose the extra stores. Everything below runs later,
            // in its confirm callback.
            if (confirm) {
                new OptionsDialog4(browser.getActivityContext(), new OptionsDialog4.OptionsCallback() {
                    @Override
                    public boolean onConfirm(boolean removeHistory, boolean removeFavorite, boolean removeBookmark) {
                        try {
                            // The extra stores are touched only when the file itself was deleted.
                            // Each removal that finds the path (an index of 0 or more, or true for
                            // bookmarks) saves its store and marks that tab RELOAD. When that tab
                            // is the one showing, it is reopened at once so the row disappears.
                            if (deleteFile(context, browser, path, confirm)) {
                                if (removeHistory && MyApp.instance.getHistory().removeByPath(context, path) >= 0) {
                                    MyApp.instance.saveHistorySafely(context);
                                    MenuTab tab = MenuTab.MENU_TAB_HISTORY;
                                    TabRefreshHelper.setReloadState(tab, RefreshMode.RELOAD);
                                    if (browser.getCurrentTab() == tab) {
                                        browser.openTabPath(false, true);
                                    }
                                }
                                if (removeFavorite && MyApp.instance.getFavorites().removeByPath(context, path) >= 0) {
                                    MyApp.instance.saveFavorites(context);
                                    MenuTab tab = MenuTab.MENU_TAB_FAVOR;
                                    TabRefreshHelper.setReloadState(tab, RefreshMode.RELOAD);
                                    if (browser.getCurrentTab() == tab) {
                                        browser.openTabPath(false, true);
                                    }
                                }
                                if (removeBookmark && MyApp.instance.getBookmarks().removeByPath(context, path, true)) {
                                    MyApp.instance.saveBookmarks(context, true);
                                    MenuTab tab = MenuTab.MENU_TAB_BOOKMARK;
                                    TabRefreshHelper.setReloadState(tab, RefreshMode.RELOAD);
                                    if (browser.getCurrentTab() == tab) {
                                        browser.openTabPath(false, true);
                                    }
                                }
                                // onDone runs only after a successful delete, once every chosen
                                // store has been updated.
                                Runnable runnable = onDone;
                                if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        } catch (Exception e) {}
                        // The callback returns true even when the delete failed or threw.
                        return true;
                    }
                }).show();
            } else if (deleteFile(context, browser, path, confirm) && onDone != null) {
                onDone.run();
            }
        } catch (Exception e) {}
    }

    /**
     * Switches the favourites list to files only. Choosing the filter already in force does
     * nothing, so a repeated tap causes no reload. Otherwise the new filter is highlighted, the
     * tab is marked RELOAD, and openTabPath(false, true) reloads it at once.
     */
    private void onFavFileClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favFile = FavoriteFilter.favFile;
            if (current != favFile) {
                favoriteFilter = favFile;
                updateFavSortIcons(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                openTabPath(false, true);
            }
        } catch (Exception e) {}
    }

    /**
     * Three outcomes. Accept opens the entry through openPathFromHistory, passing the dialog's
     * inTabs flag as checkAuto. Decline empties the history and, with clearData, also deletes the
     * stored data of each local entry. Cancel only closes the dialog. Every branch swallows its
     * own exceptions.
     */
    private void showHistoryOptionsDialog(String path) {
        try {
            new CheckConfirmDialog(getActivityContext(), new CheckConfirmDialog.ChoiceListener() {
                @Override
                public void onCancelled(CheckConfirmDialog dialog) {
                    super.onCancelled(dialog);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {}
                }

                @Override
                public void onAccepted(CheckConfirmDialog dialog, boolean inTabs) {
                    try {
                        String requested = path;
                        // An empty path falls back to MyApp.instance.selectedPath, which
                        // showItemMenu set when the menu opened.
                        String target = requested == null || requested.isEmpty() ? MyApp.instance.selectedPath : requested;
                        FileBrowserBase.this.openPathFromHistory(target, inTabs);
                        dialog.dismiss();
                    } catch (Exception e) {}
                }

                @Override
                public void onDeclined(CheckConfirmDialog dialog, boolean clearData) {
                    try {
                        // The history list is read before clearHistory runs, because the data
                        // files to delete are found from its entries.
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
                                if (record == null) {
                                    continue;
                                }
                                String recordPath = record.getPath();
                                // Remote entries are skipped; only local entries have their data
                                // deleted here.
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

    /**
     * locked ^= true flips the flag and passes the new value on, so the icon shows the new state.
     * The list is sortable only while unlocked.
     */
    private void toggleLock(View view) {
        try {
            updateLockIcon(locked ^= true);
            getListAdapter().setSortable(!locked);
        } catch (Exception e) {}
    }

    /**
     * Both sort-name and sort-date handlers delegate to applySortOption, which does nothing when
     * the chosen order is already in force.
     */
    private void onSortNameClick(View first, View second, View third, View clicked) {
        applySortOption(first, second, third, SortOrder.NAME);
    }

    private void onSortModifyDateClick(View first, View second, View third, View clicked) {
        applySortOption(first, second, third, SortOrder.MODIFY_DATE);
    }

    /**
     * Labels and ids go into two lists in the same order, so a chosen position maps back to its
     * MenuId. The sync entry appears only when sync is on, which shifts every later position;
     * looking the id up by position keeps the dispatch right either way. Handlers get a null view
     * because none of them reads it.
     */
    private void showMoreMenu(View view) {
        try {
            List list = new ArrayList<>();
            List ids = new ArrayList<>();
            ids.add(MenuId.MENU_ID_MORE_CLOSE);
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
                        MenuId menuId = (MenuId) ids.get(position);
                        switch (menuId) {
                            case MENU_ID_MORE_CLOSE:
                                FileBrowserBase.this.onCloseClick(null);
                                break;
                            case MENU_ID_FILE_NEW_FOLDER:
                                // The new item is created in the folder currently shown, taken
                                // from MyApp.instance.currentFolderPath in folder form.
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
     * Picks the popup for a long-pressed row. History and bookmark entries count as files whatever
     * the record says. The record's directory flag is set from that before its text goes into
     * MyApp.instance.selectedPath for the menu handlers. A tab other than file, find, history,
     * favourites or bookmarks gets no menu and false.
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
            if (tab == historyTab) {
                isFile = true;
            }
            MenuTab tab2 = getCurrentTab();
            MenuTab bookmarkTab = MenuTab.MENU_TAB_BOOKMARK;
            if (tab2 == bookmarkTab) {
                isFile = true;
            }
            // The flag is written into the record, so both selectedPath and recordText carry it.
            record.setDirectory(!isFile);
            String recordText = record.toString();
            MyApp.instance.selectedPath = recordText;
            // When the record text comes out empty for a file, the plain file name is stored
            // instead, so the handlers still get a path.
            if (isFile && (recordText == null || recordText.isEmpty())) {
                MyApp.instance.selectedPath = record.getFileName();
            }
            // The row position is stored next to the path.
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

    /**
     * Bookmark rows get delete, delete-file, clear-selected, clear-all, memo and go-to-folder
     * entries, all in group 1 in the order added. Send-to and add-shortcut appear only for files,
     * the shortcut only from API level 26, and cache clearing only for remote paths. Clicks go
     * through createMenuItemListener, which dispatches on the item id.
     */
    private boolean showBookmarkMenu(FileListView fileList, View anchor, String path, FileRecord record, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) {
                return false;
            }
            // Right-aligning the popup needs API level 23 (M); older levels keep the default
            // gravity.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.M) {
                menu.setGravity(Gravity.END);
            }
            Menu items = menu.getMenu();
            items.add(1, MenuId.MENU_ID_BOOKMARK_DEL.getId(), 0, 2131820698);
            items.add(1, MenuId.MENU_ID_BOOKMARK_FILE_DEL.getId(), 0, 2131820699);
            items.add(1, MenuId.MENU_ID_BOOKMARK_CLEAR_SEL.getId(), 0, 2131820697);
            items.add(1, MenuId.MENU_ID_BOOKMARK_CLEAR.getId(), 0, 2131820696);
            items.add(1, MenuId.MENU_ID_BOOKMARK_MEMO.getId(), 0, 2131820700);
            items.add(1, MenuId.MENU_ID_GOTO_FOLDER.getId(), 0, 2131821112);
            if (isFile) {
                items.add(1, MenuId.MENU_ID_SEND_TO.getId(), 0, 2131821424);
            }
            if (sdk >= 26 && isFile) {
                items.add(1, MenuId.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820982);
            }
            if (StorageHelper.isRemotePath(getActivityContext(), record.getPath())) {
                items.add(1, MenuId.MENU_ID_CACHE_CLEAR.getId(), 0, 2131820951);
            }
            // addContextMenuItems adds the thumbnail entries with group Menu.FIRST, which is 1, so
            // they join the same group.
            addContextMenuItems(items, record);
            menu.setOnMenuItemClickListener(createMenuItemListener(fileList, record));
            menu.setOnDismissListener(popup -> onPopupMenuDismissed(popup));
            menu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The update is posted to the UI thread because this runs from showFileSummary, which
     * updateFileList posts to mainHandler. Nothing is posted while there is no title view.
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

    /**
     * Same pattern as onFavFileClick, but for the all / reading / read-done row, whose highlight
     * updateFavoriteTabs sets.
     */
    private void onFavAllClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favAll = FavoriteFilter.favAll;
            if (current != favAll) {
                favoriteFilter = favAll;
                updateFavoriteTabs(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                openTabPath(false, true);
            }
        } catch (Exception e) {}
    }

    /**
     * Favourites menu. Go-to-folder and send-to appear only for files, adding a default path only
     * for folders, the shortcut only for files from API level 26, and cache clearing only for
     * remote paths. Category edit, delete and clear are always present.
     */
    private boolean showFavoriteMenu(FileListView fileList, View anchor, String path, FileRecord record, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.M) {
                menu.setGravity(Gravity.END);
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
            menu.setOnDismissListener(popup -> onPopupMenuDismissed(popup));
            menu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows only favourites being read; a repeated tap changes nothing.
     */
    private void onFavReadNowClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favReadNow = FavoriteFilter.favReadNow;
            if (current != favReadNow) {
                favoriteFilter = favReadNow;
                updateFavoriteTabs(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                openTabPath(false, true);
            }
        } catch (Exception e) {}
    }

    /**
     * File and find tab menu. Copy is added but hidden, and delete is hidden when the setting asks
     * for it. Unzip-to-folder is offered for local ZIP files, compress for local folders, sync
     * upload for files on the file tab while sync is on, and cache clearing for remote paths.
     */
    private boolean showFileMenu(FileListView fileList, View anchor, String path, FileRecord record, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.M) {
                menu.setGravity(Gravity.END);
            }
            Menu items = menu.getMenu();
            items.add(1, MenuId.MENU_ID_FAVOR_ADD.getId(), 0, 2131820933);
            if (!isFile) {
                items.add(1, MenuId.MENU_ID_DEF_PATH_ADD.getId(), 0, 2131820790);
            }
            MenuItem copyItem = items.add(1, MenuId.MENU_ID_FILE_COPY.getId(), 0, 2131820956);
            MenuItem renameItem = items.add(1, MenuId.MENU_ID_FILE_RENAME.getId(), 0, 2131820978);
            MenuItem deleteItem = items.add(1, MenuId.MENU_ID_FILE_DEL.getId(), 0, 2131820959);
            if (MyApp.instance.isDeleteHidden()) {
                deleteItem.setVisible(false);
            }
            copyItem.setVisible(false);
            boolean isRemote = StorageHelper.isRemotePath(getActivityContext(), record.getPath());
            if (isFile && !isRemote && FileType.of(record.getPath()) == FileType.ZIP) {
                String baseName = AppUtils.getBaseName(record.getPath());
                // Folder label: a base name of 16 or more characters is cut to its first 16 plus
                // an ellipsis, and a shorter one gets a slash. "comics" gives "[comics/]", and
                // "abcdefghijklmnopq" (17 characters) gives "[abcdefghijklmnop…]". The label is
                // then put into the localised format string.
                String folderLabel = "[" + (baseName.length() >= 16 ? baseName.substring(0, 16) + "\u2026" : baseName + "/") + "]";
                String format = AppUtils.getString(getActivityContext(), 2131821264);
                String title = String.format(Locale.getDefault(), format, folderLabel);
                items.add(1, MenuId.MENU_ID_FILE_UNZIP_FOLDER.getId(), 0, title);
            }
            // a local folder is compressed to a ZIP beside it
            if (!isFile && !isRemote) {
                items.add(1, MenuId.MENU_ID_FILE_ZIP.getId(), 0, R.string.menu_file_zip);
            }
            if (isFile) {
                items.add(1, MenuId.MENU_ID_SEND_TO.getId(), 0, 2131821424);
            }
            if (sdk >= 26 && isFile) {
                items.add(1, MenuId.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820982);
            }
            // For remote paths, rename and delete are switched on for SMB, GDRIVE, DROPBOX, WEBDAV
            // and ONEDRIVE connections. For any other protocol, or when no connection matches,
            // both entries keep the state they were added with.
            if (isRemote) {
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
            // Sync upload is offered only for files on the file tab itself, not on the find tab,
            // which shares this menu.
            if (isFile && getCurrentTab() == MenuTab.MENU_TAB_FILE && MyApp.instance.isSyncEnabled()) {
                items.add(1, MenuId.MENU_ID_FILE_SYNC_UPLOAD.getId(), 0, 2131822640);
            }
            addContextMenuItems(items, record);
            menu.setOnMenuItemClickListener(createMenuItemListener(fileList, record));
            menu.setOnDismissListener(popup -> onPopupMenuDismissed(popup));
            menu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows only read-done favourites; a repeated tap changes nothing.
     */
    private void onFavReadDoneClick(View first, View second, View third, View clicked) {
        try {
            FavoriteFilter current = favoriteFilter;
            FavoriteFilter favReadDone = FavoriteFilter.favReadDone;
            if (current != favReadDone) {
                favoriteFilter = favReadDone;
                updateFavoriteTabs(first, second, third);
                notifyTabUpdate(RefreshMode.RELOAD);
                openTabPath(false, true);
            }
        } catch (Exception e) {}
    }

    public String breadcrumbPath = "";
    /**
     * Size the item layout is chosen from. getIconSize returns it and setIconSize replaces it.
     */
    private TextSize currentIconSize = ViewerDefaults.defaultViewMode;

    /**
     * History menu. The read-done entry's label names the action the tap will take: unmark for an
     * entry already read, mark otherwise. Cache clearing here depends on the path being a relative
     * alias, and sync upload on the config's file-sync switch.
     */
    private boolean showHistoryMenu(FileListView listView, View anchor, String path, FileRecord item, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                menu.setGravity(Gravity.END);
            }

            Menu root = menu.getMenu();
            int groupId = 1;
            int order = Menu.NONE;
            if (item.isReadDone()) {
                root.add(groupId, MenuId.MENU_ID_READ_DONE.getId(), order, R.string.menu_unmark_read_done);
            } else {
                root.add(groupId, MenuId.MENU_ID_READ_DONE.getId(), order, R.string.menu_mark_read_done);
            }
            root.add(groupId, MenuId.MENU_ID_GOTO_FOLDER.getId(), order, R.string.menu_goto_folder);
            root.add(groupId, MenuId.MENU_ID_HISTORY_DEL.getId(), order, R.string.menu_delete_history);
            root.add(groupId, MenuId.MENU_ID_FAVOR_ADD.getId(), order, R.string.menu_add_favorite);
            if (isFile) {
                root.add(groupId, MenuId.MENU_ID_SEND_TO.getId(), order, R.string.menu_send_to);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isFile) {
                root.add(groupId, MenuId.MENU_ID_SHORTCUT_ADD.getId(), order, R.string.menu_add_shortcut);
            }
            if (StorageHelper.isRelativeAlias(getActivityContext(), item.getPath())) {
                root.add(groupId, MenuId.MENU_ID_CACHE_CLEAR.getId(), order, R.string.menu_cache_clear);
            }
            if (isFile && MyApp.config.isFileSyncEnabled()) {
                root.add(groupId, MenuId.MENU_ID_FILE_SYNC_UPLOAD.getId(), order, R.string.menu_sync_upload);
            }

            addContextMenuItems(root, item);

            menu.setOnMenuItemClickListener(createMenuItemListener(listView, item));
            menu.setOnDismissListener(popupMenu -> onPopupMenuReset(popupMenu));
            menu.show();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** 重置文件收藏过滤器 */
    private void resetFilter(View v1, View v2, View v3, View v4) {
        try {
            // 如果当前过滤状态不是全部，则重置为全部
            if (favoriteFilter != FavoriteFilter.favAll) {
                favoriteFilter = FavoriteFilter.favAll;
                updateFavSortIcons(v1, v2, v3);
                notifyTabUpdate(RefreshMode.RELOAD);
                // Unlike the file and read-state filter handlers, this one reloads through
                // openRootPath instead of openTabPath.
                openRootPath(false);
            }
        } catch (Exception ignored) {
        }
    }

    /** 输入名称后在指定路径下执行创建 */
    private void createFileDialog(String path) {
        try {
            InputDialog dialog = new InputDialog(getActivityContext(), path, new InputDialog.InputListener() {
                @Override
                public void onCancel(InputDialog dlg) {
                    MyApp.config.clearNotice();
                }

                @Override
                public void onConfirm(InputDialog dlg, String name) {
                    try {
                        MyApp.config.clearNotice();
                        if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                            TabRefreshHelper.requestFileReload();
                        } else {
                            refreshTab(getTabIndex(), RefreshMode.RELOAD);
                        }
                        FileBrowser.getCache().createFile(getActivityContext(), getHandler(),
                                new CacheManager.CancelSignal() {
                                    @Override
                                    public boolean isValid() {
                                        return true;
                                    }

                                    @Override
                                    public void onFileCreated(AppCompatActivity context) {
                                        MyApp.config.clearNotice();
                                        FileBrowserBase.this.reloadCurrent();
                                    }
                                }, path, name);
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /** 滚动到顶部 */
    private void scrollToTop(View v) {
        try {
            // Scrolls both the list wrapper and the underlying RecyclerView to the first row.
            getListAdapter().scrollTo(0);
            getListAdapter().getRecyclerView().scrollToPosition(0);
        } catch (Exception ignored) {
        }
    }

    /** 滚动到底部 */
    private void scrollToBottom(View v) {
        // scrollTo is given the item count as its target so the list moves to its end.
        getListAdapter().scrollTo(getListAdapter().getCount());
    }

    private void collapseView(View v) {
        getListAdapter().setFileTab(false);
    }

    /** 切换明细显示 */
    private void applyVisibility(boolean expand) {
        // Acts only while the top group, which holds the selection buttons, is visible; otherwise
        // the list keeps its current expansion.
        try {
            if (AppUtils.isVisibleFor(getTopGroup())) {
                if (getListAdapter() != null) getListAdapter().setExpanded(expand);
            }
        } catch (Exception ignored) {
        }
    }

    private void hideRefresh(View v) {
        getListAdapter().setShowChildren(false);
    }

    /** 收集列表中的文件后执行重命名或移动 */
    private void reloadSelection(View v) {
        getItems().clear();
        try {
            getItems().addAll(getListAdapter().getAllFiles());
        } catch (Exception ignored) {
        }
        // 收藏夹标签执行重命名, 其它标签执行移动
        if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
            showFavoriteGroupDialog();
        } else {
            showCopyOrMoveDialog(CopyMode.MOVE);
        }
    }

    /** 打开书签编辑对话框 */
    private void openBookmarkDialog(Context context) {
        // Edits the entry for MyApp.config.lastOpenPath. After the edit the bookmark tab reloads
        // and the pending selection is rebuilt, but the selection bar is rebuilt only when the
        // bookmark tab is showing.
        try {
            String path = MyApp.config.lastOpenPath;
            TabRefreshHelper.editItem(getActivityContext(), path,
                    new TextInputDialog.TextInputListener() {
                        @Override
                        public void onTextEntered(TextInputDialog dialog, String text) {
                            // 刷新书签标签页
                            FileBrowserBase.this.refreshTab(MenuTab.MENU_TAB_BOOKMARK.getIndex(), RefreshMode.RELOAD);
                            FileBrowserBase.this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(FileBrowserBase.this.getActivityContext(), FileBrowserBase.this.getListAdapter()));
                            if (FileBrowserBase.this.getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
                                FileBrowserBase.this.refreshAfterChange();
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns follow mode off, saves the setting and lets showFooter re-evaluate the header.
     */
    private void resetSettings(View v) {
        MyApp.config.setFollowEnabled(false);
        MyApp.config.save(v.getContext());
        showFooter();
    }

    /** 输入两项名称后在指定路径下执行创建 */
    private void createFolderDialog(String path) {
        // Like createFileDialog, but the dialog yields two texts and both go to createFolder. Once
        // the folder exists, the pending items are rebuilt with path added and the tab reloads.
        try {
            NameInputDialog dialog = new NameInputDialog(getActivityContext(), path, new NameInputDialog.RenameListener() {
                @Override
                public void onClosed(NameInputDialog dlg) {
                    MyApp.config.clearNotice();
                }

                @Override
                public void onRenamed(NameInputDialog dlg, String text1, String text2) {
                    try {
                        MyApp.config.clearNotice();
                        if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                            TabRefreshHelper.requestFileReload();
                        } else {
                            refreshTab(getTabIndex(), RefreshMode.RELOAD);
                        }
                        FileBrowser.getCache().createFolder(getActivityContext(), getHandler(), new CacheManager.CancelSignal() {
                            @Override
                            public boolean isValid() {
                                return true;
                            }

                            @Override
                            public void onFolderCreated(AppCompatActivity activity) {
                                MyApp.config.clearNotice();
                                try {
                                    getListAdapter().setPendingItems(true, ListBinder.buildPathListWith(getActivityContext(), getListAdapter(), path));
                                    reloadCurrent();
                                } catch (Exception ignored) {
                                }
                            }
                        }, path, text1, text2);
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /** 显示重置确认对话框 */
    private void showResetConfirm(View v1, View v2) {
        // The confirm dialog runs resetSettings on the first view only after the user agrees.
        ThemeUtils.showConfirmDialog(v1.getContext(), 0,
                R.string.menu_follow_reset_confirm, () -> resetSettings(v1));
    }

    /** 显示选择菜单 */
    private void showSelectMenu(View v) {
        // Labels come from three fixed positions of the file_select_menu array and are paired with
        // the ids in the same order. The array therefore has to keep select-all, select-none and
        // reverse at indices 0, 1 and 2.
        try {
            List<String> items = new ArrayList<>();
            List<MenuId> menuIds = new ArrayList<>();
            items.add(AppUtils.getStringAt(getActivityContext(), R.array.file_select_menu, 0));
            menuIds.add(MenuId.MENU_ID_SELECT_ALL);
            items.add(AppUtils.getStringAt(getActivityContext(), R.array.file_select_menu, 1));
            menuIds.add(MenuId.MENU_ID_SELECT_NONE);
            items.add(AppUtils.getStringAt(getActivityContext(), R.array.file_select_menu, 2));
            menuIds.add(MenuId.MENU_ID_SELECT_REVERSAL);

            AppUtils.ItemSelectListener listener = new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int idx) {
                    try {
                        MenuId menuId = menuIds.get(idx);
                        switch (menuId) {
                            case MENU_ID_SELECT_ALL:
                                FileBrowserBase.this.getListAdapter().selectAll(true, true);
                                break;
                            case MENU_ID_SELECT_NONE:
                                FileBrowserBase.this.getListAdapter().deselectAll();
                                break;
                            case MENU_ID_SELECT_REVERSAL:
                                FileBrowserBase.this.getListAdapter().invertSelection();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            };

            AppUtils.showDialogList(v, items, listener);
        } catch (Exception ignored) {
        }
    }

    /** 从上级目录开始选择文件夹 */
    private void showNewFolderDialog(String path) {
        // Picks a destination folder, starting in path's parent, and unpacks the archive at path
        // into it through forwardNotice and runFileTask. An empty or relative-alias destination is
        // refused with false. refreshList runs in finally, so the list is restored whichever way
        // the dialog ends.
        try {
            String parentPath = AppUtils.getParentPath(path);
            InputDialog2 dialog = new InputDialog2(getActivityContext(), DialogHost.ffFolder, parentPath,
                    true, new FileChooserListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    refreshList(getRootView());
                }

                @Override
                public boolean onSelect(DialogInterface dialog, String selectedPath) {
                    try {
                        MyApp.config.clearNotice();
                        FileRecord folderRecord = FileRecord.parse(selectedPath);
                        if (folderRecord == null) return false;

                        String folderPath = AppUtils.trimTrailingSlash(folderRecord.getPath());
                        if (!folderPath.isEmpty()) {
                            if (!StorageHelper.isRelativeAlias(getActivityContext(), folderPath)) {
                                forwardNotice(FileBrowserBase.this, getActivityContext(), path, folderPath);
                                return true;
                            }
                        }
                        return false;
                    } catch (Exception ex) {
                        return false;
                    } finally {
                        refreshList(getRootView());
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /** 切换列表显示状态 */
    private void toggleOption(View v) {
        // Flips the stored list-expanded switch, saves it and applies it to every page through
        // updateTabVisibility.
        boolean visible = !MyApp.config.isListExpanded();
        MyApp.config.setListExpanded(visible);
        MyApp.config.save(getActivityContext());
        updateTabVisibility(visible);
    }

    private void reloadListing() {
        // incrementUpdate and decrementUpdate bracket the update. The decrement sits in finally so
        // an exception in updateAll does not leave the count raised.
        try {
            getListAdapter().incrementUpdate();
            getListAdapter().updateAll(true);
        } catch (Exception ignored) {
        } finally {
            getListAdapter().decrementUpdate();
        }
    }

    /** 清除缩略图缓存 */
    private void clearThumbnailCache() {
        // Deletes both the memory and the disk thumbnail cache folders, whose paths come from
        // config.
        String memKey = MyApp.config.getMemoryCacheDir();
        FileUtils.deleteFile(getActivityContext(), memKey);
        FileUtils.deleteFile(getActivityContext(), MyApp.config.getDiskCacheDir());
    }

    private void onClickUp(View v) {
        // Bound to the header's up button; it reloads the file tab from scratch through
        // refreshFileTab.
        refreshFileTab();
    }

    private void reloadFull() {
        try {
            getListAdapter().incrementUpdate();
            // Same bracket as reloadListing, but calls updateAll(false).
            getListAdapter().updateAll(false);
        } catch (Exception ignored) {
        } finally {
            getListAdapter().decrementUpdate();
        }
    }

    /** 添加待收藏的元素列表 */
    private void applyItems(List items) {
        if (items != null) {
            if (!items.isEmpty()) {
                addAllFavorites(items);
            }
        }
    }

    /** 打开选定的项目 */
    private void openItem(FileListView listView, int position, String rawPath, FileRecord item,
                          boolean addToBookmark, boolean isFile) {
        // Resolves the path to open. A file is opened as content or handed to an external app; a
        // folder becomes the new currentPath and is navigated to. Every exception is swallowed, so
        // a failure leaves whatever state was already changed.
        try {
            String targetPath;
            // The tab is read once, and every later branch keys off this value.
            MenuTab tab = getCurrentTab();
            // Outside the file and find tabs, an entry that is not a relative alias may be swapped
            // for the alternate record the config resolves. item is replaced too, so everything
            // below works on the alternate.
            if (tab != MenuTab.MENU_TAB_FILE && tab != MenuTab.MENU_TAB_FIND
                    && !StorageHelper.isRelativeAlias(getActivityContext(), item.getPath())) {
                // 存在可替换的记录时优先使用它
                FileRecord converted = MyApp.config.resolveAlternate(getActivityContext(), item);
                if (converted != null) {
                    targetPath = converted.toString();
                    item = converted;
                } else {
                    targetPath = rawPath;
                }
            } else {
                targetPath = rawPath;
            }
            // Record text taken after any swap; the ZIP check and the folder branch start from it.
            String itemPathStr = item.toString();

            // Written before anything opens, so PendingMessageHolder and the reload dialog's
            // buttons read the path being opened.
            MyApp.config.selectedPath = targetPath;

            if (tab == MenuTab.MENU_TAB_FILE) {
                try {
                    // The old folder's scroll position is saved under the current path before
                    // currentPath is overwritten further down.
                    ListBinder.saveScrollPosition(listView, MyApp.config.currentPath);
                } catch (Exception ignored) {
                }
            }

            if (tab == MenuTab.MENU_TAB_FILE) {
                PendingMessageHolder.setPendingMessage(MyApp.config.selectedPath);
            }

            // The tapped row is the default scroll target; the folder branch resets it to -1 when
            // the folder changes.
            listView.setTargetPosition(position);

            if (!isFile && tab == MenuTab.MENU_TAB_FILE) {
                listView.setPrimaryPath(getActivityContext(), itemPathStr);
            }

            // 文件标签中打开的 zip 路径需要按根列表处理
            boolean useRootList = false;
            // Applies only on the file tab, when the startup view is not OPEN and the path is not
            // a relative alias. When getPath and getPathEncoded(false) match ignoring case, the
            // ZIP is treated as a folder: targetPath becomes the record text and isFile turns
            // false. Any ZIP here sets useRootList.
            if (MyApp.config.getStartupView() != StartupView.OPEN && tab == MenuTab.MENU_TAB_FILE
                    && !StorageHelper.isRelativeAlias(getActivityContext(), itemPathStr)) {
                item.reload(itemPathStr);
                item.setIsFile(isFile);
                FileType subType = FileType.of(item.getPath());
                String supported = item.getPath();
                String direName = item.getPathEncoded(false);
                if (subType == FileType.ZIP) {
                    if (supported.equalsIgnoreCase(direName)) {
                        targetPath = itemPathStr;
                        isFile = false;
                    }
                    useRootList = true;
                }
            }

            if (isFile) {
                // 不支持的文件交给外部程序打开
                if (!FileType.isSupported(item.getPath())) {
                    AppUtils.openFile(getActivityContext(), item.getPath());
                    return;
                }

                MenuTab historyTab = MenuTab.MENU_TAB_HISTORY;
                // History is marked for reload on every file open, the current tab too unless it
                // is the file tab, and favourites or bookmarks only when targetPath is stored in
                // them.
                refreshTab(historyTab.getIndex(), RefreshMode.RELOAD);
                if (tab != MenuTab.MENU_TAB_FILE) {
                    refreshTab(getTabIndex(), RefreshMode.RELOAD);
                }

                if (MyApp.config.getFavorites().indexOf(getActivityContext(), targetPath) >= 0) {
                    refreshTab(MenuTab.MENU_TAB_FAVOR.getIndex(), RefreshMode.RELOAD);
                }
                if (MyApp.config.getBookmarks().indexOf(getActivityContext(), targetPath) >= 0) {
                    refreshTab(MenuTab.MENU_TAB_BOOKMARK.getIndex(), RefreshMode.RELOAD);
                }

                // While busy, the reload marks above stay, but nothing opens.
                if (!busy) {
                    if (tab == MenuTab.MENU_TAB_FILE || tab == MenuTab.MENU_TAB_HISTORY || tab == MenuTab.MENU_TAB_FAVOR) {
                        if (tab == MenuTab.MENU_TAB_FILE) {
                            // On the file tab, a ZIP opened as a root list gets page index -6 and
                            // its record text as the target; the history tab opens the plain path.
                            if (useRootList) {
                                item.setPageIndex(-6);
                                item.setIsFile(isFile);
                                targetPath = item.toString();
                            }
                        } else if (tab == MenuTab.MENU_TAB_HISTORY) {
                            targetPath = item.getPath();
                        }
                        // lastOpenPath is written again below after further changes to
                        // targetPath; the later value is the one that stays.
                        MyApp.config.lastOpenPath = targetPath;
                        MyApp.config.saveLastOpenPath(targetPath);

                        // With folder opening on, the target shrinks to the record's path unless
                        // the inner path is an image or the root list is in use.
                        if (MyApp.config.isOpenFolder()) {
                            item.reload(targetPath);
                            item.setIsFile(isFile);
                            if (FileType.of(item.getInnerPath(false)) != FileType.IMAGE && !useRootList) {
                                targetPath = item.getPath();
                            }
                        } else {
                            // 已读完的非图片文件需先确认是否重新阅读
                            boolean resumable = item.isReadDone() && MyApp.config.getReadDoneMode() == ResetMode.RESET;
                            if (resumable) {
                                if (FileType.of(item.getPath()) == FileType.IMAGE) resumable = false;
                            }
                            // The reload question replaces the open. lastOpenPath is saved first,
                            // and the dialog's buttons then load MyApp.controller.selectedPath,
                            // either reset or as it is.
                            if (resumable) {
                                MyApp.config.lastOpenPath = targetPath;
                                MyApp.config.saveLastOpenPath(targetPath);

                                SyncManager.skipPrompt = false;
                                Runnable showTask = () -> showReloadDialog();
                                ThreadUtil.runOnUi(getActivityContext(), showTask);
                                return;
                            }
                            // Otherwise a root-list ZIP keeps page index -6, and any other file
                            // opens by plain path. On the file and favourites tabs, the resolved
                            // open target's first segment is replaced by that path.
                            if (useRootList && tab == MenuTab.MENU_TAB_FILE) {
                                item.setPageIndex(-6);
                                item.setIsFile(isFile);
                                targetPath = item.toString();
                            } else {
                                targetPath = item.getPath();
                                if (tab == MenuTab.MENU_TAB_FILE || tab == MenuTab.MENU_TAB_FAVOR) {
                                    // 解析实际打开目标, 首段替换为当前路径
                                    boolean autoOpen = MyApp.config.getAutoOpenMode() != AutoOpenMode.NONE;
                                    OpenTarget openTarget = MyApp.config.resolveOpenTarget(getActivityContext(), item, true, false, autoOpen, true);
                                    if (openTarget != null) {
                                        FileRecord record = openTarget.record;
                                        if (record != null) {
                                            record.setSegment(0, item.getPath());
                                            targetPath = openTarget.record.toString();
                                        }
                                    }
                                }
                            }
                        }
                    } else if (tab == MenuTab.MENU_TAB_BOOKMARK) {
                        // Bookmarks: with addToBookmark set (an expanded node, see initAdapter)
                        // the file opens at page index -1 by its plain path. Otherwise the
                        // bookmark record is opened, and when its last segment is a PDF the page
                        // number is appended to the segment list from getSegments. skipPrompt is
                        // set to true here, and openItemAsync sets it back to false on every tap.
                        if (addToBookmark) {
                            item.setPageIndex(-1);
                            item.setIsFile(isFile);
                            targetPath = item.getPath();
                        } else {
                            // PDF 书签需要附加页码
                            FileType itemType = FileType.ofName(item.getLastName());
                            if (itemType == FileType.PDF) {
                                List<String> parts = item.getSegments();
                                if (!parts.isEmpty()) {
                                    if (FileType.fromSegment(parts.get(parts.size() - 1)) == FileType.PDF) {
                                        parts.add(String.valueOf(item.getPageNumber()));
                                    }
                                }
                            }
                            item.setIsFile(isFile);
                            targetPath = item.toString();
                        }
                        SyncManager.skipPrompt = true;
                    }
                    // This write is the final lastOpenPath for the open; the file tab's path is
                    // updated to match and the history tab is refreshed.
                    MyApp.config.lastOpenPath = targetPath;
                    MyApp.config.saveLastOpenPath(targetPath);

                    TabRefreshHelper.refreshTab(historyTab);
                    TabRefreshHelper.updateTabPath(MenuTab.MENU_TAB_FILE, targetPath);

                    // The open is handed to the cache with the AUTO content type.
                    // createFileOpenListener reports success back as a message to this page's
                    // handler.
                    FileBrowser.getCache().openContent(getActivityContext(), getHandler(), createFileOpenListener(), targetPath,
                            ContentType.AUTO, false);
                }
                return;
            }

            // 文件夹处理
            ListBinder.needsReload = true;
            // Preloading of the old folder's items is shut down before the new folder is read.
            BookPreloader.shutdown();
            // Media-rw paths go through the storage access framework: read and write access to the
            // tree URI is granted and taken persistently. A tree URI that yields no DocumentFile
            // ends the method, so no folder change happens.
            if (StorageHelper.isMediaRwPath(item.getPath())) {
                String mediaPath = AppUtils.trimTrailingSlash(item.getPath());
                String uriValue = StorageHelper.getPathOrUri(getActivityContext(), mediaPath, false);
                if (!uriValue.isEmpty()) {
                    Uri uri = Uri.parse(uriValue);
                    if (uri != null) {
                        DocumentFile docFile = DocumentFile.fromTreeUri(getActivityContext(), uri);
                        if (docFile == null) return;
                        try {
                            // 授予并持久化读写权限
                            Uri uri2 = docFile.getUri();
                            getActivityContext().grantUriPermission(getActivityContext().getPackageName(), uri2,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (getActivityContext().getContentResolver() != null) {
                                getActivityContext().getContentResolver().takePersistableUriPermission(uri2,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // 比较原浏览路径与新路径, 不同则重置列表位置
            FileRecord curRecord = new FileRecord();
            // The keys for the old and the new folder are both built with one FileRecord, from its
            // segments joined by '/'. The comparison ignores case, so "/SD/Books" and "/sd/books"
            // count as the same folder and the scroll target is kept.
            curRecord.reload(MyApp.config.currentPath);
            String curPath = curRecord.joinSegmentsBy("/", false, false);
            curRecord.reload(targetPath);
            String openPathKey = curRecord.joinSegmentsBy("/", false, false);
            // currentPath must be overwritten only after the old key is taken from it above, or
            // both keys would come from the new path.
            MyApp.config.currentPath = targetPath;
            TabRefreshHelper.updateTabPath(MenuTab.MENU_TAB_FILE, targetPath);
            TabRefreshHelper.updateReloadState(getCurrentTab(), RefreshMode.INVALIDATE, true);
            if (!curPath.equalsIgnoreCase(openPathKey)) {
                listView.setTargetPosition(-1);
            }
            // The list's items are rebuilt for the browse folder before the folder is opened.
            listView.setItems(ListBinder.buildPathListWith(getActivityContext(), listView, MyApp.config.getBrowseFolder(getActivityContext())));
            MyApp.config.clickedPath = targetPath;
            // The mode resets to NONE and becomes VIEW only in album mode and for non-alias
            // targets.
            currentMode = ViewMode.NONE;

            if (hasFilter() && !StorageHelper.isRelativeAlias(getActivityContext(), targetPath)) {
                currentMode = ViewMode.VIEW;
            }

            // 不在文件标签时, 通知文件标签刷新并切换过去
            if (tab != MenuTab.MENU_TAB_FILE) {
                try {
                    FileBrowserBase fileBrowser = TabRefreshHelper.getTab(MenuTab.MENU_TAB_FILE);
                    if (fileBrowser != null) {
                        // The file tab's list is marked dirty and its reload state invalidated.
                        // WM_TAB_FILE then tells that page to come forward and open currentPath,
                        // and this page stops here.
                        fileBrowser.getListAdapter().dirty = true;
                    }
                } catch (Exception ignored) {
                }

                TabRefreshHelper.updateReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE, true);
                AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_TAB_FILE.getCode());
                return;
            }

            // curRecord was reloaded with targetPath above, so the steps reset here belong to the
            // folder being opened, not the previous one.
            FileOpener.getInstance().resetSteps(getActivityContext(), curRecord.getPath());
            FileOpener.getInstance().resetIndex();

            TabRefreshHelper.updateReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE, true);

            // openPath resets the list and marks the tab for reload when the folder differs from
            // the one shown.
            openPath(targetPath, false);
        } catch (Exception ignored) {
        }
    }

    private void runRefreshDeferred(View v) {
        exitFileList();
    }

    /**
     * Clears every check mark, bracketed like reloadListing.
     */
    private void reloadWithIcons() {
        try {
            getListAdapter().incrementUpdate();
            getListAdapter().deselectAll();
        } catch (Exception ignored) {
        } finally {
            getListAdapter().decrementUpdate();
        }
    }

    /**
     * Deletes each record's first-segment document. For each success the list selects the nearest
     * row, and one message is shown if at least one succeeded. An exception on one record ends the
     * loop for the rest, because the try surrounds the whole loop.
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
                    getListAdapter().selectNearest(item.toString());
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
     * Thumbnail entries: files get the folder-thumbnail entry, and folders and non-image files get
     * create and delete. An image file therefore gets only the folder-thumbnail entry.
     */
    private void addContextMenuItems(Menu menu, FileRecord record) {
        try {
            if (record.isFile()) {
                menu.add(Menu.FIRST, MenuId.MENU_ID_THUMB_CREATE_FOLDER.getId(), Menu.NONE, 2131821501);
            }
            if (!record.isFile() || !FileType.isImage(record.getFirstSegment())) {
                menu.add(Menu.FIRST, MenuId.MENU_ID_THUMB_CREATE.getId(), Menu.NONE, 2131821500);
                menu.add(Menu.FIRST, MenuId.MENU_ID_THUMB_DELETE.getId(), Menu.NONE, 2131821502);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Single-record version of addAllFavorites: delete the document, move the selection to the
     * nearest row, show the message.
     */
    private void deleteItemFile(FileRecord file) {
        try {
            if (FileUtils.deleteDocument(getActivityContext(), file.getFirstSegment())) {
                getListAdapter().selectNearest(file.toString());
                MessageDispatcher.showNormalResourceFlag(getActivityContext(), 2131821827, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the selected records from the stored lists, not from disk. The flag setup below
     * works out as follows: history tab → history and bookmarks; favourites tab → history and
     * favourites; any other tab → history, favourites and bookmarks. Each store is saved once at
     * the end, and only if something was removed from it.
     */
    private void applyListAction(List<FileRecord> items) {
        boolean dirty = false;
        boolean addedList = false;
        try {
            getListAdapter().setSplitMode(SplitMode.SPLIT);
            int count = items.size();
            boolean fromHistory = false;
            boolean historyClear = false;
            if (getCurrentTab() == MenuTab.MENU_TAB_HISTORY) {
                fromHistory = true;
                // Selecting the whole history (a count equal to the stored count) clears it in one
                // step instead of entry by entry; the same applies to favourites below.
                historyClear = items.size() == MyApp.instance.getHistoryList().getCount();
            }
            boolean wasFavor = false;
            boolean wasFavorClear = false;
            if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                wasFavor = true;
                wasFavorClear = items.size() == MyApp.instance.getFavorites().size();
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
            FileRecord headerPath = FileRecord.parse(MyApp.instance.getRootFolder(getActivityContext()));
            FileListView.PathMode mode = FileListView.PathMode.ALL;
            int removed = 0;
            // A full clear also empties the caller's list, so the loop below has nothing left to
            // do, and removed equals count, which gives the success message.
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
                MyApp.instance.getFavorites().clear();
                MyApp.instance.getFavorites().save(getActivityContext());
                getListAdapter().clearAll();
                addedList = true;
            }
            // Each non-null record counts once in removed, whatever its stores did. A null record
            // does not count: 3 selected with one null give removed 2 against count 3, and the
            // error message.
            java.util.Iterator<FileRecord> itemsItr = items.iterator();
            boolean headerListCleared = false;
            while (itemsItr.hasNext()) {
                FileRecord record = itemsItr.next();
                if (record == null) {
                    continue;
                }
                try {
                    removed++;
                    String path = record.toString();
                    if (sameTab) {
                        // Bookmark entries are removed under the cache manager's lock, which is
                        // released in finally even when the lookup throws.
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
                        // History removal first moves the item relative to the root folder record,
                        // then tries removeEntry and openFileWithFlag; either success marks the
                        // history dirty.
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
                    if (wasFavor && MyApp.instance.removeFavorite(getActivityContext(), path, record.isFile(), false)) {
                        addedList = true;
                        TabRefreshHelper.requestFavoriteReload();
                    }
                } catch (Exception ignored) {
                }
            }
            if (dirty) {
                MyApp.instance.getHistoryList().notifyChanged();
                MyApp.instance.saveHistorySafely(getActivityContext());
            }
            if (addedList) {
                MyApp.instance.saveFavorites(getActivityContext());
            }
            if (headerListCleared) {
                MyApp.instance.saveBookmarks(getActivityContext(), true);
            }
            // On the file tab, success and failure use different message resources; on other tabs
            // both are the same.
            int successRes;
            int errorRes;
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
     * Prepares the selection bar. It hides the top group, resets the expansion, and wires the
     * select, copy, move-or-regroup, copy-list, more and refresh buttons. The favourites tab
     * relabels the move button and disables copy. File and history tabs show More and hide
     * Refresh; the other tabs do the reverse. Colours follow the reader's light or dark setting.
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
                    // On the file tab, the copy-list button, which leads to the removal
                    // confirmation, is hidden when deleting is hidden.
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
     * Positive answer to the clear question: every view record is reset, the user is told, and the
     * history tab reloads (and is reopened when it is the current tab) before the dialog closes.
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
     * On the file tab with delete confirmation on, a second dialog asks before runSelectedAction.
     * Every other case runs it directly.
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
     * Folders are ignored, and the message appears only when ensureThumb reports that it made a
     * thumbnail.
     */
    private void createFolderThumb(FileRecord record) {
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
     * When an item's trimmed first segment equals the history's current path, ignoring case, the
     * current entry is cleared. loadFavoriteEntry then puts each record into the entry store
     * without a message. The history is saved once, and on the history or favourites tab the list
     * is refilled using the favourite filter.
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
        MyApp.instance.saveHistorySafely(getActivityContext());
        MessageDispatcher.showSystemResource(getActivityContext(), 2131821804);
        refreshList(null);
        if (getCurrentTab() == MenuTab.MENU_TAB_HISTORY || getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
            try {
                List entries = MyApp.instance.queryEntries(getActivityContext(), favoriteFilter, false, true);
                getListAdapter().setFiles(entries, true, true);
            } catch (Exception ignored) {
            }
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Starts the cover image activity for the record, passing its text as the "file" extra with
     * the new-task flag.
     */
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
     * Walks the selection from the end. For each record it removes every matching entry from the
     * cache manager's list, re-reading the list each time, so duplicates all go and a record
     * stored twice counts 2. The list is saved only when something was removed, and the lock is
     * released in finally.
     */
    private void removeBookmarks(List<FileRecord> items) {
        try {
            getListAdapter().setSplitMode(SplitMode.SPLIT);
            int removed = 0;
            FileListView.PathMode mode = FileListView.PathMode.ALL;
            Lock shelfLock = MyApp.instance.getCacheManager().lock();
            try {
                for (int end = items.size() - 1; end >= 0; end--) {
                    try {
                        FileRecord record = (FileRecord) items.get(end);
                        if (record != null) {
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
                if (removed > 0) {
                    MyApp.instance.getCacheManager().saveItems(getActivityContext(), MyApp.instance.getCacheManager().getItems());
                }
            } finally {
                if (shelfLock != null) {
                    MyApp.instance.getCacheManager().unlock(shelfLock);
                }
            }
            if (removed > 0) {
                TabRefreshHelper.requestBookmarkReload();
                getListAdapter().refresh();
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
                    // START is posted before extraction begins; handleMessage answers it with the
                    // process dialog.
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
                            // Progress text is index, count and file name: index 3 of 10 for
                            // "a/b.jpg" gives "3 / 10 b.jpg". It is stored through setFilterQuery,
                            // and MSG_FILE_PROCESS shows it.
                            FileBrowserBase.setFilterQuery(FileBrowserBase.this, index + " / " + colCount + " " + AppUtils.getFileName(fileName));
                            MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS.getCode(), new String[0]);
                        }
                    });
                    if (result) {
                        MyApp.instance.postNowAt(MessageCode.MSG_FILE_PROCESS_CLOSE.getCode(), new String[0]);
                        MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, 2131821777);
                        // On the file tab a successful unpack marks the opener as changed and asks
                        // for a list reload so the new files appear.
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
     * Outside the file tab only stored lists change: bookmarks on the bookmark tab, history and
     * favourites through applyListAction elsewhere, and then the tab reloads. On the file tab the
     * files are deleted through the cache after a file reload is requested. An empty selection
     * stops after the split mode is set.
     */
    private void runSelectedAction(final List<FileRecord> selectedFiles) {
        try {
            AppUtils.clearCurrentFocus(getActivityContext());
            getListAdapter().setSplitMode(SplitMode.SPLIT);
            if (selectedFiles.isEmpty()) {
                return;
            }
            if (getCurrentTab() != MenuTab.MENU_TAB_FILE) {
                MyApp.instance.clearNotice();
                if (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
                    removeBookmarks(selectedFiles);
                } else {
                    applyListAction(selectedFiles);
                }
                canSwipe();
                return;
            }
            TabRefreshHelper.requestFileReload();
            // Access is checked only against the first item's path, passed twice. Without access
            // the user is asked for it and nothing is deleted.
            if (MyApp.instance.canOpenPair(getActivityContext(), selectedFiles.get(0).getFirstSegment(), selectedFiles.get(0).getFirstSegment())) {
                FileBrowser.getCache().runDelete(getActivityContext(), getHandler(), new CacheManager.CancelSignal() {
                    @Override
                    public boolean isActive() {
                        return true;
                    }

                    @Override
                    public void onFailed(AppCompatActivity activity, int messageResId) {
                        super.onFailed(activity, messageResId);
                        MyApp.instance.clearNotice();
                        MessageDispatcher.showResource(activity, LogFilter.ERROR, messageResId);
                        FileBrowserBase.this.reloadCurrent();
                    }

                    @Override
                    public void onFinished(AppCompatActivity activity, String header, List files, int listSize, int fileCount) {
                        MyApp.instance.clearNotice();
                        // After the delete, applyListAction drops the same records from history,
                        // favourites and bookmarks, and then the tab reloads.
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
     * Shows only this page's sort row, folder row and action view, and hides the entries for the
     * other indexes.
     */
    private void updateTabVisibility() {
        try {
            View contentView = getContentView();
            View favoritePanel = getFavoritePanel();
            View actionRow = getContainerView();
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

    protected boolean initiallyLocked = false;
  public ViewMode viewMode;

  /**
   * Offers the default path plus every folder favourite as a quick jump and opens the chosen one
   * in the file tab. Nothing is shown when there is neither a default path nor a folder favourite.
   */
  private void showRecentMenu(View v) {
    try {
      List<String> t = new ArrayList<>();
      List<String> vs = new ArrayList<>();
      String p = getDefaultPath();
      boolean has = !p.isEmpty();

      for (FileRecord rc : (List<FileRecord>) MyApp.settings.getFavorites().getAll()) {
        if (rc.isFile()) continue;
        vs.add(rc.toString());
        t.add(AppUtils.getFileName(AppUtils.trimTrailingSlash(rc.getFirstSegment())));
        has = true;
      }
      if (!has) return;
      AttributeMap sassv = new AttributeMap();
      // The separator is the single character U+0001, built by String.format with %c.
      String f = String.format(Locale.getDefault(), "%c", (char) 1);
      // Key: lower-cased name, position and name, joined by the char 1 separator.
      for (int i = 0; i < t.size(); i++) {
        sassv.put(t.get(i).toLowerCase() + f + (i + 1) + f + t.get(i), vs.get(i));
      }
      t.clear();
      vs.clear();
      for (int i = 0; i < sassv.size(); i++) {
        String k = sassv.keyAt(i);
        String x = sassv.valueAt(i);
        // The label is read back as the text after the last separator, and the value is the
        // favourite's record text.
        int j = k.lastIndexOf(f);
        if (j > 0) {
          t.add(k.substring(j + 1));
          vs.add(x);
        }
      }
      if (!p.isEmpty()) {
        // The default path goes first, labelled with the bracketed resource string.
        vs.add(0, p);
        t.add(0, "[" + AppUtils.getStringRes(getActivityContext(), 2131820789) + "]");
      }
      SystemBarUtils.showChoiceDialog(v, t, -1, new AppUtils.ItemSelectListener() {
        @Override
        public boolean onItemSelected(int position) {
          try {
            String x = vs.get(position);
            openInFileTab(x);
          } catch (Exception ignored) {
          }
          return true;
        }
      });
    } catch (Exception ignored) {
    }
  }

  /**
   * Purges each selected file's stored data by its first segment; folders are skipped.
   */
  private void purgeSelectedHistory(List<FileRecord> checkedPaths, DialogInterface dl, int which) {
    for (FileRecord path : checkedPaths) {
      if (path.isFile()) MyApp.settings.purgeItem(getActivityContext(), path.getFirstSegment());
    }
    MessageDispatcher.showSystemResource(getActivityContext(), 2131821781);
    refreshList(null);
    dl.dismiss();
  }

  /**
   * Does nothing when the order is unchanged. On the bookmark tab the order is also saved to
   * settings. Every tab then marks itself for reload and reopens from the root path.
   */
  private void applySortOption(View v1, View v2, View v3, SortOrder so) {
    try {
      if (getListAdapter().sortOrder != so) {
        getListAdapter().sortOrder = so;
        updateNameSortIcons(v1, v2, v3);
        if (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
          MyApp.settings.setBookmarkSortOrder(getListAdapter().sortOrder);
          MyApp.settings.save(getActivityContext());
        }
        notifyTabUpdate(RefreshMode.RELOAD);
        openRootPath(false);
      }
    } catch (Exception ignored) {
    }
  }

  private static void dismissDialog2(DialogInterface dl, int which) {
    dl.dismiss();
  }

  /**
   * Queues the selected records' texts for a quiet sync, then shows the message, resets the bar
   * and closes the dialog.
   */
  private void addBookmarks(List<FileRecord> checkedPaths, DialogInterface dl, int which) {
    List<String> t = new ArrayList<String>();
    for (FileRecord rc : checkedPaths) {
      t.add(rc.toString());
    }
    SyncManager.enqueueQuiet(getActivityContext(), t, true);
    MessageDispatcher.showSystemResource(getActivityContext(), 2131821822);
    refreshList(null);
    dl.dismiss();
  }

  /**
   * Lets the user choose a group for every pending record. The choice is stored through
   * assignGroup, the tab is marked RELOAD, and a list reload message is posted 150 ms later. Does
   * nothing when there are no pending records.
   */
  private void showFavoriteGroupDialog() {
    try {
      if (getItems().isEmpty()) return;
      SpinnerDialog2 t = new SpinnerDialog2(getActivityContext(), "", getItems(), new SpinnerDialog2.ChoiceListener() {

        @Override
        public void onCancelled(SpinnerDialog2 dialog) {
          refreshList(getRootView());
        }

        @Override
        public void onSelected(SpinnerDialog2 dialog, String path3) {
          try {
            MyApp.settings.onUserAction();
            refreshList(getRootView());
            MyApp.settings.getFavorites().assignGroup(getActivityContext(), //
                getItems(), path3, true);
            notifyTabUpdate(RefreshMode.RELOAD);
            AppUtils.sendFileMessageDelayed(getHandler(), MessageCode.WM_FILELIST_RELOAD.getCode(), 150L);
          } catch (Exception ignored) {
          }
        }
      });
      t.show();
    } catch (Exception ignored) {
    }
  }

  /**
   * Wires one header row; refreshSelectionViews calls it once per row. bind turns the first
   * button's rotation to 0 for the first row or 180 for the second. The main menu panel hides its
   * checkbox and filter entries while busy, and the view-option button is hidden too.
   */
  private void bindHeaderButtons(final View root, boolean bind) {
    if (root == null) return;
    try {
      View v = root.findViewById(2131296568);
      if (v != null) {
        try {
          if (bind) v.setRotation(0);
          else v.setRotation(180);
        } catch (Exception ignored) {
        }
        AppUtils.setTooltipFromResource(v, 2131820719);

        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            toggleOption(v);
          }
        });
      }

      v = root.findViewById(2131296744);
      if (v != null) {
        AppUtils.setTooltipFromResource(v, 2131821003);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v1) {
            onClickUp(v1);
          }
        });
      }

      v = root.findViewById(2131296732);
      if (v != null) {
        AppUtils.setTooltipFromResource(v, 2131821002);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v2) {
            onClickDown(v2);
          }
        });
      }

      v = root.findViewById(2131296733);
      if (v != null) {
        final View layoutView = v;
        AppUtils.setTooltipFromResource(v, 2131820986);
        AppUtils.showView(v);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v5) {
            bindViewPair(layoutView, v5);
          }
        });
      }

      // Menu panel taps dispatch by cell type, and the super call still runs after each one.
      HorizontalListView.ItemActionListener actionListener = new HorizontalListView.ItemActionListener() {

        @Override
        public boolean onItemClick(View view, HorizontalListView.ItemAdapter.ItemViewHolder holder, int pos, CellInfo cell) {
          try {
            ButtonId button = cell.getType();
            switch (button) {
              case MAIN_PAGE_MOVE:
                onToggleHeader(view);
                break;
              case MAIN_CHECKBOX:
                handleMenuClick(view);
                break;
              case MAIN_FILTER:
                showDisplayOptionsDialog(view);
                break;
              case MAIN_LIST_OPTION:
                showOptionsDialog(view);
                break;
              default:
                break;
            }
          } catch (Exception ignored) {
          }
          return super.onItemClick(view, holder, pos, cell);
        }

        @Override
        public boolean onItemBound(HorizontalListView.ItemAdapter.ItemViewHolder holder, int position, CellInfo item) {
          try {
            if (busy) {
              if (item.getType() == ButtonId.MAIN_CHECKBOX || item.getType() == ButtonId.MAIN_FILTER) {
                AppUtils.hideView(holder.getContainer());
              } else {
                AppUtils.showView(holder.getContainer());
              }
            }
          } catch (Exception ignored) {
          }
          return super.onItemBound(holder, position, item);
        }
      };

      // actionBar is replaced on each call, so once both rows are bound it holds the second row's
      // panel.
      actionBar = new MainMenuPanel(actionListener);
      actionBar.showMenu(getActivityContext(), (ViewGroup) root);

      v = root.findViewById(2131296647);
      if (v != null) {
        AppUtils.setTooltipFromResource(v, 2131821913);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onViewOptionClick(v);
          }
        });
      }
      if (busy) {
        AppUtils.hideView(v);
      }
    } catch (Exception ignored) {
    }
  }

  private static void dismissPrompt(DialogInterface dl, int which) {
    dl.dismiss();
  }

  /**
   * The chooser starts at the last folder from settings. The chosen entry's first segment, without
   * a trailing slash, becomes the destination; an empty one or one that does not parse is refused.
   * Files are copied or moved by the keys of getItems, and refreshList runs in finally whatever
   * the outcome.
   */
  private void showCopyOrMoveDialog(CopyMode mode) {
    try {
      if (getItems().isEmpty()) return;
      InputDialog2 t = new InputDialog2(getActivityContext(), //
          DialogHost.ffFolder, MyApp.settings.lastFolder, true, new FileChooserListener() {

            @Override
            public void onCancelled(DialogInterface dl) {
              refreshList(getRootView());
            }

            @Override
            public boolean onChosen(DialogInterface dl, String folder) {
              try {
                MyApp.settings.onUserAction();
                FileRecord rc = FileRecord.parse(folder);
                if (rc == null) return false;
                folder = AppUtils.trimTrailingSlash(rc.getFirstSegment());
                if (folder.isEmpty()) return false;

                if (mode == CopyMode.COPY) {
                  FileBrowser.getCache().copyFiles(getActivityContext(), getHandler(), new FileTask.CancelSignal() {
                    @Override
                    public boolean shouldRun() {
                      return true;
                    }

                    @Override
                    public void onCopyDone(AppCompatActivity activity) {
                      MyApp.settings.onUserAction();
                      canSwipe();
                    }

                  }, folder, AppUtils.mapToKeys(getItems()));
                } else {
                  FileBrowser.getCache().moveFiles(getActivityContext(), getHandler(), new FileTask.CancelSignal() {
                    @Override
                    public boolean shouldRun() {
                      return true;
                    }

                    @Override
                    public void onMoveDone(AppCompatActivity activity) {
                      MyApp.settings.onUserAction();
                      canSwipe();
                    }
                  }, folder, AppUtils.mapToKeys(getItems()));
                }
                return true;
              } catch (Exception e) {
                return false;
              } finally {
                refreshList(getRootView());
              }
            }
          });
      t.show();
    } catch (Exception ignored) {
    }
  }

  /**
   * Positive answer to the location question: the checked records go to applyItems, which deletes
   * their documents, and then the bar resets.
   */
  private void removeSelectedFiles(List<FileRecord> checkedPaths, DialogInterface dl, int which) {
    applyItems(checkedPaths);
    refreshList(null);
    dl.dismiss();
  }

  /**
   * Builds a removal confirmation showing up to three names and then an ellipsis entry, in the
   * list's text form: five names a to e give "[a, b, c, …]". Records without a name are skipped,
   * and if none remain nothing is shown. The title reads "[tab label] ⇒ action", and the message
   * text depends on the tab.
   */
  private void showConfirmDialog(List<FileRecord> checkedPaths) {
    if (null == checkedPaths || checkedPaths.isEmpty()) return;
    List<String> t = new ArrayList<>();
    for (FileRecord rc : checkedPaths) {
      if (rc == null) continue;
      String s = rc.getName(true);
      if (s == null || s.isEmpty()) continue;
      if (t.size() >= 3) {
        t.add("…");
        break;
      }
      t.add(s);
    }
    if (t.isEmpty()) return;

    AppUtils.clearCurrentFocus(getActivityContext());
    MenuTab tab = MenuTab.fromIndex(getTabIndex());
    int msg1 = 2131820959, msg2 = 2131820832;
    if (tab != MenuTab.MENU_TAB_FILE) {
      msg1 = 2131820963;
      msg2 = (tab == MenuTab.MENU_TAB_BOOKMARK) ? 2131820836 : 2131820835;
    }
    String s1 = "";
    switch (tab) {
      case MENU_TAB_HISTORY:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820998);
        break;
      case MENU_TAB_FAVOR:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820986);
        break;
      case MENU_TAB_BOOKMARK:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820983);
        break;
      case MENU_TAB_FIND:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131821006);
        break;
      default:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820987);
        break;
    }
    s1 = "[" + s1 + "]" + " ⇒ " + AppUtils.getStringRes(getActivityContext(), msg1);

    String msg = t + "\n\n" + AppUtils.getStringRes(getActivityContext(), msg2);
    AlertDialog.Builder dlg = ThemeUtils.createDialogBuilder(getActivityContext());
    // Yes goes through onMoveConfirm to confirmRemove, which may ask once more on the file tab.
    dlg.setTitle(s1).setMessage(msg).setPositiveButton(AppUtils.getStringRes(getActivityContext(), 2131820720), //
        (dl, v) -> onMoveConfirm(checkedPaths, dl, v)).setNegativeButton(AppUtils.getStringRes(getActivityContext(), 2131820715), null);
    ThemeUtils.showDialog(getActivityContext(), dlg);
  }

  private static void dismissConfirm(DialogInterface dl, int which) {
    dl.dismiss();
  }

  /**
   * A null list writes an empty file, so the saved album list is always replaced.
   */
  private void saveFileList(List<String> src) {
    if (null == src) src = new ArrayList<String>();
    FileUtils.writeLinesFile(MyApp.settings.getAlbumListPath(), src);
  }

  /**
   * True only while the top group is visible and the list is initialised. Throughout this class it
   * is the test for selection mode, where taps toggle checks instead of opening.
   */
  private boolean hasLoadedPage() {
    boolean loaded = false;
    try {
      if (!AppUtils.isVisible(getTopGroup())) return false;
      if (null == getListAdapter()) return false;
      loaded = getListAdapter().isInitialized();
    } catch (Exception ignored) {
    }
    return loaded;
  }

  /**
   * Shows at most one message per second: with calls at T, T+500 ms and T+1200 ms, the first and
   * third appear. A lastAccessTime of 0 lets the first call through at once.
   */
  private void showThrottledMessage(Context context, String message) {
    if (this.lastAccessTime == 0 //
        || (System.currentTimeMillis() - this.lastAccessTime) > 1000) {
      this.lastAccessTime = System.currentTimeMillis();
      MessageDispatcher.showText(context, LogFilter.SYSTEM, message);
    }
  }

  /**
   * A null entry counts as matched, and a null or empty prefix list as not matched. The entry's
   * resolved path gets a trailing slash and is lower-cased, as is each prefix, so "/sdcard/dcim/"
   * matches "/SDCard/DCIM/Camera".
   */
  private static boolean matchesAnyPrefix(List<String> prefixes, StorageEntry current) {
    if (null == current) return true;
    if (null == prefixes) return false;
    if (prefixes.isEmpty()) return false;
    Context context = ContextUtils.getCurrentAppContext();
    String t = AppUtils.withTrailingSlash(StorageHelper.resolvePath(context, current.getAbsolutePath())).toLowerCase();
    for (String s : prefixes) {
      if (t.startsWith(s.toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs the album scan. When the scan ran (scanStorageRoots returns true even for zero folders),
   * a status message goes out, the folder list is saved, and MSG_SCAN_ALBUM_OK carries the paths
   * with an empty list path for handleMessage.
   */
  private void scanAlbumFiles(Context context, Runnable where) {
    try {
      List<StorageEntry> list = new ArrayList<>();
      boolean gotFiles = scanStorageRoots(context, list, where);

      if (gotFiles) {
        String[] s = new String[] {//
            AppUtils.getStringRes(context, 2131822247)};
        AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_USER_MSG_DATA.getCode(), s);
        List<String> paths = AppUtils.mapToKeys(list);
        saveFileList(paths);

        Bundle args = new Bundle();
        args.putString("file_list_path", "");
        args.putStringArrayList("file_list", (ArrayList<String>) paths);
        AppUtils.sendMessage(getHandler(), MessageCode.MSG_SCAN_ALBUM_OK.getCode(), args);
      }
    } catch (Exception ignored) {
    }
  }

  static ViewPager2 getViewPager(FileBrowserBase fvBase) {
    return fvBase.pager;
  }

  private void loadFileList(List<FileRecord> checkedPaths, SortMode sortMode, boolean asc) {
    applySort(checkedPaths, sortMode, asc);
  }

  /**
   * Stores extraction progress text in currentFolder for MSG_FILE_PROCESS.
   */
  static void setFilterQuery(FileBrowserBase fvBase, String path) {
    fvBase.currentFolder = path;
  }

  // No-op popup menu callback.
  private static void onPopupMenuShown(PopupMenu menu) {
  }

  /**
   * Tap path from initAdapter's onItemClick into openItemAsync.
   */
  static boolean forwardItemClick(FileBrowserBase fvBase, FileListView fv, //
      View v, int pos, String path, boolean vrc) {
    return fvBase.openItemAsync(fv, v, pos, path, vrc);
  }

  // No-op popup menu callback.
  private static void onPopupMenuDismissed(PopupMenu menu) {
  }

  /**
   * Long-press path from the overlay, status and more areas into handleItemClick; the row position
   * also serves as the id.
   */
  static boolean forwardItemLongPress(FileBrowserBase fvBase, FileListView fv, View v, String path, int pos, long id) {
    return fvBase.handleItemClick(fv, v, path, pos, id);
  }

  // No-op popup menu callback.
  private static void onPopupMenuItemsAdded(PopupMenu menu) {
  }

  /**
   * Used after a file-tab delete to drop the deleted records from the stored lists.
   */
  static void forwardSelectionUpdate(FileBrowserBase fvBase, List<FileRecord> selectedPaths) {
    fvBase.applyListAction(selectedPaths);
  }

  private boolean isBookmarkOrFindTab() {
    return (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK || getCurrentTab() == MenuTab.MENU_TAB_FIND);
  }

  // No-op popup menu callback.
  private static void onPopupMenuReset(PopupMenu menu) {
  }

  /**
   * Entry point for unpacking: fromMsg is the archive and unpacked is the destination folder.
   */
  static void forwardNotice(FileBrowserBase fvBase, Context context, String fromMsg, String unpacked) {
    fvBase.runFileTask(context, fromMsg, unpacked);
  }

  /**
   * token must already be wrapped as ";ext;ext;": "a.PNG" has the extension "png" and matches
   * ";jpg;png;". Only the extension is lower-cased, so the token has to be lower case already. A
   * name without an extension never matches.
   */
  private static boolean containsTag(String s, String token) {
    if (null == s || s.isEmpty()) return false;
    String ext = AppUtils.getExtension(s).toLowerCase();
    if (ext.isEmpty()) return false;
    return token.contains(";" + ext + ";");
  }

  /**
   * Counts folders and files by type and writes a summary into the title: files with a per-type
   * breakdown (other, image, EPUB, PDF, ZIP; only non-zero parts, comma-separated), then folders
   * if there are any, then the total size. With showFullPath the type comes from all segments
   * joined, and the size part is left out.
   */
  private void showFileSummary(List<FileRecord> checkedPaths, boolean showFullPath, Context context) {
    try {
      int fileCnt = 0, folderCnt = 0, zipCnt = 0, imgCnt = 0, dfileCnt = 0, epubCnt = 0, pdfCnt = 0;
      long size = 0;
      for (FileRecord fRecord : checkedPaths) {
        if (!fRecord.isFile()) {
          folderCnt++;
        } else {
          FileType type = null;
          if (showFullPath) {
            type = FileType.fromPath(fRecord.joinSegmentsBy("/", true, false));
          } else {
            type = FileType.fromPath(fRecord.getFirstSegment());
          }
          fileCnt++;
          if (type == FileType.ZIP) zipCnt++;
          else if (type == FileType.IMAGE) imgCnt++;
          else if (type == FileType.EPUB) epubCnt++;
          else if (type == FileType.PDF) pdfCnt++;
          else dfileCnt++;
          // getOriginalSize is summed for files only.
          size += fRecord.getOriginalSize();
        }
      }
      String s1 = "";
      String msg = AppUtils.getStringRes(context, 2131821064);
      s1 = String.format(Locale.getDefault(), msg, fileCnt);
      msg = AppUtils.getStringRes(context, 2131821065);
      String folders = String.format(Locale.getDefault(), msg, folderCnt);
      if (fileCnt > 0) {
        String detail = "";
        if (dfileCnt > 0) {
          msg = AppUtils.getStringRes(context, 2131821068);
          detail += String.format(Locale.getDefault(), msg, dfileCnt);
        }
        if (imgCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821066);
          detail += String.format(Locale.getDefault(), msg, imgCnt);
        }
        if (epubCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821063);
          detail += String.format(Locale.getDefault(), msg, epubCnt);
        }
        if (pdfCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821067);
          detail += String.format(Locale.getDefault(), msg, pdfCnt);
        }
        if (zipCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821070);
          detail += String.format(Locale.getDefault(), msg, zipCnt);
        }
        s1 = s1 + " (" + detail + ")";
      }

      if (folderCnt > 0) {
        s1 = s1 + " / " + folders;
      }
      // The size part is added only with at least one file and without showFullPath.
      if (fileCnt > 0 && !showFullPath) {
        msg = AppUtils.getStringRes(context, 2131821069);
        s1 = s1 + " / " + String.format(Locale.getDefault(), msg, (AppUtils.formatFileSize(size)));
      }
      updateTitleAsync(context, s1, "");
    } catch (Exception ignored) {
    }
  }

  static boolean hasLoadedPageOf(FileBrowserBase fvBase) {
    return fvBase.hasLoadedPage();
  }

  private void handleItemAction(FileListView fv, int pos, String path, FileRecord rc1, //
      boolean onlyClose, boolean fileOnly) {
    // Passes onlyClose on as openItem's addToBookmark and fileOnly as isFile.
    openItem(fv, pos, path, rc1, onlyClose, fileOnly);
  }

  static void forwardFavoriteAdd(FileBrowserBase fvBase, String sel, String folder, boolean justCheck) {
    fvBase.addFavoriteFile(sel, folder, justCheck);
  }

  /**
   * Sets the title text and colour, and the highlighted part of it.
   */
  private void setTitleAndAccel(String title, String accel) {
    // The title colour comes from the theme's text colour. The highlighted part takes the paint
    // colour, which by then matches the title.
    try {
      AppUtils.setText(titleView, title);
      String s = ThemeUtils.themeColors.textColor;
      int title_color = Color.parseColor(s);
      AppUtils.setTextColorCompat(titleView, title_color);
      if (accel == null || accel.isEmpty()) {
        titleView.setAccelString("");
      } else {
        titleView.setAccelString(accel);
        titleView.setAccelColor(titleView.getPaint().getColor());
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds a folder favourite: path itself, or with rootPath its parent folder. The record is marked
   * as a directory and given the remark before it is registered and added, and the favourites tab
   * then reloads.
   */
  private void addFavoriteFile(String path, String remark, boolean rootPath) {
    try {
      FileRecord rc2 = FileRecord.parse(path);
      if (rc2 == null) return;
      if (rootPath) {
        // Use the parent folder instead of the entry itself.
        rc2 = FileRecord.parse(AppUtils.trimTrailingSlash(AppUtils.getParentPath(rc2.getFirstSegment())));
        if (rc2 == null) return;
      }
      rc2.setDirectory(true);
      rc2.setRemark(remark);
      path = rc2.toString();

      MyApp.settings.registerPath(getActivityContext(), path, false, false);
      MyApp.settings.getFavorites().addItem(getActivityContext(), path, remark, true);
      MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, 2131821717);
      MenuTab tab = MenuTab.MENU_TAB_FAVOR;
      refreshTab(tab.getIndex(), RefreshMode.RELOAD);
      if (getCurrentTab() == tab) canSwipe();
    } catch (Exception ignored) {
    }
  }
    public boolean enabled = true;
    public String currentText = "";
    protected boolean changed = false;
    protected ListLayoutType layoutType = ListLayoutType.VERT;
    private com.alvario.easyview.recyclerview.FileBrowserView browserView = null;
    private ViewGroup container = null;
    private MainMenuPanel menuPanel = null;
    protected View headerView = null;

    static void runDeleteDialog(FileBrowserBase browser) {
        browser.showDeleteDialog();
    }

    /**
     * OK on the reload question: the selected record is cut to its first segment with minimum page
     * 0, stored back as the selected path, and loaded. Failures are ignored.
     */
    private void applyPendingOption(DialogInterface dialog, int which) {
        try {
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
        // Cancel loads the selected path unchanged.
        FileBrowser.getCache().loadEntry(getActivityContext(), getHandler(), createFileOpenListener(), MyApp.controller.selectedPath, ContentType.AUTO, false);
    }

    static void runTypeDialog(FileBrowserBase browser) {
        browser.reloadListing();
    }

    /**
     * Asked instead of opening a read-done file when the read-done mode is RESET; both buttons go
     * on to load the file.
     */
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

    /**
     * Confirmation before clearing; yes runs clearHistory(dialog, which).
     */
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
            listView.clearPathCache();
            listView.selectNearest(fileRecord.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Puts the record into the entry store. With reload, the user is told and the history tab
     * reloads. deleteSelected calls it without reload for each item and refreshes once itself.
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
     * Changes the shared fast-scroll flag only. updateHeaderVisibility is what applies it to the
     * view.
     */
    public static void setGlobalFlag(Context context, boolean enabled) {
        if (FileBrowserBase.fastScrollEnabled != enabled) {
            FileBrowserBase.fastScrollEnabled = enabled;
        }
    }

    static boolean openPathInTab(Context context, FileBrowserBase browser, String path, boolean reload) {
        return loadAndOpenEntry(context, browser, path, reload);
    }

    /**
     * Reloads the history tab and rebuilds the pending selection; runs after the font size picker
     * closes.
     */
    private void refreshHistoryTab() {
        MenuTab htab = MenuTab.MENU_TAB_HISTORY;
        refreshTab(htab.getCode(), RefreshMode.RELOAD);
        getListAdapter().setPendingItems(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
        if (getCurrentTab() == htab) {
            canSwipe();
        }
    }

    private boolean openItemAsync(FileListView listView, View view, int position, String path, boolean reload) {
        try {
            // The prompt flag is cleared on every tap; the bookmark branch of openItem sets it
            // again.
            SyncManager.skipPrompt = false;
            try {
                if (callbacks != null) {
                    callbacks.onHide();
                }
            } catch (Exception ignored) {
            }
            try {
                // In selection mode the tap is consumed (true) without opening anything.
                if (hasLoadedPage()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            MyApp.controller.resolveTitle(getActivityContext());
            // selectedPath is emptied before the path is resolved.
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
            // Local files are checked on disk before the open is queued, and a missing one gives a
            // message and false. Relative aliases skip the check.
            if (isFile && !StorageHelper.isRelativeAlias(getActivityContext(), fileRecord.getFirstSegment())) {
                String resolvedPath = StorageHelper.resolvePath(getActivityContext(), fileRecord.getFirstSegment());
                if (!FileUtils.isValidFile(getActivityContext(), resolvedPath)) {
                    MessageDispatcher.showSystemResource(getActivityContext(), R.string.message_file_not_found);
                    return false;
                }
            }
            // The actual open runs later, in turn on deleteQueue, so true here only means it was queued,
            // not that it succeeded. It runs on the UI thread: it changes the list's views, and a view
            // changed off that thread can leave the window's layout pass blocking the looper's messages.
            // The copy exists because the lambda needs an effectively final value.
            final boolean finalIsFile = isFile;
            deleteQueue.post(() -> ThreadUtil.runOnUi(getActivityContext(), () -> handleItemAction(listView, position, relPath, fileRecord, reload, finalIsFile)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * OK on clear-bookmarks: refreshHistory runs with true, then the bookmark tab reloads and the
     * pending selection is rebuilt.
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
     * Reloads the current folder from scratch. The dictionary entry for currentPath is dropped. On
     * the file tab the folder's thumbnails are cleared, plus both thumbnail caches in file
     * selection mode. The pending selection is rebuilt before reloadCurrent.
     */
    private void refreshFileTab() {
        try {
            MyApp.controller.getDictionaryStore().removeEntry(getActivityContext(), getCurrentPath());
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
     * Bottom margin for the metabox: fab_margin, plus shelf_height when the file menu is not on
     * top, plus menu_bar_height when the flag is off. With 16, 40 and 48 pixels and both extras
     * applying, the margin is 104. A view whose params are not MarginLayoutParams is left alone
     * through the catch.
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
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.bottomMargin = margin;
            view.setLayoutParams(lp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Long-press handler. Does nothing while busy. Resets the selected path and index, and in
     * selection mode only the grid layout still opens the menu.
     */
    private boolean handleItemClick(FileListView listView, View view, String path, int position, long id) {
        try {
            if (busy) {
                return false;
            }
            MyApp.controller.selectedPath = "";
            MyApp.controller.lastIndex = -1;
            // In selection mode a list or vertical layout gives false here, so the long press
            // falls through to other handling.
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
     * Acts only in selection mode and on holders that have a check box. The adapter selection, the
     * node and the box are set together, the adapter twice, the second time with the extra flag. A
     * holder of another type fails the cast and the catch ignores it.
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

            getListAdapter().setSelected(position, checked);
            node.checked = checked;
            itemHolder.getCheckBox().setChecked(checked);
            getListAdapter().setSelected(position, checked, true);
        } catch (Exception e) {
        }
    }

    /**
     * Stars or unstars a bookmark for path. reload sets the record's starred flag and picks the
     * message. A negative index from updateBookmark gives false. With the history tab showing, its
     * row is replaced from the entry store and the list is refilled and scrolled to it; otherwise
     * the history tab is reloaded.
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
            browser.refreshTab(tab.getCode(), RefreshMode.INVALIDATE);
            if (TabRefreshHelper.getCurrentTabType() == tab) {
                try {
                    int position = browser.getListAdapter().indexOfName(path);
                    if (position >= 0) {
                        FileRecord fileRecord1 = new FileRecord(MyApp.controller.getEntryStore().getEntry(index));
                        browser.getListAdapter().getFiles().set(position, fileRecord1);
                        boolean isDeleted = MyApp.controller.isAutoDelete();
                        List files = MyApp.controller.filterList(context, browser.favoriteFilter, isDeleted, true);
                        browser.getListAdapter().setFiles(files, true, true);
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
            currentTab = TabRefreshHelper.getCurrentTabType();
            fileTab = MenuTab.MENU_TAB_FILE;
        } catch (Exception e) {
            return false;
        }
        // currentTab is set only when everything above succeeded, because a failure returns false
        // earlier. On the file tab the row is selected and a dirty list refreshed.
        if (currentTab == fileTab) {
            try {
                int position = browser.getListAdapter().indexOfName(path);
                if (position >= 0) {
                    browser.getListAdapter().selectIndex(position);
                }
                browser.getListAdapter().refreshIfDirty();
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * OK on clear-favourites: reloads favourites, tells the user, reloads the tab and rebuilds the
     * pending selection.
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

    /**
     * Flips the check of the row at the holder's current binding position rather than the position
     * passed in.
     */
    private void toggleItemAt(RecyclerView.ViewHolder holder, int position, TreeNode node) {
        try {
            if (!hasLoadedPage()) {
                return;
            }
            int adapterPosition = holder.getBindingAdapterPosition();
            boolean checked = !getListAdapter().isChecked(adapterPosition);
            setItemChecked(holder, adapterPosition, node, checked);
        } catch (Exception e) {
        }
    }

    /**
     * Recursively collects folders that directly hold at least one matching file. Files, folders
     * under an ignored prefix and unreadable folders return false and add nothing. The extension
     * list is wrapped in semicolons with doubled ones collapsed, so "jpg;png" becomes ";jpg;png;".
     * An empty list, or restricted mode, accepts every file. runnable runs once per child entry as
     * a progress tick.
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
            String str = FileExtensions.getFilteredExtensions(false);
            if (FileExtensions.restricted) {
                str = "";
            }
            if (!str.isEmpty()) {
                str = ";" + str + ";";
                str = str.replace(";;", ";");
            }
            isDeleted = false;
            for (StorageEntry entry1 : file1s) {
                if (runnable != null) {
                    runnable.run();
                }
                if (entry1.isDirectory()) {
                    // Sub-folders are searched unless ignored, and the recursive call adds their
                    // own results.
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

    /**
     * Fills the pending list with every file shown and opens the copy dialog.
     */
    private void copyAllToSelection(View view) {
        this.getItems().clear();
        try {
            this.getItems().addAll(this.getListAdapter().getAllFiles());
        } catch (Exception e) {
        }
        this.showCopyOrMoveDialog(CopyMode.COPY);
    }

    /**
     * Dispatches on the MenuId's ordinal, so each case follows the order in which MenuId declares
     * its constants; reordering that enum changes which action runs. Entries that match no case
     * fall to default and are still reported as handled.
     */
    private boolean onMenuItemSelected(FileRecord fileRecord, FileListView listView, MenuItem item) {
        MenuId menu = MenuId.fromId(item.getItemId());
        switch (menu.ordinal()) {
            // Asks for a new file's name in the current folder.
            case 25:
                this.createFileDialog(AppUtils.normalizePath(MyApp.controller.currentDir));
                return true;
            // Deletes the record's document.
            case 31:
                this.deleteItemFile(fileRecord);
                return true;
            // Opens the record's first segment through the controller.
            case 58:
                MyApp.controller.openPath(this.getActivityContext(), fileRecord.getFirstSegment());
                return true;
            // Makes the folder thumbnail.
            case 29:
                this.createFolderThumb(fileRecord);
                return true;
            // Opens the cover image screen.
            case 30:
                this.openCoverImage(fileRecord);
                return true;
            // Both ordinals open the history options dialog for this record.
            case 11:
            case 12:
                this.showNameInputDialog(fileRecord.toString());
                return true;
            // Toggles the star: the opposite of the current starred flag is passed on. Afterwards
            // the list drops its path cache and selects the row again.
            case 1:
                this.openPathWithCallback(fileRecord.toString(), !fileRecord.isStarred(), () -> FileBrowserBase.applyItemToHost(listView, fileRecord));
                return true;
            // Goes to the folder holding the record, or the record itself when it is a folder. The
            // old and new keys are compared ignoring case, and on a change the scroll target is
            // reset. currentDir, lastOpened and selectedPath are updated, the tab invalidated, and
            // the record opened in the file tab.
            case 19: {
                String folder = AppUtils.trimTrailingSlash(fileRecord.getFirstSegment());
                if (fileRecord.isFile()) {
                    folder = AppUtils.trimTrailingSlash(AppUtils.getParentPath(fileRecord.getFirstSegment()));
                }
                String newPageFile = fileRecord.toString();
                FileRecord origEntry = new FileRecord();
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
            // Opens the font size picker; the history tab reloads when it closes.
            case 13:
                MyApp.controller.showFontSizePicker(this.getActivityContext(), null, () -> this.refreshHistoryTab());
                return true;
            // This case and the next two call different controller save methods on selectedPath,
            // then all reload the bookmark tab in the same way.
            case 14: {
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
            // Asks before clearing bookmarks.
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
            // Makes the selected path the default path, resets settings and refreshes the main
            // toolbar.
            case 5:
                if (FileRecord.parse(MyApp.controller.selectedPath) == null) {
                    return false;
                }
                MyApp.controller.setDefaultPath(this.getActivityContext(), MyApp.controller.selectedPath);
                MyApp.controller.resetSettings(this.getActivityContext());
                MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.home_reset_text);
                MyApp.controller.postNowAt(MessageCode.WM_MAIN_TOOLBAR_UPDATE.getCode(), new String[0]);
                return true;
            // Opens a spinner dialog for this record, handled by RenameDialogListener.
            case 6:
                new SpinnerDialog2(this.getActivityContext(), "", fileRecord, new RenameDialogListener(this, fileRecord)).show();
                return true;
            // The dialog's flag is true only for MENU_ID_FAVOR_ADD_FOLDER.
            case 7:
            case 8:
                new SpinnerDialog(this.getActivityContext(), (menu == MenuId.MENU_ID_FAVOR_ADD_FOLDER), new FileDialogListener(this, fileRecord)).show();
                return true;
            // Removes the selected favourite, then reloads the favourites tab.
            case 9: {
                FileRecord file = FileRecord.parse(MyApp.controller.selectedPath);
                if (file == null) {
                    return false;
                }
                MyApp.controller.removeFavorite(this.getActivityContext(), MyApp.controller.selectedPath, file.isFile(), true);
                MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.favor_changed_message);
                MenuTab ftab = MenuTab.MENU_TAB_FAVOR;
                this.refreshTab(ftab.getCode(), RefreshMode.RELOAD);
                this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(this.getActivityContext(), this.getListAdapter()));
                if (this.getCurrentTab() == ftab) {
                    this.canSwipe();
                }
                return true;
            }
            // Asks before clearing favourites.
            case 10: {
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this.getActivityContext())
                        .setMessage(R.string.favor_clear_question_message)
                        .setPositiveButton(R.string.alert_ok, (dlg, which) -> this.onFavorClearConfirm(dlg, which))
                        .setNegativeButton(R.string.alert_cancel, (dlg, which) -> dismissDialogAction(dlg, which));
                ThemeUtils.showDialog(this.getActivityContext(), builder);
                return true;
            }
            // Shows the removal confirmation for the selected path unless deleting is hidden.
            case 20: {
                if (MyApp.controller.isDeleteHidden()) {
                    return false;
                }
                List list = new ArrayList<>();
                list.add(FileRecord.parse(MyApp.controller.selectedPath));
                this.showConfirmDialog(list);
                return true;
            }
            // Copy and move both use the pending list holding just the selected path.
            case 22:
                this.pendingPaths.clear();
                this.pendingPaths.add(FileRecord.parse(MyApp.controller.selectedPath));
                this.showCopyOrMoveDialog(CopyMode.COPY);
                return true;
            case 23:
                this.pendingPaths.clear();
                this.pendingPaths.add(FileRecord.parse(MyApp.controller.selectedPath));
                this.showCopyOrMoveDialog(CopyMode.MOVE);
                return true;
            // Opens the create-folder dialog in the selected path.
            case 24:
                this.createFolderDialog(MyApp.controller.selectedPath);
                return true;
            // Opens externally only paths under the local thumbnail cache folder, and for a file
            // its parent rather than the file itself.
            case 38: {
                FileRecord selected = FileRecord.parse(MyApp.controller.selectedPath);
                if (selected == null) {
                    return false;
                }
                String shortcutKey = selected.getFirstSegment();
                String cacheValue = ThumbCache.getDirFor(this.getActivityContext(), Protocol.NONE);
                if (!shortcutKey.startsWith(cacheValue)) {
                    return false;
                }
                if (selected.isFile()) {
                    shortcutKey = AppUtils.getParentPath(shortcutKey);
                }
                MyApp.controller.openExternal(this.getActivityContext(), shortcutKey, "");
                return true;
            }
            // Creates a shortcut for the selected path.
            case 36:
                MyApp.controller.createShortcut(this.getActivityContext(), MyApp.controller.selectedPath);
                return true;
            // Sync upload needs pro access. On the file tab, a stored entry for the record
            // replaces it when one is found.
            case 26: {
                if (!FeatureGate.ensureProAccess(this.getActivityContext())) {
                    return false;
                }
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
            // Unpacks the archive into a folder the user chooses.
            case 28:
                this.showNewFolderDialog(fileRecord.getFirstSegment());
                return true;
            // Compresses the folder into a ZIP beside it.
            case 59:
                this.compressFolder(fileRecord.getFirstSegment());
                return true;
            default:
                return true;
        }
    }

    private void copyAllList(View view) {
        // Confirms removal of every file in the list.
        this.showConfirmDialog(this.getListAdapter().getAllFiles());
    }

    /**
     * Same pattern as resetFilter, for folders only.
     */
    private void switchToFavoriteFolder(View view, View view2, View view3, View view4) {
        try {
            if (this.favoriteFilter != FavoriteFilter.favFolder) {
                this.favoriteFilter = FavoriteFilter.favFolder;
                this.updateFavSortIcons(view, view2, view3);
                this.notifyTabUpdate(RefreshMode.RELOAD);
                this.openRootPath(false);
            }
        } catch (Exception ignored) {
        }
    }
    public final int[] favorActionAltIds = {2131297595, 2131297597, 2131297593, 2131297591};
    public final int[] favorActionViewIds = {2131297573, 2131297575, 2131297572, 2131297571};

    /**
     * Re-enters the selection bar: bindButtons hides and rewires it, it is shown again, and the
     * adapter is released.
     */
    private void refreshAfterChange() {
        try {
            bindButtons();
            AppUtils.showView(getTopGroup());
            if (getListAdapter() != null) {
                getListAdapter().release();
            }
        } catch (Exception e) {
        }
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Sorting step of a folder load, run on backgroundQueue. Only the file tab sorts, and a folder
     * in edit mode is left as it is with true returned. Otherwise the name-group cache is reset
     * and the list sorted in place: by the stored file-sort settings in LIST mode, else by
     * sortListByMode with name sorting off, since sortMode is SORT here. Every other case returns
     * false.
     */
    protected boolean sortFileList(AppCompatActivity activity, String path, List list) {
        try {
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                if (isInEditFolder(path))
                    return true;
                this.selectionState.reset();
                SortMode sortMode = SortMode.SORT;
                if (getDefaultFilter() == ViewMode.LIST) {
                    FileSorter fileSorter = new FileSorter(true);
                    ListBinder.sortEntries(list, fileSorter.getSortMode(), !MyApp.appState.isFileSortFirst(), MyApp.appState.getFileSortType(), true, MyApp.appState.isFileSortReverse());
                } else
                    ListBinder.sortListByMode(list, (sortMode == SortMode.SORT_NAME));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * First stage of a folder load, on the thread that delivered the list, and only the file tab
     * continues. Entries are parsed, filtered by the default filter (LIST drops files, VIEW drops
     * folders, removing from the end so indexes stay valid) and put in default order. When the
     * path's open mode is not FOLDER, the items are preloaded and returned for the background
     * stage. Otherwise null is returned and the entries go to a chooser dialog, or, if it has
     * none, the matching or first entry opens.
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
                getListAdapter().setPrimaryPath(getActivityContext(), path);
            } catch (Exception e) {
            }
            // A null list stops here, after the primary path has been set.
            if (list == null)
                return null;
            items = FileBrowser.parseEntries(list);
            ViewMode defaultFilter = getDefaultFilter();
            if (defaultFilter == ViewMode.LIST) {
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
                    if (loaded.isDirectory()) {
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
            alias = loadedPath.getFirstSegment();
            if (loadedPath.isFile())
                alias = AppUtils.getParentPath(alias);
            MyApp.appState.primaryPath = alias;
            updateBreadcrumbs(AppUtils.normalizePath(alias));
            FileBrowserDialog2 fb = new FileBrowserDialog2(activity, 2131821585, items, path, new FileBrowserDialog2.SelectListener() {
                @Override
                public boolean onItemChosen(FileBrowserDialog2 d, String path) {
                    boolean ret = false;
                    try {
                        // The chosen path is stored as the last path, then opened like any file.
                        MyApp.appState.setLastPath(path);
                        MyApp.appState.setLastPath(path);
                        SyncManager.skipPrompt = false;
                        FileBrowser.getCache().openEntry(getActivityContext(), getHandler(), createFileOpenListener(), path, ContentType.AUTO, false);
                        ret = true;
                    } catch (Exception e) {
                    }
                    return ret;
                }
            });
            // When the chooser has items it is shown and null returned; otherwise the code below
            // opens the entry matching path, or the first item.
            if (fb.hasItems()) {
                fb.show();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            MyApp.appState.setLastPath(alias);
            MyApp.appState.setLastPath(alias);
            entry = MyApp.appState.findEntry(activity, FileRecord.parse(path));
            if (entry == null && !items.isEmpty())
                entry = (FileRecord) items.get(0);
            if (entry != null) {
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
     * Final stage, on the UI thread. The list is filled (except on the bookmark tab) through
     * reloadFileList when sortFolders is set, else as given; decrementUpdate runs in finally
     * either way. Then the breadcrumbs, the title summary and the last path per storage kind are
     * updated: internal paths go to defaultSdPath, external SD to lastPath, USB to tempPath, and
     * aliases to primaryPath. Always returns false.
     */
    protected boolean sortAndOpenFolder(AppCompatActivity activity, String path, List list, boolean sortFolders) {
        try {
            try {
                MyApp.appState.getEntryStore().flushEntries(MyApp.appState.cacheKey);
                SortMode sortMode = SortMode.SORT;
                getListAdapter().deselectAll();
                if (getCurrentTab() != MenuTab.MENU_TAB_BOOKMARK) {
                    if (sortFolders) {
                        ListBinder.reloadFileList(activity, getListAdapter(), list, sortMode);
                    } else {
                        getListAdapter().setFiles(list, false, false);
                    }
                }
            } finally {
                getListAdapter().decrementUpdate();
            }
            getListAdapter().setSecondaryPath(activity, path);
            MenuTab currentTab = getCurrentTab();
            MenuTab menuTab = MenuTab.MENU_TAB_FILE;
            boolean isAlias = false;
            // A pending query on the file tab selects its rows once and is then cleared.
            if (currentTab == menuTab && !MyApp.appState.pendingQuery.isEmpty()) {
                getListAdapter().pendingFlag = true;
                getListAdapter().setPendingItems(false, ListBinder.buildPathList(activity, getListAdapter()));
                MyApp.appState.pendingQuery = "";
            }
            getListAdapter().setLoading(true);
            MyApp.appState.primaryPath = path;
            String pathString = AppUtils.normalizePath(path);
            updateBreadcrumbs(pathString);
            updateFileList(getActivityContext(), list);
            boolean isRelative = StorageHelper.isRelativeAlias(activity, pathString);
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
            if (getCurrentTab() == menuTab && isAlias && MyApp.appState.getNetworkDownAction() == FileAction.FOLDER_OPEN && list != null && !list.isEmpty()) {
                // The first file in list order is opened in a tab; a folder that holds only
                // sub-folders opens nothing.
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
     * Always returns false. List state and the folder are reset before the finishing check, so a finishing
     * activity still leaves them cleared.
     */
    public boolean openPath(String path, boolean force) {
        clearListState();
        changeFolder(path);
        try {
            getListAdapter().stopScroll();
        } catch (Exception e) {
        }
        if (isActivityFinishing()) {
            return false;
        }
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
            // On the file tab, edit mode survives only while path stays in the edit folder; other
            // tabs always leave edit mode.
            if (!(getEditFolder().isEmpty() || isInEditFolder(path))) {
                this.editMode = false;
                setEditFolder("");
            }
        } else {
            this.editMode = false;
            setEditFolder("");
        }
        FileRecord targetRecord = FileRecord.parse(path);
        if (targetRecord != null) {
            String targetFirst = StorageHelper.trimPath(getActivityContext(), targetRecord.getFirstSegment());
            String currentFirst = getListAdapter().getPrimaryPath();
            // A reload is marked only when the list shows another folder or none, so reopening the
            // same folder keeps its current state.
            if (currentFirst.isEmpty() || !currentFirst.equals(targetFirst)) {
                notifyTabUpdate(RefreshMode.RELOAD);
            }
        }
        return false;
    }

    /** Hook for a tab whose list switches between album (LIST) and plain (NONE) mode; the file tab uses it. */
    public void onLayoutChanged(ViewMode newMode) {
    }

    public boolean reloadCurrent() {
        notifyTabUpdate(RefreshMode.RELOAD);
        // notifyTabUpdate marks RELOAD, and then canShowTabs runs openTabPath(true, true).
        return canShowTabs(true);
    }

    public RecyclerController getBreadcrumbBar() {
        return this.breadcrumbBar;
    }

    public void refreshList(View view) {
        // Resets the selection bar's expanded state; the view argument is not read.
        applyVisibility(true);
    }

    public boolean openRootPath(boolean force) {
        // Opens with an empty path, which changeFolder replaces with the app's current path.
        openPath("", force);
        return false;
    }

    protected void applySort(List list, SortMode sortMode, boolean reload) {
        // dirty is written only when reloadFileList reports a change.
        if (ListBinder.reloadFileList(getActivityContext(), getListAdapter(), list, sortMode)) {
            getListAdapter().dirty = reload;
        }
    }

    public TextView getTitleView() {
        // Finds the emptyText view in the tab content on first use and caches it; gives null while
        // the tab content is not there.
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
            getListAdapter().updateGridLayout(activity);
        } catch (Exception e) {
        }
    }

    public RefreshMode getTabMode() {
        return TabRefreshHelper.getReloadState(getCurrentTab());
    }

    /**
     * Adds every item selected at the moment the dialog is built as a
     * favourite under the chosen label. Then it reloads the Favourites tab and sends the
     * rename-done message only while that tab is showing.
     */
    public void showAddFavoritesDialog(View v) {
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
                    // Each record goes through addFavorite with the chosen label, and addFavorite
                    // skips paths that are already favourites.
                    for (Object item : selected) {
                        FileRecord entry2 = (FileRecord) item;
                        addFavorite(entry2.toString(), selectedText, entry2.isFile());
                    }
                    MessageDispatcher.showSystemResource(getActivityContext(), R.string.add_favorits);
                    refreshList(null);
                    int index = MenuTab.MENU_TAB_FAVOR.getIndex();
                    refreshTab(index, RefreshMode.RELOAD);
                    getListAdapter().setPendingItems(true, ListBinder.buildPathList(getActivityContext(), getListAdapter()));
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
            // Yes runs deleteSelected on the list captured here.
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).setMessage(R.string.selected_file_delete).setPositiveButton(R.string.yes, (dialog, which) -> deleteSelected(list, dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> closeDialog(dialog, which));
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
            // Only non-folder entries are shared, by resolved path; if none remain, nothing
            // happens.
            for (Object itemObj : list) {
                FileRecord item = (FileRecord) itemObj;
                if (!item.isDirectory()) {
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
     * Collects the stored sort and filter settings plus the list's current search text and label,
     * and applies them again. With normalizeSearch on the file tab, the filter string is rebuilt
     * from settings instead of taken from the list label. Outside the file tab edit mode is
     * switched off first, so z is false there.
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
            String areaFilter = getListAdapter().getSearchText();
            String defaultFilterText = getListAdapter().getFilterLabel();
            String searchQuery = (normalizeSearch && tab == MenuTab.MENU_TAB_FILE) ? MyApp.appState.buildFilterString(getActivityContext()) : defaultFilterText;
            return applyDisplayOptions(z, itemType, sortOrder, sortReverse, sortFirst, showHidden, excludeFiles, eliminateOverlap, areaFilter, searchQuery);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the stored path is empty, setEditFolder is asked to fill it from primaryPath
     * before it is returned. Any failure there is ignored, and the possibly empty value is
     * returned.
     */
    public String getEditFolder() {
        try {
            if (this.editFolder.isEmpty()) {
                setEditFolder(MyApp.appState.primaryPath);
            }
        } catch (Exception e) {
        }
        return this.editFolder;
    }

    public void showPermissionsDialog(View v) {
        try {
            List selected = getListAdapter().getSelectedItems();
            if (selected == null || selected.isEmpty())
                return;
            String path = ((FileRecord) selected.get(0)).toString();
            // Stores a viewer setting (layout and page direction) for every selected file; folders
            // are skipped.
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

    public void showPurgeHistoryDialog(View v) {
        try {
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).setMessage(R.string.location_create).setPositiveButton(R.string.yes, (dialog, which) -> purgeSelectedHistory(list, dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> dismissDialog2(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    public boolean applyFullOptions(boolean editMode, MenuTab tab, ItemType folderSort, SortOrder fileSortType, boolean reverseOrder, boolean directoriesFirst, boolean showHidden, boolean excludeFiles, boolean eliminateOverlap, String areaFilter, String filter) {
        // Null filters become empty strings. On the file tab the old sort settings are compared
        // with the new ones before the setters run. With SYSTEM name sorting, any difference
        // clears the file cache, and a change to hidden files clears the whole cache. Leaving the
        // edit folder resets the name-group cache. Other tabs drop edit mode. Finally the filters
        // go to the list, the list refreshes when filtering, and the tab is marked RELOAD.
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
                if (!isInEditFolder(path)) {
                    this.selectionState.reset();
                }
                setEditFolder(path);
                if (MyApp.appState.getSortOrder() == NameSource.SYSTEM) {
                    boolean changed = (MyApp.appState.getFileSortType() != fileSortType || MyApp.appState.isFileSortReverse() != reverseOrder || MyApp.appState.isFileSortFirst() != directoriesFirst || MyApp.appState.isShowHiddenFiles() != showHidden);
                    if (changed) {
                        MyApp.appState.clearFileCache();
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
                setEditFolder("");
            }
            MyApp.appState.setFileFilterExclude(excludeFiles);
            MyApp.appState.setFilterFolder(eliminateOverlap);
            MyApp.appState.applyPreferences(getActivityContext());
            getListAdapter().setSearchFilter(excludeFiles);
            getListAdapter().setFiltering(eliminateOverlap);
            getListAdapter().setSearchText(areaFilter);
            if (isFileTab) {
                getListAdapter().setSearchKey(filter);
            }
            if (getListAdapter().isFiltering() || getListAdapter().getSearchFilter()) {
                getListAdapter().refresh(true);
            }
            notifyTabUpdate(RefreshMode.RELOAD);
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
            // Needs pro access and sync, then asks before queueing the selection through
            // addBookmarks.
            if (!FeatureGate.ensureProAccess(getActivityContext()))
                return;
            if (!MyApp.appState.isSyncUse())
                return;
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).setMessage(R.string.bookmark_create).setPositiveButton(R.string.yes, (dialog, which) -> addBookmarks(list, dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> dismissPrompt(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    public void updateHeaderVisibility() {
        try {
            // fast_scroll_ll is shown while the shared flag is on and gone otherwise.
            AppUtils.toggleGone(rootView.findViewById(R.id.fast_scroll_ll), fastScrollEnabled);
        } catch (Exception e) {
        }
    }

    public void onViewModeChanged(ViewMode viewMode) {
    }

    protected void openInFileTab(String message) {
        TabRefreshHelper.openPathInFileTab(getActivityContext(), message);
    }

    public void showFileOptionsDialog(View v) {
        try {
            List list = getListAdapter().getSelectedItems();
            if (list == null || list.isEmpty())
                return;
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivityContext()).setMessage(R.string.location_delete).setPositiveButton(R.string.yes, (dialog, which) -> removeSelectedFiles(list, dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> dismissConfirm(dialog, which));
            ThemeUtils.showDialog(getActivityContext(), builder);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the given path in the breadcrumb bar; on the Files tab each path
     * segment becomes one breadcrumb entry.
     */
    public void updateBreadcrumbs(String message) {
        // While the activity finishes this returns before breadcrumbPath is cleared, so the previous
        // breadcrumb path stays in place.
        if (isActivityFinishing()) {
            return;
        }
        try {
            this.breadcrumbPath = "";
            if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                String trimmedMkdir = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), message));
                FileRecord entry = FileRecord.parse(trimmedMkdir);
                String tempDirs = StorageHelper.getAppFilesDir(getActivityContext()).toLowerCase();
                String thumbDir = ThumbCache.getCacheRoot(getActivityContext()).toLowerCase();
                // Paths inside the app's files folder or the thumbnail cache are shown as the #SD
                // volume root instead.
                if (message.toLowerCase().startsWith(tempDirs) || message.toLowerCase().startsWith(thumbDir)) {
                    String homeDir = StorageHelper.getVolumeRootPath(getActivityContext(), "#SD");
                    trimmedMkdir = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), homeDir));
                }
                this.breadcrumbPath = trimmedMkdir;
                String aliased = StorageHelper.toAliasForPath(getActivityContext(), AppUtils.withTrailingSlash(trimmedMkdir));
                aliased = AppUtils.trimTrailingSlash(aliased);
                // Each non-empty segment adds one cumulative entry: "/storage/x" splits into "",
                // "storage" and "x", giving "/storage" and "/storage/x". The last entry is marked
                // as a file when the message names a file.
                String[] segments = aliased.split("/");
                List stateStrings = new ArrayList();
                FileRecord tempEntry = new FileRecord();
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
                    tempEntry.setSegment(0, displayPath);
                    tempEntry.setDirectory(true);

                    if (entry != null && i == segments.length - 1 && entry.isFile()) {
                        tempEntry.setDirectory(false);
                    }
                    stateStrings.add(tempEntry.toString());
                }
                // An empty path shows a single "/".
                if (stateStrings.isEmpty()) {
                    stateStrings.add("/");
                }
                getListAdapter().statusPath = stateStrings.toString();
                // In selection mode the bar shows one "#"-prefixed label instead of the path,
                // while statusPath keeps the path list.
                if (getListAdapter().isInitialized()) {
                    String selectTip = "#" + AppUtils.getStringRes(getActivityContext(), R.string.select_mode);
                    stateStrings.clear();
                    stateStrings.add(selectTip);
                }
                getBreadcrumbBar().setItems(stateStrings);
            } else {
                // Other tabs store the trimmed text as the status path and the last query, and the
                // find tab also shows it in the title.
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

    /**
     * On the four list tabs this is the long-press and checkbox action. In selection mode it
     * expands the bar; otherwise it enters selection mode through refreshAfterChange. Other tabs
     * only reset the bar.
     */
    public void handleMenuClick(View paramView) {
        try {
            MenuTab tab = getCurrentTab();
            if (tab == MenuTab.MENU_TAB_FILE || tab == MenuTab.MENU_TAB_HISTORY || tab == MenuTab.MENU_TAB_FAVOR || tab == MenuTab.MENU_TAB_BOOKMARK) {
                if (hasLoadedPage()) {
                    applyVisibility(true);
                } else {
                    refreshAfterChange();
                }
                return;
            }
            refreshList(paramView);
        } catch (Exception e) {}
    }

    /**
     * Runs updateScrollState first. Once the container exists, the header is shown only while the
     * path bar setting is on.
     */
    public void showFooter() {
        updateScrollState();
        if (getContainerView() == null) return;
        anchorView = getHeaderView();
        if (anchorView != null) {
            AppUtils.toggleGone(anchorView, MyApp.app.isPathBarVisible());
        }
    }

    public void clearListState() {
        try {
            // Drops the list's path cache and stops any scroll in progress.
            getListAdapter().clearPathCache();
            getListAdapter().stopScroll();
        } catch (Exception e) {}
    }

    /**
     * Colours and clears the title, then posts the summary to mainHandler. hasExtra is off for an
     * empty list, so the summary then uses first segments and includes the size.
     */
    public void updateFileList(Context context, List paramList) {
        try {
            if (titleView == null) return;
            
            // 设置文本颜色
            try {
                String colorStr = ThemeUtils.Drawables.accentColor;
                int color = Color.parseColor(colorStr);
                AppUtils.setTextColorCompat(getInfoTextView(), color);
                AppUtils.setTextColorCompat(titleView, color);
            } catch (Exception e) {}
            
            // 清空文本
            AppUtils.setText(titleView, "");
            
            if (paramList == null) return;
            
            // 检查是否有额外情况
            boolean hasExtra = getListAdapter().isHasExtra();
            if (paramList.isEmpty()) hasExtra = false;
            
            boolean finalHasExtra = hasExtra;
            mainHandler.post(() -> showFileSummary(paramList, finalHasExtra, context));
        } catch (Exception e) {
            AppUtils.setText(titleView, "");
        }
    }

    public boolean hasBackStack() {
        return false;
    }

    public void onToggleHeader(View paramView) {
        try {
            toggleHeaderVisibility();
        } catch (Exception e) {}
    }

    /**
     * Handles this page's messages; unknown codes and exceptions give false. The "file" string in
     * the message data is the usual argument.
     */
    public boolean handleMessage(Message message) {
        try {
            int msgCode = message.what;
            MessageCode messageCode = MessageCode.fromCode(msgCode);
            AppCompatActivity paramActivity = getActivityContext();
            String paramString1 = "";
            
            // 尝试获取参数1和参数2
            try {
                if (message.getData() != null) {
                    paramString1 = message.getData().getString("file");
                    message.getData().getStringArrayList("list");
                }
            } catch (Exception e) {}
            
            boolean bool2 = false;
            
            switch (messageCode) {
                case MSG_FILE_PROCESS_START:
                    // runFileTask posts these three messages around an extraction.
                    MyApp.app.showProcessDialog(getActivityContext());
                    return true;
                    
                case MSG_FILE_PROCESS:
                    MyApp.app.updateProcessDialog(getActivityContext(), currentFolder);
                    return true;
                    
                case MSG_FILE_PROCESS_CLOSE:
                    MyApp.app.closeProcessDialog(getActivityContext());
                    return true;
                    
                case MSG_FILE_LIST_ERROR:
                    // List error: the message is shown and the wait dialog closed, and on the file
                    // tab a fallback folder is opened.
                    ToastHelper.dismiss();
                    MyApp.app.showErrorMessage(paramActivity, messageCode);
                    MyApp.app.closeWaitDialog(paramActivity);
                    refreshList(getRootView());
                    
                    if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                        // 依次尝试当前路径、默认 SD 路径、主路径和默认路径，最后退回到 #SD; the path that
                        // failed and what is no folder are passed over
                        String failedPath = AppUtils.getBundleString(message.getData(), "file_list_path");
                        String defaultPath = getFallbackFolder(paramActivity, MyApp.app.currentPath, failedPath);
                        if (defaultPath.isEmpty()) {
                            defaultPath = getFallbackFolder(paramActivity, StorageHelper.defaultSdPath, failedPath);
                            if (defaultPath.isEmpty()) {
                                defaultPath = getFallbackFolder(paramActivity, MyApp.app.getStartupPath(paramActivity), failedPath);
                                if (defaultPath.isEmpty()) {
                                    defaultPath = getFallbackFolder(paramActivity, MyApp.app.getDefaultPath(), failedPath);
                                    if (defaultPath.isEmpty()) {
                                        defaultPath = getFallbackFolder(paramActivity, StorageHelper.getVolumeRootPath(paramActivity, "#SD"), failedPath);
                                    }
                                }
                            }
                        }
                        
                        // With no folder left (the "#SD" volume root failed too) the list stays as it is.
                        if (!defaultPath.isEmpty()) {
                            openPath(defaultPath, false);
                        }
                    }
                    return true;
                    
                case MSG_FILE_LIST_REQ:
                    // A list request opens the given path in this page.
                    openPath(paramString1, false);
                    return true;
                    
                case MSG_FILE_LIST_ADD:
                    // The list path falls back to the cache's last list data. onOpen passes false,
                    // so the final stage sets the files as given instead of reloading them with
                    // sorting.
                    String cacheFileListPath = AppUtils.getBundleString(message.getData(), "file_list_path");
                    if (cacheFileListPath == null || cacheFileListPath.isEmpty()) {
                        cacheFileListPath = AppUtils.getBundleString(FileBrowser.getCache().getLastListData(), "file_list_path");
                    }
                    List cacheFileList = AppUtils.getBundleStringList(message.getData(), "file_list");
                    return getOperationListener().onOpen(paramActivity, cacheFileListPath, cacheFileList);
                    
                case MSG_GOTO_FOLDER:
                    goToFolder(paramString1);
                    return true;
                    
                case MSG_FILE_PATH_UPDATE:
                    if (!MyApp.app.currentPath.isEmpty()) {
                        updateBreadcrumbs(MyApp.app.currentPath);
                    }
                    return true;
                    
                case MSG_SCAN_ALBUM_OK:
                case MSG_FILE_LIST_OK:
                    // Album scans and plain listings share this path, and onLayoutChanged switches
                    // the tab's mode first. An album result with a non-alias path is kept in
                    // pendingItems and opened with an empty path; an alias path, or a plain
                    // listing, is opened by its list path.
                    bool2 = (messageCode == MessageCode.MSG_SCAN_ALBUM_OK);
                    if (bool2) {
                        MyApp.app.albumScanPath = "";
                    }
                    onLayoutChanged(bool2 ? ViewMode.LIST : ViewMode.NONE);
                    
                    String fileListPath = AppUtils.getBundleString(message.getData(), "file_list_path");
                    if (fileListPath == null || fileListPath.isEmpty()) {
                        fileListPath = AppUtils.getBundleString(FileBrowser.getCache().getLastListData(), "file_list_path");
                    }
                    
                    List fileList = AppUtils.getBundleStringList(message.getData(), "file_list");
                    String resolvedPath = "";
                    
                    if (bool2) {
                        if (!StorageHelper.isRelativeAlias(paramActivity, fileListPath)) {
                            pendingItems.clear();
                            List fileRecords = FileBrowser.parseEntries(fileList);
                            pendingItems.addAll(fileRecords);
                        } else {
                            resolvedPath = fileListPath;
                            MyApp.app.albumScanPath = "";
                        }
                    } else {
                        resolvedPath = fileListPath;
                    }
                    
                    return getOperationListener().onOpenSync(paramActivity, resolvedPath, fileList);
                    
                case WM_FILELIST_REFRESH_UPDATE:
                case WM_FILELIST_REFRESH:
                    if (getListAdapter() == null) return false;
                    
                    try {
                        // The selection is rebuilt from the "file" path unless a scroll is
                        // pending. The first row's path and the row count are stored as the last
                        // path and scroll.
                        if (!getListAdapter().isPendingScroll()) {
                            List selectedList = ListBinder.buildPathListWith(getActivityContext(), getListAdapter(), paramString1);
                            getListAdapter().setSelectedFiles(selectedList);
                        }
                        
                        getListAdapter().refresh();
                        
                        MyApp.app.setLastPath("");
                        MyApp.app.setLastScroll(0);
                        
                        if (getListAdapter().getCount() > 0) {
                            MyApp.app.setLastPath(getListAdapter().getPathAt(0));
                            MyApp.app.setLastScroll(getListAdapter().getCount());
                        }
                        
                        if (messageCode == MessageCode.WM_FILELIST_REFRESH_UPDATE) {
                            List pathList = ListBinder.buildPathList(getActivityContext(), getListAdapter());
                            getListAdapter().setPendingItems(false, pathList);
                        }
                        
                        getListAdapter().requestScrollPosition(true);
                        return true;
                    } catch (Exception e) {
                        if (getListAdapter() != null) {
                            getListAdapter().requestRefresh();
                        }
                        return false;
                    } catch (Throwable e) {
                        if (getListAdapter() != null) {
                            getListAdapter().requestRefresh();
                        }
                        throw e;
                    }
                    
                // Create, delete and rename successes all reload the current folder.
                case MSG_FILE_NEW_FOLDER_OK:
                    reloadCurrent();
                    return true;
                    
                case MSG_FILE_DELETE_OK:
                    reloadCurrent();
                    return true;
                    
                case MSG_FILE_RENAME_OK:
                    reloadCurrent();
                    return true;
                    
                // the list options closed (showOptionsDialog): every page takes its tab's list or grid layout
                case WM_FILELIST_OPTION_OK:
                    if (getViewMode() != MyApp.app.getRecyclerViewForTab(getCurrentTab()))
                        setViewMode(MyApp.app.getRecyclerViewForTab(getCurrentTab()), true);
                    return false;

                // a pinch on the list (onZoomIn / onZoomOut) stored the tab's icon size: its rows take it
                case WM_FILELIST_GRID_CHANGE:
                    setIconSize(MyApp.app.loadTabState(getCurrentTab()), true);
                    return true;

                // TabRefreshHelper.openItemInFileTab: the page of the posted tab index shows and opens the folder it was given
                case WM_TAB_SELECT_FOLDER:
                    // The "file" string has to be this page's index as text; a non-number throws,
                    // and handleMessage returns false through its catch.
                    if (getTabIndex() != Integer.parseInt(paramString1)) return false;
                    pager.setCurrentItem(getTabIndex(), false);
                    canSwipe();
                    return true;

                // a folder tapped in another tab (openItem) or in the find screen (FindPanel): the file tab shows and opens currentPath
                case WM_TAB_FILE:
                    if (getCurrentTab() != MenuTab.MENU_TAB_FILE) return false;
                    pager.setCurrentItem(getTabIndex(), false);
                    openPath(MyApp.app.currentPath, false);
                    return true;

                case MSG_FILE_RENAME_ERROR:
                    MyApp.app.showErrorMessage(paramActivity, messageCode);
                    MyApp.app.closeWaitDialog(paramActivity);
                    return true;
                    
                default:
                    return false;
            }
        } catch (Exception e) {}
        return false;
    }

    protected void updateFavoriteTabs(View paramView1, View paramView2, View paramView3) {
        // Highlights the all, reading and read-done buttons from favoriteFilter.
        AppUtils.setSelectedState(paramView1, favoriteFilter == FavoriteFilter.favAll);
        AppUtils.setSelectedState(paramView2, favoriteFilter == FavoriteFilter.favReadNow);
        AppUtils.setSelectedState(paramView3, favoriteFilter == FavoriteFilter.favReadDone);
    }

    /**
     * Groups files by the name group that FileGroupResolver finds and builds sortable keys, all
     * names lower-cased: for files prefix0 + group + "_$_" + name, for folders prefix1 + name.
     * With files first, folders get "9" and files "2"; otherwise folders get "0" and files "9".
     */
    protected void normalizeFileList(AppCompatActivity context, List paramList) {
        try {
            // 确定前缀：prefix1 用于目录，prefix0 用于文件
            boolean filesFirst = MyApp.app.isFilesFirst();
            String prefix1 = filesFirst ? "9" : "0";
            String prefix0 = filesFirst ? "2" : "9";
            
            // 创建映射表
            AttributeMap tempMap = new AttributeMap();
            AttributeMap countMap = new AttributeMap();
            int totalCount = paramList.size();
            String processingTag = AppUtils.getStringRes(context, 2131821815);
            int i = 0;
            int maxTypeLen = 0;
            
            // 第一遍：构建临时映射
            Iterator localObject = paramList.iterator();
            while (localObject.hasNext()) {
                FileRecord item = (FileRecord) localObject.next();
                i++;
                String displayName = item.getFileName().toLowerCase();
                String key;
                
                if (item.isFile()) {
                    // 获取文件类型
                    String fileType = selectionState.get(displayName);
                    if (fileType.isEmpty()) {
                        fileType = FileGroupResolver.resolveGroup(context, item.getFileName());
                        selectionState.put(displayName, fileType);
                    }
                    
                    // 验证文件类型有效性
                    if (!fileType.isEmpty() && !fileType.equals("-")) {
                        String progressTag = processingTag + "\n" + i + " / " + totalCount + " ⇒ " + AppUtils.getFileName(item.getFileName());
                        MyApp.app.setProgressText(context, progressTag);
                        
                        // 更新类型计数
                        String typeCountKey = prefix0 + fileType + "_$_";
                        int count = countMap.getInt(typeCountKey);
                        countMap.putInt(typeCountKey, count + 1);
                        // maxTypeLen keeps the length of the most recently counted group key, so
                        // the check below tests that key. With files not first, group "Alpha"
                        // gives "9Alpha_$_", length 9, and the keys stay as built. Group
                        // "Collection" gives length 14, and regrouping runs.
                        maxTypeLen = typeCountKey.length();
                    }
                    
                    key = prefix0 + fileType + "_$_" + displayName;
                } else {
                    // 目录使用不同前缀
                    key = prefix1 + displayName;
                }
                
                tempMap.put(key, item.toString());
            }
            
            // 清空原列表
            paramList.clear();
            
            AttributeMap localObject2 = new AttributeMap();
            // Regrouping drops groups with fewer than two files. Files in a surviving group get
            // "1" as the first key character ("9Alpha_$_vol1.zip" becomes "1Alpha_$_vol1.zip"),
            // and other files move to the no-group key prefix0 + "-_$_" + name. Folder keys are
            // kept.
            if (maxTypeLen > 10) {
                // 过滤文件类型计数
                int valueCount = countMap.size();
                for (int level = valueCount - 1; level >= 0; level--) {
                    String value = countMap.valueAt(level);
                    int n = 0;
                    if (!value.isEmpty()) {
                        try {
                            n = Integer.parseInt(value);
                        } catch (Exception localException) {}
                    }
                    if (n < 2) countMap.removeAt(level);
                }
                
                int n0 = 0;
                while(true) {
                    int valueCount3 = tempMap.size();
                    if (n0 >= valueCount3) break;
                    String value0 = tempMap.keyAt(n0);
                    FileRecord localFileRecord;
                    String value1 = tempMap.valueAt(n0);
                    if (!value0.startsWith(prefix1)) {
                        if (matchesAnyPrefix(countMap, value0)) {
                            value0 = "1" + value0.substring(1);
                        } else {
                            localFileRecord = FileRecord.parse(value1);
                            if (localFileRecord != null) {
                                value0 = prefix0 + "-_$_" + localFileRecord.getFileName().toLowerCase();
                            }
                        }
                    }
                    localObject2.put(value0, value1);
                    n0++;
                }
            } else {
                localObject2.putAll(tempMap);
            }
            
            tempMap.clear();
            int i1 = 0;
            boolean bool2 = localObject2.size() > 0;
            // The list is refilled from the map's values in the map's order.
            while (bool2 && i1 < localObject2.size()) {
                String localObject0 = localObject2.valueAt(i1);
                paramList.add(FileRecord.parse(localObject0));
                i1++;
                bool2 = localObject2.size() > 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Index of the pending album item with the same file name, compared trimmed, lower-cased and
     * with a trailing slash; -1 when there is none or the list is empty.
     */
    protected int indexOfFile(String paramString) {
        if (pendingItems.isEmpty()) return -1;
        
        FileRecord record = FileRecord.parse(paramString);
        String targetFileName = record != null ? record.getFileName() : paramString;
        targetFileName = AppUtils.withTrailingSlash(StorageHelper.trimPath(getActivityContext(), targetFileName)).toLowerCase();
        
        for (int i = 0; i < pendingItems.size(); i++) {
            FileRecord pendingItem = (FileRecord) pendingItems.get(i);
            String fileName = pendingItem.getFileName();
            fileName = AppUtils.withTrailingSlash(StorageHelper.trimPath(getActivityContext(), fileName)).toLowerCase();
            if (fileName.equals(targetFileName)) return i;
        }
        return -1;
    }

    /**
     * Stops scrolling and resets the preload scheduler. For non-alias paths it also stops the
     * scanner and cancels and clears the cache's worker and tasks. An empty path falls back to the
     * app's current path.
     */
    public void changeFolder(String paramString) {
        try {
            getListAdapter().stopScroll();
        } catch (Exception e) {}
        
        try {
            BookPreloader.resetScheduler(true);
            
            // 确定路径
            String path = (paramString != null && !paramString.isEmpty()) ? paramString : MyApp.app.currentPath;
            
            // 规范化路径
            String normalizedPath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), path));
            
            if (!StorageHelper.isRelativeAlias(getActivityContext(), normalizedPath)) {
                FileBrowser.getCache().getScanner().stop();
                FileBrowser.getCache().getWorker().cancel();
                FileBrowser.getCache().getWorker().clear();
                FileBrowser.getCache().cancelTasks();
            }
        } catch (Exception e) {}
    }

    /**
     * Binds this page to its inflated view and ignores calls for another position. rootView has to
     * be set first, since every lazy view getter starts from it. The theme name is cleared; the
     * rows, adapter, listeners and buttons are wired; the breadcrumb bar is built horizontally;
     * and restoreViewState, the toolbar and the path view finish the setup.
     */
    public void bindView(View paramView, int position, ViewPager2 pager, TabPagerAdapter paramFrontPagerView) {
        try {
            // 检查位置是否匹配
            if (getTabIndex() != position) {
                return;
            }
            
            appliedThemeName = "";
            rootView = paramView;
            tabIndex = position;
            this.pager = pager;
            this.adapter = paramFrontPagerView;
            
            updateTabVisibility();
            refreshSelectionViews();
            setupAdapter();
            bindClickListeners();
            bindButtons();
            
            // 设置RecyclerView
            RecyclerView recyclerView = paramView.findViewById(2131297708);
            TextListAdapter adapter = new TextListAdapter();
            breadcrumbBar = new RecyclerController(paramView.getContext(), recyclerView, adapter);
            breadcrumbBar.setOrientation(RecyclerView.HORIZONTAL);
            
            restoreViewState();
            bindToolbarButtons();
            setupPathView();
        } catch (Exception e) {}
    }

    /**
     * previousMode becomes LIST only for the file tab in album mode, and hasFilter then reports
     * album mode.
     */
    public void updateLoadState() {
        try {
            MenuTab tab = getCurrentTab();
            if (tab == MenuTab.MENU_TAB_FILE) {
                previousMode = MyApp.app.isAlbumMode() ? ViewMode.LIST : ViewMode.NONE;
            } else {
                previousMode = ViewMode.NONE;
            }
        } catch (Exception e) {}
    }

    /**
     * Settings dialog. Applying it broadcasts WM_FILELIST_OPTION_OK unless the activity is
     * finishing, and every page then takes its tab's layout.
     */
    public void showOptionsDialog(View paramView) {
        try {
            SettingsDialog3.SettingsCallback callback = new SettingsDialog3.SettingsCallback() {
                @Override
                public boolean canApply(SettingsDialog3 paramSettingsDialog3) {
                    try {
                        if (getActivityContext().isFinishing()) {
                            return true;
                        }
                    } catch (Exception e) {}
                    
                    showFooter();
                    int messageCode = MessageCode.WM_FILELIST_OPTION_OK.getCode();
                    String[] args = new String[0];
                    MyApp.app.sendMessage(messageCode, args);
                    return true;
                }
            };
            
            new SettingsDialog3(getActivityContext(), callback).show();
        } catch (Exception e) {}
    }

    /**
     * Wires the favourite read-state row, the favourite type row, the lock icon and the sort row.
     * Each click handler gets all three views of its row so it can re-highlight the whole row.
     */
    protected void bindClickListeners() {
        try {
            View tabContentView = getTabContentView();
            
            // 获取收藏夹标签视图
            View favAllTab = tabContentView.findViewById(2131296527);
            View favReadNowTab = tabContentView.findViewById(2131296529);
            View favReadDoneTab = tabContentView.findViewById(2131296528);
            
            // 更新标签状态
            updateFavoriteTabs(favAllTab, favReadNowTab, favReadDoneTab);
            
            // 设置点击监听器
            if (favAllTab != null) {
                favAllTab.setOnClickListener(v -> onFavAllClick(favAllTab, favReadNowTab, favReadDoneTab, v));
            }
            if (favReadNowTab != null) {
                favReadNowTab.setOnClickListener(v -> onFavReadNowClick(favAllTab, favReadNowTab, favReadDoneTab, v));
            }
            if (favReadDoneTab != null) {
                favReadDoneTab.setOnClickListener(v -> onFavReadDoneClick(favAllTab, favReadNowTab, favReadDoneTab, v));
            }
            
            View favSortAll = tabContentView.findViewById(2131296480);
            View favSortFolder = tabContentView.findViewById(2131296482);
            View favSortFile = tabContentView.findViewById(2131296481);
            
            updateFavSortIcons(favSortAll, favSortFolder, favSortFile);
            
            if (favSortAll != null) {
                favSortAll.setOnClickListener(v -> resetFilter(favSortAll, favSortFolder, favSortFile, v));
            }
            if (favSortFolder != null) {
                favSortFolder.setOnClickListener(v -> switchToFavoriteFolder(favSortAll, favSortFolder, favSortFile, v));
            }
            if (favSortFile != null) {
                favSortFile.setOnClickListener(v -> onFavFileClick(favSortAll, favSortFolder, favSortFile, v));
            }
            
            View favLockIcon = tabContentView.findViewById(2131296507);
            if (favLockIcon != null) {
                // Called with initiallyLocked, which is false unless other code changes it.
                updateLockIcon(initiallyLocked);
                favLockIcon.setOnClickListener(v -> toggleLock(v));
            }
            
            View favNameDesc = tabContentView.findViewById(2131296688);
            View favTimeDesc = tabContentView.findViewById(2131296686);
            View favPermIcon = tabContentView.findViewById(2131296689);
            
            updateNameSortIcons(favNameDesc, favTimeDesc, favPermIcon);
            
            if (favNameDesc != null) {
                favNameDesc.setOnClickListener(v -> onSortNameClick(favNameDesc, favTimeDesc, favPermIcon, v));
            }
            if (favTimeDesc != null) {
                favTimeDesc.setOnClickListener(v -> onSortModifyDateClick(favNameDesc, favTimeDesc, favPermIcon, v));
            }
            if (favPermIcon != null) {
                favPermIcon.setOnClickListener(v -> onSortReadPerClick(favNameDesc, favTimeDesc, favPermIcon, v));
            }
        } catch (Exception e) {}
    }

    public void onViewOptionClick(View paramView) {
        try {
            refreshList(paramView);
            
            int messageCode = MessageCode.WM_VIEW_OPTION.getCode();
            String[] emptyArray = new String[0];
            MyApp.app.sendMessage(messageCode, emptyArray);
            
            MyApp.app.openViewOptions(paramView.getContext());
        } catch (Exception e) {}
    }

    /**
     * Leaves the current listing: resets the bar and the list, cancels loading for the current
     * path, and ends edit mode. Returns false.
     */
    public boolean exitFileList() {
        refreshList(null);
        clearListState();
        changeFolder("");
        PendingMessageHolder.initLibrary(getActivityContext());
        editMode = false;
        setEditFolder("");
        return false;
    }

    public void setupAdapter() {
        try {
            // isNewAdapter is taken before initAdapter, so only a first-time adapter gets its
            // search filter rebuilt from settings in applyTabOptions. The bookmark tab is not
            // sortable and uses its stored order.
            boolean isNewAdapter = (listAdapter == null);
            initAdapter();
            setAdapterSortMode(MyApp.app.getListSortMode());
            listAdapter.applyLayoutType(layoutMode, true);
            listAdapter.setScrollable(false);
            listAdapter.setMode(getTabIndex());
            listAdapter.setSortable(autoSortGroup);
            listAdapter.setTouchEnabled(touchEnabled);
            listAdapter.setSelectedIndex(-1);
            
            if (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
                listAdapter.setSortable(false);
                listAdapter.sortOrder = MyApp.app.getBookmarkSortOrder();
            }
            
            applyConfiguration();
            applyTabOptions(getCurrentTab(), isNewAdapter);
        } catch (Exception e) {}
    }

    /**
     * Gives null when the saved album list is missing or unreadable, and otherwise its lines as
     * records.
     */
    protected List loadSavedFileList() {
        String fileListPath = MyApp.app.getAlbumListPath();
        boolean fileExists = FileUtils.isValidFile(getActivityContext(), fileListPath);
        if (!fileExists) return null;
        
        List fileList = FileUtils.readLinesAuto(getActivityContext(), fileListPath, true);
        if (fileList == null) return null;
        
        fileList = FileBrowser.parseEntries(fileList);
        return fileList;
    }

    public void applyConfiguration() {
        // A missing configuration still reaches onConfigChanged, as null, and then nothing
        // happens.
        Configuration configuration = null;
        try {
            Resources resources = getActivityContext().getResources();
            configuration = resources.getConfiguration();
        } catch (Exception e) {}
        
        try {
            onConfigChanged(configuration);
        } catch (Exception e) {}
    }

    public boolean canSwipe() {
        // Reopens the tab through canShowTabs(true), which runs openTabPath(true, true).
        return canShowTabs(true);
    }

    public void toggleHeaderVisibility() {
        // Flips the header's visibility, stores the new state in the shared flag and saves it to
        // settings.
        try {
            View headerView = rootView.findViewById(2131297588);
            boolean isVisible = AppUtils.isVisible(headerView);
            boolean newVisible = !isVisible;
            fastScrollEnabled = newVisible;
            AppUtils.toggleGone(headerView, newVisible);
            MyApp.app.setHeaderVisible(fastScrollEnabled);
            MyApp.app.saveSettings(getActivityContext());
        } catch (Exception e) {}
    }

    public void bindToolbarButtons() {
        try {
            ImageButton topButton = getRootView().findViewById(2131296740);
            if (topButton != null) {
                topButton.setOnClickListener(v -> scrollToTop(v));
            }
            
            ImageButton bottomButton = getRootView().findViewById(2131296738);
            if (bottomButton != null) {
                bottomButton.setOnClickListener(v -> scrollToBottom(v));
            }
            
            ImageButton collapseButton = getRootView().findViewById(2131296741);
            if (collapseButton != null) {
                collapseButton.setOnClickListener(v -> collapseView(v));
            }
            
            ImageButton refreshButton = getRootView().findViewById(2131296739);
            if (refreshButton != null) {
                refreshButton.setOnClickListener(v -> hideRefresh(v));
            }
            
            // The four page buttons are enabled or disabled together by the page-navigation
            // setting.
            boolean buttonsEnabled = MyApp.app.isPageNavigationEnabled();
            AppUtils.setButtonState(topButton, buttonsEnabled);
            AppUtils.setButtonState(bottomButton, buttonsEnabled);
            AppUtils.setButtonState(collapseButton, buttonsEnabled);
            AppUtils.setButtonState(refreshButton, buttonsEnabled);
            
            updateHeaderVisibility();
        } catch (Exception e) {}
    }

    public boolean canShowTabs(boolean paramBoolean) {
        return openTabPath(paramBoolean, true);
    }

    public void refreshAdapter() {
        try {
            if (getListAdapter() != null) {
                getListAdapter().updateSplitMode();
            }
        } catch (Exception e) {}
    }

    public void setupPathView() {
        // titleView is reset first, so a failed lookup leaves it null and title updates are
        // skipped. The reset button asks before resetting follow mode.
        try {
            View container = getContainerView();
            if (container == null) return;
            
            titleView = null;
            anchorView = getHeaderView();
            if (anchorView == null) return;
            
            // 设置标题文本视图
            try {
                titleView = anchorView.findViewById(2131298605);
                titleView.setFileType(false);
                titleView.setMultiLine(false);
            } catch (Exception e) {}
            
            // 设置重置按钮
            ImageButton resetButton = anchorView.findViewById(2131296660);
            if (resetButton != null) {
                resetButton.setOnClickListener(v -> showResetConfirm(container, v));
            }
            
            showFooter();
        } catch (Exception e) {}
    }

    /**
     * Passed to setSortable in setupAdapter; false by default.
     */
    public boolean autoSortGroup = false;

	/**
	 * Reopens the current tab, or returns false while the activity finishes. The pending selection
	 * is rebuilt from selectedPath unless a scroll is pending. On the file tab an empty list
	 * forces RELOAD, and RELOAD together with reload invalidates the cached listing first; file
	 * selection mode opens fileListPath, otherwise the trimmed folder. Other tabs open the root
	 * path. The screen state goes back to NONE in finally, and exceptions are not caught here.
	 */
	public boolean openTabPath(boolean reset, boolean reload) {
		if (this.isActivityFinishing()) {
			return false;
		} else {
			MyApp.settings.clearNotice();
			PendingMessageHolder.initLibrary(this.getActivityContext());

			boolean result;
			try {
				this.refreshList((View)null);
				this.clearListState();
				if (!this.getListAdapter().isPendingScroll()) {
					this.getListAdapter().setPendingItems(reset, ListBinder.buildPathListWith(this.getActivityContext(), this.getListAdapter(), MyApp.settings.selectedPath));
				}

				PendingMessageHolder.setPendingMessage("");
				ListBinder.needsReload = true;
				if (this.getCurrentTab() == MenuTab.MENU_TAB_FILE) {
					String trimmed = StorageHelper.trimPath(this.getActivityContext(), MyApp.settings.currentFolderPath);
					RefreshMode mode = this.getTabMode();
					// An empty list is always reloaded
					if (mode != RefreshMode.RELOAD && this.getListAdapter().getItemCount() <= 0) {
						mode = RefreshMode.RELOAD;
					}

					if (mode == RefreshMode.RELOAD && reload) {
						FileBrowser.getCache().invalidate(this.getActivityContext(), trimmed);
					}

					result = this.openPath(this.isFileSelectionMode() ? MyApp.settings.fileListPath : trimmed, false);
				} else {
					result = this.openRootPath(false);
				}
			} finally {
				MyApp.settings.screenState = ScreenState.NONE;
			}

			return result;
		}
	}

	protected void updateFavSortIcons(View sortNameView, View sortDateView, View sortPermView) {
		AppUtils.setSelectedState(sortNameView, this.favoriteFilter == FavoriteFilter.favAll);
		AppUtils.setSelectedState(sortDateView, this.favoriteFilter == FavoriteFilter.favFolder);
		AppUtils.setSelectedState(sortPermView, this.favoriteFilter == FavoriteFilter.favFile);
	}

	public void refreshSelectionViews() {
		try {
			this.bindHeaderButtons(this.getFirstRowView(), true);
			this.bindHeaderButtons(this.getSecondRowView(), false);
		} catch (Exception e) {
		}

	}

	protected void refreshTab(int tabIndex, RefreshMode mode) {
		try {
			// Pages are found through the pager adapter, so this does nothing before bindView; a
			// missing page is ignored through the catch.
			TabPagerAdapter pager = this.adapter;
			if (pager == null) {
				return;
			}

			pager.findPage(tabIndex).notifyTabUpdate(mode);
		} catch (Exception e) {
		}

	}

	public void notifyTabUpdate(RefreshMode mode) {
		// The mode is kept in TabRefreshHelper per tab, so any page can mark another, and
		// getTabMode reads it back.
		TabRefreshHelper.setReloadState(this.getCurrentTab(), mode);
	}

	public boolean hasFilter() {
		return this.previousMode != ViewMode.NONE;
	}

	public void postTabUpdate(RefreshMode mode, boolean force) {
		TabRefreshHelper.updateReloadState(this.getCurrentTab(), mode, force);
	}

	public boolean isFileSelectionMode() {
		// File selection mode requires the file tab and a list in its file-tab state.
		return this.getCurrentTab() == MenuTab.MENU_TAB_FILE && this.getListAdapter() != null && this.getListAdapter().isFileTab();
	}

	public AppCompatActivity getHostActivity() {
		return this.getActivityContext();
	}

	public boolean loadFiles() {
		return this.loadFilesAndReset(false);
	}

	public ViewMode getDefaultFilter() {
		// NONE here. sortFileList and openFolderAndFilter branch on LIST and VIEW, which a
		// subclass can return.
		return ViewMode.NONE;
	}

	/**
	 * Album reload, only in album mode. The saved list file is deleted, thumbnails are optionally
	 * cleared, and the mode is set to LIST. A list that still loads is sent at once as
	 * MSG_SCAN_ALBUM_OK; otherwise a message is shown and a scan is queued on actionQueue. Returns
	 * true once that work has started.
	 */
	public boolean loadFilesAndReset(boolean clearThumbs) {
		try {
			this.updateLoadState();
			if (!this.hasFilter()) {
				return false;
			} else {
				FileUtils.deleteFile(this.getActivityContext(), MyApp.settings.getAlbumListPath());
				if (clearThumbs) {
					this.clearThumbnailCache();
				}

				this.currentMode = ViewMode.LIST;
				MyApp.settings.fileListPath = "";
				Context context = this.getActivityContext();
				List list = this.loadSavedFileList();
				if (list != null) {
					list = AppUtils.mapToKeys(list);
					Bundle payload = new Bundle();
					payload.putString("file_list_path", "");
					payload.putStringArrayList("file_list", (ArrayList)list);
					AppUtils.sendMessage(this.getHandler(), MessageCode.MSG_SCAN_ALBUM_OK.getCode(), payload);
				} else {
					String message = AppUtils.getStringRes(context, R.string.no_file_in_folder_please_add_one_to_this);
					AppUtils.sendFileMessageNow(this.getHandler(), MessageCode.WM_MSG_USER_MSG.getCode(), new String[]{message});
					// Reset so the scan's first progress message shows immediately.
					this.lastAccessTime = 0L;
					final String displayMessage = message;
					Runnable displayMessage2 = () -> {
						this.showThrottledMessage(context, displayMessage);
					};
					Runnable r = () -> {
						this.scanAlbumFiles(context, displayMessage2);
					};
					this.actionQueue.enqueue(r);
				}

				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public View getContainerView() {
		try {
			if (this.containerView == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.containerView = rootView.findViewById(R.id.container_view);
			}

			return this.containerView;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A folder the file list's error falls back to: the path (a record's first segment) resolved,
	 * or "" for none, "/", a relative alias, the path that failed and what is no folder.
	 */
	private String getFallbackFolder(Context context, String path, String failedPath) {
		FileRecord record = FileRecord.parse(path);
		String folder = record == null ? "" : AppUtils.normalizePath(record.getFirstSegment());
		if (folder.isEmpty() || folder.equals("/") || StorageHelper.isRelativeAlias(context, folder)) {
			return "";
		}
		folder = StorageHelper.resolvePath(context, folder);
		// The comparison ignores trailing slashes, so "/sdcard/a/" counts as the failed
		// "/sdcard/a".
		boolean failed = failedPath != null && AppUtils.trimTrailingSlash(folder).equals(AppUtils.trimTrailingSlash(failedPath));
		return failed || !new java.io.File(folder).isDirectory() ? "" : folder;
	}

	public boolean isActivityFinishing() {
		return AppUtils.isActivityFinishing(this.getActivityContext());
	}

	/**
	 * Album scan. Roots come from the allow file, or else the internal root plus the external SD
	 * root when that differs and is not "/". Deny-file folders are resolved, lower-cased and
	 * slashed for matchesAnyPrefix. The folders found are deduplicated by resolved record text and
	 * returned as directory records. Returns false when album mode is off.
	 */
	public boolean scanStorageRoots(Context context, List outResults, Runnable onProgress) {
		try {
			outResults.clear();
			if (!this.hasFilter()) {
				return false;
			} else {
				List roots = new ArrayList();
				List ignoredNames = new ArrayList();
				String allowFile = MyApp.settings.getAlbumFolder();
				String ignoredfile = MyApp.settings.getAlbumFolderDeny();
				List albumPaths = FileUtils.readLines(context, allowFile);
				if (albumPaths != null && !albumPaths.isEmpty()) {
					roots.addAll(albumPaths);
				}

				// Folders to skip, compared in lower case with a trailing slash
				List ignoredPaths = FileUtils.readLines(context, ignoredfile);
				if (ignoredPaths != null && !ignoredPaths.isEmpty()) {
					for (String item : (List<String>)ignoredPaths) {
						String resolved = AppUtils.withTrailingSlash(StorageHelper.resolvePath(context, item)).toLowerCase();
						if (!ignoredNames.contains(resolved)) {
							ignoredNames.add(resolved);
						}
					}
				}

				if (roots.isEmpty()) {
					roots.add(AppUtils.trimTrailingSlash(StorageHelper.resolvePath(context, StorageHelper.getInternalRootPath(context))));
					String r = AppUtils.trimTrailingSlash(StorageHelper.resolvePath(context, StorageHelper.initExtSdRoot(context)));
					if (!r.isEmpty() && !r.equals("/") && !roots.contains(r)) {
						roots.add(r);
					}
				}

				List files = new ArrayList();
				for (String root : (List<String>)roots) {
					try {
						StorageEntry entry = new StorageEntry(context, root);
						collectMatchingItems(context, files, ignoredNames, entry, onProgress);
					} catch (Exception e) {
					}
				}

				roots.clear();
				List seen = new ArrayList();
				for (StorageEntry f : (List<StorageEntry>)files) {
					try {
						FileRecord view = FileRecord.fromSource(context, f);
						if (view == null) {
							continue;
						}

						String s = StorageHelper.resolvePath(context, view.toString());
						if (!seen.contains(s)) {
							seen.add(s);
						}
					} catch (Exception e) {
					}
				}

				for (String s : (List<String>)seen) {
					try {
						FileRecord v = FileRecord.parse(s);
						if (v == null) {
							continue;
						}

						v.setDirectory(true);
						outResults.add(v);
					} catch (Exception e) {
					}
				}

				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public View getHeaderView() {
		try {
			// Builds the header lazily, caching the container view along the way.
			if (this.anchorView == null) {
				View containerView = this.getContainerView();
				this.containerView = containerView;
				View tabContainer = containerView.findViewById(this.favorActionIds[this.getTabIndex()]);
				if (tabContainer == null) {
					return null;
				}

				this.anchorView = tabContainer.findViewById(R.id.item_filter_action);
			}

			return this.anchorView;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasTabCommand() {
		return TabRefreshHelper.getReloadState(this.getCurrentTab()) != RefreshMode.NONE;
	}

	public boolean applyFileMenuFilter(boolean flag) {
		if (this.getCurrentTab() == MenuTab.MENU_TAB_FILE && this.getListAdapter() != null) {
			return this.getListAdapter().setFileTabAndRefresh(flag);
		}

		return false;
	}

	public View getFavoritePanel() {
		try {
			if (this.favoritePanel == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.favoritePanel = rootView.findViewById(R.id.favor_panel);
			}

			return this.favoritePanel;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Case-sensitive prefix test against the map's keys; normalizeFileList uses it with the group
	 * count keys.
	 */
	protected boolean matchesAnyPrefix(AttributeMap items, String path) {
		if (items.isEmpty()) {
			return false;
		} else {
			for(int i = 0; i < items.size(); ++i) {
				if (path.startsWith(items.keyAt(i))) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Applies the list-expanded setting to every page. With it on, or always for the find page,
	 * the content row shows and the favourite panel hides; otherwise the reverse. The bottom
	 * margin is then recomputed.
	 */
	public void updateTabVisibility(boolean filterMode) {
		try {
			int i;
			for(i = 0; i < this.adapter.getCount(); ++i) {
				if (filterMode || i == MenuTab.MENU_TAB_FIND.getCode()) {
					AppUtils.showView(this.adapter.findPage(i).getContentView());
					AppUtils.hideView(this.adapter.findPage(i).getFavoritePanel());
				} else {
					AppUtils.hideView(this.adapter.findPage(i).getContentView());
					AppUtils.showView(this.adapter.findPage(i).getFavoritePanel());
				}
			}

			this.updateEmptyState();
		} catch (Exception e) {
		}

	}

	public View getContentView() {
		try {
			if (this.contentView == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.contentView = rootView.findViewById(R.id.item_view);
			}

			return this.contentView;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only in edit mode and when path's first segment, trimmed and slashed, equals editFolder
	 * ignoring case: an editFolder of "/sdcard/a/" matches "/SDCARD/A".
	 */
	public boolean isInEditFolder(String path) {
		try {
			if (!this.editMode) {
				return false;
			} else {
				String currentFolder = this.getEditFolder();
				if (currentFolder.isEmpty()) {
					return false;
				} else {
					FileRecord view = FileRecord.parse(path);
					if (view == null) {
						return false;
					} else {
						String comparePath = AppUtils.withTrailingSlash(view.getFirstSegment());
						comparePath = AppUtils.withTrailingSlash(StorageHelper.trimPath(this.getActivityContext(), comparePath));
						return currentFolder.equalsIgnoreCase(comparePath);
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	protected void updateNameSortIcons(View sortNameView, View sortDateView, View sortPermView) {
		if (this.getListAdapter() != null) {
			AppUtils.setSelectedState(sortNameView, this.getListAdapter().sortOrder == SortOrder.NAME);
			AppUtils.setSelectedState(sortDateView, this.getListAdapter().sortOrder == SortOrder.MODIFY_DATE);
			AppUtils.setSelectedState(sortPermView, this.getListAdapter().sortOrder == SortOrder.READ_PER);
		}
	}

	public View getRootView() {
		return this.rootView;
	}

	public void setCurrentPath(String path) {
		try {
			// The dictionary store normalises the path. If that fails the raw path is used, and a
			// non-null path is then trimmed.
			path = MyApp.settings.getDictionaryStore().normalize(path);
		} catch (Exception e) {
		}

		if (path != null) {
			try {
				path = path.trim();
			} catch (Exception e) {
			}
		}

		this.currentPath = path;
	}

	public String getCurrentPath() {
		return this.currentPath;
	}

	public void updateLockIcon(boolean locked) {
		try {
			View tabView = this.getTabContentView();
			if (tabView == null) {
				return;
			}

			ImageView imageView = (ImageView)tabView.findViewById(R.id.item_image);
			if (imageView == null) {
				return;
			}

			// The icon takes the inverse of locked and is tinted for the reader theme.
			ListBinder.setFolderIcon(imageView, !locked);
			AppUtils.applyIconTint(imageView, MyApp.settings.isLightReader(this.getActivityContext()));
		} catch (Exception e) {
		}
	}

	/**
	 * Result listener for opens. A relative-alias URL whose first segment is selected in
	 * SelectionState reports MSG_FILE_OPEN_STREAM_DOWN_OK; any other URL reports
	 * MSG_FILE_OPEN_DOWN_OK. Both carry counts of 1 and the URL as name and destination. A URL
	 * that does not parse sends nothing.
	 */
	protected CacheManager.CancelSignal createFileOpenListener() {
		CacheManager.CancelSignal onFileReadyListener = new CacheManager.CancelSignal() {
			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void onFileReady(AppCompatActivity activity2, String url, SelectionState items) {
				try {
					FileRecord view = FileRecord.parse(url);
					if (view == null) {
						return;
					}

					if (StorageHelper.isRelativeAlias(activity2, view.getFirstSegment()) && SelectionState.isSelected(activity2, view.getFirstSegment())) {
						Bundle extras = new Bundle();
						AppUtils.putBundleInt(extras, "file_count_all", 1);
						AppUtils.putBundleInt(extras, "file_count", 1);
						ErrorCodeHolder.setSuccess(0);
						AppUtils.putBundleString(extras, "file_name", url);
						AppUtils.putBundleString(extras, "file_dest", url);
						AppUtils.sendMessage(FileBrowserBase.this.getHandler(), MessageCode.MSG_FILE_OPEN_STREAM_DOWN_OK.getCode(), extras);
					} else {
						Bundle extras = new Bundle();
						AppUtils.putBundleInt(extras, "file_count_all", 1);
						AppUtils.putBundleInt(extras, "file_count", 1);
						ErrorCodeHolder.setSuccess(0);
						AppUtils.putBundleString(extras, "file_name", url);
						AppUtils.putBundleString(extras, "file_dest", url);
						AppUtils.sendMessage(FileBrowserBase.this.getHandler(), MessageCode.MSG_FILE_OPEN_DOWN_OK.getCode(), extras);
					}
				} catch (Exception e) {
				}

			}
		};
		return onFileReadyListener;
	}

	/**
	 * Skips paths that are already favourites. The record's file flag is set from directory and
	 * the remark attached before the record is loaded and added to the dictionary store; the
	 * favourites tab then reloads.
	 */
	public void addFavorite(String path, String remark, boolean directory) {
		try {
			if (MyApp.settings.isFavorite(this.getActivityContext(), path)) {
				return;
			}

			FileRecord view = FileRecord.parse(path);
			if (view == null) {
				return;
			}

			view.setIsFile(directory);
			view.setRemark(remark);
			path = view.toString();
			MyApp.settings.loadFiles(this.getActivityContext(), path, directory, false);
			MyApp.settings.getDictionaryStore().addEntry(this.getActivityContext(), path, remark, true);
			MessageDispatcher.showResource(this.getActivityContext(), LogFilter.NORMAL, R.string.msg_added_bookmark);
			this.refreshTab(MenuTab.MENU_TAB_FAVOR.getCode(), RefreshMode.RELOAD);
			if (this.getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
				this.canSwipe();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * With reload, the list is rebuilt with an item adapter for the new layout, or the adapter is
	 * created when none exists yet.
	 */
	public void setIconSize(TextSize textSize, boolean reload) {
		this.currentIconSize = textSize;
		if (reload) {
			if (this.listAdapter == null) {
				this.setupAdapter();
			} else {
				int listItemId = this.getItemLayoutId();
				ZipListAdapter itemZip = new ZipListAdapter(listItemId);
				this.listAdapter.resetAdapter(Collections.singletonList(itemZip));
			}

		}
	}

	public TextSize getIconSize() {
		return this.currentIconSize;
	}

	/**
	 * Preloads the found files, then loads them into the list on the UI thread.
	 */
	protected void processScanResults(final List foundFiles, final SortMode sortMode, final boolean disableSorting) {
		BookPreloader.resetAll();
		BookPreloader.startPreload(this.getActivityContext(), foundFiles, this.getPreloadCallback());
		ThreadUtil.runOnUi(this.getActivityContext(), () -> {
			this.loadFileList(foundFiles, sortMode, disableSorting);
		});
	}

	public String getSubtitle() {
		return "";
	}

	public void removeFavorite(String path, boolean directory) {
		try {
			if (!MyApp.settings.isFavorite(this.getActivityContext(), path)) {
				return;
			}

			MyApp.settings.removeFavorite(this.getActivityContext(), path, directory, true);
			MessageDispatcher.showResource(this.getActivityContext(), LogFilter.NORMAL, R.string.msg_removed_from_bookmark);
			this.refreshTab(MenuTab.MENU_TAB_FAVOR.getCode(), RefreshMode.RELOAD);
			if (this.getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
				this.canSwipe();
			}
		} catch (Exception e) {
		}

	}

	protected void processScanResultsNoFilter(List foundFiles, boolean disableSorting) {
		this.processScanResults(foundFiles, SortMode.NONE, disableSorting);
	}

	public Handler getHandler() {
		return this.callbacks.getHandler();
	}

	/**
	 * The stored entry for the path is used when there is one, and its modified time is set to now
	 * before it is added.
	 */
	public void addToHistory(String path) {
		try {
			FileRecord view = FileRecord.parse(path);
			if (view == null) {
				return;
			}

			FileRecord target = MyApp.settings.findEntry(this.getActivityContext(), view);
			if (target != null) {
				view = target;
			}

			view.setModifiedAt(System.currentTimeMillis());
			MyApp.settings.getEntryStore().addEntry(this.getActivityContext(), view.toString(), true, true, true, true, true);
			MessageDispatcher.showResource(this.getActivityContext(), LogFilter.NORMAL, R.string.msg_added_history);
			this.refreshTab(MenuTab.MENU_TAB_HISTORY.getCode(), RefreshMode.RELOAD);
			if (this.getCurrentTab() == MenuTab.MENU_TAB_HISTORY) {
				this.canSwipe();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Bookmark and find tabs use single selection and pass true to updateLockIcon, and the
	 * bookmark tab shows children. Colours are applied with force.
	 */
	public void restoreViewState() {
		try {
			View rootView = this.getRootView();
			if (rootView == null) {
				return;
			}

			boolean flag = this.isBookmarkOrFindTab();
			AppUtils.clearCurrentFocus(rootView.getContext());
			this.updateTabVisibility(MyApp.settings.isShowHiddenFiles());
			FileListView listAdapter = this.getListAdapter();
			if (listAdapter != null) {
				listAdapter.setSingleSelect(flag);
				listAdapter.setShowChildren(false);
				if (this.getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
					listAdapter.setShowChildren(true);
				}
			}

			this.updateLockIcon(flag);
			this.applyColors(true);
			this.refreshList(rootView);
		} catch (Exception e) {
		}

	}

	/**
	 * Picks the row layout by icon size. Sizes above XLARGE share one layout, and any other size
	 * uses the NORMAL layout. In an auto-refresh grid the fixed-size grid item replaces it, and
	 * the RecyclerView's fixed-size flag is set to match.
	 */
	public int getItemLayoutId() {
		TextSize textSize = this.getIconSize();
		int result;
		if (textSize == TextSize.SMALL) {
			result = R.layout.list_item_image_view_5;
		} else if (textSize == TextSize.NORMAL) {
			result = R.layout.list_item_image_view_6;
		} else if (textSize == TextSize.LARGE) {
			result = R.layout.list_item_image_view_4;
		} else if (textSize == TextSize.XLARGE) {
			result = R.layout.list_item_image_view_2;
		} else if (textSize.getCode() > TextSize.XLARGE.getCode()) {
			result = R.layout.list_item_image_view_1;
		} else {
			result = R.layout.list_item_image_view_6;
		}

		// The grid layout uses a fixed-size item view
		if (this.autoRefresh && this.getViewMode() == ListLayoutType.GRID) {
			try {
				if (this.recyclerView != null) {
					this.recyclerView.setHasFixedSize(true);
				}
			} catch (Exception e) {
			}

			result = R.layout.list_item_image_view_7;
		} else {
			try {
				if (this.recyclerView != null) {
					this.recyclerView.setHasFixedSize(false);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * GRID falls back to VERT when auto refresh is off. With reload, the item adapter is replaced
	 * for the new layout, or the adapter is created.
	 */
	public void setViewMode(ListLayoutType layoutType, boolean reload) {
		this.layoutMode = layoutType;
		if (!this.autoRefresh && layoutType == ListLayoutType.GRID) {
			this.layoutMode = ListLayoutType.VERT;
		}

		if (reload) {
			if (this.listAdapter == null) {
				this.setupAdapter();
			} else {
				int listItemId = this.getItemLayoutId();
				ZipListAdapter listZipAdapter = new ZipListAdapter(listItemId);
				this.listAdapter.resetAdapter(Collections.singletonList(listZipAdapter));
				this.listAdapter.applyLayoutType(this.layoutMode, true);
			}

		}
	}

	public ViewGroup getTopGroup() {
		try {
			if (this.contentContainer == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.contentContainer = (ViewGroup)rootView.findViewById(R.id.item_layout);
			}

			return this.contentContainer;
		} catch (Exception e) {
			return null;
		}
	}

	public void openHistoryPath(String path) {
		this.openPathFromHistory(path, false);
	}

	public void onConfigChanged(Configuration newConfig) {
		if (this.getListAdapter() != null && newConfig != null) {
			try {
				this.getListAdapter().requestGridChange(this.getActivityContext());
			} catch (Exception e) {
			}
		}

	}

	public ViewGroup getBottomGroup() {
		try {
			if (this.bottomContainer == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.bottomContainer = (ViewGroup)rootView.findViewById(R.id.item_top_group);
			}

			return this.bottomContainer;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Opens the entry through the settings. On success the history tab is invalidated, and on the
	 * history page the row is removed from the showing tab's list.
	 */
	public void openPathFromHistory(String path, boolean checkAuto) {
		try {
			AppUtils.clearCurrentFocus(this.getActivityContext());
			MyApp.settings.lastOpenedPath = path;
			boolean opened = MyApp.settings.openFileInternal(this.getActivityContext(), path, true, checkAuto);
			if (!opened) {
				return;
			}

			MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.msg_opened_history);
			this.refreshTab(MenuTab.MENU_TAB_HISTORY.getCode(), RefreshMode.INVALIDATE);
			if (this.getTabIndex() == MenuTab.MENU_TAB_HISTORY.getCode()) {
				FileBrowserBase browser = TabRefreshHelper.getTabManager().getTab(TabRefreshHelper.getCurrentTabType().getCode());
				int findIndex = browser.getListAdapter().indexOfName(path);
				if (findIndex >= 0) {
					browser.getListAdapter().removeItemAt(findIndex);
				}
			}
		} catch (Exception e) {
		}

	}

	public void setTabIndex(int i) {
		this.tabIndex = i;
	}

	public View getTabContentView() {
		try {
			if (this.tabContentView == null) {
				View rootView = this.getContainerView();
				if (rootView == null) {
					return null;
				}

				this.tabContentView = rootView.findViewById(this.favorActionIds[this.getTabIndex()]);
			}

			return this.tabContentView;
		} catch (Exception e) {
			return null;
		}
	}

	public View getSecondRowView() {
		try {
			if (this.secondRowView == null) {
				this.secondRowView = this.getFavoritePanel().findViewById(this.favFolderIds[this.getTabIndex()]);
			}

			return this.secondRowView;
		} catch (Exception e) {
			return null;
		}
	}

	public void openPathWithCallback(final String path, final boolean f, final Runnable r) {
		try {
			removeFromTabs(this.getActivityContext(), this, path, f, r);
		} catch (Exception e) {
		}

	}

	public void updateEmptyState() {
		try {
			applyBottomMargin(this.getActivityContext().findViewById(R.id.main_metabox_layout));
		} catch (Exception e) {
		}

	}

	public View getFirstRowView() {
		try {
			if (this.firstRowView == null) {
				this.firstRowView = this.getContentView().findViewById(this.favSortIds[this.getTabIndex()]);
			}

			return this.firstRowView;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Also rewrites a stored GRID to VERT when auto refresh is off, so callers never get GRID in
	 * that case.
	 */
	public ListLayoutType getViewMode() {
		if (!this.autoRefresh && this.layoutMode == ListLayoutType.GRID) {
			this.layoutMode = ListLayoutType.VERT;
		}

		return this.layoutMode;
	}

	/**
	 * Stores the folder in trimmed, slashed form; a path that does not parse empties it.
	 */
	public void setEditFolder(String selectedPath) {
		try {
			FileRecord view = FileRecord.parse(selectedPath);
			if (view == null) {
				this.editFolder = "";
			} else {
				String folderPath = AppUtils.withTrailingSlash(view.getFirstSegment());
				this.editFolder = AppUtils.withTrailingSlash(StorageHelper.trimPath(this.getActivityContext(), folderPath));
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Creates the adapter on first use; before bindView that fails and null is returned.
	 */
	public FileListView getListAdapter() {
		if (this.listAdapter == null) {
			this.initAdapter();
		}

		return this.listAdapter;
	}

	public void setAdapterSortMode(SplitMode mode) {
		try {
			if (this.getListAdapter() != null) {
				// Bookmark and find tabs never split; the others take the given mode.
				if (this.isBookmarkOrFindTab()) {
					this.getListAdapter().setSplitMode(SplitMode.NONE);
				} else {
					this.getListAdapter().setSplitMode(mode);
				}
			}
		} catch (Exception e) {
		}

	}

    /**
     * Caches the listener built by getOperationListener.
     */
    private CacheManager.CancelSignal cancelSignal = null;

    // Tells the host whether the list is scrolled to its end.
    public void updateScrollState() {
        try {
            if ((this.listAdapter == null) || (this.recyclerView == null) || (this.callbacks == null)) return;
            try {
                boolean flag = false;
                int n = listAdapter.getCount();
                if ((this.listAdapter.getLastVisiblePosition() >= n - 1) &&
                        (this.listAdapter.getFirstVisiblePosition() > 0)) {
                    flag = true;
                }
                if (n <= 0) flag = false;
                this.callbacks.onInputEnabledChanged(flag);
            } catch (Exception ex) {
            }
        }catch(Exception ex){}
    }

    public void refreshConfiguration() {
        try {
            Configuration cfg = null;
            try {
                cfg = this.getActivityContext().getResources().getConfiguration();
            } catch (Exception ex) {
            }
            // The grid layout is reapplied only when a configuration could be read.
            if (cfg != null) {
                attachActivity(this.getActivityContext());
            }
        }catch(Exception ex){}
    }

    /**
     * Built once. Each preloaded item posts CODE_FILELIST_UPDATE_ITEM with its path to the main
     * handler, and the end posts WM_FILELIST_INVALIDATE.
     */
    protected BookPreloader.PreloadCallback getPreloadCallback() {
        if (this.preloadCallback != null) return preloadCallback;

        this.preloadCallback = new BookPreloader.PreloadCallback() {
            @Override
            public void onPreloaded(final Context context, final String path) {
                try {
                    AppUtils.sendFileMessageNow(MyApp.instance.getMainHandler(), MessageCode.CODE_FILELIST_UPDATE_ITEM.getCode(), "file", path);
                }catch(Exception ex){}
            }

            @Override
            public void onFinished(final Context context) {
                try {
                    MyApp.instance.sendMessage(MessageCode.WM_FILELIST_INVALIDATE.getCode());
                }catch(Exception ex){}
            }
        };

        return preloadCallback;
    }

    /**
     * Display options dialog. On the file tab, more than three image files in the list enable its
     * delete switch. Both save actions apply the values and post MSG_FILE_RENAME_OK, which reloads
     * the folder.
     */
    public void showDisplayOptionsDialog(View v) {
        try {
            boolean isFile = this.getCurrentTab() == MenuTab.MENU_TAB_FILE;
            boolean flag = false;
            if (isFile) {
                // More than three image files in the list turn the option on.
                try {
                    Iterator iterator = getListAdapter().getFiles().iterator();
                    int imgCount = 0;
                    while (iterator.hasNext()) {
                        if (FileType.isImage(((FileRecord) iterator.next()).getPath())) {
                            ++imgCount;
                            if (imgCount > 3) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }catch(Exception ex){}
            }
            final SaveFileDialog dlg = new SaveFileDialog(this.getActivityContext(),
                    new SaveFileDialog.SaveListener() {
                        @Override
                        public void onCancel(SaveFileDialog dialog) {
                            super.onCancel(dialog);
                        }

                        @Override
                        public boolean getAscending() {
                            return !MyApp.instance.isFileSortReverse();
                        }
                        @Override
                        public boolean getShowFolders() {
                            return MyApp.instance.isFileSortFirst();
                        }
                        @Override
                        public boolean getShowDate() {
                            return MyApp.instance.isFileListDateFile();
                        }
                        @Override
                        public boolean getShowSize() {
                            return MyApp.instance.isFolderInfoShown();
                        }
                        @Override
                        public boolean getSaveMode() {
                            return isFile;
                        }
                        @Override
                        public String getFolderPath() {
                            return getListAdapter().getPrimaryPath();
                        }
                        @Override
                        public boolean getShowHidden() {
                            return MyApp.instance.isShowHiddenFiles();
                        }
                        @Override
                        public String getFileName() {
                            return AppUtils.getFileName(AppUtils.trimTrailingSlash(getListAdapter().getPrimaryPath()));
                        }
                        @Override
                        public ItemType getFileTypeValue() {
                            return MyApp.instance.getFolderSort();
                        }
                        @Override
                        public SortOrder getSortMode() {
                            return MyApp.instance.getFileSortType();
                        }
                        @Override
                        public boolean onSaveRequested(SaveFileDialog dialog, boolean isChecked,
                                         ItemType itemType, SortOrder sortOrder,
                                         boolean sortAsc, boolean foldersFirst, boolean showHidden,
                                         boolean showSize,
                                         boolean showDetails, String folderName, String encoding){
                            boolean flag = false;
                            try{
                                // Values are passed by position: sortAsc as reverseOrder, showSize
                                // as excludeFiles, showDetails as eliminateOverlap, folderName as
                                // areaFilter and encoding as filter.
                                applyDisplayOptions(isChecked, itemType, sortOrder, sortAsc, foldersFirst, showHidden,
                                        showSize, showDetails, folderName, encoding);
                                AppUtils.sendFileMessageNow(getHandler(), MessageCode.MSG_FILE_RENAME_OK.getCode());
                                flag = true;
                            }catch(Exception ex){}
                            return flag;
                        }
                        @Override
                        public boolean onSaveAndClose(SaveFileDialog dialog, boolean isChecked,
                                         ItemType itemType, SortOrder sortOrder,
                                         boolean sortAsc, boolean foldersFirst, boolean showHidden,
                                         boolean showSize,
                                         boolean showDetails, String folderName, String encoding){
                            boolean flag = false;
                            try{
                                applyDisplayOptions(isChecked, itemType, sortOrder, sortAsc, foldersFirst, showHidden,
                                        showSize, showDetails, folderName, encoding);
                                AppUtils.sendFileMessageNow(getHandler(), MessageCode.MSG_FILE_RENAME_OK.getCode());
                                flag = true;
                            }catch(Exception ex){}
                            return flag;
                        }

                        @Override
                        public boolean clearName(SaveFileDialog dialog) {
                            // Clearing empties the cache, reloads the items, and refreshes when
                            // filtering or in tree mode.
                            boolean success = true;
                            try {
                                FileBrowser.getCache().clearCache();
                                getListAdapter().reloadItems();
                                if((getListAdapter().isFiltering() || getListAdapter().isTreeMode())){
                                    getListAdapter().refresh(true);
                                }
                                AppUtils.sendFileMessageNow(getHandler(), MessageCode.MSG_FILE_RENAME_OK.getCode());
                            }catch(Exception ex){success = false;}
                            return success;
                        }
                    });
            dlg.setSaveMode(isFile).setOverwriteEnabled(isFile).setDeleteEnabled(flag).build();
            dlg.setName(AppUtils.getFileName(AppUtils.trimTrailingSlash(this.getListAdapter().getPrimaryPath())));
            dlg.show();
        }catch(Exception ex){}
    }
    private String lastTitle = "";
    /**
     * Returned by getInfoTextView and coloured by updateFileList.
     */
    protected EzSimpleTextView statusTextView = null;
    protected final PausableTaskQueue refreshQueue = new PausableTaskQueue();
    protected final List checkedItems = new ArrayList();

    private static boolean globalFlag;

    /**
     * Finds the RecyclerView and builds the callbacks. The first call creates the FileListView and
     * returns true; later calls only swap in the callbacks, mode and pinch-zoom setting and return
     * false. With no rootView the lookup throws and false is returned.
     */
    public boolean initAdapter() {
        try {
            final int iconMode = getItemLayoutId();
            this.recyclerView = rootView.findViewById(2131297711);
            final TreeAdapter.AdapterCallback listener = new TreeAdapter.AdapterCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return FileBrowserBase.this.getHostActivity();
                }

                @Override
                public void onScrolled(RecyclerView parent, final int newState, final int scrollState) {
                    updateScrollState();
                }

                @Override
                public void onTouchStart() {
                    super.onTouchStart();
                    try {MyApp.instance.hidePopups(getActivity(), null, null, true);}catch(Exception ex){}
                }

                // A tap on the toggle updates the node unless it is already expanded.
                private void handleTap(TreeNode node, View v) {
                    if (node.isExpanded()) return;
                    getListAdapter().updateItem(node);
                }

                private void handleLongTap(final ZipListAdapter.ZipItemHolder viewHolder,
                                           final RecyclerView.ViewHolder holder,
                                           final FileRecord entry,
                                           final View v) {
                    try {
                        // The long-tap path runs only while idle and while the overlay image is
                        // visible.
                        if (busy) return;
                        if (!AppUtils.isVisible(viewHolder.getOverlayImage())) return;
                        int i = holder.getAdapterPosition();
                        forwardItemLongPress(FileBrowserBase.this, getListAdapter(), v, entry.toString(), i, i);
                    }catch(Exception ex){}
                }

                private void handleCheck(final RecyclerView.ViewHolder holder, final int n, final TreeNode node, View eggInfoRight) {
                    toggleItemSelection(FileBrowserBase.this, holder, n, node);
                }

                @Override
                public void onBindItem(RecyclerView.ViewHolder holder, final int n, final TreeNode node) {
                    if (holder == null) return;
                    try {
                        // Detached holders (position below 0) and rows without a source are
                        // skipped.
                        if (holder.getAdapterPosition() < 0) return;
                        ZipListAdapter.ZipItemHolder eggVideoInfoCover = (ZipListAdapter.ZipItemHolder)holder;
                        ItemData eggInfo = (ItemData)node.getData();
                        if (eggInfo.source == null) return;
                        FileRecord file = new FileRecord(eggInfo.source);
                        boolean isGrid = (getViewMode() == ListLayoutType.GRID);
                        // The toggle is wired only in list layout. The overlay, the status text
                        // and the more area all open the item menu.
                        try{if (!isGrid){
                            if (eggVideoInfoCover.getToggleButton() != null) {
                                AppUtils.applyIconTint(eggVideoInfoCover.getToggleButton(), MyApp.instance.isLightTheme(getActivity()));
                                eggVideoInfoCover.getToggleButton().setOnClickListener((View v) -> {
                                    handleTap(node, v);
                                });
                            }
                        }
                            final View.OnClickListener imgTapListener = (View v) -> {
                                handleLongTap(eggVideoInfoCover, holder, file, v);
                            };
                        if (eggVideoInfoCover.getOverlayImage() != null) {
                            AppUtils.applyIconTint(eggVideoInfoCover.getOverlayImage(), MyApp.instance.isLightTheme(getActivity()));
                            eggVideoInfoCover.getOverlayImage().setOnClickListener(imgTapListener);
                        }
                        if (eggVideoInfoCover.getStatusText() != null){
                            eggVideoInfoCover.getStatusText().setOnClickListener(imgTapListener);
                        }
                        final View diskBuffer = eggVideoInfoCover.getMoreArea();
                        if (diskBuffer != null){
                            diskBuffer.setOnClickListener(imgTapListener);
                        }
                        // The box mirrors the node's check only in selection mode, and its click
                        // toggles the row.
                        if (eggVideoInfoCover.getCheckBox() != null) {
                            if (hasLoadedPageOf(FileBrowserBase.this))
                                eggVideoInfoCover.getCheckBox().setChecked(node.checked);
                            eggVideoInfoCover.getCheckBox().setOnClickListener((View v)->{
                                handleCheck(holder, n, node, v);
                            });
                        }
                        }catch(Exception ex){}
                        boolean flag = node.isEditable();
                        String subtitle = getSubtitle();
                        final View renderTarget = eggVideoInfoCover.getIconImage();
                        final int imageHeight = getListAdapter().getColumnWidth();
                        View pickBuffer = eggVideoInfoCover.getExpandArea();
                        // Grid sizing: the expand area is one column width tall, and the select
                        // area two fifths of that unless captions are hidden, so a 300 px column
                        // gives 120 px. The icon fills its parent.
                        if ((imageHeight > 0) && isGrid){
                            try {
                                if ((pickBuffer != null) && (pickBuffer.getLayoutParams().height != imageHeight)){
                                    pickBuffer.getLayoutParams().height = imageHeight;
                                    View statusBox = eggVideoInfoCover.getSelectArea();
                                    if (statusBox != null) {
                                        if (MyApp.instance.isGridCaptionHidden()) {
                                            AppUtils.hideView(statusBox);
                                        } else {
                                            AppUtils.showView(statusBox);
                                            if (statusBox.getLayoutParams().height != imageHeight * 2 / 5) {
                                                statusBox.getLayoutParams().height = imageHeight * 2 / 5;
                                            }
                                        }
                                    }
                                }
                            }catch(Exception ex){}
                            try {
                            if ((renderTarget != null) && (renderTarget.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)){
                                renderTarget.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            }catch(Exception ex){}
                        }
                        ListBinder.bindListItem(file.toString(), getActivity(), true, eggVideoInfoCover, getListAdapter(), n, flag, file, subtitle);
                    }catch(Exception ex){}
                }

                @Override
                public boolean onItemClick(View ctx, TreeNode node, RecyclerView.ViewHolder holder) {
                    try {
                        // Any pending open is cancelled before a new tap is handled.
                        MyApp.instance.cancelPendingOpen();
                        MyApp.instance.setPendingPath(null);
                        MyApp.instance.setPendingName(null);
                    } catch (Exception ex) {
                    }
                    try{
                        int n = holder.getAdapterPosition();
                        FileRecord ftpEntry = ((ItemData)node.getData()).source;
                        if (ftpEntry == null) return false;
                        // In selection mode the tap toggles the check instead of opening.
                        try {if (hasLoadedPageOf(FileBrowserBase.this)) {
                            toggleItemSelection(FileBrowserBase.this, holder, n, node);
                            return true;
                        }
                        }catch(Exception ex){}
                        // The last argument is true for an expanded node (a bookmarked file's own row,
                        // which opens the file where it was left); a bookmark row opens at its place.
                        return forwardItemClick(FileBrowserBase.this, getListAdapter(), ctx, n, ftpEntry.toString(), node.isExpanded());
                    }catch(Exception ex){}
                    return false;
                }

                @Override
                public boolean onItemLongClick(View ctx, TreeNode node, RecyclerView.ViewHolder holder) {
                    try {
                        MenuTab currentTab = getCurrentTab();
                        // A long press does nothing on the find tab; elsewhere it enters selection
                        // mode or widens the bar.
                        if (currentTab == MenuTab.MENU_TAB_FIND) return false;
                        handleMenuClick(ctx);
                    } catch (Exception ex) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void onSwipeEnabledChanged(boolean enabled) {
                    if (getViewPager(FileBrowserBase.this) != null){
                        try{
                            // Swiping is re-enabled only when the setting allows it, and the pager
                            // is touched only on a change.
                            if (enabled) enabled = MyApp.instance.isPageSwipeEnabled();
                            if(getViewPager(FileBrowserBase.this).isUserInputEnabled() != enabled)
                            getViewPager(FileBrowserBase.this).setUserInputEnabled(enabled);
                        }catch(Exception ex){}
                    }
                }

                @Override
                public void onPageSwipe(int currentItem, boolean userScroll) {
                    super.onPageSwipe(currentItem, userScroll);
                    // Reaching page index 3 with the exit setting on posts an app exit 50 ms
                    // later.
                    if ((currentItem == 3) && (MyApp.instance.isExitOnLastPage())){
                        MyApp.instance.sendMessageDelayed(MessageCode.WM_APP_EXIT.getCode(), 50L);
                    }
                }

                @Override
                public void onZoomIn() {
                    super.onZoomIn();
                    try {
                  // Zooming in steps the tab's size code up by one and stops at the largest. The
                  // scroll position is saved, the size stored, and WM_FILELIST_GRID_CHANGE makes
                  // setIconSize apply it.
                  TextSize currentText = MyApp.instance.loadTabState(getCurrentTab());
                  if (currentText == TextSize.getLargest()) return;
                  try{getListAdapter().saveScrollPosition();}catch(Exception ex){}
                  TextSize nextText = TextSize.fromCode(currentText.getCode() + 1);
                  MyApp.instance.saveTabState(getCurrentTab(), nextText);
                  MyApp.instance.saveSettings(getActivity());
                  try {
                      AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_FILELIST_GRID_CHANGE.getCode());
                  }catch(Exception ex){}
                }catch(Exception ex){}
                }

                @Override
                public void onZoomOut() {
                    super.onZoomOut();
                    try {
                  // Zooming out works the same way, stopping at the smallest size.
                  TextSize currentText = MyApp.instance.loadTabState(getCurrentTab());
                  if (currentText == TextSize.getSmallest()) return;
                  try{getListAdapter().saveScrollPosition();}catch(Exception ex){}
                  TextSize nextText = TextSize.fromCode(currentText.getCode() - 1);
                  MyApp.instance.saveTabState(getCurrentTab(), nextText);
                  MyApp.instance.saveSettings(getActivity());
                  try {
                      AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_FILELIST_GRID_CHANGE.getCode());
                  }catch(Exception ex){}
                }catch(Exception ex){}
                }
            };
            if (listAdapter == null){
            this.listAdapter = new FileListView(getTabIndex(), null, recyclerView, Collections.singletonList(new ZipListAdapter(iconMode)), listener);
            this.listAdapter.setMode(getTabIndex());
            return true;
            }else{
                this.listAdapter.setCallbacks(listener);
                this.listAdapter.setMode(getTabIndex());
                this.listAdapter.setZoomEnabled(MyApp.instance.isPinchZoomEnabled());
                updateHistoryView();
            }
        }catch(Exception ex){}
        return false;
    }

    /**
     * Built once and cached. startLoad filters on the current thread through openFolderAndFilter,
     * and a null result (another tab, the folder open mode, or a failure) ends with false.
     * Otherwise grouping or sorting runs on backgroundQueue, and finishOpen fills the list on the
     * UI thread.
     */
    protected CacheManager.CancelSignal getOperationListener() {
        if (this.cancelSignal != null) return this.cancelSignal;

        final CacheManager.CancelSignal onOperationListener = new CacheManager.CancelSignal() {
            public boolean startLoad(final AppCompatActivity context,
                                     final String path, final List files,
                                     final boolean syncAll) {
                try {
                    getListAdapter().setHasExtra(false);
                    final List result = openFolderAndFilter(context, path, files);
                    if (result == null) return false;
                    final boolean refresh = (getCurrentTab() == MenuTab.MENU_TAB_FILE)
                            && (isInEditFolder(path));
                    // Files in the edit folder are grouped by normalizeFileList with a fresh
                    // cache; others are sorted by sortFileList.
                    if (refresh) selectionState.clear();
                    backgroundQueue.post(() ->
                            loadInBackground(refresh, context, result, path, syncAll));
                    return true;
                } catch (Exception ax) {
                    return false;
                }
            }

            private final void loadInBackground(final boolean syncAll, final AppCompatActivity context, final List files,
                                          final String path, final boolean hasMore) {
                try {
                    AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_NOW.getCode());
                    if (syncAll) {
                        normalizeFileList(context, files);
                    } else {
                        sortFileList(context, path, files);
                    }
                    // The progress-close message is sent again in finally, so on success it goes
                    // out twice.
                    AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
                    ThreadUtil.runOnUi(getActivityContext(), () -> {
                        finishOpen(context, path, files, hasMore);
                    });
                }catch(Exception ex){
                }finally {
                    AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
                }
            }

            private final void finishOpen(final AppCompatActivity context,
                                          final String path, final List files,
                                          final boolean hasMore) {
                sortAndOpenFolder(context, path, files, hasMore);
                // A list marked dirty while it was being filled is asked to refresh once more.
                if (getListAdapter().dirty) {
                    getListAdapter().requestRefresh();
                }
            }

            @Override
            public boolean onOpen(AppCompatActivity context, String path, List files) {
                return startLoad(context, path, files, false);
            }

            @Override
            public boolean onOpenSync(AppCompatActivity context, String path, List files) {
                return startLoad(context, path, files, true);
            }
        };

        this.cancelSignal = onOperationListener;
        return onOperationListener;
    }

    public void applyColors(boolean force) {
        try {
            // Skips the work when the theme name equals the applied one ignoring case, unless
            // forced. Otherwise the background, edit-text and icon colours follow the theme, and
            // the favourites tab tints one extra view.
            if (!force) {
                // Case is ignored when theme names are compared.
                boolean sameTheme = appliedThemeName.equalsIgnoreCase(ThemeUtils.getThemeName());
                if (sameTheme) return;
            }
            appliedThemeName = ThemeUtils.getThemeName();
            View root = getRootView();
            Context ctx = root.getContext();
            StyleHolder t = ThemeUtils.themeColors;
            ThemeUtils.applyColorsExceptButtons(ctx, false, Color.parseColor(t.backgroundColor), root.findViewById(2131297497));
            // Black text goes with a light theme, white with a dark one.
            boolean light = MyApp.instance.isLightTheme(getActivityContext());
            final View firstRow = getFirstRowView();
            final View secondRow = getSecondRowView();
            View tabContent = getTabContentView();
            EditText firstText = (EditText) firstRow.findViewById(2131297083);
            EditText secondText = (EditText) secondRow.findViewById(2131297083);
            if ((firstText != null) && (secondText != null)) {
                firstText.setTextColor(ColorStateList.valueOf(
                        light ? Color.BLACK : Color.WHITE));
                secondText.setTextColor(ColorStateList.valueOf(
                        light ? Color.BLACK : Color.WHITE));
            }
            // The two button ids are first made transparent and then given their drawable, in the
            // root and in each row.
            int transparent = Color.parseColor("#00000000");
            ThemeUtils.applyColorsToIds(root.getContext(), true, transparent, 2131296494, 2131296493);
            ThemeUtils.applyColorsById(root.getContext(), 2131230919, true, 2131296494, 2131296493);

            ThemeUtils.applyColorsToViewList(root, true, Color.parseColor(t.backgroundColor), firstRow.findViewById(2131296494), firstRow.findViewById(2131296493),
                    secondRow.findViewById(2131296494), secondRow.findViewById(2131296493));

            ThemeUtils.applyColorsToViews(root, 2131230926, true, firstRow.findViewById(2131296494), firstRow.findViewById(2131296493),
                    secondRow.findViewById(2131296494), secondRow.findViewById(2131296493));
            ThemeUtils.tintImageViews(getActivityContext(), firstRow);
            ThemeUtils.tintImageViews(getActivityContext(), secondRow);
            try {
                getContainerView().setBackgroundColor(Color.parseColor(t.backgroundColor));
            } catch (Exception ex) {
            }
            t = ThemeUtils.themeColors;
            tabContent.setBackgroundColor(Color.parseColor(t.backgroundColor));
            ThemeUtils.applyColorsToViews(tabContent, 2131230965, true, getTitleView());
            try{getTitleView().setTextColor(Color.parseColor(t.textColor));}catch(Exception ex){}

            ThemeUtils.applyColorsToChildIds(firstRow, true, transparent, 2131296494, 2131296493);
            ThemeUtils.applyColorsToViewIds(firstRow, 2131230919, true, 2131296494, 2131296493);
            ThemeUtils.applyColorsToChildIds(secondRow, true, transparent, 2131296494, 2131296493);
            ThemeUtils.applyColorsToViewIds(secondRow, 2131230919, true, 2131296494, 2131296493);
            if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                ThemeUtils.applyColorsToViewIds(tabContent, 2131230957, true, 2131298172);
            }
            ThemeUtils.applyColorsToViewIds(tabContent, 2131230957, true, 2131296527, 2131296529, 2131296528, 2131296480, 2131296482, 2131296481, 2131296688, 2131296686);

        }catch(Exception ex){}
    }


    /** Asks the tab to refresh in the given way (see notifyTabUpdate). */
    public void refresh(RefreshMode mode) {
        notifyTabUpdate(mode);
    }

    /** Turns the entry's thumbnail on or off in the list, then runs done. */
    public void setThumbnailEnabled(String path, boolean enabled, Runnable done) {
        try {
            // The list row for path is replaced by the parsed record with the enabled flag set;
            // done runs whether or not the row was found.
            FileRecord record = FileRecord.parse(path);
            int index = getListAdapter().indexOfPath(path);
            if (record != null && index >= 0) {
                record.setEnabled(enabled);
                getListAdapter().replaceFileAt(index, record);
            }
        } catch (Exception ignored) {
        }
        if (done != null) done.run();
    }

    /** Empties the reading history (the last viewed file too, else the save adds it back), stores it and reloads the history tab. */
    static void clearHistory(FileBrowserBase browser) {
        app.viewer.RecentFiles history = MyApp.instance.getHistory();
        history.clearItems();
        MyApp.instance.saveHistory(browser.getActivityContext());
        history.saveList(browser.getActivityContext(), history.getItems());
        browser.refreshTab(MenuTab.MENU_TAB_HISTORY.getIndex(), RefreshMode.RELOAD);
        if (browser.getCurrentTab() == MenuTab.MENU_TAB_HISTORY) browser.canSwipe();
    }

    /** Opens the folder in this tab. */
    public boolean goToFolder(String path) {
        return openPath(path, false);
    }

    /** The folder the browser starts from when it has none (the viewer's default path). */
    protected String getDefaultPath() {
        return MyApp.settings.getDefaultPath();
    }

    /** The status line under the list. */
    public EzSimpleTextView getInfoTextView() {
        return statusTextView;
    }

    /** Asks for a new folder's name in path (the new-folder dialog, as MENU_ID_FILE_NEW_FOLDER opens). */
    static void createNewFolder(FileBrowserBase browser, String path) {
        browser.createFileDialog(path);
    }

    /** Puts the path into the reading history. */
    public void addHistory(String path) {
        addToHistory(path);
    }

    /** Takes the path off the reading history and stores the history. */
    public void removeHistory(String path) {
        MyApp.instance.removeHistory(getActivityContext(), path, true);
    }

    /** The selection bar closes: the checks go and the list is back to plain taps. */
    private void onCloseClick(View v) {
        AppUtils.hideView(getTopGroup());
        getListAdapter().endSelection();
    }

    /** The selected items become favourites. */
    private void onAddFavoriteClick(View v) {
        // Each selected record is added with an empty remark; addFavorite skips those already in
        // favourites.
        for (Object item : getListAdapter().getSelectedItems()) {
            addFavorite(((FileRecord) item).toString(), "", ((FileRecord) item).isFile());
        }
    }

    /** The selected files start over: their reading positions are reset. */
    private void onResetFileClick(View v) {
        for (Object item : getListAdapter().getSelectedItems()) {
            MyApp.settings.resetFileItem(getActivityContext(), (FileRecord) item);
        }
        refreshList(getRootView());
    }

    /** The folder shown becomes the sync folder. */
    private void onSyncFileSelectClick(View v) {
        MyApp.settings.setSyncFolder(MyApp.instance.currentFolderPath);
        MyApp.settings.save(getActivityContext());
    }

    /** The selected files are added to the saved image split list. */
    private void onSplitDataAddClick(View v) {
        List list = MyApp.settings.loadImageSplitModes(getActivityContext());
        for (Object item : getListAdapter().getSelectedItems()) {
            String path = ((FileRecord) item).getFirstSegment();
            // Paths already in the list are not added twice.
            if (!list.contains(path)) list.add(path);
        }
        MyApp.settings.saveSplitList(getActivityContext(), list);
    }

    /** The selected files are taken out of the saved image split list. */
    private void onSplitDataDelClick(View v) {
        List list = MyApp.settings.loadImageSplitModes(getActivityContext());
        for (Object item : getListAdapter().getSelectedItems()) {
            list.remove(((FileRecord) item).getFirstSegment());
        }
        MyApp.settings.saveSplitList(getActivityContext(), list);
    }

    private void onThumbDeleteClick(View v) {
        // Both thumbnail caches are cleared, then the bar resets.
        clearThumbnailCache();
        refreshList(getRootView());
    }

    private void onClickDown(View v) {
        scrollToBottom(v);
    }

    private void containerViewBind(View root) {
        // Shows the layout view that bindHeaderButtons passes in.
        AppUtils.showView(root);
    }

    /** The history menu's delete: the history dialog (this entry, or the whole history). */
    private void showNameInputDialog(String record) {
        showHistoryOptionsDialog(record);
    }

    /** Opens the path in this browser; r runs once it is opened. */
    private void removeFromTabs(AppCompatActivity activity, FileBrowserBase browser, String path, boolean reload, Runnable r) {
        // TabRefreshHelper gets path for this tab. The page itself reopens from the root path, and
        // r runs on the UI thread afterwards.
        TabRefreshHelper.updateTabPath(browser.getCurrentTab(), path);
        if (reload) browser.notifyTabUpdate(RefreshMode.RELOAD);
        browser.openRootPath(false);
        if (r != null) ThreadUtil.runOnUi(activity, r);
    }

    /**
     * Compresses the folder into a ZIP of its name beside it (MENU_ID_FILE_ZIP) with ArchiveExtractor's
     * zip helpers, on loadQueue as the unpacking runs; a file already of that name is kept. The
     * unpacking's messages tell how it went, and the list reloads.
     */
    private void compressFolder(String folder) {
        loadQueue.execute(() -> {
            String path = AppUtils.trimTrailingSlash(folder);
            // The ZIP is named path + ".zip". Adding runs only when opening succeeded, and
            // closeZip runs either way.
            boolean ok = ArchiveExtractor.openZipFile(path + ".zip", true) && ArchiveExtractor.addToZipFile(path);
            ArchiveExtractor.closeZip();
            MessageDispatcher.showResource(getActivityContext(), ok ? LogFilter.NORMAL : LogFilter.ERROR, ok ? 2131821777 : 2131821705);
            if (ok) MyApp.instance.postNowAt(MessageCode.WM_FILELIST_RELOAD.getCode(), new String[0]);
        });
    }
}
