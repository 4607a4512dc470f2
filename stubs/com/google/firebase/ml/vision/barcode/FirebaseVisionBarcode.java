// Stand-in for the vision service's detected barcode (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode):
// the format flags the code selects and the decoded text.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 1 << 1;
    public static final int FORMAT_CODE_93 = 1 << 2;
    public static final int FORMAT_CODABAR = 1 << 3;
    public static final int FORMAT_EAN_13 = 1 << 4;
    public static final int FORMAT_EAN_8 = 1 << 5;
    public static final int FORMAT_UPC_A = 1 << 6;
    public static final int FORMAT_UPC_E = 1 << 7;
    public static final int FORMAT_QR_CODE = 1 << 8;
    public static final int FORMAT_PDF417 = 1 << 9;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
