/*
 * Stores meeting groups as cache rows of type 8, whose column 4 holds "name//member;member;...",
 * with ids from nextMgId. saveGroup writes such a row and parseMembers reads one back with the
 * name first. findGroupByMembers and hasGroupWithMembers scan every type-8 row and compare
 * membership regardless of order, and updateGroupName rewrites only the name part. Each method
 * opens and closes its own DialerDatabase.
 */
package com.bratanex.dialer.ent;

import android.content.Context;
import android.database.Cursor;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;

import java.util.ArrayList;

public class GroupHelper {

    /**
     * Returns the whole stored text, name and members alike, minus one trailing ";"; null when no
     * row is found.
     */
    static String loadGroupName(Context context, String meetingId) { // 获取会议组名称
        String data = null;
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        Cursor cursor = database.queryCacheById(8, meetingId);
        if (cursor != null) {
            data = cursor.getString(4);
            if (data != null && data.endsWith(";")) { // 将最后一个";"删除
                data = data.substring(0, data.length() - 1);
            }
            cursor.close();
        }
        database.close();
        return data;
    }

    // group/meeting name = meetingName//P1;P2;P3; ...;PN
    public static String saveGroup(Context context, String name, ArrayList<String> members) {
        if (members != null) {
            String names = "";
            for (String n : members) {
                names = names + (names.length() > 0 ? "," + n : n);
            }
        }
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        String id = database.nextMgId();
        String data = members != null ? joinNames(members) : "";
        name = name != null ? name : makeMeetingName(context, id);
        name += "//" + data;
        database.addCache(8, id, name, null);
        database.close();
        return id;
    }

    // group/meeting name = meetingName//P1;P2;P3; ...;PN
    public static String findGroupByMembers(Context context, String[] phones, boolean create) {
        String id = null;
        String mgName = null;
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        Cursor cursor = database.queryCache(8);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(4);
                if (data == null || data.length() < 1) continue;
                if (data.endsWith(";")) data = data.substring(0, data.length() - 1);

                int apos = data.indexOf("//");
                String name;
                if (apos >= 0) {
                    name = data.substring(0, apos);
                    data = data.substring(apos + 2);
                } else {
                    name = null;
                }
                String[] members = data.split(";");
                // Rejects rows of a different size before comparing entries.
                if (phones.length != members.length) continue;
                boolean found = true;
                for (int i = 0; i < members.length && found; i++) { // the name is already cut off
                    apos = members[i].indexOf(',');
                    if (apos > 0) {
                        members[i] = members[i].substring(apos + 1); // remove id `123,`
                    }
                    int j = 0;
                    for (; j < phones.length; j++) {
                        if (members[i].equals(phones[j])) break;
                    }
                    found = (j < phones.length);
                }
                if (found) {
                    id = cursor.getString(1);
                    mgName = name;
                    break;
                }
            }
            cursor.close();
        }
        // With create, a matched row that has no name keeps its id and gets a generated name; with
        // no match a fresh id is drawn.
        if (mgName == null && create) {
            if (id == null)
                id = database.nextMgId();
            mgName = makeMeetingName(context, id);
        }
        database.close();
        return id != null && id.length() > 0 ? mgName + "//" + id : mgName;
    }

    /**
     * Puts ";" between entries with none at the end; null or empty input gives "".
     */
    static String joinNames(ArrayList<String> names) { // 将联系人名称加入
        StringBuilder sb = new StringBuilder();
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                if (sb.length() > 0) sb.append(';');
                sb.append(names.get(i));
            }
        }
        return sb.toString();
    }

    // group/meeting name = meetingName//N1,P1;N2,P2; ...;NN,PN (or plain numbers)
    static ArrayList<String> parseMembers(String data) { // 获取联系人名称
        ArrayList<String> members = null;
        if (data != null) {
            int apos = data.indexOf("//");
            if (apos >= 0) {
                String name = data.substring(0, apos);
                String phones = data.substring(apos + 2);
                members = new ArrayList<String>();
                members.add(name); // the first name is 'group name' as "P1"
                String[] phoneList = phones.split(";");
                for (String s : phoneList) {
                    if (s.length() > 0) {
                        members.add(s); // "name,number" as stored; ContactListAdapter splits it
                    }
                }
            }
        }
        return members;
    }

    /**
     * Keeps the members and replaces only the name: "Old//A,1" with "New" becomes "New//A,1".
     * Stored text without "//" is all kept as members. Returns false when no row has the id.
     */
    static boolean updateGroupName(Context context, String meetingId, String newName) {
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        boolean ok;
        Cursor cursor = database.queryCacheById(8, meetingId);
        if (cursor != null) {
            String data = cursor.getString(4);
            cursor.close();
            int apos = data.indexOf("//");
            if (apos < 0) {
                data = newName + "//" + data;
            } else {
                data = newName + "//" + data.substring(apos + 2);
            }
            ok = database.updateCache(8, meetingId, data, null);
            database.close();
        } else {
            ok = false;
            database.close();
        }

        return ok;
    }

    /**
     * members holds plain numbers. Each stored entry is reduced to the text after its first comma
     * (the whole entry when there is none) and looked up in the list, and the size test adds one
     * for the name at index 0.
     */
    public static boolean hasGroupWithMembers(Context context, ArrayList<String> members) {
        if (members == null) return false;
        DialerDatabase database = new DialerDatabase(context);
        database.open();
        boolean ret = false;
        Cursor cursor = database.queryCache(8);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(4); // name//nam1;nam2; ...
                ArrayList<String> names = parseMembers(data);
                if (names == null || names.size() != (members.size() + 1)) continue;
                boolean found = true;
                for (int i = 1; i < names.size() && found; i++) { // skip first "P1"
                    found = members.contains(names.get(i).substring(names.get(i).indexOf(',') + 1)); // the number
                }
                if (found) {
                    ret = true;
                    break;
                }
            }
            cursor.close();
        }
        database.close();
        return ret;
    }

    /**
     * Saves an empty group named s, or a generated name when s is null, and returns the new id
     * rather than a name.
     */
    static String buildGroupName(Context context, String s) {
        return saveGroup(context, s, null);
    }

    /**
     * Names a group by its id's number without the "MG" prefix and the zero padding, so
     * "MG00000010" gives the suffix "_10".
     */
    static String makeMeetingName(Context context, String id) {
        return context.getResources().getString(R.string.str_meeting) + "_" + id.replaceFirst("^MG0*", "");
    }
}
