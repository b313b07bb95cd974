/*
 * Holds verification codes per subscription id in memory and, once a code is confirmed, saves that
 * subscription's token to shared preferences. recordPendingCode must run before checkVerification
 * for a subId, because checkVerification only acts on subIds already in the static entries list.
 * Saved tokens live in up to 8 numbered slot pairs, "subId_N" and "token_N". storeToken reuses the
 * subId's own slot or takes the first free one, and removeSubset clears only the token.
 * importTokens writes tokens straight into the slots without touching the pending entries.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps pending verification codes per subscription id and stores the
 * accepted tokens in up to 8 preference slots.
 **/
public class SubscriptionTokenManager {
    /**
     * Shared list that either public entry point creates on first use; it is kept only in memory,
     * so pending codes and tokens held here are lost with the process.
     */
    private static List<PendingEntry> entries;

    /**
     * Returns "OK", "FAILED", "TIMEOUT" or "TOOMANYS"; passing both code and token as null clears
     * the subId's token instead of verifying a code.
     */
    public static String checkVerification(Context context, String subId, String code, String token) {
        if (entries == null) {
            entries = new ArrayList<PendingEntry>();
        }
        
        if (subId == null || subId.length() < 5) {
            return "FAILED";
        }

        // count other subscriptions that already hold a token
        int pending = 0;
        int index;
        for (index = 0; index < entries.size(); index++) {
            if (entries.get(index).token != null && !subId.equals(entries.get(index).subId)) {
                pending++;
            }
        }

        // Only the first entry matching subId is acted on, and a subId with no entry yields
        // "FAILED".
        for (index = 0; index < entries.size(); index++) {
            if (subId.equals(entries.get(index).subId)) {
                if (code == null && token == null) {
                    entries.get(index).code = null;
                    entries.get(index).token = null;
                    removeSubset(context, subId);  // delete

                    return "OK";
                }  // deleting

                if (code != null && code.equals(entries.get(index).code)) {
                    if (System.currentTimeMillis() - entries.get(index).timestamp > 120000) { // check if timeout (120-seconds)
                        // Setting -1 keeps this code timed out on every later try, since now minus
                        // -1 always exceeds 120000; only recordPendingCode with a fresh code
                        // resets the timestamp.
                        entries.get(index).timestamp = -1;
                        return "TIMEOUT";
                    }
                    
                    // The code is used up before the limit check, so after "TOOMANYS" the same
                    // code returns "FAILED". Example: A and B already hold tokens and C verifies,
                    // so pending is 2 and C is refused until it records a new code.
                    entries.get(index).code = null;
                    
                    if (pending >= 2) {
                        return "TOOMANYS";
                    }
                    
                    entries.get(index).token = token;
                    storeToken(context, subId, token);

                    return "OK";
                }

                return "FAILED";  // explicitly
            }
        }

        return "FAILED";
    }

    private static void saveSubset(Context context, int subseq, String subId, String token) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("subId_" + subseq, subId);
        editor.putString("token_" + subseq, token);
        editor.commit();

        LogUtil.logDebug("ZiTEL.SubMgr", "saveSubset: " + subseq + "-" + subId + "@" + (token == null ? "null" : "***"));
    }
    
    /**
     * Stores the tokens of a ';'-separated list of "subId@...#token" entries,
     * skipping "host@" and "pstn" entries.
     */
    public static void importTokens(Context context, String subnTokens) {
        String subpart[] = subnTokens.split(";");

        for (int i = 0; i < subpart.length; i++) {
            if ((subpart[i].startsWith("host@") == false) && (subpart[i].startsWith("pstn") == false)) {
                int p1 = subpart[i].indexOf('@');
                int p2 = subpart[i].indexOf('#');

                // Needs more than five chars before '@' and a '#' after it, e.g. "123456@x#abc"
                // stores token "abc" for subId "123456".
                if (p1 > 5 && p2 > p1) {
                    String subId = subpart[i].substring(0, p1);
                    String token = subpart[i].substring(p2 + 1);

                    storeToken(context, subId, token);
                }
            }
        }
    }

    /**
     * Does nothing when subId has no slot and all 8 slots hold a subId; cleared slots keep their
     * subId, so they never free up.
     */
    private static void storeToken(Context context, String subId, String token) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);

        for (int i = 0; i < 8; i++) {
            if (subId.equals(settings.getString("subId_" + i, null))) {
                String oldToken = settings.getString("token_" + i, null);
                // Skips the write when both tokens are null or the new token equals the old one; a
                // null token over a stored one clears it.
                if (oldToken != null || token != null) {
                    if (token == null || token.equals(oldToken) == false) {
                        saveSubset(context, i, subId, token);
                    }
                }

                return;
            }
        }

        for (int i = 0; i < 8; i++) {
            if (settings.getString("subId_" + i, null) == null) {
                saveSubset(context, i, subId, token);
                return;
            }
        }
    }

    public static void recordPendingCode(String subId, String code) {
        if (entries == null) {
            entries = new ArrayList<PendingEntry>();
        }

        if (subId == null || code == null || subId.length() < 5 || code.length() < 4) {
            return;
        } // no good

        int index;
        // Walking from the end lets entries.remove(index) drop an item without shifting the
        // entries still to be visited; only entries placed after the match in the list get pruned.
        for (index = entries.size() - 1; index >= 0; index--) {
            if (subId.equals(entries.get(index).subId)) {
                entries.get(index).code = code;
                entries.get(index).timestamp = System.currentTimeMillis();
                return;
            }

            // Entries that hold a token are never pruned here; token-less ones older than 120 s
            // are removed.
            if (entries.get(index).token == null) {
                if (System.currentTimeMillis() - entries.get(index).timestamp > 120000) {
                    entries.remove(index);  // delay-expired
                }
            }
        }
        // Reached only when no entry has this subId; the constructor stamps the time from which
        // the code counts as valid.
        entries.add(new PendingEntry(subId, null, code));
    }

    private static void removeSubset(Context context, String subId) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
        for (int i = 0; i < 8; i++) {
            if (subId.equals(settings.getString("subId_" + i, null))) {
                saveSubset(context, i, subId, null); // keeps the slot, clears the token
                return;
            }
        }
    }


    static class PendingEntry {
        long timestamp;
        String subId, token, code;

        PendingEntry(String subId, String token, String code) {
            this.subId = subId;
            this.token = token;
            this.code = code;
            // a new entry's code is valid for 120 s from now
            this.timestamp = System.currentTimeMillis();
        }
    }
}
