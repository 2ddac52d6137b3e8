/*
 * Sends a ZPL string to a printer on a new worker thread, choosing the transport from a printer
 * JSON object. A ConnectionType of bluetooth uses a Classic Bluetooth RFCOMM socket, and anything
 * else uses a raw TCP socket. Each transport method throws on any problem, and the worker turns
 * that exception into a failed callback or otherwise reports success. The result callback
 * therefore always runs on the worker thread.
 */
package com.nordevan.dcworks.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Sends ZPL over either a raw TCP socket (port 9100) for network printers, or a
 * Classic Bluetooth SPP (serial) connection for Bluetooth printers.
 *
 * Printer config comes from the printer JSON passed in; a Bluetooth address
 * override may be set in the dcworks_printer SharedPreferences. print() spawns
 * its own worker thread and reports the result via the callback.
 */
public class ZebraPrintHelper {

    /**
     * On failure, message is the exception message, or its toString when that message is null.
     */
    public interface ResultCallback {
        void onResult(boolean success, String message);
    }

    // Bluetooth (Classic) Serial Port Profile UUID
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Applies to the TCP connect and to each Bluetooth connect attempt, so a Bluetooth print can
     * wait about twice this before failing.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;

    /**
     * Pause after flushing the Bluetooth stream and before closing it, giving the bytes time to
     * reach the printer.
     */
    private static final int DRAIN_MS = 800;
    private static final int DEFAULT_PORT = 9100;

    public static void print(final Context ctx, final String zpl,
                             final String printerJson, final ResultCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty JSON string becomes an empty object, so every field takes
                    // its default; malformed JSON throws and is reported as a failure.
                    JSONObject cfg = new JSONObject(
                            printerJson != null && !printerJson.isEmpty() ? printerJson : "{}");
                    // Each key is tried in PascalCase, then camelCase, then a default, so a
                    // missing type means Network.
                    String type = cfg.optString("ConnectionType", cfg.optString("connectionType", "Network"));
                    // A null zpl throws here and is reported through the catch using the
                    // exception's toString.
                    byte[] data = zpl.getBytes(StandardCharsets.UTF_8);

                    if ("bluetooth".equalsIgnoreCase(type)) {
                        String btAddr = cfg.optString("BtAddress", cfg.optString("btAddress", ""));
                        String override = ctx.getSharedPreferences("dcworks_printer", Context.MODE_PRIVATE)
                                .getString("btOverride", "");
                        // A non-empty btOverride preference wins over the address from the JSON.
                        if (override != null && !override.isEmpty()) btAddr = override;
                        printBluetooth(btAddr, data);
                    } else {
                        String host = cfg.optString("Host", cfg.optString("host", ""));
                        // Port defaults to 9100 when absent, and printNetwork also maps zero or
                        // negative ports to 9100.
                        int port = cfg.optInt("Port", cfg.optInt("port", DEFAULT_PORT));
                        printNetwork(host, port, data);
                    }
                    if (cb != null) {
                        cb.onResult(true, "");
                    }
                } catch (Exception e) {
                    Log.d("DC Works", "ZebraPrintHelper.print error: " + e.getMessage());
                    if (cb != null) {
                        cb.onResult(false, e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                }
            }
        }).start();
    }

    // ---------- Network (raw ZPL socket, port 9100) ----------

    private static void printNetwork(String host, int port, byte[] data) throws Exception {
        if (host == null || host.isEmpty()) {
            throw new Exception("No printer IP address configured");
        }
        if (port <= 0) port = DEFAULT_PORT;

        Socket socket = null;
        try {
            socket = new Socket();
            // Only the connect is bounded by CONNECT_TIMEOUT_MS; the write and flush use the
            // socket's default blocking behaviour.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignore) {}
            }
        }
    }

    // ---------- Bluetooth Classic (SPP/RFCOMM) ----------

    private static void printBluetooth(String address, byte[] data) throws Exception {
        if (address == null || address.isEmpty()) {
            throw new Exception("No Bluetooth printer selected");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new Exception("Bluetooth not available on this device");
        }
        if (!adapter.isEnabled()) {
            throw new Exception("Bluetooth is turned off");
        }
        // A malformed address throws IllegalArgumentException here, and the worker reports it as a
        // failure.
        BluetoothDevice device = adapter.getRemoteDevice(address);

        // Cancel discovery so it doesn't interfere with the SPP connect
        try { adapter.cancelDiscovery(); } catch (Exception ignore) {}

        // Primary: standard SPP-UUID socket.
        // Fallback: a raw channel-1 RFCOMM socket via the hidden API.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            connectWithTimeout(socket, CONNECT_TIMEOUT_MS);
        } catch (Exception first) {
            Log.d("DC Works", "BT primary connect failed (" + first.getMessage()
                    + "), trying channel-1 fallback");
            // The failed socket is closed before the fallback is built; if the fallback also
            // fails, its error is reported rather than the first one.
            try { socket.close(); } catch (Exception ignore) {}
            socket = createFallbackSocket(device);
            try {
                connectWithTimeout(socket, CONNECT_TIMEOUT_MS);
            } catch (Exception second) {
                try { socket.close(); } catch (Exception ignore) {}
                throw second;
            }
        }

        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            try { Thread.sleep(DRAIN_MS); } catch (InterruptedException ignore) {}
        } finally {
            // Closing in finally releases the socket whether the write succeeds or throws.
            try { socket.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * BluetoothSocket.connect() has no timeout. Close the socket after
     * {@code timeoutMs} so a bad connection fails instead of hanging the print.
     */
    private static void connectWithTimeout(final BluetoothSocket socket, int timeoutMs) throws Exception {
        // The watchdog sleeps timeoutMs and then closes the socket unless connect has succeeded,
        // which makes a blocked connect() throw. The finally block interrupts the watchdog in
        // every case, so it exits early once connect returns or throws.
        final boolean[] connected = new boolean[] { false };
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMs);
                } catch (InterruptedException ignore) {
                    return; // connect finished (or failed) - no need to force-close
                }
                if (!connected[0]) {
                    try { socket.close(); } catch (Exception ignore) {}
                }
            }
        });
        watchdog.start();
        try {
            socket.connect();
            connected[0] = true;
        } finally {
            watchdog.interrupt();
        }
        if (!connected[0]) {
            throw new Exception("Could not connect to Bluetooth printer (timed out)");
        }
    }

    /**
     * Looks up createInsecureRfcommSocket(int) by reflection and calls it with channel 1; if the
     * method is absent, the reflection exception reaches the worker's catch as a failure.
     */
    private static BluetoothSocket createFallbackSocket(BluetoothDevice device) throws Exception {
        java.lang.reflect.Method m = device.getClass()
                .getMethod("createInsecureRfcommSocket", int.class);
        return (BluetoothSocket) m.invoke(device, 1);
    }
}
