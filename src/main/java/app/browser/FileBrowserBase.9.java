package app.browser;

import app.config.AppUtils;
import app.config.IntentLauncher;
import app.config.StyleHolder;
import app.files.FileRecord;
import app.files.FileType;
import app.files.ItemType;
import app.files.SortOrder;
import app.ftp.CacheManager;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;
import app.text.FileStore;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.SaveFileDialog;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.ZipListAdapter;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.ThemeUtils;

import download.PausableTaskQueue;
import download.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ui.filelist.ListBinder;

import tree.TreeAdapter;
import tree.TreeNode;

/**
 * Base for a file browser tab. It holds the list view, its callbacks and the work queues, and
 * leaves layout lookups and item actions to subclasses.
 */
public abstract class FileBrowserBase {

    private CacheManager.CancelSignal cancelSignal = null;
    private BookPreloader.PreloadCallback preloadCallback = null;

    // Tells the host whether the list is scrolled to its end.
    public void updateScrollState() {
        try {
            // Nothing is reported until the adapter, the view and the callbacks all exist.
            if ((this.listAdapter2 == null) || (this.recyclerView == null) || (this.callbacks == null)) return;
            try {
                boolean flag = false;
                int n = listAdapter2.getItemCountAlt();
                // This is true only when the last item is visible and the list has moved off its
                // first row. For example, 20 items with rows 5 to 19 visible gives true, while 5
                // items all on screen (first index 0) gives false.
                if ((this.listAdapter2.getLastVisibleIndex() >= n - 1) &&
                        (this.listAdapter2.getFirstVisibleIndex() > 0)) {
                    flag = true;
                }
                // An empty list never reports its end, whatever the visible indices say.
                if (n <= 0) flag = false;
                this.callbacks.onInputEnabledChanged(flag);
            } catch (Exception ex) {
            }
        }catch(Exception ex){}
    }

    /**
     * Only getActivity and getHandler must be implemented. The others default to doing nothing,
     * and getSelectionInfo defaults to null.
     */
    public static abstract class HostCallbacks {
        public abstract AppCompatActivity getActivity();
        public abstract Handler getHandler();
        public void onHide() {}
        public void onPageEvent(boolean allowGrid, String tagName) {}
        public void onInputEnabledChanged(boolean enabled) {}
        public IntentLauncher getSelectionInfo() {
            return null;
        }
    }

    /**
     * Reattaches only when the configuration could be read, and every failure is swallowed.
     */
    public void refreshConfiguration() {
        try {
            Configuration cfg = null;
            try {
                cfg = this.getActivityContext().getResources().getConfiguration();
            } catch (Exception ex) {
            }
            if (cfg != null) {
                attachActivity(this.getActivityContext());
            }
        }catch(Exception ex){}
    }

    /**
     * The callback is created on first use and then reused. Both methods ignore the context, post
     * to the application's main handler and drop any exception.
     */
    protected BookPreloader.PreloadCallback getPreloadCallback() {
        if (this.preloadCallback != null) return preloadCallback;

        this.preloadCallback = new BookPreloader.PreloadCallback() {
            @Override
            public void onItemUpdated(final Context context, final String path) {
                try {
                    AppUtils.sendFileMessageNow(MyApp.instance.getMainHandler(), MessageCode.CODE_FILELIST_UPDATE_ITEM.getCode(), "file", path);
                }catch(Exception ex){}
            }

            @Override
            public void onListInvalidated(final Context context) {
                try {
                    MyApp.instance.sendMessage(MessageCode.WM_FILELIST_INVALIDATE.getCode());
                }catch(Exception ex){}
            }
        };

        return preloadCallback;
    }

