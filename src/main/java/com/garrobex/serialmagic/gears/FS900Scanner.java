/*
 * Drives a serial RFID reader that exchanges binary packets. Each packet is a command byte, a
 * length byte, a payload and a two-byte CRC-16 (reflected polynomial 0x8408, start value 0), sent
 * high byte first. Start and stop methods queue and send rows of CMD_DATA, and incoming bytes
 * collect in the inherited m_strSavedData. processCommandResponse dispatches on the last command
 * sent to a handler that pulls CRC-checked packets through processCommonResponse and
 * getNextPacket. parseData cuts tag indications down to the tag bytes, formatRfidData renders them
 * in the chosen posting format, and postData sends them on. Unless constant read is set, the first
 * tag ends the search with a stop command, which a product-info query may follow.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import java.math.BigInteger;

import org.apache.http.util.ByteArrayBuffer;

public class FS900Scanner extends Scanner {
	
	/**
	 * Outgoing command bodies, without CRC. In every row but the first, the second byte equals the
	 * row's own length, the same rule getNextPacket applies to replies: that byte plus two CRC
	 * bytes gives the full packet.
	 */
	public static final short CMD_DATA[][] = {
			{ 0x01 },												// CMD_TAG_INDICATION
			{ 0xBF, 				0x04,	     0x01,   0x0A },		// CMD_START_TAG_EPC
			{ 0xBF, 				0x04,	     0x02,   0x0A },		// CMD_START_TAG_TID
			{ 0xC0, 		        0x03,	     0x01 },			// CMD_START_SEARCH_TAG_EPC
			{ 0xC0, 		        0x03,	     0x02 },			// CMD_START_SEARCH_TAG_TID
			{ 0xC1, 		        0x02 },							// CMD_STOP_SEARCH_TAGS
			{ 0xD2, 		        0x02 },                         // CMD_GET_READER_NAME
			{ 0xC5, 		        0x02 }                          // CMD_GET_PRODUCT_INFO
			};
		
	/**
	 * Row indices into CMD_DATA; sendCommand, putCommand and the switch on m_iLastCmdSent all use
	 * them, so each value must match its row's position.
	 */
	private static final byte			CMD_TAG_INDICATION  = 0x00;
	private static final byte			CMD_START_TAG_EPC   = 0x01;
	private static final byte			CMD_START_TAG_TID   = 0x02;
	public static final byte			CMD_START_SEARCH_TAG_EPC = 0x03;
	private static final byte			CMD_START_SEARCH_TAG_TID = 0x04;
	private static final byte			CMD_STOP_SEARCH_TAGS     = 0x05;
	private static final byte			CMD_GET_READER_NAME      = 0x06;
	private static final byte			CMD_GET_PRODUCT_INFO     = 0x07;

	private static final String     STR_START_SEARCH_TAGS  = "Searching for TAGs...";
	
	
	/**
	 * Byte 2 of the last accepted acknowledgement or product-info reply; this class only writes
	 * it.
	 */
	private byte						m_bLastResponseStatus = 0;
	/**
	 * Tag bytes of the latest tag indication, replaced by each parseData call and read by
	 * formatRfidData.
	 */
	public ByteArrayBuffer              m_baData   = null;
	/**
	 * When false, the first tag read ends the search.
	 */
	private boolean                     m_bConstantRead = false;
	/**
	 * Compared against entries 0 to 4 of DATA_POSTING_FORMAT_LIST to pick the output form.
	 */
	private String                      m_strPostingFormat = "";
	
	
