/*
 * Tests the device-picking screen that the main screen opens for a result: discovery, waiting for
 * an incoming connection, and the saved-device list. The helpers open the list from the menu, then
 * hand its result back to the main activity by hand, because the two activities are built
 * separately under Robolectric. A custom adapter shadow records the server socket the app opens so
 * a test can connect to it as a scanner would.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/** Keeps the server socket the app listens on, so a scanner can connect to it. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * Volatile because the test polls it while the app may open the socket on another thread.
		 */
		static volatile BluetoothServerSocket listening;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Delegates to the stock shadow and only records the socket it returns.
			return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	/**
	 * Shared by open and giveBack; each open overwrites both, so giveBack always answers the most
	 * recent request.
	 */
	private static ShadowActivity.IntentForResult req;
	private static ActivityController<DeviceListActivity> ctl;

	/**
	 * Builds the list activity from the exact intent the main screen started, running it through
	 * create, start and resume via setup().
	 */
	private static DeviceListActivity open(SerialMagicGears smg) {
		shadowOf(smg).clickMenuItem(R.id.btscan);
		req = shadowOf(smg).getNextStartedActivityForResult();
		ctl = Robolectric.buildActivity(DeviceListActivity.class, req.intent).setup();
		return ctl.get();
	}

	private static void giveBack(SerialMagicGears smg, DeviceListActivity list) {
		// Replays whatever result the list activity set, as if it had finished and returned to the
		// caller.
		shadowOf(smg).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private static Intent found(BluetoothDevice d, int deviceClass) {
		// BluetoothClass is built from a parcel holding just its class int; rewinding to position
		// 0 makes createFromParcel read that int rather than the parcel's end.
		Parcel p = Parcel.obtain();
		p.writeInt(deviceClass);
		p.setDataPosition(0);
		return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
				.putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.CREATOR.createFromParcel(p));
	}

	@Test
	public void discoveryListsFoundDevicesToConnect() throws Exception {
		ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		DeviceListActivity list = open(smg);
		Button scan = (Button) list.findViewById(R.id.button_scan);
		scan.performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("Stop scanning", scan.getText().toString());

		// the scan ends with nothing found: the list shows its placeholder
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ScannerSim.idleUntil(() -> true);
		// The finished-discovery broadcast resets the button text and the title.
		assertEquals("Scan", scan.getText().toString());
		assertEquals("Select a device to connect", list.getTitle().toString());

		// a later discovery (another app's) reports devices
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:08");	// with no name
		BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:09");
		shadowOf(scanner).setName("Barcode-9");
		RuntimeEnvironment.getApplication().sendBroadcast(found(headset, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
		RuntimeEnvironment.getApplication().sendBroadcast(found(scanner, BluetoothClass.Device.Major.IMAGING));
		ScannerSim.idleUntil(() -> true);

		ListView found = (ListView) list.findViewById(R.id.new_devices);
		assertEquals(2, found.getCount()); // the placeholder, then the scanner: audio/video devices are left out
		// A null address marks the placeholder entry, not a device.
		assertNull(((DeviceListItem) found.getItemAtPosition(0)).getDeviceAddr());
		assertEquals("Barcode-9", ((DeviceListItem) found.getItemAtPosition(1)).getDeviceName());
		// Position 1 picks the named scanner, not the placeholder at position 0.
		found.performItemClick(null, 1, 1);
		giveBack(smg, list);
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		// The main screen connected to the device chosen from the discovery list.
		assertEquals("00:11:22:33:44:09", SerialMagicGears.getDeviceAddress());
	}

	@Test
	@Config(shadows = ListeningAdapter.class)
	public void waitsForTheScannerToConnect() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		DeviceListActivity list = open(smg);
		// the device turns; the screen handles it and its wait button still works
		Configuration turned = new Configuration(list.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Sends the rotation through the controller so the activity handles a real configuration
		// change before the button is pressed.
		ctl.configurationChange(turned);
		list.findViewById(R.id.button_wait_connection).performClick();
		// The wait button ends the list with RESULT_OK, which the main screen reads as a request
		// to listen.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		giveBack(smg, list);
		assertEquals(View.VISIBLE, smg.m_txtWaitConnection.getVisibility());
		assertTrue(smg.m_txtWaitConnection.getText().toString().contains("is waiting for connection"));

		// Polls until the app has opened its listening socket; connecting earlier would have
		// nothing to accept.
		ScannerSim.idleUntil(() -> ListeningAdapter.listening != null);
		// Simulates the scanner connecting in, returning the app-side socket of the new link.
		BluetoothSocket link = shadowOf(ListeningAdapter.listening).deviceConnected(sims[0].device);
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertEquals(View.GONE, smg.m_txtWaitConnection.getVisibility());
		assertEquals(sims[0].device.getAddress(), SerialMagicGears.getDeviceAddress());

		// Bytes written to this feeder appear on the app's input stream, as if sent by the
		// scanner.
		OutputStream out = shadowOf(link).getInputStreamFeeder();
		out.write("W1\r\n".getBytes());
		out.flush();
		GridMagic grid = (GridMagic) smg.mScrollView.getChildAt(0);
		ScannerSim.idleUntil(() -> grid.getRowCount() > 1);
		assertEquals("W1", grid.getText(1, 1));
	}

	@Test
	public void savedDevicesShowTheirSerialNumberAndCanBeDeleted() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Socket CHS 7Ci");
		SerialMagicGears smg = AppHost.start();
		sims[0].connectFrom(smg);
		// Disconnects first so the device list opens from an idle state.
		smg.findViewById(R.id.btnConnect).performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);

		DeviceListActivity list = open(smg);
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// The stored serial number matches the device address with its colons removed.
		assertEquals("001122334401", ((DeviceListItem) paired.getItemAtPosition(0)).getDeviceSN());

		// unpaired, the scanner is still offered from the devices database
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		list = open(smg);
		paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals(1, paired.getCount());
		DeviceListItem saved = (DeviceListItem) paired.getItemAtPosition(0);
		assertEquals("00:11:22:33:44:01", saved.getDeviceAddr());
		assertEquals("001122334401", saved.getDeviceSN());

		// long-press, Delete
		ScannerSim.idleUntil(() -> true);
		// The row view only exists after layout, hence the idle call above.
		paired.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(0, paired.getCount());
		list = open(smg);
		// Reopening the list shows only the placeholder, so the deletion was saved, not just
		// removed from the adapter.
		assertNull(((DeviceListItem) ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0)).getDeviceAddr());
	}
}
