package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;
import com.garrobex.loggerlib.Logger;
import java.util.ArrayList;

public class SerialMagicGears extends Activity
{
    private GridMagic m_Grid;
    DataFilter m_DataFilter;
    private boolean m_bRawDataPosting;
    private boolean m_bPrefix0;
    private boolean m_bWaitingForBluetooth;
    private String m_strName1, m_strName2;
    private String m_strAddress1, m_strAddress2;
    private int m_iStatus1;
    public static String MGPREFS;
    Boolean m_bManualConnect;
    boolean m_bNoPost;
    Boolean m_bValidDevice;
	private boolean m_bInternetLicense;

    public static String SDCARD_PATH;

    Boolean check_for_NFC;
    Boolean use_alternate_keyboard;
    Boolean save_scan;
    Boolean lc_mode;
    Boolean logging_on;
    long logging_size;
    Boolean launch_on_reboot;
    Boolean vibrate_on_scan;
    Boolean packet_mode_on;
    private boolean install_shortcut;
    Boolean m_bBeep;
	Integer start_byte;
    Integer action_byte;
    Boolean m_bShowSplash;
    Boolean showBatt;
	int m_iConnectMode;
	String col1_name;
    String connection_notify;
	int m_iFilterSeeAsNew;

    Messenger m_BluetoothService;
	String m_strLastConnectedAddr;
	Boolean m_bFilterSeeAsNew;
	Boolean m_bBsAutoConnect;
	Boolean m_bBsAuthen;
	String m_strBsRemoteAddr;
	String m_strBsPin;

    Menu mgMenu;
    int currentScanIndexRow;
    Boolean first_scan_after_setup_grid;

    Boolean send_bcast_scans;

	Integer m_iClipAtEnd;

	Integer m_iClipAtStart;

	String last_address;

	Boolean isl_upload_pending;
	String m_strLastBlueSnapAddr;
	String m_strIslLogin;
	String m_strIslPass;

	Boolean m_bRfidConstantRead;
	Boolean m_bRfidToggleIosKeyboard;
	Boolean m_bDontPostDup;
	Boolean m_bReadUserData;
	int m_iPower;
	int m_iScanningTime;
	int m_iIntervalTime;
	String m_strTAG;
    String m_strNfcFormat;
	String m_strScanfobNfcMode;


    public static final String[] TRIGGER_KEYS;

	String strTrigger1;
	String strTrigger2;
	String strTrigger3;
	String strTrigger4;
	String strCommand1;
	String strCommand2;
	String strCommand3;
	boolean bTrigger2Hex;
	boolean bTrigger3Hex;
	String m_strScannerSN;
	static String m_strRegKey;
	Boolean bt_auto_reconnect;
	long scans;
	String m_strFormat;
	boolean bTrigger4Hex;
	private Runnable returnRes;
	String m_strScannerToken;


	public Boolean isGenuine(String address, String name)
	{
		Boolean result = false;
		if(isRegistered() > 0) {
            return true;
        }
        if(m_bInternetLicense && m_bValidDevice) {
            return true;
        }
		if((address != null) && (name != null)) {
			if(isDeviceCS3070(name)) {
				result = CheckScannerLicense.validCS3070Name(address, name);
            }
			if(isDeviceScanfobUHF(name)) {
                result = CheckScannerLicense.validScanfobUHFName(address, name);
            }
			if(isDeviceScanfobHF(name)) {
                result = CheckScannerLicense.validScanfobHFName(address, name);
            }
			else if(isDeviceScanfob(name)) {
                result = CheckScannerLicense.validScanfobName(address, name);
            }
            else if(isDeviceScanfob2Di(name)) {
                result = CheckScannerLicense.validScanfob2DiName(address, name);
            }
			else if(isDeviceScanfob2002i(name)) {
				result = CheckScannerLicense.validScanfob2002iName(address, name);
            }
			else if(isDeviceRestock(name)) {
                result = CheckScannerLicense.validRestockName(address, name);
            }
			else if(isDeviceKDC(name)) {
                Logger.gLogger.putt("KDC token: %s\n", m_strScannerToken);
                Logger.gLogger.putt("KDC addr: %s\n", address);
				result = CheckScannerLicense.validKDC200Token(address, m_strScannerToken);
            }
		}
		if(result == false) { // didn't check out...
			scans++;
            if((scans % 3) != 0) result = true; // only block 1 out of 3
			if((scans % 9) == 0)
				showWarning("SerialMagic Gears is UNLICENSED.");
		}

		return result;
	}


