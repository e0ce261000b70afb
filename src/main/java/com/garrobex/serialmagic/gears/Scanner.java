/*
 * Splits bytes received from a paired scanner into text packets, and sends commands, results and
 * outgoing bytes through an Android Handler. createScanner picks a subclass from the device name
 * via detectScannerType. A receive thread calls attach to stage bytes in m_strNewData. parse moves
 * them into m_strSavedData, lets the command modes claim them through processCommandResponse, and
 * otherwise cuts one packet out with parsePacket into m_strTrueData, which getData returns. attach
 * and parse take turns through a boolean lock flag and the object's monitor. Subclasses override
 * the protected hooks for command replies, timeouts and packet settings.
 */
package com.garrobex.serialmagic.gears;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

public class Scanner {

	/**
	 * The mode controls parse. MODE_BARCODE goes straight to parsePacket, and the four command
	 * modes first offer the data to processCommandResponse. Any other value makes parse return
	 * false and leaves m_strSavedData untouched.
	 */
	protected static final int MODE_READ_SCANNER_SN = 1;
	protected static final int MODE_MAINTENACE = 2;
	protected static final int MODE_BARCODE = 0;
	protected static final int MODE_CONFIG = 3;
    protected static final int MODE_RFID_WRITE_ID = 4;
    	
	public static final int SCANNER_UNDEFINED = 0;
	public static final int SCANNER_KDC200 = 1;
	public static final int SCANNER_RESTOCK = 2;
	public static final int SCANNER_SCANFOB = 3;
	public static final int SCANNER_FS900 = 4;
	public static final int SCANNER_IDBLUE = 5;
	public static final int SCANNER_SCANFOB_UHF = 6;
	public static final int SCANNER_SCANFOB_HF = 7;
	public static final int SCANNER_IP30 = 8;
	public static final int SCANNER_LC2 = 9;
	public static final int SCANNER_CS3070 = 10;
	public static final int SCANNER_BLUESNAP = 11;
	public static final int SCANNER_CHS7 = 12;
	public static final int SCANNER_N330B = 14;
	public static final int SCANNER_SCANFOB_2DI = 16;
	public static final int SCANNER_UHF1128 = 17;
	public static final int SCANNER_VWAND = 18;
	public static final int SCANNER_SCANFOB_2002I = 19;
	
	/**
	 * parsePacket searches only for START_BYTE_STX and treats START_BYTE_NONE as offset 0, so any
	 * other value, START_BYTE_BUCKS included, leaves the start offset unfound.
	 */
	public static final int START_BYTE_NONE = 0;
	public static final int START_BYTE_STX = 2;
	public static final int START_BYTE_BUCKS = 36;
	
	/**
	 * parsePacket never searches for ACTION_BYTE_CRCR or ACTION_BYTE_CRLF as values; it
	 * special-cases them and looks for separate CR and LF bytes, while every other value is
	 * searched for as a single char.
	 */
	public static final int ACTION_BYTE_NONE = -1;
	public static final int ACTION_BYTE_CR = 13;
	public static final int ACTION_BYTE_ETX = 3;
	public static final int ACTION_BYTE_CRCR = 3341;
	public static final int ACTION_BYTE_CRLF = 3338;
	public static final int ACTION_BYTE_LF = 10;
		
	protected int m_iMode = MODE_BARCODE; // reading barcode for normal MODE
	protected int m_iDeviceID = 0;
		
	protected int m_iStartByte;
	protected int m_iActionByte;

	Handler m_Handler = null;
	
	protected int m_iScannerType = SCANNER_UNDEFINED;
	
	/**
	 * FIFO of pending command codes: putCommand adds at the end and getNextCommand removes from
	 * the front.
	 */
	protected Vector<Integer> m_lstCommands = new Vector<Integer>();
	protected int m_iLastCmdSent = -1;
	protected ArrayList<Integer> m_lstLastCmdSent = new ArrayList<Integer>();
		
	/**
	 * Bytes not yet cut into packets. After each packet, parsePacket keeps only the tail that
	 * follows the terminator here.
	 */
	ByteArrayBuffer m_strSavedData = new ByteArrayBuffer(0);
	
	/**
	 * Staging buffer that attach fills and that parse drains into m_strSavedData at its start.
	 */
	ByteArrayBuffer m_strNewData = new ByteArrayBuffer(0);
		
