/*
 * Shows a yes/no reconnect prompt and returns the answer to the calling activity. Either button
 * returns RESULT_OK with a boolean extra, true for yes and false for no, then closes.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class BtReconnectActivity extends Activity {
	/**
	 * Key for the boolean extra; it is present only when the result is RESULT_OK.
	 */
	public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bt_reconnect);
		// Set before the buttons are wired, so leaving without tapping either one reports a
		// cancel.
		setResult(RESULT_CANCELED);
		Button yesButton = (Button) findViewById(R.id.rcYES);
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(BTRC_MESSAGE_DATA, true);
				setResult(RESULT_OK, data);
				finish();
			}
		} );
		
		Button noButton = (Button) findViewById(R.id.rcNO);
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(BTRC_MESSAGE_DATA, false);
				setResult(RESULT_OK, data);
				finish();
			}
		} );
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
