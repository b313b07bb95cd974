/*
 * Records, imports and plays back a spoken reply clip stored as raw 8 kHz 16-bit mono PCM, then
 * saves it as the voice mail file. Recording and playback each run on a worker thread that posts
 * level and time updates to the UI handler. Each thread posts a stop message when it ends. The
 * recording and playing flags are shared with those threads, and clearing a flag is what ends the
 * thread's loop. Work happens in a temporary file, which is copied over the voice mail file only
 * when Done is pressed and the clip lasts at least three seconds.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanex.util.AudioHelper;
import com.bratanex.util.FileUtils;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;
import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.FileDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 自动接听应答录音界面
 */
public class VoiceRecorderActivity extends Activity {

	/**
	 * Listens for telephony status broadcasts so that an incoming or outgoing call closes the
	 * screen. It is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver teleReceiver = null;

	/**
	 * Track used by the current playback thread. The stop handling compares against it so that a
	 * finished older track cannot stop a newer one.
	 */
	private AudioTrack player;
	private AudioRecord recorder;
	private boolean recording = false;
	private boolean playing = false;
	private String recordPath;
	private String voicemailPath;

	private TextView doneButton;
	private View stopLayout;
	private View bottomLayout;
	private ImageView micImage;
	private TextView secondsText;
	private TextView recordButton;
	private TextView importButton;
	private TextView playButton;
	private TextView stopButton;
	private int iconSize;

	/**
	 * Runs on the UI thread. Message -2 carries a level percentage in arg1 and milliseconds in
	 * arg2. Message -4 ends whichever activity is still running.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == -2) { // 更新录音状态
				// Maps the level into the drawable's 0 to 10000 range, starting at 3000. For
				// example, arg1 = 64 gives 3000 + 3840 = 6840.
				micImage.getDrawable().setLevel(3000 + (6000 * msg.arg1 / 100));
				secondsText.setText(TimeUtils.formatElapsed(msg.arg2));

			} else if (msg.what == -4) { // 停止录音或播放
				if (recording) {
					stopRecording();
				} else if (playing && (msg.obj == null || msg.obj == player)) {
					stopPlayback();
				}
			}
		}
	};

	/**
	 * On entry, copies any previously saved voice mail into the temporary file, so the old clip
	 * can be played and re-saved.
	 */
	private void saveRecording() {
		if (isRecordingValid(voicemailPath)) {
			FileUtils.copyFile(voicemailPath, recordPath);
		}
	}

	private void setButtonIcon(TextView button, int resId) {
		Drawable icon = getResources().getDrawable(resId);
		icon.setBounds(0, 0, iconSize, iconSize);
		button.setCompoundDrawables(icon, null, null, null);
	}

	/**
	 * Also shows the clip length in the seconds text as a side effect. It only accepts files
	 * ending in .pcm.
	 */
	private boolean isRecordingValid(String filePath) {
		boolean retval = false;

		if (filePath != null && filePath.endsWith(".pcm")) {
			File recFile = new File(filePath);
			// Despite the name, this is milliseconds: bytes / 2 gives 16-bit samples, and samples
			// / 8 at 8000 Hz gives ms. For example, 48000 bytes gives 24000 samples, which is 3000
			// ms.
			int seconds = (int) recFile.length() / 2 / 8;
			secondsText.setText(TimeUtils.formatElapsed(seconds));
			if (seconds >= 3000) { // 语音留言要求时长至少3秒以上
				retval = true;
			}
		}
		return retval;
	}

	private void startRecording() {
		final int bufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recording = true;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);

