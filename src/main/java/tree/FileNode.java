package tree;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Binder of one row kind of a tree list: the view type (layout) it inflates, its holder and how it
 * fills the holder from a node.
 */
public abstract class FileNode {

    /** The layout this binder inflates; rows whose content names it use this binder. */
    public abstract int getViewType();

    public abstract RecyclerView.ViewHolder createViewHolder(View view);

    public abstract void bindView(RecyclerView.ViewHolder holder, int position, TreeNode node);

    /** Holder of a tree row: its container marks the selection, its icon the expand control. */
    public abstract static class NodeHolder extends RecyclerView.ViewHolder {
        public NodeHolder(View itemView) {
            super(itemView);
        }

        public abstract ViewGroup getContainerView();

        public abstract ImageView getIconView();

        public View getSelectView() {
            return getContainerView();
        }

        public View getExpandView() {
            return getIconView();
        }

        private Runnable selectListener;

        /** Runs the listener when the row's select view is tapped. */
        public void setOnSelectListener(Runnable listener) {
            selectListener = listener;
            View view = getSelectView();
            if (view != null) view.setOnClickListener(v -> {
                if (selectListener != null) selectListener.run();
            });
        }

        /** Shows the row as checked or not (its select view's selected state). */
        public void setChecked(boolean checked) {
            View view = getSelectView();
            if (view != null) view.setSelected(checked);
        }
    }
}
