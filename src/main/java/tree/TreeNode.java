package tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a tree list: its content, its children and whether they are shown.
 */
public class TreeNode {
    private Object content;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean expanded = false;

    /** The path this node stands for, as the lists that build the tree by path key it. */
    public String key = "";
    public String filePath = "";
    public boolean selected = false;
    public boolean checked = false;
    /** A row the user may not check or change (such as a locked entry). */
    public boolean readOnly = false;

    public TreeNode(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public Object getData() {
        return content;
    }

    public Object getValue() {
        return content;
    }

    public Object getItem() {
        return content;
    }

    public void setData(Object content) {
        this.content = content;
    }

    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Flips the expanded state; returns the new one. */
    public boolean toggle() {
        expanded = !expanded;
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Level in the tree: 0 for a root. */
    public int getDepth() {
        int depth = 0;
        for (TreeNode p = parent; p != null; p = p.parent) depth++;
        return depth;
    }

    /** Icon state of the row: an open folder while its children show. */
    public boolean getIconType() {
        return expanded;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isEditable() {
        return !readOnly;
    }
}
