/*
 * Plays the ringtone or a waiting tone, with vibration, speaker routing and audio focus 1.
 * Ringtone playback runs on a RingThread started in the constructor. While inRinging, it restarts
 * the current Ringtone whenever it has stopped, polls once a second and gives up after 100
 * seconds; it then blocks on its own monitor until playRingtone notifies it. startRingtone stores
 * ringDeadline and stopRingtone stores stopRequestTime; whenever the stop time exceeds the
 * deadline, a start is refused or the running ring is stopped. Waiting tones use a separate
 * VoicePlayer and skip the thread.
 */
package com.bratanex.tele;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;

import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.VoicePlayer;
import com.bratanex.util.AudioHelper;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

class RingtonePlayer {
    private Context context = null;
    private RingThread ringThread = null;
    /**
     * Deadline passed to the latest startRingtone, compared with stopRequestTime here and in
     * RingThread.
     */
    private long ringDeadline = 0;
    /**
     * Time passed to the latest stopRingtone; a stop at 500 blocks a start with deadline 400 but
     * not one with 600.
     */
    private long stopRequestTime = 0;
    private Vibrator vibrator = null;
    private String lastRingtoneUri;
    /**
     * Non-null while a waiting tone is in use; stopRingtone then stops it instead of the ring
     * thread.
     */
    private VoicePlayer waitingTone = null;

    RingtonePlayer(Context context) {
        this.context = context;
        this.ringThread = new RingThread();
        this.ringThread.start();
    }

    /**
     * With telephony available the AudioHelper routing is used; otherwise audio mode 1 and
     * speakerphone are forced, touching the AudioManager only when one of them differs.
     */
    private void configureSpeaker(boolean speaker) {
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        if (TeleConfig.isTeleAvailable()) {
            AudioHelper.applySpeakerphone(audioManager, true);
        } else {
            int mode = audioManager.getMode();
            boolean handset = audioManager.isSpeakerphoneOn();
            if (mode != 1 || !handset) {
                if (mode != 1) {
                    audioManager.setMode(1);
                }
                audioManager.setSpeakerphoneOn(true);
                LogUtil.logDebug("ZiTEL.Ringtone", "setRingtoneMode: mode=" + audioManager.getMode() + ", speaker=" + audioManager.isSpeakerphoneOn());
            }
        }
        AudioFocusHelper.requestFocus(1);
    }

    /**
     * When vibrating, the vibration is cancelled as well, then RingThread is stopped and focus 1 is
     * abandoned.
     */
    void stopRingtone(int reason, long time) {
        // Stored first so RingThread's loop and a startRingtone in progress see the cancellation.
        this.stopRequestTime = time;
        if (this.waitingTone != null) {
            // A tone that is not playing is left in place and only logged.
            if (this.waitingTone.isPlaying()) {
                this.waitingTone.stop(this.context);
                this.waitingTone = null;
            } else {
                LogUtil.logError("ZiTEL.Ringtone", "stopRingtone: player not ready!");
            }
        } else {
            if (!isRinging()) {
                LogUtil.logDebug("ZiTEL.Ringtone", "stopRingtone: NOT inRinging.");
            }
            if (this.vibrator != null) {
                this.vibrator.cancel();
                this.vibrator = null;
                this.ringThread.stopRing(reason);
            } else {
                this.ringThread.stopRing(reason);
            }
        }
        AudioFocusHelper.abandonFocus(1);
    }

