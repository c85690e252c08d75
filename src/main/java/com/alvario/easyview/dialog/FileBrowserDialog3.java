/*
 * Shows a bottom-anchored dialog for browsing storage folders as a grid of image files and
 * subfolders, with a horizontal breadcrumb strip above it. The constructor picks a start folder
 * and calls setup, which wires the toolbar, the breadcrumb list and the grid adapter. Once the
 * dialog is shown, a delayed MSG_FILE_PROCESS_START message triggers the first load. loadPath
 * normalizes a path and hands it, with the main-thread handler and the load listener, to the
 * shared FileBrowser cache. handleMessage passes MSG_FILE_LIST_OK results to the listener's
 * onResult, which fills the grid, rebuilds the breadcrumbs and records currentDir; thumbnail
 * preload progress returns through the same handler. Folder taps navigate inside the dialog, while
 * file taps, file long-presses and closing are reported to the FileChooserListener.
 */
package com.alvario.easyview.dialog;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;

import app.cachesize.ThumbCache;

import app.ftp.CacheManager;

import app.config.AppUtils;
import filetype.Jp2Decoder;
import app.config.StorageHelper;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.StorageEntry;

import app.browser.RefreshMode;

import app.text.AttributeMap;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.RecyclerController;
import com.alvario.easyview.recyclerview.TextListAdapter;
import com.alvario.easyview.recyclerview.ZipListAdapter;

import tree.TreeAdapter;
import tree.TreeNode;

import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.SystemBarUtils;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;

import textutil.TextUtils2;

import ui.filelist.ListBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the browsing state (current, start, last and root paths) in fields shared by the
 * navigation methods and the asynchronous list callbacks, all of which run through the main-looper
 * handler built in setup.
 */
public class FileBrowserDialog3 extends BaseDialog2 {
    /**
     * Passed to the base dialog constructor as the dialog's style.
     */
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * Receives onFileClick, onFileLongClick, onFolderOpened and onClosed; every call site checks
     * it for null, so the dialog also works without one.
     */
    private FileChooserListener listener;
    /**
     * Read by resizeWindow: when true the window fills the screen, otherwise it takes 3/5 of the
     * visible height unless the screen counts as short; the view-size button flips it.
     */
    public boolean fullScreen = false;
    /**
     * Folder opened by the first load, which MSG_FILE_PROCESS_START triggers; setup stores it
     * resolved, trimmed and without a trailing slash, and loadPath uses it as a fallback when
     * given an empty path.
     */
    public String startPath = "";
    /**
     * Lower-cased, trimmed extension filter, passed both to the cache's loadEntries and to
     * filterEntries in the load listener.
     */
    public String filterText = "";
    /**
     * Folder of the most recently delivered listing, set only in onResult; goUp, refresh, the
     * new-folder reload and the empty-path fallbacks all start from it.
     */
    public String currentDir = "";
    /**
     * Starts as the constructor's initial directory and is replaced by the path of a tapped or
     * long-pressed file; its parent feeds loadPath's fallback chain and the pending item list.
     */
    public String rootPath = "";
    /**
     * Folder most recently requested through loadPath, stored with a trailing slash; openFolder
     * also writes it just before loading.
     */
    public String lastPath = "";
    /**
     * Receives the constructor's initial directory through setup's title parameter.
     */
    public String title = "";
    /**
     * Created in setupList; loadPath, handleMessage and the layout listener dereference it inside
     * try blocks, so calls made before setupList finishes end in a caught exception and do
     * nothing.
     */
    private FileListView adapter = null;
    /**
     * Main-looper handler created in setup; the preload callback, the layout listener and onShown
     * post to it, and it dispatches to handleMessage through onMessage.
     */
    private Handler handler = null;
    /**
     * Controller of the horizontal breadcrumb RecyclerView; updateBreadcrumb replaces its items
     * after every listing.
     */
    private RecyclerController listHelper = null;
    /**
     * Layout type last applied by setupList; onLayoutChange recomputes the grid only while it is
     * GRID.
     */
    private ListLayoutType viewMode = ListLayoutType.VERT;

    /** Receives the loaded file list of a folder. */
    private CacheManager.CancelSignal loadListener = null;
    /** Receives thumbnail preload progress. */
    private BookPreloader.PreloadCallback updateListener = null;

    public final DialogHost callback;

    /**
     * Null and empty paths fall back to the app's default start path. The folder actually opened
     * first is the parent of the parsed path's first segment, passed to setup as its start path;
     * when parsing fails, that parent is empty and setup's own fallback chain picks the folder.
     */
    public FileBrowserDialog3(final AppCompatActivity activity, final DialogHost callback, String path, boolean isFullscreen, FileChooserListener listener) {
        // The layout, an id and the theme go to the base dialog; the two flags are passed on
        // unchanged.
        super(activity, R.layout.ez95_file_browser_dialog, 2131297455, THEME, true, false);
        this.callback = callback;

        if (path == null) {
            path = "";
        }
        this.fullScreen = isFullscreen;

        // Anchors the dialog to the bottom edge before any sizing happens.
        getDialog().setGravity(Gravity.BOTTOM);

        String initialDir = path;

        if (initialDir.isEmpty()) {
            initialDir = MyApp.instance.getDefaultStartPath();
        }

        // Only image extensions without PDF are listed; setup lower-cases and trims this string
        // before storing it.
        String filter = FileExtensions.getImageNoPdfExtensions();
        rootPath = initialDir;

        // View lookups in full-screen mode may fail on some layouts, so errors are ignored and the
        // dialog still opens.
        if (this.fullScreen) {
            try {
                // setForegroundGravity on a plain View exists only from API 23, hence the version
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getRootView().setForegroundGravity(Gravity.BOTTOM);
                }
                LinearLayout dailyPageBox = getRootView().findViewById(R.id.roundDialog);
                dailyPageBox.setGravity(Gravity.BOTTOM);
            } catch (Exception ignored) {
            }
        }

