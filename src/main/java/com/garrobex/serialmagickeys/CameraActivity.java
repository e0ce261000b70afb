/*
 * Runs an external barcode scanner and hands its text back through a broadcast. onCreate starts
 * the scan for a result, or, if no activity handles the scan action, offers to open a market
 * search for the scanner. onActivityResult keeps the decoded text in mContent and finishes the
 * activity. onDestroy then schedules a timer task that broadcasts mContent about 300 ms later, and
 * only when the text is non-empty.
 */
package com.garrobex.serialmagickeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends Activity {
	// request barcode scanning result
	private static final int REQUEST_BARCODE_SCAN = 1;
	
	/**
	 * Stays empty unless the scan returns RESULT_OK, so a cancelled or failed scan sends nothing
	 * from onDestroy.
	 */
	private String mContent = "";	// barcode content
	
	private TimerTask mTask = null;
	private Timer mTimer = null;
	
	private void returnData(String text) {
		// return the data to whomever wants it
		Intent intent = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_CAMERA");
	    intent.putExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA", text);
	    // Flags the text as coming from the camera path, alongside the text itself in the key
	    // extra.
	    intent.putExtra("com.garrobex.serialmagickeys.action.EVENT_CAMERA_EXTRA", true);
	    sendBroadcast(intent);		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
				case REQUEST_BARCODE_SCAN:
				    Log.e("SoftKeyboard", "CameraActivity.onActivityResult");
					if (resultCode == RESULT_OK) {
						mContent = intent.getStringExtra("SCAN_RESULT");
					}
					
					// Finishes whether or not the scan succeeded; the sending happens later, from
					// onDestroy.
					finish();
					break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    Log.e("SoftKeyboard", "CameraActivity.onCreate");
	    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	try {
    		startActivityForResult(intent, REQUEST_BARCODE_SCAN);
        } catch (ActivityNotFoundException e) {
        	// prompt to install the scanner
        	AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        	downloadDialog.setTitle("Install Barcode Scanner?");
        	downloadDialog.setMessage("This application can use the camera for Barcode Scanning. Would you like to install the camera scanner?");
        	downloadDialog.setPositiveButton("Yes",
        		new DialogInterface.OnClickListener(){
	        		@Override
	        		public void onClick(DialogInterface dialogInterface, int i) {
	        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
	        			startActivity(intent);
	        		}
	        	});
	        downloadDialog.setNegativeButton("No", null);
        	downloadDialog.show();
        }
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (mContent != null && mContent.length() > 0)
			startReturnTimer(300, 10000);
	}
	
	void startReturnTimer(int delay, int interval) {
		mTask = new TimerTask() {
			public void run() {
				// Cancelling the task and the timer on the first run makes the fixed-rate schedule
				// fire once: with delay 300 and interval 10000, one broadcast goes out 300 ms
				// after onDestroy and the 10 s repeat never happens.
				if (mTask != null)
					mTask.cancel();
				if (mTimer != null)
					mTimer.cancel();
				mTask = null;
				mTimer = null;
				
				returnData(mContent);				
			}
		};
		mTimer = new Timer();		
		mTimer.scheduleAtFixedRate(mTask, delay, interval);
	}
	
}