	/**
	 * Last packet that parsePacket extracted; getData returns it.
	 */
	String m_strTrueData = new String();
	String m_strScannerSN = new String();
	String m_strBattLvl = new String();
	String m_strScannerFW = new String();

	/**
	 * After a successful parse this takes the length still buffered, but only when that length is
	 * non-zero; a failed parsePacket resets it to 0.
	 */
	int m_iOldDataLength;
	
	private boolean m_bLock;
	
	ScannerInterface scannerInterface = null;
	
	byte[] bTest = new byte[]{2, 116, 101, 115, 116, 13};
	
	public interface ScannerInterface {
		public void sendData(String data, int deviceID);
	}
	
	/**
	 * createScanner is the public way to build a scanner. The packet settings start with no start
	 * byte and CRLF as the terminator.
	 */
	Scanner(int nDeviceID, Handler handler) {
		m_iDeviceID = nDeviceID;
		m_iScannerType = SCANNER_UNDEFINED;
		setDefaultPacketSettings();
		m_Handler = handler;
		Logger.gLogger.putt("General scanner object created\n");
	}
	
	public void setHandler(Handler h) {
		m_Handler = h;
	}
	
	public static final Scanner createScanner(int nDeviceID, String szDevName, Handler c)
	{
		Logger.gLogger.putt("createScanner\n");
		// A null or unrecognised name falls to the default branch and gets a plain Scanner with
		// the constructor's packet defaults.
		int iScannerType = detectScannerType(szDevName);
		
		Logger.gLogger.putt("Scanner type: %d (%s)\n", iScannerType, szDevName);
		switch (iScannerType) {
		case SCANNER_KDC200:
			return new KDC200Scanner(nDeviceID, c);							
		case SCANNER_FS900:
			return new FS900Scanner(nDeviceID, c);
		case SCANNER_SCANFOB:
			return new ScanfobScanner(nDeviceID, c);
		case SCANNER_SCANFOB_HF:
			return new ScanfobHFScanner(nDeviceID, c);
		case SCANNER_SCANFOB_UHF:
			return new ScanfobUHFScanner(nDeviceID, c);
		case SCANNER_IDBLUE:
			return new IDBlueScanner(nDeviceID, c);
		case SCANNER_RESTOCK:
			return new RestockScanner(nDeviceID, c);
		case SCANNER_IP30:
			return new IP30Scanner(nDeviceID, c);
		case SCANNER_LC2:
			return new LaserchampScanner(nDeviceID, c);
		case SCANNER_CS3070:
			return new CS3070Scanner(nDeviceID, c);
		case SCANNER_BLUESNAP:
			return new BluesnapScanner(nDeviceID, c);
		case SCANNER_CHS7:
			return new CHS7Scanner(nDeviceID, c);
		case SCANNER_N330B:
            return new ScanfobN330BScanner(nDeviceID, c);
		case SCANNER_SCANFOB_2DI:
			return new Scanfob2DiScanner(nDeviceID, c);
		case SCANNER_UHF1128:
			return new UhfReader1128Scanner(nDeviceID, c);
		case SCANNER_VWAND:
			return new VWandScanner(nDeviceID, c);	            
		case SCANNER_SCANFOB_2002I:
			return new Scanfob2002iScanner(nDeviceID, c);							
		default:
			return new Scanner(nDeviceID, c);
		}		
	}
	
	private void clearCache() {
		m_strSavedData.clear();
	}	
	
	public void setScannerInterface(ScannerInterface i) {
		scannerInterface = i;
	}

