// Stand-in for the AML scanner library's ScannerSettings (com.nordevan.amlscanner.settings): the app
// only declares a field of this type.
package com.nordevan.amlscanner.settings;

public class ScannerSettings {
}
