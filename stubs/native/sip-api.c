/*
 * Stand-in for the sip-api native library (JNI of com.bratanex.sip.Sip), written from its Java
 * callers. Each Sip instance owns a UDP socket on 127.0.0.1:<bindPort> and a thread that speaks a
 * small subset of SIP text with a registrar/peer: REGISTER, INVITE (+ re-INVITE for hold/video),
 * ACK, BYE, CANCEL, MESSAGE, INFO (DTMF "Signal="), REFER, NOTIFY, with a one-line SDP body per
 * medium ("m=audio <port> ...", "a=sendrecv|sendonly|recvonly|inactive"). No digest
 * authentication, no retransmission, no TLS/TCP (every transport is sent as UDP).
 * A call is named towards Java by the URI the app dialled (outgoing) or the From URI (incoming);
 * Java gets every event through the private callbacks of Sip (onRegistrationSuccess ... onReferTo).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_INST 8
#define MAX_CALLS 8
#define MAX_TX 16
#define MAX_EVENTS 32

typedef struct {
    int used;
    char key[256];          /* the call's name towards Java */
    char callId[64];
    struct sockaddr_in remote;
    int incoming;
    int state;              /* 1 ringing/calling, 3 established */
    int cseq;
    int changing;           /* a re-INVITE we sent is pending */
    char inviteHead[4096];  /* Via..CSeq of a received INVITE, for the final answer */
} Call;

typedef struct {
    int used;
    char callId[64];
    char method[16];
    char key[256];
    long deadline;
} Tx;

typedef struct {
    int type;
    char key[256];
    int code;
    char text[128];
} Event;

enum { EV_CALLING, EV_REG_FAIL };

typedef struct {
    int used;
    jobject sip;            /* global ref to the Java Sip */
    int sock;
    int port;
    volatile int running;
    pthread_t thread;
    pthread_mutex_t lock;
    char user[128], domain[256], display[128];
    struct sockaddr_in registrar;
    int haveRegistrar;
    int rel1xx, support100rel;
    jobject audioPayloads, telephoneEvent, videoPayloads;
    Call calls[MAX_CALLS];
    Tx txs[MAX_TX];
    Event events[MAX_EVENTS];
    int nEvents;
    unsigned seq;
} Inst;

static JavaVM *jvm;
static Inst insts[MAX_INST];
static pthread_mutex_t instLock = PTHREAD_MUTEX_INITIALIZER;
static jclass sipClass, mediaClass, configClass, payloadClass, audioClass;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void copyString(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static Inst *findInst(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_INST; i++)
        if (insts[i].used && (*env)->IsSameObject(env, insts[i].sip, thiz)) return &insts[i];
    return NULL;
}

/* "host[:port]" (an IPv4 address or a name) -> address; default port 5060 */
static int resolveHostPort(const char *hp, struct sockaddr_in *addr) {
    char host[256];
    int port = 5060;
    snprintf(host, sizeof(host), "%s", hp);
    char *colon = strchr(host, ':');
    if (colon) { *colon = 0; port = atoi(colon + 1); }
    struct addrinfo hints, *res;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (host[0] == 0 || getaddrinfo(host, NULL, &hints, &res) != 0) return -1;
    memcpy(addr, res->ai_addr, sizeof(*addr));
    addr->sin_port = htons(port);
    freeaddrinfo(res);
    return 0;
}

/* "<sip:user@host:port>" / "sip:user@host" / "user" -> user and address (registrar when no host) */
static int resolveUri(Inst *in, const char *uri, char *user, size_t usize, struct sockaddr_in *addr) {
    char buf[256];
    const char *p = uri;
    if (*p == '<') p++;
    if (strncmp(p, "sip:", 4) == 0) p += 4;
    snprintf(buf, sizeof(buf), "%s", p);
    char *end = strpbrk(buf, ">;");
    if (end) *end = 0;
    char *at = strchr(buf, '@');
    if (at) {
        *at = 0;
        snprintf(user, usize, "%s", buf);
        if (resolveHostPort(at + 1, addr) == 0) return 0;
    } else {
        snprintf(user, usize, "%s", buf);
    }
    if (!in->haveRegistrar) return -1;
    *addr = in->registrar;
    return 0;
}

static void sendTo(Inst *in, const struct sockaddr_in *to, const char *msg) {
    sendto(in->sock, msg, strlen(msg), 0, (const struct sockaddr *) to, sizeof(*to));
}

static void newCallId(Inst *in, char *dst, size_t size) {
    snprintf(dst, size, "%u-%d-%ld@127.0.0.1", ++in->seq, in->port, nowMs());
}

