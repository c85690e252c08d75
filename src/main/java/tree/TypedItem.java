package tree;

/**
 * Content of a tree row that names the row's view type: the layout its binder (FileNode) inflates.
 */
public interface TypedItem {
    int getViewType();
}
