/*
 * Keeps the DSS key assignments in one static string of "index:{...};" tokens, persisted in shared
 * preferences under "dssNumbers". load fills it from preferences, converting the older colon
 * format or building default line keys, then sets keyCount from two dimension resources. setKey
 * rebuilds the string in key order and save stores and broadcasts it. The other methods scan the
 * same string.
 */
package com.bratanex.dialer.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bratanex.dialer.DeviceProfile;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

public class DssKeys {
    /**
     * keyCount is columnCount * rowCount after load; before that it stays 12.
     */
    public static int keyCount = 12, rowCount = 1, columnCount;
    public static String keyString;
    public static int defaultKeyCount = 8;

    /**
     * Key 1 is free whenever the string does not begin with it. Otherwise this returns the first
     * index from 2 with no ";k:{" token, for example 2 for "1:{A};3:{B};", and -1 when every key
     * up to keyCount is taken.
     */
    public static int findFreeSlot() {
        int key;

        if (keyString == null || keyString.length() < 1 || !keyString.startsWith("1:{")) return 1;
        for (key = 2; key <= keyCount; key++) {
            if (!keyString.contains(";" + key + ":{")) {
                return key;
            }
        }
        return -1;
    }


    public static String getNumberForSlot(int keyIndex) {
        if (keyString == null) {
            return "";
        } else {
            int pos = keyString.indexOf(keyIndex + ":{");
            while (pos >= 0) {
                // Requires the match to start the string or follow ';', so key 1 does not match
                // inside "11:{". The result runs from '{' up to the next ';', braces included,
                // such as "{LINE>SIM1}".
                if (pos <= 0 || keyString.charAt(pos - 1) == ';') {
                    int p = keyString.indexOf('{', pos);
                    return keyString.substring(p, keyString.indexOf(';', p));
                }
                pos = keyString.indexOf(keyIndex + ":{", pos + 3);
            }
            return "";
        }
    }


    /**
     * Rewrites old "k:[pre/]type>num" tokens. For example, "3:ab/sip>100" becomes
     * "3:{DIAL>ab/100@SIP};". Tokens lacking ':' or '>' are dropped.
     */
    public static String convertDssString(String orgString) {
        StringBuffer sb = new StringBuffer();
        String[] keys = orgString.split(";");
        for (String key : keys) {
            int idx1 = key.indexOf(':'), idx2 = key.indexOf('/'), idx3 = key.indexOf('>');
            if (idx1 >= 0 && idx3 >= 0) {
                sb.append(key.substring(0, idx1 + 1));
                sb.append("{DIAL>");
                if (idx2 > 0) {
                    sb.append(key.substring(idx1 + 1, idx2));
                    sb.append('/');
                }
                sb.append(key.substring(idx3 + 1));
                sb.append('@');
                if (idx2 > 0) {
                    sb.append(key.substring(idx2 + 1, idx3).toUpperCase());
                } else {
                    sb.append(key.substring(idx1 + 1, idx3).toUpperCase());
                }
                sb.append("};");
            }
        }
        return sb.toString();
    }


