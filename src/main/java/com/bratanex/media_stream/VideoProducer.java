/*
 * Captures camera preview frames in NV21, rotates them with a native routine, encodes them with
 * VideoEncoder, and writes each encoded frame to the fifo_vid_local fifo as a 4-byte length
 * followed by the data. A static flag lets only one instance exist until release. With a surface
 * holder, the camera is opened and closed on surface events; without one it opens at once.
 * Encoding runs in the camera's preview callback, and the fifo is opened only when the first
 * encoded frame arrives.
 */
package com.bratanex.media_stream;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.SurfaceHolder;

import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.util.LogUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.List;

public class VideoProducer {
    static {
        System.loadLibrary("video-rotate");
    }

    public static abstract class CameraErrorListener {
        public abstract void onCameraError();
    }
    private static native void rotateFrame(byte[] data, int width, int height, int rotation, boolean mirror);

    /**
     * Set by the constructor and cleared by release; constructing again before release throws
     * AssertionError.
     */
    private static boolean inUse = false;
    private int cameraId;
    private int displayOrientation;
    private int previewRotation;
    private boolean needsRotation;
    private int previewWidth;
    private int previewHeight;
    private int frameRate;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback;
    private VideoEncoder encoder;
    private FileDescriptor fifoFd;
    private ByteBuffer sizeBuffer;
    private String fifoDir;
    private CameraErrorListener errorListener;

