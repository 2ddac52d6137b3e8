// Stand-in for Zebra's EMDK BarcodeManager (com.symbol.emdk.barcode): gives out the stand-in scanner
// device and releases it with the manager.
package com.symbol.emdk.barcode;

public class BarcodeManager {

    public enum DeviceIdentifier { DEFAULT }

    private Scanner scanner;

    public Scanner getDevice(DeviceIdentifier id) {
        if (scanner == null) scanner = new Scanner();
        return scanner;
    }

    public void release() {
        if (scanner != null) scanner.release();
        scanner = null;
    }
}
