/*
 * Lets the user view and edit the RFID reader settings (tag type, posting format, beep, constant
 * read, iOS keyboard toggle, scanning and interval time, reader power, NFC mode and user-data
 * reading) and stores them in the SerialMagicGears.MGPREFS preferences file. onCreate loads the
 * stored values into the fields, builds every widget from those fields, and then enables, hides or
 * relabels controls based on the device name passed in the launching Intent. Widget listeners
 * write back into the same fields, and savePreferences copies them to storage on both onPause and
 * onDestroy. The two write buttons check the connection, the device type and the licence before
 * opening a child activity, and onActivityResult hands that activity's result to
 * SerialMagicGears.smg.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class RfidOptionsActivity extends Activity implements AdapterView.OnItemSelectedListener {
	
	private Spinner spnTAGs = null;
	private Spinner spnFormats = null;
	private Spinner spnScanfobNfcMode = null;
	
	/**
	 * Fallback values used when a key has never been saved; loadPreferences passes each field as
	 * its own default, so these initializers only matter on first use.
	 */
	private String  m_strTAG = SerialMagicGears.TAGS_LIST[1];
	private String  m_strFormat = SerialMagicGears.DATA_POSTING_FORMAT_LIST[4];
	private boolean m_bConstantRead = false;
	private boolean m_bReadUserData = false;
	private boolean m_bBeep = true;
	private boolean m_bToggleIOSKeyboard = false;
	
	/**
	 * Static so isActive can be asked without an instance; it is set true in onCreate and false in
	 * onDestroy.
	 */
	private static boolean m_bActive = false;
	
	/**
	 * Times are kept in seek-bar units, and the labels multiply them by 100 to show milliseconds,
	 * so the default 4 is shown as "400ms".
	 */
	private int m_iScanningTime = 4;
	private int m_iIntervalTime = 4;
	private TextView txtScanningTime = null;
	private TextView txtIntervalTime = null;
	
	/**
	 * Holds the power in dB, not the seek-bar position; for IP30 devices the bar position is this
	 * value minus 15.
	 */
	private int m_iPower = 30;
	private TextView txtIP30Power = null;
	
	private String m_strConnectedDevice = null;	
	
	/**
	 * Matched by string against the scanfob_nfc_mode resource array to choose the NFC spinner's
	 * position.
	 */
	private String m_strScanfobNfcMode = "";
	private String[] m_lstScanfobNfcMode = null;
	
	/**
	 * Public statics: m_strTagID receives the tag ID returned by the write-tag dialog, and
	 * gRfidOptionsActivity points at the instance most recently created.
	 */
	public static String m_strTagID = "";
	public static RfidOptionsActivity gRfidOptionsActivity = null;

	// Show write dialog
	private void doShowWriteTagDialog() {
		Intent 	writeTagIntent = new Intent(this, WriteTagActivity.class);
		// The child's result comes back to onActivityResult under REQUEST_WRITE_TAG.
		startActivityForResult(writeTagIntent, SerialMagicGears.REQUEST_WRITE_TAG);
	}
	
	// Show user data write dialog
	private void doShowWriteUserDataDialog() {
		Intent 	writeUserDataIntent = new Intent(this, WriteUserDataActivity.class);
		// The child's result comes back to onActivityResult under REQUEST_WRITE_USERDATA, and its
		// extras become the arguments to writeTag.
		startActivityForResult(writeUserDataIntent, SerialMagicGears.REQUEST_WRITE_USERDATA);
	}
	
	// Is Activity active?
	public static boolean isActive() { return m_bActive; }
	
	// Load preferences
	public void loadPreferences() {
		// These keys must match the ones in savePreferences exactly, or a saved value is never
		// read back.
		SharedPreferences prefs = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
		m_strTAG = prefs.getString("tag_type", m_strTAG); 
		m_strFormat = prefs.getString("posting_format", m_strFormat); 
		m_bBeep = prefs.getBoolean("rfid_beep", m_bBeep); 
		m_bConstantRead = prefs.getBoolean("rfid_constant_read", m_bConstantRead); 
		m_bToggleIOSKeyboard = prefs.getBoolean("rfid_toggle_ios_keyboard", m_bToggleIOSKeyboard); 
		m_bReadUserData = prefs.getBoolean("rfid_read_user_data", m_bReadUserData); 
		m_iScanningTime = prefs.getInt("rfid_scanning_time", m_iScanningTime);
		m_iIntervalTime = prefs.getInt("rfid_interval_time", m_iIntervalTime);
		m_iPower = prefs.getInt("rfid_power", m_iPower);
		m_strScanfobNfcMode = prefs.getString("scanfob_nfc_mode", m_strScanfobNfcMode); 
	}

	// Handle returned activity's result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child activity does nothing here; RESULT_OK with no Intent only shows a
		// toast. RESULT_OK with data turns constant read on for the scanner and stores the
		// returned ID in the static m_strTagID.
		if (requestCode == SerialMagicGears.REQUEST_WRITE_TAG) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					SerialMagicGears.smg.setConstantRead(true);
					m_strTagID = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
				}
				else
					Toast.makeText(RfidOptionsActivity.this, "No TAG defined", Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == SerialMagicGears.REQUEST_WRITE_USERDATA) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String strData = data.getStringExtra("data");
					// If the child did not set "offset", 1 is used; the data string and offset go
					// to writeTag with null as the middle argument.
					int    offset = data.getIntExtra("offset", 1);
					SerialMagicGears.smg.writeTag(offset, null, strData);
				}
				else
					Toast.makeText(RfidOptionsActivity.this, "No TAG defined", Toast.LENGTH_SHORT).show();
			}
		}
		// The superclass is called for every request code, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Called when this activity is created. 
	// The Intent's extras carry the connected device.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the widgets are built, because setChecked, setProgress and setSelection
        // below all read the loaded fields.
        loadPreferences(); // Load preferences
        
        gRfidOptionsActivity = this;
               
        // Get connected device
        Intent intent = getIntent();
        m_strConnectedDevice = intent.getStringExtra("com.garrobex.serialmagic.gears.connecteddevice");
        
        setContentView(R.layout.rfid_options);
        m_bActive = true;
        // The screen reports RESULT_CANCELED to its caller unless something else sets a result
        // later.
        setResult(Activity.RESULT_CANCELED);
        
		m_lstScanfobNfcMode = getResources().getStringArray(R.array.scanfob_nfc_mode);
		
        // TAG Spinner
        spnTAGs = (Spinner) findViewById(R.id.spnTAG);
        spnTAGs.setOnItemSelectedListener(this);
        
        ArrayAdapter<String> tagAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SerialMagicGears.TAGS_LIST);
        tagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTAGs.setAdapter(tagAdapter);
        
        // The spinner position is found by string, so the stored tag name selects the matching
        // entry of TAGS_LIST.
        int spinnerPosition = tagAdapter.getPosition(m_strTAG);
        spnTAGs.setSelection(spinnerPosition);
        
        // Posting Format Spinner
        spnFormats = (Spinner) findViewById(R.id.spnFormat);
        spnFormats.setOnItemSelectedListener(this);
        
        ArrayAdapter<String> formatsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SerialMagicGears.DATA_POSTING_FORMAT_LIST);
        formatsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnFormats.setAdapter(formatsAdapter);
        
        spinnerPosition = formatsAdapter.getPosition(m_strFormat);
        spnFormats.setSelection(spinnerPosition);
        
        // Beep
        final CheckBox checkBeep = (CheckBox) findViewById(R.id.checkBeep);
        checkBeep.setChecked(m_bBeep);
        checkBeep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_bBeep = checkBeep.isChecked(); 
			}
        });
        
        // Constant read
        final CheckBox checkConstantRead = (CheckBox) findViewById(R.id.checkConstantRead);
        checkConstantRead.setChecked(m_bConstantRead);
        checkConstantRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_bConstantRead = checkConstantRead.isChecked(); 
			}
        });
        
        // Toggle iOS keyboard
        final CheckBox checkToggleIOSKeyboard = (CheckBox) findViewById(R.id.checkToggleIOSKeyboard);
        checkToggleIOSKeyboard.setChecked(m_bToggleIOSKeyboard);
        checkToggleIOSKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_bToggleIOSKeyboard = checkToggleIOSKeyboard.isChecked(); 
			}
        });
        
        // Scanning time
        txtScanningTime = (TextView) findViewById(R.id.textScanningTime);
        txtIntervalTime = (TextView) findViewById(R.id.textIntervalTime);
        txtIP30Power = (TextView) findViewById(R.id.textIP30Power);
        // Example: with a stored scanning time of 4, the label reads "Scanning time: 400ms".
        txtScanningTime.setText("Scanning time: " + String.valueOf(m_iScanningTime * 100) + "ms");
        txtIntervalTime.setText("Interval time: " + String.valueOf(m_iIntervalTime * 100) + "ms");
        txtIP30Power.setText("IP30 power: " + String.valueOf(m_iPower) + "dB");
        
        SeekBar seekScanTime =(SeekBar) findViewById(R.id.SeekBarScannTime);       
        seekScanTime.setProgress(m_iScanningTime);
        seekScanTime.setOnSeekBarChangeListener(OnSeekBarProgress);

        SeekBar seekIntervalTime =(SeekBar) findViewById(R.id.SeekBarIntervalTime);       
        seekIntervalTime.setProgress(m_iIntervalTime);
        seekIntervalTime.setOnSeekBarChangeListener(OnSeekBarProgress);
        
        SeekBar seekIP30Power =(SeekBar) findViewById(R.id.SeekBarIP30Power);
        seekIP30Power.setProgress(m_iPower);
        seekIP30Power.setOnSeekBarChangeListener(OnSeekBarProgress);
        
        // The label comes from substrings of the connected device name; the "IP30" test runs
        // second, so it wins if both match. The power bar can only be used when a device name was
        // passed in.
        String strPowerName = "Reader power : ";
        if (m_strConnectedDevice != null) {
        	if (m_strConnectedDevice.contains("Scanfob-UHF"))
        		strPowerName = "Scanfob® Ultra-BB power: ";
        	if (m_strConnectedDevice.contains("IP30"))
        		strPowerName = "IP30 power: ";
        	seekIP30Power.setEnabled(true);
        }
        else
        	seekIP30Power.setEnabled(false);
        
        // For Scanfob-UHF devices this label is replaced again a few lines below.
        txtIP30Power.setText(strPowerName + String.valueOf(m_iPower) + "dB");
        
        if (m_strConnectedDevice != null) {
	        // IP30: seek bar position is power minus 15
	        if (SerialMagicGears.isDeviceIP30(m_strConnectedDevice)) {
	        	// The IP30 bar is offset by 15, so a stored 30 dB shows at position 15, and
	        	// onProgressChanged adds the 15 back. The constant-read checkbox is hidden for
	        	// IP30.
	        	seekIP30Power.setProgress(m_iPower - 15);
	        	checkConstantRead.setVisibility(View.GONE);
	        }
	        // Scanfob-UHF: power up to 19
	        if (SerialMagicGears.isDeviceScanfobUHF(m_strConnectedDevice)) {
	        	// A maximum of 19 lets the bar position equal the power in dB directly.
	        	seekIP30Power.setMax(19);
	        	seekIP30Power.setProgress(m_iPower);
	        	txtIP30Power.setText("Scanfob-UHF power: " + String.valueOf(m_iPower) + "dB");
	        }
        }
        
        // NFC
        spnScanfobNfcMode = (Spinner) findViewById(R.id.spnScanfobNfcMode);
        spnScanfobNfcMode.setOnItemSelectedListener(this);
         
        ArrayAdapter<String> nfcAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_lstScanfobNfcMode);
        nfcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnScanfobNfcMode.setAdapter(nfcAdapter);
        
        int nfcPosition = nfcAdapter.getPosition(m_strScanfobNfcMode);
        spnScanfobNfcMode.setSelection(nfcPosition);
        
        // Read user data
        final CheckBox checkReadUserData = (CheckBox) findViewById(R.id.checkReadUserData);
        checkReadUserData.setChecked(m_bReadUserData);
        checkReadUserData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_bReadUserData = checkReadUserData.isChecked(); 
			}
        });
        
        // The scan time, interval time and read-user-data controls work only for Scanfob UHF or HF
        // devices; for any other device, or with no device, they show their stored values but stay
        // disabled.
        if (m_strConnectedDevice != null && 
        		(SerialMagicGears.isDeviceScanfobUHF(m_strConnectedDevice) || SerialMagicGears.isDeviceScanfobHF(m_strConnectedDevice))) {        
	        seekIntervalTime.setEnabled(true);
	    	seekScanTime.setEnabled(true);
	    	
	        checkReadUserData.setEnabled(true);
        }
        else {
            seekIntervalTime.setEnabled(false);
        	seekScanTime.setEnabled(false);
        	
            checkReadUserData.setEnabled(false);
        }
        
        // Write TAG button
        Button btnStartTagServer = (Button) findViewById(R.id.btn_write_tag);
        btnStartTagServer.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            // The code continues only when getStatus returns 3; any other status shows "Device
	            // not connected".
	            if (SerialMagicGears.getStatus() == 3) {
					if (!SerialMagicGears.isDeviceScanfobUHF(SerialMagicGears.getDeviceName()) && !SerialMagicGears.isDeviceScanfobHF(SerialMagicGears.getDeviceName())) {
						Toast.makeText(getApplicationContext(), "Connected device is not ScanfobUHF/HF", Toast.LENGTH_LONG).show(); 
						return;
					}
					else {
	            		// A result of zero or less requires the device address and name to pass
	            		// the CheckScannerLicense check for the device type; a positive result
	            		// opens the dialog without that check.
	            		int iRegistered = SerialMagicGears.isRegistered();
						if (iRegistered <= 0) {
							boolean  bValidUHF = false;
							boolean  bValidHF  = false;
							String   strAddress = SerialMagicGears.getDeviceAddress();
					    	String   strDeviceName = SerialMagicGears.getDeviceName();
					    	
					    	if (SerialMagicGears.isDeviceScanfobUHF(strDeviceName))
					    		bValidUHF = CheckScannerLicense.validScanfobUHFName(strAddress, strDeviceName);
					    	if (SerialMagicGears.isDeviceScanfobHF(strDeviceName))
					    		bValidHF = CheckScannerLicense.validScanfobHFName(strAddress, strDeviceName);

					    	if ( bValidUHF || bValidHF) {
								doShowWriteTagDialog();
							}
							else {
								Toast.makeText(getApplicationContext(), "Connected device is not genuine ScanfobUHF/HF or SerialMagicGears is unlicensed.", Toast.LENGTH_LONG).show(); 
								return;
							}
						}
						else {
							doShowWriteTagDialog();
						}
					}
						
	            }
	            else {
	                Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_LONG).show(); 
	            }
	        }
	    });
        
        // Write USER DATA button
        Button btnStartUserDataServer = (Button) findViewById(R.id.btn_write_userdata);
        // Uses the same connection, device-type and licence checks as the write-tag button, but
        // opens the user-data dialog instead.
        btnStartUserDataServer.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            if (SerialMagicGears.getStatus() == 3) {
					if (!SerialMagicGears.isDeviceScanfobUHF(SerialMagicGears.getDeviceName()) && !SerialMagicGears.isDeviceScanfobHF(SerialMagicGears.getDeviceName())) {
						Toast.makeText(getApplicationContext(), "Connected device is not ScanfobUHF/HF", Toast.LENGTH_LONG).show(); 
						return;
					}
					else {
	            		int iRegistered = SerialMagicGears.isRegistered();
						if (iRegistered <= 0) {
							boolean  bValidUHF = false;
							boolean  bValidHF  = false;
							String   strAddress = SerialMagicGears.getDeviceAddress();
					    	String   strDeviceName = SerialMagicGears.getDeviceName();
					    	
					    	if (SerialMagicGears.isDeviceScanfobUHF(strDeviceName))
					    		bValidUHF = CheckScannerLicense.validScanfobUHFName(strAddress, strDeviceName);
					    	if (SerialMagicGears.isDeviceScanfobHF(strDeviceName))
					    		bValidHF = CheckScannerLicense.validScanfobHFName(strAddress, strDeviceName);

					    	if ( bValidUHF || bValidHF ) {
								doShowWriteUserDataDialog();
							}
							else {
								Toast.makeText(getApplicationContext(), "Connected device is not genuine ScanfobUHF/HF or SerialMagicGears is unlicensed.", Toast.LENGTH_LONG).show(); 
								return;
							}
						}
						else {
							doShowWriteUserDataDialog();
						}
					}
						
	            }
	            else {
	                Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_LONG).show(); 
	            }
	        }
	    });

	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before saving, and the fields are written once more even though
		// onPause has already saved them.
		m_bActive = false;
		savePreferences();
		super.onDestroy();
	}

	// OnItemSelectedListener
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// All three spinners share this listener, and the view ID decides which field changes.
		// position indexes the same array that the spinner's adapter was built from, so the arrays
		// and adapters must stay in step.
		if (arg0.getId() == R.id.spnTAG)
			m_strTAG = SerialMagicGears.TAGS_LIST[position];
		else if (arg0.getId() == R.id.spnFormat)
			m_strFormat = SerialMagicGears.DATA_POSTING_FORMAT_LIST[position];
		else if (arg0.getId() == R.id.spnScanfobNfcMode)
			m_strScanfobNfcMode = m_lstScanfobNfcMode[position];
	}
	
	// OnItemSelectedListener
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	// Saves the preferences 
	@Override
	protected void onPause() {
		savePreferences();
		super.onPause();
	}
	
	// Save preferences
	public void savePreferences() {
	    // commit writes to storage synchronously, so the values are stored before onPause or
	    // onDestroy returns.
	    SharedPreferences prefs = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
	    SharedPreferences.Editor prefsEd = prefs.edit();
	    
	    prefsEd.putString("tag_type", m_strTAG); 
	    prefsEd.putString("posting_format", m_strFormat); 
	    prefsEd.putBoolean("rfid_constant_read", m_bConstantRead); 
	    prefsEd.putBoolean("rfid_beep", m_bBeep); 
	    prefsEd.putBoolean("rfid_read_user_data", m_bReadUserData); 
	    prefsEd.putBoolean("rfid_toggle_ios_keyboard", m_bToggleIOSKeyboard); 
	    prefsEd.putInt("rfid_scanning_time", m_iScanningTime);
	    prefsEd.putInt("rfid_interval_time", m_iIntervalTime);
	    prefsEd.putInt("rfid_power", m_iPower);
	    prefsEd.putString("scanfob_nfc_mode", m_strScanfobNfcMode); 
	    
	    prefsEd.commit();
	}

	// Seek bar progress
	 SeekBar.OnSeekBarChangeListener OnSeekBarProgress = new SeekBar.OnSeekBarChangeListener() {
	
	 	@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are handled; the setProgress calls in onCreate are ignored, so they
			// cannot overwrite the loaded fields.
			if (fromUser) {
				if (seekBar.getId() == R.id.SeekBarScannTime) {
					m_iScanningTime = seekBar.getProgress();
					txtScanningTime.setText("Scanning time: " + String.valueOf(m_iScanningTime * 100) + "ms");
				}

				if (seekBar.getId() == R.id.SeekBarIntervalTime) {
					m_iIntervalTime = seekBar.getProgress();
					txtIntervalTime.setText("Interval time: " + String.valueOf(m_iIntervalTime * 100) + "ms");
				}
				
				if (seekBar.getId() == R.id.SeekBarIP30Power) {
					if (m_strConnectedDevice != null && SerialMagicGears.isDeviceIP30(m_strConnectedDevice)) {
						// For IP30 the bar position is moved back to dB by adding 15, so position
						// 10 becomes 25 dB.
						m_iPower = 15 + seekBar.getProgress();
						txtIP30Power.setText("IP30 power: " + String.valueOf(m_iPower) + "dB");
					}
					else if (m_strConnectedDevice != null && SerialMagicGears.isDeviceScanfobUHF(m_strConnectedDevice)) {
						m_iPower = seekBar.getProgress();
						txtIP30Power.setText("Scanfob® Ultra-BB power: " + String.valueOf(m_iPower) + "dB");
					}
				}
			}
		}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	  };
}
