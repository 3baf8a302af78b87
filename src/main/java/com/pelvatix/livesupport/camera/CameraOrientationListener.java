/*
 * Callback interface delivering a rotation angle, in degrees, to its implementer.
 */
package com.pelvatix.livesupport.camera;

public interface CameraOrientationListener {
    /* Callback method to be passed */
    void onOrientationChanged(int currentDegree);
}