//******************************************************************************************
// CONVERSION
// 
//******************************************************************************************
	
	public static final int calculateChecksum(byte[] cBuf, int iLength)
    {
	    // Bit by bit, lowest bit first: when the low bits of the data and the register differ, the
	    // register shifts right and is xored with 0x8408, otherwise it only shifts. Example: the
	    // single byte 0x01 moves num through 0x8408, 0x4204, 0x2102, 0x1081, 0x8C48, 0x4624,
	    // 0x2312 and ends at 0x1189.
	    int num = 0;
	    for (int i = 0; i < iLength; i++)
	    {
	        // Masking turns negative Java bytes into 0..255 so the eight shifts see the real bits.
	        int num1 = (cBuf[i] & 0xFF);
	        for (int j = 0; j < 8; j++)
	        {
	            if ((num1 % 2) == (num % 2))
	            {
	                num = num >> 1;
	                num1 = num1 >> 1;
	            }
	            else
	            {
	                num = num >> 1;
	                num = 0x8408 ^ num;
	                num1 = num1 >> 1;
	            }
	        }
	    }

	    return num;
    }	
	
	/**
	 * Same CRC over the short rows of CMD_DATA, eight bits per entry. For entries in 0..255 it
	 * matches the byte version used on received packets.
	 */
	public static final int calculateChecksum(short[] bData)
    {
	    int num = 0;
	    for (int i = 0, iCount = bData.length; i < iCount; i++)
	    {
	        int num1 = bData[i];
	        for (int j = 0; j < 8; j++)
	        {
	            if ((num1 % 2) == (num % 2))
	            {
	                num = num >> 1;
	                num1 = num1 >> 1;
	            }
	            else
	            {
	                num = num >> 1;
	                num = 0x8408 ^ num;
	                num1 = num1 >> 1;
	            }
	        }
	    }

	    return num;
    }	
	
	/**
	 * Posting format entries 0, 3 and 4 give uppercase hex pairs. Entry 1 prints letters, digits
	 * and underscores as characters and any other byte as <XX>. Entry 2 gives the whole buffer as
	 * one unsigned decimal number, and entry 3 then turns the hex into decimals byte by byte. A
	 * format matching none of entries 0 to 4 yields an empty string.
	 */
	private String formatRfidData(ByteArrayBuffer baBuf)
	{
		String  strData = "";
		
		Logger.gLogger.putt("FS900SCanner.formatRfidData\n");
		
		if( m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]) ||
			m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[3]) ||
			m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[4]))
		{
			// hex value exactly as read (DEC BYTEWISE converts it below)
			for( int i=0; i<baBuf.length(); i++)
				strData += String.format("%02X", ((byte)baBuf.byteAt(i)) & 0xff);	// convert signed java byte into unsigned format
		}
		else if( m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[1]) )
		{
		    byte    bData;
		    
		    Logger.gLogger.putt("formatRfidData - try to convert ASCII (%d)\n", baBuf.length());
		    for( int i=0; i<baBuf.length(); i++)
		    {
		        bData = (byte)baBuf.byteAt(i);
		        if( Character.isLetterOrDigit(bData) || bData == '_' )
		            // letter
		            strData += String.format("%C", bData);
		        else
		            // something else - print hex
                    strData += String.format("<%02X>", bData);
		    }
		}
		else if( m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[2]) )
		{
			// the tag bytes as one unsigned number
			BigInteger	N = new BigInteger(1, baBuf.toByteArray());
			// Example: bytes 0x0A 0x1F are read as 0x0A1F and give "2591".
			strData = N.toString();
		}
		// Entry 3 has already passed through the hex branch above, so this always receives a hex
		// string.
		if( m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[3]) )
			strData = hexToDec(strData);
		
		Logger.gLogger.putt("formatRfidData - converted\n");
		return strData;
	}
	
	/**
	 * Turns each pair of hex digits into its decimal value and joins the values with no separator,
	 * so byte boundaries are lost: "0A1F" becomes "10" + "31" = "1031". A trailing odd digit is
	 * skipped because the loop stops at length - 1.
	 */
	private String hexToDec(String strHex)
	{
		String  strDec = new String(""),
		        strFrag = new String("");
		int     iHex = 0;
		
		for( int i=0; i<strHex.length()-1; i+=2)
		{
			strFrag = strHex.substring(i, i+2);
			try {
				iHex = Integer.decode("0x"+strFrag);
				// convert fragment to decimal
				strDec += String.format("%d", iHex);
			}
			catch(NumberFormatException err)
			{
				// A bad pair drops everything built so far, and the loop goes on with the pairs
				// after it.
				strDec = "";
			}
		}
		
		return strDec;
	}

	/**
	 * Cuts the first complete packet out of m_strSavedData. On success, the bytes before the start
	 * and the packet itself are removed and the rest is kept. If the packet is still incomplete,
	 * null is returned and the buffer is untouched. Example: 00 C1 02 AA BB 01 gives start 1 and
	 * length 2 + 2 = 4, so the packet is C1 02 AA BB and 01 stays buffered.
	 */
	private byte[] getNextPacket()
	{
		byte[] bPacket = null;
		
		Logger.gLogger.putt("FS900Scanner.getNextPacket\n");
		
		// need more than three bytes to look for a packet
		if( m_strSavedData.length() > 3)     
		{
		    int iBeginIndex = -1;
		    
		    // detect beginning
		    for( int i=0; i<m_strSavedData.length(); i++)
		    {
                byte bData = (byte)m_strSavedData.byteAt(i);
		    
                // These are signed byte comparisons, where 0xBF..0xD4 are -65..-44 in the same
                // order, so ranges between two high bytes still work.
                if( bData == 0x01 ||
                    bData == 0x05 ||
                    (byte)0xbf <= bData && bData <= (byte)0xc1 ||
                    (byte)0xc3 <= bData && bData <= (byte)0xc7 ||
                    (byte)0xca <= bData && bData <= (byte)0xd0 ||
                    (byte)0xd2 <= bData && bData <= (byte)0xd4 ||
                    (byte)0xd8 <= bData && bData <= (byte)0xdb ){
                    
                    iBeginIndex = i;
                    break;
                }
                
                // Logged once for each byte skipped before the first candidate start.
                Logger.gLogger.putt("detected BAD data at position: %d\n", i);
		    }
		    
		    // The byte after the start holds the length, so if the start is the last buffered byte
		    // nothing is taken until more data arrives.
		    if( iBeginIndex != -1 && iBeginIndex + 1 < m_strSavedData.length() ){
    		    Logger.gLogger.putt("begin of packet found at %d\n", iBeginIndex);
    		    // include CRC as well
    		    byte    bCMD = (byte)m_strSavedData.byteAt(iBeginIndex);
    		    
    		    // The scan above accepts more start bytes than this list does. Any other start
    		    // returns null without removing anything, so the same byte is found again on the
    		    // next call.
    		    if( bCMD != (byte)CMD_DATA[CMD_START_SEARCH_TAG_EPC][0] &&    // (byte)0xC0
    		        bCMD != (byte)CMD_DATA[CMD_START_SEARCH_TAG_TID][0] &&    // (byte)0xC0
    		        bCMD != (byte)CMD_DATA[CMD_STOP_SEARCH_TAGS][0] &&        // (byte)0xC1
    		        bCMD != (byte)CMD_DATA[CMD_TAG_INDICATION][0] &&          // (byte)0x01
    		        bCMD != (byte)CMD_DATA[CMD_GET_READER_NAME][0] &&         // (byte)0xD2
    		        bCMD != (byte)CMD_DATA[CMD_GET_PRODUCT_INFO][0]      )    // (byte)0xC5
    		    {
    		        Logger.gLogger.putt("response is not detected: %d\n", bCMD);
    		        return null;
    		    }
    		    
    		    // Masking keeps lengths above 127 positive; a length byte of 0xFF gives 257.
    		    int     iPacketLength = (m_strSavedData.byteAt(iBeginIndex + 1) & 0xff) + 2;
                int     iDataLength = m_strSavedData.length();
                
                if( iBeginIndex + iPacketLength <= iDataLength)
                {
                    // whole packet is found - process it
                    bPacket = new byte[iPacketLength];
                    byte[]  bTmpBuf = m_strSavedData.toByteArray();
                    System.arraycopy(bTmpBuf, iBeginIndex, bPacket, 0, iPacketLength);
                    // free the packet
                    m_strSavedData.clear();
                    // save the rest
                    if( iDataLength - iPacketLength - iBeginIndex > 0)
                        m_strSavedData.append(bTmpBuf, iPacketLength + iBeginIndex, iDataLength - iPacketLength - iBeginIndex);
                }
		    } else {
                Logger.gLogger.putt("begin of packet not found - quit\n");
		    }
		}
		return bPacket;
	}
	
