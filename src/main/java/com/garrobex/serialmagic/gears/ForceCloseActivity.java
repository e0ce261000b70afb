/*
 * Crash-report screen: it reads a device id, a log path and an optional login from its Intent
 * extras, and its No button just finishes. Yes walks a chain of dialogs that share state through
 * the m_ fields: a name prompt when no login is known, then a password prompt whose OK bundles log
 * files into a timestamped zip and starts iScanListUploadFileActivity for a result.
 * onActivityResult then shows an error alert that finishes, or a toast and an offer to clear the
 * log before finishing.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;

import java.util.Calendar;

/*
 * Shows dialog window asking if want to report this bug?
 * Two buttons are shown:
 * 'yes' (zips log files and uploads them) 
 * 'no' (closes app)
 */
public class ForceCloseActivity extends Activity {
	private static final String TAG = "SMG";
	/**
	 * Set in onCreate from the deviceid and logname extras; both feed the zip name built in
	 * doSendLog.
	 */
	private String m_strDeviceId;
	private String m_strLogname;
	private String m_strLogPassword;
	/**
	 * Comes from the isl_user extra or, when that is null or empty, from askForIslLogin; it
	 * reaches the upload screen as isl_login.
	 */
	private String m_strIslLogin;
	private AlertDialog.Builder dlgAskLogPassword = null;
	private AlertDialog.Builder dlgAskIslLogin = null;
	
	// Ask user if wants to clear log file
	private void askClearLog() {
		// Reached only after a successful upload; both buttons finish the activity, Yes clearing
		// the log first. Back, allowed by setCancelable, closes only the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable (true);
		builder.setMessage("Do you want to clear Log file?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener () {
			public void onClick (DialogInterface dialog, int which) {
				Logger.gLogger.clear();
				finish();
			}
		});
		builder.setNegativeButton ("No", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}
	
	// Ask user for user-friendly Log login/name
	private void askForIslLogin() {
		final EditText editLogin = new EditText (this);
		editLogin.setInputType (InputType.TYPE_CLASS_TEXT);
		dlgAskIslLogin = new AlertDialog.Builder (this);
		dlgAskIslLogin.setCancelable (true);
		dlgAskIslLogin.setView (editLogin);
		dlgAskIslLogin.setMessage ("Please enter a name to associate with log files");
		dlgAskIslLogin.setPositiveButton ("OK", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				// An empty name keeps the user on this screen with a toast; the dialog closes
				// anyway, and pressing Yes again reopens the prompt because the field is now
				// empty.
				m_strIslLogin = editLogin.getText().toString();
				if (m_strIslLogin != null && m_strIslLogin.length() > 0) {
					doSendLog();
				}
				else {
					Toast.makeText (getApplicationContext(), "Name is required to send log.", 
							Toast.LENGTH_LONG).show();
				}
			}
		});
		dlgAskIslLogin.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
			}
		});
		dlgAskIslLogin.show();
	}
	
	// Send crash log
	private void doSendLog() {
		Logger.gLogger.putt ("ForceCLoseActivity.doSendLog\n");
		final EditText editPassword = new EditText (this);
		editPassword.setInputType (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		dlgAskLogPassword = new AlertDialog.Builder (this);
		dlgAskLogPassword.setCancelable (true);
		dlgAskLogPassword.setView (editPassword);
		dlgAskLogPassword.setMessage ("Please enter password for Log");
		dlgAskLogPassword.setPositiveButton ("OK", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				Calendar c = Calendar.getInstance();
				// Each of the six conversions takes its own argument, hence c six times; the
				// result is zero-padded year, month and day, an underscore, then hour, minute and
				// second.
				String timestamp = String.format("%tY%tm%td_%tH%tM%tS", c, c, c, c, c, c);
				
				
				String files[] = { m_strLogname, "/sdcard/SMKeysLog.txt", "/sdcard/NFCGearsLog.txt", "/sdcard/Logcat.txt" };
				// With no slash, lastIndexOf gives -1 and the whole path is kept. For device id
				// ABC and log /sdcard/SMLog.txt the zip path becomes
				// /sdcard/ABC_<timestamp>_SMLog.zip; replace rewrites every .txt in the string.
				String shortlogname = m_strLogname.substring(m_strLogname.lastIndexOf("/") + 1);
				Log.i(TAG, "log name: " + shortlogname);
				String zipname = String.format("/sdcard/%s_%s_%s", m_strDeviceId, timestamp, shortlogname);
				zipname = zipname.replace(".txt", ".zip");
				Log.i(TAG, "zip name: " + zipname);
				m_strLogPassword = editPassword.getText().toString();
				// Logcat output is written before the four paths are handed to addToZip, and the
				// logger file is reopened before the upload screen starts.
				SerialMagicGears.doWriteLogcat ("Logcat.txt");
				SerialMagicGears.addToZip(files, zipname);
				Logger.gLogger.open(Logger.gLogger.getFilename(), true);
				doShowUploadFile(zipname);
			}
		});
		dlgAskLogPassword.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
			}
		});
		dlgAskLogPassword.show();
	}
	
	// Show upload error message, then close
	private void showAlert(String title, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(strMsg);
		builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				finish();
			}
	    });
		builder.show();		
	}
	
	/**
	 * Passes the password, the zip path as log_name and the login; the request code is what
	 * onActivityResult matches.
	 */
	void doShowUploadFile (String strLogName) {
		Intent myIntent = new Intent(this, iScanListUploadFileActivity.class);
		Bundle b = new Bundle();
		b.putString ("log_password", m_strLogPassword);
		b.putString ("log_name", strLogName);
		b.putString ("isl_login", m_strIslLogin);
		
		myIntent.putExtras(b);
		startActivityForResult (myIntent, SerialMagicGears.REQUEST_ISL_UPLOAD_FILE);				
	}
	
	/**
	 * Only the upload request is handled. No result Intent finishes at once; a missing upload_ok
	 * extra counts as failure, so the error alert shows msg, which may be null.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SerialMagicGears.REQUEST_ISL_UPLOAD_FILE:
			if (data != null) {
				String strMsg = data.getStringExtra("msg");
				boolean success = data.getBooleanExtra ("upload_ok", false);
				if (!success) {
					showAlert ("SerialMagic Gears", strMsg);
				}
				else {
					Toast.makeText (getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();					
					askClearLog();
				}
			}
			else {
				finish();
			}
			break;
		}
	}

	
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forcecloseactivity);
		// GlobalExceptionHandler sends only deviceid and logname, so when started from it the
		// login is null and Yes always asks for a name first.
		Intent i = getIntent();
		m_strDeviceId = i.getStringExtra ("deviceid");
		m_strLogname = i.getStringExtra("logname");
		m_strIslLogin = i.getStringExtra ("isl_user");
		Logger.gLogger.putt ("RegisterActivity.onCreate\n");
		Log.i(TAG, "ForceClose.onCreate");
		
		((Button) findViewById (R.id.buttonYes)).setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				Log.i(TAG, "Yes");
				if (m_strIslLogin == null || m_strIslLogin.length() == 0) {
					askForIslLogin();
				}
				else {
					doSendLog();
				}
			}
		});
		
		((Button) findViewById (R.id.buttonNo)).setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				Log.i(TAG, "No");
				finish();
			}
		});
		
	}

}