    void startRingtone(int reason, Context context, String uri, int mode, long arg) {
        this.ringDeadline = arg;
        // A stop newer than this deadline means the call was cancelled before ringing started.
        if (this.stopRequestTime > this.ringDeadline) {
            LogUtil.logInfo("ZiTEL.Ringtone", reason + ".startRingtone: ring broken! " + this.stopRequestTime + ">" + this.ringDeadline);
            return;
        }
        onRingEvent("ring");
        AudioManager audioManager = (AudioManager) this.context.getSystemService("audio");
        if ("waitingtone".equals(uri)) {
            // Mode 1 routes the tone to the handset, any other mode to the speaker.
            if (mode == 1) {
                AudioHelper.applyHandsetRoute(audioManager);
            } else {
                AudioHelper.applySpeakerphone(audioManager, true);
            }
            if (this.waitingTone == null) {
                this.waitingTone = new VoicePlayer(true, null);
            }
            this.waitingTone.play(context, 0, uri);
            // Rechecked after play, since a stop can arrive while the tone starts.
            if (this.stopRequestTime > this.ringDeadline) {
                if (this.waitingTone != null) {
                    this.waitingTone.stop(context);
                    this.waitingTone = null;
                }
                LogUtil.logError("ZiTEL.Ringtone", "startRingtone: done! Stop!");
                return;
            }
            return;
        }
        int ringerMode = audioManager.getRingerMode();
        // Ringer mode 0 (silent) plays nothing; mode 1 (vibrate) vibrates and, like normal mode,
        // still plays the ringtone below.
        if (ringerMode != 0) {
            if (ringerMode == 1) {
                this.vibrator = (Vibrator) context.getSystemService("vibrator");
                // Off 50 ms, on 500, off 100, on 300, repeated from the start because the repeat
                // index is 0.
                long[] pattern = new long[]{50, 500, 100, 300};
                this.vibrator.vibrate(pattern, 0);
            }
            // Prefer the contact's custom ringtone, fall back to the default one
            Uri ringUri = null;
            Cursor cursor;
            if (uri != null && uri.length() >= 1) {
                // uri is handed to findContactId; only a positive id leads to reading that
                // contact's custom_ringtone, and stored values of four characters or fewer are
                // ignored.
                long id = PhoneSpamLookup.findContactId(context, uri);
                if (id > 0 && (cursor = this.context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"custom_ringtone", "_id"}, "_id= ?", new String[]{Long.toString(id)}, null)) != null) {
                    if (cursor.moveToNext()) {
                        String ringtoneUri = cursor.getString(0);
                        if (ringtoneUri != null && ringtoneUri.length() > 4) {
                            ringUri = Uri.parse(ringtoneUri);
                        }
                    }
                    cursor.close();
                }
            }
            if (ringUri == null) {
                // Type 1 is the phone ringtone.
                ringUri = RingtoneManager.getActualDefaultRingtoneUri(context, 1);
            }
            // Re-entry with the same URI keeps the running ring; a different one stops it with
            // reason times 100, so 3 becomes 300.
            if (this.ringThread.isInRinging()) {
                if (ringUri != null && ringUri.toString().equals(this.lastRingtoneUri)) {
                    LogUtil.logDebug("ZiTEL.Ringtone", reason + ".startRingtone: playing same ringtone, return.");
                    return;
                }
                this.ringThread.stopRing(reason * 100);
            }
            if (ringUri != null) {
                this.lastRingtoneUri = ringUri.toString();
                // Routing and focus are set before playRingtone wakes the thread.
                configureSpeaker(mode == 0);
                this.ringThread.playRingtone(context, ringUri);
            }
        }
    }

    void onRingEvent(String command) {
    }

    void routeAudio(String name, boolean flag) {
        // Arguments are ignored; the speakerphone follows TeleConfig.isTeleAvailable().
        AudioHelper.setSpeakerphone(this.context, TeleConfig.isTeleAvailable());
    }

    public boolean isRinging() {
        return this.ringThread.isInRinging();
    }

    private class RingThread extends Thread {
        private Ringtone ringtone;
        /**
         * Volatile because callers write it while the RingThread loop reads it.
         */
        private volatile boolean inRinging;
        private boolean waiting;
        private long startTime;

        RingThread() {
            this.inRinging = false;
        }

        /**
         * Synchronized so stopping cannot interleave with the loop's isPlaying check and play
         * call.
         */
        synchronized void stopRing(int reason) {
            this.inRinging = false;
            if (this.ringtone != null) {
                this.ringtone.stop();
            }
            this.ringtone = null;
        }

        /**
         * Runs on the caller's thread and only prepares the Ringtone; the loop in run starts
         * playback after notify.
         */
        void playRingtone(Context context, Uri uri) {
            this.inRinging = true;
            this.startTime = System.currentTimeMillis();
            this.ringtone = RingtoneManager.getRingtone(context, uri);
            boolean playing = false;
            // Probing isPlaying catches a Ringtone in a bad state, which is replaced by a new one;
            // one already playing is stopped and replaced too.
            try {
                playing = this.ringtone.isPlaying();
            } catch (IllegalStateException e) {
                LogUtil.logDebug("ZiTEL.RingThread", "Renew on error.. " + e.getLocalizedMessage());
                this.ringtone = null;
                this.ringtone = RingtoneManager.getRingtone(context, uri);
            }
            if (playing) {
                LogUtil.logDebug("ZiTEL.RingThread", "Renew on playing ..");
                this.ringtone.stop();
                this.ringtone = null;
                this.ringtone = RingtoneManager.getRingtone(context, uri);
            }
            // A stop that arrived meanwhile drops the Ringtone instead of waking the thread.
            if (RingtonePlayer.this.stopRequestTime > RingtonePlayer.this.ringDeadline) {
                this.ringtone = null;
                this.inRinging = false;
                LogUtil.logError("ZiTEL.RingThread", "startRingtone: broken. " + RingtonePlayer.this.ringDeadline);
            } else {
                synchronized (this) {
                    notify();
                }
            }
        }

        boolean isInRinging() {
            return this.inRinging;
        }

        @Override
        public void run() {
            while (true) {
                this.waiting = false;
                // Reset on each wake-up, so the 100-second limit counts from when ringing resumed.
                long lastActive = System.currentTimeMillis();
                while (this.inRinging) {
                    if (RingtonePlayer.this.stopRequestTime > RingtonePlayer.this.ringDeadline) {
                        LogUtil.logError("ZiTEL.RingThread", "ring broken. inRinging=" + this.inRinging);
                        stopRing(99);
                        break;
                    }
                    synchronized (this) {
                        // play is called only when not already playing, so each one-second pass
                        // restarts a ringtone that finished.
                        if (this.ringtone != null) {
                            try {
                                if (!this.ringtone.isPlaying()) {
                                    this.ringtone.play();
                                }
                            } catch (IllegalStateException ise) {
                                LogUtil.logException("ZiTEL.RingThread", ise);
                            }
                        }
                    }
                    // 100000 ms is 100 seconds; stopRing clears inRinging, so the loop ends after
                    // this pass.
                    if (System.currentTimeMillis() - lastActive > 100000) {
                        stopRing(101);
                    }
                    SysUtil.sleepQuietly(1000);
                }
                // inRinging is rechecked under the lock, so a playRingtone that set it after the
                // loop ended is not missed by waiting.
                synchronized (this) {
                    if (!this.inRinging) {
                        this.waiting = true;
                        SysUtil.waitOn(this);
                    }
                }
            }
        }
    }
}
