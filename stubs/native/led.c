/*
 * Stand-in for the led native library (JNI of com.bratanex.led.Led), written from its Java
 * callers. The device is a state file: open() creates it, update(a, b, c) rewrites it with the
 * three values ("a b c\n"). The file is $LED_STATE_FILE, or led-state in $TMPDIR (default /tmp).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static char path[512];
static int opened;

static const char *statePath(void) {
    if (path[0] == 0) {
        const char *f = getenv("LED_STATE_FILE");
        const char *tmp = getenv("TMPDIR");
        if (f && f[0]) snprintf(path, sizeof(path), "%s", f);
        else snprintf(path, sizeof(path), "%s/led-state", tmp && tmp[0] ? tmp : "/tmp");
    }
    return path;
}

JNIEXPORT jint JNICALL Java_com_bratanex_led_Led_open(JNIEnv *env, jclass cls) {
    FILE *f = fopen(statePath(), "a");
    if (f == NULL) return -1;
    fclose(f);
    opened = 1;
    return 0;
}

/* 0 when written; -1 before open() or when the file cannot be written */
JNIEXPORT jint JNICALL Java_com_bratanex_led_Led_update(JNIEnv *env, jclass cls, jint a, jint b, jint c) {
    if (!opened) return -1;
    FILE *f = fopen(statePath(), "w");
    if (f == NULL) return -1;
    fprintf(f, "%d %d %d\n", a, b, c);
    fclose(f);
    return 0;
}
