/*
 * Collects a bug report and uploads it. Tapping Post writes the typed description plus device
 * details to a text file and starts logcat dumping to another file. A second later, the handler
 * zips those two files and the teld path under external storage into a timestamped archive. A
 * background thread uploads the archive, deletes it and reports back through the same handler. The
 * handler then shows a done or failed dialog whose OK button closes the screen, and shows nothing
 * if zipping fails.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bratanex.dialer.DialerApplication;
import com.bratanex.dialer.R;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.FileUtils;
import com.bratanex.util.HttpClient;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.ZipHelper;

import java.io.File;
import java.io.IOException;

public class PostLogsActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Zip inputs: the logcat dump, the teld path and the description, recomputed on each post.
	 */
	private String[] logFilePaths = new String[3];
	private String logFilePath;

	/**
	 * Skipped once the activity is finishing; the dialog's OK button closes the activity.
	 */
	private void showMessageDialog(int messageId) {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PostLogsActivity.this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage(messageId);
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard from whichever view has focus; does nothing when no view is
		// focused.
		if (manager.isActive()) {
			View view = getCurrentFocus();
			if (view != null) {
				manager.hideSoftInputFromWindow
					(view.getWindowToken(), 0);
			}
		}
	}
	
	@Override
	public void onPause() {
		// Runs on pause too, so leaving the screen by any route hides the keyboard.
		hideKeyboard();
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_logs);
		
		Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        
		View ivBack = findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		View tvPost = findViewById(R.id.tvPostLog);
		tvPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				postLogs();
			}
		});
	}

	private int postLogs() {
		// The archive name carries the area code and the current time in milliseconds, so
		// successive posts get distinct files.
		logFilePath = SetupOptions.getDirectory(1) + "/temp" + "/logs_" + PstnConfig.getAreaCode() + "_"
				+ System.currentTimeMillis() + ".zip";
		logFilePaths[0] = SetupOptions.getDirectory(1) + "/temp" + "/logcat.txt";
		logFilePaths[1] = Environment.getExternalStorageDirectory().getPath() + "/teld";
		logFilePaths[2] = SetupOptions.getDirectory(1) + "/temp" + "/description.txt";
		
		EditText etDesc = (EditText)findViewById(R.id.etBugDesc);
		try {
			// The device details begin with a newline, so they start on a line after the typed
			// text.
			FileUtils.writeFile(logFilePaths[2], etDesc.getText()
					.toString() + buildDeviceInfo());
			// exec starts logcat -d, which dumps the current log and exits, without waiting for
			// it; the delayed message below is the only gap before its file is zipped. If writing
			// the description throws, logcat is not started, but the zip step is still scheduled.
			Runtime.getRuntime().exec("logcat -d -f " + logFilePaths[0]);
		} catch (IOException e) {
			LogUtil.logErrorThrowable("Acme.PostLogs", "postLogFiles", e);
		}
		// the path goes with the message, so a second post does not take over the first one's file
		resultHandler.sendMessageDelayed(resultHandler.obtainMessage(1, logFilePath), 1000);
		return 0;
	}

	private String buildDeviceInfo() {
		PackageManager pm;
		PackageInfo pi;
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		try {
			// If the package lookup throws, the result is just the leading newline, since the
			// lookup comes before any other append.
			pm = DialerApplication.appContext.getPackageManager();
			pi = pm.getPackageInfo(DialerApplication.appContext.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			sb.append("AppVer: ").append(pi.versionName)
			.append('_').append(pi.versionCode).append("\n");
			sb.append("OS Ver: ").append(Build.VERSION.RELEASE)
			.append("_").append(Build.VERSION.SDK_INT).append("\n");
			sb.append("Vendor: ").append(Build.MANUFACTURER).append("\n");
			sb.append("Model : ").append(Build.MODEL).append("\n");
			sb.append("CpuABI: ").append(Build.CPU_ABI).append("\n");
			sb.append("WlanMAC " + NetUtil.getWifiMacAddress()).append("\n");
			sb.append("Local : " + PstnConfig.getAreaCode()).append("\n");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logException("Acme.PostLogs", e);
		}
		return sb.toString();
	}
	
	private Handler resultHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// -5 and -4 come from the upload thread; 1 comes from postLogs with the archive path
			// as its object.
			switch (msg.what) {
			case -5:
				showMessageDialog(R.string.err_send_failed);
				break;
			case -4:
				showMessageDialog(R.string.str_post_done);
				break;
			case 1:
				final String zipPath = (String) msg.obj;
				// The upload runs only if zipping succeeds; otherwise this message ends with no
				// dialog.
				if (ZipHelper.zipFiles(logFilePaths, zipPath)) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The size is taken before uploading; a missing archive reads as 0.
							long dwSize = 0;
							boolean upok = false;
							
							dwSize = new File(zipPath).length();
							File file;
							String response = null;
							try {
								String versionName = "3.3.9 (20181119)";
								// The version text becomes part of the upload name: spaces turn
								// into hyphens and parentheses are dropped, so "2.0 (15)" becomes
								// "2.0-15".
								versionName = versionName.replace(' ', '-');
								versionName = versionName.replace("(", "");
								versionName = versionName.replace(")", "");
								
								response = HttpClient.uploadFile("http://logs.example/rcvteld.php",
										zipPath, "Dialer_" + versionName);
							} catch (Exception e) {
								// a failed upload leaves response null and is reported as failure below
							} finally {
								file = new File(zipPath);
								// The archive is deleted whether or not the upload worked; a
								// failed delete is only logged.
								boolean success = file.delete();
								if (!success) {
									LogUtil.logError("Acme.PostLogs", "Delete failed! " + zipPath);
								}
								// the server answers with the number of bytes it received
								if (response != null) {
									response = response.trim();
									// Success needs a purely numeric reply equal to the archive
									// size, e.g. "20480" for a 20480-byte file; any other reply,
									// or none, counts as failure.
									if (StringUtil.isNumeric(response) && Long.parseLong(response) == dwSize) {
										upok = true;
									}
								}
								LogUtil.logDebug("Acme.PostLogs", response + ", length=" + dwSize + ", upok=" + upok);
								// Posting back to the handler moves the dialog onto the main
								// thread.
								resultHandler.sendEmptyMessage(upok ? -4 : -5);
							}
						}
					});
					thread.start();
				}
				break;
			default:
				break;
			}
		}
	};
}
