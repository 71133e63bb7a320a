// Stand-in for ML Kit barcode scanning (the served 17.x scanner is native code that cannot load on a
// JVM): the entry point the project's callers use. Written from the callers.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
