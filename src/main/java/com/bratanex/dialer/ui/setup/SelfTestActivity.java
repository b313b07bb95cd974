/*
 * Runs a hardware self-test screen that exercises several devices at once. It cycles system sounds
 * through MediaPlayer, shows a live microphone level, lists Wi-Fi scan results and Bluetooth
 * devices, previews the camera on a SurfaceView and steps through full-screen colour modes.
 * onCreate starts all of these and broadcasts SELF_TEST status true; onDestroy stops scanning,
 * discovery, recording and playback and broadcasts status false. toneHandler, on the main thread,
 * ties them together: what values 0–7 step the colour mode, 8 hides it, -1 advances to the next
 * tone and -2 carries a microphone level posted from the recording thread.
 */
package com.bratanex.dialer.ui.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.dialer.widget.ColorHueView;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelfTestActivity extends android.support.v7.app.AppCompatActivity {
    private View testRoot;

    private SurfaceView surfaceView = null;

    private SurfaceHolder surfaceHolder = null;

    /**
     * Index of the colour mode shown full-screen. toneHandler advances it every modeDelay ms until
     * it reaches 8, which hides the mode view; a colour-bar tap also sets it.
     */
    private int currentMode = 0;
    private int modeDelay = 1000;

    /**
     * Filled from display metrics in onCreate, with 25 dp taken off the height; the list, bar and
     * preview sizing read these, so they must be set before the setup methods run.
     */
    private int screenWidth;
    private int contentHeight;
    private int previewWidth;
    private int previewHeight;
    private ColorHueView[] colorBars;
    private ColorHueView modeView;
    private ColorHueView volumeView;

    private List<Map<String, String>> wifiItems = new ArrayList<>();
    private ListView wifiList;
    private SimpleAdapter wifiAdapter;

    private List<Map<String, String>> btItems = new ArrayList<>();
    private ListView btList;
    private SimpleAdapter btListAdapter;
    private BluetoothAdapter btAdapter;

    private Camera camera = null;

    private WifiScanThread wifiScanner;

    /**
     * Flags shared with callbacks and the mic thread. Clearing playing stops the tone chain after
     * the current tone; clearing recording ends the mic loop.
     */
    private boolean playing = false;
    private boolean recording = false;
    private boolean previewing = false;

    /**
     * Position in toneIds of the next tone to play; wraps to 0 after the last entry.
     */
    private int toneIndex = 0;

    private MediaPlayer player;
    private AudioRecord recorder;
    /**
     * Each entry is appended to the internal media audio content URI to choose a system sound. An
     * entry that cannot be opened is skipped after the usual delay.
     */
    private int[] toneIds = {
            101, 102, 103, 104, 105,
            106, 107, 109, 111, 113,
            114, 116, 117, 118, 119,
            122, 123, 124, 127, 129,
            130, 132, 133, 135, 145,
            0x97, 0x96, 0x99, 0x9c, 0xa2,
            0x91, 175, 176, 0xbf, 0xc2,
            0xc4
    };

    /**
     * Sends act=SELF_TEST with status true from onCreate and false from onDestroy, through
     * SysUtil's dialer broadcast.
     */
    private void sendStatus(boolean start) {
        Intent intent = new Intent("bratanex.dialer.ACTION");
        intent.putExtra("act", "SELF_TEST");
        intent.putExtra("status", start);
        SysUtil.sendDialerBroadcast(getApplicationContext(), intent);
    }

    private void startPlayback() {
        playing = true;
        playNextTone();
    }

    /**
     * Stops and releases a tone that is still playing, then starts the next one if playing is
     * still set. It is reached through toneHandler -1 from the 3699 ms timer, the completion
     * listener and the error listener, so one tone can queue several -1 messages; each run stops a
     * playing player first.
     */
    private void playNextTone() {
        try {
            if (null != player && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }
            if (playing) {
                // With toneIndex 0 this builds ".../audio/media/101". The index is advanced before
                // create, so an id that fails is not retried on the next call.
                Uri audioUri = Uri.parse("content://media/internal/audio/media/"+ toneIds[toneIndex]);
                ++toneIndex;
                if (toneIndex >= toneIds.length )
                    toneIndex = 0;

                player = MediaPlayer.create(this, audioUri);
                // create returns null when the URI cannot be played; the delayed -1 still moves on
                // to the next id.
                if (null == player) {
                    toneHandler.sendEmptyMessageDelayed(-1, 3699);
                    return;
                }
                player.setLooping(false);
                LogUtil.logDebug("Acme.SelfTestr", "Playing " + toneIndex + "/" + toneIds.length  + ", "  + audioUri  + ", " + player.isLooping());
                player.start();
                // Caps each tone at about 3.7 s: the delayed -1 starts the next tone even if this
                // one is still sounding.
                toneHandler.sendEmptyMessageDelayed(-1, 3699);

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mp.release();
                            // Clears the field only if it still refers to this player, because a
                            // newer tone may already have replaced it.
                            if (player == mp) {
                                player = null;
                            }
                            toneHandler.sendEmptyMessage(-1);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        try {
                            player.release();
                            player = null;
                            toneHandler.sendEmptyMessage(-1);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Owns the Wi-Fi scan receiver for the activity's lifetime. The thread only sleeps or waits on
     * its own monitor; results arrive through scanReceiver on the main thread and are written into
     * wifiItems.
     */
    private class WifiScanThread extends Thread {
        /**
         * running ends the outer loop, and scanRequested holds the thread in its 500 ms sleep
         * loop. scanning marks that the thread may be inside wait(), so callers know to notify.
         */
        private volatile boolean running = true;
        private volatile boolean scanning;
        private volatile boolean scanRequested = false;
        private WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);;
        private List<ScanResult> scanResults = new ArrayList<ScanResult>();

        /**
         * Puts the strongest signal first by swapping in place; levels are in dBm, so -40 sorts
         * ahead of -70.
         */
        private void sortByLevel(List<ScanResult> list) {
            ScanResult temp;
            for (int i = 0; i < list.size(); i++) {
                for (int j = i + 1; j < list.size(); j++) {
                    if (list.get(i).level < list.get(j).level) {
                        temp = list.get(i);
                        list.set(i, list.get(j));
                        list.set(j, temp);
                    }
                }
            }
        }

        private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    wifiItems.clear();
                    // Replaces the results with the manager's latest list, then rebuilds one row
                    // per result as name and level strings under the SimpleAdapter keys.
                    scanResults = wifiManager.getScanResults();
                    sortByLevel(scanResults);
                    Map<String, String> items;
                    for( ScanResult item : scanResults ){
                        items = new HashMap<String, String>();
                        items.put("wifi_name", item.SSID);
                        items.put("wifi_level", Integer.toString(item.level));
                        wifiItems.add(items);
                    }
                    wifiAdapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Registering in the constructor makes the receiver active before start() and
         * requestScan(); stopScanning unregisters it.
         */
        WifiScanThread () {
            registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        /**
         * Turns Wi-Fi on if needed, then starts a scan whose results come back later through
         * scanReceiver. scanRequested stays true after this call, so the run loop keeps sleeping
         * in 500 ms steps until stopScanning clears it.
         */
        void requestScan() {
            scanRequested = true;
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            scanResults.clear();
            wifiManager.startScan();
            // Notifies only when the thread may be waiting; notify has to be called while holding
            // this object's monitor, hence the synchronized block.
            if (scanning) {
                synchronized(this) {
                    notify();
                }
            }
        }

        /**
         * Called from onDestroy; it clears both flags so run() leaves its loops, and wakes the
         * thread if it is waiting.
         */
        void stopScanning() {
            scanRequested = false;
            running = false;
            unregisterReceiver(scanReceiver);
            if (scanning) {
                synchronized(this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            // Spins in 500 ms sleeps while a scan is requested, then waits on its monitor until
            // notified. running is checked again under the lock so the thread does not start
            // waiting after stopScanning has already run.
            while (running) {
                scanning = false;
                while (scanRequested) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!scanRequested) {
                    try {
                        scanning = true;
                        synchronized(this) {
                            if (running) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The list is half the screen width minus a 1 dp divider, and ten rows tall using the larger
     * of the hint line height and the title text size. For example, 1080 px wide with a 3 px
     * divider gives (1080 - 3) / 2 = 538 px.
     */
    private void setupWifiList() {
        wifiList = (ListView) findViewById(R.id.lvWifi);
        wifiList.setDividerHeight(0);

        // Sets wifi list size
        ViewGroup.LayoutParams params;
        int lineHeightHint = getLineHeight();
        int lineHeightName = getResources().getDimensionPixelSize(R.dimen.text_size_title);
        params = wifiList.getLayoutParams();
        int dividerWidth = LogUtil.dipToPx(getApplicationContext(), 1);
        params.width = (screenWidth - dividerWidth) / 2;
        params.height = Math.max(lineHeightHint, lineHeightName) * 10 + 2;
        wifiList.setLayoutParams(params);

        wifiAdapter = new SimpleAdapter(
                this,
                wifiItems,
                R.layout.item_wifi_list,
                new String[]{"wifi_name", "wifi_level"},
                new int[]{R.id.tvName, R.id.tvId});
        wifiList.setAdapter(wifiAdapter);

        // Started before requestScan, after which the thread stays in its sleep loop.
        wifiScanner = new WifiScanThread();
        wifiScanner.start();
        wifiScanner.requestScan();
    }

    /**
     * Height of one line of hint-size text: ascent to descent, rounded up, plus 2 px. For example,
     * ascent -28.6 and descent 7.5 give ceil(36.1) + 2 = 39.
     */
    private int getLineHeight() {
        Paint textPaint = new Paint();
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_hint));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int) (Math.ceil(fm.descent - fm.ascent) + 2);
    }

    private void setupBtList() {
        btList = (ListView) findViewById(R.id.lvBt);
        btList.setDividerHeight(0);

        // Sets bluetooth list size
        ViewGroup.LayoutParams params;
        int lineHeightHint = getLineHeight();
        int lineHeightName = getResources().getDimensionPixelSize(R.dimen.text_size_title);
        params = btList.getLayoutParams();
        int dividerWidth = LogUtil.dipToPx(getApplicationContext(), 1);

        params.width = (screenWidth - dividerWidth) / 2 + 2;
        params.height = Math.max(lineHeightHint, lineHeightName) * 10 + 2;
        btList.setLayoutParams(params);

        // Reuses the Wi-Fi row layout: the device name goes to tvName and a bond marker goes to
        // tvId ("o" for paired, "+" for found by discovery).
        btListAdapter = new SimpleAdapter(
                this,
                btItems,
                R.layout.item_wifi_list,
                new String[] {"bt_name", "bt_bond"},
                new int[] {R.id.tvName, R.id.tvId});
        btList.setAdapter(btListAdapter);

        startBtDiscovery();
    }

    private boolean btDiscovering = false;
    /**
     * Runs only on API 18 and up, and returns early when there is no Bluetooth adapter.
     * btDiscovering records that btReceiver was registered, so stopBtDiscovery knows whether to
     * unregister it.
     */
    private void startBtDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                return;
            }

            if (!btAdapter.isEnabled()) {
                // enable() is asynchronous. If the adapter was off, btReceiver lists bonded
                // devices and restarts discovery when ACTION_STATE_CHANGED reports STATE_ON.
                btAdapter.enable();
            }
            btDiscovering = true;
            listBondedDevices();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.setPriority(Integer.MAX_VALUE);
            registerReceiver(btReceiver, intentFilter);

            btAdapter.startDiscovery();
        }
    }

    // lists the paired devices; they are known only while Bluetooth is on
    private void listBondedDevices() {
        Map<String, String> items;
        Set<BluetoothDevice>paired = btAdapter.getBondedDevices();
        Iterator iter = paired.iterator();
        while(iter.hasNext()){
            BluetoothDevice d = (BluetoothDevice)iter.next();

            items = new HashMap<String, String>();
            items.put("bt_name", d.getName());
            items.put("bt_bond", "o");
            btItems.add(items);
            btListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Undoes startBtDiscovery only when that method got far enough to register the receiver.
     */
    public void stopBtDiscovery() {
        if (btDiscovering) {
            unregisterReceiver(btReceiver);
            btAdapter.cancelDiscovery();
        }
    }

    /**
     * Records 8 kHz 16-bit PCM from the microphone on a new thread and posts a level to
     * toneHandler as what=-2, roughly every 100 ms.
     */
    private void startMicLevel() {
        volumeView = (ColorHueView) findViewById(R.id.ivVol1);
        volumeView.setMode(8);
        final int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        final Object lock = new Object();
        recording = true;
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Each call captures its own recorder in rec. Assigning a newer recorder to the field
        // makes an older thread's loop condition fail, so that thread stops and releases only its
        // own instance.
        final AudioRecord rec = recorder;
        new Thread(new Runnable(){
            @Override
            public void run(){
                rec.startRecording();
                short[] buffer = new short[bufferSize];
                // Loops about every 100 ms until recording is cleared or a newer recorder takes
                // over. The recorder is then stopped and released on this same thread.
                while(recording && recorder == rec){
                    int r = rec.read(buffer, 0, bufferSize);
                    long v = 0;
                    for(int i = 0; i < buffer.length; i++) {
                        // Sums the squared samples into a long; each square is at most 32768² ≈
                        // 1.07e9, so the sum fits in a long.
                        v += buffer[i] * buffer[i];
                    }
                    // Mean power in dB is 10·log10(sum / samples read). For example, an average
                    // square of 10,000 gives 40 dB, scaled to (40 - 20) · 1.28 = 25.6 and sent as
                    // 25.
                    double db = Math.log10(v / (double) r) * 10;
                    Message msg = new Message();
                    msg.what = -2;
                    msg.arg1 = (int) ((db - 20) * 1.28f);
                    toneHandler.sendMessage(msg);

                    // A timed wait on a private lock that nothing notifies, so it acts as a 100 ms
                    // pause.
                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                rec.stop();
                rec.release();
                if (recorder == rec) {
                    recorder = null;
                }
                LogUtil.logDebug("Acme.SelfTestr", "MIC released.");
            }
        }).start();
    }

    private Handler toneHandler = new  Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Values 0–7 show that colour mode and schedule currentMode + 1 after modeDelay, so
            // the sequence runs to 8 and then hides. If a bar tap has changed currentMode, the
            // sequence continues from the tapped mode.
            if (msg.what >= 0 && msg.what < 8) {
                modeView.setMode(msg.what);
                ++currentMode;
                toneHandler.sendEmptyMessageDelayed(currentMode, modeDelay);
            } else if (8 == msg.what) {
                modeView.setVisibility(View.GONE);
            } else if (-1 == msg.what){
                playNextTone();
            } else if (-2 == msg.what) {
                volumeView.setLevel(msg.arg1);
            }
        }
    };

    /**
     * Sizes the eight bars to one eighth of the screen width each (135 px on a 1080 px screen),
     * from each bar's top down to contentHeight, and gives bar i colour mode i.
     */
    private void setupColorBars() {
        int[] resIds = {
                R.id.ivColorBar0,
                R.id.ivColorBar1,
                R.id.ivColorBar2,
                R.id.ivColorBar3,
                R.id.ivColorBar4,
                R.id.ivColorBar5,
                R.id.ivColorBar6,
                R.id.ivColorBar7
        };
        colorBars = new ColorHueView[8];
        for (int i = 0; i < 8; ++ i) {
            colorBars[i] = (ColorHueView) findViewById(resIds[i]);
            ViewGroup.LayoutParams params;
            params = colorBars[i].getLayoutParams();
            params.width = screenWidth / 8;
            params.height = contentHeight - colorBars[i].getTop();
            colorBars[i].setLayoutParams(params);
            colorBars[i].setMode(i);
            colorBars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a bar shows its mode full-screen through modeView; tapping modeView
                    // hides it again.
                    currentMode = ((ColorHueView) v).getMode();
                    modeView.setMode(currentMode);
                    modeView.setVisibility(View.VISIBLE);
                }
            });
        }

        modeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The camera opens when the surface is created and is fully released when it is destroyed, so
     * leaving and returning to the screen reopens it.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (null != camera) {
                camera.setPreviewCallback(null);
                if (previewing) {
                    camera.stopPreview();
                }
                camera.release();
                camera = null;
                // allow the camera to be reopened when the surface comes back
                previewing = false;
            }
        }
    };

    /**
     * Opens the default camera only when no preview is running, then sets the preview size to the
     * screen width by its 4:3 height and applies portrait rotation unless the device is in
     * landscape.
     */
    private void openCamera() {
        if (!previewing) {
            try {
                camera = Camera.open();
            } catch (Exception e) {
                LogUtil.logErrorThrowable("Acme.SelfTestr", "Camera error", e);
            }
        }
        if (null != camera && !previewing) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(previewWidth, previewHeight);
                parameters.setPreviewFpsRange(10, 20);
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    parameters.set("orientation", "portrait");
                    parameters.set("rotation", 90);
                    camera.setDisplayOrientation(90);
                } else {
                    parameters.set("orientation", "landscape");
                    camera.setDisplayOrientation(0);
                }
                try {
                    // The camera can reject these parameters; the failure is logged, and the
                    // preview still starts with the camera's previous settings.
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    LogUtil.logErrorThrowable("Acme.SelfTestr", "Camera error", e);
                }
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
                camera.autoFocus(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set even when setPreviewDisplay threw, so openCamera does not try again until
            // surfaceDestroyed clears the flag.
            previewing = true;
        }
    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_self_test);
        DisplayMetrics dm = new DisplayMetrics();
        // getting screen size
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Subtracts 25 dp from the full height, for example 75 px at density 3.0.
        contentHeight = dm.heightPixels - LogUtil.dipToPx(getApplicationContext(), 25);

        sendStatus(true);
        testRoot = findViewById(R.id.rlTestr);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final View muteButton = findViewById(R.id.ivMute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles tone playback. Clearing playing lets the next queued -1 stop the current
                // tone without starting another; otherwise startPlayback resumes from toneIndex.
                if (playing) {
                    playing = false;
                    v.setBackgroundResource(R.drawable.circle_btn_bg_hi);
                } else {
                    v.setBackgroundResource(R.drawable.circle_btn_bg);
                    startPlayback();
                }
            }
        });
        findViewById(R.id.ivTele).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the mic loop and tone playback before dialing, so neither keeps running
                // during the call. onWindowFocusChanged restarts the mic once this screen regains
                // focus.
                recording = false;
                if (playing) {
                    playing = false;
                    if (null != player && player.isPlaying()) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    muteButton.setBackgroundResource(R.drawable.circle_btn_bg_hi);
                }
                DialHelper.getInstance().dialOnLine("808", 90);
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);

        previewWidth = screenWidth;
        // 4:3 preview: a 1080 px width gives 1080 * 12 / 16 = 810 px of height.
        previewHeight = previewWidth * 12 / 16;
        ViewGroup.LayoutParams cparams = surfaceView.getLayoutParams();
        cparams.height = previewHeight;
        surfaceView.setLayoutParams(cparams);

        startPlayback();
        setupWifiList();
        setupBtList();
        startMicLevel();


        // Must be assigned before setupColorBars, which attaches a click listener to it, and
        // before the first colour-mode message is handled.
        modeView = (ColorHueView) findViewById(R.id.colorView);
        setupColorBars();

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);

        // Starts the colour-mode sequence at mode 0 after 800 ms.
        toneHandler.sendEmptyMessageDelayed(currentMode, 800);
    }

    @Override
    protected void onDestroy() {
        // Stops what onCreate started. The camera is released separately in surfaceDestroyed, and
        // the mic thread and tone chain end on their own once their flags are cleared.
        wifiScanner.stopScanning();
        stopBtDiscovery();
        recording = false;
        playing = false;
        sendStatus(false);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Restarts mic monitoring when focus returns after the call button stopped it. The
        // recording flag prevents a second recorder from starting while one is already running.
        if (hasFocus && !recording) {
            startMicLevel();
        }
    }

    /**
     * ACTION_FOUND adds the device with marker "+", using its address when it has no name.
     * STATE_ON, which arrives after enable() switches the adapter on, lists bonded devices and
     * starts discovery again.
     */
    private BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String title = device.getName();
                if (null == title) {
                    title = device.getAddress();
                }
                Map<String, String> items;

                items = new HashMap<String, String>();
                items.put("bt_name", title);
                items.put("bt_bond", "+");
                btItems.add(items);
                btListAdapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                listBondedDevices();
                btAdapter.startDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // BT discovery finished.
            }
        }
    };
}
