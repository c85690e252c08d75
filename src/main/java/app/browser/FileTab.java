/*
 * A file-browser tab that turns a requested path into a concrete folder, records it as the app's
 * current location and loads it. openPath stores the raw request in MyApp.app and calls
 * openResolvedPath. That method parses the request, runs fallback chains, maps remote connection
 * aliases and checks that local folders exist, then saves the result to app state, settings and
 * the FileBrowser cache. The mode from computeMode then decides between showing the list and
 * loading through the cache. Breadcrumb taps build a folder menu on loadQueue, and its
 * ItemClickListener re-enters openPath. exitFileList walks up to the parent folder, stopping at a
 * remote home folder.
 */
package app.browser;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.ListLayoutType;

import app.viewer.FileBrowser;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.StorageHelper;

import app.files.FileRecord;

import download.ThreadUtil;

import app.reader.settings.ListMode;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;

import textutil.TextUtils2;

import ui.filelist.ListBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTab extends FileBrowserBase
{
    /**
     * restoreRecentList runs only after the base constructor, so previousMode is set and
     * pendingItems may already hold the saved list before the tab is first opened.
     */
    public FileTab(HostCallbacks hostCallbacks, boolean clearLoadCallback, TextSize textSize, ListLayoutType listLayoutType)
    {
        super(hostCallbacks, MenuTab.MENU_TAB_FILE.getTabId(), clearLoadCallback, textSize, listLayoutType);
        restoreRecentList();
    }

    /**
     * Always switches to LIST and clears the selection. When forceShowList is set in file
     * selection mode, it returns false without loading, so the caller reports the action as
     * unhandled.
     */
    private boolean showListMode(boolean forceShowList)
    {
        currentMode = ViewMode.LIST;
        MyApp.app.selectedPath = "";

        if (forceShowList && isFileSelectionMode())
            return false;

        loadFiles();
        return true;
    }

    /**
     * Returns false when there is no adapter yet or when any step throws. Otherwise it returns
     * true once the list is shown or a cache load is issued.
     */
    private boolean openResolvedPath(String currentPath, boolean clearList)
    {
        if (getListAdapter() == null)
            return false;

        try
        {
            // An empty request while a filter is active shows the list before any list state is
            // cleared.
            if (currentPath.isEmpty() && hasFilter())
                return showListMode(false);

            clearListState();

            MyApp.app.refreshFlags(getActivityContext());

            // The old focus index is kept only when the parsed request is already in the list, so
            // reopening the same listing keeps its focused row.
            int compareIndex = getListAdapter().getFocusIndex();
            getListAdapter().setFocusIndex(-1);
            getListAdapter().setFocusPath(getActivityContext(), currentPath);

            if (!currentPath.isEmpty())
            {
                FileRecord record = FileRecord.parse(currentPath);
                if (record != null)
                {
                    if (getListAdapter().containsPath(currentPath, true))
                        getListAdapter().setFocusIndex(compareIndex);

                    // From here on only the record's first segment is used. When parsing fails the
                    // raw string is kept.
                    currentPath = record.getFirstSegment();
                }
            }
            else
                currentPath = "";

            // The base class sees the path before the fallbacks below fill in an empty one.
            super.openPath(currentPath, clearList);

            // Select
            if (currentPath.isEmpty())
            {
                // Fallback chain, where the first non-empty value wins: the stored app path (with
                // "/" and relative aliases counted as empty), the default SD path, getCurrentPath,
                // the current dir, then the SD volume root.
                currentPath = MyApp.app.currentPath;

                if (currentPath.equals("/") || StorageHelper.isRelativeAlias(getActivityContext(), currentPath))
                    currentPath = "";
                if (currentPath.isEmpty())
                    currentPath = StorageHelper.defaultSdPath;
                if (currentPath.isEmpty())
                    currentPath = MyApp.app.getCurrentPath(getActivityContext());
                if (currentPath.isEmpty())
                    currentPath = MyApp.app.getCurrentDir();
                if (currentPath.isEmpty())
                    currentPath = StorageHelper.getVolumeRootPath(getActivityContext(), "#SD");
            }

            currentPath = StorageHelper.resolvePath(getActivityContext(), currentPath);

            // This flag is fixed here. Later steps branch on it even though currentPath is
            // rewritten.
            boolean relativeAliasPath = StorageHelper.isRelativeAlias(getActivityContext(), currentPath);

            // Connection
            if (relativeAliasPath && clearList)
            {
                // Only with clearList set, a connection alias is rewritten to the profile id
                // joined with a remote sub path.
                ConnectionProfile connectionProfile = MyApp.app.resolveEntry(getActivityContext(), currentPath);
                if (connectionProfile != null)
                {
                    FileRecord record = FileRecord.parse(currentPath);
                    if (record != null)
                    {
                        String path = AppUtils.trimTrailingSlash(record.getFirstSegment());
                        String subPath = "";

                        // With a first segment such as "srv/docs/x", pt is 3 and the sub path is
                        // taken from index 4, giving "docs/x". When there is no slash, or a
                        // leading one (pt of 0), the profile's remote dir is used instead.
                        int pt = path.indexOf('/');
                        if (pt > 0)
                            subPath = TextUtils2.substringFrom(path, pt+1);
                        else
                        {
                            subPath = AppUtils.trimTrailingSlash(connectionProfile.getRemoteDir());
                            if (subPath.isEmpty())
                                subPath = "";
                        }

                        currentPath = AppUtils.joinPath(connectionProfile.getProfileId(), subPath);
                    }
                }
            }

            // Check
            if (!relativeAliasPath && !StorageHelper.isMediaRwPath(currentPath))
            {
                // Local paths that are neither aliases nor media-rw paths are checked on disk. A
                // missing "/sdcard/a/b" falls back to "/sdcard/a" only if that parent exists and
                // is not "/".
                if (!new File(currentPath).exists())
                {
                    currentPath = AppUtils.trimTrailingSlash(AppUtils.getParentDirectory(currentPath));

                    if (currentPath == null || currentPath.isEmpty() || currentPath.equals("/") || !new File(currentPath).exists())
                        currentPath = "";
                }

                // When neither the path nor its parent is usable, it falls back to the startup
                // folder and then the SD volume root.
                if (currentPath == null || currentPath.isEmpty())
                {
                    currentPath = getStartupFolder();
                    if (currentPath == null || currentPath.isEmpty())
                        currentPath = StorageHelper.getVolumeRootPath(getActivityContext(), "#SD");
                }
            }

            // Default
            if (currentPath.isEmpty())
                currentPath = getStartupFolder();
            // Alias and media-rw paths skipped the disk check above, so this chain still covers
            // them when they came out empty.
            if (currentPath.isEmpty())
                currentPath = MyApp.app.getCurrentPath(getActivityContext());
            if (currentPath.isEmpty())
                currentPath = MyApp.app.getCurrentDir();
            if (currentPath.isEmpty())
                currentPath = StorageHelper.getVolumeRootPath(getActivityContext(), "#SD");

            // Relative
            if (!relativeAliasPath)
            {
                // The second resolve applies only to local paths, and an empty or null result
                // keeps the checked path.
                String resolvedPath = StorageHelper.resolvePath(getActivityContext(), currentPath);
                if (resolvedPath != null && !resolvedPath.isEmpty())
                    currentPath = resolvedPath;
            }

            // Save
            MyApp.app.currentPath = currentPath;
            // The same resolved value goes into three app fields, the saved settings and the
            // cache, so later reopen, exit and computeMode calls read it. requestedPath is left as
            // the caller set it.
            MyApp.app.currentFolderPath = currentPath;
            MyApp.app.lastFolder = currentPath;
            MyApp.app.getSettingsStore().saveLastPath(getActivityContext(), currentPath);
            FileBrowser.getCache().updateCurrentPath(getActivityContext(), currentPath);

            // getDefaultFilter is computeMode, which reads the currentPath just saved.
            ViewMode homeMode = getDefaultFilter();

            // LIST shows the list and skips the cache load. VIEW marks the folder as selected and
            // falls through to the load. Any other mode loads without touching mode or selection.
            if (homeMode == ViewMode.LIST)
            {
                currentMode = ViewMode.LIST;
                MyApp.app.selectedPath = "";
                return showListMode(false);
            }
            else if (homeMode == ViewMode.VIEW)
            {
                currentMode = ViewMode.VIEW;
                MyApp.app.selectedPath = currentPath;
            }

            // true means the load request was handed to the cache with this tab's handler and
            // listener.
            FileBrowser.getCache().loadPath(getActivityContext(), getHandler(), getOperationListener(), currentPath, false);
            return true;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /** The start folder: App.Startup.Path keeps it as a record, the tab opens and keeps its path (the first segment); "" when none is set. */
    private String getStartupFolder()
    {
        FileRecord record = FileRecord.parse(MyApp.app.getStartupPath(getActivityContext()));
        return record == null ? "" : record.getFirstSegment();
    }

    /***
     * Restore the saved file list, if any.
     */
    private void restoreRecentList()
    {
        try
        {
            // Sets previousMode first, which computeMode later depends on.
            updateLoadState();

            List<FileRecord> savedList = loadSavedFileList();
            // An empty or missing saved list leaves pendingItems as it was. Exceptions are
            // swallowed so construction cannot fail here.
            if (savedList != null && !savedList.isEmpty())
            {
                pendingItems.clear();
                pendingItems.addAll(savedList);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /***
     * Show path selection dialog.
     * @param anchorView Anchor view for dialog placement.
     * @param labels Display labels.
     * @param headerResId Resource ID for the dialog.
     * @param entries File records corresponding to labels.
     */
    private void showPathMenu(View anchorView, List labels, int headerResId, List entries)
    {
        try
        {
            // The listener gets the same entries list, so dialog row i opens entries.get(i).
            // Labels and entries must stay in the same order.
            AppUtils.showItemDialog(anchorView, labels, headerResId, 2131231190, new ItemClickListener(this, entries));
        }
        catch (Exception ignored)
        {
        }
    }

    /***
     * Load the sibling folders (or the sub folders) of the selected path for the popup menu.
     * @param selectedRecord Menu item path value.
     * @param listModeType Quick path mode.
     * @param originalPath Path opened directly when there is nothing to choose from.
     * @param anchorView Anchor view for dialog placement.
     */
    private void loadFolderChildren(FileRecord selectedRecord, ListMode listModeType, String originalPath, View anchorView)
    {
        try
        {
            // Runs on loadQueue. Every isCurrent check below drops the work once the queue's
            // generation has moved past this snapshot, so an older tap never shows its menu.
            long generation = loadQueue.getGeneration();

            List folderChildren = new ArrayList<FileRecord>();
            String selectedPath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), selectedRecord.getFirstSegment()));
            String parentDir = AppUtils.getParentDirectory(selectedPath);
            int labelResId;

            // SUB_FOLDER_LIST lists the folders inside the selected one. Any other mode lists its
            // siblings through the parent.
            if (listModeType == ListMode.SUB_FOLDER_LIST)
            {
                parentDir = selectedPath;
                labelResId = 2131231192;
            }
            else
                labelResId = 2131231189;

            // In sibling mode, when the parent equals the selected path, nothing is listed. The
            // list stays empty and the tap opens the path directly below.
            if (listModeType == ListMode.SUB_FOLDER_LIST || !parentDir.equalsIgnoreCase(selectedPath))
            {
                // The progress indicator wraps the folder listing. The finally block sends the
                // close again, so the indicator also closes when listing throws.
                AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY.getCode());

                List<FileRecord> childRecords = MyApp.app.listFolderFiles(getActivityContext(), parentDir, FileBrowser.EntryType.FOLDER);

                AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());

                if (childRecords != null && !childRecords.isEmpty())
                {
                    folderChildren.addAll(childRecords);
                    childRecords.clear();
                }
            }

            if (!loadQueue.isCurrent(generation))
                return;

            // Zero or one folder leaves nothing to choose, so the raw tapped path is opened.
            if (folderChildren.size() <= 1)
            {
                // Open, on the UI thread as the menu below (the open changes the list's views)
                ThreadUtil.runOnUi(getActivityContext(), () -> openPath(originalPath, false));
                return;
            }

            // Drop the selected folder; it is put first below
            for (int idx = folderChildren.size() - 1; idx >= 0; idx--)
            {
                if (!loadQueue.isCurrent(generation))
                    return;

                // The scan runs from the end and removes the first match by case-insensitive
                // trimmed path. For siblings [A, B, C] with B selected, this gives [A, C], then
                // [B, A, C] after the insert below.
                FileRecord item = (FileRecord) folderChildren.get(idx);
                if (AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), item.getFirstSegment())).equalsIgnoreCase(selectedPath))
                {
                    folderChildren.remove(idx);
                    break;
                }
            }

            // The selected folder becomes row 0 of the menu.
            folderChildren.add(0, selectedRecord);

            List<String> folderLabels = new ArrayList();
            for (int idx = 0; idx < folderChildren.size(); idx++)
            {
                try
                {
                    if (!loadQueue.isCurrent(generation))
                        return;

                    FileRecord item = (FileRecord) folderChildren.get(idx);
                    // Each label is the display name of the entry's display path, with the
                    // trailing slash removed.
                    folderLabels.add(AppUtils.getFileName(AppUtils.trimTrailingSlash(StorageHelper.toDisplayPath(getActivityContext(), item.getFirstSegment()))));
                }
                catch (Exception ignored)
                {
                }
            }

            if (!loadQueue.isCurrent(generation))
                return;

            // This is the last staleness check before the menu is posted to the UI thread.
            ThreadUtil.runOnUi(getActivityContext(), () -> showPathMenu(anchorView, folderLabels, labelResId, folderChildren));
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
        }
    }

    private boolean onMenuItemTap(View view, int position, String itemPath)
    {
        try
        {
            // Taps are ignored unless the file tab is the current tab. An unparsable path also
            // returns false.
            if (getCurrentTab() != MenuTab.MENU_TAB_FILE)
                return false;

            FileRecord clickedRecord = FileRecord.parse(itemPath);
            if (clickedRecord == null)
                return false;

            // A reload is flagged before either opening the path or building the menu.
            ListBinder.needsReload = true;

            ListMode mode = MyApp.app.getQuickPath();
            // In file selection mode the root ("") is opened instead of the tapped path. DIRECT
            // mode opens the tapped path as it is.
            if (isFileSelectionMode() || mode == ListMode.DIRECT)
            {
                openPath(isFileSelectionMode() ? "" : itemPath, false);
                return true;
            }

            // Open
            loadQueue.execute(() -> loadFolderChildren(clickedRecord, mode, itemPath, view));
            // Returns at once. The menu or the fallback open happens later from loadQueue.
            return true;
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    /**
     * Both app paths are set to the raw request. openResolvedPath later overwrites currentPath with the
     * resolved path.
     */
    @Override
    public boolean openPath(String path, boolean clearList)
    {
        MyApp.app.currentPath = path;
        MyApp.app.requestedPath = path;

        return openResolvedPath(path, clearList);
    }

    @Override
    public boolean openRootPath(boolean clearList)
    {
        // An empty path makes openResolvedPath pick a folder through its fallback chain.
        return openPath("", clearList);
    }

    @Override
    public void onLayoutChanged(ViewMode newMode)
    {
        super.onLayoutChanged(newMode);

        if (getListAdapter() == null)
            return;

        // The adapter's list mode is enabled only when switching into LIST while previousMode is
        // set, which happens only in album mode.
        boolean animate = (previousMode != ViewMode.NONE && newMode == ViewMode.LIST);

        getListAdapter().setListModeEnabled(animate);
    }

    @Override
    public void bindView(View view, int position, ViewPager2 viewPager2, TabPagerAdapter tabPagerAdapter)
    {
        super.bindView(view, position, viewPager2, tabPagerAdapter);

        try
        {
            // Breadcrumb taps go to onMenuItemTap. A failure here is ignored so binding still
            // completes.
            getBreadcrumbBar().setOnItemTapListener((itemView, itemPosition, itemPath) -> onMenuItemTap(itemView, itemPosition, itemPath));
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void updateLoadState()
    {
        try
        {
            // Because computeMode returns NONE whenever previousMode is NONE, outside album mode
            // this tab never reports LIST or VIEW.
            previousMode = MyApp.app.isAlbumMode() ? ViewMode.LIST : ViewMode.NONE;
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public boolean exitFileList()
    {
        try
        {
            // The checks run in order. A non-NONE default mode, or a filter on a local path, shows
            // the list. Otherwise the tab moves to the parent folder.
            super.exitFileList();

            // Back
            if (getDefaultFilter() != ViewMode.NONE)
                return showListMode(true);

            if (hasFilter() && !StorageHelper.isRelativeAlias(getActivityContext(), MyApp.app.currentPath))
                return showListMode(true);

            MyApp.app.selectedPath = "";

            String trimmedPath = AppUtils.trimTrailingSlash(StorageHelper.trimPath(getActivityContext(), AppUtils.toPath(MyApp.app.currentPath)));
            // A null, empty or "/" parent means the top has been reached. The tab shows the list
            // when a filter is active and otherwise returns false.
            String parentPath = StorageHelper.getSecondaryStoragePath(getActivityContext(), trimmedPath);
            if (parentPath == null || parentPath.isEmpty() || parentPath.equals("/"))
            {
                if (hasFilter())
                    return showListMode(true);
            }
            else
            {
                if (StorageHelper.isRelativeAlias(getActivityContext(), trimmedPath))
                {
                    currentMode = ViewMode.NONE;

                    ConnectionProfile connectionProfile = MyApp.app.resolveEntry(getActivityContext(), trimmedPath);
                    // Only key-auth connections with a remote dir stop early. When the current
                    // path with a trailing slash equals the profile id joined with that dir, back
                    // returns false instead of climbing above the remote home.
                    if (connectionProfile != null && connectionProfile.isUseKeyAuth())
                    {
                        String remoteDir = AppUtils.trimTrailingSlash(connectionProfile.getRemoteDir());

                        if (remoteDir != null && !remoteDir.isEmpty())
                        {
                            // Stop at the remote home folder
                            String compareParentPath = AppUtils.withTrailingSlash(trimmedPath);
                            String remoteHomePath = AppUtils.joinPath(connectionProfile.getProfileId(), remoteDir);
                            String trimmedRemoteHomePath = AppUtils.withTrailingSlash(StorageHelper.trimPath(getActivityContext(), remoteHomePath));

                            if (compareParentPath.equalsIgnoreCase(trimmedRemoteHomePath))
                                return false;
                        }
                    }
                }

                ListBinder.needsReload = true;

                // requestedPath keeps the child so the reopened parent list focuses on the folder
                // just left. openResolvedPath is called directly so this value is not overwritten.
                MyApp.app.requestedPath = trimmedPath;
                // currentPath takes the parent here because openResolvedPath is called without
                // going through openPath.
                MyApp.app.currentPath = parentPath;

                // Focus goes to the folder just left before the parent list is rebuilt.
                getListAdapter().focusPath(false, MyApp.app.requestedPath);
                return openResolvedPath(parentPath, false);
            }
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    public ViewMode computeMode()
    {
        // The checks run in order. With a filter active, album mode, a local path, pending items
        // and a selected path, the result is VIEW if that path is in the list and NONE if not.
        // Missing pending items or an empty path or selection give LIST.
        if (!hasFilter())
            return ViewMode.NONE;

        if (previousMode == ViewMode.NONE)
            return ViewMode.NONE;

        if (StorageHelper.isRelativeAlias(getActivityContext(), MyApp.app.currentPath))
            return ViewMode.NONE;

        if (pendingItems.isEmpty())
            return ViewMode.LIST;

        if (MyApp.app.currentPath.isEmpty() || MyApp.app.selectedPath.isEmpty())
            return ViewMode.LIST;

        int index = indexOfFile(MyApp.app.selectedPath);
        if (index < 0)
            return ViewMode.NONE;

        return ViewMode.VIEW;
    }

    @Override
    public ViewMode getDefaultFilter()
    {
        return computeMode();
    }
}
