package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

public class Scanfob2002iScanner extends ScanfobScanner {
	// Bluetooth names
	public static final String BTPREFIX = "Scanfob-!";
	
	Scanfob2002iScanner (int handle, Handler handler) {
		super(handle, handler);
		// Set Scanner Type
		m_iScannerType = SCANNER_SCANFOB_2002I;
		// packet start and action bytes
		m_iStartByte = 2;
		m_iActionByte = 13;
		Logger.gLogger.putt("Scanfob2002i scanner object created\n");
	}
	
	protected void setDefaultPacketSettings() {
		m_iStartByte = 2;
		m_iActionByte = 13;
	}
	
	// Dummy Scanner 2002i
	//
	// Generate start configuration sequence for scanner
	public void startConfig() {
	}
	
	public void readScannerSN() {
	}
  
}
