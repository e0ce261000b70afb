/*
 * Configures a BlueSnap-type Bluetooth serial module by walking it through a fixed series of text
 * commands over the scanner link. startConfig queues the address, PIN, optional mode,
 * authentication and reboot commands, then sends only the "$$$" command-mode entry. Each reply
 * that reaches processCommandResponse is matched against m_iLastCmdSent. On a match the response
 * timer is stopped and the next queued command is sent, until getNextCommand returns -1 and
 * finishMode is called. Incoming text collects in m_strSavedData, and processStandardResponse cuts
 * it into '\r'-terminated lines that are checked for "CMD", "AOK" or "Reboot".
 */
package com.garrobex.serialmagic.gears;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

public class BluesnapScanner extends Scanner {

	private final static byte		CMD_COMMAND_MODE = 1;
	private final static byte		CMD_SET_ADDR = 2;
	private final static byte		CMD_SET_MODE = 3;
	private final static byte		CMD_SET_PIN = 4;
	private final static byte		CMD_RESET = 5;
	private final static byte		CMD_SET_AUTH = 6;
	
	/**
	 * Rows are indexed by the CMD_ constants, so their order must follow those values; row 0 is an
	 * empty placeholder, and sendCommand builds the address, PIN and auth commands from fields
	 * rather than from these rows.
	 */
	private final static byte		CMD_DATA[][] = { { }, 			// no command code used for start command mode
												    { '$','$','$'},	// $$$ - enter cmmand mode
												    { 'S','R',','},	// "SR,0000000000000000\n", - set remote address
												    { 'S','M',',','3','\n'},	// "SM,3\n", - set mode 3
												    { 'S','P',',' }, // "SP,0000\n", - set pin code
												    { 'R',',','1','\n' }, // R,1\n - reboot
													{ 'S','O' ,','},
												  };
	
	/**
	 * These values are read when the matching command is formatted or queued, so set them before
	 * startConfig.
	 */
	String m_strAddr = "";
	String m_strPin = "";
	boolean m_bAutoconnect = false;
	boolean m_bAuthen = false;
	
	
	/**
	 * Holds the last reply line cut out by processStandardResponse, without its '\r'; every
	 * process* check tests it with contains.
	 */
	String m_strResponse = ""; 
	
	BluesnapScanner(int iRespondent, Handler handler) {
		super(iRespondent, handler);
		Logger.gLogger.putt("BlueSnap scanner object created\n");
		m_iScannerType = SCANNER_BLUESNAP;
		
	}

