package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import java.math.BigInteger;

import org.apache.http.util.ByteArrayBuffer;

public class IP30Scanner extends Scanner
{
	// commands
	private static final byte CMD_SET_TRIGGER_PRESS = 5;	// set macro for trigger press
	private static final byte CMD_SET_TRIGGER_RELEASE = 6;	// set macro for trigger release
	private static final byte CMD_SET_MACRO_START_TID = 2;	// set macro for start read TID data
	private static final byte CMD_SET_MACRO_START_UID = 3;	// set macro for start read UID data
	private static final byte CMD_SET_MACRO_START_EPC = 1;	// set macro for start read EPC data
	private static final byte CMD_SET_MACRO_STOP = 4;		// set macro for stop data
	private static final byte CMD_SET_POWER = 7;			// setup RF power
	
	private static final byte[][] CMD_DATA = { 
										new byte[] {}, 		//set empty data for command #0
										// STARTREADING = "READ REPORT=EVENT"
										{83,69,84,32,83,84,65,82,84,82,69,65,68,73,78,71,32,61,32,34,82,69,65,68,32,82,69,80,79,82,84,61,69,86,69,78,84,34,50,67,13,10},
										// STARTREADING = "READ TAGID REPORT=EVENT"
										{83,69,84,32,83,84,65,82,84,82,69,65,68,73,78,71,32,61,32,34,82,69,65,68,32,84,65,71,73,68,32,82,69,80,79,82,84,61,69,86,69,78,84,34,50,67,13,10},
										// STARTREADING = "READ HEX(2:0,12) REPORT=EVENT"
										{83,69,84,32,83,84,65,82,84,82,69,65,68,73,78,71,32,61,32,34,82,69,65,68,32,72,69,88,40,50,58,48,44,49,50,41,32,82,69,80,79,82,84,61,69,86,69,78,84,34,50,67,13,10},
										// STOPREADING = "READ STOP"
										{83,69,84,32,83,84,79,80,82,69,65,68,73,78,71,32,61,32,34,82,69,65,68,32,83,84,79,80,34,56,70,13,10},
										// bind to START trigger
										// TRIGGER "TRIGSTART" GPIOEDGE 1 0 FILTER 0 ACTION "STARTREADING"41
										{84,82,73,71,71,69,82,32,34,84,82,73,71,83,84,65,82,84,34,32,71,80,73,79,69,68,71,69,32,49,32,48,32,70,73,76,84,69,82,32,48,32,65,67,84,73,79,78,32,34,83,84,65,82,84,82,69,65,68,73,78,71,34,52,49,13,10},
										// TRIGGER "TRIGSTOP" GPIOEDGE 1 1 FILTER 0 ACTION "STOPREADING"
										{84,82,73,71,71,69,82,32,34,84,82,73,71,83,84,79,80,34,32,71,80,73,79,69,68,71,69,32,49,32,49,32,70,73,76,84,69,82,32,48,32,65,67,84,73,79,78,32,34,83,84,79,80,82,69,65,68,73,78,71,34,66,50,13,10},
										// ATTRIB FS=30DB
										{65,84,84,82,73,66,32,70,83,61,51,48,68,66,13,10},
											};


	private String m_strTagType = "EPC";
	private String m_strPostingFormat = "";
	private int m_iPower = 30;	// default RF power, dB

	IP30Scanner(int deviceID, Handler parent)
	{
		super(deviceID, parent);
		m_iScannerType = SCANNER_IP30;
		Logger.gLogger.putt("IP30 scanner object created\n");
	}
	

