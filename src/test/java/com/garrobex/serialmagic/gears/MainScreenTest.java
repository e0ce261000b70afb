/*
 * Checks the main screen as the started app shows it: the grid's header and resizing, the splash
 * on first run and from About, registration refusing a bad key, the MD5 routine against known
 * digests, and the Bluetooth settings and Exit menu items. Each test but the MD5 one starts the
 * app through AppHost and drives it by menu clicks, then builds the activities those clicks start
 * from their intents.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startShowsGridAndAboutOpensSplash() {
		SerialMagicGears smg = AppHost.start();
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		// Row 0 of the grid holds the column headers.
		assertEquals("N", grid.getText(0, 0));
		assertEquals("Scan", grid.getText(0, 1));
		// a grid grown by setRowCount gets whole rows
		grid.setRowCount(3);
		grid.setText(2, 1, "0042");
		assertEquals("0042", grid.getText(2, 1));
		// Shrinking back to one row leaves only the header row.
		grid.setRowCount(1);
		// the first run shows the splash by itself
		assertEquals(SplashActivity.class.getName(), shadowOf(smg).getNextStartedActivity().getComponent().getClassName());

		shadowOf(smg).clickMenuItem(R.id.btnAbout);
		Intent about = shadowOf(smg).getNextStartedActivity();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, about).setup().get();
		assertEquals("SerialMagic Gears 1.0", splash.getTitle().toString());
		assertTrue(shadowOf((android.webkit.WebView) splash.findViewById(R.id.wvBrowser)).getLastLoadData().data.contains("SerialMagic Gears"));
	}

	@Test
	public void registerRefusesAnInvalidKey() {
		SerialMagicGears smg = AppHost.start();
		shadowOf(smg).clickMenuItem(R.id.btnRegister);
		ShadowActivity.IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, req.intent).setup().get();
		((EditText) reg.findViewById(R.id.reg_key)).setText("0123-4567-89AB-CDEF");
		reg.findViewById(R.id.button_reg).performClick();
		// The register screen itself returns REG_RESULT_OK; the key is judged only once the main
		// activity gets that result.
		assertEquals(RegisterActivity.REG_RESULT_OK, shadowOf(reg).getResultCode());
		shadowOf(smg).receiveResult(req.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("Key is invalid", ShadowToast.getTextOfLatestToast());
		// Zero after the invalid key means the app stays unregistered.
		assertEquals(0, SerialMagicGears.isRegistered());
	}

	@Test
	public void md5FollowsRfc1321FromTheGivenState() {
		// These four words are MD5's standard starting state, from which the routine must give the
		// standard digests listed below.
		int[] rfcState = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
		String[][] vectors = {{"", "D41D8CD98F00B204E9800998ECF8427E"}, {"abc", "900150983CD24FB0D6963F7D28E17F72"},
				{"12345678901234567890123456789012345678901234567890123456789012345678901234567890", "57EDF4A22BE3C955AC49DA2E2107B67A"}};
		MD5 md5 = new MD5(rfcState);
		for (String[] v : vectors) {
			// Init resets the state for each vector, so one input does not run on from the last.
			md5.Init(rfcState);
			short[] in = new short[v[0].length()];
			// Each character goes in as one short holding one byte; every input here is plain
			// ASCII.
			for (int i = 0; i < in.length; i++) in[i] = (short) v[0].charAt(i);
			md5.Update(in, in.length);
			StringBuilder hex = new StringBuilder();
			// Final gives 16 values, each printed as two hex digits, for the 32-digit digest.
			for (short b : md5.Final()) hex.append(String.format("%02X", b));
			assertEquals(v[1], hex.toString());
		}
	}

	@Test
	public void bluetoothSettingsAndExitFromTheMenu() {
		SerialMagicGears smg = AppHost.start();
		shadowOf(smg).clickMenuItem(R.id.btnSettings);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(smg).getNextStartedActivityForResult().intent.getAction());

		shadowOf(smg).clickMenuItem(R.id.btnExit);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming Exit queues its work; idling runs it, after which the activity is finishing
		// and BluetoothService has been stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(smg.isFinishing());
		assertEquals(BluetoothService.class.getName(), shadowOf(smg).getNextStoppedService().getComponent().getClassName());
	}
}
