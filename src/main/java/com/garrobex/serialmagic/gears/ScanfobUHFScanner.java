/*
 * Drives a tag reader by sending ASCII-hex command frames and parsing the replies and tag reads
 * that build up in m_strSavedData. The public methods set fields and m_iMode, clear the command
 * queue and queue follow-up commands with putCommand, then send the first command with
 * sendCommand. parsePacket passes any buffer that starts with 0x24 0x3a to processCommandResponse.
 * That method picks a parser from the oldest entry of m_lstLastCmdSent, consumes one reply line,
 * posts results to m_Handler, then sends the next queued command or calls finishMode. Other
 * buffers are treated as tag data and converted to the chosen posting format. CMD_DATA is static
 * and several setters patch it in place, so every instance sees those edits once the changed row
 * is next sent.
 */
package com.garrobex.serialmagic.gears;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.loggerlib.Logger;

import java.math.BigInteger;

import org.apache.http.util.ByteArrayBuffer;


public class ScanfobUHFScanner extends Scanner {

	/**
	 * Picks the byte that startConfig, sendConstantReadMode and sendSingleReadMode write at index
	 * 11 of the read-mode rows: 48 when true, 49 when false. setConstantRead stores this flag but
	 * does not apply it.
	 */
	private boolean m_bBeep;
	private boolean m_bConstantRead;
	protected boolean m_bToggleIosKeyboard;
	protected boolean m_bReadUserData;

	ByteArrayBuffer m_baWriteDataCommand;
	ByteArrayBuffer m_baData;

	private String m_strPostingFormat;

	/**
	 * Holds the last reply line cut from m_strSavedData, or the converted user data after a read.
	 * sendReadDataResponse posts it under "data", so it must be filled before that call.
	 */
	String m_strResponse = "";

	/**
	 * When this is 1, sendStartTriggerHF sends the 15693 trigger; any other value sends the 14443
	 * trigger.
	 */
	protected int m_ReaderMode;
	/**
	 * Offset and length for the next read-user-data frame. readUserData and writeUserData replace
	 * the defaults 1 and 4, and parsePacket sets 0 and 16 when it chains a read after a scan.
	 */
	protected int m_iDataOffset;
	protected int m_iDataLength;
	protected String m_strUserData;
	/**
	 * Tag id used in user-data frames. A caller sets it, or parsePacket copies the raw hex of the
	 * latest scanned tag, taken before any posting-format conversion.
	 */
	protected String m_strTag;
	protected String m_strNewTagId;

	private int m_iCurrentMode;
	/**
	 * Hex result code taken from characters 6 and 7 of the last reply. The response handlers count
	 * only 0 as success.
	 */
	private int m_iResponseCode;

	/**
	 * Each command constant is also its row index in CMD_DATA and the value matched in
	 * processCommandResponse, so a new command needs a row at the same index.
	 */
	protected final static byte CMD_SET_ISO14443 = 8;
	protected final static byte CMD_SET_ISO15693 = 9;
	protected final static byte CMD_START_TRIGGER_15693HF = 5;
	protected final static byte CMD_START_TRIGGER_14443HF = 6;
	protected final static byte CMD_START_TRIGGER_UHF = 7;
	protected final static byte CMD_WRITE_ID = 10;
	protected final static byte CMD_WRITE_USER_DATA = 11;
	protected final static byte CMD_READ_USER_DATA = 12;
	protected final static byte CMD_SET_AUTOOFF = 13;
	protected final static byte CMD_SET_POWER = 14;
	protected final static byte CMD_SET_TOGGLE_IOS_KEYBOARD = 15;

	private final static byte CMD_SET_CONSTANT_READ = 1;
	private final static byte CMD_SET_SINGLE_READ = 2;
	private final static byte CMD_SET_SINGLE_READ_EPC = 3;
	private final static byte CMD_GET_MODE = 4;

	/**
	 * Index 0 is never sent, because processCommandResponse reads 0 as "nothing pending".
	 * sendCommand builds the write-id, write-user-data and read-user-data frames itself instead of
	 * reading their rows. The setters patch these cells in place: row 1 at 11 and 16 to 19, rows 2
	 * and 3 at 11, row 14 at 8 and 9, row 15 at 6, 7, 10 and 11.
	 */
	protected static byte[][] CMD_DATA = {
		{},
		{0x24, 0x3a, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x31, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x34, 0x30, 0x35, 0x0d, 0x0a},	// set constant read

		{0x24, 0x3a, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x32, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x34, 0x30, 0x35, 0x0d, 0x0a},	// single read

		{0x24, 0x3a, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x32, 0x30, 0x31, 0x30, 0x32, 0x30, 0x30, 0x30, 0x34, 0x30, 0x34, 0x0d, 0x0a},	// single read: EPC

		{0x24, 0x3a, 0x30, 0x36, 0x30, 0x30, 0x30, 0x45, 0x0d, 0x0a},	// get mode
		{0x24, 0x3a, 0x30, 0x38, 0x30, 0x30, 0x32, 0x31, 0x30, 0x35, 0x0d, 0x0a},
		{0x24, 0x3a, 0x30, 0x38, 0x30, 0x30, 0x33, 0x31, 0x30, 0x38, 0x0d, 0x0a},
		{0x24, 0x3a, 0x30, 0x38, 0x30, 0x30, 0x31, 0x31, 0x30, 0x35, 0x0d, 0x0a,},
		{0x24, 0x3a, 0x30, 0x38, 0x30, 0x30, 0x30, 0x46, 0x30, 0x32, 0x0d, 0x0a, },
		{0x24, 0x3a, 0x30, 0x38, 0x30, 0x30, 0x30, 0x46, 0x30, 0x31, 0x0d, 0x0a, },
		{0x24, 0x3a, 0x32, 0x34, 0x30, 0x30, 0x31, 0x32, 0x30, 0x35},
		{},
		{},
		{0x24, 0x3a, 0x30, 0x41, 0x30, 0x30, 0x30, 0x44, 0x46, 0x44, 0x31, 0x46, 0x0d, 0x0a},
		{0x24, 0x3a, 0x30, 0x41, 0x30, 0x30, 0x31, 0x46, 0x30, 0x31, 0x30, 0x30, 0x0d, 0x0a},
		{0x24, 0x3a, 0x30, 0x41, 0x30, 0x30, 0x31, 0x45, 0x46, 0x32, 0x30, 0x30, 0x0d, 0x0a},
	};

