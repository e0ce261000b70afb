package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SerialMagicGears extends Activity {
	// Debugging
	private static final String TAG = "SerialMagicGears";
	private static final boolean D = true;

	// Intent request , must be unique
	public static final int REQUEST_SELECT_DEVICE = 1;
	public static final int REQUEST_ISL_UPLOAD = 7;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SEND_MANUAL_MESSAGE = 4;
	private static final int REQUEST_SET_OPTIONS = 5;
	private static final int REQUEST_ASK_BTRC = 6;
	public static final int REQUEST_SET_ISL_OPTIONS = 8;
	private static final int REQUEST_SETUP_GRID = 9;
	private static final int REQUEST_REGISTRATION = 10;
	private static final int REQUEST_API_GEARS = 11;
	private static final int REQUEST_RVW = 12;
	public static final int REQUEST_SET_RFID_OPTIONS = 13;
	public static final int REQUEST_SHOW_SPLASH = 14;
	public static final int REQUEST_SET_TRIGGER_OPTIONS = 15;
	public static final int REQUEST_ISL_UPLOAD_FILE = 16;
	private static final int REQUEST_SETUP_BLUESNAP = 17;
	public static final int REQUEST_WRITE_TAG = 18;
	public static final int REQUEST_WRITE_USERDATA = 19;		
	
	// Message types sent from the Handler
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_PROGRESS_START = 6;
	public static final int MESSAGE_PROGRESS_STOP = 7;
	public static final int MESSAGE_BAD_DATA_FORMAT = 12;
	public static final int MESSAGE_SCANNER_NO_RESPONSE = 11;
	public static final int MESSAGE_DEVICE_VALIDATION = 15;
	public static final int MESSAGE_UPDATE_CONNECTION_TIME = 14;
	
	static final int MSG_TYPE_DEBUG = 3312;
	static final int MSG_TYPE_DATA = 3313;
	static final int MSG_TYPE_DIALOG_RECONNECT_BT = 3314;
	
	// Key names received from the Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	Messenger m_BluetoothService;
	final Messenger mMessenger = new Messenger(new Handler());
	Boolean m_bBinded;
	
	// Name of the connected device
	private String m_strAddress1 = "";
	private String m_strName1 = "";

	String m_strLastBlueSnapAddr="", m_strBsRemoteAddr="", m_strBsPin=""; // For BlueSnap support	
	String m_strTAG="";
	String last_address="";
	
	String m_strScannerFW="",m_strScannerSN="",m_strScannerToken="";
	
	private String m_strAddress2 = "";
	private String m_strName2 = "";
	
	private boolean m_bWaitingForBluetooth=false;
	
	private boolean m_bRawDataPosting=false;
	
	
	private boolean m_bPrefix0=false;
	
	// Local Bluetooth adapter
	private BluetoothAdapter m_BtAdapter = null;

	Thread btConnectThread;
	Thread btReceiverThread;
	Thread btSenderThread;

	// Layout Views
	TextView mTitle;
	FullScrollView mScrollView;
	Spinner spinner;
	Spinner spinnerPreMsg;
	CheckBox checkbox;
	Button btnSend, btnConnect, btnScan;
	Menu mgMenu;
	int currentScanIndexRow=0;
	ArrayList<String> notify_list = new ArrayList<String>();
	String connection_notify;
	PopupWindow m_ConfigurePopup = null;

	private ServiceConnection mConnection;
	ProgressDialog m_ProgressDlg=null;
	static final int DIALOG_NAG_SCREEN = 40;
	static final int DIALOG_PROGRESS_DIALOG=41;
	static final int DIALOG_PROGRESS_WAIT_TAG=42;
	static final int DIALOG_RECONNECT_BT=7000;
	public static final String SM_BCAST_READTAG = "com.garrobex.serialmagic.gears.action.READTAG";
	public static final String SM_BCAST_WRITETAG = "com.garrobex.serialmagic.gears.action.WRITETAG";
	private static final String SM_BCAST_NFC_SCAN = "com.garrobex.nfccontact.action.SCAN";
	
	public static final String SM_BCAST_APP_STATE_QUERY = "com.garrobex.mobilelist.action.STATEQUERY";
	public static final String SM_BCAST_APP_STATE_REPLY = "com.garrobex.mobilelist.action.STATEREPLY";
	
	public static final String SM_BCAST_APP_EXIT_QUERY = "com.garrobex.mobilelist.action.EXITQUERY";
	
	public static final String SM_BCAST_READTAG_RESPONSE = "com.garrobex.serialmagic.gears.action.READTAG_RESPONSE";
	public static final String SM_BCAST_WRITETAG_RESPONSE = "com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE";
	
	
	public static final String SM_BCAST_STATE_QUERY = "com.garrobex.serialmagic.gears.action.STATEQUERY";
	public static final String SM_BCAST_STATE_REPLY = "com.garrobex.serialmagic.gears.action.STATEREPLY";
	public static final String SM_BCAST_RAW_DATA = "com.garrobex.serialmagic.gears.action.RAWDATA";
	public static final String SM_BCAST_CONNECTION_QUERY = "com.garrobex.serialmagic.gears.action.CONNECTIONQUERY";
	public static final String SM_BCAST_CONNECTION = "com.garrobex.serialmagic.gears.action.CONNECTION";
	public static final String SM_BCAST_RECONNECT = "com.garrobex.serialmagic.gears.action.RECONNECT";
	public static final String SM_BCAST_REGISTER = "com.garrobex.serialmagic.gears.action.REGISTER";
	public static final String SM_BCAST_UNREGISTER = "com.garrobex.serialmagic.gears.action.UNREGISTER";
	
	public static final String SM_GET_BT_PAIRED_DEVICES = "com.garrobex.serialmagic.gears.action.BT_GET_PAIRED";
	public static final String SM_GET_BT_START_DISCOVERY = "com.garrobex.serialmagic.gears.action.BT_START_DISCOVERY";
	public static final String SM_GET_BT_STOP_DISCOVERY = "com.garrobex.serialmagic.gears.action.BT_STOP_DISCOVERY";
	
	public static final String SM_CONNECT_GLOBAL_EVENT = "com.garrobex.serialmagic.gears.action.CONNECT";
	public static final String SM_CONNECT_GLOBAL_FAIL = "com.garrobex.serialmagic.gears.action.CONNECTGLOBALFAIL";
	
	public static final String SM_BCAST_SEND_DATA = "com.garrobex.serialmagic.gears.action.SENDDATA";
	
	public static final int START_BYTE_NONE=0;
	public static final int START_BYTE_STX=2;

	public static final int ACTION_BYTE_CR=0x0D;
	public static final int ACTION_BYTE_LF=0x0A;
	public static final int ACTION_BYTE_CRLF=(ACTION_BYTE_CR*256)+ACTION_BYTE_LF;
	public static final int ACTION_BYTE_ETX=3;
	
	Integer start_byte=START_BYTE_NONE;
	Integer action_byte=ACTION_BYTE_CR;
	public static final String OPTION_START_BYTE = "com.garrobex.serialmagic.gears.start_byte";
	public static final String OPTION_ACTION_BYTE = "com.garrobex.serialmagic.gears.action_byte";
	public static final String OPTION_PACKET_MODE = "com.garrobex.serialmagic.gears.packet_mode";
	public static final String OPTION_BTRC = "com.garrobex.serialmagic.gears.btrc";
	private static final String ACTION_IME_BROADCAST_TOGGLE_KEYBOARD = "com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD";
	private static final String ACTION_IME_BROADCAST_CAMERA = "com.garrobex.serialmagickeys.action.IME_BROADCAST_CAMERA";
	public static final String ACTION_IME_BROADCAST_SEND_COMMAND = "com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND";
	public static final String ACTION_IME_BROADCAST_SEND_STRING = "com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING";
	public static final String ACTION_IME_BROADCAST_SEND_KEY = "com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_KEY";
	private static final String ACTION_IME_BROADCAST_START_LOG = "com.garrobex.serialmagickeys.action.START_LOG";
	private static final String ACTION_IME_BROADCAST_CLOSE_LOG = "com.garrobex.serialmagickeys.action.CLOSE_LOG";
	private static final String ACTION_IME_BROADCAST_LOG_CLOSED = "com.garrobex.serialmagickeys.action.LOG_CLOSED";
	private static final String SM_BCAST_SMK_HOTKEY  = "com.garrobex.serialmagickeys.action.HOTKEY";
	public static final String ACTION_IME_BROADCAST_SETTINGS = "com.garrobex.serialmagickeys.action.SETTINGS";
	public static final String ACTION_IME_BROADCAST_STARTED = "com.garrobex.serialmagickeys.action.IME_BROADCAST_STARTED";
	public static final String ACTION_IME_BROADCAST_STOPPED = "com.garrobex.serialmagickeys.action.IME_BROADCAST_STOPPED";	
	
	public static final String EVENT_KEY_EXTRA = "com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA";
	int iCmdNum=0;

	
	public static final String SM_OPEN = "com.garrobex.serialmagic.gears.action.OPEN";

	public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";
	public static final String BT_MESSAGE_DATA = "com.garrobex.serialmagic.gears.bt_message_data";
	
	public static String VER_INFO = "";
	PackageInfo info;
	
	Boolean m_bFilterSeeAsNew = false;
	int m_iFilterSeeAsNew = 1;
	
	Boolean m_bBeep;
	Boolean m_bRfidConstantRead=true;
	Boolean m_bRfidToggleIosKeyboard=false;
	Boolean m_bReconnectButton=false;
	Boolean m_bReadUserData;
	Boolean m_bDontPostDup;
	Boolean m_bIsActive;
	Boolean m_bManualConnect;
	private int m_iStatus1=0;
	private int m_iStatus2=0;	

	boolean m_bNoPost=false;
	
	Boolean lc_mode = false;
	Boolean save_scan = false;
	Boolean send_bcast_scans = false;
	Boolean vibrate_on_scan = false;
	Boolean check_for_NFC = true;


	Boolean launch_on_reboot = false;
	Boolean use_alternate_keyboard = false;
	private boolean install_shortcut = true;
	Boolean bt_auto_reconnect = false;
	Boolean showBatt = false;
	Boolean rvw_pending = false;
	Boolean logging_on = false;
	long logging_size = 10;
	Boolean first_scan_after_setup_grid = false;
	
	Boolean packet_mode_on = false;
	Boolean isl_upload_pending = false;

	Boolean m_bBsAuthen=false;
    Boolean m_bBsAutoConnect=false;
    private boolean m_bInternetLicense=false;
    
	Boolean m_bExit=false;    
	
    int m_iMaxReconnectRetryNum=20;
    int m_iIntervalTime=5000;
    int m_iScanningTime;
	Boolean m_bReconnect = false;
	int m_iReconnectCntTimer = 0;
	Timer timerReconnectCnt = new Timer();
	TimerTask taskReconnectCnt;

	Boolean m_bValidDevice;
	
	// Trigger
    public static final String[] TRIGGER_KEYS = {"Disable","Volume-Up","Volume-Down", "Search"};
	Boolean m_bVolumeDownPressed=false;
	boolean bTrigger3Hex=false;
	String strTrigger3="";
	boolean bTrigger4Hex=false;
	String strTrigger4="";
	boolean bTrigger2Hex=false;
	String strTrigger2="";
	String strTrigger1="";
	String strCommand1="None", strCommand2="";
	String strCommand3="";
	
	
	// Progress Dialog
	static String m_strProgressMessage="";
	
	// Connection to Blue Snap
	int m_iConnectMode=CONNECT_MODE_NORMAL;
	private static final int CONNECT_MODE_NORMAL=0;
	private static final int CONNECT_MODE_BLUESNAP_1=1;
	private static final int CONNECT_MODE_BLUESNAP_2=2;
	
	private static final int REASON_CONNECT = 1;
	private static final int REASON_MAKE_BARCODE = 2;
	
	Boolean waitingForBTSN=false;

	long scans;
	private static final int SCANS_LIMIT = 10;
	
    SMGBroadcastReceiver broadcastreceiver;
    
	String col1_name = "col1";
	public static final String[] NOTIFY_CONNECTION_LIST = {"None", "Vibrate", "Audio","Audio+Vibrate"};
	private GridMagic m_Grid;
	DataFilter m_DataFilter;
	
	static SerialMagicGears smg = null;

	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath().replace("/mnt", "");
	public static String FOLDER_PATH = SDCARD_PATH + "/SerialMagicGears_files";
	public static String DEVICE_DB = FOLDER_PATH + "/devices.sql";
	public static String MGPREFS = "MG-prefs";
	SQLiteHelper mHelper;
	
	public static final int REGTYPE_NOTREGISTERED = 0;
	public static final int REGTYPE_COMMON = 1;
	public static final int REGTYPE_POWER = 2;
	
	public static final String ISL_XML_RPC = "http://uploads.example/upload_scanlist.php";
	public static final String ISL_DOMAIN = "uploads.example";

	static String m_strRegKey="";
	static String m_strDeviceID="";
	private static int[] MD5_COMMON = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
	private static int[] MD5_POWER = {0x00000000, 0x00000000, 0x00000000, 0x00000000};			
	
	String m_strIslLogin = "";
	String m_strIslPass = "";
	
	String m_strNfcFormat = "";
	String m_strScanfobNfcMode;
	String m_strFormat;
	
	String m_strLastConnectedAddr="";
	
	long m_lConnectionTimeMins=0;
	Timer timerConnectionTime = new Timer();
	TimerTask taskConnectionTime;
	TextView m_txtConnectionTime;
	LinearLayout m_llConnectionTime;
	
	TextView m_txtWaitConnection;
	AlertDialog warningDialogAd;
	AlertDialog.Builder warningDialog;
	AlertDialog.Builder alertDlg;
	AlertDialog.Builder builder;
	
	Button doDiscovery;
	Button doSendMsg;
	Dialog nagDialog;
	String m_strLauncherApp="";
	
	BroadcastReceiver myR;
	Runnable rn;
	private Runnable returnRes;
	
	int scannerScanIndexHelp=0;
	TimerTask taskFocus;
	Timer timerFocus = new Timer();
	
	Boolean m_bShowSplash=true;
	private Timer timerFirstCommand;
	private TimerTask taskFirstCommand;

	int m_iPower=0;
	
	private final Handler handler = new Handler();

	UUID m_UUID = UUID.randomUUID();
	
	Integer m_iClipAtStart=0,m_iClipAtEnd=0;
	public static final String[] DATA_POSTING_FORMAT_LIST = {"HEX","ASCII","DEC","DEC BYTEWISE","RAW(no conversion)"};
	
	public static final String SM_BCAST_FOCUS = "com.garrobex.serialmagic.gears.action.FOCUS";
	public static final String SM_BCAST_SCAN = "com.garrobex.serialmagic.gears.action.SCAN";
	public static final String SM_BCAST_TRIGGER_SCAN = "com.garrobex.serialmagic.gears.action.TRIGGERSCAN";
	
	public static final String SM_BCAST_STARTRAWSESSION = "com.garrobex.serialmagic.gears.action.STARTRAWSESSION";
	public static final String SM_BCAST_STOPRAWSESSION = "com.garrobex.serialmagic.gears.action.STOPRAWSESSION";
	public static final String SM_BCAST_GET_CONSTANTREAD = "com.garrobex.serialmagic.gears.action.GETCONSTANTREAD";
	public static final String SM_BCAST_GET_CONSTANTREAD_RESPONSE = "com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE";
	public static final String SM_BCAST_WRITEEPC = "com.garrobex.serialmagic.gears.action.WRITEEPC";
	public static final String SM_BCAST_WRITEEPC_RESPONSE = "com.garrobex.serialmagic.gears.action.WRITEEPC_RESPONSE";
	public static final String SM_BCAST_SET_CONSTANTREAD = "com.garrobex.serialmagic.gears.action.SETCONSTANTREAD";
	public static final String[] TAGS_LIST = {"TID","EPC"};
	public static boolean bNFCPresent = false;
	public static final boolean AMAZON_BUILD = false;
	static Context mContext = null;
}
