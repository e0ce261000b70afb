package com.garrobex.serialmagic.gears;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import java.util.UUID;

public class SerialMagicGears extends Activity {
	
	private BluetoothAdapter m_BtAdapter;
	
	SQLiteHelper mHelper;
	final Messenger mMessenger;
	Messenger m_BluetoothService;
	
	private boolean install_shortcut;

	
	private final Handler handler;
	
    
	@SuppressLint("NewApi")
	private void updateActionBarStatus(int state) {
		// getActionBar needs API 11 or later and returns null when the theme has no action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle("SerialMagic Gears");
		actionBar.setSubtitle(BluetoothThread.getStateString(state));
	}    

	public void Debug(String dbStr)
	{
	   Message m= Message.obtain();
	   m.obj=dbStr;
	   // Sent through the handler, so the text is processed on the handler's thread in order with
	   // other messages.
	   m.what=3312;
	   handler.sendMessage(m);
		
	}
	private void test2()
	{
		
	}
		
	String detectDeviceID(Context context)
	{
		String deviceID = "";
		
		Logger.gLogger.putt("detectDeviceID\n");
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			deviceID = tm.getDeviceId();
		
		// The MAC fallback is used when there is no telephony service or it reports no device ID.
		if (deviceID == null || tm == null)
		{
			String mac;
			
			mac = getWiFiMAC();
			if (mac == null)			
			{
				Logger.gLogger.putt("Unable to get WIFi MAC\n");
				// The placeholder uses dots so the separator stripping below reduces it to digits
				// like a real MAC.
				mac = "00.00.00.00.00.00";
			}
			Logger.gLogger.putt("WiFi address: %s\n", mac);
			
			if (mac.contains("."))
				mac = mac.replace(".", "");
			
			if (mac.contains(":"))
				mac = mac.replace(":", "");
		
			deviceID = mac;
		}
		
		// pad the ID with leading zeros up to 16 characters
		int addZeros = 16 - deviceID.length();
		if (addZeros > 0)
		{
			for (int i = 0; i < addZeros; i++)
				deviceID = "0"+deviceID;
		}
		else
		{
			// This branch also runs at exactly 16 characters. Longer IDs are never truncated; only
			// "0x" is removed, so the result can stay over 16.
			Logger.gLogger.putt("DeviceID length greater 16!\n");
			deviceID = deviceID.replace("0x", "");
		}
		
		Logger.gLogger.putt("device id: %s\n", deviceID);
		
		return deviceID;
	}
	
	String detectWiFiMAC(WifiManager manager)
	{
		return manager.getConnectionInfo().getMacAddress();
	}
	
	String getWiFiMAC()
	{
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		try
		{
			// Reading the MAC turns Wi-Fi on as a side effect if it was off.
			if (!wm.isWifiEnabled())
				wm.setWifiEnabled(true);
			
			return detectWiFiMAC(wm);
		}
		catch (Exception e)
		{
			// Any failure returns "" rather than null, so the caller's null fallback does not
			// apply and the empty ID is then padded with zeros.
			Logger.gLogger.putt("can't get wifi info: %s\n", e.toString());
			return "";
		}
	}
	
	public int getDefaultFontSize()
	{
		int fontSize = 17;

		// The int cast truncates: density 1.5 gives 25 (from 25.5), density 2.0 gives 34. mContext
		// must be set before this is called.
		fontSize = (int) (fontSize * mContext.getResources().getDisplayMetrics().density);

		return fontSize;
	}
	