	/**
	 * Package-private; sets the scanner type and defaults: beep on, single read, no chained
	 * user-data read, reader mode 1, an empty new-tag id and empty write buffers.
	 */
	ScanfobUHFScanner(final int iDeviceID, final Handler handler) {
		super(iDeviceID, handler);

		m_iScannerType = SCANNER_SCANFOB_UHF;

		m_baData = null;
		m_strPostingFormat = "";
		m_iCurrentMode = 0;
		m_iResponseCode = 0;
		m_bBeep = true;
		m_bConstantRead = false;
		m_bToggleIosKeyboard = false;
		m_bReadUserData = false;

		m_baWriteDataCommand = null;
		m_ReaderMode = 1;
		m_iDataOffset = 1;
		m_iDataLength = 4;
		m_strUserData = null;
		m_strTag = null;
		m_strNewTagId = "";

		m_baWriteDataCommand = new ByteArrayBuffer(0);

		Logger.gLogger.putt("ScanfobUHF scanner object created\n");
	}

	/**
	 * Turns each pair of hex characters into one character and trims the result, so "41422020"
	 * gives "AB". Null or one-character input returns "". A pair that is not hex throws
	 * NumberFormatException to the caller.
	 */
	private String hexToAscii(final String strHex)
	{
		String strAscii = new String("");

		if (strHex != null
				&& strHex.length() > 1)
		{
			byte[] strHexByte = strHex.getBytes();
			short value = strHexByte[0];

			int iPosition = 0;

			if (value == 0x7f)
				iPosition = 1;

			// With an odd count of characters left, the last one is dropped.
			for (int i = iPosition; i < strHexByte.length - 1; i += 2)
			{
				String output = strHex.substring(i, i + 2);

				int decimal = Integer.decode("0x" + output);

				strAscii += String.format("%c", decimal);
			}
		}

		strAscii = strAscii.trim();

		return strAscii;
	}

	/**
	 * Reads the whole string as one base-16 number and returns its decimal text, so "FF" gives
	 * "255". Input that is not hex returns "", which parsePacket and processReadUserData treat as
	 * "keep the hex".
	 */
	private String hexToBigDec(final String strHex)
	{
		Logger.gLogger.putt("hexToBigDec: %s\n", strHex);

		try
		{
			BigInteger strDec = new BigInteger(strHex, 16);

			return strDec.toString();
		}
		catch (NumberFormatException e)
		{
		}

		return "";
	}

	/**
	 * Appends the decimal value of each hex pair with no separators, so "0A10" gives "1016". A
	 * trailing odd character is ignored.
	 */
	private String hexToDec(final String strHex)
	{
		String strDec = new String("");

		byte[] strHexByte = strHex.getBytes();

		int iPosition = 0;

		for (int i = iPosition; i < strHexByte.length - 1; i += 2)
		{
			String output = strHex.substring(i, i + 2);

			try
			{
				int decimal = Integer.decode("0x" + output);

				strDec += String.format("%d", decimal);
			}
			catch (NumberFormatException e)
			{
				// A bad pair empties the text so far, but the loop goes on, so "ZZ0A" gives "10".
				strDec = "";
			}
		}

		return strDec;
	}

	/**
	 * Keeps everything up to and including the first space. For each following 16-character step
	 * it appends the part at offset 8 and then the part at offset 0, each read by
	 * tertiumGetNextPart. With no space, the prefix is empty and the scan starts at 0. Each step
	 * reads up to 16 characters past its start, so a shorter remainder makes substring throw.
	 */
	private String hexToTertiumSwap1(String strHex) {

		int iPosition = strHex.indexOf(' ');

		final int iLength = strHex.length();

		String strReturned = strHex.substring(0, iPosition + 1);

		for (int i = iPosition + 1; i < iLength; i += 8)
		{
			final String a = tertiumGetNextPart(strHex, i);
			final String b = tertiumGetNextPart(strHex, i + 8);

			strReturned += b + a;

			// Together with the loop's own += 8, this moves 16 characters per step, which is one
			// swapped pair of parts.
			i += 8;
		}

		return strReturned;
	}

	/**
	 * Parses a reply to the get-mode command. If the result code is 0, it stores the single
	 * character at index 9 of the reply line as m_iCurrentMode.
	 */
	private boolean processGetModeCommand() {
		Logger.gLogger.putt("processGetModeCommand\n");

		boolean result = processStandardResponse("$:");

		if (result)
		{
			if (m_iResponseCode == 0)
				m_iCurrentMode = Integer.decode(m_strResponse.substring(9, 10));
		}

		return result;
	}

