package com.garrobex.serialmagic.gears;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Covers deprecated platform APIs used here, such as Build.VERSION.SDK, ProgressDialog and the
 * no-argument Handler constructor.
 */
@SuppressWarnings("deprecation")
public class SerialMagicGears extends Activity 
{	
	//*************************************************************************************************
	//-------------------------------------------- Tables ---------------------------------------------
	//*************************************************************************************************
	
	public static final String [] DATA_POSTING_FORMAT_LIST;
	
	public static final String [] TAGS_LIST;
	
	public static final String [] NOTIFY_CONNECTION_LIST;

	
	//********************************** Global variables **********************************************
	
	static SerialMagicGears smg;
	
	AlertDialog.Builder alertDlg = null;
	private boolean m_bRawDataPosting = false;
	private boolean m_bPrefix0 = false;
	private boolean m_bInternetLicense = false;
	private boolean m_bWaitingForBluetooth = false;	
	
	FullScrollView mScrollView = null;

	int iCmdNum = 0;
	TextView m_txtConnectionTime = null;
	TextView m_txtWaitConnection = null;
	LinearLayout m_llConnectionTime = null;
	long m_lConnectionTimeMins = 0;
	
	BroadcastReceiver myR = null;
	long logging_size = 0;
	Menu mgMenu = null;
	Button doDiscovery = null;
	Button doSendMsg = null;
	Button btnScan = null;
	Button btnSend = null;
	Button btnConnect = null;
	
	private TimerTask taskFirstCommand=null;
	private Timer timerFirstCommand=null;
	private BluetoothAdapter m_BtAdapter=null;
	Messenger m_BluetoothService=null;
	
	private int m_iStatus1 = 0;
	private int m_iStatus2 = 0;
	
	String last_address = "";
	
	Thread btConnectThread = null;
	Thread btReceiverThread = null;
	Thread btSenderThread = null;

	private GridMagic m_Grid=null;
	
	// Get the package info
	PackageInfo info = null;
	
	private boolean install_shortcut = true;
	
	DataFilter m_DataFilter=null;
	PopupWindow m_ConfigurePopup = null;
	
	// ------------------------------ TIMER BLOCK ------------------------------
	TimerTask taskFocus=null;
	Timer timerFocus=null;
	
	TimerTask taskReconnectCnt=null;
	Timer timerReconnectCnt=null;
	TimerTask taskConnectionTime=null;
	Timer timerConnectionTime=null;
	// -------------------------------------------------------------------------
	
	// ------------------ DIALOGS -----------------
	AlertDialog.Builder builder=null;
	
	AlertDialog.Builder warningDialog=null;
	AlertDialog 	   warningDialogAd=null;
	
	Dialog nagDialog=null;
	
	// ---------------------- SYSTEM SETTINGS -----------------------
	String m_strIslLogin     	  = "";
	String m_strIslPass 		  = "";
	String m_strScannerSN         = "Unknown";				// scanner serial number
	String m_strScannerFW		  = "";						// firmware ver info
	String m_strScannerToken	  = "";						// current token value
	
	String m_strBsRemoteAddr	  = "";
	String m_strBsPin			  = "";
	String m_strNfcFormat		  = "";
	
	Boolean m_bValidDevice        = false;				// valid device flag
	Boolean m_bBsAutoConnect      = false;				// autoconnect bluetooth flag
	Boolean m_bBsAuthen           = false;				// authenticate the Bluetooth device
		
	Boolean waitingForBTSN		  = false;
	Boolean rvw_pending           = false;
	Boolean isl_upload_pending	  = false;
	
	Boolean first_scan_after_setup_grid = true;
	Boolean send_bcast_scans      = true;
	Boolean m_bManualConnect      = false;				// used when connect by manual
	Boolean m_bExit=false;
		
	// ---------------------- TIMERS / FLAGS STORAGE ------------
	long scans 				= 0;
	
