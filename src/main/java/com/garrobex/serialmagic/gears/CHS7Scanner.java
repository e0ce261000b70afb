/*
 * Handles a CHS7 scanner whose data arrives in binary, length-prefixed packets rather than lines.
 * parsePacket finds a packet in the received bytes, stores its payload in m_strTrueData and keeps
 * any trailing bytes in m_strSavedData for the next call. readScannerSN finishes the mode at once,
 * and the command table holds one empty entry.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

import java.nio.charset.StandardCharsets;

public class CHS7Scanner extends Scanner {


	
	private final static byte		CMD_DATA[][] = { { }
												};
	
	
	String m_strResponse = ""; 
	
	CHS7Scanner(int iRespondent, Handler handler) {
		super(iRespondent, handler);
		Logger.gLogger.putt("CHS7 scanner object created\n");
		m_iScannerType = SCANNER_CHS7;
		
	}

	@Override
	protected void setDefaultPacketSettings() {
		m_iStartByte = 0;
		m_iActionByte = '\r';
	}

	@Override
	public void readScannerSN() {
		Logger.gLogger.putt("CHS7Scanner.readScannerSN\n");
		super.readScannerSN();
		finishMode();
	}
	
	// packet is located by the marker byte 0xF3 followed by two zero bytes;
	// the byte before the marker holds the packet length
	
	@Override
	protected boolean parsePacket( ByteArrayBuffer ba ) {
		boolean bGotOne = false;
		// The two trailing zero bytes of the marker come from Java's default array initialisation.
		byte s[] = new byte[3];
		s[0] = -13;
		
		// ISO-8859-1 maps each byte to one char, so string indices are byte indices.
		String d = new String(s, StandardCharsets.ISO_8859_1);
		String st = new String(ba.toByteArray(), StandardCharsets.ISO_8859_1);		
		int iStartPos = st.indexOf(d);
		// A marker at index 0 is skipped because no length byte precedes it; iStartPos then moves
		// back onto that length byte.
		if (iStartPos>0) {
			iStartPos--;
			int iLen = ba.byteAt(iStartPos);
			Logger.gLogger.putt("CHS7 packet length: %d\n", iLen);
			// check that we have enough data
			if ( iLen >= 5 && ba.length() >= iLen+2 && st.length() >= iStartPos+iLen ) {
				byte p[] = new byte[iLen-5];	
				// The payload skips the length byte, three marker bytes and one more byte. For
				// example, iStartPos 10 and iLen 12 copy indices 15 to 21, which is 7 bytes. This
				// getBytes keeps the low 8 bits of each char, which recovers the original bytes
				// under ISO-8859-1.
				st.getBytes(iStartPos+5, iStartPos+iLen, p, 0);
				m_strTrueData = new String( p );
				m_strSavedData.clear();
				// Bytes before the packet are dropped, and the remainder starts two bytes past the
				// packet's iLen span.
				if ( st.length()>iStartPos+iLen+2)
				{
					String str_left = st.substring( iStartPos+iLen+2 );
					m_strSavedData.append( str_left.getBytes(StandardCharsets.ISO_8859_1), 0, str_left.length());
				}
				bGotOne = true;
			}
		}
		return bGotOne;
	}
	
	@Override
	protected void sendCommand( int iCmd ) {
		Logger.gLogger.putt("CHS7Scanner.sendCommand\n");
		super.sendCommand(iCmd);
		sendData( CMD_DATA[iCmd], 0 ); 
	}

	@Override
	protected boolean processCommandResponse( ByteArrayBuffer ba ) {
		boolean bResponseProcessed = super.processCommandResponse(ba);
		Logger.gLogger.putt("CHS7Scanner.processCommandResponse\n");
		return bResponseProcessed;
	}

}
