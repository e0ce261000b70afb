package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

public class IDBlueScanner extends Scanner {
	private static final byte CMD_START_SCAN = 0x01;
	private static final byte CMD_SET_CONT_MODE = 0x02;
	private static final byte CMD_SAVE_PROPERTIES = 0x03;
	private static final byte CMD_NO_OP = 0x04;
	private static final byte CMD_GET_STATUS = 0x05;
	
	private static int CHAMP_START = 6;
	private static byte HEADER_BYTE = 0x70;
	private static short ACK = 0xf1;
	private static short NACK = 0x1f;
	
	// command bytes indexed by command ID (checksum is appended on send)
	private static final short[][] CMD_DATA = new short[][]{
		new short[]{0x01},
		new short[]{0x32, 0x00,0x01,0x01},
		new short[]{0x08, 0x00,0x03,0x00,0x00,0x01},
		new short[]{0x10, 0x00, 0x00},
		new short[]{0x00, 0x00, 0x00},
		new short[]{0x23, 0x00, 0x00},
	};
	
	String m_strResponse = "";
	ByteArrayBuffer m_baData = null;
	
	IDBlueScanner(int iDeviceID, Handler handler)
	{
		super(iDeviceID, handler);
		
		m_iScannerType = SCANNER_IDBLUE;
		Logger.gLogger.putt("IDBlue scanner object created\n");
	}

	/**
	 * Calculate LRC (XOR of bytes) over array data
	 * @param byBufLRC - bytes array data
	 * @param byBufLRC_Len - bytes array length
	 * @return final LRC
	 */
	private static final int calculateChecksum(byte[] byBufLRC, int byBufLRC_Len)
	{
		// XOR of the first byBufLRC_Len bytes. Bytes are sign-extended, so only the low 8 bits are
		// meaningful; callers compare or send just that byte. The array must not be empty.
		int byLRC = byBufLRC[0];
		
		for (int i = 1; i < byBufLRC_Len; i++)
		{
			byLRC = byLRC ^ byBufLRC[i];
		}
		
		return byLRC;
		
	}
	
	/**
	 * XOR over a whole command row. Example: row 32 00 01 01 gives 0x32, and row 08 00 03 00 00 01
	 * gives 0x0A.
	 */
	private static final int calculateChecksum(short[] byBufLRC)
	{
		int byLRC = byBufLRC[0];
		
		for (int i = 1; i < byBufLRC.length; i++)
		{
			byLRC = byLRC ^ byBufLRC[i];
		}
		
		return byLRC;
		
	}
	
	/**
	 * Find data in array data
	 */
	private int findInArray(final byte[] byDataArray, final byte byBufferSearch)
	{
		int result = -1;
		
		for (int i = 0; i < byDataArray.length; i++)
		{
			if (byDataArray[i] == byBufferSearch)
			{
				result = i;
				return result;
			}
		}
		
		return result;
	}
	
