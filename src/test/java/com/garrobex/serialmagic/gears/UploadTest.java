/*
 * Exercises uploads over HTTPS and licence calls over HTTP against a local HttpServer pair started
 * before each test. Received files are kept in a temporary data folder. The helpers chain screens
 * the way a user does. accountScreen and upload take the grid's rows through SetISLOptionsActivity
 * and then iScanListUploadActivity. runUpload and sendLog take a log zip through
 * iScanListUploadFileActivity, and each helper passes the finished screen's result back with
 * receiveResult. runUpload records the sent zip in the zip field, and sendLog reads that field to
 * find the server's copy. Prompts are answered through answer and logPassword, and crash runs the
 * uncaught-exception handler while refusing its System.exit.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.EditText;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialmagickeys.SoftKeyboard;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Uploads (HTTPS, port 443) and licence calls (HTTP, port 80) against the stand-in server (stubs/UploadServer.java). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * A fresh folder per test, so files stored by one test's server never count in another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File data;
	HttpServer server, tls;
	/**
	 * The log zip the app last handed to the upload screen; set by runUpload, read by sendLog to
	 * find the server's copy by name.
	 */
	File zip;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder("data");
		// Reflection is needed because UploadServer sits in the unnamed package, which Java code
		// in a named package cannot import.
		Method start = Class.forName("UploadServer").getMethod("start", int.class, File.class, File.class);
		server = (HttpServer) start.invoke(null, 80, new File("stubs/users.txt"), data);
		// Both servers share the user list and the data folder, so an upload to either port lands
		// in the same place.
		tls = (HttpServer) start.invoke(null, 443, new File("stubs/users.txt"), data);
		// the app opens its log in this run's storage
		Logger.gLogger.close();
	}

	@After
	public void stopServer() {
		// stop(0) closes at once, so the next test can bind ports 80 and 443 again.
		server.stop(0);
		tls.stop(0);
	}

	@Test
	public void scanListUploadWithIslAccount() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		// The grid is the scroll view's only child; it starts with one header row, so a count
		// above 1 means the first scan arrived.
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		sims[0].send("12345\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 1);
		sims[0].send("ABC-9\r\n");
		ScannerSim.idleUntil(() -> grid.getRowCount() > 2);

		Intent res = upload(smg, "isluser", "wrong");
		// The default true makes this fail if the extra is missing, not only if it is true.
		assertFalse(res.getBooleanExtra("upload_ok", true));
		assertEquals("Error: Invalid username or password", ShadowToast.getTextOfLatestToast());

		res = upload(smg, "isluser", "islpass");
		assertTrue(res.getBooleanExtra("upload_ok", false));
		assertEquals("Uploaded 2 rows to upload-service.example", ShadowToast.getTextOfLatestToast());
		File[] lists = new File(data, "lists/isluser").listFiles();
		// Only the successful upload is stored: one file under lists/isluser.
		assertEquals(1, lists.length);
		// The header cell followed by the two scans, one per line.
		assertEquals("Scan\n12345\nABC-9\n", new String(Files.readAllBytes(lists[0].toPath()), StandardCharsets.UTF_8));

		// Back on the account screen: nothing is uploaded and the grid stays
		IntentForResult req = accountScreen(smg);
		// A snapshot of the next started activity; the assertSame below shows that backing out
		// started nothing new.
		Intent before = shadowOf(smg).peekNextStartedActivity();
		SetISLOptionsActivity opts = Robolectric.buildActivity(SetISLOptionsActivity.class, req.intent).setup().get();
		opts.onBackPressed();
		shadowOf(smg).receiveResult(req.intent, shadowOf(opts).getResultCode(), shadowOf(opts).getResultIntent());
		assertSame(before, shadowOf(smg).peekNextStartedActivity());
		// Three rows: the header plus the two scans, untouched by the cancelled screen.
		assertEquals(3, grid.getRowCount());
	}

	@Test
	public void sendLogFromOptions() throws Exception {
		// The keyboard service is created first, and the later check expects its log in the zip
		// beside the app's own.
		Robolectric.buildService(SoftKeyboard.class).create();
		SerialMagicGears smg = AppHost.start();
		shadowOf(smg).clickMenuItem(R.id.options);
		OptionsTab1 options = Robolectric.buildActivity(OptionsTab1.class, shadowOf(smg).getNextStartedActivityForResult().intent).setup().get();
		options.findViewById(R.id.btn_upload_log).performClick();
		logPassword("wrong");
		answer("Tester");	// no ISL user yet: the name to go with the log
		// With the wrong password the upload screen reports the error in a dialog rather than a
		// toast.
		runUpload(options);
		assertEquals("Error: Invalid username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		options.findViewById(R.id.btn_upload_log).performClick();
		logPassword("logpass");
		List<String> entries = sendLog(options);
		assertEquals("Log uploaded successfully", ShadowToast.getTextOfLatestToast());
		// Entries come back in the order they were read from the zip stored on the server.
		assertEquals(List.of("SMGearsLog.txt", "SMKeysLog.txt"), entries);
	}

	@Test
	public void crashReportThroughForceClose() throws Exception {
		SerialMagicGears smg = AppHost.start();
		// Runs whatever default handler is installed once the app has started.
		crash(Thread.getDefaultUncaughtExceptionHandler(), new IllegalStateException("boom"));
		// Robolectric only records killProcess, so the test can check it happened and go on.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent started = shadowOf(smg).getNextStartedActivity();
		ForceCloseActivity fc = Robolectric.buildActivity(ForceCloseActivity.class, started).setup().get();
		fc.findViewById(R.id.buttonYes).performClick();
		answer("Tester");
		answer("logpass");

		// Unlike the options path, only the app's own log is sent from the force-close screen.
		assertEquals(List.of("SMGearsLog.txt"), sendLog(fc));
		assertEquals("Log uploaded successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Do you want to clear Log file?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void onlineValidationIsRefused() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		upload(smg, "isluser", "islpass");	// the account is typed only in the upload's account screen
		shadowOf(smg).clickMenuItem(R.id.btnRegister);
		IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, req.intent).setup().get();
		((CheckBox) reg.findViewById(R.id.checkInternetLicense)).setChecked(true);
		reg.findViewById(R.id.button_reg).performClick();
		shadowOf(smg).receiveResult(req.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		// Turning on the internet licence check and registering produces the invalid-key toast.
		assertEquals("Key is invalid", ShadowToast.getTextOfLatestToast());

		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Counts finished AsyncTask pool tasks before connecting, then waits for one more, so
		// background work started by the connect is done before scanning.
		long done = pool.getCompletedTaskCount();
		sims[0].connectFrom(smg);
		ScannerSim.idleUntil(() -> pool.getCompletedTaskCount() > done);
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		for (int i = 1; i <= 3; i++) {
			sims[0].send("1000" + i + "\r\n");
			// A per-round copy, because the lambda needs an effectively final value while i
			// changes; round 1 sends "10001" and waits for more than 1 row.
			int rows = i;
			ScannerSim.idleUntil(() -> grid.getRowCount() > rows);
		}
		// The device is still not valid after the three scans.
		assertFalse(smg.m_bValidDevice);
		// The cell at row 3, column 1 carries the unlicensed marker instead of the scan.
		assertEquals("Unlicensed SerialMagic", grid.getText(3, 1));
	}

	@Test
	public void registerViaWebIsRefused() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		// The controller that started the main screen, taken from its shadow, so the test can
		// pause and resume that same instance.
		ActivityController<?> main = ReflectionHelpers.getField(shadowOf(smg), "controller");
		main.pause();	// Register comes to the front: the main screen saves the scanner's serial number
		shadowOf(smg).clickMenuItem(R.id.btnRegister);
		IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, req.intent).setup().get();
		reg.findViewById(R.id.button_rvw).performClick();
		shadowOf(smg).receiveResult(req.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		main.resume();

		// The register screen's answer makes the main screen start the web registration, which is
		// taken here.
		req = shadowOf(smg).getNextStartedActivityForResult();
		RegisterViaWebActivity web = Robolectric.buildActivity(RegisterViaWebActivity.class, req.intent).setup().get();
		// The web screen finishes by itself once its request is answered.
		ScannerSim.idleUntil(web::isFinishing);
		shadowOf(smg).receiveResult(req.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertEquals("Error: Registration refused", ShadowToast.getTextOfLatestToast());
		assertEquals("", smg.getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE).getString("reg_key", ""));
		// Nothing is stored in reg_key, and the registered check stays 0.
		assertEquals(0, SerialMagicGears.isRegistered());
	}

	/** The main screen's Upload item opens the ISL account screen. */
	static IntentForResult accountScreen(SerialMagicGears smg) {
		shadowOf(smg).clickMenuItem(R.id.upload);
		IntentForResult req = shadowOf(smg).getNextStartedActivityForResult();
		// Fails if the Upload item opens any screen other than the account screen.
		assertEquals(SetISLOptionsActivity.class.getName(), req.intent.getComponent().getClassName());
		return req;
	}

	/** Upload item, account typed and OK'd as a user does; the upload of the grid's rows it starts is run. */
	static Intent upload(SerialMagicGears smg, String user, String pass) throws Exception {
		IntentForResult req = accountScreen(smg);
		SetISLOptionsActivity opts = Robolectric.buildActivity(SetISLOptionsActivity.class, req.intent).setup().get();
		((EditText) opts.findViewById(R.id.txtisluser)).setText(user);
		((EditText) opts.findViewById(R.id.txtislpass)).setText(pass);
		opts.findViewById(R.id.btnISLOK).performClick();
		shadowOf(smg).receiveResult(req.intent, shadowOf(opts).getResultCode(), shadowOf(opts).getResultIntent());
		// OK on the account screen makes the main screen start the list upload, taken here.
		req = shadowOf(smg).getNextStartedActivityForResult();
		ActivityController<iScanListUploadActivity> ctl = Robolectric.buildActivity(iScanListUploadActivity.class, req.intent).setup();
		iScanListUploadActivity up = ctl.get();
		// the device turns while the list goes out: the same screen goes on, with no second upload
		Configuration turned = new Configuration(up.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity unless the manifest says it handles the
		// change, so getting the same instance back shows the upload screen keeps running.
		assertSame(up, ctl.configurationChange(turned).get());
		ScannerSim.idleUntil(up::isFinishing);
		// lastScheme holds the scheme of the server's last request; "https" shows the list went to
		// the port 443 server.
		assertEquals("https", ReflectionHelpers.getStaticField(Class.forName("UploadServer"), "lastScheme"));
		shadowOf(smg).receiveResult(req.intent, shadowOf(up).getResultCode(), shadowOf(up).getResultIntent());
		// The caller reads upload_ok from this intent.
		return shadowOf(up).getResultIntent();
	}

	/** Runs the log upload the screen started and hands its result back; returns the zip as it was sent. */
	byte[] runUpload(Activity from) throws Exception {
		IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		// log_name holds the path of the zip the app built for this upload.
		zip = new File(req.intent.getStringExtra("log_name"));
		// The bytes are read before the upload because the file is expected to be deleted
		// afterwards.
		byte[] sent = Files.readAllBytes(zip.toPath());
		iScanListUploadFileActivity up = Robolectric.buildActivity(iScanListUploadFileActivity.class, req.intent).setup().get();
		ScannerSim.idleUntil(up::isFinishing);
		assertEquals("https", ReflectionHelpers.getStaticField(Class.forName("UploadServer"), "lastScheme"));
		shadowOf(from).receiveResult(req.intent, shadowOf(up).getResultCode(), shadowOf(up).getResultIntent());
		assertFalse(zip.exists());
		return sent;
	}

	/** Runs the upload and checks the server holds the zip byte for byte; returns its entries. */
	List<String> sendLog(Activity from) throws Exception {
		byte[] sent = runUpload(from);
		// The server keeps each received log under logs/ with the zip's own file name.
		byte[] held = Files.readAllBytes(new File(data, "logs/" + zip.getName()).toPath());
		assertArrayEquals(sent, held);
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(held))) {
			// The update step drains each entry before the next getNextEntry, and names are
			// collected in stream order.
			for (ZipEntry e; (e = in.getNextEntry()) != null; in.readAllBytes())
				names.add(e.getName());
		}
		return names;
	}

	/** Options' log prompt: its password field, logcat left checked. */
	static void logPassword(String pass) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.editLogPassword)).setText(pass);
		// Only the password field is filled, so the logcat option keeps whatever state the dialog
		// gave it.
		answer(dlg);
	}

	/** Types into the latest prompt's own text field and presses OK. */
	static void answer(String text) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(text);
		answer(dlg);
	}

	static void answer(AlertDialog dlg) {
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button click posted, such as the next prompt or upload screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * GlobalExceptionHandler ends with killProcess, which Robolectric only records, and System.exit(10),
	 * which would end the test JVM: the exit is refused here for the length of the call.
	 */
	@SuppressWarnings("removal")
	static void crash(Thread.UncaughtExceptionHandler handler, Throwable t) {
		// Allows every permission check except exit, so the handler runs normally until it tries
		// to end the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), t);
			// Reached only if the handler returns without calling exit.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			// The handler exits with status 10.
			assertEquals("exit 10", e.getMessage());
		} finally {
			// Removed in finally, so later tests and the JVM's own exit are unaffected.
			System.setSecurityManager(null);
		}
	}
}
