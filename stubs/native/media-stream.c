/*
 * Stand-in for the media-stream native library (JNI of com.bratanex.media_stream.MediaStream),
 * written from its Java callers. A stream is a UDP socket on the local audio port
 * (local.audio.config, or a free port when none is given, as for the landline) that receives the
 * peer's RTP packets and sends the microphone's frames (silence here, 20 ms of 8 kHz 16-bit PCM) to
 * remote.audio.config. While recording, the received payloads (or the silent frames when nothing
 * arrives) are written to the record file as 16-bit PCM. A file stream sends a PCM file to the peer
 * in 20 ms frames and then calls onAudioFileStreamClosed; a stream it opened for itself (none was
 * open) is closed with it. In-band DTMF is sent as RTP event packets (payload 101) and reported
 * through onAudioDTMFSendCompleted; received event packets go to onAudioDTMFReceived.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FRAME_BYTES 320     /* 20 ms of 8 kHz mono 16-bit PCM */
#define MAX_STREAMS 4

typedef struct {
    int used;
    jobject user;           /* the Java object handed in with the stream */
    int sock;
    struct sockaddr_in remote;
    int hasRemote;
} Stream;

static JavaVM *jvm;
static jclass msClass;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Stream streams[MAX_STREAMS];
static pthread_t thread;
static volatile int running;
static int basePort;
static char fifoDir[512];
static int micMute;
static int handsFree;
static int sysVolume[2];
static FILE *recordFile;
static FILE *playFile;
static jobject playUser;
static int playStream = -1;  /* the stream a file stream opened for itself; it ends with the file */
static volatile char pendingDtmf;
static unsigned short rtpSeq;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static void callStatic(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetStaticMethodID(env, msClass, name, sig);
    if (m == NULL) { (*env)->ExceptionClear(env); return; }
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, msClass, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static int getConfig(JNIEnv *env, jobject media, char *addr, size_t size, int *port) {
    if (media == NULL) return -1;
    jclass mc = (*env)->GetObjectClass(env, media);
    jobject audio = (*env)->GetObjectField(env, media, (*env)->GetFieldID(env, mc, "audio", "Lcom/bratanex/sip/Media$Audio;"));
    if (audio == NULL) return -1;
    jobject cfg = (*env)->GetObjectField(env, audio, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, audio), "config",
            "Lcom/bratanex/sip/Media$Config;"));
    if (cfg == NULL) return -1;
    jclass cc = (*env)->GetObjectClass(env, cfg);
    *port = (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, cc, "port", "I"));
    jstring a = (jstring) (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, cc, "addr", "Ljava/lang/String;"));
    snprintf(addr, size, "127.0.0.1");
    if (a != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, a, NULL);
        snprintf(addr, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, a, c);
    }
    return 0;
}

static void sendRtp(Stream *s, int pt, const unsigned char *payload, int len) {
    unsigned char pkt[12 + FRAME_BYTES];
    if (!s->hasRemote || len > FRAME_BYTES) return;
    memset(pkt, 0, 12);
    pkt[0] = 0x80;
    pkt[1] = (unsigned char) pt;
    pkt[2] = rtpSeq >> 8;
    pkt[3] = rtpSeq & 0xff;
    rtpSeq++;
    memcpy(pkt + 12, payload, len);
    sendto(s->sock, pkt, 12 + len, 0, (struct sockaddr *) &s->remote, sizeof(s->remote));
}

/* with the lock held: closes the stream that the file stream opened, if any */
static void dropPlayStream(JNIEnv *env) {
    if (playStream >= 0 && streams[playStream].used) {
        streams[playStream].used = 0;
        close(streams[playStream].sock);
        if (streams[playStream].user) (*env)->DeleteGlobalRef(env, streams[playStream].user);
    }
    playStream = -1;
}

