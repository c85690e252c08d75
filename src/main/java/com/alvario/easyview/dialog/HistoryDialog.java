/*
 * Shows recently opened entries in a list dialog and offers deleting one entry or clearing them
 * all. The constructor installs HistoryItemClickListener and fills the list from the history
 * stored in prefs. The delete and clear actions are reached from HistoryMenuListener through the
 * static helpers. Each one updates prefs, shows a message and asks TabRefreshHelper to reload the
 * history and file lists, instead of rebinding this dialog's list directly.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.List;

import ui.filelist.ListBinder;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuTab;
import app.reader.settings.SortMode;
import app.theme.ThemeStyle;
import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshHelper;

public class HistoryDialog extends BaseListDialog {
    /**
     * The history menu tab's code serves as this list dialog's id for the base class.
     */
    private static final int TAB_ID = MenuTab.MENU_TAB_HISTORY.getCode();
    private static final ThemeStyle THEME = ThemeStyle.DARK;


    // =========================
// Constructor
// =========================
    public HistoryDialog(AppCompatActivity activity, SelectionListener callback) {
        super(activity, TAB_ID, R.string.main_recent_history, THEME, false, false, callback);
        // The listener is created after super so it can hold this dialog and write selectedPath
        // into it.
        itemListener = new HistoryItemClickListener(this, activity);
        loadList(activity);
    }


    // =========================
// Core actions
// =========================
    private void clearHistory(AppCompatActivity activity) {
        // clear and update list
        try {
            MyApp.prefs.clearHistory(activity);
            MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.msg_clear_recent_one);
            TabRefreshHelper.requestHistoryAndFileReload();
        }catch (Exception ignore) {}
    }

    /**
     * Removes the entry that HistoryItemClickListener stored in selectedPath, then shows the
     * deletion message and the reload-list message, in that order.
     */
    private void deleteEntry(AppCompatActivity activity) {
        // delete and update list
        try {
            MyApp.prefs.removeHistory(activity, selectedPath, true);
            MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.msg_deleted_recent_one);
            TabRefreshHelper.requestHistoryAndFileReload();
            MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.msg_reload_file_list);

        }catch (Exception ignore) {}
    }

    /**
     * Turns off single selection and child display, loads the stored history and binds it with
     * SortMode.NONE, which adds no sort of its own. Returns false if anything throws; otherwise it
     * returns the binder's result.
     */
    private boolean loadList(AppCompatActivity activity) {
        try {
            List files;
            adapter.setSingleSelect(false);
            adapter.setShowChildren(false);

            // load list from data
            files = MyApp.prefs.loadHistory(activity, true);

            return ListBinder.reloadFileList(activity, adapter, files, SortMode.NONE);
        }catch (Exception e) {return false;}
    }



    /**
     * Package-level bridges so the menu listener can run the private actions.
     */
    static void clearAll(HistoryDialog dlg, AppCompatActivity activity) {
        dlg.clearHistory(activity);
    }

    static void deleteItem(HistoryDialog dlg, AppCompatActivity activity) {
        dlg.deleteEntry(activity);
    }



}
