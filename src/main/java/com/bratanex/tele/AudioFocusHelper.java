/*
 * Reference-counts audio-focus use by up to four logical streams (indexes 0 to 3), while asking
 * Android for transient voice-call focus only once. init must run first, because both focus
 * methods use the array and AudioManager it creates. requestFocus only succeeds when no focus is
 * held. abandonFocus undoes one grant and gives system focus back when the total reaches zero.
 * describeMedia formats remote audio media for the log lines.
 */
package com.bratanex.tele;

import android.content.Context;
import android.media.AudioManager;

import com.bratanex.sip.Media;
import com.bratanex.util.LogUtil;

class AudioFocusHelper {
    private static int focusCount = 0;
    private static int[] streamFocusCounts = null;
    private static AudioManager audioManager = null;

    static void init(Context context) {
        streamFocusCounts = new int[4];
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static synchronized boolean requestFocus(int stream) {
        // Any held focus rejects a new request, even from another stream. Because the count only
        // rises past this check under the lock, focusCount stays 0 or 1.
        if (focusCount > 0 || stream < 0 || stream >= 4) {
            LogUtil.logDebug("ZiTEL.AudioFo", stream + ".requestAudioFocus return. focus=" + focusCount + "/" + (stream >= 0 && stream < 4 ? streamFocusCounts[stream] : -1));
            return false;
        }
        // The stream index is not passed to Android; every request asks for STREAM_VOICE_CALL with
        // AUDIOFOCUS_GAIN_TRANSIENT.
        int ret = audioManager.requestAudioFocus(focusChangeListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ret) {
            streamFocusCounts[stream]++;
            focusCount++;
            LogUtil.logDebug("ZiTEL.AudioFo", stream + ".requestAudioFocus ok. focus=" + focusCount + "/" + streamFocusCounts[stream] + ", retn=" + ret);
            return true;
        } else {
            LogUtil.logError("ZiTEL.AudioFo", stream + ".requestAudioFocus failed! focus=" + focusCount + "/" + streamFocusCounts[stream] + ", retn=" + ret);
            return false;
        }
    }

    static synchronized boolean abandonFocus(int stream) {
        if (focusCount <= 0 || stream < 0 || stream >= 4) {
            LogUtil.logDebug("ZiTEL.AudioFo", stream + ".abandonAudioFocus return. focus=" + focusCount + "/" + (stream >= 0 && stream < 4 ? streamFocusCounts[stream] : -1));
            return false;
        }
        // A stream that never got focus can't release it. For example, with focus held by stream
        // 1, abandonFocus(2) sees streamFocusCounts[2] = 0 and returns false without changing any
        // count.
        if (streamFocusCounts[stream] <= 0) {
            LogUtil.logDebug("ZiTEL.AudioFo", stream + ".abandonAudioFocus: return. focus=" + focusCount + "/" + streamFocusCounts[stream]);
            return false;
        }
        focusCount--;
        streamFocusCounts[stream]--;
        // Returns true only when this call gave system focus back; a decrement that leaves focus
        // held returns false.
        if (focusCount == 0) {
            int ret = audioManager.abandonAudioFocus(focusChangeListener);
            LogUtil.logDebug("ZiTEL.AudioFo", stream + ".abandonAudioFocus ok. focus=" + focusCount + "/" + streamFocusCounts[stream] + ", retn=" + ret);
            return true;
        }
        LogUtil.logDebug("ZiTEL.AudioFo", stream + ".abandonAudioFocus return. focus=" + focusCount + "/" + streamFocusCounts[stream]);
        return false;
    }

    /**
     * Only logs focus changes; losing focus to another app leaves the counters untouched.
     */
    private static AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    LogUtil.logError("ZiTEL.AudioFo", "onAudioFocusChange: " + focusChange);
                }
            };

    public static String describeMedia(Media remoteMedia) {
        // Null media or missing audio gives "<null>", and a null payload gives "<-1,null,mode>".
        // Otherwise the result is "<type,rtpmap,mode;addr;flags>", for example
        // "<8,PCMA/8000,3;addr;1>". audio.config is read without a check, so the audio part must
        // carry a config.
        return (remoteMedia != null && remoteMedia.audio != null) ?
                ((remoteMedia.audio.payload == null) ?
                        "<-1,null," + remoteMedia.audio.config.mode + ">"
                        : "<" + remoteMedia.audio.payload.type
                        + "," + remoteMedia.audio.payload.rtpmap
                        + "," + remoteMedia.audio.config.mode
                        + ";" + remoteMedia.addr
                        + ";" + remoteMedia.flags + ">")
                : "<null>";
    }
}
