/*
 * Holds RFID read and posting settings in static fields shared by every RfidScanner subclass, and
 * logs each change through Logger.gLogger. Each posting-format setter stores the format and
 * derives that data type's enable flag from it: the first entry of DATA_POSTING_FORMAT_LIST turns
 * posting off, and any other string turns it on. The scanning-time and interval-time setters have
 * empty bodies in this class.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

// Scanners that use RFID communications

public class RfidScanner extends Scanner {
	
	/**
	 * These fields are static, so a setter call changes the behaviour of every scanner instance,
	 * not just one.
	 */
	protected static boolean m_bRssiPost = false;
	protected static boolean m_bConstantRead = false;
	protected static boolean m_bEpcPost = true;
	protected static String  m_strEpcPostingFormat = "";
	protected static boolean m_bTidPost = false;
	protected static String  m_strTidPostingFormat = "";
	protected static boolean m_bUserDataPost = false;
	protected static String  m_strUserDataPostingFormat = "";
	
	RfidScanner(int iDeviceID, Handler handler) {
		super(iDeviceID, handler);
	}
		
	// Scanning time setting; does nothing here
	public static void setScanningTime(int nTime) {
		
	}
	
	// Interval time setting; does nothing here
	public static void setIntervalTime(int nTime) {
		
	}
	
	public static void setRssiPost(boolean bPost) {
		m_bRssiPost = bPost;
		Logger.gLogger.putt("RfidScanner.setRSSIpost: %s\n", m_bRssiPost ? "true" : "false");
	}

	public static void setConstantRead(boolean bCrContinousRead) {
		m_bConstantRead = bCrContinousRead;
		Logger.gLogger.putt("RfidScanner.setConstantRead: %s\n", m_bConstantRead ? "true" : "false");
	}

	// Posting is off when the first format of the list is chosen
	public static void setEpcPostingFormat(String strFormat) {
		Logger.gLogger.putt("RfidScanner.setEpcPostingFormat: %s\n", strFormat);
		m_strEpcPostingFormat = strFormat;
		// The format is stored and logged before this comparison; a null format throws
		// NullPointerException at contentEquals.
		m_bEpcPost = !m_strEpcPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]);
	}
	
	public static void setTidPostingFormat(String strFormat) {
		Logger.gLogger.putt("RfidScanner.setTidPostingFormat: %s\n", strFormat);
		m_strTidPostingFormat = strFormat;
		// Same rule as the EPC format: only DATA_POSTING_FORMAT_LIST[0] turns TID posting off.
		m_bTidPost = !m_strTidPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]);
	}
	
	public static void setUserDataPostingFormat(String strFormat) {
		Logger.gLogger.putt("RfidScanner.setUserDataPostingFormat: %s\n", strFormat);
		m_strUserDataPostingFormat = strFormat;
		// Same rule for user data: any format except the first entry of the list turns posting on.
		m_bUserDataPost = !m_strUserDataPostingFormat.contentEquals(SerialMagicGears.DATA_POSTING_FORMAT_LIST[0]);
	}
}
