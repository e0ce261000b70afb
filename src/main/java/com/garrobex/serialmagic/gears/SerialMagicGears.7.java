package com.garrobex.serialmagic.gears;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.garrobex.loggerlib.Logger;
import java.util.UUID;

public class SerialMagicGears extends Activity {

    private BluetoothAdapter m_BtAdapter;
    private boolean m_bWaitingForBluetooth;    
    
	Button btnConnect;
	AlertDialog.Builder builder;
	
	private int m_iStatus1;
    private String m_strName1;
    private GridMagic m_Grid;
    private boolean install_shortcut;
    static Context mContext;
	Boolean logging_on;
	long logging_size;
	Boolean m_bIsActive;
	Boolean m_bFilterSeeAsNew;
	int m_iFilterSeeAsNew;
	Dialog nagDialog;
	
	public static String SDCARD_PATH;
	public static String FOLDER_PATH;
	public static String DEVICE_DB;

    public static String VER_INFO;

	 public static boolean bNFCPresent;
	 Boolean check_for_NFC;
	
	 String last_address;
	 
	 PackageInfo info;
	 int currentScanIndexRow;

	 FullScrollView mScrollView;

	
	Boolean m_bVolumeDownPressed;
	TextView mTitle;
	TextView m_txtWaitConnection;
	
	Messenger m_BluetoothService;
	
	LinearLayout m_llConnectionTime;
	TextView m_txtConnectionTime;

	Menu mgMenu;

	int m_iConnectMode;
	
	// trigger key commands
	String strTrigger1;
	String strTrigger2;
	String strTrigger3;
	String strTrigger4;
	
	String strCommand1;
	String strCommand2;
	String strCommand3;
	
	boolean bTrigger2Hex;	
	boolean bTrigger3Hex;	
	boolean bTrigger4Hex;

	static String m_strRegKey;
	static String m_strDeviceID;
	
	SMGBroadcastReceiver broadcastreceiver;
	
	DataFilter m_DataFilter;
	
	static String m_strProgressMessage;
	ProgressDialog m_ProgressDlg;
	Boolean bt_auto_reconnect;
	
	Boolean m_bShowSplash;
	String m_strLauncherApp;
    UUID m_UUID = UUID.randomUUID();
	// Permanent hot keys
	public static final String[] TRIGGER_KEYS;

