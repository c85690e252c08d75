/*
 * A file and folder picker dialog that changes its extension filter, layout and start folder
 * according to the DialogHost type passed in. The constructor picks those settings and calls
 * setupDialog, which wires the views, a main-looper Handler and the buttons; once the dialog is
 * shown it opens the start folder. Each folder change goes through navigate, which asks
 * FileBrowser's cache to load the folder; the result comes back through the handler and the list
 * callback, which filter, sort and display the entries and update the breadcrumbs and currentDir.
 * The user's choices reach the FileChooserListener as onFileSelected, onFolderOpened, onConfirm or
 * onCancel. currentDir, lastPath and rootPath are shared by all these paths, and the static
 * StorageHelper.tempPath and lastPath fields carry the chosen USB or card volume from one menu to
 * the next.
 */
package com.alvario.easyview.dialog;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.browser.RefreshMode;
import app.text.AttributeMap;

import textutil.TextUtils2;

import ui.filelist.ListBinder;

import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.SystemBarUtils;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import tree.TreeAdapter;
import tree.TreeNode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.easyview.recyclerview.TextListAdapter;
import com.alvario.easyview.recyclerview.ZipListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dialog for choosing a file or folder.
 */
public class InputDialog2 extends BaseDialog2 {
    /**
     * Folder the list opens first when shown. setupDialog fills it through a fallback chain and
     * resolves and trims it, leaving no trailing slash; navigate falls back to it when both its
     * argument and currentDir are empty.
     */
    public String startPath = "";
    /**
     * When true, listings keep folders only, tapping a file does nothing, and OK reports lastPath
     * instead of rootPath.
     */
    public boolean folderOnly = false;
    /**
     * Overwritten by setupDialog with the constructor's allowGrid, so it ends up true only for the
     * image type, whatever the constructor's own gridView argument was.
     */
    public boolean gridView = false;
    /**
     * Set by the constructor for the folder and certificate types; it adds the OK and Cancel
     * buttons and selects the compact branch in applyWindowLayout.
     */
    public boolean compact = false;
    /**
     * Once hideSideList clears this, refreshSideList keeps the side list hidden instead of
     * refilling it.
     */
    public boolean sideListVisible = true;
    /**
     * Lower-cased and trimmed extension list from the constructor, passed to
     * FileBrowser.filterEntries on each listing.
     */
    public String filterText = "";
    /**
     * Folder of the most recent listing, set in onListLoaded; refresh, parent, new-folder and the
     * MSG_FILE_LIST_OK fallback all read it.
     */
    public String currentDir = "";
    /**
     * Starts as the constructor's raw start path and is replaced by the record string of a file
     * the user taps; OK reports it when folderOnly is false.
     */
    public String rootPath = "";
    /**
     * Set by navigate to the requested folder with a trailing slash, before the listing arrives,
     * and by openItem to a tapped folder's path; OK reports it in folder-only mode.
     */
    public String lastPath = "";
    public String initialPath = "";
    private FileChooserListener callback;
    private FileListView fileList = null;
    /**
     * Created on the main looper in setupDialog; cache loads, folder creation and preload events
     * post to it, and each message is handled by handleMessageCopy.
     */
    private Handler handler = null;
    /**
     * Stays null unless setupSideList ran, which happens only for the folder, all, config and
     * certificate types.
     */
    private RecyclerController sideAdapter = null;
    private RecyclerController pathAdapter = null;
    /**
     * Copied from setupFileList's initial layout; onLayoutChange reads it to react only in grid
     * mode.
     */
    private ListLayoutType viewMode = ListLayoutType.VERT;
    /**
     * Built once by createListCallback and reused for every load and every MSG_FILE_LIST_OK
     * message.
     */
    private CacheManager.CancelSignal fileListCallback = null;
    /**
     * Cached by createUpdateListener so each preload run reports through the same instance.
     */
    private BookPreloader.PreloadCallback updateListener = null;
    /**
     * Set by the OK and Cancel handlers so that the dismiss listener does not send a second
     * onCancel after the result has been delivered.
     */
    private boolean resultSent = false;

    public final DialogHost fileType;

