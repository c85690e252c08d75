/*
 * Callbacks from IconAdapter: click and long click with the row's current position, where -1 comes
 * with a null item, plus a hook after each bind.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;

public interface IconClickListener {
    public boolean onItemClick(View view, int itemIndex, IconItem item);
    public boolean onItemLongClick(View view, int itemIndex, IconItem item);
    public boolean onItemBound(ViewGroup view, int itemIndex, IconItem item);
}