        // In windowed mode the root view is given at least the size of the activity's visible
        // frame, so the dialog content does not collapse.
        if (!this.fullScreen && activity.getWindow() != null) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            getRootView().setMinimumWidth(frame.width());
            getRootView().setMinimumHeight(frame.height());
            int screenW = frame.width();
            int screenH = frame.height();
            // Counts the screen as tall when its height exceeds 1.2 times its width; for example,
            // 1080x2200 passes because 2200 > 1296, while 1920x1080 does not, and only tall
            // screens get the bottom bar adjusted.
            if (((float) screenH) > 1.2f * ((float) screenW)) {
                MyApp.instance.adjustTallLayout(activity, getRootView().findViewById(R.id.layoutBottomBar), false);
            }
        }
        FileRecord sourceInfo = FileRecord.parse(initialDir);
        String parentString;
        // FileRecord.parse returns null for paths it cannot read, which leaves the parent empty.
        if (sourceInfo != null) {
            parentString = AppUtils.getParentPath(sourceInfo.getFirstSegment());
        } else {
            parentString = "";
        }
        setup(activity, initialDir, parentString, filter, listener);
    }

    /**
     * Reacts only on key release, so one press of back triggers one step up. The return value of
     * goUp decides whether the key is consumed: at a volume root or on an FTP path it returns
     * false, and the dialog's normal back handling closes it.
     */
    private boolean onKey(AppCompatActivity activity, DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return goUp(activity);
        }
        return false;
    }

    /**
     * Registered in setup as the cancel listener, so the chooser is told the dialog closed when it
     * is cancelled; exceptions from the listener are swallowed.
     */
    private void onDismiss(DialogInterface dialogInterface) {
        try {
            if (listener != null) {
                listener.onClosed(getAlertDialog());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a width change counts, since the column count depends on width; for example, rotating
     * from 1080 to 2200 px wide recalculates the grid, while a height-only change does nothing.
     * The path list is rebound 100 ms later through WM_FILELIST_LISTVIEW_UPDATE, after the new
     * layout has settled.
     */
    private void onLayoutChange(AppCompatActivity activity, View view, int left, int top, int right, int bottom, int oldL, int oldT, int oldR, int oldB) {
        try {
            if (viewMode == ListLayoutType.GRID) {
                if ((right - left) != (oldR - oldL)) {
                    adapter.notifyGridChanged(activity);
                    AppUtils.sendFileMessageDelayed(handler, MessageCode.WM_FILELIST_LISTVIEW_UPDATE.getCode(), 100);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the remembered default SD path and falls back to the "#SD" volume root when that
     * path is empty or a relative alias; the load records the folder as recent.
     */
    private void onSdCardClick(AppCompatActivity activity, View ext) {
        try {
            String targetPath = StorageHelper.defaultSdPath;
            if (targetPath.isEmpty() || StorageHelper.isRelativeAlias(activity, targetPath)) {
                targetPath = StorageHelper.getVolumeRootPath(activity, "#SD");
            }
            loadPath(activity, targetPath, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * USB and external SD each keep their own remembered path (tempPath and lastPath). A
     * remembered media-rw path with more than one candidate volume opens a picker. With exactly
     * one candidate, that remembered path is selected directly. With none, the "#SD" root is
     * resolved. An empty or non-media-rw remembered path goes straight to resolvePath, with the
     * "#SD" root replacing an empty one.
     */
    private void showStoragePicker(View anchor, boolean isUsb) {
        try {
            String currentPath;
            if (isUsb) {
                currentPath = StorageHelper.tempPath;
            } else {
                currentPath = StorageHelper.lastPath;
            }

            if (!currentPath.isEmpty() && StorageHelper.isMediaRwPath(currentPath)) {

                // Candidates are every path of the chosen storage type, not only the remembered
                // one.
                List<String> candidates = (isUsb ? StorageHelper.getUsbPaths() : StorageHelper.getExtSdPaths()).getPaths();

                if ((candidates != null) && (candidates.size() > 1)) {
                    // Labels below are built in this sorted order, and the selection handler maps
                    // the chosen position back into this same list.
                    AppUtils.sortStrings(candidates, true);

                    List<String> labels = new ArrayList<>();
                    for (String candidatePath : candidates) {
                        try {
                            // Each candidate is shown as its display form, via its media-rw path,
                            // without a trailing slash; a candidate whose conversion throws gets
                            // no label.
                            String mediaRwPath = StorageHelper.resolveMediaRwPath(getActivity(), candidatePath);
                            String relativeAlias = StorageHelper.toDisplayPath(getActivity(), mediaRwPath);
                            String dispPath = AppUtils.trimTrailingSlash(relativeAlias);
                            labels.add(dispPath);
                        } catch (Exception ignored) {
                        }
                    }

                    // Choosing an entry goes through selectStoragePath, which stores the choice as
                    // the remembered path for this storage type before navigating.
                    AppUtils.showDialogList(anchor, labels, new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int pos) {
                            try {
                                String selectedPath = candidates.get(pos);
                                selectStoragePath(isUsb, selectedPath);
                            } catch (Exception ignored) {
                            }
                            return false;
                        }
                    });
                } else if ((!currentPath.isEmpty()) && (!StorageHelper.isMediaRwPath(currentPath))) {
                    if (currentPath.isEmpty()) {
                        currentPath = StorageHelper.getVolumeRootPath(getActivity(), "#SD");
                    }
                    resolvePath(currentPath);
                } else {
                    // Reached when there are zero or one candidates; a single candidate still goes
                    // through selectStoragePath so the remembered path is updated.
                    if ((candidates != null) && (!candidates.isEmpty())) {
                        if (currentPath.isEmpty()) {
                            currentPath = candidates.get(0);
                        }
                        selectStoragePath(isUsb, currentPath);
                    } else {
                        String primarySdPath = StorageHelper.getVolumeRootPath(getActivity(), "#SD");
                        resolvePath(primarySdPath);
                    }
                }

            } else {
                // A path that is not media-rw needs no volume choice, so it is opened directly.
                if (currentPath.isEmpty()) {
                    currentPath = StorageHelper.getVolumeRootPath(getActivity(), "#SD");
                }
                resolvePath(currentPath);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Full-screen mode and screens that AppUtils.isShortScreen reports as short for the 1.7 ratio
     * get a centered window that fills the screen. Otherwise the window spans the full width at
     * 3/5 of the visible height, anchored to the bottom.
     */
    private void resizeWindow(final AppCompatActivity activity) {
        try {
            Window w = getAlertDialog().getWindow();
            if (w == null) {
                return;
            }

            if (this.fullScreen || AppUtils.isShortScreen(activity, 1.7f)) {
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                w.setGravity(Gravity.CENTER);
            } else {
                Rect frame = new Rect();
                w.getDecorView().getWindowVisibleDisplayFrame(frame);
                // Integer arithmetic rounds down: a visible height of 2000 gives 1200, and 1999
                // gives 5997 / 5 = 1199.
                int h = (frame.height() * 3) / 5;
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, h);
                w.setGravity(Gravity.BOTTOM);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one breadcrumb per path level and puts them into the horizontal list; the adapter's
     * query receives the list's string form.
     */
    private void updateBreadcrumb(String pathInfo) {
        try {
            Context context = getRootView().getContext();
            // trimmedPath is the normal source of the crumbs and is replaced only for the app's
            // private folders below.
            String trimmedPath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, pathInfo));
            String baseDir = StorageHelper.getAppFilesDir(context).toLowerCase();
            String thumbDir = ThumbCache.getCacheRoot(context).toLowerCase();
            String absolutePath;
            // Paths inside the app's own folders are shown from the SD root instead
            if (pathInfo.toLowerCase().startsWith(baseDir) || pathInfo.toLowerCase().startsWith(thumbDir)) {
                absolutePath = StorageHelper.getVolumeRootPath(context, "#SD");
                absolutePath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, absolutePath));
            } else {
                absolutePath = trimmedPath;
            }

            // Converted to a system path so the split below follows real directory levels.
            absolutePath = AppUtils.trimTrailingSlash(StorageHelper.toSystemPath(context, absolutePath));
            // For an absolute path the first element is empty and split drops trailing empties;
            // for example, "/storage/emulated/0" gives "", "storage", "emulated", "0".
            String[] parts = absolutePath.split("/");
            List<String> crumbs = new ArrayList<>();
            // Each non-empty part produces the prefix up to and including it; the empty leading
            // part joins as a leading '/', so the example yields "/storage", "/storage/emulated"
            // and "/storage/emulated/0", each passed through trimPath.
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (int j = 0; j <= i; j++) {
                        if (j > 0) {
                            builder.append('/');
                        }
                        builder.append(parts[j]);
                    }
                    String crumbPath = StorageHelper.trimPath(context, builder.toString());
                    crumbs.add(crumbPath);
                }
            }

            // A path with no non-empty parts, such as "/", still shows one crumb.
            if (crumbs.isEmpty()) crumbs.add("/");
            getListAdapter().query = crumbs.toString();
            getListHelper().setItems(crumbs);
        } catch (Exception ignore) {
        }
    }

    /**
     * Every message clears the activity's focus first. Returns true for handled codes and false
     * for unknown codes or any exception. The "file" extra is read once for the per-item update
     * case.
     */
    private boolean handleMessage(final AppCompatActivity activity, final Message message) {
        try {
            final MessageCode msg = MessageCode.fromCode(message.what);
            String filePath = "";
            try {
                if (message.getData() != null) {
                    filePath = message.getData().getString("file");
                }
            } catch (Exception ignored) {
            }
            String primaryPath;
            AppUtils.clearCurrentFocus(activity);
            switch (msg) {
                case MSG_FILE_LIST_OK: {
                    // The folder path comes from the cache's last result bundle, with currentDir
                    // used when that bundle has no path.
                    primaryPath = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_list_path");
                    if ((primaryPath == null) || primaryPath.isEmpty()) {
                        primaryPath = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_list_path");
                    }
                    if ((primaryPath == null) || primaryPath.isEmpty()) {
                        primaryPath = currentDir;
                    }
                    List<String> fileList;
                    // The listing travels in the message data under "file_list".
                    fileList = AppUtils.getBundleStringList(message.getData(), "file_list");
                    if (loadListener == null) {
                        // getLoadListener stores the new listener in the field; its return value
                        // is not used here.
                        getLoadListener(activity);
                    }
                    return loadListener.onResult(activity, primaryPath, fileList);
                }
                // Sent when preloading finishes and after grid resizes: the adapter's pending path
                // list is rebuilt from its current contents before the refresh.
                case WM_FILELIST_UPDATE:
                case WM_FILELIST_LISTVIEW_UPDATE:
                    getListAdapter().setPendingItems(false, ListBinder.buildPathList(activity, getListAdapter()));
                    adapter.requestRefresh();
                    return true;
                case WM_FILELIST_INVALIDATE:
                    getListAdapter().preloadVisible(true);
                    return true;
                // These codes need only a redraw of the data already in the adapter.
                case WM_FILELIST_RELOAD:
                case WM_FILELIST_GRID_CHANGE:
                case WM_FILELIST_UPDATE_CHECK:
                case MSG_FILE_LIST_REQ:
                case MSG_FILE_LIST_ERROR:
                    adapter.requestRefresh();
                    return true;
                // Sent once per preloaded thumbnail by the preload callback, together with the
                // file path under "file".
                case CODE_FILELIST_UPDATE_ITEM:
                    if (!filePath.isEmpty()) {
                        getListAdapter().selectByName(filePath);
                    }
                    return true;
                // Reloading currentDir makes a newly created folder appear.
                case MSG_FILE_NEW_FOLDER_OK:
                    onFolderCreated(activity);
                    return true;
                // Posted 50 ms after the dialog is shown, so the first listing starts once the
                // window exists; it loads without recording a recent entry.
                case MSG_FILE_PROCESS_START:
                    openPath(activity, startPath);
                    return true;
                default:
                    return false;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Handles a tap on a grid node. An entry counts as a file only when the storage entry is not a
     * directory and the record itself says file. Files are reported through onFileClick; folders
     * are loaded and then reported through onFolderOpened. Without a listener it returns true, and
     * on a parse failure or exception it returns false.
     */
    private boolean openFolder(AppCompatActivity activity, FileListView adapter, String pathInfo) {
        try {
            String folderPath;
            boolean fileInfo;
            FileRecord sourceInfo = FileRecord.parse(pathInfo);
            if (sourceInfo == null) {
                return false;
            }
            StorageEntry target = new StorageEntry(activity, sourceInfo.getFirstSegment());
            fileInfo = !target.isDirectory();
            if (fileInfo) {
                fileInfo = sourceInfo.isFile();
            }
            // The record's path string, not the raw node path, becomes the folder to load.
            folderPath = sourceInfo.getPathString();
            if (fileInfo) {
                rootPath = pathInfo;
                if (listener != null) {
                    return listener.onFileClick(getAlertDialog(), rootPath);
                }
            } else {
                lastPath = folderPath;
                loadPath(activity, lastPath, true);
                if (listener != null) {
                    return listener.onFolderOpened(getAlertDialog(), lastPath);
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Handles a long-press on a grid node. Directories, and records not marked as files, return
     * false so the press is not consumed. A file becomes rootPath and is reported through
     * onFileLongClick.
     */
    private boolean openFile(AppCompatActivity activity, FileListView adapter, String pathInfo) {
        try {
            boolean fileInfo;
            FileRecord sourceInfo = FileRecord.parse(pathInfo);
            if (sourceInfo == null) {
                return false;
            }

            StorageEntry target = new StorageEntry(activity, sourceInfo.getFirstSegment());
            fileInfo = target.isDirectory();
            if (fileInfo) {
                return false;
            }
            fileInfo = !sourceInfo.isFile();
            if (fileInfo) {
                return false;
            }
            sourceInfo.getPathString();
            rootPath = pathInfo;
            if (listener != null) {
                return listener.onFileLongClick(getAlertDialog(), rootPath);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns false, leaving the current folder unchanged, on FTP paths and when the parent
     * resolves to "/" or to nothing while no "#SD" root exists. Otherwise it loads the unresolved
     * parent and records it as recent.
     */
    private boolean goUp(AppCompatActivity activity) {
        String dVal = StorageHelper.getVolumeRootPath(activity, currentDir);
        if (StorageHelper.isFtpPath(activity, dVal)) {
            return false;
        }
        String parent = AppUtils.getParentDirectory(dVal);
        String sysParent = StorageHelper.trimPath(activity, StorageHelper.resolvePath(activity, parent));
        // An empty resolved parent falls back to the "#SD" root only for this check; loadPath
        // later applies its own fallbacks to the parent string.
        if (sysParent.isEmpty()) {
            sysParent = StorageHelper.getVolumeRootPath(activity, "#SD");
        }
        if (sysParent.isEmpty() || sysParent.equals("/")) {
            return false;
        }
        loadPath(activity, parent, true);
        return true;
    }

    /**
     * Shared by the new-folder button and MSG_FILE_NEW_FOLDER_OK; it re-reads the current folder.
     */
    private void onFolderCreated(AppCompatActivity activity) {
        loadPath(activity, currentDir, true);
    }

    /**
     * Normalizes the path, checks access to media-rw volumes and loads the result. When access is
     * missing, it is requested and loading is deferred to navigateTo in the grant callback. A
     * media-rw path that maps to a different node outside the current path is swapped for that
     * node's path.
     */
    private void resolvePath(String currentPath) {
        boolean saf = false;
        try {
            currentPath = MyApp.instance.getPathResolver().normalizePath(getActivity(), currentPath);
            if (StorageHelper.isMediaRwPath(currentPath)) {
                if (!StorageHelper.isRelativeAlias(getActivity(), currentPath)) {
                    if (!MyApp.instance.hasAccess(getActivity(), currentPath, "")) {
                        saf = true;
                        final String uriPath = currentPath;
                        MyApp.instance.requestAccess(getActivity(), currentPath, FileBrowser.getSession(getActivity()), () -> navigateTo(uriPath));
                    } else {
                        String aliasRoot = MyApp.instance.resolveAlias(getActivity(), currentPath);
                        String normalized = AppUtils.withTrailingSlash(currentPath);
                        String matchedNode = AppUtils.findMatchingPath(getActivity(), aliasRoot, currentPath);
                        if (!matchedNode.isEmpty()) {
                            String targetPath = StorageHelper.resolveMediaRwPath(getActivity(), matchedNode);
                            // The trailing slashes make this a whole-directory prefix test: with
                            // normalized "/x/vol1/a/" and target "/x/vol1", the path is kept; with
                            // target "/x/vol2", it is replaced.
                            if (!targetPath.isEmpty()
                                    && !normalized.startsWith(AppUtils.withTrailingSlash(targetPath))) {
                                currentPath = targetPath;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // When access has to be requested first, the path is loaded once it is granted
            if (!saf) {
                // Runs after an exception too, so a path that fails normalization is still loaded
                // as given.
                loadPath(getActivity(), currentPath, true);
            }
        }
    }

    /**
     * Select a storage volume path and navigate to it.
     *
     * @param isUsb true if USB storage was selected (stored in tempPath), false for external SD (stored in lastPath)
     * @param selectedPath the selected storage path
     */
    private void selectStoragePath(boolean isUsb, String selectedPath) {
        try {
            // Update global storage path variables based on type
            if (isUsb) {
                // These static fields remember the choice for the next showStoragePicker call of
                // the same type.
                StorageHelper.tempPath = selectedPath;
            } else {
                StorageHelper.lastPath = selectedPath;
            }

            // Fall back to the USB root for empty or relative paths
            if (selectedPath.isEmpty() || StorageHelper.isRelativeAlias(getActivity(), selectedPath)) {
                // Both storage types fall back to the "#USB" volume root here.
                selectedPath = StorageHelper.getVolumeRootPath(getActivity(), "#USB");
            }

            // Get all volume paths for this storage type (may have multiple volumes)
            List<String> paths = MyApp.instance.listVolumeAliases(getActivity(), selectedPath);

            // Zero or one alias means there is no choice to offer.
            if (paths.size() <= 1) {
                // Single volume - navigate directly
                resolvePath(selectedPath);
                return;
            }

            // Multiple volumes - show selection dialog
            int[] checkedIcons = new int[paths.size()];
            List<String> labels = new ArrayList<>();
            for (String path : paths) {
                String mediaRwPath = StorageHelper.resolveMediaRwPath(getActivity(), path);
                String displayPath = StorageHelper.toDisplayPath(getActivity(), mediaRwPath);
                // The label is what substringFrom returns from the first '/', or "/" when the
                // display path has none.
                int slashPos = displayPath.indexOf('/');
                String label = (slashPos < 0) ? "/" : TextUtils2.substringFrom(displayPath, slashPos);
                // The icon is stored at the index the label is about to take, so icon i always
                // pairs with label i.
                checkedIcons[labels.size()] = isUsb ? R.drawable.outline_colorize_24 : R.drawable.outline_subdirectory_arrow_right_24;
                labels.add(label);
            }

            IconListDialog dlg = new IconListDialog(getActivity(), false, 0, 0,
                    labels, checkedIcons, -1, new IconListDialog.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    // Returns true after starting navigation to the chosen volume path.
                    resolvePath(paths.get(which));
                    return true;
                }

                @Override
                public void onCancelled(IconListDialog dialog) {
                    super.onCancelled(dialog);
                }
            });
            dlg.show();

        } catch (Exception ignored) {
            // If anything fails, at least try to navigate
            resolvePath(selectedPath);
        }
    }

    /**
     * Offers the last visited path, shown bracketed at the top, followed by every recorded folder
     * that is not a file, sorted by lower-cased name. Nothing is shown when there is neither a
     * last visited path nor a folder record. Choosing an entry opens it through onItemSelected.
     */
    private void showRecentMenu(AppCompatActivity activity, View anchor) {
        try {
            List<String> labelList1 = new ArrayList<>();
            List<String> pathList1 = new ArrayList<>();
            String singlePath = getRecentPath();
            boolean hasItems = !singlePath.isEmpty();
            for (FileRecord record : MyApp.instance.getRecords().getItems()) {
                if (!record.isFile()) {
                    String rawPath = record.toString();
                    pathList1.add(rawPath);
                    // The label is the last name of the record's first segment, read after
                    // removing a trailing slash.
                    String namePart = AppUtils.getFileName(AppUtils.trimTrailingSlash(record.getFirstSegment()));
                    labelList1.add(namePart);
                    hasItems = true;
                }
            }

            if (!hasItems) {
                return;
            }

            // Sorted by lower-cased name; the part after the last separator is the label
            AttributeMap attrs = new AttributeMap();
            // Formats character code 1 as the separator so it can be found again with lastIndexOf.
            String sep = String.format(Locale.getDefault(), "%c", 1);
            for (int i = 0; i < labelList1.size(); i++) {
                String pname = labelList1.get(i).toLowerCase();
                // The running index keeps keys distinct, so two folders with the same name both
                // stay in the menu; for example, "Photos" at index 0 becomes "photos", separator,
                // "1", separator, "Photos".
                attrs.put(pname + sep + (i + 1) + sep + labelList1.get(i), pathList1.get(i));
            }
            labelList1.clear();
            pathList1.clear();

            for (int i = 0; i < attrs.size(); i++) {
                String pname = attrs.keyAt(i);
                String ppath = attrs.valueAt(i);
                // The last separator sits just before the original label, so the substring
                // recovers "Photos" with its original case.
                int sepPos = pname.lastIndexOf(sep);
                if (sepPos > 0) {
                    pname = pname.substring(sepPos + 1);
                    labelList1.add(pname);
                    pathList1.add(ppath);
                }
            }

            // Inserted after sorting so the last visited entry stays at position 0 in both lists.
            if (!singlePath.isEmpty()) {
                pathList1.add(0, singlePath);
                String recentLabel = "[" + AppUtils.getStringRes(getActivity(), R.string.ez64_rc_item);
                recentLabel = recentLabel + "]";
                labelList1.add(0, recentLabel);
            }

            SystemBarUtils.showChoiceDialog(anchor, labelList1, -1, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int pos) {
                    try {
                        String selectedPath = pathList1.get(pos);
                        FileBrowserDialog3.this.onItemSelected(activity, selectedPath);
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the listener, title and filter, picks startPath and wires every control. The first
     * load is not started here; it waits for onShown to post MSG_FILE_PROCESS_START. Until the
     * dialog is dismissed, ListBinder.fitCenterAll stays true.
     */
    private void setup(final AppCompatActivity activity, String title, String rootPathStr, String fileFilter, final FileChooserListener listener) {
        this.listener = listener;
        this.title = title;
        this.filterText = fileFilter.toLowerCase().trim();
        ListLayoutType ltype = ListLayoutType.GRID;
        ListBinder.fitCenterAll = true;
        if (rootPathStr != null) {
            startPath = rootPathStr.trim();
        }
        // Each fallback below rejects "/" and relative aliases. The order is: the app's default
        // path, the default SD path, the storage root, the default storage, and finally the "#SD"
        // volume root.
        if (startPath.isEmpty()) {
            String lastPath = MyApp.instance.defaultPath;
            if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                lastPath = "";
            }
            if (lastPath.isEmpty()) {
                lastPath = StorageHelper.defaultSdPath;
            }
            if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                lastPath = "";
            }
            if (lastPath.isEmpty()) {
                lastPath = MyApp.instance.getStorageRoot(activity);
            }
            if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                lastPath = "";
            }
            if (lastPath.isEmpty()) {
                lastPath = MyApp.instance.getDefaultStorage();
            }
            if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                lastPath = "";
            }
            if (lastPath.isEmpty()) {
                lastPath = StorageHelper.getVolumeRootPath(activity, "#SD");
            }
            startPath = lastPath;
        }

        // Resolved, trimmed and stripped of its trailing slash, so later comparisons see one form
        // of the path.
        startPath = StorageHelper.resolvePath(activity, startPath);
        startPath = StorageHelper.trimPath(activity, startPath);
        startPath = AppUtils.trimTrailingSlash(startPath);

        // Returning onMessage's result tells the Handler whether the message was consumed.
        this.handler = new Handler(Looper.getMainLooper(), message -> {
            return onMessage(activity, message);
        });

        // Each toolbar button is optional in the layout and is wired only when found.
        View newFolderButton = (View) (getRootView().findViewById(R.id.ez95_newFolder));
        if (newFolderButton != null) {
            AppUtils.setTooltip(newFolderButton, R.string.ez73_dns_new_folder_input);
            newFolderButton.setOnClickListener((View view) -> {
                onNewFolderClick(activity, view);
            });
        }
        View goUpButton = (View) (getRootView().findViewById(R.id.ez95_goUp));
        if (goUpButton != null) {
            AppUtils.setTooltip(goUpButton, R.string.ez7A_go_up);
            goUpButton.setOnClickListener((View view) -> {
                onGoUpClick(activity, view);
            });
        }
        View recentButton = (View) (getRootView().findViewById(R.id.ez95_recent));
        if (recentButton != null) {
            AppUtils.setTooltip(recentButton, R.string.ez5A_recent_files);
            recentButton.setOnClickListener((View view) -> {
                onRecentClick(activity, recentButton, view);
            });
        }
        ImageView viewSizeButton = getRootView().findViewById(R.id.ez95_viewSize);
        if (viewSizeButton != null) {
            viewSizeButton.setOnClickListener((View view) -> {
                onToggleViewSize(viewSizeButton, activity, view);
            });
        }
        ImageView refreshButton = getRootView().findViewById(R.id.ez95_refresh);
        if (refreshButton != null) {
            refreshButton.setOnClickListener((View view) -> {
                onRefreshClick(view);
            });
        }

        // This RecyclerView holds the breadcrumbs; long-pressing a crumb opens that level through
        // onItemLongClick.
        RecyclerView listView = getRootView().findViewById(2131297708);
        TextListAdapter tlAdapter = new TextListAdapter();
        this.listHelper = new RecyclerController(activity, listView, tlAdapter);
        try {
            getListHelper().setListener2((View view, int itemId, String itemPath) -> {
                return onItemLongClick(activity, view, itemId, itemPath);
            });
        } catch (Exception ignored) {
        }
        listHelper.setOrientation(RecyclerView.HORIZONTAL);

        // The grid adapter must exist before any load, since loadPath and onResult dereference it.
        setupList(activity, ltype);

        setupToolbar(activity);

        // The key listener makes back go up one folder; the cancel listener reports closing to the
        // chooser.
        setKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> {
            return onKey(activity, dialog, keyCode, event);
        }).setOnCancelListener((DialogInterface dlg) -> {
            onDismiss(dlg);
        });
        try {
            ThemeUtils.tintImageViews(activity, getRootView());
        } catch (Exception ignored) {
        }
        // The dialog is built and its content set only after all views are wired.
        buildDialog();
        setContentView();
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    if (null == getAlertDialog()) {
                        return;
                    }
                    try {
                        Window window = getAlertDialog().getWindow();
                        WindowUtils.resetDim(window);
                    } catch (Exception ignored2) {
                    }

                    resizeWindow(activity);
                    // Delayed by 50 ms so the first load starts after the window has been resized.
                    AppUtils.sendFileMessageDelayed(handler, MessageCode.MSG_FILE_PROCESS_START.getCode(), 50);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDismissed() {
                // Restores the flag that was set in setup, so other lists are not left in
                // fit-center mode.
                ListBinder.fitCenterAll = false;
            }
        });
        // Sizes the window once before showing; onShown repeats it for the actual window.
        resizeWindow(activity);
    }

    private void setupToolbar(AppCompatActivity activity) {
        try {
            setupStorageButtons(activity);
            // Applies theme colours to the storage buttons and the other listed views.
            ThemeUtils.applyColorsById(getRootView().getContext(),
                    2131230926, true, R.id.btn_sdcard, R.id.btn_ext_sdcard, R.id.btn_usb, 2131296545);

            TextView titleText = getRootView().findViewById(R.id.title_text);
            String btnText = titleText.getText().toString();
            int maxTextLen = 12;
            // The title is cut to a width of 12 so it fits beside the toolbar buttons.
            btnText = TextUtils2.truncateToWidth(btnText, maxTextLen);
            AppUtils.setText(titleText, btnText);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the external SD and USB buttons only when their volume roots exist and differ,
     * ignoring case, from the primary SD root, so one volume never gets two buttons. It also seeds
     * the remembered path for each type when it is still empty. The SD button is always wired.
     */
    private void setupStorageButtons(AppCompatActivity activity) {
        try {
            StorageHelper.ensureInitialized(activity);
            String primarySdPath = StorageHelper.getVolumeRootPath(getRootView().getContext(), "#SD");
            String externalSdPath = StorageHelper.getVolumeRootPath(getRootView().getContext(), "#EXT_SD");
            String usbPath = StorageHelper.getVolumeRootPath(getRootView().getContext(), "#USB");

            if (!externalSdPath.isEmpty() && externalSdPath.equalsIgnoreCase(primarySdPath)) {
                externalSdPath = "";
            }
            if (!usbPath.isEmpty() && usbPath.equalsIgnoreCase(primarySdPath)) {
                usbPath = "";
            }

            if (!externalSdPath.isEmpty() && StorageHelper.lastPath.isEmpty()) {
                StorageHelper.lastPath = externalSdPath;
            }

            if (!usbPath.isEmpty() && StorageHelper.tempPath.isEmpty()) {
                StorageHelper.tempPath = usbPath;
            }

            // Setup buttons
            LinearLayout sdCardBtn = getRootView().findViewById(R.id.btn_sdcard);
            if (sdCardBtn != null) {
                sdCardBtn.setOnClickListener(v -> onSdCardClick(activity, v));
            }

            LinearLayout extSdBtn = getRootView().findViewById(R.id.btn_ext_sdcard);
            if (!externalSdPath.isEmpty()) {
                AppUtils.showView(extSdBtn);
                if (extSdBtn != null) {
                    extSdBtn.setOnClickListener(this::onExtSdClick);
                }
            } else {
                AppUtils.hideView(extSdBtn);
            }

            LinearLayout usbBtn = getRootView().findViewById(R.id.btn_usb);
            if (!usbPath.isEmpty()) {
                AppUtils.showView(usbBtn);
                if (usbBtn != null) {
                    usbBtn.setOnClickListener(this::onUsbClick);
                }
            } else {
                AppUtils.hideView(usbBtn);
            }

        } catch (Exception ignored) {
        }
    }

    private void navigateTo(String path) {
        loadPath(getActivity(), path, true);
    }

    // Event handlers

    private boolean onMessage(AppCompatActivity activity, Message message) {
        // handleMessage receives a copy carrying the same what and data as the posted message.
        Message msg = new Message();
        msg.copyFrom(message);
        return handleMessage(activity, msg);
    }

    private void onNewFolderClick(AppCompatActivity activity, View view) {
        onFolderCreated(activity);
    }

    private void onGoUpClick(AppCompatActivity activity, View view) {
        goUp(activity);
    }

    private void onRecentClick(AppCompatActivity activity, View anchor, View view) {
        showRecentMenu(activity, anchor);
    }

    /**
     * Flips between full-screen and bottom-sheet sizing; the icon shows the mode the next tap will
     * switch to.
     */
    private void onToggleViewSize(ImageView btn, AppCompatActivity activity, View view) {
        fullScreen = !fullScreen;
        if (fullScreen) {
            AppUtils.setImageRes(btn, R.drawable.outline_vertical_align_bottom_24);
        } else {
            AppUtils.setImageRes(btn, R.drawable.outline_vertical_align_center_24);
        }
        resizeWindow(activity);
    }

    private void onRefreshClick(View view) {
        loadPath(getActivity(), currentDir, true);
    }

    /**
     * Handles a breadcrumb long-press: marks the list for reload and opens the crumb's first
     * segment without recording it as recent.
     */
    private boolean onItemLongClick(AppCompatActivity activity, View view, int type, String pathInfo) {
        try {
            FileRecord sourceInfo = FileRecord.parse(pathInfo);
            if (sourceInfo == null) {
                return false;
            }
            ListBinder.needsReload = true;
            String pi = sourceInfo.getFirstSegment();
            openPath(activity, pi);
            return true;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Same as loadPath but does not add the folder to the recent list.
     */
    public void openPath(AppCompatActivity activity, String pathInfo) {
        loadPath(activity, pathInfo, false);
    }

    /**
     * Clears single-select and child display before each load. An empty request falls back to
     * currentDir, then startPath, rootPath's parent, the default path, the default SD path, the
     * storage root, the default storage and the "#SD" root; each candidate that is "/" or a
     * relative alias is skipped. If the result still resolves to empty or "/", nothing is loaded.
     */
    public void loadPath(AppCompatActivity activity, String pathInfo, final boolean needRecent) {
        try {
            adapter.setSingleSelect(false);
            adapter.setShowChildren(false);

            if (pathInfo.isEmpty()) {
                if (!currentDir.isEmpty()) {
                    pathInfo = currentDir;
                }
                if (pathInfo.isEmpty()) {
                    String lastPath = startPath;
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = AppUtils.getParentPath(rootPath);
                    }
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = AppUtils.getParentPath(rootPath);
                    }
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = MyApp.instance.defaultPath;
                    }
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = StorageHelper.defaultSdPath;
                    }
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = MyApp.instance.getStorageRoot(activity);
                    }
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = MyApp.instance.getDefaultStorage();
                    }
                    if (lastPath.equals("/") || StorageHelper.isRelativeAlias(activity, lastPath)) {
                        lastPath = "";
                    }
                    if (lastPath.isEmpty()) {
                        lastPath = StorageHelper.getVolumeRootPath(activity, "#SD");
                    }
                    pathInfo = lastPath;
                }
            }

            String systemPath = pathInfo;
            systemPath = StorageHelper.resolvePath(activity, systemPath);
            systemPath = StorageHelper.trimPath(activity, systemPath);

            if (systemPath.isEmpty()) {
                String defDir = StorageHelper.getVolumeRootPath(activity, "#SD");
                systemPath = defDir;
            }
            // A path that resolves to "/" is never listed.
            if (systemPath.isEmpty() || systemPath.equals("/")) {
                return;
            }

            // The cache, lastPath and loadEntries all receive the path with a trailing slash.
            pathInfo = AppUtils.withTrailingSlash(systemPath);
            FileBrowser.getCache().updatePath(activity, pathInfo);
            this.lastPath = pathInfo;
            if (this.loadListener == null) {
                this.getLoadListener(activity);
            }

            // The listing arrives later through the handler or the load listener, and onResult
            // then updates currentDir; needRecent tells the cache whether to record the folder as
            // recent.
            FileBrowser.getCache().loadEntries(activity, handler, loadListener, pathInfo, filterText, needRecent);
        } catch (Exception ignore) {
        }
    }

    public void onExtSdClick(View view) {
        showStoragePicker(view, false);
    }

    public void onUsbClick(View view) {
        showStoragePicker(view, true);
    }

    public FileListView getListAdapter() {
        return adapter;
    }

    /**
     * Builds the load listener once and stores it in loadListener; callers read the field, since
     * this method returns null.
     */
    protected CacheManager.CancelSignal getLoadListener(final AppCompatActivity activity) {
        if (this.loadListener == null) loadListener = new CacheManager.CancelSignal() {
            @Override
            public boolean isCancelled() {
                return true;
            }

            @Override
            public boolean onResult(AppCompatActivity activity, String pathInfo, List<String> fileList) {
                // Before each listing, it releases the JP2 decoder, clears the file tab's reload
                // state and resets preloading. A null list is accepted but leaves the grid
                // unchanged.
                super.onResult(activity, pathInfo, fileList);
                try {
                    Jp2Decoder.release();
                    TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.NONE);

                    BookPreloader.resetAll();
                    if (fileList == null) {
                        return true;
                    }

                    String dirPath = pathInfo;
                    if (dirPath == null || dirPath.isEmpty()) {
                        // Without a path from the cache, the folder is taken from the file list
                        // itself.
                        dirPath = CacheManager.pickFirstPath(dirPath, fileList);
                    }

                    // Parses the raw strings into entries, keeps files and folders that match
                    // filterText, and starts thumbnail preloading for them.
                    List<String> dirList = (List) FileBrowser.parseEntries(fileList);
                    FileBrowser.filterEntries(dirList, FileBrowser.EntryType.BOTH, filterText);
                    BookPreloader.startPreload(activity, dirList, getPreloadCallback(activity));

                    try {
                        // The increment/decrement pair wraps sort and setFiles; the decrement sits
                        // in finally so the adapter's update count stays balanced even if either
                        // call throws.
                        getListAdapter().incrementUpdate();
                        ListBinder.sortListByMode(dirList, true);

                        getListAdapter().setFiles(dirList, true, true);

                    } finally {
                        getListAdapter().decrementUpdate();
                    }

                    getListAdapter().setPrimaryPath(activity, dirPath);
                    updateBreadcrumb(dirPath);

                    // currentDir changes only after the grid and breadcrumbs show the new folder.
                    currentDir = dirPath;
                    List<String> pathList2 = new ArrayList<>();
                    // The pending item list holds rootPath, currentDir and, when rootPath parses,
                    // two forms of its first segment's parent.
                    pathList2.add(rootPath);
                    pathList2.add(currentDir);
                    FileRecord sourceInfo1 = FileRecord.parse(rootPath);
                    FileRecord sourceInfo2 = FileRecord.parse(rootPath);
                    if (sourceInfo1 != null) {
                        pathList2.add(AppUtils.getParentPath(sourceInfo1.getFirstSegment()));
                    }

                    if (sourceInfo2 != null) {
                        pathList2.add(AppUtils.getParentDirectory(sourceInfo2.getFirstSegment()));
                    }

                    getListAdapter().setPendingItems(false, pathList2);
                } catch (Exception ignore) {
                    // Returning false signals that the listing could not be applied.
                    return false;
                }
                return true;
            }
        };
        return null;
    }

    /** Returns the preload callback, which forwards progress to the handler. */
    protected BookPreloader.PreloadCallback getPreloadCallback(final AppCompatActivity activity) {
        // Created once and reused for every preload run.
        if (this.updateListener != null) return this.updateListener;

        this.updateListener = new BookPreloader.PreloadCallback() {
            @Override
            public void onPreloaded(Context context, String fPath) {
                try {
                    // Each preloaded thumbnail sends CODE_FILELIST_UPDATE_ITEM with its path, so
                    // handleMessage can select that item.
                    AppUtils.sendFileMessageNow(handler, MessageCode.CODE_FILELIST_UPDATE_ITEM.getCode(), "file", fPath);

                } catch (Exception ignore) {
                }
            }

            @Override
            public void onFinished(Context context) {
                try {
                    // The end of preloading sends WM_FILELIST_UPDATE, which rebuilds the pending
                    // list and refreshes the grid.
                    AppUtils.sendFileMessageNow(handler, MessageCode.WM_FILELIST_UPDATE.getCode());
                } catch (Exception ignore) {
                }
            }
        };
        return this.updateListener;
    }

    public RecyclerController getListHelper() {
        return listHelper;
    }

    protected String getRecentPath() {
        // Shown as the first, bracketed entry of the recent menu when it is not empty.
        return MyApp.instance.getLastVisited();
    }

    protected void onItemSelected(AppCompatActivity activity, String pathInfo) {
        try {
            // Relative aliases cannot be listed, so choosing one is ignored.
            if (StorageHelper.isRelativeAlias(activity, pathInfo)) {
                return;
            }
            openPath(activity, pathInfo);
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds the grid adapter, its node callbacks and a layout listener for the given layout type.
     * Taps on nodes go to openFolder and long-presses to openFile.
     */
    public void setupList(final AppCompatActivity activity, ListLayoutType ltype) {
        try {
            RecyclerView listView = getRootView().findViewById(R.id.zip_list_view);
            TreeAdapter.AdapterCallback adapterCallback = new TreeAdapter.AdapterCallback() {
                // Only folder nodes expand: the adapter updates the node, and the arrow turns to
                // 180 degrees when expanded or back to 0 when collapsed.
                private void toggleNode(TreeNode itemData, ZipListAdapter.ZipItemHolder siHolder, View view) {
                    if (!itemData.isLeaf()) {
                        try {
                            adapter.updateItem(itemData);
                            int degrees = itemData.isExpanded() ? 180 : 0;
                            siHolder.getExpandArea().setRotation((float) degrees);
                            siHolder.getExpandArea().animate().rotation(degrees).start();

                        } catch (Exception ignore) {
                        }
                    }
                }

                @Override
                public void onBindNode(RecyclerView.ViewHolder holder, int index, TreeNode itemData) {
                    if (null == holder) return;
                    try {
                        ZipListAdapter.ZipItemHolder siHolder = (ZipListAdapter.ZipItemHolder) holder;
                        if (null != siHolder.getExpandArea()) {
                            try {
                                siHolder.getExpandArea().setOnClickListener((v) -> {
                                    toggleNode(itemData, siHolder, v);
                                });
                            } catch (Exception ignore) {
                            }
                        }
                        try {
                            View iconImage = siHolder.getIconImage();
                            // In grid mode the icon height is set to the column width so cells
                            // stay square; it is assigned only when different, to avoid needless
                            // layout passes.
                            int targetHeight = getListAdapter().getColumnWidth();
                            if ((targetHeight > 0) && (adapter.getLayoutType() == ListLayoutType.GRID)) {
                                if (iconImage != null) {
                                    if (iconImage.getLayoutParams().height != targetHeight) {
                                        iconImage.getLayoutParams().height = targetHeight;
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }

                        FileRecord sourceInfo = ((ItemData) itemData.getData()).source;
                        // The node's editable flag is passed to the binder as the item's checked
                        // state.
                        boolean checked = itemData.isEditable();

                        ListBinder.bindListItem(sourceInfo.toString(), activity, true, siHolder, adapter, index, checked, sourceInfo, "");

                        // List rows get unpadded, fit-center icons; grid cells keep the binder's
                        // settings.
                        if (adapter.getLayoutType() != ListLayoutType.GRID) {
                            AppUtils.setUniformPadding(siHolder.getIconImage(), 0);
                            AppUtils.setImageScaleType(siHolder.getIconImage(), ImageView.ScaleType.FIT_CENTER);
                        }

                        // Check and more areas are always hidden, since this dialog offers no
                        // selection or item menu.
                        AppUtils.hideView(siHolder.getCheckArea());
                        AppUtils.hideView(siHolder.getMoreArea());

                    } catch (Exception ignore) {
                    }

                }

                @Override
                public boolean onNodeClick(View view, TreeNode itemData, RecyclerView.ViewHolder holder) {
                    try {
                        FileRecord sourceInfo = ((ItemData) itemData.getData()).source;
                        if (null == sourceInfo) return false;
                        // pendingPath is cleared before opening, in both tap and long-press.
                        MyApp.instance.pendingPath = "";
                        return openFolder(activity, adapter, sourceInfo.toString());

                    } catch (Exception ignore) {
                    }
                    return false;
                }

                @Override
                public boolean onNodeLongClick(View view, TreeNode itemData, RecyclerView.ViewHolder holder) {
                    try {
                        FileRecord sourceInfo = ((ItemData) itemData.getData()).source;
                        if (null == sourceInfo) return false;
                        MyApp.instance.pendingPath = "";
                        return openFile(activity, adapter, sourceInfo.toString());
                    } catch (Exception ignore) {
                    }
                    return false;

                }

                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public void onExpandChanged(boolean child, RecyclerView.ViewHolder holder) {
                    ZipListAdapter.ZipItemHolder siHolder = (ZipListAdapter.ZipItemHolder) holder;
                    // Keeps the arrow rotation in step with the expanded state when it changes
                    // outside a tap.
                    int degrees = child ? 180 : 0;
                    siHolder.getExpandArea().setRotation((float) degrees);
                }
            };
            int defLayout;
            // Grid and list use different item layouts.
            if (ltype == ListLayoutType.GRID) {
                defLayout = 2131493189;
            } else {
                defLayout = 2131493192;
            }
            ZipListAdapter adapter1 = new ZipListAdapter(defLayout);
            adapter = new FileListView(MenuTab.MENU_TAB_FILE.getCode(), null, listView, Collections.singletonList(adapter1), adapterCallback);
            adapter.setMode(MenuTab.MENU_TAB_FILE.getCode());
            // Three columns are applied both before and after the layout type is set.
            adapter.applyColumns(activity, 3);
            adapter.applyLayoutType(ltype, true);
            adapter.applyColumns(activity, 3);
            this.viewMode = ltype;

            // Grid columns are recalculated whenever the list's width changes.
            adapter.getRecyclerView().addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
                onLayoutChange(activity, v, l, t, r, b, oldL, oldT, oldR, oldB);
            });

        } catch (Exception ignore) {
        }
    }

}