    /**
     * All instances share the same theme.
     */
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    /**
     * The DialogHost value picks the filter, gravity and compact mode. The constructor's startPath
     * is kept as rootPath, and a folder derived from it becomes the list's start folder. The
     * gridView argument only reaches the base dialog.
     */
    public InputDialog2(AppCompatActivity activity, DialogHost fileType, String startPath, boolean gridView, FileChooserListener callback) {
        super(activity, R.layout.dialog_input2, R.id.content_root, theme, true, gridView);
        this.fileType = fileType;
        // A null start path is treated as empty, so the isEmpty checks below never throw.
        startPath = (startPath == null) ? "" : startPath;
        String extensionFilter = "";
        boolean foldersOnly = false;
        boolean allowGrid = false;
        this.compact = false;
        // Folder pickers are compact and list folders only; they set no extension filter.
        if (fileType == DialogHost.ffFolder) {
            this.compact = true;
            foldersOnly = true;
        } else if (fileType == DialogHost.ffFont) {
            // An empty start path for fonts falls back to the configured font folder.
            if (startPath.isEmpty()) {
                startPath = MyApp.config.getFontFolder();
            }
            extensionFilter = FileExtensions.getFontExtensions();
        } else if (fileType == DialogHost.ffImage) {
            // Image and TTS filter pickers are anchored to the bottom of the screen; an empty
            // image start path falls back to the album folder.
            getDialog().setGravity(Gravity.BOTTOM);
            startPath = startPath.isEmpty() ? MyApp.config.getAlbumFolder() : startPath;
            extensionFilter = FileExtensions.getImageNoPdfExtensions();
            // Only the image type allows the grid layout.
            allowGrid = true;
        } else if (fileType == DialogHost.ffTTSFilter) {
            getDialog().setGravity(Gravity.BOTTOM);
            extensionFilter = ".ez_tts_filter;.ttsfilter;.replacement";
        } else if (fileType == DialogHost.ffConfig) {
            extensionFilter = ".ezvcfg";
        } else if (fileType == DialogHost.ffCertFile) {
            this.compact = true;
            extensionFilter = FileExtensions.getCertExtensions();
        }
        // The raw start path, before any parent-folder derivation, is what OK returns when the
        // user confirms without tapping a file.
        this.rootPath = startPath;
        if (this.compact) {
            try {
                // The value 80 is the same as Gravity.BOTTOM, so compact dialogs push their
                // content box to the bottom.
                int bottomSlot = 80;
                // View.setForegroundGravity exists only from API 23 (M), so older devices set only
                // the content box gravity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getRootView().setForegroundGravity(bottomSlot);
                }
                ((LinearLayout) getRootView().findViewById(R.id.content_box)).setGravity(bottomSlot);
            } catch (Exception exception) {
            }
        }
        // Non-compact dialogs are stretched to the activity's visible area; a null activity window
        // skips this sizing.
        if (!(this.compact || activity.getWindow() == null)) {
            Rect visibleDisplayFrame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
            getRootView().setMinimumWidth(visibleDisplayFrame.width());
            getRootView().setMinimumHeight(visibleDisplayFrame.height());
            // The portrait layout applies only when height exceeds 1.2 × width, e.g. a 1080 × 2000
            // frame gives 2000 > 1296, so it is portrait; a square-ish 1000 × 1100 frame is not.
            if (((float) visibleDisplayFrame.height()) > ((float) visibleDisplayFrame.width()) * 1.2f) {
                MyApp.config.applyPortraitLayout(activity, getRootView().findViewById(R.id.text_filename), false);
            }
        }
        // For folder pickers the parsed entry's own name becomes the start folder; for every other
        // type the parent path of that name is used. An unparsable path gives "", which lets
        // setupDialog's fallback chain choose.
        FileRecord entry = FileRecord.parse(startPath);
        setupDialog(activity, startPath, entry != null ? (foldersOnly ? entry.getFileName() : AppUtils.getParentPath(entry.getFileName())) : "", extensionFilter, foldersOnly, allowGrid, callback);
    }

    /**
     * The history menu is anchored to the menu button passed as view; the clicked view2 is not
     * used.
     */
    private void onStorageMenuClick(AppCompatActivity activity, View view, View view2) {
        showStorageMenu(activity, view);
    }

    /**
     * Breadcrumb tap handler: each crumb string is a FileRecord, so parsing it gives the folder to
     * open. needsReload is set first so ListBinder reloads instead of reusing cached rows. Returns
     * false when the crumb cannot be parsed.
     */
    private boolean onLongPress(AppCompatActivity activity, View view, int position, String itemPath) {
        try {
            FileRecord fileRecord = FileRecord.parse(itemPath);
            if (fileRecord == null) {
                return false;
            }
            ListBinder.needsReload = true;
            openDirectory(activity, fileRecord.getFileName());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean onKeyBack(final AppCompatActivity activity, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only the release of the Back key is handled, so the press and the release do not each
        // move up a folder.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        // Returning true consumes Back and moves one folder up; on an FTP path navigateToParent
        // returns false, leaving Back to the dialog's default handling.
        return navigateToParent(activity);
    }

    private void onDismiss(DialogInterface dialogInterface) {
        try {
            // Dismissal only counts as a cancel when neither OK nor Cancel has already delivered a
            // result.
            if (this.callback != null && !this.resultSent) {
                this.callback.onCancel(getAlertDialog());
            }
        } catch (Exception e) {
        }
    }

    private void onPositiveClick(DialogInterface dialogInterface, int which) {
        try {
            if (this.callback != null) {
                // Example: in folder mode after browsing to /sd/Books the result is "/sd/Books/"
                // as stored by navigate; otherwise it is rootPath, the tapped file or the original
                // start path.
                String path = this.folderOnly ? this.lastPath : this.rootPath;
                // A false return from onConfirm leaves the dialog open with resultSent still
                // false, so a later dismissal still reports onCancel.
                if (!this.callback.onConfirm(getAlertDialog(), path)) {
                    return;
                }
            }
            // Marked before close() so the dismiss listener that close triggers skips its
            // onCancel.
            this.resultSent = true;
            close();
        } catch (Exception e) {
        }
    }

    private void onNegativeClick(DialogInterface dialogInterface, int which) {
        try {
            // Cancel reports with the button's DialogInterface, unlike onDismiss, which passes
            // getAlertDialog().
            if (this.callback != null) {
                this.callback.onCancel(dialogInterface);
            }
            // Prevents the dismiss listener from sending onCancel a second time.
            this.resultSent = true;
            close();
        } catch (Exception e) {
        }
    }

    /**
     * Side-list tap handler: each item is a ConnectionProfile string built by refreshSideList, so
     * parse gives the server profile back. Returns false for unparsable items and after starting a
     * remote navigation.
     */
    private boolean onItemClick(final AppCompatActivity activity, View sender, int position, String itemPath) {
        try {
            ConnectionProfile profile = ConnectionProfile.parse(itemPath);
            if (profile == null) {
                return false;
            }
            // The cache must exist before getCache() is used below.
            FileBrowser.initCache(getRootView().getContext());
            // APP-protocol entries launch another app by their host value instead of browsing.
            if (profile.getProtocol() == app.config.Protocol.APP) {
                AppUtils.launchApp(getRootView().getContext(), profile.getHost());
                return true;
            }
            FileBrowser.getCache().openProfile(activity, profile);
            final String nextPath = AppUtils.joinPath(profile.getProfileId(), profile.getRemoteDir());
            // SMB profiles open at the profile id alone; other protocols open at the id joined
            // with the remote folder.
            String nextPath2 = profile.getProtocol() == Protocol.SMB ? profile.getProfileId() : nextPath;
            String currentPath = FileBrowser.getCache().getCurrentPath();
            // The cache's current path is kept only when it already lies inside this profile.
            // Example: with profile id "p1", a current path "p1/docs/" is reused, while "p2/x" or
            // "" is replaced by the computed start path.
            if (currentPath.isEmpty() || !currentPath.startsWith(profile.getProfileId() + "/")) {
                currentPath = nextPath2;
            }
            navigate(activity, currentPath, true);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void onLayoutChange(final AppCompatActivity activity, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            // Only width changes in grid mode matter, because the column count depends on width;
            // height-only changes are ignored.
            if (this.viewMode == ListLayoutType.GRID && right - left != oldRight - oldLeft) {
                this.fileList.requestGridChange(activity);
                // The list refresh is posted 100 ms later so it runs after the new grid has been
                // applied.
                AppUtils.sendFileMessageDelayed(this.handler, MessageCode.WM_FILELIST_LISTVIEW_UPDATE.getCode(), 100L);
            }
        } catch (Exception e) {
        }
    }

    private void onSdCardClick(AppCompatActivity activity, View view) {
        try {
            // The stored default SD path is used unless it is empty or a relative alias, in which
            // case the "#SD" volume root is used.
            String sdPath = StorageHelper.defaultSdPath;
            if (sdPath.isEmpty() || StorageHelper.isRelativeAlias(activity, sdPath)) {
                sdPath = StorageHelper.getVolumeRootPath(activity, "#SD");
            }
            navigate(activity, sdPath, true);
        } catch (Exception e) {
        }
    }

    /**
     * Shared by the card and USB buttons. The static field picked by isUsb remembers the last
     * chosen volume, so a repeated tap goes straight to it unless it is a media_rw path with
     * several volumes to choose from.
     */
    private void showVolumeMenu(View view, boolean isUsb) {
        try {
            String startingPath;
            if (isUsb) {
                startingPath = StorageHelper.tempPath;
            } else {
                startingPath = StorageHelper.lastPath;
            }
            // A media_rw starting path leads to volume selection; any other path, including an
            // empty one, opens directly.
            if (!startingPath.isEmpty() && StorageHelper.isMediaRwPath(startingPath)) {
                final List volumes = (isUsb ? StorageHelper.getUsbPaths() : StorageHelper.getExtSdPaths()).toList();
                // With no volumes the SD root opens; with exactly one, the storage list for the
                // remembered path is shown without asking.
                if (volumes == null || volumes.size() <= 1) {
                    if (!startingPath.isEmpty() && !StorageHelper.isMediaRwPath(startingPath)) {
                        openPath(startingPath.isEmpty() ? StorageHelper.getVolumeRootPath(getActivity(), "#SD") : startingPath);
                    } else if (volumes == null || volumes.isEmpty()) {
                        openPath(StorageHelper.getVolumeRootPath(getActivity(), "#SD"));
                    } else {
                        showStorageList(isUsb, startingPath.isEmpty() ? (String) volumes.get(0) : startingPath);
                    }
                    return;
                }
                // Volumes are sorted first so the menu order and the indexes used by the selection
                // listener match.
                AppUtils.sortStrings(volumes, true);
                List displayItems = new ArrayList();
                for (String volumePath : (List<String>) volumes) {
                    try {
                        // Each volume is shown by its display path without a trailing slash; a
                        // volume that fails to convert is left out of the menu.
                        final String resolvedPath = StorageHelper.getMediaRwPathOfUri(getActivity(), volumePath);
                        String displayPath = AppUtils.trimTrailingSlash(StorageHelper.toDisplayPath(getActivity(), resolvedPath));
                        displayItems.add(displayPath);
                    } catch (Exception e) {
                    }
                }

                // The selected index is looked up in volumes, the sorted raw list, not in the
                // display strings.
                AppUtils.showDialogList(view, displayItems, new AppUtils.ItemSelectListener() {
                    @Override
                    public boolean onItemSelected(int index) {
                        try {
                            String selected = (String) volumes.get(index);
                            showStorageList(isUsb, selected);
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                openPath(startingPath.isEmpty() ? StorageHelper.getVolumeRootPath(getActivity(), "#SD") : startingPath);
            }
        } catch (Exception e) {
        }
    }

    private void refreshSideList() {
        // Hidden state wins: once hideSideList has run, refreshing never repopulates the list.
        if (!this.sideListVisible) {
            hideSideList();
            return;
        }
        RecyclerController adapter = this.sideAdapter;
        if (adapter != null) {
            // Profiles are stored as their toString form; onItemClick parses that form back into a
            // ConnectionProfile.
            List<String> profiles = new ArrayList<>();
            for (int i = 0; i < MyApp.config.getConnectionProfiles().size(); i++) {
                ConnectionProfile entry = (ConnectionProfile) MyApp.config.getConnectionProfiles().get(i);
                profiles.add(entry.toString());
            }
            this.sideAdapter.setItems(profiles);
        }
    }

    /**
     * Called before showing and again from onShown, when the window and its visible frame are
     * known. Image, compact and other dialogs each get their own size and gravity. Any exception
     * leaves the current layout.
     */
    private void applyWindowLayout(AppCompatActivity activity) {
        try {
            Window window = getAlertDialog().getWindow();
            if (window != null) {
                if (this.fileType == DialogHost.ffImage) {
                    // On phones the image picker fills the screen; on larger screens it takes 3/5
                    // of the visible height at the bottom, e.g. 2000 px gives 2000 × 3 / 5 = 1200
                    // px.
                    if (AppUtils.isPhoneLayout(activity)) {
                        // On phones the image picker fills the screen.
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        window.setGravity(Gravity.CENTER);
                    } else {
                        Rect visibleDisplayFrame = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, visibleDisplayFrame.height() * 3 / 5);
                        window.setGravity(Gravity.BOTTOM);
                    }
                } else if (this.compact) {
                    LinearLayout dialogBody = getRootView().findViewById(R.id.content_box);
                    if (dialogBody != null) {
                        dialogBody.setGravity(Gravity.CENTER);
                        Rect visibleDisplayFrame2 = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame2);
                        // Compact dialogs leave room for one text row and the button bar. Example:
                        // a 1800 px frame with a 60 px text height and a 100 px button bar gives a
                        // content height of 1640 px.
                        dialogBody.getLayoutParams().height = visibleDisplayFrame2.height() - (getRootView().getResources().getDimensionPixelSize(R.dimen.default_text_view_height) + getRootView().getResources().getDimensionPixelSize(R.dimen.button_bar_height));
                    }
                } else {
                    // Regular dialogs sit at the bottom-end corner and take at least the visible
                    // frame's size.
                    window.setGravity(Gravity.BOTTOM | Gravity.END);
                    Rect visibleDisplayFrame3 = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame3);
                    getRootView().setMinimumWidth(visibleDisplayFrame3.width());
                    getRootView().setMinimumHeight(visibleDisplayFrame3.height());
                    float width = (float) visibleDisplayFrame3.width();
                    float height = (float) visibleDisplayFrame3.height();
                    LinearLayout dialogBody2 = getRootView().findViewById(R.id.content_box);
                    if (dialogBody2 != null) {
                        // Landscape (width > 1.2 × height, e.g. 2000 × 1000) takes the full
                        // height. Other frames take 5/7 of the height, e.g. 1400 px gives
                        // (int)(1400 × 5 / 7) = 1000 px; the portrait and square branches compute
                        // the same value.
                        if (width > height * 1.2f) {
                            int layoutHeight = (int) height;
                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, layoutHeight);
                            dialogBody2.getLayoutParams().height = layoutHeight;
                        } else if (height > width * 1.2f) {
                            int layoutHeight2 = (int) ((height * 5.0f) / 7.0f);
                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, layoutHeight2);
                            dialogBody2.getLayoutParams().height = layoutHeight2;
                        } else {
                            int layoutHeight3 = (int) ((height * 5.0f) / 7.0f);
                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, layoutHeight3);
                            dialogBody2.getLayoutParams().height = layoutHeight3;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the horizontal breadcrumb bar for path and stores the crumb list's text in the file
     * list's query. Each crumb is a FileRecord string that onLongPress parses to navigate.
     */
    private void updateBreadcrumbs(String path) {
        try {
            // The trimmed path is parsed only to learn whether it ends in a file, so the last
            // crumb can be marked as one.
            String trimmedPath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivity(), path));
            FileRecord currentEntry = FileRecord.parse(trimmedPath);
            String appFilesDir = StorageHelper.getAppFilesDir(getActivity()).toLowerCase();
            String cacheDir = ThumbCache.getCacheRoot(getActivity()).toLowerCase();
            // Paths inside the app's files dir or the thumbnail cache are compared in lower case;
            // for those the crumbs start from the SD volume root instead of listing private
            // folders.
            String breadcrumbRoot = AppUtils.withTrailingSlash((path.toLowerCase().startsWith(appFilesDir) || path.toLowerCase().startsWith(cacheDir)) ? AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivity(), StorageHelper.getVolumeRootPath(getActivity(), "#SD"))) : trimmedPath);
            // The crumbs use the alias form of the path, split on "/".
            String[] trail = AppUtils.trimTrailingSlash(StorageHelper.toAliasPath(getActivity(), breadcrumbRoot)).split("/");
            List breadcrumbItems = new ArrayList();
            FileRecord currentCrumb = new FileRecord();
            // Each non-empty segment yields the prefix up to and including it, joined with "/".
            // Example: "/sd/Books" splits into "", "sd", "Books" and gives "/sd" and "/sd/Books";
            // the empty first segment adds no crumb but keeps the leading slash.
            for (int index = 0; index < trail.length; index++) {
                if (!trail[index].isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (int sub = 0; sub <= index; sub++) {
                        if (sub > 0) {
                            sb.append('/');
                        }
                        sb.append(trail[sub]);
                    }
                    // One FileRecord is reused for all crumbs; its toString() output is added each
                    // time, so earlier crumbs are not affected by later changes.
                    currentCrumb.setSegment(0, StorageHelper.trimPath(getActivity(), sb.toString()));
                    currentCrumb.setDirectory(true);
                    // Only the last crumb can be marked as a file, and only when the current path
                    // itself parses as a file.
                    if (currentEntry != null && index == trail.length - 1 && currentEntry.isFile()) {
                        currentCrumb.setDirectory(false);
                    }
                    breadcrumbItems.add(currentCrumb.toString());
                }
            }
            // A path with no segments, such as "/", still shows one root crumb.
            if (breadcrumbItems.isEmpty()) {
                breadcrumbItems.add("/");
            }
            getFileList().query = breadcrumbItems.toString();
            getPathAdapter().setItems(breadcrumbItems);
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches handler messages by MessageCode. Returns true for the codes handled here, the
     * list callback's result for MSG_FILE_LIST_OK, and false for other codes or on an exception.
     */
    private boolean handleMessage(final AppCompatActivity appCompatActivity, Message message) {
        try {
            // The optional "file" extra names the single entry to refresh for
            // CODE_FILELIST_UPDATE_ITEM.
            MessageCode fileAppMessage = MessageCode.fromCode(message.what);
            String fileTag = "";
            try {
                if (message.getData() != null) {
                    fileTag = message.getData().getString("file");
                }
            } catch (Exception e) {
            }
            // Every incoming message asks the dialog's progress indicator to close after its
            // delay, whether or not the code is handled below.
            app.viewer.MessageDispatcher.sendMessage(appCompatActivity, app.viewer.option.ViewMode.DIALOG, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
            switch (fileAppMessage) {
                case WM_FILELIST_UPDATE:
                case WM_FILELIST_LISTVIEW_UPDATE:
                    // Full update: rebuilds the pending path list from the current file list and
                    // then redraws.
                    getFileList().setPendingItems(false, ListBinder.buildPathList(appCompatActivity, getFileList()));
                    this.fileList.requestRefresh();
                    return true;
                case WM_FILELIST_INVALIDATE:
                    getFileList().invalidateList();
                    return true;
                case CODE_FILELIST_UPDATE_ITEM:
                    // Item updates without a file extra are ignored but still count as handled.
                    if (!fileTag.isEmpty()) {
                        getFileList().updateItemByPath(fileTag);
                    }
                    return true;
                case WM_FILELIST_RELOAD:
                case WM_FILELIST_GRID_CHANGE:
                case WM_FILELIST_UPDATE_CHECK:
                case MSG_FILE_LIST_REQ:
                case MSG_FILE_LIST_ERROR:
                    this.fileList.requestRefresh();
                    return true;
                // After a folder is created the current folder is reloaded, so the new folder
                // appears.
                case MSG_FILE_NEW_FOLDER_OK:
                    navigateToCurrent(appCompatActivity);
                    return true;
                case MSG_FILE_LIST_OK:
                    // The listed path comes from the cache's result bundle, then its last listing,
                    // with currentDir used when both lack it.
                    String currentPath = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_list_path");
                    if (currentPath == null || currentPath.isEmpty()) {
                        currentPath = AppUtils.getBundleString(FileBrowser.getCache().getLastListData(), "file_list_path");
                    }
                    if (currentPath == null || currentPath.isEmpty()) {
                        currentPath = this.currentDir;
                    }
                    // The raw entry strings come from the message's "file_list" bundle entry.
                    List fileList = AppUtils.getBundleStringList(message.getData(), "file_list");
                    // createListCallback fills the fileListCallback field; the field is read after
                    // the call.
                    if (this.fileListCallback == null) {
                        createListCallback(appCompatActivity);
                    }
                    return this.fileListCallback.onListLoaded(appCompatActivity, currentPath, fileList);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles a tap on a list row. A file selects it through onFileSelected, and a folder
     * navigates and reports onFolderOpened. The callback's return value, or true without a
     * callback, is returned; unparsable rows and exceptions return false.
     */
    private boolean openItem(final AppCompatActivity activity, FileListView listView, String itemName) {
        try {
            FileRecord fileRecord = FileRecord.parse(itemName);
            if (fileRecord == null) {
                return false;
            }
            // folderTarget is true when the path is not a directory on storage; fileTarget then
            // also needs the record to call itself a file, so an entry that is a directory on
            // either side is opened as a folder.
            boolean folderTarget = !new StorageEntry(activity, fileRecord.getFileName()).isDirectory();
            boolean fileTarget = folderTarget ? fileRecord.isFile() : folderTarget;
            String path = fileRecord.getPathString();
            if (fileTarget) {
                // In folder-only mode a tapped file is ignored and the tap is not handled.
                if (this.folderOnly) {
                    return false;
                }
                // The whole record string, not just the path, is kept, and OK or onFileSelected
                // receives it.
                this.rootPath = itemName;
                if (this.callback != null) {
                    return this.callback.onFileSelected(getAlertDialog(), this.rootPath);
                }
            } else {
                this.lastPath = path;
                // navigate runs before onFolderOpened, so the load is already requested when the
                // listener is told.
                navigate(activity, path, true);
                if (this.callback != null) {
                    return this.callback.onFolderOpened(getAlertDialog(), this.lastPath);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void showNewFolderDialog(AppCompatActivity activity) {
        try {
            // The parent folder is captured when the dialog opens, so a navigation during typing
            // does not change where the folder is created.
            final String dialogTitle = this.currentDir;
            InputDialog inputDialog = new InputDialog(getActivity(), this.currentDir, new InputDialog.InputListener() {
                @Override
                public void onConfirm(InputDialog dialog, String folderName) {
                    try {
                        // The result comes back through handler; its MSG_FILE_NEW_FOLDER_OK case
                        // reloads currentDir.
                        FileBrowser.getCache().createFolder(getActivity(), handler, new CacheManager.CancelSignal(){}, dialogTitle, folderName);
                    } catch (Exception e) {
                    }
                }
            });
            inputDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false without moving on FTP paths so Back can close the dialog; otherwise it loads
     * the parent folder and consumes the key.
     */
    private boolean navigateToParent(final AppCompatActivity activity) {
        String _path = StorageHelper.getVolumeRootPath(activity, this.currentDir);
        if (StorageHelper.isFtpPath(activity, _path)) {
            return false;
        }
        _path = AppUtils.getParentDirectory(_path);
        navigate(activity, _path, true);
        return true;
    }

    private void navigateToCurrent(AppCompatActivity activity) {
        navigate(activity, this.currentDir, true);
    }

    private void openPath(String path) {
        // Once access has been requested, navigation happens from the request's callback instead.
        boolean accessRequested = false;
        try {
            final String aliasPath = StorageHelper.resolveAliasPath(getActivity(), path);
            path = aliasPath;
            // Only media_rw paths that are not relative aliases need an access check and tree-URI
            // mapping; other paths navigate as resolved.
            if (StorageHelper.isMediaRwPath(path) && !StorageHelper.isRelativeAlias(getActivity(), path)) {
                if (!FileUtils.hasPathAccess(getActivity(), path)) {
                    accessRequested = true;
                    // Without access, the access request's callback navigates to the resolved path
                    // later, and the finally block must not navigate as well.
                    MyApp.config.requestPathAccess(getActivity(), path, FileBrowser.getSession(getActivity()), () -> navigateToPath(aliasPath));
                    return;
                }
                String normalizedInput = AppUtils.withTrailingSlash(path);
                String dualSuffixPath = FileUtils.findTreeUri(getActivity(), path);
                if (!dualSuffixPath.isEmpty()) {
                    String resolvedMediaPath = StorageHelper.getMediaRwPathOfUri(getActivity(), dualSuffixPath);
                    // When the granted tree URI maps to a different media path that does not
                    // contain the input, its path is opened instead. Example: input "/a/x/" with a
                    // tree path "/b" opens "/b"; input "/b/x/" stays.
                    if (!resolvedMediaPath.isEmpty() && !normalizedInput.startsWith(AppUtils.withTrailingSlash(resolvedMediaPath))) {
                        path = resolvedMediaPath;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Also runs after an exception, so a tap still navigates with whatever path had been
            // resolved by then.
            if (!accessRequested) {
                navigate(getActivity(), path, true);
            }
        }
    }

    /**
     * Remembers rootPath as the last USB or card volume, then lists that volume's paths. Fewer
     * than two paths open directly without a menu, and any exception falls back to opening
     * rootPath.
     */
    private void showStorageList(boolean isUsb, String rootPath) {
        try {
            final List paths;
            if (isUsb) {
                StorageHelper.tempPath = rootPath;
            } else {
                StorageHelper.lastPath = rootPath;
            }
            // An empty or relative-alias root is replaced by the "#USB" volume root.
            if (!(!rootPath.isEmpty() && !StorageHelper.isRelativeAlias(getActivity(), rootPath))) {
                rootPath = StorageHelper.getVolumeRootPath(getActivity(), "#USB");
            }
            paths = MyApp.config.getVolumePaths(getActivity(), rootPath);
            if (paths.size() <= 1) {
                openPath(rootPath);
                return;
            }
            // The icons array is filled in step with displayNames, so each label keeps the
            // matching USB or SD icon.
            int[] icons = new int[paths.size()];
            List displayNames = new ArrayList();
            for (String pathValue : (List<String>) paths) {
                String resolved = StorageHelper.getMediaRwPathOfUri(getActivity(), pathValue);
                String display = StorageHelper.toDisplayPath(getActivity(), resolved);
                // 47 is the character code of '/', so the label is taken from the first slash of
                // the display path onward, or "/" when there is none.
                int separatorIndex = display.indexOf(47);
                String label = separatorIndex < 0 ? "/" : TextUtils2.substringFrom(display, separatorIndex);
                icons[displayNames.size()] = isUsb ? R.drawable.var_usb : R.drawable.var_sd;
                displayNames.add(label);
            }
            new IconListDialog(getActivity(), false, 0, 0, displayNames, icons, -1, new IconListDialog.SelectionCallback(){
                @Override
                public void onCancelled(IconListDialog dialog) {
                    super.onCancelled(dialog);
                }

                @Override
                public boolean onSelected(int which) {
                    // The selection index refers to paths, the raw list from getVolumePaths, not
                    // the display labels.
                    openPath((String) paths.get(which));
                    return true;
                }
            }).show();
        } catch (Exception e) {
            openPath(rootPath);
        }
    }

    /**
     * Builds the history menu from the cache's current folder and the folder entries of the
     * history, listing each history item under a separate key and listing the current folder
     * first.
     */
    private void showStorageMenu(AppCompatActivity activity, View view) {
        try {
            List labels = new ArrayList();
            List paths = new ArrayList();
            String startDirectory = getStartDirectory();
            // The menu can show when either the cache has a current folder or the history holds at
            // least one folder.
            boolean found = !startDirectory.isEmpty();
            for (FileRecord entry : (List<FileRecord>) MyApp.config.getHistory().getItems()) {
                // Only folder entries from the history are offered; file entries are skipped.
                if (!entry.isFile()) {
                    paths.add(entry.toString());
                    labels.add(AppUtils.getFileName(AppUtils.trimTrailingSlash(entry.getFileName())));
                    found = true;
                }
            }
            if (!found) {
                return;
            }
            AttributeMap uniqueItems = new AttributeMap();
            // The separator is the character with code 1, which is unlikely to occur in folder
            // names.
            String keySeparator = String.format(Locale.getDefault(), "%c", 1);
            for (int index = 0; index < labels.size(); index++) {
                String label = ((String) labels.get(index)).toLowerCase();
                // Each key is lower-case label, separator, 1-based index, separator, original
                // label. Example: "Books" at index 0 and "books" at index 1 give "books·1·Books"
                // and "books·2·books" (· being the separator), so equal labels stay separate
                // entries.
                String stableKey = label + keySeparator + (index + 1) + keySeparator + ((String) labels.get(index));
                uniqueItems.put(stableKey, (String) paths.get(index));
            }
            labels.clear();
            paths.clear();
            // The original label is recovered from the text after the last separator, and the
            // map's value is the matching history path.
            for (int index = 0; index < uniqueItems.size(); index++) {
                String key = uniqueItems.keyAt(index);
                String value = uniqueItems.valueAt(index);
                int lastSep = key.lastIndexOf(keySeparator);
                if (lastSep > 0) {
                    labels.add(key.substring(lastSep + 1));
                    paths.add(value);
                }
            }
            // The cache's current folder is put at the top, labelled with the file-manager string
            // in brackets.
            if (!startDirectory.isEmpty()) {
                paths.add(0, startDirectory);
                labels.add(0, "[" + AppUtils.getStringRes(getActivity(), R.string.file_manager_short) + "]");
            }
            final List menuPaths = paths;
            SystemBarUtils.showChoiceDialog(view, labels, -1, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int i) {
                    try {
                        String selectedPath = (String) menuPaths.get(i);
                        onPathSelected(activity, selectedPath);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Central setup, run once from the constructor: stores the options, resolves the start folder,
     * creates the handler, wires the buttons, lists and dialog callbacks, and builds the dialog.
     * The list itself is loaded only when the dialog reports onShown.
     */
    private void setupDialog(final AppCompatActivity activity, String initialPath, final String startPath, String fileFilter, boolean folderOnly, boolean gridView, FileChooserListener callback) {
        this.callback = callback;
        this.initialPath = initialPath;
        this.folderOnly = folderOnly;
        this.gridView = gridView;
        // Lower-casing makes the extension match case-insensitive as far as filterEntries compares
        // against it.
        this.filterText = fileFilter.toLowerCase().trim();
        ListLayoutType layoutType = ListLayoutType.VERT;
        if (gridView) {
            layoutType = ListLayoutType.GRID;
            // fitCenterAll is a static ListBinder switch; onDismissed resets it so other lists are
            // not affected after the picker closes.
            ListBinder.fitCenterAll = true;
        }
        if (startPath != null) {
            this.startPath = startPath.trim();
        }
        // Fallback chain for an empty start folder: last folder, default SD path,
        // getDefaultPath(activity, false), getDefaultPath(), then the "#SD" volume root. Each
        // candidate equal to "/" or a relative alias is rejected before the next is tried.
        if (this.startPath.isEmpty()) {
            this.startPath = MyApp.config.lastFolder;
            if (this.startPath.equals("/") || StorageHelper.isRelativeAlias(activity, this.startPath)) {
                this.startPath = "";
            }
            if (this.startPath.isEmpty()) {
                this.startPath = StorageHelper.defaultSdPath;
            }
            if (this.startPath.equals("/") || StorageHelper.isRelativeAlias(activity, this.startPath)) {
                this.startPath = "";
            }
            if (this.startPath.isEmpty()) {
                this.startPath = MyApp.config.getDefaultPath(activity, false);
            }
            if (this.startPath.equals("/") || StorageHelper.isRelativeAlias(activity, this.startPath)) {
                this.startPath = "";
            }
            if (this.startPath.isEmpty()) {
                this.startPath = MyApp.config.getDefaultPath();
            }
            if (this.startPath.equals("/") || StorageHelper.isRelativeAlias(activity, this.startPath)) {
                this.startPath = "";
            }
            if (this.startPath.isEmpty()) {
                this.startPath = StorageHelper.getVolumeRootPath(activity, "#SD");
            }
        }
        // Resolve, trim and strip the trailing slash, in that order, so later joins and
        // comparisons see one form of the path.
        this.startPath = StorageHelper.resolvePath(activity, this.startPath);
        this.startPath = StorageHelper.trimPath(activity, this.startPath);
        this.startPath = AppUtils.trimTrailingSlash(this.startPath);
        // Messages are handled on the main thread, so handleMessage may update views directly.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                return handleMessageCopy(activity, message);
            }
        });
        LinearLayout gridLayout = getRootView().findViewById(R.id.fileListGrid);
        if (this.gridView) {
            AppUtils.showView(gridLayout);
        } else {
            AppUtils.hideView(gridLayout);
        }
        View refreshButton = getRootView().findViewById(R.id.btn_refresh);
        if (refreshButton != null) {
            AppUtils.setTooltipFromResource(refreshButton, R.string.refresh_folder);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefreshClick(activity, view);
                }
            });
        }
        View parentButton = getRootView().findViewById(R.id.btn_parent);
        if (parentButton != null) {
            AppUtils.setTooltipFromResource(parentButton, R.string.go_to_parent_folder);
            parentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onParentClick(activity, view);
                }
            });
        }
        View createButton = getRootView().findViewById(R.id.btn_new_folder);
        if (createButton != null) {
            AppUtils.setTooltipFromResource(createButton, R.string.create_new_folder);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCreateClick(activity, view);
                }
            });
        }
        final View menuButton = getRootView().findViewById(R.id.btn_menu1);
        if (menuButton != null) {
            AppUtils.setTooltipFromResource(menuButton, R.string.menu_item_history);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStorageMenuClick(activity, menuButton, view);
                }
            });
        }
        // The breadcrumb bar uses its own horizontal adapter; tapping a crumb navigates through
        // onLongPress.
        RecyclerView pathList = getRootView().findViewById(R.id.path_list);
        TextListAdapter pathAdapterCopy2 = new TextListAdapter();
        this.pathAdapter = new RecyclerController(activity, pathList, pathAdapterCopy2);
        try {
            getPathAdapter().setListener((sender, position, item) -> onLongPress(activity, sender, position, (String) item));
        } catch (Exception e) {
        }
        this.pathAdapter.setOrientation(RecyclerView.HORIZONTAL);
        // The file list must exist before setupViews and before any navigate call, because
        // navigate uses fileList right away.
        setupFileList(activity, layoutType);
        setupViews(activity);
        // Back navigates up instead of closing while a parent folder exists; dismissal goes to
        // onDismiss for the cancel report.
        setKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return onKeyBack(activity, dialogInterface, keyCode, event);
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                InputDialog2.this.onDismiss(dialogInterface);
            }
        });
        AppUtils.hideView(getRootView().findViewById(R.id.input_error));
        // Only folder-only and compact dialogs get OK and Cancel; the other pickers finish when
        // the user taps a file.
        if (this.folderOnly || this.compact) {
            TextView inputError = getRootView().findViewById(R.id.input_error);
            if (this.folderOnly) {
                AppUtils.showView(inputError);
                AppUtils.setTextFromResource(inputError, R.string.smb_export_title);
            } else if (this.fileType == DialogHost.ffCertFile) {
                AppUtils.showView(inputError);
                AppUtils.setTextFromResource(inputError, R.string.cert_search_result);
            }
            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    onPositiveClick(dialogInterface, which);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    onNegativeClick(dialogInterface, which);
                }
            });
        } else {
            AppUtils.hideView(getRootView().findViewById(R.id.input_error));
        }
        try {
            ThemeUtils.tintImageViews(activity, getRootView());
        } catch (Exception e) {
        }
        // buildDialog, setContentView and setCallback run after all views are configured, so the
        // built dialog shows the finished layout.
        buildDialog();
        setContentView();
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    if (getAlertDialog() == null) {
                        return;
                    }
                    // Window sizing is repeated here because the window's visible frame is known
                    // only after showing.
                    applyWindowLayout(activity);
                    // the servers' cells were bound before the show tinted every text of the dialog
                    // (dark on their dark label): bound again, they take the adapter's colours
                    refreshSideList();
                    // The first load uses restore = false, unlike button and menu navigation.
                    openDirectory(activity, InputDialog2.this.startPath);
                } catch (Exception e) {
                }
            }

            @Override
            public void onDismissed() {
                ListBinder.fitCenterAll = false;
            }
        });
        // Sizes the window before the dialog is shown; onShown repeats it with the real frame.
        applyWindowLayout(activity);
    }

    private void setupViews(final AppCompatActivity activity) {
        try {
            // Runs the volume buttons setup before colouring, so the card and USB rows are already
            // shown or hidden.
            setupStorageButtons(activity);
            ThemeUtils.applyColorsToIds(getRootView().getContext(), true, R.color.file_list_row_background, R.id.sdCardLayout, R.id.sdCard2CardLayout, R.id.sdUsbLayout, R.id.file_list_dialog_open_row);
            TextView currentDirLabel = getRootView().findViewById(R.id.currentDir);
            // Shortens the current-folder label's existing text to width 12 with TextUtils2.
            AppUtils.setText(currentDirLabel, TextUtils2.truncateToWidth(currentDirLabel.getText().toString(), 12));
            // The server side list is created only for the folder, all, config and certificate
            // pickers; for the others sideAdapter stays null.
            if (this.fileType == DialogHost.ffFolder || this.fileType == DialogHost.ffAll || this.fileType == DialogHost.ffConfig || this.fileType == DialogHost.ffCertFile) {
                setupSideList(activity);
                refreshSideList();
            }
        } catch (Exception e) {
        }
    }

    private void setupSideList(final AppCompatActivity activity) {
        try {
            RecyclerView sideList = getRootView().findViewById(R.id.side_list);
            AppUtils.showView(sideList);
            TextListAdapter sideListItems = new TextListAdapter();
            this.sideAdapter = new RecyclerController(getRootView().getContext(), sideList, sideListItems);
            this.sideAdapter.setOrientation(RecyclerView.VERTICAL);
            // Server taps go to onItemClick with the profile string as the item.
            this.sideAdapter.setListener((sender, position, item) -> onItemClick(activity, sender, position, (String) item));
        } catch (Exception e) {
        }
    }

    /**
     * Shows the card and USB buttons only for volumes distinct from the primary SD root, and seeds
     * the static last-volume fields on first use.
     */
    private void setupStorageButtons(final AppCompatActivity activity) {
        try {
            StorageHelper.ensureInitialized(activity);
            String sdCardPath = StorageHelper.getVolumeRootPath(getRootView().getContext(), "#SD");
            String cardPath = StorageHelper.getVolumeRootPath(getRootView().getContext(), "#EXT_SD");
            String usbPath = StorageHelper.getVolumeRootPath(getRootView().getContext(), "#USB");
            // A card or USB root equal to the primary SD root, ignoring case, is blanked so the
            // same volume does not get a second button.
            boolean hasCardVolume = !cardPath.isEmpty() && cardPath.equalsIgnoreCase(sdCardPath);
            if (hasCardVolume) {
                cardPath = "";
            }
            boolean hasUsbVolume = !usbPath.isEmpty() && usbPath.equalsIgnoreCase(sdCardPath);
            if (hasUsbVolume) {
                usbPath = "";
            }
            // The static last-volume fields are seeded only when still empty, so a volume chosen
            // earlier is kept.
            if (!cardPath.isEmpty() && StorageHelper.lastPath.isEmpty()) {
                StorageHelper.lastPath = cardPath;
            }
            if (!usbPath.isEmpty() && StorageHelper.tempPath.isEmpty()) {
                StorageHelper.tempPath = usbPath;
            }
            LinearLayout sdLayout = getRootView().findViewById(R.id.sdCardLayout);
            if (sdLayout != null) {
                sdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSdCardClick(activity, view);
                    }
                });
            }
            LinearLayout sd2Layout = getRootView().findViewById(R.id.sdCard2CardLayout);
            if (cardPath.isEmpty()) {
                AppUtils.hideView(sd2Layout);
            } else {
                AppUtils.showView(sd2Layout);
                if (sd2Layout != null) {
                    sd2Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSdClick(view);
                        }
                    });
                }
            }
            LinearLayout usbLayout = getRootView().findViewById(R.id.sdUsbLayout);
            if (usbPath.isEmpty()) {
                AppUtils.hideView(usbLayout);
            } else {
                AppUtils.showView(usbLayout);
                if (usbLayout != null) {
                    usbLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onUsbClick(view);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    private void navigateToPath(String path) {
        navigate(getActivity(), path, true);
    }

    /**
     * handleMessage works on a fresh Message filled by copyFrom rather than on the instance the
     * handler dispatched.
     */
    private boolean handleMessageCopy(AppCompatActivity activity, Message message) {
        final Message messageFile = new Message();
        messageFile.copyFrom(message);
        return handleMessage(activity, messageFile);
    }

    private void onRefreshClick(AppCompatActivity _list, View view) {
        navigateToCurrent(_list);
    }

    private void onParentClick(AppCompatActivity _list, View view) {
        navigateToParent(_list);
    }

    private void onCreateClick(AppCompatActivity _list, View view) {
        showNewFolderDialog(_list);
    }

    /**
     * Loads a folder without restore, used for the first load, breadcrumbs and history picks.
     */
    public void openDirectory(AppCompatActivity activity, String startPath) {
        navigate(activity, startPath, false);
    }

    /**
     * Starts an asynchronous load of a folder into the list. The result arrives later through the
     * handler and fileListCallback, which then set currentDir; only lastPath and the cache's
     * current path change here.
     */
    public void navigate(AppCompatActivity activity, String startPath, boolean _restore) {
        try {
            // Each load resets the list to no single-select and no child display.
            this.fileList.setSingleSelect(false);
            this.fileList.setShowChildren(false);
            String _path = startPath;
            // An empty request reloads the current folder; when that is empty too, the same
            // fallback chain as setupDialog runs, starting from startPath and the parent path of
            // rootPath.
            if (_path.isEmpty()) {
                _path = this.currentDir;
            }
            if (_path.isEmpty()) {
                _path = this.startPath;
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = AppUtils.getParentPath(this.rootPath);
                }
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = AppUtils.getParentPath(this.rootPath);
                }
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = MyApp.config.lastFolder;
                }
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = StorageHelper.defaultSdPath;
                }
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = MyApp.config.getDefaultPath(activity, false);
                }
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = MyApp.config.getDefaultPath();
                }
                if (_path.equals("/") || StorageHelper.isRelativeAlias(activity, _path)) {
                    _path = "";
                }
                if (_path.isEmpty()) {
                    _path = StorageHelper.getVolumeRootPath(activity, "#SD");
                }
            }
            // A path that trims to empty falls back to the "#SD" volume root.
            String _scope = StorageHelper.trimPath(activity, _path);
            if (_scope.isEmpty()) {
                _scope = StorageHelper.getVolumeRootPath(activity, "#SD");
            }
            // A bare "/" is never loaded; the call then does nothing.
            if (!_scope.isEmpty() && !_scope.equals("/")) {
                // The cache and lastPath get the path with a trailing slash, e.g. "/sd/Books"
                // becomes "/sd/Books/".
                String _query = AppUtils.withTrailingSlash(_scope);
                FileBrowser.getCache().updateCurrentPath(activity, _query);
                this.lastPath = _query;
                if (this.fileListCallback == null) {
                    createListCallback(activity);
                }
                FileBrowser.getCache().loadPath(activity, this.handler, this.fileListCallback, _query, _restore);
            }
        } catch (Exception e) {
        }
    }

    public void onSdClick(View view) {
        showVolumeMenu(view, false);
    }

    public void onUsbClick(View view) {
        showVolumeMenu(view, true);
    }

    public FileListView getFileList() {
        return this.fileList;
    }

    /**
     * Creates the shared list callback on first use and stores it in fileListCallback; callers
     * read that field after the call, not the return value.
     */
    protected CacheManager.CancelSignal createListCallback(final AppCompatActivity appCompatActivity) {
        if (this.fileListCallback == null) {
            this.fileListCallback = new CacheManager.CancelSignal(){
                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public boolean onListLoaded(final AppCompatActivity appCompatActivity, String currentPath, List fileList) {
                    super.onListLoaded(appCompatActivity, currentPath, fileList);
                    try {
                        // Before new rows are set, any toast is dismissed, the file tab's reload
                        // state is cleared and earlier preloads are reset.
                        ToastHelper.dismiss();
                        TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.NONE);
                        BookPreloader.resetAll();
                        if (fileList != null) {
                            // A missing path is recovered from the listing itself through
                            // CacheManager.findListPath.
                            if (currentPath == null || currentPath.isEmpty()) {
                                currentPath = CacheManager.findListPath(currentPath, fileList);
                            }
                            final List entryRecords = FileBrowser.parseEntries(fileList);
                            // Folder-only pickers keep folders; the others keep folders and files
                            // matching filterText.
                            FileBrowser.filterEntries(entryRecords, folderOnly ? FileBrowser.EntryType.FOLDER : FileBrowser.EntryType.BOTH, filterText);
                            // Preload events are posted back to handler as per-item and full list
                            // updates.
                            BookPreloader.preloadBooks(appCompatActivity, entryRecords, createUpdateListener(appCompatActivity));
                            // incrementUpdate and decrementUpdate bracket the sort and setFiles,
                            // and the finally block restores the counter even if they throw.
                            try {
                                getFileList().incrementUpdate();
                                ListBinder.sortListByMode(entryRecords, true);
                                getFileList().setFiles(entryRecords, true, true);
                            } finally {
                                getFileList().decrementUpdate();
                            }
                            // Display, breadcrumbs and currentDir are updated only after the rows
                            // are set, so they describe the listing just shown.
                            getFileList().setPrimaryPath(appCompatActivity, currentPath);
                            updateBreadcrumbs(currentPath);
                            InputDialog2.this.currentDir = currentPath;
                            // The pending paths are rootPath, currentDir and, when rootPath
                            // parses, the parent path and the parent directory of its file name.
                            final List sidePaths = new ArrayList();
                            sidePaths.add(InputDialog2.this.rootPath);
                            sidePaths.add(InputDialog2.this.currentDir);
                            FileRecord textEntry = FileRecord.parse(InputDialog2.this.rootPath);
                            FileRecord fileEntry = FileRecord.parse(InputDialog2.this.rootPath);
                            if (textEntry != null) {
                                sidePaths.add(AppUtils.getParentPath(textEntry.getFileName()));
                            }
                            if (fileEntry != null) {
                                sidePaths.add(AppUtils.getParentDirectory(fileEntry.getFileName()));
                            }
                            InputDialog2.this.fileList.setPendingItems(false, sidePaths);
                        }
                        // Returns true even for a null list, which leaves the old rows and
                        // currentDir in place.
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            };
        }
        return null;
    }

    /**
     * Creates the preload listener once and returns the cached instance on later calls.
     */
    protected BookPreloader.PreloadCallback createUpdateListener(AppCompatActivity appCompatActivity) {
        if (this.updateListener != null) {
            return this.updateListener;
        }
        this.updateListener = new BookPreloader.PreloadCallback() {
            @Override
            public void onPreloaded(Context context, String filePath) {
                try {
                    // Each preloaded file triggers a single-row update keyed by its path through
                    // the "file" extra.
                    AppUtils.sendFileMessageNow(InputDialog2.this.handler, MessageCode.CODE_FILELIST_UPDATE_ITEM.getCode(), "file", filePath);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinished(Context context) {
                try {
                    // When preloading finishes, one full list update is posted.
                    AppUtils.sendFileMessageNow(InputDialog2.this.handler, MessageCode.WM_FILELIST_UPDATE.getCode());
                } catch (Exception e) {
                }
            }
        };
        return this.updateListener;
    }

    public RecyclerController getPathAdapter() {
        return this.pathAdapter;
    }

    /**
     * The history menu's top entry is the cache's current folder; an empty result hides that
     * entry.
     */
    protected String getStartDirectory() {
        return FileBrowser.getCache().getCurrentPath();
    }

    protected void onPathSelected(AppCompatActivity activity, String directoryPath) {
        try {
            // Relative aliases are ignored, so picking one from history does nothing.
            if (!StorageHelper.isRelativeAlias(activity, directoryPath)) {
                openDirectory(activity, directoryPath);
            }
        } catch (Exception e) {
        }
    }

    public void hideSideList() {
        try {
            // The flag is cleared first so refreshSideList keeps the list hidden from now on.
            this.sideListVisible = false;
            AppUtils.toggleGone(getRootView().findViewById(R.id.side_list), false);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the FileListView with its row binding and click handling. The grid or list row
     * layout is fixed here from initialLayout, and width changes in grid mode are forwarded to
     * onLayoutChange.
     */
    public void setupFileList(final AppCompatActivity activity, ListLayoutType initialLayout) {
        try {
            RecyclerView listView = getRootView().findViewById(R.id.output_list_view);
            TreeAdapter.AdapterCallback callback = new TreeAdapter.AdapterCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                // Expanding a node refreshes it and turns its arrow to 180° when expanded or 0°
                // when collapsed; leaf nodes have no expand state.
                private void toggleItem(final TreeNode node, final ZipListAdapter.ZipItemHolder zipListAdapterItemHolder, View view) {
                    if (!node.isLeaf()) {
                        try {
                            fileList.refreshNode(node);
                            int targetAngle = node.isExpanded() ? 180 : 0;
                            zipListAdapterItemHolder.getExpandIcon().setRotation(targetAngle);
                            zipListAdapterItemHolder.getExpandIcon().animate().rotation(targetAngle).start();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onBindItem(RecyclerView.ViewHolder holder, int position, TreeNode treeNode) {
                    // Rows are assumed to be ZipItemHolder; any failure in binding leaves the row
                    // as it was.
                    if (holder == null) {
                        return;
                    }
                    try {
                        final ZipListAdapter.ZipItemHolder zipListAdapterItemHolder = (ZipListAdapter.ZipItemHolder) holder;
                        if (zipListAdapterItemHolder.getExpandIcon() != null) {
                            try {
                                zipListAdapterItemHolder.getExpandIcon().setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        toggleItem(treeNode, zipListAdapterItemHolder, view);
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                        try {
                            View iconView = zipListAdapterItemHolder.getIconImage();
                            // In grid mode each icon's height is set to the column width so cells
                            // are square; a width of 0 or less is skipped.
                            int gridSize = getFileList().getColumnWidth();
                            if (gridSize > 0 && fileList.getLayoutType() == ListLayoutType.GRID) {
                                if (iconView != null && iconView.getLayoutParams().height != gridSize) {
                                    iconView.getLayoutParams().height = gridSize;
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Each row's data is an ItemData whose source record gives both the bound
                        // path and the entry details.
                        final FileRecord fileRecord = ((ItemData) treeNode.getData()).source;
                        final String path = fileRecord.toString();
                        String checkedActivePath = "";
                        // The node's editable flag is passed as the row's selected state.
                        boolean isSelected = treeNode.isEditable();
                        ListBinder.bindListItem(path, activity, true, zipListAdapterItemHolder, fileList, position, isSelected, fileRecord, checkedActivePath);
                        if (fileList.getLayoutType() != ListLayoutType.GRID) {
                            AppUtils.setUniformPadding(zipListAdapterItemHolder.getIconImage(), 0);
                            AppUtils.setImageScaleType(zipListAdapterItemHolder.getIconImage(), ImageView.ScaleType.FIT_CENTER);
                        }
                        // The check and more areas are always hidden, since the picker offers no
                        // multi-select or row menu.
                        AppUtils.hideView(zipListAdapterItemHolder.getCheckArea());
                        AppUtils.hideView(zipListAdapterItemHolder.getMoreArea());
                    } catch (Exception e) {
                    }
                }

                @Override
                public boolean onItemClick(View sender, TreeNode node, RecyclerView.ViewHolder holder) {
                    boolean handled = false;
                    try {
                        ItemData itemData = (ItemData) node.getData();
                        FileRecord fileEntry = itemData.source;
                        if (fileEntry == null) {
                            return false;
                        }
                        // The global selected path is cleared before openItem, so no earlier
                        // selection is carried into this tap.
                        MyApp.config.selectedPath = "";
                        handled = openItem(activity, fileList, fileEntry.toString());
                    } catch (Exception e) {
                    }
                    return handled;
                }

                @Override
                public void onExpandChanged(boolean isExpanded, RecyclerView.ViewHolder holder) {
                    // Keeps the arrow in step when expansion changes outside a direct tap.
                    ZipListAdapter.ZipItemHolder zipListAdapterItemHolder = (ZipListAdapter.ZipItemHolder) holder;
                    zipListAdapterItemHolder.getExpandIcon().setRotation((float) (isExpanded ? 180 : 0));
                }
            };
            // The row layout depends only on the initial mode: grid items for the image picker,
            // list items otherwise.
            int itemLayout = initialLayout == ListLayoutType.GRID ? R.layout.file_grid_item : R.layout.file_list_item;
            this.fileList = new FileListView(MenuTab.MENU_TAB_FILE.getId(), null, listView, Collections.singletonList(new ZipListAdapter(itemLayout)), callback);
            this.fileList.setMode(MenuTab.MENU_TAB_FILE.getId());
            // Columns are computed with 3 both before and after the layout type is applied, so the
            // grid uses counts from the new layout.
            this.fileList.updateColumns(activity, 3);
            this.fileList.applyLayoutType(initialLayout, true);
            this.fileList.updateColumns(activity, 3);
            // onLayoutChange reads viewMode to decide whether width changes need a grid update.
            this.viewMode = initialLayout;
            this.fileList.getRecyclerView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    InputDialog2.this.onLayoutChange(activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                }
            });
        } catch (Exception e) {
        }
    }
}
