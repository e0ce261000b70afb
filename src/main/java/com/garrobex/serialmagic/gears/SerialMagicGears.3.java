package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.garrobex.loggerlib.Logger;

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

public class SerialMagicGears extends Activity {
	
	public static final String[] DATA_POSTING_FORMAT_LIST;
	
	static String m_strRegKey;
	static String m_strDeviceID;
	static Context mContext;
	
	static private int MD5_COMMON[];
	
	static private int MD5_POWER[];
	
	public static String SDCARD_PATH;
	
	AlertDialog.Builder builder;
	PopupWindow m_ConfigurePopup;
	Messenger m_BluetoothService;
	Boolean m_bBinded;

	final Messenger mMessenger;

	private ServiceConnection mConnection;

	private int m_iStatus1;
	private String m_strAddress1;
	private String m_strName1;
	private String m_strName2;

	// options
	String m_strFormat;
	Boolean m_bIsActive;
	Integer m_iClipAtStart;
	Integer m_iClipAtEnd;
	Boolean m_bBeep;
	Boolean save_scan;
	Boolean send_bcast_scans;
	Boolean use_alternate_keyboard;
	Boolean vibrate_on_scan;
	Boolean bt_auto_reconnect;
	Boolean showBatt;
	Boolean m_bRfidConstantRead;
	Boolean m_bReadUserData;
	Boolean m_bRfidToggleIosKeyboard;
	Boolean m_bReconnect;
	int m_iPower;
	Boolean m_bReconnectButton;
	String m_strNfcFormat;
	Boolean m_bDontPostDup;
	String m_strScanfobNfcMode;
	
	private boolean m_bRawDataPosting;
	int currentScanIndexRow;
	FullScrollView mScrollView;
	private GridMagic m_Grid;
	final private Handler handler;
	int scannerScanIndexHelp;
	DataFilter m_DataFilter;
	int m_iIntervalTime;
	int m_iScanningTime;
	int m_iMaxReconnectRetryNum;
	String m_strIslLogin;
	String m_strIslPass;
	String m_strScannerSN; 

class OnlySQLJournalFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir,String name) {
		File sel=new File(dir,name);
		// This matches only empty journal files, with the suffix checked case-insensitively.
		if (name.toLowerCase().endsWith(".sql-journal") && (sel.length() == 0))
			return true;
		else
			return false;
	}
}

private static boolean CheckRegistrationCode(int type) {
	// The key must be exactly 19 characters. Malformed hex in either string throws
	// NumberFormatException from parseInt, which is not caught here.
	if (m_strRegKey.length() != 19)
		return false;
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
	md5.Update(devId, devIdLen);
	short[] digest1 = md5.Final();
	md5.Init(md5Init);
	md5.Update(digest1, devIdLen);
	short[] digest2 = md5.Final();
	md5.Init(md5Init);
	md5.Update(digest2, 8);
	short[] digest3 = md5.Final();
	// Subtracting 5 from entry 2 and wrapping it back into 0..255 gives, for example, 3 → -2 →
	// 254. The key must carry this adjusted value, not the raw digest entry.
	digest3[2] = (short) (digest3[2] - 5);
	if (digest3[2] < 0)
		digest3[2] = (short) (digest3[2] + 256);
	short[] expected = new short[key.length];
	// Only the first key.length digest entries are compared, so the key's part count decides how
	// much of the digest must match.
	System.arraycopy(digest3, 0, expected, 0, key.length);
	return Arrays.equals(key, expected);
}

private void addScan(String data) {
	Logger.gLogger.putt("addScan\n");
	Logger.gLogger.putHex(data.getBytes());
	int rowCount = m_Grid.getRowCount();
	int row;
	if (save_scan)
	{
		m_Grid.addRow();
		row = rowCount;
	}
	else
	{
		// keep only the last 10 scans
		if (rowCount <= 10)
			m_Grid.addRow();
		// When scans are not saved, rows cycle 1..10 and row 0 is never written. Counter 0 → row
		// 1, counter 9 → row 10, counter 10 → row 1 again. The row is picked before the counter is
		// incremented.
		row = currentScanIndexRow % 10 + 1;
	}
	if (use_alternate_keyboard && !m_bIsActive)
		sendToKeyboard(data);
	currentScanIndexRow++;
	// The counter is incremented first, so the number shown for a scan starts at 1.
	m_Grid.setText(row, 0, String.valueOf(currentScanIndexRow));
	m_Grid.setColumnAutosize(0);
	m_Grid.setText(row, 1, data);
	mScrollView.requestLayout();
}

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

            // Entries are named by the file name alone, so the listed files need distinct names.
            // Missing files are skipped. Any exception is printed and swallowed, so callers get no
            // failure signal.
            ZipEntry entry = new ZipEntry(f.substring(f.lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;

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

private void askForScannerSetup() {
	// Setup is offered only in status 3, the same state doRVW requires, and only for Scanfob
	// devices.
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
			// Beep comes from the dialog toggle, which defaults to on. show_batt is taken from the
			// current option.
			bundle.putBoolean("beep", tbBeep.isChecked());
			bundle.putBoolean("show_batt", showBatt);
			doConfigureScanner(bundle);
		}
	});
	builder.show();
}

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
	// Flags 0 means bindService does not create the service, so it has to be started above when it
	// is not already running.
	SerialMagicGears.this.bindService(intent, mConnection, 0);
	// This is set as soon as bindService is called, whatever that call returns.
	m_bBinded = true;
}

