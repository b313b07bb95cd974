/*
 * Reads H.264 frames from the fifo_vid_remote fifo and decodes them onto a surface with
 * MediaCodec. Each frame arrives as a 4-byte big-endian length followed by that many bytes, read
 * by a high-priority DecodeThread. The surface callbacks create the decoder when the surface
 * appears and release it when it goes, and a lock shared with the thread guards the decoder field.
 * While no decoder exists, the thread keeps the newest SPS, PPS and IDR units it sees; once one
 * exists, those units are queued before the next frame, and output is rendered straight to the
 * surface. release stops the thread, then the decoder, then closes the fifo.
 */
package com.bratanex.media_stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoDecoder {
    public static abstract class DecodeSizeListener {
        public abstract void onSizeChanged(int width, int height);
    }

    /**
     * Null while no surface exists; set in startDecoder and cleared in stopDecoder, both under
     * lock.
     */
    private MediaCodec decoder;
    private Lock lock;
    /**
     * Volatile because release clears it on the caller's thread while DecodeThread reads it
     * between polls.
     */
    private volatile boolean running;
    private SurfaceHolder surfaceHolder;
    private SurfaceCallback surfaceCallback;
    private FileDescriptor remoteFd;
    private DecodeSizeListener sizeListener;
    private DecodeThread decodeThread;

    public VideoDecoder(String fifoDir, SurfaceHolder holder, DecodeSizeListener listener) {
        try {
            // With O_NONBLOCK, opening the read end of a fifo returns at once even with no writer;
            // readFully then waits for data with poll instead of blocking in read.
            remoteFd = Os.open(fifoDir + "/fifo_vid_remote", OsConstants.O_RDONLY | OsConstants.O_NONBLOCK, 0);
        } catch (ErrnoException e) {
            e.printStackTrace();
            // On failure no field is set and no thread starts, so the holder never gets a callback
            // from this object.
            return;
        }
        sizeListener = listener;

        // the lock protects the decoder
        lock = new ReentrantLock();
        decoder = null;
        // Set before the thread starts, or its loop would end at once.
        running = true;

        surfaceHolder = holder;
        surfaceCallback = new SurfaceCallback();
        // The constructor never calls startDecoder itself, so a decoder only appears once
        // surfaceCreated is delivered to this callback.
        surfaceHolder.addCallback(surfaceCallback);
        decodeThread = new DecodeThread();
        decodeThread.setPriority(Thread.MAX_PRIORITY);
        decodeThread.start();
    }

    public void release() {
        // nothing was set up when the fifo could not be opened
        if (null == decodeThread) {
            return;
        }
        // Cleared before join so the thread leaves its loop; readFully looks at the flag after
        // each poll of at most 67 ms, so join waits about that long plus any frame being fed.
        running = false;
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        decodeThread = null;
        // The callback is removed before lock is set to null, since both callback methods take the
        // lock.
        surfaceHolder.removeCallback(surfaceCallback);
        surfaceCallback = null;
        surfaceHolder = null;
        // Runs after the thread has ended, so no frame is being fed to the codec while it is
        // stopped.
        stopDecoder();
        lock = null;
        sizeListener = null;
        try {
            Os.close(remoteFd);
        } catch (ErrnoException e) {
            e.printStackTrace();
        }
        remoteFd = null;
    }

    private class DecodeThread extends Thread {
        private StructPollfd [] pollfds;

        /**
         * Returns the index just past the first nonzero byte at or after start. On a start code
         * that is the NAL header byte: for 00 00 00 01 65 from index 0 it returns 4. It has no
         * bound of its own and relies on findStartCode having found the 01.
         */
        private int skipZeroBytes(byte [] data, int start) {
            int next = start;
            while (0 == data[next]) next++;
            return next + 1;
        }

        /**
         * Scans for 00 00 01 inside [start, start+length) and returns where it begins, or -1. For
         * 00 00 00 01 at index 0, i=0 fails because data[2] is 0, i=1 matches, and since data[0]
         * is 0 the result steps back to 0. The loop bound keeps i+2 inside the range.
         */
        private int findStartCode(byte [] data, int start, int length) {
            for (int i = start; i < start + length - 2; i++) {
                if (0 == data[i] && 0 == data[i + 1] && 1 == data[i + 2]) {
                    if (i > start && 0 == data[i - 1]) {
                        // include the leading zero of a four-byte start code
                        i--;
                    }
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns a copy of the first NAL unit whose type equals nalType, running from its start
         * code up to the next start code or the end of the range, or null when there is none. The
         * start code stays in the copy, which is queued to the decoder as it is.
         */
        private byte [] extractNalUnit(byte [] data, int start, int length, byte nalType) {
            int nalStart;
            int offset = start;
            int end = start + length;
            while (true) {
                nalStart = findStartCode(data, offset, end - offset);
                if (nalStart < 0) {
                    return null;
                }
                // offset now points at the header byte, so a non-matching unit makes the next
                // search start just after its start code.
                offset = skipZeroBytes(data, nalStart);
                // The low five bits of the H.264 header byte hold the unit type: 0x67 gives 7 and
                // 0x65 gives 5.
                if ((data[offset] & 0x1F) == (nalType & 0x1F)) {
                    break;
                }
            }

            int nalEnd = findStartCode(data, offset, end - offset);
            if (nalEnd < 0) {
                nalEnd = end;
            }

            byte [] nalUnit = new byte[nalEnd - nalStart];
            System.arraycopy(data, nalStart, nalUnit, 0, nalEnd - nalStart);
            return nalUnit;
        }

        /**
         * Returns length when everything was read, 0 if running was cleared first, and -1 on a
         * poll or read error or at end of file.
         */
        private int readFully(byte [] buffer, int length) {
            int sum = 0;
            while (running && sum < length) {
                // Set again on each pass; poll itself fills in revents.
                pollfds[0].fd = remoteFd;
                pollfds[0].events = (short)OsConstants.POLLIN;
                int result;
                try {
                    // The 67 ms timeout limits how long a cleared running flag can go unnoticed
                    // while no data arrives.
                    result = Os.poll(pollfds, 67);
                } catch (ErrnoException e) {
                    e.printStackTrace();
                    return -1;
                }
                if (result < 0) {
                    return -1;
                } else if (0 == result) {
                    // timed out
                    continue;
                }

                try {
                    // Reads can return fewer bytes than asked for; sum moves the offset on so the
                    // next read continues where this one stopped.
                    result = Os.read(remoteFd, buffer, sum, length - sum);
                    if (0 == result) {
                        // the writer closed the fifo
                        return -1;
                    }
                    sum += result;
                } catch (ErrnoException e) {
                    // EPIPE returns -1 without a stack trace; other errors print one first.
                    if (e.errno != OsConstants.EPIPE) {
                        e.printStackTrace();
                    }
                    return -1;
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            if (!running) {
                // failed to read the full data because of stopping signal
                return 0;
            }
            return sum;
        }

        @Override
        public void run() {
            // Created on this thread and used only by readFully.
            pollfds = new StructPollfd[1];
            pollfds[0] = new StructPollfd();

            byte [] sizeData = new byte[Integer.SIZE / 8];
            // The wrapper shares sizeData, so each 4-byte read is seen by getInt after the
            // position is reset to 0.
            ByteBuffer sizeBuffer = ByteBuffer.wrap(sizeData);
            int frameSize;
            // Largest frame accepted; frames are read into this one reused array.
            byte [] frameData = new byte[4147200];
            int inputIndex;
            int outputIndex;
            byte [] sps = null;
            byte [] pps = null;
            byte [] idr = null;
            byte [] firstFrame;
            MediaFormat mediaFormat;
            int width;
            int height;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Ends on end of file, on an error, or when readFully returns 0 because running was
            // cleared.
            while (running && readFully(sizeData, sizeData.length) > 0) {
                sizeBuffer.position(0);
                // ByteBuffer reads big-endian by default, so the writer has to send the length in
                // that order.
                frameSize = sizeBuffer.getInt();
                // A zero, negative or oversized length ends the thread; there is no attempt to
                // find the next frame.
                if(frameSize <= 0 || frameSize > frameData.length) {
                    break;
                }
                if (readFully(frameData, frameSize) <= 0) {
                    break;
                }
                lock.lock();
                if (null == decoder) {
                    // Without a decoder the lock is dropped at once and the frame is only scanned:
                    // each SPS, PPS or IDR unit found replaces the saved one, so the newest are
                    // kept, and the frame itself is not decoded.
                    lock.unlock();
                    byte [] nalUnit = extractNalUnit(frameData, 0, frameSize, (byte)7);
                    if (null != nalUnit) {
                        sps = nalUnit;
                    }
                    nalUnit = extractNalUnit(frameData, 0, frameSize, (byte)8);
                    if (null != nalUnit) {
                        pps = nalUnit;
                    }
                    nalUnit = extractNalUnit(frameData, 0, frameSize, (byte)5);
                    if (null != nalUnit) {
                        idr = nalUnit;
                    }
                } else {
                    try {
                    firstFrame = null;
                    // Each pass queues one unit, in the order SPS, PPS, IDR, then the frame; each
                    // saved unit is sent once and then cleared, and the loop ends on the pass that
                    // queued frameData.
                    while (firstFrame != frameData) {
                        // Timeout 0 means no waiting: when no input buffer is free the loop ends,
                        // and the frame and any unsent saved units are skipped for this round.
                        inputIndex = decoder.dequeueInputBuffer(0);
                        if (inputIndex < 0) {
                            break;
                        }
                        ByteBuffer buffer = decoder.getInputBuffer(inputIndex);
                        if (null == buffer) {
                            continue;
                        }
                        buffer.clear();
                        // queue the saved SPS, PPS and IDR units before the current frame
                        if (null != sps) {
                            firstFrame = sps;
                            sps = null;
                        } else if (null != pps) {
                            firstFrame = pps;
                            pps = null;
                        } else if (null != idr) {
                            firstFrame = idr;
                            idr = null;
                        } else {
                            firstFrame = frameData;
                        }
                        int length;
                        // frameData is the large reused array, so only its first frameSize bytes
                        // are valid; the saved units are exact-size copies.
                        if (firstFrame == frameData) {
                            length = frameSize;
                        } else {
                            length = firstFrame.length;
                        }
                        buffer.put(firstFrame, 0, length);
                        // Every input is queued with presentation time 0 and no flags.
                        decoder.queueInputBuffer(inputIndex, 0, length, 0, 0);
                    }

                    // Drains every output that is ready now without waiting, then goes back to
                    // reading.
                    while (true) {
                        outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                        if (outputIndex >= 0) {
                            ByteBuffer buffer = decoder.getOutputBuffer(outputIndex);
                            if (null == buffer) {
                                break;
                            }
                            buffer.position(bufferInfo.offset);
                            buffer.limit(bufferInfo.offset + bufferInfo.size);
                            // true means commit to the surface for display
                            decoder.releaseOutputBuffer(outputIndex, true);
                        } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputIndex) {
                            // output format has changed
                            mediaFormat = decoder.getOutputFormat();
                            // Read from the decoder's new output format and handed to the
                            // listener.
                            width = mediaFormat.getInteger("width");
                            height = mediaFormat.getInteger("height");
                            if (null != sizeListener) {
                                // Runs on the decoding thread while the lock is held.
                                sizeListener.onSizeChanged(width, height);
                            }
                        } else {
                            // no output available yet, or an error
                            break;
                        }
                    }
                    } finally {
                        // The finally block frees the lock even if a codec call throws, though the
                        // exception then ends the thread.
                        lock.unlock();
                    }
                }
            }
            pollfds[0] = null;
            pollfds = null;
        }
    }

    /**
     * Runs on the thread that delivers surface callbacks. The running check stops a late surface
     * event from creating a decoder after release has started, and the null check stops a second
     * one.
     */
    private void startDecoder(SurfaceHolder holder) {
        lock.lock();
        if (running && null == decoder) {
            try {
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IOException e) {
                e.printStackTrace();
                lock.unlock();
                return;
            }
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0);
            mediaFormat.setInteger("max-input-size", 0);
            // Output goes to the holder's surface, since run releases each output buffer with
            // rendering on.
            decoder.configure(mediaFormat, holder.getSurface(), null, 0);
            decoder.start();
        }
        lock.unlock();
    }

    private void stopDecoder() {
        // Taking the lock waits for any frame being fed or drained in run; once decoder is null,
        // run goes back to collecting SPS, PPS and IDR units.
        lock.lock();
        if (null != decoder) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        lock.unlock();
    }

    /**
     * Ties the decoder's lifetime to the surface: surfaceCreated creates it and surfaceDestroyed
     * releases it.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startDecoder(holder);
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stopDecoder();
        }
    }
}
