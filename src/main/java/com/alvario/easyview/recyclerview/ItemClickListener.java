package com.alvario.easyview.recyclerview;

import android.view.View;

/**
 * Receives a tap (or, set as the long-click listener, a long press) on a row of a text list:
 * the row's view, its position and its item. Returns whether the event was used.
 */
public interface ItemClickListener {
    boolean onItemClick(View view, int position, Object item);
}
