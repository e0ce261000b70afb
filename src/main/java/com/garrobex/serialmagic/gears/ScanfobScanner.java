/*
 * Drives a Bluetooth barcode scanner through a command queue: startConfig and readScannerSN queue
 * follow-up commands with putCommand and send the first one with sendCommand, which writes the
 * CMD_DATA row indexed by the command code. Incoming bytes pass through parsePacket, which
 * consumes a lone ACK or FBTA byte before deferring to the base class. processCommandResponse
 * matches each reply to m_iLastCmdSent and cuts out the text before the ACK byte. On success it
 * sends the next queued command, or calls finishMode when none remain. A firmware reply can start
 * a Timer that polls the battery level, and a dropped connection stops it.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class ScanfobScanner extends Scanner {
	/**
	 * Read only by startConfig, so setBeep must be called before startConfig to affect the device.
	 */
	boolean m_bBeep = true;
	/**
	 * Gates both starting battery polling in processGetFwResponse and stopping it in
	 * notifyConnection.
	 */
	boolean m_bShowBatt = false;
	/**
	 * Command codes double as row indices into CMD_DATA, so each constant must match its row; row
	 * 0 is empty.
	 */
	private static final byte CMD_READ_SCANNER_SN = 1;
	private static final byte CMD_BEAM = 2;
	private static final byte CMD_SET_PREFIX_STX = 3;
	private static final byte CMD_SET_SUFFIX_CR = 4;
	protected static final byte CMD_SET_STX_CR = 5;
	protected static final byte CMD_SET_STX_ETX = 6;
	private static final byte CMD_BEEP_ON = 7;
	private static final byte CMD_BEEP_OFF = 8;
	protected static final byte CMD_CLEAR_POSTAMBLE = 9;
	protected static final byte CMD_GET_BATT = 10;
	protected static final byte CMD_GET_FW = 11;
	private static final byte[][] CMD_DATA = {
		{},
		{ 0x1b, 0x4d, 0x0d},
		{ 0x1b, 0x54, 0x52, 0x49, 0x47, 0x0d},
		{ 0x1b, 0x52, 0x59, 0x31, 0x42, 0x0d}, 
		{ 0x1b, 0x52, 0x5a, 0x31, 0x4d, 0x0d},
		{ 0x1b, 0x52, 0x59, 0x31, 0x42, 0x52, 0x5a, 0x31, 0x4a, 0x0d},
		{ 0x1b, 0x52, 0x59, 0x31, 0x42, 0x52, 0x5a, 0x31, 0x43, 0x0d},
		{ 0x1b, 0x57, 0x38, 0x0d},
		{ 0x1b, 0x57, 0x30, 0x0d},
		{ 0x1b, 0x50, 0x53, 0x0d},
		{ 0x1b, 0x5d, 0x42, 0x41, 0x54, 0x54, 0x0d},
		{ 0x1b, 0x5a, 0x31, 0x0d}
	};
	/**
	 * Created by startGetBattLvlTimer and nulled by stopGetBattLvlTimer, so both are null whenever
	 * no polling runs.
	 */
	TimerTask taskGetBattLvl = null;
	Timer timerGetBattLvl = null;

	/**
	 * Text of the last acknowledged reply without the ACK byte, filled by processStandardResponse
	 * and read by the handlers that call it.
	 */
	String m_strResponse = "";
	/**
	 * Compared after casting to byte because the int 166 never equals a received byte, while
	 * (byte)0xa6 is -90.
	 */
	private static int FBTA_BYTE = 0xa6;

	ScanfobScanner(int iDeviceID, Handler handler) {
		super(iDeviceID, handler);
		
		m_iScannerType = SCANNER_SCANFOB;
		
		m_iStartByte = 2;
		m_iActionByte = 10;

		Logger.gLogger.putt("Scanfob scanner object created (action byte - LF)\n");
	}
	
	@Override
	protected void finishMode() {
		Logger.gLogger.putt("ScanfobScanner.finishMode\n");
		// Only mode 3 posts MSG_SCANNER_SETUP_DONE to the handler; the base finishMode runs in
		// every case.
		if (m_iMode == 3) {
			Logger.gLogger.putt("setup done\n");
			synchronized (this) {
				m_Handler.obtainMessage(BluetoothService.MSG_SCANNER_SETUP_DONE, -1, -1).sendToTarget();
			}
		}
		super.finishMode();
	}


	public String getBattLvl() {
		return m_strBattLvl;
	}


	public void issueBeam() {
		Logger.gLogger.putt("ScanfobScanner.issueBeam\n");
		m_iMode = 1;
		sendCommand(CMD_BEAM);
	}

	@Override
	public void notifyConnection(int iState) {
		if ((iState == BluetoothService.STATE_CONNECTION_LOST) || (iState == BluetoothService.STATE_NONE)) {
			if (m_bShowBatt) { 
				stopGetBattLvlTimer();
			}
		}
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer bb) {
		Logger.gLogger.putt("first bytes\n");
		Logger.gLogger.putHex(bb.toByteArray());
		// A single ACK or FBTA byte discards the buffered data and reports no packet; longer
		// buffers go to the base parser.
		if ((bb.length() ==1) && (bb.byteAt(0) == 6)) {
			m_strSavedData.clear();
			return false;
		}
		else if ((bb.length() ==1) && (((byte)bb.byteAt(0)) == ((byte)FBTA_BYTE))) {
			m_strSavedData.clear();
			Logger.gLogger.putt("FBTA byte captured\n");
			sendString(BluetoothService.MSG_FBTA, 0, 0, null);
			return false;
		}
		return super.parsePacket(bb);
	}
	
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer bb) {
		boolean bCmdAckd = false;
		// The base result is kept, and the switch below can only turn it true, never false.
		bCmdAckd = super.processCommandResponse(bb);
		
		Logger.gLogger.putt("ScanfobScanner.processCommandResponse\n");
		
		switch (m_iLastCmdSent) {
		case CMD_BEAM:
		case CMD_SET_PREFIX_STX:
		case CMD_SET_SUFFIX_CR:
		case CMD_SET_STX_CR:
		case CMD_SET_STX_ETX:
		case CMD_BEEP_ON:
		case CMD_BEEP_OFF:
		case CMD_CLEAR_POSTAMBLE:
			if (processStandardResponse()) {
				bCmdAckd = true;
			}
			break;
		case CMD_READ_SCANNER_SN:
			if (processReadScannerSNResponse()) {
				bCmdAckd = true;
			}
			break;
		case CMD_GET_BATT:
			if (processGetBattResponse()) {
				bCmdAckd = true;
			}
			break;
		case CMD_GET_FW:
			if (processGetFwResponse()) {
				bCmdAckd = true;
			}
			break;
		default:
			break;
		}
		// Each acknowledged reply sends the next queued command, so a chain begun by startConfig
		// continues until getNextCommand returns -1.
		if (bCmdAckd == true) {
			int iCmd = getNextCommand();
			if (iCmd > -1) {
				sendCommand(iCmd);
			}
			else {
				finishMode();
			}
		}
		return bCmdAckd;
	}
	
	boolean processGetBattResponse() {
		Logger.gLogger.putt("ScanfobScanner.processGetBattResponse\n");
		boolean bCmdAckd = false;
		if (processStandardResponse() == true) {
			// For a reply "105%", the text becomes "105", parses to 105, is clamped to "100", and
			// the message carries "100%".
			m_strBattLvl = m_strResponse.replace("%","");
			
			int iLvl = Integer.parseInt(m_strBattLvl);
			if (iLvl > 100) {
				m_strBattLvl = String.valueOf(100);
			}
			
			Logger.gLogger.putt("Response is OK, batt level: %s\n", m_strBattLvl);
			sendString(BluetoothService.MSG_GET_BAT_LVL_RESP, m_iDeviceID, 0, m_strBattLvl + "%");
			bCmdAckd = true;
		}
		return bCmdAckd;
	}

	boolean processGetFwResponse() {
		Logger.gLogger.putt("ScanfobScanner.processGetFwResponse\n");
		boolean bCmdAckd = false;
		if (processStandardResponse() == true) {
			// When one of the three markers appears and m_bShowBatt is set, a battery query is
			// queued at once, then repeats every 300000 ms after a 300000 ms delay.
			if ((m_strResponse.contains("RFLS") || m_strResponse.contains("RFNS") || m_strResponse.contains("_SIO_")) && m_bShowBatt) {
				Logger.gLogger.putt("scanfob 2005 detected\n");
				putCommand(CMD_GET_BATT);
				startGetBattLvlTimer(5 * 1000 * 60, 5 * 1000 * 60);
			}

			Logger.gLogger.putt("Response is OK, FW: %s\n", m_strResponse);

			bCmdAckd = true;
		}
		return bCmdAckd;
	}

	boolean processReadScannerSNResponse() {
		boolean bCmdAckd = false;
		
		Logger.gLogger.putt("ScanfobScanner.processReadScannerSNResponse\n");
		
		if (processStandardResponse() == true) {
			m_strScannerSN = m_strResponse;
			Logger.gLogger.putt("Response is OK, scanner SN: %s\n", m_strScannerSN);
			sendString(BluetoothService.MSG_GET_SN_RESP, m_iDeviceID, -1, m_strScannerSN);
			bCmdAckd = true;
		}
		
		return bCmdAckd;
	}

	boolean processStandardResponse() {
		boolean bAckd = false;
		// For buffered bytes "ABC" + ACK + "XY", the response is "ABC" and "XY" stays buffered;
		// without an ACK, nothing changes and false is returned.
		String str = new String(m_strSavedData.toByteArray());
		// the response text ends at the ACK byte; anything after it stays buffered
		int iAck = str.indexOf(6);
		if (iAck >= 0) {
			Logger.gLogger.putt("standard response is OK\n");
			m_strResponse = str.substring(0, iAck);
			str = str.substring(iAck + 1);
			m_strSavedData.clear();
			m_strSavedData.append(str.getBytes(), 0, str.length());
			bAckd = true;
		}
		return bAckd;
	}

	@Override
	public void readScannerSN() {
		Logger.gLogger.putt("ScanfobScanner.readScannerSN\n");
		super.readScannerSN();
		// The serial-number read goes out now; STX_CR and GET_FW follow only as earlier replies
		// are acknowledged.
		putCommand(CMD_SET_STX_CR);
		putCommand(CMD_GET_FW);
		sendCommand(CMD_READ_SCANNER_SN);
	}

	@Override
	protected void sendCommand(int iCommand) {
		Logger.gLogger.putt("ScanfobScanner.sendCommand\n");
		super.sendCommand(iCommand);
		// iCommand must be a valid CMD_DATA index, or the array access throws.
		sendData(CMD_DATA[iCommand], 0);
	}
	
	protected void sendGetBattLvl() {
		Logger.gLogger.putt("sendGetBattLvl\n");
		// Called from the Timer thread, not the handler's thread.
		m_iMode = 1;
		sendCommand(CMD_GET_BATT);
	}

	public void setBeep(boolean bBeep) {
		m_bBeep = bBeep;
	}

	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 2;
		m_iActionByte = 10;
	}

	public void setShowBatt(boolean bShowBatt) {
		m_bShowBatt = bShowBatt;
	}

	@Override
	public void startConfig() {
		Logger.gLogger.putt("ScanfobScanner.startConfig\n");
		super.startConfig();
		
		// STX_CR is sent immediately, while the beep setting and GET_FW wait in the queue.
		putCommand(m_bBeep ? CMD_BEEP_ON : CMD_BEEP_OFF);
		putCommand(CMD_GET_FW);
		sendCommand(CMD_SET_STX_CR);
	}

	protected void startGetBattLvlTimer(int iStart, int iPeriod) {
		Logger.gLogger.putt("startGetBattLvlTimer\n");
		// Cancelling any previous timer first keeps repeated starts from leaving two pollers
		// running.
		stopGetBattLvlTimer();
		taskGetBattLvl = new TimerTask() {
			@Override
			public void run() {
				sendGetBattLvl();
			}
		};
		timerGetBattLvl = new Timer();
		timerGetBattLvl.scheduleAtFixedRate(taskGetBattLvl, iStart, iPeriod);
	}

	protected void stopGetBattLvlTimer() {
		Logger.gLogger.putt("stopGetBattLvlTimer\n");
		// Nulling the fields after cancelling makes a second stop call do nothing.
		if (taskGetBattLvl != null) {
			taskGetBattLvl.cancel();
			taskGetBattLvl = null;
		}
		if (timerGetBattLvl != null) {
			timerGetBattLvl.cancel();
			timerGetBattLvl = null;
		}
	}
}
