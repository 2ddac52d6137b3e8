// Stand-in for Zebra's EMDK ScannerException (com.symbol.emdk.barcode): a failed scanner call.
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }
}