static int sendRequest(Inst *in, const char *method, const char *target, const struct sockaddr_in *to,
                       const char *callId, int cseq, const char *extra, const char *body) {
    char msg[4096], reqUri[256];
    snprintf(reqUri, sizeof(reqUri), "%s", target[0] == '<' ? target + 1 : target);
    reqUri[strcspn(reqUri, ">")] = 0;
    snprintf(msg, sizeof(msg),
             "%s %s SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:%d\r\nFrom: <sip:%s@127.0.0.1:%d>\r\nTo: %s\r\n"
             "Call-ID: %s\r\nCSeq: %d %s\r\nContact: <sip:%s@127.0.0.1:%d>\r\n%sContent-Length: %d\r\n\r\n%s",
             method, reqUri, in->port, in->user, in->port, target, callId, cseq, method, in->user, in->port,
             extra ? extra : "", body ? (int) strlen(body) : 0, body ? body : "");
    sendTo(in, to, msg);
    return 0;
}

static void addTx(Inst *in, const char *callId, const char *method, const char *key) {
    for (int i = 0; i < MAX_TX; i++) {
        if (!in->txs[i].used) {
            in->txs[i].used = 1;
            snprintf(in->txs[i].callId, sizeof(in->txs[i].callId), "%s", callId);
            snprintf(in->txs[i].method, sizeof(in->txs[i].method), "%s", method);
            snprintf(in->txs[i].key, sizeof(in->txs[i].key), "%s", key ? key : "");
            in->txs[i].deadline = nowMs() + 4000;
            return;
        }
    }
}

static void pushEvent(Inst *in, int type, const char *key, int code, const char *text) {
    if (in->nEvents >= MAX_EVENTS) return;
    Event *e = &in->events[in->nEvents++];
    e->type = type;
    snprintf(e->key, sizeof(e->key), "%s", key ? key : "");
    e->code = code;
    snprintf(e->text, sizeof(e->text), "%s", text ? text : "");
}

static Call *findCallByKey(Inst *in, const char *key) {
    for (int i = 0; i < MAX_CALLS; i++)
        if (in->calls[i].used && strcmp(in->calls[i].key, key) == 0) return &in->calls[i];
    return NULL;
}

static Call *findCallById(Inst *in, const char *callId) {
    for (int i = 0; i < MAX_CALLS; i++)
        if (in->calls[i].used && strcmp(in->calls[i].callId, callId) == 0) return &in->calls[i];
    return NULL;
}

static Call *newCall(Inst *in) {
    for (int i = 0; i < MAX_CALLS; i++)
        if (!in->calls[i].used) {
            memset(&in->calls[i], 0, sizeof(Call));
            in->calls[i].used = 1;
            return &in->calls[i];
        }
    return NULL;
}

/* ---- SDP <-> Media ---- */

static const char *modeName(int mode) {
    switch (mode) {
        case 1: return "sendonly";
        case 2: return "recvonly";
        case 3: return "sendrecv";
        default: return "inactive";
    }
}

static jobject getField(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    if (obj == NULL) return NULL;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
    return f ? (*env)->GetObjectField(env, obj, f) : NULL;
}

static int getIntField(JNIEnv *env, jobject obj, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    return f ? (*env)->GetIntField(env, obj, f) : 0;
}

static void appendMedium(JNIEnv *env, char *sdp, size_t size, const char *kind, jobject track, int pt) {
    if (track == NULL) return;
    jobject cfg = getField(env, track, "config", "Lcom/bratanex/sip/Media$Config;");
    if (cfg == NULL) return;
    size_t len = strlen(sdp);
    snprintf(sdp + len, size - len, "m=%s %d RTP/AVP %d\r\na=%s\r\n", kind, getIntField(env, cfg, "port"), pt,
             modeName(getIntField(env, cfg, "mode")));
}

static void mediaToSdp(JNIEnv *env, jobject media, char *sdp, size_t size) {
    char addr[64] = "127.0.0.1";
    jstring a = (jstring) getField(env, media, "addr", "Ljava/lang/String;");
    if (a) copyString(env, a, addr, sizeof(addr));
    snprintf(sdp, size, "v=0\r\nc=IN IP4 %s\r\n", addr);
    appendMedium(env, sdp, size, "audio", getField(env, media, "audio", "Lcom/bratanex/sip/Media$Audio;"), 0);
    appendMedium(env, sdp, size, "video", getField(env, media, "video", "Lcom/bratanex/sip/Media$Video;"), 106);
}

static int parseMode(const char *m) {
    const char *a = strstr(m, "a=");
    if (a == NULL) return 3;
    if (strncmp(a + 2, "sendonly", 8) == 0) return 1;
    if (strncmp(a + 2, "recvonly", 8) == 0) return 2;
    if (strncmp(a + 2, "inactive", 8) == 0) return 0;
    return 3;
}

static jobject newConfig(JNIEnv *env, jstring addr, int port, int mode) {
    jmethodID c = (*env)->GetMethodID(env, configClass, "<init>", "(Ljava/lang/String;II)V");
    return (*env)->NewObject(env, configClass, c, addr, port, mode);
}