	public void loadPreferences()
	{
		SharedPreferences sp = getSharedPreferences(MGPREFS, Activity.MODE_PRIVATE);
        m_bShowSplash = sp.getBoolean("show_splash", true);
        packet_mode_on = sp.getBoolean("packet_mode_on", true);
        bt_auto_reconnect = sp.getBoolean("bt_auto_reconnect", bt_auto_reconnect);
        vibrate_on_scan = sp.getBoolean("vibrate_on_scan", true);
        launch_on_reboot = sp.getBoolean("launch_on_reboot", true);
        showBatt = sp.getBoolean("show_batt", showBatt);
        logging_on = sp.getBoolean("logging", true);
        logging_size = (long)sp.getLong("logging_size", 4096);
        save_scan = sp.getBoolean("save_scan", false);
        lc_mode = sp.getBoolean("lc_mode", lc_mode);
        use_alternate_keyboard = sp.getBoolean("use_alternate_keyboard", use_alternate_keyboard);
        check_for_NFC = sp.getBoolean("check_for_NFC", check_for_NFC);
        install_shortcut = sp.getBoolean("install_shortcut", true);
		m_bRawDataPosting = sp.getBoolean("raw_data_posting", m_bRawDataPosting);
		m_bPrefix0 = sp.getBoolean("prefix0", m_bPrefix0);
		m_bInternetLicense = sp.getBoolean("internet_license", false);

		action_byte = (Integer)sp.getInt("action_byte", (int)0x0d); // default is ENTER
		start_byte = (Integer)sp.getInt("start_byte", (int)0x00); // default is NULL

        m_iClipAtStart = (Integer)sp.getInt("filter_clip_at_start", m_iClipAtStart);
        m_iClipAtEnd = (Integer)sp.getInt("filter_clip_at_end", m_iClipAtEnd);
        connection_notify = (String)sp.getString("connection_notify", connection_notify);
        m_strScannerSN = (String)sp.getString("btsn", "Unknown");
        m_strLastConnectedAddr = (String)sp.getString("last_addr", "");
		m_strLastBlueSnapAddr = (String)sp.getString("last_bluesnap_addr", "");
		m_strBsRemoteAddr = (String)sp.getString("bluesnap_remote_addr", "");

		col1_name = (String)sp.getString("col1_name", col1_name);
		m_strRegKey = (String)sp.getString("reg_key", "");
		last_address = (String)sp.getString("last_address", "");

		send_bcast_scans = (Boolean)sp.getBoolean("send_bcast_scans", true);

		m_strIslLogin = (String)sp.getString("isl_user", "");
		m_strIslPass = (String)sp.getString("isl_pass", "");
		m_strTAG = (String)sp.getString("tag_type", m_strTAG);
		m_strFormat = (String)sp.getString("posting_format", m_strFormat);
		m_bRfidConstantRead = (Boolean)sp.getBoolean("rfid_constant_read", m_bRfidConstantRead);
		m_bRfidToggleIosKeyboard = (Boolean)sp.getBoolean("rfid_toggle_ios_keyboard", m_bRfidToggleIosKeyboard);
		m_bFilterSeeAsNew = (Boolean)sp.getBoolean("filter_see_as_new", m_bFilterSeeAsNew);
		m_bReadUserData = (Boolean)sp.getBoolean("rfid_read_user_data", m_bReadUserData);
		m_iFilterSeeAsNew = (int)sp.getInt("filter_see_as_new_value", m_iFilterSeeAsNew);
        m_iPower = (int)sp.getInt("rfid_power", m_iPower);
		m_iScanningTime = (int)sp.getInt("rfid_scanning_time", m_iScanningTime);
		m_iIntervalTime = (int)sp.getInt("rfid_interval_time", m_iIntervalTime);
		m_bDontPostDup = (Boolean)sp.getBoolean("rfid_dont_post_dup", m_bDontPostDup);
		m_bBeep = (Boolean)sp.getBoolean("rfid_beep", m_bBeep);
        m_strNfcFormat = sp.getString("nfc_posting_format", "");
		m_strScanfobNfcMode = sp.getString("scanfob_nfc_mode", "");

		boolean b1 = sp.getBoolean("volume_up_enable", false);
		strTrigger1 = (String)sp.getString("trigger1_key", TRIGGER_KEYS[b1 ? 1 : 0]);
		strTrigger2 = (String)sp.getString("trigger2_key", TRIGGER_KEYS[0]);
		strTrigger3 = (String)sp.getString("trigger3_key", TRIGGER_KEYS[0]);
		strTrigger4 = (String)sp.getString("trigger4_key", TRIGGER_KEYS[0]);

		strCommand1 = (String)sp.getString("trigger2_command", strCommand1);
		strCommand2 = (String)sp.getString("trigger3_command", strCommand2);
		strCommand3 = (String)sp.getString("trigger4_command", strCommand3);

		bTrigger2Hex = (boolean)sp.getBoolean("trigger2_hex", bTrigger2Hex);
		bTrigger3Hex = (boolean)sp.getBoolean("trigger3_hex", bTrigger3Hex);
		bTrigger4Hex = (boolean)sp.getBoolean("trigger4_hex", bTrigger4Hex);
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
		    case 10: // registration
			    if (resultCode == RegisterActivity.REG_RESULT_OK) {
				    loadPreferences();
					Logger.gLogger.putt("after registration\n");
					if (isRegistered() > 0) {
                        Toast.makeText(this, "SerialMagic is REGISTERED", Toast.LENGTH_LONG).show();
                        mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_registered);
                    } else {
                        mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_unregistered);
                        Toast.makeText(this, "Key is invalid", Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RegisterActivity.REG_RESULT_RVW) {
                    loadPreferences();
                    doRVW();
                }
                break;

            case 1: // select device
                // When DeviceListActivity returns with a device to connect
                Logger.gLogger.putt("REQUEST_SELECT_DEVICE\n");
                if (resultCode == Activity.RESULT_OK) {
                    Logger.gLogger.putt("Result is OK\n");
                    boolean connectNow = data.getExtras().getBoolean(DeviceListActivity.EXTRA_WAIT_CONNECTION, false);
                    // Get the device MAC address
                    last_address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the device name
                    String sName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                    int nIndex = data.getExtras().getInt("com.garrobex.serialmagic.gears.scanner_id");
                    int nPurpose = data.getExtras().getInt("com.garrobex.serialmagic.gears.reason");

                    if (connectNow) {
                        startWaitConnection(nIndex);
                    } else if (nPurpose == 1) {
                        if (nIndex == 0) {
                            m_strAddress1 = last_address;
                            m_strName1 = sName;
                        } else {
                            m_strAddress2 = last_address;
                            m_strName2 = sName;
                        }
                        try {
                            assert(last_address != null && last_address.length() > 0);
                            connectDisconnect(last_address, 0, 1);
                        } catch(Exception ee) {
                            Logger.gLogger.putt("exception try to connect to device: %s\n", last_address);
                        }
                    }
                    else if (nPurpose == 2) { // need to show the connect barcode
                        String sAddress2 = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                        showMakeConnectBarcode(last_address, sAddress2);
                    }
                }
                break;

            case 2: // enable bluetooth
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
					if(m_bWaitingForBluetooth == true) doConnect(false);
					m_bWaitingForBluetooth = false;
				} else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d("SerialMagicGears", "BT not enabled");
                    Toast.makeText(this, "Can't enable Bluetooth.", Toast.LENGTH_SHORT).show();
                }
                break;

		    case 18: // NFC write
			    if (resultCode == Activity.RESULT_OK) {
				    if (data != null) {
					    String tag = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
						writeId(tag);
					} else {
                        Toast.makeText(this, "No TAG defined", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 5: // settings
			    m_bNoPost = false;
                loadPreferences();
                m_DataFilter.setIgnoreDuplicates(m_bFilterSeeAsNew ? 1 : 0);
                m_DataFilter.setSeeAsNewAfter(m_iFilterSeeAsNew);

				if((m_iStatus1 == 3)) sendPacketSettings(0); // connected
				if(logging_on) {
					if(!Logger.gLogger.isOpened()) { // open log
						Logger.gLogger.setFileLengthLimit(logging_size);
						Logger.gLogger.open(SDCARD_PATH+"/SMGearsLog.txt", true);
						Logger.gLogger.putt("=== Start log ===\n");
					}
					serviceEnableLogging(); // inform service we need logging...
				} else {
					if(Logger.gLogger.isOpened()) Logger.gLogger.close();
				}
				if((m_iStatus1 == 3)) { // connected
					if(isDeviceScanfob(m_strName1)) {
						Bundle b = new Bundle();
						b.putBoolean("beep", m_bBeep);
						b.putBoolean("show_batt", showBatt);
						doConfigureScanner(b);
					}
					if(isDeviceScanfobUHF(m_strName1) || isDeviceScanfobHF(m_strName1) || isDeviceIP30(m_strName1) ||
					        isDeviceFS900(m_strName1) || isDeviceIdBlue(m_strName1) || isDeviceScanfobN330B(m_strName1) || isDeviceVWand(m_strName1)) {
						if(isDeviceScanfobUHF(m_strName1) || isDeviceScanfobHF(m_strName1)) {
							if(m_bRfidConstantRead) showWarning("When Scanfob HF and Scanfob UHF are in constant read mode, the yellow LED will flash constantly to show the reader is reading. Hold the reader near the tag to read it");
						}
						// send the reader configuration to the service
						Message msg = Message.obtain(null, 123);
						Bundle b = new Bundle();
						b.putString("posting_format", m_strFormat);
						b.putBoolean("rfid_constant_read", m_bRfidConstantRead);
						b.putBoolean("rfid_dont_post_dup", m_bDontPostDup);
						b.putBoolean("rfid_read_user_data", m_bReadUserData);
						b.putBoolean("rfid_toggle_ios_keyboard", m_bRfidToggleIosKeyboard);
						b.putBoolean("beep", m_bBeep);
						b.putBoolean("show_batt", showBatt);
						b.putInt("rfid_power", m_iPower);
						b.putInt("rfid_scanning_time", m_iScanningTime);
						b.putInt("rfid_interval_time", m_iIntervalTime);
						b.putInt("rfid_scanfob_nfc_mode", m_strScanfobNfcMode.contentEquals("ISO 15693") ? 1 : 2);
						b.putString("tag_type", m_strTAG);
						msg.setData(b);
						msg.arg1 = 0;
						try {
							m_BluetoothService.send(msg);
						}
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case 17: // setup BlueSnap
				Logger.gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_SETUP_BLUESNAP\n");
				if (resultCode == Activity.RESULT_OK) {
                    m_iConnectMode = 1;
					m_strBsRemoteAddr = data.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_ADDRESS);
					m_strBsPin = data.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_PIN);
					m_bBsAutoConnect = data.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTOCONNECT, false);
					m_bBsAuthen = data.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTHEN, false);
					askForPowerOnBluesnap(true, "Step 2: Power up BlueSnap to be setup");
				}
                break;

		    case 6: // ask BTRC
                Logger.gLogger.putt("REQUEST_ASK_BTRC\n");
                if (resultCode == Activity.RESULT_OK) {
                    Logger.gLogger.putt("Result is OK\n");
                    if (data != null) {
                        boolean bData = data.getBooleanExtra("com.garrobex.serialmagic.gears.btrc_message_data", true);
                        if (bData) {
                            Logger.gLogger.putt("try to connect to device: %s\n", m_strName1);
                            m_bManualConnect = false;
                            try {
                                assert(m_strAddress1 != null);
                                connectDisconnect(m_strAddress1, 0, 1);
                            } catch(Exception ee) {
                                Logger.gLogger.putt("connectdisconnect exception: %s\n", ee.toString());
                            }
                        }
                    }
                }
                break;

            case 12: // RVW
                Logger.gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_RVW\n");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String sMessage = data.getStringExtra("msg");
                        Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
						loadPreferences();
						if(isRegistered() > 0) {
                            mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_registered);
                        } else {
                            mgMenu.findItem(R.id.btnRegister).setIcon(R.drawable.ic_menu_unregistered);
                        }
					}
                }
                break;

            case 7: // iScanList upload
                Logger.gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_ISL_UPLOAD\n");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
						String sMessage = data.getStringExtra("msg");
                        Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 8: // iScanList upload, requested by the user
                loadPreferences();
                if (!isl_upload_pending) {
                    isl_upload_pending = false;
                    Boolean bUploadOk = data.getBooleanExtra("upload_ok", false);
                    boolean bClearGrid = data.getBooleanExtra("clear_grid", false);
                    if (bUploadOk) {
                        Intent uploadIntent = new Intent(this, iScanListUploadActivity.class);
                        Bundle b = new Bundle();
                        b.clear();
                        ArrayList<String> rows = new ArrayList<>();
                        int rowCount = m_Grid.getRowCount();
                        int colCount = m_Grid.getColCount();
                        // row 0 is the header
                        for (int row = 1; row < rowCount; row++) {
                            String sRow = "";
                            sRow.concat(m_Grid.getText(row, 1));
                            for (int col = 1; col < colCount; col++) {
                                sRow = sRow + ":" + m_Grid.getText(row, col);
                            }
                            rows.add(sRow);
                        }
                        b.putStringArrayList("com.garrobex.serialmagic.gears.isldata2", rows);
                        uploadIntent.putExtras(b);
                        startActivityForResult(uploadIntent, 7);
                    }
                    if (bClearGrid) {
                        currentScanIndexRow = 0;
                        m_Grid.setRowCount(1);
                    }
                }
                break;

            case 11: // advanced settings
                try {
                    Thread.sleep(1000);
                } catch(Exception ee) {
                }
                loadPreferences();
                // fall through
            case 9: // about screen
                try {
                    Thread.sleep(1000);
                } catch(Exception ee) {
                }

                loadPreferences();
                runOnUiThread(returnRes);
                first_scan_after_setup_grid = true;
                runOnUiThread(returnRes);
				break;

			case 4: // BT message
		        if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String sMessage = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
                        sendMessage(sMessage);
                    } else Toast.makeText(this, "No payload", Toast.LENGTH_SHORT).show();
                }
                break;
        }
	}


	@Override
	public void onConfigurationChanged(Configuration paramConfiguration)
	  {
	    super.onConfigurationChanged(paramConfiguration);
	    Logger.gLogger.putt("SerialMagicGears.onConfigurationChanged\n");
	  }

	
}
