/*
 * Drives a scanner that takes single-letter or short ASCII commands and answers with text ending
 * in a delimiter character. sendCommand sends a command and starts a resend timer; replies
 * gathered in m_strSavedData reach processCommandResponse, which chooses a handler by the last
 * command sent. processStandardResponse splits off the text up to the delimiter, stops the timer
 * and keeps whatever follows it. Command chains rely on queued commands: each successful reply
 * sends the next one from getNextCommand, and finishMode runs once none remain.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class KDC200Scanner extends Scanner
{
    private static final byte CMD_WAKEUP = 1;						// to wake up reader
	private static final byte CMD_READ_SCANNER_SN = 2;				// read reader SN
	private static final byte CMD_BEAM = 3;							// issue beam
	private static final byte CMD_GET_TOKEN = 4;					// read secured token
	private static final byte CMD_DISABLE_ZEROS = 5;				// remove isolating zeros

	private static final byte[][] CMD_DATA = { 
		new byte[]{}, 		// empty data for command #0
		{'W'},				// wake up
		{'M'},
		{'D'},
		{'G', 'Z', 'S', 'G'},
		{'b', 'T', 'W', '0'} 
	};				

	/**
	 * Kept after the session ends, so getSecureToken returns the last token read, or an empty
	 * string if none was read.
	 */
	private String m_strSecureToken = new String();   // secure token read from scanner
	private String m_strResponse = "";  			  // last scanner response

	/**
	 * Both are null whenever no resend is pending.
	 */
	TimerTask taskResend = null;
	Timer timerResend = null;

	KDC200Scanner(int deviceID, Handler parent)
	{
		super(deviceID, parent);

		m_iScannerType = SCANNER_KDC200;
		Logger.gLogger.putt("KDC200 scanner object created\n");
    }

	// Getters
	
	public String getSecureToken()
	{
		return m_strSecureToken;
	}
	
	public void getToken()
	{
		Logger.gLogger.putt("KDC200Scanner.getToken\n");

		m_iMode = 1;
		
		// Two commands are queued behind the serial-number read that is sent now; each successful
		// reply sends the next queued command.
		putCommand(CMD_DISABLE_ZEROS);
		putCommand(CMD_GET_TOKEN);
		sendCommand(CMD_READ_SCANNER_SN);
	}

	/////////////////////////////////////////////////
	// Drop beam
	//
	public void issueBeam()
	{
		sendCommand(CMD_BEAM);
		// sendCommand has just started a resend timer; cancelling it straight away means the beam
		// command is sent only once.
		stopResendTimer();
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer dataPacket)
	{
		boolean res = false;
		
		res = super.parsePacket(dataPacket);
		if (res == true)
		{
			// strip '!' and '@' markers
			m_strTrueData = m_strTrueData.replace("!", "");
			m_strTrueData = m_strTrueData.replace("@", "");
		}

		return res;
	}


	@Override
	protected boolean processCommandResponse(ByteArrayBuffer dataPacket)
	{
		boolean bRet = super.processCommandResponse(dataPacket);
		
		switch (m_iLastCmdSent)
		{
            case CMD_WAKEUP:
			case CMD_DISABLE_ZEROS:
				{
					if (processStandardResponse(0x40) == true)
					{
						// get next command to send
						int iNext = getNextCommand();
						if (iNext > -1)
						{
							sendCommand(iNext);
						}
						else
							finishMode();
					}
				}
				break;
            case CMD_BEAM:
				{
					// A reply to the beam command neither advances a chain nor calls finishMode.
					processStandardResponse(0x21);
				}
				break;
			case CMD_READ_SCANNER_SN:
				{
					if (processReadScannerSNResponse() == true)
					{
						// get next command to send
						int iNext = getNextCommand();
						if (iNext > -1)
						{
							sendCommand(iNext);
						}
						else
							finishMode();
					}
				}
				break;
			case CMD_GET_TOKEN:
				{
					if (processReadScannerSecureToken() == true)
					{
						// get next command to send
						int iNext = getNextCommand();
						if (iNext > -1)
						{
							sendCommand(iNext);
						}
						else
							finishMode();
					}
				}
				break;
		}

		return bRet;
	}
	

	boolean processReadScannerSNResponse()
	{
		boolean res = processStandardResponse(0x40);
		if (res == true)
		{
			m_strScannerSN = m_strResponse;

			sendString(BluetoothService.MSG_GET_SN_RESP, m_iDeviceID, -1, m_strScannerSN);
		}

		return res;
	}

	
	boolean processReadScannerSecureToken()
	{
		boolean res = processStandardResponse(0x40);
		if (res == true)
		{
			m_strSecureToken = m_strResponse;

			sendString(BluetoothService.MSG_GET_TOKEN_RESP, m_iDeviceID, -1, m_strSecureToken);
		}

		return res;
	}


	boolean processStandardResponse(int responseDelimiter)
	{
		Logger.gLogger.putt("KDC200Scanner.processStandardResponse\n");

		boolean res = false;
		
		String strData = new String(m_strSavedData.toByteArray());
		// indexOf with an int searches for that character code. Example: for saved data "ABC" +
		// delimiter + "XY", m_strResponse becomes "ABC" and "XY" stays buffered for the next
		// reply.
		int iBegin = strData.indexOf(responseDelimiter);
		if (iBegin >= 0)
		{
			// stop resend timer
			stopResendTimer();

			Logger.gLogger.putt("response is OK\n");
			m_strResponse = strData.substring(0, iBegin);

			m_strSavedData.clear();
			strData = new String(strData.substring(iBegin + 1));
			m_strSavedData.append(strData.getBytes(), 0, strData.length());

			res = true;
		}
		else
		{
			res = false;
			Logger.gLogger.putt("response is FAIL\n");
		}

		return res;
	}


	@Override
	public void readScannerSN()
	{
		super.readScannerSN();

		sendCommand(CMD_READ_SCANNER_SN);
	}
	
	
	@Override
	protected void sendCommand(int command)
	{
		super.sendCommand(command);
		// Started before the data is written, so a reply that arrives at once still finds a timer
		// to stop.
		startResendTimer(1000, 10000);
		sendData(CMD_DATA[command], 0);
	}


	@Override
	protected void setDefaultPacketSettings()
	{
		m_iStartByte = 0;
		m_iActionByte = 10;
	}

	// resends the last command until a response arrives
	void startResendTimer(int iDelay, int iInterval)
	{
		Logger.gLogger.putt("KDC200.startResendTimer\n");
		stopResendTimer();

		taskResend = new TimerTask()
		{
			@Override
			public void run()
			{  
				// sendCommand starts a fresh timer with the same 1000 ms delay, so repeats come
				// about one second apart until a reply stops them, rather than at the longer
				// interval. The resend runs on the Timer's own thread.
				stopResendTimer();
				sendCommand(m_iLastCmdSent);
			}
		};

		timerResend = new Timer();
		timerResend.scheduleAtFixedRate(taskResend, iDelay, iInterval);
	}


	void stopResendTimer()
	{
		if (taskResend != null)
			taskResend.cancel();
		if (timerResend != null)
			timerResend.cancel();
		taskResend = null;
		timerResend = null;
	}


	@Override
	public void stopScanner()
	{
		// Cancelled first so that a pending resend cannot send to a scanner that is being stopped.
		stopResendTimer();

		super.stopScanner();
	}
}
