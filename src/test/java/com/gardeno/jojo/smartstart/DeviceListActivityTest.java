/*
 * Tests DeviceListActivity with the shadow adapter switched on. A paired device set before the
 * activity is built must show as a name, newline, address row, and tapping it must finish the
 * activity with RESULT_OK and that address. A scan must disable the button and list the devices
 * sent in ACTION_FOUND broadcasts. ACTION_DISCOVERY_FINISHED must enable the button again, and a
 * tap must stop the scan.
 */
package com.gardeno.jojo.smartstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Passes the adapter's own row view, because the click listener reads the address from the
     * tapped view's text.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void tappingAPairedDeviceReturnsItsAddress() {
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // Set before the activity is built, because onCreate reads the paired devices only once.
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = picker.findViewById(R.id.paired_devices);
        assertEquals("Car\n00:11:22:33:44:55", paired.getAdapter().getItem(0));

        tap(paired, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("00:11:22:33:44:55",
                shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void aScanListsTheDevicesFoundUntilItEnds() {
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        picker.findViewById(R.id.button_scan).performClick();
        // The click has to start a scan on the shadow adapter and disable the button until the
        // scan ends.
        assertTrue(adapter.isDiscovering());
        assertFalse(picker.findViewById(R.id.button_scan).isEnabled());

        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Module");
        // Sent from the picker itself so they reach the receiver it registered. The idle below
        // delivers them.
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        ListView others = picker.findViewById(R.id.new_devices);
        // The found device goes into the second list in the same name, newline, address form.
        assertEquals("Module\n66:77:88:99:AA:BB", others.getAdapter().getItem(0));
        assertTrue(picker.findViewById(R.id.button_scan).isEnabled());

        tap(others, 0);
        // Tapping a found device also stops the scan before the activity finishes.
        assertFalse(adapter.isDiscovering());
        assertEquals("66:77:88:99:AA:BB",
                shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
