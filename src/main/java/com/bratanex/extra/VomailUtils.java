/*
 * Locates, counts and archives voicemail recordings kept in the directories that SetupOptions
 * returns for keys 3 and 5. The second serves as an archive unless it is the same as the first.
 * New recordings are named "vo_" plus a 13-character timestamp plus ".amr". Archiving moves a
 * recording into a subfolder named by the first six characters of its formatted date and drops the
 * "vo_" prefix. countVomails lists only the top level of each directory and requires the prefix,
 * so it counts only files not yet archived. resolvePath searches both layouts in both directories.
 */
package com.bratanex.extra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bratanex.util.SysUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.util.TimeUtils;
import com.bratanex.dialer.ui.setup.SetupOptions;

import java.io.File;
import java.io.FilenameFilter;

public class VomailUtils {
    public static int countVomails() {
        int count = 0;
        String dir = SetupOptions.getDirectory(3);
        String archiveDir = SetupOptions.getDirectory(5);

        File vomaildir = (dir == null) ? null : new File(dir);
        String[] files = null;
        if (vomaildir != null) {
            files = vomaildir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Length 20 is 3 for "vo_", 13 for the timestamp that isTimestamp checks
                    // (characters 3 to 15) and 4 for ".amr".
                    if (name.length() != (14 + 3 + 3) || !name.startsWith("vo_") || !name.endsWith(".amr")
                        || !StringUtil.isTimestamp(name.substring(3, 16))) {
                        return false;
                    }
                    return true;
                }
            });
        }
        count = (files == null) ? 0 : files.length;
        LogUtil.logDebug("BrataNex.Vomail", count + ": " + dir);

        // The archive directory is counted only when set and different from the main one, so the
        // same files are not counted twice.
        if (archiveDir != null && !archiveDir.equals(dir)) {
            vomaildir = new File(archiveDir);

            String[] files2 = vomaildir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.length() != (14 + 3 + 3) || !name.startsWith("vo_") || !name.endsWith(".amr")
                        || !StringUtil.isTimestamp(name.substring(3, 16))) {
                        return false;
                    }
                    return true;
                }
            });
            int count2 = (files2 == null) ? 0 : files2.length;
            count += count2;
            LogUtil.logDebug("BrataNex.Vomail", count + ": " + dir);
        }

        return count;
    }

    public static String resolvePath(long timestamp, String file) {
        // The subfolder is named by the first six characters of the formatted date, the same
        // naming archiveVomail uses.
        String date = TimeUtils.formatDate(timestamp, false).substring(0, 6) + "/";

        String dir = SetupOptions.getDirectory(3);
        // Paths are joined by plain concatenation, so the directory strings need a trailing
        // separator. Lookup order is main-dir date subfolder, main dir, main dir with "vo_"
        // prefix, then the same three in the archive dir. The first existing path wins, and the
        // bare file name is returned when none exists.
        String path = dir + date + file;
        File logdir = new File(path);
        if (logdir.exists()) {
            return path;
        }
        path = dir + file;
        logdir = new File(path);
        if (logdir.exists()) {
            return path;
        }

        path = dir + "vo_" + file;
        logdir = new File(path);
        if (!logdir.exists()) {
            String archiveDir = SetupOptions.getDirectory(5);
            if (archiveDir == null || archiveDir.equals(dir)) {
                return file;
            }
            path = archiveDir + date + file;
            logdir = new File(path);
            if (logdir.exists()) {
                return path;
            }
            path = archiveDir + file;
            logdir = new File(path);
            if (logdir.exists()) {
                return path;
            }
            path = archiveDir + "vo_" + file;
            logdir = new File(path);
            if (logdir.exists()) {
                return path;
            }
            return file;
        }
        return path;
    }

    // Moves a played "vo_<timestamp>.amr" file into a per-month subfolder
    static void archiveVomail(Context context, String vopath) {
        // Ignores null and any path whose last segment does not start with "vo_", including names
        // with no slash such as the tone names.
        if (vopath == null) { return; }
        int index = vopath.lastIndexOf('/');
        if (index > 0) {
            if (!vopath.startsWith("/vo_", index)) {
                return;
            }

            String path = vopath.substring(0, index + 1);
            // The characters between "vo_" and the four-character extension form the timestamp:
            // for /d/vo_1234567890123.amr this is 1234567890123. A non-numeric part makes
            // parseLong throw.
            String timestamp = vopath.substring(index + 4, vopath.length() - 4);
            String date = TimeUtils.formatDate(Long.parseLong(timestamp), false).substring(0, 6) + "/";
            String dir = path + date;
            File logdir = new File(dir);
            if (!logdir.exists()) {
                LogUtil.logError("BrataNex.Vomail", "resetVomailAmr: mkdir " + dir);
                // mkdir creates only the last level, which suffices because its parent is the
                // file's own directory.
                logdir.mkdir();
            }
            String target = dir + vopath.substring(index + 4);
            LogUtil.logDebug("BrataNex.Vomail", vopath + " >> " + target);
            File file = new File(vopath);
            // The broadcast below goes out whatever renameTo returns.
            file.renameTo(new File(target));

            Bundle bundle = new Bundle();
            Intent intent = new Intent("bratanex.dialer.ACTION");
            bundle.putString("act", "new");
            bundle.putString("msg", "CLEARNEW");
            intent.putExtras(bundle);
            SysUtil.sendDialerBroadcast(context, intent);
        }
    }
}
