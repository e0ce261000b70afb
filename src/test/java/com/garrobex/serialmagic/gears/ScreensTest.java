/*
 * Drives the app's secondary screens as a user would, under Robolectric. A main-screen menu item
 * starts a screen for a result; the test builds that screen from the started intent, works its
 * views, and hands its result code and intent back with receiveResult. It then checks what reached
 * the simulated scanner or what landed in the MGPREFS preferences. Screens that no code starts are
 * opened through fromManifest instead. Every test first calls AppHost.start() so the main
 * SerialMagicGears activity exists before any other screen is opened.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** A screen no code starts, opened as the manifest declares it. */
	private static <T extends Activity> ActivityController<T> fromManifest(Class<T> cls) {
		Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), cls.getName());
		// Resolving the explicit intent makes the test also prove that the manifest declares the
		// screen, since building it directly would not check that.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0));
		// setup() takes the screen through create, start and resume, so its views and listeners
		// are ready to click.
		return Robolectric.buildActivity(cls, i).setup();
	}

	private static SharedPreferences prefs() {
		// Reads the same private preferences file the screens write, so a test sees exactly what
		// they saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE);
	}

	@Test
	public void sendMessageReachesScanner() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		sims[0].received();
		shadowOf(smg).clickMenuItem(R.id.btnMsg);
		// The captured intent serves twice: it builds the message screen, and receiveResult later
		// matches it to find the request code the main screen used.
		ShadowActivity.IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		SendMessageActivity msg = Robolectric.buildActivity(SendMessageActivity.class, req.intent).setup().get();
		((EditText) msg.findViewById(R.id.edit_text_out)).setText("HELLO 1");
		msg.findViewById(R.id.button_send).performClick();
		// Finishing only shows that the screen called finish(); Robolectric does not deliver the
		// result by itself, hence the explicit receiveResult below.
		assertTrue(msg.isFinishing());
		shadowOf(smg).receiveResult(req.intent, shadowOf(msg).getResultCode(), shadowOf(msg).getResultIntent());
		assertEquals("HELLO 1", OptionsTest.waitFor(sims[0], "HELLO 1"));
	}

	@Test
	public void writeTagFromMenuPassesTwoInThree() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Scanfob-UHF-TEST");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		OptionsTest.waitFor(sims[0], "\r\n");
		sims[0].received();

		shadowOf(smg).clickMenuItem(R.id.btnWriteTag);
		ShadowActivity.IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		OptionsTest.started(smg, WriteTagActivity.class);
		WriteTagActivity wt = Robolectric.buildActivity(WriteTagActivity.class, req.intent).setup().get();
		EditText tag = (EditText) wt.findViewById(R.id.editTag);
		tag.setText("XYZ");
		// With the spinner at its initial entry, "XYZ" is refused: a toast shows and the screen
		// stays open.
		wt.findViewById(R.id.btn_write_tag).performClick();
		assertFalse(wt.isFinishing());
		assertEquals("Error: inappropriated format selected", ShadowToast.getTextOfLatestToast());
		Spinner format = (Spinner) wt.findViewById(R.id.spnFormat);
		format.setSelection(2);	// DEC takes a decimal number only
		// Idling lets the spinner's selection change reach its listener on the main looper before
		// the next click reads it.
		shadowOf(Looper.getMainLooper()).idle();
		wt.findViewById(R.id.btn_write_tag).performClick();
		// "XYZ" is still refused in the format at index 2.
		assertFalse(wt.isFinishing());
		format.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		tag.setText("A1B2");
		wt.findViewById(R.id.btn_write_tag).performClick();
		// Back at index 0, "A1B2" is accepted, so the screen finishes with a result for the main
		// screen.
		assertTrue(wt.isFinishing());
		shadowOf(smg).receiveResult(req.intent, shadowOf(wt).getResultCode(), shadowOf(wt).getResultIntent());
		// Writing an id starts with the reader's constant-read command.
		assertTrue(OptionsTest.waitFor(sims[0], "\r\n").startsWith("$:12000E01"));

		shadowOf(smg).clickMenuItem(R.id.btnWriteTag);
		// started() returns the WriteTagActivity start when there was one; the first extra click
		// after a write still opens the screen.
		assertNotNull(OptionsTest.started(smg, WriteTagActivity.class));
		shadowOf(smg).clickMenuItem(R.id.btnWriteTag);
		// The next click opens nothing and shows the refusal toast instead.
		assertNull(OptionsTest.started(smg, WriteTagActivity.class));
		assertEquals("Connected device is not genuine ScanfobUHF or SerialMagicGears is unlicensed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridSetupSavesColumns() {
		AppHost.start();
		ActivityController<GridSetupActivity> grid = fromManifest(GridSetupActivity.class);
		((EditText) grid.get().findViewById(R.id.col2name)).setText("Qty");
		grid.get().findViewById(R.id.col2_toggle).performClick();
		assertTrue(((ToggleButton) grid.get().findViewById(R.id.col2_toggle)).isChecked());
		// The values are checked only after pause, stop and destroy, because the screen stores
		// them during teardown.
		grid.pause().stop().destroy();
		assertEquals("Qty", prefs().getString("col2_name", ""));
		// The default 8 equals View.GONE, so this passes only if col2_state was actually stored as
		// VISIBLE.
		assertEquals(android.view.View.VISIBLE, prefs().getInt("col2_state", 8));
		// Here the default 0 equals View.VISIBLE, so this passes only if col3_state was actually
		// stored as GONE.
		assertEquals(android.view.View.GONE, prefs().getInt("col3_state", 0));
	}

	@Test
	public void islOptionsSaveUploadAccount() {
		AppHost.start();
		ActivityController<SetISLOptionsActivity> isl = fromManifest(SetISLOptionsActivity.class);
		((EditText) isl.get().findViewById(R.id.txtisluser)).setText("anna");
		((EditText) isl.get().findViewById(R.id.txtislpass)).setText("pw1");
		isl.get().findViewById(R.id.btnISLOK).performClick();
		// OK returns RESULT_OK and writes both fields to isl_user and isl_pass.
		assertEquals(Activity.RESULT_OK, shadowOf(isl.get()).getResultCode());
		assertEquals("anna", prefs().getString("isl_user", ""));
		assertEquals("pw1", prefs().getString("isl_pass", ""));
	}

	/**
	 * Robolectric keeps one Bluetooth socket per run and a closed one refuses to connect again, so
	 * the test sees the reconnection start (Connecting to the last device), not succeed.
	 */
	@Test
	public void btReconnectAnswerReconnects() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		// Pressing connect while already connected disconnects; the wait ends when the status
		// reads 0.
		smg.findViewById(R.id.btnConnect).performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);
		// Counts the Connecting states seen so far, so each answer below can be judged by whether
		// the count grows.
		int before = ScannerSim.states("Connecting");

		BtReconnectActivity no = fromManifest(BtReconnectActivity.class).get();
		no.findViewById(R.id.rcNO).performClick();
		// Both answers are passed to onActivityResult with the same request code, so only the
		// answer itself differs between the two checks.
		shadowOf(smg).callOnActivityResult(6, shadowOf(no).getResultCode(), shadowOf(no).getResultIntent());
		ScannerSim.idleUntil(() -> true);
		// After "no", no new Connecting state appears.
		assertEquals(before, ScannerSim.states("Connecting"));

		BtReconnectActivity yes = fromManifest(BtReconnectActivity.class).get();
		yes.findViewById(R.id.rcYES).performClick();
		shadowOf(smg).callOnActivityResult(6, shadowOf(yes).getResultCode(), shadowOf(yes).getResultIntent());
		// After "yes", a new Connecting state appears, and the connection broadcast names the
		// paired scanner's address.
		ScannerSim.idleUntil(() -> ScannerSim.states("Connecting") > before);
		assertEquals(sims[0].device.getAddress(),
				ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.CONNECTION").getStringExtra("device_addr"));
	}
}
