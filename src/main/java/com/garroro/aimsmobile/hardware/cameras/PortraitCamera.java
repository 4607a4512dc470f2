/*
 * Runs the portrait camera. onCreate derives a new capture name from the intent's filename: a T-
 * name gets its counter incremented, an M- name gets a timestamp suffix, and any other name has
 * its last two dot pieces replaced by a timestamp. The snap, record, stop and exit buttons act on
 * the preview fragment using that name, with .jpg added for stills and .mp4 for video. flash and
 * recording are shared by the menu, flashOnClick, Record and Stop, and they decide whether the
 * flash or the torch is switched. The preview is looked up in onResume, and onPause stops any
 * recording and then finishes the activity.
 */
package com.garroro.aimsmobile.hardware.cameras;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.EDCCameraPreview;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.FileUtils;

public class PortraitCamera extends CameraActivity {

    /**
     * Set from the stored camera preference when the options menu is built, then flipped by
     * flashOnClick.
     */
    private boolean flash = false;
    private String filename;
    /**
     * Null until the first onResume, and flashOnClick does nothing while it is null.
     */
    EDCCameraPreview preview;
    Double angle;
    /**
     * Flipped by Record and Stop. While it is true, flashOnClick drives the torch instead of the
     * still flash.
     */
    private boolean recording = false;
    /**
     * Passed on to the preview before each snap, and only when it is true.
     */
    private boolean sentTiming = false;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_portrait);

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("filename")) {
            filename = extras.getString("filename");
            // Any parse failure in the branches below, such as too few pieces or a non-numeric
            // counter, lands in the catch and shows the error dialog.
            try{//Strip the file name apart
                //If the filename is a ticket
                if(filename.startsWith("T-")) {

                    //Hide the videotape button
                    findViewById(R.id.activity_camera_portrait_record_button).setVisibility(View.INVISIBLE);

                    //Get the current pictures taken
                    String[]pieces = filename.split("-", -1);

                    //Increment the pictures taken
                    int picNum = Integer.parseInt(pieces[6]);
                    // Index 6 of the dash-split pieces is a picture counter, so T-a-b-c-d-e-3
                    // becomes T-a-b-c-d-e-4. Fewer than seven pieces, or a piece that is not a
                    // number, throws and goes to the catch.
                    pieces[6] = String.valueOf(picNum + 1);

                    //Reconstruct the filename
                    filename = "";
                    for(String s : pieces){
                        // A dash is added after every piece, including the last, and is trimmed
                        // below. The -1 limit in split kept any empty pieces, so their positions
                        // come through unchanged.
                        filename = filename.concat(s) + "-";
                    }
                    //chop off the last "-"
                    filename = filename.substring(0, filename.length() - 1);
                }

                //If the filename is a miscellaneous picture
                else if(filename.startsWith("M-")) {

                    //Hide the videotape button
                    findViewById(R.id.activity_camera_portrait_record_button).setVisibility(View.INVISIBLE);

                    //Create the new filename with a timestamp
                    filename = filename + "-" + FileUtils.getFileNameTimeStamp();
                }

                //Otherwise, replace the last two dot-separated pieces with a new timestamp
                else{
                    //Split the filename into its pieces
                    String pieces[]= filename.split("\\.", -1);

                    //Get a timestamp
                    String timestamp[] = FileUtils.getFileNameTimeStamp().split("\\.", 2);
                    //insert the timestamp
                    pieces[pieces.length - 2] = timestamp[0];
                    // The timestamp is split at its first dot and the two halves replace the final
                    // two pieces, so a.b.c with timestamp X.Y becomes a.X.Y. A filename without a
                    // dot, or a timestamp without one, indexes out of range and goes to the catch.
                    pieces[pieces.length - 1] = timestamp[1];

                    //Reconstruct the filename
                    filename = "";
                    for(String s : pieces){
                        // The same rejoin as the dash case, with dots instead, trimmed right
                        // after.
                        filename = filename.concat(s) + ".";
                    }
                    //chop off the last period
                    filename = filename.substring(0, filename.length() - 1);
                }
            }catch(Exception e){
                DialogHelper.showConfirmDialog(this, "Error", "Invalid filename format", new DialogHelper.DialogButtonClick(){
                    @Override
                    public void onClick(){
                        PortraitCamera.this.finish();
                    }
                });
            }

        }
        else{
            DialogHelper.showConfirmDialog(this, "Error", "No filename available", new DialogHelper.DialogButtonClick(){
                @Override
                public void onClick(){
                    PortraitCamera.this.finish();
                }
            });
        }

        if(extras != null && extras.containsKey("sent_timing")){
            sentTiming = extras.getBoolean("sent_timing");
        }


        if(extras != null && extras.containsKey("editable")){
            // Stored in the editable field inherited from CameraActivity. EditableCameraReview
            // sets this extra to true when it sends the user back here.
            editable = extras.getBoolean("editable");
        }

        // filename stays null only when no filename extra arrived, and in that case the up arrow
        // is not shown.
        if(filename != null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View exit = findViewById(R.id.activity_camera_portrait_exit_button);
        View snap = findViewById(R.id.activity_camera_portrait_snap_button);
        View stop = findViewById(R.id.activity_camera_portrait_stop_button);

        exit.setOnClickListener(new Exit());
        stop.setOnClickListener(new Stop());
        snap.setOnClickListener(new Snap());

        // With videos enabled, only the record listener is added. Otherwise the record button is
        // removed and the snap and exit buttons are anchored on either side of the center view.
        if(Config.isFieldEnabled(DataFields.VIDEOS_DISABLED) == false) {
            View record = findViewById(R.id.activity_camera_portrait_record_button);
            record.setOnClickListener(new Record());
        }else{
            //Hide the videotape button
            findViewById(R.id.activity_camera_portrait_record_button).setVisibility(View.GONE);

            //Place the snap button right of the center
            View snapLeft = findViewById(R.id.activity_camera_portrait_snap_button);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)snapLeft.getLayoutParams();
            // Overwrites the snap button's LEFT_OF rule with -1 before the RIGHT_OF rule anchors
            // it right of the center view.
            params.addRule(RelativeLayout.LEFT_OF, -1);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.activity_camera_portrait_center_buttom);
            snapLeft.setLayoutParams(params);

            //Place the exit button left of the center
            View exitLeft = findViewById(R.id.activity_camera_portrait_exit_button);
            params = (RelativeLayout.LayoutParams)exitLeft.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.activity_camera_portrait_center_buttom);
            exitLeft.setLayoutParams(params);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // This instance is the one used by flashOnClick, Stop and onPause. Snap and Record look
        // the fragment up again for themselves.
        preview = (EDCCameraPreview) getSupportFragmentManager().findFragmentById(R.id.activity_camera_portrait_preview);
    }

    @Override
    public void onPause() {
        try{
            // Stops any recording in progress under filename.mp4. Every exception is ignored,
            // including when nothing is recording or preview is still null, so pausing always goes
            // on.
            preview.stopRecording(filename +  ".mp4");
        }catch (Exception e) {

        }
        super.onPause();
        // Finishing here means this camera is never brought back from the background.
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu){
        getMenuInflater().inflate(R.menu.activity_camera_portrait, menu);
        for(int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);

            switch (item.getItemId()) {
                case R.id.menu_camera_portrait_flash:
                    // This is an assignment inside the condition: flash takes the stored
                    // preference (default false), and the icon follows it.
                    if (flash = new SharedPreferencesAccessor.CameraPreferencesAccessor(this)
                            .getBoolean(R.string.camera_preferences_flash_on, false)) {
                        item.setIcon(R.drawable.device_access_flash_on);
                    } else {
                        item.setIcon(R.drawable.device_access_flash_off);
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_camera_portrait_flash:
                flashOnClick();
                // flash is read after the toggle, so the icon shows the new state. When preview is
                // null, flash is unchanged and so is the icon.
                if(flash){
                    item.setIcon(R.drawable.device_access_flash_on);
                }
                else{
                    item.setIcon(R.drawable.device_access_flash_off);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void flashOnClick(){

        // Toggling only when a preview exists keeps flash from changing without the hardware being
        // told.
        if(preview != null){
            flash = !flash;
            // While recording, the setting goes to the torch. Otherwise it goes to the still flash
            // used for pictures.
            if(recording){
                preview.setTorch(flash);
            }
            else {
                preview.setFlash(flash);
            }
        }
    }

    public void changeResolution(){

    }

    @Override
    public void reDrawOverlay() {

    }

    //Stop the recording
    public class Stop implements View.OnClickListener{
        @Override
        public void onClick(View v){
            preview.stopRecording(filename +  ".mp4");
            // This is a flip, not a reset, so recording returns to false only when it follows a
            // Record.
            recording = !recording;
        }
    }

    //Close the camera
    private class Exit implements View.OnClickListener{
        @Override
        public void onClick(View v){
            PortraitCamera.this.finish();
        }
    }

    //Take a snapshot
    private class Snap implements View.OnClickListener{
        @Override
        public void onClick(View v){
            EDCCameraPreview preview = (EDCCameraPreview) getSupportFragmentManager().findFragmentById(R.id.activity_camera_portrait_preview);

            if(sentTiming){
                preview.setSentTiming(sentTiming);
            }
            // The extension is added here, because filename itself carries none.
            preview.takePicture(filename + ".jpg");
        }
    }

    //Start recording a video
    private class Record implements View.OnClickListener{
        @Override
        public void onClick(View v){

            EDCCameraPreview preview = (EDCCameraPreview) getSupportFragmentManager().findFragmentById(R.id.activity_camera_portrait_preview);
            // The current flash choice is applied as the torch before recording starts, matching
            // what flashOnClick does while recording.
            preview.setTorch(flash);

            findViewById(R.id.activity_camera_portrait_exit_button).setVisibility(View.GONE);
            findViewById(R.id.activity_camera_portrait_record_button).setVisibility(View.GONE);
            findViewById(R.id.activity_camera_portrait_snap_button).setVisibility(View.GONE);
            // During recording only the stop button stays visible. The snap icon change below is
            // made while that button is hidden.
            findViewById(R.id.activity_camera_portrait_stop_button).setVisibility(View.VISIBLE);

            ((ImageButton)findViewById(R.id.activity_camera_portrait_snap_button)).setImageResource(R.drawable.av_stop_light);

            // Uses the same filename.mp4 that Stop and onPause pass to stopRecording.
            preview.startRecording(filename +  ".mp4");
            recording = !recording;

        }
    }
}
