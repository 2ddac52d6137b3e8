// Stand-in for the AML scanner library's AMLBarcodeScanner (com.nordevan.amlscanner), which no
// registry serves: a plain scanner device. While open, a scan pulled with pullTrigger (the hardware
// trigger, pulled by a test or run with the data to read) reaches the listener.
package com.nordevan.amlscanner;

import android.content.Context;

public class AMLBarcodeScanner {

    // The scanner the hardware trigger reaches: the one last opened and not yet closed.
    private static volatile AMLBarcodeScanner device;

    private OnScannedListener listener;

    public AMLBarcodeScanner(Context context) {
    }

    // The stand-in types nothing into focused fields, so there is no wedge to turn off.
    public void disableKeyboardWedge() {
    }

    public void setOnScannedListener(OnScannedListener listener) {
        this.listener = listener;
    }

    public void open() {
        device = this;
    }

    public void close() {
        if (device == this) device = null;
    }

    // True when an open scanner with a listener took the scan.
    public static boolean pullTrigger(String data, String codeType) {
        AMLBarcodeScanner scanner = device;
        if (scanner == null || scanner.listener == null) return false;
        scanner.listener.onScanned(data, codeType);
        return true;
    }
}
