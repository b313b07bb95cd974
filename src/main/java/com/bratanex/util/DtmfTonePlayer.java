/*
 * Plays a short key tone for each dial-pad key through one ToneGenerator shared under a lock. The
 * constructor creates the generator once on the DTMF stream at volume 70. If the system "tone when
 * dialing" setting is on, it also points the activity's volume keys at that stream. playTone
 * checks that setting and the ringer mode on every press before starting a 120 ms tone, and does
 * nothing once release has cleared the generator.
 */
package com.bratanex.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

import java.util.HashMap;

public class DtmfTonePlayer {

	// dial key -> ToneGenerator DTMF tone
	private static final HashMap<String,Integer> mToneMap = new HashMap<String,Integer>();
	static {
		// Values are ToneGenerator's DTMF tone constants: digits map to the same number, star to
		// 10 and pound to 11.
		mToneMap.put("1", 1);
		mToneMap.put("2", 2);
		mToneMap.put("3", 3);
		mToneMap.put("4", 4);
		mToneMap.put("5", 5);
		mToneMap.put("6", 6);
		mToneMap.put("7", 7);
		mToneMap.put("8", 8);
		mToneMap.put("9", 9);
		mToneMap.put("0", 0);
		mToneMap.put("#", 11);
		mToneMap.put("*", 10);
	}
    private ToneGenerator toneGenerator;
    private final Object lock = new Object();

	public DtmfTonePlayer(Activity activity){
		initToneGenerator(activity);
	}

	private boolean initToneGenerator(Activity activity){
		try{
			// A missing setting defaults to 1, so tones count as enabled unless the user turned
			// them off.
			boolean playTone = Settings.System.getInt(activity.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
			synchronized (lock) {
	            // A second call after success keeps the existing generator rather than allocating
	            // another native one.
	            if(toneGenerator==null){
	            	toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 70);
	            	if(playTone) activity.setVolumeControlStream(AudioManager.STREAM_DTMF);
	            } else return true;
			}
			return true;
		}catch(Exception ex){
			// Any failure, such as the ToneGenerator constructor throwing, leaves the field null,
			// so later playTone calls stay silent.
			toneGenerator = null;
			return false;
		}
	}

    /**
     * Frees the native tone generator. Call when the owning activity is destroyed; playTone does
     * nothing afterwards.
     */
    public void release(){
        synchronized (lock) {
            if(toneGenerator!=null){
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    public void playTone(Context ctx, String key){
    	// The setting is read again on each press, so a change applies without recreating the
    	// player.
    	boolean playTone = Settings.System.getInt(ctx.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
    	if(!playTone) return;
		int tone = mToneMap.get(key);
		if(tone < 0) return;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        // Silent and vibrate ringer modes suppress the tone even when the setting is on.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE))
        	return;
        synchronized (lock) {
            // The null check covers both a failed init and a prior release.
            if(toneGenerator!=null) toneGenerator.startTone(tone, 120);
		}
    }
}
