/*
 * Edits the two ISL strings kept in the app's private SharedPreferences. onCreate loads the stored
 * values and fills the fields with them. The OK button reads the fields back, saves them and
 * finishes with RESULT_OK and an "upload_ok" extra.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

public class SetISLOptionsActivity extends Activity {
	private String isl_user = "";
	private String isl_pass = "";

	public void loadPreferences() {
		SharedPreferences prefs =
			getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
		
		// A missing key loads as an empty string.
		isl_user = prefs.getString("isl_user", "");
		isl_pass = prefs.getString("isl_pass", "");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window			
		setContentView(R.layout.isl_options);
		
		// Backing out without pressing OK leaves this result in place.
		setResult(Activity.RESULT_CANCELED);		
		
		// Must run before the fields are filled below, or they would show the empty initial
		// strings.
		loadPreferences();
		
		Button btnOK = (Button)findViewById(R.id.btnISLOK);
		if (btnOK != null) {
			btnOK.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					EditText txtUsr = (EditText)findViewById(R.id.txtisluser);
					EditText txtPwd = (EditText)findViewById(R.id.txtislpass);
					
					// If a field is not found, the value loaded at start is saved unchanged.
					if (txtUsr != null) {
						isl_user = txtUsr.getText().toString();
					}
					if (txtPwd != null) {
						isl_pass = txtPwd.getText().toString();
					}
					
					savePreferences();
					
					setResult(Activity.RESULT_OK, new Intent().putExtra("upload_ok", true));	 
					finish();				
				}
			});
		}
		
		EditText txtUsr = (EditText)findViewById(R.id.txtisluser);
		EditText txtPwd = (EditText)findViewById(R.id.txtislpass);
		
		if (txtUsr != null) {
			txtUsr.setText(isl_user);
		}
		if (txtPwd != null) {
			txtPwd.setText(isl_pass);
		}
	}
	
	public void savePreferences() 
	{
		SharedPreferences settings = 
			getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putString("isl_user", isl_user);	    
	    editor.putString("isl_pass", isl_pass);
	
	    // commit writes synchronously, so the values are stored before finish runs.
	    editor.commit();
	}
}
