package com.pelvatix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

public class BitmapUtil {
	
	/**
	 * Default: the bottom quarter, fading from alpha 0x64.
	 */
	public static Bitmap getReflection(Bitmap original) {
		return getReflection(original,0.25f,0x64);
	}
	
	public static Bitmap getReflection(Bitmap original, float factor, int alpha) {
	    // Create reflection matrix
	    Matrix flip = new Matrix();
	    // Flips vertically so the bottom of the image becomes the top of the reflection.
	    flip.preScale(1, -1);
	     
	    // Create a Bitmap with the flip matrix applied to it
	    int height = (int)(original.getHeight() * factor);
	    Bitmap reflection = Bitmap.createBitmap(original, 
	            0, original.getHeight() - height,
	            original.getWidth(), 
	            height, flip, false);

	    // Create a new bitmap with the same size as the reflection.  Pass
	    // in the correct format (ARGB_8888) to allow for
	    // transparency
	    Bitmap out = Bitmap.createBitmap(reflection.getWidth(),
	            reflection.getHeight(), Bitmap.Config.ARGB_8888);
	    
	    int c1 = Color.argb(alpha,0xFF,0xFF,0xFF);
	    int c2 = Color.argb(0, 0xFF, 0xFF, 0xFF);

	    Shader topBottomShader = new BitmapShader(reflection,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
	    Shader fadeMaskShader = new LinearGradient(
	                                            0, 0,
	                                            0, height,
	                                            c1,
	                                            c2,
	                                            Shader.TileMode.REPEAT
	                                           );
	    
	    // Fade the reflection out using the gradient as an alpha mask
	    Shader mShader = new ComposeShader(topBottomShader,
	            fadeMaskShader, PorterDuff.Mode.DST_IN);
	    
	    Paint paint = new Paint(); paint.setShader(mShader);
	    
	    Canvas can = new Canvas(out);
	    can.drawRect(0, 0, reflection.getWidth(), reflection.getHeight(), paint);
	   
	    // The intermediate flipped bitmap is released once drawn; only out is returned.
	    reflection.recycle();
	    
	    return out;
	}

}
