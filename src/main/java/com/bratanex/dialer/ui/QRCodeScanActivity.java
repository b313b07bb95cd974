/*
 * Scans barcodes with the camera and routes the decoded text by its prefix. The camera opens only
 * once a preview surface exists: onResume opens it directly when hasSurface is already true, and
 * otherwise registers this class as the surface callback so that surfaceCreated does it.
 * initCamera then creates the CaptureActivityHandler that getHandler returns. onPause stops that
 * handler, closes the camera driver and releases the beep player, so the next onResume rebuilds
 * all three. handleDecode takes each decoded Result: it beeps and vibrates, strips certain leading
 * byte marks, stores the text as the activity result, and opens a contact, sync or browser screen
 * before finishing.
 */
package com.bratanex.dialer.ui;

import android.app.AlertDialog.Builder;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactActivity;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.MobileSyncActivity;
import com.bratanex.util.ActivityLauncher;
import com.bratanex.util.LogUtil;
import com.zxing.view.ViewfinderView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * This activity opens the camera and draws a viewfinder to help the user
 * place the barcode correctly, then dispatches the decoded content by its type.
 */
public class QRCodeScanActivity extends android.support.v7.app.AppCompatActivity implements SurfaceHolder.Callback {

	private static final String LOGTAG = "Exampleco.zxingScanner";

	/**
	 * Non-null only between a successful initCamera and the next onPause.
	 */
	private com.zxing.decoding.CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinder;
	/**
	 * Tracks whether the preview surface currently exists, which decides who opens the camera in
	 * onResume.
	 */
	private boolean hasSurface;
	/**
	 * Both are handed to the handler as they are; nothing here assigns them anything but null.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private com.zxing.decoding.InactivityTimer inactivityTimer;
	private MediaPlayer beepPlayer;
	private boolean playBeep;
	private boolean vibrate;

	/**
	 * Masks a signed byte to the range 0 to 255, e.g. (byte) 0xEF, which is -17, becomes 239.
	 */
	private int unsignedByte(byte b) {
		int u = b & 0xFF;
		if (u < 0) {
			u = u + 256;
		}
		return u;
	}

	/**
	 * An IOException or RuntimeException from opening the driver shows the error dialog, whose OK
	 * button closes the activity.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			com.zxing.camera.CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			// Camera errors show a dialog. No captureHandler is created in that case, so nothing
			// is decoded.
			showErrorDialog(getString(R.string.err_open_camera));
			return;
		} catch (RuntimeException e) {
			showErrorDialog(getString(R.string.err_open_camera));
			return;
		}

		// Creates the handler only once per resume cycle, since onPause resets it to null.
		if (captureHandler == null) {
			captureHandler = new com.zxing.decoding.CaptureActivityHandler(QRCodeScanActivity.this, decodeFormats, characterSet);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepCompletionListener = new OnCompletionListener() {

		// Rewinds the player so the next start plays the beep from the beginning.
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}

	};

	private void showErrorDialog(String msg) {
		Builder builder = new Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {
				finish();
			}

		});
		builder.show();
	}

	/**
	 * Passes a fixed package and activity class name to ActivityLauncher; it is reached by tapping
	 * the title when TeleConfig reports telephony unavailable.
	 */
	private void openWeChatScanner() {
		String pckName = "com.tencent.mm";
		String actName = "com.tencent.mm.plugin.scanner.ui.BaseScanUI";
		ActivityLauncher.launchIfResolvable(this, pckName, actName);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_qrcode_scan);

