/*
 * Watches input-method changes and Bluetooth broadcasts so the user is prompted to pick this
 * keyboard when a matching device connects. An input-method change closes an open MessageActivity
 * and its status notification. It then stores in the default shared preferences, under
 * "ShowDialog", whether the new default input method equals IMEDIA_SK. On an ACL connection from a
 * device whose name contains "iMedia", while another keyboard is default and the flag is false,
 * the flag is set, a status notification is posted and MessageActivity is started. The stored flag
 * is the state shared between the two branches, so the prompt appears once per switch away from
 * this keyboard.
 */
package com.garrobex.serialmagickeys;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.widget.Toast;

public class MyBluetoothReceiver1 extends BroadcastReceiver {
    /**
     * Fetched again in every onReceive call, and reused by updateStatusNotificationFilter, which
     * posts nothing while it is null.
     */
    NotificationManager mNotificationManager;

    /**
     * Both notification methods post under this id and the input-method branch cancels it, so a
     * newer post replaces the older one.
     */
    private static int STATUS_NOTIFICATION_ID = 1;  
    
    /**
     * Compared with the Secure DEFAULT_INPUT_METHOD setting, which holds the package/class
     * component name of the current keyboard.
     */
    String IMEDIA_SK = "com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard";
    
    /**
     * Mirrors the "ShowDialog" preference: true means the prompt was already shown or is not
     * needed.
     */
    boolean bShowDialog = false;
    
    SharedPreferences sp;
    
