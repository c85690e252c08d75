package app.browser;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.ftp.CacheManager;
import settings.AutoOpenMode;
import app.reader.settings.ContentType;
import app.reader.settings.CopyMode;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import settings.OpenTarget;
import app.reader.settings.ResetMode;
import app.reader.settings.StartupView;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;
import app.settings.MainMenuPanel;
import app.text.FileStore;

import chooser.DialogHost;
import chooser.FileChooserListener;

import app.viewer.AppController;
import app.viewer.FileBrowser;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;
import app.viewer.ViewerDefaults;

import document.DocumentEntry;

import download.PausableTaskQueue;
import download.ThreadUtil;

import ui.filelist.ListBinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.InputDialog;
import com.alvario.easyview.dialog.InputDialog2;
import com.alvario.easyview.dialog.NameInputDialog;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.ezview.FileOpener;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class FileBrowserBase {

    /** 宿主回调实例 */
    private final HostCallbacks callbacks;

    /**
     * The four orderings run in this order: date, time, name, random.
     */
    public final int[] favSortIds = {
            R.id.menu_play_list_order_by_date,
            R.id.menu_play_list_order_by_time,
            R.id.menu_play_list_order_by_name,
            R.id.menu_play_list_order_by_random
    };
    /**
     * The same four orderings as favSortIds, in the same positions, for the second set of menu
     * ids.
     */
    public final int[] favFolderIds = {
            R.id.menu_play_list_order_by_date2,
            R.id.menu_play_list_order_by_time2,
            R.id.menu_play_list_order_by_name2,
            R.id.menu_play_list_order_by_random2
    };
    public final int[] favorActionIds = {
            R.id.action_add_favorite,
            R.id.action_update_favorite,
            R.id.action_remove_favorite,
            R.id.action_clear_favorites
    };

    /**
     * Each queue is its own instance, so pausing one kind of work leaves the others running.
     */
    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
    protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();
    protected final PausableTaskQueue actionQueue = new PausableTaskQueue();

    public boolean busy = false;
    public ViewMode previousMode = ViewMode.NONE;

    public ViewMode currentMode = ViewMode.NONE;

    public boolean keepScroll = false;

    public String currentPath2 = "";

    protected final FileStore selectionState = new FileStore();

    public String currentPath3 = "";

    protected boolean dirty = false;
    protected long lastRefreshTime = 0;

    /** 当前收藏过滤状态 */
    protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;
    /** 当前布局模式 */
    protected ListLayoutType layoutMode = ListLayoutType.VERT;

    private ViewPager2 pager = null;
    private TabPagerAdapter adapter = null;
    private RecyclerController listAdapter = null;
    private TextView emptyText = null;
    private FastScrollRecyclerView recyclerView = null;
    private View contentView = null;
    private View fabView = null;
    private View containerView = null;
    private TextSize currentTab = ViewerDefaults.defaultViewMode;

    private CacheManager.CancelSignal pendingCallback = null;

    private MainMenuPanel actionBar = null;
    protected EzSimpleTextView titleView = null;

    /**
     * Returns false if the popup cannot be created or anything throws, and true once it is shown.
     * All entries share group 1 and order Menu.NONE, so they appear in the order added, with the
     * subclass entries from addContextMenuItems last.
     */
    private boolean showFileMenu2(FileListView listView, View anchor, String path, FileRecord item, boolean isFile) {
        try {
            PopupMenu menu = AppUtils.createPopupMenu(anchor);
            if (menu == null) return false;
            // PopupMenu.setGravity exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                menu.setGravity(Gravity.END);
            }

            Menu root = menu.getMenu();
            int groupId = 1;
            int order = Menu.NONE;
            // The same menu id either marks or unmarks, depending on the current state.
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
            // The shortcut entry is offered only for files, on API 26 or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isFile) {
                root.add(groupId, MenuId.MENU_ID_SHORTCUT_ADD.getId(), order, R.string.menu_add_shortcut);
            }
            // Cache clearing is offered only for relative alias paths.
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
                openRootPath(false);
            }
        } catch (Exception ignored) {
        }
    }

    /** 输入名称后在指定路径下执行创建 */
    private void createFileDialog(String path) {
        try {
            // Both cancel and confirm clear the notice. On confirm a reload is requested before
            // creation starts, and onFileCreated reloads again once the file exists.
            InputDialog dialog = new InputDialog(getActivityContext(), path, new InputDialog.InputListener() {
                @Override
                public void onCancel(InputDialog dlg) {
                    MyApp.config.clearNotice2();
                }

                @Override
                public void onConfirm(InputDialog dlg, String name) {
                    try {
                        MyApp.config.clearNotice2();
                        if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                            TabRefreshHelper.requestFileReload();
                        } else {
                            refreshTab(getTabIndex(), RefreshMode.RELOAD);
                        }
                        FileBrowser.getCache().createFile(getActivityContext(), getHandler(),
                                new CacheManager.CancelSignal() {
                                    // Always valid, so this callback is never treated as
                                    // cancelled.
                                    @Override
                                    public boolean isValid() {
                                        return true;
                                    }

                                    @Override
                                    public void onFileCreated(AppCompatActivity context) {
                                        MyApp.config.clearNotice2();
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
            getListAdapter().scrollTo(0);
            getListAdapter().getRecyclerView().x1(0);
        } catch (Exception ignored) {
        }
    }

    /** 滚动到底部 */
    private void scrollToBottom(View v) {
        getListAdapter().scrollTo(getListAdapter().getCount());
    }

    private void collapseView(View v) {
        getListAdapter().setFileTab(false);
    }

    /** 切换明细显示 */
    private void applyVisibility(boolean expand) {
        try {
            // The expansion changes only while the top group is visible and an adapter exists.
            if (AppUtils.isVisibleFor(getTopGroup())) {
                if (getListAdapter() != null) getListAdapter().toggleExpandedWith(expand);
            }
        } catch (Exception ignored) {
        }
    }

    private void hideRefresh(View v) {
        getListAdapter().setShowChildren(false);
    }

    /** 收集列表中的文件后执行重命名或移动 */
    private void reloadSelection(View v) {
        // The list is cleared before filling, so a failed getAllFiles leaves it empty rather than
        // holding stale entries.
        getItems().clear();
        try {
            getItems().addAll(getListAdapter().getAllFiles());
        } catch (Exception ignored) {
        }
        // 收藏夹标签执行重命名, 其它标签执行移动
        if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
            showRenameDialog();
        } else {
            showCopyOrMoveDialog(CopyMode.MOVE);
        }
    }

    /** 打开书签编辑对话框 */
    private void openBookmarkDialog(Context context) {
        try {
            String path = MyApp.config.lastOpenPath;
            TabRefreshHelper.editItem(getActivityContext(), path,
                    new TextInputDialog.TextInputListener() {
                        @Override
                        public void onConfirm(TextInputDialog dialog, String text) {
                            // 刷新书签标签页
                            FileBrowserBase.this.refreshTab(MenuTab.MENU_TAB_BOOKMARK.getIndex(), RefreshMode.RELOAD);
                            // The pending items are rebuilt from the adapter after every edit.
                            // refreshAfterChange runs only when the bookmark tab is current.
                            FileBrowserBase.this.getListAdapter().setPendingItems(true, ListBinder.buildPathList(FileBrowserBase.this.getActivityContext(), FileBrowserBase.this.getListAdapter()));
                            if (FileBrowserBase.this.getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
                                FileBrowserBase.this.refreshAfterChange();
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private void resetSettings(View v) {
        // The flag is saved before the footer is shown again.
        MyApp.config.setFollowEnabled(false);
        MyApp.config.save(v.getContext());
        showFooter();
    }

    /** 输入两项名称后在指定路径下执行创建 */
    private void createFolderDialog(String path) {
        try {
            NameInputDialog dialog = new NameInputDialog(getActivityContext(), path, new NameInputDialog.RenameListener() {
                @Override
                public void onCancel(NameInputDialog dlg) {
                    MyApp.config.clearNotice2();
                }

                @Override
                public void onConfirm(NameInputDialog dlg, String text1, String text2) {
                    try {
                        MyApp.config.clearNotice2();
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
                                MyApp.config.clearNotice2();
                                try {
                                    // The pending items are built from the target path before
                                    // reloading, so the reload shows that folder.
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
        // The reset runs only when the dialog is confirmed.
        ThemeUtils.showConfirmDialog(v1.getContext(), 0,
                R.string.menu_follow_reset_confirm, () -> resetSettings(v1));
    }

    /** 显示选择菜单 */
    private void showSelectMenu(View v) {
        try {
            // items and menuIds are parallel lists. The index given to the listener selects from
            // both, so each entry must be added to both in the same order. The array indices 0, 1
            // and 2 must line up with all, none and reversal.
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
                                FileBrowserBase.selectAll(FileBrowserBase.this);
                                break;
                            case MENU_ID_SELECT_NONE:
                                FileBrowserBase.selectNone(FileBrowserBase.this);
                                break;
                            case MENU_ID_SELECT_REVERSAL:
                                FileBrowserBase.selectReversal(FileBrowserBase.this);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                    // Returns true even when the chosen action throws.
                    return true;
                }
            };

            AppUtils.showDialogList(v, items, listener);
        } catch (Exception ignored) {
        }
    }

    /** 从上级目录开始选择文件夹 */
    private void showNewFolderDialog(String path) {
        try {
            // The chooser starts at the parent of the given path.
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
                        MyApp.config.clearNotice2();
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
        // The flag is flipped and saved before the tab visibility follows it.
        boolean visible = !MyApp.config.isListExpanded();
        MyApp.config.setListExpanded(visible);
        MyApp.config.save(getActivityContext());
        updateTabVisibility(visible);
    }

    private void reloadListing() {
        // Each incrementUpdate is paired with a decrementUpdate in finally, so the counter stays
        // balanced when updateAll throws.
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
        // Deletes both the memory and the disk cache directories.
        String memKey = MyApp.config.getMemoryCacheDir();
        FileUtils.deleteFile(getActivityContext(), memKey);
        FileUtils.deleteFile(getActivityContext(), MyApp.config.getDiskCacheDir());
    }

    private void onClickUp(View v) {
        refreshFileTab();
    }

    /**
     * Same bracket as reloadListing, but it calls updateAll(false).
     */
    private void reloadFull() {
        try {
            getListAdapter().incrementUpdate();
            getListAdapter().updateAll(false);
        } catch (Exception ignored) {
        } finally {
            getListAdapter().decrementUpdate();
        }
    }

    /** 添加待收藏的元素列表 */
    private void applyItems(List items) {
        // Null or empty lists never reach addAllFavorites.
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
        // folder becomes the new browsePath and is navigated to. Every exception is swallowed, so
        // a failure leaves whatever state was already changed.
        try {
            String targetPath;
            MenuTab tab = getCurrentTab();
            // Only tabs other than file and find, and only paths that are not relative aliases,
            // try an alternate record. When one exists it replaces item, so every later step uses
            // it.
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
            // Taken after the possible replacement above, so it reflects the alternate record when
            // one was used.
            String itemPathStr = item.toString();

            // Set before any branch, so it is recorded even when the file goes to an external app.
            MyApp.config.selectedPath = targetPath;

            if (tab == MenuTab.MENU_TAB_FILE) {
                try {
                    ListBinder.rememberRecentFolder(listView, MyApp.config.browsePath);
                } catch (Exception ignored) {
                }
            }

            if (tab == MenuTab.MENU_TAB_FILE) {
                PendingMessageHolder.setPendingMessage(MyApp.config.selectedPath);
            }

            listView.setTargetPosition(position);

            if (!isFile && tab == MenuTab.MENU_TAB_FILE) {
                listView.setPrimaryPath(getActivityContext(), itemPathStr);
            }

            // 文件标签中打开的 zip 路径需要按根列表处理
            boolean useRootList = false;
            // ZIP handling applies only in the file tab, when the startup view is not OPEN and the
            // path is not a relative alias. Any ZIP sets useRootList. A ZIP whose path equals its
            // encoded form is also treated as a folder, with isFile set to false.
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
                if (FileType.isExternal(item.getPath())) {
                    AppUtils.openFile(getActivityContext(), item.getPath());
                    return;
                }

                // Opening a file always reloads the history tab. The current tab is reloaded too,
                // unless it is the file tab.
                MenuTab historyTab = MenuTab.MENU_TAB_HISTORY;
                refreshTab(historyTab.getIndex(), RefreshMode.RELOAD);
                if (tab != MenuTab.MENU_TAB_FILE) {
                    refreshTab(getTabIndex(), RefreshMode.RELOAD);
                }

                // The favorite and bookmark tabs reload only when the target, as resolved so far,
                // is in their lists.
                if (MyApp.config.getFavorites().indexOf(getActivityContext(), targetPath) >= 0) {
                    refreshTab(MenuTab.MENU_TAB_FAVOR.getIndex(), RefreshMode.RELOAD);
                }
                if (MyApp.config.getBookmarks().indexOf(getActivityContext(), targetPath) >= 0) {
                    refreshTab(MenuTab.MENU_TAB_BOOKMARK.getIndex(), RefreshMode.RELOAD);
                }

                // When busy, nothing is opened, but the tab reloads above have already been
                // requested.
                if (!busy) {
                    if (tab == MenuTab.MENU_TAB_FILE || tab == MenuTab.MENU_TAB_HISTORY || tab == MenuTab.MENU_TAB_FAVOR) {
                        if (tab == MenuTab.MENU_TAB_FILE) {
                            if (useRootList) {
                                item.setPageIndex(-6);
                                item.setIsFile(isFile);
                                targetPath = item.toString();
                            }
                        } else if (tab == MenuTab.MENU_TAB_HISTORY) {
                            targetPath = item.getPath();
                        }
                        // lastOpenPath is written again at 637 after further changes to
                        // targetPath; the later value is the one that stays.
                        MyApp.config.lastOpenPath = targetPath;
                        MyApp.config.saveLastOpenPath(targetPath);

                        if (MyApp.config.isOpenFolderMode()) {
                            item.reload(targetPath);
                            item.setIsFile(isFile);
                            // In folder mode the target is cut back to the item path, unless the
                            // inner path is an image or the root list is used.
                            if (FileType.of(item.getInnerPath(false)) != FileType.IMAGE && !useRootList) {
                                targetPath = item.getPath();
                            }
                        } else {
                            // 已读完的非图片文件需先确认是否重新阅读
                            boolean resumable = item.isReadDone() && MyApp.config.getReadDoneMode() == ResetMode.RESET;
                            if (resumable) {
                                if (FileType.of(item.getPath()) == FileType.IMAGE) resumable = false;
                            }
                            if (resumable) {
                                MyApp.config.lastOpenPath = targetPath;
                                MyApp.config.saveLastOpenPath(targetPath);

                                // The bookmark branch sets this flag to true; this path sets it to
                                // false before the prompt.
                                SyncManager.skipPrompt = false;
                                Runnable showTask = () -> showReloadDialog();
                                ThreadUtil.runOnUi(getActivityContext(), showTask);
                                return;
                            }
                            if (useRootList && tab == MenuTab.MENU_TAB_FILE) {
                                item.setPageIndex(-6);
                                item.setIsFile(isFile);
                                targetPath = item.toString();
                            } else {
                                targetPath = item.getPath();
                                if (tab == MenuTab.MENU_TAB_FILE || tab == MenuTab.MENU_TAB_FAVOR) {
                                    // 解析实际打开目标, 首段替换为当前路径
                                    boolean autoOpen = MyApp.config.getAutoOpenMode() != AutoOpenMode.NONE;
                                    // If no open target or record is resolved, targetPath stays
                                    // the plain item path. Otherwise the record's first segment is
                                    // replaced with the item path before it is used.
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
                        // Adding to a bookmark uses page index -1 and the plain path. Opening one
                        // uses the full record string.
                        if (addToBookmark) {
                            item.setPageIndex(-1);
                            item.setIsFile(isFile);
                            targetPath = item.getPath();
                        } else {
                            // PDF 书签需要附加页码
                            FileType itemType = FileType.ofName(item.getLastName());
                            // The page number is appended only when the last segment itself is a
                            // PDF and the list is not empty.
                            if (itemType == FileType.PDF) {
                                List<String> parts = item.getSegments();
                                if (!parts.isEmpty()) {
                                    if (FileType.ofSegment(parts.get(parts.size() - 1)) == FileType.PDF) {
                                        parts.add(String.valueOf(item.getPageNumber()));
                                    }
                                }
                            }
                            item.setIsFile(isFile);
                            targetPath = item.toString();
                        }
                        SyncManager.skipPrompt = true;
                    }
                    MyApp.config.lastOpenPath = targetPath;
                    MyApp.config.saveLastOpenPath(targetPath);

                    // The history tab and the file tab's path are updated before the content is
                    // requested.
                    TabRefreshHelper.refreshTab(historyTab);
                    TabRefreshHelper.updateTabPath(MenuTab.MENU_TAB_FILE, targetPath);

                    FileBrowser.getCache().openContent(getActivityContext(), getHandler(), createFileOpenListener(), targetPath,
                            ContentType.AUTO, false);
                }
                return;
            }

            // 文件夹处理
            ListBinder.needsReload = true;
            AppController.shutdown();
            // Media paths are turned into a tree URI and given persistable read/write permission.
            // An empty URI string skips this. A null DocumentEntry returns without navigating, and
            // grant failures are ignored.
            if (StorageHelper.isMediaRwPath(item.getPath())) {
                String mediaPath = AppUtils.trimTrailingSlash(item.getPath());
                String uriValue = StorageHelper.getPathOrUri(getActivityContext(), mediaPath, false);
                if (!uriValue.isEmpty()) {
                    Uri uri = Uri.parse(uriValue);
                    if (uri != null) {
                        DocumentEntry docFile = DocumentEntry.fromTreeUri(getActivityContext(), uri);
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
            curRecord.reload(MyApp.config.browsePath);
            String curPath = curRecord.joinSegmentsBy("/", false, false);
            curRecord.reload(targetPath);
            String openPathKey = curRecord.joinSegmentsBy("/", false, false);
            // browsePath must be overwritten only after the old key is taken from it at 677, or
            // both keys would come from the new path.
            MyApp.config.browsePath = targetPath;
            TabRefreshHelper.updateTabPath(MenuTab.MENU_TAB_FILE, targetPath);
            TabRefreshHelper.updateReloadState(getCurrentTab(), RefreshMode.INVALIDATE, true);
            if (!curPath.equalsIgnoreCase(openPathKey)) {
                listView.setTargetPosition(-1);
            }
            listView.setItems(ListBinder.buildPathListWith(getActivityContext(), listView, MyApp.config.getBrowseFolder(getActivityContext())));
            MyApp.config.clickedPath = targetPath;
            // The mode is NONE unless a filter is active and the target is not a relative alias,
            // in which case it becomes VIEW.
            currentMode = ViewMode.NONE;

            if (hasFilter() && !StorageHelper.isRelativeAlias(getActivityContext(), targetPath)) {
                currentMode = ViewMode.VIEW;
            }

            // 不在文件标签时, 通知文件标签刷新并切换过去
            if (tab != MenuTab.MENU_TAB_FILE) {
                try {
                    FileBrowserBase fileBrowser = TabRefreshHelper.getTab(MenuTab.MENU_TAB_FILE);
                    if (fileBrowser != null) {
                        fileBrowser.getListAdapter().setActive(false);
                    }
                } catch (Exception ignored) {
                }

                TabRefreshHelper.updateReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE, true);
                AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_TAB_FILE.getCode());
                return;
            }

            // curRecord was reloaded with targetPath at 679, so the steps reset here belong to the
            // folder being opened, not the previous one.
            FileOpener.getInstance().resetSteps(getActivityContext(), curRecord.getPath());
            FileOpener.getInstance().resetIndex();

            TabRefreshHelper.updateReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE, true);

            openPath(targetPath, false);
        } catch (Exception ignored) {
        }
    }

    private void runRefreshDeferred(View v) {
        exitFileList();
    }

    /**
     * The checks are cleared inside the same increment/decrement bracket.
     */
    private void reloadWithIcons() {
        try {
            getListAdapter().incrementUpdate();
            getListAdapter().uncheckAll();
        } catch (Exception ignored) {
        } finally {
            getListAdapter().decrementUpdate();
        }
    }
}
