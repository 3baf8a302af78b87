/*
 * Decodes JPEG bytes into a downsampled Bitmap, rotates it to match the EXIF orientation stored in
 * a file, and writes the result back to that file as a JPEG. editPhotoOrientation chains
 * makeBitmap, getRotationAngle, rotateImage and saveBitmapInFile, while makeBitmap and rotateImage
 * are also called on their own for camera frames.
 */
package com.pelvatix.livesupport.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExifEditor {

    private static final String TAG = ExifEditor.class.getSimpleName();

    /**
     * Returns the written path, filePath itself on any exception or OutOfMemoryError, or null when
     * decoding yields no bitmap. The angle is read from filePath before saveBitmapInFile deletes
     * and rewrites it, since Java evaluates the arguments first.
     */
    public static String editPhotoOrientation(byte[] jpegData, String filePath, Context ctx) {
        Bitmap bitmap = null;
        String fileName = null;
        try {
            bitmap = makeBitmap(jpegData, ctx);
            fileName = saveBitmapInFile(rotateImage(bitmap, getRotationAngle(filePath)), filePath);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Encountered OOM error  " + e.getMessage());
            fileName = filePath;
        } catch (Exception e) {
            Log.e(TAG, "Encountered IOException  " + e.getMessage());
            fileName = filePath;
        } finally {

            if (bitmap != null)
                bitmap.recycle();
        }
        return fileName;
    }

    /**
     * A null bitmap returns null without touching the file; otherwise it is written at quality
     * 100.
     */
    private static String saveBitmapInFile(Bitmap check, String filePath) throws IOException {
        String fileName = null;

        if (check == null)
            return null;

        File file = getOutputMediaFile(filePath);
        FileOutputStream out = new FileOutputStream(file);
        check.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
        fileName = file.getAbsolutePath();
        return fileName;
    }

    /**
     * Deletes any existing file and creates an empty one; creation failures are only printed.
     */
    private static File getOutputMediaFile(String filePath) {
        File mediaFile = new File(filePath);
        if (!mediaFile.exists()) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            mediaFile.delete();
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return mediaFile;
    }

    /**
     * A missing tag gives ORIENTATION_NORMAL and an unreadable file gives 0; both map to no
     * rotation.
     */
    private static int getExifOrientation(String filePath) {
        int orientation = 0;
        try {

            orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();

        }
        Log.d(TAG, "Orientation of the file" + orientation);
        return orientation;
    }

    private static int getRotationAngle(String filePath) {
        int angle = 0;
        // Only the three pure rotations are handled, so flips, transpose and normal all give 0;
        // for example ROTATE_90 gives 90.
        switch (getExifOrientation(filePath)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }
        return angle;
    }

    public static Bitmap makeBitmap(byte[] jpegData, Context activityCtx) {
        Bitmap bitmap = null;

        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
                return bitmap;
            }

            // This decode only fills outWidth and outHeight, from which BitmapManager picks a
            // sample size for a 300 by 350 dp target converted to pixels by AppUtil.
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);
            opts.inSampleSize = BitmapManager.calculateInSampleSize(opts, (int) AppUtil.pxFromDp(activityCtx, 300.0F), (int) AppUtil.pxFromDp(activityCtx, 350.0F));
            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inPurgeable = true;
            // The second decode returns the downsampled bitmap; an OutOfMemoryError yields null
            // instead of propagating.
            bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Encountered OOM error  " + e.getMessage());

            bitmap = null;

        }
        return bitmap;
    }

    /**
     * Returns null for null input; when rotation makes a new bitmap the input is recycled, so
     * callers must use only the returned one, and on OutOfMemoryError the input comes back
     * unrotated.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int angle) {
        Bitmap temp = null;

        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            try {

                temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return the source itself, for example at angle 0, and recycling
                // it then would break the result.
                if (bitmap != temp) {
                    bitmap.recycle();
                    bitmap = temp;
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Encountered OOM error  " + e.getMessage());
            }
        }

        return bitmap;
    }
}
