/*
 * Callback for moving and removing list items by position.
 */
package com.alvario.easyview.recyclerview;

public interface ItemActionListener {
    void onItemMoved(int fromPosition, int toPosition);

    void onItemRemoved(int position);
}