	/**
	 * Carriage return is also the terminator that processStandardResponse splits command replies
	 * on.
	 */
	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;
		m_iActionByte = '\r';
	}

	public void setPin( String s ) {
		m_strPin = s;
	}

	public void setAutoconnect( boolean bIsNow ) {
		m_bAutoconnect = bIsNow;
	}
	
	public void setAuthen( boolean bIsNow ) {
		m_bAuthen = bIsNow;
	}

	public void setRemoteAddr( String s ) {
		m_strAddr = s;
	}

	/**
	 * Logs the pending command and posts MESSAGE_SCANNER_NO_RESPONSE with both arguments -1; the
	 * command queue is not advanced here.
	 */
	@Override
	protected void noResponse() {
		Logger.gLogger.putt("BluesnapScanner.noResponse\n");
		Logger.gLogger.putt("no response for command %d\n", m_iLastCmdSent);
		synchronized ( this ) {
			this.m_Handler.obtainMessage(SerialMagicGears.MESSAGE_SCANNER_NO_RESPONSE, -1, -1 ).sendToTarget();
		}
		
	}

	/**
	 * Queue order is the run order: address, PIN, mode only when autoconnect is set, auth, and
	 * reboot last. Only command-mode entry goes out now, and each later command is sent from
	 * processCommandResponse once the previous reply matches.
	 */
	@Override
	public void startConfig() {
		Logger.gLogger.putt("BluesnapScanner.startConfig\n");
		super.startConfig();
		putCommand(CMD_SET_ADDR);
		putCommand(CMD_SET_PIN);
		if ( m_bAutoconnect )
			putCommand(CMD_SET_MODE);
		putCommand(CMD_SET_AUTH );
		putCommand(CMD_RESET);
		sendCommand(CMD_COMMAND_MODE);
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected void sendCommand( int iCmd ) {
		super.sendCommand(iCmd);
		// Example: m_bAuthen true gives "SA,1\n", and m_strPin "1234" gives "SP,1234\n".
		if (iCmd == CMD_SET_AUTH) {
			sendData( String.format("SA,%d\n", m_bAuthen?1:0).getBytes(), 100 ); 
		} else if (iCmd == CMD_SET_ADDR){
			sendData( String.format("SR,%s\n", m_strAddr).getBytes(), 100 ); 
		} else if (iCmd == CMD_SET_PIN) {
			sendData( String.format("SP,%s\n", m_strPin).getBytes(), 100 ); 
		} else {
			sendData( CMD_DATA[iCmd], 50 ); 
		}
		// The timer restarts for every command, and each matching branch in processCommandResponse
		// stops it before the next send.
		startResponseTimer(5000, 5000);

	}
	
	/**
	 * Takes the text up to the first '\r' as m_strResponse and keeps the rest buffered. For
	 * example, saved "AOK\r\nCMD" yields "AOK" and leaves "\nCMD". With no '\r' yet, nothing is
	 * consumed and false is returned, so a partial reply waits for more data.
	 */
	boolean processStandardResponse() {
		String str = new String(m_strSavedData.toByteArray());
		boolean bGotOne = false;
		int endPos = str.indexOf('\r');
		if ( endPos >= 0 ) {
			Logger.gLogger.putt("standard response is OK\n");
			bGotOne = true;
			m_strResponse = str.substring(0, endPos);
			String left = str.substring(endPos+1);
			m_strSavedData.clear();
			// Leftover bytes stay buffered, so a second reply that arrived in the same chunk is
			// handled on a later call.
			m_strSavedData.append(left.getBytes(), 0, left.length());
		}
		return bGotOne;
	}

	boolean processCommandModeResponse() {
		Logger.gLogger.putt("BluesnapScanner.processCommandModeResponse\n");
		boolean bGotIt = false;
		if ( processStandardResponse() ) {
			// A substring match, so any line containing "CMD" counts.
			if ( m_strResponse.contains("CMD") ) {
				Logger.gLogger.putt("Response is OK\n");
				bGotIt = true;
			}
		}
		return bGotIt;
	}
	
	boolean processSetAddr() {
		Logger.gLogger.putt("BluesnapScanner.processSetAddr\n");
		boolean bGotIt = false;
		if ( processStandardResponse() ) {
			if ( m_strResponse.contains("AOK") ) {
				Logger.gLogger.putt("Response is OK\n");
				bGotIt = true;
			}
		}
		return bGotIt;
	}

	boolean processSetPin() {
		Logger.gLogger.putt("BluesnapScanner.processSetPin\n");
		boolean bGotIt = false;
		if ( processStandardResponse() ) {
			if ( m_strResponse.contains("AOK") ) {
				Logger.gLogger.putt("Response is OK\n");
				bGotIt = true;
			}
		}
		return bGotIt;
	}

	boolean processSetMode() {
		Logger.gLogger.putt("BluesnapScanner.processSetMode\n");
		boolean bGotIt = false;
		if ( processStandardResponse() ) {
			if ( m_strResponse.contains("AOK") ) {
				Logger.gLogger.putt("Response is OK\n");
				bGotIt = true;
			}
		}
		return bGotIt;
	}

	boolean processReset() {
		Logger.gLogger.putt("BluesnapScanner.processReset\n");
		boolean bGotIt = false;
		if ( processStandardResponse() ) {
			if ( m_strResponse.contains("Reboot") ) {
				Logger.gLogger.putt("Response is OK\n");
				bGotIt = true;
			}
		}
		return bGotIt;
	}

	boolean processSetAuth() {
		Logger.gLogger.putt("BluesnapScanner.processSetAuth\n");
		boolean bGotIt = false;
		if ( processStandardResponse() ) {
			if ( m_strResponse.contains("AOK") ) {
				Logger.gLogger.putt("Response is OK\n");
				bGotIt = true;
			}
		}
		return bGotIt;
	}

	/**
	 * If the reply is incomplete or lacks the expected keyword, the case breaks and the base
	 * result is returned. The timer keeps running, and a later chunk can still complete the match.
	 */
	@Override
	protected boolean processCommandResponse( ByteArrayBuffer ba ) {
		boolean bResponseProcessed = super.processCommandResponse(ba);
		
		Logger.gLogger.putt( "ScanfobScanner.processCommandResponse\n" );
		switch (m_iLastCmdSent) {
			case CMD_COMMAND_MODE:
				if ( processCommandModeResponse() ) {
					stopResponseTimer();
					int f = getNextCommand();
					if ( f>-1 ) {
						sendCommand(f);
					} else {
						finishMode();
					}
					return true;
				}
				break;
			case CMD_SET_ADDR:
				if ( processSetAddr() ) {
					stopResponseTimer();
					int f = getNextCommand();
					if ( f>-1 ) {
						if ( f == CMD_RESET) {
							// let reset on without waiting for Response
							synchronized ( this ) {
								this.m_Handler.obtainMessage(BluetoothService.MSG_TOAST, -1, -1, "BlueSnap setup done, Bluetooth now disconnected.").sendToTarget();
							}
						}
						sendCommand(f);
					} else {
						finishMode();
					}
					return true;
				}
				break;
			case CMD_SET_MODE:
				if ( processSetMode() ) {
					stopResponseTimer();
					bResponseProcessed = true;
					int f = getNextCommand();
					if ( f>-1 ) {
						sendCommand(f);
						if ( f == CMD_RESET ) {
							// let reset on without waiting for Response
							synchronized ( this ) {
								this.m_Handler.obtainMessage(BluetoothService.MSG_TOAST, -1, -1, "BlueSnap setup done, Bluetooth now disconnected.").sendToTarget();
							}
							return bResponseProcessed;
						}
					} else {
						finishMode();
					}
				}
				break;
			case CMD_SET_PIN:
				if ( processSetPin() ) {
					stopResponseTimer();
					int f = getNextCommand();
					if ( f>-1 ) {
						if ( f == CMD_RESET ) {
							// let reset on without waiting for Response
							synchronized ( this ) {
								this.m_Handler.obtainMessage(BluetoothService.MSG_TOAST, -1, -1, "BlueSnap setup done, Bluetooth now disconnected.").sendToTarget();
							}
						}
						sendCommand(f);
					} else {
						finishMode();
					}
					return true;
				}
				break;
			case CMD_RESET:
				if ( processReset() ) {
					stopResponseTimer();
					int f = getNextCommand();
					if ( f> -1 ) {
						sendCommand(f);
					} else {
						finishMode();
					}
					return true;
				}
				break;
			case CMD_SET_AUTH:
				if ( processSetAuth() ) {
					stopResponseTimer();
					int f = getNextCommand();
					if ( f>-1 ) {
						if ( f == CMD_RESET ) {
							// let reset on without waiting for Response
							synchronized ( this ) {
								this.m_Handler.obtainMessage(BluetoothService.MSG_TOAST, -1, -1, "BlueSnap setup done, Bluetooth now disconnected.").sendToTarget();
							}
						}
						sendCommand(f);
					} else {
						finishMode();
					}
					return true;
				}
				break;
			default:
				break;
			
		}
		return bResponseProcessed;
	}

}
