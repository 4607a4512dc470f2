/*
 * Decodes camera frames with the ML Kit barcode detector on the thread whose looper runs this
 * handler, and reports results to the preview's handler. A frame arrives as a _decode_landscape or
 * _decode_portrait message carrying NV21 bytes, width and height. decode wraps these in a
 * FirebaseVisionImage and runs the detector asynchronously. Its listeners send _decode_succeeded
 * with the raw text of each barcode found, or _decode_failed when none is found or detection
 * fails. A _quit message stops the looper.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.barcode.mlkit;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.MLKitBarcodeScanner;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.util.List;

public class MLKitDecodeHandler extends Handler {
    private final EDCCameraPreview cameraPreview;
    private boolean running = true;

    /**
     * Package-private, so only classes in this package can create it.
     */
    MLKitDecodeHandler(EDCCameraPreview preview) {
        cameraPreview = preview;
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }

        // Both orientations share one path, and the frame is always described with rotation 0.
        switch (message.what) {
            case CameraActivity._decode_landscape:
            case CameraActivity._decode_portrait:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case CameraActivity._quit:
                // Quits the looper of the thread handling this message, which ends further
                // decoding on that thread.
                Looper.myLooper().quit();
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        Rect crop = cameraPreview.getFramingRectInPreview();
        final Handler handler = cameraPreview.getHandler();
        // Frames are dropped with no reply until the preview has both a framing rect and a
        // handler. The rect is only checked here; the whole frame goes to the detector.
        if (crop == null || handler == null) {
            return;
        }

        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setWidth(width)
                .setHeight(height)
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setRotation(FirebaseVisionImageMetadata.ROTATION_0)
                .build();
        final FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(data, metadata);
        // Options are read from the activity for each frame, so the activity's onCreate must set
        // them before frames arrive.
        final FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance().getVisionBarcodeDetector(((MLKitBarcodeScanner) cameraPreview.getActivity()).options);
        detector.detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                        // Each barcode found sends its own success message: two codes in one frame
                        // send two _decode_succeeded messages, each with its raw value.
                        if (barcodes.size() > 0) {
                            for (FirebaseVisionBarcode barcode : barcodes) {
                                String value = barcode.getRawValue();
                                Message message = Message.obtain(handler, CameraActivity._decode_succeeded, value);
                                message.sendToTarget();
                            }
                        } else {
                            Message message = Message.obtain(handler, CameraActivity._decode_failed);
                            message.sendToTarget();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A detector error is reported the same way as an empty result.
                        Message message = Message.obtain(handler, CameraActivity._decode_failed);
                        message.sendToTarget();
                    }
        });
    }
}
