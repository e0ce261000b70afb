/*
 * Drives the app end to end against simulated scanners: it connects, receives scans, disconnects,
 * reconnects and applies posting options, all through the main screen. Each test pairs its
 * simulated devices, starts the app, and then checks what the user and other apps see. That means
 * the connect button's text, the notification, CONNECTION and SCAN broadcasts, grid rows and saved
 * preferences. Time-based behaviour such as the reconnect countdown is driven by advancing the
 * main looper's clock, not by real waiting.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void connectReceiveScansAndDisconnect() throws Exception {
		// Two devices are paired but only the second connects, so the later address checks show
		// the app used the one it was given.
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
		sims[1].send("\r\n");	// an empty line posts nothing
		sims[1].send("ABC-9\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 2);
		sims[1].send("777\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 3);
		assertEquals("12345", grid.getText(1, 1));
		assertEquals("ABC-9", grid.getText(2, 1));
		// The third scan sent ("777") is not shown as sent; the grid holds the licence notice in
		// its place.
		assertEquals("Unlicensed SerialMagic", grid.getText(3, 1));
		int scans = 0;
		// The three SCAN broadcasts cover every posted row, the replaced one included, while the
		// empty line produced none.
		for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.garrobex.serialmagic.gears.action.SCAN".equals(i.getAction())) scans++;
		assertEquals(3, scans);

		smg.findViewById(R.id.btnConnect).performClick();
		// Status 0 is what the app reports once the link is closed by the button.
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);
		assertEquals("Disconnected", ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.CONNECTION").getStringExtra("state"));
	}

	/**
	 * Opens the app's own preference file, so tests can seed or read the settings it saves between
	 * runs.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Counts every broadcast with this action since the test began, so callers compare
	 * before/after totals, not absolute numbers.
	 */
	private static int count(String action) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction())) n++;
		return n;
	}

	@Test
	public void reconnectsToTheLastDevice() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1", "Barcode-2");
		// what an earlier run left behind: its last device, with auto-reconnect on
		prefs().edit().putString("last_address", sims[1].device.getAddress()).putBoolean("bt_auto_reconnect", true).commit();
		SerialMagicGears smg = AppHost.start();
		// No connect call is made here; reaching status 3 shows the app connected on its own from
		// the saved address.
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertEquals(sims[1].device.getAddress(), SerialMagicGears.getDeviceAddress());

		Button btn = (Button) smg.findViewById(R.id.btnConnect);
		btn.performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);
		assertEquals("Reconnect", btn.getText().toString());
		ScannerSim.switchOn();
		while (shadowOf(smg).getNextStartedActivity() != null);
		btn.performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertNull(shadowOf(smg).getNextStartedActivity()); // no device list
		assertEquals(sims[1].device.getAddress(), SerialMagicGears.getDeviceAddress());

		// the screen is made anew while the link stays: the connection time counts on
		ActivityController<?> main = ReflectionHelpers.getField(shadowOf(smg), "controller");
		// Recreates the same activity through its Robolectric controller so the new instance must
		// restore the running connection's timer.
		SerialMagicGears again = (SerialMagicGears) main.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(again.taskConnectionTime);
	}

	@Test
	public void autoReconnectAfterTheLinkDrops() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		// another app turns auto-reconnect on; the app saves it with the picked device
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.garrobex.serialmagic.gears.action.RECONNECT").putExtra("reconnect", true));
		// The RECONNECT broadcast is handled asynchronously, so the test polls the preference
		// rather than reading it once.
		ScannerSim.idleUntil(() -> prefs().getBoolean("bt_auto_reconnect", false));
		assertEquals(sims[0].device.getAddress(), prefs().getString("last_address", ""));

		sims[0].drop();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 4);
		ScannerSim.switchOn();
		Button btn = (Button) smg.findViewById(R.id.btnConnect);
		ScannerSim.idleUntil(() -> btn.getText().toString().startsWith("Reconnecting in"));
		// Advances the looper clock past the countdown so the scheduled reconnect fires without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertEquals("Connected", ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.CONNECTION").getStringExtra("state"));
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		sims[0].send("R1\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 1);
		assertEquals("R1", grid.getText(1, 1));

		// the scanner stays off after the next drop: the app tries as often as its limit (3) allows
		sims[0].drop();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 4);
		// Baselines, since earlier connects and failures in this test already added to both
		// counts.
		int tries = ScannerSim.states("Connecting"), fails = ScannerSim.states("Fail");
		// Four 6-second windows against a limit of three: expected failures grow 1, 2, 3, then
		// stay at 3 (min caps i=4 to 3).
		for (int i = 1; i <= 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			int failed = fails + Math.min(i, 3);
			ScannerSim.idleUntil(() -> ScannerSim.states("Fail") >= failed);
		}
		// Exactly three new connect attempts confirms the fourth window made none.
		assertEquals(tries + 3, ScannerSim.states("Connecting"));
	}

	@Test
	public void postingRules() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		Vibrator vib = (Vibrator) smg.getSystemService(Context.VIBRATOR_SERVICE);

		// defaults: broadcast, vibrate, a repeat counts as new, the grid keeps the last 10 scans
		sims[0].send("AAA\r\n");
		// currentScanIndexRow counts posted scans, letting each wait target one scan exactly.
		ScannerSim.idleUntil(() -> smg.currentScanIndexRow == 1);
		assertEquals("AAA", ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.SCAN").getStringExtra("scan"));
		assertTrue(shadowOf(vib).isVibrating());
		assertEquals(250, shadowOf(vib).getMilliseconds());
		for (int i = 2; i <= 11; i++) {
			// The second scan repeats "AAA" to show that, by default, a repeat is posted rather
			// than filtered.
			sims[0].send(i == 2 ? "AAA\r\n" : "S" + i + "\r\n");
			final int n = i;
			ScannerSim.idleUntil(() -> smg.currentScanIndexRow == n);
		}
		assertEquals("AAA", grid.getText(2, 1));
		// Eleven scans were posted but the grid has one header row plus ten scan rows.
		assertEquals(11, grid.getRowCount());
		// Column 0 holds the scan's running index, here the 11th.
		assertEquals("11", grid.getText(1, 0));
		assertEquals("S11", grid.getText(1, 1));

		// Options: never post duplicates, clip 1 at the start and 2 at the end, no broadcast,
		// no vibration, keep every scan
		shadowOf(smg).clickMenuItem(R.id.options);
		// Captures the options request so the result can be returned after the preferences are
		// changed, making the app re-read them on RESULT_OK.
		ShadowActivity.IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		prefs().edit().putBoolean("filter_see_as_new", false).putInt("filter_clip_at_start", 1).putInt("filter_clip_at_end", 2)
				.putBoolean("send_bcast_scans", false).putBoolean("vibrate_on_scan", false).putBoolean("save_scan", true).commit();
		shadowOf(smg).receiveResult(req.intent, android.app.Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Baseline SCAN count, taken once broadcasting is off, for the check at the end.
		int bcasts = count("com.garrobex.serialmagic.gears.action.SCAN");

		sims[0].send("AAA\r\n");
		sims[0].send("xyz\r\n");
		sims[0].send("-CLIP--\r\n");
		// Thirteen rows means two new ones: "AAA" was filtered as a duplicate, "xyz" and "-CLIP--"
		// were posted.
		ScannerSim.idleUntil(() -> grid.getRowCount() == 13);
		assertEquals("Unlicensed SerialMagic", grid.getText(11, 1)); // the 12th post: 1 in 3 is replaced, unclipped
		// "-CLIP--" loses one character at the start and two at the end.
		assertEquals("CLIP", grid.getText(12, 1));
		assertEquals(bcasts, count("com.garrobex.serialmagic.gears.action.SCAN"));
		assertFalse(shadowOf(vib).isVibrating());
	}
}
