package com.gardeno.jojo.smartstart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the starter module. One thread listens for the module on an RFCOMM server
 * socket, one connects to it, and one reads its replies once connected. Every state change and
 * reply goes to the BluetoothChat handler.
 * States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final boolean D = true;

	// Name of the service record while listening
	private static final String NAME = "SmartStart";
	// Serial port profile: the module is a serial-port Bluetooth module
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = 0;
	}

	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	// Listen for the module (state 1), dropping any connection or attempt
	public synchronized void start() {
		if (D) Log.d(TAG, "start");
		cancelConnect();
		cancelConnected();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(1);
	}

	// Connect to the device in the background (state 2)
	public synchronized void connect(BluetoothDevice device) {
		if (D) Log.d(TAG, "connect to: " + device);
		cancelConnect();
		cancelConnected();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(2);
	}

	// Start reading from a connected socket (state 3)
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (D) Log.d(TAG, "connected");
		mConnectThread = null;
		cancelConnected();
		cancelAccept();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(3);
		sendText(BluetoothChat.MESSAGE_DEVICE_NAME, BluetoothChat.DEVICE_NAME, device.getName());
	}

	// Stop all threads (state 0)
	public synchronized void stop() {
		if (D) Log.d(TAG, "stop");
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(0);
	}

	// Send the bytes to the module; nothing is sent unless connected
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != 3) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelAccept() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// A failed or lost link: tell the screen and listen again. A cancelled thread tells nothing.
	private synchronized void connectionEnded(Thread from, String text) {
		if (from != mConnectThread && from != mConnectedThread) return;
		// listening first, so the screen gets the new state before the toast
		start();
		sendText(BluetoothChat.MESSAGE_TOAST, BluetoothChat.TOAST, text);
	}

	// A handler message that carries one text under the given key
	private void sendText(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// Waits for the module to connect to this phone
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			if (mmServerSocket == null) return;
			BluetoothSocket socket;
			try {
				socket = mmServerSocket.accept();
			} catch (IOException e) {
				Log.d(TAG, "accept() ended: " + e.getMessage());
				return;
			}
			// while this thread is current the state is 1 or 2: connected() and stop() end it
			synchronized (BluetoothChatService.this) {
				if (mAcceptThread == this) {
					connected(socket, socket.getRemoteDevice());
				} else {
					close(socket);
				}
			}
		}

		void cancel() {
			try {
				if (mmServerSocket != null) mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	// Connects to the module as a client
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			// Discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				connectionEnded(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (mConnectThread != this) {
					close(mmSocket);
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}

	// Reads the module's replies and writes commands to it
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) throw new IOException("end of stream");
					// each message gets its own copy of the bytes
					mHandler.obtainMessage(BluetoothChat.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					Log.d(TAG, "disconnected: " + e.getMessage());
					connectionEnded(this, "Device connection was lost");
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				mHandler.obtainMessage(BluetoothChat.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}
}
