/*
 * Drives an RFID reader over a binary framed protocol, in which each command is answered by a
 * fixed six-byte acknowledgement followed by a response frame. startConfig queues the discovery
 * command and sends the normal-mode command. processCommandResponse uses the static m_bRecAck flag
 * to expect first the acknowledgement (processAck) and then the frame (processStandardFrame), and
 * only after the frame does it send the next queued command or call finishMode. Sending the
 * discovery command queues it again, and the payload of each normal frame is posted as an
 * uppercase hex string.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

public class VWandScanner extends RfidScanner  {
    /**
     * Indexed by CMD_SET_NORMAL_MODE and CMD_START_DISCOVERY, whose values are 1 and 2; entry 0 is
     * empty.
     */
    private static final byte CMD_DATA[][] = {{},                                                   /* empty command */
            {0x55, 0x55, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,   /* preamble */
            (byte)0xFF, 0x03, (byte)0xFD, (byte)0xD4,  /* command start */
            (byte)0x14, 0x01, 0x17                     /* command body */
    },                                                  /* switch mode to normal reading */
    {0x00, 0x00, (byte)0xFF,                   /* preamble */
    0x04, (byte)0xFC, (byte)0xD4,              /* command start */
    0x4A, 0x01, 0x00, (byte)0xE1, 0x00         /* command body */
    },                                                  /* start reading in 'discovery' mode */
    };

    /**
     * Static, so every instance shares it; it is false while an acknowledgement is awaited and
     * true once that has been consumed and the response frame is awaited, and sendCommand resets
     * it.
     */
    private static boolean m_bRecAck = false;                       /* true if acknowledge */

    protected static final byte CMD_SET_NORMAL_MODE = (byte) 0x01;
    protected static final byte CMD_START_DISCOVERY = (byte) 0x02;

    VWandScanner(int iPort, Handler h) {
        super(iPort, h);
        Logger.gLogger.putt("VWand scanner object created\n");
        m_iScannerType = SCANNER_VWAND;
    }


    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; null gives an empty
     * string.
     */
    private String binToHex (byte[] byData)
    {
        String strHex = new String("");

        if(byData != null) {
            for( int i = 0; i < byData.length; i++ ) {
                strHex += String.format("%02X", byData[i]);//convert to hex and format
            }
        }

        return strHex;
    }

    /**
     * Appends each byte as one character via %c; null gives an empty string.
     */
    private String hexToAscii(byte[] hexString) {
        String ascii = new String("");

        if (hexString != null) {
            for (int i = 0; i < hexString.length; i++) {
                ascii += String.format("%c", hexString[i]);//append each byte as a character
            }
        }

        return ascii;
    }

    /**
     * Compares the first six buffered bytes with the fixed acknowledgement pattern, checking all
     * six so that each mismatch is logged; on a match those six bytes are removed and anything
     * after them stays buffered for processStandardFrame.
     */
    boolean processAck() {
        Logger.gLogger.putt("processACK:");
        Logger.gLogger.putHex(m_strSavedData.toByteArray());
        byte baPattern[];
        int i;
        if((m_strSavedData.byteAt(0) & (byte)0xFF) == 0xFF) {
            baPattern = new byte[] {(byte)0x00, 0x00, (byte)0xFF, 0x00, (byte)0xFF, 0x00};
        } else {
            baPattern = new byte[] {(byte)0x00, 0x00, (byte)0xFF, 0x00, (byte)0xFF, 0x00};
        }
        boolean bOK = true;

        for(i = 0; i < baPattern.length; i++) {
            if(m_strSavedData.byteAt(i) != baPattern[i]) {
                Logger.gLogger.putt("byte %d is wrong %d != %d\n", i, (int)m_strSavedData.byteAt(i), (int)baPattern[i]);
                bOK = false;
            }
        }

        if(bOK) {
            Logger.gLogger.putt("ACK detected\n");
            /* delete first 6 bytes */
            byte baResult[] = new byte[m_strSavedData.length() - baPattern.length];
            System.arraycopy(m_strSavedData.toByteArray(), baPattern.length, baResult, 0, m_strSavedData.length() - baPattern.length);
            m_strSavedData.clear();
            m_strSavedData.append(baResult, 0, baResult.length);
        } else {
            Logger.gLogger.putt("Wrong ACK:");
            Logger.gLogger.putHex(m_strSavedData.toByteArray());
        }

        return bOK;
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer savedData) {
        boolean bResult = super.processCommandResponse(savedData);
        Logger.gLogger.putt("vWand.processCommandResponse\n");

        // Only replies to the two commands in CMD_DATA are parsed; for any other last command, the
        // base result alone decides whether the next command is sent.
        switch(m_iLastCmdSent) {
            case CMD_SET_NORMAL_MODE:
            case CMD_START_DISCOVERY:
                if( !m_bRecAck ) {
                    /* should be ACK received */
                    if(processAck()) {
                        m_bRecAck = true;
                        bResult = true;
                    }
                } else {
                    /* next should be normal packet */
                    if( processStandardFrame() ) {
                        m_bRecAck = false;
                        bResult = true;
                    }
                }
                break;

            default:
                break;
        }

        // After an acknowledgement alone m_bRecAck is true, so nothing is sent until the response
        // frame arrives and clears it; an incomplete acknowledgement or frame leaves bResult as
        // the base class returned it.
        if(bResult && !m_bRecAck) {
            int iCmdID = getNextCommand();
            if (iCmdID > -1) {
                sendCommand(iCmdID);
            } else {
                finishMode();
            }
        }

        return bResult;
    }

    /**
     * Gives the same result as processStandardFrame and adds no handling of its own.
     */
    boolean processSetModeCommand() {
        boolean bResult = processStandardFrame();
        return bResult;
    }

    /**
     * Needs at least 8 bytes; byte 3 holds the length, and 0xFF there marks an extended frame
     * whose 16-bit length is read big-endian from bytes 5 and 6.
     */
    boolean processStandardFrame() {
        Logger.gLogger.putt("processStandardFrame:");
        Logger.gLogger.putHex(m_strSavedData.toByteArray());
        boolean bResult = false;
        String str = new String(m_strSavedData.toByteArray());
        int iSize = m_strSavedData.length();
        int iCmd, iLen;

        if (iSize >= 8) {
            iLen = m_strSavedData.byteAt(3) & 0xFF;
            if( iLen == 0xFF ) {
                Logger.gLogger.putt("extended frame detected\n");
                iLen = (m_strSavedData.byteAt(5) & 0xFF) << 8;
                iLen |= m_strSavedData.byteAt(6) & 0xFF;
                Logger.gLogger.putt("length %d\n", iLen);
                // An extended frame is complete at iLen + 10 bytes, and it is then dropped without
                // posting anything.
                if(m_strSavedData.length() >= (iLen + 10) ) {
                    Logger.gLogger.putt("full extended frame detected\n");
                    m_strSavedData.clear(); /* delete complete extended frame from the buffer */
                    bResult = true;
                }
            } else {
                Logger.gLogger.putt("normal frame detected\n");
                Logger.gLogger.putt("length %d\n", iLen);
                // Example: iLen 12 needs 19 buffered bytes, and the payload is 12 - 8 = 4 bytes
                // copied from offset 13, posted as 8 hex digits; with iLen below 8 nothing is
                // posted, but the frame is still consumed.
                if(m_strSavedData.length() >= (iLen + 7) ) {
                    Logger.gLogger.putt("full normal frame detected\n");

                    iCmd = m_strSavedData.byteAt(6) & 0xFF;
                    Logger.gLogger.putt("response for command %02X received\n", iCmd);
                    if( (iLen - 2) - 6 >= 0 ) {

                        byte baResult[] = new byte[(iLen - 2) - 6];
                        System.arraycopy(m_strSavedData.toByteArray(), 6 + 7, baResult, 0, (iLen - 2) - 6);
                        postData(binToHex(baResult));
                    }
                    // Clears the whole buffer, so any bytes received after this frame are
                    // discarded as well.
                    m_strSavedData.clear(); /* delete complete standard frame from the buffer */
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    @Override
    protected void sendCommand(int iCmdId) {
        Logger.gLogger.putt("VWandScanner.sendCommand\n");
        super.sendCommand(iCmdId);
        // Each send starts a fresh exchange that expects an acknowledgement first.
        m_bRecAck = false;
        sendData(CMD_DATA[iCmdId], 0);
        // Discovery is queued again each time it is sent, so getNextCommand can hand it back once
        // the current response frame has been handled.
        if( iCmdId == CMD_START_DISCOVERY) {
            putCommand(CMD_START_DISCOVERY);
        }
    }

    @Override
    public void startConfig() {
        super.startConfig();

        // Discovery is queued before normal mode is sent, so it can follow once the normal-mode
        // frame has been handled.
        putCommand(CMD_START_DISCOVERY);
        sendCommand(CMD_SET_NORMAL_MODE);
    }
}
