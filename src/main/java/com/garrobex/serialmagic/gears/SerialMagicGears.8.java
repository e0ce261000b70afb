package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;
import com.garrobex.loggerlib.Logger;
import java.util.Timer;
import java.util.TimerTask;

public class SerialMagicGears extends Activity {
    public static String MGPREFS;
    private int m_iStatus1;
    private boolean m_bWaitingForBluetooth;
    private static final boolean assertionsOff = false;

    public static final String[] TRIGGER_KEYS;

    private String m_strName1;
    private String m_strAddress1;
    int m_iConnectMode;
    Boolean bt_auto_reconnect;
    Integer action_byte;
    Integer start_byte;
    String m_strLastConnectedAddr;
    String m_strLastBlueSnapAddr;
    String m_strBsRemoteAddr;
    String m_strScannerSN;
    private Timer timerFirstCommand;
    Timer timerReconnectCnt, timerConnectionTime;
    private TimerTask taskFirstCommand;
    TimerTask taskReconnectCnt, taskConnectionTime;
    String strTrigger1, strTrigger2, strTrigger3, strTrigger4;
    Boolean vibrate_on_scan;
    Boolean showBatt;
    Messenger m_BluetoothService;
    Boolean packet_mode_on;
    Boolean logging_on;
    Boolean launch_on_reboot;
    Boolean check_for_NFC;
    Boolean save_scan;
    TimerTask taskFocus;
    Timer timerFocus;
    String last_address;
    String col1_name;
    Boolean send_bcast_scans;
    Boolean m_bRfidConstantRead;
    Boolean m_bDontPostDup;
    int m_iScanningTime, m_iIntervalTime;
    String m_strFormat;
    String m_strTAG;
    int m_iReconnectCntTimer;
    Button btnConnect;
    Boolean m_bReconnectButton;
    Runnable rn;
    long m_lConnectionTimeMins;
    Boolean m_bVolumeDownPressed;
    Boolean m_bIsActive;
    boolean m_bNoPost;

