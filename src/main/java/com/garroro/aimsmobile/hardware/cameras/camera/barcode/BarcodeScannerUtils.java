/*
 * Maps a barcode type to the scanner activity class to launch. Default and any other value both
 * give MLKitBarcodeScanner.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.barcode;

public class BarcodeScannerUtils {

    public static Class getDefaultBarcodeScanner() {
        return getActiveBarcodeScanner(BarcodeType.Default);
    }

    public static Class getActiveBarcodeScanner(BarcodeType type) {
        switch (type) {
            case Default:
                return MLKitBarcodeScanner.class;
        }
        return MLKitBarcodeScanner.class;
    }

    public enum BarcodeType{
        Default
    }

}
