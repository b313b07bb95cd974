/*
 * Stand-in for the video-rotate native library (JNI of com.bratanex.media_stream.VideoProducer),
 * written from its caller: rotates an NV21 camera frame (Y plane, then interleaved VU at half
 * resolution) in place by 0/90/180/270 degrees clockwise, mirrored left-right afterwards when asked.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* rotates a w x h plane of cells of `size` bytes from src into dst */
static void rotatePlane(const unsigned char *src, unsigned char *dst, int w, int h, int size, int rot, int mirror) {
    int ow = (rot == 90 || rot == 270) ? h : w;
    int oh = (rot == 90 || rot == 270) ? w : h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int nx, ny;
            switch (rot) {
                case 90: nx = h - 1 - y; ny = x; break;
                case 180: nx = w - 1 - x; ny = h - 1 - y; break;
                case 270: nx = y; ny = w - 1 - x; break;
                default: nx = x; ny = y; break;
            }
            if (mirror) nx = ow - 1 - nx;
            memcpy(dst + (ny * ow + nx) * size, src + (y * w + x) * size, size);
        }
    }
    (void) oh;
}

JNIEXPORT void JNICALL Java_com_bratanex_media_1stream_VideoProducer_rotateFrame(JNIEnv *env, jclass cls, jbyteArray data,
        jint width, jint height, jint rotation, jboolean mirror) {
    jsize len = (*env)->GetArrayLength(env, data);
    int ySize = width * height;
    if (width <= 0 || height <= 0 || len < ySize * 3 / 2) return;
    rotation = ((rotation % 360) + 360) % 360;
    if (rotation != 90 && rotation != 180 && rotation != 270) rotation = 0;
    if (rotation == 0 && !mirror) return;
    jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *out = malloc(ySize * 3 / 2);
    rotatePlane((unsigned char *) frame, out, width, height, 1, rotation, mirror);
    rotatePlane((unsigned char *) frame + ySize, out + ySize, width / 2, height / 2, 2, rotation, mirror);
    memcpy(frame, out, ySize * 3 / 2);
    free(out);
    (*env)->ReleaseByteArrayElements(env, data, frame, 0);
}
