// Stand-in for the AML scanner library's OnScannedListener (com.nordevan.amlscanner): receives a scan.
package com.nordevan.amlscanner;

public interface OnScannedListener {
    void onScanned(String data, String codeType);
}
