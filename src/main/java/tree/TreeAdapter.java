package tree;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter of a tree list. It shows the roots and, below each expanded node, its
 * children; each row is drawn by the binder (FileNode) whose view type its content names. A tap on
 * a row goes to the callback first; a tap it leaves unhandled on a node with children expands or
 * collapses it.
 */
public class TreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements com.alvario.easyview.recyclerview.ItemActionListener {

    /**
     * What the list's owner does with its rows. The callers name the same hooks in several ways;
     * each name leads on to the next, so overriding any of them takes effect.
     */
    public abstract static class AdapterCallback {
        public AppCompatActivity getActivity() {
            AppCompatActivity host = getHostActivity();
            if (host != null) return host;
            Activity activity = MyApp.activity;
            return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
        }

        /** The activity the list's dialog runs in; null lets getActivity use the current one. */
        public AppCompatActivity getHostActivity() {
            return null;
        }

        /** After the binder filled the row. */
        public void onBind(RecyclerView.ViewHolder holder, int position, TreeNode node) {
            onBindItem(holder, position, node);
        }

        public void onBindItem(RecyclerView.ViewHolder holder, int position, TreeNode node) {
            onBindView(holder, position, node);
        }

        public void onBindView(RecyclerView.ViewHolder holder, int position, TreeNode node) {
            onBindNode(holder, position, node);
        }

        public void onBindNode(RecyclerView.ViewHolder holder, int position, TreeNode node) {
            bind(holder, position, node);
        }

        public void bind(RecyclerView.ViewHolder holder, int position, TreeNode node) {
        }

        /** A tap; true when handled, so the node does not expand or collapse. */
        public boolean onItemClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return onNodeClick(view, node, holder);
        }

