/*
 * Settings screen for grid columns: onCreate loads every value under SerialMagicGears.MGPREFS into
 * fields and shows the names of columns 2 to 5 in edit fields and their visibility as toggles.
 * Toggle clicks update the state fields at once, while names are read back only in onDestroy,
 * which then writes every field back through savePreferences. Values this screen never edits are
 * saved as loaded, so the round trip keeps them, except that defaults used for missing keys become
 * stored values.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.garrobex.loggerlib.Logger;

public class GridSetupActivity extends Activity {
    /**
     * These initial values are always replaced in loadPreferences before use, so the defaults
     * passed to the getters there decide what a missing key turns into.
     */
    private int action_byte = 13;
    private Boolean bt_auto_reconnect = true;
    private String btsn = "";
    private Boolean launch_on_reboot = false;
    private String  list_name_prefix = "";
    private String  isl_pass = "";
    private String  isl_user = "";
    private Boolean packet_mode_on = true;
    private String  last_address = "";
    private int start_byte = 0;
    private Boolean vibrate_on_scan = true;
    /**
     * Column states hold View visibility constants; 8 is View.GONE, so a column never saved starts
     * hidden with its toggle unchecked.
     */
    int col2_state = 8;
    int col3_state = 8;
    int col4_state = 8;
    int col5_state = 8;
    /**
     * Column 1 has no edit field or toggle here; its name, Scan unless stored otherwise, is only
     * loaded and saved.
     */
    String col1_name = "Scan";
    String col2_name = "";
    String col3_name = "";
    String col4_name = "";
    String col5_name = "";

    public void loadPreferences() {
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
        packet_mode_on = settings.getBoolean("packet_mode_on", true);
        bt_auto_reconnect = settings.getBoolean("bt_auto_reconnect", true);
        vibrate_on_scan = settings.getBoolean("vibrate_on_scan",true);
        // Defaults here differ from the field initialisers: a missing launch_on_reboot loads as
        // true and a missing btsn as Unknown, which savePreferences then stores.
        launch_on_reboot = settings.getBoolean("launch_on_reboot", true);
        last_address = settings.getString("last_address", "");
        action_byte = settings.getInt("action_byte", 13);
        start_byte = settings.getInt("start_byte",0);
        isl_user = settings.getString("isl_user","");
        isl_pass = settings.getString("isl_pass","");
        list_name_prefix = settings.getString("list_name_prefix","");
        btsn = settings.getString("btsn","Unknown");
        col2_state = settings.getInt("col2_state", 8);
        col3_state = settings.getInt("col3_state", 8);
        col4_state = settings.getInt("col4_state", 8);
        col5_state = settings.getInt("col5_state", 8);
        col1_name = settings.getString("col1_name", col1_name);
        col2_name = settings.getString("col2_name", col2_name);
        col3_name = settings.getString("col3_name", col3_name);
        col4_name = settings.getString("col4_name", col4_name);
        col5_name = settings.getString("col5_name", col5_name);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.grid_setup);

        loadPreferences();

        // The caller gets RESULT_OK whenever this screen closes, whatever was changed.
        setResult(RESULT_OK);

        EditText col2edit = (EditText) findViewById(R.id.col2name);
        EditText col3edit = (EditText) findViewById(R.id.col3name);
        EditText col4edit = (EditText) findViewById(R.id.col4name);
        EditText col5edit = (EditText) findViewById(R.id.col5name);
        // Name fields are null-checked here and in onDestroy, so a layout without one leaves that
        // column's name as loaded.
        if (col2edit != null) col2edit.setText(col2_name);
        if (col3edit != null) col3edit.setText(col3_name);
        if (col4edit != null) col4edit.setText(col4_name);
        if (col5edit != null) col5edit.setText(col5_name);

        final ToggleButton tbcol2 = (ToggleButton) findViewById(R.id.col2_toggle);
        // Only View.VISIBLE (0) checks the toggle; any other stored value, such as 4 for
        // INVISIBLE, shows it unchecked, and a click then stores only VISIBLE or GONE.
        if (col2_state == View.VISIBLE)
            tbcol2.setChecked(true);
        else tbcol2.setChecked(false);
        // isChecked is read inside the click, after the toggle has flipped, so the state matches
        // what the user now sees.
        tbcol2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (tbcol2.isChecked())
                    col2_state = View.VISIBLE;
                else col2_state = View.GONE;
            }
        });


        // Columns 3 to 5 repeat the same pattern with their own toggle and state field.
        final ToggleButton tbcol3 = (ToggleButton) findViewById(R.id.col3_toggle);
        if (col3_state == View.VISIBLE)
            tbcol3.setChecked(true);
        else tbcol3.setChecked(false);
        tbcol3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (tbcol3.isChecked())
                    col3_state = View.VISIBLE;
                else col3_state = View.GONE;
            }
        });


        final ToggleButton tbcol4 = (ToggleButton) findViewById(R.id.col4_toggle);
        if (col4_state == View.VISIBLE)
            tbcol4.setChecked(true);
        else tbcol4.setChecked(false);
        tbcol4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (tbcol4.isChecked())
                    col4_state = View.VISIBLE;
                else col4_state = View.GONE;
            }
        });


        final ToggleButton tbcol5 = (ToggleButton) findViewById(R.id.col5_toggle);
        if (col5_state == View.VISIBLE)
            tbcol5.setChecked(true);
        else tbcol5.setChecked(false);
        tbcol5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (tbcol5.isChecked())
                    col5_state = View.VISIBLE;
                else col5_state = View.GONE;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Names are read back only here, so edits are saved when the activity is destroyed, not
        // when it is merely paused.
        EditText col2edit = (EditText) findViewById(R.id.col2name);
        EditText col3edit = (EditText) findViewById(R.id.col3name);
        EditText col4edit = (EditText) findViewById(R.id.col4name);
        EditText col5edit = (EditText) findViewById(R.id.col5name);
        if (col2edit!= null) col2_name = col2edit.getText().toString();
        if (col3edit!= null) col3_name = col3edit.getText().toString();
        if (col4edit!= null) col4_name = col4edit.getText().toString();
        if (col5edit!= null) col5_name = col5edit.getText().toString();
        savePreferences();
        super.onDestroy();
    }

    /**
     * Writes every field, including values this screen never changes, into one editor so they are
     * stored together.
     */
    public void savePreferences() {
        Log.e("SerialMagicGears", "savePreferences() in gridsetupactivity - col2_name is " + col2_name);
        SharedPreferences.Editor prefsEditor = getSharedPreferences(
                SerialMagicGears.MGPREFS, MODE_PRIVATE).edit();
        prefsEditor.putBoolean("bt_auto_reconnect", bt_auto_reconnect);
        prefsEditor.putBoolean("packet_mode_on", packet_mode_on);
        prefsEditor.putInt("action_byte", action_byte);
        prefsEditor.putInt("start_byte", start_byte);
        prefsEditor.putString("isl_user", isl_user);
        prefsEditor.putString("isl_pass", isl_pass);
        prefsEditor.putString("btsn", btsn);
        prefsEditor.putString("list_name_prefix", list_name_prefix);

        if (last_address != "") {
            prefsEditor.putString("last_address", last_address);
            Logger.gLogger.putt("Stored last address: %s\n",last_address);
        }
        prefsEditor.putBoolean("vibrate_on_scan", vibrate_on_scan);
        prefsEditor.putBoolean("launch_on_reboot", launch_on_reboot);
        prefsEditor.putInt("col2_state", col2_state);
        prefsEditor.putInt("col3_state", col3_state);
        prefsEditor.putInt("col4_state", col4_state);
        prefsEditor.putInt("col5_state", col5_state);
        prefsEditor.putString("col1_name", col1_name);
        prefsEditor.putString("col2_name", col2_name);
        prefsEditor.putString("col3_name", col3_name);
        prefsEditor.putString("col4_name", col4_name);
        prefsEditor.putString("col5_name", col5_name);
        // commit writes synchronously, so the values are stored before onDestroy continues to
        // super.onDestroy.
        prefsEditor.commit();
    }
}
