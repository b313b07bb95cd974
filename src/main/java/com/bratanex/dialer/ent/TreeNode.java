package com.bratanex.dialer.ent;

import com.bratanex.dialer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The TreeNode class
 *
 * The data structure for building tree.
 */
public abstract class TreeNode<T> {
    private TreeNode parent;
    private List<TreeNode> children;
    private int iconRes;
    private boolean expanded;   // just for non-leaf nodes
    /**
     * -1 marks the depth as not yet computed.
     */
    private int depth = -1;

    public TreeNode () {
        children = new ArrayList<>();
        expanded = false;
    }

    /**
     * parent and child judgement method.
     * we just test if the other node is child of this node
     * @param treeNode  other node
     * @return true if other node is child of this node
     */
    public abstract boolean isParentOf(TreeNode treeNode);

    /**
     * parent and child judgement method.
     * we just test if the other node is my parent
     * @param treeNode  other node
     * @return true if other node is parent of this node
     */
    public abstract boolean isChildOf(TreeNode treeNode);

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract T getValue();

    public abstract T getExtra();

    /**
     * set the parent node while building the tree
     * @param parent  parent node
     */
    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Also sets the arrow icon, replacing any icon set before, including the -1 TreeBuilder gives
     * leaves.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            this.iconRes = R.drawable.ic_down;
        }
        else {
            this.iconRes = R.drawable.ic_go;
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getDepth() {
        // Cached on first call and setParent never clears it, so read depth only after parents are
        // final. A root is depth 1, its children 2.
        if (depth == -1) {
            depth = parent == null ? 1 : parent.getDepth() + 1;
        }
        return depth;
    }

    /**
     * Judge if this node is root node
     * @return true if this node is root node
     */
    public boolean isRoot() {
        return this.parent == null;
    }

    /**
     * Judge if this node is leaf node
     * @return true if this node is leaf node
     */
    public boolean isLeaf() {
        return children.size() <= 0;
    }


}
