/*
 * Lists call records and voicemail records in two tabs, filters them by date and number, plays one
 * record at a time, and in select mode deletes or exports the checked ones. onCreate wires the
 * views and asks a RecordAdapter to load table 10 or 11. The adapter is handed uiHandler, and the
 * handler's message codes drive list reattachment, count refreshes, long-press select mode,
 * playback and export progress. setSelectMode, setPlayerVisible and updateCounts share the
 * selectMode flag to decide which bottom bar shows. Export launches a folder picker with request
 * code 101; onActivityResult checks the folder, copies on a worker thread and posts progress back
 * to uiHandler.
 */
package com.bratanex.dialer.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.CallRecord;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.AlertDialogBuilder;
import com.bratanex.extra.DividerDecoration;
import com.bratanex.extra.FileDialog;
import com.bratanex.extra.VomailUtils;
import com.bratanex.extra.VoicePlayer;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;
import com.bratanex.util.LogUtil;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class RecordManagerActivity extends android.support.v7.app.AppCompatActivity{
	/**
	 * Both permissions are requested together, but only the write permission is checked before
	 * asking and before exporting.
	 */
	private final static String[] storagePermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Fixed at false in this class, so onCreate takes the two-tab branch and the indicator spans
	 * half the screen.
	 */
	private boolean            threeTabs = false;

	private ImageView           indicator;

	private TextView            callRecTab;
	private TextView            mailRecTab;
	private TextView            loclRecTab;

	private ImageView           locIcon;

	private TextView            dateText;
	private EditText            numberEdit;
	private TextView            titleText;

	private ImageView           searchButton;

	private boolean            searchOpen = false;
	/**
	 * 0 is the call-record tab, 1 the voicemail tab, 2 the local tab; moveIndicator and the load
	 * calls read it.
	 */
	private int                tabIndex = 0;

	private RecyclerView       recordList;
	private RecordAdapter      adapter;
	private VoicePlayer        recordPlayer;

	private View               edtBar;
	private View               playerBar;
	private SeekBar            playerSeekBar;
	private TextView           tipsBar;
	private TextView           tipsPop;
	private boolean            selectMode;
	/**
	 * Format strings whose %1 and %2 placeholders are filled with String.replace, not
	 * String.format.
	 */
	private String             totalFormat;
	private String             selectsFormat;
	private String             copiedFormat;
	private int                textColor;
	private int                accentColor;

	/**
	 * Holds the date last picked; month is kept 1-based, so it is shifted by one when handed to
	 * DatePickerDialog.
	 */
	private int                year;
	private int                month;
	private int                day;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver   teleReceiver;

	/**
	 * Static so other activities can reuse it; asks only when write access is missing, uses
	 * request code 1, and logs rather than throws any failure.
	 */
	public static void requestStoragePermission(Activity activity) {
		try{
			int writePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePermission!= PackageManager.PERMISSION_GRANTED) {
				android.support.v4.app.ActivityCompat.requestPermissions(activity, storagePermissions, 1);
			}
		}catch (Exception ee){
			LogUtil.logException("Acme.RecMgr", ee);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_manager);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
       
		// A "tabpage" string overrides the "page" int: page=1 with tabpage "call_records" gives
		// tab 0, while an unknown tabpage keeps the int.
		String tabPage = getIntent().getStringExtra("tabpage");
		tabIndex = getIntent().getIntExtra("page", 0);
        if ("call_records".equals(tabPage)){
            tabIndex = 0;
        }else if ("voicemail".equals(tabPage)){
            tabIndex = 1;
        }

		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.setKeyboardVisible(RecordManagerActivity.this, numberEdit, false);
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		SetupOptions.init(getApplicationContext());

		Resources resources = getResources();
		accentColor = resources.getColor(R.color.colorAccent);
		textColor = resources.getColor(R.color.colorTextIcons);
		
		callRecTab = (TextView)findViewById(R.id.tvCallRec);
		mailRecTab = (TextView)findViewById(R.id.tvMailRec);
		loclRecTab = (TextView) findViewById(R.id.tvLoclRec);
		locIcon = (ImageView) findViewById(R.id.ivSprLocl);
		indicator = (ImageView)findViewById(R.id.ivIndicator);
		// The indicator width is a fraction of the screen width, e.g. 1080 px / 2 = 540 px per
		// tab; setX(0) puts it under the first tab.
		ViewGroup.LayoutParams params = indicator.getLayoutParams();
		int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		if (threeTabs) {
			params.width = screenWidth / 3;
			locIcon.setVisibility(View.VISIBLE);
			loclRecTab.setVisibility(View.VISIBLE);
		}else{
			params.width = screenWidth / 2;
		}
		indicator.setLayoutParams(params);
		indicator.setX(0);

		totalFormat = resources.getString(R.string.str_total);
		selectsFormat = resources.getString(R.string.str_selects);
		copiedFormat = resources.getString(R.string.str_records_copied);

        recordList = (RecyclerView)findViewById(R.id.recycle_recs);
        recordList.setHasFixedSize(true);
        
        LinearLayoutManager recordsLayoutManager = new LinearLayoutManager(this);
        recordList.setLayoutManager(recordsLayoutManager);
        recordList.setItemAnimator(new DefaultItemAnimator());

        DividerDecoration div = new DividerDecoration();
        div.setSize(1);
        div.setColor(resources.getColor(R.color.colorHintDivider));
        div.setOffsets(LogUtil.dipToPx(this, 14), 0);
        recordList.addItemDecoration(div);

        // The adapter gets uiHandler so its events come back as the messages handled below.
        adapter = new RecordAdapter(getApplicationContext(), uiHandler);
        // 10: call records table, 11: voicemail table
        adapter.loadRecords(getApplicationContext(), tabIndex == 0 ? 10 : 11);
		
		edtBar = findViewById(R.id.llEdtBar);
		playerBar = findViewById(R.id.rlPlayerBar);

		playerSeekBar = (SeekBar)findViewById(R.id.seekBar);
		adapter.setProgressViews(playerSeekBar, (TextView)findViewById(R.id.tvPlayDura));
		playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Only user drags seek, so progress set from playback does not loop back into the
				// player; e.g. progress 50 of max 100 with duration 120 seeks to 60, and
				// multiplying before dividing keeps integer precision.
				if (b) {
					int progress = seekBar.getProgress();
					int durationSeconds = recordPlayer.getDuration();
					int totalProgress = seekBar.getMax();
					if (durationSeconds > 0) {
						int seconds = progress * durationSeconds / totalProgress;
						recordPlayer.seek(seconds);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		tipsBar = (TextView)findViewById(R.id.tvTipsBar);
		tipsPop = (TextView)findViewById(R.id.tvTipsPop);
		btnDone = (TextView)findViewById(R.id.tvEdt0);
		btnExport = (TextView)findViewById(R.id.tvEdt1);
		btnRemove = (TextView)findViewById(R.id.tvEdt2);
		btnCheck = (TextView)findViewById(R.id.tvEdt3);
		// Shared listener giving press feedback; it returns false so the click listeners still
		// fire.
		btnDone.setOnTouchListener(tabTouchListener);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectMode(false, -1);
			}
		});
		btnCheck.setOnTouchListener(tabTouchListener);
		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles select-all: with 3 of 5 checked every item gets checked; with 5 of 5,
				// all are cleared.
				int selCount = adapter.getCheckedCount();
				boolean newSelect = (selCount < adapter.getItemCount());
				adapter.selectAll(newSelect);
				adapter.notifyDataSetChanged();
				updateCounts();
			}
		});
		// Export exists only when TeleConfig reports tele available; otherwise the button stays
		// invisible, and updateCounts respects the same test.
		if (TeleConfig.isTeleAvailable()) {
			btnExport.setOnTouchListener(tabTouchListener);
			btnExport.setText(R.string.str_export);
			btnExport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestStoragePermission(RecordManagerActivity.this);
					// The permission request is asynchronous, so on the first tap this check
					// usually fails and the picker opens on a later tap.
					if (android.support.v4.app.ActivityCompat.checkSelfPermission(RecordManagerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						Intent intent = new Intent(getBaseContext(), FileDialog.class);
						intent.putExtra("title", getResources().getString(R.string.str_backup_dir));
						intent.putExtra("START_PATH", "/storage");
						intent.putExtra("CAN_SELECT_DIR", true);
						intent.putExtra("ONLY_SELECT_DIR", true);
						intent.putExtra("FORMAT_FILTER", new String[]{"amr", "mp3"});
						// Request code 101 equals REQUEST_GET_FOLDER, which onActivityResult
						// matches.
						startActivityForResult(intent, 101);
					}
				}
			});
		}else{
			btnExport.setVisibility(View.INVISIBLE);
		}
		btnRemove.setOnTouchListener(tabTouchListener);
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The warning text gets the checked count in place of %1.
				int selCount = adapter.getCheckedCount();
				String msg = getResources().getString(R.string.str_del_records_warn).replace("%1", Integer.toString(selCount));
				new AlertDialogBuilder(RecordManagerActivity.this)
						.build()
						.setTitle(R.string.str_confirm)
						.setMessage(msg)
						.setPositiveButton(R.string.str_ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								adapter.deleteChecked();
								// -3 makes the handler refresh the counts after the deletion.
								uiHandler.sendEmptyMessage(-3);

								// Tells the dialer through SysUtil to clear its new-voicemail
								// state after records are removed.
								Bundle bun = new Bundle();
								Intent itDialer = new Intent("bratanex.dialer.ACTION");
								bun.putString("act", "VOMAIL");
								bun.putString("msg", "CLEARNEW");
								itDialer.putExtras(bun);
								SysUtil.sendDialerBroadcast(getApplicationContext(), itDialer);
							}
						})
						.setNegativeButton(R.string.str_no, new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						})
						.show();

			}
		});
		callRecTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabIndex != 0) {
					// The list is detached while the other table loads; the -4 handler case
					// reattaches the adapter.
					recordList.setAdapter(null);
					if (recordPlayer != null) {
						recordPlayer.stop(getApplicationContext());
					}
					// Called before tabIndex changes because it needs the old index to restore
					// that tab's color, and moveIndicator reads tabIndex.
					setTabColors(tabIndex, 0);
					tabIndex = 0;
					adapter.loadRecords(getApplicationContext(), 10);
					setSelectMode(false, -1);
				}
			}
		});
		mailRecTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabIndex != 1) {
					recordList.setAdapter(null);
					if (recordPlayer != null) {
						recordPlayer.stop(getApplicationContext());
					}
					setTabColors(tabIndex, 1);
					tabIndex = 1;
					adapter.loadRecords(getApplicationContext(), 11);
					setSelectMode(false, -1);
				}
			}
		});

		titleText = (TextView)findViewById(R.id.tvTitle);	
		dateText = (TextView)findViewById(R.id.tvDate);
		numberEdit = (EditText)findViewById(R.id.etNumber);
		searchButton = (ImageView)findViewById(R.id.ivSearch);
		final View searchBox = findViewById(R.id.llSearchBox);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening hides the title and refilters; closing clears both fields, and each
				// setText also fires the text watcher, so the filter runs with no constraints.
				searchOpen = !searchOpen;
				if (searchOpen) {
					searchBox.setVisibility(View.VISIBLE);
					searchButton.setImageResource(R.drawable.ic_cancel);
					titleText.setVisibility(View.GONE);
					applyFilter();
					updateCounts();
				} else {
					searchBox.setVisibility(View.GONE);
					searchButton.setImageResource(R.drawable.ic_search_holo);
					titleText.setVisibility(View.VISIBLE);
					dateText.setText("");
					numberEdit.setText("");
					applyFilter();
					LogUtil.setKeyboardVisible(RecordManagerActivity.this, numberEdit, false);
				}
			}
		});

		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar months are 0-based; stored 1-based here to match dateSetListener.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);

		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new DatePickerDialog(RecordManagerActivity.this, 
						dateSetListener, year, month-1, day);
				dialog.show();				
			}
		});		
		
		// Each edit to the number field refilters the list.
		numberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) {}					
			@Override
			public void afterTextChanged(Editable c) {
				applyFilter();
			}
		});
		
		// Start outside select mode so the tips bar shows the total count.
		setSelectMode(false, -1);
		// Any incoming or outgoing call notice ("RING" or "ATD") stops playback so the record does
		// not play over the call.
		teleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("bratanex.tele.TELE_NOTIFY".equals(intent.getAction())) {
					Bundle bun = intent.getExtras();
					if (bun != null) {
						String key0 = bun.getString("act");
						if ("RING".equals(key0) || "ATD".equals(key0)) {
							if (recordPlayer != null) {
								recordPlayer.stop(getApplicationContext());
							}
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bratanex.tele.TELE_NOTIFY");
		registerReceiver(teleReceiver, intentFilter);

		// Square icon size used by setTabIcon for the edit-bar buttons.
		iconWidth = iconHeight = SetupOptions.getDialKeySize();
		// On tablets the edit buttons get smaller text and an icon above each label.
		if (SetupOptions.isTablet()) {
			int textSize = getResources().getDimensionPixelOffset(R.dimen.text_size_mini);
			btnDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			btnExport.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			btnRemove.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			btnCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			setTabIcon(btnDone, R.drawable.ic_done);
			setTabIcon(btnExport, R.drawable.ic_expo);
			setTabIcon(btnRemove, R.drawable.ic_remove);
			setTabIcon(btnCheck, R.drawable.ic_check);
		}

		// Starts with a dim wake lock that also wakes the screen; the proximity listener may swap
		// it once for a proximity lock, which this flag records.
		wakeLockReplaced = false;
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "Acme.RecMgr");

		// When opening on a later tab the indicator must move, but tab positions are unknown until
		// layout, so message 1 is posted after 10 ms.
		if (tabIndex > 0)
			uiHandler.sendEmptyMessageDelayed(1, 10);
	}

	@Override
	public void onDestroy() {
		// Proximity handling starts only through playback, so it is stopped only when a player
		// exists.
		if (recordPlayer != null) {
			recordPlayer.stop(getApplicationContext());
			stopProximity();
		}
		// Stops the adapter's worker thread before the activity goes away.
		adapter.stopThread();
		if (teleReceiver != null) {
			unregisterReceiver(teleReceiver);
		}
		super.onDestroy();
	}

	/**
	 * The tab being left goes back to the base text color; the indicator moves under the new tab.
	 */
	private void setTabColors(int oldTab, int newTab)
	{
		if (oldTab == 0) {
			highlightTab(callRecTab);
		} else if (oldTab == 1) {
			highlightTab(mailRecTab);
		} else if (oldTab == 2) {
			highlightTab(loclRecTab);
		}
		if (newTab == 0) {
			moveIndicator(callRecTab);
		} else if (newTab == 1) {
			moveIndicator(mailRecTab);
		} else if (newTab == 2) {
			moveIndicator(loclRecTab);
		}
	}	

	private void moveIndicator(TextView target)
	{
		// getLeft() of 0 means "not laid out" only past the first tab, since the first tab really
		// sits at 0; otherwise message 1 retries every 8 ms.
		int tab = target.getLeft();
        // tab not laid out yet: retry shortly
        if (tabIndex > 0 && tab == 0) {
            uiHandler.sendEmptyMessageDelayed(1, 8);
        } else {
            indicator.setX(target.getLeft());
        }
	}

	private TextView btnDone;
	private TextView btnExport;
	private TextView btnRemove;
	private TextView btnCheck;
	private int iconWidth;
	private int iconHeight;
	private void setTabIcon(TextView tab, int drawableId)
	{
		if (tab != null) {
			// A drawableId of 0 falls back to the blank icon.
			Drawable drawable = getResources().getDrawable(drawableId != 0 ? drawableId : R.drawable.ic_blank);
			// setCompoundDrawables uses the drawable's own bounds, so they must be set to the
			// configured size.
			drawable.setBounds(0, 0, iconWidth, iconHeight);
			tab.setCompoundDrawables(null, drawable, null, null);
			// Negative padding pulls the label up toward the icon.
			tab.setCompoundDrawablePadding(-10);
		}	
	}

	private View.OnTouchListener tabTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.color.colorPrimaryLight);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP
					|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(0);
			}
			return false;
		}
	};

	/**
	 * Restores the base text color; setTabColors applies it to the tab being left.
	 */
	private void highlightTab(TextView tab)
	{
		tab.setTextColor(textColor);
	}
	
	/**
	 * Shows the export summary as a non-cancelable dialog with a 30 timeout; both callbacks do
	 * nothing.
	 */
	private void showMessage(String msg)
	{
		new AlertDialogBuilder(this)
				.build()
				.setTitle(R.string.str_done)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setTimeout(30, new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.show();
	}


	/**
	 * long_pressed_tag goes to the adapter, with -1 when no record triggered the change; the edit
	 * bar swaps places with the tips bar and popup, then the counts are redrawn for the new mode.
	 */
	private void setSelectMode(boolean enabled, int long_pressed_tag)
	{
		selectMode = enabled;
		if (selectMode) {
			edtBar.setVisibility(View.VISIBLE);
			tipsBar.setVisibility(View.GONE);
			tipsPop.setVisibility(View.VISIBLE);
		} else {
			edtBar.setVisibility(View.GONE);
			tipsBar.setVisibility(View.VISIBLE);
			tipsPop.setVisibility(View.GONE);

		}
		adapter.setSelectMode(enabled, long_pressed_tag);
		updateCounts();
	}	
	
	/**
	 * Showing the player resets progress to 0 and hides the other bars; hiding restores whichever
	 * bar selectMode calls for.
	 */
	private void setPlayerVisible(boolean visible)
	{
		if (visible) {
			edtBar.setVisibility(View.GONE);
			playerBar.setVisibility(View.VISIBLE);	
			playerSeekBar.setProgress(0);
			tipsBar.setVisibility(View.GONE);
		}else{
			edtBar.setVisibility(selectMode ? View.VISIBLE : View.GONE);
			playerBar.setVisibility(View.GONE);
			tipsBar.setVisibility(!selectMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Switches between loudspeaker and earpiece; communication mode is set on each call.
	 */
	private void setSpeakerphone(boolean on)
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int day) {
			// The picker passes a 0-based month, stored 1-based; e.g. month index 2 and day 7
			// become 3 and 7, written zero-padded as 03 and 07 in a year-month-day string.
			RecordManagerActivity.this.year = year;
			RecordManagerActivity.this.month = month + 1;
			RecordManagerActivity.this.day = day;
			StringBuffer bf = new StringBuffer();
			bf.append(RecordManagerActivity.this.year);
			bf.append('-');
			if (RecordManagerActivity.this.month<10)
				bf.append('0');
			bf.append(RecordManagerActivity.this.month);
			bf.append('-');
			if (RecordManagerActivity.this.day<10)
				bf.append('0');
			bf.append(RecordManagerActivity.this.day);
			dateText.setText(bf.toString());

			applyFilter();
		}
	};

	private void applyFilter()
	{
		// Empty fields are passed to the adapter as null rather than as empty strings.
		String date = dateText.getText().toString();
		String number = numberEdit.getText().toString();
		if (date.length()<1)
			date = null;
		if (number.length()<1)
			number = null;
		adapter.filter(date, number);
		updateCounts();
	}

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean wakeLockReplaced;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private SensorEventListener proximityListener = null;
	/**
	 * Runs only when tele is unavailable; it takes the wake lock, starts on the loudspeaker and
	 * listens to the proximity sensor at rate 3, the value of SensorManager.SENSOR_DELAY_NORMAL.
	 */
	private void startProximity()
	{
		if (!TeleConfig.isTeleAvailable()) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			acquireWakeLock();

			proximityListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// A reading at or above the sensor's maximum range means nothing is near: the
					// lock is dropped and the loudspeaker used; otherwise a proximity lock is held
					// and audio goes to the earpiece.
					if (event.values[0] >= proximitySensor.getMaximumRange()) {
						if (wakeLock.isHeld()) {
							try {
								// Non-reference-counted so one release drops the lock however many
								// acquires happened.
								wakeLock.setReferenceCounted(false);
								wakeLock.release();
							}catch (Exception ee){
								LogUtil.logException("Acme.RecMgr", ee);
							}
						}
						setSpeakerphone(true);
					} else {
						// near the ear: switch once to a proximity wake lock that turns the screen off
						if (!wakeLockReplaced) {
							wakeLockReplaced = true;
							try{
								wakeLock.release();
								wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Acme.RecMgr");
							}catch (Exception ee){
								LogUtil.logException("Acme.RecMgr", ee);
							}
						}
						// Acquires only when not held, so repeated near readings do not stack
						// acquires.
						if (!wakeLock.isHeld()) {
							wakeLock.acquire();
						}
						setSpeakerphone(false);
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int i) {

				}
			};

			sensorManager.registerListener(proximityListener, proximitySensor, 3);
			setSpeakerphone(true);
		}
	}

	/**
	 * Mirrors startProximity under the same tele test; it releases the lock and unregisters the
	 * listener, logging any failure.
	 */
	private void stopProximity()
	{
		if (!TeleConfig.isTeleAvailable()) {
			try{
				releaseWakeLock();
				if (proximityListener != null && !TeleConfig.isTeleAvailable()) {
					sensorManager.unregisterListener(proximityListener);
				}
			}catch (Exception ee){
				LogUtil.logException("Acme.RecMgr", ee);
			}
		}
	}


	private void acquireWakeLock()
	{
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		// Null and held checks keep this callable when no lock was ever acquired.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.setReferenceCounted(false);
			wakeLock.release();
		}
	}

	/**
	 * In select mode, export and remove show only while something is checked, and the popup reads
	 * e.g. 2 of 7 for %1=2, %2=7; otherwise the tips bar shows the total.
	 */
	private void updateCounts()
	{		
		if (selectMode) {
			if (adapter.getCheckedCount() > 0) {
				if (TeleConfig.isTeleAvailable()) {
					btnExport.setVisibility(View.VISIBLE);
				}
				btnRemove.setVisibility(View.VISIBLE);
			}else{
				btnExport.setVisibility(View.INVISIBLE);
				btnRemove.setVisibility(View.INVISIBLE);
			}
			tipsPop.setText(selectsFormat
					.replace("%1", Integer.toString(adapter.getCheckedCount()))
					.replace("%2", Integer.toString(adapter.getItemCount())));
		} else {
			tipsBar.setText(totalFormat
					.replace("%1", Integer.toString(adapter.getItemCount())));
		}
	}

	/**
	 * Runs on the main thread; the export thread and the delete confirmation post to it, so views
	 * are touched only here.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case -4: // records reloaded
					updateCounts();
					recordList.setAdapter(adapter);
					break;
				case -3: // records changed
					updateCounts();
					break;
				case -2: // record long-pressed
					if (recordPlayer != null) {
						recordPlayer.stop(getApplicationContext());
					}
					setSelectMode(true, msg.arg1);
					break;
				case -1: // play a record
					// The player is created lazily; its callbacks tie the adapter's playing state,
					// proximity handling and the player bar to start and stop.
					if (recordPlayer == null) {
						recordPlayer = new VoicePlayer(new VoicePlayer.PlaybackCallback() {
							@Override
							public void onStart() {
								adapter.play(recordPlayer);
								startProximity();
								setPlayerVisible(true);
							}

							@Override
							public void onStop() {
								adapter.clearPlayingState();
								stopProximity();
								setPlayerVisible(false);
							}
						});
					}
					// A tap during playback stops it; a new record starts only when arg2 is
					// neither -1 nor equal to arg1, so tapping the playing record just stops it.
					if (recordPlayer.isPlaying()) {
						recordPlayer.stop(getApplicationContext());
						if (msg.arg2 != -1 && msg.arg2 != msg.arg1) {
							String path = VomailUtils.resolvePath(adapter.getRecordId(msg.arg1), (String)msg.obj);
							recordPlayer.play(RecordManagerActivity.this, AudioManager.STREAM_MUSIC, path);
						}
					} else {
						String path = VomailUtils.resolvePath(adapter.getRecordId(msg.arg1), (String) msg.obj);
						recordPlayer.play(RecordManagerActivity.this, AudioManager.STREAM_MUSIC, path);
					}
					break;
				case 1: // move the tab indicator once laid out
					setTabColors(0, tabIndex);
					break;
				case 10: // export progress
					// A nonzero tag means one file was copied and its record gets unchecked; 0
					// marks the final summary.
					long lastTAG = (Long)msg.obj;
					if (lastTAG != 0) {
						adapter.setChecked(lastTAG, false);
					} else {
						String info = copiedFormat
								.replace("%1", Integer.toString(msg.arg1))
								.replace("%2", Integer.toString(msg.arg2));
						showMessage(info);
						// With all copied (e.g. 5 of 5) select mode ends; with 3 of 5 the failures
						// stay checked and only the counts refresh.
						if (msg.arg1 >= msg.arg2) {
							setSelectMode(false, -1);
						}else{
							updateCounts();
						}
					}
					break;
			}
		}
	};

	/**
	 * Must equal the request code passed to startActivityForResult in the export button.
	 */
	private static int REQUEST_GET_FOLDER = 101;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final String EXT_ST          = "/storage/";
		final String EXT_ST_BACKUP   = "/Android/data";

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_GET_FOLDER) {
				boolean valid = false;
				// The volume name is the segment after "/storage/": "/storage/AB12-CD34/Music"
				// gives next at the following slash and name "AB12-CD34"; with no later slash the
				// rest of the path is taken.
				String folder = data.getStringExtra("RESULT_PATH");
				if (folder != null && folder.startsWith(EXT_ST)) {
					int next = folder.indexOf('/', EXT_ST.length());
					String uuid;
					if (next < 0) {
						uuid = folder.substring(EXT_ST.length());
					} else {
						uuid = folder.substring(EXT_ST.length(), next);
					}
					// only removable volumes named like "XXXX-XXXX"
					if (uuid.length() == 9 && uuid.charAt(4) == '-') {
						// The folder must exist as a directory and, when it lies below the volume
						// root, must not start with "/Android/data" there.
						File f = new File(folder);
						if (f.isDirectory() && (next < 0 || !folder.startsWith(EXT_ST_BACKUP, next))) {
							valid = true;
							final String targetDir = folder + "/tele_records";
							LogUtil.logError("Acme.RecMgr", uuid + ", " + targetDir);
							// Copying runs off the main thread; every result goes back as message
							// 10.
							new Thread(new Runnable() {
								@Override
								public void run() {
									int pos = 0;
									int total = 0;
									try {
										SysController sc = new SysController();
										File dir = new File(targetDir);
										// A failed mkdir is only logged; copying continues and
										// failed copies simply do not count.
										if (!dir.exists() && !sc.makeDirectory(targetDir)) {
											LogUtil.logError("Acme.RecMgr", "mkdir failed! " + targetDir);
										}
										// total is set before the loop so the catch block can
										// still report it.
										List<String> paths = adapter.getCheckedPaths();
										total = paths.size();
										for (int i = 0; i < paths.size(); i++) {
											String srcFile = paths.get(i);
											String dstDir = targetDir;
											// Adding 13, the length of "/tele_records", points at
											// the slash after that folder: for
											// "/x/tele_records/sub/123.amr" pathIdx is 15 and
											// slashIdx 20, so dstDir gains "/sub/" and the name is
											// "123".
											int pathIdx = srcFile.lastIndexOf("/tele_records/") + 13;
											if (pathIdx > 0) {
												int slashIdx = srcFile.lastIndexOf('/') + 1;
												if (slashIdx > pathIdx) {
													dstDir += srcFile.substring(pathIdx, slashIdx);
													dir = new File(dstDir);
													if (!dir.exists() && !sc.makeDirectory(dstDir)) {
														LogUtil.logError("Acme.RecMgr", "mkdir failed! " + dstDir);
													}
												}
												// Only numeric base names are copied; the number is
												// the tag used to find the record.
												int dotIdx = srcFile.lastIndexOf('.');
												String string = srcFile.substring(slashIdx, dotIdx);
												if (StringUtil.isNumeric(string)) {
													long tag = Long.parseLong(string);
													CallRecord record = adapter.findRecord(tag);
													if (record != null) {
														// The destination name joins the record's time,
														// formatted tag time, phone number and duration,
														// ending in .amr.
														String dstFile = dstDir + record.time + '_' + TimeUtils.formatDateTime(tag, false) + '_' + record.phoneNumber + '_' + record.duration + ".amr";
														// A positive copy result counts as success; each
														// success posts progress carrying record.time so the
														// handler unchecks it.
														if (sc.copyFile(srcFile, dstFile) > 0L) {
															pos++;
															Message msg = new Message();
															msg.what = 10;
															msg.arg1 = pos;
															msg.arg2 = paths.size();
															msg.obj = record.time;
															uiHandler.sendMessage(msg);							
														}
													}
												}
											}
										}
										// The closing message carries 0L so the handler shows the
										// copied-of-total summary.
										Message msg = new Message();
										msg.what = 10;
										msg.arg1 = pos;
										msg.arg2 = paths.size();
										msg.obj = 0L;
										uiHandler.sendMessage(msg);									
									} catch (Exception ee) {
										LogUtil.logException("Acme.RecMgr", ee);
										// After any exception a summary is still posted with the
										// counts so far, so the screen leaves the export state.
										Message msg = new Message();
										msg.what = 10;
										msg.arg1 = pos;
										msg.arg2 = total;
										msg.obj = 0L;
										uiHandler.sendMessage(msg);
									}
								}
							}).start();
						}
					}
				}
				// Rejected folders are only logged; no export starts and no message is shown.
				if (!valid) {
					LogUtil.logError("Acme.RecMgr", "Invalid! " + folder);
				}
			}
		}
	}	
}