	//---------------------- In-grid shortcut section
	Boolean save_scan = false;
	
	
	Boolean logging_on			  			= true;
	Boolean m_bRfidConstantRead	  			= false;
	Boolean m_bRfidToggleIosKeyboard	    = false;					// Toggle iOS keyboard
	Boolean m_bFilterSeeAsNew	  			= true;						// See As New Data filter
	Boolean m_bReadUserData		  			= false;					// read user data option
	Boolean m_bDontPostDup		  			= true;						// when checked to post only new entries
	Boolean m_bBeep				  			= true;
	Boolean m_bBinded						= false;
	Boolean m_bVolumeDownPressed       = false;
	Boolean m_bReconnectButton = false;
	Boolean m_bReconnect= false;
	
	boolean m_bNoPost = false;
	
	boolean bTrigger2Hex = false;
	boolean bTrigger3Hex = false;
	boolean bTrigger4Hex = false;
	
	Boolean check_for_NFC		  = true;					// check to run NFC function if available
	Boolean m_bShowSplash = true;
	Boolean m_bIsActive = false;
	
	//------------------------ ListView Bindings and Vars ------
	int currentScanIndexRow = 0;
	int scannerScanIndexHelp = 0;
	
	//------------------------- DB -----------------------------
	SQLiteHelper mHelper=null;
	
	//------------------------ Menu -----------------------------
	Spinner spinner = null;
	Spinner spinnerPreMsg = null;
	CheckBox checkbox = null;

	ProgressDialog m_ProgressDlg = null;

	// ----------------------- SCANNER SP -------------------------
	int m_iScanningTime = 4;
	int m_iIntervalTime = 4;
	int m_iPower = 30;

	int m_iFilterSeeAsNew=0;
	
	String col1_name = "Scan";
		
	Boolean packet_mode_on = true;
	Boolean bt_auto_reconnect = false;
	Boolean vibrate_on_scan = true;
	Boolean launch_on_reboot = false;
	Boolean showBatt = false;
	Boolean lc_mode = true;
	Boolean use_alternate_keyboard = false;
	Integer action_byte = 13;
	Integer start_byte = 0;              
	Integer m_iClipAtStart = 0; 
	Integer m_iClipAtEnd = 0;   

	/**
	 * Instance initializers read the static tables. Static initialization always finishes before
	 * any instance exists, so these arrays are already filled when this runs.
	 */
	String connection_notify = NOTIFY_CONNECTION_LIST[0];
	ArrayList<String> notify_list=new ArrayList<String>();
	
	int 	m_iMaxReconnectRetryNum = 3;
	int 	m_iReconnectCntTimer = 6;
	
	private String m_strAddress1;
	private String m_strName1;
	String m_strLastConnectedAddr 	    = "";
	String m_strLastBlueSnapAddr 	    = "";
	String m_strLauncherApp 			= "";
	String m_strScanfobNfcMode 			= "";
	
	int  m_iConnectMode  = 0; 										// 0 - SPP, 1 and 2 - BlueSnap setup
	/**
	 * Indexes element 1, so TAGS_LIST must hold at least two entries or construction throws.
	 */
	String m_strTAG		 = TAGS_LIST[1];
	BroadcastReceiver broadcastreceiver=null;
	String m_strFormat	 = DATA_POSTING_FORMAT_LIST[0];				// data posting formats
	
	String strTrigger1 =  "";										// trigger 1, 2, 3
	String strTrigger2 =  "";
	String strTrigger3 =  "";
	String strTrigger4 =  "";
	
	String strCommand1 =  "";										// pre-defined commands
	String strCommand2 =  "";
	String strCommand3 =  "";
	
	//----------------- Bluetooth radio ----------------
	
