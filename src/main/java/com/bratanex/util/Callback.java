/*
 * Receives string results: one method for messages, one for failures.
 */
package com.bratanex.util;

public interface Callback
{
    public void onMessage(String msg);
    public void onFailure(String msg);
}
