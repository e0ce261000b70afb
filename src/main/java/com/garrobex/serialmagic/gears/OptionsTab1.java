/*
 * An Android options screen that loads its settings from a private SharedPreferences file into
 * fields in onCreate, binds the toggles, checkboxes and spinner so user changes update those
 * fields, and writes every field back in savePreferences. savePreferences runs on pause, stop,
 * destroy and a valid Back press. It also loads and saves fields this screen never edits, such as
 * the column names and states. Sending the log chains dialogs: first a password, then a name if
 * none is stored, then doSendLog zips the log files and starts an upload activity.
 * onActivityResult then either shows the upload error or offers to clear the log.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garrobex.loggerlib.Logger;

import java.io.File;
import java.util.Calendar;

/**
 * Implements OnItemSelectedListener itself, so the connection-notify spinner reports its
 * selections to onItemSelected here.
 */
public class OptionsTab1 extends Activity implements OnItemSelectedListener {

	public static final String OPTION_PACKET_MODE = "com.garrobex.serialmagic.gears.packet_mode";
	public static final String OPTION_START_BYTE = "com.garrobex.serialmagic.gears.start_byte";
	public static final String OPTION_ACTION_BYTE = "com.garrobex.serialmagic.gears.action_byte";
	public static final String OPTION_BTRC = "com.garrobex.serialmagic.gears.btrc";
	public static final String BT_MESSAGE_DATA = "com.garrobex.serialmagic.gears.bt_message_data";
	private TextView txtLogging = null;
	private EditText editLogging = null;
	private LinearLayout ltLogging = null;
	private Spinner spnNotifyConnect = null;
	private Button btnSendLog = null;
	
	/**
	 * Boxed flags; the defaults here only matter until loadPreferences in onCreate overwrites
	 * them, which happens before any control reads them.
	 */
	private Boolean logging_on = true, save_scan = false, use_alternate_keyboard = false, m_bPrefix0 = false;
	/**
	 * Shown in editLogging while logging is on, and updated from that field only inside
	 * savePreferences.
	 */
	private long logging_size = 0;
	/**
	 * btsn and last_address pass from loadPreferences to savePreferences unchanged here. An empty
	 * m_strIslLogin makes the send-log flow ask for a name, and that name is stored under
	 * "isl_user".
	 */
	private String btsn = "", last_address = "", m_strLogPassword="", m_strIslLogin="";
	/**
	 * Stored as the entry text, not its index, so onCreate finds the spinner position with
	 * adapter.getPosition.
	 */
	private String connection_notify = SerialMagicGears.NOTIFY_CONNECTION_LIST[0];
	private String m_strDeviceName = "", m_strDeviceAddr = "";
	
	/**
	 * Column visibilities use View constants such as View.GONE and are only loaded and saved,
	 * never shown on this screen.
	 */
	int col2_state = View.GONE, col3_state = View.GONE, col4_state = View.GONE, col5_state = View.GONE;
	String col1_name = "Scan", col2_name="", col3_name="", col4_name="", col5_name="";
	
	/**
	 * One builder is shared by the password and name dialogs, and each of them overwrites its
	 * view, message and buttons before show. It is created in onCreate, so neither dialog can be
	 * shown earlier.
	 */
	AlertDialog.Builder dlgAskLogPassword = null;
	
