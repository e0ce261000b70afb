/*
 * Runs the main screen of a Bluetooth scanner bridge. It binds to BluetoothService and talks to it
 * only through Message objects: requests go out via m_BluetoothService, and replies, connection
 * states and scanned data come back into handler through mMessenger. Incoming text goes through
 * doMsgRead, then DataFilter, then doMsgPost, which applies the isGenuine license check, clipping
 * and format conversion before addScan writes it into the GridMagic table and the scan is
 * rebroadcast. SMGBroadcastReceiver, registered in onCreate, lets other apps query state, connect,
 * send bytes and read or write tags through intents that end up as the same service messages.
 * Settings live in SharedPreferences through loadPreferences and savePreferences, a small SQLite
 * table maps device addresses to serial numbers, and the static smg and mContext fields let static
 * helpers reach the running instance.
 */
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
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ToggleButton;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.net.Uri;
import android.view.KeyEvent;
import org.apache.http.util.ByteArrayBuffer;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog.Builder;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.Window;
import android.provider.Settings;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class SerialMagicGears extends Activity {
	// Debugging
	private static final String TAG = "SerialMagicGears";
	private static final boolean D = true;

	// Intent request , must be unique
	public static final int REQUEST_SELECT_DEVICE = 1;
	/**
	 * These codes go to startActivityForResult and are matched in onActivityResult.
	 * onActivityResult, onOptionsItemSelected and doRVW also use the bare literals 10 and 12,
	 * which equal REQUEST_REGISTRATION and REQUEST_RVW, so renumbering those two means changing
	 * the literals as well.
	 */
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
	/**
	 * These codes share one switch in handler with the BluetoothService codes. Duplicate case
	 * values stop compilation, so each must differ from every BluetoothService code used there.
	 * MESSAGE_DEVICE_VALIDATION appears in that switch as the bare literal 15.
	 */
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_PROGRESS_START = 6;
	public static final int MESSAGE_PROGRESS_STOP = 7;
	public static final int MESSAGE_BAD_DATA_FORMAT = 12;
	public static final int MESSAGE_SCANNER_NO_RESPONSE = 11;
	public static final int MESSAGE_DEVICE_VALIDATION = 15;
	public static final int MESSAGE_UPDATE_CONNECTION_TIME = 14;
	
	/**
	 * Debug() posts MSG_TYPE_DEBUG with the text in obj, and handler passes the string of either
	 * type on to debug(String).
	 */
	static final int MSG_TYPE_DEBUG = 3312;
	static final int MSG_TYPE_DATA = 3313;
	static final int MSG_TYPE_DIALOG_RECONNECT_BT = 3314;
	
	// Key names received from the Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * handler reads the toast text under this key in its MESSAGE_TOAST case, though it spells out
	 * the literal "toast" there.
	 */
	public static final String TOAST = "toast";
	
	/**
	 * Second slot's device, filled from the REQUEST_SELECT_DEVICE result when the list returns a
	 * non-zero scanner_id. doMsgRead checks m_strName2 for data arriving on slot 1.
	 */
	private String m_strAddress2 = "";
	private String m_strName2 = "";

	// Layout Views
	TextView mTitle;
	/**
	 * Ids for showDialog and onCreateDialog. hideProgressDialog removes the two progress ids
	 * again, so each show builds a fresh dialog that carries the current m_strProgressMessage.
	 */
	static final int DIALOG_NAG_SCREEN = 40;
	static final int DIALOG_PROGRESS_DIALOG=41;
	static final int DIALOG_PROGRESS_WAIT_TAG=42;
	static final int DIALOG_RECONNECT_BT=7000;
	/**
	 * SMGBroadcastReceiver, the IntentFilter in onCreate and the senders in this class spell these
	 * actions out as string literals instead of using the constants. A renamed action therefore
	 * has to be changed in those places too.
	 */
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
	
	/**
	 * Start-flag values that sendPacketSettings sends as "start_flag". Raw posting always sends
	 * START_BYTE_NONE.
	 */
	public static final int START_BYTE_NONE=0;
	public static final int START_BYTE_STX=2;

	public static final int ACTION_BYTE_CR=0x0D;
	public static final int ACTION_BYTE_LF=0x0A;
	/**
	 * CR and LF are packed into one int as high and low byte: 0x0D * 256 + 0x0A = 0x0D0A, which is
	 * 3338.
	 */
	public static final int ACTION_BYTE_CRLF=(ACTION_BYTE_CR*256)+ACTION_BYTE_LF;
	public static final int ACTION_BYTE_ETX=3;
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

	
	public static final String SM_OPEN = "com.garrobex.serialmagic.gears.action.OPEN";

	public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";
	public static final String BT_MESSAGE_DATA = "com.garrobex.serialmagic.gears.bt_message_data";
	
	/**
	 * Filled in onCreate from the installed package's versionName and written to the log.
	 */
	public static String VER_INFO = "";
	
	// Trigger
    public static final String[] TRIGGER_KEYS = {"Disable","Volume-Up","Volume-Down", "Search"};
	
	
	// Progress Dialog
	static String m_strProgressMessage="";
	/**
	 * Values of m_iConnectMode. NORMAL is an ordinary connect. BLUESNAP_1 is set when the setup
	 * activity returns, and BLUESNAP_2 once the user has power-cycled the device in
	 * askForPowerOffBluesnap. On STATE_CONNECTED, both setup modes call setupBluesnap, while only
	 * NORMAL sends packet settings and starts the first-command timer.
	 */
	private static final int CONNECT_MODE_NORMAL=0;
	private static final int CONNECT_MODE_BLUESNAP_1=1;
	private static final int CONNECT_MODE_BLUESNAP_2=2;
	
	/**
	 * Passed to DeviceListActivity as "reason" and read back from its result, so
	 * REQUEST_SELECT_DEVICE either connects (REASON_CONNECT) or opens the connect-barcode screen
	 * (REASON_MAKE_BARCODE).
	 */
	private static final int REASON_CONNECT = 1;
	private static final int REASON_MAKE_BARCODE = 2;
	/**
	 * Row cap in rolling mode: when save_scan is false, addScan keeps the header plus at most
	 * SCANS_LIMIT data rows.
	 */
	private static final int SCANS_LIMIT = 10;
	/**
	 * connection_notify holds one of these entries. doNotification compares them ignoring case:
	 * entries 1 and 3 vibrate, entries 2 and 3 play a sound.
	 */
	public static final String[] NOTIFY_CONNECTION_LIST = {"None", "Vibrate", "Audio","Audio+Vibrate"};
	
	/**
	 * Set by the constructor to the newest instance. getDeviceAddress, getDeviceName and getStatus
	 * read through it, so an instance must have been constructed before they are called.
	 */
	static SerialMagicGears smg = null;

	/**
	 * Built once at class load from the external storage path with "/mnt" removed, so
	 * "/mnt/sdcard" becomes "/sdcard". onCreate later rebuilds FOLDER_PATH and DEVICE_DB from
	 * getExternalStorageDirectory without that replace, while the log reopened after options and
	 * doWriteLogcat keep using SDCARD_PATH.
	 */
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath().replace("/mnt", "");
	public static String FOLDER_PATH = SDCARD_PATH + "/SerialMagicGears_files";
	public static String DEVICE_DB = FOLDER_PATH + "/devices.sql";
	public static String MGPREFS = "MG-prefs";
	
	/**
	 * Values isRegistered returns: 2 when the MD5_POWER check passes, 1 when the MD5_COMMON check
	 * passes, 0 when neither does.
	 */
	public static final int REGTYPE_NOTREGISTERED = 0;
	public static final int REGTYPE_COMMON = 1;
	public static final int REGTYPE_POWER = 2;
	
	public static final String ISL_XML_RPC = "http://uploads.example/upload_scanlist.php";
	public static final String ISL_DOMAIN = "uploads.example";

	/**
	 * Inputs to CheckRegistrationCode. The key comes from the "reg_key" preference and the device
	 * ID from detectDeviceID in onCreate. Both are static so the static isRegistered can read
	 * them.
	 */
	static String m_strRegKey="";
	static String m_strDeviceID="";
	/**
	 * Initial MD5 state per registration type. CheckRegistrationCode picks MD5_POWER for type 2
	 * and MD5_COMMON otherwise, and re-initialises from the same array before each of its three
	 * passes.
	 */
	private static int[] MD5_COMMON = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
	private static int[] MD5_POWER = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

	/**
	 * Random per instance. It travels with the app-state query and reply broadcasts so an instance
	 * can tell its own reply from one sent by another running copy.
	 */
	UUID m_UUID = UUID.randomUUID();
	/**
	 * m_strFormat holds one of these entries. formatRfidData converts only for index 0 (HEX) and
	 * index 1 (ASCII), and the printable check in doMsgPost applies only under index 1.
	 */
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
	/**
	 * Tag types. m_strTAG defaults to index 1 and is sent to the service as "tag_type".
	 */
	public static final String[] TAGS_LIST = {"TID","EPC"};
	/**
	 * Set in onCreate from the "android.hardware.nfc" system feature. Together with check_for_NFC
	 * it decides whether to offer the companion NFC package.
	 */
	public static boolean bNFCPresent = false;
	public static final boolean AMAZON_BUILD = false;
	/**
	 * Application context saved in onCreate. openKeyboardLog, launchNFCGears and
	 * getDefaultFontSize use it directly, while closeKeyboardLog skips its broadcast when it is
	 * still null.
	 */
	static Context mContext = null;
	
	/**
	 * Builder of the dialog most recently shown by showAlert.
	 */
	AlertDialog.Builder alertDlg = null;
	/**
	 * When true, doMsgPost passes posted text through convertRawData (bytes that are neither
	 * spaces nor printable become <XX>), raw packets are converted in handler, and
	 * sendPacketSettings asks the service for no start or action byte.
	 */
	private boolean m_bRawDataPosting = false;
	/**
	 * Applies only to raw packets in handler: when true, "0" is put in front of the converted
	 * text.
	 */
	private boolean m_bPrefix0 = false;
	/**
	 * Loaded from "internet_license". When set, each STATE_CONNECTED starts an online device
	 * validation, and isGenuine then accepts the result stored in m_bValidDevice.
	 */
	private boolean m_bInternetLicense = false;
	/**
	 * Set when a connect had to wait for the system Bluetooth-enable request started by
	 * enableBluetooth. The REQUEST_ENABLE_BT result runs doConnect(false) and clears it.
	 */
	private boolean m_bWaitingForBluetooth = false;	
	
	/**
	 * Scroll container holding m_Grid. addScan and the clear button call requestLayout on it after
	 * the grid changes.
	 */
	FullScrollView mScrollView = null;

	int iCmdNum = 0;
	TextView m_txtConnectionTime = null;
	TextView m_txtWaitConnection = null;
	LinearLayout m_llConnectionTime = null;
	/**
	 * Whole minutes of the current connection, incremented by the connection timer task.
	 * setConnectionTime divides its argument by 60, so a count of 75 is shown as 01:15.
	 */
	long m_lConnectionTimeMins = 0;
	
	/**
	 * No comment needed.
	 */
	BroadcastReceiver myR = null;
	long logging_size = 0;
	Menu mgMenu = null;
	Button doDiscovery = null;
	Button doSendMsg = null;
	Button btnScan = null;
	Button btnSend = null;
	Button btnConnect = null;
	
	/**
	 * One-shot timer started after an SPP connect. Its task sends the first command for the device
	 * family and then cancels itself.
	 */
	private TimerTask taskFirstCommand=null;
	private Timer timerFirstCommand=null;
	private BluetoothAdapter m_BtAdapter=null;
	/**
	 * Messenger to the bound service, set in onServiceConnected and cleared in
	 * onServiceDisconnected. connectDisconnect, sendPacketSettings and serviceEnableLogging check
	 * it for null before sending.
	 */
	Messenger m_BluetoothService=null;
	
	/**
	 * Connection state per slot, as last reported by the service (arg2 of MSG_CONNECTION_STATUS
	 * picks the slot). The code treats 3 as connected and 2 as connecting, and only m_iStatus1
	 * drives the title, menu and connect button.
	 */
	private int m_iStatus1 = 0;
	private int m_iStatus2 = 0;
	
	/**
	 * Address of the device last chosen in the list or named by a CONNECT broadcast. It is
	 * persisted as "last_address" and used by the auto-reconnect after service registration and by
	 * showAlert's Connect button.
	 */
	String last_address = "";
	
	Thread btConnectThread = null;
	Thread btReceiverThread = null;
	Thread btSenderThread = null;

	/**
	 * Table whose row 0 is the header; column 0 holds the running scan number and column 1 the
	 * data.
	 */
	private GridMagic m_Grid=null;
	
	// Get the package info
	PackageInfo info = null;
	
	/**
	 * Loads as true by default, but savePreferences always stores false, so the shortcut question
	 * is asked only until the first save.
	 */
	private boolean install_shortcut = true;
	
	/**
	 * Decides whether data counts as new. It is configured in onCreate and again after the options
	 * screen, from m_bFilterSeeAsNew (SEE_AS_NEW or NEVER_POST) and m_iFilterSeeAsNew.
	 */
	DataFilter m_DataFilter=null;
	/**
	 * Setup-help popup created by doShowScannerSetupHelp. While it shows, doMsgPost counts scans
	 * and closes it on the third.
	 */
	PopupWindow m_ConfigurePopup = null;
	
	// ------------------------------ TIMER BLOCK ------------------------------
	TimerTask taskFocus=null;
	/**
	 * Pair created by startFocusTimer and cancelled by stopFocusTimer, which does not null-check
	 * them.
	 */
	Timer timerFocus=null;
	
	/**
	 * Countdown timer for the reconnect label. stopReconnectCntTimer cancels both and sets them to
	 * null, so a later start begins clean.
	 */
	TimerTask taskReconnectCnt=null;
	Timer timerReconnectCnt=null;
	/**
	 * Per-minute connection timer. stopConnectionTimer cancels both but keeps the references.
	 */
	TimerTask taskConnectionTime=null;
	Timer timerConnectionTime=null;
	// -------------------------------------------------------------------------
	
	// ------------------ DIALOGS -----------------
	AlertDialog.Builder builder=null;
	
	AlertDialog.Builder warningDialog=null;
	/**
	 * The warning dialog last shown. showWarning dismisses it before showing another, so at most
	 * one warning is on screen.
	 */
	AlertDialog 	   warningDialogAd=null;
	
	/**
	 * Created in onCreateDialog for DIALOG_NAG_SCREEN; both of its buttons dismiss it.
	 */
	Dialog nagDialog=null;
	
	// ---------------------- SYSTEM SETTINGS -----------------------
	String m_strIslLogin     	  = "";
	/**
	 * Login pair loaded from preferences and passed to the online validation task together with
	 * the device name and address.
	 */
	String m_strIslPass 		  = "";
	/**
	 * Starts as "Unknown" or the saved "btsn". STATE_CONNECTED replaces it with the address
	 * without colons, and the serial-number reply (case 109) replaces it with the value the device
	 * reports.
	 */
	String m_strScannerSN         = "Unknown";				// scanner serial number
	String m_strScannerFW		  = "";						// firmware ver info
	/**
	 * Filled from the token reply (case 119) after the first-command timer asks with message 118.
	 * isGenuine passes it to the license check for names matched by isDeviceKDC.
	 */
	String m_strScannerToken	  = "";						// current token value
	
	/**
	 * Setup values from SetupBluesnapActivity's result: the remote address (colons are removed
	 * before it is sent) and the PIN.
	 */
	String m_strBsRemoteAddr	  = "";
	String m_strBsPin			  = "";
	/**
	 * Preference "nfc_posting_format". When it contains "Android" and the slot's device name
	 * matches isDeviceScanfobUHF or isDeviceScanfobHF, doMsgRead runs DataFilter.convertNFC on the
	 * data.
	 */
	String m_strNfcFormat		  = "";
	
	/**
	 * Result of the online validation (handler case 15). Every connection state change resets it
	 * to false, so it only counts between a validation reply and the next state change.
	 */
	Boolean m_bValidDevice        = false;				// valid device flag
	Boolean m_bBsAutoConnect      = false;				// autoconnect bluetooth flag
	Boolean m_bBsAuthen           = false;				// authenticate the Bluetooth device
		
	Boolean waitingForBTSN		  = false;
	Boolean rvw_pending           = false;
	Boolean isl_upload_pending	  = false;
	
	Boolean first_scan_after_setup_grid = true;
	/**
	 * When true, doMsgPost broadcasts each posted scan in the "scan" extra.
	 */
	Boolean send_bcast_scans      = true;
	/**
	 * When true, the next "Unable to connect" toast is shown as the pairing alert from showAlert
	 * instead. Every code path here that reads or writes it leaves it false.
	 */
	Boolean m_bManualConnect      = false;				// used when connect by manual
	Boolean m_bExit=false;
		
	// ---------------------- TIMERS / FLAGS STORAGE ------------
	long scans 				= 0;
	
	//---------------------- In-grid shortcut section
	Boolean save_scan = false;
	
	
	/**
	 * Loaded from "logging". onCreate and the options result open or close the file log to match
	 * it.
	 */
	Boolean logging_on			  			= true;
	/**
	 * Constant-read option sent to the reader. SETCONSTANTREAD broadcasts can also set it; they
	 * save it and reconfigure a connected reader.
	 */
	Boolean m_bRfidConstantRead	  			= false;
	Boolean m_bRfidToggleIosKeyboard	    = false;					// Toggle iOS keyboard
	/**
	 * Picks the DataFilter duplicate mode: true gives SEE_AS_NEW, false gives NEVER_POST.
	 */
	Boolean m_bFilterSeeAsNew	  			= true;						// See As New Data filter
	Boolean m_bReadUserData		  			= false;					// read user data option
	Boolean m_bDontPostDup		  			= true;						// when checked to post only new entries
	Boolean m_bBeep				  			= true;
	/**
	 * True between bindService and unbindService, so unbindBluetoothService unbinds only once.
	 */
	Boolean m_bBinded						= false;
	/**
	 * True while volume-down is held: set in onKeyDown and processHotKey, cleared in onKeyUp. On
	 * STATE_CONNECTED, a device matched by isDeviceRestock skips the first-command timer while it
	 * is set.
	 */
	Boolean m_bVolumeDownPressed       = false;
	/**
	 * True when the connect button offers a reconnect; doConnect(true) then reconnects to
	 * m_strAddress1 directly instead of opening the device list. Each MSG_CONNECTION_STATUS clears
	 * it before the state switch.
	 */
	Boolean m_bReconnectButton = false;
	/**
	 * Records whether the last doConnect took the direct reconnect path.
	 */
	Boolean m_bReconnect= false;
	
	/**
	 * True while the options screen is open: the menu sets it and the options result clears it.
	 * Scan text is then not posted, and handler may write the pending tag id instead.
	 */
	boolean m_bNoPost = false;
	
	/**
	 * When set, the matching command string (strCommand1 for trigger 2, and so on) is turned into
	 * bytes by commandAsHex instead of being sent as text.
	 */
	boolean bTrigger2Hex = false;
	boolean bTrigger3Hex = false;
	boolean bTrigger4Hex = false;
	
	/**
	 * When true and the device has NFC, onCreate looks for the companion NFC package and offers to
	 * install it. launchNFCGears stores the inverse of its "don't ask again" box here.
	 */
	Boolean check_for_NFC		  = true;					// check to run NFC function if available
	/**
	 * When true, onCreate shows SplashActivity. savePreferences always stores false.
	 */
	Boolean m_bShowSplash = true;
	/**
	 * True from onCreate or onResume until onPause or onStop. addScan forwards scans to the
	 * keyboard only while this is false.
	 */
	Boolean m_bIsActive = false;
	
	//------------------------ ListView Bindings and Vars ------
	int currentScanIndexRow = 0;
	/**
	 * Counts scans while the setup-help popup is showing. It is reset to 0 when setup finishes and
	 * the popup opens.
	 */
	int scannerScanIndexHelp = 0;
	
	//------------------------- DB -----------------------------
	SQLiteHelper mHelper=null;
	
	//------------------------ Menu -----------------------------
	Spinner spinner = null;
	Spinner spinnerPreMsg = null;
	CheckBox checkbox = null;

	/**
	 * The progress dialog last built in onCreateDialog, for either progress id.
	 */
	ProgressDialog m_ProgressDlg = null;

	// ----------------------- SCANNER SP -------------------------
	int m_iScanningTime = 4;
	/**
	 * RFID reading options sent to the service. These defaults hold only until loadPreferences
	 * replaces them.
	 */
	int m_iIntervalTime = 4;
	int m_iPower = 30;

	/**
	 * Passed to DataFilter.setSeeAsNewAfter.
	 */
	int m_iFilterSeeAsNew=0;
	
	/**
	 * Header text of the data column; setupMG writes it to row 0, column 1.
	 */
	String col1_name = "Scan";
		
	Boolean packet_mode_on = true;
	/**
	 * When true, connect requests ask the service to reconnect up to m_iMaxReconnectRetryNum
	 * times, and a registration reply while not connected reconnects to last_address. onCreate
	 * turns it off when Bluetooth is disabled.
	 */
	Boolean bt_auto_reconnect = false;
	Boolean vibrate_on_scan = true;
	Boolean launch_on_reboot = false;
	Boolean showBatt = false;
	/**
	 * Sent by setExtraParams, only for names matched by isDeviceLaserchamp.
	 */
	Boolean lc_mode = true;
	/**
	 * When true, addScan also sends each scan as text to the keyboard companion while this
	 * activity is in the background.
	 */
	Boolean use_alternate_keyboard = false;
	/**
	 * Packet delimiters sent by sendPacketSettings outside raw mode. loadPreferences defaults them
	 * to 0x0D (CR) and 0x00.
	 */
	Integer action_byte = 13;
	Integer start_byte = 0;              
	/**
	 * Number of characters doClip removes from the start and the end of each scan.
	 */
	Integer m_iClipAtStart = 0; 
	Integer m_iClipAtEnd = 0;   

	String connection_notify = NOTIFY_CONNECTION_LIST[0];
	/**
	 * Class names registered by REGISTER broadcasts. A duplicate registration is refused, and
	 * UNREGISTER removes the name.
	 */
	ArrayList<String> notify_list=new ArrayList<String>();
	
	/**
	 * Sent as "reconnect_num" with every connect and reconnect setup. A CONNECT broadcast
	 * overwrites it, with -1 when that extra is missing.
	 */
	int 	m_iMaxReconnectRetryNum = 3;
	/**
	 * Seconds left on the reconnect countdown. The timer task lowers it and rn shows it on the
	 * button.
	 */
	int 	m_iReconnectCntTimer = 6;
	
	/**
	 * Slot 0 device. It is set from the device list, from CONNECT broadcasts and from the
	 * service's STATE_CONNECTED bundle, and used for reconnects, the serial-number table and the
	 * device-type checks.
	 */
	private String m_strAddress1;
	private String m_strName1;
	/**
	 * Remembered on each SPP connect and passed to DeviceListActivity so the list can mark the
	 * last device.
	 */
	String m_strLastConnectedAddr 	    = "";
	String m_strLastBlueSnapAddr 	    = "";
	/**
	 * Set in onCreate from the LAUNCHER extra. When it is not null, onCreate ends by moving the
	 * task to the back.
	 */
	String m_strLauncherApp 			= "";
	/**
	 * "ISO 15693" makes the reader configuration send NFC mode 1; any other value, including an
	 * empty one, sends 2.
	 */
	String m_strScanfobNfcMode 			= "";
	
	int  m_iConnectMode  = 0; 										// 0 - SPP, 1 and 2 - BlueSnap setup
	String m_strTAG		 = TAGS_LIST[1];
	/**
	 * Registered in onCreate. releaseResource unregisters it and sets it to null.
	 */
	BroadcastReceiver broadcastreceiver=null;
	String m_strFormat	 = DATA_POSTING_FORMAT_LIST[0];				// data posting formats
	
	/**
	 * Each trigger holds a TRIGGER_KEYS entry: index 0 disables it, and indices 1 to 3 bind it to
	 * volume-up, volume-down and search. Trigger 1 sends a scan command; triggers 2, 3 and 4 send
	 * strCommand1, 2 and 3. The key handlers test trigger 1 first, so when two triggers name the
	 * same key only the lower-numbered one fires.
	 */
	String strTrigger1 =  "";										// trigger 1, 2, 3
	String strTrigger2 =  "";
	String strTrigger3 =  "";
	String strTrigger4 =  "";
	
	/**
	 * Commands sent by triggers 2 to 4, either as text or, when the matching bTrigger flag is set,
	 * as hex bytes from commandAsHex.
	 */
	String strCommand1 =  "";										// pre-defined commands
	String strCommand2 =  "";
	String strCommand3 =  "";
	
	//----------------- Bluetooth radio ----------------
	
	 private final Handler handler = new Handler() 
	 {
	 	// Runs on the main thread for every message the service sends to mMessenger and for the
	 	// messages this class posts itself, such as timer ticks and debug text. This is where
	 	// received data enters the posting pipeline, and where connection states update the title,
	 	// button, menu, timer and background colour.
	 	public void handleMessage(Message message) 
	 	{
	 		int message_type;
	 		Bundle data;
	 		byte [] data1;
	 		String device_name;
	 		String device_addr;
	 		 
	 		switch (message.what)
	 		{
	 		// arg1 0 means the payload is a String under "data", which goes through doMsgRead. Any
	 		// other arg1 means raw bytes, which are rebroadcast as RAWDATA. arg2 is the slot the
	 		// data came from.
	 		case BluetoothService.MSG_RECEIVE_DATA:
	 			Logger.gLogger.putt("Handler.HandleMessage: MESSAGE_READ\n");
	 			Log.d("SerialMagicGears", "SCAN");
	 			
	 			message_type = message.arg1;
	 			int slot = message.arg2;
	 			data = message.getData();
	 			
	 			device_name = data.getString("devicename");
	 			device_addr = data.getString("deviceaddr");
	 			if (message_type == 0)
	 			{
	 				if (m_bNoPost == false)
	 				{
	 					String str1 = data.getString("data");
	 					String strData = new String(str1);
	 					
	 					doMsgRead(slot, device_name, device_addr, strData);
	 				}else 
	 				{
	 					// While the options screen is open nothing is posted. If
	 					// RfidOptionsActivity is active with a tag id pending, the arriving read
	 					// instead ends the wait-tag dialog and writes that id to the tag.
	 					if (RfidOptionsActivity.isActive() && RfidOptionsActivity.m_strTagID != null)
	 					{	 
	 						hideProgressDialog(DIALOG_PROGRESS_WAIT_TAG);
	 						writeId(RfidOptionsActivity.m_strTagID);
	 					}
	 					else
	 						Toast.makeText(getApplicationContext(), "Can't post data when Options open", Toast.LENGTH_SHORT).show();
	 				}
	 			
	 			} else
	 			{
	 				// raw data
	 				data1 = data.getByteArray("data");
	 				
	 				// Raw bytes become text here: {0x41, 0x02} gives "A<02>", and with m_bPrefix0
	 				// "0A<02>". The text is then sent back out as bytes.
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

	 		         // Ordered broadcast with no required permission, so receivers get it one at a
	 		         // time in priority order.
	 		         sendOrderedBroadcast(intent, null);
	 			}
	 			break;
	 			
	 		// Forwarded with the service's bundle unchanged.
	 		case BluetoothService.MESSAGE_WRITE_TAG_RESPONSE:
	 			Logger.gLogger.putt("MESSAGE_WRITE_TAG_RESPONSE\n");
	 			data = message.getData();
	 			
	 			Intent intent = new Intent("com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE");
		        intent.putExtras(data);
		      
		        sendBroadcast(intent);
	 			break;
	 			
	 		// The response is forwarded as a broadcast. When the bundle reports both done and
	 		// result, its data is also posted as a scan through doMsgPost, which skips the
	 		// DataFilter step that doMsgRead applies.
	 		case BluetoothService.MESSAGE_READ_TAG_RESPONSE:
	 			Logger.gLogger.putt("MESSAGE_READ_TAG_RESPONSE\n");
	 			Bundle bundle = message.getData();
	 			
	 			intent = new Intent("com.garrobex.serialmagic.gears.action.READTAG_RESPONSE");
		        intent.putExtras(bundle);
		      
		        sendBroadcast(intent);
		        
		        boolean done = bundle.getBoolean("done");
		        boolean result = bundle.getBoolean("result");
		        Logger.gLogger.putt("done: %d, result: %d\n", (done ? 1 : 0), (result ? 1 : 0));
		        
		        device_name = bundle.getString("devicename");
	 			device_addr = bundle.getString("deviceaddr");
	 			
		        if (done && result)
	 			{
	 				String strData = bundle.getString("data");
	 						 						
					doMsgPost(device_name, device_addr, strData);
	 			}	 			
	 			break;
	 			
	 			// Forwarded with the service's bundle unchanged.
	 			case BluetoothService.MESSAGE_WRITE_EPC_RESPONSE:
		 			Logger.gLogger.putt("MESSAGE_WRITE_EPC_RESPONSE\n");
		 			bundle = message.getData();
		 			
		 			intent = new Intent("com.garrobex.serialmagic.gears.action.WRITEEPC_RESPONSE");
			        intent.putExtras(bundle);
			      
			        sendBroadcast(intent);
			        break;
	 			
	 		// The literal 109 is the serial-number reply to message 108, which doRVW or the
	 		// first-command timer sends. The value is stored in the table row for m_strAddress1,
	 		// and a row is inserted when none exists yet.
	 		case 109:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_GET_SN_RESP\n");
	 			data = message.getData();
	 				
	 			m_strScannerSN = data.getString("SN");
	 				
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
	 				
	 		// Firmware reply to MSG_GET_FW, which the first-command timer sends for names matched
	 		// by isDeviceIdBlue. It is kept in m_strScannerFW.
	 		case BluetoothService.MSG_GET_FW_RESP:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_GET_FW_RESP\n");
	 			data = message.getData();
	 				
	 			m_strScannerFW = data.getString("FW");
	 			Logger.gLogger.putt("scanner FW: %s\n", m_strScannerFW);
	 			break;
	 			
	 		// The literal 119 is the token reply to message 118 from the first-command timer.
	 		// isGenuine passes the token to the license check for names matched by isDeviceKDC.
	 		case 119:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_GET_TOKEN_RESP\n");
	 			data = message.getData();
	 				
	 			m_strScannerToken = data.getString("token");
	 			Logger.gLogger.putt("scanner token: %s\n", m_strScannerToken);
	 			break;
	 				
	 		// Passed on as the keyboard toggle broadcast.
	 		case BluetoothService.MSG_FBTA:
	 			Logger.gLogger.putt("Handler.HandleMessage: MSG_FBTA\n");
	 			toggleSMKKeyboard();
	 			break;
	 		
	 		// arg1 is the new state and arg2 the slot. The title and the UI below follow only slot
	 		// 0.
	 		case BluetoothService.MSG_CONNECTION_STATUS:
	 			int statusSlot = message.arg2;	 			
	 			if (statusSlot == 0)
	 				m_iStatus1 = message.arg1;
	 			else
	 				m_iStatus2 = message.arg1;
	 			
	 			// Before Honeycomb the state goes into the custom title view mTitle; later
	 			// versions show it as the action bar subtitle.
	 			if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.HONEYCOMB) 
	 	    		updateConnectionTitle(m_iStatus1);
	 	    	else
	 	    		updateActionBarStatus(m_iStatus1);
	 		
	 			// Cleared for every state. STATE_NONE sets it again, and so does
	 			// STATE_CONNECTION_FAIL when auto-reconnect is on.
	 			m_bReconnectButton = false; 			
	 		
				Logger.gLogger.putt("Handler.HandleMessage: %d\n", message.arg1);
				
	 			switch (message.arg1)
	 			{
	 				// While connecting, the menu item shows the disconnect icon, so tapping it
	 				// again goes through the disconnect path of doConnect.
	 				case BluetoothService.STATE_CONNECTING:
	 					Logger.gLogger.putt("state changed to CONNECTING\n");
	 					m_bValidDevice = false;
	 					btnConnect.setText("Stop connecting...");
	 					
	 					// mgMenu stays null until onCreateOptionsMenu has run, so menu updates
	 					// here are skipped before then.
	 					if (mgMenu != null)
	 					{
	 						mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
	 						mgMenu.findItem(R.id.btscan).setTitle(R.string.connecting);
	 					}
	 					
		 				break;
		 				
	 				// Stopped: the wait label is hidden and the time bar turns yellow.
	 				// stopConnectionTimer zeroes m_lConnectionTimeMins before setConnectionTime
	 				// runs, so the label shows 00:00.
	 				case BluetoothService.STATE_NONE:
	 					Logger.gLogger.putt("Connection is STOPPED\n");
	 					m_bValidDevice = false;
	 	   				
	 	   				m_txtWaitConnection.setVisibility(View.GONE);
						m_llConnectionTime.setBackgroundColor(0xffffff00);

	 	   				stopConnectionTimer();
	 	   				setConnectionTime(m_lConnectionTimeMins);
	 	   				
	 	   				if (mgMenu != null)
	 	   				{
	 	   					mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
	 	   					mgMenu.findItem(R.id.btscan).setTitle(R.string.connect);
	 	   				}
	 	   				
	 	   				// The button becomes a reconnect button, so the next tap reconnects to
	 	   				// m_strAddress1 without opening the device list.
	 	   				m_bReconnectButton = true;
	 	   				btnConnect.setText(R.string.reconnect);
	 	   				break;	 	   				
	 				
	 				// Lost connection: the same reset as STATE_NONE, but the button offers a plain
	 				// connect, and in normal mode a toast names the device.
	 				case BluetoothService.STATE_CONNECTION_LOST:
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
	 	   				
	 	   				if (m_iConnectMode == CONNECT_MODE_NORMAL)	// suppress toast report during device setup
	 	   					Toast.makeText(getApplicationContext(), "Connection to " + m_strName1 + " lost", Toast.LENGTH_LONG).show();
	 	   				break;
	 				
	 				// Failed attempt: the UI goes back to connect. With auto-reconnect on, the
	 				// button is marked for a direct reconnect.
	 				case BluetoothService.STATE_CONNECTION_FAIL:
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
              			
	 				// m_bValidDevice is reset here as well; a fresh validation result (case 15)
	 				// sets it once doCheckDeviceValidation answers.
	 				case BluetoothService.STATE_CONNECTED:
	 					
	 					m_bValidDevice = false;
      					m_txtWaitConnection.setVisibility(View.GONE);
      					
      					// First tick after 60000 ms, then one every minute. Each tick increments
      					// m_lConnectionTimeMins on the timer thread and posts
      					// MESSAGE_UPDATE_CONNECTION_TIME back to this handler.
      					startConnectionTimer(60000, 60000);
      			    		m_llConnectionTime.setBackgroundColor(0xff00ff00);

      					if (mgMenu != null)
      					{
      						mgMenu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
      						mgMenu.findItem(R.id.btscan).setTitle(R.string.disconnect);
      					}
          		    	
      					// State 3 selects the connect sound in doNotification.
      					doNotification(3);
      					
      					btnConnect.setText(R.string.disconnect);
      			
      					data = message.getData();
      					m_strAddress1 = data.getString("bt_addr");
      					m_strName1 = data.getString("bt_name");
      					
      					// The serial number defaults to the Bluetooth address with its colons
      					// removed (twelve hex digits for a six-byte address) until a serial-number
      					// reply replaces it.
      					m_strScannerSN = m_strAddress1.replace(":", "");
  					
      					// Runs asynchronously; the verdict comes back to this handler as message
      					// 15.
      					if (m_bInternetLicense)
      						doCheckDeviceValidation(m_strAddress1, m_strName1);
  					
      					// Keeps one row per address: the row is updated when a serial number is
      					// already stored, and inserted otherwise.
      					if (getSNFromDB(m_strAddress1) != null)
      	       				// update sn in DB
      	       				updateSNInDB(m_strAddress1, m_strScannerSN);
      	       			else
      	       				// put sn to DB
      	       				putSNToDB(m_strAddress1, m_strName1, m_strScannerSN);
      	    		
      					Logger.gLogger.putt("Handler.HandleMessage: STATE_CONNECTED\n");
      					Logger.gLogger.putt("Connected device name: %s\n", m_strName1);
      	    		
      					// Normal mode: remember the address for the device list, send
      					// device-specific options and the packet settings for the reporting slot,
      					// then schedule the first command.
      					if (m_iConnectMode == CONNECT_MODE_NORMAL)	// SPP
      					{
      								
      						m_strLastConnectedAddr = m_strAddress1;
      		    		
      						setExtraParams();
      						sendPacketSettings(statusSlot);
      				
      						// When the intent carries the "launcher" extra, the screen goes to the
      						// back and FOCUS is broadcast.
      						if (getIntent().getStringExtra("launcher") != null)
      						{
      							moveTaskToBack(true);
      					
      							sendBroadcast(new Intent("com.garrobex.serialmagic.gears.action.FOCUS"));
      						}
      	    		
      						// The first command runs 200 ms after connecting. It is skipped for
      						// isDeviceRestock names while volume-down is held. The 20000 ms period
      						// never applies, because the task cancels itself on its first run.
      						if (!(isDeviceRestock(m_strName1) && m_bVolumeDownPressed))
      							startFirstCommandTimer(200, 20000);
      					} else
      						if (m_iConnectMode == CONNECT_MODE_BLUESNAP_1)
      						{
      							// Both setup modes remember this device as the last setup device
      							// and send the same setupBluesnap request on slot 0, with the
      							// values taken from SetupBluesnapActivity.
      							m_strLastBlueSnapAddr = m_strAddress1;

      							setupBluesnap(0, m_strBsRemoteAddr, m_bBsAutoConnect);
      						} else 
      							if (m_iConnectMode == CONNECT_MODE_BLUESNAP_2)
      							{
      								m_strLastBlueSnapAddr = m_strAddress1;
      					
      								setupBluesnap(0, m_strBsRemoteAddr, m_bBsAutoConnect);
      							}
      		   							
	 					break;
	 			}
	 			// sent after the state's handling, so Connected carries the name from bt_name
	 			sendStatusMessage(BluetoothThread.getStateString(m_iStatus1));
	 			break;
	 		
	 		// Toast text from the service. An "Unable to connect" message during a manual connect
	 		// is shown as the pairing alert instead.
	 		case MESSAGE_TOAST:
	 			Logger.gLogger.putt("SerialMagicGears.Handler\n");
	 			data = message.getData();
	 			String text = data.getString("toast");
	 			Logger.gLogger.putt("toast message: %s\n", text);
	 			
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
	 			
	 		// Acted on only in setup mode 1: the device is disconnected and the user is walked
	 		// through the power-off and power-on steps, which switch to mode 2.
	 		case MESSAGE_SCANNER_NO_RESPONSE:
	 			Logger.gLogger.putt("MESSAGE_SCANNER_NO_RESPONSE\n");
	 			
	 			if (m_iConnectMode == CONNECT_MODE_BLUESNAP_1)
	 			{
	 				Toast.makeText(getApplicationContext(), "BlueSnap did not respond as expected, could not setup", Toast.LENGTH_LONG).show();
	 				connectDisconnect(m_strAddress1, 0, 0);
	 				
	 				askForPowerOffBluesnap();
	 			}
	 			break;
	 			
	 		case BluetoothService.MESSAGE_BAD_DATA_FORMAT:
	 			Logger.gLogger.putt("MESSAGE_BAD_DATA_FORMAT\n");
	 			break;

	 		// The service's progress message carries its text in the bundle, while the local
	 		// MESSAGE_PROGRESS_START below carries it in obj. Both use the same dialog id.
	 		case BluetoothService.MSG_PROGRESS_START:
	 			data = message.getData();
	 			String str = data.getString("message");
	 			
	 			showProgressDialog(SerialMagicGears.this, DIALOG_PROGRESS_DIALOG, str);
	 			break;
	 			
	 		case BluetoothService.MSG_PROGRESS_STOP:
	 			hideProgressDialog(DIALOG_PROGRESS_DIALOG);
	 			break;
	 			
	 		case MESSAGE_PROGRESS_START:
	 			showProgressDialog(SerialMagicGears.this, DIALOG_PROGRESS_DIALOG, (String) message.obj);
	 			break;
	 			
	 		case MESSAGE_PROGRESS_STOP:
	 			hideProgressDialog(DIALOG_PROGRESS_DIALOG);
	 			break;
	 			
	 		case MESSAGE_DEVICE_NAME:
	 			data = message.getData();
	 			m_strName1 = data.getString("device_name");
	 			
	 			Toast.makeText(getApplicationContext(), "Connected to " + m_strName1, Toast.LENGTH_SHORT).show();
	 			break;
	 			
	 		// Starts the on-screen countdown: 6 ticks one second apart, the first at once.
	 		case BluetoothService.MESSAGE_RECONNECT_TIMER:
	 			startReconnectCntTimer(0, 1000, 6);
	 			break;
	 			
	 		// The literal 15 is MESSAGE_DEVICE_VALIDATION; arg1 1 means the device passed online
	 		// validation.
	 		case 15:
	 			boolean bVal = message.arg1 == 1;
	 			m_bValidDevice = bVal;
	 			break;
	 		
	 		// Posted by the connection timer task from its own thread, so the label is updated
	 		// here on the main thread.
	 		case MESSAGE_UPDATE_CONNECTION_TIME:
		   			setConnectionTime(m_lConnectionTimeMins);
	 			break;
	 			
	 		case BluetoothService.MSG_TOAST:
	 			data = message.getData();
	 			String strMessage = data.getString("toast");
	 			
	 			Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
	 			break;
	 			
	 		// After setup of an isDeviceScanfob device, the help popup asks for three test scans,
	 		// and the counter restarts at 0.
	 		case BluetoothService.MSG_SCANNER_SETUP_DONE:
	 			if (isDeviceScanfob(m_strName1))
	 			{
	 				Toast.makeText(getApplicationContext(), "Scanfob setup done.", Toast.LENGTH_LONG).show();
	 				scannerScanIndexHelp = 0;
	 				doShowScannerSetupHelp(true);
	 			}
	 			break;
	 			
	 		case MSG_TYPE_DEBUG:
	 			debug((String) message.obj);
	 			break;
	 			
	 		case MSG_TYPE_DATA:
	 			debug((String) message.obj);
	 			break;
	 			
	 		// The service's answer to registration, with the two slot states in arg1 and arg2. It
	 		// resynchronises the UI after the activity binds or is recreated.
	 		case BluetoothService.MSG_REGISTER_CLIENT:
               Log.d("SerialMagicGears", "MSG_REGISTER_CLIENT - response");
               Logger.gLogger.putt("MSG_REGISTER_CLIENT - response\n");
               
          		m_iStatus1 = message.arg1;
          		m_iStatus2 = message.arg2;
          		
          		 if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.HONEYCOMB) 
               		updateConnectionTitle(m_iStatus1);
               	else
               		updateActionBarStatus(m_iStatus1);
               	
          		sendStatusMessage(BluetoothThread.getStateString(m_iStatus1));
          		
          		// Stopped first, so a connected state restarts it cleanly below and any other
          		// state leaves it off.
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
	           	   // activity being recreated; the timer counts on from them.
	           	   startConnectionTimer(60000, 60000);
	           	   // Assigned after startConnectionTimer because that call resets the counter to
	           	   // 0; in the other order the restored minutes would be lost.
	           	   m_lConnectionTimeMins = data.getLong("connection_time");
	           	   m_llConnectionTime.setBackgroundColor(0xff00ff00);
	           	   
	           	   setConnectionTime(m_lConnectionTimeMins);
               }
               
          		// Not connected at registration: with auto-reconnect on, the stored last_address
          		// is reused for a connect on slot 0.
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
	 
	 /**
	  * Posted to the UI thread by the countdown task. It shows "Reconnecting in N" and, once the
	  * count reaches 0, the reconnect label.
	  */
	 Runnable rn = new Runnable()
	 {
	 	public void run()
	 	{
	 		if (m_iReconnectCntTimer == 0)
	 		{
	 			btnConnect.setText(R.string.reconnect);
	 			return;
	 		}
	 		
	 		btnConnect.setText("Reconnecting in " + String.valueOf(m_iReconnectCntTimer));
	 	}
	 };
	 
	 /**
	  * Passed as replyTo in registration, connect and setup messages, so the service answers into
	  * handler.
	  */
	 final Messenger mMessenger = new Messenger(handler);
	 
	 private Runnable returnRes = new Runnable()
	 {
	 	public void run()
	 	{
	 	}
	 };

	 /**
	  * On connect, the binder is wrapped and MSG_REGISTER_CLIENT is sent with mMessenger; the
	  * reply, handled in handler's MSG_REGISTER_CLIENT case, brings the current states. On an
	  * unexpected disconnect both states drop to 0 and the messenger is set to null, so the
	  * senders that null-check it stop early.
	  */
	 private  ServiceConnection mConnection = new ServiceConnection() {
	  
	     // Called when the connection with the service is established
	     public void onServiceConnected(ComponentName className, IBinder service) {
	         Logger.gLogger.putt("ServiceConnection.onServiceConnected\n");
	    	 m_BluetoothService = new Messenger(service);
	         
	    	 try 
	         {
	            Message message = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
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
	    	 m_iStatus1 = 0;
	    	 m_iStatus2 = 0;
	    	 m_BluetoothService = null;
	     }
	 };
	 
	 /**
	  * Each new instance replaces smg, so the static getters read from the most recently
	  * constructed activity.
	  */
	 public SerialMagicGears()
	 {
	 	smg = this;
	 } 

/**
 * Accepts only empty files whose name ends in ".sql-journal", ignoring case; journals that still
 * hold data are kept.
 */
class OnlySQLJournalFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir,String name) {
		File sel=new File(dir,name);
		if (name.toLowerCase().endsWith(".sql-journal") && (sel.length() == 0))
			return true;
		else
			return false;
	}
}

