/*
 * Reports which of three fixed mount points are mounted, as an int of bit flags combined with OR.
 * Each path is static state shared across the process; the SD and USB paths can be replaced
 * through setters, but the second USB path cannot.
 */
package com.android.utils.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MountCheckUtil {
    private static final String TAG = "MountCheckUtil";

    /**
     * These are static, so a setter call changes the path used by every later getMountState call.
     */
    private static String mSDPath = "/mnt/card";
    private static String mUSBPath = "/mnt/udisk";
    private static String mUSB2 = "/mnt/udiskh";
    
    /**
     * Each flag is a distinct bit, so any combination can be tested with a bitwise AND.
     */
    public static final int MOUNT_NONE = 0; 
    public static final int MOUNT_SD = 1; 
    public static final int MOUNT_USB = 1 << 1; 
    public static final int MOUNT_USB2 = 1 << 2; 

    public static final void setSDPath(String sd){
    	mSDPath = sd;
    }
    
    public static final void setUSBPath(String usb){
    	mUSBPath = usb;
    }
    
    public static final String getSDPath(){
    	return mSDPath;
    }
    
    public static final String getUSBPath(){
    	return mUSBPath;
    }  
    
    public static final String getUSB2(){
    	return mUSB2;
    }
    
    /*
     * works only in API19+, returns MOUNT_NONE below that.
     */
    public static final int getMountState(){
    	// If the SD card and the second USB disk are mounted, the result is 1|4 = 5.
    	int result = MOUNT_NONE;
		// Environment.getStorageState(File) was added in API 19, which is why this check is
		// needed.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			if(Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(new File(mSDPath)))){
				result |=MOUNT_SD;
			}
			if(Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(new File(mUSBPath)))){
			  	 result |= MOUNT_USB;
			}
			if(Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(new File(mUSB2)))){
			  	 result |= MOUNT_USB2;
			}
		}
		return result;
    }
}
