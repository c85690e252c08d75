/*
 * Lets each RecyclerView row be dragged up or down and reports every accepted drag step and swipe
 * to an ItemActionListener as adapter positions.
 */
package com.alvario.easyview.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards moves and swipes to an ItemActionListener. Drag starts enabled and swipe disabled, and
 * neither flag has a setter here.
 */
public class DragSwipeCallback extends ItemTouchHelper.Callback {
    private boolean longPressDragEnabled = true;
    private boolean swipeEnabled = false;

    private final ItemActionListener listener;

    public DragSwipeCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Every holder is granted vertical drag and start/end swipe, but ItemTouchHelper also asks
        // isItemViewSwipeEnabled, which returns false, so the user's gesture never begins a swipe.
        return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END
        );
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returns true on every call, so ItemTouchHelper treats each step as done whatever the
        // listener did with the positions.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the holder's position is
        // pending, and that value is passed on unchanged.
        listener.onItemRemoved(viewHolder.getAdapterPosition());
    }
}
