/*
 * Converts 16-bit PCM WAV files into headerless mono samples, halving the rate for 16 kHz input,
 * and switches the audio route between handset and speakerphone through AudioManager. The
 * Context-taking methods fetch the AudioManager and delegate to the apply methods.
 * applySpeakerphone falls back to resetAudioRoute when mode NORMAL does not take effect.
 */
package com.bratanex.util;

import android.content.Context;
import android.media.AudioManager;

import com.bratanex.dialer.tele.TeleConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AudioHelper
{
    // Returns the number of bytes written, -1 for an unsupported file, 0 on error.
    public static int convertWav(String src, String dst)
    {
        // size starts at -1 so each early rejection returns it, through rc, as the unsupported
        // code.
        int size = -1;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(src);

            // Only a 44-byte header is accepted, with the data chunk at offset 36, so files with
            // extra chunks before data are rejected.
            byte[] head = new byte[44];
            int rc = fis.read(head);
            if (rc != 44) {
                rc = size;
                return rc;
            }

            boolean riff = head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F';
            boolean wave = head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E';
            boolean fmt  = head[12] == 'f' && head[13] == 'm' && head[14] == 't' && head[15] == ' ';
            boolean data = head[36] == 'd' && head[37] == 'a' && head[38] == 't' && head[39] == 'a';

            LogUtil.logDebug("Zi.AudioHelper", "riff="+riff+", wave="+wave+", fmt="+fmt+", data="+data);
            if (!riff || !wave || !fmt || !data) {
                rc = size;
                return rc;
            }

            // Header fields are little-endian, low byte first; e.g. a rate of 16000 is stored as
            // 0x80,0x3E at offsets 24-25 and reassembles to 0x3E80.
            final int audioFormat = (head[21] << 8) + head[20];
            final int numChanels  = (head[23] << 8) + head[22];
            final int sampleRate  = ((head[27] & 0xFF) << 24) + ((head[26] & 0xFF) << 16)
                    + ((head[25] & 0xFF) << 8) + (head[24] & 0xFF);
            final int bitsPerSample = (head[35] << 8) + head[34];

            LogUtil.logDebug("Zi.AudioHelper", "audioFormat="+audioFormat+", numChanels="+numChanels
                    +", sampleRate="+sampleRate+", bitsPerSample="+bitsPerSample);
            
            if (audioFormat != 1 || bitsPerSample != 16) {
                rc = size;
                return rc;
            }

            // The output file is created only after validation passes, and it receives raw sample
            // bytes with no WAV header.
            fos = new FileOutputStream(dst);

            // size becomes 0 here, so a file with an empty data section returns 0, the same value
            // as an error.
            size = 0;
            int br;
            byte[] buffer = new byte[1024];
            while((br = fis.read(buffer)) > 0) {
                // stereo to mono: keep the first channel of each 16-bit frame
                if (numChanels == 2) {
                    // Each 4-byte stereo frame is compacted in place to its first 2 bytes, so a
                    // 1024-byte read becomes 512; writes never overtake reads because i>>1 is at
                    // most i.
                    for(int i = 0; i < br; i += 4) {
                        buffer[i >> 1] = buffer[i];
                        buffer[(i >> 1) + 1] = buffer[i+1];
                    }
                    br >>= 1;
                }

                // halve the sample rate by dropping every other 16-bit sample
                if (sampleRate == 16000) {
                    // This runs on the already mono buffer, so 16 kHz stereo input shrinks a
                    // 1024-byte read to 256 bytes.
                    for(int i = 0; i < br; i += 4) {
                        buffer[i>>1] = buffer[i];
                        buffer[(i>>1) + 1] = buffer[i+1];
                    }
                    br >>= 1;
                }

                fos.write(buffer, 0, br);
                size += br;
            }
        }
        catch (Exception e) {
            LogUtil.logException("Zi.AudioHelper", e);
            // Any exception returns 0, even if some bytes were already written to dst.
            return 0;
        }
        finally {
            // Both streams are closed whatever the outcome, and close failures are ignored.
            try {
                if (fis != null)
                    fis.close();

                if (fos != null)
                    fos.close();
                }
            catch (Exception e) {
            }
        }
        
        return size;
    }

    public static void selectHandset(Context ctx)
    {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        applyHandsetRoute(am);
    }

    public static void setSpeakerphone(Context ctx, boolean on)
    {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        applySpeakerphone(am, on);
    }

    /**
     * Logs the prior mode and speaker state, then turns the speaker off; mode NORMAL is used when
     * TeleConfig reports tele available, otherwise MODE_IN_COMMUNICATION.
     */
    public static void applyHandsetRoute(AudioManager am)
    {
        final int omode = am.getMode();
        final boolean ospeaker = am.isSpeakerphoneOn();

        LogUtil.logInfo("Zi.AudioHelper", "selectHandset. mode=" + omode + ", speaker=" + ospeaker);
        if (TeleConfig.isTeleAvailable()) {
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }
        else {
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public static void applySpeakerphone(AudioManager am, boolean on) {
        final int omode = am.getMode();
        final boolean ospeaker = am.isSpeakerphoneOn();

        // When the speaker already matches and the mode is already NORMAL, nothing changes and
        // only the info log runs.
        if ((ospeaker != on) || (omode != AudioManager.MODE_NORMAL)) {
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(on);

            // If the mode did not stay NORMAL, all routes are cleared and the settings applied
            // once more; the error log records the before>after state, and the return skips the
            // info log.
            if (am.getMode() != AudioManager.MODE_NORMAL) {
                resetAudioRoute(am);
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(on);

                LogUtil.logError("Zi.AudioHelper", "Speaker! mode=" + omode
                        +">" + am.getMode() + ", speaker=" + ospeaker
                        +">" + am.isSpeakerphoneOn() + ", isMusic=" + am.isMusicActive()
                        + ", Fixed=" + am.isVolumeFixed());
                return;
            }
        }

        LogUtil.logInfo("Zi.AudioHelper", "Speaker. mode=" + omode
                +">" + am.getMode() + ", speaker=" + ospeaker
                +">" + am.isSpeakerphoneOn());
    }

    /**
     * Does nothing for null; otherwise forces NORMAL mode and turns off Bluetooth SCO, speaker and
     * wired-headset routing.
     */
    private static void resetAudioRoute(AudioManager am)
    {
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn(false);
            am.setWiredHeadsetOn(false);
        }
    }
}
