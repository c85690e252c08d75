package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows the user can drag to another position; each move goes to an
 * ItemActionListener (usually the list's adapter).
 */
public class ItemMoveRecyclerView extends RecyclerView {
    private ItemTouchHelper touchHelper;

    public ItemMoveRecyclerView(Context context) {
        super(context);
    }

    public ItemMoveRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemMoveRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** With dragEnabled the rows can be dragged and each move is reported; without, they cannot. */
    public void setItemActionListener(ItemActionListener listener, boolean dragEnabled) {
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
            touchHelper = null;
        }
        if (dragEnabled && listener != null) {
            touchHelper = new ItemTouchHelper(new DragSwipeCallback(listener));
            touchHelper.attachToRecyclerView(this);
        }
    }
}