    public static void load(Context context) {
        readFrom(context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS));
        // Read with getDimensionPixelSize, so the grid counts come from the dimension resources.
        rowCount = context.getResources().getDimensionPixelSize(com.bratanex.dialer.R.dimen.dss_key_num);
        columnCount = context.getResources().getDimensionPixelSize(com.bratanex.dialer.R.dimen.dss_key_col);
        keyCount = columnCount * rowCount;
    }

    /**
     * Ignores indexes below 1 and values shorter than 3 characters. With no string loaded yet it
     * only sets memory and does not save. keyIndex must not exceed keyCount, or the array write
     * throws.
     */
    public static void setKey(Context context, int keyIndex, String numString) {
        if (keyIndex < 1) return;
        if (numString == null || numString.length() < 3) return;
        String keyInfo = keyIndex + ":" + numString;
        if (keyString == null) {
            keyString = keyInfo + ";";
        } else {
            // Tokens are slotted by index, so rewriting them yields ascending key order, and
            // indexes beyond keyCount are dropped.
            String[] keyArray = new String[keyCount];
            for (int i = 0; i < keyArray.length; i++) {
                keyArray[i] = null;
            }
            String[] keyTokens = keyString.split(";");
            for (String keyToken : keyTokens) {
                int pos = keyToken.indexOf(':');
                if (pos > 0) {
                    int k = Integer.parseInt(keyToken.substring(0, pos));
                    if (k > 0 && k <= keyCount) {
                        keyArray[k - 1] = keyToken;
                    }
                }
            }
            keyArray[keyIndex - 1] = keyInfo;
            StringBuffer sb = new StringBuffer();
            for (String ki : keyArray) {
                if (ki != null && ki.length() > 0) {
                    sb.append(ki);
                    sb.append(';');
                }
            }
            save(context, sb.toString());
        }
    }


    public static void save(Context context, String newKeys) {
        keyString = newKeys;
        LogUtil.logWarn("Acme.DSSKeys", "put dssKeys=" + keyString);
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dssNumbers", keyString);
        // commit writes synchronously before the broadcast, so receivers reading preferences see
        // the new value.
        editor.commit();
        Bundle data = new Bundle();
        Intent intent = new Intent("bratanex.dialer.ACTION");
        data.putString("act", "SETUPUI");
        data.putString("msg", "DSS");
        intent.putExtras(data);
        SysUtil.sendDialerBroadcast(context, intent);
    }


    /**
     * Adds both values to the caller's editor; the caller applies or commits it.
     */
    public static void writeTo(SharedPreferences.Editor editor) {
        editor.putInt("dssKeys", keyCount);
        editor.putString("dssNumbers", keyString);
    }


    private static void readFrom(SharedPreferences prefs) {
        keyString = prefs.getString("dssNumbers", "");
        // Anything without ":{" is treated as the old format. The converted or default string is
        // kept in memory only until the next save.
        if (!keyString.contains(":{")) {
            keyString = convertDssString(keyString);
            if (keyString.length() < 1) {
                // Keys are numbered consecutively over the lines found. With both SIMs, PSTN off
                // and deviceType 2, the result is
                // "1:{LINE>SIM1};2:{LINE>SIM2};3:{LINE>SIP1};4:{LINE>SIP2};".
                int keyIdx = 1;
                keyString = "";
                if (SimHelper.sim1SerialNumber != null) {
                    keyString += "1:{LINE>SIM1};";
                    keyIdx++;
                }
                if (SimHelper.sim2SerialNumber != null) {
                    keyString += keyIdx + ":" + "{LINE>SIM2};";
                    keyIdx++;
                }
                // 检查 PSTN
                if (!PstnConfig.isNotUsePstn()) {
                    keyString += keyIdx + ":" + "{LINE>PSTN};";
                    keyIdx++;
                }
                // 增加 SIP
                for (int j = 1; j <= DeviceProfile.deviceType; j++) {
                    keyString += keyIdx + ":" + "{LINE>SIP" + j + "};";
                    keyIdx++;
                }
            }
            LogUtil.logDebug("Acme.DSSKeys", "transDSSKeys >> " + keyString);
        }
    }

    /**
     * Compares only the part after '/' plus '@'. A hit counts only when preceded by '>' or '/', so
     * "100@" matches "{DIAL>ab/100@SIP}" but not the tail of "1100@".
     */
    public static boolean isKeyAssigned(String numberString) {
        if (numberString == null || keyString == null) return false;
        String target;
        int idx = numberString.indexOf('/');
        if (idx >= 0) {
            target = numberString.substring(idx + 1) + "@";
        } else {
            target = numberString + "@";
        }
        idx = keyString.indexOf(target);
        while (idx >= 0) {
            if (keyString.charAt(idx - 1) == '>') return true;
            if (keyString.charAt(idx - 1) == '/') return true;
            idx = keyString.indexOf(target, idx + 1);
        }
        return false;
    }


}