	/**
	 * The first match wins, so the specific names must stay above the generic "Scanfob-" test. For
	 * example, "Scanfob-HF1" yields SCANNER_SCANFOB_HF, and a "Scanfob-CS3070" name of 25
	 * characters or fewer fails its length check and becomes SCANNER_SCANFOB. indexOf(...) == 0
	 * means a prefix, >= 0 a match anywhere; null or no match gives SCANNER_UNDEFINED.
	 */
	public final static int detectScannerType(String szDevName) {
		int iScannerType = SCANNER_UNDEFINED;
		if (szDevName == null) return iScannerType;
				
		if (szDevName.indexOf("Scanfob-!") == 0) {
			// Scanfob 2002i
			iScannerType = SCANNER_SCANFOB_2002I;	
			
		} else
		if (szDevName.indexOf("Scanfob-i") == 0) {
			// Scanfob-I
			iScannerType = SCANNER_SCANFOB_2DI;	
			
		} else		
		if (szDevName.indexOf("Scanfob-CS3070") >= 0 && szDevName.length() > 25) {
			// CS3070
			iScannerType = SCANNER_CS3070;				
			
		} else
		if (szDevName.indexOf("KDC20") >= 0 || szDevName.indexOf("KDC300") >= 0) {
			// KDC200
			iScannerType = SCANNER_KDC200;				
			
		} else
		if (szDevName.indexOf("Restock-") >= 0) {
			// Restock
			iScannerType = SCANNER_RESTOCK;							
		} else
		if (szDevName.indexOf("Scanfob-HF") >= 0 ||
			szDevName.indexOf("Scanfob-Ni") >= 0) {
			// Scanfob HF
			iScannerType = SCANNER_SCANFOB_HF;				
		} else		
		if (szDevName.indexOf("Scanfob-UHF") >= 0 ||
			szDevName.indexOf("Scanfob-Ui") >= 0 ||
			szDevName.indexOf("TERTIUM_BB") >= 0) {
			// Scanfob UHF
			iScannerType = SCANNER_SCANFOB_UHF;
			
		} else
		if (szDevName.indexOf("Scanfob-") >= 0) {
			// Scanfob
			iScannerType = SCANNER_SCANFOB;				
			
		} else
		if (szDevName.indexOf("FS901_") >= 0) {
			// FS900 series
			iScannerType = SCANNER_FS900;				
			
		} else
		if (szDevName.indexOf("IDBlue_") >= 0) {
			// IDBlue
			iScannerType = SCANNER_IDBLUE;				
			
		} else
		if (szDevName.indexOf("IP30-") >= 0) {
			// IP30
			iScannerType = SCANNER_IP30;							
			
		} else 
		if (szDevName.indexOf("LaserChamp") >= 0 ||
			szDevName.indexOf("Cordless") >= 0 ) {
			// LaserChamp, Cordless
			iScannerType = SCANNER_LC2;
			
		} else 
		if (szDevName.indexOf("BlueSnapSP-") >= 0 ||
			szDevName.indexOf("BlueSnap") >= 0 ) {
			// BlueSnapSP			
			iScannerType = SCANNER_BLUESNAP;			
			
		} else 
		if (szDevName.indexOf("Socket CHS") >= 0) {
			// Socket CHS 7
			iScannerType = SCANNER_CHS7;			
			
		} else
		if (szDevName.indexOf("RS-9BTRFIDReader") >= 0) {
			// N330B
			iScannerType = SCANNER_N330B;							
			
		} else
		if (szDevName.endsWith("-1128") || szDevName.startsWith("idChamp-1128")) {
			// UHF Reader 1128
			iScannerType = SCANNER_UHF1128;

		} else if (szDevName.startsWith("vWand")) {
            // vWand
            iScannerType = SCANNER_VWAND;
        }
		
		return iScannerType;
	}
	
	public int getScannerType() {
		return m_iScannerType;
	}
	
