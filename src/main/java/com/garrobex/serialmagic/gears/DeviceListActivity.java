/*
 * Shows a Bluetooth device picker and returns the user's choice to the calling activity through
 * setResult. onCreate reads the caller's extras, fills the paired list from bonded devices plus
 * rows saved in the device database, and registers mReceiver for discovery broadcasts. The scan
 * button starts or cancels discovery, and mReceiver appends each found device to the second list.
 * A click on an item in either list, or on the wait button, builds the result intent and finishes.
 * Every layout, view and string id is resolved at runtime through getResourceIdByName with
 * PACKAGE_NAME, so that field must be set before any lookup.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.Set;

public class DeviceListActivity extends Activity {

	/**
	 * These keys are shared by the incoming and the result intent: the address key carries the
	 * last connected device in and the chosen device out.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "com.garrobex.serialmagic.gears.device_address";
	public static String EXTRA_DEVICE_NAME = "com.garrobex.serialmagic.gears.device_name";
	public static String EXTRA_WAIT_CONNECTION = "com.garrobex.serialmagic.gears.wait_connection";
	/**
	 * onCreate overwrites this with getPackageName() before its first lookup, and every
	 * getResourceIdByName call depends on it, including the one in the DeviceAdapter constructor.
	 */
	public static String PACKAGE_NAME = "com.garrobex.serialmagic.gears";

	/**
	 * Stays null until onCreate fills it with the default adapter; onDestroy checks for null
	 * before it cancels discovery.
	 */
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Both adapters wrap the lists below, so DeviceAdapter.getView reads exactly the items that
	 * add and remove change.
	 */
	private ArrayAdapter<DeviceListItem> mPairedDevicesArrayAdapter;
	private ArrayAdapter<DeviceListItem> mNewDevicesArrayAdapter;

	private ArrayList<DeviceListItem> mPairedDeviceList = new ArrayList<DeviceListItem>();;
	private ArrayList<DeviceListItem> mNewDeviceList = new ArrayList<DeviceListItem>();;

	/**
	 * Replaced in onConfigurationChanged once the layout is set again; doDiscovery and the
	 * receiver use whichever instance is current.
	 */
	Button scanButton = null;
	SQLiteHelper mHelper = null;
	/**
	 * These three addresses come from the caller and only change row color and comment text in
	 * DeviceAdapter.getView; each is null when its extra is absent.
	 */
	String m_strLastConnectedDevice = "";
	String m_strBlueSnapRemoteAddr = "";
	String m_strLastBluesnapAddr = "";
	boolean m_bMarkLastAddr = true; // default: mark the last connected device in green
	/**
	 * Read from the caller and handed back unchanged in the selection result.
	 */
	int m_iReason = 0;

	/**
	 * Shared by both list views. Discovery is cancelled first because a selection ends the picker.
	 * Rows with a null address or name, such as the placeholder rows for no paired or no found
	 * devices, are rejected with a toast and the activity stays open.
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

			mBtAdapter.cancelDiscovery();
			Logger.gLogger.putt("Device item click\n");
			DeviceListItem devInfo = (DeviceListItem) av.getItemAtPosition(arg2);
			Logger.gLogger.putt("user selected device (%s) with MAC: %s\n",
					devInfo.getDeviceName(), devInfo.getDeviceAddr());

			if (devInfo.getDeviceAddr() == null) {
				Logger.gLogger.putt("MAC address is null!\n");
				Toast toast = Toast.makeText(getApplicationContext(),
						"MAC address is NULL.\nPlease select another device or re-scan", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			if (devInfo.getDeviceName() == null) {
				Logger.gLogger.putt("Device name is null!\n");
				Toast toast = Toast.makeText(getApplicationContext(),
						"Name not detected.\nPlease select another device or re-scan", Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			// The result carries the chosen address and name, a wait flag of false, a scanner id
			// of 0, and the reason and mark flag echoed from the caller.
			Intent intent = new Intent();
			intent.putExtra(EXTRA_WAIT_CONNECTION, false);
			intent.putExtra(EXTRA_DEVICE_ADDRESS, devInfo.getDeviceAddr());
			intent.putExtra(EXTRA_DEVICE_NAME, devInfo.getDeviceName());
			intent.putExtra("com.garrobex.serialmagic.gears.scanner_id", 0);
			// return the reason for connection
			intent.putExtra("com.garrobex.serialmagic.gears.reason", m_iReason);
			intent.putExtra("com.garrobex.serialmagic.gears.mark_last_addr", m_bMarkLastAddr);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "DeviceList", Toast.LENGTH_LONG).show();

		// The shared log file on external storage is opened here only when no earlier component
		// has opened it.
		if (!Logger.gLogger.isOpened()) {
			Logger.gLogger.open(Environment.getExternalStorageDirectory().toString() + "/" + "SMGearsLog.txt", true);
		}
		Logger.gLogger.putt("DeviceListActivity.onCreate\n");
		Log.d("SMG", "DeviceListActivity.onCreate");
		// A window feature has to be requested before setContentView; this one lets doDiscovery
		// and the receiver show and hide the title bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Log.d("SMG", "package name: "+getPackageName());
		PACKAGE_NAME = getPackageName();
		setContentView(getResourceIdByName(PACKAGE_NAME,"layout", "device_list"));

		Intent intent = getIntent();
		/** Last connected device address */
		m_strLastConnectedDevice = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		m_strBlueSnapRemoteAddr = intent.getStringExtra("com.garrobex.serialmagic.gears.bluesnap_remote_addr");
		m_strLastBluesnapAddr = intent.getStringExtra("com.garrobex.serialmagic.gears.bluesnap_addr");
		m_bMarkLastAddr = intent.getBooleanExtra("com.garrobex.serialmagic.gears.mark_last_addr", true);
		String userTitle = intent.getStringExtra("com.garrobex.serialmagic.gears.title");
		// A missing extra means true, so the wait button shows unless the caller passes false.
		boolean withWaitOption = intent.getBooleanExtra("com.garrobex.serialmagic.gears.wait_for_connection", true);
		if (withWaitOption) {
			Logger.gLogger.putt("wait for connection: %d\n", 1);
		} else {
			Logger.gLogger.putt("wait for connection: %d\n", 0);
		}
		Log.d("SMG", "wait for connection "+withWaitOption);

		if (userTitle != null && userTitle.length() != 0) {
			/** Use the caller's title instead */
			setTitle(userTitle);
		}
		// Kept only to be echoed back by the click listener.
		m_iReason = intent.getIntExtra("com.garrobex.serialmagic.gears.reason", 0);

		mHelper = new SQLiteHelper(SerialMagicGears.DEVICE_DB, false);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		scanButton = (Button) findViewById(getResourceIdByName(PACKAGE_NAME,"id","button_scan"));
		scanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
			}
		});

		initWaitButton(withWaitOption);

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesArrayAdapter = new DeviceAdapter(this, mPairedDeviceList);
		mNewDevicesArrayAdapter = new DeviceAdapter(this, mNewDeviceList);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(getResourceIdByName(PACKAGE_NAME,"id","paired_devices"));
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(getResourceIdByName(PACKAGE_NAME,"id","new_devices"));
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		if (mBtAdapter == null) {
			// Get the local Bluetooth adapter
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// All columns of all rows of the "main" table; addPairedDevicesToAdapter reads columns 0,
		// 1 and 2 as address, name and serial number.
		ArrayList<String[]> savedDevices = mHelper.select("main", "*", null, false);
		registerForContextMenu(pairedListView);

		// Pruning runs before the list is filled, so a saved row whose device is also bonded is
		// not shown twice.
		removeNonSSPDevices(savedDevices, pairedDevices);
		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(getResourceIdByName(PACKAGE_NAME,"id","title_paired_devices")).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				String address = device.getAddress();
				// The serial number is looked up by address for each bonded device; a null result
				// leaves it null and getView then hides the serial field.
				ArrayList<String[]> sns = mHelper.select("main", "device_sn", "device_addr='"+address+"'", false);
				String serialNumber = null;
				if (sns != null) {
					// expect there is only one SN match the MAC address
					serialNumber = sns.get(0)[0];
				}
				DeviceListItem devListItem = new DeviceListItem(device.getName(), address, serialNumber);
				mPairedDevicesArrayAdapter.add(devListItem);
			}
			if (savedDevices != null && savedDevices.size() > 0) {
				addPairedDevicesToAdapter(mPairedDevicesArrayAdapter, savedDevices);
			}

		} else if (savedDevices != null && savedDevices.size() > 0){
			addPairedDevicesToAdapter(mPairedDevicesArrayAdapter, savedDevices);
		} else {
			String noDevices = getResources().getText(getResourceIdByName(PACKAGE_NAME,"string","none_paired")).toString();
			DeviceListItem devListItem = new DeviceListItem(noDevices,
					null,
					null);
			mPairedDevicesArrayAdapter.add(devListItem);
		}

		// With Bluetooth off, scanning is disabled but the lists still show.
		scanButton.setEnabled(mBtAdapter.isEnabled());
	}

	/**
	 * Appends one item per row in row order, without checking for duplicates already in the
	 * adapter.
	 */
	private void addPairedDevicesToAdapter(ArrayAdapter<DeviceListItem> aa, ArrayList<String[]> savedDevices) {
		// turn the saved devices into the array adapter
		for (String[] deviceInfo : savedDevices) {
			// name from column 1, address from column 0, serial number from column 2
			DeviceListItem devListItem = new DeviceListItem(deviceInfo[1],
					deviceInfo[0], deviceInfo[2]);
			aa.add(devListItem);
		}

	}

	/**
	 * Exact string comparison against each bonded address; an empty set gives false.
	 */
	private boolean isDeviceBounded(Set<BluetoothDevice> pairedDevices, String deviceAddr) {
		for (BluetoothDevice device : pairedDevices) {
			if (device.getAddress().contentEquals(deviceAddr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when one of the two SerialMagicGears name checks accepts the name and the SDK
	 * level is above FROYO (8): a matching name gives false on level 8 and true on level 10. The
	 * result filters saved rows, decides whether a paired row gets a context menu, and underlines
	 * names.
	 */
	private boolean isDeviceSSP(String deviceName) {
		int SDKVersion = Integer.parseInt(Build.VERSION.SDK);
		if (SerialMagicGears.isDeviceKDC(deviceName) || SerialMagicGears.isDeviceCHS7(deviceName))
			return (SDKVersion > Build.VERSION_CODES.FROYO);
		return false;
	}

	// Drops saved devices that are already paired or do not support SSP
	private void removeNonSSPDevices(ArrayList<String[]> devices, Set<BluetoothDevice> boundedDevices) {
		// A null list from the database is left as it is.
		if (devices == null) return;
		boolean bDone = false;

		// Removing from the list inside its for-each loop would throw
		// ConcurrentModificationException, so each pass removes at most one row and breaks out,
		// and the outer loop repeats until a pass removes nothing. For rows A (bonded), B (kept)
		// and C (fails the SSP check) it takes three passes: remove A, remove C, then a clean
		// pass.
		while (!bDone) {
			bDone = true;
			for (String[] row : devices) {
				// A row is kept only if its address is not bonded and its name passes isDeviceSSP.
				if (!isDeviceBounded(boundedDevices, row[0]) && isDeviceSSP(row[1])) continue;
				devices.remove(row);
				bDone = false;
				break;
			}
		}
	}

	/**
	 * Works as a toggle: pressed while discovery runs, it cancels and returns. The UI changes
	 * above run in both cases, and the ACTION_DISCOVERY_FINISHED broadcast that follows the end of
	 * discovery restores the button text and title in mReceiver.
	 */
	private void doDiscovery() {
		scanButton.setText("Stop scanning");
		setProgressBarIndeterminateVisibility(true);
		setTitle(getResourceIdByName(PACKAGE_NAME,"string","scanning"));

		View vwNewDevices = findViewById(getResourceIdByName(PACKAGE_NAME,"id","lt_new_devices"));
		if (vwNewDevices != null) {
			vwNewDevices.setVisibility(View.VISIBLE);
		}
		findViewById(getResourceIdByName(PACKAGE_NAME,"id","title_new_devices")).setVisibility(View.VISIBLE);

		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
			return;
		}
		// Clearing before each start drops the previous scan's results and any placeholder row, so
		// isDeviceDiscovered only sees entries from this scan.
		mNewDevicesArrayAdapter.clear();
		mBtAdapter.startDiscovery();
	}

	/**
	 * The result carries a wait flag of true and no device address, so the caller is told to wait
	 * instead of connecting to a chosen device.
	 */
	protected void doWaitConnection() {
		Logger.gLogger.putt("DeviceListActivity.doWaitConnection\n");
		Intent intent = new Intent();
		intent.putExtra(EXTRA_WAIT_CONNECTION, true);
		intent.putExtra("com.garrobex.serialmagic.gears.scanner_id", 0);
		setResult(Activity.RESULT_OK, intent);
		this.finish();

	}

	/**
	 * Sets the layout again and binds the existing adapters to the new views, so list contents and
	 * the scan button text survive; each new view needs its listener set again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Read before setContentView, which replaces the button with a new instance.
		String strScanText = scanButton.getText().toString();
		setContentView(getResourceIdByName(PACKAGE_NAME,"layout", "device_list"));
		initPairedDevicesList();
		initDiscoveredDevicesList();
		scanButton = (Button) findViewById(getResourceIdByName(PACKAGE_NAME,"id","button_scan"));
		scanButton.setText(strScanText);
		scanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
			}
		});
		// the new wait button gets its handler and the caller's visibility again
		initWaitButton(getIntent().getBooleanExtra("com.garrobex.serialmagic.gears.wait_for_connection", true));
	}

	/**
	 * Only the paired list is registered for context menus, so the position indexes the paired
	 * adapter; rows whose name fails isDeviceSSP get no menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		DeviceListItem deviceInfo = mPairedDevicesArrayAdapter.getItem(info.position);
		String deviceName = deviceInfo.getDeviceName();
		if (isDeviceSSP(deviceName)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(getResourceIdByName(PACKAGE_NAME,"menu", "device_item_context"), menu);
			menu.setHeaderTitle(deviceName);
		}
	}

	/**
	 * Delete removes the row from the list and every saved row in "main" with the same name. True
	 * is returned for every item, handled or not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()){
		case R.id.delete:
			String delName = mPairedDevicesArrayAdapter.getItem((int)info.id).getDeviceName();
			mPairedDevicesArrayAdapter.remove(mPairedDevicesArrayAdapter.getItem((int)info.id));
			// escape quotes so the device name stays inside the quoted value
			String quotedName = delName != null ? delName.replace("'", "''") : null;
			mHelper.deleteRow("main", "device_name='"+quotedName+"'");
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// The database is closed only if the helper reports it open.
		if (mHelper.isOpened()) mHelper.closeDB();
	}

	/**
	 * The receiver is dropped while the activity is paused, so broadcasts from a scan still
	 * running are not seen until onResume registers it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);
	}

	/**
	 * Called from onCreate and again after each layout reset, because the wait button is then a
	 * new instance with no listener.
	 */
	private void initWaitButton(boolean withWaitOption) {
		Button waitButton = (Button) findViewById(getResourceIdByName(PACKAGE_NAME,"id","button_wait_connection"));
		waitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doWaitConnection();
			}
		});

		int visibility = View.GONE;
		if (withWaitOption) {
			visibility = View.VISIBLE;
		}
		waitButton.setVisibility(visibility);
	}

	/**
	 * The context menu registration has to be repeated for the new list view, since it is tied to
	 * the view instance.
	 */
	private void initPairedDevicesList() {
		ListView pairedListView = (ListView)findViewById(getResourceIdByName(PACKAGE_NAME,"id","paired_devices"));
		registerForContextMenu(pairedListView);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

	}

	/**
	 * The new-devices list and its optional surrounding layout, which may be missing so it is null
	 * checked, stay hidden unless the adapter already holds items.
	 */
	private void initDiscoveredDevicesList() {
		int visibility = View.GONE;
		ListView newDevicesListView = (ListView) findViewById(getResourceIdByName(PACKAGE_NAME,"id","new_devices"));
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		if (!mNewDevicesArrayAdapter.isEmpty()) {
			visibility = View.VISIBLE;
		}
		newDevicesListView.setVisibility(visibility);
		View vwNewDevices = findViewById(getResourceIdByName(PACKAGE_NAME,"id","lt_new_devices"));
		if (vwNewDevices != null) {
			vwNewDevices.setVisibility(visibility);
		}
	}

	/**
	 * Inflates a fresh row on every call without reusing convertView, and reads the outer
	 * activity's address fields to mark rows.
	 */
	class DeviceAdapter extends ArrayAdapter<DeviceListItem> {
		ArrayList<DeviceListItem> mDeviceList;
		Activity context;

		DeviceAdapter(Activity context, ArrayList<DeviceListItem> deviceList) {
			super(context, getResourceIdByName(PACKAGE_NAME,"layout",
					"device_field"), deviceList);
			mDeviceList = deviceList;
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(getResourceIdByName(PACKAGE_NAME,"layout",
					"device_field"), null);
			TextView nameTextView = (TextView) row.findViewById(getResourceIdByName(PACKAGE_NAME, "id", "device_name"));
			TextView addrTextView = (TextView) row.findViewById(getResourceIdByName(PACKAGE_NAME, "id", "device_addr"));
			TextView commentsTextView = (TextView) row.findViewById(getResourceIdByName(PACKAGE_NAME, "id", "device_comments"));
			TextView snTextView = (TextView) row.findViewById(getResourceIdByName(PACKAGE_NAME, "id", "device_sn"));
			String deviceName = mDeviceList.get(position).getDeviceName();
			String deviceAddr = mDeviceList.get(position).getDeviceAddr();
			String deviceSN = mDeviceList.get(position).getDeviceSN();
			// A null name shows a fixed text; an SSP name is underlined across its full length.
			if (deviceName != null) {
				// underline
				if (isDeviceSSP(deviceName)) {
					SpannableString spanText = new SpannableString(deviceName);
					spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
					nameTextView.setText(spanText);
				// or not, normal
				} else {
					nameTextView.setText(deviceName);
				}
			} else {
				nameTextView.setText("Name not detected");
			}
			addrTextView.setText(mDeviceList.get(position).getDeviceAddr());
			// The three checks run in order and each later match overwrites the color and comment,
			// so an address equal to both the last connected device and a BlueSnap address ends
			// with the BlueSnap marking.
			if (deviceAddr != null) {
				addrTextView.setText(deviceAddr);
				// Green marking applies only when the caller has not turned it off with the
				// mark_last_addr extra.
				if (m_strLastConnectedDevice != null && m_strLastConnectedDevice.contentEquals(deviceAddr) && m_bMarkLastAddr) {
					nameTextView.setTextColor(Color.GREEN); // this is the last connected device, mark it
				}
				if (m_strBlueSnapRemoteAddr != null && m_strBlueSnapRemoteAddr.contentEquals(deviceAddr)) {
					nameTextView.setTextColor(0xFF007FFF);
					commentsTextView.setText("Last BlueSnap target");
				}
				if (m_strLastBluesnapAddr != null && m_strLastBluesnapAddr.contentEquals(deviceAddr)) {
					nameTextView.setTextColor(0xFF007FFF);
					commentsTextView.setText("Last Bluesnap setup");
				}
			} else {
				// A null address means a placeholder row, which shows this hint in place of an
				// address.
				addrTextView.setText("Activate Bluetooth for the device you want to connect with.");
			}
			// A row without a serial number hides the serial field, so its layout space collapses.
			if (deviceSN != null) {
				snTextView.setText(deviceSN);
			} else {
				snTextView.setVisibility(View.GONE);
			}
			snTextView.setText(mDeviceList.get(position).getDeviceSN());
			return row;
		}
	}

	/**
	 * Reads bonded devices from the default adapter directly and does not use this activity's
	 * state.
	 */
	public static final Set<BluetoothDevice> getPairedDevicesList() {
		return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
	}

	/**
	 * Linear search of the current scan results by address, so repeated ACTION_FOUND broadcasts
	 * for one device add it once.
	 */
	boolean isDeviceDiscovered(String deviceAddr) {
		if (mNewDeviceList != null){
			for (int i = 0; i < mNewDeviceList.size(); i++) {
				if (deviceAddr.equals(mNewDeviceList.get(i).getDeviceAddr())){
					return true;
				}
			}
			return false;
		} else return false;
	}

	// Looks up a resource id of the given type and name through reflection on <packageName>.R
	public static int getResourceIdByName(String packageName, String className, String name)  {
		// 0 is returned when any step fails, since every exception is only printed. For ("com.x",
		// "layout", "device_list") it loads com.x.R, finds the nested class com.x.R$layout and
		// reads its static int field device_list.
		int id = 0;

		try {
			Class rClass = Class.forName(packageName + ".R");
			Class[] classes = rClass.getClasses();
			Class desireClass = null;

			for (int i = 0; i < classes.length; ++i) {
				// Nested class names have the form Outer$Inner, and the part after '$' is compared
				// with className.
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}

			// A className that matches no nested class leaves id at 0.
			if (desireClass != null)

				id = desireClass.getField(name).getInt(desireClass);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One receiver handles both registered actions.
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The class is logged for every broadcast, before duplicates are filtered out.
				BluetoothClass btDevClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
				Logger.gLogger.putt("Discovered device class: %d-%d\n", btDevClass.getMajorDeviceClass(), btDevClass.getDeviceClass());
				if (!isDeviceDiscovered(device.getAddress())) {
					// audio/video devices are skipped
					if (btDevClass.getMajorDeviceClass() != BluetoothClass.Device.Major.AUDIO_VIDEO) {
						Logger.gLogger.putt("Discovered device: (%s)%s\n", device.getName(), device.getAddress());
						// The saved row gives the serial number and, when the device reports no
						// name, a stored name in its place; a device left without a name is not
						// listed.
						ArrayList<String[]> sns = mHelper.select("main",
								"device_sn, device_name",
								"device_addr='"+device.getAddress()+"'", false);
						String newDeviceName = device.getName();
						String serialNumber = null;
						if (sns != null) {
							// expect there is only one SN match the MAC address
							serialNumber = sns.get(0)[0];
							if (newDeviceName == null) {
								if (sns.get(0)[1] != null) newDeviceName = sns.get(0)[1];
							}
						}
						if (newDeviceName != null) {
							DeviceListItem devListItem = new DeviceListItem(newDeviceName, device.getAddress(), serialNumber);
							mNewDevicesArrayAdapter.add(devListItem);
							// The adapter adds to mNewDeviceList, which isDeviceDiscovered then
							// checks for later broadcasts.
							mNewDevicesArrayAdapter.notifyDataSetChanged();
						} else {
							Logger.gLogger.putt("Discovered device doesn't provide name, skip it\n");
						}
					}
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The button text, spinner and title set by doDiscovery are restored here, whether
				// the scan ended by itself or by cancellation.
				scanButton.setText(getResourceIdByName(PACKAGE_NAME,"string","button_scan"));
				setProgressBarIndeterminateVisibility(false);
				setTitle(getResourceIdByName(PACKAGE_NAME,"string","select_device"));
				// An empty scan leaves one placeholder row with a null address, which the click
				// listener refuses and the next doDiscovery clears.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = getResources().getText(getResourceIdByName(PACKAGE_NAME,"string", "none_found")).toString();
					DeviceListItem devListItem = new DeviceListItem(noDevices,
							null,
							null);
					mNewDevicesArrayAdapter.add(devListItem);
				}
			}
		}
	};

}
