/*
 * Callback that delivers a list of NodeData on success or an error text on failure.
 */
package com.bratanex.dialer.ent;

import java.util.List;

public interface EntryListener {
    public void onSuccess(List<NodeData> list);
    public void onFailure(String err);
}