    @Override
    public void onReceive(Context context, Intent intent) {
         /* This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast. 
         */
    	mNotificationManager = (NotificationManager) context.getSystemService
			    	(Context.NOTIFICATION_SERVICE);
    	
        String iName = "";
        String action = intent.getAction();
        
        if(action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)){
        	
        	// Any prompt still open is stale once the input method changes, so it is closed
        	// through its handler and its notification is removed.
        	if(MessageActivity.isActivate != 0){
		    	MessageActivity.getHandler().sendEmptyMessage(MessageActivity.STATUS_CLOSE);
		    	
		    	if(mNotificationManager!= null)
		    		mNotificationManager.cancel(STATUS_NOTIFICATION_ID);
        	}

	        String defaultInputMethod = Secure.getString(context.getContentResolver(), 
	        		Secure.DEFAULT_INPUT_METHOD);
	        
	        
	        // False when another keyboard became default, so the next matching connection prompts
	        // again. True when this keyboard is chosen, which keeps the prompt from showing.
	        if(!defaultInputMethod.equals(IMEDIA_SK)){
	        	bShowDialog = false;
	        }
	        else{
	        	bShowDialog = true;
	        }
	        
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			Editor ed = sp.edit();
			ed.putBoolean("ShowDialog", bShowDialog);
			// commit writes synchronously, so a connection broadcast handled right after reads the
			// new value.
			ed.commit();
		     
        }
        else{ // for BlueTooth devices
	        
	        
	        // ACL and discovery broadcasts carry the device in EXTRA_DEVICE. Without one, iName is
	        // "None", which fails the name test below.
	        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        if(device != null){
	        	iName = device.getName();
	        	SoftKeyboard.gLogger.putt("Bluetooth Device =" +
	        			device.getName());
	        }
	        else{
	        	iName = "None";
	        }
	        
	        // getName may return null. The test is a case-sensitive substring match, so "My iMedia
	        // 2" matches and "imedia" does not.
	        if(iName != null && iName.indexOf("iMedia")>= 0){
		        if(BluetoothDevice.ACTION_ACL_CONNECTED
		        		.equals(action)) {
		        	String defaultInputMethod = Secure.getString(context.getContentResolver(), 
					        		Secure.DEFAULT_INPUT_METHOD);
		        	if(!defaultInputMethod.equals(IMEDIA_SK)){
		        		sp = PreferenceManager
		        		        .getDefaultSharedPreferences(context);
		        		
		        		// A missing key reads as false, meaning this device has not been prompted
		        		// since the last switch away from this keyboard.
		        		bShowDialog = sp.getBoolean("ShowDialog", false);
		        		
		        		// The flag is committed before the prompt is shown, so further connections
		        		// stay silent until the input method changes again.
		        		if(!bShowDialog){
		        			bShowDialog = true;
		        			Editor ed = sp.edit();
		        			ed.putBoolean("ShowDialog", bShowDialog);
		        			ed.commit();
		        										 		       

					       updateStatusNotificationFilter(context, "SMKeyboard", 
					                                     "Select 'SerialMagic Keys'" );
					        
					       Intent messageIntent = new Intent(
					    		  context, MessageActivity.class);
					        
					       // The receiver's context is not an activity, so starting one from it
					       // needs a new task.
					       messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        
					       context.startActivity(messageIntent);
		        		}		     
		        	}
		     		           	
		        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
		        		.equals(action)) {
		     		          
		        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
		        		.equals(action)) {
		        	Toast.makeText(context.getApplicationContext(), 
		        		           "Bluetooth DISCONNECT_REQUESTED: "+
		        			        device.getName(), 
					        		Toast.LENGTH_LONG).show();
		        } else if (BluetoothDevice.ACTION_FOUND
		                .equals(action)) {
		        	Toast.makeText(context.getApplicationContext(), 
		        		           "Bluetooth ACTION_FOUND: "+
		        			        device.getName(), 
					        		Toast.LENGTH_LONG).show();
		        }
	        }
        }
    }
  
	/**
	 * Updates the status notification filter.
	 */
	protected void updateStatusNotificationFilter(Context context, 
			String contentTitle, String msg) {
			SoftKeyboard.gLogger.putt("MobileGrid.updateStatusNotificationFilter\n");
		int icon = -1;
		
		// Nothing is posted unless onReceive has already set the manager. Tapping the notification
		// opens MessageActivity, and CLEAR_TOP with SINGLE_TOP reuses an instance already on top.
		if (mNotificationManager != null) {
			icon = R.drawable.icon_status_red_anim;
			final Notification notification = new Notification(icon, msg, 
																System.currentTimeMillis());
			Context appContext = context.getApplicationContext();
			Intent notificationIntent = 
							new Intent(context, MessageActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and flags 0, an existing matching PendingIntent is returned as
			// it is.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
								notificationIntent, 
                					0);
			notification.setLatestEventInfo(appContext, 
																	contentTitle, msg, contentIntent);
			mNotificationManager.notify(STATUS_NOTIFICATION_ID, notification);
		}
	}
	
    /**
     * A builder-based variant that auto-cancels when tapped. The later setSmallIcon call replaces
     * the launcher icon. FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent.
     */
    @SuppressLint({ "NewApi", "NewApi" })
	protected void updateStatusNotificationFilter1(Context context, 
			String contentTitle, String msg) {
		int icon = -1;
		
			icon = R.drawable.icon_status_red_anim;
			Intent notificationIntent = 
							new Intent(context, MessageActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
								notificationIntent, 
								PendingIntent.FLAG_CANCEL_CURRENT);
			
			NotificationManager mNotificationManager = 
		    		 (NotificationManager) context.
		    			     getSystemService(Context.NOTIFICATION_SERVICE);
			
			  
				context.getResources();
				Notification.Builder builder = new Notification.Builder(context);

				builder.setContentIntent(contentIntent)
				            .setSmallIcon(R.drawable.ic_launcher)
				            .setSmallIcon(icon)
				            .setTicker("Ticker")
				            .setWhen(System.currentTimeMillis())
				            .setAutoCancel(true)
				            .setContentTitle(contentTitle)
				            .setContentText(msg);

				// getNotification is the older name of Notification.Builder.build.
				Notification n = builder.getNotification();

				mNotificationManager.notify(STATUS_NOTIFICATION_ID, n);
		
	}
    
}
