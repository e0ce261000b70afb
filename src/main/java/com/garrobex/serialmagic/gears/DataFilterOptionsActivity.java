/*
 * Settings screen for framing and duplicate-filter options. onCreate loads stored values from the
 * shared preferences file into fields, ticks the matching radio buttons and fills the text boxes.
 * Click listeners update the fields as the user changes them. savePreferences, called from
 * onBackPressed, parses the text boxes and writes everything under the keys loadPreferences reads.
 * Turning on raw data posting asks for confirmation first.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class DataFilterOptionsActivity extends Activity {

	private int action_byte = SerialMagicGears.ACTION_BYTE_CR;
	private int start_byte = SerialMagicGears.START_BYTE_NONE;
	private int m_iClipAtStart = 0;
	private int m_iClipAtEnd = 0;
	private boolean m_bSeeAsNew = true;
	private Boolean m_bRawDataPosting = false;
	private int m_iSeeAsNew = 0;
	RadioButton radioStartNone;
	RadioButton radioStartStx;
	RadioButton radioActionCr;
	RadioButton radioActionLf;
	RadioButton radioActionEtx;
	RadioButton radioActionCrlf;
	RadioButton radioNeverPostDup = null;
	RadioButton radioSeeAsNew = null;
	EditText editClipAtStart = null;
	EditText editClipAtEnd = null;
	CompoundButton rawdatapostingbutton = null;
	
	/**
	 * Maps each framing radio button's id to its action or start byte constant; any other id
	 * leaves both values unchanged.
	 */
	private OnClickListener radio_listener = new OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			
			if (rb.getId() == R.id.action_byte_cr) {
				action_byte = SerialMagicGears.ACTION_BYTE_CR;
			} else if (rb.getId() == R.id.action_byte_etx) {
				action_byte = SerialMagicGears.ACTION_BYTE_ETX;
			} else if (rb.getId() == R.id.action_byte_lf) {
				action_byte = SerialMagicGears.ACTION_BYTE_LF;
			} else if (rb.getId() == R.id.action_byte_crlf) {
				action_byte = SerialMagicGears.ACTION_BYTE_CRLF;
			} else if (rb.getId() == R.id.start_byte_none) {
				start_byte = SerialMagicGears.START_BYTE_NONE;
			} else if (rb.getId() == R.id.start_byte_stx) {
				start_byte = SerialMagicGears.START_BYTE_STX;
			}
		}
	};
	
	
/**
 * Each value defaults to the field's current value, so missing keys keep the initial values; the
 * framing bytes default to CR and no start byte.
 */
public void loadPreferences()
{
	SharedPreferences mgPrefs = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
	
	action_byte = mgPrefs.getInt("action_byte", SerialMagicGears.ACTION_BYTE_CR);
	start_byte = mgPrefs.getInt("start_byte", SerialMagicGears.START_BYTE_NONE);
	m_bRawDataPosting = mgPrefs.getBoolean("raw_data_posting", m_bRawDataPosting);
	m_bSeeAsNew = mgPrefs.getBoolean("filter_see_as_new", m_bSeeAsNew);
	m_iSeeAsNew = mgPrefs.getInt("filter_see_as_new_value", m_iSeeAsNew);
	m_iClipAtStart = mgPrefs.getInt("filter_clip_at_start", m_iClipAtStart);
	m_iClipAtEnd = mgPrefs.getInt("filter_clip_at_end", m_iClipAtEnd);
	
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	Intent intent = getIntent();
	String deviceConnectedName = intent.getStringExtra("device_name");
	String deviceConnectedAddr = intent.getStringExtra("device_addr");
	
	// The layout must be set before any findViewById call, and preferences loaded before the
	// widgets are ticked from them.
	setContentView(R.layout.data_filter_options);
	
	loadPreferences();
	
	radioStartNone = (RadioButton)findViewById(R.id.start_byte_none);
	radioStartStx = (RadioButton)findViewById(R.id.start_byte_stx);
	radioActionCr = (RadioButton)findViewById(R.id.action_byte_cr);
	radioActionLf = (RadioButton)findViewById(R.id.action_byte_lf);
	radioActionEtx = (RadioButton)findViewById(R.id.action_byte_etx);
	radioActionCrlf = (RadioButton)findViewById(R.id.action_byte_crlf);
	
	radioStartNone.setOnClickListener(radio_listener);
	radioStartStx.setOnClickListener(radio_listener);
	radioActionCr.setOnClickListener(radio_listener);
	radioActionLf.setOnClickListener(radio_listener);
	radioActionEtx.setOnClickListener(radio_listener);
	radioActionCrlf.setOnClickListener(radio_listener);
	
	// Values other than CR, LF and CRLF, including ETX, tick the ETX button; likewise any start
	// byte other than none ticks STX.
	switch (action_byte)
	{
	case SerialMagicGears.ACTION_BYTE_CR:
		radioActionCr.setChecked(true);
		radioActionLf.setChecked(false);
		radioActionEtx.setChecked(false);
		radioActionCrlf.setChecked(false);
		break;
	case SerialMagicGears.ACTION_BYTE_LF:
		radioActionCr.setChecked(false);
		radioActionLf.setChecked(true);
		radioActionEtx.setChecked(false);
		radioActionCrlf.setChecked(false);
		break;
	case SerialMagicGears.ACTION_BYTE_CRLF:
		radioActionCr.setChecked(false);
		radioActionLf.setChecked(false);
		radioActionEtx.setChecked(false);
		radioActionCrlf.setChecked(true);
		break;
	default:
		radioActionCr.setChecked(false);
		radioActionLf.setChecked(false);
		radioActionEtx.setChecked(true);
		radioActionCrlf.setChecked(false);
		break;
	}
	
	switch (start_byte)
	{
	case SerialMagicGears.START_BYTE_NONE:
		radioStartNone.setChecked(true);
		radioStartStx.setChecked(false);
		break;
	default:
		radioStartNone.setChecked(false);
		radioStartStx.setChecked(true);
		break;
	}
	
    radioSeeAsNew = (RadioButton)findViewById(R.id.radioSeeAsNew);
    // Both duplicate buttons are ticked from one flag, opposite to each other, and each click sets
    // the flag directly.
    radioSeeAsNew.setChecked(m_bSeeAsNew);
    radioSeeAsNew.setOnClickListener(new OnClickListener() {
 	   public void onClick(View v) {
 		  m_bSeeAsNew = true;
 	   }
    });
    
    radioNeverPostDup = (RadioButton)findViewById(R.id.radioDontPostDuplicated);
    radioNeverPostDup.setChecked(!m_bSeeAsNew);
    radioNeverPostDup.setOnClickListener(new OnClickListener() {
    	   public void onClick(View v) {
    		  m_bSeeAsNew = false;
    	   }
    });
    // This box is not kept in a field; savePreferences finds it again by id.
    EditText txt = (EditText)findViewById(R.id.editSeeAsNew);
    txt.setText(Integer.toString(m_iSeeAsNew));
    
	TextView txtDevice = (TextView) findViewById(R.id.txt_DeviceName);
	String connectedText;
	
	// The not-connected text appears only when both intent extras are missing.
	if (deviceConnectedName == null && deviceConnectedAddr == null)
	{
		connectedText = "Device not connected";
	} else
	{
		connectedText = "Device " + deviceConnectedName + " connected.";
	}
	
	txtDevice.setText(connectedText);
	
	editClipAtStart = (EditText)findViewById(R.id.editClipAtStart);
	editClipAtStart.setText(String.valueOf(m_iClipAtStart));
	editClipAtEnd = (EditText)findViewById(R.id.editClipAtEnd);
	editClipAtEnd.setText(String.valueOf(m_iClipAtEnd));

	rawdatapostingbutton = (CompoundButton) findViewById(R.id.rawdata_posting_toggle);
	rawdatapostingbutton.setChecked(m_bRawDataPosting);
	// The flag follows the switch at once, and turning it on opens the dialog; the No button's
	// setChecked(false) re-enters this listener with false, which clears the flag without
	// reopening the dialog.
	rawdatapostingbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			m_bRawDataPosting = buttonView.isChecked();
			if(buttonView.isChecked())
				{
					askRawDataPosting();
				}
		}

	});
}