	/**
	 * Producer side: appends a copy of d's bytes to m_strNewData while holding the flag lock. It
	 * polls every 10 ms while parse() holds the lock. attach and parse are synchronized, so the
	 * flag is checked and set by one thread at a time.
	 */
	public synchronized void attach(ByteArrayBuffer d) {
		Logger.gLogger.putt("Scanner.attach\n");
		while (true) {
			if (!isLocked()) {		
				lock(true);
				Logger.gLogger.putHex(d.toByteArray());
				m_strNewData.append(d.toByteArray(), 0, d.length());
				lock(false);
				Logger.gLogger.putt("full data:\n");
				Logger.gLogger.put(m_strNewData.toByteArray());
				return;				
			}
			
			// wait(10) releases the monitor while it sleeps, so parse can enter between polls. An
			// interrupt is printed and the loop keeps polling.
			synchronized (this) {
				try {
			    	this.wait(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
		}
	}
		
	/**
	 * Removes and returns the oldest queued command, or -1 when the queue is empty.
	 */
	protected int getNextCommand() {
		int iNextCmd = -1;
		if (m_lstCommands.size() > 0) {
			iNextCmd = m_lstCommands.remove(0);
		}
		return iNextCmd;
	}
	
	protected void putCommand(int iCmd) {
		m_lstCommands.add(Integer.valueOf(iCmd));
	}
	
	/**
	 * Hook for subclasses. Returning true marks the buffered bytes as a command reply, so parse
	 * skips parsePacket and returns false. The base version claims nothing.
	 */
	protected boolean processCommandResponse(ByteArrayBuffer baData) {
		return false;
	}
	
	/**
	 * Returns true only when parsePacket put a non-empty packet into m_strTrueData. A handled
	 * command reply, an empty buffer or an unknown mode returns false.
	 */
	public synchronized boolean parse() {
		// if receive data in another thread
		if (isLocked()) {
			Logger.gLogger.putt("wait for parse unlock\n");			
			while(true) {
				if (!isLocked()) {
					Logger.gLogger.putt("unlocked\n");
					break;					
				}
				
				synchronized (this) {					
					try {
				    	this.wait(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}			
				}
			}
		}
		
		// Every exit below clears the flag again before returning. Meanwhile attach leaves its
		// bytes in m_strNewData.
		lock(true);
		
		// move newly received data to the saved data
		if (m_strNewData.length() > 0) {
			// New bytes go after the unfinished tail from the previous packet, so a terminator
			// split across two reads still completes one packet.
			m_strSavedData.append(m_strNewData.toByteArray(), 0, m_strNewData.length());
			m_strNewData.clear();
			Logger.gLogger.putt("new data appended to rest of data. new rest data length: %d\n", m_strSavedData.length());			
		}
		
		boolean bParsed = false;
		if (m_strSavedData.length() > 0) {
			switch (m_iMode) {
				case MODE_BARCODE:
					break;
				case MODE_READ_SCANNER_SN:
				case MODE_MAINTENACE:
				case MODE_CONFIG:
                case MODE_RFID_WRITE_ID:
					if (processCommandResponse(m_strSavedData)) {
		    			m_iOldDataLength = m_strSavedData.length();
		    			Logger.gLogger.putt("command response processed. rest of data %d\n", m_strSavedData.length());			
						lock(false);						
						return bParsed;
					}					
					break;
				default:
					// undef mode
					lock(false);
					return bParsed;
			}
			
	    	// Barcode data and command-mode data that no handler claimed both reach here.
	    	bParsed = parsePacket();
	    	
	    	if (bParsed) {
	    		if (m_strSavedData != null) {
	    			if (!m_strSavedData.isEmpty()) {
    	    			m_iOldDataLength = m_strSavedData.length();
	    			}
	    		}
	    	} else {
	    		m_iOldDataLength = 0;
	    	}
		}
		
		lock(false);
		
		return bParsed;
	}
	
	protected boolean parsePacket() {
		return parsePacket(m_strSavedData);
	}
	
	/**
	 * Cuts the first packet from the start byte, or offset 0, up to the action byte and trims it.
	 * Example with the default settings and buffered "abc\r\ndef": the CR is at 3 and an LF
	 * exists, so the terminator length is 2. The packet is "abc", and "def" stays in
	 * m_strSavedData for the next call.
	 */
	protected boolean parsePacket(ByteArrayBuffer baData) {
		String strData = new String(baData.toByteArray());
		
		Logger.gLogger.putt("parsePacket(%d): %s\n", strData.length(), strData);
		Logger.gLogger.putt("action byte: %d\n", m_iActionByte);
		int iStartByteOff = -1;
		if (m_iStartByte == START_BYTE_STX) {
			// find start flag
			iStartByteOff = strData.indexOf(m_iStartByte);
		} else
		if (m_iStartByte == START_BYTE_NONE) {
			iStartByteOff = 0;
		}
		
		int iActionByteLen = 1;
		int iActionByteOffs = -1;
		
		if (m_iActionByte == ACTION_BYTE_CRCR) {
			// two action bytes!
			int iFirstCR = strData.indexOf(ACTION_BYTE_CR);
			if (iFirstCR != -1) {				
				// The second CR need not follow the first directly. With "a\rbc\r", the terminator
				// length is 2, the packet is "a" and the kept tail starts at "c".
				int iSecondCR = strData.indexOf(ACTION_BYTE_CR, iFirstCR + 1);				
				if (iSecondCR != -1) 
					iActionByteLen = 2;
				iActionByteOffs = iFirstCR;
			}
		} else 
		if (m_iActionByte == ACTION_BYTE_CRLF) {
			// two action bytes!
			int iFirstCR = strData.indexOf(ACTION_BYTE_CR);
			// The LF is searched from the start, not after the CR, so an LF anywhere makes the
			// length 2. With no CR, a lone LF ends the packet with length 1.
			int iSecondLF = strData.indexOf(ACTION_BYTE_LF);
			if (iFirstCR != -1) {				
				if (iSecondLF != -1) 
					iActionByteLen = 2;
				iActionByteOffs = iFirstCR;
			} else 
			if (iSecondLF != -1) {
				iActionByteOffs = iSecondLF;
			}
			
		} else 
		if (m_iActionByte != ACTION_BYTE_NONE) {
			// find action flag	
			iActionByteOffs = strData.indexOf(m_iActionByte);
		}
		
		Logger.gLogger.putt("scanner data mode: %d\n", m_iMode);
		Logger.gLogger.putt("action byte pos: %d\n", iActionByteOffs);
		
		// Only barcode mode treats a missing start byte as an error: it drops the whole buffer and
		// sends the Handler a toast plus MESSAGE_BAD_DATA_FORMAT. Command modes fall back to
		// offset 0.
		if (iStartByteOff == -1 && m_iMode == MODE_BARCODE) {			
			// no start flag in barcode mode
			Logger.gLogger.putt("didn't find start flag!\n");
			m_strSavedData.clear();
			
			synchronized (this) {
				// connection error
				m_Handler.obtainMessage(BluetoothService.MSG_TOAST, -1, -1, 
					"Data not in expected format. Please setup start & stop flags properly.").sendToTarget();			            					
				// flags not found
				m_Handler.obtainMessage(BluetoothService.MESSAGE_BAD_DATA_FORMAT, -1, -1).sendToTarget();
			}
			
			return false;
		}

		String strData_TMP;
		if (iStartByteOff == -1)
			iStartByteOff = 0;		
		
		if (m_iActionByte == ACTION_BYTE_NONE) {
			// no action byte: the whole data is the packet
			strData_TMP = strData;
            
            // clear cache
            m_strSavedData.clear();
		} else {
			// No terminator yet: the buffer stays intact so a later parse can complete the packet.
			if (iActionByteOffs == -1) {
				// didn't find action byte - wait next pack				
				return false;
			} else {
				// clear all data before start byte and extract data
				strData_TMP = strData.substring(iStartByteOff, iActionByteOffs).trim();
				
				
				// push other data to cache
				if (iActionByteOffs + iActionByteLen < strData.length()) {
					// The bytes after the terminator replace the buffer. Everything up to and
					// including the terminator, plus anything before the start byte, is discarded.
					String strNewPack = strData.substring(iActionByteOffs + iActionByteLen);
					
					m_strSavedData.clear();
					m_strSavedData.append(strNewPack.getBytes(), 0, strNewPack.length());
				} else {
					strData = strData.substring(iStartByteOff, iActionByteOffs).trim();	
                    strData_TMP = strData; 
					m_strSavedData.clear();
				}				
			}
		}
		
		// An empty packet, such as a bare CRLF, is consumed and returns false: nothing is posted.
		if (strData_TMP != null &&
			strData_TMP.length() > 0) {
			m_strTrueData = strData_TMP;
			
			if (m_iActionByte == ACTION_BYTE_CR && 
				m_strTrueData.length() > 1 &&
				m_strTrueData.charAt(0) == '\n')
				m_strTrueData = m_strTrueData.substring(1);
		} else {
			return false;
		}
		
		Logger.gLogger.putt("rest of data: %d\n", m_strSavedData.length());
			

		return true;		
	}
	
	/**
	 * A registered ScannerInterface takes precedence. Only without one does the string go to the
	 * Handler as MSG_POST_RAWDATA, with the device id in arg1.
	 */
	protected void postData(String s) {
		Logger.gLogger.putt("Scanner.postData\n");
		Logger.gLogger.putt("%s\n", s);
		if (scannerInterface != null) {
			Logger.gLogger.putt("use interface\n");
			scannerInterface.sendData(s, m_iDeviceID);
		} else {
			Logger.gLogger.putt("use message POST_RAWDATA\n");
			synchronized (this) {
				m_Handler.obtainMessage(BluetoothService.MSG_POST_RAWDATA, m_iDeviceID, -1, s)
					.sendToTarget();
			}					
		}
	}
	
	public String getData() {
		return m_strTrueData;
	}
		
	/**
	 * Flag that attach() and parse() use to take turns on the buffers; both hold the scanner's
	 * monitor while they test and set it.
	 */
	private void lock(boolean b) {
		m_bLock = b;
	}
	
	private boolean isLocked() {
		return m_bLock;
	}
	
	public void startConfig() {
		Logger.gLogger.putt("Scanner.startConfig\n");
		// Only switches the mode that parse acts on; finishMode switches back to barcode parsing.
		m_iMode = MODE_CONFIG;
	}
	
	protected void finishMode() {
		Logger.gLogger.putt("Scanner.finishMode\n");		
		m_iMode = MODE_BARCODE;
	}
	
	public void readScannerSN() {
		Logger.gLogger.putt("Scanner.readScannerSN\n");
		// Drops any queued commands before switching to MODE_READ_SCANNER_SN.
		m_lstCommands.clear();
		m_iMode = MODE_READ_SCANNER_SN;	// MODE - field reading
	}
	
	public void notifyConnection(int iState) {
	}

	public String getScannerSN() {
		return m_strScannerSN;
	}

	public String getScannerFW() {
		return m_strScannerFW;
	}
	
	/**
	 * The bytes travel in a Bundle under "data", with the device id as arg1 and pause as arg2.
	 */
	protected void sendData(byte[] b, int pause) {
		synchronized (this) {
			// data received
		    Message msg = m_Handler.obtainMessage(BluetoothService.MSG_SEND_DATA, m_iDeviceID, pause);
		    Bundle bundle = new Bundle();
		    bundle.putByteArray("data", b);
		    msg.setData(bundle);
		    msg.sendToTarget();
		}		
	}
	
	/**
	 * Posts sData as the message object, with iDevice in arg1 and iAddress in arg2; the caller
	 * picks the message code.
	 */
	protected void sendString(int message, int iDevice, int iAddress, String sData) {
		synchronized (this) {
			m_Handler.obtainMessage(message, iDevice, iAddress, sData).sendToTarget();
		}
	}
	

	public void setStartFlag(int iStartFlag) {
		m_iStartByte = iStartFlag;
	}
	
	public void setActionByte(int iActionByte) {
		// ACTION_BYTE_NONE is ignored, so this setter cannot clear the terminator and the previous
		// value stays.
		if (iActionByte != ACTION_BYTE_NONE)
		{
			m_iActionByte = iActionByte;
			Logger.gLogger.putt("Scanner::setactionbyte: %d\n", m_iActionByte);
		}
	}	
	
	protected void setDefaultPacketSettings()
	{
		m_iStartByte = START_BYTE_NONE;
		m_iActionByte = ACTION_BYTE_CRLF;
	}
	
	public void stopScanner() {
		// Discards only the unparsed saved bytes; m_strNewData, the command queue and the mode are
		// left as they are.
		clearCache();
	}
	
	protected void startResponseTimer(int l_delay, int l_period) {
		// noResponse runs once, l_delay ms after the start, and then the task calls
		// stopResponseTimer itself, unless stopResponseTimer is called first.
		taskResponseTimeout = new TimerTask() {			
			@Override
			public void run() {
				noResponse();
				stopResponseTimer();
			}
		};		
		timerResponseTimeout = new Timer();
		timerResponseTimeout.scheduleAtFixedRate(taskResponseTimeout, l_delay, l_period);
	}
	
	protected void stopResponseTimer() {
		// The null checks let this run when no timer is active.
		if (taskResponseTimeout != null) {
			taskResponseTimeout.cancel();
			taskResponseTimeout = null;
		}
		
		if (timerResponseTimeout != null) {			
			timerResponseTimeout.cancel();
			timerResponseTimeout = null;
		}
	}
	
	protected void noResponse() {
	}

	
	protected void sendCommand(int iCmd) {
		// In this class it only records the code in m_iLastCmdSent and appends it to
		// m_lstLastCmdSent; nothing is sent from here.
		m_iLastCmdSent = iCmd;
		m_lstLastCmdSent.add(m_iLastCmdSent);
	}
	
	/**
	 * Set by startResponseTimer and cleared to null by stopResponseTimer.
	 */
	TimerTask taskResponseTimeout = null;
	Timer timerResponseTimeout = null;
}
