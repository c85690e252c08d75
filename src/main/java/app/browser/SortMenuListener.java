/*
 * Applies the choice from the history sort dialog. The row index picks a SortOption. Only when its
 * key or direction differs from the current one does it update the adapter order and the tab flag,
 * flag a reload and reopen the root. It always returns true.
 */
package app.browser;

import app.files.SortOrder;

import java.util.List;

import app.config.AppUtils;

import ui.filelist.ListBinder;

class SortMenuListener extends AppUtils.ItemSelectListener
{
    final HistoryTab historyTab;
    final List options;

    SortMenuListener(HistoryTab historyTabArg, List optionsArg)
    {
        historyTab = historyTabArg;
        options = optionsArg;
    }

    @Override
    public boolean onItemSelected(int selectedIndex)
    {
        // Starting from the current values means that a bad index keeps them, so the change test
        // below fails and nothing reloads.
        SortOrder sortKey = historyTab.getListAdapter().sortOrder;
        boolean descending = historyTab.sortDescending;

        try
        {
            SortOption option = (SortOption) options.get(selectedIndex);
            sortKey = option.sortKey;
            descending = option.descending;
        }
        catch (Exception innerException)
        {
        }

        try
        {
            if (sortKey != historyTab.getListAdapter().sortOrder || descending != historyTab.sortDescending)
            {
                historyTab.getListAdapter().sortOrder = sortKey;
                historyTab.sortDescending = descending;

                historyTab.notifyTabUpdate(RefreshMode.RELOAD);

                ListBinder.needsReload = true;
                historyTab.openRootPath(false);
            }
        }
        catch (Exception innerException)
        {
        }

        return true;
    }
}
