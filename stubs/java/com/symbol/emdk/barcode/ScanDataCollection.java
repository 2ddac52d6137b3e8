// Stand-in for Zebra's EMDK ScanDataCollection (com.symbol.emdk.barcode): the result of one read of
// the stand-in scanner, with its data and label type.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    public enum LabelType { CODE128, EAN13, QRCODE, DATAMATRIX }

    public static class ScanData {
        private final String data;
        private final LabelType labelType;

        ScanData(String data, LabelType labelType) {
            this.data = data;
            this.labelType = labelType;
        }

        public String getData() {
            return data;
        }

        public LabelType getLabelType() {
            return labelType;
        }
    }

    private final ArrayList<ScanData> scanData = new ArrayList<>();

    ScanDataCollection(ScanData data) {
        scanData.add(data);
    }

    public ScannerResults getResult() {
        return ScannerResults.SUCCESS;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
