/*
 * Tracks the audio streams opened for calls and starts or stops them through MediaStream, holding
 * audio focus 2 while they run. Non-file streams are keyed by the caller's param object. The first
 * one starts the engine stream and later ones are added to it. On stop, each key is deleted until
 * the last removal stops the stream, releases focus and resets speaker routing. File streams
 * bypass the list, ringtone calls go to a RingtonePlayer made here, and recording and mute go
 * straight to MediaStream.
 */
package com.bratanex.tele;

import android.content.Context;

import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.media_stream.MediaStream;
import com.bratanex.sip.Media;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

class AudioStreamManager {
    private AudioStreamManager instance = null;
    private Context context = null;
    private RingtonePlayer ringtonePlayer = null;
    /**
     * Keys of live non-file streams, without duplicates and never including "pstn".
     */
    private List<Object> streams;

    AudioStreamManager(Context context) {
        if (instance == null) {
            instance = this;
            this.context = context;
            streams = new ArrayList();
            ringtonePlayer = new RingtonePlayer(context);
        }
    }

    /**
     * Logs the tracked keys at error level; for keys A and B the first pass writes "conf.Locals:
     * 2, A" and the second appends ", B".
     */
    private void logStreams() {
        StringBuffer info = new StringBuffer();
        for (Object o : streams) {
            if (info.length() == 0) {
                info.append("conf.Locals: ");
                info.append(Integer.toString(streams.size()));
                info.append(", ");
            } else if (info.length() > 8) {
                info.append(", ");
            }
            info.append(o);
        }
        LogUtil.logError("ZiTEL.Audio", info.toString());
    }

    int startAudioStream(Media loc, Media med, Object param, String file) {
        ringtonePlayer.onRingEvent("stream");
        if (TeleConfig.isTeleAvailable()) {
        }
        // Focus is requested on every start but released only when a file stream stops or the last
        // tracked stream stops.
        AudioFocusHelper.requestFocus(2);
        int ret;
        if (file != null) {
            ret = MediaStream.audioStartFileStream(loc, med, file, param);
        } else {
            // startStream is used for an empty list, for "pstn", or to restart the only tracked
            // key; with [A] tracked, param A restarts while param B is added.
            if (streams.isEmpty() || "pstn".equals(param) || (streams.size() == 1 && streams.contains(param))) {
                LogUtil.logError("ZiTEL.Audio", "startStream: " + param + ", local=" + AudioFocusHelper.describeMedia(loc) + ", media=" + AudioFocusHelper.describeMedia(med) + ", " + streams.size());
                // A "pstn" stream is never tracked, so it never counts toward the stream total.
                if (!"pstn".equals(param) && !streams.contains(param)) {
                    streams.add(param);
                }
                ret = MediaStream.startStream(loc, med, param);
            } else {
                LogUtil.logError("ZiTEL.Audio", "addStream: " + param + ", local=" + AudioFocusHelper.describeMedia(loc) + ", media=" + AudioFocusHelper.describeMedia(med) + ", " + streams.size());
                if (!streams.contains(param)) {
                    streams.add(param);
                }
                // Results for additional streams are offset by 16
                ret = MediaStream.addStream(loc, med, param) + 16;
            }
            if (streams.size() > 1) {
                logStreams();
            }
        }
        return ret;
    }

    int stopAudioStream(Object param, boolean fileStream) {
        int error;
        if (fileStream) {
            error = MediaStream.audioStopFileStream();
        } else {
            // Removing an absent key changes nothing; with [A, B], stopping A leaves [B] and calls
            // deleteStream, and stopping B then empties the list and calls stopStream.
            streams.remove(param);
            if (!streams.isEmpty()) {
                LogUtil.logError("ZiTEL.Audio", "delStream: " + param + ", " + streams.size());
                // Returning here keeps audio focus and speaker routing for the remaining streams.
                return MediaStream.deleteStream(param) + 16;
            }
            LogUtil.logError("ZiTEL.Audio", "stopStream: " + param);
            error = MediaStream.stopStream();
        }
        AudioFocusHelper.abandonFocus(2);
        ringtonePlayer.routeAudio("stream", false);
        return error;
    }

    int startRecord(String file, boolean isLocked) {
        return MediaStream.audioStartRecord(file, isLocked);
    }

    void stopRingtone(int reason, long time) {
        ringtonePlayer.stopRingtone(reason, time);
    }

    void startRingtone(int reason, Context param, String uri, int mode, long arg) {
        ringtonePlayer.startRingtone(reason, param, uri, mode, arg);
    }

    public boolean isRinging() {
        return ringtonePlayer.isRinging();
    }

    boolean setMicMute(Context context, boolean flag) {
        MediaStream.audioSetMicMute(flag);
        // Returns the mute state read back from MediaStream after setting it, not the requested
        // flag.
        return MediaStream.audioGetMicMute();
    }

    boolean isMicMuted() {
        return MediaStream.audioGetMicMute();
    }

    int stopRecord() {
        return MediaStream.audioStopRecord();
    }

    void stopAll() {
        if (streams != null && streams.size() > 0) {
            // Iterate over a copy, stopAudioStream removes entries from the list
            for (Object obj : new ArrayList<>(streams)) {
                LogUtil.logError("ZiTEL.Audio", "stopAll: " + obj);
                // Each call removes one key, so earlier keys go through deleteStream and the last
                // one stops the stream and releases focus.
                stopAudioStream(obj, false);
            }
        }
    }
}