        public boolean onNodeClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return onClick(view, node, holder);
        }

        public boolean onClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return false;
        }

        /** A long press; true when handled. */
        public boolean onItemLongClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return onNodeLongClick(view, node, holder);
        }

        public boolean onNodeLongClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return onLongClick(view, node, holder);
        }

        public boolean onLongClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return onItemMenu(view, node, holder);
        }

        public boolean onItemMenu(View view, TreeNode node, RecyclerView.ViewHolder holder) {
            return false;
        }

        /** A node was expanded (true) or collapsed (false) by a tap. */
        public void onToggle(boolean expanded, RecyclerView.ViewHolder holder) {
            onExpandChanged(expanded, holder);
        }

        public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
            setExpanded(expanded, holder);
        }

        public void setExpanded(boolean expanded, RecyclerView.ViewHolder holder) {
            setArrowRotation(expanded, holder);
        }

        public void setArrowRotation(boolean expanded, RecyclerView.ViewHolder holder) {
        }

        public void onCheckChanged(boolean checked, RecyclerView.ViewHolder holder) {
        }

        /** The list scrolled by dx, dy. */
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        /** A finger went down on the list. */
        public void onTouchDown() {
            onTouchStart();
        }

        /** A touch on the list began (called from onTouchDown). */
        public void onTouchStart() {
        }

        /** Swiping between the tabs was turned on or off while the list is touched. */
        public void onSwipeEnabledChanged(boolean enabled) {
        }

        /** The tab pager showing the list moved to currentItem. */
        public void onPageSwipe(int currentItem, boolean userScroll) {
        }

        /** Touch on the list ended (true) or began (false). */
        public void onTouchStateChanged(boolean idle) {
        }

        /** A tap with several fingers; bottom when it was near the list's bottom edge. */
        public void onMultiTap(int pointerCount, boolean bottom) {
        }

        /** The list's columns were made fewer (zoom in) or more (zoom out) by a pinch. */
        public void onZoomIn() {
        }

        public void onZoomOut() {
        }

        /** The list was refreshed. */
        public void onRefresh() {
        }
    }

    private List<TreeNode> roots;
    private final List<TreeNode> items = new ArrayList<>();
    private final List<FileNode> binders = new ArrayList<>();
    private AdapterCallback callback;
    private int itemHeight = 0;
    private boolean filtered = false;

    public TreeAdapter(List roots, List binders) {
        this.roots = roots == null ? new ArrayList<>() : roots;
        if (binders != null) {
            for (Object binder : binders) {
                if (binder instanceof FileNode) this.binders.add((FileNode) binder);
            }
        }
        collectVisible(this.roots, items);
        // A full change (the list's refresh) shows the roots as they stand now, unless a filtered view is up.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (filtered) return;
                items.clear();
                collectVisible(TreeAdapter.this.roots, items);
            }
        });
    }

    private static void collectVisible(List<TreeNode> nodes, List<TreeNode> out) {
        for (TreeNode node : nodes) {
            out.add(node);
            if (node.isExpanded()) collectVisible(node.getChildren(), out);
        }
    }

    public void setCallback(AdapterCallback callback) {
        this.callback = callback;
    }

    public AdapterCallback getCallback() {
        return callback;
    }

    /** Minimum height of a row in pixels; 0 leaves the layout's own. */
    public void setItemHeight(int height) {
        itemHeight = height;
    }

    /** The rows as shown. */
    public List<TreeNode> getItems() {
        return items;
    }

    /** New roots: the rows are built again from them. */
    public void setRootItems(List roots) {
        this.roots = roots == null ? new ArrayList<>() : roots;
        refresh();
    }

    public void setData(List<TreeNode> roots) {
        setRootItems(roots);
    }

    /** Shows exactly these rows (a filtered view of the tree). */
    public void setVisibleItems(List visible) {
        filtered = true;
        items.clear();
        if (visible != null) items.addAll(visible);
        notifyDataSetChanged();
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        items.add(node);
        notifyItemInserted(items.size() - 1);
    }

    public void refreshNode(TreeNode node) {
        int index = items.indexOf(node);
        if (index >= 0) notifyItemChanged(index);
    }

    public void refresh() {
        filtered = false;
        notifyDataSetChanged();
    }

    public void expandAll() {
        setExpandedAll(roots, true);
        refresh();
    }

    public void collapseAll() {
        setExpandedAll(roots, false);
        refresh();
    }

    private static void setExpandedAll(List<TreeNode> nodes, boolean expanded) {
        for (TreeNode node : nodes) {
            if (!node.isLeaf()) {
                node.setExpanded(expanded);
                setExpandedAll(node.getChildren(), expanded);
            }
        }
    }

    /** Shows or hides the children of the node at a row. */
    private void toggle(int position) {
        TreeNode node = items.get(position);
        if (node.isExpanded()) {
            int count = countVisibleBelow(node);
            node.setExpanded(false);
            for (int i = 0; i < count; i++) items.remove(position + 1);
            notifyItemRangeRemoved(position + 1, count);
        } else {
            node.setExpanded(true);
            List<TreeNode> shown = new ArrayList<>();
            collectVisible(node.getChildren(), shown);
            items.addAll(position + 1, shown);
            notifyItemRangeInserted(position + 1, shown.size());
        }
        notifyItemChanged(position);
    }

    private static int countVisibleBelow(TreeNode node) {
        int count = 0;
        if (node.isExpanded()) {
            for (TreeNode child : node.getChildren()) count += 1 + countVisibleBelow(child);
        }
        return count;
    }

    static int viewTypeOf(TreeNode node) {
        Object content = node.getContent();
        if (content instanceof TypedItem) return ((TypedItem) content).getViewType();
        if (content instanceof NodeItem) return ((NodeItem) content).getItemType();
        return 0;
    }

    private FileNode binderFor(int viewType) {
        for (FileNode binder : binders) {
            if (binder.getViewType() == viewType) return binder;
        }
        return binders.isEmpty() ? null : binders.get(0);
    }

    @Override
    public int getItemViewType(int position) {
        int type = viewTypeOf(items.get(position));
        FileNode binder = binderFor(type);
        return binder == null ? type : binder.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TreeNode node = items.get(position);
        if (itemHeight > 0) holder.itemView.setMinimumHeight(itemHeight);
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (at < 0 || at >= items.size()) return;
            TreeNode tapped = items.get(at);
            if (callback != null && callback.onItemClick(v, tapped, holder)) return;
            if (!tapped.isLeaf()) {
                toggle(at);
                if (callback != null) callback.onToggle(tapped.isExpanded(), holder);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (at < 0 || at >= items.size() || callback == null) return false;
            return callback.onItemLongClick(v, items.get(at), holder);
        });
        FileNode binder = binderFor(holder.getItemViewType());
        if (binder != null) binder.bindView(holder, position, node);
        if (callback != null) callback.onBind(holder, position, node);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** A row dragged from one place to another: the row moves, and a root row moves among the roots too. */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= items.size() || toPosition >= items.size()) return;
        TreeNode target = items.get(toPosition);
        TreeNode node = items.remove(fromPosition);
        items.add(toPosition, node);
        int from = roots.indexOf(node), to = roots.indexOf(target);
        if (from >= 0 && to >= 0) {
            roots.remove(from);
            roots.add(to, node);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /** A row swiped away: it leaves the rows and, as a root, the roots. */
    @Override
    public void onItemRemoved(int position) {
        if (position < 0 || position >= items.size()) return;
        TreeNode node = items.remove(position);
        int count = filtered ? 0 : countVisibleBelow(node);
        for (int i = 0; i < count; i++) items.remove(position);
        roots.remove(node);
        notifyItemRangeRemoved(position, count + 1);
    }
}
