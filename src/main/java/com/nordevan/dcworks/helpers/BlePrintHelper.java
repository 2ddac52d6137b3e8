/*
 * Sends a byte payload to a BLE printer as a chain of GATT callbacks. print checks the address and
 * adapter, opens an LE connection and arms a timeout on the main looper. On connect, the callback
 * requests a larger MTU and then discovers services. It then picks a writable characteristic,
 * splits the payload into a queue and writes one piece per onCharacteristicWrite. A one-element
 * done flag, locked on that array, lets whichever of complete or the timeout runs first close the
 * connection and report, and the other then does nothing. The result can arrive on the caller's
 * thread, the main thread or the thread that delivers GATT callbacks.
 */
package com.nordevan.dcworks.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Prints a raw label byte stream over Bluetooth Low Energy, for printers that expose a GATT
 * service. The Nordic UART Service (service 6E400001-…, write characteristic 6E400002-…) is
 * tried first, with write-no-response / writable fallbacks for printers that use a custom
 * GATT map.
 */
public class BlePrintHelper {

    private static final String TAG = "DC Works BLE";

    /**
     * Each print call reports through this once; message is empty on success.
     */
    public interface ResultCallback { void onResult(boolean success, String message); }

    // Hard cap on the whole connect+write so a printer that never answers can't hang the print
    private static final int CONNECT_TIMEOUT_MS = 20000;
    /**
     * A 20-byte payload fits the default ATT MTU of 23 once the 3-byte ATT header is taken out.
     */
    private static final int MAX_WRITE_CHUNK = 20;          // safe BLE ATT payload size
    /**
     * 517 is the largest MTU an Android app may request; the stack settles on what both sides
     * support.
     */
    private static final int REQUEST_MTU = 517;
    private static final int SETTLE_MS = 400;                // after the last write, before disconnecting

    // Nordic UART Service and its write characteristic
    private static final UUID NUS_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_TX_WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    public static void print(final Context ctx, final String macAddress,
                             final byte[] payload, final ResultCallback cb) {
        // A null or empty address fails at once through the callback, before any Bluetooth call is
        // made.
        if (macAddress == null || macAddress.isEmpty()) {
            finish(cb, false, "No Bluetooth printer selected");
            return;
        }
        BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // The default adapter is used only when the system service is unavailable.
        BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            finish(cb, false, "Bluetooth is turned off");
            return;
        }

        BluetoothDevice device;
        // getRemoteDevice throws IllegalArgumentException for an address not in XX:XX:XX:XX:XX:XX
        // form, and that becomes an ordinary failure result.
        try {
            device = adapter.getRemoteDevice(macAddress);
        } catch (Exception e) {
            finish(cb, false, "Invalid Bluetooth address");
            return;
        }

