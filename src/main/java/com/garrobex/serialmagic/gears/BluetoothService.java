/*
 * Runs a background Bluetooth link to up to two devices, slot 0 and slot 1, and connects them to
 * one bound client through a Messenger. Each slot has its own BluetoothThread, BluetoothDevice,
 * Scanner, status value and ParseThread. IncomingHandler handles both the client's requests and
 * the messages that the threads and scanners post back to the same handler. Connection status
 * messages store the slot's state, then either create the scanner and parsing thread or stop them,
 * and they can schedule delayed reconnect requests up to a retry limit. Received bytes either go
 * to the client unchanged in raw session mode or go to the slot's scanner, whose parsed strings
 * the parsing thread forwards. The service is sticky and runs in the foreground with a
 * notification showing the connection state.
 */
package com.garrobex.serialmagic.gears;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Service for Android SerialMagic Gears background communication
 *
 */

public class BluetoothService extends Service implements Scanner.ScannerInterface {
	private static final String TAG = "SerialMagicGears";

	/**
	 * Codes carried in Message.what. Some are both requests and replies with the same code:
	 * MSG_REGISTER_CLIENT is answered with MSG_REGISTER_CLIENT carrying both slot statuses. The
	 * switch in IncomingHandler dispatches on these values, so each must stay unique.
	 */
	public static final int MSG_REGISTER_CLIENT = 100;// register client
	public static final int MSG_UNREGISTER_CLIENT = 101;// unregister client
	/**
	 * Request layout: arg1 is the slot, arg2 is the pause in ms between bytes, and bundle key
	 * "data" holds the bytes to write.
	 */
	public static final int MSG_SEND_DATA = 103; // send data
	/**
	 * Request layout: arg1 is the slot and arg2 == 1 means connect, any other value means
	 * disconnect. The bundle holds "address", "auto_reconnect", "reconnect_num" and, on delayed
	 * retries, "reconnect".
	 */
	public static final int MSG_CONNECT_DISCONNECT = 102; // connect disconnect
															// message
	public static final int MSG_RFID_START_SEARCHTAGS_RESP = 106; // rfid start
																	// search
																	// tags
																	// response
	public static final int MSG_RFID_STOP_SEARCHTAGS_RESP = 107; // rfid stop
																	// search
																	// tags
																	// response
	public static final int MSG_RFID_STOP_SEARCHTAGS = 105;
	/**
	 * The values do not follow declaration order (105 is declared before 104), so look a code up
	 * by name, not by position.
	 */
	public static final int MSG_RFID_START_SEARCHTAGS = 104;
	public static final int MSG_GET_SN = 108;
	public static final int MSG_GET_SN_RESP = 109;
	public static final int MSG_GET_FW = 110;
	public static final int MSG_GET_FW_RESP = 111;
	/**
	 * Inbound from the Bluetooth thread: arg1 is the byte count, arg2 the slot and obj the buffer.
	 * Outbound to the client: arg1 is 0 for a string payload and 1 for a byte payload, arg2 is the
	 * slot.
	 */
	public static final int MSG_RECEIVE_DATA = 112; // receive data message
	/**
	 * Inbound, arg1 is the new state and arg2 the slot. The reply to the client keeps that layout
	 * and adds "bt_name" and "bt_addr".
	 */
	public static final int MSG_CONNECTION_STATUS = 113;
	public static final int MSG_TOAST = 114;
	public static final int MSG_POST_RAWDATA = 115;
	public static final int MSG_PROGRESS_START = 116;
	public static final int MSG_PROGRESS_STOP = 117;
	public static final int MSG_GET_TOKEN = 118;
	public static final int MSG_GET_TOKEN_RESP = 119;
	public static final int MSG_START_CONFIG = 120;
	public static final int MSG_SET_EXTRA_PARAMS = 121;
	public static final int MSG_SET_PACKET_SETTINGS = 122;
	public static final int MSG_RFID_SET_SETTINGS = 123;
	public static final int MSG_SCAN = 124;
	public static final int MSG_BLUESNAP_SETUP = 125;
	public static final int MSG_SCANNER_SETUP_DONE = 126;
	public static final int MESSAGE_BAD_DATA_FORMAT = 127;
	public static final int MESSAGE_WRITE_ID = 128;
	public static final int MESSAGE_WRITE_TAG = 129;
	public static final int MESSAGE_READ_TAG = 130;
	public static final int MSG_FBTA = 131;
	public static final int MSG_RAW_SESSION = 132;
	public static final int MSG_WAIT_CONNECTION = 133;
	public static final int MESSAGE_READ_TAG_RESPONSE = 134;
	public static final int MESSAGE_WRITE_TAG_RESPONSE = 135;
	public static final int MESSAGE_WRITE_EPC_RESPONSE = 136;
	/**
	 * Sent to the client with no arguments each time doReconnect schedules a retry with its
	 * autoReconnect argument set.
	 */
	public static final int MESSAGE_RECONNECT_TIMER = 137;
	public static final int MESSAGE_SETUP_RECONNECT = 138;
	public static final int MESSAGE_GET_CONNECTION_STATUS = 139;
	public static final int MESSAGE_LOG_ENABLE = 140;
	public static final int MSG_GET_BAT_LVL_RESP = 141;
	public static final int MESSAGE_SET_CONSTANT_READ = 142;

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	/**
	 * The same numbers are compared against BluetoothThread.getState() in disconnectFrom and
	 * sendTo, so they must match the states that class reports.
	 */
	public static final int STATE_CONNECTION_FAIL = 1; // could not connect to
														// device
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // connected to a device
	public static final int STATE_CONNECTION_LOST = 4; // connection was lost

	// Member object for the bluetooth Thread
	private BluetoothThread m_BtService1 = null;
	/**
	 * Fields ending in 1 belong to slot 0 and fields ending in 2 to slot 1. Every per-slot branch
	 * below picks between them by n.
	 */
	private BluetoothThread m_BtService2 = null;
	// Local Bluetooth adapter
	private BluetoothAdapter m_BtAdapter = null;
	// devices
	private BluetoothDevice m_BtDevice1 = null;
	/**
	 * Set from the requested address in connectTo, or taken from the thread's connected device
	 * when a status arrives and the field is still null. Client messages read its name and
	 * address.
	 */
	private BluetoothDevice m_BtDevice2 = null;
	// scanners
	private Scanner m_Scanner1 = null;
	/**
	 * Created in processConnected when a slot reports STATE_CONNECTED. Most request handlers cast
	 * it by getScannerType() and call into it without further checks.
	 */
	private Scanner m_Scanner2 = null;

	// one client allowed
	private Messenger mClient = null;

	/**
	 * Looked up again on every updateNotification call.
	 */
	NotificationManager m_NotificationMgr = null;

	/**
	 * When true, received bytes go to the client as a byte array and skip the parsing thread.
	 */
	private boolean bRawSession = false;
	/**
	 * Set by each connect request and by MESSAGE_SETUP_RECONNECT. It must be true, together with
	 * m_bExpectDisconnect being false, for a failure or loss to schedule a reconnect.
	 */
	private boolean m_bAutoReconnect = false;
	/**
	 * Set by disconnectFrom and by BlueSnap setup, so the failures and losses that follow do not
	 * trigger a reconnect. It is cleared only after a connect request has been passed to
	 * connectTo.
	 */
	private boolean m_bExpectDisconnect = false;
	/**
	 * Last status reported for slot 0. It also sets the notification text at start-up and on
	 * battery replies.
	 */
	private int m_iStatus1 = STATE_NONE;
	private int m_iStatus2 = STATE_NONE;
	/**
	 * Limit on the number of retries. Any value <= 0 means retries never stop. A request without
	 * "reconnect_num" stores -1, which means unlimited.
	 */
	private int m_iMaxReconnectRetryNum = 3;
	/**
	 * Counts retries toward m_iMaxReconnectRetryNum. It is reset by each client connect or
	 * disconnect request and by every successful connection.
	 */
	private int m_iReconnectNum = 0;
	/**
	 * Set whenever either slot reports STATE_CONNECTED. MSG_REGISTER_CLIENT measures elapsed
	 * minutes from it only while slot 0 is connected.
	 */
	private long m_lStartConnectTime = 0;

	// one parsing thread per slot
	private ParseThread[] mParsingThread = new ParseThread[2];

	/**
	 * onBind returns this Messenger's binder. It is rebuilt together with mHandler in startService
	 * after releaseResources has cleared both.
	 */
	Messenger mMessenger;
	/**
	 * Receives client requests and every message that the threads and scanners post.
	 * startWaitConnection and connectTo hand it to those objects.
	 */
	Handler mHandler;

