package com.garrobex.serialmagic.gears;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.UUID;

public class SerialMagicGears extends Activity {
	ArrayList<String> notify_list;
	
	private String m_strAddress1;	// Device address
	private String m_strName1;	// Device name
	private int m_iStatus1;		// Connection state, see BluetoothThread class

    String last_address;
	Boolean bt_auto_reconnect; 
	
	final Messenger mMessenger;
	Messenger m_BluetoothService;
	DataFilter m_DataFilter;

	private BluetoothAdapter m_BtAdapter;
	UUID m_UUID = UUID.randomUUID();
	Boolean m_bManualConnect;
	Boolean m_bRfidConstantRead;
	private boolean m_bWaitingForBluetooth;
	int m_iMaxReconnectRetryNum;
    
	class SMGBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("SMG", "onReceive(): " + action);
			
			if (action.equals("com.garrobex.serialmagic.gears.action.CONNECTIONQUERY")) {
				sendStatusMessage(BluetoothThread.getStateString(m_iStatus1));
			} else if(action.equals("com.garrobex.serialmagic.gears.action.STATEQUERY")) {
				Intent broadcast_intent = new Intent("com.garrobex.serialmagic.gears.action.STATEREPLY"); 
				if(m_iStatus1 == 3) {
					broadcast_intent.putExtra("state", "connected");
					broadcast_intent.putExtra("device", m_strName1);					
				} else {
					broadcast_intent.putExtra("state", "not connected");
					broadcast_intent.putExtra("device", "none");
				}
				
				sendBroadcast(broadcast_intent);
			} else if (action.equals("com.garrobex.serialmagic.gears.action.REGISTER")) {
				String c = intent.getStringExtra("class");
				
				if (!notify_list.contains(c)) {
					notify_list.add(c);
					Log.e("SMG", "Registered slave: " + c);
				} 
				else {
					Log.e("SMG", "Duplicate slave request for " + c);
				}
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.UNREGISTER")) {
				String c = intent.getStringExtra("class"); 
				notify_list.remove(c); 

				Log.e("SMG", "Unregistered slave: " + c);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.OPEN")) {
			    Logger.gLogger.putt("Broadcast message: SM_OPEN\n");			    
			} 
			else if (action.equals("com.garrobex.serialmagic.gears.action.STARTRAWSESSION")) {
			    Log.d("SMG", "START RAW session");
			    Logger.gLogger.putt("Broadcast message: SM_BCAST_STARTRAWSESSION\n");

				Message m = Message.obtain(null, 132, 1, 0);
				try
				{
					m_BluetoothService.send(m);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			} 
			else if (action.equals("com.garrobex.serialmagic.gears.action.STOPRAWSESSION")) {
			    Log.d("SMG", "STOP RAW session");
                Logger.gLogger.putt("Broadcast message: SM_BCAST_STOPRAWSESSION\n");

				Message m = Message.obtain(null, 132, 0, 0);
				try
				{
					m_BluetoothService.send(m);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			} 
			else if (action.equals("com.garrobex.mobilelist.action.STATEQUERY")) {
				String publicAppName = intent.getStringExtra("appname");
				Logger.gLogger.putt("Broadcast message: SM_BCAST_APP_STATE_QUERY from %s\n", publicAppName);
				if(publicAppName != null && publicAppName.contentEquals("SerialMagic Gears")) {
					Logger.gLogger.putt("received UUID %s\n", intent.getStringExtra("UUID"));
					Logger.gLogger.putt("current UUID %s\n", m_UUID.toString());
				}
				Intent broadcast_intent = new Intent("com.garrobex.mobilelist.action.STATEREPLY"); 
                broadcast_intent.putExtra("appname", "SerialMagic Gears");
                broadcast_intent.putExtra("UUID", m_UUID.toString());
                sendBroadcast(broadcast_intent);				
			}
			else if (action.equals("com.garrobex.mobilelist.action.STATEREPLY")) {
				String publicAppName = intent.getStringExtra("appname");
				
				if (publicAppName != null && publicAppName.contentEquals("SerialMagic Gears")) {
					String stringUuid = intent.getStringExtra("UUID");
					if (stringUuid != null) {
						UUID receivedUUID = UUID.fromString(stringUuid);
						// another running copy answered: close this instance
						if (receivedUUID.compareTo(m_UUID) != 0) {
							Logger.gLogger.putt("Found another SMG copy with UUID: %s\n", stringUuid);
							Toast.makeText(getApplicationContext(), "SerialMagic Gears already running, this instance will close", Toast.LENGTH_LONG).show();
							finish();
						}
					}
				}
				else {
					askForOtherApp(intent.getStringExtra("appname"));
				}
			}
			else if (action.equals("com.garrobex.mobilelist.action.EXITQUERY")) {
				String publicAppName = intent.getStringExtra("appname");
				Logger.gLogger.putt("Broadcast message: SM_BCAST_APP_EXIT_QUERY (%s)\n", publicAppName);
				if(publicAppName != null && publicAppName.contentEquals("SerialMagic Gears") == false) {
					   Exit();
				}
			} 
			else if (action.equals("com.garrobex.nfccontact.action.SCAN")) {
	            String scanbytes = intent.getStringExtra("scan");
	              
	            Logger.gLogger.putt("received NFC scan: %s\n", scanbytes);
	            if(m_DataFilter.isNew(scanbytes) == false) {
	                Logger.gLogger.putt("data filtered\n");
	                return;
	            }
	            
	            doMsgPost("", "", scanbytes);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.CONNECT"))
			{
				Log.d("SMG", "onReceive: SM_CONNECT_GLOBAL_EVENT");
                Logger.gLogger.putt("SMG onReceive: SM_CONNECT_GLOBAL_EVENT\n");
				m_strAddress1 = intent.getStringExtra("address");
				m_strName1 = intent.getStringExtra("name");
				String state = intent.getStringExtra("action");
				m_iMaxReconnectRetryNum = intent.getIntExtra("reconnect_num", -1);
				Log.d("SMG", "state:" + state + ", device: " + m_strAddress1);
                if(state.equals("disconnect")) {
                    Logger.gLogger.putt("state: disconnect\n");
                    if(last_address != null) {
                        Logger.gLogger.putt("SMG disconnect from %s\n", m_strAddress1);
                        Log.d("SMG", "disconnect from " + m_strAddress1 + ", current is " + last_address);                    
                        if(last_address.equals(m_strAddress1) == true) {
                            connectDisconnect(m_strAddress1, 0, 0);                
                        }
                    }
                }
				else if (state.equals("connect"))
				{
				    Logger.gLogger.putt("state: connect\n");
                    try
					{
                        last_address = m_strAddress1;
				        Logger.gLogger.putt("Try to connect to address %s\n", m_strAddress1);
						Log.e("SMG", "Try to connect to address " + m_strAddress1);

						assert(m_strAddress1 != null && m_strAddress1.length() > 0);
						m_bManualConnect = false;
						connectDisconnect(m_strAddress1, 0, 1);
					} catch (Exception e)
					{
						return;
					}
				}
			} else if (action.equals("com.garrobex.serialmagickeys.action.HOTKEY"))
			{
				int key_code = intent.getIntExtra("hotkey", 0);
				Logger.gLogger.putt("hotkey from SMK: %d\n", key_code);
				processHotKey(key_code);
			} else if (action.equals("com.garrobex.serialmagic.gears.action.SENDDATA"))
			{
				byte [] buf = intent.getByteArrayExtra("data");
				Logger.gLogger.putt("send data from application:\n");
				Logger.gLogger.putHex(buf);
				sendMessage(buf);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.WRITETAG")) {
				String text = intent.getStringExtra("data");
				String id = intent.getStringExtra("epc");
				int offset = intent.getIntExtra("offset", 0);
				writeTag(offset, id, text);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.WRITEEPC")) {
				String id = intent.getStringExtra("epc");
				writeId(id);
			}
			else if (action.equals("com.garrobex.serialmagic.gears.action.READTAG")) {
				String id = intent.getStringExtra("epc");
				int offset = intent.getIntExtra("offset", 0);
				int quantity = intent.getIntExtra("length", 1);
				
				if (id == null) {
					Toast.makeText(getApplicationContext(), "EPC can't be empty for reading User Data.", Toast.LENGTH_LONG).show();
				} else {
					readTag(offset, quantity, id);
				}
				 
			} else if (action.equals("com.garrobex.serialmagic.gears.action.RECONNECT")) {
                bt_auto_reconnect =  intent.getBooleanExtra("reconnect", bt_auto_reconnect);
                savePreferences();					
				if (!m_BtAdapter.isEnabled()) {
					m_bWaitingForBluetooth = false;
					enableBluetooth();
				}
		        
				try {
					Message m = Message.obtain(null, 138);
					Bundle mb = new Bundle();
					mb.putBoolean("auto_reconnect", bt_auto_reconnect);
					mb.putInt("reconnect_num", m_iMaxReconnectRetryNum);
					m.replyTo = mMessenger;
					m.setData(mb);
					m_BluetoothService.send(m);	
				} catch (RemoteException e) {
		            Logger.gLogger.putt("exception in sending message to service: %s\n", e.toString());
				}
			} else if (action.equals("com.garrobex.serialmagic.gears.action.SETCONSTANTREAD")) {
                Logger.gLogger.putt("command SM_BCAST_SET_CONSTANTREAD\n");
                
			    m_bRfidConstantRead = intent.getBooleanExtra("value", m_bRfidConstantRead);
			    savePreferences();
			    
			    if(m_iStatus1 == 3) {
			        doConfigureRfidScanner();
			    }
			} else if (action.equals("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD")) {
                Logger.gLogger.putt("command SM_BCAST_GET_CONSTANTREAD\n");

                Intent broadcast_intent = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE"); 
                broadcast_intent.putExtra("value", m_bRfidConstantRead);
                sendBroadcast(broadcast_intent);
			}			
			else if (action.equals("com.garrobex.serialmagic.gears.action.TRIGGERSCAN")) {
			    Logger.gLogger.putt("command SM_BCAST_TRIGGERSCAN\n");			    
			    doSendScanCommand();
			}
            else if (action.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND")) {
                byte [] nativecmd = intent.getByteArrayExtra("data");
                Logger.gLogger.putt("command SMK:\n");
                Logger.gLogger.putHex(nativecmd);
                sendMessage(nativecmd);
            }
            else if (action.equals("com.garrobex.serialmagickeys.action.LOG_CLOSED")) {
                Logger.gLogger.putt("ACTION_IME_BROADCAST_LOG_CLOSED\n");
            }
		    else
		    {
		        Log.e("SMG", "Ignornig intent - not interested");
		        return;
		    }
		}
	};
	

	public void writeTag(int offset, String tagId, String tagText) {
		Message m = Message.obtain(null, 129);
		serviceEnableLogging();
		Logger.gLogger.putt("writeTag: %s, %s\n", tagId, tagText);
		Bundle mb = new Bundle();
		mb.putString("tag", tagText);
		mb.putString("id", tagId);
		mb.putInt("offset", offset);
		m.setData(mb);
		m.arg1 = 0;
		
		try
		{
			m_BluetoothService.send(m);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	class OnlySQLJournalFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{	
			File f = new File(dir, name);
			// accept only empty SQL journal files
			if (name.toLowerCase().endsWith(".sql-journal") && f.length() == 0)
			{	
				return true;
			}
			return false;
		}
	}
}
