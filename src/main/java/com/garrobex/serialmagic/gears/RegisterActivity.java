/*
 * Shows a form filled from the preferences file SerialMagicGears.MGPREFS and reports through the
 * activity result which button closed it. Each button listener commits its values before it sets
 * the result and finishes.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Registration: shows the device ID, takes the registration key and the internet licence option.
 * Register saves both and returns REG_RESULT_OK; "register via web" saves the option and returns
 * REG_RESULT_RVW. The key itself is checked by SerialMagicGears.isRegistered.
 */
public class RegisterActivity extends Activity {
	public static final int REG_RESULT_OK = RESULT_FIRST_USER;
	public static final int REG_RESULT_RVW = RESULT_FIRST_USER + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		// This default stands when the user leaves with back; only the two buttons replace it.
		setResult(RESULT_CANCELED);

		final SharedPreferences prefs = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);
		final EditText editKey = (EditText) findViewById(R.id.reg_key);
		final CheckBox checkInternet = (CheckBox) findViewById(R.id.checkInternetLicense);

		// The extra defaults to 0 when it is absent, and it changes nothing but the title.
		if (getIntent().getIntExtra("com.garrobex.serialmagic.gears.reg_type", 0) > 0)
			setTitle("SerialMagic Gears is registered");
		((TextView) findViewById(R.id.device_id)).setText(SerialMagicGears.getDeviceID());
		editKey.setText(prefs.getString("reg_key", ""));
		checkInternet.setChecked(prefs.getBoolean("internet_license", false));

		((Button) findViewById(R.id.button_reg)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key is trimmed before it is saved, so surrounding spaces never reach the key
				// check. commit() writes synchronously, so the values are stored before the result
				// is set.
				prefs.edit().putString("reg_key", editKey.getText().toString().trim())
					.putBoolean("internet_license", checkInternet.isChecked()).commit();
				setResult(REG_RESULT_OK);
				finish();
			}
		});

		((Button) findViewById(R.id.button_rvw)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the licence option is saved here, and whatever was typed as a key is
				// dropped.
				prefs.edit().putBoolean("internet_license", checkInternet.isChecked()).commit();
				setResult(REG_RESULT_RVW);
				finish();
			}
		});
	}
}