static jobject newPayload(JNIEnv *env, int type, const char *rtpmap, const char *fmtp) {
    jmethodID c = (*env)->GetMethodID(env, payloadClass, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, payloadClass, c, type, (*env)->NewStringUTF(env, rtpmap),
                             fmtp ? (*env)->NewStringUTF(env, fmtp) : NULL);
}

/* remote SDP -> a Media (audio, plus video when offered); null without an audio line */
static jobject sdpToMedia(JNIEnv *env, const char *sdp) {
    char addr[64] = "127.0.0.1";
    const char *c = strstr(sdp, "c=IN IP4 ");
    if (c) sscanf(c + 9, "%63[^\r\n]", addr);
    const char *ma = strstr(sdp, "m=audio ");
    if (ma == NULL) return NULL;
    const char *mv = strstr(sdp, "m=video ");
    jstring jaddr = (*env)->NewStringUTF(env, addr);
    jobject audioCfg = newConfig(env, jaddr, atoi(ma + 8), parseMode(ma));
    jobject media;
    if (mv) {
        jobject videoCfg = newConfig(env, jaddr, atoi(mv + 8), parseMode(mv));
        jmethodID ctor = (*env)->GetMethodID(env, mediaClass, "<init>",
                "(Ljava/lang/String;Lcom/bratanex/sip/Media$Config;Lcom/bratanex/sip/Media$Config;)V");
        media = (*env)->NewObject(env, mediaClass, ctor, jaddr, audioCfg, videoCfg);
        jobject video = getField(env, media, "video", "Lcom/bratanex/sip/Media$Video;");
        jfieldID vp = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, video), "payload",
                "Lcom/bratanex/sip/Media$Payload;");
        (*env)->SetObjectField(env, video, vp, newPayload(env, 106, "H264/90000", NULL));
    } else {
        jmethodID ctor = (*env)->GetMethodID(env, mediaClass, "<init>",
                "(Ljava/lang/String;ILcom/bratanex/sip/Media$Config;)V");
        media = (*env)->NewObject(env, mediaClass, ctor, jaddr, 1, audioCfg);
    }
    jobject audio = getField(env, media, "audio", "Lcom/bratanex/sip/Media$Audio;");
    jfieldID ap = (*env)->GetFieldID(env, audioClass, "payload", "Lcom/bratanex/sip/Media$Payload;");
    jfieldID te = (*env)->GetFieldID(env, audioClass, "telephoneEvent", "Lcom/bratanex/sip/Media$Payload;");
    (*env)->SetObjectField(env, audio, ap, newPayload(env, 0, "PCMU/8000", NULL));
    (*env)->SetObjectField(env, audio, te, newPayload(env, 101, "telephone-event/8000", "0-15"));
    return media;
}

/* ---- callbacks into Java ---- */

