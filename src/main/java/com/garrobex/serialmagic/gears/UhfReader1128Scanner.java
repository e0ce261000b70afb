/*
 * Drives a UHF reader over a line-based text protocol. Commands go out as byte strings ending in
 * CR LF. Replies come back as lines whose leading tag, such as "EP: " or "OK:", is looked up in
 * CMD_NAMES and stripped. startConfig queues one setup command and sends another at once; each
 * complete reply line handled in processCommandResponse then leads to the next command from
 * getNextCommand, or to finishMode. sendStartTrigger empties m_lstCommands and sends an inventory
 * command whose session number alternates between 3 and 2 on each call, while EP and BC payloads
 * are passed to postData and other tagged replies are logged or discarded.
 */
package com.garrobex.serialmagic.gears;

import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;

public class UhfReader1128Scanner extends Scanner {
    /**
     * These values index CMD_NAMES, so each must match the position of its prefix in that array;
     * they are reply tags, not the CMD_SET_* / CMD_START_* ids passed to sendCommand.
     */
    private static final int CMD_CS = 0;
    private static final int CMD_EP = 1;
    private static final int CMD_BC = 2;
    private static final int CMD_DT = 3;
    private static final int CMD_DA = 4;
    private static final int CMD_PC = 5;
    private static final int CMD_CR = 6;
    private static final int CMD_OK = 7;                    /* not a command - means "ok" answer */
    private static final int CMD_ME = 8;
    private static final int CMD_ER = 9;
    private static final int CMD_SP = 10;
    /**
     * Inventory session number written into the start-trigger command; it starts at 3 and
     * sendCommand flips it between 3 and 2, so the first trigger uses session 2.
     */
    private int m_iSessionID;


    /**
     * Matched with startsWith in array order, so detectCommand returns the first match; some
     * prefixes end in a space and some do not, and a reply must match that exactly to be
     * recognised.
     */
    private static final String CMD_NAMES[] = {                                                      /*string constants command names */
            "CS: ",
            "EP: ",
            "BC:",
            "DT: ",
            "DA: ",
            "PC: ",
            "CR: ",
            "OK:",                      /* special constant for ok prefix */
            "ME: ",
            "ER:",
            "SP: ",
    };

    /**
     * Outgoing command bytes indexed by the CMD_SET_* / CMD_START_* values; index 0 is empty, and
     * entry 3 is never sent because sendCommand builds the start-trigger text itself.
     */
    private static final byte CMD_DATA[][] = {
            {        },
            {(byte)'.', (byte)'s', (byte)'p',  (byte)' ', (byte)'-', (byte)'s',  (byte)' ', (byte)'.', (byte)'i', (byte)'v', (byte)' ', (byte)'-', (byte)'q', (byte)'s',
                    (byte)' ', (byte)'s', (byte)'3', 0x0D, 0x0A},
            {(byte)'.', (byte)'s', (byte)'a',  (byte)' ', (byte)'-', (byte)'s',  (byte)' ', (byte)'u', (byte)'s', (byte)'r', 0x0D, 0x0A},
            {(byte)'.', (byte)'i', (byte)'v',  (byte)' ', (byte)'-', (byte)'q',  (byte)'s', (byte)' ', (byte)'s', (byte)'3' , 0x0D, 0x0A},
    };

    protected static final byte CMD_SET_SINGLE_PRESS = (byte) 0x01;
    protected static final byte CMD_SET_SWITCH_USER = (byte) 0x02;
    protected static final byte CMD_START_TRIGGER = (byte) 0x03;


    /**
     * Last reply line cut from m_strSavedData by processStandardResponse, without its CR LF
     * terminator.
     */
    String m_strResponse = "";

    UhfReader1128Scanner(int iPort, Handler h) {
        super(iPort, h);
        m_iSessionID = 3;           /* session s3 */
        m_iScannerType = SCANNER_UHF1128;
        m_iActionByte = 13;
        Logger.gLogger.putt("UHF1128 scanner object created\n");
    }