    public void showRenameDialog2(View v) {
        try {
            // Only the file tab counts images, and only the file tab turns on save mode.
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
                            // Counting stops at the fourth image, so three images leave the option
                            // off.
                            if (imgCount > 3) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }catch(Exception ex){}
            }
            // The value is copied into a final so the anonymous listener can read it.
            final boolean saveMode = isFile;
            final SaveFileDialog dlg = new SaveFileDialog(this.getActivityContext(),
                    new SaveFileDialog.SaveListener() {
                        @Override
                        public void onClosed(SaveFileDialog dialog) {
                            super.onClosed(dialog);
                        }

                        @Override
                        public boolean isSortAscending() {
                            return MyApp.instance.isSortAscending();
                        }
                        @Override
                        public boolean isFoldersFirst() {
                            return MyApp.instance.isFoldersFirst();
                        }
                        @Override
                        public boolean isShowDetails() {
                            return MyApp.instance.isShowDetails();
                        }
                        @Override
                        public boolean isShowSize() {
                            return MyApp.instance.isShowSize();
                        }
                        @Override
                        public boolean isFileTab() {
                            return saveMode;
                        }
                        @Override
                        public String getFolderPath() {
                            return getListAdapter().getFolderPath();
                        }
                        @Override
                        public boolean isShowHidden() {
                            return MyApp.instance.isShowHidden();
                        }
                        @Override
                        public String getFolderName() {
                            return getListAdapter().getFolderName();
                        }
                        @Override
                        public ItemType getItemType() {
                            return MyApp.instance.getItemType();
                        }
                        @Override
                        public SortOrder getSortOrder() {
                            return MyApp.instance.getSortOrder();
                        }
                        @Override
                        public boolean onApply(SaveFileDialog dialog, boolean isChecked,
                                         ItemType itemType, SortOrder sortOrder,
                                         boolean sortAsc, boolean foldersFirst, boolean showHidden,
                                         boolean showSize,
                                         boolean showDetails, String folderName, String encoding){
                            // This path does the same work as onApplyDefault. It returns true only
                            // when the options were applied and the message was sent.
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
                        public boolean onApplyDefault(SaveFileDialog dialog, boolean isChecked,
                                         ItemType itemType, SortOrder sortOrder,
                                         boolean sortAsc, boolean foldersFirst, boolean showHidden,
                                         boolean showSize,
                                         boolean showDetails, String folderName, String encoding){
                            // This path does the same work as onApply. It returns true only when
                            // the options were applied and the message was sent.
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
                        public boolean onRefresh(SaveFileDialog dialog) {
                            boolean success = true;
                            try {
                                // The cache is cleared before the list reloads.
                                FileBrowser.getCache().clearCache();
                                getListAdapter().reloadList();
                                // Filtered or grouped lists get a second refresh after the reload.
                                if((getListAdapter().isFiltered() || getListAdapter().isGrouped())){
                                    getListAdapter().refreshList(true);
                                }
                                AppUtils.sendFileMessageNow(getHandler(), MessageCode.MSG_FILE_RENAME_OK.getCode());
                            }catch(Exception ex){success = false;}
                            return success;
                        }
                    });
            // Delete is enabled only on the file tab with four or more images. Save and overwrite
            // follow the file tab.
            dlg.setSaveMode(saveMode).setOverwriteEnabled(saveMode).setDeleteEnabled(flag).show3();
            dlg.setName(this.getListAdapter().getFolderName());
            dlg.dismiss2();
        }catch(Exception ex){}
    }

    private ViewPager2 pager = null;
    private TabPagerAdapter adapter = null;
    private FileListView listAdapter2 = null;
    private FastScrollRecyclerView recyclerView = null;
    private View rootView = null;
    private View footerView = null;
    private String lastTitle = "";
    protected EzSimpleTextView statusTextView = null;
    protected final PausableTaskQueue refreshQueue = new PausableTaskQueue();
    protected final List checkedItems = new ArrayList();

    private static boolean globalFlag;
    public final int[] favSortIds = new int[]{2131297596, 2131297598, 2131297594, 2131297592};
    public final int[] favFolderIds = new int[]{2131297595, 2131297597, 2131297593, 2131297591};
    public final int[] favorActionIds = new int[]{2131297573, 2131297575, 2131297572, 2131297571};


    protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
    protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    protected final PausableTaskQueue deleteQueue = new PausableTaskQueue();
    protected final PausableTaskQueue actionQueue = new PausableTaskQueue();
    private final List pendingPaths = new ArrayList();
    public boolean busy = false;
    public boolean autoRefresh = true;
    public ViewMode previousMode;
    /**
     * The chained assignment starts both modes at NONE.
     */
    public ViewMode currentMode = previousMode = ViewMode.NONE;
    public boolean keepScroll = false;
    public boolean editMode = false;
    protected final FileStore selectionState = new FileStore();
    public String currentPath3 = "";
    protected boolean dirty = false;
    protected String lastQuery = "";
    private final HostCallbacks callbacks;
    /**
     * owner starts out as this instance.
     */
    protected FileBrowserBase owner = this;

    /**
     * Builds the list view on the first call and rebinds it on later calls. It returns true only
     * when the view was created in this call; rebinding or any exception gives false.
     */
    public boolean initAdapter() {
        try {
            final int iconMode = getItemLayoutId();
            // This is looked up on every call, but only the first call hands it to a new
            // FileListView.
            this.recyclerView = rootView.findViewById(2131297711);
            final TreeAdapter.AdapterCallback listener = new TreeAdapter.AdapterCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return getHostActivity();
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

                private void handleTap(TreeNode node, View v) {
                    // Expanded nodes are not updated on tap.
                    if (node.isExpanded()) return;
                    getListAdapter().updateItem(node);
                }

                private void handleLongTap(final ZipListAdapter.ZipItemHolder viewHolder,
                                           final RecyclerView.ViewHolder holder,
                                           final FileRecord entry,
                                           final View v) {
                    try {
                        // The tap is ignored while busy or while the overlay image is not visible.
                        if (busy) return;
                        if (!AppUtils.isVisible(viewHolder.getOverlayImage())) return;
                        int i = holder.j();
                        // The same index is passed for both position arguments.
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
                        // Holders whose j() is negative are left unbound.
                        if (holder.j() < 0) return;
                        ZipListAdapter.ZipItemHolder eggVideoInfoCover = (ZipListAdapter.ZipItemHolder)holder;
                        ItemData eggInfo = (ItemData)node.getData();
                        if (eggInfo.source == null) return;
                        FileRecord file = new FileRecord(eggInfo.source);
                        boolean isGrid = (getViewMode() == ListLayoutType.GRID);
                        // The expand toggle is wired only in list mode.
                        try{if (!isGrid){
                            if (eggVideoInfoCover.getToggleButton() != null) {
                                AppUtils.applyIconTint(eggVideoInfoCover.getToggleButton(), MyApp.instance.isLightTheme(getActivity()));
                                eggVideoInfoCover.getToggleButton().setOnClickListener((View v) -> {
                                    handleTap(node, v);
                                });
                            }
                        }
                            // The overlay image, the status text and the more area share one
                            // handler, so a tap on any of them runs the long-tap action.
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
                        if (eggVideoInfoCover.getCheckBox() != null) {
                            // The stored check state is shown only while hasLoadedPageOf is true.
                            // Otherwise the box keeps whatever state it already had.
                            if (hasLoadedPageOf(FileBrowserBase.this))
                                eggVideoInfoCover.getCheckBox().setChecked(node.checked);
                            eggVideoInfoCover.getCheckBox().setOnClickListener((View v)->{
                                handleCheck(holder, n, node, v);
                            });
                        }
                        }catch(Exception ex){}
                        boolean flag = node.isSelected();
                        String subtitle = getSubtitle();
                        final View renderTarget = eggVideoInfoCover.getIconImage();
                        // The span count value is used directly as the cell height below.
                        final int imageHeight = getListAdapter().getSpanCount();
                        View pickBuffer = eggVideoInfoCover.getExpandArea();
                        // Grid sizing is skipped in list mode or when the count is zero or less.
                        if ((imageHeight > 0) && isGrid){
                            try {
                                // Caption visibility and height are updated only when the cell
                                // height changes. A changed caption setting therefore shows up
                                // only on the next size change.
                                if ((pickBuffer != null) && (pickBuffer.getLayoutParams().height != imageHeight)){
                                    pickBuffer.getLayoutParams().height = imageHeight;
                                    View statusBox = eggVideoInfoCover.getSelectArea();
                                    if (statusBox != null) {
                                        if (MyApp.instance.isGridCaptionHidden()) {
                                            AppUtils.hideView(statusBox);
                                        } else {
                                            AppUtils.showView(statusBox);
                                            // The caption area takes two fifths of the cell
                                            // height, rounded down by integer division. For
                                            // example, 300 gives 120.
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
                        // Any pending open is cancelled before the click is handled, even if the
                        // click then fails.
                        MyApp.instance.cancelPendingOpen();
                        MyApp.instance.setPendingPath(null);
                        MyApp.instance.setPendingName(null);
                    } catch (Exception ex) {
                    }
                    try{
                        int n = holder.j();
                        FileRecord ftpEntry = ((ItemData)node.getData()).source;
                        if (ftpEntry == null) return false;
                        // While hasLoadedPageOf is true, a click toggles selection instead of
                        // opening. If that check throws, the click falls through to opening.
                        try {if (hasLoadedPageOf(FileBrowserBase.this)) {
                            toggleItemSelection(FileBrowserBase.this, holder, n, node);
                            return true;
                        }
                        }catch(Exception ex){}
                        // The last argument is true for nodes that are not expanded.
                        return forwardItemClick(FileBrowserBase.this, getListAdapter(), ctx, n, ftpEntry.toString(), !(node.isExpanded()));
                    }catch(Exception ex){}
                    return false;
                }

                @Override
                public boolean onItemLongClick(View ctx, TreeNode node, RecyclerView.ViewHolder holder) {
                    try {
                        MenuTab currentTab = getCurrentTab();
                        // The find tab has no long-press menu, so the long press is reported as
                        // not handled.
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
                            // Enabling is further gated by the swipe setting, while disabling
                            // always goes through.
                            if (enabled) enabled = MyApp.instance.isPageSwipeEnabled();
                            // The pager is changed only when its state actually differs.
                            if(getViewPager(FileBrowserBase.this).isUserInputEnabled() != enabled)
                            getViewPager(FileBrowserBase.this).setUserInputEnabled(enabled);
                        }catch(Exception ex){}
                    }
                }

                @Override
                public void onPageSwipe(int currentItem, boolean userScroll) {
                    super.onPageSwipe(currentItem, userScroll);
                    // Reaching page index 3 exits the app after 50 ms, but only when exit on last
                    // page is enabled.
                    if ((currentItem == 3) && (MyApp.instance.isExitOnLastPage())){
                        MyApp.instance.sendMessageDelayed(MessageCode.WM_APP_EXIT.getCode(), 50L);
                    }
                }

                @Override
                public void onZoomIn() {
                    super.onZoomIn();
                    try {
                  TextSize currentText = MyApp.instance.getTextSize(getCurrentTab());
                  // Zoom stops at the largest size. Otherwise the size code steps up by one, for
                  // example from 2 to 3.
                  if (currentText == TextSize.getLargest()) return;
                  // The scroll position is saved before the size changes.
                  try{getListAdapter().saveScrollPosition();}catch(Exception ex){}
                  TextSize nextText = TextSize.fromCode(currentText.getCode() + 1);
                  MyApp.instance.setTextSize(getCurrentTab(), nextText);
                  // The new size is persisted before the grid change is announced.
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
                  TextSize currentText = MyApp.instance.getTextSize(getCurrentTab());
                  // Zoom stops at the smallest size. Otherwise the size code steps down by one.
                  if (currentText == TextSize.getSmallest()) return;
                  try{getListAdapter().saveScrollPosition();}catch(Exception ex){}
                  TextSize nextText = TextSize.fromCode(currentText.getCode() - 1);
                  MyApp.instance.setTextSize(getCurrentTab(), nextText);
                  MyApp.instance.saveSettings(getActivity());
                  try {
                      AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_FILELIST_GRID_CHANGE.getCode());
                  }catch(Exception ex){}
                }catch(Exception ex){}
                }
            };
            // Later calls reuse the existing view and refresh its listener, mode and zoom, then
            // the history view.
            if (listAdapter2 == null){
            this.listAdapter2 = new FileListView(getTabIndex(), null, recyclerView, Collections.singletonList(new ZipListAdapter(iconMode)), listener);
            this.listAdapter2.setMode(getTabIndex());
            return true;
            }else{
                this.listAdapter2.setCallbacks(listener);
                this.listAdapter2.setMode(getTabIndex());
                this.listAdapter2.setZoomEnabled(MyApp.instance.isZoomEnabled());
                updateHistoryView();
            }
        }catch(Exception ex){}
        return false;
    }

    /**
     * The listener is built once and cached, so every caller shares the same one.
     */
    protected CacheManager.CancelSignal getOperationListener() {
        if (this.cancelSignal != null) return this.cancelSignal;

        final CacheManager.CancelSignal onOperationListener = new CacheManager.CancelSignal() {
            public boolean startLoad(final AppCompatActivity context,
                                     final String path, final List files,
                                     final boolean syncAll) {
                try {
                    // The extra flag is cleared before the folder is read, so an aborted load
                    // leaves it false.
                    getListAdapter().setHasExtra(false);
                    final List result = openFolderAndFilter(context, path, files);
                    // A null result means nothing is queued and the load reports failure.
                    if (result == null) return false;
                    // Only a favourite path on the file tab counts as a refresh, and a refresh
                    // clears the stored selection first.
                    final boolean refresh = (getCurrentTab() == MenuTab.MENU_TAB_FILE)
                            && (isCurrentPathFavorite(path));
                    if (refresh) selectionState.clear();
                    // Sorting runs on backgroundQueue, and only finishOpen goes back to the UI
                    // thread.
                    backgroundQueue.post(() ->
                            loadInBackground(refresh, context, result, path, syncAll));
                    return true;
                } catch (Exception ax) {
                    return false;
                }
            }

            // The first flag chooses normalizeFileList over sortFileList, and the last one reaches
            // finishOpen as hasMore. startLoad fills the first with its refresh value and the last
            // with its syncAll value, whatever the parameter names say.
            private final void loadInBackground(final boolean syncAll, final AppCompatActivity context, final List files,
                                          final String path, final boolean hasMore) {
                try {
                    AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_NOW.getCode());
                    if (syncAll) {
                        normalizeFileList(context, files);
                    } else {
                        sortFileList(context, path, files);
                    }
                    AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
                    ThreadUtil.runOnUi(getActivityContext(), () -> {
                        finishOpen(context, path, files, hasMore);
                    });
                }catch(Exception ex){
                }finally {
                    // The finally sends the close message even when sorting throws, so progress is
                    // closed on every path. On success it is sent twice.
                    AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
                }
            }

            private final void finishOpen(final AppCompatActivity context,
                                          final String path, final List files,
                                          final boolean hasMore) {
                sortAndOpenFolder(context, path, files, hasMore);
                // A refresh is requested only if the adapter is marked dirty after opening.
                if (getListAdapter().dirty) {
                    getListAdapter().requestRefresh();
                }
            }

            @Override
            public boolean onOpen(AppCompatActivity context, String path, List files) {
                // onOpen passes false as startLoad's syncAll, and onOpenSync passes true.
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
            if (!force) {
                // Case is ignored when theme names are compared. Here lastQuery holds the last
                // applied theme name.
                boolean sameTheme = lastQuery.equalsIgnoreCase(ThemeUtils.getThemeName());
                if (sameTheme) return;
            }
            // The theme name is stored before any view is painted. If a later step throws,
            // non-forced calls see the same name and skip until force is passed.
            lastQuery = ThemeUtils.getThemeName();
            View root = getRootView();
            Context ctx = root.getContext();
            StyleHolder t = ThemeUtils.themeColors;
            ThemeUtils.applyColorsExceptButtons(ctx, false, Color.parseColor(t.backgroundColor), root.findViewById(2131297497));
            // Black text goes with isLightTheme returning true and white goes with false, whatever
            // the local name suggests.
            boolean dark = MyApp.instance.isLightTheme(getActivityContext());
            final View firstRow = getFirstRowView();
            final View secondRow = getSecondRowView();
            View tabContent = getTabContentView();
            EditText firstText = (EditText) firstRow.findViewById(2131297083);
            EditText secondText = (EditText) secondRow.findViewById(2131297083);
            // The fields are recoloured only when both rows contain the edit view.
            if ((firstText != null) && (secondText != null)) {
                firstText.setTextColor(ColorStateList.valueOf(
                        dark ? Color.BLACK : Color.WHITE));
                secondText.setTextColor(ColorStateList.valueOf(
                        dark ? Color.BLACK : Color.WHITE));
            }
            int transparent = Color.parseColor("#00000000");
            ThemeUtils.applyColorsToIds(root.getContext(), true, transparent, 2131296494, 2131296493);
            ThemeUtils.applyColorsById(root.getContext(), 2131230919, true, 2131296494, 2131296493);

            ThemeUtils.applyColorsToViewList(root, true, Color.parseColor(t.backgroundColor), firstRow.findViewById(2131296494), firstRow.findViewById(2131296493),
                    secondRow.findViewById(2131296494), secondRow.findViewById(2131296493));

            ThemeUtils.applyColorsToViews(root, 2131230926, true, firstRow.findViewById(2131296494), firstRow.findViewById(2131296493),
                    secondRow.findViewById(2131296494), secondRow.findViewById(2131296493));
            ThemeUtils.tintImageViews(getActivityContext(), firstRow);
            ThemeUtils.tintImageViews(getActivityContext(), secondRow);
            // A missing container only skips its own background, and the rest of the theme still
            // applies.
            try {
                getContainerView().setBackgroundColor(Color.parseColor(t.backgroundColor));
            } catch (Exception ex) {
            }
            // The colours are read again so the tab content uses the current themeColors object.
            t = ThemeUtils.themeColors;
            tabContent.setBackgroundColor(Color.parseColor(t.backgroundColor));
            ThemeUtils.applyColorsToViews(tabContent, 2131230965, true, getTitleView());
            try{getTitleView().setTextColor(Color.parseColor(t.textColor));}catch(Exception ex){}

            ThemeUtils.applyColorsToChildIds(firstRow, true, transparent, 2131296494, 2131296493);
            ThemeUtils.applyColorsToViewIds(firstRow, 2131230919, true, 2131296494, 2131296493);
            ThemeUtils.applyColorsToChildIds(secondRow, true, transparent, 2131296494, 2131296493);
            ThemeUtils.applyColorsToViewIds(secondRow, 2131230919, true, 2131296494, 2131296493);
            // The favourites tab has one extra view to colour.
            if (getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
                ThemeUtils.applyColorsToViewIds(tabContent, 2131230957, true, 2131298172);
            }
            ThemeUtils.applyColorsToViewIds(tabContent, 2131230957, true, 2131296527, 2131296529, 2131296528, 2131296480, 2131296482, 2131296481, 2131296688, 2131296686);

        }catch(Exception ex){}
    }

}