public static void closeKeyboardLog() {
	Logger.gLogger.putt("SerialMagicGears.closeKeyboardLog\n");
    Intent intent = new Intent("com.garrobex.serialmagickeys.action.CLOSE_LOG");
    // Without a stored context, nothing is sent.
    if (mContext != null)
   		mContext.sendBroadcast(intent);
}

public static byte[] commandAsHex(String cmd) {

	byte[] outputArray = null;
	cmd = cmd.replace("0x", "");
	cmd = cmd.replace(" ", "");
	outputArray = new byte[cmd.length() / 2];
	Byte val = 0;
	try{
		for (int i = 0; i < cmd.length(); i=i+2) {
			String str = cmd.substring(i, i + 2);
			// Byte.decode rejects pairs above 7F, so input like "FF" makes the method return null.
			// After "0x" and spaces are stripped, the text must hold an even number of hex digits.
			// For example, "0x0A 0x1B" gives {0x0A, 0x1B}.
			val = Byte.decode("0x" + str);
			outputArray[i/2] = val;
		}
	} catch (NumberFormatException ex) {
		Logger.gLogger.putt("commandAsHex - exception: %s\n", ex.toString());
		return null;
	}
	return outputArray;
}

private void connectDisconnect(String address, int cmd, int connType) {
	Logger.gLogger.putt("SerialMagicGears.connectDisconnect\n");
	if (m_BluetoothService == null)
	{			
		Logger.gLogger.putt("ERROR: bluetooth service not started!!!\n");
		Toast.makeText(getApplicationContext(), "Bluetooth service not started yet. Try connection again.", Toast.LENGTH_LONG).show();			
		return;
	}
	try {
		Message mMessage;
		mMessage = Message.obtain(null, 102);
		Bundle b = new Bundle();
		b.putBoolean("auto_reconnect", bt_auto_reconnect);
		b.putInt("reconnect_num", m_iMaxReconnectRetryNum);
		b.putString("address", address);
		// replyTo lets the service answer on this activity's messenger.
		mMessage.replyTo = mMessenger;		
		mMessage.arg1 = cmd;
		mMessage.arg2 = connType;
		mMessage.setData(b);
		m_BluetoothService.send(mMessage);
	} catch (RemoteException e) {
		Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
	}
}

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

public static void createDatabaseFolder(String path, String folder) {
	File dbDir = new File(path, folder);
	if (!dbDir.exists())
		dbDir.mkdirs();
}

private void deleteOldJournalFiles(String path) {
	File[] files = new File(path).listFiles(new OnlySQLJournalFilter());
	// listFiles returns null when the path is not a readable directory.
	if (files != null)
	{
		for (File file : files)
			file.delete();
	}
}

private void doCheckDeviceValidation(String address, String name) {
	Logger.gLogger.putt("doCheckDeviceValidation: %s(%s)\n", name, address);
	IslValidateMobileDeviceTask task = new IslValidateMobileDeviceTask();
	task.setParentHandler(handler);
	try {
		// Arguments go in the order login, password, name, "Bluetooth", address. A fresh task is
		// needed for each call because an AsyncTask can run only once.
		task.execute(new String[] { m_strIslLogin, m_strIslPass, name, "Bluetooth", address });
	} catch (IllegalStateException e) {
		Logger.gLogger.putt("Error, can't start task: %s\n", e.toString());
	} catch (Exception e) {
		Logger.gLogger.putt("can't start task: %s\n", e.toString());
	}
}

private String doClip(String data) {
	String strClip = "";
	// If the two clip counts reach or exceed the length, the result is empty. For example,
	// "ABCDEF" with start 1 and end 2 gives "BCD", while "ABC" with 1 and 2 gives "".
	if (m_iClipAtStart + m_iClipAtEnd < data.length())
		strClip = data.substring(m_iClipAtStart, data.length() - m_iClipAtEnd);
	return strClip;
}