	private boolean processSetModeCommand() {
		Logger.gLogger.putt("processSetModeCommand\n");

		return processStandardResponse("$:");
	}

	/**
	 * A trigger gets either a reply line starting with "$:0800" or tag data directly.
	 */
	private boolean processStartTriggerCommand() {
		Logger.gLogger.putt("processStartTriggerCommand\n");

		boolean result = processStandardResponse("$:0800");

		// If no reply line matches, it tries the buffer as a tag read. A successful parse clears
		// the buffer and counts as a handled reply, which lets processCommandResponse send the
		// next queued command.
		if (!result
				&& parsePacket(m_strSavedData))
		{
			m_strSavedData.clear();

			result = true;
		}

		Logger.gLogger.putt("result: %d\n", result ? 1 : 0);

		return result;
	}

	/**
	 * Like processStandardResponse with the "$:06" prefix, but a result code that is not hex is
	 * only logged, and m_iResponseCode keeps its earlier value.
	 */
	private boolean processWriteIdCommand() {
		boolean result = false;

		Logger.gLogger.putt("processWriteIdCommand\n");

		String strPacket = new String(m_strSavedData.toByteArray());

		final String command = "$:06";

		int iStartCommandPosition = strPacket.indexOf(command);

		int iEndCommandPosition = strPacket.indexOf("\r\n");

		// This needs any CRLF at a position above 0, not one after the prefix.
		if (iStartCommandPosition >= 0 && iEndCommandPosition > 0)
		{
			Logger.gLogger.putt("response is OK\n");

			final String strResult = strPacket.substring(iStartCommandPosition, iEndCommandPosition);

			m_strResponse = strResult;
			String strReturnResultBlock = strResult.substring(6, 8);

			Logger.gLogger.putt("response code: %s\n", strReturnResultBlock);

			try
			{
				m_iResponseCode = Integer.parseInt(strReturnResultBlock, 16);
			}
			catch (NumberFormatException e)
			{
				Logger.gLogger.putt("unable to convert HEX value %s: %s\n", strReturnResultBlock, e.toString());
			}

			String strTail;

			// The bytes after the CRLF go back into m_strSavedData, so a second reply that arrived
			// in the same read is kept.
			if (strPacket.length() > iEndCommandPosition + 1)
				strTail = strPacket.substring(iEndCommandPosition + 2);
			else
				strTail = "";

			m_strSavedData.clear();
			m_strSavedData.append(strTail.getBytes(), 0, strTail.length());

			result = true;
		}

		return result;
	}

	/**
	 * Writes the value as two decimal digits into cells 18 and 19 of the shared constant-read row,
	 * so 5 gives "05". Values from 100 up give three digits and only the first two are written, so
	 * 123 gives "12". The change takes effect the next time that row is sent.
	 */
	public static void setIntervalTime(int iTime) {
		Logger.gLogger.putt("ScanfobUHFScanner.setIntervalTime: %d\n", iTime);

		final byte[] digits = String.format("%02d", iTime).getBytes();

		CMD_DATA[CMD_SET_CONSTANT_READ][18] = digits[0];
		CMD_DATA[CMD_SET_CONSTANT_READ][19] = digits[1];
	}

	/**
	 * Same scheme as setIntervalTime, but into cells 16 and 17 of the constant-read row.
	 */
	public static void setScanningTime(int iTime) {
		Logger.gLogger.putt("ScanfobUHFScanner.setScanningTime: %d\n", iTime);

		final byte[] digits = String.format("%02d", iTime).getBytes();

		CMD_DATA[CMD_SET_CONSTANT_READ][16] = digits[0];
		CMD_DATA[CMD_SET_CONSTANT_READ][17] = digits[1];
	}

	/**
	 * Reads the three hex pairs at iPosition+6, +4 and +2, in that order, as characters, and skips
	 * the pair at iPosition. With iPosition 0, "00414243" gives "CBA". A string of odd total
	 * length returns "".
	 */
	private String tertiumGetNextPart(String strHex, int iPosition)
	{
		String strReturned = "";

		if ((strHex.length() % 2) != 0)
			return strReturned;

		for (int i = iPosition + 6; i > iPosition; i -= 2)
		{
			final String output = strHex.substring(i, i + 2);

			int j = Integer.decode("0x" + output);

			strReturned += String.format("%c", j);
		}

		return strReturned;
	}

