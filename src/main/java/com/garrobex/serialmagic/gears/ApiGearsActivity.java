/*
 * Shows a single toggle for whether scans are broadcast, and keeps it with a fixed set of other
 * settings in the shared preferences file named by SerialMagicGears.MGPREFS. onCreate loads every
 * stored value into fields and sets the toggle from them. Each toggle click, and onDestroy, writes
 * every field back. Loading must come before any save, or field defaults would overwrite the
 * stored values.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ToggleButton;

public class ApiGearsActivity extends Activity {
  private Boolean packet_mode_on = true;
  private Boolean bt_auto_reconnect = true;
  private Boolean vibrate_on_scan = true;
  private Boolean launch_on_reboot = false;
  private int action_byte = 13;
  private int start_byte = 0;
  private Boolean send_bcast_scans = false;
  
  private String isl_user = "";
  private String isl_pass = "";
  private String btsn = "";
  private String list_name_prefix = "";
  int col2_state = 8;
  int col3_state = 8;
  int col4_state = 8;
  int col5_state = 8;
  String col1_name = "Scan";
  String col2_name = "";
  String col3_name = "";
  String col4_name = "";
  String col5_name = "";
  
	/**
	 * Copies every stored setting into its field. For a missing key the default passed here
	 * applies, not the field initializer: launch_on_reboot and send_bcast_scans become true and
	 * btsn becomes "Unknown". Column names fall back to their current field values, so col1_name
	 * stays "Scan" when unset.
	 */
	public void loadPreferences() {
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS, Activity.MODE_PRIVATE);
		packet_mode_on = settings.getBoolean("packet_mode_on", true);
        bt_auto_reconnect = settings.getBoolean("bt_auto_reconnect", true);
        vibrate_on_scan = settings.getBoolean("vibrate_on_scan", true);
        launch_on_reboot = settings.getBoolean("launch_on_reboot", true);
        action_byte = settings.getInt("action_byte", 13);
        start_byte = settings.getInt("start_byte", 0);
        isl_user = settings.getString("isl_user", "");
        isl_pass = settings.getString("isl_pass", "");  
        list_name_prefix = settings.getString("list_name_prefix", "");
        btsn = settings.getString("btsn", "Unknown");
        
        col2_state = settings.getInt("col2_state", 8);
        col3_state = settings.getInt("col3_state", 8);
        col4_state = settings.getInt("col4_state", 8);
        col5_state = settings.getInt("col5_state", 8);
        
        col1_name = settings.getString("col1_name", col1_name);
        col2_name = settings.getString("col2_name", col2_name);
        col3_name = settings.getString("col3_name", col3_name);
        col4_name = settings.getString("col4_name", col4_name);
        col5_name = settings.getString("col5_name", col5_name);
        
        send_bcast_scans = settings.getBoolean("send_bcast_scans", true);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.api_gears);
		
        // Loading has to happen before the toggle setup below so the checked state reflects the
        // stored value.
        loadPreferences();
        // The result is set to OK up front, so leaving this screen never reports a cancel.
        setResult(Activity.RESULT_OK);
        
        final ToggleButton bcast = (ToggleButton) findViewById(R.id.send_bcast_scans);
        // If the layout has no view with this id, no listener is attached and send_bcast_scans
        // only round-trips unchanged through the saves.
        if (bcast != null) {
        	if (send_bcast_scans) {
        		bcast.setChecked(true);
        	} else {
        		bcast.setChecked(false);
        	}
        	// Each click saves at once rather than waiting for onDestroy, so the choice is stored
        	// even if the process ends without onDestroy running.
        	bcast.setOnClickListener(new OnClickListener() {
        		public void onClick(final View v) {
        			if (bcast.isChecked()) {
        				send_bcast_scans = true;
        			} else {
        				send_bcast_scans = false;
        			}
        			savePreferences();
        		}
        	});
        }
	}
	@Override
	protected void onDestroy() {
        // Saves again on destroy, rewriting all values, including those loaded and never changed
        // here.
        savePreferences();
        super.onDestroy();
    }
	
	/**
	 * Writes every field back under the same keys loadPreferences reads, so the two key lists must
	 * stay in step. commit() writes synchronously on the calling thread.
	 */
	public void savePreferences() {
        Log.e("SerialMagicGears", "savePreferences() in gridsetupactivity - col2_name is " + col2_name);
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("bt_auto_reconnect", bt_auto_reconnect);
		editor.putBoolean("packet_mode_on", packet_mode_on);
		editor.putInt("action_byte", action_byte);
		editor.putInt("start_byte", start_byte);
		editor.putString("isl_user", isl_user);
		editor.putString("isl_pass", isl_pass);
		editor.putString("btsn", btsn);
		editor.putString("list_name_prefix", list_name_prefix);
		editor.putBoolean("vibrate_on_scan", vibrate_on_scan);
		editor.putBoolean("launch_on_reboot", launch_on_reboot);
		
        editor.putInt("col2_state", col2_state);
        editor.putInt("col3_state", col3_state);
        editor.putInt("col4_state", col4_state);
        editor.putInt("col5_state", col5_state);
        
		editor.putString("col1_name", col1_name);
		editor.putString("col2_name", col2_name);
		editor.putString("col3_name", col3_name);
		editor.putString("col4_name", col4_name);
		editor.putString("col5_name", col5_name);
		editor.putBoolean("send_bcast_scans", send_bcast_scans);
		editor.commit();
    }  
}
