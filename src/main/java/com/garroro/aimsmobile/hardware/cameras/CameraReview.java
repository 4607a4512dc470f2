/*
 * Shows a just-captured photo or video for the user to keep or discard, choosing image or video
 * handling by whether the filename ends in .jpg or .mp4. A photo is read from a shared temporary
 * file that the rotate buttons modify in place and that Save copies into a directory picked from
 * the filename prefix; Discard deletes the temporary photo or the recorded video. Both outcomes
 * relaunch PortraitCamera with the filename minus its extension unless the CLOSE_CAMERA field is
 * enabled, then finish. The filename is kept across recreation through onSaveInstanceState.
 */
package com.garroro.aimsmobile.hardware.cameras;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;

import java.io.File;
import java.io.IOException;

public class CameraReview extends AIMSMobileActivity {

    /**
     * Single fixed path shared by every instance; the photo under review lives here until Save
     * copies it or Discard deletes it.
     */
    public static final File temporary_image = new File(AIMSMobile.tempDir, "temp.jpg");

    private ImageView single_image;
    private VideoView single_video;
    private MediaController mediaControls;
    /**
     * Starts empty, so when no filename is found the endsWith checks treat it as neither photo nor
     * video.
     */
    private String filename = new String();
    /**
     * True when the caller passed sent_timing; it decides where a T- photo is saved and is
     * forwarded when the camera is relaunched after a photo.
     */
    private boolean fromSentTiming = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ticket_single_image);

        mediaControls = new MediaController(this);

        if (cleared()) {
            stop();
        } else {
            Bundle bundle = getIntent().getExtras();

            // retrieve the filename, either from 'extras' passed by the previous activity, or by
            // 'savedInstanceState' passed by a class sleep and reawaken.
            if (bundle != null && bundle.containsKey("filename")) {
                filename = bundle.getString("filename");
            } else if (savedInstanceState != null && savedInstanceState.containsKey("filename")) {
                filename = savedInstanceState.getString("filename");
            } else if (bundle != null && bundle.containsKey("filename")) {
                DialogHelper.showConfirmDialog(this, "Error", "No file number available", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        CameraReview.this.finish();
                    }
                });
            } else {
                // When neither source has a filename, the error dialog is shown but setup
                // continues with the empty name, which matches no extension branch.
                DialogHelper.showConfirmDialog(this, "Error", "No filename available", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        CameraReview.this.finish();
                    }
                });
            }

            if (bundle != null && bundle.containsKey("sent_timing")) {
                fromSentTiming = bundle.getBoolean("sent_timing");
            }


            // Up navigation is routed to onBackPressed in onOptionsItemSelected, so it behaves
            // like Discard.
            if (filename != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }

            single_image = (ImageView) findViewById(R.id.activity_view_ticket_single_image);
            single_video = (VideoView) findViewById(R.id.activity_view_ticket_single_video);
            single_video.setMediaController(mediaControls);

            Button btnDiscard = (Button) findViewById(R.id.bottom_action_bar_button_left);
            btnDiscard.setText("Discard");
            btnDiscard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            Button btnSave = (Button) findViewById(R.id.bottom_action_bar_button_right);
            btnSave.setText("Save");
            btnSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    positiveFinish();
                }
            });

            // The extension picks the mode: photos hide the video view and wire the rotate
            // buttons, videos hide the image and the rotate buttons, and any other name leaves
            // both views as laid out.
            if (filename.endsWith(".jpg")){
                single_video.setVisibility(View.GONE);
                View btnImageLeft = findViewById(R.id.activity_view_ticket_single_image_left);
                btnImageLeft.setOnClickListener(new onRotateLeft());
                View btnImageRight = findViewById(R.id.activity_view_ticket_single_image_right);
                btnImageRight.setOnClickListener(new onRotateRight());

            } else if (filename.endsWith(".mp4")){
                single_image.setVisibility(View.GONE);
                View btnImageLeft = findViewById(R.id.activity_view_ticket_single_image_left);
                btnImageLeft.setVisibility(View.INVISIBLE);
                View btnImageRight = findViewById(R.id.activity_view_ticket_single_image_right);
                btnImageRight.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity can recover it through the savedInstanceState branch of
        // onCreate when the extras lack it.
        outState.putSerializable("filename", filename);
    }

    @Override
    public void onBackPressed() {
        // Back, the Discard button and Up all end in negativeFinish.
        negativeFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        RefreshImageView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Rotates the temporary file itself, so the saved copy keeps whatever rotation was applied
     * before Save.
     */
    private class onRotateLeft implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Misc.rotateImageLeft(temporary_image);
            RefreshImageView();
        }
    }

    private class onRotateRight implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Misc.rotateImageRight(temporary_image);
            RefreshImageView();
        }
    }

    /**
     * Called from onResume and after each rotation, so the view is reloaded from the current
     * temporary file each time.
     */
    private void RefreshImageView() {
        if (filename.endsWith(".jpg")) {
            File file = temporary_image;
            if (file != null) {

                // Update the image view
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The bitmap is sized from three quarters of the display height, e.g. a display
                // 1920 px tall gives a target of 1440.
                Bitmap mImage = Misc.loadBitmapByBoth(file, (int) (size.y * .75));
                single_image.setImageBitmap(mImage);
                try {
                    ExifInterface exif = new ExifInterface(file.getPath());
                    // The EXIF tag comes back as a string, so each rotation constant is converted
                    // to text before comparing; an absent or unknown tag resets the view rotation
                    // to 0.
                    String orientationExif = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                    if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_90).equals(orientationExif)) {
                        single_image.setRotation(90);
                    } else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_180).equals(orientationExif)) {
                        single_image.setRotation(180);
                    } else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_270).equals(orientationExif)) {
                        single_image.setRotation(270);
                    } else {
                        single_image.setRotation(0);
                    }
                } catch (IOException ex) {
                    //ignore exception
                }
            }
        } else if (filename.endsWith(".mp4")) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Videos are played straight from the video directory, not from the temporary file.
            String path = AIMSMobile.videoDir + "/" + filename;
            single_video.setVideoPath(new File(path).getAbsolutePath());
            single_video.start();
        }
    }

    /**
     * Discard removes the captured media, either the temporary photo or the video file in the
     * video directory, then relaunches the camera or just finishes.
     */
    private void negativeFinish() {
        if (filename.endsWith(".jpg")) {
            File file = temporary_image;
            if (file.exists())
                file.delete();
            // Re-start the camera
            if (!Config.isFieldEnabled(DataFields.CLOSE_CAMERA)) {
                Intent result = new Intent(CameraReview.this, PortraitCamera.class);
                // Strips the four-character extension, e.g. T-42.jpg becomes T-42, so the camera
                // receives the base name.
                result.putExtra("filename", filename.substring(0, filename.length() - 4));
                if (fromSentTiming)
                    result.putExtra("sent_timing", fromSentTiming);
                startActivity(result);
            }
            finish();
        } else if(filename.endsWith(".mp4")) {
            File file = new File(AIMSMobile.videoDir, filename);
            if(file.exists())
                file.delete();
            // Re-start the camera
            if (!Config.isFieldEnabled(DataFields.CLOSE_CAMERA)) {
                Intent result = new Intent(CameraReview.this, PortraitCamera.class);
                // Unlike the photo path, this relaunch after a video does not forward sent_timing.
                result.putExtra("filename", filename.substring(0, filename.length() - 4));
                startActivity(result);
            }
            finish();
        }
    }

    /**
     * Save needs to copy only photos, since a video already sits in the video directory.
     */
    private void positiveFinish() {
        if (filename.endsWith(".jpg")) {
            // Since they accepted the image, copy the temporary image file to the
            // expected location
            File src = temporary_image;
            // A missing or empty temporary file makes Save do nothing, leaving the review screen
            // open.
            if (src.exists() && src.length() > 0) {
                try {
                    File dest;
                    //Depending on the type of picture taken the location the image must be sent to is different
                    if (filename.startsWith("T-")) {
                        if (fromSentTiming &&
                                (new Version().isGreaterThanOrEqual("9.0.31.3")) &&
                                RealtimeAlarm.isRealtimeDataUploadEnabled(this)) {
                            dest = new File(AIMSMobile.unsentTimingDir, filename);
                        } else {
                            dest = new File(AIMSMobile.timingDir, filename);
                        }
                    } else if (filename.startsWith("M-")) {
                        // M- photos go to the message directory; any other name goes to the
                        // general image directory.
                        dest = new File(AIMSMobile.messageDir, filename);
                    } else {
                        dest = new File(AIMSMobile.imageDir, filename);
                    }
                    FileUtils.copy(src, dest);
                    // The temporary file is removed only after the copy succeeds; on IOException
                    // it stays, and the error dialog finishes the activity without relaunching the
                    // camera.
                    src.delete();
                    if (!Config.isFieldEnabled(DataFields.CLOSE_CAMERA)) {
                        // Re-start the camera
                        Intent result = new Intent(CameraReview.this, PortraitCamera.class);
                        result.putExtra("filename", filename.substring(0, filename.length() - 4));
                        if (fromSentTiming)
                            result.putExtra("sent_timing", fromSentTiming);
                        startActivity(result);
                    }
                    finish();
                } catch (IOException exc) {
                    DialogHelper.showConfirmDialog(this, "Error", "Error saving image", new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            CameraReview.this.finish();
                        }
                    });
                }
            }
        }
        else if(filename.endsWith(".mp4")) {
            // No file operation is needed here, because the recorded video is kept where it was
            // written.
            if (!Config.isFieldEnabled(DataFields.CLOSE_CAMERA)) {
                // Re-start the camera
                Intent result = new Intent(CameraReview.this, PortraitCamera.class);
                result.putExtra("filename", filename.substring(0, filename.length() - 4));
                startActivity(result);
            }
            finish();
        }
    }
}