        final Handler main = new Handler(Looper.getMainLooper());
        // One-element arrays let the anonymous callback and the timeout Runnable share mutable
        // state; done is also the lock, so the check-and-set in complete and in the timeout is
        // atomic.
        final boolean[] done = new boolean[] { false };
        // Filled after connectGatt returns, so the timeout can close the connection even if no
        // GATT callback ever arrived.
        final BluetoothGatt[] gattRef = new BluetoothGatt[1];

        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            private BluetoothGattCharacteristic writeChar;
            private Queue<byte[]> chunks;
            // Starts at 20 bytes so chunks still fit if onMtuChanged never runs.
            private int chunkSize = MAX_WRITE_CHUNK;

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "connected; requesting MTU");
                    // When requestMtu returns false, no onMtuChanged will follow, so discovery
                    // must start here; otherwise onMtuChanged starts it.
                    if (!gatt.requestMtu(REQUEST_MTU)) {
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !done[0]) {
                    // A drop after done is set is the result of complete or the timeout
                    // disconnecting, so only an early drop counts as a failure.
                    complete(gatt, false, "Disconnected before the label finished");
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                chunkSize = Math.max(MAX_WRITE_CHUNK, mtu - 3);
                chunkSize = Math.min(chunkSize, MAX_WRITE_CHUNK);
                Log.d(TAG, "MTU=" + mtu + " chunkSize=" + chunkSize);
                // Discovery starts only after the MTU exchange has finished, so the two GATT
                // operations never overlap.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                dumpGatt(gatt);
                writeChar = findWritable(gatt);
                if (writeChar == null) {
                    complete(gatt, false, "No writable characteristic on printer");
                    return;
                }
                // Write-without-response is chosen when the characteristic allows it; with either
                // type, the next piece is sent from onCharacteristicWrite.
                boolean writeNoResponse =
                        (writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                writeChar.setWriteType(writeNoResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Log.d(TAG, "writing to " + writeChar.getUuid() + " (" + payload.length + " bytes)");
                // chunkSize is read here, after onMtuChanged has had its chance to set it. An
                // empty payload gives an empty queue, so writeNext goes straight to the settle
                // delay and reports success.
                chunks = chunk(payload, chunkSize);
                writeNext(gatt);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // Any status other than success aborts the whole print, and the remaining pieces
                // are never sent.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    complete(gatt, false, "Write failed (status " + status + ")");
                    return;
                }
                writeNext(gatt);
            }

            // Sends one queued piece per call, and the chain continues only through
            // onCharacteristicWrite, so only one write is outstanding at a time.
            private void writeNext(final BluetoothGatt gatt) {
                if (chunks.isEmpty()) {
                    // All written; give the stack time to flush before tearing the link down.
                    main.postDelayed(new Runnable() {
                        @Override public void run() { complete(gatt, true, ""); }
                    }, SETTLE_MS);
                    return;
                }
                byte[] piece = chunks.poll();
                writeChar.setValue(piece);
                // A false return means the stack did not accept the write, so no
                // onCharacteristicWrite will come; failing here keeps the print from waiting until
                // the timeout.
                if (!gatt.writeCharacteristic(writeChar)) {
                    complete(gatt, false, "The Bluetooth stack rejected a write");
                }
            }

            // Single exit for every outcome on the GATT side. Disconnect and close run outside the
            // lock, and their exceptions are swallowed so the result is still reported.
            private void complete(BluetoothGatt gatt, boolean success, String message) {
                synchronized (done) {
                    if (done[0]) return;
                    done[0] = true;
                }
                try { gatt.disconnect(); gatt.close(); } catch (Exception ignore) {}
                Log.d(TAG, "complete success=" + success + " msg=" + message);
                BlePrintHelper.finish(cb, success, message);
            }
        };

        try {
            // TRANSPORT_LE: connect over Bluetooth Low Energy only.
            gattRef[0] = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            finish(cb, false, "BLE connect failed: " + e.getMessage());
            return;
        }

        // Armed once for the whole print and never cancelled; after a normal finish it runs, sees
        // done set and returns. A printer that connects but stalls mid-label is still cut off
        // 20000 ms after connectGatt.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (done) {
                    if (done[0]) return;
                    done[0] = true;
                }
                try {
                    // connectGatt may return null, hence the check.
                    if (gattRef[0] != null) { gattRef[0].disconnect(); gattRef[0].close(); }
                } catch (Exception ignore) {}
                finish(cb, false, "BLE print timed out");
            }
        }, CONNECT_TIMEOUT_MS);
    }

    /** Finds the characteristic to stream label bytes into: the Nordic UART TX characteristic
     *  if present, otherwise the first write-no-response one, otherwise the first writable one. */
    private static BluetoothGattCharacteristic findWritable(BluetoothGatt gatt) {
        BluetoothGattService nus = gatt.getService(NUS_SERVICE);
        if (nus != null) {
            BluetoothGattCharacteristic tx = nus.getCharacteristic(NUS_TX_WRITE);
            // The NUS TX characteristic is used only if it advertises a write property; otherwise
            // the generic search runs.
            if (tx != null && isWritable(tx)) return tx;
        }
        // Fallback: first WRITE_NO_RESPONSE char, then any writable char.
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null) return null;
        for (BluetoothGattService s : services) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                // With several candidates, the first in getServices order wins.
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) return c;
            }
        }
        // This second pass covers printers whose characteristics offer only acknowledged writes
        // (PROPERTY_WRITE).
        for (BluetoothGattService s : services) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (isWritable(c)) return c;
            }
        }
        return null;
    }

    /**
     * Logs every service and characteristic with a flag string; a characteristic that allows write
     * and notify logs as [WN], and lowercase w marks write-no-response.
     */
    private static void dumpGatt(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null) return;
        for (BluetoothGattService s : services) {
            Log.d(TAG, "service " + s.getUuid());
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                int p = c.getProperties();
                StringBuilder flags = new StringBuilder();
                if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0) flags.append("R");
                if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) flags.append("W");
                if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) flags.append("w");
                if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) flags.append("N");
                if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) flags.append("I");
                Log.d(TAG, "  char " + c.getUuid() + " [" + flags + "]");
            }
        }
    }

    private static boolean isWritable(BluetoothGattCharacteristic c) {
        int p = c.getProperties();
        return (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    /**
     * Splits data into consecutive copies of at most max bytes, and a max below 1 falls back to
     * 20. For example, 45 bytes with max 20 give pieces of 20, 20 and 5.
     */
    private static Queue<byte[]> chunk(byte[] data, int max) {
        Queue<byte[]> out = new ArrayDeque<>();
        int size = max < 1 ? MAX_WRITE_CHUNK : max;
        for (int i = 0; i < data.length; i += size) {
            int len = Math.min(size, data.length - i);
            byte[] c = new byte[len];
            System.arraycopy(data, i, c, 0, len);
            out.add(c);
        }
        return out;
    }

    /**
     * A null callback is allowed, and the result is then dropped.
     */
    private static void finish(ResultCallback cb, boolean success, String message) {
        if (cb != null) cb.onResult(success, message);
    }
}