static void callJava(JNIEnv *env, Inst *in, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetMethodID(env, sipClass, name, sig);
    if (m == NULL) { (*env)->ExceptionClear(env); return; }
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, in->sip, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jstring js(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* ---- message parsing ---- */

static int header(const char *msg, const char *name, char *dst, size_t size) {
    char pat[64];
    snprintf(pat, sizeof(pat), "\r\n%s:", name);
    const char *h = strstr(msg, pat);
    dst[0] = 0;
    if (h == NULL) return -1;
    h += strlen(pat);
    while (*h == ' ') h++;
    size_t i = 0;
    while (h[i] && h[i] != '\r' && i + 1 < size) { dst[i] = h[i]; i++; }
    dst[i] = 0;
    return 0;
}

static const char *bodyOf(const char *msg) {
    const char *b = strstr(msg, "\r\n\r\n");
    return b ? b + 4 : "";
}

/* the URI inside a From/To/Refer-To value, with its angle brackets: "<sip:a@b>" */
static void uriOf(const char *value, char *dst, size_t size) {
    const char *lt = strchr(value, '<');
    const char *gt = lt ? strchr(lt, '>') : NULL;
    if (lt && gt) snprintf(dst, size, "%.*s", (int) (gt - lt + 1), lt);
    else snprintf(dst, size, "<%s>", value);
}

static void respond(Inst *in, const char *req, const struct sockaddr_in *from, int code, const char *text,
                    const char *body) {
    char via[256], fr[256], to[256], cid[128], cseq[64], msg[4096];
    header(req, "Via", via, sizeof(via));
    header(req, "From", fr, sizeof(fr));
    header(req, "To", to, sizeof(to));
    header(req, "Call-ID", cid, sizeof(cid));
    header(req, "CSeq", cseq, sizeof(cseq));
    snprintf(msg, sizeof(msg),
             "SIP/2.0 %d %s\r\nVia: %s\r\nFrom: %s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: %s\r\n"
             "Contact: <sip:%s@127.0.0.1:%d>\r\nContent-Length: %d\r\n\r\n%s",
             code, text, via, fr, to, cid, cseq, in->user, in->port, body ? (int) strlen(body) : 0, body ? body : "");
    sendTo(in, from, msg);
}

static void handleRequest(JNIEnv *env, Inst *in, const char *msg, const struct sockaddr_in *from) {
    char method[16], fromVal[256], fromUri[256], cid[128];
    sscanf(msg, "%15s", method);
    header(msg, "From", fromVal, sizeof(fromVal));
    uriOf(fromVal, fromUri, sizeof(fromUri));
    header(msg, "Call-ID", cid, sizeof(cid));
    const char *body = bodyOf(msg);

    pthread_mutex_lock(&in->lock);
    Call *call = findCallById(in, cid);
    char key[256];
    snprintf(key, sizeof(key), "%s", call ? call->key : fromUri);
    pthread_mutex_unlock(&in->lock);

    if (strcmp(method, "INVITE") == 0) {
        jobject media = sdpToMedia(env, body);
        if (call) {
            pthread_mutex_lock(&in->lock);
            snprintf(call->inviteHead, sizeof(call->inviteHead), "%s", msg);
            call->remote = *from;
            pthread_mutex_unlock(&in->lock);
            callJava(env, in, "onChangeCallRequesting", "(Ljava/lang/String;Lcom/bratanex/sip/Media;)V", js(env, key), media);
            return;
        }
        pthread_mutex_lock(&in->lock);
        call = newCall(in);
        if (call) {
            snprintf(call->key, sizeof(call->key), "%s", fromUri);
            snprintf(call->callId, sizeof(call->callId), "%s", cid);
            snprintf(call->inviteHead, sizeof(call->inviteHead), "%s", msg);
            call->remote = *from;
            call->incoming = 1;
            call->state = 1;
            call->cseq = 1;
        }
        pthread_mutex_unlock(&in->lock);
        if (call == NULL) { respond(in, msg, from, 486, "Busy Here", NULL); return; }
        respond(in, msg, from, 180, "Ringing", NULL);
        callJava(env, in, "onRinging", "(Ljava/lang/String;Lcom/bratanex/sip/Media;)V", js(env, fromUri), media);
    } else if (strcmp(method, "ACK") == 0) {
        /* nothing to do: the call was reported established when answered */
    } else if (strcmp(method, "BYE") == 0 || strcmp(method, "CANCEL") == 0) {
        respond(in, msg, from, 200, "OK", NULL);
        if (call) {
            pthread_mutex_lock(&in->lock);
            call->used = 0;
            pthread_mutex_unlock(&in->lock);
            callJava(env, in, "onCallEnded", "(Ljava/lang/String;)V", js(env, key));
        }
    } else if (strcmp(method, "MESSAGE") == 0) {
        respond(in, msg, from, 200, "OK", NULL);
        callJava(env, in, "onInstantMessageReceived", "(Ljava/lang/String;Ljava/lang/String;)V", js(env, fromUri), js(env, body));
    } else if (strcmp(method, "INFO") == 0) {
        respond(in, msg, from, 200, "OK", NULL);
        const char *sig = strstr(body, "Signal=");
        const char *dur = strstr(body, "Duration=");
        if (sig && call) {
            const char *t = sig + 7;
            while (*t == ' ') t++;
            callJava(env, in, "onDTMFReceived", "(Ljava/lang/String;CI)V", js(env, key), (jchar) *t,
                     dur ? atoi(dur + 9) : 160);
        }
    } else if (strcmp(method, "REFER") == 0) {
        char referTo[256], dest[256];
        header(msg, "Refer-To", referTo, sizeof(referTo));
        uriOf(referTo, dest, sizeof(dest));
        respond(in, msg, from, 202, "Accepted", NULL);
        jmethodID m = (*env)->GetMethodID(env, sipClass, "onReferTo",
                "(Ljava/lang/String;Ljava/lang/String;)Lcom/bratanex/sip/Media;");
        jobject media = (*env)->CallObjectMethod(env, in->sip, m, js(env, key), js(env, dest));
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); media = NULL; }
        if (media != NULL) {
            char user[128], sdp[1024], newId[64];
            struct sockaddr_in to;
            if (resolveUri(in, dest, user, sizeof(user), &to) == 0) {
                mediaToSdp(env, media, sdp, sizeof(sdp));
                pthread_mutex_lock(&in->lock);
                Call *c = newCall(in);
                if (c) {
                    newCallId(in, newId, sizeof(newId));
                    snprintf(c->key, sizeof(c->key), "%s", dest);
                    snprintf(c->callId, sizeof(c->callId), "%s", newId);
                    c->remote = to;
                    c->state = 1;
                    c->cseq = 1;
                    sendRequest(in, "INVITE", dest, &to, newId, 1, "Content-Type: application/sdp\r\n", sdp);
                }
                pthread_mutex_unlock(&in->lock);
                if (c) callJava(env, in, "onCalling", "(Ljava/lang/String;)V", js(env, dest));
            }
        }
    } else if (strcmp(method, "NOTIFY") == 0) {
        char event[64];
        header(msg, "Event", event, sizeof(event));
        respond(in, msg, from, 200, "OK", NULL);
        callJava(env, in, "onSubscriptionState", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                 js(env, key), js(env, event), js(env, body));
    } else {
        respond(in, msg, from, 200, "OK", NULL);
    }
}

