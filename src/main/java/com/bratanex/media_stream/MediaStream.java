/*
 * Wraps a native media-stream library behind static calls. init loads the library and runs the
 * one-time native setup with a port and the path of an app-private fifo directory. After that, the
 * stream, recording, DTMF and volume calls go straight to native methods. Static state records
 * whether setup ran and which TeleSession receives the DTMF and file-stream events through the
 * private forwarding methods.
 */
package com.bratanex.media_stream;

import android.content.Context;

import com.library.loader.LibraryLoader;
import com.bratanex.sip.Media;
import com.bratanex.tele.TeleSession;

import java.io.File;

public class MediaStream {
    /**
     * Guards the library load and onceInit; it is never reset, so a new port passed to later init
     * calls has no effect.
     */
    private static boolean sInit = false;

    /**
     * Null until init runs, so the forwarding methods below would throw a NullPointerException
     * before then.
     */
    private static TeleSession sTeleSession = null;

    public static void init(Context ctx, TeleSession teleSession, int GreenPort) {
        // The native side is set up by the first call only, which keeps its port; the callbacks go
        // to the session of the latest call.
        sTeleSession = teleSession;
        if (!sInit) {
            sInit = true;
            LibraryLoader.loadLibrary(ctx, "media-stream");
            // getDir creates the private "fifo" directory if it does not exist; its absolute path
            // is handed to the native setup.
            File fifoDir = ctx.getDir("fifo", Context.MODE_PRIVATE);
            onceInit(GreenPort, fifoDir.getAbsolutePath());
        }
    }

    public static int startStream(Media selfMedia, Media destMedia, Object obj) {
        // Stopping first means a start through this method never overlaps the previous stream; the
        // stop result is discarded and only the start result is returned.
        stopStream();
        return nativeStartStream(selfMedia, destMedia, obj);
    }

    public static int stopStream() {
        return nativeStopStream();
    }

    private static void onAudioFileStreamClosed(Object obj) {
        // Always reports true to the session, and obj is not used.
        sTeleSession.onFileStreamClosed(true);
    }

    private static void onAudioFrame(int size, short[] pcm) {
        // 音频帧回调
    }

    private static void onAudioDTMFReceived(char dtmf, Object obj) {
        sTeleSession.onDtmfReceived(dtmf, obj);
    }

    private static void onAudioDTMFSendCompleted(int status, Object obj) {
        sTeleSession.onDtmfSendCompleted(status, obj);
    }

    private static boolean compareObjectUser(Object object, Object obj) {
        // Compares by identity rather than equals: true only when both arguments are the same
        // reference, including both null.
        boolean bool = false;
        if (object == obj) {
            bool =  true;
        }
        return bool;
    }

    public static native boolean audioGetMicMute();

    public static native int audioSetMicMute(boolean mute);

    public static native int audioSendDTMF(char dtmf);

    public static native int audioStartRecord(String path, boolean flag);

    public static native int audioStopRecord();

    public static native int audioStartFileStream(Media local, Media remote, String path, Object obj);

    public static native int audioStopFileStream();

    public static native int audioSyncHandsFree(boolean delay);

    public static native int audioSyncSysVolume(int streamType, int volume);

    private static native int onceInit(int GreenPort, String path);

    public static native int nativeStartStream(Media local, Media remote, Object obj);

    public static native int nativeStopStream();

    public static native int addStream(Media src, Media dst, Object obj);

    public static native int deleteStream(Object obj);
}
