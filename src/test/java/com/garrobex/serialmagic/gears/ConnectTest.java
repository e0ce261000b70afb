package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void connectReceiveScansAndDisconnect() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1", "Barcode-2");
		SerialMagicGears smg = AppHost.start();
		sims[1].connectFrom(smg);

		assertEquals("Disconnect", ((Button) smg.findViewById(R.id.btnConnect)).getText().toString());
		assertEquals("Connected", ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.CONNECTION").getStringExtra("state"));
		NotificationManager nm = (NotificationManager) smg.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains("Connected"));

		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		sims[1].send("12345\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 1);
		sims[1].send("ABC-9\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 2);
		sims[1].send("777\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 3);
		assertEquals("12345", grid.getText(1, 1));
		assertEquals("ABC-9", grid.getText(2, 1));
		assertEquals("Unlicensed SerialMagic", grid.getText(3, 1));
		int scans = 0;
		for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.garrobex.serialmagic.gears.action.SCAN".equals(i.getAction())) scans++;
		assertEquals(3, scans);

		smg.findViewById(R.id.btnConnect).performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);
		assertEquals("Disconnected", ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.CONNECTION").getStringExtra("state"));
	}
}
