/*
 * Collects settings for a BlueSnap device and returns them to the caller as Intent extras. The
 * settings are a target Bluetooth address, picked through DeviceListActivity or typed in, a
 * four-character PIN, and auto-connect and authentication flags. The result stays RESULT_CANCELED
 * until the confirm button's address and PIN checks pass. setResults then returns RESULT_OK and
 * closes the screen.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetupBluesnapActivity extends Activity
{
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_PIN = "device_pin";
    public static String EXTRA_AUTOCONNECT = "auto_connect";
    public static String EXTRA_AUTHEN = "authen";

    /**
     * Both flags start false and change only through their checkbox clicks; the checkboxes are not
     * set from these values.
     */
    boolean m_bAutoConnect = false;
    boolean m_bAuthen = false;
    
    String m_strAddr = "";
    String m_strName = "";
    String m_strPin = "";
    /**
     * Kept so the anonymous click listeners can show toasts with this activity as context.
     */
    Context context = null;
    


	/**
	 * Packs the four values under the EXTRA_ keys, sets RESULT_OK and finishes. It is called only
	 * after the address and PIN checks pass.
	 */
	private void setResults()
	{
    	Intent intent = new Intent();

    	
    	intent.putExtra(EXTRA_DEVICE_ADDRESS, m_strAddr);
    	intent.putExtra(EXTRA_DEVICE_PIN, m_strPin);
    	intent.putExtra(EXTRA_AUTOCONNECT, m_bAutoConnect);
    	intent.putExtra(EXTRA_AUTHEN, m_bAuthen);

    	setResult(Activity.RESULT_OK, intent);
    	finish();
	}
	
    private void showSelectDevice()
    {
    	// The picked device comes back through onActivityResult under REQUEST_SELECT_DEVICE.
    	Intent intent = new Intent(this, DeviceListActivity.class);
    	intent.putExtra("com.garrobex.serialmagic.gears.title", "BlueSnap Setup: Tap target");
    	startActivityForResult(intent, SerialMagicGears.REQUEST_SELECT_DEVICE);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode) 
        {
	        case SerialMagicGears.REQUEST_SELECT_DEVICE:
	        	// A canceled pick changes nothing. On OK the address goes into the address field,
	        	// so the confirm button reads it from there just like a typed address.
	        	if(resultCode == Activity.RESULT_OK)
	        	{
		        	m_strAddr = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		        	m_strName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
		        	
		        	EditText edit = (EditText)findViewById(R.id.editText1);		        	
		        	edit.setText(m_strAddr);
		        	
		        	TextView text1 = (TextView)findViewById(R.id.textView1);		        	
		        	TextView text2 = (TextView)findViewById(R.id.textView2);
		        	
		        	text1.setText("The BlueSnap that will be setup, will connect with " + m_strName);
		        	text2.setText("Bluetooth address for " + m_strName);
	        	}
	        	break;
	
	        default:
	        	break;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_bluesnap);
		
		setResult(Activity.RESULT_CANCELED);
		context = this;
		
		Button button = (Button)findViewById(R.id.button2);
		
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				showSelectDevice();
			}
		});
		
		final CheckBox chAutoConnect = (CheckBox)findViewById(R.id.checkBox1);
		chAutoConnect.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				m_bAutoConnect = chAutoConnect.isChecked();
			}
		});
		
		final CheckBox chAuthen = (CheckBox)findViewById(R.id.checkBox2);
		chAuthen.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				m_bAuthen = chAuthen.isChecked();
			}
		});
		
		button = (Button)findViewById(R.id.button1);
		
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				EditText edit = (EditText)findViewById(R.id.editText1);
	        	m_strAddr = edit.getText().toString();
	        	// Accepts any text that is 12 characters long once colons are removed. For
	        	// example, "00:11:22:33:44:55" becomes 12 characters and passes. The characters
	        	// themselves are not checked.
	        	if(m_strAddr == null || m_strAddr.replace(":", "").length() != 12) {
	        		Toast.makeText(context, "Enter correct Bluetooth address", Toast.LENGTH_LONG).show();
	        		return;	// the screen stays open for the correction
	        	}
	        	
		        edit = (EditText)findViewById(R.id.editText2);
	        	m_strPin = edit.getText().toString();
	        	
	        	// The PIN must be exactly 4 characters; the kind of character is not checked here.
	        	if(m_strPin == null || m_strPin.length() != 4) {
	        		Toast.makeText(context, "Enter correct PIN", Toast.LENGTH_LONG).show();
	        		return;
	        	}

	        	setResults();
			}
		});
	}
}
