/*
 * Shows a horizontal strip of CellInfo icon cells in a RecyclerView. The constructor installs the
 * given ItemAdapter and a Wrapper_LinearLayoutManager, turns off item animations, and applies
 * orientation 0 through setOrientation. ItemAdapter keeps the cells in its public items list and
 * inflates layoutRes for each one. On bind it sets the tooltip, image, scale, tint and width by
 * ButtonId, then forwards clicks, long clicks and the bind itself to an ItemActionListener.
 * setItems and clearItems stop any scroll before the list changes.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.reader.settings.ButtonId;
import app.viewer.ThemeUtils;

public class HorizontalListView {
    protected final ItemAdapter adapter;
    protected final RecyclerView recyclerView;
    /**
     * Built in the constructor and reused by every setOrientation call; recreated there only if it
     * is null.
     */
    protected RecyclerView.LayoutManager layoutManager;
    // 0 = horizontal
    private int orientation = 0;

    public static class ItemAdapter extends RecyclerView.Adapter {
        private final int layoutRes;
        /**
         * Raw public list cast to CellInfo by getItem, indexOfType and bindItem; in bindItem a
         * wrong element type is swallowed, while indexOfType lets the ClassCastException
         * propagate.
         */
        public final List items = new ArrayList();
        private final ItemActionListener listener;

        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iconView;
            private final ViewGroup container;

            public ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cell_container);
                iconView = itemView.findViewById(R.id.cell_icon);
            }

            public ImageView getIconView() { return iconView; }
            public ViewGroup getContainer() { return container; }
        }

        /**
         * Looks the item up by the index captured at bind time, so it returns null if that index
         * no longer fits the list.
         */
        private void dispatchClick(ItemViewHolder holder, int position, View view) {
            listener.onItemClick(view, holder, position, getItem(position));
        }

        /**
         * The listener's return value becomes the long-click result, so the default false leaves
         * the long click unconsumed.
         */
        private boolean dispatchLongClick(ItemViewHolder holder, int position, View view) {
            return listener.onItemLongClick(view, holder, position, getItem(position));
        }

        public ItemAdapter(int layoutRes, ItemActionListener listener) {
            this.layoutRes = layoutRes;
            this.listener = listener;
            items.clear();
        }

        public void clearItems() {
            removeAllExcept(-1);
        }

        /**
         * A keepIndex that is negative or at least the size clears every item, which is how
         * clearItems uses -1. Otherwise the loop runs backwards, so each removal leaves the
         * indices still to be visited unchanged. Example: [A,B,C,D] with keepIndex 2 removes D,
         * skips C, then removes B and A, leaving [C]. The list is notified either way.
         */
        public void removeAllExcept(int keepIndex) {
            if (keepIndex < 0 || keepIndex >= items.size()) {
                items.clear();
            } else {
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (i != keepIndex) {
                        items.remove(i);
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Returns null rather than throwing for any position outside the list.
         */
        public CellInfo getItem(int position) {
            CellInfo result = null;
            if (position >= 0 && position < items.size()) result = (CellInfo) items.get(position);
            return result;
        }

        /**
         * Compares types with == and returns the first matching index, or -1 when none matches or
         * the list is empty.
         */
        public int indexOfType(ButtonId type) {
            for (int i = 0; i < items.size(); i++) {
                if (((CellInfo) items.get(i)).getType() == type) {
                    return i;
                }
            }
            return -1;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(layoutRes, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        protected void bindItem(final ItemViewHolder holder, final int adapterIndex) {
            ViewGroup container = holder.getContainer();
            ImageView iconView = holder.getIconView();

            // A layout without cell_container or cell_icon is left unbound.
            if (container == null || iconView == null) return;

            try {
                CellInfo item = (CellInfo) items.get(adapterIndex);
                AppUtils.setTooltipFromResource(iconView, item.getHeight());
                AppUtils.setImageRes(iconView, item.getWidth());
                // The default weight of -1, and zero, both skip scaling.
                if (item.getWeight() > 0) AppUtils.setImageScale(iconView, item.getWeight());
                AppUtils.applyIconTint(iconView, ThemeUtils.isLightReaderView(container));

                try {
                    // Width is set from the icon's fixed height only when that height is positive;
                    // MATCH_PARENT and WRAP_CONTENT are negative and leave it unchanged. Example
                    // with height 48: SPACE gives 48 / 24 = 2, SPACE_BIG gives 48 / 4 = 12, and
                    // any other type gives a square 48. The container then wraps the icon. Spacers
                    // pass false to toggleInvisible and other cells pass true.
                    if (item.getType() == ButtonId.SPACE) {
                        try {
                            if (iconView.getLayoutParams().height > 0) iconView.getLayoutParams().width = iconView.getLayoutParams().height / 24;
                            container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (Exception e) {}
                        AppUtils.toggleInvisible(container, false);
                    } else if (item.getType() == ButtonId.SPACE_BIG) {
                        try {
                            if (iconView.getLayoutParams().height > 0) iconView.getLayoutParams().width = iconView.getLayoutParams().height / 4;
                            container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (Exception e) {}
                        AppUtils.toggleInvisible(container, false);
                    }
                    else {
                        try {
                            if (iconView.getLayoutParams().height > 0) iconView.getLayoutParams().width = iconView.getLayoutParams().height;
                            container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (Exception e) {}
                        AppUtils.toggleInvisible(container, true);
                    }
                } catch (Exception e) {}


                // The handlers capture the bind-time index rather than asking the holder for its
                // current position.
                iconView.setOnClickListener(v -> {
                    dispatchClick(holder, adapterIndex, v);
                });

                iconView.setOnLongClickListener(v -> {
                    return dispatchLongClick(holder, adapterIndex, v);
                });

                // Called last, so the listener sees the views after image, tint, size and click
                // handlers are set.
                listener.onItemBound(holder, adapterIndex, getItem(adapterIndex));
            }
            catch (Exception e) {}
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Every callback defaults to false, so a subclass overrides only the events it needs.
     */
    public static abstract class ItemActionListener {
        public boolean onItemClick(View view, ItemAdapter.ItemViewHolder holder, int index, CellInfo item) { return false; }
        public boolean onItemBound(ItemAdapter.ItemViewHolder holder, int position, CellInfo item) { return false; }
        public boolean onItemLongClick(View view, ItemAdapter.ItemViewHolder holder, int index, CellInfo item) { return false; }
    }

    /**
     * setOrientation runs after the adapter is set. The RecyclerView normally has no layout
     * manager yet, so the saved position is 0 and the list starts at the first cell.
     */
    public HorizontalListView(Context context, RecyclerView recyclerView, ItemAdapter adapter) {
        this.layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(adapter);

        try {
            recyclerView.setAnimation(null);
            recyclerView.setItemAnimator(null);
        } catch (Exception ignord) {
        }

        setOrientation(orientation);
    }

    public void clearItems() {
        if (adapter == null) return;
        stopScrolling();
        adapter.clearItems();
    }

    /**
     * Elements are copied into the adapter's own list, so later changes to itemList do not reach
     * the adapter; a null itemList throws from addAll, which is not caught here.
     */
    public void setItems(List itemList) {
        if (adapter == null) return;
        stopScrolling();

        adapter.items.clear();
        adapter.items.addAll(itemList);

        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Prefers the last fully visible cell and falls back to the first fully visible one. It
     * returns -1 when no cell is fully visible and 0 when there is no recycler or layout manager.
     */
    public int getVisiblePosition() {
        if (recyclerView == null) return 0;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return 0;
        int position = layoutManager.findLastCompletelyVisibleItemPosition();
        if (position < 0) position = layoutManager.findFirstCompletelyVisibleItemPosition();
        return position;
    }

    /**
     * Counts partly visible cells. Example: with 10 items and last visible position 7, 7 < 9 is
     * true. With an empty adapter, -1 < -1 is false. Any exception, such as a different layout
     * manager type, also gives false.
     */
    public static boolean canScrollForward(RecyclerView recyclerView) {
        boolean result = false;
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (layoutManager != null && adapter != null) {
                int last_position = layoutManager.findLastVisibleItemPosition();
                int max = adapter.getItemCount() - 1;
                result = last_position < max;
            }
        }
        catch(Exception e) {
           result = false;
        }
        return result;
    }

    /**
     * The first visible position is read from the current manager before it is replaced, then
     * scrolled back to, so switching orientation keeps roughly the same cells in view.
     */
    public void setOrientation(int orientation) {
        if (recyclerView == null) return;

        int firstVisiblePosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        if (layoutManager == null) layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), this.orientation, false);

        this.orientation = orientation;
        ((LinearLayoutManager) layoutManager).setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(firstVisiblePosition);
    }

    /**
     * Halts any fling or programmatic scroll, so clearItems and setItems do not change the list
     * mid-scroll; errors from either call are ignored.
     */
    public void stopScrolling() {
        if (recyclerView == null) return;
        try {
            recyclerView.stopScroll();
            recyclerView.stopNestedScroll();
        } catch (Exception ignord){}
    }

    public ItemAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
