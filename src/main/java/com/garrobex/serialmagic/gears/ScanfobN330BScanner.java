package com.garrobex.serialmagic.gears;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

/**
 * RFID reader that reads and writes the user data of the tag in its field, by block offset and
 * with no tag id. Frames are the Scanfob UHF ones without the EPC field: "$:" + LL + command and
 * fields + CRLF, LL being the hex count of the characters after it, CRLF included. A reply starts
 * with "$:", has its hex result code at characters 6-7 and any read data from character 8 up to
 * the CRLF. Other lines are tags, ended by CR.
 */
public class ScanfobN330BScanner extends RfidScanner {

	private final static byte CMD_WRITE_USER_DATA = 1;
	private final static byte CMD_READ_USER_DATA = 2;

	private int m_iDataOffset = 1;
	private int m_iDataLength = 4;
	private String m_strUserData = "";
	private String m_strResponse = "";
	private int m_iResponseCode = 0;

	ScanfobN330BScanner(int iDeviceID, Handler handler) {
		super(iDeviceID, handler);
		m_iScannerType = SCANNER_N330B;
		Logger.gLogger.putt("ScanfobN330B scanner object created\n");
	}

	private byte[] makeFrame(String strCommand) {
		return String.format("$:%02X%s\r\n", strCommand.length() + 2, strCommand).getBytes();
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer baData) {
		// Tag lines go through the base framing.
		if (baData.length() < 2
				|| baData.byteAt(0) != 0x24
				|| baData.byteAt(1) != 0x3a)
			return super.parsePacket(baData);

		String strPacket = new String(baData.toByteArray());

		int iEnd = strPacket.indexOf("\r\n");

		// wait for the rest of the reply
		if (iEnd < 0)
			return false;

		Logger.gLogger.putt("ScanfobN330BScanner reply: %s\n", strPacket.substring(0, iEnd));

		m_iResponseCode = -1;
		m_strResponse = "";

		if (iEnd >= 8)
		{
			try
			{
				m_iResponseCode = Integer.parseInt(strPacket.substring(6, 8), 16);
			}
			catch (NumberFormatException e)
			{
				Logger.gLogger.putt("unable to convert result code: %s\n", e.toString());
			}

			if (m_iResponseCode == 0)
				m_strResponse = strPacket.substring(8, iEnd);
		}

		// bytes after the CRLF stay for the next packet
		String strTail = strPacket.substring(iEnd + 2);
		baData.clear();
		baData.append(strTail.getBytes(), 0, strTail.length());

		if (m_iLastCmdSent == CMD_READ_USER_DATA)
			sendResponse(BluetoothService.MESSAGE_READ_TAG_RESPONSE, m_iResponseCode == 0);
		else if (m_iLastCmdSent == CMD_WRITE_USER_DATA)
			sendResponse(BluetoothService.MESSAGE_WRITE_TAG_RESPONSE, m_iResponseCode == 0);

		m_iLastCmdSent = -1;

		// a reply is not a scan
		return false;
	}

	public void readUserData(int iOffset, int iLength) {
		Logger.gLogger.putt("ScanfobN330BScanner.readUserData: offset %d, length %d\n", iOffset, iLength);

		m_iDataOffset = iOffset;
		m_iDataLength = iLength;

		sendCommand(CMD_READ_USER_DATA);
	}

	@Override
	protected void sendCommand(int iCommand) {
		Logger.gLogger.putt("ScanfobN330BScanner.sendCommand (%d)\n", iCommand);

		super.sendCommand(iCommand);

		// Offset and block count are two hex digits each; a block is 4 hex characters, rounded
		// up, as for the UHF reader. "03" is the user memory bank.
		switch (iCommand)
		{
			case CMD_READ_USER_DATA:
				sendData(makeFrame(String.format("00130503%02X%02X",
						m_iDataOffset, 1 + (m_iDataLength - 1) / 4)), 0);
				break;
			case CMD_WRITE_USER_DATA:
				sendData(makeFrame(String.format("00140003%02X%02X%s",
						m_iDataOffset, 1 + (m_strUserData.length() - 1) / 4, m_strUserData)), 0);
				break;
		}
	}

	// 134 (read) or 135 (write), keys as from ScanfobUHFScanner: one frame is one block
	private void sendResponse(int iMessage, boolean bResult) {
		Logger.gLogger.putt("ScanfobN330BScanner.sendResponse %d: result-%d\n", iMessage, bResult ? 1 : 0);

		Message msg = m_Handler.obtainMessage(iMessage);

		Bundle bundle = new Bundle();
		bundle.putBoolean("done", true);
		bundle.putBoolean("result", bResult);
		bundle.putInt("block", 1);
		bundle.putInt("blocks_num", 1);
		if (iMessage == BluetoothService.MESSAGE_READ_TAG_RESPONSE)
			bundle.putString("data", m_strResponse);

		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;	// no start byte
		m_iActionByte = 13;
	}

	public void writeUserData(int iOffset, String strData) {
		Logger.gLogger.putt("ScanfobN330BScanner.writeUserData: offset %d, %s\n", iOffset, strData);

		m_iDataOffset = iOffset;
		m_strUserData = strData;

		sendCommand(CMD_WRITE_USER_DATA);
	}

}
