/*
 * Adapts the generic Scanner to one scanner type by setting its packet framing bytes and logging
 * each step before deferring to the base class. When LC mode is on, each successfully parsed
 * packet is acknowledged by echoing its last four characters back in a five-byte frame, and those
 * characters are then removed from the decoded data. The last acknowledgement is remembered, so a
 * repeated code is neither resent nor stripped.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

public class LaserchampScanner extends Scanner
{
	private static final byte[][] CMD_DATA = { {} } ;
	String m_strResponse ;
	private boolean m_bLcMode ;
	/**
	 * Last acknowledgement code sent; it starts empty, so the first four-character code always
	 * differs from it and is sent.
	 */
	private String m_strLastACK ;

	LaserchampScanner(int id, Handler hnd)
	{
		super(id, hnd);
		m_strResponse = "" ;
		m_bLcMode = true ;
		m_strLastACK = "" ;
		m_iScannerType = SCANNER_LC2 ;
		Logger.gLogger.putt("Laserchamp scanner object created\n") ;
	}
	
	private boolean sendACK(String strACK)
	{
		// The code's bytes overwrite the front of this five-byte frame and the remaining bytes
		// keep the fill value, e.g. "AB12" fills bytes 0 to 3 and byte 4 stays 6; a code longer
		// than five bytes would overflow the copy.
		byte [] baACK = new byte[] { 6, 6, 6, 6, 6 } ;
		// A code equal to the previous one returns false without sending, which also tells
		// parsePacket not to strip the data.
		if ( m_strLastACK.contentEquals(strACK) ) return false ;
		System.arraycopy(strACK.getBytes(), 0, baACK, 0, strACK.length()) ;
		sendData(baACK, 0) ;
		m_strLastACK = strACK ;
		return true ;
	}
	
    @Override
	protected boolean parsePacket(ByteArrayBuffer baData)
	{
    	boolean bRet = super.parsePacket(baData) ;
    	// in LC mode the last four characters are acknowledged and stripped from the data
    	if ( bRet && m_bLcMode )
    	{
    		// Needs at least four characters of decoded data; the tail is stripped only when the
    		// acknowledgement was actually sent.
    		if ( sendACK(m_strTrueData.substring(m_strTrueData.length() - 4)) )
    			m_strTrueData = m_strTrueData.substring(0, m_strTrueData.length() - 4) ;
    	}
    	return bRet ;
	}
	
    @Override
	protected boolean processCommandResponse(ByteArrayBuffer baData)
	{
		boolean bRet =  super.processCommandResponse(baData); 
		Logger.gLogger.putt("LaserchampScanner.processCommandResponse\n") ;
		switch (m_iLastCmdSent)
		{
		}
		return bRet ;
	}
	
    @Override
	public void readScannerSN()
	{
		Logger.gLogger.putt("LaserchampScanner.readScannerSN\n") ;
		super.readScannerSN() ;
		finishMode() ;
	}
	
    @Override
	protected void sendCommand(int iCmdIdx)
	{
		Logger.gLogger.putt("LaserchampScanner.sendCommand\n") ;
		super.sendCommand(iCmdIdx);
		// The command index selects the bytes to send from CMD_DATA, so every index passed in must
		// have an entry there.
		sendData(CMD_DATA[iCmdIdx], 0) ;
	}

    @Override
	protected void setDefaultPacketSettings()
	{
    	m_iStartByte = 0x2 ;
    	m_iActionByte = 0xd ;
	}
	
	public void setLCMode(boolean bLC)
	{
		m_bLcMode = bLC ;
	}
}
