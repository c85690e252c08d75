/*
 * Pairs a sort key with a direction for one history sort dialog row. The tab reference is stored
 * but never read here.
 */
package app.browser;

import app.files.SortOrder;

class SortOption
{
    final HistoryTab historyTab;
    final SortOrder sortKey;
    final boolean descending;

    public SortOption(HistoryTab historyTabArg, SortOrder sortKeyArg, boolean descendingArg)
    {
        historyTab = historyTabArg;
        sortKey = sortKeyArg;
        descending = descendingArg;
    }
}