	private ByteArrayBuffer getDisplayable(byte[] data)
	{
		Logger.gLogger.putt("getDisplayable\n");
		
		ByteArrayBuffer temp = new ByteArrayBuffer(0);
		
		// hex string of the bytes in reverse order
		for(int i=data.length; i>0; i--)
			temp.append(String.format("%02X", data[i-1]).getBytes(), 0, 2);
		
		Logger.gLogger.putt("Displayable data lenbgth: %d\n", temp.length());
		
		return temp;
	}
	/**
	 * Get packet from data saved in global buffer
	 * @return packet from data received
	 */
	private byte[] getNextPacket()
	{
		Logger.gLogger.putt("IDBlueScanner.getNextPacket\n");
		
		int packetStart = 0;
		
		byte[] result = null;
		
		/*
		global buffer save whole packet - we will everytime check new data for packet
		after found a packet remove from global buffer data before a packet and packet data.
		*/
		ByteArrayBuffer packetData = m_strSavedData;
		
		// if global buffer had less than packet position + 2(packet data lenght)
		if(packetData.length() <= (packetStart + 3)) {
			return result;
		}else { //if we can defined the packet lenght
			
			byte firstByte = (byte) packetData.byteAt(packetStart);
			
			// Only command echoes and ACK/NACK can start a packet. The bytes are compared as
			// signed bytes, since ACK is 241 as a short but -15 as a byte.
			if(firstByte != (byte) CMD_DATA[CMD_START_SCAN][0] &&
					firstByte != (byte) CMD_DATA[CMD_SET_CONT_MODE][0] &&
					firstByte != (byte) CMD_DATA[CMD_SAVE_PROPERTIES][0] &&
					firstByte != (byte) CMD_DATA[CMD_NO_OP][0] &&
					firstByte != (byte) CMD_DATA[CMD_GET_STATUS][0] &&
					firstByte != (byte) ACK && firstByte != (byte) NACK)
				return result;
			
			//get packet length by two next bytes (high byte first)
			int len_byte0 = (packetData.byteAt(packetStart+1) & 0xff) << 8;
			//get actual length value
			len_byte0 += (packetData.byteAt(packetStart+2) & 0xff);
			//command byte, 2 length bytes and 1 byte CRC
			int packetLen = 4 + len_byte0;		//bytes
			
			Logger.gLogger.putt("detected packet length: %d\n", len_byte0);
			
			//by default set end packet data gap. We need this for remove already used data from global buffer
			int packetEndPos = packetStart;
			
			//if whole data lenght less than packet lenght - we don't have a valid data
			//and wait for next data
			int globalLen = m_strSavedData.length();
			if(globalLen < packetEndPos + packetLen) {
				return result;
			}
			else
			{
				result = new byte[packetLen];
				byte[] temp = m_strSavedData.toByteArray();
				
				System.arraycopy(temp, packetEndPos, result, 0, packetLen);
				
				
				// The consumed packet is dropped and any bytes after it are kept for the next
				// call.
				m_strSavedData.clear();
				m_strSavedData.append(temp, packetEndPos+packetLen, globalLen - packetEndPos - packetLen);
				
			}
		}
		
		return result;
	}
	
	private static final byte[] getTagFromPacket(byte[] data)
	{
		// Byte 6 of the payload holds the tag length and the tag starts at byte 7. Example: 12
		// bytes with a length of 5 gives bytes 7 to 11.
		int lengthOff = 6;
		int dataOff = 7;
		
		// Returns null when the payload does not reach the tag or the stated tag length runs past
		// the end.
		if(data.length <= dataOff || (data[lengthOff] & 0xff) > data.length - dataOff)
			return null;
		
		byte[] result = new byte[data[lengthOff] & 0xff];
		Logger.gLogger.putt("TAG length: %d\n", data[lengthOff] & 0xff);
		Logger.gLogger.putt("packet length: %d\n", data.length);
		
		System.arraycopy(data, dataOff, result, 0, result.length);
		
		return result;
	}
	
	private byte[] processCommonResponse() {
		Logger.gLogger.putt("IDBlueScanner.processCommonResponse\n");
		
		byte[] packet = m_strSavedData.toByteArray();
		Logger.gLogger.putt("Data begin (%d):\n", packet.length);
		Logger.gLogger.putHex(packet);
		
		// cut a packet if it has enough length
		packet = getNextPacket();
		
		if(packet != null) {
			Logger.gLogger.putt("Detected packet (%d):\n", packet.length);
			Logger.gLogger.putHex(packet);
		}
		else {
			return null;
		}
		
		// The last byte is the checksum, so it is left out of the XOR.
		int calculatedCRC = calculateChecksum(packet, packet.length - 1);
		
		Logger.gLogger.putt("calculated CRC: %X\n", calculatedCRC);
		Logger.gLogger.putt("received CRC: %X\n", packet[packet.length-1]);
		
		// The mask keeps only the low byte, because the sign-extended XOR may set higher bits.
		if(packet[packet.length-1] == (byte)(calculatedCRC & 0x00ff)) {
			Logger.gLogger.putt("CRC is EQUAL\n");
		}else{
			// A checksum mismatch still consumes the packet, so the caller's wait loop ends with a
			// failure.
			packet = null;
			Logger.gLogger.putt("CRC is NOT equal\n");
		}
		
		return packet;
	}
	
