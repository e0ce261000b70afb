package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.garrobex.loggerlib.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private SerialMagicGears smg;
	private ShadowActivity.IntentForResult optionsReq;

	/**
	 * Spinners select as on a device: Robolectric's own shortcut hands a saved value that is not in
	 * the list (position -1) straight to onItemSelected, which no device does.
	 */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Menu "Options" on the main screen, as the user picks it. */
	private ActivityController<OptionsTab1> openOptions() {
		shadowOf(smg).clickMenuItem(R.id.options);
		optionsReq = shadowOf(smg).getNextStartedActivityForResult();
		return Robolectric.buildActivity(OptionsTab1.class, optionsReq.intent).setup();
	}

	/** Back out of Options; the main screen gets its result (request 5). */
	private void closeOptions(ActivityController<OptionsTab1> opt) {
		back(opt);
		shadowOf(smg).receiveResult(optionsReq.intent, shadowOf(opt.get()).getResultCode(), shadowOf(opt.get()).getResultIntent());
	}

	/** Options, Device options: the screens a user goes through to the NFC and RFID options. */
	private ActivityController<DeviceOptionsActivity> openDeviceOptions(ActivityController<OptionsTab1> opt) {
		opt.get().findViewById(R.id.device_options).performClick();
		return next(opt.get(), DeviceOptionsActivity.class);
	}

	/** The intent that started the given screen since the last look, or null. */
	static Intent started(Activity from, Class<? extends Activity> cls) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
		return null;
	}

	/** Opens the screen the given one has just started. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent i = started(from, cls);
		if (i == null) throw new AssertionError(cls.getSimpleName() + " was not started");
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** The Back key; a screen that finishes is then taken down as the system does. */
	static void back(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		if (a.isFinishing()) c.pause().stop().destroy();
	}

	/** Runs the app until the scanner has received the given text; returns all it received. */
	static String waitFor(ScannerSim sim, String want) {
		StringBuilder got = new StringBuilder();
		ScannerSim.idleUntil(() -> {
			try {
				return got.append(sim.received()).indexOf(want) >= 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return got.toString();
	}

	/** Sends a scan and waits until the grid has the given number of rows. */
	static GridMagic scan(SerialMagicGears smg, ScannerSim sim, String data, int rows) throws Exception {
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		sim.send(data);
		ScannerSim.idleUntil(() -> grid.getRowCount() >= rows);
		return grid;
	}

	@Test
	public void triggerKeySendsHexCommand() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		smg = AppHost.start();
		sims[0].connectFrom(smg);
		sims[0].received();

		ActivityController<OptionsTab1> opt = openOptions();
		opt.get().findViewById(R.id.btn_triggerOptions).performClick();
		ActivityController<SetTriggerOptionsActivity> trig = next(opt.get(), SetTriggerOptionsActivity.class);
		trig.get().findViewById(R.id.btnTrigger2).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		assertEquals("Volume-Up", ((Button) trig.get().findViewById(R.id.btnTrigger2)).getText().toString());
		trig.get().findViewById(R.id.checkTrigger2Hex).performClick();
		EditText cmd = (EditText) trig.get().findViewById(R.id.editCommand1);
		cmd.setText("1G");
		back(trig);
		assertFalse(trig.get().isFinishing());
		assertEquals("Command 1 has wrong symbols.\nPlease check it.", ShadowToast.getTextOfLatestToast());
		cmd.setText("1B5");
		back(trig);
		assertFalse(trig.get().isFinishing());
		cmd.setText("1B 41 FF");
		back(trig);
		assertTrue(trig.get().isFinishing());
		closeOptions(opt);

		smg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("\u001bA\u00ff", waitFor(sims[0], "\u00ff"));
	}

	@Test
	public void optionsLoggingAndLogPassword() throws Exception {
		smg = AppHost.start();
		assertTrue(Logger.gLogger.isOpened());
		ActivityController<OptionsTab1> opt = openOptions();
		opt.get().findViewById(R.id.btn_upload_log).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertNotNull(dlg.findViewById(R.id.editLogPassword));
		dlg.dismiss();

		((EditText) opt.get().findViewById(R.id.logging_size)).setText("");
		back(opt);
		assertFalse(opt.get().isFinishing());
		opt.pause().stop().restart().start().resume();	// Home and back with the size still empty
		opt.get().findViewById(R.id.logging_toggle).performClick();
		closeOptions(opt);
		assertFalse(Logger.gLogger.isOpened());
	}

	@Test
	public void dataFilterFramesDropsDuplicatesAndClips() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		smg = AppHost.start();
		sims[0].connectFrom(smg);
		ActivityController<OptionsTab1> opt = openOptions();
		opt.get().findViewById(R.id.btnDataFilterOptions).performClick();
		ActivityController<DataFilterOptionsActivity> df = next(opt.get(), DataFilterOptionsActivity.class);
		df.get().findViewById(R.id.start_byte_stx).performClick();
		df.get().findViewById(R.id.action_byte_etx).performClick();
		df.get().findViewById(R.id.radioDontPostDuplicated).performClick();
		((EditText) df.get().findViewById(R.id.editClipAtStart)).setText("2");
		((EditText) df.get().findViewById(R.id.editClipAtEnd)).setText("99999999999");	// too large: no clip
		back(df);
		closeOptions(opt);

		scan(smg, sims[0], "\u0002AB123\u0003", 2);
		sims[0].send("\u0002AB123\u0003");
		sims[0].send("XY9\u0003");
		ScannerSim.idleUntil(() -> "Data not in expected format. Please setup start & stop flags properly.".equals(ShadowToast.getTextOfLatestToast()));
		GridMagic grid = scan(smg, sims[0], "\u0002CD456\u0003", 3);
		assertEquals("123", grid.getText(1, 1));
		assertEquals("456", grid.getText(2, 1));
		assertEquals(3, grid.getRowCount());
	}

	@Test
	public void deviceOptionsStopVibrateOnScan() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		smg = AppHost.start();
		sims[0].connectFrom(smg);
		Vibrator vib = (Vibrator) smg.getSystemService(Context.VIBRATOR_SERVICE);
		scan(smg, sims[0], "111\r\n", 2);
		assertEquals(250, shadowOf(vib).getMilliseconds());
		ShadowVibrator.reset();

		ActivityController<OptionsTab1> opt = openOptions();
		ActivityController<DeviceOptionsActivity> dev = openDeviceOptions(opt);
		dev.get().findViewById(R.id.scanvibrate_toggle).performClick();
		back(dev);
		closeOptions(opt);
		scan(smg, sims[0], "222\r\n", 3);
		assertEquals(0, shadowOf(vib).getMilliseconds());
	}

	@Test
	public void nfcFormatReversesScanfobData() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		ScannerSim[] sims = ScannerSim.pair("Scanfob-UHF-TEST");
		smg = AppHost.start();
		sims[0].connectFrom(smg);
		ActivityController<OptionsTab1> opt = openOptions();
		ActivityController<DeviceOptionsActivity> dev = openDeviceOptions(opt);
		View check = dev.get().findViewById(R.id.checkNFC);
		assertTrue(check.isShown());
		check.performClick();
		check.performClick();
		ActivityController<NfcOptionsActivity> nfc = next(dev.get(), NfcOptionsActivity.class);
		((Spinner) nfc.get().findViewById(R.id.spnNfcFormat)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		back(nfc);
		back(dev);
		closeOptions(opt);

		GridMagic grid = scan(smg, sims[0], "A1B2C3\r", 2);
		assertEquals("C3B2A1", grid.getText(1, 1));
	}

	@Test
	public void rfidPostingFormatAndWriteGate() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Scanfob-UHF-TEST");
		smg = AppHost.start();
		sims[0].connectFrom(smg);
		ActivityController<OptionsTab1> opt = openOptions();
		ActivityController<DeviceOptionsActivity> dev = openDeviceOptions(opt);
		dev.get().findViewById(R.id.rfid_options).performClick();
		ActivityController<RfidOptionsActivity> rfid = next(dev.get(), RfidOptionsActivity.class);
		((Spinner) rfid.get().findViewById(R.id.spnFormat)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		String refused = "Connected device is not genuine ScanfobUHF/HF or SerialMagicGears is unlicensed.";
		rfid.get().findViewById(R.id.btn_write_tag).performClick();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertNull(started(rfid.get(), WriteTagActivity.class));
		ShadowToast.reset();
		rfid.get().findViewById(R.id.btn_write_userdata).performClick();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertNull(started(rfid.get(), WriteUserDataActivity.class));
		// behind the gate: an offset that is not a number is refused on the screen
		WriteUserDataActivity wu = Robolectric.buildActivity(WriteUserDataActivity.class,
				new Intent(rfid.get(), WriteUserDataActivity.class)).setup().get();
		((EditText) wu.findViewById(R.id.editData)).setText("CAFE");
		((EditText) wu.findViewById(R.id.editOffset)).setText("");
		wu.findViewById(R.id.btn_write_data).performClick();
		assertFalse(wu.isFinishing());
		assertEquals("Error: wrong offset", ShadowToast.getTextOfLatestToast());
		// the scanning time, pushed to its end, is 9900 ms
		SeekBar time = (SeekBar) rfid.get().findViewById(R.id.SeekBarScannTime);
		for (int i = 0; i < 100; i++)
			time.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("Scanning time: 9900ms", ((TextView) rfid.get().findViewById(R.id.textScanningTime)).getText().toString());
		back(rfid);
		back(dev);
		closeOptions(opt);
		// the reader's constant-read command now carries that time
		ScannerSim.idleUntil(() -> new String(ScanfobUHFScanner.CMD_DATA[1]).startsWith("$:12000E0100010099"));

		GridMagic grid = scan(smg, sims[0], "414243\r", 2);
		assertEquals("ABC", grid.getText(1, 1));
	}

	@Test
	public void apiTurnsScanBroadcastsOff() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		smg = AppHost.start();
		sims[0].connectFrom(smg);
		shadowOf(smg).clickMenuItem(R.id.apigears);
		ShadowActivity.IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		ActivityController<ApiGearsActivity> api = Robolectric.buildActivity(ApiGearsActivity.class, req.intent).setup();
		ToggleButton bcast = (ToggleButton) api.get().findViewById(R.id.send_bcast_scans);
		assertTrue(bcast.isChecked());
		bcast.performClick();
		back(api);
		shadowOf(smg).receiveResult(req.intent, shadowOf(api.get()).getResultCode(), shadowOf(api.get()).getResultIntent());

		scan(smg, sims[0], "123\r\n", 2);
		assertNull(ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.SCAN"));
	}
}
