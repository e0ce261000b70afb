/*
 * Sets no content view and shows only a dialog. Its body is HTML from a raw resource rendered in a
 * WebView, and it asks whether to open SettingsActivity. "Yes" starts the settings screen for a
 * result, and this activity finishes when that result arrives. "No" or a cancel finishes it at
 * once.
 */
package com.garrobex.serialmagickeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TransparentActivity extends Activity {
	
	/**
	 * Reads the whole resource into memory in 4 KB chunks. Any exception returns null. toString
	 * decodes with the platform default charset.
	 */
	private static String loadResToString(int resID, Activity act){
		try{
			InputStream rawResource  = act.getResources().openRawResource(resID);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			while(true){
				int nread = rawResource.read(buffer);
				// read returns -1 at end of stream; otherwise up to 4096 bytes, and only nread of
				// them are copied.
				if(nread == -1){
					// end of file
					break;
				}
				else{
					outStream.write(buffer, 0, nread);
				}
			}
			outStream.close();
			rawResource.close();
			return outStream.toString();
		}
		catch(Exception e){
			return null;
		}
	}
	
	 /* Class Overrides  */
	 /* (non-Javadoc)
	  * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result, including a cancel, closes this activity once the settings screen returns.
		finish();
		return;
	}

	 /* (non-Javadoc)
	  * @see android.app.Activity#onCreate(android.os.Bundle)
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);

	     // setCancelable(false) keeps the back key and outside touches from dismissing the dialog;
	     // only the two buttons close it.
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    //the dialog is a container for a WebView
	    WebView aboutBox = new WebView(this);

	    //load page from raw resources
	    String passage = loadResToString(R.raw.sendcommand_about, this);
	    aboutBox.loadData(passage, "text/html", "UTF-8");
	    
	    //add container and button to the dialog
	    builder.setTitle("SerialMagic Keys")
            .setInverseBackgroundForced(true)
            .setCancelable(false)
            .setView(aboutBox)
            .setIcon(R.drawable.sym_keyboard_done)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Intent settingsIntent = new Intent(
                  		  TransparentActivity.this, 
                  		    SettingsActivity.class);
                        
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                    // Request code 0; onActivityResult ignores it, as well as the result code.
                    startActivityForResult(settingsIntent, 0);	
                 	
                }
              })
             .setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	  finish();
              }
             })
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Finishing on cancel keeps the activity from outliving its dialog.
				public void onCancel(DialogInterface dialog) {
					finish();
				}
             });

            AlertDialog alert = builder.create();
            
            alert.show();
	 }

	 @Override
	 public void onDestroy() {
	     super.onDestroy();
	}

}
