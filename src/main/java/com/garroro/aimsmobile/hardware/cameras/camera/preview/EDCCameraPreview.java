/*
 * Hosts the camera preview in a fragment: each resume builds a new CameraManager, and the camera
 * opens once the SurfaceView's surface exists, either at once or from the surfaceCreated callback.
 * The hasSurface flag is shared between the lifecycle methods and the surface callbacks to decide
 * which of the two paths applies. Subclasses differ only in how they open the driver. When the
 * host CameraActivity is an MLKitBarcodeScanner, an MLKitCaptureHandler runs a decode loop: it
 * asks for a preview frame for a decode thread, asks again on failure, and hands the text to the
 * scanner on success.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.MLKitBarcodeScanner;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.mlkit.MLKitDecodeThread;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public abstract class EDCCameraPreview extends Fragment implements SurfaceHolder.Callback {
    /**
     * Takes decode results back from MLKitDecodeThread and drives the request-frame, decode,
     * repeat loop, with state keeping a restart from starting while a frame is still pending.
     */
    public static class MLKitCaptureHandler extends Handler {
        protected final CameraActivity cameraActivity;
        protected final EDCCameraPreview cameraPreview;
        protected final MLKitDecodeThread decodeThread;
        protected State state;

        public MLKitCaptureHandler(EDCCameraPreview cameraPreview, CameraActivity cameraActivity) {
            this.cameraActivity = cameraActivity;
            this.cameraPreview = cameraPreview;
            this.decodeThread = new MLKitDecodeThread(cameraPreview);
            this.decodeThread.start();
            // Set to SUCCESS first because restartPreviewAndDecode only requests a frame from that
            // state; without it no first frame would be requested and scanning would never begin.
            this.state = State.SUCCESS;
            this.restartPreviewAndDecode();
        }

        @Override
        public void handleMessage(Message message) {
            // A restart only has an effect after a success, since restartPreviewAndDecode ignores
            // it in PREVIEW or DONE.
            if (message.what == CameraActivity._restart_preview) {
                this.restartPreviewAndDecode();
            } else if (message.what == CameraActivity._decode_succeeded) {
                // Back to SUCCESS so a later restart message starts scanning again; the cast to
                // MLKitBarcodeScanner holds because this file creates the handler only for such
                // activities, and message.obj is taken to be the decoded String.
                this.state = State.SUCCESS;
                ((MLKitBarcodeScanner)this.cameraActivity).handleDecode((String)message.obj);
            } else if (message.what == CameraActivity._decode_failed) {
                // A failed decode at once requests the next frame, keeping the loop alive, with
                // the decode message code chosen by the manager's portrait flag.
                this.state = State.PREVIEW;
                if (this.cameraPreview.getCameraManager().portrait) {
                    this.cameraPreview.getCameraManager().requestPreviewFrame(this.decodeThread.getHandler(), CameraActivity._decode_portrait);
                } else {
                    this.cameraPreview.getCameraManager().requestPreviewFrame(this.decodeThread.getHandler(), CameraActivity._decode_landscape);
                }
            }

        }

        /**
         * DONE blocks any further restart, the quit message stops the decode thread, the join
         * waits at most 500 ms, and then pending result messages are dropped so none are handled
         * after quitting.
         */
        public void quitSynchronously() {
            this.state = State.DONE;
            Message.obtain(this.decodeThread.getHandler(), CameraActivity._quit).sendToTarget();

            try {
                this.decodeThread.join(500L);
            } catch (InterruptedException e) {
            }

            this.removeMessages(CameraActivity._decode_succeeded);
            this.removeMessages(CameraActivity._decode_failed);
        }

        protected void restartPreviewAndDecode() {
            if (this.state == State.SUCCESS) {
                this.state = State.PREVIEW;
                if (this.cameraPreview.getCameraManager().portrait) {
                    this.cameraPreview.getCameraManager().requestPreviewFrame(this.decodeThread.getHandler(), CameraActivity._decode_portrait);
                } else {
                    this.cameraPreview.getCameraManager().requestPreviewFrame(this.decodeThread.getHandler(), CameraActivity._decode_landscape);
                }

                this.cameraActivity.reDrawOverlay();
            }
        }

        /**
         * PREVIEW means a frame has been requested and its result is awaited, SUCCESS means the
         * last decode succeeded or scanning has not begun, and DONE means the loop was shut down.
         */
        public enum State {
            PREVIEW,
            SUCCESS,
            DONE;

            private State() {
            }
        }
    }

    /**
     * Set in onResume from the host activity, which must be a CameraActivity or the cast fails.
     */
    protected CameraActivity cameraActivity;
    protected CameraManager cameraManager;
    /**
     * An MLKitCaptureHandler for scanner activities, otherwise whatever setHandler last stored.
     */
    protected Handler handler;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume can open the
     * camera directly.
     */
    protected boolean hasSurface;
    /**
     * Copied to the manager's fromTiming only when a picture is taken.
     */
    protected boolean sentTiming = false;
    protected boolean recording = false;

    public EDCCameraPreview() {
    }

    protected abstract void openDriver(SurfaceHolder holder) throws IOException;

    /**
     * Needs a non-null holder and skips work if the camera is already open, so calls from onResume
     * and surfaceCreated cannot open it twice.
     */
    protected void initCamera(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        } else if (this.cameraManager.isOpen()) {
        } else {
            try {
                this.openDriver(holder);
                // The preview is started before the capture handler is built because its
                // constructor at once requests a preview frame.
                this.cameraManager.startPreview();
                this.cameraManager.editable = this.cameraActivity.editable;
                if (this.cameraActivity instanceof MLKitBarcodeScanner) {
                    this.handler = new MLKitCaptureHandler(this, this.cameraActivity);
                }
            } catch (Exception e) {
                if (this.cameraActivity != null) {
                    this.cameraActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            DialogHelper.showConfirmDialog(EDCCameraPreview.this.cameraActivity, "Error", "Camera is not available", new DialogHelper.DialogButtonClick() {
                                public void onClick() {
                                    if (EDCCameraPreview.this.cameraActivity != null) {
                                        EDCCameraPreview.this.cameraActivity.finish();
                                    }

                                }
                            });
                        }
                    });
                }
            }

        }
    }

    public void setTorch(boolean on) {
        if (this.cameraManager != null) {
            this.cameraManager.setTorch(on);
        } else {
            // onResume is called to build a new CameraManager,
            // and the torch is not retried.
            Toast.makeText(AIMSMobile.context, "Error toggling flash. Please try again", Toast.LENGTH_LONG).show();
            this.onResume();
        }

    }

    public void setFlash(boolean on) {
        this.cameraManager.setFlash(on);
    }

    /**
     * After switching, the old decode loop is shut down and a new one is started for the new
     * camera; if switchCam throws IOException the existing handler is kept.
     */
    public void switchCam(boolean front) {
        try {
            this.cameraManager.switchCam(front);
            if (this.cameraActivity instanceof MLKitBarcodeScanner) {
                if (this.handler instanceof MLKitCaptureHandler) {
                    ((MLKitCaptureHandler) this.handler).quitSynchronously();
                }
                this.handler = new MLKitCaptureHandler(this, this.cameraActivity);
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * For scanner activities, initCamera and switchCam later overwrite whatever is stored here.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }

    public void setSentTiming(boolean sentTiming) {
        this.sentTiming = sentTiming;
    }

    public CameraManager getCameraManager() {
        return this.cameraManager;
    }

    public Rect getFramingRect() {
        return this.cameraManager.getFramingRect();
    }

    public Rect getFramingRectInPreview() {
        return this.cameraManager.getFramingRectInPreview();
    }

    public void startPreview() {
        this.cameraManager.startPreview();
    }

    public void stopPreview() {
        this.cameraManager.stopPreview();
    }

    public void finishActivity() {
        this.getActivity().finish();
    }

    public void takePicture(String path) {
        this.takePicture(path, null);
    }

    public void takePicture(String path, Runnable r) {
        // Only a true value is copied, so passing false leaves the manager's fromTiming as it was.
        if (this.sentTiming) {
            this.cameraManager.fromTiming = this.sentTiming;
        }

        this.cameraManager.takePicture(path, r);
    }

    public void startRecording(String path) {
        this.cameraManager.startRecording(path);
    }

    public void stopRecording(String path) {
        this.cameraManager.stopRecording(path);
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("EDCCameraPreview.onCreate() called");
        // Starts false so the first resume registers the surface callback instead of opening the
        // camera.
        this.hasSurface = false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_edc_camera_preview, container, false);
    }

    /**
     * A new CameraManager is built on every resume; if the surface survived the pause,
     * surfaceCreated will not fire again, so the camera is opened here.
     */
    public void onResume() {
        super.onResume();
        this.cameraActivity = (CameraActivity)this.getActivity();
        this.cameraManager = new CameraManager(this.cameraActivity);
        SurfaceView surfaceView = (SurfaceView)this.getView().findViewById(R.id.activity_edc_camera_preview_view);
        SurfaceHolder holder = surfaceView.getHolder();
        if (this.hasSurface) {
            this.initCamera(holder);
        } else {
            holder.addCallback(this);
        }

    }

    /**
     * The callback is removed only when there is no surface; while one exists it stays registered
     * so surfaceDestroyed can still clear hasSurface.
     */
    public void onPause() {
        this.cameraManager.closeDriver();
        if (!this.hasSurface) {
            SurfaceView surfaceView = (SurfaceView)this.getView().findViewById(R.id.activity_edc_camera_preview_view);
            surfaceView.getHolder().removeCallback(this);
        }

        super.onPause();
    }

    public void exit() {
        this.stopPreview();
        this.cameraActivity.finish();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Guarded so a repeated creation callback does not open the camera again.
        if (!this.hasSurface) {
            this.hasSurface = true;
            this.initCamera(holder);
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next resume waits for a new surface before opening the camera.
        this.hasSurface = false;
    }

    /**
     * The preview subclasses differ only in the arguments they pass to CameraManager.openDriver.
     */
    public static class EDCPortraitCameraPreview extends EDCCameraPreview {
        public EDCPortraitCameraPreview() {
        }

        protected void openDriver(SurfaceHolder holder) throws IOException {
            this.cameraManager.openDriver(holder, (Point)null, (Point)null, true, false);
        }
    }

    public static class EDCPortraitFullCameraPreview extends EDCCameraPreview {
        public EDCPortraitFullCameraPreview() {
        }

        protected void openDriver(SurfaceHolder holder) throws IOException {
            this.cameraManager.openDriver(holder, new Point(1, 1), new Point(1, 2), true, false);
        }
    }

    public static class EDCLandscapeCameraPreview extends EDCCameraPreview {
        public EDCLandscapeCameraPreview() {
        }

        protected void openDriver(SurfaceHolder holder) throws IOException {
            this.cameraManager.openDriver(holder);
        }
    }
}
