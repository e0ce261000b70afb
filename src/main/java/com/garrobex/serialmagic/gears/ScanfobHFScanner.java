package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

/**
 * Scanfob HF reader: the Scanfob UHF protocol and commands, reading tags with the HF trigger of
 * the ISO mode set by setIsoMode (m_ReaderMode 1 = ISO 15693, any other value = ISO 14443A).
 */
public class ScanfobHFScanner extends ScanfobUHFScanner {

	ScanfobHFScanner(final int iDeviceID, final Handler handler) {
		super(iDeviceID, handler);

		// The UHF constructor sets type 6.
		m_iScannerType = SCANNER_SCANFOB_HF;

		Logger.gLogger.putt("ScanfobHF scanner object created\n");
	}

	public void setIsoMode(int iMode) {
		Logger.gLogger.putt("ScanfobHFScanner.setIsoMode: %d\n", iMode);

		m_ReaderMode = iMode;
	}

	@Override
	protected void sendCommand(int iCommand) {
		// The HF reader has no UHF trigger: the tag scan that comes before a user-data command
		// without a tag id goes out as the HF trigger of the current ISO mode.
		if (iCommand == CMD_START_TRIGGER_UHF)
			iCommand = (m_ReaderMode == 1) ? CMD_START_TRIGGER_15693HF : CMD_START_TRIGGER_14443HF;

		super.sendCommand(iCommand);
	}

	@Override
	public void startConfig() {
		super.startConfig();

		// The ISO mode goes out last, after the UHF configuration chain.
		putCommand(m_ReaderMode == 1 ? CMD_SET_ISO15693 : CMD_SET_ISO14443);
	}

}
