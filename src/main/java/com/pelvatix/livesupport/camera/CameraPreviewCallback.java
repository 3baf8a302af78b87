/*
 * Callback interface through which one captured frame is delivered as a Bitmap.
 */
package com.pelvatix.livesupport.camera;

import android.graphics.Bitmap;

public interface CameraPreviewCallback {
    public void sendPhotoFrame(Bitmap frameImage);
}
