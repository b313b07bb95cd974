/*
 * Encodes raw frames to H.264 with MediaCodec and hands each encoded frame to a listener before
 * encodeRange returns. Each call feeds at most one input and then drains all ready output, without
 * waiting. The first codec-config output is kept at the front of outputBuffer; later key frames go
 * to the listener together with it, and other frames go without it.
 */
package com.bratanex.media_stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    public VideoEncoder(int width, int height, int frameRate, int bitRate,
                         EncodedFrameListener listener) {
        try {
            // If creation throws, encoder stays null and encodeRange drops every frame; exceptions
            // from configure or start are not caught here.
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Asks for a key frame every 3 seconds.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.listener = listener;
        bufferInfo = new MediaCodec.BufferInfo();
        // Twice width times height bytes, 614400 for 640x480, which has to hold the config data
        // plus one encoded frame; a larger output makes put throw BufferOverflowException.
        outputBuffer = ByteBuffer.allocate((width * height) << 1);
        pendingConfigSize = 0;
    }

    public void release() {
        if (null != encoder) {
            encoder.stop();
            encoder.release();
        }
        encoder = null;
        listener = null;
        bufferInfo = null;
        outputBuffer = null;
        pendingConfigSize = 0;
    }

    public void encode(byte[] data) {
        encodeRange(data, 0, data.length);
    }

    public void encodeRange(byte [] data, int start, int length) {
        // without an encoder the frame is dropped
        if (null == encoder) {
            return;
        }
        // If no input buffer is free, this frame is dropped, but ready output is still drained
        // below.
        int index = encoder.dequeueInputBuffer(0);
        if (index >= 0) {
            ByteBuffer inputBuffer = encoder.getInputBuffer(index);
            if (null != inputBuffer) {
                inputBuffer.clear();
                inputBuffer.put(data, start, length);
                // Presentation time is the wall clock in microseconds.
                encoder.queueInputBuffer(index, 0, length, System.currentTimeMillis() * 1000, 0);
            }
        }
        while (true) {
            index = encoder.dequeueOutputBuffer(bufferInfo, 0);
            if (index < 0) {
                // no output available yet, or an error
                break;
            }
            ByteBuffer outputData = encoder.getOutputBuffer(index);
            if (null == outputData) {
                break;
            }
            outputData.position(bufferInfo.offset);
            outputData.limit(bufferInfo.offset + bufferInfo.size);
            // Each output is written just after the saved config bytes, over the previous frame;
            // while pendingConfigSize is 0 it goes to offset 0.
            outputBuffer.position(pendingConfigSize);
            outputBuffer.put(outputData);
            if (0 == pendingConfigSize) {
                // Output that comes before the config data is written at 0 and never passed on,
                // and the next output overwrites it.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // first data is stream codec data
                    pendingConfigSize = bufferInfo.size;
                }
            } else {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    // A key frame is sent with the config in front as one block from 0: 30 config
                    // bytes and a 5000-byte frame give a length of 5030.
                    listener.onEncodedFrame(outputBuffer.array(), 0,
                            bufferInfo.size + pendingConfigSize);
                } else {
                    listener.onEncodedFrame(outputBuffer.array(), pendingConfigSize,
                            bufferInfo.size);
                }
            }
            // Released without rendering, because the encoder has no output surface.
            encoder.releaseOutputBuffer(index, false);
        }
    }

    public static abstract class EncodedFrameListener {
        public abstract void onEncodedFrame(byte [] data, int start, int length);
    }

    private MediaCodec encoder;
    private EncodedFrameListener listener;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer outputBuffer;
    private int pendingConfigSize;
}