	 private final Handler handler = new Handler() 
	 {
	 	public void handleMessage(Message message) 
	 	{
	 		int message_type;
	 		Bundle data;
	 		byte [] data1;
	 		String device_name;
	 		String device_addr;
	 		 
	 		switch (message.what)
	 		{
	 		case 112:
	 			Logger.gLogger.putt("Handler.HandleMessage: MESSAGE_READ\n");
	 			Log.d("SerialMagicGears", "SCAN");
	 			
	 			message_type = message.arg1;
	 			int len = message.arg2;
	 			data = message.getData();
	 			
	 			device_name = data.getString("devicename");
	 			device_addr = data.getString("deviceaddr");
	 			if (message_type == 0)
	 			{
	 				// While m_bNoPost is set, scans are not posted. If the RFID options screen is
	 				// open and holds a tag ID, that ID is written instead.
	 				if (m_bNoPost == false)
	 				{
	 					String str1 = data.getString("data");
	 					String strData = new String(str1);
	 					
	 					doMsgRead(len, device_name, device_addr, strData);
	 				}else 
	 				{
	 					if (RfidOptionsActivity.isActive() && RfidOptionsActivity.m_strTagID != null)
	 					{	 
	 						hideProgressDialog(42);
	 						writeId(RfidOptionsActivity.m_strTagID);
	 					}
	 					else
	 						Toast.makeText(getApplicationContext(), "Can't post data when Options open", Toast.LENGTH_SHORT).show();
	 				}
	 			
	 			} else
	 			{
	 				// raw data
	 				data1 = data.getByteArray("data");
	 				
	 				// With raw posting on, the bytes are converted to a string, optionally
	 				// prefixed with "0", and re-encoded in the default charset. For example, "ABC"
	 				// becomes "0ABC".
	 				if (m_bRawDataPosting)
	 				{
	 					// convert the raw bytes
	 					String strData = convertRawData(data1);
	 					
	 					// is prefix 0 required?
	 					if (m_bPrefix0)
	 						strData = "0" + strData;
	 					
	 					data1 = strData.getBytes();
	 				}

	 				Intent intent = new Intent("com.garrobex.serialmagic.gears.action.RAWDATA");
	 		        intent.putExtra("data", data1);

	 		         // Ordered broadcast, so receivers run one at a time by priority and can stop
	 		         // the data from going further. The tag responses use plain sendBroadcast.
	 		         sendOrderedBroadcast(intent, null);
	 			}
	 			break;
	 			
	 		case 135:
	 			Logger.gLogger.putt("MESSAGE_WRITE_TAG_RESPONSE\n");
	 			data = message.getData();
	 			
	 			Intent intent = new Intent("com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE");
		        intent.putExtras(data);
		      
		        sendBroadcast(intent);
	 			break;
	 			
	 		case 134:
	 			Logger.gLogger.putt("MESSAGE_READ_TAG_RESPONSE\n");
	 			Bundle bundle = message.getData();
	 			
	 			intent = new Intent("com.garrobex.serialmagic.gears.action.READTAG_RESPONSE");
		        intent.putExtras(bundle);
		      
		        sendBroadcast(intent);
		        
		        // The booleans are logged as 1 or 0 because the format uses %d.
		        boolean done = bundle.getBoolean("done");
		        boolean result = bundle.getBoolean("result");
		        Logger.gLogger.putt("done: %d, result: %d\n", (done ? 1 : 0), (result ? 1 : 0));
		        
		        device_name = bundle.getString("devicename");
	 			device_addr = bundle.getString("deviceaddr");
	 			
		        // Data is posted only when the read is both finished and successful. The response
		        // broadcast above goes out in every case.
		        if (done && result)
	 			{
	 				String strData = bundle.getString("data");
	 						 						
					doMsgPost(device_name, device_addr, strData);
	 			}	 			
	 			break;
	 			
	 			case 136:
		 			Logger.gLogger.putt("MESSAGE_WRITE_EPC_RESPONSE\n");
		 			bundle = message.getData();
		 			
		 			intent = new Intent("com.garrobex.serialmagic.gears.action.WRITEEPC_RESPONSE");
			        intent.putExtras(bundle);
			      
			        sendBroadcast(intent);
			        break;
	 			
	 		case 109:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_GET_SN_RESP\n");
	 			data = message.getData();
	 				
	 			m_strScannerSN = data.getString("SN");
	 				
	 			// Same update-or-insert as on connect, keyed by the address stored when the
	 			// connection came up.
	 			if (getSNFromDB(m_strAddress1) != null)
		       	{
		       		// update sn in DB
		       		updateSNInDB(m_strAddress1, m_strScannerSN);
		       	} else
		       	{
		       		// put sn to DB
		       		putSNToDB(m_strAddress1, m_strName1, m_strScannerSN);
		       	}
	 			Logger.gLogger.putt("scanner SN: %s\n", m_strScannerSN);
	 			break;
	 				
	 		case 111:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_GET_FW_RESP\n");
	 			data = message.getData();
	 				
	 			m_strScannerFW = data.getString("FW");
	 			Logger.gLogger.putt("scanner FW: %s\n", m_strScannerFW);
	 			break;
	 			
	 		case 119:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_GET_TOKEN_RESP\n");
	 			data = message.getData();
	 				
	 			m_strScannerToken = data.getString("token");
	 			Logger.gLogger.putt("scanner token: %s\n", m_strScannerToken);
	 			break;
	 				
	 		case 131:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_FBTA\n");
	 			toggleSMKKeyboard();
	 			break;
	 		
	 		// arg2 picks the status slot: 0 for m_iStatus1, anything else for m_iStatus2. Only
	 		// m_iStatus1 drives the title and status message. The inner switch, however, runs on
	 		// arg1 whatever slot was updated.
	 		case 113:
	 			int iStatus = message.arg2;	 			
	 			if (iStatus == 0)
	 				m_iStatus1 = message.arg1;
	 			else
	 				m_iStatus2 = message.arg1;
	 			
	 			// Build.VERSION.SDK is a String, so it is parsed before comparing. Below Honeycomb
	 			// there is no action bar, so the state goes into the title instead.
	 			if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.HONEYCOMB) 
	 	    		updateConnectionTitle((int) m_iStatus1);
	 	    	else
	 	    		updateActionBarStatus((int) m_iStatus1);
	 		
	 			sendStatusMessage(BluetoothThread.getStateString(m_iStatus1));
	 			
	 			// Cleared on every state change. Only the stopped state, or a failed connect with
	 			// auto-reconnect on, sets it back to true.
	 			m_bReconnectButton = false; 			
	 		
				Logger.gLogger.putt("Handler.HandleMessage: %d\n", message.arg1);
				
	 			switch (message.arg1)
	 			{
	 				case 2:
	 					Logger.gLogger.putt("state changed to CONNECTING\n");
	 					m_bValidDevice = false;
	 					btnConnect.setText("Stop connecting...");
	 					
	 					if (mgMenu != null)
	 					{
	 						mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
	 						mgMenu.findItem(R.id.btscan).setTitle(R.string.connecting);
	 					}
	 					
		 				break;
		 				
	 				case 0:
	 					Logger.gLogger.putt("Connection is STOPPED\n");
	 					m_bValidDevice = false;
	 	   				
	 	   				m_txtWaitConnection.setVisibility(View.GONE);
						// ARGB opaque yellow marks the connection-time bar as not connected.
						m_llConnectionTime.setBackgroundColor(0xffffff00);

	 	   				stopConnectionTimer();
	 	   				setConnectionTime(m_lConnectionTimeMins);
	 	   				
	 	   				if (mgMenu != null)
	 	   				{
	 	   					mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
	 	   					mgMenu.findItem(R.id.btscan).setTitle(R.string.connect);
	 	   				}
	 	   				
	 	   				m_bReconnectButton = true;
	 	   				btnConnect.setText(R.string.reconnect);
	 	   				break;	 	   				
	 				
	 				case 4:
	 					Logger.gLogger.putt("State: connection lost\n");
						
	 					m_txtWaitConnection.setVisibility(View.GONE);
	 					
						m_bValidDevice = false;
						stopConnectionTimer();
						setConnectionTime(m_lConnectionTimeMins);
	 					m_llConnectionTime.setBackgroundColor(0xffffff00);

	 	   				btnConnect.setText(R.string.connect);
	 	   				
	 	   				if (mgMenu != null)
	 	   				{
	 	   					mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
	 	   					mgMenu.findItem(R.id.btscan).setTitle(R.string.connect);
	 	   				}
	 	   				
	 	   				// Modes 1 and 2 are device setup, where the disconnect is expected, so no
	 	   				// toast is shown.
	 	   				if (m_iConnectMode == 0)	// suppress toast report during device setup
	 	   					Toast.makeText(getApplicationContext(), "Connection to " + m_strName1 + " lost", Toast.LENGTH_LONG).show();
	 	   				break;
	 				
	 				case 1:
	 					m_txtWaitConnection.setVisibility(View.GONE);
						m_llConnectionTime.setBackgroundColor(0xffffff00);

						m_bValidDevice = false;
              			btnConnect.setText(R.string.connect);

	 					if (mgMenu != null)
              			{
	 						mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
              				mgMenu.findItem(R.id.btscan).setTitle(R.string.connect);
              			}

	 					Logger.gLogger.putt("State: connection fail\n");
              			if (bt_auto_reconnect)
              			{
              				Logger.gLogger.putt("autoreconnect enabled\n");
              				m_bReconnectButton = true;
              			}
	 				    break;
              			
	 				case 3:
	 					
	 					m_bValidDevice = false;
      					m_txtWaitConnection.setVisibility(View.GONE);
      					
      					// The connection timer is started only here, on entering the connected
      					// state. Every other state stops it and then shows the last minute count.
      					startConnectionTimer(60000, 60000);
      			    		// ARGB opaque green marks the connection-time bar as connected.
      			    		m_llConnectionTime.setBackgroundColor(0xff00ff00);

      					if (mgMenu != null)
      					{
      						mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
      						mgMenu.findItem(R.id.btscan).setTitle(R.string.disconnect);
      					}
          		    	
      					doNotification(3);
      					
      					btnConnect.setText(R.string.disconnect);
      			
      					data = message.getData();
      					m_strAddress1 = data.getString("bt_addr");
      					m_strName1 = data.getString("bt_name");
      					
      					// The serial number defaults to the address without colons, for example
      					// "00:11:22:33:44:55" becomes "001122334455". A later MSG_GET_SN_RESP
      					// (case 109) overwrites it.
      					m_strScannerSN = m_strAddress1.replace(":", "");
  					
      					if (m_bInternetLicense)
      						doCheckDeviceValidation(m_strAddress1, m_strName1);
  					
      					// Update if a row exists, insert otherwise, so each address keeps a single
      					// SN record.
      					if (getSNFromDB(m_strAddress1) != null)
      	       				// update sn in DB
      	       				updateSNInDB(m_strAddress1, m_strScannerSN);
      	       			else
      	       				// put sn to DB
      	       				putSNToDB(m_strAddress1, m_strName1, m_strScannerSN);
      	    		
      					Logger.gLogger.putt("Handler.HandleMessage: STATE_CONNECTED\n");
      					Logger.gLogger.putt("Connected device name: %s\n", m_strName1);
      	    		
      					// Mode 0 is a normal SPP connection. Modes 1 and 2 both run the BlueSnap
      					// setup with the same arguments.
      					if (m_iConnectMode == 0)	// SPP
      					{
      								
      						m_strLastConnectedAddr = m_strAddress1;
      		    		
      						setExtraParams();
      						sendPacketSettings(iStatus);
      				
      						// When started with a "launcher" extra, the activity moves to the
      						// background after connecting and announces this with a FOCUS
      						// broadcast.
      						if (getIntent().getStringExtra("launcher") != null)
      						{
      							moveTaskToBack(true);
      					
      							Intent intent1 = new Intent("com.garrobex.serialmagic.gears.action.FOCUS");
      							sendBroadcast(intent1);
      						}
      	    		
      						// The first-command timer is skipped only when the device is a Restock
      						// one and volume-down was pressed.
      						if (!(isDeviceRestock(m_strName1) && m_bVolumeDownPressed))
      							startFirstCommandTimer(200, 20000);
      					} else
      						if (m_iConnectMode == 1)
      						{
      							m_strLastBlueSnapAddr = m_strAddress1;

      							setupBluesnap(0, m_strBsRemoteAddr, m_bBsAutoConnect);
      						} else 
      							if (m_iConnectMode == 2)
      							{
      								m_strLastBlueSnapAddr = m_strAddress1;
      					
      								setupBluesnap(0, m_strBsRemoteAddr, m_bBsAutoConnect);
      							}
      		   							
	 					break;
	 			}
	 			break;
	 		
	 		case 5:
	 			Logger.gLogger.putt("SerialMagicGears.Handler\n");
	 			data = message.getData();
	 			String text = data.getString("toast");
	 			Logger.gLogger.putt("toast message: %s\n", text);
	 			
	 			// indexOf(...) == 0 means the text starts with "Unable to connect". The flag is
	 			// cleared, so a manual connect shows the alert at most once; other texts become a
	 			// toast.
	 			if (m_bManualConnect && text.indexOf("Unable to connect") == 0)
	 			{
	 				m_bManualConnect = false;
	 				
	 				showAlert("SerialMagic Gears", String.format("Unable to connect\n%s\n" +					                		
		                				"Please check m_BtDevice Bluetooth radio is on.\n" +
		                				"If m_BtDevice Bluetooth is on, please tap\n" +
		                				"\"Settings\" to go to Settings and pair the scanner.", m_strName1));
	 			} else
	 				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

	 			break;
	 			
	 		case 11:
	 			Logger.gLogger.putt("MESSAGE_SCANNER_NO_RESPONSE\n");
	 			
	 			// Only BlueSnap setup mode reacts. The link is dropped, then the user is asked to
	 			// power the unit off.
	 			if (m_iConnectMode == 1)
	 			{
	 				Toast.makeText(getApplicationContext(), "BlueSnap did not respond as expected, could not setup", Toast.LENGTH_LONG).show();
	 				connectDisconnect(m_strAddress1, 0, 0);
	 				
	 				askForPowerOffBluesnap();
	 			}
	 			break;
	 			
	 		case 127:
	 			Logger.gLogger.putt("MESSAGE_BAD_DATA_FORMAT\n");
	 			break;

	 		case 116:
	 			data = message.getData();
	 			String str = data.getString("message");
	 			
	 			// Cases 116 and 6 both use dialog id 41, and cases 117 and 7 hide that same id.
	 			// The tag write path closes id 42.
	 			showProgressDialog(SerialMagicGears.this, 41, str);
	 			break;
	 			
	 		case 117:
	 			hideProgressDialog(41);
	 			break;
	 			
	 		case 6:
	 			showProgressDialog(SerialMagicGears.this, 41, (String) message.obj);
	 			break;
	 			
	 		case 7:
	 			hideProgressDialog(41);
	 			break;
	 			
	 		case 4:
	 			data = message.getData();
	 			m_strName1 = data.getString("device_name");
	 			
	 			Toast.makeText(getApplicationContext(), "Connected to " + m_strName1, Toast.LENGTH_SHORT).show();
	 			break;
	 			
	 		case 137:
	 			// Starts the reconnect countdown that rn renders on the connect button.
	 			startReconnectCntTimer(0, 1000, 6);
	 			break;
	 			
	 		case 15:
	 			// Only arg1 == 1 marks the device valid; every other value clears the flag.
	 			boolean bVal = message.arg1 == 1;
	 			m_bValidDevice = bVal;
	 			break;
	 		
	 		case 14:
		   			setConnectionTime(m_lConnectionTimeMins);
	 			break;
	 			
	 		case 114:
	 			data = message.getData();
	 			String strMessage = data.getString("toast");
	 			
	 			Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
	 			break;
	 			
	 		case 126:
	 			// The setup-done toast and help appear only for a Scanfob, and the help starts
	 			// from its first page.
	 			if (isDeviceScanfob(m_strName1))
	 			{
	 				Toast.makeText(getApplicationContext(), "Scanfob setup done.", Toast.LENGTH_LONG).show();
	 				scannerScanIndexHelp = 0;
	 				doShowScannerSetupHelp(true);
	 			}
	 			break;
	 			
	 		case 3312:
	 			debug((String) message.obj);
	 			break;
	 			
	 		case 3313:
	 			debug((String) message.obj);
	 			break;
	 			
	 		// Reply to the registration sent in onServiceConnected. It restores the UI from the
	 		// service's current state, including the elapsed connection time.
	 		case 100:
               Log.d("SerialMagicGears", "MSG_REGISTER_CLIENT - response");
               Logger.gLogger.putt("MSG_REGISTER_CLIENT - response\n");
               
          		m_iStatus1 = message.arg1;
          		m_iStatus2 = message.arg2;
          		
          		 if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.HONEYCOMB) 
               		updateConnectionTitle((int) m_iStatus1);
               	else
               		updateActionBarStatus((int) m_iStatus1);
               	
          		sendStatusMessage(BluetoothThread.getStateString(m_iStatus1));
          		
          		stopConnectionTimer();
               
               if (m_iStatus1 == 3)
               {
	               if (mgMenu != null)
	           	   {
	           			mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
	           			mgMenu.findItem(R.id.btscan).setTitle(R.string.disconnect);
	           	   }
	           	
	           	   doNotification(3);
	           	
	           	   btnConnect.setText(R.string.disconnect);
	           	
	           	   data = message.getData();
	           	   
	           	   // The elapsed minutes come from the service, so the displayed time survives the
	           	   // activity being recreated.
	           	   m_lConnectionTimeMins = data.getLong("connection_time");
	           	   m_llConnectionTime.setBackgroundColor(0xff00ff00);
	           	   
	           	   setConnectionTime(m_lConnectionTimeMins);
               }
               
          		// When not connected and auto-reconnect is on, it reconnects to last_address. An
          		// empty address gives a toast instead of a connect attempt.
          		if (m_iStatus1 != 3)
          		{
          			if (bt_auto_reconnect == true)
          			{
	          			if (last_address.length() != 0)
	          			{
	          				m_strAddress1 = last_address;
	          				connectDisconnect(m_strAddress1, 0, 1);
	          			} else
	          				Toast.makeText(getApplicationContext(), "Last device address is empty\nUse Connect to connect to device", Toast.LENGTH_LONG).show();
          			}
          		}
               break;
	 		}
	 	}
	 };
	 
	 Runnable rn = new Runnable()
	 {
	 	public void run()
	 	{
	 		// When the countdown reaches zero, the button shows the plain reconnect label instead
	 		// of a number.
	 		if (m_iReconnectCntTimer == 0)
	 		{
	 			btnConnect.setText(R.string.reconnect);
	 			return;
	 		}
	 		
	 		btnConnect.setText("Reconnecting in " + String.valueOf(m_iReconnectCntTimer));
	 	}
	 };
	 
	 /**
	  * Replies from the service arrive through this Messenger. They are handled on the Looper the
	  * handler was created on, which is the thread that built the activity.
	  */
	 final Messenger mMessenger = new Messenger(handler);
	 
	 private Runnable returnRes = new Runnable()
	 {
	 	public void run()
	 	{
	 	}
	 };

	 private  ServiceConnection mConnection = new ServiceConnection() {
	  
	     // Called when the connection with the service is established
	     public void onServiceConnected(ComponentName className, IBinder service) {
	         Logger.gLogger.putt("ServiceConnection.onServiceConnected\n");
	    	 m_BluetoothService = new Messenger(service);
	         
	    	 try 
	         {
	            // Registers this client with the service. replyTo tells the service where to
	            // answer, and the answer comes back as case 100.
	            Message message = Message.obtain(null, 100);
	            message.replyTo = mMessenger;
	            m_BluetoothService.send(message);
	         }
	         catch (RemoteException e) {
	    	 	 Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
	     	}
	     }
	  
	     public void onServiceDisconnected(ComponentName className) {
	         // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
	    	 Logger.gLogger.putt("ServiceConnection.onServiceDisconnected\n");
	    	 // The service process is gone, so both status slots drop to 0. Later sends must check
	    	 // m_BluetoothService for null.
	    	 m_iStatus1 = 0;
	    	 m_iStatus2 = 0;
	    	 m_BluetoothService = null;
	     }
	 };
	 
	 public SerialMagicGears()
	 {
	 	// smg always points at the most recently constructed instance.
	 	smg = this;
	 }
}
