/*
 * Coordinates calls on a PSTN line and numbered SIP lines. Line sessions report status through
 * syncStatus, which keeps a list of CallRecord entries and picks one as the active call. Dial
 * requests, string commands and JSON settings enter through dial, executeCommand and
 * handleSettings, and go to the PstnSession or SipSessionManager by active line id: 0 for PSTN,
 * above 0 for SIP. Audio starts and stops on worker threads that share talkingPeer, a sequence
 * counter and a stopping flag. Recorded PCM files are renamed by moveRecordFiles and encoded into
 * one AMR file by saveRecords, while a background thread prunes old recordings.
 */
package com.bratanex.tele;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bratanex.dialer.DeviceProfile;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.MissedCallNotifier;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.SubscriptionTokenManager;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.tele.number.AreaCodes;
import com.bratanex.dialer.ui.setup.DssKeysSetupActivity;
import com.bratanex.dialer.ui.setup.ExtensionSetupActivity;
import com.bratanex.dialer.ui.setup.PstnSetupActivity;
import com.bratanex.dialer.ui.setup.RegionSelectorActivity;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.ui.setup.SipAccountSetupActivity;
import com.bratanex.dialer.ui.setup.TeleSetupActivity;
import com.bratanex.led.Led;
import com.bratanex.media_stream.MediaStream;
import com.bratanex.sip.Media;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.call.SipSessionManager;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.pstn.PstnSession;
import com.bratanex.util.LicenseUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeleSession {
    /**
     * Magic bytes written at the start of every saved AMR file; saveRecords also uses its length
     * to spot a file that received no audio and delete it.
     */
    private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

    /**
     * Line used when a dial request names none: "pstn" or a SIP line name such as "sip1".
     * initDefaultLine resets it from the PSTN setting.
     */
    private String defaultLine = "pstn";
    /**
     * Set by a RING/HANGUP event and cleared by clearHangupPending. While set, updateLed shows
     * mode 2 for any status other than -1 and below, 0, 1 and 3.
     */
    private boolean hangupPending = false;
    /**
     * Line id of the active call: -1 when there is none, 0 for PSTN, 1 and up for a SIP line.
     * endCall, answerRingingCall, canHookFlash and the video commands all route on it.
     */
    private int activeLineIndex = -1;
    private String activeKey;
    private String activePeer;
    /**
     * Status of the active call, or of the default line once no call is above 0. isOnline treats 0
     * and above as online, and playRingtone treats 1 as ringing.
     */
    private int status;
    /**
     * Last status reported for the default line; syncStatus copies it into status when no call
     * remains in a state above 0.
     */
    private int pstnStatus;
    private TeleService service;
    private TeleReceiver listener;
    /**
     * Known calls in arrival order, keyed "PSTN:<number>" or "SIP<n>:<number>"; only syncStatus
     * adds or removes entries.
     */
    private List<CallRecord> lines;
    private AudioStreamManager audioController;
    private Media localMedia;
    private Media remoteMedia;
    private Object talkingHandle;
    private PstnSession pstnLine;
    private SipSessionManager sipLine;
    private boolean pstnHeld = false;
    private boolean networkOnline = false;
    private boolean muteEnabled = false;
    private boolean ledBright = true;
    private Handler handler;
    private long ringStartTime;
    private long waitStartTime;
    private boolean inStreaming;
    private boolean inRecording;
    private boolean recordPending;
    private int recordCount;
    /**
     * Peer whose audio stream is running, or null. Volatile because the stopTalking worker thread
     * clears it.
     */
    private volatile String talkingPeer;
    private boolean voicemailMode = false;
    private boolean voicemailPlaying = false;
    /**
     * True from the moment stopTalking accepts a request until its worker thread ends.
     * startTalking waits on it, and a second stopTalking is ignored meanwhile.
     */
    private volatile boolean stopping = false;
    /**
     * Bumped by every accepted startTalking and stopTalking, so a finishing stop thread clears
     * talkingPeer only if nothing started after it.
     */
    private int sequence = 0;
    /**
     * Set by endCall together with endKey. Cleared when syncStatus removes that call, or consumed
     * by onFileStreamClosed to skip restarting the stream.
     */
    private boolean endCallPending = false;
    private String endKey = null;
    private FreeSpaceThread freeSpaceThread;
    private boolean sipEnabled;
    private boolean handFree;
    /**
     * -2 here and -1 in savedVolume mean no voicemail volume is saved; restoreVoicemailVolume acts
     * only when both hold real values.
     */
    private int savedAudioMode = -2;
    private int savedVolume = -1;
    private String recordPath = null;

    /**
     * Both line sessions are built before initDefaultLine, which reads them. The free-space thread
     * starts here and waits until saveRecords gives it a directory.
     */
    public TeleSession(TeleService service, TeleReceiver listener) {
        this.service = service;
        this.listener = listener;

        this.lines = new ArrayList<CallRecord>();

        Led.init(service);
        if(TeleConfig.isTeleAvailable()) {
            Led.open();
        }
        this.pstnLine = new PstnSession(service, this);
        this.sipLine = new SipSessionManager(service, this);
        AudioFocusHelper.init(service);
        MediaStream.init(service, this, PstnConfig.getSipPortD());
        this.audioController = new AudioStreamManager(service);
        // new Handler() binds to the calling thread's Looper and throws on a thread without one;
        // the handler then stays null, and postRingtone and startWaitingTone create it later.
        try {
            this.handler = new Handler();
        }
        catch(Exception ex) {
            LogUtil.logErrorThrowable("ZiTEL.TeleSession", "new TeleSession()", ex);
        }
        this.freeSpaceThread = new FreeSpaceThread();
        this.freeSpaceThread.start();
        this.initDefaultLine();
    }

    /**
     * With PSTN in use the default line is "pstn" with the device state; otherwise the SIP manager
     * picks a registered line and its status. The LED is refreshed only when the line name
     * changes, compared without case, so "PSTN" and "pstn" count as the same.
     */
    private void initDefaultLine() {
        String oldLine = this.defaultLine;
        this.sipEnabled = PstnConfig.isNotUsePstn();
        if(!this.sipEnabled) {
            this.defaultLine = "pstn";
            this.pstnStatus = this.pstnLine.getState();
        }
        else if(this.sipLine != null) {
            this.defaultLine = this.sipLine.findRegisteredLine();
            this.pstnStatus = this.sipLine.lineStatus(this.defaultLine);
        }
        if(!sameString(this.defaultLine, oldLine)) {
            LogUtil.logError("ZiTEL.TeleSession", "setDefaultLine >> " + this.defaultLine + ", status=" + this.pstnStatus);
            this.updateLed(this.status);
        }
    }

    /**
     * Synchronized on this instance, the same lock the stopTalking worker holds while it compares
     * its own number against sequence.
     */
    private synchronized int nextSequence() {
        return ++this.sequence;
    }

    private void endVoicemail() {
        if(this.voicemailMode) {
            this.voicemailMode = false;
            this.listener.exitVoicemailMode();
            this.restoreVoicemailVolume();
        }
    }

    /**
     * Records the current audio mode and voice-call volume, then sets that stream's volume to 0;
     * restoreVoicemailVolume later writes the saved volume back.
     */
    private void saveVoicemailVolume() {
        AudioManager audioManager = (AudioManager) this.service.getSystemService(Context.AUDIO_SERVICE);
        this.savedAudioMode = audioManager.getMode();
        this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        LogUtil.logDebug("ZiTEL.TeleSession", "saveVomailVolume: mode=" + this.savedAudioMode + ", volume=" + this.savedVolume);
    }

    /**
     * Writes the saved volume back even if the audio mode has changed since saving; a mismatch is
     * only logged. Both fields are reset afterwards, so a second call does nothing.
     */
    private void restoreVoicemailVolume() {
        if(this.savedAudioMode != -2 && this.savedVolume >= 0) {
            AudioManager audioManager = (AudioManager) this.service.getSystemService(Context.AUDIO_SERVICE);
            if(this.savedAudioMode != audioManager.getMode()) {
                LogUtil.logDebug("ZiTEL.TeleSession", "exitVomailVolume: getMode=" + audioManager.getMode()
                        + ", volumeMode=" + this.savedAudioMode);
            }
            else {
                LogUtil.logDebug("ZiTEL.TeleSession", "exitVomailVolume: mode=" + this.savedAudioMode + ", volume=" + this.savedVolume);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.savedVolume, 0);
            this.savedVolume = -1;
            this.savedAudioMode = -2;
        }
    }

    /**
     * Left-pads the id with zeros to 13 digits. For 1234567890 (10 digits), substring(9) yields
     * three zeros, giving "0001234567890"; ids of 13 or more digits pass unchanged. This 13-digit
     * form is what recordFileFilter accepts.
     */
    private String formatId(long id) {
        String result = Long.toString(id);
        if(result.length() < 13) {
            result = "000000000000".substring(result.length() - 1) + result;
        }
        return result;
    }

    /**
     * Format 1 appends the formatted time, the prefix and both suffix numbers to the padded id,
     * separated by dashes; any other format uses the padded id alone. Only the plain form gives
     * the 17-character "<13 digits>.amr" names that recordFileFilter accepts.
     */
    private String buildRecordName(long id, String prefix, int suffix, long suffix2) {
        String ext;
        if(SetupOptions.recordFileNameFormat == 1) {
            StringBuffer name = new StringBuffer();
            name.append(this.formatId(id)).append('-');
            name.append(TimeUtils.formatDateTime(id, false)).append('-');
            name.append(prefix).append('-').append(suffix).append('-').append(suffix2);
            ext = name.toString();
        }
        else {
            ext = this.formatId(id);
        }
        return ext;
    }

    /**
     * Static pass-through to SubscriptionTokenManager.checkVerification with the three strings in
     * the same order.
     */
    public static String resolveName(Context context, String a, String b, String c) {
        return SubscriptionTokenManager.checkVerification(context, a, b, c);
    }

    private int startRecordFile(String file, boolean append) {
        return this.audioController.startRecord(file, append);
    }

    /**
     * Stamps ringStartTime before posting, so playRingtone can tell whether startRingtoneTimer ran
     * in between. With no handler, a call made off the main thread plays at once on that thread;
     * on the main thread a handler is created first.
     */
    private void postRingtone(int action, String peer) {
        this.ringStartTime = System.currentTimeMillis();
        if(this.handler == null) {
            LogUtil.logError("ZiTEL.TeleSession", action + ".startRingtone: new handler() ... tel=" + peer); 
            if(Looper.getMainLooper() != Looper.myLooper()) {
                this.playRingtone(action, peer);
                return;
            }
            this.handler = new Handler();
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                TeleSession.this.playRingtone(action, peer);
            }
        });
    }

    /**
     * Copies the record's line id, key, peer and state into the active fields and tells the
     * listener. With forceRing and a ringing record (state 1) it rings again. Otherwise, if the
     * "hold:" command stopped PSTN audio and this is the PSTN call, audio restarts over loopback
     * on PstnConfig.getSipPortB with the same "pstn" handle that hold used.
     */
    private void activateLine(int index, boolean forceRing) {
        this.activeLineIndex = this.lines.get(index).sipId;
        this.activeKey = this.lines.get(index).callKey;
        this.activePeer = this.lines.get(index).remoteNumber;
        this.status = this.lines.get(index).getState();
        this.listener.switchActiveCall(this.activeKey);
        if(forceRing && this.status == 1) {
            this.notifyRing(0, true, this.activePeer);
            LogUtil.logDebug("ZiTEL.TeleSession", "activeLine: Current >> key=" + this.activeKey + ", Ringing ...");
        }
        else {
            LogUtil.logDebug("ZiTEL.TeleSession", "activeLine: Current >> key=" + this.activeKey + ", pstnHeld=" + this.pstnHeld);
            if(this.pstnHeld && "PSTN:pstn".equals(this.activeKey)) {
                this.pstnHeld = false;
                Media.Config config = new Media.Config("127.0.0.1", PstnConfig.getSipPortB(), 3);
                String rtp = "127.0.0.1";
                Media inMedia = new Media(rtp, config, null);
                this.startTalking(false, this.activeKey, null, inMedia, "pstn", "Resume...");
            }
        }
    }

    /**
     * Accepts directory names of exactly six digits, the same length as the six leading date
     * characters saveRecords uses for its subdirectory.
     */
    private static FilenameFilter recordDirFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name != null && name.length() == 6 && StringUtil.isDigits(name);
        }
    };

    /**
     * Accepts names of 17 characters ending in ".amr" whose first 13 characters are digits, the
     * plain padded-id form from formatId.
     */
    private static FilenameFilter recordFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name != null && name.length() == 17 && name.endsWith(".amr") && StringUtil.isDigits(name.substring(0, 13));
        }
    };

    /**
     * Deletes the oldest recordings until free space reaches minFreeMB. Names are sorted as
     * strings, so smaller directory names and ids come first. recordDirectory is joined to names
     * without a separator, so it must end with one. Example: 50 MB free with a 200 MB minimum
     * needs 150 MB; directories are scanned until their files total 150 MB or more, then files are
     * deleted oldest first until the deleted bytes reach 150 MB.
     */
    private static void freeRecordSpace(String recordDirectory, int currentFreeMB, int minFreeMB) {
        List<String> recordDirList = new ArrayList<String>();

        String[] subDirs = new File(recordDirectory).list(recordDirFilter);
        if(subDirs == null) return;
        // Insertion sort: each name goes before the first entry that compares greater, so the list
        // ends up ascending.
        for(String subDir : subDirs) {
            int index = 0;
            while(index < recordDirList.size() && subDir.compareTo(recordDirList.get(index)) >= 0) {
                ++index;
            }
            if(index < recordDirList.size()) {
                recordDirList.add(index, subDir);
            }
            else {
                recordDirList.add(subDir);
            }
        }

        long totalSize = 0;
        long currentSize;
        List<String> recordFileList = new ArrayList<String>();
        // Gathers files directory by directory and stops early once the files gathered so far
        // could cover the shortfall; totalSize >> 20 turns bytes into whole megabytes.
        for (String recordDir : recordDirList) {
            currentSize = 0;
            String[] recordFiles = new File(recordDirectory + recordDir).list(recordFileFilter);
            for(String fileName : recordFiles) {
                String filterName = recordDir + "/" + fileName;
                int index = 0;
                while(index < recordFileList.size() && filterName.compareTo(recordFileList.get(index)) >= 0) {
                    ++index;
                }
                if(index < recordFileList.size()) {
                    recordFileList.add(index, filterName);
                }
                else {
                    recordFileList.add(filterName);
                }
                File recordFile = new File(recordDirectory + filterName);
                long fileSize = recordFile.length();
                currentSize += fileSize;
                LogUtil.logDebug("ZiTEL.TeleSession", index + "/" + recordFileList.size() + ": " + fileSize + "/" + currentSize + recordDirectory + filterName);
            }
            totalSize += currentSize;
            if(currentFreeMB + (totalSize >> 20) >= minFreeMB) {
                break;
            }
        }

        // mbFreed counts only whole megabytes, so deletion continues until the rounded-down total
        // closes the gap.
        int mbFreed = 0;
        totalSize = 0;
        for(int i = 0; i < recordFileList.size() && currentFreeMB + mbFreed < minFreeMB; ++i) {
            File recordFile = new File(recordDirectory + recordFileList.get(i));
            long fileSize = recordFile.length();
            totalSize += fileSize;
            recordFile.delete();
            mbFreed = (int) (totalSize >> 20);
            LogUtil.logDebug("ZiTEL.TeleSession", i + ": Free " + fileSize + "/" + totalSize + " > " + mbFreed + "M - " + recordDirectory + recordFileList.get(i));
        }
    }

    /**
     * Drops the ring if startRingtoneTimer stamped waitStartTime after this ring was posted. It
     * also drops it when the only call is not in status 1; with two or more calls it plays even
     * when the active status is not 1.
     */
    private void playRingtone(final int action, final String peer) {
        if(this.waitStartTime > this.ringStartTime) {
            LogUtil.logInfo("ZiTEL.TeleSession", action + ".startRingtone broken! " + this.waitStartTime + ">" + this.ringStartTime);
            return;
        }
        if(this.status != 1 && this.lines.size() == 1) {
            LogUtil.logError("ZiTEL.TeleSession", "startRingtone: broken! status=" + this.status);
            if(this.status != 1) {
                return;
            }
        }
        LogUtil.logDebug("ZiTEL.TeleSession", action + ".startRingtone .. tel=" + peer + ", status=" + this.status + this.ringStartTime);
        this.audioController.startRingtone(action, this.service, peer, this.pstnLine.getOffHook(), this.ringStartTime);
        LogUtil.logInfo("ZiTEL.TeleSession", action + ".startRingtone done. " + (System.currentTimeMillis() - this.ringStartTime) + "ms.");
    }

    /**
     * startRecording reads this flag to choose between recording at once and deferring the
     * request.
     */
    private void setInStreaming(int action, boolean val) {
        this.inStreaming = val;
    }

    /**
     * Maps status to an LED mode: -1 and below or 0 give mode 0, 1 gives 1, 3 gives 2, and any
     * other value gives 2 while a hangup is pending and 0 otherwise. The first argument is 1 when
     * the network is online or SIP is in use, and brightness is 255 or 31 by ledBright. Nothing
     * changes when telephony is unavailable.
     */
    private void updateLed(int status) {
        if(TeleConfig.isTeleAvailable()) {
            int redsrv = this.networkOnline || this.sipEnabled ? 1 : 0;
            int bright = this.ledBright ? 255 : 31;
            if(status <= -1) {
                Led.update(redsrv, 0, bright);
            }
            else if(status == 0) {
                Led.update(redsrv, 0, bright);
            }
            else if(status == 1) {
                Led.update(redsrv, 1, bright);
            }
            else if(status == 3) {
                Led.update(redsrv, 2, bright);
            }
            else {
                Led.update(redsrv, this.hangupPending ? 2 : 0, bright);
            }
        }
    }

    /**
     * Null-safe, case-insensitive equality: two nulls match, and one null never matches.
     */
    private boolean sameString(String a, String b) {
        if(a == null && b == null) {
            return true;
        }
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * Expects a four-character line name, a colon, then the peer; "sip1:2001" dials 2001 on sip1
     * as a conference call. Shorter input, no colon at index 4, or a nonzero dial result gives
     * false.
     */
    private boolean isConfCommand(String number) {
        if(number.length() >= 5) {
            if(number.charAt(4) != ':') {
                return false;
            }
            String peer = number.substring(5);
            String line = number.substring(0, 4).toLowerCase();
            int retn = this.dial(peer, line, true);
            if(retn == 0) {
                return true;
            }
        }
        return false;
    }

    private void markEndCall(String key) {
        this.endCallPending = true;
        this.endKey = key;
    }

    /**
     * Renames tmprec1..N.pcm to savrec1..N.pcm in directory 4, deleting any older savrec file of
     * the same name first. It returns recordCount rather than the number actually moved;
     * saveRecords reads the savrec files by that count.
     */
    int moveRecordFiles() {
        int count = this.recordCount;
        if(count > 0) {
        	LogUtil.logDebug("ZiTEL.TeleSession", "moveRecordFiles: recCntr=" + count);
        }
        int moved = 0;
        for(int i = 1; i <= count; ++i) {
            String srcpath = SetupOptions.getDirectory(4) + "tmprec" + i + ".pcm";
            String savpath = SetupOptions.getDirectory(4) + "savrec" + i + ".pcm";
            File savfile = new File(savpath);
            savfile.delete();
            File srcfile = new File(srcpath);
            if(srcfile.renameTo(savfile)) {
                ++moved;
                LogUtil.logDebug("ZiTEL.TeleSession", moved + ": " + srcpath + " >> " + savpath);
            }
        }
        return count;
    }

    /**
     * Encodes savrec1..fileCount.pcm into one AMR file named by buildRecordName, under a
     * subdirectory taken from the first six date characters, deleting each PCM file after use.
     * Returns -1 when both primary and fallback storage fail, otherwise the sum of each PCM length
     * shifted right by 4 (a 32000-byte file adds 2000). With fileCount 0 nothing is written and 0
     * is returned.
     */
    int saveRecords(long time, int fileCount, String fromPeer, int duration, long length) {
        FileOutputStream amrFile = null;
        int totalSize = 0;
        int recordLength = 0;
        int pcmFile;
        this.inRecording = false;

        LogUtil.logDebug("ZiTEL.TeleSession", "saveRecords: id=" + time + ", recCntr=" + fileCount);
        if(fileCount > 0) {
            String dirPath = SetupOptions.getDirectory(3);
            String filePath = TimeUtils.formatDate(time, false).substring(0, 6) + "/";
            String recordPath = dirPath + filePath;
            this.recordPath = recordPath + this.buildRecordName(time, fromPeer, duration, length) + ".amr";
            LogUtil.logDebug("ZiTEL.TeleSession", "saveRecord (" + fileCount + ") to " + this.recordPath + " ...");

            try {
                File dirFile = new File(recordPath);
                if(!dirFile.exists()) {
                    dirFile.mkdir();
                }
                amrFile = new FileOutputStream(this.recordPath);
            }
            catch(Exception ex) {
                LogUtil.logWarnThrowable("ZiTEL.TeleSession", "Storage error", ex);
                dirPath = SetupOptions.getDirectory(5) + filePath;
                if(recordPath.equals(dirPath)) {
                    this.broadcastEvent("RECORD", "DSKFULL", null, null);
                    return -1;
                }
                recordPath = dirPath;
                this.broadcastEvent("RECORD", "EXDSKERR", null, null);
            }

            try {
                // amrFile is still null only after the fallback above, so the record name is
                // rebuilt for the new directory.
                if(amrFile == null) {
                    File dirFile = new File(recordPath);
                    if(!dirFile.exists()) {
                        dirFile.mkdir();
                    }
                    this.recordPath = recordPath + this.buildRecordName(time, fromPeer, duration, length) + ".amr";
                    amrFile = new FileOutputStream(this.recordPath);
                }

                // encode the PCM files to AMR through android.media.AmrInputStream
                Class<?> amrClass = Class.forName("android.media.AmrInputStream");
                // AmrInputStream is reached by reflection: its InputStream constructor is used,
                // and read(byte[], int, int) and close are found by name and parameter count among
                // its public methods.
                Method[] methods = amrClass.getMethods();
                amrFile.write(AMR_HEADER);
                totalSize += AMR_HEADER.length;
                Constructor<?> constructor = amrClass.getConstructor(new Class[] { InputStream.class });
                // Each PCM file gets its own encoder. A failure on one file is logged and the loop
                // moves on, leaving that PCM file undeleted if the failure came before the delete.
                for(pcmFile = 1; pcmFile <= fileCount; ++pcmFile) {
                    String srcFile = SetupOptions.getDirectory(4) + "savrec" + pcmFile + ".pcm";
                    LogUtil.logDebug("ZiTEL.TeleSession", "Reading pcm file " + srcFile);
                    try {
                        InputStream srcFileStream = new FileInputStream(srcFile);
                        Object srcFileObj = constructor.newInstance(srcFileStream);
                        for(Method method : methods) {
                            Class<?>[] params = method.getParameterTypes();
                            if("read".equals(method.getName()) && params.length == 3) {
                                int totalRead = 0;
                                byte[] buffer = new byte[1024];
                                int bytesRead;
                                // the encoder answers 0 while a frame is still being encoded ("try again"); -1 ends the file
                                while((bytesRead = ((Integer) method.invoke(srcFileObj, buffer, Integer.valueOf(0), Integer.valueOf(1024))).intValue()) >= 0) {
                                    amrFile.write(buffer, 0, bytesRead);
                                    totalSize += bytesRead;
                                    totalRead += bytesRead;
                                }
                                LogUtil.logDebug("ZiTEL.TeleSession", "Saving " + totalRead + "B. from " + srcFile);
                                break;
                            }
                        }
                        for(Method method : methods) {
                            if("close".equals(method.getName())) {
                                method.invoke(srcFileObj);
                                break;
                            }
                        }
                        File tmpFile = new File(srcFile);
                        // The PCM size is taken before deletion and feeds the returned length.
                        recordLength = (int) (recordLength + (tmpFile.length() >> 4));
                        tmpFile.delete();
                    }
                    catch(Exception ex) {
                        LogUtil.logWarnThrowable("ZiTEL.TeleSession", "", ex);
                    }
                }
                amrFile.close();

                // Strips the date subdirectory so the space check works on the recordings root,
                // the layout freeRecordSpace walks.
                if(recordPath.endsWith(filePath)) {
                    recordPath = recordPath.substring(0, recordPath.length() - filePath.length());
                }
                // With keep-free enabled the background thread gets the root and is woken;
                // SetupOptions.listPageSize is passed as its megabyte minimum.
                if(TeleConfig.isKeepFreeMB()) {
                    this.freeSpaceThread.setSpaceCheck(recordPath, SetupOptions.listPageSize);
                    this.freeSpaceThread.wakeUp();
                }
                else {
                    SetupOptions.getFreeMegabytes(recordPath);
                }
            }
            catch(Exception ex) {
                LogUtil.logWarnThrowable("ZiTEL.TeleSession", "Warning - ", ex);
                if(amrFile != null) {
                    try {
                        amrFile.close();
                    }
                    catch(IOException amrError) {
                    }
                }
            }

            // A file holding only the 6-byte header received no audio and is removed.
            File amrFile2 = new File(this.recordPath);
            if(amrFile2.exists() && amrFile2.length() == AMR_HEADER.length) {
                amrFile2.delete();
                LogUtil.logError("ZiTEL.TeleSession", "Record file is BAD, deleted.");
            }
        }
        return recordLength;
    }

    /**
     * Returns -4 when whitelist-only dialing blocks the number; strings starting with "AT" skip
     * that check. An AT string not aimed at a sip line goes straight to the PSTN AT handler.
     * Otherwise the result is whatever the chosen line's dial or handleAt returns, and
     * isConfCommand treats 0 as success.
     */
    public int dial(String rawNumber, String requestedLine, boolean isConference) {
        int retn;
        if(TeleConfig.isDialOnlyWhiteList() && !rawNumber.startsWith("AT") && !this.listener.isWhitelisted(rawNumber)) {
            LogUtil.logError("ZiTEL.TeleSession", rawNumber + " NOT in White-list, disabled.");
            Bundle bundle = new Bundle();
            Intent intent = new Intent("bratanex.tele.TELE_NOTIFY");
            bundle.putString("act", "ATD");
            bundle.putString("msg", "DIALONLYWLIST");  // notify dialer only whitelist mode
            intent.putExtras(bundle);
            SysUtil.sendDialerBroadcast(this.service, intent);
            return -4;
        }
        LogUtil.logDebug("ZiTEL.TeleSession", "dial " + rawNumber + " ... " + requestedLine + ", PstnCfg:" + PstnConfig.isDetected() + ", " + PstnConfig.getActiveExtNo() + "," + PstnConfig.isExtEnabled());
        if(rawNumber.startsWith("AT") && (requestedLine == null || !requestedLine.startsWith("sip"))) {
            return this.pstnLine.handleAt(rawNumber, requestedLine);
        }
        int lineIndex;
        String localCode;
        String prefixDigit;
        // With no line named: while the network is offline, the first SIP line from 1 to
        // deviceType - 1 with status 0 or more is taken, falling back to the default line; while
        // online, PSTN is used.
        if(requestedLine == null) {
            if(!this.networkOnline) {
                for(lineIndex = 1; lineIndex < DeviceProfile.deviceType; ++lineIndex) {
                    if(this.getLineStatus("sip" + lineIndex) >= 0) {
                        requestedLine = "sip" + lineIndex;
                        break;
                    }
                }
                if(requestedLine == null) {
                    requestedLine = this.defaultLine;
                }
            }
            else {
                requestedLine = "pstn";
            }
        }
        if(requestedLine != null && requestedLine.startsWith("sip")) {
            if(this.sipLine == null) {
                LogUtil.logError("ZiTEL.TeleSession", "SipSession is null! dialWith=" + requestedLine);
            }
            localCode = SipAccount.findArea(requestedLine);
            if(localCode != null) {
                rawNumber = AreaCodes.applyAreaCode(this.service, rawNumber, localCode);
            }
            // The extension prefix is added only to numbers longer than six characters that lack
            // it: with prefix "9", "5551234" becomes "95551234", while "1234" is left alone.
            prefixDigit = SipAccount.findExtPrefix(requestedLine);
            if(prefixDigit != null && rawNumber.length() > 6 && !rawNumber.startsWith(prefixDigit)) {
                rawNumber = prefixDigit + rawNumber;
            }
            LogUtil.logInfo("ZiTEL.TeleSession", "sipLocal=" + localCode + ", ext=" + prefixDigit + " >> " + rawNumber);
            retn = this.sipLine.dial(rawNumber, requestedLine, isConference);
        }
        else {
            // For PSTN, non-dial characters are stripped, and numbers whose first character is at
            // or below '9' in ASCII (digits, and also '*', '#' and '+') are rewritten by
            // PstnHelper.transNumber before handleAt.
            String peer = PhoneSpamLookup.stripNonDialChars(rawNumber);
            if(peer.length() > 0 && peer.charAt(0) <= '9') {
                peer = PstnHelper.transNumber(this.service, peer, true);
            }
            retn = this.pstnLine.handleAt(peer, requestedLine);
            rawNumber = peer;
        }
        LogUtil.logDebug("ZiTEL.TeleSession", "dial " + rawNumber + " ... " + requestedLine + " > retn=" + retn);
        return retn;
    }

    public SipSessionManager getSipLine()
    {
        return sipLine;
    }

    /**
     * Merges one line status report into the call list and returns the active key; lineId 2 with
     * number 100 gives "SIP2:100". A report matches a stored call when its key starts with the
     * stored key. Code 0 removes the call, any other code updates it, and an unmatched code above
     * 0 adds a new call. Negative codes or a null number skip the list and update only the
     * default-line and overall status.
     */
    public synchronized String syncStatus(int lineId, int code, String remoteNumber) {
        boolean isFound = false;
        boolean isRing = false;
        String callKey = (lineId == 0 ? "PSTN" : "SIP" + lineId) + ":" + remoteNumber;
        LogUtil.logDebug("ZiTEL.TeleSession", "syncStatus: status=" + code + ", key=" + callKey + ", activeKey=" + this.activeKey);
        if(code > -1 && remoteNumber != null) {
            int i;
            for(i = 0; i < this.lines.size(); ++i) {
                if(callKey.startsWith(this.lines.get(i).callKey)) {
                    isFound = true;
                    if(code == 0) {
                        this.lines.remove(i);
                        // Removing the call that endCall targeted clears the pending end, so
                        // onFileStreamClosed will not skip its next restart.
                        if(callKey.equals(this.endKey)) {
                            this.endCallPending = false;
                            this.endKey = null;
                        }
                        // Losing the active call sets isRing, so the call promoted below rings
                        // again if it is ringing.
                        if(callKey.equals(this.activeKey)) {
                            isRing = true;
                            this.activePeer = null;
                            this.activeKey = null;
                            this.activeLineIndex = -1;
                        }
                    }
                    else {
                        // Code 3 may carry a longer number than first stored, for example
                        // "SIP1:100" becoming "SIP1:100123"; the stored key and number are
                        // widened, and the active key follows if this call was active.
                        if(code == 3 && callKey.length() > this.lines.get(i).callKey.length()) {
                            if(this.lines.get(i).callKey.equals(this.activeKey)) {
                                this.activeKey = callKey;
                                this.activePeer = remoteNumber;
                            }
                            this.lines.get(i).callKey = callKey;
                            this.lines.get(i).remoteNumber = remoteNumber;
                        }
                        this.lines.get(i).setState(code);
                        // Code 16 on the active call moves the active selection to the first other
                        // call and forces its ring.
                        if(code == 16 && callKey.equals(this.activeKey)) {
                            this.status = 16;
                            int j = 0;
                            while(j < this.lines.size()) {
                                if(!this.lines.get(j).callKey.equals(this.activeKey)) {
                                    this.activateLine(j, true);
                                    break;
                                }
                                ++j;
                            }
                        }
                    }
                    break;
                }
            }
            if(!isFound && code > 0) {
                this.lines.add(new CallRecord(lineId, remoteNumber, code));
            }
            if(this.activeKey == null && this.lines.size() > 0) {
                this.activateLine(0, isRing);
            }
            // With no calls left, any running audio stream is stopped as a request, which bypasses
            // the peer match.
            if(this.lines.size() < 1) {
                if(this.talkingPeer != null && this.stopTalking(true, this.talkingPeer, this.talkingHandle, "Reset status...")) {
                    LogUtil.logDebug("ZiTEL.TeleSession", "No Calls. stopTalking ... " + this.talkingPeer);
                }
                else {
                    LogUtil.logDebug("ZiTEL.TeleSession", "No calls. talkingPeer=" + this.talkingPeer);
                }
            }
            else {
                LogUtil.logDebug("ZiTEL.TeleSession", "Calls: " + this.lines.size() + ", current=" + this.activeKey + ", talkingPeer=" + this.talkingPeer);
            }
            i = 0;
            while(i < this.lines.size()) {
                LogUtil.logInfo("ZiTEL.TeleSession", i + ": " + this.lines.get(i).toString());
                ++i;
            }
        }
        // A null default line is rebuilt before its status is compared below.
        if(this.defaultLine == null) {
            this.initDefaultLine();
        }
        if((lineId == 0 ? "pstn" : "sip" + lineId).equals(this.defaultLine)) {
            this.pstnStatus = code;
        }
        // A positive code becomes the overall status directly. For 0 or a negative code, status
        // comes from the active call when several calls are above 0, from the single such call
        // when there is one, and otherwise from pstnStatus, after which SIP ports are reset and
        // all audio stopped.
        if(code > 0) {
            this.status = code;
            this.updateLed(this.status);
        }
        else {
            List<Integer> activeList = new ArrayList<Integer>();
            for(int i = 0; i < this.lines.size(); ++i) {
                if(this.lines.get(i).getState() > 0) {
                    activeList.add(i);
                }
            }
            if(activeList.size() > 1) {
                for(int i = 0; i < activeList.size(); ++i) {
                    if(this.lines.get(activeList.get(i).intValue()).callKey.equals(this.activeKey)) {
                        this.status = this.lines.get(activeList.get(i).intValue()).getState();
                        this.updateLed(this.status);
                        break;
                    }
                }
            }
            else if(activeList.size() == 1) {
                this.status = this.lines.get(activeList.get(0).intValue()).getState();
                this.updateLed(this.status);
            }
            else {
                this.status = this.pstnStatus;
                this.updateLed(this.status);
                LogUtil.logInfo("ZiTEL.TeleSession", "syncStatus: IDLE now!");
                if(this.sipLine != null) {
                    this.sipLine.resetPorts();
                }
                if(this.audioController != null) {
                    this.audioController.stopAll();
                }
            }
        }
        return this.activeKey;
    }

    /**
     * peer is cast to String and mapped to its line by the SIP manager, then rebroadcast as an
     * RVTS event whose message is the digit; an unknown peer is only logged.
     */
    public void onDtmfReceived(char dtmf, Object peer) {
        LogUtil.logDebug("ZiTEL.TeleSession", "onAudioDTMFReceived: dtmf=" + dtmf + ", peer=" + peer);
        String peerInfo = this.sipLine.findLineByPeer((String) peer);
        if(peerInfo != null) {
            this.broadcastEvent("RVTS", String.valueOf(dtmf), peerInfo, (String) peer);
        }
        else {
            LogUtil.logError("ZiTEL.TeleSession", "onAudioDTMFReceived: getLineByPeer return null! " + peer);
        }
    }

    public void onDtmfSendCompleted(int result, Object peer) {
        LogUtil.logDebug("ZiTEL.TeleSession", "onAudioDTMFSendCompleted: errno=" + result + ", peer=" + peer);
    }

    public void notifyRing(int action, boolean saveName, String tel) {
        String contactName = null;
        String number = null;
        if(tel != null) {
            int atPros = tel.indexOf('@');
            if(atPros > 0) {
                tel = tel.substring(0, atPros);
            }
        }
        if(tel != null) {
            String stripped = PstnHelper.stripExtPrefix(tel);
            if(stripped != null && stripped.length() >= 2) {
                // look up the caller's name here
                if(PhoneSpamLookup.isSuspiciousNumber(stripped)) {
                    stripped = PstnConfig.getAreaCode() + stripped;
                }
                contactName = PhoneSpamLookup.findContactName(this.service, stripped);
                number = stripped;
            }
        }
        if(SetupOptions.isQuietTime()) {
            if(contactName != null) {
                this.postRingtone(action, number);
            }
        }
        else if(saveName || number != null) {
            this.postRingtone(action, number);
        }
    }

    public void notifyPeerState(String peer, int state, boolean isGroup) {
    	this.listener.sendVideoStart(peer, state, isGroup);
    }

    public void updateContact(String peer, String contactName) {
        SubscriptionTokenManager.recordPendingCode(peer, contactName);
    }

    /**
     * Goes straight to the listener's setConfPeers; no broadcast is sent.
     */
    public void broadcastEvent(String act, String msg, String dev) {
        this.listener.setConfPeers(act, msg, dev);
    }

    public void broadcastEvent(String act, String msg, String dev, String peer) {
        this.broadcastEvent(act, msg, dev, peer, null);
    }

    /**
     * An LN event updates networkOnline and the LED and marks PSTN for a line broadcast; an IN
     * event from a SIP device marks that device, while an ONLINE IN from another device imports
     * tokens. RING/HANGUP, checked only when the IN test fails, sets hangupPending. Every event
     * reaches the listener and a TELE_NOTIFY broadcast; a marked line also gets a LINE_ACTION
     * broadcast and a service callback, "CONNECTED" for ONLINE and "DISCONNECTED" otherwise.
     */
    public void broadcastEvent(String act, String msg, String dev, String peer, String info2) {
        String lineType = null;
        if("LN".equals(act)) {
            this.networkOnline = "ONLINE".equals(msg);
            this.updateLed(this.status);
            LogUtil.logInfo("ZiTEL.TeleSession", act + "/" + msg + ", " + dev + ", " + peer);
            lineType = "PSTN";
        }
        this.listener.handleTeleNotify(act, msg, dev, peer, info2);
        if(TeleConfig.isTeleAvailable() && "IN".equals(act) && dev != null) {
            if(dev.startsWith("SIP")) {
                lineType = dev;
            }
            else if("ONLINE".equals(msg)) {
                SubscriptionTokenManager.importTokens(this.service, dev);
            }
        }
        else if("RING".equals(act) && "HANGUP".equals(msg)) {
            this.hangupPending = true;
            this.updateLed(this.status);
        }
        Bundle bundle = new Bundle();
        Intent intent = new Intent("bratanex.tele.TELE_NOTIFY");
        bundle.putString("act", act);
        bundle.putString("msg", msg);
        if(dev != null) {
            bundle.putString("dev", dev);
        }
        if(peer != null) {
            bundle.putString("peer", peer);
        }
        intent.putExtras(bundle);
        SysUtil.sendDialerBroadcast(this.service, intent);
        if(lineType != null && TeleConfig.isTeleAvailable()) {
            String status = "ONLINE".equals(msg) ? "CONNECTED" : "DISCONNECTED";
            Intent lineIntent = new Intent("bratanex.tele.LINE_ACTION");
            lineIntent.putExtra("type", lineType);
            lineIntent.putExtra("status", status);
            if(peer != null) {
                lineIntent.putExtra("reason", peer);
            }
            this.service.sendBroadcast(lineIntent);
            this.service.notifyCallStatus(lineType, status, peer);
        }
    }

    /**
     * Only types 5 and 9 are handled; any other type returns false without touching the database.
     * The dialer is told only when the delete reports success.
     */
    public boolean clearLists(int type) {
        String log;
        if(type == 5) {
            log = "CLR:BLIST";
        }
        else if(type == 9) {
            log = "CLR:WLIST";
        }
        else {
            return false;
        }
        DialerDatabase db = new DialerDatabase(this.service);
        db.open();
        boolean result = db.deleteCacheType(type);
        db.close();
        if(result) {
            Intent intent = new Intent("bratanex.dialer.ACTION");
            intent.putExtra("act", "SPAM");
            intent.putExtra("msg", log);
            SysUtil.sendDialerBroadcast(this.service, intent);
        }
        return result;
    }

    /**
     * Builds the same key form as syncStatus from line id and number, and returns that call's
     * connected flag, or false when no call matches.
     */
    public boolean getLineFlag(int line, String peer) {
        boolean flag = false;
        peer = (line == 0 ? "PSTN" : "SIP" + line) + ":" + peer;
        for(int i = 0; i < this.lines.size(); ++i) {
            if(this.lines.get(i).callKey.equals(peer)) {
                flag = this.lines.get(i).connected;
                break;
            }
        }
        return flag;
    }

    /**
     * Requests audio focus for the stream when toggle is true and abandons it otherwise, returning
     * the helper's result.
     */
    boolean applyFilter(int stream, boolean toggle) {
        if(toggle) {
            return AudioFocusHelper.requestFocus(stream);
        }
        else {
            return AudioFocusHelper.abandonFocus(stream);
        }
    }

    /**
     * The password travels as its MD5 hash under "adminPasswd". FLAG_ACTIVITY_NEW_TASK is required
     * when the context is not an activity, as with the service. Any failure to start returns
     * false.
     */
    public boolean startSetupActivity(Context context, String password, Class<?> activityClass) {
        try {
            Intent intent = new Intent(context, activityClass);
            intent.putExtra("adminPasswd", LogUtil.md5(password));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }

    /**
     * Unmuting first ends voicemail mode, which restores the saved volume. Exceptions are logged
     * and reported as no change.
     */
    public boolean setMicMute(Context context, boolean muteEnabled) {
        boolean isMuteChanged = false;
        try {
            if(!muteEnabled) {
                this.endVoicemail();
            }
            isMuteChanged = this.audioController.setMicMute(context, muteEnabled);
            return isMuteChanged;
        }
        catch(Exception e) {
            LogUtil.logErrorThrowable("ZiTEL.TeleSession", "setMicphoneMute", e);
            return false;
        }
    }

    /**
     * Accepts numbers of three or more characters starting with '0' whose remainder is in the
     * primary or secondary area-code list; "010" would be checked as "10". On a match the whole
     * number, leading zero included, is stored as the area code and the dialer is told to reload
     * setup.
     */
    public boolean handleDialCode(String number) {
        boolean isDialCode = false;
        if(number != null && number.length() >= 3 && number.charAt(0) == '0') {
            String code = number.substring(1);
            for(int i = 0; i < AreaCodes.primaryCodes.length; ++i) {
                if(AreaCodes.primaryCodes[i].equals(code)) {
                    isDialCode = true;
                    break;
                }
            }
            if(!isDialCode) {
                for (String secondaryCode : AreaCodes.secondaryCodes) {
                    if (secondaryCode.equals(code)) {
                        isDialCode = true;
                        break;
                    }
                }
            }
            if(isDialCode) {
                PstnConfig.setAreaCode(this.service, number);
                Bundle bundle = new Bundle();
                Intent intent = new Intent("bratanex.dialer.ACTION");
                bundle.putString("act", "SETUP");
                intent.putExtras(bundle);
                SysUtil.sendDialerBroadcast(this.service, intent);
            }
        }
        return isDialCode;
    }

    /**
     * Takes a full call key. Returns the new flag on a match, so clearing the flag on a known call
     * and missing the call both return false.
     */
    public boolean setLineFlag(String peer, boolean connected) {
        for(int i = 0; i < this.lines.size(); ++i) {
            if(this.lines.get(i).callKey.equals(peer)) {
                this.lines.get(i).connected = connected;
                return connected;
            }
        }
        return false;
    }

    boolean setHideNumber(boolean hide) {
        TeleConfig.setHideInNumber(this.service, hide);
        return true;
    }

    /**
     * Waits up to 50 × 25 ms (1.25 s) for a running stopTalking, then accepts when nothing is
     * playing, the request is a meeting (isRequest), or the peer is the current one. Media and
     * handle are kept so onFileStreamClosed and toggleMicMute can restart the stream. Returns true
     * when accepted, not when audio actually starts.
     */
    public boolean startTalking(final boolean isRequest, final String peer, final Media localConfig, final Media remoteConfig, final Object handle, String msg) {
        for(int i = 0; i < 50 && this.stopping; ++i) {
            LogUtil.logDebug("ZiTEL.TeleSession", "startTalking: waiting for stopTalking " + this.talkingPeer + " ... " + i * 25);
            SysUtil.sleepQuietly(25L);
        }
        if(this.talkingPeer == null || isRequest || this.talkingPeer.equals(peer)) {
            LogUtil.logInfo("ZiTEL.TeleSession", "startTalking: peer=" + peer + ", " + msg + ", inStreaming=" + this.inStreaming +
                    ", inRecording=" + this.inRecording + (isRequest ? ", Meeting" : ""));
            final int sequence = this.nextSequence();
            this.talkingPeer = peer;
            final long startMs = System.currentTimeMillis();
            this.localMedia = localConfig;
            this.remoteMedia = remoteConfig;
            this.talkingHandle = handle;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The call may have dropped to status 0 while this thread was starting; then
                    // nothing is streamed.
                    if(TeleSession.this.status == 0) {
                        LogUtil.logDebug("ZiTEL.TeleSession", sequence + ".startTalking: " + TeleSession.this.inStreaming + ", Status=" + 
                                TeleSession.this.status + ", " + (System.currentTimeMillis() - startMs));
                        return;
                    }
                    // With a single call whose ring is still playing, the ring is stopped before
                    // audio opens.
                    if(TeleSession.this.lines.size() == 1 && TeleSession.this.audioController.isRinging()) {
                        TeleSession.this.startRingtoneTimer(40);
                    }
                    // While voicemail is playing, the configured voicemail file is passed in. A
                    // result of 0 starts a new recording run, picking up a deferred request or
                    // auto-record.
                    int fileLen = TeleSession.this.audioController.startAudioStream(localConfig, remoteConfig, handle, TeleSession.this.voicemailPlaying ? TeleConfig.getVoiceMail() : null);
                    TeleSession.this.setInStreaming(0, true);
                    if(fileLen == 0) {
                        TeleSession.this.recordCount = 0; // reset
                        if(TeleSession.this.recordPending || SetupOptions.autoRecord) {
                            TeleSession.this.startRecording(2);
                        }
                    }
                    // The video mode is computed only when both sides offer video; a nonzero match
                    // means video is on, and both values go to the dialer in the streaming
                    // broadcast.
                    int videoCompat = 0;
                    if(localConfig != null && remoteConfig != null && localConfig.video != null && remoteConfig.video != null) {
                        videoCompat = remoteConfig.modeMatched(localConfig.video.config.mode, remoteConfig.video.config.mode);
                    }
                    boolean videoEnabled = videoCompat != 0;
                    LogUtil.logInfo("ZiTEL.TeleSession", sequence + ".startTalking done retn=" + fileLen + ". peer=" + TeleSession.this.talkingPeer + 
                            ", video=" + videoCompat + "/" + videoEnabled + ", Status=" + TeleSession.this.status + ", " + (System.currentTimeMillis() - startMs));
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
                    bundle.putString("act", "streaming");
                    bundle.putString("peer", TeleSession.this.talkingPeer);
                    bundle.putInt("videomode", videoCompat);
                    bundle.putBoolean("video", videoEnabled);
                    intent.putExtras(bundle);
                    SysUtil.sendDialerBroadcast(TeleSession.this.service, intent);
                }
            }).start();
            return true;
        }
        LogUtil.logError("ZiTEL.TeleSession", "Skiped. startTalking: peer=" + peer + ", talking=" + this.talkingPeer + ", " + msg);
        return false;
    }

    /**
     * Accepts under the same peer rule as startTalking but ignores a request while another stop
     * runs. The worker stops the ring, then the stream, and clears talkingPeer only if its
     * sequence is still the latest: stop takes 5, a start then takes 6, so the stop thread leaves
     * the new peer in place. It then clears stopping and voicemailPlaying and broadcasts the
     * stopped peer.
     */
    public boolean stopTalking(final boolean isRequest, String peer, final Object handle, String msg) {
        if(this.talkingPeer == null || isRequest || this.talkingPeer.equals(peer)) {
            if(this.stopping) {
                LogUtil.logDebug("ZiTEL.TeleSession", "Ignored. stopTalking: peer=" + peer + ", talking=" + this.talkingPeer + ", " + msg);
                return false;
            }
            this.stopping = true;
            final int sequence = this.nextSequence();
            final long startMs = System.currentTimeMillis();
            final String stoppedPeer = this.talkingPeer;
            LogUtil.logDebug("ZiTEL.TeleSession", sequence + ".stopTalking - " + this.inStreaming + ", talkingPeer=" + this.talkingPeer);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TeleSession.this.startRingtoneTimer(80);
                    int fileLen = TeleSession.this.audioController.stopAudioStream(handle, TeleSession.this.voicemailPlaying);
                    LogUtil.logInfo("ZiTEL.TeleSession", sequence + ".stopTalking done retn=" + fileLen + ". peer=" + TeleSession.this.talkingPeer +
                            ", Status=" + TeleSession.this.status + ", " + (System.currentTimeMillis() - startMs) + "ms");
                    synchronized(TeleSession.this) {
                        if(TeleSession.this.sequence == sequence) {
                            TeleSession.this.talkingPeer = null;
                        }
                    }
                    TeleSession.this.setInStreaming(1, false);
                    // A stop result of 0 also ends the recording flag.
                    if(fileLen == 0) {
                        TeleSession.this.inRecording = false;
                    }
                    TeleSession.this.stopping = false;
                    TeleSession.this.voicemailPlaying = false;
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
                    bundle.putString("act", "stopstream");
                    bundle.putString("peer", stoppedPeer);
                    intent.putExtras(bundle);
                    SysUtil.sendDialerBroadcast(TeleSession.this.service, intent);
                }
            }).start();
            return true;
        }
        LogUtil.logError("ZiTEL.TeleSession", "Skiped. stopTalking: peer=" + peer + ", talking=" + this.talkingPeer + ", " + msg);
        return false;
    }

    /**
     * Stamping waitStartTime makes any ring posted earlier but not yet played drop itself in
     * playRingtone.
     */
    public void startRingtoneTimer(int action) {
        this.waitStartTime = System.currentTimeMillis();
        this.audioController.stopRingtone(action, this.waitStartTime);
    }

    public void configurePstn(String key, String value) {
        this.pstnLine.sendCmdAsync(key, value);
    }

    boolean isPstnConnected() {
        return this.pstnLine.isReady();
    }

    /**
     * The caller's package, taken from the binder calling uid, must pass LicenseUtil.checkToken
     * with the "auth" value; without an "auth" key nothing runs and false is returned. Each action
     * sets retn its own way, and a JSONException from a missing required key is logged and the
     * retn value reached so far is returned.
     */
    boolean handleSettings(String actionJson) {
        boolean retn = false;
        String packageName = this.service.getPackageManager().getNameForUid(Binder.getCallingUid());
        try {
            boolean enabled;
            JSONObject actionObj = new JSONObject(actionJson);
            String authToken = actionObj.optString("auth", null);
            if(authToken != null) {
                boolean authed = LicenseUtil.checkToken(packageName, authToken);
                if(authed) {
                    String action = actionObj.optString("action");
                    // optString returns an empty string, not null, for a missing key, so an absent
                    // action matches no branch and false is returned.
                    if(action == null) {
                        return false;
                    }
                    if("callui".equals(action)) {
                        String activity = actionObj.optString("activity");
                        if(activity == null) {
                            activity = "";
                        }
                        retn = this.listener.setRingingActivity(packageName, activity);
                        int hookCtrl = actionObj.optInt("hookCtrl", -1);
                        if(hookCtrl >= 0) {
                            TeleConfig.setHookUpEnable(this.service, hookCtrl > 0);
                        }
                    }
                    else if("hookui".equals(action)) {
                        String activity = actionObj.optString("activity");
                        if (activity == null) {
                            activity = "";
                        }
                        retn = this.listener.setHookUpActivity(packageName, activity);
                    }
                    else if("syskey_ctrl".equals(action)) {
                        Intent intent;
                        String key = actionObj.getString("key");
                        intent = null;
                        if("HOME_KEY".equals(key)) {
                            intent = new Intent("com.bratanex.togglehome");
                            intent.putExtra("toggle", actionObj.getBoolean("enable"));
                        } 
                        else if("RECENT_APPS".equals(key)) {
                            intent = new Intent("com.bratanex.togglemission");
                            intent.putExtra("toggle", actionObj.getBoolean("enable"));
                        }
                        else if("HOME_DEF".equals(key)) {
                            intent = new Intent("com.bratanex.switchhome");
                            intent.putExtra("keycode", actionObj.getInt("keycode"));
                        }
                        else if("RECENT_DEF".equals(key)) {
                            intent = new Intent("com.bratanex.switchmission");
                            intent.putExtra("keycode", actionObj.getInt("keycode"));
                        }
                        if(intent != null) {
                            this.service.sendBroadcast(intent);
                        }
                    }
                    else if("statusbar".equals(action)) {
                        Intent intent = new Intent("com.bratanex.hidestatusbar");
                        intent.putExtra("hide", actionObj.getBoolean("hide"));
                        this.service.sendBroadcast(intent);
                    }
                    else if("hookenable".equals(action)) {
                        this.listener.setHookEnabled(actionObj.getBoolean("enable"));
                    }
                    else if("pkginstall".equals(action)) {
                        String pkgPath = actionObj.getString("pkgpath");
                        if(pkgPath != null) {
                            Intent installIntent = new Intent("com.bratanex.install");
                            installIntent.putExtra("file", pkgPath);
                            this.service.sendBroadcast(installIntent);
                        }
                    }
                    else if("setlocal".equals(action)) {
                        String local = actionObj.getString("local");
                        if(local != null) {
                            retn = this.handleDialCode(local);
                        }
                    }
                    else if("autorec".equals(action)) {
                        enabled = actionObj.getBoolean("autorec");
                        retn = enabled;
                        SetupOptions.autoRecord = enabled;
                    }
                    else if("vomail".equals(action)) {
                        enabled = actionObj.getBoolean("vomail");
                        retn = enabled;
                        TeleConfig.setVoiceMailEnable(this.service, enabled);
                        // The delay arrives in seconds and is clamped to 10–50 s: 5 becomes 10000
                        // ms, 30 stays 30000 ms, 90 becomes 50000 ms.
                        int voDelay = actionObj.getInt("delays") * 1000;
                        if(voDelay < 10000) {
                            voDelay = 10000;
                        }
                        else if(voDelay > 50000) {
                            voDelay = 50000;
                        }
                        TeleConfig.setVoMailDelay(this.service, voDelay);
                    }
                    else if("hide_number".equals(action)) {
                        enabled = actionObj.getBoolean("hide_number");
                        retn = enabled;
                        TeleConfig.setHideInNumber(this.service, enabled);
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent("bratanex.dialer.ACTION");
                        bundle.putString("act", "SETUP");
                        bundle.putString("msg", "HOOKSETUP");
                        intent.putExtras(bundle);
                        SysUtil.sendDialerBroadcast(this.service, intent);
                    }
                    else if("set_led".equals(action)) {
                        // Example: "G1128" gives color 1, mode 1 and brightness 128. An unknown
                        // color or mode character, or a brightness that is not all digits or lies
                        // outside 0–255, leaves retn false; success means Led.update returned 0.
                        String status = actionObj.getString("status");
                        if(status != null && status.length() >= 3) {
                            // status format: color (R/G/B), mode (0/1/2), then brightness 0..255
                            int redSrv;
                            if(status.charAt(0) == 'R') {
                                redSrv = 0;
                            }
                            else if(status.charAt(0) == 'G') {
                                redSrv = 1;
                            }
                            else if(status.charAt(0) == 'B') {
                                redSrv = 2;
                            }
                            else {
                                redSrv = -1;
                            }
                            int idle = 2;
                            if(status.charAt(1) == '0') {
                                idle = 0;
                            }
                            else if(status.charAt(1) == '1') {
                                idle = 1;
                            }
                            else if(status.charAt(1) != '2') {
                                idle = -1;
                            }
                            String intent = status.substring(2);
                            int brBasement = -1;
                            if(StringUtil.isDigits(intent)) {
                                brBasement = Integer.parseInt(intent);
                            }
                            if(redSrv >= 0 && idle >= 0 && brBasement >= 0 && brBasement <= 255) {
                                retn = Led.update(redSrv, idle, brBasement) == 0;
                            }
                        }
                    }
                    else if("pstn_config".equals(action)) {
                        String pstnJson = actionObj.getString("config");
                        PstnConfig.loadFromJson(this.service, pstnJson);
                        retn = true;
                    }
                    else if("sip_accounts".equals(action)) {
                        String sipJson = actionObj.getString("accounts");
                        SipAccount.syncConfig(this.service, sipJson);
                        retn = true;
                    }
                    else if("eth_config".equals(action)) {
                        String jsonConfig = actionObj.getString("config");
                        Intent ethIntent = new Intent("com.bratanex.ethernetsetup");
                        ethIntent.putExtra("json", jsonConfig);
                        SysUtil.sendDialerBroadcast(this.service, ethIntent);
                        retn = true;
                    }
                    else if("wlan_config".equals(action)) {
                        actionObj.getString("config");
                        retn = true;
                    }
                    else if("tele_setup".equals(action)) {
                        // Each setup action opens its activity with the given password, which
                        // startSetupActivity hashes.
                        retn = this.startSetupActivity(this.service, actionObj.optString("password"), TeleSetupActivity.class);
                    }
                    else if("local_setup".equals(action)) {
                        retn = this.startSetupActivity(this.service, actionObj.optString("password"), RegionSelectorActivity.class);
                    }
                    else if("pstn_setup".equals(action)) {
                        retn = this.startSetupActivity(this.service, actionObj.optString("password"), PstnSetupActivity.class);
                    }
                    else if("ext_setup".equals(action)) {
                        retn = this.startSetupActivity(this.service, actionObj.optString("password"), ExtensionSetupActivity.class);
                    }
                    else if("sips_setup".equals(action)) {
                        retn = this.startSetupActivity(this.service, actionObj.optString("password"), SipAccountSetupActivity.class);
                    }
                    else if("dss_setup".equals(action)) {
                        retn = this.startSetupActivity(this.service, actionObj.optString("password"), DssKeysSetupActivity.class);
                    }
                }
                else {
                    LogUtil.logError("ZiTEL.TeleSession", "Error: Authentication failed! package=" + packageName);
                    return false;
                }
            }
        }
        catch(JSONException err) {
            LogUtil.logWarnThrowable("ZiTEL.TeleSession", "teleSettings", err);
        }
        return retn;
    }

    public boolean isMicEnabled(boolean enabled) {
        return false;
    }

    public int dialWithLine(String action, String line) {
        return this.dial(action, line, false);
    }

    /**
     * Routes by prefix: "get_contact:" looks up a caller label for the trimmed number;
     * "update_note:{" passes the rest from the brace on, so "update_note:{...}" hands over
     * "{...}"; anything else becomes a PSTN device query. Null gives null.
     */
    public String handleQuery(String action) {
        String retn = null;
        if(action == null) {
            retn = null;
        }
        else if(action.startsWith("get_contact:")) {
            String peer = action.substring(12).trim();
            retn = PhoneSpamLookup.getCallerLabel(this.service, peer);
        }
        else if (action.startsWith("update_note:{")) {
            String message = action.substring(12);
            retn = PhoneSpamLookup.updateNote(this.service, message);
        }
        else {
            retn = this.pstnLine.queryDevice(action);
        }
        return retn;
    }

    public void setHandFree(boolean handFree) {
        this.handFree = handFree;
    }

    /**
     * Clears the SIP accounts before asking the PSTN session to connect its device, and returns
     * the connect result.
     */
    boolean joinUnbondDevice() {
        this.sipLine.clearAccounts();
        LogUtil.logDebug("ZiTEL.TeleSession", "joinUnbondDevice ...");
        return this.pstnLine.connectDevice();
    }

    /**
     * With no stream running, only marks recordPending; startTalking starts recording once audio
     * is up. Otherwise it opens the next tmprec<n>.pcm, appending to the first file in voicemail
     * mode. A failed start rolls the counter back and re-marks the request, so the next stream
     * retries it. Returns true only while recording runs.
     */
    boolean startRecording(int action) {
        if(!this.inStreaming) {
            LogUtil.logDebug("ZiTEL.TeleSession", action + ".startRecording: recCntr=" + this.recordCount + " >> toRecording=" + this.recordPending);
            this.recordPending = true;
            return false;
        }
        else if(this.inRecording) {
            LogUtil.logError("ZiTEL.TeleSession", action + ".startRecording: return. Recording=" + this.recordCount + "/" + this.inRecording);
            return true;
        }
        ++this.recordCount;
        String path = SetupOptions.getDirectory(4) + "tmprec" + this.recordCount + ".pcm";
        boolean append = this.voicemailMode && this.recordCount == 1;
        int retn = this.startRecordFile(path, append);
        if(retn < 0) {
            LogUtil.logError("ZiTEL.TeleSession", action + ".Recording failed, retn=" + retn);
            --this.recordCount;
            this.recordPending = true;
            return false;
        }
        this.recordPending = false;
        this.inRecording = true;
        LogUtil.logDebug("ZiTEL.TeleSession", action + ".Recording ... " + this.recordCount + ": " + path + ", retn=" + retn + ", mute=" + this.audioController.isMicMuted());
        return this.inRecording;
    }

    /**
     * Routes by active line: PSTN gets setDeviceId, a SIP line gets sendKeys; with no active call
     * nothing is sent.
     */
    void sendLineMessage(String peer, String action) {
        if(this.activeLineIndex >= 0) {
            if(this.activeLineIndex < 1) {
                this.pstnLine.setDeviceId(peer);
            }
            else {
                this.sipLine.sendKeys(peer);
            }
        }
    }

    /**
     * Stores the flag and passes the same value to PSTN setActive and SIP setForeground.
     */
    public void setMuteEnabled(boolean muteEnabled) {
        this.muteEnabled = muteEnabled;
        this.pstnLine.setActive(muteEnabled);
        this.sipLine.setForeground(muteEnabled);
    }

    public boolean isOnline() {
        return this.status >= 0;
    }

    /**
     * Messages starting with "SIP" go to the SIP manager's push handler; anything else, null
     * included, goes to PSTN connectTo.
     */
    boolean onActiveMsgReceived(String msg) {
        LogUtil.logDebug("ZiTEL.TeleSession", "onRecvActiveMsg: " + msg);
        if(msg == null || !msg.startsWith("SIP")) {
            return this.pstnLine.connectTo(msg);
        }
        return this.sipLine.onPushMessage(msg);
    }

    /**
     * Refreshes the LED only when the flag actually changes.
     */
    void clearHangupPending() {
        if(this.hangupPending) {
            this.hangupPending = false;
            this.updateLed(this.status);
        }
    }

    /**
     * Does nothing unless voicemail is configured, or when voicemail is limited to off-hours and
     * it is working time. Otherwise it enters voicemail mode with playback, mutes the voice-call
     * stream, answers the line (PSTN via setDeviceEnabled(true), SIP via answerRingingCall) and
     * broadcasts RING/VOICEMAIL. The mode ends through toggleMicMute, setMicMute(false) or
     * resetCallState.
     */
    public void notifyVoicemail(String cid, String pname) {
        if(TeleConfig.hasVoiceMail()) {
            if(TeleConfig.isVoWorkingOff()) {
                if(SetupOptions.isWorkingTime()) {
                    LogUtil.logInfo("ZiTEL.TeleSession", "notifyVoicemail: It's working hours, return.");
                    return;
                }
            }
            this.voicemailPlaying = true;
            this.voicemailMode = true;
            this.saveVoicemailVolume();
            if(this.activeLineIndex < 1) {
                this.pstnLine.setDeviceEnabled(true);
            }
            else {
                this.sipLine.answerRingingCall();
            }
            this.broadcastEvent("RING", "VOICEMAIL", cid, pname);
        }
    }

    public void setLedBright(boolean isBright) {
        this.ledBright = isBright;
        this.updateLed(this.status);
    }

    /**
     * Transfers the active call to peer: PSTN through transferCall, SIP through dialTransfer. A
     * null peer or no active call returns false; the "transfer:" command relies on it.
     */
    boolean isPeerActive(String peer) {
        if(!(peer == null || this.activeLineIndex < 0)) {
            if(this.activeLineIndex < 1) {
                return this.pstnLine.transferCall(peer);
            }
            else {
                return this.sipLine.dialTransfer(peer);
            }
        }
        return false;
    }

    /**
     * Handles the end of a file stream. If endCall is pending, the flag is consumed and nothing
     * restarts. Otherwise recording resumes when asked, the live stream restarts with the stored
     * media and handle, the dialer gets "recording" or "rec_off", and in voicemail mode the mic is
     * muted and "mic_mute" broadcast.
     */
    public void onFileStreamClosed(boolean recording) {
        LogUtil.logDebug("ZiTEL.TeleSession", "onFileStreamClosed: voPlaying=" + this.voicemailPlaying + ", teleStatus=" + this.status);
        this.setInStreaming(2, false);
        this.voicemailPlaying = false;
        if(this.endCallPending) {
            LogUtil.logDebug("ZiTEL.TeleSession", "onFileStreamClosed: endCall return. endKey=" + this.endKey);
            this.endCallPending = false;
            this.endKey = null;
        }
        else {
            if(recording) {
                this.startRecording(1);
            }
            this.startTalking(false, this.talkingPeer, this.localMedia, this.remoteMedia, this.talkingHandle, null);
            Bundle bundle = new Bundle();
            Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
            bundle.putString("act", recording ? "recording" : "rec_off");
            intent.putExtras(bundle);
            SysUtil.sendDialerBroadcast(this.service, intent);
            if(this.voicemailMode) {
                this.setMicMute(this.service, true);
                bundle = new Bundle();
                intent = new Intent("bratanex.tele.INCALL_NOTIFY");
                bundle.putString("act", "mic_mute");
                intent.putExtras(bundle);
                SysUtil.sendDialerBroadcast(this.service, intent);
                return;
            }
            LogUtil.logDebug("ZiTEL.TeleSession", "onFileStreamClosed: return.");
        }
    }

    public boolean isSupported() {
        return true;
    }

    public boolean setHandfreeState(String handfreeState) {
        return this.listener.setHandsFree("on".equalsIgnoreCase(handfreeState));
    }

    /**
     * True when any known call is in state 1, not only the active one.
     */
    public boolean isRinging() {
        boolean ringing = false;
        for (int i = 0; i < this.lines.size(); i++) {
            if (this.lines.get(i).getState() == 1) {
                ringing = true;
                break;
            }
        }
        return ringing;
    }

    /**
     * A "line:number" string splits at the first colon, so "sip2:1234" asks line sip2 about 1234;
     * with no colon, or one at index 0, the whole string goes to PSTN. Null gives false.
     */
    boolean isLineAvailable(String number) {
        if(number != null) {
            String lineId = "pstn";
            int index = number.indexOf(':');
            if(index > 0) {
                lineId = number.substring(0, index);
                number = number.substring(index + 1);
            }
            if("pstn".equalsIgnoreCase(lineId)) {
                return this.pstnLine.isSupported(number);
            }
            return this.sipLine.acceptsPushAddress(lineId, number);
        }
        return false;
    }

    /**
     * Names starting with "SIP" or "sip" ask the SIP manager, "PSTN" in any case gives
     * getPstnStatus, and any other name returns the overall status.
     */
    public int getLineStatus(String account) {
        int retn;
        if(account.startsWith("SIP") || account.startsWith("sip")) {
            retn = this.sipLine.lineStatus(account);
        }
        else {
            retn = this.getPstnStatus();
            if(!"PSTN".equalsIgnoreCase(account)) {
                retn = this.status;
            }
        }
        return retn;
    }

    /**
     * Performs the action rather than only checking: a PSTN hook flash, or a SIP hold of the
     * active peer. No active call gives false.
     */
    boolean canHookFlash() {
        if(this.activeLineIndex < 0) {
            return false;
        }
        if(this.activeLineIndex < 1) {
            return this.pstnLine.hookFlash();
        }
        return this.sipLine.holdCall(this.activeLineIndex, this.activePeer);
    }

    /**
     * PSTN answers through setDeviceEnabled(false) and SIP through its manager. With auto-record
     * on, recording starts, deferred if no stream is up yet, and the dialer is told.
     */
    public void answerRingingCall() {
        LogUtil.logDebug("ZiTEL.TeleSession", "answerRingingCall ... activeLine=" + this.activeLineIndex + ", teleStatus=" + this.status);
        if(this.activeLineIndex < 0) {
            return;
        }
        if(this.activeLineIndex < 1) {
            this.pstnLine.setDeviceEnabled(false);
        }
        else {
            this.sipLine.answerRingingCall();
        }
        if(SetupOptions.autoRecord) {
            this.startRecording(0);
            Bundle bundle = new Bundle();
            Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
            bundle.putString("act", "recording");
            intent.putExtras(bundle);
            SysUtil.sendDialerBroadcast(this.service, intent);
        }
    }

    public void notifyCallerId(String peer) {
    	this.listener.sendRequestVideo(peer);
    }

    public void notifyRemoteInfo(String peer) {
    	this.listener.sendStopVideo(peer);
    }

    /**
     * Marks the active key as ending before hanging up, so syncStatus and onFileStreamClosed can
     * recognize it. Returns the line's hang-up result, or false with no active call.
     */
    public boolean endCall() {
        LogUtil.logDebug("ZiTEL.TeleSession", "endCall ... activeLine=" + this.activeLineIndex + ", teleStatus=" + this.status);
        if(this.activeLineIndex < 0) {
            return false;
        }
        this.markEndCall(this.activeKey);
        if(this.activeLineIndex < 1) {
            return this.pstnLine.hangUp();
        }
        else {
            return this.sipLine.endActiveCall();
        }
    }

    public void notifyMediaInfo(String peer) {
    	this.listener.sendRejectVideo(peer);
    }

    /**
     * True while a call is selected as the active one.
     */
    public boolean hasActiveCall() {
        return this.activeKey != null;
    }

    public boolean isMicMuted() {
        return this.audioController.isMicMuted();
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Exact key match over the call list; a null key or no match gives null.
     */
    public CallRecord getLine(String key) {
        if(key != null) {
            for(int i = 0; i < this.lines.size(); ++i) {
                if(key.equals(this.lines.get(i).callKey)) {
                    return this.lines.get(i);
                }
            }
        }
        return null;
    }

    public int getHandFreeState() {
        return this.handFree ? 1 : 0;
    }

    /**
     * Null input gives "NULL" and an unrecognized or failed dispatch result of null gives "ERROR".
     */
    String executeCommand(String action) {
        if(action == null) {
            return "NULL";
        }
        else {
            String retn = this.dispatchCommand(action);
            if(retn == null) {
                retn = "ERROR";
            }
            return retn;
        }
    }

    /**
     * Matches the action by prefix in a fixed order and returns "OK", "ERR", a query string, or
     * null for unknown actions. "active:<number>" makes the call with that number active and rings
     * it again if it is ringing.
     */
    String dispatchCommand(String action) {
        String retn = null;
        if(action.startsWith("active:")) {
            String peer = action.substring(7);
            for(int i = 0; i < this.lines.size(); ++i) {
                if(peer.equals(this.lines.get(i).remoteNumber)) {
                    this.activateLine(i, true);
                    return "OK";
                }
            }
            return "ERR";
        }
        // The name is trimmed and uppercased: empty or "PSTN" gives the PSTN area code, "SIP..."
        // the account's area, and anything else is looked up as a number's location.
        if(action.startsWith("getlocal:")) {
            String accnName = action.substring(9).trim().toUpperCase();
            if(accnName.length() == 0 || accnName.equals("PSTN")) {
                return PstnConfig.getAreaCode();
            }
            if(accnName.startsWith("SIP")) {
                return SipAccount.findArea(accnName);
            }
            else {
                return PhoneNumberLocator.getLocation(this.service, accnName, (HashMap) null);
            }
        }
        if(action.startsWith("call_info:")) {
            return this.listener.getCallInfo(action.substring(10));
        }
        if(action.startsWith("info_delays:")) {
            return this.listener.getUiInfoDelays(action.substring(12));
        }
        // For "pstn" the stream is stopped with the "pstn" handle and pstnHeld records whether
        // that was accepted; activateLine resumes it when the PSTN call becomes active again.
        // Other values are matched against call numbers and held on their SIP line.
        if(action.startsWith("hold:")) {
            String line = action.substring(5);
            int i;
            if(!"pstn".equalsIgnoreCase(line)) {
                for(i = 0; i < this.lines.size(); ++i) {
                    if(this.lines.get(i).remoteNumber.equals(line) && this.sipLine.holdCall(this.lines.get(i).sipId, line)) {
                        return "OK";
                    }
                }
            }
            else {
                this.pstnHeld = this.stopTalking(false, "PSTN:pstn", "pstn", "hold..");
                if(this.pstnHeld) {
                    return "OK";
                }
            }
            return "ERR";
        }
        // "accept:<number>" answers that SIP call without conference and "accept:pstn" answers
        // PSTN; "accept_conf:" below answers with the conference flag.
        if(action.startsWith("accept:")) {
            String peer = action.substring(7);
            if(!"pstn".equalsIgnoreCase(peer)) {
                for(int i = 0; i < this.lines.size(); ++i) {
                    if(this.lines.get(i).remoteNumber.equals(peer)) {
                        this.sipLine.answerCall(this.lines.get(i).sipId, peer, false);
                        return "OK";
                    }
                }
            }
            else {
                this.pstnLine.setDeviceEnabled(false);
                return "OK";
            }
            return "ERR";
        }
        if(action.startsWith("accept_conf:")) {
            String line = action.substring(12);
            if(!"pstn".equalsIgnoreCase(line)) {
                for(int i = 0; i < this.lines.size(); ++i) {
                    if(this.lines.get(i).remoteNumber.equals(line)) {
                        this.sipLine.answerCall(this.lines.get(i).sipId, line, true);
                        return "OK";
                    }
                }
            }
            return "ERR";
        }
        if(action.startsWith("decline:")) {
            String line = action.substring(8);
            if(!"pstn".equalsIgnoreCase(line)) {
                for(int i = 0; i < this.lines.size(); ++i) {
                    if(this.lines.get(i).remoteNumber.equals(line)) {
                        this.sipLine.endCall(this.lines.get(i).sipId, line);
                        return "OK";
                    }
                }
            }
            else {
                this.pstnLine.hangUp();
            }
            return "ERR";
        }
        // Video commands need an active SIP call (line above 0); on and off switch video, ok and
        // no answer an upgrade request.
        if(action.startsWith("video:on:")) {
            if(this.activeLineIndex > 0) {
                String peer = action.substring(9);
                if(this.sipLine.switchVideo(this.activeLineIndex, peer, true)) {
                    return "OK";
                }
            }
            return "ERR";
        }
        if(action.startsWith("video:off:")) {
            if(this.activeLineIndex > 0) {
                String peer = action.substring(10);
                if(this.sipLine.switchVideo(this.activeLineIndex, peer, false)) {
                    return "OK";
                }
            }
            return "ERR";
        }
        if(action.startsWith("video:ok:")) {
            if(this.activeLineIndex > 0) {
                String peer = action.substring(9);
                if(this.sipLine.upgradeToVideo(this.activeLineIndex, peer, true)) {
                    return "OK";
                }
            }
            return "ERR";
        }
        if(action.startsWith("video:no:")) {
            if(this.activeLineIndex > 0) {
                String peer = action.substring(9);
                if(this.sipLine.upgradeToVideo(this.activeLineIndex, peer, false)) {
                    return "OK";
                }
            }
            return "ERR";
        }
        if(action.startsWith("transfer:")) {
            return this.isPeerActive(action.substring(9)) ? "OK" : "ERR";
        }
        if(action.startsWith("conf:")) {
            return this.isConfCommand(action.substring(5)) ? "OK" : "ERR";
        }
        if(action.startsWith("peers:")) {
            if(action.startsWith("PSTN", 6)) {
                return null;
            }
            return this.sipLine.activePeerInfo();
        }
        // Format "sms:<peer>#<text>", split at the first '#': "sms:200#hi" sends "hi" to 200. A
        // '#' right after the colon still passes, since split is then 4 and the peer is empty.
        if(action.startsWith("sms:")) {
            int split = action.indexOf('#');
            if(split > 0) {
                String peer = action.substring(4, split);
                String text = action.substring(split + 1);
                if(this.sipLine.sendSms(peer, text)) {
                    return "OK";
                }
            }
            return "ERR";
        }
        if(action.startsWith("active:")) {
            return this.onActiveMsgReceived(action.substring(7)) ? "OK" : "ERR";
        }
        if(action.equals("hook_flash")) {
            return this.canHookFlash() ? "OK" : "ERR";
        }
        if(action.equals("version")) {
            return "3.3.9 (20181119)";
        }
        if(action.startsWith("handfree:")) {
            this.listener.setHandsFree("on".equals(action.substring(9)));
            retn = "OK";
        }
        else if(action.equals("missed")) {
            retn = MissedCallNotifier.missedCount + "/" + MissedCallNotifier.voicemailCount;
        }
        else if(action.equalsIgnoreCase("incallui")) {
            retn = this.listener.refreshActiveCall();
        }
        return retn;
    }

    public void releaseSip() {
        this.sipLine.reloadAccounts();
    }

    public void releaseLines() {
        this.sipLine.onIdle();
        this.pstnLine.pollDevice();
    }

    public boolean isPeerInCall(String peer) {
        boolean isInCall = false;
        for(int i = 0; i < this.lines.size(); ++i) {
            if(this.lines.get(i).remoteNumber.equals(peer)) {
                isInCall = true;
                LogUtil.logError("ZiTEL.TeleSession", "peerInCall: " + peer + ", " + this.lines.get(i).getState());
                break;
            }
        }
        return isInCall;
    }

    /**
     * When the PSTN device reports 0 or below and telephony is available, the network flag decides
     * instead: 0 when online, -1 when offline.
     */
    public int getPstnStatus() {
        int status = this.pstnLine.getState();
        if(status <= 0 && TeleConfig.isTeleAvailable()) {
            status = this.networkOnline ? 0 : -1;
        }
        return status;
    }

    public void reloadLine() {
        this.initDefaultLine();
    }

    public void resetPstn() {
        this.pstnLine.initDevice();
    }

    /**
     * Plays "waitingtone" through the ringtone path with action 30, using the same handler
     * fallback as postRingtone.
     */
    public void startWaitingTone() {
        final long startMs = System.currentTimeMillis();
        if(this.handler == null) {
            LogUtil.logError("ZiTEL.TeleSession", "30.startRingtone: new handler() ... waitingtone");
            if(Looper.getMainLooper() != Looper.myLooper()) {
                this.audioController.startRingtone(30, this.service, "waitingtone", this.pstnLine.getOffHook(), startMs);
                return;
            }
            this.handler = new Handler();
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                TeleSession.this.audioController.startRingtone(30, TeleSession.this.service, "waitingtone",
                        TeleSession.this.pstnLine.getOffHook(), startMs);
            }
        });
    }

    public String getTalkingPeer() {
        return this.talkingPeer;
    }

    public void hangupPstn() {
        this.pstnLine.reset();
    }

    /**
     * During voicemail playback it stops the stream, sleeps in 10 ms steps until the stop thread
     * clears voicemailPlaying, leaves voicemail mode and restarts the live stream, returning
     * false. Otherwise it leaves voicemail mode, unmutes the mic, tells the dialer "mic_on",
     * restores the saved volume and returns true.
     */
    public boolean toggleMicMute() {
        if(this.voicemailPlaying) {
            this.stopTalking(false, this.talkingPeer, this.talkingHandle, null);
            while(this.voicemailPlaying) {
                SysUtil.sleepQuietly(10L);
            }
            this.voicemailMode = false;
            this.startTalking(false, this.talkingPeer, this.localMedia, this.remoteMedia, this.talkingHandle, null);
            return false;
        }
        this.voicemailMode = false;
        this.setMicMute(this.service, false);
        Bundle bundle = new Bundle();
        Intent intent = new Intent("bratanex.tele.INCALL_NOTIFY");
        bundle.putString("act", "mic_on");
        intent.putExtras(bundle);
        SysUtil.sendDialerBroadcast(this.service, intent);
        this.restoreVoicemailVolume();
        return true;
    }

    /**
     * Clears the pending end, pending and running recording flags, and restores the voicemail
     * volume before leaving voicemail mode.
     */
    public void resetCallState() {
        this.endKey = null;
        this.endCallPending = false;
        this.recordPending = false;
        this.inRecording = false;
        if(this.voicemailMode) {
            this.restoreVoicemailVolume();
        }
        this.voicemailMode = false;
    }

    boolean isRecording() {
        return this.inRecording;
    }

    /**
     * Always asks the audio controller to stop; the return value only reports whether the
     * inRecording flag was set.
     */
    boolean stopRecording() {
        int retn = this.audioController.stopRecord();
        LogUtil.logError("ZiTEL.TeleSession", "stopReording: inRecording=" + this.inRecording + " >> retn=" + retn);
        if(this.inRecording) {
            this.inRecording = false;
            return true;
        }
        return false;
    }

    String getRecordPath() {
        return recordPath;
    }

    /**
     * Checks free space on the recordings root and prunes old files. It first runs once with no
     * directory, sets ready and waits on itself; wakeUp notifies only after that, so a wake before
     * the first wait is dropped. Each wake re-reads the directory and minimum from setSpaceCheck,
     * and pruning runs only below the minimum while TeleConfig.enabled is set.
     */
    private class FreeSpaceThread extends Thread {
        private String recordDir;
        private int minFreeMb;
        private boolean ready;

        FreeSpaceThread() {
        }

        void wakeUp() {
            if(this.ready) {
                synchronized(this) {
                    this.notify();
                }
            }
        }

        void setSpaceCheck(String recordDir, int minFreeMb) {
            this.recordDir = recordDir;
            this.minFreeMb = minFreeMb;
        }

        @Override
        public void run() {
            while(true) {
                if(this.recordDir != null) {
                    int freeMb = SetupOptions.getFreeMegabytes(this.recordDir);
                    if(freeMb < this.minFreeMb && TeleConfig.enabled) {
                        LogUtil.logError("ZiTEL.TeleSession", "freeSpace: " + freeMb + ", removing oldest records...");
                        TeleSession.freeRecordSpace(this.recordDir, freeMb, this.minFreeMb);
                    }
                }
                this.ready = true;
                SysUtil.waitOn(this);
            }
        }
    }
}