    /**
     * Returns the CMD_NAMES index of the first prefix the string starts with, or -1 when none
     * matches, which includes an empty string.
     */
    private int detectCommand(String str)
    {
        /* search for commands in the whole string */
        int iCmdRes = -1;
        for( int i = 0; i < CMD_NAMES.length; i++) {
            if( str.startsWith(CMD_NAMES[i]) ) {
                iCmdRes = i;
                break;
            }
        }
        return iCmdRes;
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer savedData) {
        // Every branch of the switch below sets bResult to false, so this override returns false
        // whatever the base class returned; it posts EP and BC payloads and clears m_strTrueData
        // for CS, OK, ME, SP, ER and untagged data.
        boolean bResult = super.parsePacket(savedData);
        if(bResult) {
            int iCommandType = detectCommand(m_strTrueData);
            if (iCommandType >= 0) {
                Logger.gLogger.putt("detected command prefix %s\n", CMD_NAMES[iCommandType]);
                /* it was a command response so delete command name from data field */
                m_strTrueData = m_strTrueData.replace(CMD_NAMES[iCommandType], "");
            }
            /* process command data */
            switch(iCommandType) {
                case CMD_EP:
                    postData(m_strTrueData);
                    bResult = false;
                    break;

                case CMD_BC:
                    postData(m_strTrueData);
                    bResult = false;
                    break;

                case CMD_CS:
                    Logger.gLogger.putt("detected command %s\n", m_strTrueData);
                    m_strTrueData = "";
                    bResult = false;
                    break;

                // DT, DA, PC and CR replies leave m_strTrueData holding the payload with its tag
                // removed.
                case CMD_DT:
                    bResult = false;
                    break;

                case CMD_DA:
                case CMD_PC:
                case CMD_CR:
                    bResult = false;
                    break;

                case CMD_OK:
                    /* just eliminate ok result */
                    m_strTrueData = "";
                    bResult = false;
                    break;

                case CMD_ME:
                    m_strTrueData = "";
                    bResult = false;
                    break;

                case CMD_SP:
                    m_strTrueData = "";
                    bResult = false;
                    break;

                case CMD_ER:
                    Logger.gLogger.putt("error detected: %s\n", m_strTrueData);
                    m_strTrueData = "";
                    bResult = false;
                    break;

                default:
                    Logger.gLogger.putt("command not detected\n");
                    m_strTrueData = "";
                    bResult = false;
                    break;
            }
        }

        return bResult;
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer savedData) {
        // The base result is kept only when no full line is buffered yet; once a line is found,
        // bResult becomes true and the next-command step below runs.
        boolean bResult = super.processCommandResponse(savedData);
        Logger.gLogger.putt("UhfReader1128Scanner.processCommandResponse\n");

        // Handles one line per call: with "OK:\r\nEP: 3000\r\n" buffered, m_strResponse becomes
        // "OK:", the EP line stays in m_strSavedData for a later call, and detectCommand gives 7,
        // so the reply is stripped to an empty string.
        if (processStandardResponse()) {
            bResult = true;
            int iCommandType = detectCommand(m_strResponse);
            if (iCommandType >= 0) {
                Logger.gLogger.putt("detected command prefix %s\n", CMD_NAMES[iCommandType]);
                /* it was a command response so delete command name from data field */
                m_strResponse = m_strResponse.replace(CMD_NAMES[iCommandType], "");
                // m_strTrueData is updated only when a tag was found; an untagged line falls to
                // the default branch, which clears it.
                m_strTrueData = m_strResponse;
            }
            /* process command data */
            switch(iCommandType) {
                case CMD_EP:
                    postData(m_strTrueData);
                    break;

                case CMD_BC:
                    postData(m_strTrueData);
                    break;

                case CMD_CS:
                    Logger.gLogger.putt("detected command %s\n", m_strTrueData);
                    m_strTrueData = "";
                    break;

                case CMD_DT:
                    break;

                case CMD_DA:
                case CMD_PC:
                case CMD_CR:
                    break;

                case CMD_OK:
                    break;

                case CMD_ME:
                    m_strTrueData = "";
                    break;

                case CMD_SP:
                    m_strTrueData = "";
                    break;

                case CMD_ER:
                    Logger.gLogger.putt("error detected: %s\n", m_strTrueData);
                    m_strTrueData = "";
                    break;

                default:
                    Logger.gLogger.putt("command not detected\n");
                    m_strTrueData = "";
                    break;
            }

            // Always true at this point, so after every complete line the next command is sent, or
            // finishMode is called when getNextCommand returns -1 or less.
            if( bResult ) {
                int iCmdID = getNextCommand();
                if (iCmdID > -1) {
                    sendCommand(iCmdID);
                } else {
                    finishMode();
                }
            }
        }

        return bResult;
    }

    /**
     * Splits off the first CR LF terminated line into m_strResponse and refills m_strSavedData
     * with the bytes after the terminator; when no terminator has arrived yet it returns false and
     * leaves the buffer untouched.
     */
    boolean processStandardResponse() {
        Logger.gLogger.putt("UhfReader1128Scanner.processStandardResponse\n");
        boolean bResult = false;
        String str = new String(m_strSavedData.toByteArray());
        Logger.gLogger.putHex(m_strSavedData.toByteArray());
        int indx = str.indexOf("\r\n");

        if( indx >= 0) {
            m_strResponse = str.substring(0, indx);
            /* keep the rest of the buffer after the "\r\n" terminator */
            str = str.substring(indx + 2);
            m_strSavedData.clear();
            m_strSavedData.append(str.getBytes(), 0, str.length());
            bResult = true;
        }

        return bResult;
    }

    @Override
    public void readScannerSN() {
        Logger.gLogger.putt("UhfReader1128Scanner.readScannerSN\n");
        super.readScannerSN();
    }

    @Override
    protected void sendCommand(int iCmdId) {
        Logger.gLogger.putt("UhfReader1128Scanner.sendCommand\n");
        super.sendCommand(iCmdId);
        if( iCmdId == CMD_START_TRIGGER) {
            /* special case: toggle the inventory session between s3 and s2 */
            m_iSessionID = (m_iSessionID == 3) ? 2 : 3;
            // Example: with m_iSessionID at 3 the toggle gives 2 and ".iv -qs s2\r\n" is sent; the
            // next trigger goes back to s3.
            String bcCommand = String.format(".iv -qs s%d\r\n", m_iSessionID);
            sendData(bcCommand.getBytes(), 0);
        } else {
            // Any other id is used directly as an index into CMD_DATA, so it must lie between 0
            // and 3.
            sendData(CMD_DATA[iCmdId], 0);
        }
    }

    public boolean sendStartTrigger() {
        Logger.gLogger.putt("UhfReader1128Scanner.sendStartTrigger\n");
        // m_lstCommands is emptied before the send, and the method reports true whatever happens
        // to the command.
        m_lstCommands.clear();
        sendCommand(CMD_START_TRIGGER);
        return true;
    }

    @Override
    public void startConfig() {
        super.startConfig();

        // CMD_SET_SINGLE_PRESS is queued before CMD_SET_SWITCH_USER goes out, so it is available
        // to getNextCommand when processCommandResponse handles the first reply line.
        putCommand(CMD_SET_SINGLE_PRESS);
        sendCommand(CMD_SET_SWITCH_USER);
    }
}
