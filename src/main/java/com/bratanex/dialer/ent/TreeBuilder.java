/*
 * Turns a flat list of TreeNode into a forest. Every pair is compared once with isParentOf and
 * isChildOf to fill the children and parent links, and nodes left without a parent become the
 * returned roots. Each node gets an arrow icon from its expanded state, children keep their input
 * order, and the passed-in list is emptied afterwards.
 */
package com.bratanex.dialer.ent;

import com.bratanex.dialer.R;

import java.util.ArrayList;
import java.util.List;

public class TreeBuilder {
    public static List<TreeNode> buildTree(List<TreeNode> nodeList) {
        List<TreeNode> root = new ArrayList<>();
        int size = nodeList.size();
        for (int i = 0; i < size; i++) {
            TreeNode node1 = nodeList.get(i);
            for (int j = i + 1; j < size; j++) {
                TreeNode node2 = nodeList.get(j);
                if (node1.isParentOf(node2)) {
                    node1.getChildren().add(node2);
                    node2.setParent(node1);
                }
                else if (node1.isChildOf(node2)) {
                    node2.getChildren().add(node1);
                    node1.setParent(node2);
                }
            }
        }

        for (int i = 0; i < size; i++) {
            TreeNode node = nodeList.get(i);
            if (node.isRoot()) {
                root.add(node);
            }
            updateIcon(node);
        }
        nodeList.clear();
        return root;
    }

    private static void updateIcon(TreeNode parent) {
        // Non-leaf nodes get the same arrows that setExpanded uses, and -1 marks a leaf.
        if (!parent.isLeaf()) {
            if (parent.isExpanded())
                parent.setIconRes(R.drawable.ic_down);
            else
                parent.setIconRes(R.drawable.ic_go);
        }
        else {
            parent.setIconRes(-1);  // no arrow icon
        }
    }

}
