package com.garroro.aimsmobile.hardware.cameras.camera.barcode.mlkit;

import android.os.Handler;
import android.os.Looper;

import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;

import java.util.concurrent.CountDownLatch;

/**
 * Runs an MLKitDecodeHandler on its own looper, so frames are decoded off the UI thread.
 */
public class MLKitDecodeThread extends Thread {
    private final EDCCameraPreview preview;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public MLKitDecodeThread(EDCCameraPreview preview) {
        this.preview = preview;
    }

    /**
     * Waits until run() has created the handler.
     */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new MLKitDecodeHandler(preview);
        handlerReady.countDown();
        Looper.loop();
    }
}
