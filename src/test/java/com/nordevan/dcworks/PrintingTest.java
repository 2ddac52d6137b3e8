/*
 * Tests how printZpl routes a label by the printer document's ConnectionType: network when the
 * type is missing, classic Bluetooth over the serial port profile, and BLE through a UART write
 * characteristic chosen in a picker. Bluetooth prints first ask for the permissions with request
 * code 9124 and resume or drop in onRequestPermissionsResult; the override prompt asks with 9123.
 * Before each test a fresh main screen is opened with the other runtime permissions granted and
 * Bluetooth enabled. Results are checked through bytes received and through toasts, which
 * awaitToast polls for.
 */
package com.nordevan.dcworks;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/** printZpl to network, classic Bluetooth and BLE printers; Bluetooth permissions, picker and paired list. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * A minimal ZPL label of 17 ASCII characters, so its length in chars equals its length in
     * bytes.
     */
    private static final String ZPL = "^XA^FDLabel^FS^XZ";
    /**
     * Order matters, since the requests are compared as arrays.
     */
    private static final String[] BT = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    /**
     * The same address is used for the paired printer and the stored override.
     */
    private static final String PRINTER = "00:11:22:33:AA:BB";

    private MainActivity main;
    private BluetoothAdapter adapter;

    @Before
    public void openMainScreen() throws Exception {
        // granted at launch (StartActivity), so the main screen's own requests do not hold the Bluetooth one back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_MEDIA_IMAGES);
        MainScreen.enrolled("{\"Html\":\"<div></div>\",\"Apps\":[]}");
        // Each test gets a new main screen, so a stored override or a held print does not carry
        // over.
        main = MainScreen.open().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on so the Bluetooth paths and the paired list do not stop early.
        shadowOf(adapter).setEnabled(true);
    }

    // printZpl sends the label to the host and port of the network printer document
    @Test
    public void networkPrinterReceivesTheZpl() throws Exception {
        // Port 0 picks a free port, with a backlog of one, on loopback only.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accept timeout makes the test fail after 5 s instead of hanging when no
            // connection comes.
            printer.setSoTimeout(5000);
            // Host and port are taken from the socket, so the document points at this listener.
            main.webinterface.printZpl(ZPL, "{\"ConnectionType\":\"Network\",\"Host\":\"" + printer.getInetAddress().getHostAddress()
                    + "\",\"Port\":" + printer.getLocalPort() + "}");
            try (Socket connection = printer.accept()) {
                // readAllBytes reads until the connection closes, so this passes only once the
                // label is fully sent and the socket closed.
                assertEquals(ZPL, new String(connection.getInputStream().readAllBytes(), UTF_8));
            }
        }
        awaitToast("Label sent to printer");
    }

    // A document without ConnectionType is a network printer; without a host the failure is reported
    @Test
    public void networkPrinterWithoutHostReportsTheFailure() throws Exception {
        // Empty JSON has neither a ConnectionType nor a Host.
        main.webinterface.printZpl(ZPL, "{}");
        awaitToast("Print failed: No printer IP address configured");
    }

    // printDocument called on the bridge's thread, as the page calls it, touches the WebView on the main thread
    @Test
    public void printDocumentFromTheBridgeThread() throws Exception {
        // The array lets the lambda hand back a throwable, since captured locals must be
        // effectively final.
        Throwable[] thrown = {null};
        Thread bridge = new Thread(() -> {
            try {
                // Runs the call on another thread, as the page's bridge calls run off the main
                // thread.
                main.webinterface.printDocument();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        // Join before idling so the work the call posts is queued, and idle runs it on the main
        // thread.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
    }

    // A Bluetooth print first asks for the permissions; once granted, the stored override printer (not the
    // document's address) gets the label over the serial port profile
    @Test
    public void classicBluetoothPrinterGetsTheZplOncePermitted() throws Exception {
        // The override is stored first, so it wins over the document's BtAddress.
        main.webinterface.setBluetoothOverride(PRINTER);
        main.webinterface.printZpl(ZPL, "{\"ConnectionType\":\"Bluetooth\",\"BtAddress\":\"00:11:22:33:44:55\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // 9124 is the request code of a print held for Bluetooth permission.
        assertEquals(9124, request.requestCode);
        assertArrayEquals(BT, request.requestedPermissions);

        // The socket the test reads from, for the override address and the serial port profile
        // UUID.
        BluetoothSocket socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Granting both permissions resumes the held print.
        main.onRequestPermissionsResult(9124, BT, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        byte[] received = new byte[ZPL.length()];
        // readFully blocks until all 17 bytes of the label arrive.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(received);
        assertEquals(ZPL, new String(received, UTF_8));
        awaitToast("Label sent to printer");
    }

    @Test
    public void deniedBluetoothPermissionDropsThePrint() {
        // Lowercase "bluetooth" still takes the Bluetooth path, since a permission request
        // follows.
        main.webinterface.printZpl(ZPL, "{\"ConnectionType\":\"bluetooth\"}");
        // One denied permission out of two is enough to drop the print.
        main.onRequestPermissionsResult(9124, BT, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("Bluetooth permission denied \u2014 can't print", ShadowToast.getTextOfLatestToast());
    }

    // With no printer chosen, printZpl opens the picker (paired devices, then a BLE scan); the BLE pick is
    // stored and the parked label is written to the printer's UART characteristic
    @Test
    public void pickedBlePrinterGetsTheZpl() throws Exception {
        // The permissions are granted up front, so printZpl goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT);
        BluetoothDevice paired = adapter.getRemoteDevice(PRINTER);
        shadowOf(paired).setName("ZQ520");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice ble = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(ble).setName("Label BLE");
        // The UART service and its write characteristic, which the BLE print writes the label to.
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is added when the app connects, so service discovery finds it.
        shadowOf(ble).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(uart));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(ble, null, -50, 0));

        main.webinterface.printZpl(ZPL, "{\"ConnectionType\":\"Bluetooth\"}");
        // Advancing the clock 4.5 s lets the scan finish and the picker appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Paired devices come first; BLE scan results carry a [BLE] suffix.
        assertArrayEquals(new CharSequence[]{"ZQ520 (" + PRINTER + ")", "Label BLE (66:77:88:99:AA:BB) [BLE]"}, shadowOf(picker).getItems());
        // Index 1 is the BLE printer.
        shadowOf(picker).clickOnItem(1);
        assertEquals("66:77:88:99:AA:BB", main.webinterface.getBluetoothOverride());

        BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
        // Connecting completes the connection the app opened, after which the label is written.
        gatt.connect(); // the printer accepts the connection
        assertArrayEquals(ZPL.getBytes(UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        // The confirmation toast appears only after this further 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Label sent to printer", ShadowToast.getTextOfLatestToast());
    }

    // The paired list for the page (empty with Bluetooth off) and the permission requests of the prompt and the page
    @Test
    public void pairedListAndPermissionRequests() throws Exception {
        BluetoothDevice paired = adapter.getRemoteDevice(PRINTER);
        shadowOf(paired).setName("ZQ520");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // The page gets a JSON array of objects with name and address.
        JSONArray list = new JSONArray(main.webinterface.getPairedBluetoothDevices());
        assertEquals("ZQ520", list.getJSONObject(0).getString("name"));
        assertEquals(PRINTER, list.getJSONObject(0).getString("address"));

        main.webinterface.promptBluetoothOverride();
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        // The override prompt asks with 9123, not the print code 9124.
        assertEquals(9123, prompt.requestCode);
        assertArrayEquals(BT, prompt.requestedPermissions);
        main.webinterface.requestBluetoothPermission();
        // The page's own request makes a new request with the same permissions.
        assertNotSame(prompt, shadowOf(main).getLastRequestedPermission());
        assertArrayEquals(BT, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off the list is empty rather than an error.
        assertEquals("[]", main.webinterface.getPairedBluetoothDevices());
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Polls for up to about 5 s, idling the main looper so toasts posted from other threads
        // are shown; the final assert reports the last toast if it never matched.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
