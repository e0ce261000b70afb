/*
 * Handles the boot-completed broadcast: it reads the startup options from the
 * SerialMagicGears.MGPREFS preferences file and logs them. If launch_on_reboot is set, it starts
 * the SerialMagicGears activity in a new task and shows a toast. The auto-reconnect address is
 * only read and logged here.
 */
package com.garrobex.serialmagic.gears;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;

public class SMGStartupIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			boolean bAutostart = false;
			boolean bConnect = false;
			String  strAddress = "";
			boolean bLogging = false;
			long    lMaxLoggerSize = 0;
			
			final int nAutoStartLogging = 0;

			// To see debug info  during this stage, Logger must be started here;
			if (nAutoStartLogging != 0 && !Logger.gLogger.isOpened()) {
				Logger.gLogger.setFileLengthLimit(lMaxLoggerSize);
				Logger.gLogger.open(SerialMagicGears.SDCARD_PATH + "/" + "SMGearsLog.txt", true);
				Logger.gLogger.putt("=== Start log ===\n");
			}
			
			Logger.gLogger.putt("Auto-start SerialMagic Gears\n");
			
			SharedPreferences prefs = context.getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE);
			Logger.gLogger.putt("Have user's preferences\n");
			
			// Each flag defaults to true when it has never been saved, so autostart and reconnect
			// are on until the user turns them off.
			bAutostart = prefs.getBoolean("launch_on_reboot", true);
			bConnect = prefs.getBoolean("bt_auto_reconnect", true);
			bLogging = prefs.getBoolean("logging", true);
			lMaxLoggerSize = prefs.getLong("logging_size", 0);
			
			Logger.gLogger.putt("Autostart activity: %s\n", bAutostart ? "On" : "Off");
			Logger.gLogger.putt("Auto-Reconnect: %s\n", bConnect ? "On" : "Off");
			
			if (bConnect) {
				// The last address is read only when auto-reconnect is on, and here it is only
				// written to the log.
				strAddress = prefs.getString("last_address", "");
				Logger.gLogger.putt("Auto-connect to %s\n", strAddress);
			}

			if (bAutostart) {
				// Let's start
				Intent i = new Intent(context, SerialMagicGears.class);
				// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
				// receiver's Context, not from an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				Toast.makeText(context, "Activity started", Toast.LENGTH_LONG).show();
				Logger.gLogger.putt("Activity started\n");
			}
		}
	}
}
