/*
 * Adapter for rows inflated from item_list_icon that show an IconItem's name, path and icon. Each
 * bind clears the icon and records the item in the holder's boundItem. It then starts a new thread
 * that hands applyIcon to ThreadUtil.runOnUi with the current activity. applyIcon drops its work
 * if the holder has since been bound to another item, so a recycled row never receives an earlier
 * item's icon. Clicks on the click area resolve the holder's current adapter position and go to
 * the shared clickListener.
 */
package com.alvario.easyview.recyclerview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.ContextUtils;
import download.ThreadUtil;

public class IconAdapter extends RecyclerView.Adapter {
    public final List items = new ArrayList();
    public IconClickListener clickListener;
    protected final boolean showText;

    /**
     * Inner class, so each holder reads the enclosing adapter's clickListener and getItem when a
     * click happens.
     */
    public class IconViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final ViewGroup container;
        private final ViewGroup clickArea;
        private final TextView title;
        private final TextView subtitle;
        /**
         * Identity token for the last item bound, compared by reference in applyIcon.
         */
        private IconItem boundItem;

        public IconViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.child_container);
            clickArea = itemView.findViewById(R.id.click_area);
            title = itemView.findViewById(R.id.item_title);
            subtitle = itemView.findViewById(R.id.item_subtitle);
            iconView = itemView.findViewById(R.id.item_icon);

            // Listeners are attached once per holder, not per bind; each click asks for the
            // position anew.
            clickArea.setOnClickListener(v -> onItemClick(v));
            clickArea.setOnLongClickListener(v -> onItemLongClick(v));
        }

        private void onItemClick(View view) {
            if (clickListener != null) {
                // Can be RecyclerView.NO_POSITION (-1), in which case getItem returns null and the
                // listener gets -1 with a null item.
                int position = getAdapterPosition();
                clickListener.onItemClick(view, position, getItem(position));
            }
        }

        private boolean onItemLongClick(View view) {
            if (clickListener != null) {
                int position = getAdapterPosition();
                return clickListener.onItemLongClick(view, position, getItem(position));
            }
            return false;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public ViewGroup getContainer() {
            return container;
        }

        public ViewGroup getClickArea() {
            return clickArea;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSubtitle() {
            return subtitle;
        }
    }

    private static void loadIconAsync(IconItem item, IconViewHolder holder, ImageView iconView) {
        try {
            // Exceptions from obtaining the activity or posting the runnable are swallowed, and
            // the row then keeps an empty icon.
            ThreadUtil.runOnUi(ContextUtils.getCurrentActivity(), () -> {
                applyIcon(item, holder, iconView);
            });
        } catch (Exception e) {}
    }

    private static void applyIcon(IconItem item, IconViewHolder holder, ImageView iconView) {
        // Example: a holder bound to A is rebound to B before A's runnable runs; B != A, so A's
        // icon is discarded and B's own runnable sets the right one.
        if (holder.boundItem != item) return;
        // The drawable is fetched here, inside the runnable, and cached on the item by getIcon.
        Drawable icon = item.getIcon(holder.itemView.getContext());
        iconView.setImageDrawable(icon);
    }

    public IconAdapter(boolean showText) {
        this.showText = showText;
        items.clear();
    }

    public void clearItems() {
        removeAllExcept(-1);
    }

    /**
     * Same rule as in HorizontalListView: an index out of range clears everything; otherwise only
     * that item survives, found by a backward loop that keeps the indices still to be visited
     * unchanged.
     */
    public void removeAllExcept(int number) {
        if (number < 0 || number >= items.size()) {
            items.clear();
        }
        else {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (i != number) {
                    items.remove(i);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns null for positions outside the list, including -1.
     */
    public IconItem getItem(int position) {
        IconItem result = null;
        if (position >= 0 && position < items.size()) result = (IconItem) items.get(position);
        return result;
    }

    public void setClickListener(IconClickListener listener) {
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_list_icon, parent, false);
        return new IconViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((IconViewHolder) holder, position);
    }

    protected void bindItem(final IconViewHolder holder, int adapterIndex) {
        ViewGroup container = holder.getContainer();
        ViewGroup clickArea = holder.getClickArea();
        TextView title = holder.getTitle();
        TextView subtitle = holder.getSubtitle();
        ImageView iconView = holder.getIconView();

        if (container == null || clickArea == null || title == null || subtitle == null || iconView == null) return;

        try {
            // The holder's own position is checked against the list, but the lookup below uses
            // adapterIndex; a holder with no position (-1) is left untouched.
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition < 0 || currentPosition >= items.size()) return;

            String text = "";
            String text2 = "";

            IconItem item = (IconItem) items.get(adapterIndex);
            holder.boundItem = item;
            // Clearing first stops a recycled row from showing the previous item's icon until the
            // new one arrives.
            iconView.setImageDrawable(null);
            // A null element leaves both texts empty, starts no icon load, and skips onItemBound.
            if (item != null) {
                text = item.getName();
                text2 = item.getPath();
                // Starts one new thread for every bind of a non-null item.
                new Thread(() -> loadIconAsync(item, holder, iconView)).start();
            }

            AppUtils.setText(title, text);
            AppUtils.setText(subtitle, text2);

            if (clickListener != null && item != null) clickListener.onItemBound(container, adapterIndex, item);
        }
        catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