	/**
	 * The frame is two marker bytes, two hex characters for iFrameLength, then iFrameLength bytes.
	 * The count covers everything after the length field, CRLF included. An EPC of 24 characters
	 * gives a frame length of 38 ("26") and a 42-byte array.
	 */
	protected byte[] makeReadUserDataCommand(int iOffset, int iLength, String strEPC) {
		final int iFrameLength = 14 + strEPC.length();
		// This is the number of 4-unit blocks, rounded up: length 16 gives 4 and length 5 gives 2.
		// Length 0 gives 1, because Java division truncates -1/4 to 0.
		final int iBlocksNum = 1 + (iLength - 1) / 4;

		final String strFrameLength = String.format("%02X", iFrameLength);
		final String strBlocksNum = String.format("%02X", iBlocksNum);
		// Offsets from 256 up format to three characters, and only the first two are written.
		final String strOffset = String.format("%02X", iOffset);

		byte[] baData = new byte[4 + iFrameLength];

		baData[0] = 0x24;
		baData[1] = 0x3a;
		baData[2] = (byte)strFrameLength.charAt(0);
		baData[3] = (byte)strFrameLength.charAt(1);

		baData[4] = 0x30;
		baData[5] = 0x30;
		baData[6] = 0x31;
		baData[7] = 0x33;
		baData[8] = 0x30;
		baData[9] = 0x35;

		// The copy uses the character count, so the EPC is expected to be single-byte ASCII hex.
		System.arraycopy(strEPC.getBytes(), 0, baData, 10, strEPC.length());

		baData[10 + strEPC.length()] = 0x30;
		baData[11 + strEPC.length()] = 0x33;

		baData[12 + strEPC.length()] = (byte)strOffset.charAt(0);	// offset
		baData[13 + strEPC.length()] = (byte)strOffset.charAt(1);

		baData[14 + strEPC.length()] = (byte)strBlocksNum.charAt(0);	// blocks num
		baData[15 + strEPC.length()] = (byte)strBlocksNum.charAt(1);

		baData[baData.length - 2] = 0x0d;	// last part
		baData[baData.length - 1] = 0x0a;

		return baData;
	}

	/**
	 * Pads the id to a whole number of 4-character groups, then frames it as a two-character hex
	 * length followed by the type bytes, the id and the tail. The length counts everything after
	 * the length field.
	 */
	protected byte[] makeWriteIdCommand(String strNewId) {
		Logger.gLogger.putt("ScanfobUHFScanner.makeWriteIdCommand (%s)\n", strNewId);

		byte [] baTailData 		= new byte[]{0x30, 0x30, 0x30, 0x30, 0x0D, 0x0A};	// Access Password + CRC16

		byte[] baType			= new byte[]{0x30, 0x30, 0x31, 0x32, 0x30, 0x35};	// Command code + Type (EPC)

		// "ABC" becomes "0ABC" (frame length 16, "10").
		if ((strNewId.length() % 2) == 1)
			strNewId = "0" + strNewId;

		int iFrameLength = 6 /* CommandCode + Type */ + strNewId.length() + 2 /* CRC16 */ + 4 /* Access Password */;

		Logger.gLogger.putt("tag length: %d\n", strNewId.length());

		// If the byte count is odd, "00" is prepended. "ABCDEF" is 3 bytes, so it becomes
		// "00ABCDEF" and the frame length goes from 18 to 20 ("14").
		if ((strNewId.length() / 2) % 2 == 1)	// if tag length not even
		{
			iFrameLength += 2;

			strNewId = "00" + strNewId;
		}

		Logger.gLogger.putt("frame (%d)\n", iFrameLength);

		String strFrameLength = String.format("%02X", iFrameLength);

		ByteArrayBuffer baData = new ByteArrayBuffer(0);

		baData.append(0x24);
		baData.append(0x3a);

		baData.append(strFrameLength.getBytes(), 0, strFrameLength.length());

		baData.append(baType, 0, baType.length);
		baData.append(strNewId.getBytes(), 0, strNewId.length());

		baData.append(baTailData, 0, baTailData.length);

		return baData.toByteArray();
	}

	/**
	 * Same layout as makeReadUserDataCommand, with strData placed just before the CRLF. An EPC of
	 * 24 characters and data of 8 characters give a frame length of 46 ("2E"), 2 blocks and a
	 * 50-byte array.
	 */
	protected byte[] makeWriteUserDataCommand(String strNewEPC, String strData, int iOffset) {
		final int iFrameLength = 14 + strNewEPC.length() + strData.length();
		final int iNumBlocks = 1 + (strData.length() - 1) / 4;

		final int iEPCLength = strNewEPC.length() * 2;

		final String strPC = String.format("%02X00", iEPCLength);
		final String strFrameLength = String.format("%02X", iFrameLength);
		final String strNumBlocks = String.format("%02X", iNumBlocks);
		final String strOffset = String.format("%02X", iOffset);

		byte[] baData = new byte[4 + iFrameLength];

		Logger.gLogger.putt("PC: %s\n", strPC);

		Logger.gLogger.putt("frame length: %d\n", iFrameLength);

		baData[0] = 0x24;
		baData[1] = 0x3a;
		baData[2] = (byte)strFrameLength.charAt(0);
		baData[3] = (byte)strFrameLength.charAt(1);

		baData[4] = 0x30;
		baData[5] = 0x30;
		baData[6] = 0x31;
		baData[7] = 0x34;
		baData[8] = 0x30;
		baData[9] = 0x30;

		System.arraycopy(strNewEPC.getBytes(), 0, baData, 10, strNewEPC.length());

		baData[10 + strNewEPC.length()] = 0x30;
		baData[11 + strNewEPC.length()] = 0x33;

		baData[12 + strNewEPC.length()] = (byte)strOffset.charAt(0);	// offset
		baData[13 + strNewEPC.length()] = (byte)strOffset.charAt(1);

		baData[14 + strNewEPC.length()] = (byte)strNumBlocks.charAt(0);	// num blocks
		baData[15 + strNewEPC.length()] = (byte)strNumBlocks.charAt(1);

		// The data ends at 16+EPC+data-1, which is just before the CRLF that fills the last two
		// cells.
		System.arraycopy(strData.getBytes(), 0, baData, 16 + strNewEPC.length(), strData.length());

		baData[baData.length - 2] = 0x0d;	// last part
		baData[baData.length - 1] = 0x0a;

		return baData;
	}