//******************************************************************************************
// RESPONSES
// 
//******************************************************************************************	
	
	private byte[] processCommonResponse()
	{
		// Takes the next packet and checks its last two bytes against the CRC of all the bytes
		// before them, high byte first, as sendCommand writes it. Returns null when no whole
		// packet is ready or the CRC fails, and a failed packet has already left the buffer.
		// Callers' loops stop at null, so packets behind a failed one wait for a later call.
		byte[]  bPacket = null;
		// actual CRC
		int     iActualCrc;
		
		Logger.gLogger.putt("FS900Scanner.processCommonResponse\n");
		
		bPacket = m_strSavedData.toByteArray();
		Logger.gLogger.putt("Data begin (%d):\n", bPacket.length);
		if( bPacket.length > 1024)
    		Logger.gLogger.putHex(bPacket, 5);
		else
		    Logger.gLogger.putHex(bPacket);
		// process packet and delete it from save area
		bPacket = getNextPacket();
		if( bPacket != null)
		{
			// check CRC
			iActualCrc = calculateChecksum(bPacket, bPacket.length - 2);
			Logger.gLogger.putt("calculated CRC: %X\n", iActualCrc);
			Logger.gLogger.putt("received CRC: %X%X\n", bPacket[bPacket.length-2], bPacket[bPacket.length-1]);
			if( bPacket[bPacket.length-2] == (byte)((iActualCrc >> 8) & 0xff) &&
					bPacket[bPacket.length-1] == (byte)(iActualCrc & 0xff))
				Logger.gLogger.putt("CRC is EQUAL\n");
			else
			{
				Logger.gLogger.putt("CRC is NOT equal\n");
				bPacket = null;
			}
		}
		return bPacket;
	}
	
	/**
	 * Drops packets until a 0xC5 reply of at least 17 bytes arrives. It then reads the firmware
	 * from bytes 9 to 11 as six hex digits and the serial number from bytes 12 to 16 as ten, and
	 * posts the serial number, then the firmware, to the handler. Returns false if the buffer runs
	 * out first.
	 */
	private boolean processGetProductInfoResponse()
	{
		byte[] bPacket;
		
		Logger.gLogger.putt("FS900Scanner.processGetProductInfoResponse\n");
		bPacket = processCommonResponse();
		// if data is OK
		while( bPacket != null)
		{
			if( (byte)CMD_DATA[CMD_GET_PRODUCT_INFO][0] == bPacket[0] && bPacket.length > 16)       // (byte)0xC5
			{
				// received response
				Logger.gLogger.putt("Response is OK\n");
				// response status byte
				m_bLastResponseStatus = bPacket[2];
				// append FW
				m_strScannerFW = String.format("%02X%02X%02X", bPacket[9], bPacket[10], bPacket[11]);
				Logger.gLogger.putt("Scanner FW: %s\n", m_strScannerFW);
				// append SN
				m_strScannerSN = String.format("%02X%02X%02X%02X%02X", bPacket[12], bPacket[13], bPacket[14], bPacket[15], bPacket[16]);
				Logger.gLogger.putt("Scanner SN: %s\n", m_strScannerSN);
				sendString(BluetoothService.MSG_GET_SN_RESP, m_iDeviceID, -1, m_strScannerSN);
				sendString(BluetoothService.MSG_GET_FW_RESP, m_iDeviceID, -1, m_strScannerFW);
				
				return true;
			}
			else if( (byte)CMD_DATA[CMD_TAG_INDICATION][0] == bPacket[0])       // (byte)0x01
				Logger.gLogger.putt("have DATA packet instead of STOP\n");
			
			bPacket = processCommonResponse();
		}
		
		Logger.gLogger.putt("Response is FAIL\n");
		
		return false;
	}
	
	/**
	 * Walks all buffered packets: a 0xC0 acknowledgement sets the result, and each tag indication
	 * is decoded and posted. Without constant read, the first tag hides the progress, ends the
	 * mode and sends the stop command at once. The result returned is whatever was seen so far,
	 * which is false if the acknowledgement came in an earlier call.
	 */
	private boolean processStartSearchTagEpcResponse()
	{
		byte[] bPacket;
		boolean bResult = false;
		
		Logger.gLogger.putt("FS900Scanner.processStartSearchTagEpcResponse\n");
		bPacket = processCommonResponse();
		// if data is OK
		while( bPacket != null)
		{
			// Both start-search rows begin with 0xC0, so this test also accepts a TID
			// acknowledgement.
			if( (byte)CMD_DATA[CMD_START_SEARCH_TAG_EPC][0] == bPacket[0] && bPacket.length > 2)       // (byte)0xC0
			{
				// received response
				Logger.gLogger.putt("Response is OK\n");
				// response status byte
				m_bLastResponseStatus = bPacket[2];
				Logger.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
				bResult = true;
			}
			else if( (byte)CMD_DATA[CMD_TAG_INDICATION][0] == bPacket[0])       // (byte)0x01
			{
				Logger.gLogger.putt("Got DATA!!!\n");
				parseData(bPacket);
				// send data to server 
				postData(formatRfidData(m_baData));
				
				if( !m_bConstantRead)
				{
					// do not wait for response
					hideProgress();
					finishMode();
					// stop scanning
					sendStopSearchTags();
					// Returns before reading further packets; any that are left stay buffered for
					// later calls.
					return bResult;
				}
				bResult = true;
			}
			
			bPacket = processCommonResponse();
		}
		
		Logger.gLogger.putt("Response is FAIL\n");
		
		return bResult;
	}
	
	/**
	 * Same flow as the EPC handler; its 0xC0 test likewise accepts either acknowledgement.
	 */
	private boolean processStartSearchTagTidResponse()
	{
		byte[] bPacket;
		boolean bResult = false;
		
		Logger.gLogger.putt("FS900Scanner.processStartSearchTagTidResponse\n");
		bPacket = processCommonResponse();
		// if data is OK
		while( bPacket != null)
		{
			if( (byte)CMD_DATA[CMD_START_SEARCH_TAG_TID][0] == bPacket[0] && bPacket.length > 2)      // (byte)0xC0
			{
				// received response
				Logger.gLogger.putt("Response is OK\n");
				// response status byte
				m_bLastResponseStatus = bPacket[2];
				Logger.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
				bResult = true;
			}
			else if( (byte)CMD_DATA[CMD_TAG_INDICATION][0] == bPacket[0])      // (byte)0x01
			{
				Logger.gLogger.putt("Got DATA!!!\n");
				parseData(bPacket);
				// send data to server 
				postData(formatRfidData(m_baData));
				
				if( !m_bConstantRead)
				{
					// do not wait for response
					hideProgress();
					finishMode();
					// stop scanning
					sendStopSearchTags();
					return bResult;
				}
				bResult = true;
			}
			
			bPacket = processCommonResponse();
		}
		
		Logger.gLogger.putt("Response is FAIL\n");
		
		return bResult;
	}
	
	/**
	 * Skips packets until a 0xC1 reply of at least three bytes arrives, then keeps its status
	 * byte. Tag indications that arrive after the stop are logged and dropped. Returns false if
	 * the buffer empties first, and the caller then sends nothing more.
	 */
	private boolean processStopSearchTagsResponse()
	{
		byte[] bPacket;
		
		Logger.gLogger.putt("FS900Scanner.processStopSearchTagsResponse\n");
		bPacket = processCommonResponse();
		// if data is OK
		while( bPacket != null)
		{
			if( (byte)CMD_DATA[CMD_STOP_SEARCH_TAGS][0] == bPacket[0] && bPacket.length > 2)       // (byte)0xC1
			{
				// received response
				Logger.gLogger.putt("Response is OK\n");
				// response status byte
				m_bLastResponseStatus = bPacket[2];
				Logger.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
				return true;
			}
			else if( (byte)CMD_DATA[CMD_TAG_INDICATION][0] == bPacket[0])       // (byte)0x01
				Logger.gLogger.putt("have DATA packet instead of STOP\n");
			
			bPacket = processCommonResponse();
		}
		
		Logger.gLogger.putt("Response is FAIL\n");
		
		return false;
	}

	/**
	 * Keeps only the tag part of a tag indication: the length byte minus 14, starting at offset 4.
	 * Example: a length byte of 26 (0x1A) gives 26 - 8 - 6 = 12 bytes, indices 4 to 15. The count
	 * is clamped between zero and the number of bytes after offset 4.
	 */
	public void parseData( byte[] bBuf)
	{
		int         iTagLen;
		
		Logger.gLogger.putt("parse data\n");
		// store only TAG
		// subtract 8 bytes of fixed part, subtract another 6 bytes forming RSSI + C1G2PC
		iTagLen = bBuf.length > 1 ? (bBuf[1] & 0xff) - 8 - 6 : 0;
		iTagLen = Math.max(0, Math.min(iTagLen, bBuf.length - 4));
		m_baData = new ByteArrayBuffer(0);
		m_baData.append(bBuf, 4, iTagLen);
	}
	
