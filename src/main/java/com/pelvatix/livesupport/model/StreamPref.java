/*
 * Stored camera streaming settings. getPref loads the first saved row, or saves a new one with the
 * field defaults. It then overwrites imageSize with CameraUtil's default on each call without
 * saving that value.
 */
package com.pelvatix.livesupport.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.livesupport.camera.CameraUtil;

public class StreamPref extends Model {
	
	public int cameraId=0;
	public int imageSize=1;
	public int imageQuality=50;
	public int imageFPS=5;
	
	public synchronized static StreamPref getPref(){
			StreamPref sf=new Select().from(StreamPref.class).executeSingle();
			if(sf==null){
				sf=new StreamPref();
				sf.save();
			}
			sf.imageSize=CameraUtil.getDefaultSize();
			return sf;
	}
}
