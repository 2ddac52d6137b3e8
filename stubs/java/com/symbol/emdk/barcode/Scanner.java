// Stand-in for Zebra's EMDK Scanner (com.symbol.emdk.barcode): a plain scanner device. enable()
// reports IDLE, read() arms it, and pullTrigger (the hardware trigger, pulled by a test or run with
// the data to read) hands an armed, enabled scanner's listeners the scan and then IDLE again.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class Scanner {

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public enum TriggerType { HARD }

    // The scanner the hardware trigger reaches: the one last enabled and not yet released.
    private static volatile Scanner device;

    public TriggerType triggerType = TriggerType.HARD;
    private final ArrayList<DataListener> dataListeners = new ArrayList<>();
    private final ArrayList<StatusListener> statusListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled, reading;

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void enable() throws ScannerException {
        enabled = true;
        device = this;
        status(StatusData.ScannerStates.IDLE);
    }

    public void read() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        reading = true;
    }

    public ScannerConfig getConfig() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        this.config = config;
    }

    public void release() {
        enabled = reading = false;
        if (device == this) device = null;
    }

    // True when an enabled scanner waiting in read() took the scan.
    public static boolean pullTrigger(String data, ScanDataCollection.LabelType labelType) {
        Scanner scanner = device;
        if (scanner == null || !scanner.reading || scanner.triggerType != TriggerType.HARD) return false;
        scanner.reading = false;
        scanner.status(StatusData.ScannerStates.SCANNING);
        ScanDataCollection collection = new ScanDataCollection(new ScanDataCollection.ScanData(data, labelType));
        for (DataListener listener : new ArrayList<>(scanner.dataListeners)) listener.onData(collection);
        scanner.status(StatusData.ScannerStates.IDLE);
        return true;
    }

    private void status(StatusData.ScannerStates state) {
        for (StatusListener listener : new ArrayList<>(statusListeners)) listener.onStatus(new StatusData(state));
    }
}
