package com.bratanex.dialer.ent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanex.dialer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's list of directory files, groups and sub-groups (EntAdapter.listEntFiles, then
 * TreeBuilder.buildTree). Shows the roots and the children of expanded nodes, indented by depth.
 * A row click toggles the node and posts EntrFragment.CODE_LOAD_ENTR (arg1 position, arg2 depth,
 * obj the node's label); a long click posts CODE_LOAD_ENR; the arrow only opens or closes a node.
 */
class TreeAdapter extends BaseAdapter {
    private Context context;
    private List<TreeNode> roots;
    private Handler handler;
    private String name;
    private TreeNode selected;

    TreeAdapter(Context context, List<TreeNode> roots, Handler handler) {
        this.context = context;
        this.roots = roots;
        this.handler = handler;
    }

    /** The loaded file's path; its node is shown open and marked. */
    void setName(String path) {
        name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private TreeNode findFileNode() {
        for (TreeNode node : roots) {
            if (node.getSubtitle().equals(name)) return node;
        }
        return null;
    }

    private TreeNode findNode(TreeNode parent, String region, String office) {
        for (Object o : parent.getChildren()) {
            TreeNode node = (TreeNode) o;
            if (office.equals(node.getSubtitle())
                    && (region == null || region.equals(node.getParent().getTitle())))
                return node;
            TreeNode found = findNode(node, region, office);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Marks the node of the loaded file titled office (under a node titled region, if given), or
     * the file itself, and opens the nodes above it.
     */
    void selectNode(String region, String office) {
        TreeNode file = findFileNode();
        selected = null;
        if (file != null && office != null) selected = findNode(file, region, office);
        if (selected == null) selected = file;
        for (TreeNode node = selected; node != null; node = node.getParent()) {
            if (!node.isLeaf()) node.setExpanded(true);
        }
        notifyDataSetChanged();
    }

    /** Position of the marked node, else of the first open node, else 0. */
    int findExpanded() {
        List<TreeNode> list = visibleNodes();
        int pos = list.indexOf(selected);
        if (pos >= 0) return pos;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isExpanded()) return i;
        }
        return 0;
    }

    void toggle(int position) {
        TreeNode node = (TreeNode) getItem(position);
        if (node == null) return;
        if (!node.isLeaf()) {
            node.setExpanded(!node.isExpanded());
            notifyDataSetChanged();
        }
        send(EntrFragment.CODE_LOAD_ENTR, position, node);
    }

    private void send(int what, int position, TreeNode node) {
        Message msg = handler.obtainMessage(what, position, node.getDepth(), node.getSubtitle());
        handler.sendMessage(msg);
    }

    private List<TreeNode> visibleNodes() {
        List<TreeNode> list = new ArrayList<>();
        addVisible(roots, list);
        return list;
    }

    private void addVisible(List<TreeNode> nodes, List<TreeNode> list) {
        for (TreeNode node : nodes) {
            list.add(node);
            if (node.isExpanded()) addVisible(node.getChildren(), list);
        }
    }

    @Override
    public int getCount() {
        return visibleNodes().size();
    }

    @Override
    public Object getItem(int position) {
        List<TreeNode> list = visibleNodes();
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ent_tree, parent, false);
        final TreeNode node = (TreeNode) getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.ivIcon);
        title.setText(node.getTitle());
        title.setSelected(node == selected);
        int indent = (node.getDepth() - 1) * context.getResources().getDimensionPixelSize(R.dimen.ent_tree_indent);
        convertView.setPadding(indent, 0, 0, 0);
        if (node.getIconRes() > 0) {
            arrow.setVisibility(View.VISIBLE);
            arrow.setImageResource(node.getIconRes());
        } else arrow.setVisibility(View.INVISIBLE);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!node.isLeaf()) {
                    node.setExpanded(!node.isExpanded());
                    notifyDataSetChanged();
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(position);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                send(EntrFragment.CODE_LOAD_ENR, position, node);
                return true;
            }
        });
        return convertView;
    }
}
