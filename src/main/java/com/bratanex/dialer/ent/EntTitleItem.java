/*
 * A tree node identified by two integers and a label. getValue returns secondId and getExtra
 * returns firstId; isParentOf compares this firstId with another node's value, and isChildOf
 * compares this secondId with another node's extra. The title drops the label from its last "_20"
 * onward, while the subtitle keeps the full label.
 */
package com.bratanex.dialer.ent;

public class EntTitleItem extends TreeNode {
    private int firstId;
    private int secondId;
    private String labelText;

    public EntTitleItem() {
    }

    public EntTitleItem(int firstId, int secondId, String labelText) {
        this.firstId = firstId;
        this.secondId = secondId;
        this.labelText = labelText;
    }

    public Integer getFirstId() {
        return this.firstId;
    }

    @Override
    public boolean isParentOf(TreeNode node) {
        return this.firstId == (Integer) node.getValue();
    }

    public Integer getSecondId() {
        return this.secondId;
    }

    @Override
    public boolean isChildOf(TreeNode node) {
        return this.secondId == (Integer) node.getExtra();
    }

    @Override
    public String getTitle() {
        // Example: "Team_20b" gives "Team"; a "_20" at position 0 leaves the label as it is.
        int pos = this.labelText.lastIndexOf("_20");
        if (pos > 0) {
            return this.labelText.substring(0, pos);
        }
        return this.labelText;
    }

    @Override
    public String getSubtitle() {
        return this.labelText;
    }

    @Override
    public Object getValue() {
        return getSecondId();
    }

    @Override
    public Object getExtra() {
        return getFirstId();
    }
}