    /** Called when a managed dialog is first shown */
    protected Dialog onCreateDialog (int id){
    	switch (id) {
    	case 40: // nag dialog
			// Create Dialog
				nagDialog = new Dialog(this.getApplicationContext());
				builder = new AlertDialog.Builder(this.getApplicationContext());
				builder.setMessage("nag nag nag");
				builder.setCancelable(false);
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						nagDialog.dismiss();
					}
				});
				builder.setNegativeButton(" NO ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						nagDialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				nagDialog = alert;
				return nagDialog;
				
        case 41: // progress dialog
            m_ProgressDlg = new ProgressDialog(this);
            m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_ProgressDlg.setMessage(m_strProgressMessage);
            m_ProgressDlg.setButton("Stop",new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                	Logger.gLogger.putt("cancel progress dialog\n");
                	// ask the service to stop the current operation
                   	Message msg = Message.obtain(null, 105);
					msg.setData(new Bundle());
					msg.arg1 = 0;
					try {
						m_BluetoothService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            		hideProgressDialog(41);
                   					} 
               });
        	return m_ProgressDlg;

        case 42: // progress dialog while waiting for a tag
        	Logger.gLogger.putt("try to create progress wait tag\n"  );
        	m_ProgressDlg = new ProgressDialog(RfidOptionsActivity.gRfidOptionsActivity);
            m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_ProgressDlg.setMessage(m_strProgressMessage);
        	m_ProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.gLogger.putt("wait tag canceled\n"  );
					setConstantRead(false);
				}
			});

       	return m_ProgressDlg;

        default:
        	return null;
    	}
    }

    public boolean onCreateOptionsMenu(Menu mgMenu) {
    	this.mgMenu = mgMenu;
    	getMenuInflater().inflate(R.menu.option_menu, mgMenu);
    	if (isRegistered() == 0) {
    		mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_unregistered);
    	} else {
    		mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_registered);
    	}
    	// status 3 means connected
    	if (m_iStatus1 == 3) {
    		mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
    		mgMenu.findItem(R.id.btscan).setTitle(R.string.disconnect);
    	} else {
    		mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
    		mgMenu.findItem(R.id.btscan).setTitle(R.string.connect);
    	}
    	return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        
    	Log.i("SerialMagicGears", "+++ ON CREATE +++");
    	
    	Intent intent;
    	ApplicationInfo appInfo;
    	
    	loadPreferences();
    	 
    	if( ! isSdPresent() ){
    		Toast.makeText(getApplicationContext(), "SD card is not present or mounted to PC.\nQuit", Toast.LENGTH_LONG).show();
            finish();

    	} else {
    		
    	
    	SerialMagicGears.FOLDER_PATH = Environment.getExternalStorageDirectory().toString()+"/SerialMagicGears_files";
    	SerialMagicGears.DEVICE_DB = SerialMagicGears.FOLDER_PATH+"/devices.sql";
    	 
        // Open Logger if it was requested   
        if (logging_on && !Logger.gLogger.isOpened()){
         		Logger.gLogger.setFileLengthLimit(logging_size);
               	if(!Logger.gLogger.open(Environment.getExternalStorageDirectory().toString()+"/SMGearsLog.txt", true)) {
               		Toast.makeText(getApplicationContext(), "ERROR: log not created!", Toast.LENGTH_LONG).show();
             	} else { 
             		Logger.gLogger.putt("=== Start log ===\n");
              		if (m_strLauncherApp != null){
             			Logger.gLogger.putt("launcher app: %s\n", m_strLauncherApp);
             		}
            	}
        }
         
        // Housekeeping of journal files
       	deleteOldJournalFiles(SerialMagicGears.FOLDER_PATH);

       	
    // Handle launch from icon/other app  
		intent = this.getIntent();
		Log.i("SerialMagicGears", "LAUNCH intent " + intent.getAction());
       	m_strLauncherApp = intent.getStringExtra ("com.garrobex.serialmagic.gears.LAUNCHER");
		
		String action = intent.getAction(); 
		if ((action != null) &&
			action.contentEquals("com.garrobex.serialmagic.gears.action.OPEN") &&
			(broadcastreceiver != null)) {
			// already running: only go back if another app launched us
			Log.i("SerialMagicGears", "second launch SMG. quit");	
			if (m_strLauncherApp != null){
				super.moveTaskToBack(true);
				return;
			}
		} else {
			
		m_bIsActive = true;

        mContext=getApplicationContext();
       
    	 createDatabaseFolder(SDCARD_PATH, "SerialMagicGears_files");

    	// Do a Splash Screen 
        if (m_bShowSplash){
        	showSplash();
        }
 

         Logger.gLogger.putt("SerialMagicGears.onCreate\n");

        PackageManager manager = this.getPackageManager();

        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            VER_INFO = String.format("SerialMagicGears ver: %s", info.versionName);
            Logger.gLogger.putt("%s\n", VER_INFO);

        } catch (PackageManager.NameNotFoundException e) {
        	Logger.gLogger.putt("Can't get version info!\n");
        }
        
       // Open database of devices

        openDevicesDatabase();
        
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
               
        // Detect device ID
        m_strDeviceID = detectDeviceID(this); 
        Logger.gLogger.putt("Detected Device ID: %s\n", m_strDeviceID);
        Logger.gLogger.putt("Registration number: %s\n", m_strRegKey );

        m_Grid = new GridMagic(this, 1, 2); // 1 row 2 cols
        m_Grid.setBackgroundColor(0xaaffffff);

       m_Grid.setText(0, 0, "N");
        m_Grid.setText(0, 1, "Scan");
        m_Grid.setTextSize(this.getDefaultFontSize());
         
        if (Integer.parseInt(Build.VERSION.SDK) < 11){
        	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        
        String strDebugInfo = "Debug-infos:";
        strDebugInfo += "\n OS Version: " + System.getProperty("os.version") + "(" +Build.VERSION.INCREMENTAL+")";
        strDebugInfo += "\n OS API Level: " + Build.VERSION.SDK;
        strDebugInfo += "\n Device: " + Build.DEVICE;
        strDebugInfo += "\n Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")\n";
        Logger.gLogger.putt(strDebugInfo);

        
        setContentView(R.layout.main);
        
        m_llConnectionTime = (LinearLayout) findViewById(R.id.LinearLayout02);
        m_txtConnectionTime = (TextView) findViewById(R.id.txtConnectionTime);    
        m_txtWaitConnection = (TextView) findViewById(R.id.textWaitConnection);
        m_txtWaitConnection.setVisibility(View.GONE);
        
  // Grids/scrolls      
        mScrollView = (FullScrollView) findViewById(R.id.sv_fscroll);

			bNFCPresent = manager.hasSystemFeature("android.hardware.nfc");
        	Logger.gLogger.putt("NFC supported: %s\n", bNFCPresent?"yes":"no");
			
			if ( (check_for_NFC) &&
				 (bNFCPresent)){
		
				try{
					appInfo = manager.getApplicationInfo("com.garrobex.nfcgears", 0);
		        	Logger.gLogger.putt("NFCG installed: %s\n", appInfo.name);
				}catch (PackageManager.NameNotFoundException e){
		        	Logger.gLogger.putt("NFCG not found, ask to download NFC Gears app\n");
					launchNFCGears();
				}
		    }
		
    	openKeyboardLog();
        
        m_Grid.setColumnsAutosize(true);
        mScrollView.addView(m_Grid);
        mScrollView.setSmoothScrollingEnabled(true);
        mScrollView.setScrollbarFadingEnabled(true);
        
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title); 
        
       
        btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_iConnectMode = 0;
	    		if (enableBluetooth()){
	    			doConnect(true);
	    		} else {
	    			m_bWaitingForBluetooth = true;
	    		}

			}
        	
        });
 
        
        
        Button btnClearScans = (Button) findViewById(R.id.btnClearScans);
        btnClearScans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentScanIndexRow = 0;
				m_Grid.clearGrid();
				m_Grid.updateGrid();
				mScrollView.requestLayout();
				m_Grid.scrollTo(0, 0);
				m_Grid.setColCount(2);
				m_Grid.setColumnsAutosize(true);

				setupMG();
			}
        	
        });
        
        if(Integer.parseInt(Build.VERSION.SDK) < 11) {
            // find the TextView and write app name into it
            mTitle = (TextView) findViewById(R.id.title_left_text);

            mTitle.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
	   		             String toastmessage = String.format("SerialMagic Gears version %s", info.versionName);
	                     Toast toast = Toast.makeText(getApplicationContext(), toastmessage, Toast.LENGTH_LONG);
    		             toast.show();
    			}
            	
            });
            
            mTitle.setText(R.string.app_name);
            mTitle = (TextView) findViewById(R.id.title_right_text);
            mTitle.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if ((m_strName1 != null ) &&
    					(m_iStatus1 == 3)){
	    		        String toastmessage = String.format("Connected to %s", m_strName1);
	                    Toast toast = Toast.makeText(mContext, toastmessage, Toast.LENGTH_LONG);
	                    toast.show();
    				}
    			}
            	
            });
        }

        Logger.gLogger.putt("Auto-Reconnect: %s\n", bt_auto_reconnect?"On":"Off");
        Logger.gLogger.putt("last device address: %s\n", last_address);
                
        if ((savedInstanceState == null) || (m_BluetoothService == null)){
        	bindBluetoothService();
			setupMG();
			Toast.makeText(this, "Select an action from the menu", Toast.LENGTH_SHORT).show();
        }

        if ((m_BtAdapter != null) && (!m_BtAdapter.isEnabled()) && bt_auto_reconnect)  {
        	Logger.gLogger.putt("Bluetooth is disabled. Autoreconnect is disabled\n" );
			String MessageString = "Bluetooth is disabled. Autoreconnect is disabled";
			Toast.makeText(this,MessageString,Toast.LENGTH_LONG).show();
        	bt_auto_reconnect = false;	 
        }
        
     
        Logger.gLogger.putt("Current UUID: %s\n", m_UUID.toString());
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(("com.garrobex.serialmagic.gears.action.SCAN"));
		filter.addAction("com.garrobex.serialmagic.gears.action.STATEQUERY");
		filter.addAction("com.garrobex.serialmagic.gears.action.CONNECT");
		filter.addAction("com.garrobex.serialmagic.gears.action.REGISTER");
		filter.addAction("com.garrobex.serialmagic.gears.action.UNREGISTER");
		filter.addAction("com.garrobex.serialmagic.gears.action.SENDDATA");
		filter.addAction("com.garrobex.serialmagic.gears.action.WRITEEPC");
		filter.addAction("com.garrobex.serialmagic.gears.action.WRITETAG");
		filter.addAction("com.garrobex.serialmagic.gears.action.READTAG");
		filter.addAction("com.garrobex.serialmagic.gears.action.RECONNECT");
		filter.addAction("com.garrobex.serialmagic.gears.action.SETCONSTANTREAD");
		filter.addAction("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD");
		filter.addAction("com.garrobex.serialmagic.gears.action.TRIGGERSCAN");
		filter.addAction("com.garrobex.serialmagic.gears.action.STARTRAWSESSION");
		filter.addAction("com.garrobex.serialmagic.gears.action.STOPRAWSESSION");
		
		
		filter.addAction("com.garrobex.mobilelist.action.STATEQUERY");
		filter.addAction("com.garrobex.mobilelist.action.STATEREPLY");
		filter.addAction("com.garrobex.mobilelist.action.EXITQUERY");
 		
		filter.addAction("com.garrobex.nfccontact.action.SCAN");

		filter.addAction("com.garrobex.serialmagickeys.action.HOTKEY");
		filter.addAction("com.garrobex.serialmagic.gears.action.CONNECTIONQUERY");
        filter.addAction("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND");
		filter.addAction("com.garrobex.serialmagickeys.action.LOG_CLOSED");

		
        broadcastreceiver = new SMGBroadcastReceiver();
        registerReceiver(broadcastreceiver,filter);
        
        m_DataFilter = new DataFilter();
        m_DataFilter.setIgnoreDuplicates(m_bFilterSeeAsNew?1:0);
        m_DataFilter.setSeeAsNewAfter(m_iFilterSeeAsNew);
        
        getOtherAppState();
        

        if (install_shortcut) {
            askForInstallShortcut();
        }

        test2();

        startKeyboard();

        
        if (m_strLauncherApp != null){
        	super.moveTaskToBack(true);
        	return;
        } 

	   }
     }// else sd card

}

	@Override
	public void onDestroy() {
		Logger.gLogger.putt("SerialMagicGears.onDestroy\n");
		super.onDestroy();
		if (isSdPresent()) {
			releaseResource();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 
        switch (keyCode) {

        case KeyEvent.KEYCODE_VOLUME_UP:
			Logger.gLogger.putt("onKeyDown - KEYCODE_VOLUME_UP\n");
			if (strTrigger1.contentEquals(TRIGGER_KEYS[1])){
				doSendScanCommand();
				return true;
           	} else if (strTrigger2.contentEquals(TRIGGER_KEYS[1])){
				if (bTrigger2Hex){ 				
					doSendCommand(SerialMagicGears.commandAsHex(strCommand1));
				} else {
					doSendCommand(strCommand1);
				}
				return true;
 			} else if (strTrigger3.contentEquals(TRIGGER_KEYS[1])){
				if (bTrigger3Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand2));
				} else {
					doSendCommand(strCommand2);
				}
				return true;
 
 			} else if (strTrigger4.contentEquals(TRIGGER_KEYS[1])){
				if (bTrigger4Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand3));
				} else {
					doSendCommand(strCommand3);
				}
				return true;
				
			}
			break;
			
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	m_bVolumeDownPressed = true;
        	Logger.gLogger.putt("VOLUME DOWN - pressed\n");
			if (strTrigger1.contentEquals(TRIGGER_KEYS[2])){
				doSendScanCommand();
				return true;
			} else if (strTrigger2.contentEquals(TRIGGER_KEYS[2])){
				if (bTrigger2Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand1));
				} else {
					doSendCommand(strCommand1);
				}
				return true;
			} else if (strTrigger3.contentEquals(TRIGGER_KEYS[2])){
				if (bTrigger3Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand2));
				} else {
					doSendCommand(strCommand2);
				}
				return true;
			} else if (strTrigger4.contentEquals(TRIGGER_KEYS[2])){
				if (bTrigger4Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand3));
				} else {
					doSendCommand(strCommand3);
				}
				return true;
			}
			break;
			
		case KeyEvent.KEYCODE_BACK:
			Logger.gLogger.putt("onKeyDown - KEYCODE_BACK\n");
			moveTaskToBack(true);

			sendBroadcast(new Intent("com.garrobex.serialmagic.gears.action.FOCUS"));
			return true;
			
		case KeyEvent.KEYCODE_SEARCH:
			Logger.gLogger.putt("onKeyDown - KEYCODE_SEARCH\n");
			if (strTrigger1.contentEquals(TRIGGER_KEYS[3])){
				doSendScanCommand();
				return true;
			} else if (strTrigger2.contentEquals(TRIGGER_KEYS[3])){
				if (bTrigger2Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand1));
				} else {
					doSendCommand(strCommand1);
				}
				return true;
			} else if (strTrigger3.contentEquals(TRIGGER_KEYS[3])){
				if (bTrigger3Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand2));
				} else {
					doSendCommand(strCommand2);
				}
				return true;
			} else if (strTrigger4.contentEquals(TRIGGER_KEYS[3])){
				if (bTrigger4Hex){
					doSendCommand(SerialMagicGears.commandAsHex(strCommand3));
				} else {
					doSendCommand(strCommand3);
				}
				return true;
			}
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
