/*
 * Uploads a log file to an HTTPS service and hands the outcome back to the activity that started
 * it. onCreate reads the file path, password and user from the launching intent and shows a
 * spinner dialog. Creating that dialog starts ProgressThread, which runs uploadFile off the UI
 * thread. uploadFile posts the file body with Base64-encoded metadata headers, reads the reply and
 * turns it into a success flag and message through setResults. The thread then calls finish(), so
 * setResults must run before finish for the caller to receive the result.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import biz.source_code.base64Coder.Base64Coder;

public class iScanListUploadFileActivity extends Activity {
    
	/**
	 * Sent Base64-encoded as the Isl-MD5 header; the constructor sets it once.
	 */
	String			strMD5;
	private Handler	handler;
	String 			isl_user = "";
	String 			isl_loglogin = "Log";
	String 			isl_logpassword = "";
	/**
	 * Full path taken from the "log_name" extra. It names the file to send, supplies the short
	 * name for the Isl-Filename header, and is returned to the caller in the result intent.
	 */
	String 			isl_logname = "";
	final String 	isl_devicetype = "Android";

	ProgressDialog progressDialog = null;
    ProgressThread progressThread = null;

    /**
     * Returns the text from "Error:" up to, but not including, the first "</string>", or null when
     * the reply has no "Error:". Example: "<string>Error: bad</string>" gives i0 = 8 and i1 = 18,
     * which returns "Error: bad".
     */
    private String getErrorContent(String in) {
    	int i0 = in.indexOf("Error:"), i1;
    	
    	if (i0 < 0) return null;
    	
    	i1 = in.indexOf("</string>");
    	return in.substring(i0, i1);
    }
    
    private void uploadFile() {
    	String filename = isl_logname;
    	
    	Logger.gLogger.putt("uploadFile\n");
    	// Keeps only the part after the last '/', so "/sdcard/log.txt" becomes "log.txt". With no
    	// slash, lastIndexOf gives -1, and the +1 keeps the whole name.
    	filename = filename.substring(filename.lastIndexOf('/')+1);
    	
    	File file = new File(isl_logname);
    	
    	// File.length() is 0 for a missing file. The value is sent as the Isl-Filesize header,
    	// which the server can reject with "Wrong file size.".
    	long l = file.length();

    	DefaultHttpClient  httpclient = new DefaultHttpClient();
    	// execute() sends the post to this host and port over HTTPS.
    	HttpHost target = new HttpHost("upload-service.example", 443, "https");

    	HttpPost post = null;

    	post = new HttpPost("https://upload-service.example/upload_scanlist.php");

    	post.addHeader("Accept", "text/xml");
    	post.addHeader("Content-Type", "text/xml");
    	post.addHeader("Isl-Methodname", "iscanlist.uploadLog");
    	// Every header value is the Base64 form of a string, except Isl-Filesize, which is a plain
    	// decimal number.
    	post.addHeader("Isl-Login", Base64Coder.encodeString(isl_loglogin));
    	post.addHeader("Isl-Password", Base64Coder.encodeString(isl_logpassword));
    	post.addHeader("Isl-Filename", Base64Coder.encodeString(filename));
    	post.addHeader("Isl-Filesize", String.valueOf(l));
    	post.addHeader("Isl-MD5", Base64Coder.encodeString(strMD5));
    	post.addHeader("Isl-Device", Base64Coder.encodeString(isl_devicetype));
    	post.addHeader("Isl-Username", Base64Coder.encodeString(isl_user));
    	post.addHeader("Isl-Application-Name", Base64Coder.encodeString(SerialMagicGears.VER_INFO));

    	try {

    		post.setEntity(new FileEntity(file,"application/xml"));
    		HttpResponse response = null;
    		Logger.gLogger.putt("try to send data to server\n");
    		response = httpclient.execute(target, post);
    		Logger.gLogger.putt("have response\n");
    		HttpEntity entity = response.getEntity();
    		if (entity != null) { 
    			
    			InputStream in;
    		    Logger.gLogger.putt("Have result from iScanList\n"); 
    		    in = entity.getContent(); 

    	        // getContentLength() is -1 when the length is unknown. The value is only logged
    	        // and does not limit the read below.
    	        int contentLength = (int)entity.getContentLength();
    	        Logger.gLogger.putt("Content length %d\n", contentLength);
    	        
    	        if (1024>0) { 
    	        	 int read=0;
    	        	 int bufferLength = 1024;
    	        	 byte[] buffer = new byte[bufferLength];
    	        	 
    	        	 // read the result string, at most 1024 bytes in total
    	        	 String result = new String("");
        	 
    	        	 // Each pass appends the bytes read, decoded with the platform default
    	        	 // charset. The loop ends when read() returns 0 or -1, or once the running
    	        	 // total reaches 1024.
    	        	 while  (read < 1024) {
    	        		 bufferLength = in.read(buffer, 0, 1024);
    	        		 if (bufferLength > 0) {
    	        			 byte chunk[]= new byte[bufferLength];
    	        			 for (int i=0; i<bufferLength; i++) chunk[i] = buffer[i];
    	        			 result += new String (chunk);
    	        			 read += bufferLength;
    	        			 Logger.gLogger.putt("received length %d\n", bufferLength);
    	        			 Logger.gLogger.putt("total length %d\n", read);
    	        		 }
    	        		 else break;
    	        	 }
    			
    	        	 Logger.gLogger.putt("iScanList response:\n%s\n",result);
    	        	 
    	        	 // check the server response, success is <value>OK</value>
    	        	 String errStr = getErrorContent(result);
    	        	 
    	        	 if (errStr != null) {
    	        		 setResults(false, errStr);
    	        	 }
    	        	 else if (result.contains("<string>Invalid request</string>"))
    	        		 setResults(false, "Upload failed: Invalid request");
    	        	 else if (result.contains("Wrong file size."))
    	        		 setResults(false, "Upload failed: Wrong file size.");
    	        	 else if (result.contains("<value>OK</value>"))
    	        		 setResults(true, "Log uploaded successfully");
    	        	 else 
    	        		 setResults(false, "Wrong response from server");
    	        	 // remove the log file once the server has answered
    	        	 if (file.delete()) Logger.gLogger.putt("File removed successfully\n");
    	        }
    		}
    	} catch (Exception e) {
    		// Every exception raised during the send or the read ends here and is reported to the
    		// caller with the same no-network message.
    		Logger.gLogger.putt("ISL send XML exception: %s\n", e.toString());
    		Logger.gLogger.putt("Please note network connection is not available.");
			e.printStackTrace();
			Log.e("SerialMagicGears", e.toString());
			setResults(false, "Please note network connection is not available.");
		}
    }
    
    /**
     * Runs the blocking upload off the UI thread, then closes the activity. finish() comes after
     * uploadFile so that the result set by setResults is already in place.
     */
    private class ProgressThread extends Thread
    {
        ProgressThread(Handler h)
        {
        }
        
        public void run()
        {
			uploadFile();
			finish();
        }
    };
       
    static final int DIALOG_PROGRESS_DIALOG = 7001;
    
    public iScanListUploadFileActivity(){
    	super();
    	strMD5 = "MD5"; // placeholder, no checksum is computed
    	// This Handler is bound to the looper of the thread that constructs the activity. It is
    	// passed to ProgressThread.
    	handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        isl_logpassword = i.getStringExtra("log_password");
        isl_logname = i.getStringExtra("log_name");
        isl_user = i.getStringExtra("isl_login");
        
        // When the "isl_login" extra is absent, the Isl-Username header carries the encoding of an
        // empty string.
        if( isl_user==null ) isl_user = "";

        // showDialog calls onCreateDialog only the first time for this id. That call starts the
        // upload thread.
        showDialog(DIALOG_PROGRESS_DIALOG);
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {   
        switch(id) {
        case DIALOG_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Sending Log to upload-service.example");
            progressThread = new ProgressThread(handler);
            progressThread.start();
            return progressDialog;

        default:
            return null;
        }
    }
    
    /**
     * Builds the result intent with "msg", "upload_ok" and "log_name". The result code is always
     * RESULT_OK, so the caller has to read "upload_ok" to tell success from failure.
     */
    public void setResults(boolean result, String msg) {
    	Intent intent = new Intent(null, Uri.parse("content://com.garrobex.mobileorder.isluploadfile/"));
		intent.putExtra("msg", msg);
		intent.putExtra("upload_ok", result);
		intent.putExtra("log_name", isl_logname);
		setResult(RESULT_OK, intent);
    }
    
}
