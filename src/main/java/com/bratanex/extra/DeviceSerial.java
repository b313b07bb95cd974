/*
 * Derives an identifier string for the device from three sources tried in order: the Serial line
 * of /proc/cpuinfo, then the Wi-Fi MAC address, then Build.SERIAL.
 */
package com.bratanex.extra;

import android.content.Context;
import android.os.Build;

import com.bratanex.util.FileUtils;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;

public class DeviceSerial {
    // 返回设备唯一序列号
    public static String getSerial(Context ctx) {
        String path = "/proc/cpuinfo";
        String serialText = FileUtils.readFile(path);
        if(serialText != null && serialText.length() > 10) {
            int len = serialText.length();
            // This is the index just past the word Serial. A miss gives -1 + 6 = 5, so the idx > 6
            // test rejects it.
            int idx = serialText.indexOf("Serial") + 6;
            if(idx > 6) {
                while (idx < len && (serialText.charAt(idx) == ' ' || serialText.charAt(idx) == '\t' || serialText.charAt(idx) == ':'))
                    idx++;
                int eidx = idx + 1;
                // The scan stops at the first character that StringUtil.isSerialChar rejects, or
                // at the end of the text.
                while (eidx < len && StringUtil.isSerialChar(serialText.charAt(eidx)))
                    eidx++;
                if(eidx >= len)
                    return serialText.substring(idx);
                return serialText.substring(idx, eidx);
            }
        }
        String mac = NetUtil.getWifiMacAddress();
        if(mac.length() > 8 && !"02:00:00:00:00:00".equals(mac)) {
            // Colons become '0', so aa:bb:cc turns into aa0bb0cc.
            mac = mac.replace(':', '0');
            return mac;
        }
        return Build.SERIAL;
    }
}
