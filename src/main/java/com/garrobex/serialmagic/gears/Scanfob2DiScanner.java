package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

public class Scanfob2DiScanner extends ScanfobScanner {
	// Bluetooth names
	public static final String BTPREFIX = "Scanfob-i";
  
	Scanfob2DiScanner (int handle, Handler handler) {
		super(handle, handler);
		// Set Scanner Type
		m_iScannerType = SCANNER_SCANFOB_2DI;
		// packet start and action bytes
		m_iStartByte = 2;
		m_iActionByte = 3;
		Logger.gLogger.putt("Scanfob2Di scanner object created\n");
	}
	
	protected void setDefaultPacketSettings() {
		m_iStartByte = 2;
		m_iActionByte = 3;
	}
	  
	// Generate start configuration sequence for scanner
	public void startConfig() {
		m_iMode = 3;
		putCommand(9);
		putCommand(11);
		sendCommand(6);
	}
  
	// Same command sequence as startConfig
	public void readScannerSN() { 
		m_iMode = 3;
		putCommand(9);
		putCommand(11);
		sendCommand(6);
	}

}