	public static void showProgressDialog(Activity activity, int id, String msg)
	{
		Logger.gLogger.putt("SerialMagicGears.showProgressDialog: %s\n", msg);
		// The message goes into a static field before showDialog so the dialog created for this id
		// can read it. It is shared by all instances.
		m_strProgressMessage = msg;
		activity.showDialog(id);
	}
	
	
    protected void getOtherAppState() 
    {
    	Logger.gLogger.putt("SerialMagicGears.geOtherAppState\n");
    	
    	Intent i = new Intent("com.garrobex.mobilelist.action.STATEQUERY");
    	i.putExtra("appname", "SerialMagic Gears");
    	// m_UUID is random per activity instance, so each instance identifies itself differently
    	// in the query.
    	i.putExtra("UUID", m_UUID.toString());
    	
    	this.sendBroadcast(i);
    }
	
	
	protected void askForReconnect()
	{
		Builder mAlertDialog = new Builder(this);
		
		mAlertDialog.setTitle(R.string.app_name);
		mAlertDialog.setMessage("Please confirm the "+m_strName1+" radio is active and in SPP mode");
		mAlertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				connectDisconnect(m_strAddress1, 0, 1);
			}
		});
		
		mAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Cancel leaves the link down and puts the button back to its Connect label.
				m_bReconnectButton = false;
				btnConnect.setText(R.string.connect);
			}
		});
		
		mAlertDialog.show();
	}	
	
	protected void askForOtherApp(String appname)
	{
		Builder mAlertDialog = new Builder(this);
		Logger.gLogger.putt("ask user to quit app: %s\n", appname);
		
		mAlertDialog.setTitle("SerialMagic Gears"); 
		
		mAlertDialog.setMessage(appname + " is active.\n"+"Do you want to quit "+appname+"?");
		mAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Intent i = new Intent("com.garrobex.mobilelist.action.EXITQUERY");
				i.putExtra("appname", "SerialMagic Gears");
				sendBroadcast(i);
			}
		});
		
		mAlertDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// "No" closes this activity, not the other app. Only "Yes" asks the other app to
				// exit.
				Logger.gLogger.putt("User tapped No - quit from SMG.\n");
				finish();
			}
		});
		
		mAlertDialog.show();
	}
	
	protected void askForExit()
	{
		Builder mAlertDialog = new Builder(this);
		
		mAlertDialog.setTitle(R.string.app_name);
		mAlertDialog.setMessage("Do you want to quit SerialMagic Gears?");
		mAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Exit();
			}
		});
		
		mAlertDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		
		mAlertDialog.show();
	}
	
 	protected void Exit()
	{
	Logger.gLogger.putt("SerialMagicGears.Exit\n");
    	
	// Unregister and unbind from the service before releasing resources and finishing.
	unbindBluetoothService();
	releaseResource();
    this.finish();
	}	
	
    public void debug(String s) {
    }
    
    
    protected void doNotification(int state) 
    {
    	// Index 1 means vibrate, 2 means sound, 3 means both. Any other value does neither.
    	if (connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[1]) || connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[3])) 
    		doVibrate(250);
    	
    	// Only state 3 counts as connected. Every other state plays the disconnect sound.
    	if (state == 3)	// connected
    	{
			if (connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[2]) || connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[3]))
				doPlaySound(R.raw.bt_connect);
    	}
    	else
    	{
			if (connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[2]) || connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[3]))
				doPlaySound(R.raw.bt_disconnect);
    	}
    }    

    private void updateConnectionTitle(int state) 
    {
    	mTitle.setText(BluetoothThread.getStateString(state));
    }
    
    protected void doPlaySound(int resouce) 
    {
    	final MediaPlayer mp = MediaPlayer.create(this, resouce);
    	// MediaPlayer.create returns null when the resource cannot be played, so the sound is then
    	// skipped.
    	if (mp != null)
    		mp.start();
    }
    
    protected void doVibrate(long duration) 
    {
    	Logger.gLogger.putt("doVibrate");
    	((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
    }
    
	void doSendCommand(String cmd)
	{
		Logger.gLogger.putt("SerialMagicGears.doSendCommand - %s\n", cmd);
		// This uses the platform default charset.
		doSendCommand(cmd.getBytes());
	}
	
	void doSendCommand(byte[] cmd)
	{
		Log.d("SerialMagicGears", "doSendCommand");
		Logger.gLogger.putt("SerialMagicGears.doSendCommand - bytes\n");
		
		// Commands are dropped with a toast unless the link state is 3, which means connected.
		if (m_iStatus1 != 3)	// not connected
		{
			Logger.gLogger.putt("Scanner is not connected. quit\n");
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		
		Message msg = Message.obtain(null, 103);
		msg.arg1 = 0;
		Bundle data = new Bundle();
		data.putByteArray("data", cmd);
		msg.setData(data);
		
		try
		{
			m_BluetoothService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	void doSendScanCommand()
	{
		Logger.gLogger.putt("SerialMagicGears.doSendScanCommand\n");
		
		if (m_iStatus1 != 3)	// not connected
		{
			Logger.gLogger.putt("Scanner is not connected now\n");
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		
		// barcode scanners get a plain trigger command
		if (isDeviceScanfob(m_strName1) || isDeviceKDC(m_strName1))
		{
			try
			{
				// This trigger message carries no payload.
				Message msg = Message.obtain(null, 124);
				msg.arg1 = 0;
				m_BluetoothService.send(msg);
			}
			catch (RemoteException e)
			{
				Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
			}
			return;
		}
		
		// RFID readers get a tag read command with the reading options
		if (isDeviceFS900(m_strName1) || isDeviceIdBlue(m_strName1) || isDeviceScanfobUHF(m_strName1)
				|| isDeviceScanfobHF(m_strName1) || isDeviceUhfReader1128(m_strName1))
		{
			Logger.gLogger.putt("VOLUME UP - start TAG reading\n");
			
			try
			{
				Message msg = Message.obtain(null, 104);
				Bundle data = new Bundle();
				data.putString("tag_type", m_strTAG);
				data.putString("posting_format", m_strFormat);
				// These fields are Boolean objects and are unboxed here, so any of them left null
				// throws.
				data.putBoolean("rfid_constant_read", m_bRfidConstantRead);
				data.putBoolean("rfid_dont_post_dup", m_bDontPostDup);
				data.putBoolean("rfid_read_user_data", m_bReadUserData);
				msg.setData(data);
				msg.arg1 = 0;
				m_BluetoothService.send(msg);
			}
			catch (RemoteException e)
			{
				Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
			}
		}
	}
    
    protected void askForPowerOnBluesnap(final boolean showdevices, String title)
    {
    	Builder mAlertDialog = new Builder(this);
    	
    	Logger.gLogger.putt("askForPowerOnBluesnap\n");
    	
    	mAlertDialog.setTitle("BlueSnap Setup");
    	mAlertDialog.setMessage(title);
    	mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (showdevices)
					showSelectDevice(1, false, "BlueSnap Setup: Tap BlueSnap");
				else 
					connectDisconnect(m_strAddress1, 0, 1);				
			}
		});
		
		mAlertDialog.show();
    }
    
    protected void askForPowerOffBluesnap()
    {
    	Builder mAlertDialog = new Builder(this);
    	
    	mAlertDialog.setTitle("BlueSnap Setup");
    	mAlertDialog.setMessage("Step 3.1: Power down BlueSnap to be setup");
    	mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Mode 2 must be set before the power-on dialog, whose OK button reconnects to
				// m_strAddress1 because showdevices is false.
				m_iConnectMode = 2;
				askForPowerOnBluesnap(false, "Step 3.2: Power on BlueSnap to be setup");				
			}
		});
		
		mAlertDialog.show();    	
    }
    
	private void unbindBluetoothService()
	{
		Logger.gLogger.putt("unbindBluetoothService [BEGIN]\n");
		
		if (m_BluetoothService != null)
		{
			try 
			{ 
				Logger.gLogger.putt("before sending UNREGISTER message\n");
				
				// Unregister goes out while still bound, with mMessenger attached so the service
				// can identify this client.
				Message msg = Message.obtain(null, 101);	// unregister client
				msg.replyTo = mMessenger;
				m_BluetoothService.send (msg);
				
				Logger.gLogger.putt("after sending UNREGISTER message\n");
			}
			catch (RemoteException e) 
			{
				Logger.gLogger.putt("remoteexception: %s\n", e.toString());
			}
		}
		
		// The flag prevents a second unbindService, which throws if the connection is not bound.
		// m_bBinded must be non-null here or unboxing throws.
		if (m_bBinded) 
		{
			Logger.gLogger.putt("before unbindService\n");
			unbindService(this.mConnection);
			m_bBinded = false;
		}
		
		Logger.gLogger.putt("after unbindService\n");
		
		// The service is stopped after unbinding, so it does not keep running without clients.
		stopService(new Intent(this, BluetoothService.class));
		
		Logger.gLogger.putt("unbindBluetoothService [END]\n");
	}
	
	private void updateSNInDB(String scanner_id, String sn)
	{
		// Single quotes are doubled to keep the address inside the SQL literal. A null scanner_id
		// becomes the text "null".
		mHelper.updateData("main", "device_sn", sn, "device_addr='"+String.valueOf(scanner_id).replace("'", "''")+"'");
	}
    


	private void setupShortcut() 
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, this.getClass().getName());
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SerMagic Gears");
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		this.sendBroadcast(intent);
		
		// Cleared after the broadcast so the shortcut is requested only once.
		install_shortcut = false;
	}
	
	private void uninstallShortcut()
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, this.getClass().getName());
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		// Uses the same target intent and name as setupShortcut, so this removes the shortcut that
		// one adds.
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SerMagic Gears");
		intent.putExtra("duplicate", false);
		
		intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		this.sendBroadcast(intent);
	}
    
	private ServiceConnection mConnection;
	
	Builder warningDialog;
    AlertDialog warningDialogAd;
	
	private void showWarning(String msg) 
 	{	
 		// Only one warning is kept on screen; the new message replaces the old dialog.
 		if (warningDialogAd != null && warningDialogAd.isShowing()) 
 		{
 			warningDialogAd.dismiss();
 		}
 		
 		warningDialog = new Builder(this);
 		
 		warningDialog.setTitle("SerialMagic Gears");
 		warningDialog.setMessage(msg);
 		warningDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
 		{
 			public void onClick(DialogInterface dialog, int id)
 			{
 			}
 		});
 		
 		try 
 		{
 			// show() can throw when the activity window is gone; the exception is logged instead.
 			warningDialogAd = warningDialog.show();
 		}
 		catch (Exception e) 
 		{
 			Logger.gLogger.putt("show warning dialog exception: %s\n", e.toString());
 		}
 	}	
	
    private void setupMG() 
    {
    	m_Grid.setText(0, 1, col1_name);
    }  	
    

	
	private void showSelectDevice(int reason, boolean makeLastAddr, String title)
	{
		Intent serverIntent = new Intent(this, DeviceListActivity.class);        
        serverIntent.putExtra("com.garrobex.serialmagic.gears.title", title);
        serverIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, 
        		m_strLastConnectedAddr);		//last connected
        serverIntent.putExtra("com.garrobex.serialmagic.gears.reason", reason);
        serverIntent.putExtra("com.garrobex.serialmagic.gears.mark_last_addr", makeLastAddr);
            
        serverIntent.putExtra("com.garrobex.serialmagic.gears.bluesnap_remote_addr", m_strBsRemoteAddr);
        serverIntent.putExtra("com.garrobex.serialmagic.gears.bluesnap_addr", m_strLastBlueSnapAddr);
       
       
        // Request code 1 identifies the device-list result.
        startActivityForResult(serverIntent, 1);		
	}
	
	
	private void startKeyboard()
	{
		Intent i = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_STARTED");
		sendBroadcast(i); 
	}
	
	private void stopKeyboard()
	{
		Intent i = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_STOPPED");
		sendBroadcast(i);
	}
	
	private void toggleSMKKeyboard()
	{
		Logger.gLogger.putt("SerialMagicGears.toggleSMKKeyboard\n");
		Intent i = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD");
		sendBroadcast(i);
	}
	
	
	private void showMakeConnectBarcode(String address, String name)
	{
		Logger.gLogger.putt("SerialMagicGears.showMakeConnectBarcode\n");		
		Intent intent = new Intent(this, MakeConnectBarcodeActivity.class);
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, name);
		startActivity(intent);
	}	
	
	private void startWaitConnection(int connect_type)
	{
		Message msg = Message.obtain(null, 133);
		
		// The label is shown before the request is sent, so it is visible while waiting.
		showWaitConnectionLabel();
	        
		// replyTo lets the service send the connection result back to this activity.
		msg.replyTo = mMessenger;
		msg.arg1 = connect_type;
		
		try
		{
			m_BluetoothService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setupBluesnap(int type, String remoteAddr, boolean scanfob_autoconnect)
	{
		Logger.gLogger.putt("SerialMagicGears.setupBluesnap\n");
		Logger.gLogger.putt("Addr: %s\n", remoteAddr);
		Logger.gLogger.putt("autoconnect: %s\n", scanfob_autoconnect ? "true" : "false");
		
		Message msg;
		Bundle data = new Bundle();
		
		try
		{
			msg = Message.obtain(null, 125);
			msg.replyTo = mMessenger;
			msg.arg1 = type;
			// The service gets the address without separators, e.g. "AA:BB:CC:DD:EE:FF" becomes
			// "AABBCCDDEEFF". m_bBsAuthen is unboxed and must be non-null.
			data.putString("remote_addr", remoteAddr.replace(":", ""));
			data.putString("pin", m_strBsPin);
			data.putBoolean("auto_connect", scanfob_autoconnect);
			data.putBoolean("authen", m_bBsAuthen);
	        msg.setData(data);
	        
			m_BluetoothService.send(msg);
		}
		catch (RemoteException e)
		{
			Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
		}
	}
	
	private void showWaitConnectionLabel()
	{
		m_txtWaitConnection.setVisibility(View.VISIBLE);
        String waitString = "This devices Bluetooth address " + m_BtAdapter.getAddress() +
        		" is waiting for connection from " + "Scanfob\u00ae" + 
        		" or other brand scanner";
        
        m_txtWaitConnection.setText(waitString);			
           
	}
	
	private void showSetupBluesnap()
	{
		Logger.gLogger.putt("showSetupBluesnap\n");
		
		// BlueSnap setup opens only while disconnected; request code 17 identifies its result.
		if (m_iStatus1 != 3)	// not connected
		{
			Intent serverIntent = new Intent(this, SetupBluesnapActivity.class);
			startActivityForResult(serverIntent, 17);
		}
		else
			Toast.makeText(this.getApplicationContext(), "SerialMagic must not be connected to any device to use this feature.", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Only indexes 1 to 3 are checked in doNotification.
	 */
	public static final String[] NOTIFY_CONNECTION_LIST;
	
	UUID m_UUID = UUID.randomUUID();
	
	int m_iConnectMode;
	
	String col1_name;
	
	String connection_notify;
	
	private String m_strName1;
	private int m_iStatus1;
	private String m_strAddress1;
	
	Boolean m_bBinded;
	Button btnConnect;
	TextView m_txtWaitConnection;
	TextView mTitle;
	
	private GridMagic m_Grid;
    
    String m_strLastConnectedAddr;
    
    static Context mContext;
    
    static String m_strProgressMessage;
    
	String m_strLastBlueSnapAddr;
	String m_strBsRemoteAddr;
	String m_strBsPin;
	Boolean m_bBsAuthen;
	String m_strTAG;
	String m_strFormat;
	Boolean m_bReconnectButton;
	Boolean m_bRfidConstantRead;
	Boolean m_bDontPostDup;
	Boolean m_bReadUserData;
	
}
