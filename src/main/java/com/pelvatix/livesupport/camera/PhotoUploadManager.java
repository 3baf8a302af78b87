/*
 * File and orientation helpers for Smart Cam photos. A picked or captured photo is copied into
 * the app's own cache folder, so the later orientation fix and the dialog's Delete act on that
 * copy, never on the user's picture; a snapshot taken while streaming is saved there as a JPEG.
 * The orientation helpers round sensor readings to the nearest right angle and turn them into
 * the rotation that makes camera-0 frames upright.
 */
package com.pelvatix.livesupport.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.OrientationEventListener;

import com.pelvatix.thebe.ThebeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUploadManager {

    private static final String TAG = PhotoUploadManager.class.getSimpleName();

    /** Folder under the cache directory that holds the photos of a session. */
    private static final String PHOTO_DIR = "smartcam";

    /** Degrees past the half-way point a reading must go before the rounded orientation flips. */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /** Camera 0's sensor orientation, read once; -1 until then. */
    private static int sCameraOrientation = -1;

    /**
     * Copies the photo behind the uri (content or file) into a new file and returns that file's
     * path, or null when the photo cannot be read.
     */
    public static String getFileData(Uri uri, Context ctx) {
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            file = newPhotoFile(ctx);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Unable to read photo " + uri + ": " + e.getMessage());
            if (file != null) file.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Reads the whole file into memory.
     */
    public static byte[] convertFileToStream(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read == -1) throw new IOException("Unexpected end of " + file);
                offset += read;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap to a new JPEG file and returns its path, or null when it cannot be
     * written.
     */
    public static String saveByteDataAsFile(Bitmap bitmap) {
        File file = null;
        FileOutputStream out = null;
        try {
            file = newPhotoFile(ThebeApplication.getContext());
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Unable to save snapshot: " + e.getMessage());
            if (file != null) file.delete();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Rounds an OrientationEventListener reading to 0, 90, 180 or 270. The previous rounded value
     * is kept until the reading is clearly nearer another right angle, so readings near 45
     * degrees do not flip back and forth.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * For a rounded device orientation, the angle between camera 0's sensor and the device, as
     * Camera.setDisplayOrientation counts it for a back camera, as camera 0 is: sensor orientation
     * minus device orientation. LiveStreamFragment maps it to the snapshot rotation.
     */
    public static int getDisplayOrientation(int degrees) {
        readCameraInfo();
        return (sCameraOrientation - degrees + 360) % 360;
    }

    private static synchronized void readCameraInfo() {
        if (sCameraOrientation >= 0) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            sCameraOrientation = info.orientation;
        } catch (RuntimeException e) {
            // The usual mounting of a phone's back camera, which CameraStreamer also assumes.
            Log.w(TAG, "Unable to read camera info: " + e.getMessage());
            sCameraOrientation = 90;
        }
    }

    private static File newPhotoFile(Context ctx) throws IOException {
        File dir = new File(ctx.getCacheDir(), PHOTO_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("photo_", ".jpg", dir);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