//******************************************************************************************
// SERVICE
// 
//******************************************************************************************	
	protected void hideProgress()
	{
		// Posts MSG_PROGRESS_STOP to the handler with no text.
		synchronized(this)
		{
			m_Handler.obtainMessage(BluetoothService.MSG_PROGRESS_STOP, 
					-1 , 
					-1, 
					null).sendToTarget();
			
		}
	}
	
	/**
	 * Starts with constant read off and an empty posting format, and sets the scanner type for the
	 * superclass.
	 */
	FS900Scanner(int iID, Handler h)
	{
		super(iID, h);
		m_bConstantRead = false;
		m_strPostingFormat = "";
		m_iScannerType = SCANNER_FS900;
		
		Logger.gLogger.putt("FS900 scanner object created\n");
	}
	
	/**
	 * Runs only when m_iMode is 0: it shows the progress message, clears queued commands, sets
	 * m_iMode to 2 and sends the EPC start. In any other mode it returns false and sends nothing.
	 */
	public boolean sendStartSearchTagsEPC()
	{
		Logger.gLogger.putt("FS900Scanner.sendStartSearchTagsEPC\n");
		if( m_iMode == 0)
		{
			// show wait message
			showProgress(STR_START_SEARCH_TAGS);
			// clear old commands
			m_lstCommands.clear();
			// set mode
			m_iMode = 2;
			// send command
			sendCommand(CMD_START_SEARCH_TAG_EPC);
			return true;
		}
		else
		{
			Logger.gLogger.putt("already waiting for response\n");
			return false;
		}
	}
	
	/**
	 * Same as the EPC start but sends the TID row.
	 */
	public boolean sendStartSearchTagsTID()
	{
		Logger.gLogger.putt("FS900Scanner.sendStartSearchTagsTID\n");
		if( m_iMode == 0)
		{
			// show wait message
			showProgress(STR_START_SEARCH_TAGS);
			// clear old commands
			m_lstCommands.clear();
			// set mode
			m_iMode = 2;
			// send command
			sendCommand(CMD_START_SEARCH_TAG_TID);
			return true;
		}
		else
		{
			Logger.gLogger.putt("already waiting for response\n");
			return false;
		}
	}
	
	/**
	 * Unlike the start methods, this ignores the current mode, so it can cut a running search
	 * short. If the firmware is still unknown, a product-info query is queued behind the stop.
	 * processCommandResponse sends that query after the stop reply and ends the mode once the
	 * queue is empty.
	 */
	public boolean sendStopSearchTags()
	{
		Logger.gLogger.putt("FS900Scanner.sendStopSearchTags\n");
		// clear old commands
		m_lstCommands.clear();
		// set mode
		m_iMode = 2;
		// get FW if necessary
		if( m_strScannerFW.length() == 0)
			putCommand(CMD_GET_PRODUCT_INFO);
		// send command
		sendCommand(CMD_STOP_SEARCH_TAGS);
		return true;
	}
	
	/**
	 * When set, searches keep posting tags until a stop is sent.
	 */
	public void setConstantRead( boolean bSet)
	{
		m_bConstantRead = bSet;
	}
	
	/**
	 * Only values equal to entries 0 to 4 of DATA_POSTING_FORMAT_LIST make formatRfidData produce
	 * output.
	 */
	public void setPostingFormat(String  strFormat)
	{
		Logger.gLogger.putt("FS900Scanner.setPostingFormat: %s\n", strFormat);
		m_strPostingFormat = strFormat;
	}
	
	/**
	 * Passes the text length as arg1 and the text itself as the message object.
	 */
	protected void showProgress(String strMsg)
	{
		synchronized(this)
		{
			m_Handler.obtainMessage(BluetoothService.MSG_PROGRESS_START, 
					strMsg.length(), 
					-1, 
					strMsg).sendToTarget();
			
		}
	}
	
	/**
	 * Bytes that arrive outside command mode are only logged and reported as not handled.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer baBuffer)
	{
		Logger.gLogger.putt("FS900Scanner.parsePacket: have data out of command mode.\n");
		return false;
	}
	
	/**
	 * Returns the superclass result, whatever the handlers do. On success, each case sends the
	 * next queued command if there is one. After a start command an empty queue leaves the search
	 * running, while after stop or product info it ends the mode. Commands without a case get no
	 * handling here.
	 */
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer baBuffer)
	{
	    boolean bResult = super.processCommandResponse(baBuffer);
	    
		Logger.gLogger.putt("FS900Scanner.processCommandResponse\n");
		// process data packet
		switch( m_iLastCmdSent)
		{
		case CMD_START_SEARCH_TAG_EPC:
			if( processStartSearchTagEpcResponse())
			{
				// get next command
				int iNextCmd = getNextCommand();
				if( iNextCmd > -1)
					// send next command as soon as it is available
					sendCommand(iNextCmd);
			}
			break;
			
		case CMD_START_SEARCH_TAG_TID:
			if( processStartSearchTagTidResponse())
			{
				// get next command
				int iNextCmd = getNextCommand();
				if( iNextCmd > -1)
					// send next command as soon as it is available
					sendCommand(iNextCmd);
			}
			break;
			
		case CMD_STOP_SEARCH_TAGS:
			if( processStopSearchTagsResponse())
			{
				// get next command
				int iNextCmd = getNextCommand();
				if( iNextCmd > -1)
					// send next command as soon as it is available
					sendCommand(iNextCmd);
				else
					// finish mode
					finishMode();
			}
			break;
			
        case CMD_GET_PRODUCT_INFO:
            if( processGetProductInfoResponse())
            {
                // get next command
                int iNextCmd = getNextCommand();
                if( iNextCmd > -1)
                    // send next command as soon as it is available
                    sendCommand(iNextCmd);
                else
                    // finish mode
                    finishMode();
            }
            break;
		}
		
		return bResult;
	}
	
	/**
	 * Ends the mode right after the superclass call.
	 */
	@Override
	public void readScannerSN()
	{
		Logger.gLogger.putt("FS900Scanner.readScannerSN\n");
		super.readScannerSN();
		finishMode();
	}
	
	@Override
	protected void sendCommand(int iCmdIndex)
	{
		// Calls the superclass first, then sends the row followed by its CRC, high byte first.
		// Example: CMD_TAG_INDICATION {0x01} has CRC 0x1189 and goes out as 01 11 89.
		Logger.gLogger.putt("FS900Scanner.sendCommand\n");
		super.sendCommand(iCmdIndex);
		// allocate buffer with additional two bytes for CRC
		int     iCrc = calculateChecksum(CMD_DATA[iCmdIndex]),
		        iLength = CMD_DATA[iCmdIndex].length;
        byte[]  bCommand = new byte[iLength + 2];
		
		for( int i=0; i<iLength; i++)
			bCommand[i] = (byte)CMD_DATA[iCmdIndex][i];
		// add CRC to the end of packet
		bCommand[iLength] = (byte)((iCrc >> 8) & 0xff);
		bCommand[iLength + 1] = (byte)(iCrc & 0xff);
		
		sendData(bCommand, 0);
	}
	
	/**
	 * Both fields are set for the superclass; nothing in this class reads them.
	 */
	@Override
	protected void setDefaultPacketSettings()
	{
		// control byte in all packets
		m_iStartByte = 0x02;
		m_iActionByte = 0x0D;
	}
	

}
