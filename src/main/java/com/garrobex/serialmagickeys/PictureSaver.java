/*
 * Writes a byte array as a timestamped JPEG under the public DCIM directory, optionally inside a
 * named subfolder. savePicture asks getOutputMediaFile for a path, which creates the folder when
 * absent and names the file from the current time to the second. The bytes are then written and
 * the File returned. Failures are logged through SoftKeyboard.gLogger rather than thrown, so a
 * returned File does not prove the write succeeded.
 */
package com.garrobex.serialmagickeys;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class PictureSaver {
    /**
     * Type codes that choose the name prefix and extension in getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    private static final String TAG = "PictureSaver";
    
	@SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(int type, String imgDirName){
	    
		File dir;
		if(imgDirName== null)
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		else{
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
					                   imgDirName);
		}
		// A failed mkdirs is only logged; the path is still returned and writing to it fails
		// later.
		if(! dir.exists()){
	    	// Create the storage directory if it does not exist
	        if (! dir.mkdirs()){
	            SoftKeyboard.gLogger.putt("PictureSaver: Unable to create directory!\n");
	        }
		}	
	    
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").
	                             format(new Date(System.currentTimeMillis()));
	    File mediaFile = null;
	    // Names carry seconds only, so two saves in one second get the same name and the second
	    // overwrites the first, e.g. both end in _140509.jpg.
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(dir.getPath() + File.separator + 
	                "IMG_"+ timeStamp + ".jpg");
	    } 
	    else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(dir.getPath() + File.separator + 
	                "VID_"+ timeStamp + ".mp4");
	    }
	    else{
	    	// Any other type code leaves mediaFile null.
	    	SoftKeyboard.gLogger.putt("PictureSaver: Unkknown media type!\n");;
	    }
	    
	    Log.d(TAG, dir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");

	    return mediaFile;
	}
    
	public static File savePicture(byte[] data, String imgDirName){
        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE, imgDirName);
        
        // Null only for an unknown type code.
        if (pictureFile == null){
           SoftKeyboard.gLogger.putt("Error creating media file, check storage permissions!\n");
            return pictureFile; 
        } 

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            // Write errors are logged, and the same File is still returned below.
            SoftKeyboard.gLogger.putt("PictureSaver:File not found: "+ 
            		        e.getMessage()+"\n");
        } catch (IOException e) {
            SoftKeyboard.gLogger.putt("PictureSaver: Error accessing file: "+ 
            		                 e.getMessage()+"\n");
        }  
        
        SoftKeyboard.gLogger.putt("+++++++ PictureSaver: File: %s\n", pictureFile);
        return pictureFile;
		
	}
}
