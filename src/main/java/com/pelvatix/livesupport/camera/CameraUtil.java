/*
 * Lists camera 0's supported preview sizes once and picks a default index among them, caching both
 * in static fields.
 */
package com.pelvatix.livesupport.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraUtil {
    private static CharSequence[] entries;

    private static CharSequence[] entryValues;
    
    private static int DEFAULT_PREVIEW_SIZE = 0;
    
    final static int[] preferredWidths = { 480, 640, 720, 800 };

    public synchronized static void DetectPreviewSizes() {
    	// If Camera.open throws, entries stays null and the next call tries again.
    	if (entries!=null) return;
    	
        Camera camera = Camera.open(0);
        Camera.Parameters cameraParameters = camera.getParameters();
        camera.release();

        // get supported preview sizes
        List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        entries = new CharSequence[supportedPreviewSizes.size()];
        entryValues = new CharSequence[supportedPreviewSizes.size()];
        
        List<Integer> entryWidths = new ArrayList<Integer>(10);
        
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size supportedPreviewSize = supportedPreviewSizes.get(i);
            entries[i] = supportedPreviewSize.width + "x" + supportedPreviewSize.height;
            entryValues[i] = String.valueOf(i);
            entryWidths.add(supportedPreviewSize.width);
        }

        // Preferred widths are tried in order and the first size with that width wins: for widths
        // 1280, 640, 480 the width 480 matches index 2; with no match the default stays 0.
        for ( int width : preferredWidths ) {
        	for ( int i=0; i<entryWidths.size(); ++i ) {
        		if ( entryWidths.get(i).intValue() == width ) {
        			DEFAULT_PREVIEW_SIZE = i;
                    Log.d("LiveSupport", "Camera default image preview size set to " + 
                    		entries[DEFAULT_PREVIEW_SIZE]);
        			return;
        		}
        	}
        }
    }
    
    public static int getDefaultSize() {
    	DetectPreviewSizes();
    	return DEFAULT_PREVIEW_SIZE;
    }

    public static String getDefaultSizeForDisplay(int previewSize) {
        DetectPreviewSizes();
        // previewSize must be a valid index into the detected list.
        return entries[previewSize].toString();
    }

}
