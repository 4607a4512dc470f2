/*
 * Shows the landscape camera layout, keeps the screen on, and reads the target filename from the
 * launching intent, showing an error dialog that closes the activity if it is absent. The snap
 * handler passes that filename to the preview fragment's takePicture. Pausing always finishes the
 * activity, and the flash, resolution and overlay hooks do nothing.
 */
package com.garroro.aimsmobile.hardware.cameras;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;

public class LandscapeCamera extends CameraActivity{

    private String filename;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera_landscape);

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("filename")) {
            filename = extras.getString("filename");
        }
        else{
            DialogHelper.showConfirmDialog(this, "Error", "No filename available", new DialogHelper.DialogButtonClick(){
                @Override
                public void onClick(){
                    LandscapeCamera.this.finish();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because every pause finishes the activity, coming back to this screen takes a fresh
        // launch, which reads the filename from the intent again.
        this.finish();
    }

    public void toggleFlash(View view) {
    }

    public void snap(View view) {

        // The filename is passed exactly as received, with no extension appended.
        EDCCameraPreview preview = (EDCCameraPreview) getSupportFragmentManager().findFragmentById(R.id.activity_validate_main_preview_view);
        preview.takePicture(filename);
    }

    public void changeResolution(){

    }

    @Override
    public void reDrawOverlay() {

    }
}
