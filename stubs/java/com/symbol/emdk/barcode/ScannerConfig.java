// Stand-in for Zebra's EMDK ScannerConfig (com.symbol.emdk.barcode): the stand-in scanner's settings,
// of which it has only the decode haptic feedback switch.
package com.symbol.emdk.barcode;

public class ScannerConfig {

    public static class ScanParams {
        public boolean decodeHapticFeedback;
    }

    public ScanParams scanParams = new ScanParams();

    public boolean isParamSupported(String param) {
        return "config.scanParams.decodeHapticFeedback".equals(param);
    }
}