    private final Handler handler;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With no device address, every key goes straight to the default handling.
        if (null == m_strAddress1) {
            return super.onKeyUp(keyCode, event);
        }
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning true consumes the key so the system does not also act on it. A
                // volume-up press that is not a trigger falls through and is also tested against
                // TRIGGER_KEYS[2] and [3]. All four strTrigger fields must be non-null here.
                if (strTrigger1.contentEquals(TRIGGER_KEYS[1])
                        || strTrigger2.contentEquals(TRIGGER_KEYS[1])
                        || strTrigger3.contentEquals(TRIGGER_KEYS[1])
                        || strTrigger4.contentEquals(TRIGGER_KEYS[1])) {
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // This is reset on every volume-down release, and also on a volume-up release that
                // falls through to this case.
                m_bVolumeDownPressed = false;
                if (strTrigger1.contentEquals(TRIGGER_KEYS[2])
                        || strTrigger2.contentEquals(TRIGGER_KEYS[2])
                        || strTrigger3.contentEquals(TRIGGER_KEYS[2])
                        || strTrigger4.contentEquals(TRIGGER_KEYS[2])) {
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_SEARCH:
                if (strTrigger1.contentEquals(TRIGGER_KEYS[3])
                        || strTrigger2.contentEquals(TRIGGER_KEYS[3])
                        || strTrigger3.contentEquals(TRIGGER_KEYS[3])
                        || strTrigger4.contentEquals(TRIGGER_KEYS[3])) {
                    return true;
                }
                // Any other key code, or a search key that is not a trigger, goes to the default
                // handling.
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.gLogger.putt("SerialMagicGears.onNewIntent: %s\n", intent.getAction());

        // The configure request only acts when the status is 3 (connected). Otherwise it just
        // shows a toast.
        boolean start_config = intent.getBooleanExtra("com.garrobex.serialmagic.gears.start_config", false);

        if (start_config) {
            Logger.gLogger.putt("start scanner configure\n");
            if (m_iStatus1 == 3) {
                doConfigureScanner(null);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Device not connected",
                        Toast.LENGTH_LONG).show();
            }
        }
        // The intent is kept so that later getIntent calls, as in onResume, see this one instead
        // of the launch intent.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.apigears) {
            Intent api_gears_activity_intent = new Intent(SerialMagicGears.this,
                    ApiGearsActivity.class);
            startActivityForResult(api_gears_activity_intent, 11);
        } else if (item.getItemId() == R.id.btscan) {
            // show device list activity
            m_iConnectMode = 0;
            if (enableBluetooth()) {
                doConnect(false);
            } else {
                m_bWaitingForBluetooth = true;
            }
        } else if (item.getItemId() == R.id.btnWriteTag) {
            if (m_iStatus1 == 3) {
                if (isDeviceScanfobUHF(m_strName1)) {
                    if (isGenuine(m_strAddress1, m_strName1)) {
                        doShowWriteTagDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), "Connected device is not genuine ScanfobUHF or SerialMagicGears is unlicensed.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Connected device is not ScanfobUHF", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.btnMsg) {
            Intent send_message_intent = new Intent(this, SendMessageActivity.class);
            startActivityForResult(send_message_intent, 4);
        } else if (item.getItemId() == R.id.options) {
            // Posting is suppressed while the options screens are open.
            m_bNoPost = true;
            Intent options_tab1_intent = new Intent(SerialMagicGears.this, OptionsTab1.class);

            // Device name and address are passed only when a device is connected.
            if (m_iStatus1 == 3) {
                options_tab1_intent.putExtra("device_name", m_strName1);
                options_tab1_intent.putExtra("device_addr", m_strAddress1);
            }

            startActivityForResult(options_tab1_intent, 5);
        } else if (item.getItemId() == R.id.btnRegister) {
            Intent register_intent = new Intent(SerialMagicGears.this, RegisterActivity.class);
            register_intent.putExtra("com.garrobex.serialmagic.gears.reg_type", isRegistered());
            startActivityForResult(register_intent, 10);
        } else if (item.getItemId() == R.id.btnSettings) {
            try {
                // Some devices have no Bluetooth settings screen. The start then throws, and a
                // toast is shown in its place.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, 0);
            } catch (Exception e) {
                Toast.makeText(SerialMagicGears.this, "The Bluetooth settings is not present", Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.btnExit) {
            askForExit();
        } else if (item.getItemId() == R.id.btnAbout) {
            showSplash();
        } else if (item.getItemId() == R.id.btnMakeConnectBarcode) {
            showSelectDevice(2, false, "Select a device to make barcode");
        } else if (item.getItemId() == R.id.btnSetupBluesnap) {
            showSetupBluesnap();
        } else if (item.getItemId() == R.id.btnConfigureScanner) {
            if (m_iStatus1 == 3) {
                askForScannerSetup();
            } else {
                Toast.makeText(getApplicationContext(), "Device not connected", Toast.LENGTH_LONG).show();
            }
        } else {
            // Unknown items return false so the default menu handling runs.
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        // Preferences are written before super.onPause, and under the same lock that onResume
        // takes.
        synchronized (this) {
            Logger.gLogger.putt("SMG onPause\n");
            m_bIsActive = false;
            // Current settings are written to disk every time the activity leaves the foreground.
            savePreferences();
            super.onPause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (null != menu) {
            menu.findItem(R.id.btnSetupBluesnap).setVisible(true);
        }

        // Status 2 shows "connecting" and 3 shows "disconnect". Anything else shows "connect",
        // unless the reconnect button owns the button text.
        if (m_iStatus1 == 2) {
            menu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
            menu.findItem(R.id.btscan).setTitle(R.string.connecting);
            btnConnect.setText(R.string.connecting);
        } else if (m_iStatus1 == 3) {
            menu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_disconnect);
            menu.findItem(R.id.btscan).setTitle(R.string.disconnect);
            // BlueSnap setup is hidden only while a device is connected.
            menu.findItem(R.id.btnSetupBluesnap).setVisible(false);
            btnConnect.setText(R.string.disconnect);
        } else {
            menu.findItem(R.id.btscan).setIcon(R.drawable.ic_menu_connect);
            menu.findItem(R.id.btscan).setTitle(R.string.connect);
            if (!m_bReconnectButton) {
                btnConnect.setText(R.string.connect);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        synchronized (this) {
            super.onResume();
            Logger.gLogger.putt("SerialMagicGears.onResume\n");
            Log.i("SerialMagicGears", "+ ON RESUME +");
            m_bIsActive = true;
            Log.i("SerialMagicGears", getIntent().getBooleanExtra("com.garrobex.serialmagickeys.ABOUT", false) ? "About" : "not About");
            if (logging_on) ;
        }
    }

    public void onStart() {
        super.onStart();
        Logger.gLogger.putt("SMG onStart\n");
    }

    public void onStop() {
        Log.e("SMG", "onStop() invoked...");
        Logger.gLogger.putt("SMG onStop\n");
        m_bIsActive = false;
        super.onStop();
    }

    /*
     * Read the tag with given ID
     */
    public void readTag(int addr, int cnt, String strId) {
        // Message 130 asks the service to read length bytes from offset of the tag with this id. A
        // send failure is only printed.
        Message message = Message.obtain(null, 130);
        Logger.gLogger.putt("readTag: %s\n", strId);
        Bundle bundle = new Bundle();
        bundle.putString("id", strId);
        bundle.putInt("offset", addr);
        bundle.putInt("length", cnt);

        message.setData(bundle);
        message.arg1 = 0;
        try {
            m_BluetoothService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void savePreferences() {
        SharedPreferences mgPref = getSharedPreferences(MGPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor mgPrefEdit = mgPref.edit();

        // show_splash and install_shortcut are always stored as false, whatever their earlier
        // value.
        mgPrefEdit.putBoolean("show_splash", false); // Do not show any more
        // The Boolean and Integer fields are unboxed here, so each must be non-null or this
        // throws.
        mgPrefEdit.putBoolean("bt_auto_reconnect", bt_auto_reconnect);
        mgPrefEdit.putBoolean("packet_mode_on", packet_mode_on);
        mgPrefEdit.putBoolean("logging", logging_on);
        mgPrefEdit.putInt("action_byte", action_byte);
        mgPrefEdit.putInt("start_byte", start_byte);
        mgPrefEdit.putString("btsn", m_strScannerSN);
        mgPrefEdit.putString("last_addr", m_strLastConnectedAddr);
        mgPrefEdit.putString("last_bluesnap_addr", m_strLastBlueSnapAddr);
        mgPrefEdit.putString("bluesnap_remote_addr", m_strBsRemoteAddr);
        mgPrefEdit.putBoolean("vibrate_on_scan", vibrate_on_scan);
        mgPrefEdit.putBoolean("launch_on_reboot", launch_on_reboot);
        mgPrefEdit.putBoolean("check_for_NFC", check_for_NFC);
        mgPrefEdit.putString("col1_name", col1_name);
        mgPrefEdit.putBoolean("send_bcast_scans", send_bcast_scans);
        mgPrefEdit.putBoolean("install_shortcut", false);
        mgPrefEdit.putBoolean("rfid_constant_read", m_bRfidConstantRead);
        if (last_address != "") {
            mgPrefEdit.putString("last_address", last_address);
            Logger.gLogger.putt("Stored last address: %s\n", last_address);
        }
        mgPrefEdit.putBoolean("save_scan", save_scan);

        // commit writes synchronously, so the values are on disk when this returns.
        mgPrefEdit.commit();
    }

    /**
     * Enable/disable scanner constant read mode
     */
    public void setConstantRead(boolean bEnable) {
        Logger.gLogger.putt("setConstantRead\n");
        // The progress dialog is shown only when constant read is turned on. arg2 carries the
        // on/off flag as 1 or 0.
        if (bEnable) {
            showProgressDialog(SerialMagicGears.this, 42, "Waiting for tag...");
        }
        Message message = Message.obtain(null, 142);
        message.arg1 = 0;
        message.arg2 = bEnable ? 1 : 0;
        try {
            m_BluetoothService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    AlertDialog.Builder alertDlg;

    protected void showAlert(String strTitle, String strMsg) {
        Logger.gLogger.putt("showAlert");

        alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(strTitle);
        alertDlg.setMessage(strMsg);
        alertDlg.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Logger.gLogger.putt("Settings is pressed");
                try {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "The Bluetooth settings is not present", Toast.LENGTH_LONG).show();
                }
            }
        });
        alertDlg.setNegativeButton("Connect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Logger.gLogger.putt("Connect is pressed");
                try {
                    // last_address must be set before Connect is pressed. Otherwise an
                    // AssertionError is thrown, and because it is an Error, the Exception handler
                    // below does not catch it.
                    if (!assertionsOff && last_address == null) {
                        throw new AssertionError();
                    }
                    connectDisconnect(last_address, 0, 1);
                } catch (Exception e) {
                    Logger.gLogger.putt("try to connect to device exception: %s", e.toString());
                }
            }
        });
        alertDlg.show();
    }

    void showSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
    }

    void startConnectionTimer(int delay, int period) {
        // The counter restarts at zero and goes up by one every period. The handler gets message
        // 14 so the display is updated on the handler's thread. Each call makes a new Timer, so
        // stopConnectionTimer should be called first to avoid two timers counting.
        m_lConnectionTimeMins = 0;
        taskConnectionTime = new TimerTask() {
            public void run() {
                ++m_lConnectionTimeMins;
                try {
                    handler.obtainMessage(14).sendToTarget();
                } catch (Exception e) {
                    Logger.gLogger.putt("update connection time exceeption: %s\n", e.toString());
                    Logger.gLogger.putt("stack: %s\n", Log.getStackTraceString(e));
                }
            }
        };
        timerConnectionTime = new Timer();
        timerConnectionTime.scheduleAtFixedRate(taskConnectionTime, delay, period);
    }

    void startFirstCommandTimer(int delay, int period) {
        Logger.gLogger.putt("startFirstCommandTimer (%d)\n", delay);
        taskFirstCommand = new TimerTask() {
            public void run() {
                Logger.gLogger.putt("send First command\n");
                // scheduleAtFixedRate is used, but the task cancels itself and its timer on the
                // first run, so the first command is sent only once.
                taskFirstCommand.cancel();
                timerFirstCommand.cancel();

                // The order of these checks matters. ScanfobHF and ScanfobUHF are kept out of the
                // plain Scanfob branch so they reach the RFID configuration below. A name that
                // matches no branch sends nothing.
                if (isDeviceFS900(m_strName1)) {
                    Logger.gLogger.putt("try to setup FS900 options\n");
                    try {
                        Message message = Message.obtain(null, 105);
                        Bundle bundle = new Bundle();
                        bundle.putString("tag_type", m_strTAG);
                        bundle.putString("posting_format", m_strFormat);
                        bundle.putBoolean("rfid_constant_read", m_bRfidConstantRead);
                        bundle.putBoolean("rfid_dont_post_dup", m_bDontPostDup);
                        bundle.putInt("rfid_scanning_time", m_iScanningTime);
                        bundle.putInt("rfid_interval_time", m_iIntervalTime);

                        message.setData(bundle);
                        message.arg1 = 0;

                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
                    }
                } else if (isDeviceIdBlue(m_strName1)) {
                    // For IdBlue the device name is kept as the scanner serial number, which
                    // savePreferences stores under "btsn".
                    m_strScannerSN = m_strName1;
                    Message message = Message.obtain(null, 110);

                    message.arg1 = 0;
                    try {
                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (isDeviceKDC(m_strName1)) {
                    Logger.gLogger.putt("KDC scanner type is used\n");
                    Message message = Message.obtain(null, 118);

                    message.arg1 = 0;
                    try {
                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if ((isDeviceScanfob(m_strName1) || isDeviceScanfob2Di(m_strName1)) &&
                        !isDeviceScanfobHF(m_strName1) && !isDeviceScanfobUHF(m_strName1)) {
                    Logger.gLogger.putt("another scanner type is used\n");
                    Message message = Message.obtain(null, 108);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_batt", showBatt);
                    message.arg1 = 0;
                    message.setData(bundle);
                    try {
                        m_BluetoothService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (isDeviceIP30(m_strName1) || isDeviceScanfobUHF(m_strName1) ||
                        isDeviceScanfobHF(m_strName1) || isDeviceScanfobN330B(m_strName1) ||
                        isDeviceUhfReader1128(m_strName1) || isDeviceVWand(m_strName1)) {
                    Logger.gLogger.putt("RFID scanner type is used\n");
                    doConfigureRfidScanner();
                }
            }
        };
        timerFirstCommand = new Timer();
        timerFirstCommand.scheduleAtFixedRate(taskFirstCommand, delay, period);
    }

    void startFocusTimer(int delay, int period) {
        // Sends the focus broadcast every period until stopFocusTimer is called.
        taskFocus = new TimerTask() {
            public void run() {
                Intent intent2 = new Intent("com.garrobex.serialmagic.gears.action.FOCUS");
                sendBroadcast(intent2);
            }
        };

        timerFocus = new Timer();
        timerFocus.scheduleAtFixedRate(taskFocus, delay, period);
    }

    void startReconnectCntTimer(int delay, int period, int count) {
        m_iReconnectCntTimer = count;
        taskReconnectCnt = new TimerTask() {
            public void run() {
                --m_iReconnectCntTimer;
                // The last tick stops the timer but still runs rn, so the UI also sees the count
                // reach zero. rn must be set before the timer starts, and it always runs on the UI
                // thread.
                if (m_iReconnectCntTimer <= 0) {
                    stopReconnectCntTimer();
                }
                runOnUiThread(rn);
            }
        };
        timerReconnectCnt = new Timer();
        timerReconnectCnt.scheduleAtFixedRate(taskReconnectCnt, delay, period);
    }


    void stopConnectionTimer() {
        Logger.gLogger.putt("stopConnectionTimer\n");
        // The cancelled Timer cannot be rescheduled. startConnectionTimer builds a new one.
        m_lConnectionTimeMins = 0;
        if (taskConnectionTime != null) {
            taskConnectionTime.cancel();
        }
        if (timerConnectionTime != null) {
            timerConnectionTime.cancel();
        }
    }

    void stopFirstCommandTimer() {
        Logger.gLogger.putt("stopFirstCommandTimer\n");
        if (taskFirstCommand != null) {
            taskFirstCommand.cancel();
        }
        if (timerFirstCommand != null) {
            timerFirstCommand.cancel();
        }
    }

    void stopFocusTimer() {
        // There is no null check, so startFocusTimer must have run before this is called.
        taskFocus.cancel();
        timerFocus.cancel();
    }

    void stopReconnectCntTimer() {
        Logger.gLogger.putt("stopReconnectCntTimer\n");
        // The fields are cleared, so a second call, such as from the timer's own last tick, does
        // nothing.
        if (taskReconnectCnt != null) {
            taskReconnectCnt.cancel();
            taskReconnectCnt = null;
        }
        if (timerReconnectCnt != null) {
            timerReconnectCnt.cancel();
            timerReconnectCnt = null;
        }
    }

    public void writeId(String strId) {
        // Message 128 carries the tag id under the "tag" key. m_BluetoothService must be bound
        // before this is called.
        Message message = Message.obtain(null, 128);
        Logger.gLogger.putt("writeId: %s\n", strId);
        Bundle bundle = new Bundle();
        bundle.putString("tag", strId);
        message.setData(bundle);
        message.arg1 = 0;
        try {
            m_BluetoothService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


}