	/**
	 * Sorts incoming bytes into command replies and tag data. It returns true only when tag data
	 * is ready for posting in m_strTrueData.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer baData) {
		boolean bResult = false;

		// Fewer than 3 bytes returns false and leaves the buffer as it is, waiting for more input.
		if (baData.length() < 3)
			return bResult;

		Logger.gLogger.putt("ScanfobUHFScanner.parsePacket\n");

		byte[] baByte = baData.toByteArray();
		short value = baByte[0];

		// response for command?
		if (baData.length() > 1
				&& baByte[0] == 0x24
				&& baByte[1] == 0x3a)
		{
			Logger.gLogger.putt("begin of command response detected, interrupt data packet processing\n");

			// interrupt processing data packet, process response
			processCommandResponse(baData);	// no processing data from command response packet as data from tag

			return false;
		}
		else if (value == 0x7f)
		{
			Logger.gLogger.putt("0x7F found!\n");

			// A leading 0x7F is removed from the buffer itself before the base class parses it.
			baData.clear();

			baData.append(baByte, 1, baByte.length - 1);
		}

		Logger.gLogger.putt("posting format packet: %s\n", m_strPostingFormat);
		bResult = super.parsePacket(baData);

		if (bResult)
		{
			// Stored before conversion, so the id used for later user-data frames stays hex.
			m_strTag = m_strTrueData;

			// if data packet in response for read data block
			if (m_iMode == 2)	// reading tag user data
			{
				return true;
			}

			if (m_bReadUserData)
			{
				Logger.gLogger.putt("Try to read user's data for tag: %s\n", m_strTag);
				// When it reads user data automatically after a scan, it always reads from offset
				// 0 with length 16, which is 4 blocks.
				m_iDataOffset = 0;
				m_iDataLength = 16;

				m_strTrueData = "";
				m_iMode = 2;

				sendCommand(CMD_READ_USER_DATA);

				// interrupt processing data packet, process response
				bResult = false;
			}
			else
			{
				// A posting format that matches none of the four list entries leaves the data as
				// hex.
				if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]))	// HEX
				{
					Logger.gLogger.putt("post received HEX values\n");
				}
				else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[1]))	// ASCII
				{
					Logger.gLogger.putt("try to convert ASCII\n");

					m_strTrueData = new String(hexToAscii(m_strTrueData));
				}
				else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[2]))	// DEC
				{
					Logger.gLogger.putt("try to convert HEX to DEC\n");

					final String str = hexToBigDec(m_strTrueData);

					if (str.length() > 0)
						m_strTrueData = new String(str);
				}
				else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[3]))	// DEC bytewise
				{
					Logger.gLogger.putt("try to convert ASCII to DEC BYTEWISE\n");

					m_strTrueData = new String(hexToDec(m_strTrueData));
				}

				Logger.gLogger.putt("parsed packet: %s\n", m_strTrueData);
			}
		}

		return bResult;
	}

	/**
	 * The base class runs first, but its result is replaced below. With fewer than 5 buffered
	 * bytes it returns false and leaves the buffer for later.
	 */
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer baData) {

		boolean bResult = super.processCommandResponse(baData);

		if (m_strSavedData.length() < 5)
			return false;

		Logger.gLogger.putt("ScanfobUHFScanner.processCommandResponse\n");

		int iCmdSent = 0;

		// Only the oldest sent command is checked, so replies must arrive in the order the
		// commands were sent.
		if (m_lstLastCmdSent.size() > 0)
			iCmdSent = m_lstLastCmdSent.get(0);

		switch (iCmdSent) {

			case 0:
				bResult = false;
				break;

			case CMD_SET_CONSTANT_READ:
			case CMD_SET_SINGLE_READ:
			case CMD_SET_SINGLE_READ_EPC:
				bResult = processSetModeCommand();
				break;
			case CMD_GET_MODE:
				bResult = processGetModeCommand();
				break;

			case CMD_START_TRIGGER_UHF:
			case CMD_START_TRIGGER_15693HF:
			case CMD_START_TRIGGER_14443HF:
				bResult = processStartTriggerCommand();
				break;

			case CMD_SET_ISO14443:
			case CMD_SET_ISO15693:
				bResult = processStandardResponse("$:0800");
				break;

			case CMD_WRITE_USER_DATA:
				{
					bResult = processStandardResponse("$:06");

					if (bResult)
						sendWriteDataResponse(1, m_iResponseCode == 0, true, 1);
					else
						sendWriteDataResponse(1, false, false, 1);
				}

				break;

			case CMD_READ_USER_DATA:
				{
					bResult = processReadUserData();

					// A result message is posted on every call. Until the reply is complete it
					// carries false and is not marked done.
					if (bResult)
						sendReadDataResponse(1, m_iResponseCode == 0, true, 1);
					else
						sendReadDataResponse(1, false, false, 1);
				}
				break;

			case CMD_WRITE_ID:
				{
					bResult = processWriteIdCommand();

					String strMessage;

					if (bResult)
					{
						if (m_iResponseCode == 0)
						{
							sendWriteEPCResponse(true);
							strMessage = "TAG written OK";
						}
						else
						{
							sendWriteEPCResponse(false);
							strMessage = "Could not write TAG";
						}
					}
					else
					{
						sendWriteEPCResponse(false);
						strMessage = "Could not write TAG";
					}

					// The toast text depends only on whether the write-id reply was parsed and its
					// code was 0.
					synchronized(this)
					{
						m_Handler.obtainMessage(BluetoothService.MSG_TOAST,
								-1, -1, strMessage).sendToTarget();
					}
				}

				break;

			case CMD_SET_AUTOOFF:
			case CMD_SET_POWER:
			case CMD_SET_TOGGLE_IOS_KEYBOARD:
				bResult = processStandardResponse("$:06");
				break;

		}

		// Only a handled reply removes the pending command. After that, either the next queued
		// command goes out, or finishMode ends the mode once nothing is left pending.
		if (bResult)
		{
			m_lstLastCmdSent.remove(0);

			int iNextCmd = getNextCommand();

			if (iNextCmd > -1)
				sendCommand(iNextCmd);
			else if (m_lstLastCmdSent.size() == 0)
				finishMode();
		}

		return bResult;
	}

	/**
	 * Reads a user-data reply, which may carry any header after "$:". The two hex characters after
	 * "$:" are a length, and the two at offset 6 are the result code. A code that is not hex
	 * throws NumberFormatException.
	 */
	protected boolean processReadUserData()
	{
		boolean result = false;

		Logger.gLogger.putt("processReadUserData\n");

		String strPacket = new String(m_strSavedData.toByteArray());

		final String command = "$:";

		int iStartCommandPosition = strPacket.indexOf(command);

		int iEndCommandPosition = strPacket.indexOf("\r\n");

		if (iStartCommandPosition >= 0
				&& iEndCommandPosition > 0)
		{
			Logger.gLogger.putt("response is OK\n");

			final String strDataLength = strPacket.substring(iStartCommandPosition + 2, iStartCommandPosition + 4);
			String strResultBlock = strPacket.substring(iStartCommandPosition + 6, iStartCommandPosition + 8);

			m_iResponseCode = Integer.parseInt(strResultBlock, 16);

			Logger.gLogger.putt("return code: %02X\n", m_iResponseCode);

			if (m_iResponseCode == 0)
			{
				final int iPacketLength = Integer.parseInt(strDataLength, 16);

				// A length of "1C" (28) takes characters from start+8 up to start+30, which is 22
				// characters of data.
				m_strResponse = strPacket.substring(iStartCommandPosition + 8, iStartCommandPosition + 2 + iPacketLength);

				Logger.gLogger.putt("user's data: %s\n", m_strResponse);

				if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]))	// HEX
				{
					Logger.gLogger.putt("post received HEX values\n");
					// do nothing
				}
				else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[1]))	// ASCII
				{
					Logger.gLogger.putt("try to convert ASCII\n");

					m_strResponse = new String(hexToAscii(m_strResponse));
				}
				else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[2]))	// DEC
				{
					Logger.gLogger.putt("try to convert HEX to DEC\n");

					final String str = hexToBigDec(m_strResponse);

					if (str.length() > 0)
						m_strResponse = new String(str);
				}
				else if (m_strPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[3]))	// DEC bytewise
				{
					Logger.gLogger.putt("try to convert ASCII to DEC BYTEWISE\n");

					m_strResponse = new String(hexToDec(m_strResponse));
				}
			}
			else
				m_strResponse = "";

			// The whole buffer is cleared, including any bytes after the CRLF, unlike
			// processStandardResponse.
			m_strSavedData.clear();

			result = true;
		}

		return result;
	}

	/**
	 * Takes the first reply line that starts with strCommand and stores it in m_strResponse. It
	 * parses characters 6 and 7 as the hex result code and returns true. A code that is not hex
	 * throws NumberFormatException.
	 */
	protected boolean processStandardResponse(final String strCommand) {
		Logger.gLogger.putt("processStandardResponse with prefix %s\n", strCommand);

		String strPacket = new String(m_strSavedData.toByteArray());

		Logger.gLogger.putt("packet %s\n", strPacket);

		int iStartCommandPosition = strPacket.indexOf(strCommand);

		int iEndCommandPosition = strPacket.indexOf("\r\n");

		boolean bResult = false;

		// The first CRLF in the buffer must come after the prefix. Otherwise it returns false and
		// leaves the buffer unchanged.
		if (iStartCommandPosition >= 0
				&& iEndCommandPosition > iStartCommandPosition)
		{
			Logger.gLogger.putt("processStandardResponse - OK\n");

			final String strResult = strPacket.substring(iStartCommandPosition, iEndCommandPosition);

			m_strResponse = strResult;
			String strReturnResultBlock = strResult.substring(6, 8);

			Logger.gLogger.putt("response code: %s\n", strReturnResultBlock);

			m_iResponseCode = Integer.parseInt(strReturnResultBlock, 16);

			String strTail;

			if (strPacket.length() > iEndCommandPosition + 1)
				strTail = strPacket.substring(iEndCommandPosition + 2);
			else
				strTail = "";

			m_strSavedData.clear();
			m_strSavedData.append(strTail.getBytes(), 0, strTail.length());

			bResult = true;
		}

		return bResult;
	}

	/**
	 * Calls finishMode right after the base request.
	 */
	@Override
	public void readScannerSN() {
		Logger.gLogger.putt("ScanfobUHFScanner.readScannerSN\n");
		super.readScannerSN();

		finishMode();	// finish current mode
	}

	/**
	 * A null EPC makes it scan a tag first; parsePacket then stores that tag's id in m_strTag for
	 * the read.
	 */
	public void readUserData(final int iOffset, final int iLength, final String strEPC) {
		Logger.gLogger.putt("ScanfobUHFScanner.readUserData\n");
		Logger.gLogger.putt("offset: %d\n", iOffset);
		Logger.gLogger.putt("length: %d\n", iLength);
		Logger.gLogger.putt("EPC: %s\n", strEPC);

		m_strTag = strEPC;
		m_iDataOffset = iOffset;
		m_iDataLength = iLength;

		m_iMode = 2;
		m_lstCommands.clear();

		if (m_strTag == null)	// if TAG id not provided - scanning TAG first, get this TAG's id and then go for read user data (EPC)
		{
			// The read is queued before the trigger is sent, so it can go out only after the
			// trigger reply is accepted.
			putCommand(CMD_READ_USER_DATA);

			sendCommand(CMD_START_TRIGGER_UHF);
		}
		else
			sendCommand(CMD_READ_USER_DATA);
	}

	/**
	 * The base sendCommand runs before the frame is sent. The three built frames read
	 * m_strNewTagId, m_strTag, m_strUserData, m_iDataOffset and m_iDataLength, so those fields
	 * must be set first. Any other command must have a row in CMD_DATA.
	 */
	@Override
	protected void sendCommand(int iCommand) {
		Logger.gLogger.putt("ScanfobUHFScanner.sendCommand\n");

		super.sendCommand(iCommand);

		switch (iCommand)
		{
			case CMD_WRITE_ID:
				sendData(makeWriteIdCommand(m_strNewTagId), 0);
				break;
			case CMD_WRITE_USER_DATA:
				sendData(makeWriteUserDataCommand(m_strTag, m_strUserData, m_iDataOffset), 0);
				break;
			case CMD_READ_USER_DATA:
				sendData(makeReadUserDataCommand(m_iDataOffset, m_iDataLength, m_strTag), 0);
				break;
			default:
				sendData(CMD_DATA[iCommand], 0);
		}
	}

	/**
	 * Sets mode 3 and patches the beep byte of the shared row, but sends nothing itself.
	 */
	public void sendConstantReadMode() {
		m_iMode = 3;

		CMD_DATA[CMD_SET_CONSTANT_READ][11] = m_bBeep ? (byte)48 : (byte)49;
	}

	/**
	 * Posts MESSAGE_READ_TAG_RESPONSE with the flags, block numbers and m_strResponse as "data".
	 */
	protected void sendReadDataResponse(final int iBlockNumber, boolean bResult, boolean bFinished, int iBlocksNum) {
		Logger.gLogger.putt("ScanfobUHFScanner.sendReadDataResponse: done-%d, result-%d\n", bFinished ? 1 : 0, bResult ? 1 : 0);

		Message msg = m_Handler.obtainMessage(BluetoothService.MESSAGE_READ_TAG_RESPONSE);

		Bundle bundle = new Bundle();

		bundle.putBoolean("done", bFinished);
		bundle.putBoolean("result", bResult);
		bundle.putInt("block", iBlockNumber);
		bundle.putInt("blocks_num", iBlocksNum);
		bundle.putString("data", m_strResponse);

		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Like sendConstantReadMode, but for the single-read row.
	 */
	public void sendSingleReadMode() {
		m_iMode = 3;
		CMD_DATA[CMD_SET_SINGLE_READ][11] = m_bBeep ? (byte)48 : (byte)49;
	}

	/**
	 * Clears the queue so nothing follows the trigger, then picks the trigger from m_ReaderMode.
	 * It always returns true.
	 */
	public boolean sendStartTriggerHF() {
		Logger.gLogger.putt("ScanfobUHFScanner.sendStartTriggerHF\n");
		m_lstCommands.clear();

		sendCommand(m_ReaderMode == 1 ? CMD_START_TRIGGER_15693HF : CMD_START_TRIGGER_14443HF);

		return true;
	}

	public boolean sendStartTriggerUHF() {
		Logger.gLogger.putt("ScanfobUHFScanner.sendStartTriggerUHF\n");
		m_lstCommands.clear();

		sendCommand(CMD_START_TRIGGER_UHF);

		return true;
	}

	/**
	 * Posts MESSAGE_WRITE_TAG_RESPONSE with the same keys as the read response, but without
	 * "data".
	 */
	protected void sendWriteDataResponse(final int iBlockNumber, boolean bResult, boolean bFinished, int iBlocksNum) {
		Message msg = m_Handler.obtainMessage(BluetoothService.MESSAGE_WRITE_TAG_RESPONSE);

		Bundle bundle = new Bundle();
		bundle.putBoolean("done", bFinished);
		bundle.putBoolean("result", bResult);
		bundle.putInt("block", iBlockNumber);
		bundle.putInt("blocks_num", iBlocksNum);

		msg.setData(bundle);
		msg.sendToTarget();
	}

	protected void sendWriteEPCResponse(boolean bResult) {
		Message msg = m_Handler.obtainMessage(BluetoothService.MESSAGE_WRITE_EPC_RESPONSE);

		Bundle bundle = new Bundle();
		bundle.putBoolean("result", bResult);

		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Stores both flags. Only when bSendCommands is true does it clear the queue, set mode 3 and
	 * send one read-mode command.
	 */
	public void setConstantRead(boolean bConstantRead, boolean bBeep, boolean bSendCommands) {
		m_bBeep = bBeep;

		m_bConstantRead = bConstantRead;

		Logger.gLogger.putt("ScanfobUHFScanner.setConstantRead: %s\n", m_bConstantRead ? "true" : "false");

		if (bSendCommands)
		{
			m_iMode = 3;
			m_lstCommands.clear();

			// Writes 49 into the constant-read row whatever bBeep is.
			CMD_DATA[CMD_SET_CONSTANT_READ][11] = (byte)49;

			if (m_bConstantRead)
				sendCommand(CMD_SET_CONSTANT_READ);
			else
				sendCommand(CMD_SET_SINGLE_READ);
		}
	}

	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;	// no start byte

		m_iActionByte = 13;
	}

	/**
	 * Only adds the bytes to m_strSavedData, without parsing them.
	 */
	public void setPacket(byte[] baPacket) {
		m_strSavedData.append(baPacket, 0, baPacket.length);
	}

	/**
	 * The value is compared with entries 0 to 3 of DATA_POSTING_FORMAT_LIST in parsePacket and
	 * processReadUserData.
	 */
	public void setPostingFormat(String strFormat) {
		Logger.gLogger.putt("ScanfobUHFScanner.setPostingFormat: %s\n", strFormat);

		m_strPostingFormat = strFormat;
	}

	/**
	 * Writes two upper-case hex characters into cells 8 and 9 of the shared power row, so 30 gives
	 * "1E". Values from 256 up give three characters and only the first two are written.
	 */
	public void setPower(int iPower) {
		Logger.gLogger.putt("ScanfobUHFScanner.setPower: %d\n", iPower);

		final String strPower = String.format("%02X", iPower);

		CMD_DATA[CMD_SET_POWER][8] = (byte)strPower.charAt(0);
		CMD_DATA[CMD_SET_POWER][9] = (byte)strPower.charAt(1);
	}

	// after UHF TAG detect, try read User's data block by this TAG UID
	public void setReadUserData(boolean bReadData) {
		Logger.gLogger.putt("ScanfobUHFScanner.setReadUserData: %d\n", bReadData ? 1 : 0);

		m_bReadUserData = bReadData;
	}

	/**
	 * Always writes 0x31 and 0x45 into cells 6 and 7, then one of two fixed pairs into cells 10
	 * and 11, depending on bToggle.
	 */
	public void setToggleIosKeyboard(boolean bToggle) {
		Logger.gLogger.putt("ScanfobUHFScanner.setToggleIosKeyboard: %d\n", bToggle ? 1 : 0);

		m_bToggleIosKeyboard = bToggle;
		CMD_DATA[CMD_SET_TOGGLE_IOS_KEYBOARD][6] = 0x31;
		CMD_DATA[CMD_SET_TOGGLE_IOS_KEYBOARD][7] = 0x45;

		if (m_bToggleIosKeyboard)
		{
			CMD_DATA[CMD_SET_TOGGLE_IOS_KEYBOARD][10] = 0x37;
			CMD_DATA[CMD_SET_TOGGLE_IOS_KEYBOARD][11] = 0x46;
		}
		else
		{
			CMD_DATA[CMD_SET_TOGGLE_IOS_KEYBOARD][10] = 0x30;
			CMD_DATA[CMD_SET_TOGGLE_IOS_KEYBOARD][11] = 0x30;
		}
	}

	/**
	 * Applies m_bBeep to the read-mode rows and queues power, read mode, auto-off and keyboard
	 * toggle in that order. It then sends get-mode; each queued command goes out only after the
	 * previous reply is handled in processCommandResponse.
	 */
	@Override
	public void startConfig() {
		super.startConfig();

		putCommand(CMD_SET_POWER);

		if (m_bConstantRead)
			CMD_DATA[CMD_SET_CONSTANT_READ][11] = m_bBeep ? (byte)48 : (byte)49;
		else
		{
			CMD_DATA[CMD_SET_SINGLE_READ][11] = m_bBeep ? (byte)48 : (byte)49;
			CMD_DATA[CMD_SET_SINGLE_READ_EPC][11] = m_bBeep ? (byte)48 : (byte)49;
		}

		putCommand(m_bConstantRead ? CMD_SET_CONSTANT_READ : CMD_SET_SINGLE_READ);
		putCommand(CMD_SET_AUTOOFF);
		putCommand(CMD_SET_TOGGLE_IOS_KEYBOARD);

		sendCommand(CMD_GET_MODE);
	}

	/**
	 * Sets mode 4, stores the id that sendCommand reads when building the write-id frame, and
	 * clears any earlier queue.
	 */
	public void writeId(String strId) {
		Logger.gLogger.putt("ScanfobUHFScanner.writeId (%s)\n", strId);

		m_iMode = 4;
		m_lstCommands.clear();

		m_strNewTagId = strId;

		putCommand(CMD_WRITE_ID);

		putCommand(CMD_SET_SINGLE_READ_EPC);

		sendCommand(CMD_SET_CONSTANT_READ);	// enable constant read first, then single read EPC and write id follow
	}

	/**
	 * Works like readUserData: with a null EPC it scans a tag first and sends the queued write
	 * once parsePacket has stored the id. m_iDataLength is left unchanged.
	 */
	public void writeUserData(String strEPC, String strData, int iOffset) {
		Logger.gLogger.putt("ScanfobUHFScanner.writeUserData: %s\n", strData);

		m_strTag = strEPC;
		m_iDataOffset = iOffset;
		m_strUserData = strData;

		m_iMode = 2;
		m_lstCommands.clear();

		if (m_strTag == null)	// if TAG id not provided
		{
			putCommand(CMD_WRITE_USER_DATA);

			sendCommand(CMD_START_TRIGGER_UHF);
		}
		else
			sendCommand(CMD_WRITE_USER_DATA);
	}

}
