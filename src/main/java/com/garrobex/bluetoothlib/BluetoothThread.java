package com.garrobex.bluetoothlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.garrobex.loggerlib.Logger;

/**
 * One serial-port (RFCOMM) link for one slot. Outgoing connects, incoming accepts and the
 * reading of a connected socket each run on their own inner thread; state changes and
 * received bytes are posted to the handler with the slot in arg2.
 */
public class BluetoothThread {

	// Serial-port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String SERVICE_NAME = "SerialPort";

	// Message codes and states as BluetoothService defines them
	private static final int MSG_RECEIVE_DATA = 112;
	private static final int MSG_CONNECTION_STATUS = 113;
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTION_FAIL = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;
	private static final int STATE_CONNECTION_LOST = 4;

	private final BluetoothAdapter mAdapter;
	private final int mSlot;
	private volatile Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothDevice mDevice = null;
	private ConnectThread mConnectThread = null;
	private AcceptThread mAcceptThread = null;
	private ConnectedThread mConnectedThread = null;

	public BluetoothThread(Handler handler, int slot) {
		mHandler = handler;
		mSlot = slot;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public static String getStateString(int state) {
		switch (state) {
			case STATE_CONNECTION_FAIL:
				return "Fail";
			case STATE_CONNECTING:
				return "Connecting";
			case STATE_CONNECTED:
				return "Connected";
			case STATE_CONNECTION_LOST:
				return "Lost";
			default:
				return "Disconnected";
		}
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized BluetoothDevice getConnectedDevice() {
		return mDevice;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MSG_CONNECTION_STATUS, state, mSlot).sendToTarget();
	}

	private void cancelAll() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Connect to the device's serial port, dropping whatever this slot was doing.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		Logger.gLogger.putt("BluetoothThread.connect (%d)\n", mSlot);
		cancelAll();
		mDevice = device;
		mConnectThread = new ConnectThread(device, secure);
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	/**
	 * Listen for an incoming serial-port link; the remote device is known once it connects.
	 */
	public synchronized void waitConnection(BluetoothDevice device) {
		Logger.gLogger.putt("BluetoothThread.waitConnection (%d)\n", mSlot);
		cancelAll();
		mDevice = device;
		mAcceptThread = new AcceptThread();
		setState(STATE_CONNECTING);
		mAcceptThread.start();
	}

	public synchronized void stop() {
		Logger.gLogger.putt("BluetoothThread.stop (%d)\n", mSlot);
		cancelAll();
		setState(STATE_NONE);
	}

	public void write(byte b) {
		write(new byte[] { b });
	}

	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			r = mConnectedThread;
		}
		if (r != null) {
			r.write(out);
		}
	}

	// Called by a connect or accept thread once it has a socket. A thread that was cancelled
	// meanwhile only closes its socket.
	private synchronized void connected(Thread from, BluetoothSocket socket, BluetoothDevice device)
			throws IOException {
		if (from != mConnectThread && from != mAcceptThread) {
			socket.close();
			return;
		}
		ConnectedThread r = new ConnectedThread(socket);
		mConnectThread = null;
		mAcceptThread = null;
		mDevice = device;
		mConnectedThread = r;
		// CONNECTED is queued before the reader starts, so it comes before the first data.
		setState(STATE_CONNECTED);
		r.start();
	}

	private synchronized void connectFailed(Thread from) {
		if (from == mConnectThread || from == mAcceptThread) {
			mConnectThread = null;
			mAcceptThread = null;
			setState(STATE_CONNECTION_FAIL);
		}
	}

	private synchronized void connectionLost(ConnectedThread from) {
		from.cancel();
		if (from == mConnectedThread) {
			mConnectedThread = null;
			setState(STATE_CONNECTION_LOST);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		private volatile BluetoothSocket mmSocket = null;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		public void run() {
			mAdapter.cancelDiscovery();
			try {
				if (mmSecure) {
					mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
				mmSocket.connect();
				connected(this, mmSocket, mmDevice);
			} catch (IOException e) {
				Logger.gLogger.putt("BluetoothThread connect failed: %s\n", e.toString());
				cancel();
				connectFailed(this);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class AcceptThread extends Thread {
		private volatile BluetoothServerSocket mmServerSocket = null;

		public void run() {
			try {
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
				BluetoothSocket socket = mmServerSocket.accept();
				mmServerSocket.close();
				connected(this, socket, socket.getRemoteDevice());
			} catch (IOException e) {
				Logger.gLogger.putt("BluetoothThread accept failed: %s\n", e.toString());
				cancel();
				connectFailed(this);
			}
		}

		public void cancel() {
			// accept() may block on a queue that closing does not wake, so interrupt it too.
			interrupt();
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			try {
				// Each chunk goes out in its own buffer, since the handler reads it later.
				while ((bytes = mmInStream.read(buffer)) >= 0) {
					ByteArrayBuffer bb = new ByteArrayBuffer(bytes);
					bb.append(buffer, 0, bytes);
					mHandler.obtainMessage(MSG_RECEIVE_DATA, bytes, mSlot, bb).sendToTarget();
				}
			} catch (IOException e) {
				Logger.gLogger.putt("BluetoothThread read ended: %s\n", e.toString());
			}
			connectionLost(this);
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				Logger.gLogger.putt("BluetoothThread write failed: %s\n", e.toString());
			}
		}

		public void cancel() {
			interrupt();
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
