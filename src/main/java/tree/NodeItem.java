package tree;

/**
 * Content of a tree row that names the row's item type: the view type of the binder that shows it.
 */
public interface NodeItem {
    int getItemType();
}