/**
 * Checks m_strRegKey against the device ID for one registration type and returns true on a match.
 * A key of any length other than 19 fails at once. Otherwise its hex digits are paired into
 * values; four groups of four hex digits joined by three dashes, for example, give 16 digits and 8
 * values.
 */
private static boolean CheckRegistrationCode(int type) {
	if (m_strRegKey.length() != 19)
		return false;
	// The device ID is split into two-character pairs, each parsed in base 16; a 16-character ID
	// gives devIdLen 8 values.
	String[] devIdParts = parseDeviceID(m_strDeviceID);
	String[] keyParts = parseKeyString(m_strRegKey);
	int devIdLen = m_strDeviceID.length() / 2;
	short[] devId = new short[devIdLen];
	for (int i = 0; i < devIdLen; i++)
		devId[i] = (short) Integer.parseInt(devIdParts[i], 16);
	short[] key = new short[keyParts.length];
	for (int i = 0; i < keyParts.length; i++)
		key[i] = (short) Integer.parseInt(keyParts[i], 16);

	int[] md5Init = (type == 2) ? MD5_POWER : MD5_COMMON;
	// the expected key is a triple MD5 of the device ID
	MD5 md5 = new MD5(md5Init);
	// The first pass hashes devIdLen values of the ID, the second devIdLen values of the first
	// digest, and the third the first 8 values of the second digest.
	md5.Update(devId, devIdLen);
	short[] digest1 = md5.Final();
	md5.Init(md5Init);
	md5.Update(digest1, devIdLen);
	short[] digest2 = md5.Final();
	md5.Init(md5Init);
	md5.Update(digest2, 8);
	short[] digest3 = md5.Final();
	// The third value is lowered by 5 and wrapped back into 0..255: 3 becomes -2 and then 254.
	digest3[2] = (short) (digest3[2] - 5);
	if (digest3[2] < 0)
		digest3[2] = (short) (digest3[2] + 256);
	// Only as many digest values as the key has are compared, so an 8-value key is checked against
	// the first 8 values of the final digest.
	short[] expected = new short[key.length];
	System.arraycopy(digest3, 0, expected, 0, key.length);
	return Arrays.equals(key, expected);
}

