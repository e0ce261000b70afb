/*
 * Sends the boot broadcast twice, with the app's shared preferences set differently each time.
 * With launch_on_reboot off nothing is started. With it on, the main activity is started in a new
 * task, and once it runs it reconnects to the stored last address because bt_auto_reconnect is
 * set.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootStartsTheAppWhichReconnectsToTheLastDevice() {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("launch_on_reboot", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Launching on boot is off, so the receiver starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		app.getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("launch_on_reboot", true).putBoolean("bt_auto_reconnect", true)
				.putString("last_address", sims[0].device.getAddress()).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SerialMagicGears.class.getName(), started.getComponent().getClassName());
		// The flag is needed because the start comes from a receiver and not from an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// The started intent carries no extras, so the app runs as from its launcher.
		AppHost.start();
		// The reconnect runs in the background, so the looper is stepped until the status reaches
		// 3 before the device is read.
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertEquals(sims[0].device.getAddress(), SerialMagicGears.getDeviceAddress());
		assertEquals("Barcode-1", SerialMagicGears.getDeviceName());
	}
}
