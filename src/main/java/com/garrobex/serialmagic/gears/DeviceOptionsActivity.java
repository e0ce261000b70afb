/*
 * Shows a screen of toggles for device options: it loads six boolean settings from a private
 * shared-preferences store into fields, binds each field to a toggle, and writes them all back
 * when the user presses back. The constructor sets defaults, then loadPreferences overrides them
 * from storage before onCreate sets each toggle's starting state. Every toggle listener updates
 * its field, and nothing reaches storage until savePreferences runs. A button opens RFID options
 * for the device name taken from the launching intent, and switching the NFC toggle on opens NFC
 * options.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

public class DeviceOptionsActivity extends Activity {

	private String m_strDeviceName = "";
	/**
	 * Working copy of each setting between load and save; the storage keys match these names
	 * except showBatt, which is stored as show_batt.
	 */
	private Boolean check_for_NFC, bt_auto_reconnect, vibrate_on_scan, launch_on_reboot, lc_mode, showBatt;

	public DeviceOptionsActivity() {
		check_for_NFC = true;
		bt_auto_reconnect = false;
		vibrate_on_scan = true;
		launch_on_reboot = false;
		lc_mode = true;
		showBatt = false;
	}

	private void launchNFCOptions(){
		Intent nfcOIntent = new Intent(getApplicationContext(), NfcOptionsActivity.class);
		startActivity(nfcOIntent);
	}

	public void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences(SerialMagicGears.MGPREFS,
				MODE_PRIVATE);
		// Some reads fall back to the field's constructor default and others to literals: a
		// missing launch_on_reboot key gives true even though the constructor sets false.
		check_for_NFC = prefs.getBoolean("check_for_NFC", check_for_NFC);
		bt_auto_reconnect = prefs.getBoolean("bt_auto_reconnect", false);
		vibrate_on_scan = prefs.getBoolean("vibrate_on_scan", true);
		launch_on_reboot = prefs.getBoolean("launch_on_reboot", true);
		lc_mode = prefs.getBoolean("lc_mode", lc_mode);
		showBatt = prefs.getBoolean("show_batt", showBatt);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The settings are written only on this path, after the superclass has handled the back
		// press.
		savePreferences();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Null if the launching intent has no device_name extra; it is passed on unchanged to the
		// RFID screen.
		m_strDeviceName = intent
				.getStringExtra("device_name");
		setContentView(R.layout.device_options);
		
		// Must run before the toggles are set up below, since each setChecked reads a loaded
		// field.
		loadPreferences();
		
		final Button rfidOptions = (Button) findViewById(R.id.rfid_options);
		rfidOptions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent rfidIntent = new Intent(getApplicationContext(), RfidOptionsActivity.class);
				rfidIntent.putExtra("com.garrobex.serialmagic.gears.connecteddevice", m_strDeviceName);
				// Started for a result under the shared request code, so the reply can be matched
				// in onActivityResult.
				startActivityForResult(rfidIntent, SerialMagicGears.REQUEST_SET_RFID_OPTIONS);
			}
		});

		final CompoundButton checkNFC = (CompoundButton) findViewById(R.id.checkNFC);
		// setChecked runs before the listener is attached, so restoring a saved true value does
		// not open the NFC screen.
		checkNFC.setChecked(check_for_NFC);
		// When SerialMagicGears.bNFCPresent is false the toggle is hidden, but its stored value is
		// still loaded and saved.
		checkNFC.setVisibility(SerialMagicGears.bNFCPresent ? View.VISIBLE : View.GONE);
		checkNFC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkNFC, boolean isChecked) {
				check_for_NFC = checkNFC.isChecked();
				// Only switching on opens NFC options; switching off just clears the field.
				if(check_for_NFC) {
					launchNFCOptions();
				}
			}
		});

		final CompoundButton autoReconn = (CompoundButton) findViewById(R.id.autoconnect_toggle);
		autoReconn.setChecked(bt_auto_reconnect);
		autoReconn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				bt_auto_reconnect = cb.isChecked();
			}
		});

		final CompoundButton vibrateOnScan = (CompoundButton) findViewById(R.id.scanvibrate_toggle);
		vibrateOnScan.setChecked(vibrate_on_scan);
		vibrateOnScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				vibrate_on_scan = cb.isChecked();
			}
		});

		final CompoundButton launchOnReboot = (CompoundButton) findViewById(R.id.launch_on_reboot_toggle);
		launchOnReboot.setChecked(launch_on_reboot);
		launchOnReboot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				launch_on_reboot = cb.isChecked();
			}
		});

		final CompoundButton lcMode = (CompoundButton) findViewById(R.id.lc_mode);
		lcMode.setChecked(lc_mode);
		lcMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				lc_mode = cb.isChecked();
			}
		});

		final CompoundButton battStatus = (CompoundButton) findViewById(R.id.show_batt_toggle);
		battStatus.setChecked(showBatt);
		battStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				showBatt = cb.isChecked();
			}
		});
		
	}
	
	public void savePreferences() {

		SharedPreferences prefs = getSharedPreferences(SerialMagicGears.MGPREFS,
				MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean("check_for_NFC", check_for_NFC);
		prefEdit.putBoolean("bt_auto_reconnect", bt_auto_reconnect);
		prefEdit.putBoolean("vibrate_on_scan", vibrate_on_scan);
		prefEdit.putBoolean("launch_on_reboot", launch_on_reboot);
		prefEdit.putBoolean("lc_mode", lc_mode);
		prefEdit.putBoolean("show_batt", showBatt);
		// commit writes all six values in one batch on the calling thread, unlike apply.
		prefEdit.commit();
	}
}
