/*
 * Tests the photo screen CameraStart, the barcode screen CameraActivity and the keyboard command
 * that opens it. startCamera registers one back camera and calls the preview's surface callbacks
 * by hand, because Robolectric creates no surface. Photos are looked up in DCIM/SMKamera. The
 * barcode test reuses KeyboardTest's field and keyboard helpers, answers the scan request with a
 * result, and checks the code is typed into the field.
 */
package com.garrobex.serialmagickeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.widget.EditText;
import com.garrobex.serialmagic.gears.AppHost;
import com.garrobex.serialmagic.gears.ScannerSim;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** The photo screen's own launcher entry, as the device's launcher resolves it. */
	private static Intent launcher() {
		return AppHost.launcher(CameraStart.class.getName());
	}

	/** The device has one back camera; the camera screen starts and the system makes its surface. */
	private CameraStart startCamera(Intent start) {
		// Registering camera 0 lets the screen's Camera.open succeed under ShadowCamera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraStart cs = Robolectric.buildActivity(CameraStart.class, start).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cs.preview).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that changes the holder's list does not
		// upset the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		return cs;
	}

	private static Camera camera(CameraStart cs) {
		// The preview's private camera field, read by reflection so the test can drive the shadow
		// camera's callbacks.
		return ReflectionHelpers.getField(cs.preview, "camera");
	}

	private static File[] pictures() {
		// listFiles returns null while the folder does not exist, which the launcher test uses to
		// show no photo was taken yet.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SMKamera").listFiles();
	}

	@Test
	public void takePhotoButtonSavesThePicture() {
		// Started with the param extra, the screen stays open after a shot; from the bare launcher
		// entry it closes.
		CameraStart cs = startCamera(launcher().putExtra("param", 0));
		Camera cam = camera(cs);
		assertTrue(shadowOf(cam).isPreviewing());
		cs.findViewById(R.id.take_photo).performClick();
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());
		// A successful autofocus callback is what leads to the picture being taken and saved.
		shadowOf(cam).invokeAutoFocusCallback(true, cam);

		File[] saved = pictures();
		assertEquals(1, saved.length);
		// The name is IMG_, then an 8-digit group, an underscore, a 6-digit group, and .jpg.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(0, saved[0].length()); // ShadowCamera hands the JPEG callback an empty picture
		// The saved file is passed to the media scanner, and its path is shown in a toast.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		assertEquals(saved[0].toString(), ShadowToast.getTextOfLatestToast());
		assertFalse(cs.isFinishing());
	}

	@Test
	public void launcherEntryTakesOnePhotoAndCloses() {
		CameraStart cs = startCamera(launcher());
		Camera cam = camera(cs);
		assertEquals(null, pictures());
		cs.findViewById(R.id.take_photo).performClick();
		shadowOf(cam).invokeAutoFocusCallback(true, cam);
		assertEquals(1, pictures().length);
		assertTrue(cs.isFinishing());
	}

	@Test
	public void flashAndFocusButtonsCycleTheirModes() {
		// The supported focus modes are set before the screen opens the camera, so its focus
		// button has auto and macro to choose from.
		Camera device = Camera.open(0);
		shadowOf(device.getParameters()).setSupportedFocusModes("auto", "macro");
		device.release();
		CameraStart cs = startCamera(launcher().putExtra("param", 0));

		cs.findViewById(R.id.flash).performClick();
		// From the initial off mode, the first click moves to auto; three clicks in all bring the
		// mode back to off.
		assertEquals("Flash auto", ShadowToast.getTextOfLatestToast());
		assertEquals("auto", camera(cs).getParameters().getFlashMode());
		cs.findViewById(R.id.flash).performClick();
		cs.findViewById(R.id.flash).performClick();
		assertEquals("off", camera(cs).getParameters().getFlashMode());

		cs.findViewById(R.id.focus_mode).performClick();
		// The focus-mode button moves to macro, the next supported mode.
		assertEquals("macro", camera(cs).getParameters().getFocusMode());
		cs.findViewById(R.id.focus_cycle).performClick();
		assertEquals("Shoot without focusing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barcodeFromCameraIsTypedIntoTheField() {
		// With this preference on, the keyboard's cancel key opens the camera scan instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hot_command_camera_scan", true).commit();
		SoftKeyboard ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		EditText field = KeyboardTest.otherAppsField(0);
		KeyboardTest.startOn(ime, field);
		ime.onKey(Keyboard.KEYCODE_CANCEL, null);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
		// Cleared so the started-activity queue holds nothing from this step when later steps
		// check it.
		shadowOf(app).clearNextStartedActivities();

		ActivityController<CameraActivity> ca = Robolectric.buildActivity(CameraActivity.class, start).setup();
		ShadowActivity.IntentForResult scan = shadowOf(ca.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// A successful scan result carries the code in SCAN_RESULT.
		shadowOf(ca.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertTrue(ca.get().isFinishing());
		ca.pause().stop().destroy();
		// The code reaches the field only after the camera screen is torn down, so the test waits
		// for it.
		ScannerSim.idleUntil(() -> field.getText().length() > 0);
		assertEquals("4006381333931", field.getText().toString());
	}

	@Test
	public void withoutScannerAppItOffersToGetIt() {
		// With activity checking on, starting an intent that nothing resolves fails, so the scan
		// request fails and the install offer shows.
		shadowOf(app).checkActivities(true);
		CameraActivity ca = Robolectric.buildActivity(CameraActivity.class).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install Barcode Scanner?", shadowOf(offer).getTitle().toString());
		// Checking is turned off again, so the store intent is recorded instead of failing.
		shadowOf(app).checkActivities(false);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://search?q=pname:com.google.zxing.client.android"), shadowOf(ca).getNextStartedActivity().getData());
	}
}
