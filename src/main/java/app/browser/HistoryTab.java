/*
 * A tab that lists recently opened files and sorts them by date, name or read progress. The sort
 * is chosen from a dialog whose SortMenuListener applies a SortOption. openRootPath skips calls
 * that come less than 100 ms after the last refresh. It then picks a refresh mode from getTabMode,
 * either refreshing views on the UI thread or rebuilding the list on loadQueue through
 * loadHistory. applySort orders entries itself and passes SortMode.NONE to the base class.
 */
package app.browser;

import android.content.Context;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import download.ThreadUtil;

import app.config.AppUtils;

import app.viewer.SystemBarUtils;

import app.files.ItemType;
import app.files.SortOrder;

import app.reader.settings.MenuTab;
import app.reader.settings.SortMode;
import app.reader.settings.TextSize;
import app.reader.settings.MessageCode;

import ui.filelist.ListBinder;

import com.alvario.easyview.recyclerview.ListLayoutType;

/***
 * History Tab implementation for browsing recently accessed files.
 */
public class HistoryTab extends FileBrowserBase
{
    /**
     * The history sort starts descending.
     */
    public HistoryTab(HostCallbacks hostCallbacks, boolean clearLoadCallback, TextSize textSize, ListLayoutType listLayoutType)
    {
        super(hostCallbacks, MenuTab.MENU_TAB_HISTORY.getTabId(), clearLoadCallback, textSize, listLayoutType);
        sortDescending = true;
    }

    /***
     * Show the sort menu dialog for date, name and read progress ordering.
     * @param rootView Root view for resource access.
     * @param anchorView Anchor view for dialog placement.
     */
    private void showSortMenu(View rootView, View anchorView)
    {
        try
        {
            // Labels and options are added in pairs, so dialog row i maps to mapItems entry i.
            // Date and read progress sort descending, as the arrow shows, and name sorts
            // ascending.
            Context context = rootView.getContext();
            List mapItems = new ArrayList();
            List labels = new ArrayList();
            String dateLabel = AppUtils.getStringRes(context, 2131822600);
            String nameLabel = AppUtils.getStringRes(context, 2131822602);
            String readLabel = AppUtils.getStringRes(context, 2131822605);

            mapItems.add(new SortOption(this, SortOrder.DATE, true));
            labels.add(dateLabel + " " + "\u2193");
            mapItems.add(new SortOption(this, SortOrder.NAME_FILE, false));
            labels.add(nameLabel);
            mapItems.add(new SortOption(this, SortOrder.READ_PER, true));
            labels.add(readLabel + " " + "\u2193");

            SystemBarUtils.showChoiceDialog(anchorView, labels, -1, new SortMenuListener(this, mapItems));
        }
        catch (Exception ignored)
        {
        }
    }

    /***
     * Refresh view state
     */
    private void refreshView()
    {
        // Used for INVALIDATE refreshes.
        getListAdapter().refresh();
    }

    /***
     * Refresh view state
     */
    private void refreshSelection()
    {
        // Used for FORCE_INVALIDATE and PATH_INVALIDATE refreshes.
        getListAdapter().refreshAll(true);
    }

    /***
     * Load the history list (runs on the background queue).
     * @param autoDelete Auto-delete option.
     */
    private void loadHistory(boolean autoDelete)
    {
        try
        {
            // The finally block closes the progress indicator even when filtering or updating
            // throws.
            MyApp.app.postNowAt(MessageCode.WM_MSG_PROGRESS_DELAY.getCode(), new String[0]);

            // The list comes from the app filtered by favoriteFilter. It then updates the file
            // list and is scanned with no further filter.
            List entryList = MyApp.app.filterList(getActivityContext(), favoriteFilter, autoDelete, true);
            updateFileList(getActivityContext(), entryList);
            processScanResultsNoFilter(entryList, false);
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            MyApp.app.postNowAt(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode(), new String[0]);
        }
    }

    @Override
    public boolean openRootPath(boolean clearList)
    {
        // Clear
        clearListState();
        try
        {
            updateHistoryView();

            // When the list has more than two entries and the last refresh was under 100 ms ago,
            // this returns at once. For example, two calls 40 ms apart with 10 entries means the
            // second does nothing. lastRefreshTime is only updated after this check.
            if (getListAdapter().getEntryCount() > 2 && System.currentTimeMillis() - lastRefreshTime < 100)
                return true;

            MyApp.app.refreshFlags(getActivityContext());

            lastRefreshTime = System.currentTimeMillis();

            super.openRootPath(clearList);

            RefreshMode result = getTabMode();
            // Two or fewer entries always force a full reload, whatever the tab mode says.
            if (getListAdapter().getEntryCount() <= 2)
                result = RefreshMode.RELOAD;

            if (result == RefreshMode.NONE)
                return true;

            // Both refresh branches reset the tab mode to NONE first, so the next call does not
            // repeat the same refresh.
            if (result == RefreshMode.INVALIDATE)
            {
                notifyTabUpdate(RefreshMode.NONE);
                ThreadUtil.runOnUi(getActivityContext(), () -> refreshView());
                return true;
            }
            else if (result == RefreshMode.FORCE_INVALIDATE || result == RefreshMode.PATH_INVALIDATE)
            {
                notifyTabUpdate(RefreshMode.NONE);
                ThreadUtil.runOnUi(getActivityContext(), () -> refreshSelection());
                return true;
            }

            // autoDelete is read on the calling thread, before the load is queued.
            final boolean autoDelete = MyApp.app.isAutoDelete();

            loadQueue.execute(() -> loadHistory(autoDelete));

            return true;
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    @Override
    protected void applySort(List entryList, SortMode sortMode, boolean sortAscending)
    {
        if (getListAdapter() == null)
            return;

        // Entries are left in their given order only for date sort with sortDescending set. The base class
        // then receives SortMode.NONE instead of sortMode.
        if (getListAdapter().sortOrder != SortOrder.DATE || !sortDescending)
        {
            ListBinder.sortEntries(entryList, ItemType.NAME,
                    false,
                    getListAdapter().sortOrder,
                    true,
                    sortDescending);
        }

        // Ordering comes from the adapter's sortOrder and sortDescending. The sortMode argument is
        // not used, while sortAscending is passed on.
        ListBinder.needsReload = true;

        super.applySort(entryList, SortMode.NONE, sortAscending);
    }

    @Override
    public void bindView(View rootView, int pagerIndex, ViewPager2 pager, TabPagerAdapter adapter)
    {
        super.bindView(rootView, pagerIndex, pager, adapter);
    }

    @Override
    protected void bindClickListeners()
    {
        try
        {
            super.bindClickListeners();

            // Each bind resets the sort key to DATE but keeps the current sortDescending.
            if (getListAdapter() != null)
                getListAdapter().sortOrder = SortOrder.DATE;

            View tabContentView = getTabContentView();

            // Sort
            View sortOptionButton = tabContentView.findViewById(R.id.option_sort_button);
            // The sort button is optional, and the tapped view anchors the dialog.
            if (sortOptionButton != null)
            {
                sortOptionButton.setOnClickListener(v -> showSortMenu(tabContentView, v));
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
