/*
 * Lets the user bind one of SerialMagicGears.TRIGGER_KEYS to each of four trigger buttons, give
 * triggers 2 to 4 a command string each, and mark each of those commands as hex. onCreate loads
 * stored values through loadPreferences and shows them in the buttons, edit fields and checkboxes.
 * A button click opens a context menu built by onCreateContextMenu, and onContextItemSelected
 * writes the chosen key back to the matching field and button label. onBackPressed keeps the
 * screen open while a hex-marked command fails SerialMagicGears.commandAsHex, and onDestroy stores
 * everything through savePreferences.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class SetTriggerOptionsActivity extends Activity implements View.OnClickListener
{

		private Button btnTrigger1 = null;
		private Button btnTrigger2 = null;
		private Button btnTrigger3 = null;
		private Button btnTrigger4 = null;

		private EditText editCommand1 = null;
		private EditText editCommand2 = null;
		private EditText editCommand3 = null;

		private ArrayAdapter<String> adapterTrigger1List = null;
		private ArrayAdapter<String> adapterTrigger2List = null;
		private ArrayAdapter<String> adapterTrigger3List = null;
		private ArrayAdapter<String> adapterTrigger4List = null;

		private String strCommand1 = "";
		private String strCommand2 = "";
		private String strCommand3 = "";
		private String strTrigger1 = "";
		private String strTrigger2 = "";
		private String strTrigger3 = "";	
		private String strTrigger4 = "";	
		
		private boolean bTrigger2Hex = false;	
		private boolean bTrigger3Hex = false;	
		private boolean bTrigger4Hex = false;	
		
		private int iCurrentTrigger = 0;

		
		/**
		 * Returns true only when key equals none of the four current assignments. contentEquals
		 * compares exactly and is case-sensitive. A key held by any trigger counts as taken,
		 * including the one now being edited.
		 */
		private boolean isKeyFree(String key)
		{
			if(
				!strTrigger1.contentEquals(key) &&
				!strTrigger2.contentEquals(key) &&
				!strTrigger3.contentEquals(key) &&
				!strTrigger4.contentEquals(key)
				)
				return true;
			return false;
		}
		
		/**
		 * Trigger 1 defaults to TRIGGER_KEYS[1] when "volume_up_enable" is set, otherwise to
		 * TRIGGER_KEYS[0]. Triggers 2 to 4 default to index 0. Commands and hex flags fall back to
		 * the current field values, which are "" and false on first creation.
		 */
		public void loadPreferences()
		{
			SharedPreferences prefs = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
			int def_trig1 = 0;
			
			if(prefs.getBoolean("volume_up_enable", false))
				def_trig1 = 1;
			
			strTrigger1 = prefs.getString("trigger1_key", SerialMagicGears.TRIGGER_KEYS[def_trig1]);
			strTrigger2 = prefs.getString("trigger2_key", SerialMagicGears.TRIGGER_KEYS[0]);
			strTrigger3 = prefs.getString("trigger3_key", SerialMagicGears.TRIGGER_KEYS[0]);
			strTrigger4 = prefs.getString("trigger4_key", SerialMagicGears.TRIGGER_KEYS[0]);
			// Command fields are numbered from 1 but stored under trigger2 to trigger4 keys, so
			// strCommand1 belongs to trigger 2, and so on. savePreferences and the hex flags use
			// the same offset.
			strCommand1 = prefs.getString("trigger2_command", strCommand1);
			strCommand2 = prefs.getString("trigger3_command", strCommand2);
			strCommand3 = prefs.getString("trigger4_command", strCommand3);
			
			bTrigger2Hex = prefs.getBoolean("trigger2_hex", bTrigger2Hex);
			bTrigger3Hex = prefs.getBoolean("trigger3_hex", bTrigger3Hex);
			bTrigger4Hex = prefs.getBoolean("trigger4_hex", bTrigger4Hex);
		}
		
		@Override
		public void onBackPressed()
		{
			// Reads the edit fields first so the check sees the text as typed now, not the values
			// loaded at start.
			strCommand1 = editCommand1.getText().toString();
			strCommand2 = editCommand2.getText().toString();
			strCommand3 = editCommand3.getText().toString();
			
			// An empty command always passes, and a non-empty one passes when its flag is off.
			// When a flag is on, commandAsHex must return non-null. Only the first failing command
			// gets a toast, and super.onBackPressed is skipped, so the screen stays open. Example:
			// bTrigger2Hex is false and bTrigger3Hex is true with a non-empty command 2 that
			// commandAsHex rejects, so the "Command 2" toast shows and the activity stays.
			if(bTrigger2Hex && strCommand1.length() > 0 && SerialMagicGears.commandAsHex(strCommand1) == null)
				Toast.makeText(this, "Command 1 has wrong symbols.\nPlease check it.", Toast.LENGTH_LONG).show();
			else if(bTrigger3Hex && strCommand2.length() > 0 && SerialMagicGears.commandAsHex(strCommand2) == null)
				Toast.makeText(this, "Command 2 has wrong symbols.\nPlease check it.", Toast.LENGTH_LONG).show();
			else if(bTrigger4Hex && strCommand3.length() > 0 && SerialMagicGears.commandAsHex(strCommand3) == null)
				Toast.makeText(this, "Command 3 has wrong symbols.\nPlease check it.", Toast.LENGTH_LONG).show();
			else
				super.onBackPressed();
		}

		public void onClick(View v)
		{
			// Keeps the clicked button's view id so onContextItemSelected knows which trigger the
			// chosen key belongs to. Registering before opening sends the menu through
			// onCreateContextMenu.
			iCurrentTrigger = v.getId();
	        registerForContextMenu(v);
	        openContextMenu(v);
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem aItem) 
		{
			// The item title is the key string itself, as added in onCreateContextMenu.
			String choice = aItem.getTitle().toString();

			if(iCurrentTrigger == R.id.btnTrigger1)
				strTrigger1 = choice;
			else if(iCurrentTrigger == R.id.btnTrigger2)
				strTrigger2 = choice;
			else if(iCurrentTrigger == R.id.btnTrigger3)
				strTrigger3 = choice;
			else if(iCurrentTrigger == R.id.btnTrigger4)
				strTrigger4 = choice;
				
			// Relabels the clicked button, found again through the id stored in onClick.
			Button btn = (Button)findViewById(iCurrentTrigger);
			btn.setText(choice);
			return true;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
						
			loadPreferences();
			
			// The result stays canceled; nothing in this activity sets another one.
			setResult(Activity.RESULT_CANCELED);
			
			setContentView(R.layout.trigger_options);
			
			// Each of the four lists gets its own copy of every TRIGGER_KEYS entry, in array
			// order.
			ArrayList<String> comboList1 = new ArrayList<String>();
			ArrayList<String> comboList2 = new ArrayList<String>();
			ArrayList<String> comboList3 = new ArrayList<String>();
			ArrayList<String> comboList4 = new ArrayList<String>();

			for (int i = 0; i < SerialMagicGears.TRIGGER_KEYS.length; i++) 
			{
				comboList1.add(SerialMagicGears.TRIGGER_KEYS[i]);
				comboList2.add(SerialMagicGears.TRIGGER_KEYS[i]);
				comboList3.add(SerialMagicGears.TRIGGER_KEYS[i]);
				comboList4.add(SerialMagicGears.TRIGGER_KEYS[i]);
			}

			adapterTrigger1List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, comboList1);
			adapterTrigger1List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			adapterTrigger2List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, comboList2);
			adapterTrigger2List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			adapterTrigger3List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, comboList3);
			adapterTrigger3List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			adapterTrigger4List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, comboList4);
			adapterTrigger4List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			btnTrigger1 = (Button)findViewById(R.id.btnTrigger1);
			btnTrigger1.setOnClickListener(this);
			btnTrigger1.setText(strTrigger1);

			btnTrigger2 = (Button)findViewById(R.id.btnTrigger2);
			btnTrigger2.setOnClickListener(this);
			btnTrigger2.setText(strTrigger2);

			btnTrigger3 = (Button)findViewById(R.id.btnTrigger3);
			btnTrigger3.setOnClickListener(this);
			btnTrigger3.setText(strTrigger3);

			btnTrigger4 = (Button)findViewById(R.id.btnTrigger4);
			btnTrigger4.setOnClickListener(this);
			btnTrigger4.setText(strTrigger4);
			
			editCommand1 = (EditText)findViewById(R.id.editCommand1);
			editCommand1.setText(strCommand1);

			editCommand2 = (EditText)findViewById(R.id.editCommand2);
			editCommand2.setText(strCommand2);
			
			editCommand3 = (EditText)findViewById(R.id.editCommand3);
			editCommand3.setText(strCommand3);
			
			// Each checkbox starts from its loaded flag and updates the flag on click. The flag is
			// then used by the back-press check and stored on destroy.
			final CheckBox chkTriggerHex2 = (CheckBox)findViewById(R.id.checkTrigger2Hex);
			chkTriggerHex2.setChecked(bTrigger2Hex);
			chkTriggerHex2.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					bTrigger2Hex = chkTriggerHex2.isChecked();
				}
			});
			
			final CheckBox chkTriggerHex3 = (CheckBox)findViewById(R.id.checkTrigger3Hex);
			chkTriggerHex3.setChecked(bTrigger3Hex);
			chkTriggerHex3.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					bTrigger3Hex = chkTriggerHex3.isChecked();
				}
			});
			
			final CheckBox chkTriggerHex4 = (CheckBox)findViewById(R.id.checkTrigger4Hex);
			chkTriggerHex4.setChecked(bTrigger4Hex);
			chkTriggerHex4.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					bTrigger4Hex = chkTriggerHex4.isChecked();
				}
			});
		}
		
    	@Override
    	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) 
    	{
    		super.onCreateContextMenu(menu, view, menuInfo);
    	  
    		menu.setHeaderTitle("Choose a key");
    		// Items are rebuilt each time the menu opens, so the list reflects the assignments at
    		// that moment.
    		menu.clear();
    		
    		for(int i = 0; i < SerialMagicGears.TRIGGER_KEYS.length; i++) 
    		{
    			// Index 0 is always offered, so several triggers can share TRIGGER_KEYS[0]. Any
    			// other key appears only when no trigger holds it, which also hides the clicked
    			// button's own current key. Example: if trigger 2 holds TRIGGER_KEYS[3], the menu
    			// for trigger 2 does not list it.
    			if(i == 0 || isKeyFree(SerialMagicGears.TRIGGER_KEYS[i]) )
    				menu.add(SerialMagicGears.TRIGGER_KEYS[i]);
    		}
    	}


		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			// Saving happens on destroy, so values are stored however the activity ends, not only
			// after the back-press check.
			savePreferences();
		}
		
		public void savePreferences()
		{
			SharedPreferences.Editor editor = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE).edit();

			editor.putString("trigger1_key", strTrigger1);
			editor.putString("trigger2_key", strTrigger2);
			editor.putString("trigger3_key", strTrigger3);
			editor.putString("trigger4_key", strTrigger4);
			
			// Reads the edit fields again because text typed after the last back-press check
			// exists only in the views.
			strCommand1 = editCommand1.getText().toString();
			strCommand2 = editCommand2.getText().toString();
			strCommand3 = editCommand3.getText().toString();
			
			editor.putString("trigger2_command", strCommand1);
			editor.putString("trigger3_command", strCommand2);
			editor.putString("trigger4_command", strCommand3);

			editor.putBoolean("trigger2_hex", bTrigger2Hex);
			editor.putBoolean("trigger3_hex", bTrigger3Hex);
			editor.putBoolean("trigger4_hex", bTrigger4Hex);
			// commit writes synchronously; its boolean result is not checked.
			editor.commit();
		}
}
