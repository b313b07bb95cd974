/*
 * Caches members looked up by phone number in one process-wide map and caps it at 200 entries by
 * dropping the earliest inserted key. A miss falls through to EntMember.findByNumber, and evict
 * lets package code drop an entry.
 */
package com.bratanex.dialer.ent;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class EntMemberCache {
    private static LinkedHashMap<String, EntMember> cache;

    public static EntMember getByNumber(Context context, String phone) {
        if (cache == null) cache = new LinkedHashMap<String, EntMember>();
        EntMember member = cache.get(phone);
        // Null results are not stored, so an unknown number queries the database on every call.
        if (member == null) {
            member = EntMember.findByNumber(context, phone, null);
            if (member != null) {
                cache.put(phone, member);
                // The map keeps insertion order and reads do not reorder it, so the first key is
                // the oldest insertion, not the least recently used.
                if (cache.size() > 200) {
                    Iterator<String> iter = cache.keySet().iterator();
                    String key = iter.next();
                    cache.remove(key);
                }
            }
        }
        return member;
    }

    static void evict(String phone) {
        if (cache != null) {
            cache.remove(phone);
        }
    }
}
