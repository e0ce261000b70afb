/*
 * Checks how the scanner app and its soft keyboard work together: scans typed into another app's
 * field, a hot key and the hot command reaching the scanner, and the options screen closing and
 * reopening the keys log and routing its keyboard settings button. The connected tests first write
 * preferences to the app's own store and the default store, then call startConnected, which puts
 * the keyboard on a foreign field before the app starts and a simulated scanner connects. The keys
 * log is static and so outlives a test, so every test ends by broadcasting its close.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.Keyboard;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.garrobex.serialmagickeys.KeyboardTest;
import com.garrobex.serialmagickeys.SettingsActivity;
import com.garrobex.serialmagickeys.SoftKeyboard;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeysKeyboardTest {
	final Application app = RuntimeEnvironment.getApplication();
	SoftKeyboard ime;
	EditText field;
	ScannerSim sim;
	SerialMagicGears smg;

	/** The keyboard is up on another app's field; the app starts and connects a scanner. */
	private void startConnected() {
		// The keyboard is created and bound to the other app's field before the app starts, so it
		// is already up when the scanner connects.
		ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		field = KeyboardTest.otherAppsField(0);
		KeyboardTest.startOn(ime, field);
		sim = ScannerSim.pair("Barcode-1")[0];
		smg = AppHost.start();
		sim.connectFrom(smg);
	}

	/**
	 * Keeps everything the scanner received across polls and looks for data anywhere in it, so a
	 * command split over two reads still matches and earlier connect traffic does not get in the
	 * way; a failing read becomes an assertion failure.
	 */
	private void scannerGets(String data) {
		StringBuilder got = new StringBuilder();
		ScannerSim.idleUntil(() -> {
			try {
				return got.append(sim.received()).indexOf(data) >= 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private ActivityController<OptionsTab1> openOptions() {
		// Clearing first makes the next started activity the one opened by the options item, not
		// one left over from the app's start, such as the splash.
		shadowOf(smg).clearNextStartedActivities();
		shadowOf(smg).clickMenuItem(R.id.options);
		return Robolectric.buildActivity(OptionsTab1.class, shadowOf(smg).getNextStartedActivity()).setup();
	}

	/** The keys log stays open between tests otherwise (the logger is static), as the app closes it when it ends. */
	@After
	public void closeKeysLog() {
		app.sendBroadcast(new Intent("com.garrobex.serialmagickeys.action.CLOSE_LOG"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanIsTypedIntoOtherAppsFieldWhileAppIsInBackground() throws Exception {
		app.getSharedPreferences(SerialMagicGears.MGPREFS, 0).edit().putBoolean("use_alternate_keyboard", true).commit();
		// With prefix "#" and suffix "space", a scan of 4006381333931 is typed as "#4006381333931
		// ", as the end of the test asserts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scan_prefix", "#").putString("scan_suffix", "space").commit();
		startConnected();
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		// While the app is in the foreground the scan only fills the grid, and the field stays
		// empty.
		sim.send("111\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 1);
		assertEquals("", field.getText().toString());

		// Pausing the app puts it in the background, and only then is the next scan typed into the
		// field.
		new Instrumentation().callActivityOnPause(smg);
		sim.send("4006381333931\r\n");
		ScannerSim.idleUntil(() -> field.getText().length() > 0);
		assertEquals("#4006381333931 ", field.getText().toString());
	}

	@Test
	public void hotKeyReachesTheScanner() {
		// Maps Volume-Up to the command T2, which the keyboard passes on once pass_hotkeys is set
		// in the default preferences.
		app.getSharedPreferences(SerialMagicGears.MGPREFS, 0).edit().putString("trigger2_key", "Volume-Up").putString("trigger2_command", "T2").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pass_hotkeys", true).commit();
		startConnected();
		// True means the keyboard took the key instead of letting it through.
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		scannerGets("T2");
	}

	@Test
	public void hotCommandReachesTheScanner() {
		// The hex text 1B5A stands for the two bytes 0x1B and 0x5A, so the scanner gets ESC then
		// 'Z'.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hot_command_data", "1B5A").putBoolean("hot_command_send_in_hex", true).commit();
		startConnected();
		ime.onKey(Keyboard.KEYCODE_CANCEL, null);
		scannerGets("\u001bZ");
	}

	@Test
	public void optionsClosesAndReopensTheKeysLog() throws Exception {
		// Creating the keyboard service and starting the app leave the shared log ending in "log
		// opened".
		Robolectric.buildService(SoftKeyboard.class).create();
		smg = AppHost.start();
		File log = new File("/sdcard/SMKeysLog.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("log opened\n"));

		ActivityController<OptionsTab1> options = openOptions();
		// Idling delivers the broadcasts by which opening the options closes the log.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("log closed\n"));
		assertNotNull(ScannerSim.lastBroadcast("com.garrobex.serialmagickeys.action.LOG_CLOSED"));

		options.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("log opened\n"));
	}

	@Test
	public void optionsKeyboardSettingsButton() throws Exception {
		smg = AppHost.start();
		OptionsTab1 options = openOptions().get();

		// Not enabled yet: the system's input method settings are offered.
		options.findViewById(R.id.btn_smk_settings).performClick();
		// With no enabled input method, the button opens a dialog whose positive button leads to
		// the system's input method settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(options).getNextStartedActivity().getAction());

		// Enabled there, as the system lists it from the manifest.
		Intent im = new Intent("android.view.InputMethod").setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().queryIntentServices(im, PackageManager.GET_META_DATA).get(0);
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Built from the manifest's service for android.view.InputMethod, this makes the keyboard
		// count as enabled, so the button opens SettingsActivity directly without a dialog.
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(app, ri)));
		options.findViewById(R.id.btn_smk_settings).performClick();
		Intent settings = shadowOf(options).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		Robolectric.buildActivity(SettingsActivity.class, settings).setup();
	}
}
