/*
 * Runs a full-screen barcode scan and returns the result to the caller. onCreate picks the
 * detector formats from the "plate_number" extra and stores them in the public options field,
 * which the decode handler reads from this activity for every frame. The preview fragment and the
 * overlay view are found in the layout, and reDrawOverlay hands the preview's camera manager to
 * the overlay. A decoded string ends the activity with RESULT_OK, cancel ends it with
 * RESULT_CANCELED, and the menu toggles the torch.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.barcode;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.mlkit.MLKitOverlayView;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;
import com.garroro.aimsmobile.util.PhoneUtils;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

public class MLKitBarcodeScanner extends CameraActivity {
    /**
     * Public because MLKitDecodeHandler casts the preview's activity to this class and reads this
     * field. It is null until onCreate sets it.
     */
    public FirebaseVisionBarcodeDetectorOptions options;

    private EDCCameraPreview preview;
    private MLKitOverlayView overlayView;
    private boolean flash = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Point size = new Point(0, 0);
        getWindowManager().getDefaultDisplay().getSize(size);

        // Load views
        setContentView(R.layout.activity_barcode_scanner_manatee);
        preview = (EDCCameraPreview) getSupportFragmentManager().findFragmentById(R.id.activity_barcode_scanner_preview);
        overlayView = (MLKitOverlayView) findViewById(R.id.activity_barcode_scanner_overlay_view);
        // With the "plate_number" extra, only QR, PDF417 and Codabar are detected. Otherwise seven
        // linear formats are added to those three, ten in all.
        if(getIntent().getBooleanExtra("plate_number", false)) {
            options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(
                            FirebaseVisionBarcode.FORMAT_QR_CODE,
                            FirebaseVisionBarcode.FORMAT_PDF417,
                            FirebaseVisionBarcode.FORMAT_CODABAR)
                    .build();
        } else {
            options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(
                            FirebaseVisionBarcode.FORMAT_CODE_39,
                            FirebaseVisionBarcode.FORMAT_CODE_93,
                            FirebaseVisionBarcode.FORMAT_CODE_128,
                            FirebaseVisionBarcode.FORMAT_EAN_8,
                            FirebaseVisionBarcode.FORMAT_EAN_13,
                            FirebaseVisionBarcode.FORMAT_UPC_A,
                            FirebaseVisionBarcode.FORMAT_UPC_E,
                            FirebaseVisionBarcode.FORMAT_QR_CODE,
                            FirebaseVisionBarcode.FORMAT_PDF417,
                            FirebaseVisionBarcode.FORMAT_CODABAR)
                    .build();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Create Navigation Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_barcode_scanner, menu);
        return true;
    }

    //Menu on-Click Listeners
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Back Button
                this.onBackPressed();
                return true;
            case R.id.menu_barcode_scanner_flash:
                flashOnClick();
                // The icon follows the new state, because flashOnClick has already flipped the
                // flag.
                if(flash){
                    item.setIcon(R.drawable.device_access_flash_on);
                } else {
                    item.setIcon(R.drawable.device_access_flash_off);
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void flashOnClick(){

        // The flag is the only record of the torch state; it starts off and flips on each tap.
        flash = !flash;

        preview.setTorch(flash);
    }

    public void handleDecode(String barcode) {
        // Vibrates as feedback before returning the text and closing.
        PhoneUtils.vibrate(this);

        Intent intent = new Intent();
        intent.putExtra("object", barcode);
        // The caller reads the text from "object".
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void reDrawOverlay() {
        // Until this runs, the overlay has no camera manager and its onDraw draws nothing.
        overlayView.setCameraManager(preview.getCameraManager());
        overlayView.drawViewfinder();
    }

    /**
     * Leaves without an intent, so the caller gets no "object" extra.
     */
    public void cancel(View v) {
        // Sent with no data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