public void savePreferences()
{
	SharedPreferences mgPrefs = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
	Editor prefsEditor = mgPrefs.edit();
	
	prefsEditor.putInt("action_byte", action_byte);
	prefsEditor.putInt("start_byte", start_byte);
	prefsEditor.putBoolean("filter_see_as_new", m_bSeeAsNew);
	prefsEditor.putBoolean("raw_data_posting", m_bRawDataPosting);
    String str;
    EditText txt = (EditText)findViewById(R.id.editSeeAsNew);
    str = txt.getText().toString();
    // Reset to 0 first so an empty box or any unparsable text stores 0.
    m_iSeeAsNew = 0;
    if (str != null && str.length() > 0)
    {
    	try {
    		m_iSeeAsNew = Integer.parseInt(str);
    	} catch (NumberFormatException e) {
    		// a number too large for an int counts as empty
    	}
    }
	prefsEditor.putInt("filter_see_as_new_value", m_iSeeAsNew);
	
	//ClipAtStart
	str = editClipAtStart.getText().toString();
	// An empty clip box stores 0, as does text that fails to parse, such as "-" alone; negative
	// numbers are stored as given.
	if (str.length() == 0)
		str = "0";
	try {
		m_iClipAtStart = Integer.parseInt(str);
	} catch (NumberFormatException e) {
		m_iClipAtStart = 0;
	}
	prefsEditor.putInt("filter_clip_at_start", m_iClipAtStart);
	
	//ClipAtEnd
	str = editClipAtEnd.getText().toString();
	if (str.length() == 0)
		str = "0";
	try {
		m_iClipAtEnd = Integer.parseInt(str);
	} catch (NumberFormatException e) {
		m_iClipAtEnd = 0;
	}
	prefsEditor.putInt("filter_clip_at_end", m_iClipAtEnd);
	
	// commit writes synchronously, and its success result is ignored.
	prefsEditor.commit();
}
	private void askRawDataPosting() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// The dialog is cancelable, and dismissing it without choosing runs neither button, so the
		// flag and the switch stay on.
		alert.setCancelable(true);
		String warning = "Using this option disables the ability of packet mode processing.\n";
		warning += "Are you sure you want to do this?";
		alert.setMessage(warning);

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { 
            	// Yes only confirms, since the switch listener has already set the flag to true.
            	m_bRawDataPosting = true;
              }
        });

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	m_bRawDataPosting = false;
            	rawdatapostingbutton.setChecked(false);
            }
        });

		alert.show();
	}

	@Override
	public void onBackPressed() {
		// Within this class preferences are saved only here, after the superclass handles back, so
		// leaving the screen any other way keeps the earlier stored values.
		super.onBackPressed();
		savePreferences();
	}


}
