/*
 * Shows a screen with two buttons: one opens the system input method picker and the other closes
 * the screen. onCreate publishes the activity's handler in the static sHandler, so other code can
 * send STATUS_CLOSE to finish it. The static isActivate flag is set to 1 in onResume and back to 0
 * in onPause.
 */
package com.garrobex.serialmagickeys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

public class MessageActivity extends Activity implements View.OnClickListener {

	Button ButtonSel;
	Button ButtonClose;
	public static int isActivate=0;
	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity.
	 */
	public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				// Falls through into default, which only breaks.
				case STATUS_CLOSE:
					MessageActivity.this.finish();
				default:
					break;
			}
		}	
	};

	public static Handler sHandler=null;

	public static Handler getHandler(){
		return sHandler;
	}

	public void CloseActivity(){
		finish();
	}

	public static final int STATUS_CLOSE=0;
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_selectIME:
		{
			InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				imm.showInputMethodPicker();
			}
			else {
				Toast.makeText(getApplicationContext(), "not possible im picker", Toast.LENGTH_LONG).show();
			}

		} break;
		case R.id.btn_selectClose:
		{
			finish();
		} break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		ButtonSel = (Button)findViewById(R.id.btn_selectIME);
		ButtonClose = (Button)findViewById(R.id.btn_selectClose);

		ButtonSel.setOnClickListener(MessageActivity.this);
		ButtonClose.setOnClickListener(MessageActivity.this);

		// The static reference keeps this instance's handler until a later onCreate replaces it.
		sHandler = mHandler;
	}

	protected void onPause() {
		super.onPause();
		isActivate = 0;
	}

	protected void onResume() {
		super.onResume();
		isActivate = 1;
	}




}
