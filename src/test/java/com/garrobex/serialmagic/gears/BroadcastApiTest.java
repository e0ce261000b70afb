/*
 * Checks the app's broadcast interface: each request is sent through the application context with
 * the main looper drained, and replies are read back with ScannerSim.lastBroadcast. The first test
 * takes a barcode scanner through queries, connect, sending, a raw session, an NFC scan, the
 * MobileList handshake, auto-reconnect and exit. The second takes an RFID reader through its
 * start-up acknowledgements, a trigger, tag reads and writes and the constant-read setting. Frames
 * the simulated devices expect and answer are compared exactly.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Other apps drive the app through its broadcasts, as they would on a device. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastApiTest {
	/**
	 * G prefixes the app's own actions; ML prefixes MobileList's, which the app both answers and
	 * sends.
	 */
	static final String G = "com.garrobex.serialmagic.gears.action.";
	static final String ML = "com.garrobex.mobilelist.action.";

	/**
	 * Returns only after the receivers have run on the main looper.
	 */
	private static void tell(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the latest broadcast with the answer action, or null if none was sent.
	 */
	private static Intent ask(Intent query, String answer) {
		tell(query);
		return ScannerSim.lastBroadcast(answer);
	}

	@Test
	public void queriesConnectDataRawSessionNfcReconnectAndExit() throws Exception {
		ScannerSim sim = ScannerSim.pair("Barcode-1")[0];
		String addr = sim.device.getAddress();
		SerialMagicGears smg = AppHost.start();
		// Before any connect the app reports no state and no device.
		Intent r = ask(new Intent(G + "STATEQUERY"), G + "STATEREPLY");
		assertEquals("not connected", r.getStringExtra("state"));
		assertEquals("none", r.getStringExtra("device"));

		tell(new Intent(G + "CONNECT").putExtra("action", "connect").putExtra("address", addr).putExtra("name", "Barcode-1"));
		// Connecting runs in the background, so the looper is stepped until the status reaches 3.
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		r = ask(new Intent(G + "STATEQUERY"), G + "STATEREPLY");
		assertEquals("connected", r.getStringExtra("state"));
		assertEquals("Barcode-1", r.getStringExtra("device"));
		r = ask(new Intent(G + "CONNECTIONQUERY"), G + "CONNECTION");
		assertEquals("Connected", r.getStringExtra("state"));
		assertEquals("Barcode-1", r.getStringExtra("device_name"));
		assertEquals(addr, r.getStringExtra("device_addr"));
		// a disconnect for another device leaves the link and the device reported
		tell(new Intent(G + "CONNECT").putExtra("action", "disconnect").putExtra("address", "00:11:22:33:44:99").putExtra("name", "Other"));
		assertEquals("Barcode-1", ask(new Intent(G + "STATEQUERY"), G + "STATEREPLY").getStringExtra("device"));
		// The status is still the one reached by the connect.
		assertEquals(3, SerialMagicGears.getStatus());

		tell(new Intent(G + "SENDDATA").putExtra("data", "PING\r".getBytes()));
		// The bytes reach the scanner unchanged, carriage return included.
		assertEquals("PING\r", sim.awaitReceived("PING\r"));

		// a raw session hands the scanner's bytes over unparsed; after it, scans go to the grid again
		tell(new Intent(G + "STARTRAWSESSION"));
		sim.send("AB\r\n");
		// Raw data arrives in the background, so the test waits for its broadcast.
		ScannerSim.idleUntil(() -> ScannerSim.lastBroadcast(G + "RAWDATA") != null);
		assertEquals("AB\r\n", new String(ScannerSim.lastBroadcast(G + "RAWDATA").getByteArrayExtra("data")));
		tell(new Intent(G + "STOPRAWSESSION"));
		// The scan grid is the scroll view's first child; parsed scans fill column 1 from row 1
		// down.
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		sim.send("12\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 1);
		assertEquals("12", grid.getText(1, 1));
		tell(new Intent("com.garrobex.nfccontact.action.SCAN").putExtra("scan", "04A1B2"));
		// The NFC scan needs no wait because tell has already drained the looper; it lands in the
		// next row.
		assertEquals("04A1B2", grid.getText(2, 1));

		// The reply to MobileList carries the app's name and the activity's UUID.
		r = ask(new Intent(ML + "STATEQUERY").putExtra("appname", "MobileList"), ML + "STATEREPLY");
		assertEquals("SerialMagic Gears", r.getStringExtra("appname"));
		assertEquals(smg.m_UUID.toString(), r.getStringExtra("UUID"));
		// A reply from MobileList means it is active; the app offers to quit it, and confirming
		// sends MobileList an exit query.
		tell(new Intent(ML + "STATEREPLY").putExtra("appname", "MobileList"));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("MobileList is active.\nDo you want to quit MobileList?", shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SerialMagic Gears", ScannerSim.lastBroadcast(ML + "EXITQUERY").getStringExtra("appname"));
		// Only MobileList was asked to exit; the app itself keeps running.
		assertFalse(smg.isFinishing());

		// auto-reconnect switched on by another app: a dropped link starts the reconnect countdown
		tell(new Intent(G + "RECONNECT").putExtra("reconnect", true));
		// The broadcast is stored in the app's preferences as bt_auto_reconnect.
		assertTrue(smg.getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE).getBoolean("bt_auto_reconnect", false));
		sim.drop();
		Button connect = (Button) smg.findViewById(R.id.btnConnect);
		ScannerSim.idleUntil(() -> connect.getText().toString().startsWith("Reconnecting in"));

		tell(new Intent(ML + "EXITQUERY").putExtra("appname", "MobileList"));
		// An exit query from MobileList finishes the app.
		assertTrue(smg.isFinishing());
	}

	@Test
	public void rfidReaderTagJobsAnswered() throws Exception {
		ScannerSim sim = ScannerSim.pair("Scanfob-UHF-1")[0];
		SerialMagicGears smg = AppHost.start();
		// Connects the app to the simulated reader directly, without the device list.
		sim.connectFrom(smg);
		// the reader's start-up configuration: mode, power, read mode, auto-off, keyboard; each acknowledged
		for (int i = 0; i < 5; i++) {
			// Each start-up frame ends in CR LF and is acknowledged before the next one is
			// expected.
			sim.awaitReceived("\r\n");
			sim.send("$:0600000001\r\n");
		}

		tell(new Intent(G + "TRIGGERSCAN"));
		sim.awaitReceived("$:08001105\r\n");
		sim.send("$:08000000\r\n");

		tell(new Intent(G + "READTAG"));
		// A read without an EPC is refused with a toast.
		assertEquals("EPC can't be empty for reading User Data.", ShadowToast.getTextOfLatestToast());
		// The EPC, offset and length extras go into the frame sent; the answer comes back as a
		// broadcast with done and result flags, the data and the device name.
		tell(new Intent(G + "READTAG").putExtra("epc", "E200AB").putExtra("offset", 1).putExtra("length", 4));
		sim.awaitReceived("$:14001305E200AB030101\r\n");
		sim.send("$:0E000012345678\r\n");
		ScannerSim.idleUntil(() -> ScannerSim.lastBroadcast(G + "READTAG_RESPONSE") != null);
		Intent r = ScannerSim.lastBroadcast(G + "READTAG_RESPONSE");
		assertTrue(r.getBooleanExtra("done", false) && r.getBooleanExtra("result", false));
		assertEquals("12345678", r.getStringExtra("data"));
		assertEquals("Scanfob-UHF-1", r.getStringExtra("devicename"));

		// A write sends the EPC, offset and data in one frame and is answered by its own response
		// broadcast.
		tell(new Intent(G + "WRITETAG").putExtra("epc", "E200AB").putExtra("data", "CAFE").putExtra("offset", 2));
		sim.awaitReceived("$:18001400E200AB030201CAFE\r\n");
		sim.send("$:060000\r\n");
		ScannerSim.idleUntil(() -> ScannerSim.lastBroadcast(G + "WRITETAG_RESPONSE") != null);
		assertTrue(ScannerSim.lastBroadcast(G + "WRITETAG_RESPONSE").getBooleanExtra("result", false));

		tell(new Intent(G + "WRITEEPC").putExtra("epc", "ABCD"));
		sim.awaitReceived("\r\n"); // constant read first
		sim.send("$:0600000001\r\n");
		sim.awaitReceived("$:10001205ABCD0000\r\n");
		sim.send("$:060000\r\n");
		ScannerSim.idleUntil(() -> ScannerSim.lastBroadcast(G + "WRITEEPC_RESPONSE") != null);
		assertTrue(ScannerSim.lastBroadcast(G + "WRITEEPC_RESPONSE").getBooleanExtra("result", false));
		assertTrue(ShadowToast.showedToast("TAG written OK"));

		// Constant read reports false at first and true after SETCONSTANTREAD with true.
		assertFalse(ask(new Intent(G + "GETCONSTANTREAD"), G + "GETCONSTANTREAD_RESPONSE").getBooleanExtra("value", true));
		tell(new Intent(G + "SETCONSTANTREAD").putExtra("value", true));
		sim.awaitReceived("$:06000E\r\n"); // the reader is configured again
		assertTrue(ask(new Intent(G + "GETCONSTANTREAD"), G + "GETCONSTANTREAD_RESPONSE").getBooleanExtra("value", false));
	}
}
