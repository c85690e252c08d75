/*
 * Runs the favorites tab of a file browser. A drawer menu lists favorite folders with item counts,
 * and picking one resolves a stored path, makes it the current path and loads its items. In
 * FILE_LIST mode the load runs on backgroundQueue between progress open and close messages;
 * otherwise a delayed list reload message is posted. Loaded records are filtered by
 * favoriteFilter, keyed, re-parsed and pushed into the list. A long press on a drawer entry opens
 * a NoteDialog; any change there hides the navigation, marks the tab for RELOAD and posts a
 * delayed list reload. openRootPath skips refreshes that come too close together and picks the
 * refresh style from the tab mode.
 */
package app.browser;

import app.files.FileRecord;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.EditTextDialog;
import com.alvario.easyview.dialog.ItemPickerDialog;
import com.alvario.easyview.dialog.NoteDialog;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import app.reader.settings.HomeListType;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.TextSize;

import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text.TsvWriter;

import app.viewer.ThemeUtils;

import app.config.AppUtils;
import app.config.StorageHelper;

import download.ThreadUtil;

public class FavorFragment extends FileBrowserBase
{
    /**
     * Registers under the favorites tab id and turns on the inherited keepScroll flag.
     */
    public FavorFragment(HostCallbacks host, boolean canGoBack, TextSize textSize, ListLayoutType layoutType)
    {
        super(host, MenuTab.MENU_TAB_FAVOR.getValue(), canGoBack, textSize, layoutType);

        super.keepScroll = true;
    }

    /**
     * Static entry point for the drawer's long-click listener, which runs inside an anonymous
     * drawer listener; it forwards to the private dialog method.
     */
    static void openItemMenu(FavorFragment base, View anchor, String path)
    {
        base.showItemDialog(anchor, path);
    }

    private void showItemDialog(View anchor, String path)
    {
        try
        {
            final boolean  checked;

            // Snapshot of the favorite state taken before the dialog opens, so onClosed can tell
            // whether the user toggled it.
            checked = MyApp.instance.isFavorite(getActivityContext(),path);

            NoteDialog  dialog;

            dialog = new NoteDialog(getActivityContext(), path, new NoteDialog.ResultCallback()
            {
                @Override
                public void onClosed(NoteDialog dialog) {
                    super.onClosed(dialog);
                    try{
                        // Refreshes only when the favorite state differs from the snapshot, so
                        // closing the dialog without a change costs nothing.
                        if (MyApp.instance.isFavorite(getActivityContext(),path)!= checked){
                            // Order matters: hide the navigation after 20 ms, mark the tab for
                            // RELOAD, then reload the list after 150 ms so the reload lands after
                            // the hide.
                            AppUtils.sendFileMessageDelayed(getHandler(),  app.reader.settings.MessageCode.WM_NAV_HIDE.getCode(), 20);
                            notifyTabUpdate(RefreshMode.RELOAD);
                            AppUtils.sendFileMessageDelayed(getHandler(),  app.reader.settings.MessageCode.WM_FILELIST_RELOAD.getCode(), 150);
                        }
                    }
                    catch (Exception ignore) {}
                }

                // Applying a folder needs confirmation; applyFavorite runs only from the positive
                // button, and the null negative listener just dismisses.
                @Override
                public void onApply(NoteDialog dialog, String folderName) {
                    super.onApply(dialog, folderName);
                    try
                    {
                        AlertDialog.Builder builder;

                        builder = ThemeUtils.createDialogBuilder(getActivityContext());

                        builder   .setTitle(R.string.title_apply_folder)
                                    .setMessage(R.string.msg_confirm_apply_folder)
                                    .setPositiveButton(    AppUtils.getStringRes(getActivityContext(), R.string.btn_ok),(dialog1, which)-> this.applyFavorite(folderName, dialog1, which))
                                    .setNegativeButton( AppUtils.getStringRes(getActivityContext(), R.string.btn_cancel), null);

                        ThemeUtils.showDialog(getActivityContext(), builder);
                    }
                    catch (Exception ignore) {}
                }

                // Applies the folder through the favorite manager, then repeats the hide, mark and
                // delayed reload sequence; any failure is swallowed.
                private void applyFavorite(String folderName, DialogInterface dialog, int which) {
                    try{
                        AppUtils.sendFileMessageDelayed(getHandler(),  app.reader.settings.MessageCode.WM_NAV_HIDE.getCode(), 20);
                        MyApp.instance.getFavoriteManager().applyFolder(getActivityContext(), folderName, true);
                        notifyTabUpdate(RefreshMode.RELOAD);
                        AppUtils.sendFileMessageDelayed(getHandler(),  app.reader.settings.MessageCode.WM_FILELIST_RELOAD.getCode(), 150);
                    }catch (Exception ignore)
                    {

                    }
                }

                // Unlike apply, an update of folder name and note takes effect at once, with no
                // confirmation.
                @Override
                public void onUpdate(NoteDialog dialog, String folderName,  String note) {
                    super.onUpdate(dialog, folderName, note);
                    try{
                        AppUtils.sendFileMessageDelayed(getHandler(),  app.reader.settings.MessageCode.WM_NAV_HIDE.getCode(), 20);
                        MyApp.instance.getFavoriteManager().updateFolder( getActivityContext(),  folderName, note,true);
                        notifyTabUpdate(RefreshMode.RELOAD);
                        AppUtils.sendFileMessageDelayed(getHandler(),  app.reader.settings.MessageCode.WM_FILELIST_RELOAD.getCode(), 150);
                    }catch (Exception e)
                    {

                    }
                }
            });
            dialog.show();
        }
        catch (Exception e){}
    }