/**
 * Writes one scan into the grid. When use_alternate_keyboard is on and this activity is in the
 * background, it also sends the scan to the keyboard.
 */
private void addScan(String data) {
	Logger.gLogger.putt("addScan\n");
	Logger.gLogger.putHex(data.getBytes());
	int rowCount = m_Grid.getRowCount();
	int row;
	// With save_scan, every scan gets a new row at the end; otherwise rows are reused in a ring of
	// SCANS_LIMIT rows below the header.
	if (save_scan)
	{
		m_Grid.addRow();
		row = rowCount;
	}
	else
	{
		// keep only the last 10 scans
		if (rowCount <= SCANS_LIMIT)
			m_Grid.addRow();
		// Scan index 0 goes to row 1, index 9 to row 10, and index 10 wraps to row 1 and
		// overwrites it. New rows are added only while the grid has at most 10 rows, the header
		// included.
		row = currentScanIndexRow % SCANS_LIMIT + 1;
	}
	if (use_alternate_keyboard && !m_bIsActive)
		sendToKeyboard(data);
	// Incremented before writing, so column 0 shows 1-based numbers: the first scan shows 1.
	currentScanIndexRow++;
	m_Grid.setText(row, 0, String.valueOf(currentScanIndexRow));
	m_Grid.setColumnAutosize(0);
	m_Grid.setText(row, 1, data);
	mScrollView.requestLayout();
}

/**
 * Writes a new zip at zipFile with one entry per existing path, named by the part after the last
 * '/'. Paths that do not exist are skipped. Entry names must be distinct, because ZipOutputStream
 * rejects a duplicate name with an exception. Any exception is printed and skips the remaining
 * files.
 */
