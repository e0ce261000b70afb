package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

public class RestockScanner extends Scanner {

	RestockScanner(int iDeviceID, Handler handler) {
		super(iDeviceID, handler);
		Logger.gLogger.putt("Restock scanner object created\n");
		m_iScannerType = SCANNER_RESTOCK;
	}

	/**
	 * Plain barcode framing, as for the other barcode scanners here: no start byte, and a carriage
	 * return ends each barcode.
	 */
	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;
		m_iActionByte = '\r';
	}

	@Override
	public void readScannerSN() {
		Logger.gLogger.putt("RestockScanner.readScannerSN\n");
		super.readScannerSN();
		// The scanner has no serial-number command, so the mode ends at once.
		finishMode();
	}

}
