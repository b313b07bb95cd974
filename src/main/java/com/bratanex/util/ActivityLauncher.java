/*
 * Starts an activity named by package and class only after the package manager confirms it
 * resolves, returning true on launch and false otherwise.
 */
package com.bratanex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ActivityLauncher
{
    public static boolean launchIfResolvable(Context context, String pkg, String cls)
    {
        boolean bResult = false;

        try {
            Intent i = new Intent();
            i.setClassName(pkg, cls);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> act = pm.queryIntentActivities(i, 0);
            LogUtil.logError("BrataNex.Activity", cls+":"+act.size());
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity; any exception
            // is logged and leaves the result false.
            if (act.size() > 0) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                bResult = true;
            }
        }
        catch (Exception e) {
            LogUtil.logException("BrataNex.Activity", e);
        }

        return bResult;
    }
}
