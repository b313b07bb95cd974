/*
 * Plays one sound at a time through a single MediaPlayer: either one of two bundled tones, named
 * "dialtone" and "waitingtone", or any other path or URI. play toggles, so calling it while a
 * player exists stops playback instead of starting new sound. Audio focus is requested for each
 * playback and given back on stop, completion or error, and a focus loss releases the player. The
 * PlaybackCallback hears onStart before preparation, and onStop when stop, a second play,
 * completion, an error or a failed start ends playback. stop and normal completion also pass the
 * source to VomailUtils.archiveVomail.
 */
package com.bratanex.extra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bratanex.util.LogUtil;
import com.bratanex.dialer.R;

import java.io.File;
import java.io.IOException;

public class VoicePlayer {
    public interface PlaybackCallback {
        void onStart();
        void onStop();
    }

    /**
     * Non-null only between a start and the end of that playback; every path that ends playback
     * releases it and sets it back to null, which is what play checks to decide between starting
     * and stopping.
     */
    private MediaPlayer player = null;
    private AudioManager audioManager = null;
    /**
     * Last path or tone name given to play; it stays set after playback ends and is what stop and
     * completion hand on for archiving.
     */
    private String source = null;
    private boolean looping = false;
    private PlaybackCallback callback;

    public VoicePlayer(PlaybackCallback callback) {
        this.callback = callback;
    }

    public VoicePlayer(boolean looping, PlaybackCallback callback) {
        this.looping = looping;
        this.callback = callback;
    }

    private AudioManager.OnAudioFocusChangeListener focusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                LogUtil.logError("BrataNex.VoPlayer.AudioFo", "onAudioFocusChange: " + focusChange);
                switch (focusChange) {
                    // Only these focus codes release the player; any other, such as a transient
                    // loss that allows ducking, falls to default and is ignored.
                    case 0:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            player.release();
                            player = null;
                            LogUtil.logError("BrataNex.VoPlayer.AudioFo", "onAudioFocusChange: stoped.");
                        }
                    break;
                    default:
                        break;
                }
            }
        };

    private void setSource(Context context) throws IOException {
        // A raw resource lies inside the package file, so it is read through a descriptor with
        // offset and length, and the descriptor is closed once the player has its data source.
        if ("dialtone".equals(source)) {
            Resources resources = context.getResources();
            AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.dialtone);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if ("waitingtone".equals(source)) {
            Resources resources = context.getResources();
            AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.waitingtone);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else {
            // Anything else is parsed as a URI; a plain file path becomes a URI without a scheme.
            player.setDataSource(context, Uri.parse(source));
        }
    }

    public void seek(int msec) {
        // Seeks only during playback; calls while stopped do nothing.
        if (player != null && player.isPlaying()) {
            player.seekTo(msec);
        }
    }

    public void stop(Context context) {

        if (player != null) {
            // Focus is given back first, then the player is stopped and released. For a tone name,
            // archiveVomail returns at once because the name contains no slash.
            audioManager.abandonAudioFocus(focusListener);

            if (player.isPlaying()) { player.stop(); }
            if (callback != null) {
                callback.onStop();
            }
            player.release();
            player = null;
            LogUtil.logDebug("BrataNex.VoPlayer.AudioFo", "stopPlay< player released.");

            VomailUtils.archiveVomail(context, source);
        }
    }

    public void play(final Context context, int streamType, String file) {
        String sMsg = "audioPlay> " + file + ", playing=" + isPlaying();
        LogUtil.logDebug("BrataNex.VoPlayer.AudioFo", sMsg);

        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        // A second call while playing stops the playback
        if (player != null) {
            // The stopped player is not replaced, so the file passed to this call is not played; a
            // further play call starts it.
            if (player.isPlaying()) { player.stop();}
            if (callback != null) callback.onStop();

            player.release();
            player = null;
            audioManager.abandonAudioFocus(focusListener);
            return;
        }
        try {
            // onStart fires before the source is set, so every failure path below follows it with
            // an onStop.
            if (callback != null) {
                callback.onStart();
            }
            if (player == null) {
                player = new MediaPlayer();
            }
            else {
                player.reset();
            }
            source = file;
            try {
                setSource(context);
            } catch (IOException ie) {
                player.release();
                player = null;
                // After a failed open, a source that no longer exists as a file ends playback
                // here. Otherwise one fresh MediaPlayer retries, and a second IOException falls to
                // the outer catch.
                if (!new File(source).exists()) {
                    LogUtil.logError("BrataNex.VoPlayer.AudioFo", "File moved. " + source);
                    if (callback != null) {
                        callback.onStop();
                    }
                    return;
                }
                player = new MediaPlayer();
                setSource(context);
            }

            player.setAudioStreamType(streamType);

            audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);

            player.setScreenOnWhilePlaying(true);
            // prepare is synchronous, so start follows at once. A looping player never completes,
            // leaving stop or a second play to end it.
            player.prepare();
            player.setLooping(looping);
            player.start();
        } catch (Exception e) {
            LogUtil.logWarnThrowable("BrataNex.VoPlayer.AudioFo", "audioPlay", e);
            if (player != null) {
                player.release();
                player = null;
            }
            audioManager.abandonAudioFocus(focusListener);
            if (callback != null) {
                callback.onStop();
            }
            return;
        }
        // Listeners are set after start. On normal completion the player is released, focus is
        // returned, the source is archived and onStop is reported.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                player = null;
                audioManager.abandonAudioFocus(focusListener);

                VomailUtils.archiveVomail(context, source);
                if (callback != null) {
                    callback.onStop();
                }
            }

        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    LogUtil.logError("BrataNex.VoPlayer.AudioFo",
                        "audioPlay< MediaPlayer.onError! " + what + ", " + extra);
                    mp.release();
                    player = null;
                    audioManager.abandonAudioFocus(focusListener);

                    if (callback != null) {
                        callback.onStop();
                    }
                } catch (Exception e) {
                    LogUtil.logWarnThrowable("BrataNex.VoPlayer.AudioFo", "MediaPlayer.onError", e);
                }
                return false;
            }
        });
    }

    public boolean isPlaying() {
        if (player != null && player.isPlaying()) { return true;  }
        return false;
    }

    public int getDuration() {
        // Duration and position are reported only during playback, -1 otherwise.
        if (player != null && player.isPlaying()) { return player.getDuration(); }
        return -1;
    }

    public int getCurrentPosition() {
        if (player != null && player.isPlaying()) { return player.getCurrentPosition(); }
        return -1;
    }
}
