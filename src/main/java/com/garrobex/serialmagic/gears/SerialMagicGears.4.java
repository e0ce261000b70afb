package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class SerialMagicGears extends Activity {

	public static final String[] TRIGGER_KEYS;

	public static final String[] DATA_POSTING_FORMAT_LIST;
	static String 		m_strDeviceID;
	public static String DEVICE_DB;

    SQLiteHelper mHelper;
	static SerialMagicGears smg;
	static Context mContext;
    Messenger m_BluetoothService;
    final Messenger mMessenger;
    private BluetoothAdapter m_BtAdapter;
    TextView m_txtConnectionTime;
    // Hot key handling variables
    SMGBroadcastReceiver broadcastreceiver;
    Boolean m_bVolumeDownPressed;
    boolean bTrigger2Hex;
    boolean bTrigger3Hex;
    boolean bTrigger4Hex;
	String strTrigger1;
	String strTrigger2;
	String strTrigger3;
	String strTrigger4;
	AlertDialog.Builder builder;
	
	/*** Options ***/
	String strCommand1;
	String strCommand2;
	String strCommand3;
	Boolean lc_mode;

	private boolean m_bRawDataPosting;
	String m_strFormat;
	Integer start_byte;
	Integer action_byte;
	Boolean check_for_NFC;
	/*********************/

	// Internal variables about current bluetooth connection 
	private String m_strAddress1;
	private String m_strName1;
	private int m_iStatus1;
	
	/**
	 * Returns false while the enable request (request code 2) is pending, or when it cannot be
	 * shown. Returns true when Bluetooth is already on, or when the device has no adapter.
	 */
	private boolean enableBluetooth() {
		if (m_BtAdapter == null) {
			//  Device does not support Bluetooth
		}
		else if (!m_BtAdapter.isEnabled()) {
			// suggest enabling bluetooth
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			try {
				startActivityForResult(enableBtIntent, 2);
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
	 * Format 0 gives two uppercase hex digits per byte, so 0x0A,0xFF gives "0AFF". Format 1 keeps
	 * letters, digits and '_' and writes every other byte as <XX>, so 'A',0x0D gives "A<0D>". Any
	 * other format yields an empty string.
	 */
	private String formatRfidData(ByteArrayBuffer bufdata) {
		Logger.gLogger.putt("formatRfidData\n");
		String s = "";
		if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[0])) {
			for (int i = 0; i < bufdata.length(); i++) {
				// Masking with 0xFF keeps the value in 0..255, so exactly two hex digits are
				// printed per byte.
				s += String.format("%02X", (byte)bufdata.byteAt(i) & 0xFF);
			}
		}
		else if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[1])) {
			
			// try to convert into ASCII
			Logger.gLogger.putt("formatRfidData - try to convert ASCII (%d)\n", bufdata.length());
			for (int i = 0; i < bufdata.length(); i++) {
				byte b = (byte)bufdata.byteAt(i);
				if ( Character.isLetterOrDigit(b) || b == '_') {
					// %C upper-cases the character, so a lowercase 'a' is posted as "A".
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
	 * These static getters read through smg, which must be assigned before they are called.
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
     * Returns null when the database is closed or select gives null. Otherwise it returns the
     * first column of the first row.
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

    private void hideProgressDialog(int status) {
    	Logger.gLogger.putt("SerialMagicGears.hideProgressDialog\n");
    	removeDialog(status);
    }
    
    public static boolean isDeviceCHS7(String sDeviceName) {
		if (sDeviceName == null || sDeviceName.indexOf("Socket CHS") < 0)
			return false;
		// A match is by substring anywhere in the name, and null never matches.
		return true;
    }
    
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
    
    public static boolean isDeviceKDC(String sDeviceName) {
		// && binds tighter than ||, so a non-null name passes if it contains either model string.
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
    
	public static boolean isDeviceScanfob(String sDeviceName) {
		if (sDeviceName == null) 
			return false;
		// The length limit of 25 keeps this disjoint from isDeviceCS3070, which takes "Scanfob-"
		// names longer than 25 characters. The listed sub-families are excluded so they match only
		// their own checks.
		if (sDeviceName.indexOf("Scanfob-") < 0 || 
				sDeviceName.length() > 25   ||
				sDeviceName.indexOf("Scanfob-!") != -1 ||
				sDeviceName.indexOf("Scanfob-UHF") != -1 ||
				sDeviceName.indexOf("Scanfob-HF") != -1 ||
				sDeviceName.indexOf("Scanfob-i") != -1 ||
				sDeviceName.indexOf("Scanfob-Ui") != -1 ||
				sDeviceName.indexOf("Scanfob-CS3070") != -1) 
			return false;
		return true;
    }
    
	public static boolean isDeviceScanfob2002i(String sDeviceName) {
		// Unlike most checks here, this needs the prefix at position 0, not anywhere in the name.
		if (sDeviceName == null || sDeviceName.indexOf("Scanfob-!") != 0)
			return false;
		return true;
    }
    
	public static boolean isDeviceScanfob2Di(String sDeviceName) {
		// The prefix must start the name, as in isDeviceScanfob2002i.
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
    
	public static boolean isDeviceScanfobUHF(String sDeviceName) {
		if (sDeviceName == null || 
			sDeviceName.indexOf("Scanfob-UHF") < 0 && sDeviceName.indexOf("Scanfob-Ui") < 0 &&
				sDeviceName.indexOf("TERTIUM_BB") < 0)
			return false;
		return true;
    }
    
	public static boolean isDeviceUhfReader1128(String sDeviceName) {
		// A name ending in "-1128" matches even without the "idChamp-1128" text.
		if (sDeviceName == null || sDeviceName.indexOf("idChamp-1128") < 0 && !sDeviceName.endsWith("-1128"))
			return false;
		return true;
    }
    
	/**
	 * This is a case-sensitive prefix match.
	 */
	public static boolean isDeviceVWand(String name) {
		if (name == null)
			return false;
		if (name.startsWith("vWand"))
			return true;
		return false;
    }
	
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The service is found by comparing its class name with every running service.
            if (BluetoothService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Character.isDefined rejects only unassigned code points, so control characters such as '\r'
     * still count as printable. The logged hex value shows only the low 8 bits.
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
	 * Code 2 is checked first, so it wins when both codes match.
	 */
	public static int isRegistered() {
		// returns the id of the matching registration code (2 checked first, then 1), 0 if none
		if (CheckRegistrationCode(2))
			return 2;
		if (CheckRegistrationCode(1))
			return 1;
		return 0;		// Nothing registered
	}
	
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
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
				// Both buttons store the inverse of "don't ask again" and save it before any
				// further action.
				check_for_NFC = (Boolean) !opt.isChecked();
				savePreferences();
				Uri uri = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it); 
			}

		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int witch) {
				check_for_NFC = (Boolean) !opt.isChecked();
				savePreferences();
			}
		});
		builder.show();
	}
	
	/**
	 * The table is only created when the database could not be opened. An existing database file
	 * is expected to already hold "main".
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
	
	public static void openKeyboardLog() {
		// The logger may not exist yet when this static method is called, but mContext must
		// already be set.
		if (Logger.gLogger != null)
			Logger.gLogger.putt("SerialMagicGears.openKeyboardLog\n");
		Intent intend = new Intent("com.garrobex.serialmagickeys.action.START_LOG");
		mContext.sendBroadcast(intend);
	}

	/**
	 * Splits the string into two-character groups, and an odd trailing character is dropped.
	 * "A1B2C" gives {"A1","B2"}.
	 */
	private static String [] parseDeviceID(String chid) {
		String[] s = new String[chid.length() / 2];
		for (int i = 0; i < chid.length() / 2; i++) {
			s[i] = String.format("%c%c", chid.charAt(2*i), chid.charAt(2*i + 1));
		}
		return s;
	}
	
	/**
	 * Non-hex characters are removed before pairing, so "0a:1B-c" becomes "0a1Bc" and gives
	 * {"0a","1B"}.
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
	 * For each key, trigger 1 is checked first and sends the scan command. Triggers 2, 3 and 4
	 * send strCommand1, 2 and 3. Only the first matching trigger fires. Returns true only when
	 * some trigger consumed the key.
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
			// This is set on every volume-down press, even when no trigger is assigned to it.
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
	
    private void putSNToDB(String addr, String name, String sn) {
    	ContentValues cv = new ContentValues();
    	cv.put("device_name", name);
    	cv.put("device_addr", addr);
    	cv.put("device_sn", sn);
    	mHelper.insertData("main", cv);
    }

	/**
	 * The disconnected status is broadcast first, while the name and address are still set. The
	 * receiver is unregistered only once because the field is cleared. The logger is closed last
	 * because every earlier step writes to it.
	 */
	private void releaseResource() {
		Logger.gLogger.putt("SerialMagicGears.releaseResource\n");
		sendStatusMessage(BluetoothThread.getStateString(0));
		stopKeyboard();
		closeKeyboardLog();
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

	private void sendMessage(String msg) {
        // An empty string is not sent at all. getBytes uses the platform default charset.
        if (msg.length() > 0) {
            // Get the message bytes and send them
        	sendMessage(msg.getBytes());
        }	
	}
	
	private void sendMessage(byte[] message) {
    	Log.d("SerialMagicGears", "sendMessage");
        // only send while connected (status 3)
        if (m_iStatus1 != 3) {
        	Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
		// Message 103 carries the raw bytes under "data", with arg1 set to 0.
		Message	msg = Message.obtain(null, 103);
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

    		msg = Message.obtain(null, 122);
			// replyTo lets the service answer to this activity's messenger.
			msg.replyTo = mMessenger;				// get response
			msg.arg1 = source;
			data.putBoolean("use_raw_data", m_bRawDataPosting);
			// In raw mode the stored start_byte and action_byte are ignored. Start flag 0 and
			// action byte -1 are sent instead.
			if (m_bRawDataPosting) {
				data.putInt("start_flag", 0);
				data.putInt("action_byte", -1);		// Nothing
			}
			else {
				// start_byte and action_byte are unboxed here, so both must be non-null in non-raw
				// mode.
				data.putInt("start_flag", start_byte);
				data.putInt("action_byte", action_byte);
			}
    		msg.setData(data);
			m_BluetoothService.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
		}
	}

	private void sendStatusMessage(String strStatus) {
		Intent i = new Intent("com.garrobex.serialmagic.gears.action.CONNECTION");
		i.putExtra("state", strStatus);
		// Both extras are always present, as empty strings when no device address is known. The
		// name is only sent together with an address.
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
	
	private void sendToKeyboard(String text) {
		Log.d("SerialMagicGears", "sendToKeyboard: " + text);
		Logger.gLogger.putt("SerialMagicGears.sendToKeyboard\n");
		Intent intend = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING");
		intend.putExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA", text);
		sendBroadcast(intend);
	}
	
	private void serviceEnableLogging() {
		Logger.gLogger.putt("SerialMagicGears.serviceEnableLogging\n");
		// Does nothing until the service messenger exists.
		if (m_BluetoothService == null)
			return;
		try {
			m_BluetoothService.send(Message.obtain(null, 140));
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
		// 125 seconds shows as "02:05". Minutes are not wrapped into hours, so 3725 shows as
		// "62:05".
		long min = time / 60;
		long sec = time % 60;
		s = String.format("%02d:%02d", min, sec);
		m_txtConnectionTime.setText(s);
    }
    
    private void setExtraParams() {
    	Message	msg = null;
    	Bundle data = null;
		// Message 121 with lc_mode is sent only for LaserChamp-type device names.
		if (m_strName1 != null && isDeviceLaserchamp(m_strName1)) {
	    	try {
	    		msg = Message.obtain(null, 121);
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

}