static void *streamThread(void *arg) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    unsigned char frame[FRAME_BYTES], buf[2048];
    while (running) {
        struct pollfd pfds[MAX_STREAMS];
        int n = 0, idx[MAX_STREAMS];
        pthread_mutex_lock(&lock);
        for (int i = 0; i < MAX_STREAMS; i++)
            if (streams[i].used) { pfds[n].fd = streams[i].sock; pfds[n].events = POLLIN; idx[n++] = i; }
        pthread_mutex_unlock(&lock);
        int got = 0;
        if (n > 0 && poll(pfds, n, 20) > 0) {
            for (int k = 0; k < n; k++) {
                if (!(pfds[k].revents & POLLIN)) continue;
                ssize_t r = recv(pfds[k].fd, buf, sizeof(buf), 0);
                if (r <= 12) continue;
                int pt = buf[1] & 0x7f;
                pthread_mutex_lock(&lock);
                jobject user = streams[idx[k]].used ? (*env)->NewLocalRef(env, streams[idx[k]].user) : NULL;
                if (pt == 101) {
                    pthread_mutex_unlock(&lock);
                    static const char tones[] = "0123456789*#ABCD";
                    if (user && buf[12] < 16) callStatic(env, "onAudioDTMFReceived", "(CLjava/lang/Object;)V", (jchar) tones[buf[12]], user);
                } else {
                    if (recordFile) fwrite(buf + 12, 1, r - 12, recordFile);
                    got = 1;
                    pthread_mutex_unlock(&lock);
                }
                if (user) (*env)->DeleteLocalRef(env, user);
            }
        } else if (n == 0) {
            usleep(20000);
        }
        pthread_mutex_lock(&lock);
        /* the outgoing frame: the file being played, else the (silent or muted) microphone */
        memset(frame, 0, sizeof(frame));
        jobject closed = NULL;
        if (playFile) {
            size_t r = fread(frame, 1, sizeof(frame), playFile);
            if (r < sizeof(frame)) {
                fclose(playFile);
                playFile = NULL;
                closed = playUser;
                playUser = NULL;
                dropPlayStream(env);
            }
        }
        if (!got && recordFile && n > 0) fwrite(frame, 1, sizeof(frame), recordFile);
        jobject dtmfUser = NULL;
        for (int i = 0; i < MAX_STREAMS; i++) {
            if (!streams[i].used) continue;
            if (pendingDtmf) {
                static const char tones[] = "0123456789*#ABCD";
                const char *p = strchr(tones, pendingDtmf);
                unsigned char ev[4] = { p ? (unsigned char) (p - tones) : 0, 0x80, 0x03, 0x20 };
                sendRtp(&streams[i], 101, ev, 4);
                if (dtmfUser == NULL) dtmfUser = (*env)->NewLocalRef(env, streams[i].user);
            } else {
                sendRtp(&streams[i], 0, frame, sizeof(frame));
            }
        }
        int dtmfSent = pendingDtmf != 0;
        pendingDtmf = 0;
        pthread_mutex_unlock(&lock);
        if (dtmfSent) callStatic(env, "onAudioDTMFSendCompleted", "(ILjava/lang/Object;)V", dtmfUser ? 0 : -1, dtmfUser);
        if (closed) {
            callStatic(env, "onAudioFileStreamClosed", "(Ljava/lang/Object;)V", closed);
            (*env)->DeleteGlobalRef(env, closed);
        }
        if (dtmfUser) (*env)->DeleteLocalRef(env, dtmfUser);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_onceInit(JNIEnv *env, jclass cls, jint port, jstring path) {
    msClass = (*env)->NewGlobalRef(env, cls);
    basePort = port;
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(fifoDir, sizeof(fifoDir), "%s", c);
    (*env)->ReleaseStringUTFChars(env, path, c);
    running = 1;
    pthread_create(&thread, NULL, streamThread, NULL);
    return 0;
}

/* the user objects are matched with MediaStream.compareObjectUser, as the Java side defines it */
static int sameUser(JNIEnv *env, jobject a, jobject b) {
    jmethodID m = (*env)->GetStaticMethodID(env, msClass, "compareObjectUser", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
    return (*env)->CallStaticBooleanMethod(env, msClass, m, a, b);
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_addStream(JNIEnv *env, jclass cls, jobject src, jobject dst, jobject obj) {
    char addr[64];
    int localPort, remotePort;
    if (getConfig(env, src, addr, sizeof(addr), &localPort) != 0) localPort = 0;   /* no local config: a free port */
    struct sockaddr_in local;
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_port = htons(localPort);
    local.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0 || bind(sock, (struct sockaddr *) &local, sizeof(local)) != 0) {
        if (sock >= 0) close(sock);
        return -2;
    }
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_STREAMS; i++) if (!streams[i].used) { slot = i; break; }
    if (slot < 0) { pthread_mutex_unlock(&lock); close(sock); return -3; }
    Stream *s = &streams[slot];
    memset(s, 0, sizeof(*s));
    s->sock = sock;
    s->user = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    if (getConfig(env, dst, addr, sizeof(addr), &remotePort) == 0) {
        s->remote.sin_family = AF_INET;
        s->remote.sin_port = htons(remotePort);
        s->hasRemote = inet_pton(AF_INET, addr, &s->remote.sin_addr) == 1;
    }
    s->used = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_deleteStream(JNIEnv *env, jclass cls, jobject obj) {
    int removed = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (streams[i].used && sameUser(env, streams[i].user, obj)) {
            streams[i].used = 0;
            close(streams[i].sock);
            if (streams[i].user) (*env)->DeleteGlobalRef(env, streams[i].user);
            removed = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return removed;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_nativeStartStream(JNIEnv *env, jclass cls, jobject local, jobject remote, jobject obj) {
    return Java_com_bratanex_media_1stream_MediaStream_addStream(env, cls, local, remote, obj);
}

/* stops every stream and the recording; 0 when done */
JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_nativeStopStream(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (streams[i].used) {
            streams[i].used = 0;
            close(streams[i].sock);
            if (streams[i].user) (*env)->DeleteGlobalRef(env, streams[i].user);
        }
    }
    if (recordFile) {
        fclose(recordFile);
        recordFile = NULL;
    }
    playStream = -1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_bratanex_media_1stream_MediaStream_audioGetMicMute(JNIEnv *env, jclass cls) {
    return micMute ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioSetMicMute(JNIEnv *env, jclass cls, jboolean mute) {
    micMute = mute;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioSendDTMF(JNIEnv *env, jclass cls, jchar dtmf) {
    pendingDtmf = (char) dtmf;
    return 0;
}

/* append=true keeps what the file holds; returns 0, or -1 when the file cannot be opened */
JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioStartRecord(JNIEnv *env, jclass cls, jstring path, jboolean append) {
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(c, append ? "ab" : "wb");
    (*env)->ReleaseStringUTFChars(env, path, c);
    if (f == NULL) return -1;
    pthread_mutex_lock(&lock);
    if (recordFile) fclose(recordFile);
    recordFile = f;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioStopRecord(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    long len = -1;
    if (recordFile) {
        len = ftell(recordFile);
        fclose(recordFile);
        recordFile = NULL;
    }
    pthread_mutex_unlock(&lock);
    return (jint) len;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioStartFileStream(JNIEnv *env, jclass cls, jobject local, jobject remote,
        jstring path, jobject obj) {
    if (path == NULL) return -1;
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(c, "rb");
    (*env)->ReleaseStringUTFChars(env, path, c);
    if (f == NULL) return -1;
    pthread_mutex_lock(&lock);
    int haveStream = 0;
    for (int i = 0; i < MAX_STREAMS; i++) haveStream |= streams[i].used;
    pthread_mutex_unlock(&lock);
    if (!haveStream && Java_com_bratanex_media_1stream_MediaStream_addStream(env, cls, local, remote, obj) != 0) {
        fclose(f);
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (!haveStream)
        for (int i = 0; i < MAX_STREAMS; i++) if (streams[i].used) playStream = i;
    pthread_mutex_unlock(&lock);
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    pthread_mutex_lock(&lock);
    if (playFile) fclose(playFile);
    if (playUser) (*env)->DeleteGlobalRef(env, playUser);
    playFile = f;
    playUser = (*env)->NewGlobalRef(env, obj);
    pthread_mutex_unlock(&lock);
    return (jint) size;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioStopFileStream(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jobject user = playUser;
    int playing = playFile != NULL;
    if (playFile) fclose(playFile);
    playFile = NULL;
    playUser = NULL;
    dropPlayStream(env);
    pthread_mutex_unlock(&lock);
    /* a stop asked for by Java is not reported back as a closed file stream */
    if (user) (*env)->DeleteGlobalRef(env, user);
    return playing ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioSyncHandsFree(JNIEnv *env, jclass cls, jboolean on) {
    handsFree = on;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_media_1stream_MediaStream_audioSyncSysVolume(JNIEnv *env, jclass cls, jint maxVolume, jint volume) {
    sysVolume[0] = maxVolume;
    sysVolume[1] = volume;
    return 0;
}
