/*
 * Stand-in for the join-api native library (JNI of com.bratanex.tele.JoinApi), written from its
 * Java callers. It speaks UDP text with the line daemon: on the desk device (mode 1) the local
 * daemon at 127.0.0.1:15002 is the landline, on a phone (mode 0) the daemon of the device whose
 * address regSetSrvipUntrust gave. Relay binds and admin commands go to the relay server named by
 * relaySetServer. Everything that arrives on its socket is handed to JoinApi's callbacks:
 *   "req <type> <remote> <body>"  -> newReqRecved      "res <type> <remote> <body>" -> newResRecved
 *   "renew <code> <text>"         -> accountRenew      "bind <code> <dest>"         -> relayOnBind
 *   "unbind <code>"               -> relayOnUnbind     "admin <cmd> <data>"         -> relayAdminResult
 * Requests it sends: "hello", "register <user> <userinfo> <password>", "req <type> <remote> <body>",
 * "feed <type> <remote> <body>", "bind <user>", "unbind <user>", "admin <dev> <cmd> <arg>".
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define DAEMON_PORT 15002

static JavaVM *jvm;
static jclass apiClass;
static int sock = -1;
static int hostMode;
static char accountFile[512];
static char username[256], userinfo[512], password[256];
static char serverIp[128];
static char relayHost[256];
static int relayPort;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static void copyString(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int resolve(const char *host, int port, struct sockaddr_in *addr) {
    struct addrinfo hints, *res;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (host == NULL || host[0] == 0 || getaddrinfo(host, NULL, &hints, &res) != 0) return -1;
    memcpy(addr, res->ai_addr, sizeof(*addr));
    addr->sin_port = htons(port);
    freeaddrinfo(res);
    return 0;
}

static int sendText(const char *host, int port, const char *text) {
    struct sockaddr_in addr;
    if (sock < 0 || resolve(host, port, &addr) != 0) return -1;
    return sendto(sock, text, strlen(text), 0, (struct sockaddr *) &addr, sizeof(addr)) < 0 ? -2 : 0;
}

/* the line daemon: the local one on the device, the device's one on a phone */
static const char *daemonHost(void) {
    return hostMode ? "127.0.0.1" : serverIp;
}

