/*
 * Defines a CS3070 scanner that differs from the base scanner only by its type code and packet
 * settings: start byte 0 and a carriage-return action byte.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

public class CS3070Scanner extends Scanner {

	CS3070Scanner(int iRespondent, Handler handler) {
		super(iRespondent, handler);
		Logger.gLogger.putt("CS3070 scanner object created\n");
		m_iScannerType = SCANNER_CS3070;
		
	}

	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;
		m_iActionByte = '\r';
	}


}