		// The worker thread owns the recorder until its finally block releases it and clears the
		// field.
		new Thread(new Runnable() {

			@Override
			public void run() {
				short[] buffer = new short[bufferSize];
				long startTime = System.currentTimeMillis();
				DataOutputStream writer = null;

				try {
					double signalPwr;
					int bufferReadResult;
					int outResult;
					Message message;

					writer = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(recordPath)));

					recorder.startRecording();
					while (recording) {
						bufferReadResult = recorder.read(buffer, 0,
								buffer.length);
						signalPwr = 0;
						for (int i = 0; i < bufferReadResult; i++) {
							// Swaps the two bytes before writeShort. DataOutputStream writes
							// big-endian, so the file ends up holding little-endian samples.
							outResult = ((buffer[i] & 0xFF) << 8)
									| ((buffer[i] & 0xFF00) >> 8); // 反序输出
							writer.writeShort((short) outResult);
							signalPwr += buffer[i] * buffer[i];
						}
						// Mean sample power in decibels. This value is scaled below into a rough 0
						// to 100 level for the mic image.
						signalPwr = Math.log10(signalPwr / bufferReadResult)
								* 10.0;
						message = new Message();
						message.what = -2;
						message.arg1 = (int) ((signalPwr - 10) * 1.28f);
						message.arg2 = (int) (System.currentTimeMillis() - startTime);
						handler.sendMessage(message);
						// Stops automatically after 60 seconds of elapsed wall time. The finally
						// block then posts -4, which clears the flag and refreshes the controls.
						if (message.arg2 >= 60000) // 不超过60秒
							break;
					}
				} catch (Exception ex) {
					LogUtil.logException("BrataNex.VoRecorder", ex);
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception ex) {
							// ignore!
						}
					}
					// Posts -4 so the UI leaves recording mode even when the loop exits on its own
					// or through an exception.
					handler.sendEmptyMessage(-4);
					recorder.stop();
					recorder.release();
					recorder = null;
					handler.sendEmptyMessage(-4);
				}
			}
		}).start();
	}

	/**
	 * Only clears the flag. The worker thread notices it on its next loop pass, closes the file
	 * and releases the recorder.
	 */
	private void stopRecording() {
		recording = false;
		refreshControls();
	}

	private void startPlayback() {
		playing = true;

		int bufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code when the format is unsupported, so a
		// fixed size is used instead.
		if (bufferSize <= 0)
			bufferSize = 756 * 2;

		final int bufferSize2 = bufferSize;
		final File recFile = new File(recordPath);
		// Total length in milliseconds, using the same bytes / 16 rule as isRecordingValid. arg2
		// below counts down from this value.
		final int secondsTotal = (int) recFile.length() / 2 / 8;
		secondsText.setText(TimeUtils.formatElapsed(secondsTotal));
		player = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
		// Copied to a local so the thread keeps working on its own track even if the field is
		// replaced.
		final AudioTrack track = player;

		new Thread(new Runnable() {

			@Override
			public void run() {
				DataInputStream reader = null;

				try {
					short[] buffer = new short[bufferSize2];
					double signalPwr;
					int bufferReadResult;
					int inputResult;
					long seconds;
					Message message;

					reader = new DataInputStream(new BufferedInputStream(
							new FileInputStream(recordPath)));

					track.play();
					seconds = System.currentTimeMillis();
					while (playing) {
						bufferReadResult = 0;
						signalPwr = 0;
						// Fills up to one buffer, stopping early when the stream reports no more
						// bytes. A count of zero then ends the loop below.
						for (int i = 0; i < buffer.length && reader.available() >= 1; i++) {
							inputResult = reader.readShort();
							// Swaps back the little-endian bytes that the recording thread wrote,
							// which readShort read as big-endian.
							buffer[i] = (short) (((inputResult & 0xFF00) >> 8) | ((inputResult & 0xFF) << 8)); // 反序读入
							bufferReadResult++;
							signalPwr += buffer[i] * buffer[i];
						}

						signalPwr = Math.log10(signalPwr / bufferReadResult)
								* 10.0;
						message = new Message();
						message.what = -2;
						message.arg1 = (int) ((signalPwr - 10) * 1.28f);
						message.arg2 = (int) (secondsTotal - (System
								.currentTimeMillis() - seconds));
						handler.sendMessage(message);

						if (bufferReadResult < 1)
							break;

						track.write(buffer, 0, bufferReadResult);
					}
				} catch (Exception ex) {
					LogUtil.logException("BrataNex.VoRecorder", ex);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception ex) {
							// ignore!
						}
					}
					// Passes the track as obj so the handler only stops playback if this track is
					// still current.
					handler.sendMessage(handler.obtainMessage(-4, track));
					track.flush();
					track.stop();
					track.release();
					// Clears the field on the UI thread, and only if no newer playback has
					// replaced it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (player == track)
								player = null;
						}
					});
				}
			}
		}).start();
	}

	private void stopPlayback() {
		playing = false;
		refreshControls();
	}

	/**
	 * 根据录音文件是否有效刷新界面控件
	 */
	private void refreshControls() {

		// Shows Done only for a clip of at least three seconds. It always returns the UI to the
		// main button row.
		boolean isValid = isRecordingValid(recordPath);
		doneButton.setVisibility(isValid ? View.VISIBLE : View.GONE);
		stopLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			String wavPath = data.getStringExtra("RESULT_PATH");
			// Request 101 comes from the import button's file dialog. The chosen WAV file is
			// converted into the temporary PCM file.
			if (requestCode == 101) {
				int ret = AudioHelper.convertWav(wavPath, recordPath);

				LogUtil.logError("BrataNex.VoRecorder",
						"onActivityResult：" + wavPath + " >> " + recordPath
								+ ", " + ret);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_voice_recorder);
		setFinishOnTouchOutside(false);

		findViewById(R.id.ivBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Clearing both flags lets any running worker thread end its loop after
						// the screen closes.
						recording = playing = false;
						finish();
					}
				});

		if (TeleConfig.isTeleAvailable()) {
			((TextView) findViewById(R.id.tvTitle))
					.setText(R.string.str_auto_voice_record);
		}
		teleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if ("bratanex.tele.TELE_NOTIFY".equals(intent.getAction())) { // AT状态上报
					Bundle bundle = intent.getExtras();
					if (bundle == null) {
						LogUtil.logWarn("BrataNex.VoRecorder",
								"TELE_MSG: bundle is null!");
					} else {
						String act = bundle.getString("act");
						String msg = bundle.getString("msg");
						LogUtil.logInfo("BrataNex.VoRecorder", "TELE_MSG: act="
								+ act + ", msg=" + msg);
						if ("RING".equals(act) || "ATD".equals(act)) {
							recording = playing = false;
							finish(); // 有电话拨入或拨出立即结束录音
						}
					}
				}
			}
		};
		IntentFilter teleFilter = new IntentFilter();
		teleFilter.addAction("bratanex.tele.TELE_NOTIFY");
		registerReceiver(teleReceiver, teleFilter);

		doneButton = (TextView) findViewById(R.id.tvDone);
		stopLayout = findViewById(R.id.llStop);
		bottomLayout = findViewById(R.id.llBotm);
		micImage = (ImageView) findViewById(R.id.ivMic);
		secondsText = (TextView) findViewById(R.id.tvSeconds);
		recordButton = (TextView) findViewById(R.id.tvRecord);
		importButton = (TextView) findViewById(R.id.tvImport);
		playButton = (TextView) findViewById(R.id.tvPlay);
		stopButton = (TextView) findViewById(R.id.tvStop);

		iconSize = getResources()
				.getDimensionPixelSize(R.dimen.text_size_number);
		setButtonIcon(recordButton, R.drawable.ic_rec);
		setButtonIcon(importButton, R.drawable.ic_open);
		setButtonIcon(playButton, R.drawable.ic_play);
		setButtonIcon(stopButton, R.drawable.ic_stop);

		voicemailPath = SetupOptions.getDirectory(1)
				+ "/voicemail.pcm";
		recordPath = SetupOptions.getDirectory(1)
				+ "/tmprec01.pcm";

		// Starts each visit from an empty temporary file. saveRecording then refills it from the
		// saved voice mail, if that file is valid.
		new File(recordPath).delete();

		saveRecording();
		refreshControls();

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				recording = playing = false;
				if (isRecordingValid(recordPath)) {
					// Copies the temporary clip over the voice mail file and registers that path
					// with the telephony configuration. A SETUP broadcast then tells the dialer
					// about the change.
					FileUtils.copyFile(recordPath, voicemailPath);
					TeleConfig.setVoiceMail(getApplicationContext(),
							voicemailPath);

					Bundle bundle = new Bundle();
					Intent i = new Intent("bratanex.dialer.ACTION");
					bundle.putString("act", "SETUP");
					i.putExtras(bundle);
					SysUtil.sendDialerBroadcast(getApplicationContext(), i);

					finish();
				}
			}
		});

		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hides the main buttons and shows the stop row. The -4 message from the thread
				// restores them.
				startRecording();
				bottomLayout.setVisibility(View.GONE);
				stopLayout.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent dialog = new Intent(getBaseContext(), FileDialog.class);

				dialog.putExtra("title", getResources().getString(
						R.string.str_select_file));
				dialog.putExtra("START_PATH",
						SetupOptions.getDirectory(1));
				dialog.putExtra("CAN_SELECT_DIR", false);
				dialog.putExtra("FORMAT_FILTER", new String[] { "wav" });

				startActivityForResult(dialog, 101);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts playback only when neither recording nor playback is active.
				if (!playing & !recording) {
					startPlayback();
					bottomLayout.setVisibility(View.GONE);
					stopLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recording) {
					stopRecording();
				} else if (playing) {
					stopPlayback();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		// Null only if onCreate never reached the point where the receiver is created.
		if (teleReceiver != null)
			unregisterReceiver(teleReceiver);

		super.onDestroy();
	}
}