static int toDaemon(const char *text) {
    return sendText(daemonHost(), DAEMON_PORT, text);
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* splits "word rest" in place: returns the rest, or "" */
static char *nextWord(char *s) {
    char *p = strchr(s, ' ');
    if (p == NULL) return s + strlen(s);
    *p = 0;
    return p + 1;
}

static void dispatch(JNIEnv *env, char *msg) {
    char *rest = nextWord(msg);
    if (strcmp(msg, "req") == 0 || strcmp(msg, "res") == 0) {
        char *remote = nextWord(rest);
        char *body = nextWord(remote);
        int type = atoi(rest);
        jmethodID m = (*env)->GetStaticMethodID(env, apiClass,
                msg[2] == 'q' ? "newReqRecved" : "newResRecved", "(ILjava/lang/String;Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, apiClass, m, type, str(env, remote), str(env, body));
    } else if (strcmp(msg, "renew") == 0 || strcmp(msg, "bind") == 0) {
        char *text = nextWord(rest);
        jmethodID m = (*env)->GetStaticMethodID(env, apiClass,
                msg[0] == 'r' ? "accountRenew" : "relayOnBind", "(ILjava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, apiClass, m, atoi(rest), str(env, text));
    } else if (strcmp(msg, "unbind") == 0) {
        jmethodID m = (*env)->GetStaticMethodID(env, apiClass, "relayOnUnbind", "(I)V");
        (*env)->CallStaticVoidMethod(env, apiClass, m, atoi(rest));
    } else if (strcmp(msg, "admin") == 0) {
        char *data = nextWord(rest);
        jmethodID m = (*env)->GetStaticMethodID(env, apiClass, "relayAdminResult",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
        (*env)->CallStaticVoidMethod(env, apiClass, m, str(env, rest), str(env, data), NULL);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *receiver(void *arg) {
    JNIEnv *env;
    char buf[2048];
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != 0) return NULL;
    for (;;) {
        ssize_t n = recv(sock, buf, sizeof(buf) - 1, 0);
        if (n < 0) break;
        buf[n] = 0;
        /* direct replies end with a NUL byte */
        if (n > 0 && buf[n - 1] == 0) n--;
        (*env)->PushLocalFrame(env, 16);
        dispatch(env, buf);
        (*env)->PopLocalFrame(env, NULL);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void saveAccount(void) {
    FILE *f;
    if (accountFile[0] == 0 || (f = fopen(accountFile, "w")) == NULL) return;
    fprintf(f, "%s\n%s\n", username, userinfo);
    fclose(f);
}

JNIEXPORT jint JNICALL Java_com_bratanex_tele_JoinApi_init(JNIEnv *env, jclass cls, jint mode, jstring file) {
    struct sockaddr_in addr;
    pthread_t tid;
    apiClass = (*env)->NewGlobalRef(env, cls);
    hostMode = mode;
    copyString(env, file, accountFile, sizeof(accountFile));
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    if (sock < 0 || bind(sock, (struct sockaddr *) &addr, sizeof(addr)) != 0) return -1;
    pthread_create(&tid, NULL, receiver, NULL);
    pthread_detach(tid);
    /* on the device this socket receives the line's events */
    if (hostMode) toDaemon("hello");
    return 0;
}

JNIEXPORT void JNICALL Java_com_bratanex_tele_JoinApi_accountSetUsername(JNIEnv *env, jclass cls, jstring s) {
    pthread_mutex_lock(&lock);
    copyString(env, s, username, sizeof(username));
    saveAccount();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_bratanex_tele_JoinApi_accountSetUserinfo(JNIEnv *env, jclass cls, jstring s) {
    pthread_mutex_lock(&lock);
    copyString(env, s, userinfo, sizeof(userinfo));
    saveAccount();
    pthread_mutex_unlock(&lock);
}

/* a password logs in (registers) with the daemon; an empty one logs out */
JNIEXPORT void JNICALL Java_com_bratanex_tele_JoinApi_accountSetPassword(JNIEnv *env, jclass cls, jstring s) {
    char msg[1200];
    pthread_mutex_lock(&lock);
    copyString(env, s, password, sizeof(password));
    if (password[0] != 0) {
        snprintf(msg, sizeof(msg), "register %s %s %s", hostMode || username[0] == 0 ? "-" : username,
                userinfo[0] ? userinfo : "-", password);
        toDaemon(msg);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_bratanex_tele_JoinApi_regSetSrvipUntrust(JNIEnv *env, jclass cls, jstring s) {
    pthread_mutex_lock(&lock);
    copyString(env, s, serverIp, sizeof(serverIp));
    pthread_mutex_unlock(&lock);
}

static int request(JNIEnv *env, const char *kind, jint type, jstring uri, jstring body) {
    char remote[256], text[1024], msg[1400];
    copyString(env, uri, remote, sizeof(remote));
    copyString(env, body, text, sizeof(text));
    if (remote[0] == 0) return -1;
    snprintf(msg, sizeof(msg), "%s %d %s %s", kind, type, remote, text);
    /* the relay line goes through the relay server */
    if (strcmp(remote, "pstn.r") == 0) return sendText(relayHost, relayPort, msg);
    return toDaemon(msg);
}

JNIEXPORT jint JNICALL Java_com_bratanex_tele_JoinApi_joinMakeRequest(JNIEnv *env, jclass cls, jint type, jstring uri, jstring body) {
    return request(env, "req", type, uri, body);
}

JNIEXPORT jint JNICALL Java_com_bratanex_tele_JoinApi_joinFeedRespond(JNIEnv *env, jclass cls, jint type, jstring uri, jstring body) {
    return request(env, "feed", type, uri, body);
}

JNIEXPORT jint JNICALL Java_com_bratanex_tele_JoinApi_relayAdmin(JNIEnv *env, jclass cls, jstring host, jint port,
        jstring dev, jstring cmd, jobject arg) {
    char h[256], d[256], c[256], a[512], msg[1400];
    copyString(env, host, h, sizeof(h));
    copyString(env, dev, d, sizeof(d));
    copyString(env, cmd, c, sizeof(c));
    a[0] = 0;
    if (arg != NULL) copyString(env, (jstring) arg, a, sizeof(a));
    snprintf(msg, sizeof(msg), "admin %s %s %s", d, c, a);
    return sendText(h, port, msg);
}

JNIEXPORT void JNICALL Java_com_bratanex_tele_JoinApi_relaySetServer(JNIEnv *env, jclass cls, jstring host, jint port) {
    pthread_mutex_lock(&lock);
    copyString(env, host, relayHost, sizeof(relayHost));
    relayPort = port;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_bratanex_tele_JoinApi_relayBind(JNIEnv *env, jclass cls, jboolean can) {
    char msg[400];
    if (username[0] == 0) return;
    snprintf(msg, sizeof(msg), "%s %s", can ? "bind" : "unbind", username);
    sendText(relayHost, relayPort, msg);
}
