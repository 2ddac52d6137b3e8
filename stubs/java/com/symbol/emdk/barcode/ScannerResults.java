// Stand-in for Zebra's EMDK ScannerResults (com.symbol.emdk.barcode): the outcome of a read.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS }
