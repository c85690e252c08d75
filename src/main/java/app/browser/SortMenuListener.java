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
        // Starts from the current values, so a bad index leaves the state as it is and nothing
        // reloads.
        SortOrder sortKey = historyTab.getListAdapter().sortOrder;
        boolean dirty = historyTab.dirty;

        try
        {
            SortOption option = (SortOption) options.get(selectedIndex);
            sortKey = option.sortKey;
            dirty = option.descending;
        }
        catch (Exception innerException)
        {
        }

        try
        {
            // Reloads only when the key or the direction actually changes.
            if (sortKey != historyTab.getListAdapter().sortOrder || dirty != historyTab.dirty)
            {
                historyTab.getListAdapter().sortOrder = sortKey;
                historyTab.dirty = dirty;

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