private void doConfigureRfidScanner() {
	Logger.gLogger.putt("doConfigureRfidScanner\n");
	Message mMessage;
	mMessage = Message.obtain(null, 120);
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
	// Exactly "ISO 15693" maps to 1. Every other mode string maps to 2.
	b.putInt("rfid_scanfob_nfc_mode", m_strScanfobNfcMode.contentEquals("ISO 15693") ? 1 : 2);

	mMessage.setData(b);
	mMessage.arg1 = 0;
	try {
		m_BluetoothService.send(mMessage);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
}	

private void doConfigureScanner(Bundle b) {
	if (!isDeviceScanfob(m_strName1))
	{
		Toast.makeText(getApplicationContext(), "This option is only available for Scanfob devices", Toast.LENGTH_LONG).show();
		return;
	}		
	Message mMessage;
	mMessage = Message.obtain(null, 120);
	mMessage.setData(b);
	mMessage.arg1 = 0;
	try {
		m_BluetoothService.send(mMessage);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
}	

private void doConnect(boolean manualConnect) {
	// A nonzero status first sends a disconnect. Statuses 4 and 1 are then reset locally so the
	// connect branch runs in the same call. Any other nonzero status only disconnects.
	if (m_iStatus1 != 0)
	{
		connectDisconnect("", 0, 0);
		if (m_iStatus1 == 4 || m_iStatus1 == 1)
			m_iStatus1 = 0;
	}
	if (m_iStatus1 == 0 || m_iStatus1 == 4 || m_iStatus1 == 1)
	{
		stopReconnectCntTimer();
		// The remembered address is reused only for a manual connect with the reconnect button
		// enabled. Every other case opens the device picker.
		if (manualConnect && m_bReconnectButton && m_strAddress1 != null)
		{
			connectDisconnect(m_strAddress1, 0, 1);
			m_bReconnect = true;
		}
		else
		{  			
			m_bReconnect = false;
			showSelectDevice(1, true, "Select a device to connect");
		}
	}
	else
	{
		Logger.gLogger.putt("onOptionsItemSelected - disconnect\n");
		Log.e("SMG", "stopping MG bluetooth service at user request");
	}
}

private void doMsgPost(String name, String address, String data) {
	Logger.gLogger.putt("SerialMagicGears.doMsgPost from %s (%s)\n", name, address);
	String curData;
	// Unlicensed or non-genuine devices have their scan replaced by a notice, which is posted
	// without clipping.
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
		curData = doClip(data);
	}
	if (m_bRawDataPosting)
		curData = SerialMagicGears.convertRawData(curData.getBytes());
	
	Logger.gLogger.putt("post data: %s\n", curData);
	
	// do not process non-printable symbols
	if (!(isDeviceScanfobUHF(m_strName1) || isDeviceFS900(m_strName1) || isDeviceScanfobHF(m_strName1)) || !m_strFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[1]) || isPacketPrintable(curData))
	{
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
	
	if ((m_ConfigurePopup != null) && m_ConfigurePopup.isShowing())
	{
		// The setup help closes on the third scan while the popup is showing. This holds only if
		// the counter started at 0.
		if (++scannerScanIndexHelp == 3)
		{
			doShowScannerSetupHelp(false);
		}
	}
}	

private void doMsgRead(int id, String name, String address, String data) {
	// The duplicate check sees the data before NFC conversion.
	if (!m_DataFilter.isNew(data))
	{
		Logger.gLogger.putt("data filtered\n");
		return;
	}
	// Id 0 is checked against the first device name and id 1 against the second. Any other id is
	// posted unconverted.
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

private void doRVW() {
	Logger.gLogger.putt("SerialMagicGears.doRVW\n");
	if (m_iStatus1 == 3)
	{
		// An empty or "Unknown" serial number asks the service for it (message 108) instead of
		// opening registration.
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
		// This resizes the popup to 300 by 80 after it is shown.
		m_ConfigurePopup.update(0, 10, 300, 80);
	}
	else
	{
		if ((m_ConfigurePopup != null) && m_ConfigurePopup.isShowing())
		{			
			m_ConfigurePopup.dismiss();
			// The confirmation toast appears only if the popup was still showing.
			Toast.makeText(getApplicationContext(), "Scanfob 2002 is setup correctly, scan into your favorite applications.", Toast.LENGTH_LONG).show();
		}
	}
}

private void doShowWriteTagDialog() {
	Intent intent = new Intent(this, WriteTagActivity.class);
	startActivityForResult(intent, 18);
}

public static void doWriteLogcat(String strFile) {
	try {
		// "-d" makes logcat dump its buffer and exit, which ends the read loop. The file is
		// overwritten with CRLF line endings, and IO errors are ignored, which can leave a partial
		// file.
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

}