	/**
	 * One id is used for both the foreground notification and the status updates, so each update
	 * replaces the notification already shown.
	 */
	static final int myID = 1234;
	static final boolean LIB_SUPPORT = false;

	/**
	 * Handler() binds to the looper of the thread that constructs the service. Every handleMessage
	 * call, and the blocking work it does, therefore runs on that thread.
	 */
	public BluetoothService() {
		mHandler = new IncomingHandler();
		mMessenger = new Messenger(mHandler);
	}

	/**
	 * Incoming Handler class
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// For most client requests, arg1 selects the slot (0 or 1). A slot value the code does
			// not expect usually falls through to the slot 1 branch or does nothing.
			switch (msg.what) {
				case MSG_REGISTER_CLIENT: { // register client

					// Whole minutes by integer division: for example, 150000 ms since connecting
					// gives 150000 / 60000 = 2.
					long connectionTime = 0;
					if (m_iStatus1 == STATE_CONNECTED) {
						long currentTime = System.currentTimeMillis();
						connectionTime = (currentTime - m_lStartConnectTime) / (1000 * 60);
					}

					// The log is closed and opened again, so every registration reopens the log
					// file.
					Logger.gLogger.close();
					if (!Logger.gLogger.isOpened()) {
						Logger.gLogger.open(
								Environment.getExternalStorageDirectory().toString() + "/SMGearsLog.txt", true);
					}
					Logger.gLogger.putt("BluetoothService.handleMessage: MSG_REGISTER_CLIENT\n");
					Logger.gLogger.putt("service has been connected to remote device for %d mins\n", connectionTime);
					// Only one client is kept, so a new registration replaces the previous reply
					// Messenger.
					mClient = msg.replyTo;
					Bundle b = new Bundle();
					b.putLong("connection_time", connectionTime);
					// The reply carries the slot 0 status in arg1, the slot 1 status in arg2 and
					// the minutes under "connection_time".
					sendMessageToClients(MSG_REGISTER_CLIENT, m_iStatus1, m_iStatus2, null, b);
				}
				break;
				case MSG_UNREGISTER_CLIENT:
					Logger.gLogger.putt("BluetoothService.handleMessage: MSG_UNREGISTER_CLIENT\n");
					// From here on every send to the client returns early, because each send
					// helper checks mClient for null.
					mClient = null;
					break;
				case MESSAGE_LOG_ENABLE: {
					Logger.gLogger.putt("BluetoothService:ENABLE_LOGGING\n");
					if (!Logger.gLogger.isOpened()) {
						Logger.gLogger.open(
								Environment.getExternalStorageDirectory().toString() + "/SMGearsLog.txt", true);
					}
				}
				break;
				case MSG_WAIT_CONNECTION: {
					int n = msg.arg1;

					Log.d(TAG, "MSG_WAIT_CONNECTION");
					// The slot number comes from arg1 unchanged. startWaitConnection ignores
					// values other than 0 and 1.
					startWaitConnection(n);
				}
				break;
				case MSG_RAW_SESSION: {
					// Only arg1 == 1 turns raw mode on. Any other value turns it off.
					bRawSession = msg.arg1 == 1;
				}
				break;
				case MSG_FBTA: {
					int n = msg.arg1;
					// The null key means no bundle is attached. arg1 carries the length of the
					// empty string, which is 0, and arg2 the slot.
					sendStringToClients(MSG_FBTA, null, "", n);
				}
				break;
				case MESSAGE_WRITE_ID: {
					int n = msg.arg1;
					Logger.gLogger.putt("MESSAGE_WRITE_ID\n");
					Bundle b = msg.getData();
					String id = b.getString("tag");

					// Only scanner types 6 and 7 accept the id write. Any other type, a null
					// scanner or a slot other than 0 or 1 does nothing.
					if (n == 0 && m_Scanner1 != null && m_Scanner1.getScannerType() == 6) {
						((ScanfobUHFScanner) m_Scanner1).writeId(id);
					} else if (n == 0 && m_Scanner1 != null
							&& m_Scanner1.getScannerType() == 7) {
						((ScanfobHFScanner) m_Scanner1).writeId(id);
					} else if (n == 1 && m_Scanner2 != null
							&& m_Scanner2.getScannerType() == 6) {
						((ScanfobUHFScanner) m_Scanner2).writeId(id);
					} else if (n == 1 && m_Scanner2 != null
							&& m_Scanner2.getScannerType() == 7) {
						((ScanfobHFScanner) m_Scanner2).writeId(id);
					}
				}
				break;
				case MESSAGE_WRITE_TAG: {
					Logger.gLogger.putt("MESSAGE_WRITE_TAG\n");
					int n = msg.arg1;
					Bundle b = msg.getData();
					String tag = b.getString("tag");
					// Bundle key "id" holds the existing tag and "tag" the data to write. A
					// missing "offset" reads as 0.
					String oldTag = b.getString("id");
					int startOffset = b.getInt("offset");

					// Types 6 and 7 are given the existing tag so they can address it. Type 14
					// takes only the offset and the data.
					if (n == 0 && m_Scanner1 != null) {
						if (m_Scanner1.getScannerType() == 6) {
							((ScanfobUHFScanner) m_Scanner1).writeUserData(oldTag, tag, startOffset);
						} else if (m_Scanner1.getScannerType() == 7) {
							((ScanfobHFScanner) m_Scanner1).writeUserData(oldTag, tag, startOffset);
						} else if (m_Scanner1.getScannerType() == 14) {
							((ScanfobN330BScanner) m_Scanner1).writeUserData(startOffset, tag);
						} else {
							Logger.gLogger.putt("Scanner not supported\n");
						}
					} else if (n == 1 && m_Scanner2 != null) {
						if (m_Scanner2.getScannerType() == 6) {
							((ScanfobUHFScanner) m_Scanner2).writeUserData(oldTag, tag, startOffset);
						} else if (m_Scanner2.getScannerType() == 7) {
							((ScanfobHFScanner) m_Scanner2).writeUserData(oldTag, tag, startOffset);
						} else if (m_Scanner2.getScannerType() == 14) {
							((ScanfobN330BScanner) m_Scanner2).writeUserData(startOffset, tag);
						} else {
							Logger.gLogger.putt("Scanner not supported\n");
						}
					}
				}
				break;
				case MESSAGE_READ_TAG: {
					Logger.gLogger.putt("MESSAGE_READ_TAG\n");
					int n = msg.arg1;
					Bundle b = msg.getData();
					String id = b.getString("id");
					// When the keys are missing, the read starts at offset 0 with length 1.
					int startOffset = b.getInt("offset", 0);
					int length = b.getInt("length", 1);

					if (n == 0 && m_Scanner1 != null) {
						if (m_Scanner1.getScannerType() == 6) {
							((ScanfobUHFScanner) m_Scanner1).readUserData(startOffset, length, id);
						} else if (m_Scanner1.getScannerType() == 7) {
							((ScanfobHFScanner) m_Scanner1).readUserData(startOffset, length, id);
						} else if (m_Scanner1.getScannerType() == 14) {
							((ScanfobN330BScanner) m_Scanner1).readUserData(startOffset, length);
						} else {
							Logger.gLogger.putt("Scanner not supported\n");
						}
					} else if (n == 1 && m_Scanner2 != null) {
						if (m_Scanner2.getScannerType() == 6) {
							((ScanfobUHFScanner) m_Scanner2).readUserData(startOffset, length, id);
						} else if (m_Scanner2.getScannerType() == 7) {
							((ScanfobHFScanner) m_Scanner2).readUserData(startOffset, length, id);
						} else if (m_Scanner2.getScannerType() == 14) {
							((ScanfobN330BScanner) m_Scanner2).readUserData(startOffset, length);
						} else {
							Logger.gLogger.putt("Scanner not supported\n");
						}
					}
				}
				break;
				case MSG_BLUESNAP_SETUP: {
					Logger.gLogger.putt("MSG_BLUESNAP_SETUP\n");
					// Set before configuring, so a failure or loss reported during setup does not
					// start an auto-reconnect.
					m_bExpectDisconnect = true;

					int n = msg.arg1;
					Bundle b = msg.getData();
					String addr = b.getString("remote_addr");
					String pin = b.getString("pin");
					boolean ac = b.getBoolean("auto_connect");
					boolean auth = b.getBoolean("authen");

					// Only a type 11 scanner is configured. All four setters must run before
					// startConfig so that it sees the new values.
					if (n == 0 && m_Scanner1 != null && m_Scanner1.getScannerType() == 11) {
						((BluesnapScanner) m_Scanner1).setRemoteAddr(addr);
						((BluesnapScanner) m_Scanner1).setPin(pin);
						((BluesnapScanner) m_Scanner1).setAutoconnect(ac);
						((BluesnapScanner) m_Scanner1).setAuthen(auth);
						((BluesnapScanner) m_Scanner1).startConfig();
					} else if (n == 1 && m_Scanner2 != null
							&& m_Scanner2.getScannerType() == 11) {
						((BluesnapScanner) m_Scanner2).setRemoteAddr(addr);
						((BluesnapScanner) m_Scanner2).setPin(pin);
						((BluesnapScanner) m_Scanner2).setAutoconnect(ac);
						((BluesnapScanner) m_Scanner2).setAuthen(auth);
						((BluesnapScanner) m_Scanner2).startConfig();
					}
				}
				break;
				case MSG_RFID_SET_SETTINGS: {
					Logger.gLogger.putt("BluetoothService.MSG_RFID_SET_SETTINGS\n");
					int n = msg.arg1;
					Bundle b = msg.getData();
					boolean constantRead = b.getBoolean("rfid_constant_read");
					boolean beep = b.getBoolean("beep");
					boolean show_batt = b.getBoolean("show_batt");
					boolean readUserData = b.getBoolean("rfid_read_user_data");
					boolean isToggleIosKeyboard = b.getBoolean("rfid_toggle_ios_keyboard");
					int scanningTime = b.getInt("rfid_scanning_time");
					int intervalTime = b.getInt("rfid_interval_time");
					int power = b.getInt("rfid_power");
					int nfcMode = b.getInt("rfid_scanfob_nfc_mode");
					String postingFormat = b.getString("posting_format");
					String tagType = b.getString("tag_type");
					Logger.gLogger.putt("rfid beep: %d\n", beep ? 1 : 0);
					// This path does not check for null: the addressed scanner must already exist,
					// and any n other than 0 is treated as slot 1.
					if (n == 0) {
						if (m_Scanner1.getScannerType() == 4) {
							((FS900Scanner) m_Scanner1).setConstantRead(constantRead);
							((FS900Scanner) m_Scanner1).setPostingFormat(postingFormat);
						} else if (m_Scanner1.getScannerType() == 5) {
							((IDBlueScanner) m_Scanner1).setConstantRead(constantRead);
						} else if (m_Scanner1.getScannerType() == 6) {
							// These setters are called on the class, not on m_Scanner1, so the
							// timing values are not tied to this slot.
							ScanfobUHFScanner.setScanningTime(scanningTime);
							ScanfobUHFScanner.setIntervalTime(intervalTime);
							((ScanfobUHFScanner) m_Scanner1).setReadUserData(readUserData);
							((ScanfobUHFScanner) m_Scanner1).setPower(power);
							((ScanfobUHFScanner) m_Scanner1).setPostingFormat(postingFormat);
							((ScanfobUHFScanner) m_Scanner1).setConstantRead(constantRead, beep, false);
							((ScanfobUHFScanner) m_Scanner1).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner1.getScannerType() == 7) {
							ScanfobHFScanner.setScanningTime(scanningTime);
							ScanfobHFScanner.setIntervalTime(intervalTime);
							((ScanfobHFScanner) m_Scanner1).setReadUserData(readUserData);
							((ScanfobHFScanner) m_Scanner1).setPostingFormat(postingFormat);
							((ScanfobHFScanner) m_Scanner1).setConstantRead(constantRead, beep, false);
							((ScanfobHFScanner) m_Scanner1).setIsoMode(nfcMode);
							((ScanfobHFScanner) m_Scanner1).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner1.getScannerType() == 8) {
							((IP30Scanner) m_Scanner1).setPostingFormat(postingFormat);
							((IP30Scanner) m_Scanner1).setPower(power);
							((IP30Scanner) m_Scanner1).setTagType(tagType);
						} else if (m_Scanner1.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner1).setShowBatt(show_batt);
						}
						// startConfig runs for every scanner type, after whatever settings that
						// type takes.
						m_Scanner1.startConfig();
					} else {
						if (m_Scanner2.getScannerType() == 4) {
							((FS900Scanner) m_Scanner2).setConstantRead(constantRead);
						} else if (m_Scanner2.getScannerType() == 5) {
							((IDBlueScanner) m_Scanner2).setConstantRead(constantRead);
						} else if (m_Scanner2.getScannerType() == 6) {
							ScanfobUHFScanner.setScanningTime(scanningTime);
							ScanfobUHFScanner.setIntervalTime(intervalTime);
							((ScanfobUHFScanner) m_Scanner2).setReadUserData(readUserData);
							((ScanfobUHFScanner) m_Scanner2).setPower(power);
							((ScanfobUHFScanner) m_Scanner2).setPostingFormat(postingFormat);
							((ScanfobUHFScanner) m_Scanner2).setConstantRead(constantRead, beep, false);
							((ScanfobUHFScanner) m_Scanner2).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner2.getScannerType() == 7) {
							ScanfobHFScanner.setScanningTime(scanningTime);
							ScanfobHFScanner.setIntervalTime(intervalTime);
							((ScanfobHFScanner) m_Scanner2).setReadUserData(readUserData);
							((ScanfobHFScanner) m_Scanner2).setPostingFormat(postingFormat);
							((ScanfobHFScanner) m_Scanner2).setConstantRead(constantRead, beep, false);
							((ScanfobHFScanner) m_Scanner2).setIsoMode(nfcMode);
							((ScanfobHFScanner) m_Scanner2).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner2.getScannerType() == 8) {
							((IP30Scanner) m_Scanner2).setPostingFormat(postingFormat);
							((IP30Scanner) m_Scanner2).setPower(power);
							((IP30Scanner) m_Scanner2).setTagType(tagType);
						} else if (m_Scanner2.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner2).setShowBatt(show_batt);
						}
						m_Scanner2.startConfig();
					}
				}
				break;
				case MSG_SET_PACKET_SETTINGS: {
					int n = msg.arg1;
					Bundle b = msg.getData();
					// Defaults: raw off, start flag 0, action byte -1.
					boolean useRaw = b.getBoolean("use_raw_data", false);
					int startFlag = b.getInt("start_flag", 0);
					int actionByte = b.getInt("action_byte", -1);

					if (n == 0 && m_Scanner1 != null) {
						// Type 0, or an explicit "use_raw_data", uses the client's start flag and
						// action byte. Every other type falls back to the scanner's own defaults.
						if (m_Scanner1.getScannerType() == 0 || useRaw) {
							m_Scanner1.setStartFlag(startFlag);
							m_Scanner1.setActionByte(actionByte);
						} else {
							m_Scanner1.setDefaultPacketSettings();
						}
					} else if (n == 1 && m_Scanner2 != null) {
						if (m_Scanner2.getScannerType() == 0 || useRaw) {
							m_Scanner2.setStartFlag(startFlag);
							m_Scanner2.setActionByte(actionByte);
						} else {
							m_Scanner2.setDefaultPacketSettings();
						}
					}
				}
				break;
				case MSG_SET_EXTRA_PARAMS: {
					int n = msg.arg1;
					Bundle b = msg.getData();

					if (n == 0) {
						// Only a type 9 scanner has an extra parameter. This requires the slot's
						// scanner to exist.
						if (m_Scanner1.getScannerType() == 9) {
							boolean isLCMode = b.getBoolean("lc_mode");
							((LaserchampScanner) m_Scanner1).setLCMode(isLCMode);
						}
					} else if (m_Scanner2.getScannerType() == 9) {
						boolean isLCMode = b.getBoolean("lc_mode");
						((LaserchampScanner) m_Scanner2).setLCMode(isLCMode);
					}
				}
				break;
				case MSG_START_CONFIG: {
					Logger.gLogger.putt("BluetoothService:MSG_START_CONFIG\n");
					int n = msg.arg1;
					Bundle b = msg.getData();
					// These defaults apply only when the message has no bundle: NFC mode 1, power
					// 30, empty posting format, every flag false.
					boolean show_batt = false;
					boolean beep = false;
					boolean constant_read = false;
					int scanningTime = 0;
					int intervalTime = 0;
					int nfcMode = 1;
					int power = 30;
					boolean readUserData = false;
					boolean isToggleIosKeyboard = false;
					String postingFormat = "";

					// With a bundle present, a missing key reads as the Bundle default instead:
					// false, 0, or null for the posting format. So NFC mode and power become 0,
					// not 1 and 30.
					if (b != null) {
						constant_read = b.getBoolean("rfid_constant_read");
						beep = b.getBoolean("beep");
						show_batt = b.getBoolean("show_batt");
						scanningTime = b.getInt("rfid_scanning_time");
						intervalTime = b.getInt("rfid_interval_time");
						nfcMode = b.getInt("rfid_scanfob_nfc_mode");
						power = b.getInt("rfid_power");
						readUserData = b.getBoolean("rfid_read_user_data");
						isToggleIosKeyboard = b.getBoolean("rfid_toggle_ios_keyboard");
						postingFormat = b.getString("posting_format");
						Logger.gLogger.putt("rfid beep: %d\n", beep ? 1 : 0);
					}

					if (n == 0) {
						if (m_Scanner1.getScannerType() == 6) {
							ScanfobUHFScanner.setScanningTime(scanningTime);
							ScanfobUHFScanner.setIntervalTime(intervalTime);
							((ScanfobUHFScanner) m_Scanner1).setConstantRead(constant_read, beep, false);
							((ScanfobUHFScanner) m_Scanner1).setReadUserData(readUserData);
							((ScanfobUHFScanner) m_Scanner1).setPostingFormat(postingFormat);
							((ScanfobUHFScanner) m_Scanner1).setPower(power);
							((ScanfobUHFScanner) m_Scanner1).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner1.getScannerType() == 7) {
							ScanfobHFScanner.setScanningTime(scanningTime);
							ScanfobHFScanner.setIntervalTime(intervalTime);
							((ScanfobHFScanner) m_Scanner1).setConstantRead(constant_read, beep, false);
							((ScanfobHFScanner) m_Scanner1).setReadUserData(readUserData);
							((ScanfobHFScanner) m_Scanner1).setPostingFormat(postingFormat);
							((ScanfobHFScanner) m_Scanner1).setIsoMode(nfcMode);
							((ScanfobHFScanner) m_Scanner1).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner1.getScannerType() == 8) {
							((IP30Scanner) m_Scanner1).setPostingFormat(postingFormat);
							((IP30Scanner) m_Scanner1).setPower(power);
						} else if (m_Scanner1.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner1).setBeep(beep);
							((ScanfobScanner) m_Scanner1).setShowBatt(show_batt);
						}
						// Called for every type once its settings are applied. Requires a non-null
						// scanner in the slot.
						m_Scanner1.startConfig();
					} else {
						if (m_Scanner2.getScannerType() == 6) {
							ScanfobUHFScanner.setScanningTime(scanningTime);
							ScanfobUHFScanner.setIntervalTime(intervalTime);
							((ScanfobUHFScanner) m_Scanner2).setReadUserData(readUserData);
							((ScanfobUHFScanner) m_Scanner2).setPostingFormat(postingFormat);
							((ScanfobUHFScanner) m_Scanner2).setPower(power);
							((ScanfobUHFScanner) m_Scanner2).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner2.getScannerType() == 7) {
							ScanfobHFScanner.setScanningTime(scanningTime);
							ScanfobHFScanner.setIntervalTime(intervalTime);
							((ScanfobHFScanner) m_Scanner2).setReadUserData(readUserData);
							((ScanfobHFScanner) m_Scanner2).setPostingFormat(postingFormat);
							((ScanfobHFScanner) m_Scanner2).setIsoMode(nfcMode);
							((ScanfobHFScanner) m_Scanner2).setToggleIosKeyboard(isToggleIosKeyboard);
						} else if (m_Scanner2.getScannerType() == 8) {
							((IP30Scanner) m_Scanner2).setPostingFormat(postingFormat);
							((IP30Scanner) m_Scanner2).setPower(power);
						} else if (m_Scanner2.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner2).setBeep(beep);
							((ScanfobScanner) m_Scanner2).setShowBatt(show_batt);
						}
						m_Scanner2.startConfig();

					}
				}
				break;
				case MSG_GET_TOKEN: {
					int n = msg.arg1;

					// Casts without checking the type, so the slot must hold a KDC200Scanner.
					if (n == 0) {
						((KDC200Scanner) m_Scanner1).getToken();
					} else {
						((KDC200Scanner) m_Scanner2).getToken();
					}
				}
				break;
				case MSG_GET_TOKEN_RESP: {
					int n = msg.arg1;
					// The scanner posts the token as obj. It is forwarded under bundle key
					// "token", with its length in arg1.
					String token = (String) msg.obj;
					sendStringToClients(MSG_GET_TOKEN_RESP, "token", token, n);
				}
				break;
				case MSG_PROGRESS_STOP:
					hideProgressOnClients();
					break;
				case MSG_PROGRESS_START: {
					String msg_text = (String) msg.obj;
					showProgressOnClients(msg_text);
				}
				break;
				case MSG_POST_RAWDATA: {
					int n = msg.arg1;
					Logger.gLogger.putt("BluetoothService.MSG_POST_RAWDATA\n");

					// A null string is dropped without a reply.
					String str = (String) msg.obj;
					if (str != null) {
						sendDataToClients(str, n);
					}
				}
				break;
				case MSG_TOAST: {
					String message = (String) msg.obj;
					// Toasts are always reported for slot 0.
					sendStringToClients(MSG_TOAST, "toast", message, 0);
				}
				break;
				case MSG_CONNECTION_STATUS: {
					int status = msg.arg1;
					int n = msg.arg2;

					// Status is processed before it is forwarded, so the slot's device, scanner
					// and stored state are up to date when the reply reads the device name.
					processConnectionStatus(status, n);
					sendStatusMessageToClients(status, n);
				}
				break;
				case MSG_RECEIVE_DATA: {
					int n = msg.arg2;
					Logger.gLogger.putt("BluetoothService.MSG_RECEIVE_DATA\n");

					// Copies exactly msg.arg1 bytes into a new buffer. For example, arg1 = 5 takes
					// bytes 0 to 4 even if the posted buffer holds more.
					ByteArrayBuffer buffer = new ByteArrayBuffer(0);
					ByteArrayBuffer bb = (ByteArrayBuffer) msg.obj;
					buffer.append(bb.toByteArray(), 0, msg.arg1);

					// In raw mode the bytes go to the client with arg1 = 1. Otherwise they are
					// attached to the slot's scanner for the parsing thread.
					if (bRawSession) {
						sendDataToClients(buffer, n);
					} else {
						processData(n, buffer);
					}
				}
				break;
				case MSG_GET_FW_RESP: {
					int n = msg.arg1;
					String fwNumber = (String) msg.obj;
					sendStringToClients(MSG_GET_FW_RESP, "FW", fwNumber, n);
				}
				break;
				case MSG_GET_BAT_LVL_RESP: {
					String batteryRem = (String) msg.obj;
					// A battery reply only refreshes the notification, using slot 0's state text.
					// Nothing is sent to the client.
					updateNotification(BluetoothThread.getStateString(m_iStatus1) + "; Battery: " + batteryRem);
				}
				break;
				case MSG_GET_FW: {
					int n = msg.arg1;

					if (n == 0) {
						// Only type 5 can read firmware. Other types do nothing and no reply is
						// sent.
						if (m_Scanner1.getScannerType() == 5) {
							((IDBlueScanner) m_Scanner1).readScannerFW();
						}
					} else if (m_Scanner2.getScannerType() == 5) {
						((IDBlueScanner) m_Scanner2).readScannerFW();
					}
				}
				break;
				case MSG_GET_SN_RESP: {
					int n = msg.arg1;
					String sn = (String) msg.obj;
					sendStringToClients(MSG_GET_SN_RESP, "SN", sn, n);
				}
				break;
				case MESSAGE_GET_CONNECTION_STATUS:
					// A status is sent only for slots whose device is known.
					if (m_BtDevice1 != null) {
						sendStatusMessageToClients(m_iStatus1, 0);
					}
					if (m_BtDevice2 != null) {
						sendStatusMessageToClients(m_iStatus2, 1);
					}
					break;
				case MESSAGE_SETUP_RECONNECT:
					Bundle remoteBundle = msg.getData();
					// A missing "reconnect_num" stores -1, which processFail and processLost treat
					// as unlimited retries.
					m_bAutoReconnect = remoteBundle.getBoolean("auto_reconnect");
					m_iMaxReconnectRetryNum = remoteBundle.getInt("reconnect_num", -1);
					break;
				case MSG_GET_SN: {
					int n = msg.arg1;
					Bundle b = msg.getData();
					boolean show_batt = b.getBoolean("show_batt");

					if (n == 0) {
						// For type 3 the battery flag is set before the serial number is read. All
						// types then call readScannerSN.
						if (m_Scanner1.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner1).setShowBatt(show_batt);
						}
						m_Scanner1.readScannerSN();
					} else {
						if (m_Scanner2.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner2).setShowBatt(show_batt);
						}
						m_Scanner2.readScannerSN();
					}
				}
				break;
				// These responses are accepted but not forwarded.
				case MSG_RFID_START_SEARCHTAGS_RESP:
				case MSG_RFID_STOP_SEARCHTAGS_RESP:
					break;
				case MESSAGE_READ_TAG_RESPONSE: {
					Bundle b = msg.getData();
					if (mClient != null) {
						try {
							Message msg3 = Message.obtain(null, MESSAGE_READ_TAG_RESPONSE);
							// The device name and address always come from slot 0, so m_BtDevice1
							// must be set when this arrives.
							b.putString("devicename", m_BtDevice1.getName());
							b.putString("deviceaddr", m_BtDevice1.getAddress());
							msg3.setData(b);
							mClient.send(msg3);
						} catch (RemoteException e) {
							Logger.gLogger.putt("READ_TAG_RESPONSE exception: %s\n", e.toString());
						}
					}
				}
				break;
				case MESSAGE_WRITE_TAG_RESPONSE: {
					Bundle b = msg.getData();
					if (mClient != null) {
						try {
							Message msg3 = Message.obtain(null, MESSAGE_WRITE_TAG_RESPONSE);
							msg3.setData(b);
							mClient.send(msg3);
						} catch (RemoteException e) {
							Logger.gLogger.putt("WRITE_TAG_RESPONSE exception: %s\n", e.toString());
						}
					}
				}
				break;
				case MESSAGE_WRITE_EPC_RESPONSE: {
					Bundle b = msg.getData();
					if (mClient != null) {
						try {
							Message msg3 = Message.obtain(null, MESSAGE_WRITE_EPC_RESPONSE);
							msg3.setData(b);
							mClient.send(msg3);
						} catch (RemoteException e) {
							Logger.gLogger.putt("WRITE_EPC_RESPONSE exception: %s\n", e.toString());
						}
					}
				}
				break;
				case MESSAGE_SET_CONSTANT_READ:
					// Applies only to slot 0, with arg2 == 1 turning constant read on. The two
					// boolean arguments differ from the ones the settings paths pass.
					if (m_Scanner1.getScannerType() == 6) {
						((ScanfobUHFScanner) m_Scanner1).setConstantRead(msg.arg2 == 1, false, true);
					} else if (m_Scanner1.getScannerType() == 7) {
						((ScanfobHFScanner) m_Scanner1).setConstantRead(msg.arg2 == 1, false, true);
					}
					break;
				case MSG_CONNECT_DISCONNECT: {
					int msg_device = msg.arg1;
					int msg_conn_state = msg.arg2;
					Log.d(TAG, "MSG_CONNECT_DISCONNECT - " + msg_conn_state);
					Logger.gLogger.putt("CONNECT_DISCONNECT\n");

					// The retry counter is reset on every connect or disconnect request except the
					// delayed one that doReconnect posts.
					if (!msg.getData().getBoolean("reconnect")) {
						m_iReconnectNum = 0;
					}
					// This check also drops the delayed retry that doReconnect posts if the slot
					// has connected again in the meantime.
					if (msg_conn_state == 1) {
						// Connect requests are dropped while the slot they name is connected.
						if ((msg_device == 0 ? m_iStatus1 : m_iStatus2) == STATE_CONNECTED) {
							break;
						}
						// connect message
						Bundle b = msg.getData();
						String address = b.getString("address");
						Logger.gLogger.putt("address: %s\n", address);
						// Each connect request replaces the reconnect settings, including the
						// retries doReconnect posts, which carry the current values back.
						m_bAutoReconnect = b.getBoolean("auto_reconnect");
						m_iMaxReconnectRetryNum = b.getInt("reconnect_num", -1);

						connectTo(msg_device, address);
						// Cleared only after the connect is issued, so failures from this attempt
						// can trigger a reconnect.
						m_bExpectDisconnect = false;
					} else {
						// Any arg2 other than 1 disconnects.
						disconnectFrom(msg_device);
					}
				}
				break;
				case MSG_SEND_DATA: { // send data
					int n = msg.arg1;
					// arg2 is the per-byte pause passed on to sendTo. 0 or less sends the whole
					// array in one write.
					int pause = msg.arg2;
					Bundle b = msg.getData();
					Logger.gLogger.putt("BluetoothService.MSG_SEND_DATA\n");
					if (b != null) {
						byte[] data = b.getByteArray("data");
						if (data != null) {
							sendTo(n, pause, data);
						} else {
							Logger.gLogger.putt("data = NULL!!!\n");
						}
					} else {
						Logger.gLogger.putt("BluetoothService.handleMessage: MSG_SEND_DATA - NULL data detected!\n");
					}
				}
				break;
				case MSG_RFID_START_SEARCHTAGS: {
					int n = msg.arg1;
					Bundle b = msg.getData();
					boolean constantRead = b.getBoolean("rfid_constant_read");
					boolean readUserData = b.getBoolean("rfid_read_user_data");
					String tagType = b.getString("tag_type");
					String postingFormat = b.getString("posting_format");

					if (n == 0) {
						if (m_Scanner1.getScannerType() == 4) {
							((FS900Scanner) m_Scanner1).setConstantRead(constantRead);
							((FS900Scanner) m_Scanner1).setPostingFormat(postingFormat);

							// contentEquals is called on tagType, so a type 4 request must include
							// "tag_type". Values that match neither list entry start no search.
							if (tagType.contentEquals(SerialMagicGears.TAGS_LIST[0])) {
								((FS900Scanner) m_Scanner1).sendStartSearchTagsTID();
							} else if (tagType.contentEquals(SerialMagicGears.TAGS_LIST[1])) {
								((FS900Scanner) m_Scanner1).sendStartSearchTagsEPC();
							}
						} else if (m_Scanner1.getScannerType() == 5) {
							((IDBlueScanner) m_Scanner1).setConstantRead(constantRead);
							// IDBlue scanning starts only when constant read is requested.
							if (constantRead) {
								((IDBlueScanner) m_Scanner1).sendStartScanning();
							}
						} else if (m_Scanner1.getScannerType() == 7) {
							((ScanfobHFScanner) m_Scanner1).sendStartTriggerHF();
							((ScanfobHFScanner) m_Scanner1).setReadUserData(readUserData);
						} else if (m_Scanner1.getScannerType() == 6) {
							((ScanfobUHFScanner) m_Scanner1).setReadUserData(readUserData);
							((ScanfobUHFScanner) m_Scanner1).setPostingFormat(postingFormat);
							((ScanfobUHFScanner) m_Scanner1).sendStartTriggerUHF();
						} else if (m_Scanner1.getScannerType() == 17) {
							((UhfReader1128Scanner) m_Scanner1).sendStartTrigger();
						} else if (m_Scanner1.getScannerType() == 8) {
							((IP30Scanner) m_Scanner1).setTagType(tagType);
						}
					} else {
						if (m_Scanner2.getScannerType() == 4) {
							((FS900Scanner) m_Scanner2).setConstantRead(constantRead);

							if (tagType.contentEquals(SerialMagicGears.TAGS_LIST[0])) {
								((FS900Scanner) m_Scanner2).sendStartSearchTagsTID();
							} else if (tagType.contentEquals(SerialMagicGears.TAGS_LIST[1])) {
								((FS900Scanner) m_Scanner2).sendStartSearchTagsEPC();
							}
						} else if (m_Scanner2.getScannerType() == 5) {
							((IDBlueScanner) m_Scanner2).setConstantRead(constantRead);
							if (constantRead) {
								((IDBlueScanner) m_Scanner2).sendStartScanning();
							}
						} else if (m_Scanner2.getScannerType() == 7) {
							((ScanfobHFScanner) m_Scanner2).setReadUserData(readUserData);
							((ScanfobHFScanner) m_Scanner2).sendStartTriggerHF();
						} else if (m_Scanner2.getScannerType() == 6) {
							((ScanfobUHFScanner) m_Scanner2).setReadUserData(readUserData);
							((ScanfobUHFScanner) m_Scanner2).setPostingFormat(postingFormat);
							((ScanfobUHFScanner) m_Scanner2).sendStartTriggerUHF();
						} else if (m_Scanner2.getScannerType() == 17) {
							((UhfReader1128Scanner) m_Scanner2).sendStartTrigger();
						} else if (m_Scanner2.getScannerType() == 8) {
							((IP30Scanner) m_Scanner2).setTagType(tagType);
						}
					}
				}
				break;
				case MSG_RFID_STOP_SEARCHTAGS: {
					int n = msg.arg1;

					// Casts without checking the type, so the slot must hold an FS900Scanner.
					if (n == 0) {
						((FS900Scanner) m_Scanner1).sendStopSearchTags();
					} else {
						((FS900Scanner) m_Scanner2).sendStopSearchTags();
					}
				}
				break;
				// This code from SerialMagicGears shares this switch, so its value must not equal
				// any code declared here. Both cases pass the message through unchanged.
				case SerialMagicGears.MESSAGE_SCANNER_NO_RESPONSE: // scanner gave no response (BlueSnap setup)
				case MSG_SCANNER_SETUP_DONE: // scanner settings done
					sendMessageToClients(msg.what, msg.arg1, msg.arg2, msg.obj, null);
					break;
				case MESSAGE_BAD_DATA_FORMAT: // bad data format
					sendMessageToClients(msg.what, msg.arg1, msg.arg2, msg.obj, null);
					break;
				case MSG_SCAN: { // scan from device
					int n = msg.arg1;

					if (n == 0) {
						// Slot 0 triggers types 3 and 1. Slot 1 triggers only type 1.
						if (m_Scanner1.getScannerType() == 3) {
							((ScanfobScanner) m_Scanner1).issueBeam();
						} else if (m_Scanner1.getScannerType() == 1) {
							((KDC200Scanner) m_Scanner1).issueBeam();
						}
					} else {
						if (m_Scanner2.getScannerType() == 1) {
							((KDC200Scanner) m_Scanner2).issueBeam();
						}
					}
				}
				break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * Posts a connect request back through mHandler instead of connecting directly, so the retry
	 * goes through the same checks as a client request. The "reconnect" flag keeps the retry
	 * counter from being reset. Slot n's device must be non-null. The autoReconnect argument only
	 * decides whether the client gets MESSAGE_RECONNECT_TIMER.
	 */
	private void doReconnect(int n, boolean autoReconnect) {
		// Reconnect targets slot n and needs that slot's device to be non-null.
		BluetoothDevice device = n == 0 ? m_BtDevice1 : m_BtDevice2;
		Log.d("SMGService", "doReconnect to " + device.getAddress());
		Message reconnect = Message.obtain();
		reconnect.what = BluetoothService.MSG_CONNECT_DISCONNECT;
		// The reconnect is posted as a connect request (arg1 = slot n, arg2 = 1 = connect) after
		// 6000 ms, carrying the current auto-reconnect settings.
		Long duration = 1000 * 6L;
		Bundle b = new Bundle();
		b.putBoolean("auto_reconnect", m_bAutoReconnect);
		b.putInt("reconnect_num", m_iMaxReconnectRetryNum);
		b.putString("address", device.getAddress());
		b.putBoolean("reconnect", true);
		reconnect.arg1 = n;
		reconnect.arg2 = 1;
		reconnect.setData(b);
		// mHandler must be non-null here. releaseResources sets it to null until startService
		// recreates it.
		mHandler.sendMessageDelayed(reconnect, duration);
		if (autoReconnect) {
			sendReconnectMessage();
		}
	}

