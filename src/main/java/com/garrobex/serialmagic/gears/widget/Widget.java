/*
 * Home-screen widget that shows the serial device's name and connection status and turns taps into
 * connect or disconnect requests. The device name, address and status live in static fields, so
 * they carry over between the provider instances that Android creates for each broadcast. onUpdate
 * builds the views: the icon opens the main activity, and the label sends ACTION_WIDGET_CONNECT
 * back to this provider. onReceive takes SM_BCAST_CONNECTION broadcasts, stores their state and
 * redraws the widget. A connect tap either broadcasts SM_CONNECT_GLOBAL_EVENT or, when no device
 * address is known, launches the app.
 */
package com.garrobex.serialmagic.gears.widget;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class Widget extends AppWidgetProvider {
	
	/**
	 * These values are compared with the "state" extra of connection broadcasts to choose the hint
	 * text and the tap command.
	 */
	private static String STATUS_DISCONNECTED = "Disconnected";
	private static String STATUS_FAIL = "Fail";
	private static String STATUS_CONNECTING = "Connecting";
	private static String STATUS_CONNECTED = "Connected";
	private static String STATUS_LOST = "Lost";
	
	public final static String SM_CONNECT_GLOBAL_EVENT = "com.garrobex.serialmagic.gears.action.CONNECT";
	public final static String SM_BCAST_CONNECTION = "com.garrobex.serialmagic.gears.action.CONNECTION";
	public final static String SM_BCAST_REGISTER = "com.garrobex.serialmagic.gears.action.REGISTER";
	public final static String SM_BCAST_UNREGISTER = "com.garrobex.serialmagic.gears.action.UNREGISTER";
	
	public static String ACTION_WIDGET_LAUNCH_SMG = "com.garrobex.serialmagic.gears.widget.ACTION_WIDGET_LAUNCH_SMG"; 
	public static String ACTION_WIDGET_CONNECT = "com.garrobex.serialmagic.gears.widget.ACTION_WIDGET_CONNECT"; 
	
	/**
	 * "--" means no device is known yet. A connect tap in that state launches the app rather than
	 * sending a connect request.
	 */
	private static String m_strDeviceName = "--";
	private static String m_strDeviceAddr = "--";
	private static String m_strStatus = STATUS_DISCONNECTED;
	
	/**
	 * Belongs to each instance and starts as null in a new one, so onReceive rebuilds it through
	 * onUpdate before anything can call updateWidget.
	 */
	private RemoteViews m_remoteViews = null;
	
	/**
	 * Broadcasts the command together with the current address and name. FLAG_CANCEL_CURRENT
	 * cancels any matching earlier PendingIntent before the new one is created and sent.
	 */
	private void doConnectDisconnect(Context context, String action) {
		Log.d("SMGWidget", "doConnectDisconnect:" + action + "-" + m_strDeviceAddr);
		Intent connectIntent = new Intent(SM_CONNECT_GLOBAL_EVENT);
		
		connectIntent.putExtra("action", action);
		connectIntent.putExtra("address", m_strDeviceAddr);
		connectIntent.putExtra("name", m_strDeviceName);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, connectIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		try {
			pi.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP reuses the
	 * activity when it is already on top.
	 */
	private void doLaunchSMG(Context context) {
		
		Intent activityLaunch = new Intent(Intent.ACTION_MAIN);
		activityLaunch.setComponent(ComponentName.unflattenFromString("com.garrobex.serialmagic.gears" +
				"/com.garrobex.serialmagic.gears.SerialMagicGears"));
		activityLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		activityLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
		
		PendingIntent pi = PendingIntent.getActivity(context, 0, activityLaunch, 0);
		
		try {
			pi.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Hints follow the status: Disconnected, Fail and Lost show "connect", while Connecting and
	 * Connected show "disconnect". Any other status keeps the previous hint text. The update goes
	 * to every widget of this provider.
	 */
	private void updateWidget(Context context) {
		
		Log.d("SMGWidget", "updateWidget: "+m_strDeviceName+","+m_strDeviceAddr+","+m_strStatus);
		m_remoteViews.setTextViewText(R.id.device, m_strDeviceName);
		m_remoteViews.setTextViewText(R.id.status, m_strStatus);
		if (m_strStatus.contentEquals(STATUS_DISCONNECTED)) {
			m_remoteViews.setTextViewText(R.id.action, "Tap here to connect");
		}
		else if (m_strStatus.contentEquals(STATUS_FAIL)) {
			m_remoteViews.setTextViewText(R.id.action, "Tap here to connect");
		}
		else if (m_strStatus.contentEquals(STATUS_CONNECTING)) {
			m_remoteViews.setTextViewText(R.id.action, "Tap here to disconnect");
		}
		else if (m_strStatus.contentEquals(STATUS_CONNECTED)) {
			m_remoteViews.setTextViewText(R.id.action, "Tap here to disconnect");
		}
		else if (m_strStatus.contentEquals(STATUS_LOST)) {
			m_remoteViews.setTextViewText(R.id.action, "Tap here to connect");
		}
		
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(context, Widget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, m_remoteViews);
	}

	// Called when the intent is broadcasted to the widget
	public void onReceive(Context context, Intent intent) {
		
		// A new provider instance builds its views with their click intents, as onUpdate does.
		if (m_remoteViews == null) onUpdate(context, AppWidgetManager.getInstance(context), null);
		final String action = intent.getAction();
		Log.d("SMGWidget", "onReceive: " + action);

		if (ACTION_WIDGET_LAUNCH_SMG.equals(action)) {
			
            String strMsg = "null";

            try {
                strMsg = intent.getStringExtra("msg");
            }
            catch (NullPointerException npe) {
                Log.e("Error", "msg = null");
            }

            Toast.makeText( context, strMsg, Toast.LENGTH_SHORT).show();
		}
		else if (ACTION_WIDGET_CONNECT.equals(action)) {
			Log.d("SMGWidget", "status: " + m_strStatus);
			String cmd = "disconnect";
			// Uses substring checks, and an empty status also counts as disconnected. For example,
			// "Lost" yields "connect", while "Connected" keeps "disconnect". With no usable
			// address, the app is launched and the method returns early, still calling
			// super.onReceive.
			if ((m_strStatus.length() == 0) || (m_strStatus.contains(STATUS_DISCONNECTED))
					|| (m_strStatus.contains(STATUS_LOST)) || (m_strStatus.contains(STATUS_FAIL))) {
				cmd = "connect";
				if ((m_strDeviceAddr == null) || (m_strDeviceAddr.length() == 0) || (m_strDeviceAddr.contentEquals("--"))) {
					doLaunchSMG(context);
					super.onReceive(context, intent);
					return;
				}
			}
			doConnectDisconnect(context, cmd);
			
		}
		else if (SM_BCAST_CONNECTION.equals(action)){
			m_strStatus = intent.getStringExtra("state");
			m_strDeviceName = intent.getStringExtra("device_name");
			m_strDeviceAddr = intent.getStringExtra("device_addr");
			Log.d("SMGWidget", "state: " + m_strStatus);
			Log.d("SMGWidget", "device name: " + m_strDeviceName);
			Log.d("SMGWidget", "device addr: " + m_strDeviceAddr);
			// A missing name becomes "not detected" and a missing address becomes "", which makes
			// a later connect tap launch the app.
			if (m_strDeviceName == null) m_strDeviceName = "not detected"; 
			if (m_strDeviceAddr == null) m_strDeviceAddr = "";
			updateWidget(context);
		}
		// AppWidgetProvider.onReceive dispatches the standard widget actions, such as
		// APPWIDGET_UPDATE, to onUpdate.
		super.onReceive(context, intent);
	}
	
	/**
	 * Rebuilds the views and both click intents each time it runs. appWidgetIds is never read,
	 * which lets onReceive pass null.
	 */
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		
		m_remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		Log.d("SMGWidget", "onUpdate");

		Intent active = new Intent(Intent.ACTION_MAIN);
		active.setComponent(ComponentName.unflattenFromString("com.garrobex.serialmagic.gears" +
				"/com.garrobex.serialmagic.gears.SerialMagicGears"));
		active.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		active.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Register an onClickListener
		PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, active, 0);

		m_remoteViews.setOnClickPendingIntent(R.id.icon, actionPendingIntent);
		
		// Register an onClickListener
		Intent intent = new Intent(context, Widget.class);
		
		// The "msg" extra rides on this tap intent, but only ACTION_WIDGET_LAUNCH_SMG shows "msg"
		// as a toast.
		intent.setAction(ACTION_WIDGET_CONNECT);
		intent.putExtra("msg", "Connect to device Scanfob");
		
		actionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		m_remoteViews.setOnClickPendingIntent(R.id.label, actionPendingIntent);
		
		// Push update for this widget to the home screen
		updateWidget(context);
	}
}
