/*
 * Runs the two BlueSnap tools against simulated devices from ScannerSim, with the app started
 * through AppHost. The setup test checks the setup screen's input checks and hands its result to
 * the main activity with receiveResult. It then follows the numbered dialogs and the command
 * exchange with the bridge, including the retry after a silent bridge. The barcode test checks
 * that only a BlueSnap gets the connect-barcode page.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluesnapTest {

	/**
	 * Asserts the latest dialog's text, presses its positive button, then drains the main looper
	 * so the next step has run before the caller goes on.
	 */
	private static void okOn(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupSendsBridgeCommandsAndRecoversFromNoResponse() throws Exception {
		// Index 0 is the scanner, index 1 the BlueSnap bridge.
		ScannerSim[] sims = ScannerSim.pair("Barcode-1", "BlueSnap-1");
		SerialMagicGears smg = AppHost.start();
		shadowOf(smg).clickMenuItem(R.id.btnSetupBluesnap);
		ShadowActivity.IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		// Built from the intent the menu click requested, so the screen gets the same extras the
		// app gave it.
		SetupBluesnapActivity setup = Robolectric.buildActivity(SetupBluesnapActivity.class, req.intent).setup().get();
		setup.findViewById(R.id.button2).performClick();
		// Picking the scanner in the device list fills its address into the address field.
		sims[0].pickIn(setup);
		assertEquals(sims[0].device.getAddress(), ((EditText) setup.findViewById(R.id.editText1)).getText().toString());
		// a short address or PIN is refused and the screen stays open for the correction
		EditText addr = (EditText) setup.findViewById(R.id.editText1);
		// An address with five groups instead of six is refused with a toast.
		addr.setText("00:11:22:33:44");
		setup.findViewById(R.id.button1).performClick();
		assertEquals("Enter correct Bluetooth address", ShadowToast.getTextOfLatestToast());
		addr.setText(sims[0].device.getAddress());
		((EditText) setup.findViewById(R.id.editText2)).setText("123");
		setup.findViewById(R.id.button1).performClick();
		assertEquals("Enter correct PIN", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		((EditText) setup.findViewById(R.id.editText2)).setText("1234");
		setup.findViewById(R.id.checkBox1).performClick();
		setup.findViewById(R.id.button1).performClick();
		// The setup screen's result is handed to the main activity by hand, which starts the
		// numbered steps.
		shadowOf(smg).receiveResult(req.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());

		okOn("Step 2: Power up BlueSnap to be setup");
		sims[1].pickIn(smg);
		// The app opens the bridge's command mode and waits for an answer.
		sims[1].awaitReceived("$$$");
		// the bridge stays silent: after 5 s the app gives up, drops the link and walks the user through a power cycle
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);
		assertTrue(ShadowToast.showedToast("BlueSnap did not respond as expected, could not setup"));
		okOn("Step 3.1: Power down BlueSnap to be setup");
		ScannerSim.switchOn();
		okOn("Step 3.2: Power on BlueSnap to be setup");

		// After the power cycle the app retries; now the bridge answers, and each command is
		// acknowledged with AOK before the next one is expected.
		sims[1].awaitReceived("$$$");
		sims[1].send("CMD\r");
		sims[1].awaitReceived("SR,001122334401\n");
		sims[1].send("AOK\r");
		sims[1].awaitReceived("SP,1234\n");
		sims[1].send("AOK\r");
		sims[1].awaitReceived("SM,3\n");
		sims[1].send("AOK\r");
		sims[1].awaitReceived("SA,0\n");
		sims[1].send("AOK\r");
		sims[1].awaitReceived("R,1\n");
		// The done toast is checked after the last command, and the bridge's reboot line is sent
		// after it.
		assertTrue(ShadowToast.showedToast("BlueSnap setup done, Bluetooth now disconnected."));
		sims[1].send("Reboot\r");
	}

	@Test
	public void connectBarcodeShowsThePageForThePickedBlueSnap() {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1", "BlueSnap-1");
		SerialMagicGears smg = AppHost.start();
		shadowOf(smg).clickMenuItem(R.id.btnMakeConnectBarcode);
		sims[0].pickIn(smg);
		// The scanner, not being a BlueSnap, gets a page that finishes at once.
		MakeConnectBarcodeActivity refused = Robolectric.buildActivity(MakeConnectBarcodeActivity.class,
				shadowOf(smg).getNextStartedActivity()).setup().get();
		assertTrue(refused.isFinishing()); // only a BlueSnap can connect as master

		shadowOf(smg).clickMenuItem(R.id.btnMakeConnectBarcode);
		sims[1].pickIn(smg);
		Intent shown = shadowOf(smg).getNextStartedActivity();
		MakeConnectBarcodeActivity page = Robolectric.buildActivity(MakeConnectBarcodeActivity.class, shown).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the device menu opens 10 ms after start
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing the first menu item makes the page load the barcode for the picked BlueSnap.
		shadowOf(menu).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://barcode-tools.example/Tools/Barcode/barcode_gen.php?mk=1&rb=B&bc=001122334402&bar_h=40",
				shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