	/**
	 * Shows the password dialog. OK stores the password and either asks for a name first or sends
	 * the log straight away, while Cancel just dismisses.
	 */
	private void askForLogPassword(){
    	Logger.gLogger.putt("OptionsActiviry.doSendLog\n");
		LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.log_password, (ViewGroup) findViewById(R.id.llLogPassword));
		final EditText editPassword = (EditText)textEntryView.findViewById(R.id.editLogPassword);
		final CheckBox checkSendLogcat = (CheckBox)textEntryView.findViewById(R.id.checkSendLogcat);
		checkSendLogcat.setChecked(true);
		dlgAskLogPassword.setCancelable(true);
		dlgAskLogPassword.setView(textEntryView);
		dlgAskLogPassword.setMessage("Please enter password for Log");
		dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The checkbox is read when OK is pressed, so the user's final choice is passed
				// along to the name dialog or doSendLog.
				final boolean is_send_logcat = checkSendLogcat.isChecked();
				m_strLogPassword = editPassword.getText().toString();
				// before send log we need check, if user's name is defined
				if(m_strIslLogin.length()==0) {
					askForIslLogin(is_send_logcat);
				}
				else {
					doSendLog(Logger.gLogger.getFilename(), is_send_logcat);
				}
			} });
		dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dlgAskLogPassword.show();
	}
	
	/**
	 * Reconfigures the shared builder with a plain text field in place of the password layout. An
	 * empty name shows a toast and sends nothing, so the next attempt asks again; a given name is
	 * kept in the field and persisted on the next savePreferences.
	 */
	private void askForIslLogin(final boolean sendLog){
		final EditText editLogin = new EditText(this);
		editLogin.setInputType(InputType.TYPE_CLASS_TEXT);
		dlgAskLogPassword.setCancelable(true);
		dlgAskLogPassword.setView(editLogin);
		dlgAskLogPassword.setMessage("Please enter a name to associate with log files");
		dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				m_strIslLogin = editLogin.getText().toString();
				if(m_strIslLogin.length()>0) {
					doSendLog(Logger.gLogger.getFilename(), sendLog);
				}
				else {
					Toast.makeText(getApplicationContext(), "Name is required to send log.", Toast.LENGTH_LONG).show();
				}
			} });
		dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dlgAskLogPassword.show();
	}
	
	AlertDialog.Builder dlgAskLogClear = null;
	/**
	 * Confirms before clearing through the logger; this runs on a long press of the size label and
	 * after a successful upload.
	 */
	private void askClearLog(){
		dlgAskLogClear.setCancelable(true);
		dlgAskLogClear.setMessage("Do you want to clear Log file?");
		dlgAskLogClear.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.gLogger.clear();
			} });
		dlgAskLogClear.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dlgAskLogClear.show();
	}	
	
	private Boolean packet_mode_on = true;
	
	/**
	 * Order matters: loadPreferences runs before the controls are set up so each setChecked and
	 * the spinner selection show stored values. The keyboard log closed here is reopened in
	 * onDestroy.
	 */
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.optionstab1);
	    // The result stays canceled, since nothing in this class sets another one.
	    setResult(RESULT_CANCELED);
	    SerialMagicGears.closeKeyboardLog();
	    loadPreferences();

		Intent intent = getIntent();
		// Absent extras give null, which is kept and forwarded as is to the device and data-filter
		// option screens.
		m_strDeviceAddr =  intent.getStringExtra("device_addr");
		m_strDeviceName =  intent.getStringExtra("device_name");

	    // Set up user-interactive controls
	    Button triggerOptions = (Button)findViewById(R.id.btn_triggerOptions);
	    triggerOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SetTriggerOptionsActivity.class);
				startActivityForResult(intent, SerialMagicGears.REQUEST_SET_TRIGGER_OPTIONS);
			}
		});
	    txtLogging = (TextView) findViewById(R.id.txt_logging_size);
	    editLogging = (EditText) findViewById(R.id.logging_size);
	    ltLogging = (LinearLayout) findViewById(R.id.layout_logging);
	    btnSendLog = (Button)findViewById(R.id.btn_upload_log);
	    // Needs ltLogging and editLogging assigned just above, because it changes their visibility
	    // and text.
	    showLoggingUI(logging_on);
	    // Both builders must exist before any listener below can open a dialog.
	    dlgAskLogClear = new AlertDialog.Builder(this);
	    dlgAskLogPassword = new AlertDialog.Builder(this);
	    txtLogging.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				askClearLog();
				// Returns false, so the long click is reported as not consumed.
				return false;
			}
		});

	    final ToggleButton prefix0Button = (ToggleButton)findViewById(R.id.prefix0);
	    prefix0Button.setChecked(m_bPrefix0);
	    prefix0Button.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            m_bPrefix0 = prefix0Button.isChecked();
	        }
	    });
	    // The toggle is hidden, but its stored value is still loaded and saved, and the click
	    // listener remains attached.
	    prefix0Button.setVisibility(View.GONE);
	    
	    final CompoundButton packetModeButton = (CompoundButton)findViewById(R.id.packetmode_toggle);
	    packetModeButton.setChecked(packet_mode_on);
	    // Handle packetModeButton press event
	    packetModeButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            packet_mode_on = packetModeButton.isChecked();
	        }
	    });
	    
	    final CompoundButton logging_checkbox = (CompoundButton)findViewById(R.id.logging_toggle);
	    logging_checkbox.setChecked(logging_on);
	    // Registered after setChecked, so the initial state does not trigger it. Turning logging
	    // back on rewrites the size field with logging_size, which drops any unsaved typing.
	    logging_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            logging_on = logging_checkbox.isChecked();
	            showLoggingUI(logging_on);
			}
		});
	    btnSendLog.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				askForLogPassword();
			}
		});
	    
	    final CompoundButton save_scan_checkbox = (CompoundButton)findViewById(R.id.save_scans_toggle);
	    save_scan_checkbox.setChecked(save_scan);
	    save_scan_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				save_scan = save_scan_checkbox.isChecked();
			}
	    });
	    
	    // Opens the keyboard's own settings when its input method is among the enabled ones;
	    // otherwise it offers to open the system input method settings.
	    ImageButton smk_settings = (ImageButton)findViewById(R.id.btn_smk_settings);
	    smk_settings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isSMKActive()) {
					doOpenSmkSettings();
				}
				else {
					doOpenKeyboardSettings();
				}
			}
		});
	    
	    final CompoundButton use_alternate_keyboard_box = (CompoundButton)findViewById(R.id.use_alternate_keyboard);
	    use_alternate_keyboard_box.setChecked(use_alternate_keyboard);
	    use_alternate_keyboard_box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				use_alternate_keyboard = use_alternate_keyboard_box.isChecked();
			}
	    });
	    
	    Button deviceOptions = (Button)findViewById(R.id.device_options);
	    deviceOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DeviceOptionsActivity.class);
				intent.putExtra("device_name", m_strDeviceName);  
				startActivity(intent);
			}
		});
	    
	    Button btnDataFilterOptions = (Button)findViewById(R.id.btnDataFilterOptions);
	    btnDataFilterOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DataFilterOptionsActivity.class);
				intent.putExtra("device_name", m_strDeviceName);
				intent.putExtra("device_addr", m_strDeviceAddr);
				startActivity(intent); 
			}
		});

	    // The adapter is built from the same array that onItemSelected indexes, so a spinner
	    // position maps directly to a list entry.
	    spnNotifyConnect = (Spinner) findViewById(R.id.spnConnectionNotify);
	    spnNotifyConnect.setOnItemSelectedListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SerialMagicGears.NOTIFY_CONNECTION_LIST);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnNotifyConnect.setAdapter(adapter);
		spnNotifyConnect.setSelection(adapter.getPosition(connection_notify));
	}
	
	/**
	 * Also fires when the spinner first lays out its selection, which reassigns the value that was
	 * just loaded.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		connection_notify = SerialMagicGears.NOTIFY_CONNECTION_LIST[pos];
	}

	public void onNothingSelected(AdapterView<?> parent) {
	  // Do nothing.
	}
	
	/**
	 * Matches the service name case-insensitively and starts the settings activity of each enabled
	 * method that matches.
	 */
	private void doOpenSmkSettings() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		for (InputMethodInfo imf : imm.getEnabledInputMethodList()) {
			String sname = imf.getServiceName();
			
			String spack = imf.getPackageName();
			if (sname.equalsIgnoreCase("com.garrobex.serialmagickeys.SoftKeyboard")) {
				String activityName = imf.getSettingsActivity();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(spack, activityName));
				startActivity(intent);
			}
		}
	}
	
	/**
	 * True when the input method is enabled, even if it is not the one currently selected.
	 */
	private boolean isSMKActive() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		for (InputMethodInfo imf : imm.getEnabledInputMethodList()) {
			String sname = imf.getServiceName();
			if (sname.equalsIgnoreCase("com.garrobex.serialmagickeys.SoftKeyboard")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Yes opens the system input method settings by action string, while No has a null listener
	 * and only dismisses.
	 */
	private void doOpenKeyboardSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("SerialMagic Gears Options");
		builder.setMessage("SerialMagic Keys is disabled.\nDo you want to enable it now?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
				startActivity(intent); 
			}
		});
		builder.setNegativeButton("No", null);
		builder.show();
	}
	
	/**
	 * Builds the zip path from the device ID, a timestamp and the log's short name. For example,
	 * "/sdcard/log.txt" with ID D and time T gives "/sdcard/D_T_log.zip".
	 */
	private void doSendLog(String strFileName, boolean bIncludeLogcat) {
		String strFormat = "/sdcard/%s_%s_%s";
		Calendar calendar = Calendar.getInstance();
		//YYYYMMDD_HHMMSS
		String now = String.format("%tY%tm%td_%tH%tM%tS", 
				calendar, calendar, calendar, calendar, calendar, calendar);
		// If there is no "/", lastIndexOf gives -1 and the whole name is used. A path ending in
		// "/" gives an empty short name, which is rejected before the logger is closed.
		int nPos = strFileName.lastIndexOf("/");
		String strShortName = strFileName.substring(nPos+1);
		if(strShortName.length()==0) {
			Logger.gLogger.putt("Log file not found or it is empty\n");
			showAlert("Log file not found or it is empty");
			return;
		}
		String strZipFile = String.format(strFormat, SerialMagicGears.getDeviceID(), now, strShortName);
		// Replaces every ".txt" in the path, so a short name without ".txt" keeps its own
		// extension inside a zip-named path.
		strZipFile = strZipFile.replace(".txt", ".zip");
		Logger.gLogger.putt("Try add to zip log file: %s\n", strShortName);
		Logger.gLogger.putt("try to upload log with user's name: %s\n", m_strIslLogin);
		// close file
		Logger.gLogger.close();
		if(bIncludeLogcat) {
			String[] strFileNames = {
					strFileName, 
					"/sdcard/SMKeysLog.txt",
					"/sdcard/NFCGearsLog.txt",
					"/sdcard/Logcat.txt" };
			// Logcat is written to a file first so it can go into the archive, then deleted so it
			// does not stay on storage.
			SerialMagicGears.doWriteLogcat("Logcat.txt");
			SerialMagicGears.addToZip(strFileNames, strZipFile);
			// delete Logcat.txt
			File file = new File("/sdcard/Logcat.txt");
			if(file.exists()) {
				file.delete();
			}
		}
		else {
			String[] strFileNames = {
					strFileName, 
					"/sdcard/SMKeysLog.txt",
					"/sdcard/NFCGearsLog.txt"};
			SerialMagicGears.addToZip(strFileNames, strZipFile);
		}
		Logger.gLogger.open(Logger.gLogger.getFilename(), true);		
		// The upload screen gets the zip path, not the raw log name.
		doShowUploadFile(strZipFile);
	}
	
	private void showAlert(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("SerialMagic Gears");
		builder.setMessage(text);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}
	
	/**
	 * Unlike the overload above, this one has no icon and takes a caller-chosen title.
	 */
	private void showAlert(String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title) ;
		builder.setMessage(text) ;
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	 
	/**
	 * Reopens the keyboard log closed in onCreate and saves once more before teardown.
	 */
	protected void onDestroy() {
		SerialMagicGears.openKeyboardLog();
		savePreferences();
		super.onDestroy();
	}
	  
	/**
	 * Turning the UI on always resets the size field to logging_size.
	 */
	private void showLoggingUI(boolean on) {
		if(on) {
			ltLogging.setVisibility(View.VISIBLE);
			editLogging.setText(Long.toString(logging_size));
		}
		else {
			ltLogging.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The password, zip path and user name go as extras, and the outcome comes back to
	 * onActivityResult under REQUEST_ISL_UPLOAD_FILE.
	 */
	void doShowUploadFile(String strLogname) {
		Intent intent = new Intent(this, iScanListUploadFileActivity.class);
		Bundle extras = new Bundle();
		extras.putString("log_password", m_strLogPassword);
		extras.putString("log_name", strLogname);
		extras.putString("isl_login", m_strIslLogin);
		intent.putExtras(extras);
		startActivityForResult(intent, SerialMagicGears.REQUEST_ISL_UPLOAD_FILE);
	}
	
	/**
	 * Only the upload request is handled; other request codes, including the trigger options
	 * request, fall through with no action.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case SerialMagicGears.REQUEST_ISL_UPLOAD_FILE:
			// Null data, for instance when the upload screen returns without a result, is ignored.
			if(data!=null) {
				boolean bSuccess = false;
			    String text = data.getStringExtra("msg");
			    data.getStringExtra("log_name");
				bSuccess = data.getBooleanExtra("upload_ok", false);
			    // A missing "upload_ok" extra counts as failure and shows the message in an alert.
			    if(!bSuccess) {
			    	showAlert("SerialMagic Gears", text);
			    }
			    else {
			    	Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			    	askClearLog();
			    }
			}
			break;
		}
	}
	
	/**
	 * Back is allowed only when the size text parses as a long. With logging off, an empty field
	 * becomes "0" first. With logging on, an empty field or text like "4k" shows an alert and
	 * returns false without calling super, so the screen stays open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	String text = editLogging.getText().toString();
	    	if(text.length()==0&&!logging_on) {
	    		text = "0";
	    		editLogging.setText(text);
	    	}
	        try {
	        	Long.parseLong(text);
	            savePreferences();
	        }
	        catch(NumberFormatException e) {
	        	showAlert("Mobile Grid", "Wrong log size. Please correct.");
	            return false;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Defaults for a first run: logging on with size 4096 (1024*4), packet mode on, save scans
	 * off, and no stored user name.
	 */
	public void loadPreferences(){
		SharedPreferences app_preferences = getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE);
		logging_on = app_preferences.getBoolean("logging", true);
		logging_size = app_preferences.getLong("logging_size", 1024*4);
		// The default is the field's own initial value, the first entry of the notify list, and
		// the other keys that pass their field as the default behave the same way.
		connection_notify = app_preferences.getString("connection_notify", connection_notify);
		packet_mode_on = app_preferences.getBoolean("packet_mode_on", true);
		save_scan = app_preferences.getBoolean("save_scan", false);
		use_alternate_keyboard = app_preferences.getBoolean("use_alternate_keyboard", use_alternate_keyboard);
		m_bPrefix0 = app_preferences.getBoolean("prefix0", m_bPrefix0);
		m_strIslLogin = app_preferences.getString("isl_user", "");
		
		// Falls back to "Unknown" when the key is missing.
		btsn = app_preferences.getString("btsn", "Unknown");
		last_address = app_preferences.getString("last_address", "");
		
		col2_state = app_preferences.getInt("col2_state", View.GONE);
		col3_state = app_preferences.getInt("col3_state", View.GONE);
		col4_state = app_preferences.getInt("col4_state", View.GONE);
		col5_state = app_preferences.getInt("col5_state", View.GONE);
		col1_name = app_preferences.getString("col1_name", col1_name);
		col2_name = app_preferences.getString("col2_name", col2_name);
		col3_name = app_preferences.getString("col3_name", col3_name);
		col4_name = app_preferences.getString("col4_name", col4_name);
		col5_name = app_preferences.getString("col5_name", col5_name);
	}
	
	/**
	 * Writes every field in one editor and commits it synchronously, so a later load in another
	 * screen reads these values.
	 */
	public void savePreferences(){
		SharedPreferences app_preferences = getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = app_preferences.edit();
		// The size is parsed and stored only while logging is on. With logging off, or with an
		// empty or non-numeric size, the stored size is kept as it was.
		if(logging_on) {
			try {
				logging_size = Long.parseLong(editLogging.getText().toString());
			} catch (NumberFormatException e) {
			}
			editor.putLong("logging_size", logging_size);
		}

		editor.putString("connection_notify", connection_notify);
		
		editor.putString("btsn", btsn);
		// An empty address is not written, so it cannot erase an address stored earlier.
		if(!"".equals(last_address)) {
			// store last used address
			editor.putString("last_address", last_address);
			Logger.gLogger.putt("Stored last address: %s\n", last_address);
		}
		
		editor.putBoolean("logging", logging_on);
		editor.putBoolean("packet_mode_on", packet_mode_on);
		editor.putBoolean("save_scan", save_scan);
		editor.putBoolean("use_alternate_keyboard", use_alternate_keyboard);
		editor.putBoolean("prefix0", m_bPrefix0);
		editor.putString("isl_user", m_strIslLogin);
		
		editor.putInt("col2_state", col2_state);
		editor.putInt("col3_state", col3_state);
		editor.putInt("col4_state", col4_state);
		editor.putInt("col5_state", col5_state);
		editor.putString("col1_name", col1_name);
		editor.putString("col2_name", col2_name);
		editor.putString("col3_name", col3_name);
		editor.putString("col4_name", col4_name);
		editor.putString("col5_name", col5_name);

		// commit blocks until the write finishes, and its result is not checked.
		editor.commit();
	}
	
	/**
	 * Saving on pause as well as on stop and destroy writes the same values several times, and
	 * that repetition has no effect on what is stored.
	 */
	protected void onPause() {
		savePreferences();
		super.onPause();
	}

	protected void onStop() {
		savePreferences();
		super.onStop();
	}	
}
