// Stand-in for Zebra's EMDK StatusData (com.symbol.emdk.barcode): a state change of the stand-in
// scanner.
package com.symbol.emdk.barcode;

public class StatusData {

    public enum ScannerStates { IDLE, SCANNING }

    private final ScannerStates state;

    StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}
