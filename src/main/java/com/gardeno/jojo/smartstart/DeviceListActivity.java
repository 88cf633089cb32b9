/*
 * Shows a picker of Bluetooth devices in two lists. The paired devices are filled in once in
 * onCreate, and the scan button adds devices found nearby to the second list through a broadcast
 * receiver. Both lists share one click listener, which stops any scan, cuts the address from the
 * end of the tapped row and finishes with that address as the result. If the user backs out, the
 * result stays cancelled. The receiver is registered in onCreate and unregistered in onDestroy,
 * which also stops a running scan.
 */
package com.gardeno.jojo.smartstart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. Tapping one returns its
 * address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	private static final String TAG = "Auto connect";
	private static final boolean D = true;

	// Return Intent extra
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	/**
	 * Cleared at the start of each scan and filled only by mReceiver, so it holds the devices of
	 * the latest scan.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Disabled while a scan runs and enabled again only when the receiver gets
	 * ACTION_DISCOVERY_FINISHED.
	 */
	private Button scanButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(D) Log.e(TAG, "+++ devicelist activate on CREATE +++");

		setContentView(R.layout.device_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		scanButton = findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});

		// Rows are the name, a newline, then the address, for example "Car\n00:11:22:33:44:55".
		// The click listener depends on the address coming last.
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Devices found by a scan, and the end of the scan
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// onDestroy unregisters this receiver without a check, so it depends on this registration
		// having run.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Read only once, so a device paired while the screen is open shows up only after a scan
		// or a new start.
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	// Start a scan; found devices come through mReceiver
	private void doDiscovery() {
		if(D) Log.d(TAG, "doDiscovery()");
		// The button stays off until the end of the scan arrives as a broadcast.
		scanButton.setEnabled(false);
		mNewDevicesArrayAdapter.clear();
		// A scan already running is cancelled before startDiscovery is called.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Any scan still running is stopped before the result is returned.
			mBtAdapter.cancelDiscovery();

			// The address is the last 17 characters of the row
			String info = ((TextView) v).getText().toString();
			// A colon-separated address is 17 characters. For example, "Car\n00:11:22:33:44:55"
			// has 21 characters, and substring(4) gives "00:11:22:33:44:55".
			String address = info.substring(info.length() - 17);

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			// Replaces the RESULT_CANCELED that onCreate set.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Appended in the order found, in the same name, newline, address form as the
				// paired rows.
				mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				scanButton.setEnabled(true);
			}
		}
	};
}