static public void addToZip(String[] fileList, String zipFile)
{
	BufferedInputStream origin = null;
	
	try {
		FileOutputStream dest = new FileOutputStream(zipFile);
		dest.getChannel().position(0);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[1024];

		for (String f : fileList)
		{
			File file = new File(f);
			if (!file.exists())
				continue;
            FileInputStream fi = new FileInputStream(f);
            origin = new BufferedInputStream(fi, 1024);

            ZipEntry entry = new ZipEntry(f.substring(f.lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;

            // Copies in 1024-byte chunks until read returns -1.
            while ((count = origin.read(data, 0, 1024)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            origin = null;
            fi.close();
		}
			
		out.close();
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}	

/**
 * Asks whether to add a home-screen shortcut. Yes first broadcasts the removal request for the
 * same name and target, then the add request; setupShortcut then clears install_shortcut.
 */
private void askForInstallShortcut() {
	AlertDialog.Builder builder =new AlertDialog.Builder(this);
	builder.setTitle("SerialMagic Gears");
	builder.setCancelable(false);
	builder.setMessage("Do you want to put shortcut on Home?");
	builder.setPositiveButton("Yes", 
			new DialogInterface.OnClickListener()
	{
		public void onClick (DialogInterface dialog, int which)
		{
			uninstallShortcut();
			setupShortcut();
		}
	});
	builder.setNegativeButton("No",null);
	builder.show();
}

/**
 * Returns silently unless slot 0 is connected (state 3) and its name matches isDeviceScanfob.
 * Otherwise it shows the setup dialog, with beep on by default, and sends that choice plus
 * show_batt through doConfigureScanner.
 */
private void askForScannerSetup() {
	if ((m_iStatus1 != 3) || !isDeviceScanfob(m_strName1))
		return;
	
	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	View layout = inflater.inflate(R.layout.scanfob_setup, (ViewGroup) findViewById(R.id.rootLayout));
	final ToggleButton tbBeep = (ToggleButton) layout.findViewById(R.id.toggleBeep);
	AlertDialog.Builder builder =new AlertDialog.Builder(this);
	builder.setIcon(R.drawable.icon);
	builder.setView(layout);

	builder.setTitle("SerialMagic Gears");
	builder.setMessage("Scanner setup");
	
	tbBeep.setChecked(true);
	builder.setPositiveButton("Setup", 
			new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("beep", tbBeep.isChecked());
			bundle.putBoolean("show_batt", showBatt);
			doConfigureScanner(bundle);
		}
	});
	builder.show();
}

/**
 * Starts the service first when it is not running, because bindService is called with flags 0 (no
 * BIND_AUTO_CREATE) and would not create it. A started service keeps running after unbinding until
 * stopService.
 */
private void bindBluetoothService() {
	Log.d("SerialMagicGears", "bindBluetoothService");
	Logger.gLogger.putt("bindBluetoothService\n");
	Intent intent = new Intent(this, BluetoothService.class);
	if (isMyServiceRunning())
		Logger.gLogger.putt("Bluetooth service is running\n");
	else
	{
		Logger.gLogger.putt("Bluetooth service is NOT running\n");
		Log.d("SerialMagicGears", "service is not running. start");
		startService(intent);
	}
	// onServiceConnected in mConnection follows asynchronously once the service is up.
	SerialMagicGears.this.bindService(intent, mConnection, 0);
	m_bBinded = true;
}

/**
 * Tells the keyboard companion to close its log; the broadcast is skipped while mContext is not
 * set.
 */
public static void closeKeyboardLog() {
	Logger.gLogger.putt("SerialMagicGears.closeKeyboardLog\n");
    Intent intent = new Intent("com.garrobex.serialmagickeys.action.CLOSE_LOG");
    if (mContext != null)
   		mContext.sendBroadcast(intent);
}

/**
 * Returns null when the digit count is odd or a digit is not hex, after logging the exception.
 */
public static byte[] commandAsHex(String cmd) {

	byte[] outputArray = null;
	cmd = cmd.replace("0x", "");
	cmd = cmd.replace(" ", "");
	// The output has one byte per two digits, so "0A FF" gives two bytes.
	outputArray = new byte[cmd.length() / 2];
	Byte val = 0;
	try{
		for (int i = 0; i < cmd.length(); i=i+2) {
			String str = cmd.substring(i, i + 2);
			// After "0x" and spaces are stripped, the text must hold an even number of hex digits.
			// For example, "0x0A 0xFF" gives {0x0A, (byte) 0xFF}.
			val = Integer.decode("0x" + str).byteValue();
			outputArray[i/2] = val;
		}
	} catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
		Logger.gLogger.putt("commandAsHex - exception: %s\n", ex.toString());
		return null;
	}
	return outputArray;
}

/**
 * arg1 is the slot, and arg2 is 1 to connect or 0 to disconnect. The current auto-reconnect flag
 * and retry count go with every request, and replyTo routes the resulting states to handler.
 * Without a bound service it only shows a toast.
 */
private void connectDisconnect(String address, int slot, int connect) {
	Logger.gLogger.putt("SerialMagicGears.connectDisconnect\n");
	if (m_BluetoothService == null)
	{			
		Logger.gLogger.putt("ERROR: bluetooth service not started!!!\n");
		Toast.makeText(getApplicationContext(), "Bluetooth service not started yet. Try connection again.", Toast.LENGTH_LONG).show();			
		return;
	}
	try {
		Message mMessage;
		mMessage = Message.obtain(null, BluetoothService.MSG_CONNECT_DISCONNECT);
		Bundle b = new Bundle();
		b.putBoolean("auto_reconnect", bt_auto_reconnect);
		b.putInt("reconnect_num", m_iMaxReconnectRetryNum);
		b.putString("address", address);
		mMessage.replyTo = mMessenger;		
		mMessage.arg1 = slot;
		mMessage.arg2 = connect;
		mMessage.setData(b);
		m_BluetoothService.send(mMessage);
	} catch (RemoteException e) {
		Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
	}
}

/**
 * Keeps spaces and printable characters and writes every other byte as <XX> with two uppercase hex
 * digits. {0x41, 0x0D, 0x07} gives "A\r<07>", because CR counts as a space for Character.isSpace.
 */
public static String convertRawData(byte[] data) {
	String out_data = "";
	int size = data.length;
	for(int i = 0; i < size; i++) {
		if(!Character.isSpace((char)data[i]) && !TextUtils.isGraphic((char)data[i])) {
			out_data += String.format("<%02X>", data[i]);
		}
		else
		{
			out_data += (char) data[i];
		}
	}
	
	return out_data;
}

/**
 * Creates path/folder along with any missing parents; does nothing when it already exists.
 */
public static void createDatabaseFolder(String path, String folder) {
	File dbDir = new File(path, folder);
	if (!dbDir.exists())
		dbDir.mkdirs();
}

/**
 * listFiles returns null when the path is not a readable directory, and then nothing is deleted.
 */
private void deleteOldJournalFiles(String path) {
	File[] files = new File(path).listFiles(new OnlySQLJournalFilter());
	if (files != null)
	{
		for (File file : files)
			file.delete();
	}
}

/**
 * Starts the online validation with the stored login pair, the device name, the transport string
 * "Bluetooth" and the address. The task reports to handler; a failure to start it is only logged.
 */
private void doCheckDeviceValidation(String address, String name) {
	Logger.gLogger.putt("doCheckDeviceValidation: %s(%s)\n", name, address);
	IslValidateMobileDeviceTask task = new IslValidateMobileDeviceTask();
	task.setParentHandler(handler);
	try {
		task.execute(new String[] { m_strIslLogin, m_strIslPass, name, "Bluetooth", address });
	} catch (IllegalStateException e) {
		Logger.gLogger.putt("Error, can't start task: %s\n", e.toString());
	} catch (Exception e) {
		Logger.gLogger.putt("can't start task: %s\n", e.toString());
	}
}

/**
 * Drops m_iClipAtStart characters from the front and m_iClipAtEnd from the back: "ABCDEFG" with 2
 * and 1 gives "CDEF". When the two counts together reach the length, the result is empty.
 */
private String doClip(String data) {
	String strClip = "";
	if (m_iClipAtStart + m_iClipAtEnd < data.length())
		strClip = data.substring(m_iClipAtStart, data.length() - m_iClipAtEnd);
	return strClip;
}

/**
 * Sends every stored RFID option to slot 0 as one MSG_START_CONFIG bundle. It runs from the
 * first-command timer for RFID names and when constant read changes while connected.
 */
private void doConfigureRfidScanner() {
	Logger.gLogger.putt("doConfigureRfidScanner\n");
	Message mMessage;
	mMessage = Message.obtain(null, BluetoothService.MSG_START_CONFIG);
	Bundle b = new Bundle();
	b.putString("posting_format", m_strFormat);
	b.putBoolean("rfid_dont_post_dup", m_bDontPostDup);
	b.putBoolean("beep", m_bBeep);
	b.putBoolean("show_batt", showBatt);
	b.putBoolean("rfid_constant_read", m_bRfidConstantRead);
	b.putBoolean("rfid_read_user_data", m_bReadUserData);
	b.putBoolean("rfid_toggle_ios_keyboard", m_bRfidToggleIosKeyboard);
	b.putInt("rfid_power", m_iPower);
	b.putInt("rfid_scanning_time", m_iScanningTime);
	b.putInt("rfid_interval_time", m_iIntervalTime);	
	b.putInt("rfid_scanfob_nfc_mode", m_strScanfobNfcMode.contentEquals("ISO 15693") ? 1 : 2);

	mMessage.setData(b);
	mMessage.arg1 = 0;
	try {
		m_BluetoothService.send(mMessage);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
}	

/**
 * Sends b unchanged as the configuration for slot 0, but only for names matched by
 * isDeviceScanfob. onNewIntent calls it with a null bundle.
 */
private void doConfigureScanner(Bundle b) {
	if (!isDeviceScanfob(m_strName1))
	{
		Toast.makeText(getApplicationContext(), "This option is only available for Scanfob devices", Toast.LENGTH_LONG).show();
		return;
	}		
	Message mMessage;
	mMessage = Message.obtain(null, BluetoothService.MSG_START_CONFIG);
	mMessage.setData(b);
	mMessage.arg1 = 0;
	try {
		m_BluetoothService.send(mMessage);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
}	

/**
 * Works as a connect/disconnect toggle for slot 0.
 */
private void doConnect(boolean manualConnect) {
	// Any non-idle state first gets a disconnect request. States 4 and 1 are then treated locally
	// as idle, so the connect branch below runs in the same call. For other states, such as 2 or
	// 3, only the disconnect is sent.
	if (m_iStatus1 != 0)
	{
		connectDisconnect("", 0, 0);
		if (m_iStatus1 == 4 || m_iStatus1 == 1)
			m_iStatus1 = 0;
	}
	if (m_iStatus1 == 0 || m_iStatus1 == 4 || m_iStatus1 == 1)
	{
		stopReconnectCntTimer();
		// A manual tap on a reconnect button with a known address reconnects directly; any other
		// case opens the device list.
		if (manualConnect && m_bReconnectButton && m_strAddress1 != null)
		{
			connectDisconnect(m_strAddress1, 0, 1);
			m_bReconnect = true;
		}
		else
		{  			
			m_bReconnect = false;
			showSelectDevice(REASON_CONNECT, true, "Select a device to connect");
		}
	}
	else
	{
		Logger.gLogger.putt("onOptionsItemSelected - disconnect\n");
		Log.e("SMG", "stopping MG bluetooth service at user request");
	}
}

/**
 * Posts one piece of scan data. Data from an unlicensed device is replaced by a notice, while
 * licensed data is clipped. The result is then optionally converted to raw notation, checked for
 * printability, added to the grid, broadcast and confirmed by vibration.
 */
private void doMsgPost(String name, String address, String data) {
	Logger.gLogger.putt("SerialMagicGears.doMsgPost from %s (%s)\n", name, address);
	String curData;
	// isGenuine can still pass an unlicensed device; see its failure counter.
	if (!isGenuine(address, name))
	{
		Logger.gLogger.putt("device %s (%s) is not genuine or SM is not licensed\n", name, address);
		if (isDeviceCS3070(name)) {
		}
		if (isDeviceScanfobUHF(name))
			curData = "Please use genuine Scanfob\u00AE Brand device or register the app";   
		else if (isDeviceScanfobHF(name))
			curData = "Please use genuine Scanfob\u00AE Brand device or register the app";   
		else if (isDeviceScanfob(name))
			curData = "Please use genuine Scanfob\u00AE Brand device or register the app";   
		else if (isDeviceScanfob2Di(name))
			curData = "Please use genuine Scanfob\u00AE Brand device or register the app";   
		else if (isDeviceRestock(name))
			curData = "Please use genuine Restock device";
		else
			curData = "Unlicensed SerialMagic";
	}
	else
	{
		// Clipping applies only to licensed data, never to the notices.
		curData = doClip(data);
	}
	// In raw mode, characters that are neither spaces nor printable become <XX> text, so the
	// notice or the clipped data is converted alike.
	if (m_bRawDataPosting)
		curData = SerialMagicGears.convertRawData(curData.getBytes());
	
	Logger.gLogger.putt("post data: %s\n", curData);
	
	// do not process non-printable symbols
	if (!(isDeviceScanfobUHF(m_strName1) || isDeviceFS900(m_strName1) || isDeviceScanfobHF(m_strName1)) || !m_strFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[1]) || isPacketPrintable(curData))
	{
		// Data is dropped only when all three hold: m_strName1 matches isDeviceScanfobUHF,
		// isDeviceFS900 or isDeviceScanfobHF; the format is ASCII; and isPacketPrintable fails.
		// Dropped data is neither broadcast nor vibrated.
		addScan(curData);
	}
	else
	{
		Logger.gLogger.putt("packet has non-printable symbols\n");
		return;
	}
			
	if (send_bcast_scans)
	{
		Intent intent = new Intent("com.garrobex.serialmagic.gears.action.SCAN");
		intent.putExtra("scan", curData);
	    sendBroadcast(intent);
	    Logger.gLogger.putt("sent SCAN bcast: %s\n", curData);
	}
	if (vibrate_on_scan)
		doVibrate(250);
	
	// While the setup-help popup is up, the third scan closes it.
	if ((m_ConfigurePopup != null) && m_ConfigurePopup.isShowing())
	{
		if (++scannerScanIndexHelp == 3)
		{
			doShowScannerSetupHelp(false);
		}
	}
}	

/**
 * Filters duplicates first. It then converts NFC data when the device on the reporting slot (slot
 * 0 uses m_strName1, slot 1 uses m_strName2) matches the UHF or HF predicates and the NFC format
 * contains "Android". Other slot numbers skip conversion.
 */
private void doMsgRead(int id, String name, String address, String data) {
	if (!m_DataFilter.isNew(data))
	{
		Logger.gLogger.putt("data filtered\n");
		return;
	}
	if (id == 0)
	{
		if (m_strNfcFormat.contains("Android") && (isDeviceScanfobUHF(m_strName1) || isDeviceScanfobHF(m_strName1)))
			data = DataFilter.convertNFC(data);
	}
	else if (id == 1)
	{
		if (m_strNfcFormat.contains("Android") && (isDeviceScanfobUHF(m_strName2) || isDeviceScanfobHF(m_strName2)))
			data = DataFilter.convertNFC(data);
	}

	doMsgPost(name, address, data);
}

/**
 * Needs slot 0 connected. Without a known serial number it only sends message 108 to ask for one;
 * the reply (case 109) stores it, and the next call opens RegisterViaWebActivity with request code
 * 12.
 */
private void doRVW() {
	Logger.gLogger.putt("SerialMagicGears.doRVW\n");
	if (m_iStatus1 == 3)
	{
		if ((m_strScannerSN.length() == 0) || m_strScannerSN.equalsIgnoreCase("Unknown"))
		{
			Message mMessage;
			mMessage = Message.obtain(null, 108);
			mMessage.arg1 = 0;
			try {
				m_BluetoothService.send(mMessage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else
		{
			Logger.gLogger.putt("scanner SN: %s\n", m_strScannerSN);
			Intent intent = new Intent(this, RegisterViaWebActivity.class);
			startActivityForResult(intent, 12);
		}
	}
	else
	{
		Toast.makeText(this, "Please connect the Bluetooth scanner", Toast.LENGTH_LONG).show();
	}
}	

/**
 * true builds and shows a new popup near the bottom of the screen; false dismisses a popup that is
 * showing and reports that setup succeeded.
 */
private void doShowScannerSetupHelp(boolean bShow) {
	Logger.gLogger.putt("doShowScannerSetupHelp\n");
	if (bShow)
	{
		m_ConfigurePopup = new PopupWindow(this);
		LinearLayout layout = new LinearLayout(this);
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		tv.setText("Please scan 3 barcodes and confirm the correct data");		
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(tv, lp);

		m_ConfigurePopup.setContentView(layout);
		m_ConfigurePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		m_ConfigurePopup.update(0, 10, 300, 80);
	}
	else
	{
		if ((m_ConfigurePopup != null) && m_ConfigurePopup.isShowing())
		{			
			m_ConfigurePopup.dismiss();
			Toast.makeText(getApplicationContext(), "Scanfob 2002 is setup correctly, scan into your favorite applications.", Toast.LENGTH_LONG).show();
		}
	}
}

private void doShowWriteTagDialog() {
	Intent intent = new Intent(this, WriteTagActivity.class);
	startActivityForResult(intent, REQUEST_WRITE_TAG);
}

/**
 * Dumps the current logcat buffer (-d exits after dumping) with timestamps into
 * SDCARD_PATH/strFile, replacing the file, one entry per line ending in CR LF. IOExceptions are
 * ignored.
 */
public static void doWriteLogcat(String strFile) {
	try {
		Process process = Runtime.getRuntime().exec("logcat -d -v time");
		BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(process.getInputStream()));

		String data= null;
		FileOutputStream f_out = new FileOutputStream(SerialMagicGears.SDCARD_PATH + "/" + strFile, false);
		OutputStreamWriter osw= new OutputStreamWriter(f_out);
		while ((data=bufferedReader.readLine()) != null) {
			osw.write(data);
			osw.append("\r\n");
		}
		osw.close();
		f_out.close();
		bufferedReader.close();
	}
	catch (IOException e) {
	}
}
	
	/**
	 * Returns true when Bluetooth is on or the device has none. Returns false when it had to ask
	 * the system to enable Bluetooth, or could not ask. Callers then set m_bWaitingForBluetooth
	 * and wait for the REQUEST_ENABLE_BT result.
	 */
	private boolean enableBluetooth() {
		if (m_BtAdapter == null) {
			//  Device does not support Bluetooth
		}
		else if (!m_BtAdapter.isEnabled()) {
			// suggest enabling bluetooth
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			try {
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				return false;
			} catch (ActivityNotFoundException e) {
				Logger.gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
				Toast.makeText(this, "Unable to turn Bluetooth on.\n" +
						"Please go to Wireless settings and enable Bluetooth.",
						Toast.LENGTH_LONG).show();
				return false;
			}
		} else {
			return true;
		}
		return true;		// no bluetooth
	}

	/**
	 * HEX gives two uppercase digits per byte: {0x0A, 0xFF} becomes "0AFF". ASCII keeps letters,
	 * digits and '_' and writes other bytes as <XX>; because %C uppercases, 'a' is posted as 'A'.
	 * Any other format yields an empty string.
	 */
	private String formatRfidData(ByteArrayBuffer bufdata) {
		Logger.gLogger.putt("formatRfidData\n");
		String s = "";
		if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[0])) {
			for (int i = 0; i < bufdata.length(); i++) {
				s += String.format("%02X", (byte)bufdata.byteAt(i) & 0xFF);
			}
		}
		else if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[1])) {
			
			// try to convert into ASCII
			Logger.gLogger.putt("formatRfidData - try to convert ASCII (%d)\n", bufdata.length());
			for (int i = 0; i < bufdata.length(); i++) {
				byte b = (byte)bufdata.byteAt(i);
				if ( Character.isLetterOrDigit(b) || b == '_') {
					s += String.format("%C", b);
				}
				else {
					s += String.format("<%02X>", b);
				}
			}
		}
		Logger.gLogger.putt("formatRfidData - converted\n");
		return s;
	}

	/**
	 * Static accessors for other classes. They read through smg, so an activity instance must
	 * exist.
	 */
	public static String getDeviceAddress() {
		return smg.m_strAddress1;
	}

	static String getDeviceID() {
		return m_strDeviceID;
	}

	public static String getDeviceName() {
		return smg.m_strName1;
	}
	
    /**
     * Reads the serial number for one address from table main, taking the first row. Returns null
     * when the database is not open or select returns null.
     */
    private String getSNFromDB(String addr) {
		String sn = null;
		if (mHelper.isOpened()) {
			// quotes are doubled so the address stays inside the SQL literal
			String where = "device_addr='" + String.valueOf(addr).replace("'", "''") + "'";
			ArrayList<String[]> selected = mHelper.select("main", "device_sn", where, false);
			if (selected != null) {
				String[] row	= selected.get(0);
				sn 			= row[0];
			}
		}
		return sn;
    }

	public static int getStatus() {
		return smg.m_iStatus1;
	}

    /**
     * removeDialog discards the managed dialog, so the next showDialog with this id runs
     * onCreateDialog again and picks up the new message.
     */
    private void hideProgressDialog(int id) {
    	Logger.gLogger.putt("SerialMagicGears.hideProgressDialog\n");
    	removeDialog(id);
    }
    
    /**
     * The device predicates below look for their marker anywhere in the name and return false for
     * null. && binds tighter than ||, so the two-marker forms read "null, or neither marker
     * present".
     */
    public static boolean isDeviceCHS7(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("Socket CHS") < 0)
			return false;
		return true;
    }
    
    /**
     * Shares its prefix with isDeviceScanfob but requires a name longer than 25 characters, while
     * isDeviceScanfob requires at most 25, so no name matches both.
     */
    public static boolean isDeviceCS3070(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("Scanfob-") < 0 || 
				sDeviceName.length() <= 25) 
			return false;
		return true;
    }
    
    public static boolean isDeviceFS900(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("FS901_") < 0)
			return false;
		return true;
    }

    public static boolean isDeviceIP30(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("IP30-") < 0)
			return false;
		return true;
    }

    public static boolean isDeviceIdBlue(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("IDBlue_") < 0)
			return false;
		return true;
    }
    
    /**
     * true when either marker appears in the name.
     */
    public static boolean isDeviceKDC(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("KDC20") < 0 && sDeviceName.indexOf("KDC300") < 0) 
			return false;
		return true;
    }

    public static boolean isDeviceLaserchamp(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("LaserChamp") < 0 && sDeviceName.indexOf("Cordless") < 0) 
			return false;
		return true;
    }

    public static boolean isDeviceRestock(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("Restock-") < 0)
			return false;
		return true;
    }
    
    public static boolean isDeviceSPPBridge(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("BlueSnap") < 0)
			return false;
		return true;
    }
    
	/**
	 * Requires the prefix and at most 25 characters, and rejects every variant listed here. Names
	 * matched by the UHF and HF predicates and by the two index-0 predicates below therefore never
	 * count as this family.
	 */
	public static boolean isDeviceScanfob(String sDeviceName) {
		if (sDeviceName == null) 
			return false;
		if (sDeviceName.indexOf("Scanfob-") < 0 || 
				sDeviceName.length() > 25   ||
				sDeviceName.indexOf("Scanfob-!") != -1 ||
				sDeviceName.indexOf("Scanfob-UHF") != -1 ||
				sDeviceName.indexOf("Scanfob-HF") != -1 ||
				sDeviceName.indexOf("Scanfob-Ni") != -1 ||
				sDeviceName.indexOf("Scanfob-i") != -1 ||
				sDeviceName.indexOf("Scanfob-Ui") != -1 ||
				sDeviceName.indexOf("Scanfob-CS3070") != -1) 
			return false;
		return true;
    }
    
	/**
	 * Unlike most predicates, this one and isDeviceScanfob2Di require their marker at index 0.
	 */
	public static boolean isDeviceScanfob2002i(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("Scanfob-!") != 0)
			return false;
		return true;
    }
    
	public static boolean isDeviceScanfob2Di(String sDeviceName) {
		if (sDeviceName == null || (sDeviceName.indexOf("Scanfob-i") != 0))
			return false;
		return true;
    }

	public static boolean isDeviceScanfobHF(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("Scanfob-HF") < 0 && sDeviceName.indexOf("Scanfob-Ni") < 0)
			return false;
		return true;
    }

	public static boolean isDeviceScanfobN330B(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("RS-9BTRFIDReader") < 0)
			return false;
		return true;
    }
    
	/**
	 * Three markers; any one of them is enough.
	 */
	public static boolean isDeviceScanfobUHF(String sDeviceName) {
		if (sDeviceName == null || 
			sDeviceName.indexOf("Scanfob-UHF") < 0 && sDeviceName.indexOf("Scanfob-Ui") < 0 &&
				sDeviceName.indexOf("TERTIUM_BB") < 0)
			return false;
		return true;
    }
    
	/**
	 * Matches the marker anywhere or the suffix "-1128".
	 */
	public static boolean isDeviceUhfReader1128(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("idChamp-1128") < 0 && !sDeviceName.endsWith("-1128"))
			return false;
		return true;
    }
    
	/**
	 * Matches only at the start of the name.
	 */
	public static boolean isDeviceVWand(String name) {
		if (name == null)
			return false;
		if (name.startsWith("vWand"))
			return true;
		return false;
    }
	
    /**
     * Looks for BluetoothService among all running services by class name.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BluetoothService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Character.isDefined accepts every assigned code point, control characters such as 0x02
     * included; only unassigned code points make a packet fail.
     */
    private boolean isPacketPrintable(String s) {
    	for (char c : s.toCharArray()) {
            if (!Character.isDefined(c)) {
            	Logger.gLogger.putt("found non-printable symbol: %c(%02X)\n", c, (byte)c);
            	return false;
            }
        }
    	return true;
    }

	/**
	 * isGenuine calls this on every post, so each call may run up to two registration checks of
	 * three MD5 passes each.
	 */
	public static int isRegistered() {
		// returns the id of the matching registration code (2 checked first, then 1), 0 if none
		if (CheckRegistrationCode(2))
			return 2;
		if (CheckRegistrationCode(1))
			return 1;
		return 0;		// Nothing registered
	}
	
	/**
	 * True only when external storage is mounted read-write.
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Both buttons store the inverse of the "don't ask again" box in check_for_NFC and save it;
	 * Yes also opens the market search for the companion package. mContext must already be set,
	 * which onCreate does before calling this.
	 */
	private void launchNFCGears() {
		LayoutInflater inflater = null;
		View layout = null;
		CheckBox opt;
		
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.check_nfc, (ViewGroup) findViewById(R.id.layout_root_NFC));
		opt = (CheckBox) layout.findViewById(R.id.dontAskAgain);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setView(layout);
		builder.setTitle("Install NFC Gears application?");
		builder.setMessage("This application can use the NFC reader in this device. Would you like to install NFC Gears?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int witch) {
				check_for_NFC = !opt.isChecked();
				savePreferences();
				Uri uri = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it); 
			}

		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int witch) {
				check_for_NFC = !opt.isChecked();
				savePreferences();
			}
		});
		builder.show();
	}
	
	/**
	 * Opens the device table at DEVICE_DB. When that fails, it creates a new database with table
	 * main and three CHAR[50] columns for address, name and serial number.
	 */
	private void openDevicesDatabase() {
    	mHelper = new SQLiteHelper(DEVICE_DB, false);
    	if (!mHelper.isOpened()) {
    		mHelper.createDB(DEVICE_DB);
        	// make column list
    		ArrayList<String> columns = new ArrayList<String>();
    		ArrayList<String> types = new ArrayList<String>();
    		columns.add("device_addr");
    		columns.add("device_name");
    		columns.add("device_sn");
    		types.add("CHAR[50]");
    		types.add("CHAR[50]");
    		types.add("CHAR[50]");
        	mHelper.createTable("main", columns, types);
    	}
    }
	
	/**
	 * mContext must be set first; onCreate assigns it before calling this.
	 */
	public static void openKeyboardLog() {
		if (Logger.gLogger != null)
			Logger.gLogger.putt("SerialMagicGears.openKeyboardLog\n");
		Intent intend = new Intent("com.garrobex.serialmagickeys.action.START_LOG");
		mContext.sendBroadcast(intend);
	}

	/**
	 * Splits the ID into two-character strings and drops a trailing odd character: "0A1B2" gives
	 * {"0A", "1B"}.
	 */
	private static String [] parseDeviceID(String chid) {
		String[] s = new String[chid.length() / 2];
		for (int i = 0; i < chid.length() / 2; i++) {
			s[i] = String.format("%c%c", chid.charAt(2*i), chid.charAt(2*i + 1));
		}
		return s;
	}
	
	/**
	 * Keeps only hex digits and pairs them: "12-ab-3" becomes "12ab3" and then {"12", "ab"}.
	 */
	private static String [] parseKeyString(String input) {
		String s = "";
		for (int i = 0, len = input.length(); i < len; i++) {
			char c = input.charAt(i);
			if (Character.isDigit(c) || ('A' <= c && c <= 'F') || ('a' <= c && c <= 'f')) {
				s += c;
			}
		}
		String[] out = new String[s.length() / 2];
		for (int i = 0; i < s.length() / 2; i++) {
			out[i] = String.format("%c%c", s.charAt(2*i), s.charAt(2*i + 1));
		}
		return out;
	}
	
	/**
	 * Uses the same key-to-trigger mapping as onKeyDown, for key codes that arrive in the HOTKEY
	 * broadcast. Returns whether a trigger fired, which the receiver does not use.
	 */
	private boolean processHotKey(int keyCode) {
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
        	Logger.gLogger.putt("processHotKey - KEYCODE_VOLUME_UP\n");
			if (strTrigger1.contentEquals(SerialMagicGears.TRIGGER_KEYS[1])) {
				b = true;
				doSendScanCommand();
			}
			else if (strTrigger2.contentEquals(SerialMagicGears.TRIGGER_KEYS[1])) {
				b = true;
				if (bTrigger2Hex)
					doSendCommand(commandAsHex(strCommand1));
				else
					doSendCommand(strCommand1);
			}
			else if (strTrigger3.contentEquals(SerialMagicGears.TRIGGER_KEYS[1])) {
				b = true;
				if (bTrigger3Hex)
					doSendCommand(commandAsHex(strCommand2));
				else
					doSendCommand(strCommand2);
    		}
			else if (strTrigger4.contentEquals(SerialMagicGears.TRIGGER_KEYS[1])) {
				b = true;
				if (bTrigger4Hex)
					doSendCommand(commandAsHex(strCommand3));
				else
					doSendCommand(strCommand3);
    		}
    		break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			m_bVolumeDownPressed = true;
	        Logger.gLogger.putt("processHotKey - VOLUME DOWN\n");
	        if (strTrigger1.contentEquals(SerialMagicGears.TRIGGER_KEYS[2])) {
	        	b = true;
	        	doSendScanCommand();
	        }
			else if (strTrigger2.contentEquals(SerialMagicGears.TRIGGER_KEYS[2])) {
				b = true;
				if (bTrigger2Hex)
					doSendCommand(commandAsHex(strCommand1));
				else 
					doSendCommand(strCommand1);
			}
			else if (strTrigger3.contentEquals(SerialMagicGears.TRIGGER_KEYS[2])) {
				b = true;
				if (bTrigger3Hex)
					doSendCommand(commandAsHex(strCommand2));
				else
					doSendCommand(strCommand2);
    		}
			else if (strTrigger4.contentEquals(SerialMagicGears.TRIGGER_KEYS[2])) {
				b = true;
				if (bTrigger4Hex)
					doSendCommand(commandAsHex(strCommand3));
				else
					doSendCommand(strCommand3);
    		}
    		break;
		case KeyEvent.KEYCODE_SEARCH:
        	Logger.gLogger.putt("processHotKey - KEYCODE_SEARCH\n");
			if (strTrigger1.contentEquals(SerialMagicGears.TRIGGER_KEYS[3])) {
				b = true;
				doSendScanCommand();
			}
			else if (strTrigger2.contentEquals(SerialMagicGears.TRIGGER_KEYS[3])) {
				b = true;
				if (bTrigger2Hex)
					doSendCommand(commandAsHex(strCommand1));
				else
					doSendCommand(strCommand1);
			}
			else if (strTrigger3.contentEquals(SerialMagicGears.TRIGGER_KEYS[3])) {
				b = true;
				if (bTrigger3Hex)
					doSendCommand(commandAsHex(strCommand2));
				else
					doSendCommand(strCommand2);
    		}
			else if (strTrigger4.contentEquals(SerialMagicGears.TRIGGER_KEYS[3])) {
				b = true;
				if (bTrigger4Hex)
					doSendCommand(commandAsHex(strCommand3));
				else
					doSendCommand(strCommand3);
    		}
    		break;
		}
		return b;
	}
	
    /**
     * Inserts a row without checking for an existing one; its callers first look the address up
     * with getSNFromDB.
     */
    private void putSNToDB(String addr, String name, String sn) {
    	ContentValues cv = new ContentValues();
    	cv.put("device_name", name);
    	cv.put("device_addr", addr);
    	cv.put("device_sn", sn);
    	mHelper.insertData("main", cv);
    }

	/**
	 * Tears down in this order: tells listeners the state string for 0, stops the keyboard link,
	 * closes the keyboard log, unregisters the receiver, closes the database and finally the file
	 * log.
	 */
	private void releaseResource() {
		Logger.gLogger.putt("SerialMagicGears.releaseResource\n");
		sendStatusMessage(BluetoothThread.getStateString(0));
		stopKeyboard();
		closeKeyboardLog();
		// The null check and reset let a second call, as when Exit is followed by onDestroy, skip
		// unregisterReceiver, which throws for a receiver that is no longer registered.
		if (broadcastreceiver != null) {
			stopFirstCommandTimer();
			Log.e("SMG", "stopping MG bluetooth service in onDestroy()");
			unregisterReceiver(broadcastreceiver);
			broadcastreceiver = null;
		}
		if (mHelper != null && mHelper.isOpened())
			mHelper.closeDB();
		Logger.gLogger.putt("=== End log ===\n");
		Logger.gLogger.close();
	}

	/**
	 * Empty text is not sent.
	 */
	private void sendMessage(String msg) {
        if (msg.length() > 0) {
            // Get the message bytes and send them
        	sendMessage(msg.getBytes());
        }	
	}
	
	/**
	 * Sends bytes to slot 0 only while it is connected (state 3); otherwise it shows a toast.
	 */
	private void sendMessage(byte[] message) {
    	Log.d("SerialMagicGears", "sendMessage");
        // only send while connected (status 3)
        if (m_iStatus1 != 3) {
        	Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
		Message	msg = Message.obtain(null, BluetoothService.MSG_SEND_DATA);
		Bundle data = new Bundle();
		data.putByteArray("data", message);
		msg.arg1 = 0;
		msg.setData(data);
		try {
			m_BluetoothService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the service how to frame packets for slot source. Raw posting turns off both the start
	 * flag and the action byte; otherwise the stored start_byte and action_byte are sent.
	 */
	private void sendPacketSettings(int source) {
		Logger.gLogger.putt("sendPacketSEttings\n");
		if (m_BluetoothService == null) {
			Logger.gLogger.putt("ERROR: bluetooth service not started!!!\n");
			Toast.makeText( getApplicationContext(), "Bluetooth service not started yet. Try connection again.", Toast.LENGTH_LONG).show();
			return;
		}
		try {
    		Message msg = null;
    		Bundle data = new Bundle();

    		msg = Message.obtain(null, BluetoothService.MSG_SET_PACKET_SETTINGS);
			msg.replyTo = mMessenger;				// get response
			msg.arg1 = source;
			data.putBoolean("use_raw_data", m_bRawDataPosting);
			if (m_bRawDataPosting) {
				data.putInt("start_flag", START_BYTE_NONE);
				data.putInt("action_byte", Scanner.ACTION_BYTE_NONE);		// Nothing
			}
			else {
				data.putInt("start_flag", start_byte);
				data.putInt("action_byte", action_byte);
			}
    		msg.setData(data);
			m_BluetoothService.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
		}
	}

	/**
	 * Broadcasts the state string. The name and address are included once an address is known;
	 * otherwise both are sent as empty strings.
	 */
	private void sendStatusMessage(String strStatus) {
		Intent i = new Intent("com.garrobex.serialmagic.gears.action.CONNECTION");
		i.putExtra("state", strStatus);
		if (m_strAddress1 != null) {
			i.putExtra("device_name", m_strName1);
			i.putExtra("device_addr", m_strAddress1);
		}
		else {
			i.putExtra("device_name", "");
			i.putExtra("device_addr", "");
		}
		sendBroadcast(i);
	}
	
	/**
	 * Sends text to the keyboard companion to be typed.
	 */
	private void sendToKeyboard(String text) {
		Log.d("SerialMagicGears", "sendToKeyboard: " + text);
		Logger.gLogger.putt("SerialMagicGears.sendToKeyboard\n");
		Intent intend = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING");
		intend.putExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA", text);
		sendBroadcast(intend);
	}
	
	/**
	 * Does nothing when the service is not bound.
	 */
	private void serviceEnableLogging() {
		Logger.gLogger.putt("SerialMagicGears.serviceEnableLogging\n");
		if (m_BluetoothService == null)
			return;
		try {
			m_BluetoothService.send(Message.obtain(null, BluetoothService.MESSAGE_LOG_ENABLE));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set connection time in mm:ss format
	 * @param time - time in seconds 
	 */
    private void setConnectionTime(long time) {
		String s;
		// For example, 125 gives "02:05".
		long min = time / 60;
		long sec = time % 60;
		s = String.format("%02d:%02d", min, sec);
		m_txtConnectionTime.setText(s);
    }
    
    /**
     * Only names matched by isDeviceLaserchamp get the lc_mode setting; others get nothing.
     */
    private void setExtraParams() {
    	Message	msg = null;
    	Bundle data = null;
		if (m_strName1 != null && isDeviceLaserchamp(m_strName1)) {
	    	try {
	    		msg = Message.obtain(null, BluetoothService.MSG_SET_EXTRA_PARAMS);
				data = new Bundle();
	    		data.putBoolean("lc_mode", lc_mode);
				msg.setData(data);
				msg.arg1 = 0;
				m_BluetoothService.send(msg);
			} catch (RemoteException e) {
				Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
			}
    	}
    }
	
    
	/**
	 * Used from Honeycomb on, in place of the custom title.
	 */
	@SuppressLint("NewApi")
	private void updateActionBarStatus(int state) {
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle("SerialMagic Gears");
		actionBar.setSubtitle(BluetoothThread.getStateString(state));
	}    

	/**
	 * Hands dbStr to handler, so debug(String) runs on the main thread whichever thread calls
	 * this.
	 */
	public void Debug(String dbStr)
	{
	   Message m= Message.obtain();
	   m.obj=dbStr;
	   m.what=MSG_TYPE_DEBUG;
	   handler.sendMessage(m);
		
	}
	private void test2()
	{
		
	}
		
	/**
	 * Builds the device ID used by registration: the telephony device ID when one is available,
	 * otherwise the WiFi MAC without dots or colons, then padded to 16 characters.
	 */
	String detectDeviceID(Context context)
	{
		String deviceID = "";
		
		Logger.gLogger.putt("detectDeviceID\n");
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, which falls through to the MAC path below.
		if (tm != null)
			deviceID = tm.getDeviceId();
		
		if (deviceID == null || tm == null)
		{
			String mac;
			
			mac = getWiFiMAC();
			// detectWiFiMAC can return null, which is replaced by a fixed placeholder; an
			// exception inside getWiFiMAC gives an empty string instead.
			if (mac == null)			
			{
				Logger.gLogger.putt("Unable to get WIFi MAC\n");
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
		// A 12-digit MAC gets 4 leading zeros and a 15-digit ID gets 1. An ID of 16 or more
		// characters keeps its length, except that "0x" is removed.
		if (addZeros > 0)
		{
			for (int i = 0; i < addZeros; i++)
				deviceID = "0"+deviceID;
		}
		else
		{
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
	
	/**
	 * Turns WiFi on first when it is off, then reads the MAC from the connection info. Any
	 * exception returns "".
	 */
	String getWiFiMAC()
	{
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		try
		{
			if (!wm.isWifiEnabled())
				wm.setWifiEnabled(true);
			
			return detectWiFiMAC(wm);
		}
		catch (Exception e)
		{
			Logger.gLogger.putt("can't get wifi info: %s\n", e.toString());
			return "";
		}
	}
	
	/**
	 * Scales 17 by the display density, giving 34 at density 2.0. mContext must be set.
	 */
	public int getDefaultFontSize()
	{
		int fontSize = 17;

		fontSize = (int) (fontSize * mContext.getResources().getDisplayMetrics().density);

		return fontSize;
	}
	
	/**
	 * Static so other activities can use it. The message goes into m_strProgressMessage, which
	 * onCreateDialog reads when it builds the dialog for id.
	 */
	public static void showProgressDialog(Activity activity, int id, String msg)
	{
		Logger.gLogger.putt("SerialMagicGears.showProgressDialog: %s\n", msg);
		m_strProgressMessage = msg;
		activity.showDialog(id);
	}
	
	
    /**
     * Broadcasts an app-state query carrying this app's name and m_UUID. The receiver, registered
     * earlier in onCreate, listens for the same query, so this instance also answers itself; its
     * own reply carries the same UUID and is ignored.
     */
    protected void getOtherAppState() 
    {
    	Logger.gLogger.putt("SerialMagicGears.geOtherAppState\n");
    	
    	Intent i = new Intent("com.garrobex.mobilelist.action.STATEQUERY");
    	i.putExtra("appname", "SerialMagic Gears");
    	i.putExtra("UUID", m_UUID.toString());
    	
    	this.sendBroadcast(i);
    }
	
	
	/**
	 * Retry reconnects slot 0 to m_strAddress1; Cancel turns the reconnect button back into a
	 * connect button.
	 */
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
				m_bReconnectButton = false;
				btnConnect.setText(R.string.connect);
			}
		});
		
		mAlertDialog.show();
	}	
	
	/**
	 * Yes broadcasts EXITQUERY carrying this app's name; the receiver here exits only for a
	 * different name, so the query does not close this app. No closes this activity.
	 */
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
				Logger.gLogger.putt("User tapped No - quit from SMG.\n");
				finish();
			}
		});
		
		mAlertDialog.show();
	}
	
	/**
	 * Yes runs Exit; No does nothing.
	 */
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
	
 	/**
 	 * Unregisters from and stops the service, then releases the receiver, database and logs, then
 	 * finishes. onDestroy afterwards calls releaseResource a second time.
 	 */
 	protected void Exit()
	{
	Logger.gLogger.putt("SerialMagicGears.Exit\n");
    	
	unbindBluetoothService();
	releaseResource();
    this.finish();
	}	
	
    public void debug(String s) {
    }
    
    
    protected void doNotification(int state) 
    {
    	// Vibration (entries 1 and 3) happens for any state. The sound (entries 2 and 3) is the
    	// connect sound for state 3 and the disconnect sound for any other state.
    	if (connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[1]) || connection_notify.equalsIgnoreCase(NOTIFY_CONNECTION_LIST[3])) 
    		doVibrate(250);
    	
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

    /**
     * Pre-Honeycomb counterpart of updateActionBarStatus; mTitle is the right-hand title view set
     * in onCreate.
     */
    private void updateConnectionTitle(int state) 
    {
    	mTitle.setText(BluetoothThread.getStateString(state));
    }
    
    /**
     * MediaPlayer.create returns null when the resource cannot be played, and then nothing starts.
     */
    protected void doPlaySound(int resouce) 
    {
    	final MediaPlayer mp = MediaPlayer.create(this, resouce);
    	if (mp != null)
    		mp.start();
    }
    
    protected void doVibrate(long duration) 
    {
    	Logger.gLogger.putt("doVibrate");
    	((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
    }
    
	/**
	 * Sends the string's bytes in the platform default charset.
	 */
	void doSendCommand(String cmd)
	{
		Logger.gLogger.putt("SerialMagicGears.doSendCommand - %s\n", cmd);
		doSendCommand(cmd.getBytes());
	}
	
	/**
	 * Sends raw bytes to slot 0 only while it is connected; otherwise it logs and shows a toast.
	 */
	void doSendCommand(byte[] cmd)
	{
		Log.d("SerialMagicGears", "doSendCommand");
		Logger.gLogger.putt("SerialMagicGears.doSendCommand - bytes\n");
		
		if (m_iStatus1 != 3)	// not connected
		{
			Logger.gLogger.putt("Scanner is not connected. quit\n");
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		
		Message msg = Message.obtain(null, BluetoothService.MSG_SEND_DATA);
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
	
	/**
	 * Asks the device on slot 0 to scan. Barcode-type names get MSG_SCAN. RFID-type names get
	 * MSG_RFID_START_SEARCHTAGS with the tag type, format and reading options. Names in neither
	 * group get nothing.
	 */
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
				Message msg = Message.obtain(null, BluetoothService.MSG_SCAN);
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
				Message msg = Message.obtain(null, BluetoothService.MSG_RFID_START_SEARCHTAGS);
				Bundle data = new Bundle();
				data.putString("tag_type", m_strTAG);
				data.putString("posting_format", m_strFormat);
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
    
    /**
     * showdevices true opens the device list for setup step 2; false reconnects to m_strAddress1
     * for step 3.2.
     */
    protected void askForPowerOnBluesnap(final boolean showdevices, String message)
    {
    	Builder mAlertDialog = new Builder(this);
    	
    	Logger.gLogger.putt("askForPowerOnBluesnap\n");
    	
    	mAlertDialog.setTitle("BlueSnap Setup");
    	mAlertDialog.setMessage(message);
    	mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (showdevices)
					showSelectDevice(REASON_CONNECT, false, "BlueSnap Setup: Tap BlueSnap");
				else 
					connectDisconnect(m_strAddress1, 0, 1);				
			}
		});
		
		mAlertDialog.show();
    }
    
    /**
     * OK switches to CONNECT_MODE_BLUESNAP_2 before asking for power-on, so the next
     * STATE_CONNECTED runs setup again in mode 2.
     */
    protected void askForPowerOffBluesnap()
    {
    	Builder mAlertDialog = new Builder(this);
    	
    	mAlertDialog.setTitle("BlueSnap Setup");
    	mAlertDialog.setMessage("Step 3.1: Power down BlueSnap to be setup");
    	mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				m_iConnectMode = CONNECT_MODE_BLUESNAP_2;
				askForPowerOnBluesnap(false, "Step 3.2: Power on BlueSnap to be setup");				
			}
		});
		
		mAlertDialog.show();    	
    }
    
	/**
	 * Unregisters from the service while the messenger still works, then unbinds once, then stops
	 * the service that bindBluetoothService may have started.
	 */
	private void unbindBluetoothService()
	{
		Logger.gLogger.putt("unbindBluetoothService [BEGIN]\n");
		
		if (m_BluetoothService != null)
		{
			try 
			{ 
				Logger.gLogger.putt("before sending UNREGISTER message\n");
				
				Message msg = Message.obtain(null, BluetoothService.MSG_UNREGISTER_CLIENT);	// unregister client
				msg.replyTo = mMessenger;
				m_BluetoothService.send (msg);
				
				Logger.gLogger.putt("after sending UNREGISTER message\n");
			}
			catch (RemoteException e) 
			{
				Logger.gLogger.putt("remoteexception: %s\n", e.toString());
			}
		}
		
		if (m_bBinded) 
		{
			Logger.gLogger.putt("before unbindService\n");
			unbindService(this.mConnection);
			m_bBinded = false;
		}
		
		Logger.gLogger.putt("after unbindService\n");
		
		stopService(new Intent(this, BluetoothService.class));
		
		Logger.gLogger.putt("unbindBluetoothService [END]\n");
	}
	
	/**
	 * Updates device_sn in the rows for one address. The quote doubling keeps the address inside
	 * the SQL literal, as in getSNFromDB.
	 */
	private void updateSNInDB(String scanner_id, String sn)
	{
		mHelper.updateData("main", "device_sn", sn, "device_addr='"+String.valueOf(scanner_id).replace("'", "''")+"'");
	}
    


	/**
	 * Broadcasts a launcher request to add a home-screen shortcut that reopens this activity, then
	 * clears install_shortcut.
	 */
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
		
		install_shortcut = false;
	}
	
	/**
	 * Requests removal of a shortcut with the same name and target intent.
	 */
	private void uninstallShortcut()
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, this.getClass().getName());
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SerMagic Gears");
		intent.putExtra("duplicate", false);
		
		intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		this.sendBroadcast(intent);
	}
	
	/**
	 * Shows one OK dialog, dismissing any earlier warning still on screen. show can throw when the
	 * activity window is gone; that is caught and logged.
	 */
	private void showWarning(String msg) 
 	{	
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
 			warningDialogAd = warningDialog.show();
 		}
 		catch (Exception e) 
 		{
 			Logger.gLogger.putt("show warning dialog exception: %s\n", e.toString());
 		}
 	}	
	
    /**
     * Rewrites the data column's header with col1_name.
     */
    private void setupMG() 
    {
    	m_Grid.setText(0, 1, col1_name);
    }  	
    

	
	/**
	 * Opens DeviceListActivity with the title, the reason, the last connected address, the two
	 * setup addresses and whether to mark the last address. The result arrives as
	 * REQUEST_SELECT_DEVICE.
	 */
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
       
       
        startActivityForResult(serverIntent, REQUEST_SELECT_DEVICE);		
	}
	
	
	/**
	 * Broadcast to the keyboard companion when this app starts; stopKeyboard sends the matching
	 * stop.
	 */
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
	
	/**
	 * Sent when the service reports MSG_FBTA.
	 */
	private void toggleSMKKeyboard()
	{
		Logger.gLogger.putt("SerialMagicGears.toggleSMKKeyboard\n");
		Intent i = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD");
		sendBroadcast(i);
	}
	
	
	/**
	 * Opens the screen that shows a connect barcode for the chosen device.
	 */
	private void showMakeConnectBarcode(String address, String name)
	{
		Logger.gLogger.putt("SerialMagicGears.showMakeConnectBarcode\n");		
		Intent intent = new Intent(this, MakeConnectBarcodeActivity.class);
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, name);
		startActivity(intent);
	}	
	
	/**
	 * Shows the waiting label and asks the service to listen for an incoming connection on slot,
	 * replying to handler.
	 */
	private void startWaitConnection(int slot)
	{
		Message msg = Message.obtain(null, BluetoothService.MSG_WAIT_CONNECTION);
		
		showWaitConnectionLabel();
	        
		msg.replyTo = mMessenger;
		msg.arg1 = slot;
		
		try
		{
			m_BluetoothService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the setup request with the remote address stripped of colons, the PIN, and the
	 * auto-connect and authentication flags.
	 */
	private void setupBluesnap(int slot, String remoteAddr, boolean scanfob_autoconnect)
	{
		Logger.gLogger.putt("SerialMagicGears.setupBluesnap\n");
		Logger.gLogger.putt("Addr: %s\n", remoteAddr);
		Logger.gLogger.putt("autoconnect: %s\n", scanfob_autoconnect ? "true" : "false");
		
		Message msg;
		Bundle data = new Bundle();
		
		try
		{
			msg = Message.obtain(null, BluetoothService.MSG_BLUESNAP_SETUP);
			msg.replyTo = mMessenger;
			msg.arg1 = slot;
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
	
	/**
	 * Requires m_BtAdapter. It shows this phone's own Bluetooth address, which the scanner is to
	 * connect to.
	 */
	private void showWaitConnectionLabel()
	{
		m_txtWaitConnection.setVisibility(View.VISIBLE);
        String waitString = "This devices Bluetooth address " + m_BtAdapter.getAddress() +
        		" is waiting for connection from " + "Scanfob\u00ae" + 
        		" or other brand scanner";
        
        m_txtWaitConnection.setText(waitString);			
           
	}
	
	/**
	 * Setup needs slot 0 disconnected; otherwise it only shows a toast.
	 */
	private void showSetupBluesnap()
	{
		Logger.gLogger.putt("showSetupBluesnap\n");
		
		if (m_iStatus1 != 3)	// not connected
		{
			Intent serverIntent = new Intent(this, SetupBluesnapActivity.class);
			startActivityForResult(serverIntent, REQUEST_SETUP_BLUESNAP);
		}
		else
			Toast.makeText(this.getApplicationContext(), "SerialMagic must not be connected to any device to use this feature.", Toast.LENGTH_LONG).show();
	}


	/**
	 * Decides whether data from address and name may be posted. Registration, or a passed online
	 * validation under the internet license, allows everything; otherwise the name picks one
	 * device check. A failed check still passes unless the failure count is a multiple of 3.
	 */
	public Boolean isGenuine(String address, String name)
	{
		Boolean result = false;
		if(isRegistered() > 0) {
            return true;
        }
        if(m_bInternetLicense && m_bValidDevice) {
            return true;
        }
		// A null address or name skips every device check and goes straight to the failure
		// counter.
		if((address != null) && (name != null)) {
			if(isDeviceCS3070(name)) {
				result = CheckScannerLicense.validCS3070Name(address, name);
            }
			if(isDeviceScanfobUHF(name)) {
                result = CheckScannerLicense.validScanfobUHFName(address, name);
            }
			// The CS3070 and UHF checks are separate ifs and the else-if chain starts here, so a
			// name matched by isDeviceScanfobUHF still goes through the chain, and a later match
			// there would replace its result.
			if(isDeviceScanfobHF(name)) {
                result = CheckScannerLicense.validScanfobHFName(address, name);
            }
			else if(isDeviceScanfob(name)) {
                result = CheckScannerLicense.validScanfobName(address, name);
            }
            else if(isDeviceScanfob2Di(name)) {
                result = CheckScannerLicense.validScanfob2DiName(address, name);
            }
			else if(isDeviceScanfob2002i(name)) {
				result = CheckScannerLicense.validScanfob2002iName(address, name);
            }
			else if(isDeviceRestock(name)) {
                result = CheckScannerLicense.validRestockName(address, name);
            }
			else if(isDeviceKDC(name)) {
                Logger.gLogger.putt("KDC token: %s\n", m_strScannerToken);
                Logger.gLogger.putt("KDC addr: %s\n", address);
				result = CheckScannerLicense.validKDC200Token(address, m_strScannerToken);
            }
		}
		// Counts failures in scans: failures 1 and 2 pass, failure 3 is blocked, and failure 9 is
		// blocked and also shows the unlicensed warning. scans is not reset anywhere in this
		// class.
		if(result == false) { // didn't check out...
			scans++;
            if((scans % 3) != 0) result = true; // only block 1 out of 3
			if((scans % 9) == 0)
				showWarning("SerialMagic Gears is UNLICENSED.");
		}

		return result;
	}


	/**
	 * Reads every setting from MGPREFS. Where the default is the field itself, a missing key keeps
	 * the value already in memory; where the default is fixed, the field is reset to it.
	 */
	public void loadPreferences()
	{
		SharedPreferences sp = getSharedPreferences(MGPREFS, Activity.MODE_PRIVATE);
        m_bShowSplash = sp.getBoolean("show_splash", true);
        packet_mode_on = sp.getBoolean("packet_mode_on", true);
        // savePreferences writes only some of these keys; the others are read here but never
        // written in this class.
        bt_auto_reconnect = sp.getBoolean("bt_auto_reconnect", bt_auto_reconnect);
        vibrate_on_scan = sp.getBoolean("vibrate_on_scan", true);
        launch_on_reboot = sp.getBoolean("launch_on_reboot", true);
        showBatt = sp.getBoolean("show_batt", showBatt);
        logging_on = sp.getBoolean("logging", true);
        logging_size = (long)sp.getLong("logging_size", 4096);
        save_scan = sp.getBoolean("save_scan", false);
        lc_mode = sp.getBoolean("lc_mode", lc_mode);
        use_alternate_keyboard = sp.getBoolean("use_alternate_keyboard", use_alternate_keyboard);
        check_for_NFC = sp.getBoolean("check_for_NFC", check_for_NFC);
        install_shortcut = sp.getBoolean("install_shortcut", true);
		m_bRawDataPosting = sp.getBoolean("raw_data_posting", m_bRawDataPosting);
		m_bPrefix0 = sp.getBoolean("prefix0", m_bPrefix0);
		m_bInternetLicense = sp.getBoolean("internet_license", false);

		// getInt returns an int, which is autoboxed into the Integer fields.
		action_byte = (Integer)sp.getInt("action_byte", (int)0x0d); // default is ENTER
		start_byte = (Integer)sp.getInt("start_byte", (int)0x00); // default is NULL

        m_iClipAtStart = (Integer)sp.getInt("filter_clip_at_start", m_iClipAtStart);
        m_iClipAtEnd = (Integer)sp.getInt("filter_clip_at_end", m_iClipAtEnd);
        connection_notify = (String)sp.getString("connection_notify", connection_notify);
        m_strScannerSN = (String)sp.getString("btsn", "Unknown");
        m_strLastConnectedAddr = (String)sp.getString("last_addr", "");
		m_strLastBlueSnapAddr = (String)sp.getString("last_bluesnap_addr", "");
		m_strBsRemoteAddr = (String)sp.getString("bluesnap_remote_addr", "");

		col1_name = (String)sp.getString("col1_name", col1_name);
		m_strRegKey = (String)sp.getString("reg_key", "");
		last_address = (String)sp.getString("last_address", "");

		send_bcast_scans = (Boolean)sp.getBoolean("send_bcast_scans", true);

		m_strIslLogin = (String)sp.getString("isl_user", "");
		m_strIslPass = (String)sp.getString("isl_pass", "");
		m_strTAG = (String)sp.getString("tag_type", m_strTAG);
		m_strFormat = (String)sp.getString("posting_format", m_strFormat);
		m_bRfidConstantRead = (Boolean)sp.getBoolean("rfid_constant_read", m_bRfidConstantRead);
		m_bRfidToggleIosKeyboard = (Boolean)sp.getBoolean("rfid_toggle_ios_keyboard", m_bRfidToggleIosKeyboard);
		m_bFilterSeeAsNew = (Boolean)sp.getBoolean("filter_see_as_new", m_bFilterSeeAsNew);
		m_bReadUserData = (Boolean)sp.getBoolean("rfid_read_user_data", m_bReadUserData);
		m_iFilterSeeAsNew = (int)sp.getInt("filter_see_as_new_value", m_iFilterSeeAsNew);
        m_iPower = (int)sp.getInt("rfid_power", m_iPower);
		m_iScanningTime = (int)sp.getInt("rfid_scanning_time", m_iScanningTime);
		m_iIntervalTime = (int)sp.getInt("rfid_interval_time", m_iIntervalTime);
		m_bDontPostDup = (Boolean)sp.getBoolean("rfid_dont_post_dup", m_bDontPostDup);
		m_bBeep = (Boolean)sp.getBoolean("rfid_beep", m_bBeep);
        m_strNfcFormat = sp.getString("nfc_posting_format", "");
		m_strScanfobNfcMode = sp.getString("scanfob_nfc_mode", "");

		// The "volume_up_enable" flag only sets trigger 1's default: when "trigger1_key" is
		// missing, true makes it Volume-Up and false disables it.
		boolean b1 = sp.getBoolean("volume_up_enable", false);
		strTrigger1 = (String)sp.getString("trigger1_key", TRIGGER_KEYS[b1 ? 1 : 0]);
		strTrigger2 = (String)sp.getString("trigger2_key", TRIGGER_KEYS[0]);
		strTrigger3 = (String)sp.getString("trigger3_key", TRIGGER_KEYS[0]);
		strTrigger4 = (String)sp.getString("trigger4_key", TRIGGER_KEYS[0]);

		strCommand1 = (String)sp.getString("trigger2_command", strCommand1);
		strCommand2 = (String)sp.getString("trigger3_command", strCommand2);
		strCommand3 = (String)sp.getString("trigger4_command", strCommand3);

		bTrigger2Hex = (boolean)sp.getBoolean("trigger2_hex", bTrigger2Hex);
		bTrigger3Hex = (boolean)sp.getBoolean("trigger3_hex", bTrigger3Hex);
		bTrigger4Hex = (boolean)sp.getBoolean("trigger4_hex", bTrigger4Hex);
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
		    // Request 10 is REQUEST_REGISTRATION. After an OK result, the menu icon shows what
		    // isRegistered now returns; REG_RESULT_RVW instead starts doRVW. mgMenu must exist at
		    // this point.
		    case 10: // registration
			    if (resultCode == RegisterActivity.REG_RESULT_OK) {
				    loadPreferences();
					Logger.gLogger.putt("after registration\n");
					if (isRegistered() > 0) {
                        Toast.makeText(this, "SerialMagic is REGISTERED", Toast.LENGTH_LONG).show();
                        mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_registered);
                    } else {
                        mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_unregistered);
                        Toast.makeText(this, "Key is invalid", Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RegisterActivity.REG_RESULT_RVW) {
                    loadPreferences();
                    doRVW();
                }
                break;

            case REQUEST_SELECT_DEVICE: // select device
                // When DeviceListActivity returns with a device to connect
                Logger.gLogger.putt("REQUEST_SELECT_DEVICE\n");
                if (resultCode == Activity.RESULT_OK) {
                    Logger.gLogger.putt("Result is OK\n");
                    // With EXTRA_WAIT_CONNECTION set, the phone waits for the scanner to connect
                    // on the chosen slot instead of connecting out.
                    boolean connectNow = data.getExtras().getBoolean(DeviceListActivity.EXTRA_WAIT_CONNECTION, false);
                    // Get the device MAC address
                    last_address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the device name
                    String sName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                    int nIndex = data.getExtras().getInt("com.garrobex.serialmagic.gears.scanner_id");
                    int nPurpose = data.getExtras().getInt("com.garrobex.serialmagic.gears.reason");

                    if (connectNow) {
                        startWaitConnection(nIndex);
                    } else if (nPurpose == REASON_CONNECT) {
                        // scanner_id 0 fills the slot 0 name and address; any other value fills
                        // the slot 1 pair.
                        if (nIndex == 0) {
                            m_strAddress1 = last_address;
                            m_strName1 = sName;
                        } else {
                            m_strAddress2 = last_address;
                            m_strName2 = sName;
                        }
                        try {
                            assert(last_address != null && last_address.length() > 0);
                            // The assert only runs when assertions are enabled; exceptions from
                            // the send are logged.
                            connectDisconnect(last_address, 0, 1);
                        } catch(Exception ee) {
                            Logger.gLogger.putt("exception try to connect to device: %s\n", last_address);
                        }
                    }
                    else if (nPurpose == REASON_MAKE_BARCODE) { // need to show the connect barcode
                        showMakeConnectBarcode(last_address, sName);
                    }
                }
                break;

            case REQUEST_ENABLE_BT: // enable bluetooth
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
					if(m_bWaitingForBluetooth == true) doConnect(false);
					// Cleared whether or not a connect was waiting.
					m_bWaitingForBluetooth = false;
				} else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d("SerialMagicGears", "BT not enabled");
                    Toast.makeText(this, "Can't enable Bluetooth.", Toast.LENGTH_SHORT).show();
                }
                break;

		    // The tag id returned by WriteTagActivity is written through writeId.
		    case REQUEST_WRITE_TAG: // NFC write
			    if (resultCode == Activity.RESULT_OK) {
				    if (data != null) {
					    String tag = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
						writeId(tag);
					} else {
                        Toast.makeText(this, "No TAG defined", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            // Closing the options screen resumes posting, reloads settings, reconfigures the data
            // filter and the log, and pushes the new settings to a connected device.
            case REQUEST_SET_OPTIONS: // settings
			    m_bNoPost = false;
                loadPreferences();
                m_DataFilter.setIgnoreDuplicates(m_bFilterSeeAsNew ? DataFilter.SEE_AS_NEW : DataFilter.NEVER_POST);
                m_DataFilter.setSeeAsNewAfter(m_iFilterSeeAsNew);

				// Packet framing may have changed, so a connected slot 0 gets fresh packet
				// settings.
				if((m_iStatus1 == 3)) sendPacketSettings(0); // connected
				// Opens the file log with the configured size limit if it is not already open, and
				// asks the service to log as well. Turning logging off only closes the local log.
				if(logging_on) {
					if(!Logger.gLogger.isOpened()) { // open log
						Logger.gLogger.setFileLengthLimit(logging_size);
						Logger.gLogger.open(SDCARD_PATH+"/SMGearsLog.txt", true);
						Logger.gLogger.putt("=== Start log ===\n");
					}
					serviceEnableLogging(); // inform service we need logging...
				} else {
					if(Logger.gLogger.isOpened()) Logger.gLogger.close();
				}
				if((m_iStatus1 == 3)) { // connected
					if(isDeviceScanfob(m_strName1)) {
						Bundle b = new Bundle();
						b.putBoolean("beep", m_bBeep);
						b.putBoolean("show_batt", showBatt);
						doConfigureScanner(b);
					}
					// RFID-capable names get the full reader settings again. UHF and HF names in
					// constant read mode also get a warning first.
					if(isDeviceScanfobUHF(m_strName1) || isDeviceScanfobHF(m_strName1) || isDeviceIP30(m_strName1) ||
					        isDeviceFS900(m_strName1) || isDeviceIdBlue(m_strName1) || isDeviceScanfobN330B(m_strName1) || isDeviceVWand(m_strName1)) {
						if(isDeviceScanfobUHF(m_strName1) || isDeviceScanfobHF(m_strName1)) {
							if(m_bRfidConstantRead) showWarning("When Scanfob HF and Scanfob UHF are in constant read mode, the yellow LED will flash constantly to show the reader is reading. Hold the reader near the tag to read it");
						}
						// send the reader configuration to the service
						Message msg = Message.obtain(null, BluetoothService.MSG_RFID_SET_SETTINGS);
						Bundle b = new Bundle();
						b.putString("posting_format", m_strFormat);
						b.putBoolean("rfid_constant_read", m_bRfidConstantRead);
						b.putBoolean("rfid_dont_post_dup", m_bDontPostDup);
						b.putBoolean("rfid_read_user_data", m_bReadUserData);
						b.putBoolean("rfid_toggle_ios_keyboard", m_bRfidToggleIosKeyboard);
						b.putBoolean("beep", m_bBeep);
						b.putBoolean("show_batt", showBatt);
						b.putInt("rfid_power", m_iPower);
						b.putInt("rfid_scanning_time", m_iScanningTime);
						b.putInt("rfid_interval_time", m_iIntervalTime);
						b.putInt("rfid_scanfob_nfc_mode", m_strScanfobNfcMode.contentEquals("ISO 15693") ? 1 : 2);
						b.putString("tag_type", m_strTAG);
						msg.setData(b);
						msg.arg1 = 0;
						try {
							m_BluetoothService.send(msg);
						}
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			// Setup step 1: stores the chosen remote address, PIN and flags, switches to mode 1,
			// and asks the user to power on the device to be set up.
			case REQUEST_SETUP_BLUESNAP: // setup BlueSnap
				Logger.gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_SETUP_BLUESNAP\n");
				if (resultCode == Activity.RESULT_OK) {
                    m_iConnectMode = CONNECT_MODE_BLUESNAP_1;
					m_strBsRemoteAddr = data.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_ADDRESS);
					m_strBsPin = data.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_PIN);
					m_bBsAutoConnect = data.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTOCONNECT, false);
					m_bBsAuthen = data.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTHEN, false);
					askForPowerOnBluesnap(true, "Step 2: Power up BlueSnap to be setup");
				}
                break;

		    case REQUEST_ASK_BTRC: // ask BTRC
                Logger.gLogger.putt("REQUEST_ASK_BTRC\n");
                if (resultCode == Activity.RESULT_OK) {
                    Logger.gLogger.putt("Result is OK\n");
                    if (data != null) {
                        // Defaults to true when the extra is missing, so an OK result without it
                        // still connects.
                        boolean bData = data.getBooleanExtra("com.garrobex.serialmagic.gears.btrc_message_data", true);
                        if (bData) {
                            Logger.gLogger.putt("try to connect to device: %s\n", m_strName1);
                            m_bManualConnect = false;
                            try {
                                assert(m_strAddress1 != null);
                                connectDisconnect(m_strAddress1, 0, 1);
                            } catch(Exception ee) {
                                Logger.gLogger.putt("connectdisconnect exception: %s\n", ee.toString());
                            }
                        }
                    }
                }
                break;

            // Request 12 is REQUEST_RVW. The returned message is shown, and the registration icon
            // is refreshed from the reloaded key.
            case 12: // RVW
                Logger.gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_RVW\n");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String sMessage = data.getStringExtra("msg");
                        Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
						loadPreferences();
						if(isRegistered() > 0) {
                            mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_registered);
                        } else {
                            mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_unregistered);
                        }
					}
                }
                break;

            case REQUEST_ISL_UPLOAD: // iScanList upload
                Logger.gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_ISL_UPLOAD\n");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
						String sMessage = data.getStringExtra("msg");
                        Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Sends the grid to the upload screen and optionally clears it.
            case REQUEST_SET_ISL_OPTIONS: // iScanList upload, requested by the user
                loadPreferences();
                if (resultCode == Activity.RESULT_OK && data != null && !isl_upload_pending) {
                    isl_upload_pending = false;
                    Boolean bUploadOk = data.getBooleanExtra("upload_ok", false);
                    boolean bClearGrid = data.getBooleanExtra("clear_grid", false);
                    if (bUploadOk) {
                        Intent uploadIntent = new Intent(this, iScanListUploadActivity.class);
                        Bundle b = new Bundle();
                        b.clear();
                        ArrayList<String> rows = new ArrayList<>();
                        int rowCount = m_Grid.getRowCount();
                        int colCount = m_Grid.getColCount();
                        // row 0 is the header
                        for (int row = 1; row < rowCount; row++) {
                            // Column 0 (the scan number) is left out: with two columns, a row
                            // whose scan is "ABC" is sent as ":ABC".
                            String sRow = "";
                            sRow.concat(m_Grid.getText(row, 1));
                            for (int col = 1; col < colCount; col++) {
                                sRow = sRow + ":" + m_Grid.getText(row, col);
                            }
                            rows.add(sRow);
                        }
                        b.putStringArrayList("com.garrobex.serialmagic.gears.isldata2", rows);
                        uploadIntent.putExtras(b);
                        startActivityForResult(uploadIntent, REQUEST_ISL_UPLOAD);
                    }
                    // Keeps only the header row and restarts the numbering at 1.
                    if (bClearGrid) {
                        currentScanIndexRow = 0;
                        m_Grid.setRowCount(1);
                    }
                }
                break;

            // Blocks the main thread for one second and reloads settings, then falls into the grid
            // case, which waits and reloads again.
            case REQUEST_API_GEARS: // advanced settings
                try {
                    Thread.sleep(1000);
                } catch(Exception ee) {
                }
                loadPreferences();
                // fall through
            case REQUEST_SETUP_GRID:
                try {
                    Thread.sleep(1000);
                } catch(Exception ee) {
                }

                loadPreferences();
                runOnUiThread(returnRes);
                // Set here for the first scan after grid setup.
                first_scan_after_setup_grid = true;
                runOnUiThread(returnRes);
				break;

			// The typed message is sent as text to slot 0; sendMessage sends it only while
			// connected.
			case REQUEST_SEND_MANUAL_MESSAGE: // BT message
		        if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String sMessage = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
                        sendMessage(sMessage);
                    } else Toast.makeText(this, "No payload", Toast.LENGTH_SHORT).show();
                }
                break;
        }
	}


	@Override
	public void onConfigurationChanged(Configuration paramConfiguration)
	  {
	    super.onConfigurationChanged(paramConfiguration);
	    Logger.gLogger.putt("SerialMagicGears.onConfigurationChanged\n");
	  }

    /** Called when a managed dialog is first shown */
    protected Dialog onCreateDialog (int id){
    	// Builds the managed dialogs for showDialog. The progress ids are rebuilt on each show
    	// because hideProgressDialog removes them.
    	switch (id) {
    	case DIALOG_NAG_SCREEN: // nag dialog
			// Create Dialog
				nagDialog = new Dialog(this);
				builder = new AlertDialog.Builder(this);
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
				
        // Spinner with a Stop button, which asks the service to stop tag searching on slot 0 and
        // then removes the dialog.
        case DIALOG_PROGRESS_DIALOG: // progress dialog
            m_ProgressDlg = new ProgressDialog(this);
            m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_ProgressDlg.setMessage(m_strProgressMessage);
            m_ProgressDlg.setButton("Stop",new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                	Logger.gLogger.putt("cancel progress dialog\n");
                	// ask the service to stop the current operation
                   	Message msg = Message.obtain(null, BluetoothService.MSG_RFID_STOP_SEARCHTAGS);
					msg.setData(new Bundle());
					msg.arg1 = 0;
					try {
						m_BluetoothService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            		hideProgressDialog(DIALOG_PROGRESS_DIALOG);
                   					} 
               });
        	return m_ProgressDlg;

        case DIALOG_PROGRESS_WAIT_TAG: // progress dialog while waiting for a tag
        	Logger.gLogger.putt("try to create progress wait tag\n"  );
        	// Built on the static RfidOptionsActivity instance, so it appears over that screen.
        	// Cancelling it turns constant read off.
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

    /**
     * Keeps the menu so handler and onActivityResult can update its icons later. The icons start
     * from isRegistered and from slot 0's state.
     */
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
        
        // Installs GlobalExceptionHandler as the default handler for uncaught exceptions on all
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        
    	Log.i("SerialMagicGears", "+++ ON CREATE +++");
    	
    	Intent intent;
    	ApplicationInfo appInfo;
    	
    	// Preferences are loaded first because the logging flag and size used below come from
    	// them.
    	loadPreferences();
    	 
    	// Without mounted storage nothing else is set up and the activity finishes; onDestroy
    	// checks the same condition.
    	if( ! isSdPresent() ){
    		Toast.makeText(getApplicationContext(), "SD card is not present or mounted to PC.\nQuit", Toast.LENGTH_LONG).show();
            finish();

    	} else {
    		
    	
    	// Rebuilds the folder and database paths from the unmodified external storage path.
    	SerialMagicGears.FOLDER_PATH = Environment.getExternalStorageDirectory().toString()+"/SerialMagicGears_files";
    	SerialMagicGears.DEVICE_DB = SerialMagicGears.FOLDER_PATH+"/devices.sql";
    	 
        // Open Logger if it was requested   
        if (logging_on && !Logger.gLogger.isOpened()){
         		// Opens the file log with the configured size limit, appending to SMGearsLog.txt.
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
       	// A non-null LAUNCHER extra marks a start by another app; the end of onCreate then moves
       	// this task to the back.
       	m_strLauncherApp = intent.getStringExtra ("com.garrobex.serialmagic.gears.LAUNCHER");
		
		String action = intent.getAction(); 
		// An OPEN launch while the receiver is already registered skips the rest of setup.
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
			
		// All of the setup below runs only for a fresh launch.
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
            // The version name feeds the log and the toast shown on a title tap; info stays null
            // when the lookup fails.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            VER_INFO = String.format("SerialMagicGears ver: %s", info.versionName);
            Logger.gLogger.putt("%s\n", VER_INFO);

        } catch (PackageManager.NameNotFoundException e) {
        	Logger.gLogger.putt("Can't get version info!\n");
        }
        
       // Open database of devices

        openDevicesDatabase();
        
        // Null on devices without Bluetooth; enableBluetooth then treats that as nothing to
        // enable.
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
               
        // Detect device ID
        m_strDeviceID = detectDeviceID(this); 
        // The device ID must be set here, before any registration check, because
        // CheckRegistrationCode reads it.
        Logger.gLogger.putt("Detected Device ID: %s\n", m_strDeviceID);
        Logger.gLogger.putt("Registration number: %s\n", m_strRegKey );

        // One header row and two columns: the scan number and the data.
        m_Grid = new GridMagic(this, 1, 2); // 1 row 2 cols
        m_Grid.setBackgroundColor(0xaaffffff);

       m_Grid.setText(0, 0, "N");
        m_Grid.setText(0, 1, "Scan");
        m_Grid.setTextSize(this.getDefaultFontSize());
         
        // requestWindowFeature must come before setContentView; the matching setFeatureInt below
        // comes after it.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB){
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
        // Hidden until startWaitConnection shows it.
        m_txtWaitConnection.setVisibility(View.GONE);
        
  // Grids/scrolls      
        mScrollView = (FullScrollView) findViewById(R.id.sv_fscroll);

			// Both check_for_NFC and the NFC feature must hold before the companion package is
			// looked up; if the package is missing, the install offer appears.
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
				// The button always starts a normal connect. When Bluetooth has to be switched on
				// first, the connect resumes from the REQUEST_ENABLE_BT result.
				m_iConnectMode = CONNECT_MODE_NORMAL;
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
				// Clears the grid back to two columns, restarts the numbering, then rewrites the
				// header text.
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
        
        // Before Honeycomb the custom title holds two views: tapping the left one shows the
        // version, and tapping the right one shows the connected device. mTitle ends up pointing
        // at the right view, which updateConnectionTitle writes.
        if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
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
                
        // Binds on a fresh start, or whenever no service messenger exists.
        if ((savedInstanceState == null) || (m_BluetoothService == null)){
        	bindBluetoothService();
			setupMG();
			Toast.makeText(this, "Select an action from the menu", Toast.LENGTH_SHORT).show();
        }

        // Auto-reconnect is turned off while Bluetooth is off; the next onPause saves the false
        // value.
        if ((m_BtAdapter != null) && (!m_BtAdapter.isEnabled()) && bt_auto_reconnect)  {
        	Logger.gLogger.putt("Bluetooth is disabled. Autoreconnect is disabled\n" );
			Toast.makeText(this,"Bluetooth is disabled. Autoreconnect is disabled",Toast.LENGTH_LONG).show();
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

		
        // Registered before getOtherAppState so this instance also receives the replies to its own
        // query.
        broadcastreceiver = new SMGBroadcastReceiver();
        registerReceiver(broadcastreceiver,filter);
        
        // Built here with the loaded filter settings; doMsgRead and the NFC scan branch both rely
        // on it.
        m_DataFilter = new DataFilter();
        m_DataFilter.setIgnoreDuplicates(m_bFilterSeeAsNew?DataFilter.SEE_AS_NEW:DataFilter.NEVER_POST);
        m_DataFilter.setSeeAsNewAfter(m_iFilterSeeAsNew);
        
        getOtherAppState();
        

        // savePreferences stores false afterwards, so the question normally appears only once.
        if (install_shortcut) {
            askForInstallShortcut();
        }

        test2();

        startKeyboard();

        
        // Started by another app: stay in the background.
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
		// releaseResource runs only when storage is mounted, the same condition under which
		// onCreate did its setup.
		if (isSdPresent()) {
			releaseResource();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 
        // Keys bound to a trigger are consumed by returning true, so the default handling (volume
        // change or search) does not run. Unbound keys go on to the default handling.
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
			
		// Back sends the app to the background instead of finishing it, and broadcasts FOCUS.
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
    /**
     * Always false, so showAlert's Connect button always checks last_address for null.
     */
    private static final boolean assertionsOff = false;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With no device address, every key release goes to the default handling.
        if (null == m_strAddress1) {
            return super.onKeyUp(keyCode, event);
        }
        switch (keyCode) {

            // The cases fall through: a volume-up release not bound to any trigger goes on to the
            // volume-down and search checks. It is therefore also consumed when any trigger uses
            // Volume-Down or Search.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (strTrigger1.contentEquals(TRIGGER_KEYS[1])
                        || strTrigger2.contentEquals(TRIGGER_KEYS[1])
                        || strTrigger3.contentEquals(TRIGGER_KEYS[1])
                        || strTrigger4.contentEquals(TRIGGER_KEYS[1])) {
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Cleared on every volume-down release, and on volume-up releases that fall
                // through to here.
                m_bVolumeDownPressed = false;
                if (strTrigger1.contentEquals(TRIGGER_KEYS[2])
                        || strTrigger2.contentEquals(TRIGGER_KEYS[2])
                        || strTrigger3.contentEquals(TRIGGER_KEYS[2])
                        || strTrigger4.contentEquals(TRIGGER_KEYS[2])) {
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_SEARCH:
                if (strTrigger1.contentEquals(TRIGGER_KEYS[3])
                        || strTrigger2.contentEquals(TRIGGER_KEYS[3])
                        || strTrigger3.contentEquals(TRIGGER_KEYS[3])
                        || strTrigger4.contentEquals(TRIGGER_KEYS[3])) {
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.gLogger.putt("SerialMagicGears.onNewIntent: %s\n", intent.getAction());

        // A "start_config" extra asks for device configuration. It is sent with a null bundle, and
        // only while slot 0 is connected.
        boolean start_config = intent.getBooleanExtra("com.garrobex.serialmagic.gears.start_config", false);

        if (start_config) {
            Logger.gLogger.putt("start scanner configure\n");
            if (m_iStatus1 == 3) {
                doConfigureScanner(null);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Device not connected",
                        Toast.LENGTH_LONG).show();
            }
        }
        // Replaces the stored intent, so later getIntent calls (the launcher check on
        // STATE_CONNECTED, onResume) see this one.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item maps to a screen or an action; items not listed here return false so the
        // default handling runs.
        if (item.getItemId() == R.id.apigears) {
            Intent api_gears_activity_intent = new Intent(SerialMagicGears.this,
                    ApiGearsActivity.class);
            startActivityForResult(api_gears_activity_intent, REQUEST_API_GEARS);
        } else if (item.getItemId() == R.id.btscan) {
            // show device list activity
            m_iConnectMode = CONNECT_MODE_NORMAL;
            if (enableBluetooth()) {
                doConnect(false);
            } else {
                m_bWaitingForBluetooth = true;
            }
        } else if (item.getItemId() == R.id.btnWriteTag) {
            if (m_iStatus1 == 3) {
                if (isDeviceScanfobUHF(m_strName1)) {
                    // Tag writing needs a connected isDeviceScanfobUHF device that passes
                    // isGenuine, and that check also counts toward its failure counter.
                    if (isGenuine(m_strAddress1, m_strName1)) {
                        doShowWriteTagDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), "Connected device is not genuine ScanfobUHF or SerialMagicGears is unlicensed.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Connected device is not ScanfobUHF", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.upload) {
            startActivityForResult(new Intent(this, SetISLOptionsActivity.class), REQUEST_SET_ISL_OPTIONS);
        } else if (item.getItemId() == R.id.btnMsg) {
            Intent send_message_intent = new Intent(this, SendMessageActivity.class);
            startActivityForResult(send_message_intent, REQUEST_SEND_MANUAL_MESSAGE);
        } else if (item.getItemId() == R.id.options) {
            // Posting stays paused until the options result clears m_bNoPost.
            m_bNoPost = true;
            Intent options_tab1_intent = new Intent(SerialMagicGears.this, OptionsTab1.class);

            if (m_iStatus1 == 3) {
                options_tab1_intent.putExtra("device_name", m_strName1);
                options_tab1_intent.putExtra("device_addr", m_strAddress1);
            }

            startActivityForResult(options_tab1_intent, REQUEST_SET_OPTIONS);
        } else if (item.getItemId() == R.id.btnRegister) {
            Intent register_intent = new Intent(SerialMagicGears.this, RegisterActivity.class);
            register_intent.putExtra("com.garrobex.serialmagic.gears.reg_type", isRegistered());
            startActivityForResult(register_intent, 10);
        } else if (item.getItemId() == R.id.btnSettings) {
            try {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // Opens the system Bluetooth settings. Request code 0 has no case in
                // onActivityResult.
                startActivityForResult(intent, 0);
            } catch (Exception e) {
                Toast.makeText(SerialMagicGears.this, "The Bluetooth settings is not present", Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.btnExit) {
            askForExit();
        } else if (item.getItemId() == R.id.btnAbout) {
            showSplash();
        } else if (item.getItemId() == R.id.btnMakeConnectBarcode) {
            showSelectDevice(REASON_MAKE_BARCODE, false, "Select a device to make barcode");
        } else if (item.getItemId() == R.id.btnSetupBluesnap) {
            showSetupBluesnap();
        } else if (item.getItemId() == R.id.btnConfigureScanner) {
            if (m_iStatus1 == 3) {
                askForScannerSetup();
            } else {
                Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_LONG).show();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        synchronized (this) {
            Logger.gLogger.putt("SMG onPause\n");
            m_bIsActive = false;
            // Settings are saved on every pause.
            savePreferences();
            super.onPause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (null != menu) {
            // The setup item is shown by default and hidden below while connected, matching the
            // rule in showSetupBluesnap.
            menu.findItem(R.id.btnSetupBluesnap).setVisible(true);
        }

        // State 2 is treated as connecting.
        if (m_iStatus1 == 2) {
            menu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
            menu.findItem(R.id.btscan).setTitle(R.string.connecting);
            btnConnect.setText(R.string.connecting);
        } else if (m_iStatus1 == 3) {
            menu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
            menu.findItem(R.id.btscan).setTitle(R.string.disconnect);
            menu.findItem(R.id.btnSetupBluesnap).setVisible(false);
            btnConnect.setText(R.string.disconnect);
        } else {
            menu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
            menu.findItem(R.id.btscan).setTitle(R.string.connect);
            if (!m_bReconnectButton) {
                btnConnect.setText(R.string.connect);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        synchronized (this) {
            super.onResume();
            Logger.gLogger.putt("SerialMagicGears.onResume\n");
            Log.i("SerialMagicGears", "+ ON RESUME +");
            // Active again, so addScan stops sending scans to the keyboard.
            m_bIsActive = true;
            Log.i("SerialMagicGears", getIntent().getBooleanExtra("com.garrobex.serialmagickeys.ABOUT", false) ? "About" : "not About");
            if (logging_on) ;
        }
    }

    public void onStart() {
        super.onStart();
        Logger.gLogger.putt("SMG onStart\n");
    }

    public void onStop() {
        Log.e("SMG", "onStop() invoked...");
        Logger.gLogger.putt("SMG onStop\n");
        // Inactive from here on, so addScan forwards scans to the keyboard.
        m_bIsActive = false;
        super.onStop();
    }

    /*
     * Read the tag with given ID
     */
    public void readTag(int addr, int cnt, String strId) {
        // Reads cnt units at addr from the tag whose id is strId, on slot 0. The read result comes
        // back to handler, which rebroadcasts it and may post it.
        Message message = Message.obtain(null, BluetoothService.MESSAGE_READ_TAG);
        Logger.gLogger.putt("readTag: %s\n", strId);
        Bundle bundle = new Bundle();
        bundle.putString("id", strId);
        bundle.putInt("offset", addr);
        bundle.putInt("length", cnt);

        message.setData(bundle);
        message.arg1 = 0;
        try {
            m_BluetoothService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the settings this activity changes itself. show_splash and install_shortcut are
     * always stored as false.
     */
    public void savePreferences() {
        SharedPreferences mgPref = getSharedPreferences(MGPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor mgPrefEdit = mgPref.edit();

        mgPrefEdit.putBoolean("show_splash", false); // Do not show any more
        mgPrefEdit.putBoolean("bt_auto_reconnect", bt_auto_reconnect);
        mgPrefEdit.putBoolean("packet_mode_on", packet_mode_on);
        mgPrefEdit.putBoolean("logging", logging_on);
        mgPrefEdit.putInt("action_byte", action_byte);
        mgPrefEdit.putInt("start_byte", start_byte);
        mgPrefEdit.putString("btsn", m_strScannerSN);
        mgPrefEdit.putString("last_addr", m_strLastConnectedAddr);
        mgPrefEdit.putString("last_bluesnap_addr", m_strLastBlueSnapAddr);
        mgPrefEdit.putString("bluesnap_remote_addr", m_strBsRemoteAddr);
        mgPrefEdit.putBoolean("vibrate_on_scan", vibrate_on_scan);
        mgPrefEdit.putBoolean("launch_on_reboot", launch_on_reboot);
        mgPrefEdit.putBoolean("check_for_NFC", check_for_NFC);
        mgPrefEdit.putString("col1_name", col1_name);
        mgPrefEdit.putBoolean("send_bcast_scans", send_bcast_scans);
        mgPrefEdit.putBoolean("install_shortcut", false);
        mgPrefEdit.putBoolean("rfid_constant_read", m_bRfidConstantRead);
        if (last_address != "") {
            mgPrefEdit.putString("last_address", last_address);
            Logger.gLogger.putt("Stored last address: %s\n", last_address);
        }
        mgPrefEdit.putBoolean("save_scan", save_scan);

        // commit writes the preferences synchronously.
        mgPrefEdit.commit();
    }

    /**
     * Enable/disable scanner constant read mode
     */
    public void setConstantRead(boolean bEnable) {
        // Enabling first shows the wait-tag dialog over the options screen. arg2 carries 1 or 0 to
        // slot 0.
        Logger.gLogger.putt("setConstantRead\n");
        if (bEnable) {
            showProgressDialog(SerialMagicGears.this, DIALOG_PROGRESS_WAIT_TAG, "Waiting for tag...");
        }
        Message message = Message.obtain(null, BluetoothService.MESSAGE_SET_CONSTANT_READ);
        message.arg1 = 0;
        message.arg2 = bEnable ? 1 : 0;
        try {
            m_BluetoothService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings opens the system Bluetooth settings. Connect retries last_address on slot 0; a null
     * address raises an AssertionError, which the catch logs.
     */
    protected void showAlert(String strTitle, String strMsg) {
        Logger.gLogger.putt("showAlert");

        alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(strTitle);
        alertDlg.setMessage(strMsg);
        alertDlg.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Logger.gLogger.putt("Settings is pressed");
                try {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "The Bluetooth settings is not present", Toast.LENGTH_LONG).show();
                }
            }
        });
        alertDlg.setNegativeButton("Connect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Logger.gLogger.putt("Connect is pressed");
                try {
                    // last_address must be set before Connect is pressed. Otherwise an
                    // AssertionError is thrown, which the handler below logs.
                    if (!assertionsOff && last_address == null) {
                        throw new AssertionError();
                    }
                    connectDisconnect(last_address, 0, 1);
                } catch (Exception | AssertionError e) {
                    Logger.gLogger.putt("try to connect to device exception: %s", e.toString());
                }
            }
        });
        alertDlg.show();
    }

    void showSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a new minute counter from 0. The task runs on the Timer thread and only posts
     * MESSAGE_UPDATE_CONNECTION_TIME, leaving the label update to handler.
     */
    void startConnectionTimer(int delay, int period) {
        m_lConnectionTimeMins = 0;
        taskConnectionTime = new TimerTask() {
            public void run() {
                ++m_lConnectionTimeMins;
                try {
                    handler.obtainMessage(MESSAGE_UPDATE_CONNECTION_TIME).sendToTarget();
                } catch (Exception e) {
                    Logger.gLogger.putt("update connection time exceeption: %s\n", e.toString());
                    Logger.gLogger.putt("stack: %s\n", Log.getStackTraceString(e));
                }
            }
        };
        timerConnectionTime = new Timer();
        timerConnectionTime.scheduleAtFixedRate(taskConnectionTime, delay, period);
    }

    /**
     * Sends the first command for the connected device once: the task cancels itself and its timer
     * on its first run, so the period never matters.
     */
    void startFirstCommandTimer(int delay, int period) {
        Logger.gLogger.putt("startFirstCommandTimer (%d)\n", delay);
        taskFirstCommand = new TimerTask() {
            public void run() {
                Logger.gLogger.putt("send First command\n");
                taskFirstCommand.cancel();
                timerFirstCommand.cancel();

                // One branch per device family, and the first match wins. isDeviceFS900 gets
                // reader options (message 105); isDeviceIdBlue uses its name as the serial number
                // and asks for firmware; isDeviceKDC asks for the token (118); the barcode
                // families ask for the serial number (108) with show_batt; other RFID families get
                // the full configuration.
                if (isDeviceFS900(m_strName1)) {
                    Logger.gLogger.putt("try to setup FS900 options\n");
                    try {
                        Message message = Message.obtain(null, 105);
                        Bundle bundle = new Bundle();
                        bundle.putString("tag_type", m_strTAG);
                        bundle.putString("posting_format", m_strFormat);
                        bundle.putBoolean("rfid_constant_read", m_bRfidConstantRead);
                        bundle.putBoolean("rfid_dont_post_dup", m_bDontPostDup);
                        bundle.putInt("rfid_scanning_time", m_iScanningTime);
                        bundle.putInt("rfid_interval_time", m_iIntervalTime);

                        message.setData(bundle);
                        message.arg1 = 0;

                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
                    }
                } else if (isDeviceIdBlue(m_strName1)) {
                    m_strScannerSN = m_strName1;
                    Message message = Message.obtain(null, BluetoothService.MSG_GET_FW);

                    message.arg1 = 0;
                    try {
                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (isDeviceKDC(m_strName1)) {
                    Logger.gLogger.putt("KDC scanner type is used\n");
                    Message message = Message.obtain(null, 118);

                    message.arg1 = 0;
                    try {
                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if ((isDeviceScanfob(m_strName1) || isDeviceScanfob2Di(m_strName1)) &&
                        !isDeviceScanfobHF(m_strName1) && !isDeviceScanfobUHF(m_strName1)) {
                    Logger.gLogger.putt("another scanner type is used\n");
                    Message message = Message.obtain(null, 108);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_batt", showBatt);
                    message.arg1 = 0;
                    message.setData(bundle);
                    try {
                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (isDeviceIP30(m_strName1) || isDeviceScanfobUHF(m_strName1) ||
                        isDeviceScanfobHF(m_strName1) || isDeviceScanfobN330B(m_strName1) ||
                        isDeviceUhfReader1128(m_strName1) || isDeviceVWand(m_strName1)) {
                    Logger.gLogger.putt("RFID scanner type is used\n");
                    doConfigureRfidScanner();
                }
            }
        };
        timerFirstCommand = new Timer();
        timerFirstCommand.scheduleAtFixedRate(taskFirstCommand, delay, period);
    }

    /**
     * Broadcasts FOCUS repeatedly until stopFocusTimer is called.
     */
    void startFocusTimer(int delay, int period) {
        taskFocus = new TimerTask() {
            public void run() {
                sendBroadcast(new Intent("com.garrobex.serialmagic.gears.action.FOCUS"));
            }
        };

        timerFocus = new Timer();
        timerFocus.scheduleAtFixedRate(taskFocus, delay, period);
    }

    /**
     * Sets the count; the task then lowers it once per period. With count 6 and delay 0 the button
     * shows 5 at once, then 4, 3, 2 and 1, and at 0 the timer stops and the reconnect label
     * appears.
     */
    void startReconnectCntTimer(int delay, int period, int count) {
        m_iReconnectCntTimer = count;
        taskReconnectCnt = new TimerTask() {
            public void run() {
                --m_iReconnectCntTimer;
                if (m_iReconnectCntTimer <= 0) {
                    stopReconnectCntTimer();
                }
                runOnUiThread(rn);
            }
        };
        timerReconnectCnt = new Timer();
        timerReconnectCnt.scheduleAtFixedRate(taskReconnectCnt, delay, period);
    }


    /**
     * Zeroes the minute count and cancels the task and the timer; when none was started it only
     * zeroes the count.
     */
    void stopConnectionTimer() {
        Logger.gLogger.putt("stopConnectionTimer\n");
        m_lConnectionTimeMins = 0;
        if (taskConnectionTime != null) {
            taskConnectionTime.cancel();
        }
        if (timerConnectionTime != null) {
            timerConnectionTime.cancel();
        }
    }

    /**
     * Cancels a first command that has not fired yet, for example when releaseResource runs first.
     */
    void stopFirstCommandTimer() {
        Logger.gLogger.putt("stopFirstCommandTimer\n");
        if (taskFirstCommand != null) {
            taskFirstCommand.cancel();
        }
        if (timerFirstCommand != null) {
            timerFirstCommand.cancel();
        }
    }

    /**
     * Must follow startFocusTimer, because both references are used without null checks.
     */
    void stopFocusTimer() {
        taskFocus.cancel();
        timerFocus.cancel();
    }

    /**
     * Sets both references to null, so doConnect and the countdown task can call this again later.
     */
    void stopReconnectCntTimer() {
        Logger.gLogger.putt("stopReconnectCntTimer\n");
        if (taskReconnectCnt != null) {
            taskReconnectCnt.cancel();
            taskReconnectCnt = null;
        }
        if (timerReconnectCnt != null) {
            timerReconnectCnt.cancel();
            timerReconnectCnt = null;
        }
    }

    /**
     * Asks the service to write strId as the id of the tag on slot 0.
     */
    public void writeId(String strId) {
        Message message = Message.obtain(null, BluetoothService.MESSAGE_WRITE_ID);
        Logger.gLogger.putt("writeId: %s\n", strId);
        Bundle bundle = new Bundle();
        bundle.putString("tag", strId);
        message.setData(bundle);
        message.arg1 = 0;
        try {
            m_BluetoothService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Serves the actions in onCreate's filter. Each branch reads its extras and either answers
	 * with a broadcast or turns the request into a service message or a UI step.
	 */
	class SMGBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("SMG", "onReceive(): " + action);
			
			// Answers with the same CONNECTION broadcast used for state changes.
			if (action.equals("com.garrobex.serialmagic.gears.action.CONNECTIONQUERY")) {
				sendStatusMessage(BluetoothThread.getStateString(m_iStatus1));
			} else if(action.equals("com.garrobex.serialmagic.gears.action.STATEQUERY")) {
				// Plain-text state: "connected" with the device name, or "not connected" with
				// "none".
				Intent broadcast_intent = new Intent("com.garrobex.serialmagic.gears.action.STATEREPLY"); 
				if(m_iStatus1 == 3) {
					broadcast_intent.putExtra("state", "connected");
					broadcast_intent.putExtra("device", m_strName1);					
				} else {
					broadcast_intent.putExtra("state", "not connected");
					broadcast_intent.putExtra("device", "none");
				}
				
				sendBroadcast(broadcast_intent);
			} else if (action.equals("com.garrobex.serialmagic.gears.action.REGISTER")) {
				String c = intent.getStringExtra("class");
				
				// notify_list keeps each class name only once.
				if (!notify_list.contains(c)) {
					notify_list.add(c);
					Log.e("SMG", "Registered slave: " + c);
				} 
				else {
					Log.e("SMG", "Duplicate slave request for " + c);
				}
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.UNREGISTER")) {
				String c = intent.getStringExtra("class"); 
				notify_list.remove(c); 

				Log.e("SMG", "Unregistered slave: " + c);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.OPEN")) {
			    Logger.gLogger.putt("Broadcast message: SM_OPEN\n");			    
			} 
			else if (action.equals("com.garrobex.serialmagic.gears.action.STARTRAWSESSION")) {
			    Log.d("SMG", "START RAW session");
			    Logger.gLogger.putt("Broadcast message: SM_BCAST_STARTRAWSESSION\n");

				// arg1 1 starts a raw session; the stop branch below sends 0.
				Message m = Message.obtain(null, BluetoothService.MSG_RAW_SESSION, 1, 0);
				try
				{
					m_BluetoothService.send(m);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			} 
			else if (action.equals("com.garrobex.serialmagic.gears.action.STOPRAWSESSION")) {
			    Log.d("SMG", "STOP RAW session");
                Logger.gLogger.putt("Broadcast message: SM_BCAST_STOPRAWSESSION\n");

				Message m = Message.obtain(null, BluetoothService.MSG_RAW_SESSION, 0, 0);
				try
				{
					m_BluetoothService.send(m);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			} 
			else if (action.equals("com.garrobex.mobilelist.action.STATEQUERY")) {
				// Replies to every query with this app's name and UUID; a query carrying this
				// app's name only adds log lines.
				String publicAppName = intent.getStringExtra("appname");
				Logger.gLogger.putt("Broadcast message: SM_BCAST_APP_STATE_QUERY from %s\n", publicAppName);
				if(publicAppName != null && publicAppName.contentEquals("SerialMagic Gears")) {
					Logger.gLogger.putt("received UUID %s\n", intent.getStringExtra("UUID"));
					Logger.gLogger.putt("current UUID %s\n", m_UUID.toString());
				}
				Intent broadcast_intent = new Intent("com.garrobex.mobilelist.action.STATEREPLY"); 
                broadcast_intent.putExtra("appname", "SerialMagic Gears");
                broadcast_intent.putExtra("UUID", m_UUID.toString());
                sendBroadcast(broadcast_intent);				
			}
			else if (action.equals("com.garrobex.mobilelist.action.STATEREPLY")) {
				// A reply carrying this app's name but a different UUID means another copy
				// answered, and this copy finishes. A reply from another app's name asks the user
				// whether to quit that app.
				String publicAppName = intent.getStringExtra("appname");
				
				if (publicAppName != null && publicAppName.contentEquals("SerialMagic Gears")) {
					String stringUuid = intent.getStringExtra("UUID");
					if (stringUuid != null) {
						UUID receivedUUID = UUID.fromString(stringUuid);
						// another running copy answered: close this instance
						if (receivedUUID.compareTo(m_UUID) != 0) {
							Logger.gLogger.putt("Found another SMG copy with UUID: %s\n", stringUuid);
							Toast.makeText(getApplicationContext(), "SerialMagic Gears already running, this instance will close", Toast.LENGTH_LONG).show();
							finish();
						}
					}
				}
				else {
					askForOtherApp(intent.getStringExtra("appname"));
				}
			}
			else if (action.equals("com.garrobex.mobilelist.action.EXITQUERY")) {
				String publicAppName = intent.getStringExtra("appname");
				Logger.gLogger.putt("Broadcast message: SM_BCAST_APP_EXIT_QUERY (%s)\n", publicAppName);
				// Exits only when the query comes from a different app name, so this app's own
				// EXITQUERY does not close it.
				if(publicAppName != null && publicAppName.contentEquals("SerialMagic Gears") == false) {
					   Exit();
				}
			} 
			else if (action.equals("com.garrobex.nfccontact.action.SCAN")) {
	            // NFC scans from the companion app go through the same duplicate filter and are
	            // posted with an empty name and address.
	            String scanbytes = intent.getStringExtra("scan");
	              
	            Logger.gLogger.putt("received NFC scan: %s\n", scanbytes);
	            if(m_DataFilter.isNew(scanbytes) == false) {
	                Logger.gLogger.putt("data filtered\n");
	                return;
	            }
	            
	            doMsgPost("", "", scanbytes);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.CONNECT"))
			{
				Log.d("SMG", "onReceive: SM_CONNECT_GLOBAL_EVENT");
                Logger.gLogger.putt("SMG onReceive: SM_CONNECT_GLOBAL_EVENT\n");
				String address = intent.getStringExtra("address");
				String state = intent.getStringExtra("action");
				// Overwrites the retry count, with -1 when the sender leaves the extra out.
				m_iMaxReconnectRetryNum = intent.getIntExtra("reconnect_num", -1);
				Log.d("SMG", "state:" + state + ", device: " + address);
                // Disconnect acts only when the address is the last connected one. Connect takes
                // over the address and name, and marks the attempt as not manual.
                if(state.equals("disconnect")) {
                    Logger.gLogger.putt("state: disconnect\n");
                    if(last_address != null) {
                        Logger.gLogger.putt("SMG disconnect from %s\n", address);
                        Log.d("SMG", "disconnect from " + address + ", current is " + last_address);                    
                        if(last_address.equals(address) == true) {
                            connectDisconnect(address, 0, 0);                
                        }
                    }
                }
				else if (state.equals("connect"))
				{
				    Logger.gLogger.putt("state: connect\n");
                    try
					{
						m_strAddress1 = address;
						m_strName1 = intent.getStringExtra("name");
                        last_address = m_strAddress1;
				        Logger.gLogger.putt("Try to connect to address %s\n", m_strAddress1);
						Log.e("SMG", "Try to connect to address " + m_strAddress1);

						assert(m_strAddress1 != null && m_strAddress1.length() > 0);
						m_bManualConnect = false;
						connectDisconnect(m_strAddress1, 0, 1);
					} catch (Exception e)
					{
						return;
					}
				}
			} else if (action.equals("com.garrobex.serialmagickeys.action.HOTKEY"))
			{
				// Hot keys use the same trigger mapping as hardware keys.
				int key_code = intent.getIntExtra("hotkey", 0);
				Logger.gLogger.putt("hotkey from SMK: %d\n", key_code);
				processHotKey(key_code);
			} else if (action.equals("com.garrobex.serialmagic.gears.action.SENDDATA"))
			{
				// Bytes from another app go to slot 0 only while it is connected.
				byte [] buf = intent.getByteArrayExtra("data");
				Logger.gLogger.putt("send data from application:\n");
				Logger.gLogger.putHex(buf);
				sendMessage(buf);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.WRITETAG")) {
				String text = intent.getStringExtra("data");
				String id = intent.getStringExtra("epc");
				int offset = intent.getIntExtra("offset", 0);
				// Writes the text at offset into the tag named by "epc"; offset defaults to 0.
				writeTag(offset, id, text);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.WRITEEPC")) {
				String id = intent.getStringExtra("epc");
				writeId(id);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.READTAG")) {
				String id = intent.getStringExtra("epc");
				int offset = intent.getIntExtra("offset", 0);
				// length defaults to 1. A read without an EPC is refused with a toast.
				int quantity = intent.getIntExtra("length", 1);
				
				if (id == null) {
					Toast.makeText(getApplicationContext(), "EPC can't be empty for reading User Data.", Toast.LENGTH_LONG).show();
				} else {
					readTag(offset, quantity, id);
				}
				 
			} else if (action.equals("com.garrobex.serialmagic.gears.action.RECONNECT")) {
                // Updates and saves auto-reconnect, switches Bluetooth on if needed, then sends
                // the new reconnect settings to the service.
                bt_auto_reconnect =  intent.getBooleanExtra("reconnect", bt_auto_reconnect);
                savePreferences();					
				if (!m_BtAdapter.isEnabled()) {
					m_bWaitingForBluetooth = false;
					enableBluetooth();
				}
		        
				try {
					Message m = Message.obtain(null, BluetoothService.MESSAGE_SETUP_RECONNECT);
					Bundle mb = new Bundle();
					mb.putBoolean("auto_reconnect", bt_auto_reconnect);
					mb.putInt("reconnect_num", m_iMaxReconnectRetryNum);
					m.replyTo = mMessenger;
					m.setData(mb);
					m_BluetoothService.send(m);	
				} catch (RemoteException e) {
		            Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
				}
			} else if (action.equals("com.garrobex.serialmagic.gears.action.SETCONSTANTREAD")) {
                Logger.gLogger.putt("command SM_BCAST_SET_CONSTANTREAD\n");
                
			    // Saved, and pushed to the reader at once when slot 0 is connected.
			    m_bRfidConstantRead = intent.getBooleanExtra("value", m_bRfidConstantRead);
			    savePreferences();
			    
			    if(m_iStatus1 == 3) {
			        doConfigureRfidScanner();
			    }
			} else if (action.equals("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD")) {
                Logger.gLogger.putt("command SM_BCAST_GET_CONSTANTREAD\n");

                // Answers with the current constant-read flag.
                Intent broadcast_intent = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE"); 
                broadcast_intent.putExtra("value", m_bRfidConstantRead);
                sendBroadcast(broadcast_intent);
			}			
			else if (action.equals("com.garrobex.serialmagic.gears.action.TRIGGERSCAN")) {
			    Logger.gLogger.putt("command SM_BCAST_TRIGGERSCAN\n");			    
			    doSendScanCommand();
			}
            else if (action.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND")) {
                byte [] nativecmd = intent.getByteArrayExtra("data");
                Logger.gLogger.putt("command SMK:\n");
                Logger.gLogger.putHex(nativecmd);
                sendMessage(nativecmd);
            }
            else if (action.equals("com.garrobex.serialmagickeys.action.LOG_CLOSED")) {
                Logger.gLogger.putt("ACTION_IME_BROADCAST_LOG_CLOSED\n");
            }
		    else
		    {
		        // Any other action is only logged.
		        Log.e("SMG", "Ignornig intent - not interested");
		        return;
		    }
		}
	};
	

	/**
	 * Turns service logging on, then asks the service to write tagText at offset into the tag
	 * tagId on slot 0.
	 */
	public void writeTag(int offset, String tagId, String tagText) {
		Message m = Message.obtain(null, BluetoothService.MESSAGE_WRITE_TAG);
		serviceEnableLogging();
		Logger.gLogger.putt("writeTag: %s, %s\n", tagId, tagText);
		Bundle mb = new Bundle();
		mb.putString("tag", tagText);
		mb.putString("id", tagId);
		mb.putInt("offset", offset);
		m.setData(mb);
		m.arg1 = 0;
		
		try
		{
			m_BluetoothService.send(m);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
