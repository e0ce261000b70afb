package com.garrobex.serialmagic.gears;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part of starting the app under Robolectric: storage mounted, Bluetooth on, the
 * app's BluetoothService created when the app starts and binds it, and the manifest's launcher
 * activity resolved through the PackageManager and run through its lifecycle.
 */
public final class AppHost {
	public static BluetoothService service;

	public static SerialMagicGears start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new process sets SDCARD_PATH as the class loads; Robolectric keeps the class from earlier tests
		SerialMagicGears.SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
		// the card's fixed path, which the keyboard log and the log zips use; each test's device is new
		new File("/sdcard").mkdirs();
		new File("/sdcard/SMKeysLog.txt").delete();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				service.onBind(new Intent(app, BluetoothService.class)));

		// the app's own launcher entry; the keyboard package has its camera entry beside it
		Intent main = launcher(app.getPackageName() + ".");
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, main).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return (SerialMagicGears) ctl.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher's intent for the manifest's launcher activity whose class name starts with the prefix, resolved through the PackageManager. */
	public static Intent launcher(String prefix) {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0))
			if (ri.activityInfo.name.startsWith(prefix)) return main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		throw new AssertionError("no launcher activity " + prefix + "* in the manifest");
	}
}