static void handleResponse(JNIEnv *env, Inst *in, const char *msg) {
    int code = 0;
    char text[128] = "", cid[128], cseq[64], method[16] = "";
    sscanf(msg, "SIP/2.0 %d %127[^\r\n]", &code, text);
    header(msg, "Call-ID", cid, sizeof(cid));
    header(msg, "CSeq", cseq, sizeof(cseq));
    sscanf(cseq, "%*d %15s", method);

    if (strcmp(method, "INVITE") == 0) {
        pthread_mutex_lock(&in->lock);
        Call *call = findCallById(in, cid);
        if (call == NULL) { pthread_mutex_unlock(&in->lock); return; }
        char key[256];
        snprintf(key, sizeof(key), "%s", call->key);
        int changing = call->changing, wasUp = call->state == 3;
        struct sockaddr_in remote = call->remote;
        int cs = call->cseq;
        if (code >= 200) call->changing = 0;
        if (code >= 200 && code < 300) call->state = 3;
        if (code >= 300 && !wasUp) call->used = 0;
        pthread_mutex_unlock(&in->lock);
        if (code == 180 || code == 183) {
            callJava(env, in, "onRingingBack", "(Ljava/lang/String;)V", js(env, key));
        } else if (code >= 200 && code < 300) {
            sendRequest(in, "ACK", key, &remote, cid, cs, NULL, NULL);
            jobject media = sdpToMedia(env, bodyOf(msg));
            if (changing || wasUp)
                callJava(env, in, "onCallChanged", "(Ljava/lang/String;Lcom/bratanex/sip/Media;)V", js(env, key), media);
            else
                callJava(env, in, "onCallEstablished", "(Ljava/lang/String;Lcom/bratanex/sip/Media;)V", js(env, key), media);
        } else if (code >= 300) {
            if (changing || wasUp)
                callJava(env, in, "onChangeCallError", "(Ljava/lang/String;ILjava/lang/String;)V", js(env, key), code, js(env, text));
            else
                callJava(env, in, "onCallError", "(Ljava/lang/String;ILjava/lang/String;)V", js(env, key), code, js(env, text));
        }
        return;
    }
    if (code < 200) return;
    Tx tx;
    int found = 0;
    pthread_mutex_lock(&in->lock);
    for (int i = 0; i < MAX_TX; i++) {
        if (in->txs[i].used && strcmp(in->txs[i].callId, cid) == 0 && strcmp(in->txs[i].method, method) == 0) {
            tx = in->txs[i];
            in->txs[i].used = 0;
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&in->lock);
    if (!found) return;
    int ok = code < 300;
    if (strcmp(method, "REGISTER") == 0) {
        if (ok) callJava(env, in, "onRegistrationSuccess", "()V");
        else callJava(env, in, "onRegistrationFailure", "(ILjava/lang/String;)V", code, js(env, text));
    } else if (strcmp(method, "MESSAGE") == 0) {
        if (ok) callJava(env, in, "onInstantMessageSendSuccess", "(Ljava/lang/String;)V", js(env, tx.key));
        else callJava(env, in, "onInstantMessageSendFailure", "(Ljava/lang/String;ILjava/lang/String;)V", js(env, tx.key), code, js(env, text));
    } else if (strcmp(method, "INFO") == 0) {
        if (ok) callJava(env, in, "onDTMFSendSuccess", "(Ljava/lang/String;)V", js(env, tx.key));
        else callJava(env, in, "onDTMFSendFailure", "(Ljava/lang/String;ILjava/lang/String;)V", js(env, tx.key), code, js(env, text));
    } else if (strcmp(method, "REFER") == 0) {
        if (ok) callJava(env, in, "onReferAccepted", "(Ljava/lang/String;)V", js(env, tx.key));
        else callJava(env, in, "onReferError", "(Ljava/lang/String;ILjava/lang/String;)V", js(env, tx.key), code, js(env, text));
    }
}

/* events raised by API calls and transaction time-outs, delivered from the instance thread */
static void drainEvents(JNIEnv *env, Inst *in) {
    Event evs[MAX_EVENTS];
    int n;
    long now = nowMs();
    pthread_mutex_lock(&in->lock);
    for (int i = 0; i < MAX_TX; i++) {
        if (in->txs[i].used && in->txs[i].deadline < now) {
            in->txs[i].used = 0;
            if (strcmp(in->txs[i].method, "REGISTER") == 0) pushEvent(in, EV_REG_FAIL, "", 408, "Request Timeout");
        }
    }
    n = in->nEvents;
    memcpy(evs, in->events, n * sizeof(Event));
    in->nEvents = 0;
    pthread_mutex_unlock(&in->lock);
    for (int i = 0; i < n; i++) {
        if (evs[i].type == EV_CALLING)
            callJava(env, in, "onCalling", "(Ljava/lang/String;)V", js(env, evs[i].key));
        else if (evs[i].type == EV_REG_FAIL)
            callJava(env, in, "onRegistrationFailure", "(ILjava/lang/String;)V", evs[i].code, js(env, evs[i].text));
    }
}

static void *instThread(void *arg) {
    Inst *in = (Inst *) arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    char buf[8192];
    while (in->running) {
        struct pollfd pfd = { in->sock, POLLIN, 0 };
        int ready = poll(&pfd, 1, 50) > 0;
        /* events of earlier API calls go first, so they keep their order with the replies */
        (*env)->PushLocalFrame(env, 64);
        drainEvents(env, in);
        (*env)->PopLocalFrame(env, NULL);
        if (ready) {
            struct sockaddr_in from;
            socklen_t flen = sizeof(from);
            ssize_t n = recvfrom(in->sock, buf, sizeof(buf) - 1, 0, (struct sockaddr *) &from, &flen);
            if (n > 0) {
                buf[n] = 0;
                (*env)->PushLocalFrame(env, 64);
                if (strncmp(buf, "SIP/2.0 ", 8) == 0) handleResponse(env, in, buf);
                else handleRequest(env, in, buf, &from);
                (*env)->PopLocalFrame(env, NULL);
            }
        }
        (*env)->PushLocalFrame(env, 64);
        drainEvents(env, in);
        (*env)->PopLocalFrame(env, NULL);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* ---- natives of com.bratanex.sip.Sip ---- */

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_versionMajor(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_versionMinor(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_versionPatch(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_create(JNIEnv *env, jobject thiz, jstring protocol, jint bindPort,
        jstring bindAddr, jstring certFile, jstring keyFile) {
    if (sipClass == NULL) {
        sipClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
        mediaClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/bratanex/sip/Media"));
        configClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/bratanex/sip/Media$Config"));
        payloadClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/bratanex/sip/Media$Payload"));
        audioClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/bratanex/sip/Media$Audio"));
    }
    pthread_mutex_lock(&instLock);
    Inst *in = NULL;
    for (int i = 0; i < MAX_INST; i++) if (!insts[i].used) { in = &insts[i]; break; }
    if (in == NULL) { pthread_mutex_unlock(&instLock); return -1; }
    memset(in, 0, sizeof(Inst));
    in->sock = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(bindPort);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (in->sock < 0 || bind(in->sock, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        if (in->sock >= 0) close(in->sock);
        pthread_mutex_unlock(&instLock);
        return -1;
    }
    socklen_t alen = sizeof(addr);
    getsockname(in->sock, (struct sockaddr *) &addr, &alen);
    in->port = ntohs(addr.sin_port);
    snprintf(in->user, sizeof(in->user), "anonymous");
    pthread_mutex_init(&in->lock, NULL);
    in->sip = (*env)->NewGlobalRef(env, thiz);
    in->used = 1;
    in->running = 1;
    pthread_create(&in->thread, NULL, instThread, in);
    pthread_mutex_unlock(&instLock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_bratanex_sip_Sip_destroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&instLock);
    Inst *in = findInst(env, thiz);
    if (in) in->used = 0;
    pthread_mutex_unlock(&instLock);
    if (in == NULL) return;
    in->running = 0;
    pthread_join(in->thread, NULL);
    close(in->sock);
    (*env)->DeleteGlobalRef(env, in->sip);
    if (in->audioPayloads) (*env)->DeleteGlobalRef(env, in->audioPayloads);
    if (in->telephoneEvent) (*env)->DeleteGlobalRef(env, in->telephoneEvent);
    if (in->videoPayloads) (*env)->DeleteGlobalRef(env, in->videoPayloads);
    pthread_mutex_destroy(&in->lock);
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_setProfile(JNIEnv *env, jobject thiz, jstring username,
        jstring password, jstring domain, jstring aorAlias, jstring authname, jstring outboundProxy, jint expires) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char proxy[256], callId[64], target[300], extra[64];
    pthread_mutex_lock(&in->lock);
    copyString(env, username, in->user, sizeof(in->user));
    copyString(env, domain, in->domain, sizeof(in->domain));
    copyString(env, authname, in->display, sizeof(in->display));
    copyString(env, outboundProxy, proxy, sizeof(proxy));
    in->haveRegistrar = resolveHostPort(proxy[0] ? proxy : in->domain, &in->registrar) == 0;
    if (password == NULL || !in->haveRegistrar) {
        /* nothing to register with: a removed account, or a registrar that cannot be reached */
        if (password != NULL) pushEvent(in, EV_REG_FAIL, "", 503, "Service Unavailable");
        pthread_mutex_unlock(&in->lock);
        return password == NULL ? 0 : -1;
    }
    newCallId(in, callId, sizeof(callId));
    snprintf(target, sizeof(target), "<sip:%s@%s>", in->user, in->domain);
    snprintf(extra, sizeof(extra), "Expires: %d\r\n", expires);
    sendRequest(in, "REGISTER", target, &in->registrar, callId, 1, extra, NULL);
    addTx(in, callId, "REGISTER", NULL);
    pthread_mutex_unlock(&in->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_makeCall(JNIEnv *env, jobject thiz, jstring destUri, jobject localMedia) {
    Inst *in = findInst(env, thiz);
    if (in == NULL || destUri == NULL) return -1;
    char dest[256], user[128], sdp[1024], callId[64];
    struct sockaddr_in to;
    copyString(env, destUri, dest, sizeof(dest));
    mediaToSdp(env, localMedia, sdp, sizeof(sdp));
    pthread_mutex_lock(&in->lock);
    Call *c = resolveUri(in, dest, user, sizeof(user), &to) == 0 ? newCall(in) : NULL;
    if (c == NULL) { pthread_mutex_unlock(&in->lock); return -1; }
    newCallId(in, callId, sizeof(callId));
    snprintf(c->key, sizeof(c->key), "%s", dest);
    snprintf(c->callId, sizeof(c->callId), "%s", callId);
    c->remote = to;
    c->state = 1;
    c->cseq = 1;
    sendRequest(in, "INVITE", dest, &to, callId, 1, "Content-Type: application/sdp\r\n", sdp);
    pushEvent(in, EV_CALLING, dest, 0, NULL);
    pthread_mutex_unlock(&in->lock);
    return 0;
}

/* answers a ringing incoming call (200 with our SDP); established at once for Java */
JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_answerCall(JNIEnv *env, jobject thiz, jstring callId, jobject localMedia) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char key[256], sdp[1024], head[4096];
    copyString(env, callId, key, sizeof(key));
    mediaToSdp(env, localMedia, sdp, sizeof(sdp));
    pthread_mutex_lock(&in->lock);
    Call *c = findCallByKey(in, key);
    if (c == NULL || !c->incoming || c->state != 1) { pthread_mutex_unlock(&in->lock); return -1; }
    c->state = 3;
    snprintf(head, sizeof(head), "%s", c->inviteHead);
    struct sockaddr_in remote = c->remote;
    pthread_mutex_unlock(&in->lock);
    respond(in, head, &remote, 200, "OK", sdp);
    callJava(env, in, "onCallEstablished", "(Ljava/lang/String;Lcom/bratanex/sip/Media;)V", callId, sdpToMedia(env, bodyOf(head)));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_refer(JNIEnv *env, jobject thiz, jstring callId, jstring destUri) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char key[256], dest[256], extra[300];
    copyString(env, callId, key, sizeof(key));
    copyString(env, destUri, dest, sizeof(dest));
    pthread_mutex_lock(&in->lock);
    Call *c = findCallByKey(in, key);
    if (c == NULL || c->state != 3) { pthread_mutex_unlock(&in->lock); return -1; }
    snprintf(extra, sizeof(extra), "Refer-To: %s\r\n", dest);
    sendRequest(in, "REFER", c->key, &c->remote, c->callId, ++c->cseq, extra, NULL);
    addTx(in, c->callId, "REFER", key);
    pthread_mutex_unlock(&in->lock);
    return 0;
}

/* BYE for an established call, CANCEL for one we are calling, a final error for one ringing here.
 * No onCallEnded follows: the Java side ends its own session after calling this. */
JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_endCall(JNIEnv *env, jobject thiz, jstring callId, jint statusCode,
        jstring statusText) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char key[256], head[4096], text[128];
    copyString(env, callId, key, sizeof(key));
    copyString(env, statusText, text, sizeof(text));
    pthread_mutex_lock(&in->lock);
    Call *c = findCallByKey(in, key);
    if (c == NULL) { pthread_mutex_unlock(&in->lock); return -1; }
    struct sockaddr_in remote = c->remote;
    int ringingHere = c->incoming && c->state == 1;
    snprintf(head, sizeof(head), "%s", c->inviteHead);
    if (!ringingHere)
        sendRequest(in, c->state == 3 ? "BYE" : "CANCEL", c->key, &remote, c->callId, ++c->cseq, NULL, NULL);
    c->used = 0;
    pthread_mutex_unlock(&in->lock);
    if (ringingHere)
        respond(in, head, &remote, statusCode >= 400 ? statusCode : 603, text[0] ? text : "Decline", NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_changeCall(JNIEnv *env, jobject thiz, jstring callId, jobject localMedia) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char key[256], sdp[1024];
    copyString(env, callId, key, sizeof(key));
    mediaToSdp(env, localMedia, sdp, sizeof(sdp));
    pthread_mutex_lock(&in->lock);
    Call *c = findCallByKey(in, key);
    if (c == NULL || c->state != 3) { pthread_mutex_unlock(&in->lock); return -1; }
    c->changing = 1;
    sendRequest(in, "INVITE", c->key, &c->remote, c->callId, ++c->cseq, "Content-Type: application/sdp\r\n", sdp);
    pthread_mutex_unlock(&in->lock);
    return 0;
}

static jint answerChange(JNIEnv *env, jobject thiz, jstring callId, int code, const char *text, const char *sdp) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char key[256], head[4096];
    copyString(env, callId, key, sizeof(key));
    pthread_mutex_lock(&in->lock);
    Call *c = findCallByKey(in, key);
    if (c == NULL || c->inviteHead[0] == 0) { pthread_mutex_unlock(&in->lock); return -1; }
    snprintf(head, sizeof(head), "%s", c->inviteHead);
    struct sockaddr_in remote = c->remote;
    pthread_mutex_unlock(&in->lock);
    respond(in, head, &remote, code, text, sdp);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_answerChangingCall(JNIEnv *env, jobject thiz, jstring callId, jobject localMedia) {
    char sdp[1024];
    mediaToSdp(env, localMedia, sdp, sizeof(sdp));
    return answerChange(env, thiz, callId, 200, "OK", sdp);
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_rejectChangingCall(JNIEnv *env, jobject thiz, jstring callId, jint statusCode,
        jstring statusText) {
    char text[128];
    copyString(env, statusText, text, sizeof(text));
    return answerChange(env, thiz, callId, statusCode >= 400 ? statusCode : 488, text[0] ? text : "Not Acceptable Here", NULL);
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_sendInstantMessage(JNIEnv *env, jobject thiz, jstring destUri, jstring textMsg) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char dest[256], user[128], text[2048], callId[64];
    struct sockaddr_in to;
    copyString(env, destUri, dest, sizeof(dest));
    copyString(env, textMsg, text, sizeof(text));
    pthread_mutex_lock(&in->lock);
    if (resolveUri(in, dest, user, sizeof(user), &to) != 0) { pthread_mutex_unlock(&in->lock); return -1; }
    newCallId(in, callId, sizeof(callId));
    sendRequest(in, "MESSAGE", dest, &to, callId, 1, "Content-Type: text/plain\r\n", text);
    addTx(in, callId, "MESSAGE", dest);
    pthread_mutex_unlock(&in->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_sendDTMF(JNIEnv *env, jobject thiz, jstring callId, jchar tone, jint duration) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    char key[256], body[64];
    copyString(env, callId, key, sizeof(key));
    pthread_mutex_lock(&in->lock);
    Call *c = findCallByKey(in, key);
    if (c == NULL || c->state != 3) { pthread_mutex_unlock(&in->lock); return -1; }
    snprintf(body, sizeof(body), "Signal=%c\r\nDuration=%d\r\n", (char) tone, duration);
    sendRequest(in, "INFO", c->key, &c->remote, c->callId, ++c->cseq, "Content-Type: application/dtmf-relay\r\n", body);
    addTx(in, c->callId, "INFO", key);
    pthread_mutex_unlock(&in->lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_bratanex_sip_Sip_set1xxReliably(JNIEnv *env, jobject thiz, jboolean b) {
    Inst *in = findInst(env, thiz);
    if (in) in->rel1xx = b;
}

JNIEXPORT void JNICALL Java_com_bratanex_sip_Sip_setSupport100rel(JNIEnv *env, jobject thiz, jboolean b) {
    Inst *in = findInst(env, thiz);
    if (in) in->support100rel = b;
}

static void keep(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_bratanex_sip_Sip_getAudioPayloads(JNIEnv *env, jobject thiz) {
    Inst *in = findInst(env, thiz);
    return in && in->audioPayloads ? (*env)->NewLocalRef(env, in->audioPayloads) : NULL;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_setAudio(JNIEnv *env, jobject thiz, jobject payloads, jobject telephoneEv) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    keep(env, &in->audioPayloads, payloads);
    keep(env, &in->telephoneEvent, telephoneEv);
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_bratanex_sip_Sip_getVideoPayloads(JNIEnv *env, jobject thiz) {
    Inst *in = findInst(env, thiz);
    return in && in->videoPayloads ? (*env)->NewLocalRef(env, in->videoPayloads) : NULL;
}

JNIEXPORT jint JNICALL Java_com_bratanex_sip_Sip_setVideo(JNIEnv *env, jobject thiz, jobject payloads) {
    Inst *in = findInst(env, thiz);
    if (in == NULL) return -1;
    keep(env, &in->videoPayloads, payloads);
    return 0;
}