    public VideoProducer(int width, int height, int frameRate, int bitRate,
                             String fifoDir, SurfaceHolder surfaceHolder, CameraErrorListener errorListener) {
        if (inUse) {
            throw new AssertionError("PLEASE RELEASE PREVIOUS OBJECT!!!");
        }

        inUse = true;

        cameraId = TeleConfig.isTeleAvailable() ? 0 : 1;
        displayOrientation = 270;
        previewRotation = 270;
        needsRotation = false;
        // check orientation
        if (Build.MODEL.equals("HUAWEI VNS-AL00")) {
            displayOrientation = 90;
            previewRotation = 270;
            needsRotation = true;
        }
        previewWidth = width;
        previewHeight = height;
        this.frameRate = frameRate;
        this.fifoDir = fifoDir;
        this.errorListener = errorListener;

        sizeBuffer = ByteBuffer.allocate(Integer.SIZE / 8);

        fifoFd = null;
        // previewRotation is 270 in both branches, so this always swaps: a 640x480 preview is
        // encoded as 480x640.
        if (90 == previewRotation || 270 == previewRotation) {
            // swap the width and height for encoder
            int temp = width;
            width = height;
            height = temp;
        }
        encoder = new VideoEncoder(width, height, frameRate, bitRate,
                new VideoEncoder.EncodedFrameListener() {
            @Override
            public void onEncodedFrame(byte[] data, int start, int length) {
                if (null == fifoFd) {
                    // Opening the write end of a fifo with O_NONBLOCK fails with ENXIO while no
                    // reader has it open; the frame is then dropped and the open is tried again on
                    // the next frame.
                    try {
                        fifoFd = Os.open(VideoProducer.this.fifoDir + "/fifo_vid_local",
                                OsConstants.O_WRONLY | OsConstants.O_NONBLOCK, 0);
                    } catch (ErrnoException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // putInt at index 0 writes the length big-endian into the shared 4-byte buffer,
                // and array returns that buffer's backing array.
                byte[] lengthBuffer = sizeBuffer.putInt(0, length).array();
                if (writeToFifo(lengthBuffer, 0, lengthBuffer.length) < 0) {
                    // failed to write the size of the frame
                    return;
                }
                writeToFifo(data, start, length);
            }
        });

        if (null != surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Closing and reopening attaches the new camera's preview to the surface that
                    // was just created.
                    closeCamera();
                    // reopen camera
                    openCamera();
                    if (null != camera) {
                        try {
                            camera.setPreviewDisplay(holder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The camera is reopened at once, without a preview display set.
                    closeCamera();
                    // reopen camera
                    openCamera();
                }
            };
            this.surfaceHolder.addCallback(surfaceCallback);
        } else {
            this.surfaceHolder = null;
            surfaceCallback = null;
            // Without a holder the camera opens at once and no preview display is set.
            openCamera();
        }
    }

    public void release() {
        if (!inUse) {
            throw new AssertionError("DON'T TRY TO RELEASE THIS OBJECT AGAIN!!!");
        }

        inUse = false;
        // release the camera instance
        closeCamera();

        if (null != encoder) {
            encoder.release();
            encoder = null;
        }

        if (null != fifoFd) {
            try {
                Os.close(fifoFd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fifoFd = null;
        }

        sizeBuffer = null;

        if (null != surfaceHolder) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceCallback = null;
            surfaceHolder = null;
        }

        errorListener = null;
        fifoDir = null;
        frameRate = 0;
        previewHeight = 0;
        previewWidth = 0;
        needsRotation = false;
        previewRotation = 0;
        displayOrientation = 0;
        cameraId = 0;
    }

    /**
     * Returns length once every byte is written, or -1. Partial writes loop on from start +
     * written; EAGAIN, which a full fifo opened non-blocking gives, sleeps 2 ms and retries; any
     * other error returns -1, and EPIPE does so without a stack trace.
     */
    private int writeToFifo(byte[] data, int start, int length) {
        if (null == fifoFd) {
            return -1;
        }
        int written = 0;
        int res;
        while (written < length) {
            try {
                res = Os.write(fifoFd, data, start + written, length - written);
                written += res;
            } catch (ErrnoException e) {
                if (e.errno == OsConstants.EAGAIN) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    continue;
                } else if (e.errno != OsConstants.EPIPE) {
                    e.printStackTrace();
                }
                return -1;
            } catch (InterruptedIOException e1) {
                e1.printStackTrace();
                return -1;
            }
        }
        return written;
    }

    private void openCamera() {
        // Does nothing while a camera is open; a failed open reports to errorListener and leaves
        // camera null.
        if (null == camera) {
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                if (null != errorListener) {
                    errorListener.onCameraError();
                }
                return;
            }
            camera.setDisplayOrientation(displayOrientation);

            Camera.Parameters params  = camera.getParameters();
            List<Camera.Size> sizeList = params.getSupportedPictureSizes();
            for (Camera.Size size : sizeList) {
                LogUtil.logInfo("BrataNex.VideoProducer", "SupportedPictureSizes: " + size.width + "x" + size.height);
            }
            sizeList = params.getSupportedPreviewSizes();
            for (Camera.Size size : sizeList) {
                LogUtil.logInfo("BrataNex.VideoProducer", "SupportedPreviewSizes: " + size.width + "x" + size.height);
            }
            // The requested size must be one the camera supports, or setParameters throws and is
            // handled below.
            params.setPreviewSize(previewWidth, previewHeight);
            params.setPreviewFrameRate(frameRate);
            params.setPreviewFormat(ImageFormat.NV21);
            try {
                camera.setParameters(params);
            } catch (RuntimeException e) {
                // the camera refuses the size: reported like a camera that fails to open
                closeCamera();
                if (null != errorListener) {
                    errorListener.onCameraError();
                }
                return;
            }
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // previewRotation is never 0 while the camera is open, so every frame is
                    // rotated before it is encoded.
                    if (0 != previewRotation
                     || true == needsRotation) {
                        // Uses the preview size from before the swap; the same array is encoded
                        // afterwards, so changes must be made in place.
                        rotateFrame(data, previewWidth, previewHeight,
                                previewRotation, needsRotation);
                    }
                    // Runs on the camera callback thread, and any encoded output is written to the
                    // fifo before the callback returns.
                    encoder.encode(data);
                }
            });
            camera.startPreview();
            // auto focus only works while the preview runs
            camera.autoFocus(null);
        }
    }

    private void closeCamera() {
        if (null != camera) {
            // Preview is stopped and the callback cleared before release, so no further frame
            // reaches the encoder.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