	@Override
	protected boolean parsePacket(ByteArrayBuffer packet) {
		Logger.gLogger.putt("IDBlueScanner.parsePacket\n");
		
		ByteArrayBuffer fullData = new ByteArrayBuffer(0);
		boolean result = true;
		
		// The base passes m_strSavedData itself, which already holds the earlier unparsed bytes.
		// Saving fullData later replaces the buffer.
		fullData.append(packet.toByteArray(), 0, packet.length());
		
		Logger.gLogger.putt("full packet length: %d\n", fullData.length());
		
		int posStart = -1;
		
		//find position of header byte which marks begin of a packet
		posStart = findInArray(fullData.toByteArray(), HEADER_BYTE);
		
		Logger.gLogger.putt("HEADER_BYTE found at: %d\n", posStart);
		if(posStart < 0)
		{
			Logger.gLogger.putt("HEADER_BYTE not found\n");
			// Everything is kept, so the header can still be found once more data arrives.
			m_strSavedData.clear();
			m_strSavedData.append(fullData.toByteArray(), 0, fullData.length());
			result = false;
		}else{
			
			//get position of the packet length byte
			int packetStart = posStart + CHAMP_START;
			
			Logger.gLogger.putt("length pos: %d\n", packetStart);
			
			//check: has we got a position where sent actual packet lenght
			if(packetStart >= fullData.length())
			{
				Logger.gLogger.putt("length pos not found\n");
				m_strSavedData.clear();
				m_strSavedData.append(fullData.toByteArray(), 0, fullData.length());
				result = false;
				return result;
			}
			
			///get lenght of actual receved packet
			int packetLen = fullData.byteAt(packetStart) & 0xff;
			
			Logger.gLogger.putt("packet length: %d\n", packetLen);
			
			//where is end of our packet in full data string
			int packetEnd = 1 + packetStart + packetLen;
			Logger.gLogger.putt("packet end: %d\n", packetEnd);
			
			// At least packetEnd+1 bytes must be present. The byte at packetEnd is skipped and
			// only bytes after it are kept.
			if(packetEnd >= fullData.length())
			{
				Logger.gLogger.putt("packet end is greater than received data length - interrupt\n");
				m_strSavedData.clear();
				m_strSavedData.append(fullData.toByteArray(), 0, fullData.length());
				result = false;
				return result;
			}
			
			//get the part of data with our tag number
			byte[] temp = new byte[packetLen];
			
			//fill new empty temp array with data from packet following the length byte
			System.arraycopy(fullData.toByteArray(), packetStart+1, temp, 0, temp.length);
			
			byte[] tagNumber = getTagFromPacket(temp);
			
			if(tagNumber == null)
			{
				Logger.gLogger.putt("TAG length does not match packet length\n");
				m_strSavedData.clear();
				// The malformed packet is dropped, but any bytes after it are kept.
				if((packetEnd + 1) < fullData.length())
					m_strSavedData.append(fullData.toByteArray(), packetEnd + 1, -1 + fullData.length() - packetEnd);
				result = false;
				return result;
			}
		
			Logger.gLogger.putt("Extracted TAG\n");
			Logger.gLogger.putHex(tagNumber);
			
			//convert tag bytes into hex ASCII
			m_baData = getDisplayable(tagNumber);
			
			m_strTrueData = new String(m_baData.toByteArray());
			Logger.gLogger.putt("Displayable data: %s\n", m_strTrueData);
			//clear old data from global
			m_strSavedData.clear();
			
			if((packetEnd + 1) < fullData.length()) {
				Logger.gLogger.putt("packet end pos: %d\n", packetEnd);
				Logger.gLogger.putt("full data length: %d\n", fullData.length());
				Logger.gLogger.putt("try to append rest data into global buffer: %d\n", fullData.length() - packetEnd - 1);
				
				m_strSavedData.append(fullData.toByteArray(), packetEnd + 1, -1 + fullData.length() - packetEnd);
				
			}
		}
		
		return result;
	}
	
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer data) {
		boolean result = super.processCommandResponse(data);
		Logger.gLogger.putt("IDBlueScanner.processCommandResponse\n");
		
		int cmd = -1;
		
		// On success, the next queued command is sent, or the mode finishes when the queue is
		// empty. On failure nothing is sent.
		switch (m_iLastCmdSent) {
		case CMD_START_SCAN:
			if(processStartScanResponse()) {
				if((cmd = getNextCommand()) > -1)
					sendCommand(cmd);
				else
					finishMode();
			}
			break;
		case CMD_SET_CONT_MODE:
			if(processSetContModeResponse()) {
				if((cmd = getNextCommand()) > -1)
					sendCommand(cmd);
				else
					finishMode();
			}
			break;
		case CMD_SAVE_PROPERTIES:
			if(processSavePropertiesResponse()) {
				if((cmd = getNextCommand()) > -1)
					sendCommand(cmd);
				else
					finishMode();
			}
			break;
		case CMD_NO_OP:
			if(processNoOpResponse()) {
				if((cmd = getNextCommand()) > -1)
					sendCommand(cmd);
				else
					finishMode();
			}
			break;
		case CMD_GET_STATUS:
			if(processGetStatusResponse()) {
				if((cmd = getNextCommand()) > -1)
					sendCommand(cmd);
				else
					finishMode();
			}
			break;
		}
		
		return result;
	}
	
	boolean processGetStatusResponse() {
		Logger.gLogger.putt("IDBlueScanner.processGetStatusResponse\n");
		
		byte[] ret = processCommonResponse();
		
		// Packets that do not match are skipped until the buffer yields none or fails its
		// checksum.
		while(true) {
			if(ret == null) {
				Logger.gLogger.putt("Response is FAIL\n");
				return false;
			}
			else if((byte) CMD_DATA[CMD_GET_STATUS][0] == ret[0] && ret.length > 7) {
				Logger.gLogger.putt("Response is OK\n");
				m_strScannerFW = String.format("%02X%02X%02X", ret[5], ret[6], ret[7]);
				Logger.gLogger.putt("Scanner FW: %s\n", m_strScannerFW);
				
				// send scanner FW string to UI thread for text view
				sendString(BluetoothService.MSG_GET_FW_RESP, m_iDeviceID, -1, m_strScannerFW);
				return true;
			}
			else
				ret = processCommonResponse();
		}
	}
	
	boolean processNoOpResponse() {
		Logger.gLogger.putt("IDBlueScanner.processNoOpResponse\n");
		
		byte[] ret = processCommonResponse();
		
		while(true) {
			if(ret == null) {
				Logger.gLogger.putt("Response is FAIL\n");
				return false;
			}
			else if((byte) ACK == ret[0]) {
				Logger.gLogger.putt("Response is OK\n");
				return true;
			}
			else
				ret = processCommonResponse();
		}
	}
	
	boolean processSavePropertiesResponse() {
		Logger.gLogger.putt("IDBlueScanner.processSavePropertiesResponse\n");
		
		byte[] ret = processCommonResponse();
		
		while(true) {
			if(ret == null) {
				Logger.gLogger.putt("Response is FAIL\n");
				return false;
			}
			else if((byte) CMD_DATA[CMD_SAVE_PROPERTIES][0] == ret[0]) {
				Logger.gLogger.putt("Response is OK\n");
				return true;
			}
			else
				ret = processCommonResponse();
		}
	}
	
	boolean processSetContModeResponse() {
		Logger.gLogger.putt("IDBlueScanner.processSetContModeResponse\n");
		
		byte[] ret = processCommonResponse();
		
		while(true) {
			if(ret == null) {
				Logger.gLogger.putt("Response is FAIL\n");
				return false;
			}
			else if((byte) CMD_DATA[CMD_SET_CONT_MODE][0] == ret[0]) {
				Logger.gLogger.putt("Response is OK\n");
				return true;
			}
			else
				ret = processCommonResponse();
		}
	}
	
	
	boolean processStartScanResponse() {
		Logger.gLogger.putt("IDBlueScanner.processStartScanResponse\n");
		
		byte[] ret = processCommonResponse();
		
		while(true) {
			if(ret == null) {
				Logger.gLogger.putt("Response is FAIL\n");
				return false;
			}
			else if((byte) CMD_DATA[CMD_START_SCAN][0] == ret[0]) {
				Logger.gLogger.putt("Response is OK\n");
				// The mode is finished here, before the caller checks the command queue.
				finishMode();
				return true;
			}
			else
				ret = processCommonResponse();
		}
	}

	public void readScannerFW() {
		Logger.gLogger.putt("IDBlueScanner.readScannerFW\n");
		
		m_iMode = 2;
		sendCommand(CMD_GET_STATUS);
	}
	
	@Override
	public void readScannerSN()
	{
		Logger.gLogger.putt("IDBlueScanner.readScannerSN\n");
		
		super.readScannerSN();
		
		finishMode();
	}

	@Override
	protected void sendCommand(int iCommandID) {
		Logger.gLogger.putt("IDBlueScanner.sendCommand\n");
		super.sendCommand(iCommandID);
		
		// The XOR checksum is appended as the last byte. Example: SET_CONT_MODE goes out as 32 00
		// 01 01 32.
		int checksum = calculateChecksum(CMD_DATA[iCommandID]);
		byte[] data = new byte[CMD_DATA[iCommandID].length + 1];
		
		for(int i=0; i<data.length-1; i++)
			data[i] = (byte) CMD_DATA[iCommandID][i];
		
		data[data.length-1] = (byte) checksum;
		
		sendData(data, 0);
	}

	public void setConstantRead(boolean bMode) {
		Logger.gLogger.putt("IDBlueScanner.setConstantRead: %s\n", bMode == true?"true":"false");
	}

	public boolean sendSetContinuousMode()
	{
		Logger.gLogger.putt("IDBlueScanner.sendSetContinuousMode\n");
		boolean result =  false;
		
		// A sequence starts only when no command is pending, and mode 2 then marks it as busy.
		if(m_iMode == 0) 
		{
			m_lstCommands.clear();
			m_iMode = 2;
			
			putCommand(CMD_SET_CONT_MODE);
			putCommand(CMD_NO_OP);
			
			// NO_OP goes out now. The queued commands follow one at a time as each response is
			// accepted.
			sendCommand(CMD_NO_OP);
			
			result = true;
		}
		else
		{
			Logger.gLogger.putt("already waiting for response\n");
		}
		
		return result;
	}
	
	public boolean sendStartScanning()
	{
		Logger.gLogger.putt("IDBlueScanner.sendStartScanning\n");
		boolean result = false;
		
		if(m_iMode == 0) 
		{
			m_lstCommands.clear();
			m_iMode = 2;
			
			putCommand(CMD_START_SCAN);
			
			// SET_CONT_MODE is sent first, and START_SCAN waits in the queue until SET_CONT_MODE's
			// response is accepted.
			sendCommand(CMD_SET_CONT_MODE);
			
			result = true;
		}
		else
		{
			Logger.gLogger.putt("already waiting for response\n");
			// While busy, START_SCAN is still queued but false is returned.
			putCommand(CMD_START_SCAN);
		}
		
		return result;
	}
	
	public boolean sendSaveProperties()
	{
		Logger.gLogger.putt("IDBlueScanner.sendSaveProperties\n");
		boolean result = false;
		
		if(m_iMode == 0) 
		{
			m_lstCommands.clear();
			m_iMode = 2;
			
			sendCommand(CMD_SAVE_PROPERTIES);
			
			result = true;
		}
		else
		{
			Logger.gLogger.putt("already waiting for response\n");
		}
		
		return result;
	}

	public void setPacket(byte[] packet) {
		m_strSavedData.append(packet, 0, packet.length);
	}

	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;
		m_iActionByte = 13;
	}

	public void setPostingFormat(String postfFormat) {
		Logger.gLogger.putt("IDBlueScanner.setPostingFormat: %s\n", postfFormat);
				
	}
}