	/**
	 * Does nothing when no client is registered.
	 */
	private void sendReconnectMessage() {
		if (mClient == null) {
			return;
		}
		Message msg3 = Message.obtain(null, MESSAGE_RECONNECT_TIMER);
		try {
			mClient.send(msg3);
		} catch (RemoteException e) {
			Logger.gLogger.putt("RECONNECT_TIMER exception: %s\n", e.toString());
		}
	}

	/**
	 * disconnectFrom sets m_bExpectDisconnect, so any failure or loss reported after this does not
	 * schedule a retry.
	 */
	private void releaseResources() {
		Logger.gLogger.putt("BluetoothService.releaseResources\n");
		stopServiceForeground();

		// Handler and Messenger are cleared first. startService recreates both and points the live
		// threads and scanners at the new handler.
		mMessenger = null;
		mHandler = null;
		disconnectFrom(0);
		disconnectFrom(1);
		mClient = null;

		m_BtService1 = null;
		m_BtService2 = null;
		m_BtDevice1 = null;
		m_BtDevice2 = null;
		m_BtAdapter = null;
	}

	private void startService() {
		Logger.gLogger.putt("BluetoothService.startService\n");

		// A null handler means releaseResources has run. The new handler is passed to every
		// existing thread and scanner so their posts reach it.
		if (mHandler == null) {
			Logger.gLogger.putt("reinit handler\n");
			mHandler = new IncomingHandler();
			mMessenger = new Messenger(mHandler);
			// A slot's device is set only after its thread exists, so the device check also means
			// the thread is non-null.
			if (m_BtDevice1 != null)
				m_BtService1.setHandler(mHandler);
			if (m_Scanner1 != null)
				m_Scanner1.setHandler(mHandler);

			if (m_BtDevice2 != null)
				m_BtService2.setHandler(mHandler);
			if (m_Scanner2 != null)
				m_Scanner2.setHandler(mHandler);
		}

		// The adapter is fetched on first use and again after releaseResources clears it.
		if (m_BtAdapter == null) {
			m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	/**
	 * Creates the slot's thread if needed and waits for a connection. The slot's device may still
	 * be null at this point. Any n other than 0 or 1 does nothing.
	 */
	private void startWaitConnection(int n) {
		if (n == 0) {
			if (m_BtService1 == null) {
				m_BtService1 = new BluetoothThread(mHandler, n);
			}
			m_BtService1.setHandler(mHandler);
			m_BtService1.waitConnection(m_BtDevice1);
			if (m_Scanner1 != null) {
				m_Scanner1.setHandler(mHandler);
			}
		} else if (n == 1) {
			if (m_BtService2 == null) {
				m_BtService2 = new BluetoothThread(mHandler, n);
			}
			m_BtService2.waitConnection(m_BtDevice2);
			if (m_Scanner2 != null) {
				m_Scanner2.setHandler(mHandler);
			}
		}
	}

	/**
	 * The log is opened before startService, so startService's log line is written. The foreground
	 * notification shows slot 0's initial state.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("SMG-BT", "onCreate");
		if (!Logger.gLogger.isOpened()) {
			Logger.gLogger.open(Environment.getExternalStorageDirectory().toString() + "/SMGearsLog.txt", true);
		}
		Logger.gLogger.putt("BluetoothService.onCreate\n");
		startService();
		startServiceForeground();
		Logger.gLogger.putt("adapter initialized\n");
	}

	/**
	 * A client is binding to the service with bindService()
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.gLogger.putt("BluetoothService.onBind\n");
		Log.d("SMG-BT", "onBind");

		if (!Logger.gLogger.isOpened()) {
			Logger.gLogger.open(Environment.getExternalStorageDirectory().toString() + "/SMGearsLog.txt", true);
		}

		// Every client binds to the same Messenger, but only the last one that registers receives
		// replies.
		return mMessenger.getBinder();
	}

	/**
	 * Called when all clients have unbind with unbindService()
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("SMG-BT", "onUnbind");
		Logger.gLogger.putt("BluetoothService.onUnbind\n");

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Logger.gLogger.putt("BluetoothService.onDestroy\n");

		// Resources are released only if at least one slot created a thread.
		if (m_BtService1 != null || m_BtService2 != null) {
			releaseResources();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.gLogger.putt("BluetoothService.onStartCommand\n");
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// not read.
		return START_STICKY;
	}

	/**
	 * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for an invalid address, so
	 * the address must be a valid Bluetooth address string.
	 */
	private void connectTo(int n, String bAddress) {
		Logger.gLogger.putt("BluetoothService.connectTo (%d:%s)\n", n, bAddress);

		// Ensures the handler and adapter exist before either is used below.
		startService();

		if (mHandler == null) {
			Logger.gLogger.putt("BluetoothService.connectTo - handler is NULL. Unable to connect\n");
		} else {
			if (n == 0) {
				if (m_BtService1 == null) {
					m_BtService1 = new BluetoothThread(mHandler, n);
				}
				m_BtDevice1 = m_BtAdapter.getRemoteDevice(bAddress);
				if (m_BtDevice1 != null) {
					m_BtService1.setHandler(mHandler);
				}
				m_BtService1.connect(m_BtDevice1, true);

				if (m_Scanner1 != null) {
					m_Scanner1.setHandler(mHandler);
				}
			} else if (n == 1) {
				if (m_BtService2 == null) {
					m_BtService2 = new BluetoothThread(mHandler, n);
				}
				m_BtDevice2 = m_BtAdapter.getRemoteDevice(bAddress);
				if (m_BtDevice2 != null) {
					m_BtService2.connect(m_BtDevice2, true);
				}
				if (m_Scanner2 != null) {
					m_Scanner2.setHandler(mHandler);
				}
			}
		}
	}

	/**
	 * The expected-disconnect flag is set before stopping, so the status messages the stop
	 * produces do not trigger a reconnect. A slot whose thread is missing or in a state not listed
	 * is left as it is.
	 */
	private void disconnectFrom(int n) {
		Logger.gLogger.putt("BluetoothService.disconnectFrom (%d)\n", n);

		m_bExpectDisconnect = true;

		if (n == 0) {
			if (m_BtService1 != null
					&& (m_BtService1.getState() == STATE_CONNECTED || m_BtService1.getState() == STATE_CONNECTING || m_BtService1
							.getState() == STATE_CONNECTION_FAIL)) {
				m_BtService1.stop();
			}
		} else if (n == 1) {
			if (m_BtService2 != null
					&& (m_BtService2.getState() == STATE_CONNECTED || m_BtService2.getState() == STATE_CONNECTING)) {
				m_BtService2.stop();
			}
		}
	}

	/**
	 * ScannerInterface callback that lets a scanner push a finished string to the client directly,
	 * without the parsing thread.
	 */
	@Override
	public void sendData(String str, int n) {
		if (str != null) {
			sendDataToClients(str, n);
		}
	}

	/**
	 * Pass incoming bytes to the parsing thread
	 *
	 * @param n
	 *            - device ID (0 or 1)
	 * @param buffer
	 *            - data byte buffer
	 */
	private String processData(int n, ByteArrayBuffer buffer) {
		// Must follow startParsingThread from processConnected for slot n. Always returns null.
		mParsingThread[n].putData(buffer);
		return null;
	}

	private void startServiceForeground() {
		// The intent reopens SerialMagicGears, reusing an existing instance because of CLEAR_TOP
		// and SINGLE_TOP.
		Intent intent = new Intent(this, SerialMagicGears.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent;
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification notification = new Notification(R.drawable.icon, "SerialMagic Gears", System.currentTimeMillis());
		notification.setLatestEventInfo(this, "SerialMagic Gears", BluetoothThread.getStateString(m_iStatus1),
				pendingIntent);
		// FLAG_NO_CLEAR keeps the user from dismissing the foreground notification.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(myID, notification);
	}

	/**
	 * Posts under myID, which replaces the foreground notification's content. Any slot's state or
	 * the battery text ends up in the same notification.
	 */
	private void updateNotification(String str) {
		m_NotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon_status, "SerialMagic Gears", System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, SerialMagicGears.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		n.setLatestEventInfo(this, "SerialMagic Gears: ", str, pi);
		m_NotificationMgr.notify(myID, n);
	}

	private void processConnectionStatus(int status, int n) {
		// When the device is still unknown, for example after waiting for a connection, it is
		// taken from the thread. The scanner is notified only in this case.
		if (n == 0 && m_BtDevice1 == null && m_BtService1 != null) {
			m_BtDevice1 = m_BtService1.getConnectedDevice();
			if (m_Scanner1 != null) {
				m_Scanner1.notifyConnection(status);
			}
		} else if (n == 1 && m_BtDevice2 == null && m_BtService2 != null) {
			m_BtDevice2 = m_BtService2.getConnectedDevice();
			if (m_Scanner2 != null) {
				m_Scanner2.notifyConnection(status);
			}
		}
		// A slot value other than 0 or 1 changes neither stored status but still updates the
		// notification and runs the dispatch below.
		if (n == 0) {
			m_iStatus1 = status;
		}
		if (n == 1) {
			m_iStatus2 = status;
		}
		// The notification shows the state just reported, whichever slot reported it.
		updateNotification(BluetoothThread.getStateString(status));
		switch (status) {
			case STATE_CONNECTED:
				processConnected(n);
				break;
			case STATE_CONNECTION_FAIL:
				processFail(n);
				break;
			case STATE_CONNECTION_LOST:
				processLost(n);
				break;
			case STATE_NONE:
				processNone(n);
				break;
			default:
				break;
		}
	}

	private void processConnected(int n) {
		m_lStartConnectTime = System.currentTimeMillis();
		// A successful connection resets the retry counter, so the next drop gets a full set of
		// retries.
		m_iReconnectNum = 0;
		if (n == 0) {
			// Creates a fresh scanner from the device name on every connection. The device must be
			// non-null, and the scanner's m_iDeviceID must equal n because startParsingThread uses
			// it as the array index.
			m_Scanner1 = Scanner.createScanner(n, m_BtDevice1.getName(), mHandler);
			m_Scanner1.setScannerInterface(this);
			// A new parsing thread is started on each connection. mParsingThread[n] then points to
			// it, so stopParsingThread(n) stops only that slot's newest thread.
			startParsingThread(m_Scanner1);
		} else {
			m_Scanner2 = Scanner.createScanner(n, m_BtDevice2.getName(), mHandler);
			m_Scanner2.setScannerInterface(this);
			startParsingThread(m_Scanner2);
		}
	}

	/**
	 * Stop parsing after a failed connection attempt and reconnect if enabled
	 *
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void processFail(int n) {
		// Example with a limit of 3: failures one to three give counter values 1 to 3 and each
		// schedules a retry. The fourth gives 4 > 3 and stops. With a limit of -1 the counter
		// stays 0 and every failure retries.
		stopParsingThread(n);
		if (m_bAutoReconnect && !m_bExpectDisconnect) {
			// The counter advances only when a positive retry limit is set, and reconnecting
			// stops once it passes that limit.
			if (m_iMaxReconnectRetryNum > 0) {
				m_iReconnectNum++;
			}
			if (m_iMaxReconnectRetryNum <= 0 || m_iReconnectNum <= m_iMaxReconnectRetryNum) {
				doReconnect(n, true);
			}
		}
	}

	/**
	 * Handle a connection lost during an active session and reconnect if enabled
	 *
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void processLost(int n) {
		// Unlike a failure, a loss also stops the slot's scanner (through processNone) before the
		// same retry rule runs.
		processNone(n);

		if (m_bAutoReconnect && !m_bExpectDisconnect) {
			if (m_iMaxReconnectRetryNum > 0) {
				m_iReconnectNum++;
			}
			if (m_iMaxReconnectRetryNum <= 0 || m_iReconnectNum <= m_iMaxReconnectRetryNum) {
				doReconnect(n, true);
			}
		}
	}

	/**
	 * Stop parsing and the scanner after the connection was terminated
	 *
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void processNone(int n) {
		// stopParsingThread blocks until the slot's thread loop has ended, and only then is the
		// scanner stopped.
		stopParsingThread(n);

		if (n == 0) {
			if (m_Scanner1 != null) {
				m_Scanner1.stopScanner();
			}
		} else if (m_Scanner2 != null) {
			m_Scanner2.stopScanner();
		}
	}

	/**
	 * Stop service as background service
	 */
	private void stopServiceForeground() {
		// true also removes the foreground notification.
		stopForeground(true);
	}

	/**
	 * Send data message to the connected client
	 *
	 * @param message
	 *            - message text
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void sendDataToClients(String message, int n) {
		// arg1 = 0 marks a string payload. The slot's device must be non-null for its name and
		// address. If the send fails, the string is broadcast instead.
		Logger.gLogger.putt("BluetoothService.sendDataToClients (%s:%d)\n", message, n);

		if (mClient == null) {
			Logger.gLogger.putt("no clients\n");
			return;
		}

		try {
			Message msg = Message.obtain(null, MSG_RECEIVE_DATA, 0, n);
			Bundle b = new Bundle();
			b.putString("data", message);
			if (n == 0) {
				b.putString("devicename", m_BtDevice1.getName());
				b.putString("deviceaddr", m_BtDevice1.getAddress());
			} else {
				b.putString("devicename", m_BtDevice2.getName());
				b.putString("deviceaddr", m_BtDevice2.getAddress());
			}
			msg.setData(b);
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("RECEIVE_DATA exception: %s\n", e.toString());
			sendBroadcastData(message);
		}
	}

	private void sendBroadcastData(String str) {
		Logger.gLogger.putt("sendBroadcastData: %s\n", str);
		// Fallback path: the scanned string goes out as a broadcast intent with extra "scan".
		Intent intent = new Intent("com.garrobex.serialmagic.gears.action.SCAN");
		intent.putExtra("scan", str);
		sendBroadcast(intent);
	}

	/**
	 * Send data buffer to device
	 *
	 * @param n
	 *            - device ID (0 or 1)
	 * @param pause
	 *            - pause in ms between consecutive bytes
	 * @param message
	 *            - byte array
	 */
	private void sendTo(int n, int pause, byte[] message) {

		int i;
		Logger.gLogger.putt("sendTo - delay=%d\n", pause);

		// Data for a slot that is not connected is dropped without any log.
		if (n == 0 && m_BtService1 != null && m_BtService1.getState() == STATE_CONNECTED) {
			// This runs on the handler thread, so it blocks all message handling for about length
			// × pause ms. For example, 10 bytes with pause 20 block for about 200 ms. An interrupt
			// abandons the remaining bytes.
			if (pause > 0) {
				try {
					i = 0;
					while (i < message.length) {
						m_BtService1.write(message[i]);
						// wait needs the service's monitor, so the synchronized block is required.
						// Without it wait throws IllegalMonitorStateException.
						synchronized (this) {
							wait(pause);
						}
						i += 1;
					}
				} catch (final InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				m_BtService1.write(message);
			}
		} else if (n == 1 && m_BtService2 != null && m_BtService2.getState() == STATE_CONNECTED) {
			if (pause > 0) {
				try {
					i = 0;
					while (i < message.length) {
						m_BtService2.write(message[i]);
						synchronized (this) {
							wait(pause);
						}
						i += 1;
					}
				} catch (final InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				m_BtService2.write(message);
			}
		}
	}

	/**
	 * Send binary data to the connected client
	 *
	 * @param message
	 *            - data buffer
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void sendDataToClients(ByteArrayBuffer message, int n) {
		// arg1 = 1 marks a byte payload. Unlike the string version, a failed send has no fallback.
		if (mClient == null) {
			return;
		}

		Logger.gLogger.putt("BluetoothService.sendDataToClient\n");

		try {
			Message msg = Message.obtain(null, MSG_RECEIVE_DATA, 1, n);
			Bundle b = new Bundle();
			b.putByteArray("data", message.toByteArray());
			if (n == 0) {
				b.putString("devicename", m_BtDevice1.getName());
				b.putString("deviceaddr", m_BtDevice1.getAddress());
			} else {
				b.putString("devicename", m_BtDevice2.getName());
				b.putString("deviceaddr", m_BtDevice2.getAddress());
			}
			msg.setData(b);
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("RECEIVE_DATA1 exception: %s\n", e.toString());
		}
	}

	/**
	 * Send message object to the connected client
	 *
	 * @param what
	 *            - integer message code
	 * @param arg1
	 *            - integer message parameter
	 * @param arg2
	 *            - integer message parameter
	 * @param obj
	 *            - object
	 * @param b
	 *            - data bundle
	 */
	private void sendMessageToClients(int what, int arg1, int arg2, Object obj, Bundle b) {
		// The bundle may be null, in which case the message carries only what, arg1, arg2 and obj.
		if (mClient == null) {
			return;
		}

		try {
			Message msg = Message.obtain(null, what, arg1, arg2, obj);
			msg.setData(b);
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("sendmessagetoclients exception: %s\n", e.toString());
		}
	}

	/**
	 * Send status message to the connected client
	 *
	 * @param status
	 *            - status
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void sendStatusMessageToClients(int status, int n) {
		// Returns without sending when the slot's device is not yet known or n is neither 0 nor 1.
		if (mClient == null) {
			return;
		}

		String devname = null;
		String addr = null;
		if (n == 0 && m_BtDevice1 != null) {
			devname = m_BtDevice1.getName();
			addr = m_BtDevice1.getAddress();
		} else if (n == 1 && m_BtDevice2 != null) {
			devname = m_BtDevice2.getName();
			addr = m_BtDevice2.getAddress();
		} else {
			return;
		}

		Message msg = Message.obtain(null, MSG_CONNECTION_STATUS, status, n);
		Bundle b = new Bundle();
		b.putString("bt_name", devname);
		b.putString("bt_addr", addr);
		msg.setData(b);
		try {
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("CONNECTION_STATUS exception: %s\n", e.toString());
		}
	}

	/**
	 * Send string to the connected client
	 * 
	 * @param what
	 *            - integer message code
	 * @param key
	 *            - string key for bundle
	 * @param value
	 *            - string value for bundle
	 * @param n
	 *            - device ID (0 or 1)
	 */
	private void sendStringToClients(int what, String key, String value, int n) {
		// arg1 carries value.length(), so value must be non-null. For example, "ABC" gives arg1 =
		// 3. With a null key no bundle is attached and only the length reaches the client.
		if (mClient == null) {
			return;
		}

		try {
			Message msg = Message.obtain(null, what, value.length(), n);
			if (key != null) {
				Bundle b = new Bundle();
				b.putString(key, value);
				msg.setData(b);
			}
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("sendstringtoclients exception: %s\n", e.toString());
		}
	}

	private void showProgressOnClients(String message) {
		if (mClient == null) {
			return;
		}

		try {
			// The -1 arguments carry no slot. The text travels under bundle key "message".
			Message msg = Message.obtain(null, MSG_PROGRESS_START, -1, -1);
			Bundle b = new Bundle();
			b.putString("message", message);
			msg.setData(b);
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("PROGRESS_START exception: %s\n", e.toString());
		}
	}

	private void hideProgressOnClients() {
		if (mClient == null) {
			return;
		}

		try {
			Message msg = Message.obtain(null, MSG_PROGRESS_STOP);
			mClient.send(msg);
		} catch (RemoteException e) {
			Logger.gLogger.putt("PROGRESS_STOP exception: %s\n", e.toString());
		}
	}

	/**
	 * The scanner's m_iDeviceID must be 0 or 1, since it is used as the array index. The new
	 * thread replaces whatever thread the slot held.
	 */
	public void startParsingThread(Scanner scanner) {
		// Creation and start are done under the service lock; the thread goes in its scanner's
		// slot.
		synchronized (this) {
			int n = scanner.m_iDeviceID;
			mParsingThread[n] = new ParseThread(scanner);
			// Daemon status means this thread does not keep the process's JVM alive by itself.
			mParsingThread[n].setDaemon(true);
			mParsingThread[n].start();
		}
	}

	/**
	 * Blocks the caller (the handler thread) until the thread's loop ends. A slot that never had a
	 * thread returns at once.
	 */
	public void stopParsingThread(int n) {
		if (mParsingThread[n] != null) {
			mParsingThread[n].cancel();
		}
	}

	/**
	 * Lets the scanner parse attached data and forwards parsed results to the
	 * client.
	 */
	private class ParseThread extends Thread {
		Scanner mScanner = null;
		/**
		 * Starts as true, so cancel() returns at once if run() has not begun. Handshake: run sets
		 * the flag false, cancel sets it true, run's loop exits and sets it false, then cancel
		 * sees false, sets it true again and returns.
		 */
		private boolean mStopped = true;

		public ParseThread(Scanner scanner) {
			mScanner = scanner;
			Logger.gLogger.putt("create ParseThread\n");
		}

		public void run() {
			Logger.gLogger.putt("connected thread run\n");

			mStopped = false;

			while (!mStopped) {
				// Each pass takes at most one parsed result from the scanner and sends it tagged
				// with that scanner's slot.
				if (mScanner.parse()) {
					String data = mScanner.getData();
					// Parsed results are reported for the scanner's slot.
					sendDataToClients(data, mScanner.m_iDeviceID);
				}
				try {
					// A complete result waits up to about 100 ms before it is sent. Interrupts are
					// logged and the loop continues.
					ParseThread.sleep(100);
				} catch (final InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			// signals cancel() that the loop has ended
			mStopped = false;

		}

		/**
		 * Called on the handler thread while run() calls parse on this thread, so the scanner is
		 * shared by both threads.
		 */
		public void putData(ByteArrayBuffer buffer) {
            mScanner.attach(buffer);
		}

		/**
		 * Polls every 50 ms until run() clears the flag. The caller can wait through one 100 ms
		 * sleep plus a parse call.
		 */
		public void cancel() {
			Logger.gLogger.putt("ParseThread.cancel\n");

			if (!mStopped) {
				mStopped = true;
				// wait until run() resets the flag on exit
				do {
					if (mStopped) {
						try {
							ParseThread.sleep(50);
						} catch (final InterruptedException e1) {
							e1.printStackTrace();
						}
					} else {
						// Puts the flag back to true so later cancel() calls on this finished
						// thread return at once.
						mStopped = true;
						break;
					}
				} while (true);
			}
			Logger.gLogger.putt("parse thread stopped!\n");
		}
	}
}