		Application application = this.getApplication();
		// CameraManager must be initialised here before onResume and onPause call
		// CameraManager.get().
		com.zxing.camera.CameraManager.init(application);
		viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);

		findViewById(R.id.ivBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		hasSurface = false;
		inactivityTimer = new com.zxing.decoding.InactivityTimer(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// With telephony available, the title shows the scan text; otherwise the title is tappable
		// and opens the other scanner.
		if (TeleConfig.isTeleAvailable()) {
			tvTitle.setText(R.string.str_scan_qrcode);
		} else {
			tvTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openWeChatScanner();
				}

			});
		}
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped before the driver closes and is nulled so the next initCamera
		// builds a fresh one.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		com.zxing.camera.CameraManager.get().closeDriver();
		if (beepPlayer != null) {
			beepPlayer.release();
			beepPlayer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are required for camera preview on older Android versions.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		playBeep = true;
		// The beep plays only in normal ringer mode; silent and vibrate modes turn it off, while
		// vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public ViewfinderView getViewfinder() {
		return viewfinder;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinder.drawViewfinder();
	}

	private void initBeepSound() {
		// Builds the player once, at a low 0.1 volume; if setting it up fails, the player is
		// released and left null, so playBeepAndVibrate skips the sound.
		if (playBeep && beepPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				beepPlayer.setVolume(0.1f, 0.1f);
				beepPlayer.prepare();
			} catch (IOException e) {
				beepPlayer.release();
				beepPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms on each decode.
			vibrator.vibrate(200L);
		}
	}

	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String scanResult = null;

		// The text is encoded with the platform default charset so its leading bytes can be
		// inspected.
		byte[] bytes = result.getText().getBytes();

		// strip a leading byte order mark and decode with the matching charset
		if (bytes.length > 3) {
			// Needs more than three bytes, so a prefix with nothing after it is left as plain
			// text.
			int byte1 = unsignedByte(bytes[0]);
			int byte2 = unsignedByte(bytes[1]);
			int byte3 = unsignedByte(bytes[2]);
			// A UTF-8 byte order mark is dropped and the rest is decoded as UTF-8.
			if (byte1 == 0xef && byte2 == 0xbb && byte3 == 0xbf) {
				scanResult = new String(bytes, 3, bytes.length - 3, Charset.forName("utf-8"));
			} else if (byte1 == 0xff && byte2 == 0xfe) {
				scanResult = new String(bytes, 2, bytes.length - 2, Charset.forName("utf-16"));
			} else if (byte1 == 0x01 && byte2 == 0x10) {
				scanResult = new String(bytes, 2, bytes.length - 2, Charset.forName("utf-8"));
			}
			if (scanResult != null) {
				LogUtil.logInfo(LOGTAG, "resultString: [" + scanResult + "]");
			}
		}

		// Without a recognised prefix, the decoded text is used as it is.
		if (scanResult == null) {
			scanResult = result.getText();
			LogUtil.logInfo(LOGTAG, "ScanResult: [" + scanResult + "]");
		}

		// Empty text shows a toast and closes without setting a result.
		if (scanResult.equals("")) {
			Toast.makeText(QRCodeScanActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", scanResult);
			resultIntent.putExtras(bundle);
			// The result is set before routing, so the caller receives the text under "result"
			// whichever branch runs.
			this.setResult(RESULT_OK, resultIntent);

			// Card-style prefixes open ContactActivity with action "scanvcard" and the full text;
			// the activity still finishes below.
			if (scanResult.startsWith("BEGIN:VCARD") || scanResult.startsWith("MECARD:") || scanResult.startsWith("CARD") || scanResult.startsWith("MAXCARD:")) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("action", "scanvcard");
				extras.putString("vcard", scanResult);
				intent.setClass(QRCodeScanActivity.this, ContactActivity.class);
				intent.putExtras(extras);
				startActivityForResult(intent, 15);
			} else if (scanResult.startsWith("device://")) {
				int aloc = scanResult.indexOf("=@@");
				if (aloc > 0) {
					final int sync_addr_start = aloc + 3;
					String host = scanResult.substring(sync_addr_start);

					WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
					DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
					// Wi-Fi counts as connected only when it is enabled and DHCP reports a
					// non-zero address; if not, or if the host is loopback, the error dialog is
					// shown and the early return leaves closing to its OK button.
					boolean wifiConnected = wifiManager.isWifiEnabled() && dhcpInfo.ipAddress != 0;
					if (!wifiConnected || "127.0.0.1".equals(host)) {
						String sMsg = getResources().getString(R.string.str_error_wifi_off);
						showErrorDialog(sMsg);
						return;
					} else {
						Intent intent = new Intent();
						intent.setClass(QRCodeScanActivity.this, MobileSyncActivity.class);
						intent.putExtra("act", "send");
						intent.putExtra("svr", host);
						startActivity(intent);
					}
				}
			} else if (scanResult.startsWith("http://weixin.qq.com/") || scanResult.startsWith("https://mp.weixin.qq.com/")) {
				// QRCode from WeChat
			} else if (scanResult.startsWith("http")) {
				// Any other http or https text is opened with a VIEW intent.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(scanResult);
				intent.setData(content_url);
				startActivity(intent);
			} else if (scanResult.startsWith("market://details?")) {
			}

			// Every non-empty result ends here except the Wi-Fi error path, which returned
			// earlier.
			finish();
		}
	}
}
