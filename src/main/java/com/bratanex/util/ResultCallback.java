package com.bratanex.util;

/**
 * Receives the outcome of one operation as either a response text or an error text.
 */
public interface ResultCallback {

    void onResult(String response);

    void onError(String error);
}
