/*
 * Tests the main screen of BluetoothChat under Robolectric, with the shadow adapter switched on
 * and a shadow device named "Car". Each test talks to the module through that device's RFCOMM
 * socket. Bytes the app writes are read back from the socket's output sink, and the module's
 * replies are pushed in through its input feeder. The service connects and reads on its own
 * threads and reports through a main-thread handler, so the tests poll with waitFor, which idles
 * the main looper between checks. The tests then check toasts, drawable ids, stored preferences
 * and the static connected and doorlock fields.
 */
package com.gardeno.jojo.smartstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatTest {
    /**
     * Stored as Last_address by connectedChat and returned by the picker in the scan test.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The "Save_settings" file. Tests write to it before building the activity and read back what
     * the app stored.
     */
    private SharedPreferences prefs;
    private BluetoothDevice device;
    /**
     * Bytes the app writes and replies from the module both go through this socket's shadow.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        // Static fields: they are reset so that no test starts from values another test left
        // behind.
        BluetoothChat.connected = 0;
        BluetoothChat.doorlock = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Save_settings", Context.MODE_PRIVATE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Car");
        // the same socket that the app gets
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Tries up to 500 times with a 10 ms sleep, about five seconds. Each try first idles the main
     * looper so that handler messages posted from the service threads are delivered. After the
     * last try it asserts the condition, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Compares only the latest toast. An earlier toast counts only through
     * ShadowToast.showedToast.
     */
    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads all the bytes available in the sink. Each call therefore returns only what was written
     * since the previous call, or "" if nothing was written.
     */
    private String sent() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /**
     * The connected thread's read picks these bytes up and hands them to the handler as
     * MESSAGE_READ.
     */
    private void reply(String text) throws IOException {
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(text.getBytes());
        feeder.flush();
    }

    /**
     * The id of the resource the drawable was made from, so tests can compare it with R.drawable
     * ids.
     */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Starts the app with a stored address and password: onResume connects to it
    private ActivityController<BluetoothChat> connectedChat() throws InterruptedException {
        // The password "1234" is the prefix the later tests expect before every command.
        prefs.edit().putString("Last_address", ADDRESS).putString("password_save", "1234").commit();
        ActivityController<BluetoothChat> controller = Robolectric.buildActivity(BluetoothChat.class).setup();
        // Waits for both the connected flag and the toast that names the device.
        waitFor(() -> BluetoothChat.connected == 1 && toasted("You are connected to Car"));
        return controller;
    }

    @Test
    public void startShowsTheMainScreenWithItsMenu() {
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each button, the voltage display, the banner and the first and last images must exist
        // after setup.
        for (int id : new int[] {R.id.btn_lock, R.id.btn_igup, R.id.btn_igdown, R.id.btn_trunk, R.id.btn_lamp,
                R.id.btn_extrafunction, R.id.voltage_display, R.id.adView, R.id.a01_01, R.id.a05_03}) {
            assertNotNull(chat.findViewById(id));
        }
        // listening: the "off" images
        assertEquals(R.drawable.a03_02, image(chat, R.id.a03_02));
        // The toolbar menu is inflated and has the exit item.
        assertNotNull(((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.exit_app));
        assertFalse(chat.isFinishing());
    }

    @Test
    public void withoutBluetoothTheAppToastsAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() runs, so the toast and the finishing have to come from onCreate alone.
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).create().get();
        assertTrue(toasted("Bluetooth is not available"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With Bluetooth off, setup is expected to start an ACTION_REQUEST_ENABLE request for a
        // result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothChat refused = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        IntentForResult request = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing the request gives the leaving toast and closes the screen.
        shadowOf(refused).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(toasted(refused.getString(R.string.bt_not_enabled_leaving)));
        assertTrue(refused.isFinishing());

        // This request is left pending while the password screen's Send runs. With no link yet,
        // the app is expected to toast not_connected.
        BluetoothChat accepted = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        // the password screen's Send before the chat is set up
        Robolectric.buildActivity(PasswordSettingActivity.class).setup().get().findViewById(R.id.pass_send_button).performClick();
        // Idling delivers the broadcast that the password screen sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasted(accepted.getString(R.string.not_connected)));
        request = shadowOf(accepted).getNextStartedActivityForResult();
        // Accepting the request still connects nothing, so the lock button gives the same toast
        // and the screen stays open.
        shadowOf(accepted).receiveResult(request.intent, Activity.RESULT_OK, null);
        accepted.findViewById(R.id.btn_lock).performClick();
        assertTrue(toasted(accepted.getString(R.string.not_connected)));
        assertFalse(accepted.isFinishing());
    }

    @Test
    public void aPickedDeviceIsStoredAndConnectedUntilTheLinkIsLost() throws Exception {
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.scan, 0);
        IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());

        // The result carries the address the way DeviceListActivity returns it.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // The address is stored at once, before the connection completes.
        assertEquals(ADDRESS, prefs.getString("Last_address", null));
        waitFor(() -> toasted("You are connected to Car"));
        assertEquals(R.drawable.connectover, image(chat, R.id.a03_02));

        // Closing the feeder ends the input stream. The read then returns -1, which the connected
        // thread treats as a lost link, so the service toasts and listens again.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> toasted("Device connection was lost"));
        // The lost link sets connected back to 0 and the status image back to its off drawable.
        assertEquals(0, BluetoothChat.connected);
        assertEquals(R.drawable.a03_02, image(chat, R.id.a03_02));
    }

    @Test
    public void aFailedConnectIsRetriedEveryFiveSecondsUntilClosed() throws Exception {
        prefs.edit().putString("Last_address", ADDRESS).putBoolean("auto_connection_enabled", true).commit();
        socket.close();
        // Every connect on this socket now throws, so each attempt ends in connectionEnded with
        // "Unable to connect device".
        shadowOf(socket).setConnectException(new IOException("no module"));
        ActivityController<BluetoothChat> controller = Robolectric.buildActivity(BluetoothChat.class).setup();
        waitFor(() -> toasted("Unable to connect device"));

        // Cleared so that the next check sees only toasts from the retry.
        ShadowToast.reset();
        // Moves the main looper's clock on five seconds, which should fire one retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ShadowToast.showedToast("Connecting....") && toasted("Unable to connect device"));

        // After destroy, the wake lock must be released and no retry may come in the next ten
        // seconds.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowToast.showedToast("Connecting...."));
    }

    @Test
    public void eachButtonSendsThePasswordAndItsCommand() throws Exception {
        ActivityController<BluetoothChat> controller = connectedChat();
        BluetoothChat chat = controller.get();
        int[] buttons = {R.id.btn_lock, R.id.btn_igup, R.id.btn_igdown, R.id.btn_trunk, R.id.btn_lamp, R.id.btn_extrafunction};
        // In the same order as buttons. Each click is expected to write the password followed by
        // its command.
        String[] commands = {"%door", "%igup", "%igdown", "%trunk", "%light", "%extra"};
        for (int i = 0; i < buttons.length; i++) {
            chat.findViewById(buttons[i]).performClick();
            // sent() drains the sink, so each check sees only the bytes of this click.
            assertEquals("1234" + commands[i], sent());
        }
        chat.findViewById(R.id.btn_lock).performClick();
        // A second lock click changes the door image to door_tartget.
        assertEquals(R.drawable.door_tartget, image(chat, R.id.a04_01));

        // the password screen's Send reaches the module through the app's broadcast
        PasswordSettingActivity passwords = Robolectric.buildActivity(PasswordSettingActivity.class).setup().get();
        int[] fields = {R.id.txtPassword2_1, R.id.txtPassword2_2, R.id.txtPassword2_3, R.id.txtPassword2_4};
        // The empty third field is expected to go out as 0, so the digits are sent as "5608" after
        // "$".
        String[] digits = {"5", "6", "", "8"};
        for (int i = 0; i < fields.length; i++) ((EditText) passwords.findViewById(fields[i])).setText(digits[i]);
        // Drops what the button clicks wrote, so the next check sees only the password screen's
        // bytes.
        sent();
        passwords.findViewById(R.id.pass_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored password "1234" comes first, then "$" and the new digits.
        assertEquals("1234$5608", sent());
        // only senders that hold the app's own permission reach its receiver
        assertEquals("com.gardeno.jojo.smartstart.permission.COMMAND", shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream().filter(receiver -> receiver.broadcastReceiver == chat.rcvIncomming)
                .findFirst().get().broadcastPermission);

        // Destroying the screen is expected to close the Bluetooth socket.
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void aButtonWhileNotConnectedToastsSendsNothingAndReconnects() throws Exception {
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        // Stored after setup, so the click is what triggers the connection to this address.
        prefs.edit().putString("Last_address", ADDRESS).commit();
        chat.findViewById(R.id.btn_trunk).performClick();
        assertTrue(toasted(chat.getString(R.string.not_connected)));
        // Nothing reached the module while the link was down.
        assertEquals("", sent());
        waitFor(() -> BluetoothChat.connected == 1);
    }

    @Test
    public void repliesFromTheModuleChangeTheScreen() throws Exception {
        BluetoothChat chat = connectedChat().get();
        // "i3" is expected to give the start toast, the engine_start image and beenworking1 set to
        // 1.
        reply("i3");
        waitFor(() -> toasted("Start Engine!! "));
        assertEquals(R.drawable.engine_start, image(chat, R.id.a03_03));
        assertEquals(1, prefs.getInt("beenworking1", -1));

        // "i0" turns the engine image off and stores 0. "dl" and "du" set the door image, and "dl"
        // also sets doorlock to 1.
        reply("i0");
        waitFor(() -> image(chat, R.id.a03_03) == R.drawable.engine_off);
        assertEquals(0, prefs.getInt("beenworking1", -1));
        reply("dl");
        waitFor(() -> image(chat, R.id.a03_01) == R.drawable.doorlocked);
        assertEquals(1, BluetoothChat.doorlock);
        reply("du");
        waitFor(() -> image(chat, R.id.a03_01) == R.drawable.doorunlocked);
        // "wr" gives the password toast, and "12.4V" is shown as it arrived in the voltage
        // display.
        reply("wr");
        waitFor(() -> toasted("password not match!! "));
        reply("12.4V");
        waitFor(() -> "12.4V".equals(((TextView) chat.findViewById(R.id.voltage_display)).getText().toString()));
    }

    @Test
    public void autoFunctionsAreSentOnConnectWhenTheEngineIsOff() throws Exception {
        // The door starts out locked, which the app sees through the static field.
        BluetoothChat.doorlock = 1;
        // beenworking1 is 0, so the engine counts as off and the auto functions go out on connect.
        // auto_lamp_enabled is left unset.
        prefs.edit().putInt("beenworking1", 0).putBoolean("auto_unlock_enabled", true)
                .putBoolean("auto_start_enabled", true).commit();
        // By the time connectedChat returns, the auto command has to be in the socket's sink.
        connectedChat();
        // a locked door is not unlocked; start on, lamp off
        assertEquals("1234%010x", sent());
    }

    @Test
    public void menuNoteExitAndBack() {
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        // Back sends the user to the home screen and leaves the activity running.
        chat.onBackPressed();
        assertTrue(shadowOf(chat).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(chat.isFinishing());
        // The note item opens a dialog, and the exit item finishes the activity.
        shadowOf(chat).clickMenuItem(R.id.note);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(chat).clickMenuItem(R.id.exit_app);
        assertTrue(chat.isFinishing());
    }
}
