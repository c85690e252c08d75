/*
 * Builds and shows an Android PopupMenu at the anchor view, from a string array resource or a list
 * of strings, and puts a check on the entry at the selected index. A click passes that entry's
 * list position to the listener.
 */
package core;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

import app.config.AppUtils;

/** A pick list that pops up at its anchor; the entry at selected (-1: none) shows checked. */
public abstract class PopupLists {

    public static PopupMenu showArrayPopup(View anchor, int arrayId, int selected, AppUtils.ItemSelectListener listener) {
        if (anchor == null) return null;
        return showListPopup(anchor, AppUtils.getStringList(anchor.getContext(), arrayId), selected, listener);
    }

    public static PopupMenu showListPopup(View anchor, List<String> items, int selected, AppUtils.ItemSelectListener listener) {
        if (anchor == null || items == null) return null;
        PopupMenu popup = AppUtils.createPopupMenu(anchor);
        Menu menu = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            // The item id and order are both the list index i, so getItemId() in the click handler
            // gives the list position. Only the selected entry is made checkable, so -1 or an
            // out-of-range index checks nothing.
            menu.add(Menu.NONE, i, i, items.get(i)).setCheckable(i == selected).setChecked(i == selected);
        }
        popup.setOnMenuItemClickListener(item -> {
            if (listener != null) listener.onItemSelected(item.getItemId());
            return true;
        });
        popup.show();
        return popup;
    }
}