    private void openFavorite(String path)
    {

        openFavoritePath(MyApp.instance.getHomeListType(), path);

    }

    /**
     * Resolves the stored favorite path and sets it as current, which also retitles the header,
     * then picks one of three loads: root listing, background folder load, or delayed list reload.
     */
    private void openFavoritePath(HomeListType homeType, String path)
    {
        AppUtils.sendFileMessageDelayed(getHandler(), MessageCode.WM_NAV_HIDE.getCode(), 20);

        String          fullPath;

        fullPath = MyApp.instance.getFavoriteManager().resolvePath(path);

        setCurrentPath(fullPath);
        notifyTabUpdate(RefreshMode.RELOAD);

        // A null or empty resolved path falls back to the root listing with showChildren false.
        if ((fullPath == null)||(fullPath.isEmpty()))
        {
            openRootPath(false);
            return;
        }
        else if (homeType == HomeListType.FILE_LIST)
        {
            try
            {
                List<FileRecord> temp;

                // The temp list is filled and sorted in place by loadFolderItems; the progress
                // message opened here is closed in that method's finally block.
                temp    = new ArrayList<>();

                MyApp.instance.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY.getCode());

                backgroundQueue.execute(() ->
                {
                    loadFolderItems(fullPath, temp);
                }
                );
            }
            catch (Exception ignore){}
        }
        else
        {
            AppUtils.sendFileMessageDelayed(getHandler(), MessageCode.WM_FILELIST_RELOAD.getCode(), 150);
        }
    }

    /**
     * Picks the header title: null gives the default display path label, an empty string gives the
     * default favorites label, and any other value such as "Work" is shown as is.
     */
    private  String  titleOrDefault(String folder)
    {
        if (folder == null)
        {
            return AppUtils.getStringRes(getActivityContext(), R.string.lbl_defaul_display_path);
        }
        return folder.isEmpty() ? AppUtils.getStringRes(getActivityContext(), R.string.lbl_favor_default) : folder;
    }


    /**
     * Rebuilds the drawer menu from scratch each time it is opened: three fixed items (ids
     * 9999990, 9999991, 9999992), then one per favorite folder with ids from 99999999 upward, so
     * fixed and folder ids never overlap.
     */
    private void buildNavigationMenu()
    {
        try
        {
            String                  folderName,label,  current;
            MenuItem item,           favorMenu;
            DrawerLayout drawer;
            AttributeMap            favoriteMap;

            int                     totalCount, emptyCount;
            MenuItem.OnMenuItemClickListener                    itemClickListener;
            AttributeMap   folderResources;
            AttributeMap itemCount;
            drawer = (DrawerLayout)this.getBottomGroup();
            NavigationView nav;

            nav = drawer.findViewById(R.id.navigationView);

            ThemeUtils.applyNavigationTheme(getActivityContext(), nav);

            Menu menu;

            menu    = nav.getMenu();
            menu.clear();

            // Reloads before reading the folder map so the counts below match what is stored.
            MyApp.instance.getFavoriteManager().reload(getActivityContext());
            favoriteMap = MyApp.instance.getFavoriteManager().getFolderMap(getActivityContext(), true);

            itemCount   = new AttributeMap();

            totalCount = 0;
            emptyCount    = 0;

            // Count favorites per folder; items without a folder are counted separately
            for (FileRecord favorItem : MyApp.instance.getFavoriteManager().getItems())
            {
                folderName    = favorItem.getRemark();

                totalCount++;
                // Items with an empty remark have no folder and count toward emptyCount; for
                // example remarks "", "Work", "Work" give totalCount 3, emptyCount 1 and two
                // increments for "Work".
                if (folderName.isEmpty())
                {
                    emptyCount++;
                }
                else
                {
                    itemCount.putInt(folderName,itemCount.getInt(folderName) +1);
                }
            }

            // The first fixed item opens an ItemPickerDialog; returning false leaves the click
            // unconsumed.
            favorMenu   = menu.add(0,9999990, 0, AppUtils.getStringRes(getActivityContext(), R.string.lbl_default_title));
            favorMenu.setIcon(R.drawable.app_settings);

            favorMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        ItemPickerDialog picker = new ItemPickerDialog(getActivityContext(), new ItemPickerDialog.ItemPickerListener() {
                                    @Override public void onSelected(ItemPickerDialog d) { super.onSelected(d); }
                                    @Override public void onCancelled(ItemPickerDialog d) { super.onCancelled(d); canSwipe();
                                    }
                                }
                        );
                        picker.show();
                    }catch (Exception e)
                    {
                        // If anything fails, silently do nothing to avoid crashes.
                    }
                    return false;
                }
            });



            // Add-folder item: hides the navigation, then opens an EditTextDialog with empty text,
            // and each onTextChanged callback adds a folder named by newText.
            item    = menu.add(0,9999991, 0, AppUtils.getStringRes(getActivityContext(), R.string.lbl_add_favor));
            item.setIcon(R.drawable.app_add);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {

                    AppUtils.sendFileMessageDelayed(getHandler(), MessageCode.WM_NAV_HIDE.getCode(), 20);

                    try{
                        EditTextDialog                      dialog;

                        dialog      = new EditTextDialog(getActivityContext(), "", new EditTextDialog.EditTextCallback() {
                            @Override
                            public void onTextChanged(EditTextDialog dialog, String oldText, String newText) {
                                super.onTextChanged(dialog, oldText, newText);

                                MyApp.instance.getFavoriteManager().addFolder(getActivityContext(), newText, true);
                            }
                        });
                        dialog.show();
                    }
                    catch (Exception e)
                    {

                    }

                    return false;
                }
            });



            // Maps menu item ids to the favorite path they open
            folderResources  = new AttributeMap();
            folderName  = AppUtils.getStringRes(getActivityContext(), R.string.lbl_defaul_display_path);

            // The all-favorites entry shows totalCount and opens through openDefaultFavor, not the
            // id map, though its path is still stored for long-press.
            item    = menu.add(0, 9999992,0, folderName + " (" + totalCount + ")");
            item.setOnMenuItemClickListener(menuItem -> openDefaultFavor(menuItem));

            folderResources.put(""+item.getItemId(), MyApp.instance.getFavoritePath(null));

            // One shared listener for every folder item; it finds the path by looking up the
            // clicked item's id.
            itemClickListener = menuItem ->  onNavItemClick(folderResources, menuItem);

            for (int index = 0; index < favoriteMap.size(); index++)
            {
                label       = favoriteMap.keyAt(index).trim();
                folderName  = favoriteMap.valueAt(index);

                // An empty trimmed key marks the no-folder group, labelled with emptyCount; other
                // folders use the count stored under their display name. Index 0 gets id 99999999,
                // index 1 gets 100000000.
                item =  menu.add(0, 99999999 + index , 0, label.isEmpty()? folderName + " (" + emptyCount + ")" : folderName + " (" + itemCount.getInt(folderName) +")");
                item.setOnMenuItemClickListener(itemClickListener);

                current = MyApp.instance.getFavoritePath(label);

                // Only folders whose favorite path is non-empty get a map entry, and so a path on
                // click and a long-press handler.
                if (!current.isEmpty())
                {
                    folderResources.put( "" +item.getItemId(), current);
                }
            }

            // Long-press handlers are attached when the drawer closes, by finding views with each
            // mapped menu id inside the drawer view; ids with no matching view are skipped.
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
            {

                private boolean handleLongClick(View anchorView, String path, View clickedView) {
                    try {
                        FavorFragment.openItemMenu(FavorFragment.this, anchorView, path);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    // The listener removes itself because every rebuild adds a new one, so without
                    // removal listeners would pile up and run again on each later close.
                    drawer.removeDrawerListener(this);
                    try {
                        final View closedDrawerView = drawerView;
                        for (int i = 0; i < folderResources.size(); i++) {
                            try {
                                final String viewIdStr = folderResources.keyAt(i);
                                final String path = folderResources.valueAt(i);

                                final int viewId = Integer.parseInt(viewIdStr);
                                // Only positive ids are looked up; a key that is not a number
                                // throws inside the per-item try and is skipped.
                                if (viewId > 0) {
                                    final View anchorView = closedDrawerView.findViewById(viewId);

                                    if (anchorView != null) {
                                        anchorView.setOnLongClickListener(v -> handleLongClick(anchorView, path, v));
                                    }
                                }
                            } catch (Exception ignore) {
                                // Ignore any per-item failure.
                            }
                        }
                    } catch (Exception ignore) {
                    }

                }
            });

            drawer.openDrawer(GravityCompat.START);

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Runs on backgroundQueue: fills the list from the favorite manager, then filters and
     * publishes it through sortFileList; the finally block closes the progress message even if
     * loading fails.
     */
    private void loadFolderItems(String fullPath, List<FileRecord> fileList)
    {
        try
        {
            MyApp.instance.getFavoriteManager().loadItems(getActivityContext(), fullPath, fileList);

            sortFileList(fileList);

        }
        catch (Exception e)
        {
        }
        finally
        {
            MyApp.instance.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
        }
    }

    /**
     * Bound to the title view, so tapping the header opens the favorites drawer.
     */
    private void onToggleClick(View view)
    {
        toggleDrawer();

    }

    private boolean onNavItemClick(AttributeMap resources, MenuItem item)
    {
        return handleMenuItem(item, resources);
    }

    /**
     * Plain invalidate; the forced variant below calls refresh(true) instead.
     */
    private void reloadList()
    {
        getListAdapter().invalidateList();
    }
    private void reloadListForced() {getListAdapter().refresh(true);}
    /**
     * Runs on loadQueue from openRootPath: loads favorites for the current path and publishes
     * them, bracketed by the progress open and close messages.
     */
    private void reloadFileList()
    {
        try
        {
            List<FileRecord>        fileList;

            MyApp.instance.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY.getCode());

            fileList = MyApp.instance.loadFavoriteList(getActivityContext(), getCurrentPath(), false);
            sortFileList(fileList);
        }
        catch (Exception ignore)
        {

        }
        finally
        {
            MyApp.instance.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode());
        }
    }


    /**
     * Looks up the path stored under the item's id string and opens it; returns true to consume
     * the click, or false if anything throws.
     */
    private boolean handleMenuItem(MenuItem item, AttributeMap idList)
    {
        try{
            String      path;

            path    = idList.get(""+item.getItemId());

            openFavorite(path);
            return true;
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Opens with a null path; if that resolves to null or empty, openFavoritePath shows the root
     * listing. Returns false, leaving the click unconsumed.
     */
    private boolean openDefaultFavor(MenuItem item)
    {
        openFavorite(null);
        return false;
    }


    /**
     * Drops null records and those excluded by favoriteFilter (favFolder keeps folders only,
     * favFile keeps files only). It stores each remaining record, serialized, under a sort key,
     * rebuilds the list in orderList's order and publishes it.
     */
    private void sortFileList(  List<FileRecord>  fileList)
    {
        try{
            AttributeMap                    orderList;
            TsvWriter buffer;

            buffer = new TsvWriter();

            orderList   = new AttributeMap();

            for (FileRecord item : fileList)
            {
                try{
                    if (item == null)
                    {
                        continue;
                    }

                    if (favoriteFilter == FavoriteFilter.favFolder &&  (item.isFile()))
                    {
                        continue;
                    }

                    if (favoriteFilter == FavoriteFilter.favFile &&  (!item.isFile()))
                    {
                        continue;
                    }

                    String path;

                    // Keys start from the lowercased first segment: a file becomes "0" + file name
                    // + " " + parent path and anything else "1" + path, so every file key starts
                    // with "0" and every folder key with "1".
                    path    = item.getFirstSegment().toLowerCase();

                    // Sort key: files ("0") before others ("1")
                    if (item.isFile())
                    {
                        String  parent;

                        parent  = AppUtils.getParentPath(path);
                        path    = "0"+ AppUtils.getFileName(path) +" " + parent;
                    }
                    else
                    {
                        path    = "1"+ path;
                    }

                    // Stores the serialized record, passed through StorageHelper.trimPath, and
                    // parses it back below; the one TsvWriter is reused for every item.
                    orderList.put( path, StorageHelper.trimPath(getActivityContext(), item.serialize(buffer)));
                }
                catch (Exception ignore){}
            }


            // The caller's list is emptied and refilled in place, so callers holding the reference
            // see the new order.
            fileList.clear();

            for(int index  = 0; index < orderList.count() ;index++)
            {
                try{
                    FileRecord located = FileRecord.parse(orderList.itemAt(index));
                    // Entries that fail to parse or yield null are dropped from the rebuilt list.
                    if (located != null)
                    {
                        fileList.add(located);
                    }

                }
                catch (Exception ignore){}
            }

            updateFileList(getActivityContext(), fileList);

            processScanResultsNoFilter(fileList, false);
        }
        catch (Exception e2)
        {

        }
    }

    /**
     * Refreshes the favorites root list. With more than 2 items already shown, a call within 100
     * ms of the last refresh returns at once: refreshes at t=1000 and t=1050 skip the second, but
     * one at t=1150 runs.
     */
    @Override
    public boolean openRootPath(boolean showChildren)
    {
        clearListState();

        try{
            if (getListAdapter().getItemCount() > 2)
            {
                if (System.currentTimeMillis() - lastRefreshTime < 100)
                {
                    return true;
                }
            }

            MyApp.instance.prepareRefresh(getActivityContext());

            // The timestamp is set only after the throttle check passes, so skipped calls do not
            // push the window forward.
            lastRefreshTime = System.currentTimeMillis();

            super.openRootPath(showChildren);

            RefreshMode refreshType;

            refreshType = getTabMode();

            // A list of 2 items or fewer always forces a full reload, whatever the tab mode.
            if (getListAdapter().getItemCount() <= 2)
            {
                refreshType = RefreshMode.RELOAD;
            }

            if (refreshType == RefreshMode.NONE)
            {
                return true;
            }
            else if (refreshType == RefreshMode.INVALIDATE)
            {
                // Resets the tab mode to NONE so the next call does not repeat the invalidate; the
                // list work is posted to the UI thread.
                notifyTabUpdate(RefreshMode.NONE);
                ThreadUtil.runOnUi(getActivityContext(), () -> { reloadList(); });

                return true;
            }
            else if ((refreshType == RefreshMode.FORCE_INVALIDATE) ||(refreshType == RefreshMode.PATH_INVALIDATE))
            {
                notifyTabUpdate(RefreshMode.NONE);
                ThreadUtil.runOnUi(getActivityContext(), () -> { reloadListForced(); });
                return true;
            }

            // Any other mode, RELOAD included, reloads the favorites from storage on loadQueue.
            loadQueue.execute(() ->
            {
                reloadFileList();
            });
        }
        catch (Exception ignore)
        {
            return false;
        }

        return true;
    }

    /**
     * Back handling: an open drawer is closed and the back press reported as handled; otherwise
     * this returns false.
     */
    @Override
    public boolean hasBackStack()
    {
        try{
            if (!isDrawerOpen())
            {
                return false;
            }

            ((DrawerLayout)getBottomGroup()).closeDrawer(GravityCompat.START);
            return true;
        }
        catch (Exception ignore)
        {

        }
        return false;
    }

    @Override
    public  void  bindView(View view, int resId,ViewPager2 pager, TabPagerAdapter adapter)
    {
        super.bindView(view,resId,pager,adapter);

    }

    @Override
    protected void bindClickListeners()
    {
        super.bindClickListeners();

        try
        {
            // Clearing the path makes the header show the default display path label through
            // titleOrDefault(null).
            setCurrentPath(null);

            View            button;

            button = getTitleView();
            if (button != null)
            {
                AppUtils.setSelectedState(getTitleView(), true);
                button.setOnClickListener(v -> onToggleClick(v));

            }
        }
        catch (Exception e)
        {

        }
    }



    /**
     * In FILE_LIST mode this re-opens the current favorite path and reports true instead of using
     * the base behaviour.
     */
    @Override
    public boolean canShowTabs(boolean forward)
    {
        HomeListType    mode;

        mode    = MyApp.instance.getHomeListType();
        if (mode == HomeListType.FILE_LIST)
        {
            openFavorite(getCurrentPath());
            return true;
        }
        return super.canShowTabs(forward);
    }


    /**
     * Restyles the header after the base update; styling errors are swallowed but the selected
     * state and title are still set. The title is read back from getCurrentPath, not taken from
     * the argument.
     */
    @Override
    public  void setCurrentPath(String path)
    {
        super.setCurrentPath(path);

        try{

            AppUtils.setBackgroundResTagged(getTitleView(), R.drawable.app_circle_border_selected_bg);
            ThemeUtils.applyColorsToViews(getTabContentView(), R.drawable.app_circle_border_selected_bg, true,getTitleView());
        }
        catch (Exception ignore)
        {

        }


        AppUtils.setSelectedState(getTitleView(), true);
        AppUtils.setText(getTitleView(), titleOrDefault(getCurrentPath()));
    }


    /**
     * Returns false on any failure, such as a bottom group that is not a DrawerLayout.
     */
    public boolean isDrawerOpen()
    {
        try{
            return ((DrawerLayout)this.getBottomGroup()).isOpen();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Only opens: if the drawer is already open it does nothing, and closing is left to
     * hasBackStack. The menu is rebuilt before every open.
     */
    public void toggleDrawer()
    {
        try{
            if (isDrawerOpen())
            {
                return;
            }

            buildNavigationMenu();
            ((DrawerLayout)this.getBottomGroup()).openDrawer(GravityCompat.START);
        }
        catch (Exception ignore)
        {

        }
    }

    @Override
    public void applyColors(boolean force)
    {
        try
        {
            super.applyColors(force);
            ThemeUtils.applyColorsToViewIds(getTabContentView(), R.drawable.app_circle_border_selected_bg, true,R.id.tv_title);

        }
        catch (Exception ignore)
        {

        }
    }
}
