/*
 * Callback that delivers a list of members on success or an error text on failure.
 */
package com.bratanex.dialer.ent;

import java.util.List;

public interface EntMemberListener {
    public void onSuccess(List<EntMember> list);
    public void onFailure(String err);
}