	private String formatRfidData(String strRFID)
	{
		String strData="";
		Logger.gLogger.putt("IP30Scanner.formatRfidData\n");

		// compose data according to selected data posting format
		if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]) ||
				m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[4]))
		{
			// data is posted unchanged
			strData = strRFID;
		}
		else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[1]))
		{
			// ASCII option
			Logger.gLogger.putt("formatRfidData - try to convert ASCII\n");
			strData = hexToAscii(strRFID);					
		}
		else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[2]))
		{
			// DECIMAL option
			Logger.gLogger.putt("formatRfidData - try to convert DEC\n");
			strData = new BigInteger(strRFID, 16).toString();
		}
		else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[3]))
		{
			// DEC BYTEWISE option
			Logger.gLogger.putt("formatRfidData - try to convert DEC BYTEWISE\n");
			strData = hexToDec(strRFID);
		}

		Logger.gLogger.putt("formatRfidData - converted\n");

		return strData;
	}


	private String getCommonResponse()
	{
		Logger.gLogger.putt("IP30Scanner.getCommonResponse\n");

		return getNextPacket();
	}


	// extracts the next "EVT:" or "OK>" line from the saved data, keeping the rest
	private String getNextPacket()
	{
		Logger.gLogger.putt("IP30Scanner.getNextPacket\n");

		String strRet = null;
		String strData = new String(m_strSavedData.toByteArray());
		
		int iBegin = strData.indexOf("EVT:");
		if (iBegin == -1)
			iBegin = strData.indexOf("OK>");
		
		if (iBegin >= 0)
		{
			Logger.gLogger.putt("Begin of packet detected at %d\n", iBegin);
			int iEnd = strData.indexOf("\r\n", iBegin);
			if (iEnd > 0)
			{
				m_strSavedData.clear();

				Logger.gLogger.putt("End of packet detected at %d\n", iEnd);
				strRet = strData.substring(iBegin, iEnd);
				if (iEnd + 2 < strData.length())
				{
					String strRest = new String(strData.substring(iEnd + 2));
					Logger.gLogger.putt("packet has rest data: %s\n", strRest);
					m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
				}
			}
		}
		
		return strRet;
	}


	public final static String hexToAscii(String hex)
	{ 
		String result = new String(""); 
		byte[] bytes = hex.getBytes();
		
		for (int i = 0 ; i < bytes.length-1 ; i+=2) 
		{ 
			result+=String.format("%C", Integer.decode(new String("0x") + hex.substring(i, i + 2))); 
		} 

		return result; 
	}


	private String hexToDec(String hex)
	{
		String result = new String(""); 
		byte[] bytes = hex.getBytes();

		for (int i = 0 ; i < bytes.length-1 ; i+=2) 
		{ 
			String hexByte = hex.substring(i, i + 2);
			try
			{
				result+=String.format("%d", Integer.decode("0x" + hexByte));
			}
			catch (NumberFormatException ex)
			{
				result = "";
			}
		} 

		return result; 
	}


	private boolean processCommonResponse()
	{
		Logger.gLogger.putt("IP30Scanner.processCommonResponse\n");
		
		boolean res = false;
		String strData = getCommonResponse();
		if (strData != null)
		{
			Logger.gLogger.putt("packet found: %s\n", strData);

			if (strData.startsWith("OK>"))
			{
				Logger.gLogger.putt("OK detected\n");
				res = true;
			}
			else if (strData.startsWith("EVT:TAG"))
			{
				strData = new String(strData.substring(9, strData.length()));
				Logger.gLogger.putt("TAG detected: %s\n", strData);

				if (strData.contains("DERR"))
				{
					Logger.gLogger.putt("reader error detected\n");
					res = true;
				}
				else
				{
					// do action according to selected data posting format
					strData = formatRfidData(strData);
					Logger.gLogger.putt("TAG converted: %s\n", strData);
					m_strTrueData = new String(strData);
					postData(strData);
					
					res = true;
				}
			}
			else if (strData.startsWith("EVT:"))
			{
				Logger.gLogger.putt("EVENT detected\n");
				res = true;
			}
		}

		return res;
	}


	@Override
	protected boolean parsePacket(ByteArrayBuffer dataPacket)
	{
		return processCommonResponse();
	}


	@Override
	protected boolean processCommandResponse(ByteArrayBuffer dataPacket)
	{
		boolean bRet = super.processCommandResponse(dataPacket);
		
		Logger.gLogger.putt("IP30Scanner.processCommandResponse\n");

		switch (m_iLastCmdSent)
		{
			case CMD_SET_TRIGGER_PRESS:
			case CMD_SET_TRIGGER_RELEASE:
			case CMD_SET_MACRO_STOP:
			case CMD_SET_MACRO_START_TID:
			case CMD_SET_MACRO_START_UID:
			case CMD_SET_MACRO_START_EPC:
			case CMD_SET_POWER:
				{
					if (processCommonResponse() == true)
					{
						bRet = true;
						// get next command to send
						int iNext = getNextCommand();
						if (iNext > -1)
						{
							sendCommand(iNext);
						}
					}
				}
				break;
		
			default:
				{
					bRet = processCommonResponse();
				}
				break;
		}

		return bRet;
	}


	// public access to read scanner serial number routine.
	@Override
	public void readScannerSN()
	{
		Logger.gLogger.putt("IP30Scanner.readScannerSN\n");

		super.readScannerSN();

		// reader don't allow to get SN
		// so end current session
		finishMode();
	}


	@Override
	protected void sendCommand(int iCommand)
	{
		Logger.gLogger.putt("IP30Scanner.sendCommand (%d)\n", iCommand);

		super.sendCommand(iCommand);

		byte[] sendData = CMD_DATA[iCommand].clone();
		if (iCommand != CMD_SET_POWER)
		{
			// CRC is the sum of all bytes before the two CRC bytes and CRLF;
			// its low byte is written as two hex digits into the two CRC bytes.
			int temp = 0;
			for (int i = 0; i < sendData.length - 4; i++)
				temp += sendData[i];
			
			String strTemp = String.format("%02X", temp & 0xFF);
			Logger.gLogger.putt("CRC:%s\n", strTemp);
			sendData[sendData.length - 4] = (byte)strTemp.charAt(0);
			sendData[sendData.length - 3] = (byte)strTemp.charAt(1);
		}
		else
		{
			String strTemp = String.format("%02d", m_iPower);
			sendData[10] = (byte)strTemp.charAt(0);
			sendData[11] = (byte)strTemp.charAt(1);
		}

		sendData(sendData, 0);
	}


	@Override
	protected void setDefaultPacketSettings()
	{
		m_iStartByte = 2;
		m_iActionByte = 13;
	}

	
	public void setPostingFormat(String strFormat)
	{
		m_strPostingFormat = strFormat;
	}


	public void setPower(int iValue)
	{
		Logger.gLogger.putt("IP30Scanner.setPower: %d\n", iValue);

		m_iPower = iValue;
	}


	public void setTagType(String strTagType)
	{
		Logger.gLogger.putt("IP30Scanner.setTagType: %s\n", strTagType);

		m_strTagType = strTagType;
	}


	@Override
	public void startConfig()
	{
		super.startConfig();

		// assign config
		// first stop previous settings
		putCommand(CMD_SET_MACRO_STOP);
		putCommand(CMD_SET_TRIGGER_PRESS);
		putCommand(CMD_SET_TRIGGER_RELEASE);
		putCommand(CMD_SET_POWER);

		// now assign new command chain depending on user selection
		if (m_strTagType.contentEquals("EPC"))
		{
			// send start macro configuration chain
			sendCommand(CMD_SET_MACRO_START_EPC);
		}
		else if (m_strTagType.contentEquals("TID"))
		{
			// send start macro configuration chain
			sendCommand(CMD_SET_MACRO_START_TID);
		}
		else if (m_strTagType.contentEquals("UID"))
		{
			// send start macro configuration chain
			sendCommand(CMD_SET_MACRO_START_UID);
		}
	}

}
