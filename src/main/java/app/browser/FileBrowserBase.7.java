package app.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.files.FileRecord;
import app.files.TextFiles;
import app.image.FileGroupResolver;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ViewMode;
import app.text.AttributeMap;
import app.text.FileStore;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.SettingsDialog3;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.easyview.recyclerview.TextListAdapter;
import com.alvario.ezlib.text.EzSimpleTextView;
import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import core.LibraryState;
import app.viewer.ThemeUtils;
import download.PausableTaskQueue;
import ui.filelist.ListBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FileBrowserBase {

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
            getListAdapter().clearCache();
            getListAdapter().stopScroll();
        } catch (Exception e) {}
    }

    public void updateFileList(Context context, List paramList) {
        try {
            // Without a title view nothing is changed, not even the colors.
            if (titleView == null) return;
            
            // 设置文本颜色
            try {
                String colorStr = ThemeUtils.Drawables.accentColor;
                // If the accent color string cannot be parsed, the colors keep their previous
                // values and the text is still cleared.
                int color = Color.parseColor(colorStr);
                AppUtils.setTextColorCompat(getInfoTextView(), color);
                AppUtils.setTextColorCompat(titleView, color);
            } catch (Exception e) {}
            
            // 清空文本
            AppUtils.setText(titleView, "");
            
            // The title is cleared before this check, so a null list leaves it blank.
            if (paramList == null) return;
            
            // 检查是否有额外情况
            boolean hasExtra = getListAdapter().isHasExtra();
            // An empty list never shows the extra state, whatever the adapter reports.
            if (paramList.isEmpty()) hasExtra = false;
            
            boolean finalHasExtra = hasExtra;
            // The summary is deferred through the task queue. The flag is copied to a final local
            // because the lambda captures it.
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

    public boolean handleMessage(Message message) {
        try {
            int msgCode = message.what;
            // If fromCode yields null, the switch below throws and the outer catch returns false.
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
                    MyApp.app.showProcessDialog(getActivityContext());
                    return true;
                    
                case MSG_FILE_PROCESS:
                    MyApp.app.updateProcessDialog(getActivityContext(), currentFolder);
                    return true;
                    
                case MSG_FILE_PROCESS_CLOSE:
                    MyApp.app.closeProcessDialog(getActivityContext());
                    return true;
                    
                case MSG_FILE_LIST_ERROR:
                    ToastHelper.dismiss();
                    MyApp.app.showErrorMessage(paramActivity, messageCode);
                    MyApp.app.closeWaitDialog(paramActivity);
                    // The list is refreshed before any fallback navigation. Only the file tab then
                    // moves to a different folder.
                    refreshList(getRootView());
                    
                    if (getCurrentTab() == MenuTab.MENU_TAB_FILE) {
                        // 依次尝试当前路径、默认 SD 路径、主路径和默认路径，最后退回到 #SD
                        String defaultPath = AppUtils.toPath(MyApp.app.currentPath);
                        if (defaultPath.equals("/") || StorageHelper.isRelativeAlias(paramActivity, defaultPath)) {
                            defaultPath = "";
                        }
                        if (defaultPath.isEmpty()) {
                            defaultPath = AppUtils.toPath(StorageHelper.defaultSdPath);
                            if (defaultPath.equals("/") || StorageHelper.isRelativeAlias(paramActivity, defaultPath)) {
                                defaultPath = "";
                            }
                            if (defaultPath.isEmpty()) {
                                defaultPath = MyApp.app.getHomePath(paramActivity);
                                if (defaultPath.equals("/") || StorageHelper.isRelativeAlias(paramActivity, defaultPath)) {
                                    defaultPath = "";
                                }
                                if (defaultPath.isEmpty()) {
                                    defaultPath = MyApp.app.getDefaultPath();
                                    if (defaultPath.equals("/") || StorageHelper.isRelativeAlias(paramActivity, defaultPath)) {
                                        defaultPath = "";
                                    }
                                    if (defaultPath.isEmpty()) {
                                        defaultPath = StorageHelper.getVolumeRootPath(paramActivity, "#SD");
                                    }
                                }
                            }
                        }
                        
                        // Applies the same rule once more to whichever value was chosen, falling
                        // back to the "#SD" volume root.
                        if (defaultPath.equals("/") || StorageHelper.isRelativeAlias(paramActivity, defaultPath)) {
                            defaultPath = StorageHelper.getVolumeRootPath(paramActivity, "#SD");
                        }
                        
                        openPath(StorageHelper.resolvePath(paramActivity, defaultPath), false);
                    }
                    return true;
                    
                case MSG_FILE_LIST_REQ:
                    openPath(paramString1, false);
                    return true;
                    
                case MSG_FILE_LIST_ADD:
                    String cacheFileListPath = AppUtils.getBundleString(message.getData(), "file_list_path");
                    if (cacheFileListPath == null || cacheFileListPath.isEmpty()) {
                        // If the message carries no list path, the path from the cache's last list
                        // data is used.
                        cacheFileListPath = AppUtils.getBundleString(FileBrowser.getCache().getLastListData(), "file_list_path");
                    }
                    List cacheFileList = AppUtils.getBundleStringList(message.getData(), "file_list");
                    return getOperationListener().f(paramActivity, cacheFileListPath, cacheFileList);
                    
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
                    // An album scan clears albumScanPath and switches to list mode. A plain list
                    // result uses ViewMode.NONE.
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
                        // For a scan whose path is not a relative alias, the entries go into
                        // pendingItems and the listener receives an empty path. A relative-alias
                        // path is passed through instead.
                        if (!StorageHelper.isRelativeAlias(paramActivity, fileListPath)) {
                            pendingItems.clear();
                            List fileRecords = AppUtils.parseEntries(fileList);
                            pendingItems.addAll(fileRecords);
                        } else {
                            resolvedPath = fileListPath;
                            MyApp.app.albumScanPath = "";
                        }
                    } else {
                        resolvedPath = fileListPath;
                    }
                    
                    return getOperationListener().g(paramActivity, resolvedPath, fileList);
                    
                case WM_FILELIST_REFRESH_UPDATE:
                case WM_FILELIST_REFRESH:
                    if (getListAdapter() == null) return false;
                    
                    try {
                        // The selection is rebuilt only when no scroll is pending.
                        if (!getListAdapter().isPendingScroll()) {
                            List selectedList = ListBinder.buildPathListWith(getActivityContext(), getListAdapter(), paramString1);
                            getListAdapter().setSelectedFiles(selectedList);
                        }
                        
                        getListAdapter().refreshAdapter();
                        
                        // First path and count are reset first, so an empty adapter publishes ""
                        // and 0.
                        MyApp.app.setListFirstPath("");
                        MyApp.app.setListCount(0);
                        
                        if (getListAdapter().getCount() > 0) {
                            MyApp.app.setListFirstPath(getListAdapter().getPathAt(0));
                            MyApp.app.setListCount(getListAdapter().getCount());
                        }
                        
                        // Only the _UPDATE variant also replaces the adapter's pending items with
                        // the current path list.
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
                    
                case MSG_FILE_NEW_FOLDER_OK:
                    reloadCurrent();
                    return true;
                    
                case MSG_FILE_DELETE_OK:
                    reloadCurrent();
                    return true;
                    
                case MSG_FILE_RENAME_OK:
                    reloadCurrent();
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
        // Exactly one of the three tabs is selected for any filter value.
        AppUtils.setSelectedState(paramView1, favoriteFilter == FavoriteFilter.favAll);
        AppUtils.setSelectedState(paramView2, favoriteFilter == FavoriteFilter.favReadNow);
        AppUtils.setSelectedState(paramView3, favoriteFilter == FavoriteFilter.favReadDone);
    }

    /**
     * Rebuilds the list in place, with directories and files grouped by file type. Each entry is
     * stored under a text key whose first character marks its group. The list is cleared partway
     * through, so an exception after that point is swallowed and leaves the caller with a partly
     * rebuilt list.
     */
    protected void normalizeFileList(AppCompatActivity context, List paramList) {
        try {
            // 确定前缀：prefix1 用于目录，prefix0 用于文件
            boolean filesFirst = MyApp.app.isFilesFirst();
            // Directories get prefix1 and files get prefix0. With files-first the pair is "9"/"2",
            // otherwise "0"/"9". For example, without files-first a folder "Comics" gets the key
            // "0comics" and a file "A.TXT" of group g gets "9g_$_a.txt".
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
                        // This holds the length of the most recently counted key, not a running
                        // maximum. It decides below whether regrouping runs.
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
            // Regrouping runs only past this length. Otherwise every key is kept exactly as built
            // in the first pass.
            if (maxTypeLen > 10) {
                // 过滤文件类型计数
                int valueCount = countMap.size();
                // Drops every group with fewer than two files. The loop runs backwards so that
                // removeAt does not shift entries it has yet to visit. An empty or non-numeric
                // count counts as 0.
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
                    // Directory keys pass through unchanged. A file whose key matchesAnyPrefix
                    // accepts against a surviving group has its first character replaced by "1".
                    // For example, with prefix0 "9", "9g_$_a.txt" becomes "1g_$_a.txt".
                    if (!value0.startsWith(prefix1)) {
                        if (matchesAnyPrefix(countMap, value0)) {
                            value0 = "1" + value0.substring(1);
                        } else {
                            // Any other file goes into the shared "-" group under prefix0, for
                            // example "9-_$_x.bin". If the stored record cannot be parsed, its key
                            // stays unchanged.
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
            while (bool2 && i1 < localObject2.size()) {
                String localObject0 = localObject2.valueAt(i1);
                paramList.add(FileRecord.parse(localObject0));
                i1++;
                bool2 = localObject2.size() > 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Returns the index in pendingItems of the entry naming the same file, or -1 when pendingItems
     * is empty or nothing matches. The input may be a serialized record or a plain path.
     */
    protected int indexOfFile(String paramString) {
        if (pendingItems.isEmpty()) return -1;
        
        FileRecord record = FileRecord.parse(paramString);
        String targetFileName = record != null ? record.getFileName() : paramString;
        // Both sides are trimmed, given a trailing slash and lower-cased before comparing, so
        // "Dir/Sub" and "dir/sub/" match.
        targetFileName = AppUtils.withTrailingSlash(StorageHelper.trimPath(getActivityContext(), targetFileName)).toLowerCase();
        
        for (int i = 0; i < pendingItems.size(); i++) {
            FileRecord pendingItem = (FileRecord) pendingItems.get(i);
            String fileName = pendingItem.getFileName();
            fileName = AppUtils.withTrailingSlash(StorageHelper.trimPath(getActivityContext(), fileName)).toLowerCase();
            if (fileName.equals(targetFileName)) return i;
        }
        return -1;
    }

    public void changeFolder(String paramString) {
        // This has its own try so that a failure to stop scrolling does not skip the reset below.
        try {
            getListAdapter().stopScroll();
        } catch (Exception e) {}
        
        try {
            BookPreloader.resetScheduler(true);
            
            // 确定路径
            String path = (paramString != null && !paramString.isEmpty()) ? paramString : MyApp.app.currentPath;
            
            // 规范化路径
            String normalizedPath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), path));
            
            // The background scanner, worker and cached tasks are stopped only when the target is
            // not a relative alias.
            if (!StorageHelper.isRelativeAlias(getActivityContext(), normalizedPath)) {
                FileBrowser.getCache().getScanner().stop();
                FileBrowser.getCache().getWorker().cancel();
                FileBrowser.getCache().getWorker().clear();
                FileBrowser.getCache().cancelTasks();
            }
        } catch (Exception e) {}
    }

    public void bindView(View paramView, int position, ViewPager2 pager, TabPagerAdapter paramFrontPagerView) {
        try {
            // 检查位置是否匹配
            if (getTabIndex() != position) {
                return;
            }
            
            lastQuery = "";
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
            listAdapter = new RecyclerController(paramView.getContext(), recyclerView, adapter);
            listAdapter.setOrientation(0);
            
            restoreViewState();
            bindToolbarButtons();
            setupPathView();
        } catch (Exception e) {}
    }

    public void updateLoadState() {
        try {
            MenuTab tab = getCurrentTab();
            if (tab == MenuTab.MENU_TAB_FILE) {
                // List mode is remembered only for the file tab. Every other tab records
                // ViewMode.NONE.
                previousMode = MyApp.app.isListModeEnabled() ? ViewMode.LIST : ViewMode.NONE;
            } else {
                previousMode = ViewMode.NONE;
            }
        } catch (Exception e) {}
    }

    public void showOptionsDialog(View paramView) {
        try {
            SettingsDialog3.SettingsCallback callback = new SettingsDialog3.SettingsCallback() {
                @Override
                public boolean canApply(SettingsDialog3 paramSettingsDialog3) {
                    try {
                        // If the activity is finishing, the callback still returns true but skips
                        // the footer update and the option message.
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
                favAllTab.setOnClickListener(v -> selectFavAllTab(favAllTab, favReadNowTab, favReadDoneTab, v));
            }
            if (favReadNowTab != null) {
                favReadNowTab.setOnClickListener(v -> selectFavReadNowTab(favAllTab, favReadNowTab, favReadDoneTab, v));
            }
            if (favReadDoneTab != null) {
                favReadDoneTab.setOnClickListener(v -> selectFavReadDoneTab(favAllTab, favReadNowTab, favReadDoneTab, v));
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
                favSortFile.setOnClickListener(v -> selectFavFileTab(favSortAll, favSortFolder, favSortFile, v));
            }
            
            View favLockIcon = tabContentView.findViewById(2131296507);
            if (favLockIcon != null) {
                // Called with dirty2, which is false unless other code changes it.
                updateLockIcon(dirty2);
                favLockIcon.setOnClickListener(v -> toggleSortOrder(v));
            }
            
            View favNameDesc = tabContentView.findViewById(2131296688);
            View favTimeDesc = tabContentView.findViewById(2131296686);
            View favPermIcon = tabContentView.findViewById(2131296689);
            
            updateNameSortIcons(favNameDesc, favTimeDesc, favPermIcon);
            
            if (favNameDesc != null) {
                favNameDesc.setOnClickListener(v -> sortByName(favNameDesc, favTimeDesc, favPermIcon, v));
            }
            if (favTimeDesc != null) {
                favTimeDesc.setOnClickListener(v -> sortByModifyDate(favNameDesc, favTimeDesc, favPermIcon, v));
            }
            if (favPermIcon != null) {
                favPermIcon.setOnClickListener(v -> sortByReadPermission(favNameDesc, favTimeDesc, favPermIcon, v));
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
     * Resets list, folder, library and edit state, and always returns false.
     */
    public boolean exitFileList() {
        refreshList(null);
        clearListState();
        changeFolder("");
        LibraryState.initLibrary(getActivityContext());
        editMode = false;
        updateDisplayTitle("");
        return false;
    }

    public void setupAdapter() {
        try {
            // Checked before initAdapter so that applyTabOptions can tell a first setup from a
            // repeat.
            boolean isNewAdapter = (listAdapter2 == null);
            initAdapter();
            setAdapterSortMode(MyApp.app.getListSortMode());
            listAdapter2.applyLayoutType(layoutMode, true);
            listAdapter2.setScrollable(false);
            listAdapter2.setMode(getTabIndex());
            listAdapter2.setSortFlag(autoSortGroup);
            listAdapter2.setTouchEnabled(autoRefresh2);
            listAdapter2.setSelectedIndex(-1);
            
            // Bookmarks are not user-sortable and always use the saved bookmark order.
            if (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
                listAdapter2.setSortable(false);
                listAdapter2.sortOrder = MyApp.app.getBookmarkSortOrder();
            }
            
            applyConfiguration();
            applyTabOptions(getCurrentTab(), isNewAdapter);
        } catch (Exception e) {}
    }

    /**
     * Returns null when the saved list file is invalid or cannot be read. Otherwise it returns the
     * parsed entries.
     */
    protected List loadSavedFileList() {
        String fileListPath = MyApp.app.getSavedListPath();
        boolean fileExists = TextFiles.isValidFile(getActivityContext(), fileListPath);
        if (!fileExists) return null;
        
        List fileList = TextFiles.readLinesAuto(getActivityContext(), fileListPath, true);
        if (fileList == null) return null;
        
        fileList = AppUtils.parseEntries(fileList);
        return fileList;
    }

    public void applyConfiguration() {
        // If the resources cannot be read, onConfigChanged is still called, with null.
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
        return canShowTabs(true);
    }

    public void toggleHeaderVisibility() {
        try {
            // The new state is stored in a static field, so it is shared by every instance, and it
            // is also saved to the settings.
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
            
            boolean buttonsEnabled = MyApp.app.isNavButtonsEnabled(getActivityContext());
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
        try {
            View container = getContainerView();
            if (container == null) return;
            
            // Cleared first so that a failed lookup leaves it null, which makes updateFileList
            // return early.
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
     * Static, so a header toggle in one browser applies to all of them.
     */
    private static boolean fastScrollEnabled;

    public final int[] favSortIds = {2131297596, 2131297598, 2131297594, 2131297592};

    public final int[] favorActionIds = {2131297573, 2131297575, 2131297572, 2131297571};

    public ViewMode previousMode;

    /**
     * Assigns ViewMode.NONE to both previousMode and currentMode.
     */
    public ViewMode currentMode = previousMode = ViewMode.NONE;

    public boolean autoSortGroup = false;

    public boolean editMode = false;

    protected final FileStore selectionState = new FileStore();

    public boolean autoRefresh2 = true;

    protected String lastQuery = "";

    protected boolean dirty2 = false;

    protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;

    protected ListLayoutType layoutMode = ListLayoutType.VERT;

    private int tabIndex = 0;

    private ViewPager2 pager = null;

    private TabPagerAdapter adapter = null;

    private RecyclerController listAdapter = null;

    private FileListView listAdapter2 = null;

    private View rootView = null;

    private String currentFolder = "";

    protected EzSimpleTextView titleView = null;

    protected View anchorView = null;

    protected final PausableTaskQueue mainHandler = new PausableTaskQueue();

    protected final List pendingItems = new ArrayList<>();
}
