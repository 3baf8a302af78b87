/*
 * Streams the camera to a socket.io server as Base64 JPEG frames and can also grab single frames
 * as rotated Bitmaps. start() creates a worker HandlerThread and queues a message that opens and
 * configures the camera there, retrying every second until it opens. Preview frames reach
 * mPreviewCallback, which throttles them to the rate from StreamPref and posts the kept ones to
 * the worker, where sendPreviewFrame encodes and emits them. One preview buffer circulates between
 * the camera and these methods, and mLock guards mRunning and mCamera between the caller's thread
 * and the worker.
 */
package com.pelvatix.livesupport.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.pelvatix.livesupport.model.StreamPref;
import com.pelvatix.util.AsyncWorker;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CameraStreamer implements CameraOrientationListener {

    private static final String TAG = CameraStreamer.class.getSimpleName();

    private static final int CAMERA_ORIENTATION_PORTRAIT = 90;

    private static final long OPEN_CAMERA_POLL_INTERVAL_MS = 1000L;

    /**
     * Index into the camera's supported preview size list; an out-of-range index throws inside
     * startStreamingIfRunning and is retried like a failed open.
     */
    private final int mCameraIndex;
    private final int mPreviewSizeIndex;
    private final int mJpegQuality;
    private final SurfaceHolder mPreviewDisplay;

    /**
     * Guards mRunning and the hand-off of mCamera between the thread calling start() and stop()
     * and the worker thread that opens the camera.
     */
    private final Object mLock = new Object();

    private final MovingAverage mAverageSpf = new MovingAverage(50);

    private static final int MESSAGE_TRY_START_STREAMING = 0;
    private static final int MESSAGE_SEND_PREVIEW_FRAME = 1;

    private boolean mRunning = false;
    private Looper mLooper = null;
    private Handler mWorkHandler = null;

    private Camera mCamera = null;
    private int mPreviewFormat = Integer.MIN_VALUE;
    private int mPreviewWidth = Integer.MIN_VALUE;
    private int mPreviewHeight = Integer.MIN_VALUE;
    //Rect using for convert preview byte[] to jpeg
    private Rect mPreviewRect = null;
    // buffer size for preview
    private int mPreviewBufferSize = Integer.MIN_VALUE;
    // memory output stream used to convert yuv to jpeg
    private MemoryOutputStream mJpegOutputStream = null;
    /**
     * May stay null; frames are still encoded when it is null or disconnected, but nothing is
     * emitted.
     */
    private SocketIOClient socketClient;
    private long mNumFrames = 0L;
    private long mLastTimestamp = Long.MIN_VALUE;
    /* Time stamp of the last frame sent, 0 before the first frame */
    private long mLastSendTimestampMS = 0;

    /**
     * Last angle from onOrientationChanged; only one-shot frames are rotated by it, streamed
     * frames are not.
     */
    public int degree;
    private CameraPreviewCallback cameraPreviewCallBack;
    private Context activityCtx;
    /* Holding the Posting frame duration in milli seconds*/
    private int mFrameEveryMS = 100;

    public CameraStreamer(StreamPref streamPref,
            int cameraIndex, int previewSizeIndex, int jpegQuality, SurfaceHolder previewDisplay,
            Context ctx) {
        if (previewDisplay == null) {
            throw new IllegalArgumentException("previewDisplay must not be null");
        }

        mCameraIndex = cameraIndex;
        mPreviewSizeIndex = previewSizeIndex;
        mJpegQuality = jpegQuality;
        mPreviewDisplay = previewDisplay;

        // Integer milliseconds between sent frames: imageFPS 10 gives 100, 3 gives 333, above 1000
        // gives 0 so every frame is sent, and 0 throws ArithmeticException.
        mFrameEveryMS = 1000 / streamPref.imageFPS;

        activityCtx = ctx;
    }

    /**
     * A second call while running throws; the flag is set under mLock before the worker exists.
     */
    public void start() {
        synchronized (mLock) {
            if (mRunning) {
                throw new IllegalStateException("CameraStreamer is already running");
            }
            mRunning = true;
        }

        // The camera is opened from this thread, so Android delivers its preview callbacks on this
        // looper, the same one that handles the queued frames.
        final HandlerThread worker = new HandlerThread(TAG, Process.THREAD_PRIORITY_MORE_FAVORABLE);
        worker.setDaemon(true);
        worker.start();

        mLooper = worker.getLooper();
        mWorkHandler = new WorkHandler(mLooper);
        mWorkHandler.obtainMessage(MESSAGE_TRY_START_STREAMING).sendToTarget();
    }

    /**
     * Does nothing when not running; otherwise clears the flag and releases the camera under
     * mLock, so a start-up in progress on the worker sees mRunning false before it stores a
     * camera.
     */
    public void stop() {
        // need to lock on mLock since this modifies mRunning
        if (mRunning) {
            synchronized (mLock) {
                if (!mRunning) {
                    throw new IllegalStateException("CameraStreamer is already stopped");
                }

                mRunning = false;
                destroyCamera();
            }
            // Looper.quit drops messages still queued, such as pending frames.
            mLooper.quit();
        }
    }

    private final class WorkHandler extends Handler {
        private WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TRY_START_STREAMING:
                    tryStartStreaming();
                    break;
                case MESSAGE_SEND_PREVIEW_FRAME:
                    Object[] data = (Object[])msg.obj;
                    // The array order data, camera, timestamp matches what mPreviewCallback packs.
                    sendPreviewFrame((byte[])data[0], (Camera)data[1], (Long)data[2]);
                    break;
                default:
                    throw new IllegalArgumentException("cannot handle message");
            }
        }
    }

    /**
     * Only a RuntimeException, which is how Camera.open reports failure, is retried, once per
     * second, blocking this worker meanwhile; an IOException from setPreviewDisplay or an
     * interrupt during sleep ends the attempts with a warning.
     */
    private void tryStartStreaming() {
        try {
            // keep retrying until the camera can be opened
            while (true) {
                try {
                    startStreamingIfRunning();
                    return;
                } catch (RuntimeException e) {
                    Log.d(TAG, "Open camera failed, retying in "+OPEN_CAMERA_POLL_INTERVAL_MS+"ms", e);
                    Thread.sleep(OPEN_CAMERA_POLL_INTERVAL_MS);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to start camera preview", e);
        }
    }

    /**
     * Prefers macro, then auto, else leaves the default; it only edits cameraParameters, which
     * reach the camera through the setParameters call in startStreamingIfRunning.
     */
    private void setFocus(Camera camera, Camera.Parameters cameraParameters) {
        // set the focus mode
        List<String> focusModes = cameraParameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    private void startStreamingIfRunning() throws IOException {
        final Camera camera = Camera.open(mCameraIndex);

        Camera.Parameters cameraParameters;
        try {
        cameraParameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        Camera.Size selectedPreviewSize = supportedPreviewSizes.get(mPreviewSizeIndex);
        cameraParameters.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);

        camera.setDisplayOrientation(CAMERA_ORIENTATION_PORTRAIT); //protrait

        setFocus(camera, cameraParameters);

        List<int[]> supportedPreviewFpsRanges = cameraParameters.getSupportedPreviewFpsRange();
        if (supportedPreviewFpsRanges != null) {
            int[] range = supportedPreviewFpsRanges.get(0);
            cameraParameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // Preview size, focus mode and fps range are all applied by this one call.
        camera.setParameters(cameraParameters);

        // Frames are later decoded with the values read back here rather than selectedPreviewSize.
        mPreviewFormat = cameraParameters.getPreviewFormat();
        Camera.Size previewSize = cameraParameters.getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        int pixelSizeInbits = ImageFormat.getBitsPerPixel(mPreviewFormat);
        int pixelSizeInBtyes = pixelSizeInbits / 8;;
        // create jpeg buffer size
        //using wildcard after testing, to convert yuv to jpeg need to buffer size of
        // rgb image plus some wild card bytes
        // compute bufferSize
        // 共占字节数：　width*height ＋　2×(width/2 * height/2)
        //　width*height ＋　(width)× (height/2)
        //  width*height ＋　width * height / 2
        //  3/2 * width * height
        mPreviewRect = new Rect(0,0,mPreviewWidth,mPreviewHeight);
        // With the usual NV21 format getBitsPerPixel returns 12, which integer-divides to 1 byte,
        // so 640x480 gives 640*480*1*3/2+1 = 460801 bytes, enough for one YUV 4:2:0 frame.
        mPreviewBufferSize = mPreviewWidth * mPreviewHeight * pixelSizeInBtyes * 3 /2 + 1;
        // relocate buffer size
        camera.addCallbackBuffer(new byte[mPreviewBufferSize]);
        // Only the one buffer above is ever added, so the camera delivers no further frames until
        // a handler gives it back with addCallbackBuffer.
        camera.setPreviewCallbackWithBuffer(mPreviewCallback);
        mJpegOutputStream = new MemoryOutputStream(mPreviewBufferSize);
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }

        // stop() may have run while the camera was being opened; re-checking under the lock keeps
        // a stopped streamer from starting a preview.
        synchronized (mLock) {
            if (!mRunning) {
                camera.release();
                return;
            }
            try {
                camera.setPreviewDisplay(mPreviewDisplay);
            } catch(IOException e) {
               camera.release();
                Log.d(TAG, "Camera Failed on setPreviewDisplay");
                // Rethrown as IOException, which escapes the retry loop in tryStartStreaming
                // instead of being retried.
                throw e;
            }
            try {
                camera.startPreview();

                if (cameraParameters.getFocusMode() == Camera.Parameters.FOCUS_MODE_AUTO
                        || cameraParameters.getFocusMode() == Camera.Parameters.FOCUS_MODE_MACRO) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }

            } catch (RuntimeException e) {
                camera.release();
                Log.d(TAG, "Camera Failed on startPreview");
                throw e;
            }
            // Stored inside the lock, so stop() either sees this camera and releases it or ran
            // before the running check above.
            mCamera = camera;
        }
    }

    public void setSocketClient(SocketIOClient socketClient) {
        this.socketClient = socketClient;
    }

    /**
     * Runs on the worker for each frame kept by mPreviewCallback: updates FPS statistics, encodes
     * the YUV buffer to JPEG in the shared stream, emits it when connected, then rewinds the
     * stream and returns the buffer.
     */
    private void sendPreviewFrame(byte[] data, Camera camera, long timestampMS) {
        // convert millisecond to second
        long timestamp = timestampMS / 1000L;
        ++mNumFrames;
        // timestamp is whole seconds after integer division, so two frames within the same second
        // add an interval of 0.
        if (mLastTimestamp != Long.MIN_VALUE) {
            mAverageSpf.update(timestamp - mLastTimestamp);
            if (mNumFrames % 10L == 9L) {
                Log.d(TAG, "FPS: " + (1.0d / mAverageSpf.getAverage()));
            }
        }

        mLastTimestamp = timestamp;

        // compress  convert yuv to jpeg
        YuvImage yuvImage = new YuvImage(data, mPreviewFormat, mPreviewWidth,
                mPreviewHeight, null);
        //  convert yuv to jpeg stream
        yuvImage.compressToJpeg(mPreviewRect, mJpegQuality, mJpegOutputStream);

        // send data to server
        if (socketClient != null && socketClient.isConnected()) {
            // The payload is a JSON object whose data field holds the Base64 of only the written
            // length of the buffer, without line breaks.
            JSONObject jo = new JSONObject();
            try {
                String img = Base64.encodeToString(mJpegOutputStream.getBuffer(), 0, mJpegOutputStream.getLength(),
                        Base64.NO_WRAP);
                jo.put("data", img);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socketClient.emit("data-img", jo);
        }

        // rewind output stream for reuse
        mJpegOutputStream.seek(0);

        // Must run on every path, or the single preview buffer is lost and streaming stops.
        giveBackBuffer(camera, data);

    }

    /**
     * Returns the preview buffer to the camera, under mLock and only while running: once stop() has
     * released the camera, addCallbackBuffer would throw.
     */
    private void giveBackBuffer(Camera camera, byte[] data) {
        synchronized (mLock) {
            if (mRunning) {
                camera.addCallbackBuffer(data);
            }
        }
    }

    /*
     * Grabs a single preview frame and hands it to the preview callback, to implement feature like smartcam.
     */
    public void getCameraPreviewFrame() {
        if (mCamera != null) {
            // The one-shot callback stands in for mPreviewCallback for one frame, and
            // resumeLiveStreaming reinstalls the streaming callback; with no cameraPreviewCallBack
            // set the frame is ignored.
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (cameraPreviewCallBack != null) {
                        // compress  convert yuv to jpeg
                        YuvImage yuvImage = new YuvImage(data, mPreviewFormat, mPreviewWidth,
                                mPreviewHeight, null);
                        //  convert yuv to jpeg stream
                        yuvImage.compressToJpeg(mPreviewRect, mJpegQuality, mJpegOutputStream);
                        // Passes a copy bounded by getLength(); the stream is shared with
                        // sendPreviewFrame and is rewound here on the worker.
                        new BitmapWorker(Arrays.copyOf(mJpegOutputStream.getBuffer(),
                                mJpegOutputStream.getLength())).execute();
                        mJpegOutputStream.seek(0);

                        giveBackBuffer(camera, data);
                    }

                }
            });
        }

    }

    /**
     * Throttles frames to one per mFrameEveryMS using elapsedRealtime: with 100 ms and frames at
     * 1000, 1033, 1066 and 1100 ms, the first and last are posted to the worker and the middle two
     * hand their buffer straight back.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            final Long timestamp = SystemClock.elapsedRealtime();
            if (mLastSendTimestampMS == 0 || timestamp - mLastSendTimestampMS >= mFrameEveryMS) {
                Log.d(TAG, "Sending frame timestamp :" + timestamp);
                mLastSendTimestampMS = timestamp;
                Message message = mWorkHandler.obtainMessage();
                message.what = MESSAGE_SEND_PREVIEW_FRAME;
                message.obj = new Object[]{data, camera, timestamp};
                message.sendToTarget();
            } else {
                Log.d(TAG, "Skipping frame timestamp :" + timestamp);
                giveBackBuffer(camera, data);
            }
        }
    };


    public void setCameraPreviewCallBack(CameraPreviewCallback cameraPreviewCallBack) {
        this.cameraPreviewCallBack = cameraPreviewCallBack;
    }

	/*
     * Restores the live streaming preview callback.
	 */

    public void resumeLiveStreaming() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }

    public void pausePreView() {
        if (mCamera != null) {
            mCamera.stopPreview();

        }
    }

    public void resumePreview() {
        if (mCamera != null) {
           mCamera.startPreview();
        }
    }

	/*
	 * Release the resources of the camera.
	 */

    protected synchronized void destroyCamera() {
        // Synchronized on this, not mLock, though its callers here already hold mLock; release
        // errors are logged, the field is still cleared, and the worker looper is quit too.
        if (mCamera != null) {
            mCamera.stopPreview();
            try {
                mCamera.release();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "unknown error");
            }
            mCamera = null;
            mLooper.quit();
        }
    }

    public class BitmapWorker extends AsyncWorker {
        private byte[] jpegData;
        private Bitmap bitmap = null;

        public BitmapWorker(byte[] mJpegOutputStream) {
            jpegData = mJpegOutputStream;
        }

        @Override
        protected void doInBackground() throws Exception {
            // makeBitmap decodes with a sample size aimed at 300 by 350 dp, and a null from it
            // passes through rotateImage as null.
            bitmap = ExifEditor.rotateImage(ExifEditor.makeBitmap(jpegData, activityCtx), degree);

        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            if (bitmap != null)
                cameraPreviewCallBack.sendPhotoFrame(bitmap);
        }
    }

    @Override
    public void onOrientationChanged(int currentDegree) {
        degree = currentDegree;
    }

	/*
	 * Sets the Camera flash based on the attributes passed.
	 */
    public void setCameraFlashLight(boolean cameraFalshLightOn) {
        Camera.Parameters param;
        // mCamera is not null-checked, so this must only be called once the camera has been
        // stored; torch mode keeps the flash lit continuously.
        param = mCamera.getParameters();
        if (cameraFalshLightOn) {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(param);

    }
}
