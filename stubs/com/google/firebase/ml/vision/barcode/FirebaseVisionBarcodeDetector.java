// Stand-in for the vision service's barcode detector (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector):
// decodes the frame's luminance with zxing and returns what it found as a completed Task.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector {
    private static final int[] FLAGS = {
            FirebaseVisionBarcode.FORMAT_CODE_128, FirebaseVisionBarcode.FORMAT_CODE_39, FirebaseVisionBarcode.FORMAT_CODE_93,
            FirebaseVisionBarcode.FORMAT_CODABAR, FirebaseVisionBarcode.FORMAT_EAN_13, FirebaseVisionBarcode.FORMAT_EAN_8,
            FirebaseVisionBarcode.FORMAT_UPC_A, FirebaseVisionBarcode.FORMAT_UPC_E, FirebaseVisionBarcode.FORMAT_QR_CODE,
            FirebaseVisionBarcode.FORMAT_PDF417};
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.QR_CODE,
            BarcodeFormat.PDF_417};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((options.getBarcodeFormats() & FLAGS[i]) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    // Nothing found gives an empty list; a frame that can't be read gives a failed Task.
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        // Decoding runs on the calling thread, so the returned Task is already complete, unlike
        // the vision service's detector, which completes its Task asynchronously.
        FirebaseVisionImageMetadata metadata = image.getMetadata();
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        try {
            // Only NV21 frames are read here; the vision service also accepts YV12 byte frames.
            if (metadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21) {
                throw new IllegalArgumentException("Unsupported image format " + metadata.getFormat());
            }
            // The Y plane at the start of an NV21 frame is its luminance.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), metadata.getWidth(),
                    metadata.getHeight(), 0, 0, metadata.getWidth(), metadata.getHeight(), false);
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result result : results) {
                // Each barcode keeps only the decoded text; the vision service's barcodes also
                // give format, bounding box and corner points.
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this frame
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }
}
