// Stand-in for Zebra's EMDK EMDKManager (com.symbol.emdk), which no registry serves: hands out the
// barcode manager of the stand-in scanner device and tells the listener when it is open.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);
        void onClosed();
    }

    public enum FEATURE_TYPE { BARCODE }

    private BarcodeManager barcodeManager;

    // As on the device, the manager arrives later on the main thread.
    public static void getEMDKManager(Context context, final EMDKListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(new EMDKManager());
            }
        });
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null) barcodeManager = new BarcodeManager();
        return barcodeManager;
    }

    public void release() {
        if (barcodeManager != null) barcodeManager.release();
        barcodeManager = null;
    }
}
