/*
 * Acts as the uncaught-exception handler. It logs the throwable and writes a plain-text report to
 * a timestamped file under the directory from SetupOptions.getDirectory(1): app and OS version,
 * device fields, the Wi-Fi MAC lookup, the area code and the stack trace. A background thread then
 * uploads and deletes that file. The crashing thread and the upload thread share the volatile
 * uploadDone flag. In the main process the crashing thread polls that flag before calling
 * System.exit, while any other process is killed at once without waiting.
 */
package com.bratanex.dialer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.HttpClient;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * False only between starting the upload thread and that thread's finally block; volatile so
     * the polling loop in uncaughtException sees the write made by the other thread.
     */
    private volatile boolean uploadDone;

    /**
     * Everything sits in one try, so if the package lookup throws, nothing is printed and the
     * report holds only the stack trace the caller appends; the caller owns and closes the writer.
     */
    private void writeReport(PrintWriter pw) {
        try {
            PackageInfo pkgInfo = DialerApplication.appContext.getPackageManager()
                    .getPackageInfo(DialerApplication.appContext.getPackageName(),
                            PackageManager.GET_ACTIVITIES);

            pw.print("AppVer: ");
            pw.print(pkgInfo.versionName);
            pw.print('_');
            pw.println(pkgInfo.versionCode);

            pw.print("OS Ver: ");
            pw.print(Build.VERSION.RELEASE);
            pw.print("_");
            pw.println(Build.VERSION.SDK_INT);

            pw.print("Vendor: ");
            pw.println(Build.MANUFACTURER);

            pw.print("Model : ");
            pw.println(Build.MODEL);

            pw.print("CpuABI: ");
            pw.println(Build.CPU_ABI);

            pw.println();
            pw.println("WlanMAC " + NetUtil.getWifiMacAddress());
            pw.println("Local : " + PstnConfig.getAreaCode());
            pw.println();

        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException("Acme.AppHandler", e);
        }
    }

    private static boolean isMainProcess(Context ctx) {
      return ctx.getPackageName().equals(getProcessName(ctx));
    }

    /**
     * Returns the name of the running process whose pid matches this one, or an empty string when
     * none matches, which makes isMainProcess false and the handler kill the process.
     */
    private static String getProcessName(Context ctx) {
      ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
        if (processInfo.pid == android.os.Process.myPid()) {
          return processInfo.processName;
        }
      }
      return "";
    }

    public void uncaughtException(Thread thread, Throwable e) {

        // nothing to wait for unless the upload thread gets started
        this.uploadDone = true;

        try {
            LogUtil.logException("Acme.AppHandler", e);
            // If getDirectory returns null, string concatenation yields a path starting with
            // null/, which the next check catches so no report is written.
            final String filePath = SetupOptions.getDirectory(1) + "/temp/"
                    + System.currentTimeMillis() + ".txt";

            if (!filePath.startsWith("null/")) {
                FileWriter fw = null;
                try {
                    // FileWriter throws FileNotFoundException when the file cannot be created, for
                    // example if the temp folder does not exist; fw then stays null and neither
                    // report nor upload happens.
                    fw = new FileWriter(new File(filePath));
                } catch (FileNotFoundException ex) {
                    LogUtil.logWarnThrowable("Acme.AppHandler", "", ex);
                }
                if (fw != null) {
                    PrintWriter report = new PrintWriter(new BufferedWriter(fw));
                    writeReport(report);
                    e.printStackTrace(report);
                    // Closing flushes the buffered text to disk, which has to happen before the
                    // upload thread reads the file.
                    report.close();

                    this.uploadDone = false;
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                HttpClient.uploadFile("http://crash-reports.example/rcvteld.php",
                                        filePath, "Dialer_3.3.9 (20181119)");
                            } catch (Exception e) {
                                // Returning from the catch still runs the finally block, so the
                                // file is deleted and the flag released whether or not the upload
                                // succeeded.
                                return;
                            } finally {
                                if (!(new File(filePath)).delete()) {
                                    LogUtil.logError("Acme.AppHandler", "Delete failed! " + filePath);
                                }
                                CrashHandler.this.uploadDone = true;
                            }
                        }
                        }).start();
                }
            }
        } catch (Exception ex) {
            LogUtil.logException("Acme.AppHandler", ex);
        }

        if (isMainProcess(DialerApplication.appContext)) {
          // Sleeps in 50 ms steps until the upload thread sets uploadDone; when no upload was
          // started the flag is already true and the loop exits at once.
          while (true) {
            if (this.uploadDone) {
              break;
            }
            try {
              Thread.sleep(50);
            } catch (Exception ex) {
            }
          }

          System.exit(0);
        } else {
          android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
