/*
 * Turns a chosen popup index into its MenuId through the list built next to the labels, then runs
 * delete or clear on the history dialog through HistoryDialog's static helpers.
 */
package com.alvario.easyview.dialog;

import java.util.List;

import app.reader.settings.MenuId;
import app.config.AppUtils;

class HistoryMenuListener extends AppUtils.ItemSelectListener {
    final HistoryItemClickListener clickListener;
    final List menuIds;

    HistoryMenuListener(HistoryItemClickListener itemClickListener, List ids) {
        super();
        this.clickListener = itemClickListener;
        this.menuIds = ids;
    }

    @Override
    public boolean onItemSelected(int selectedIndex) {
        try {
            // An index outside the list or a non-MenuId element ends in the catch. The method
            // returns true either way.
            MenuId selectedMenu = (MenuId) menuIds.get(selectedIndex);
            switch (selectedMenu) {
                case MENU_ID_HISTORY_DEL:
                    HistoryDialog.deleteItem(this.clickListener.dialog, this.clickListener.activity);
                    break;
                case MENU_ID_HISTORY_CLEAR:
                    HistoryDialog.clearAll(this.clickListener.dialog, this.clickListener.activity);
                    break;
            }
        } catch (Exception e) {
        }
        return true;
    }
}
