package com.garroro.aimsmobile.hardware.cameras;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.gui_helpers.custom_views.CanvasView;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditableCameraReview extends AIMSMobileActivity{

    private String filename = new String();

    private ImageView single_image;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_review);

        // Stop if the activity was cleared
        if (cleared()) {
            stop();
        }
        // Else, ok to continue
        else {

            //Read the filename from the intent or the saved state
            Bundle extras = getIntent().getExtras();
            // A filename in the intent takes priority over one restored from saved state.
            if(extras != null && extras.containsKey("filename")) {
                filename = extras.getString("filename");
            }
            else if (savedInstanceState != null && savedInstanceState.containsKey("filename")) {
                filename = savedInstanceState.getString("filename");
            }
            else{
                // Setup below still runs while this dialog is shown, and the activity closes only
                // from its button.
                DialogHelper.showConfirmDialog(this, "Error", "No filename available", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        EditableCameraReview.this.finish();
                    }
                });
            }

            if(filename != null){
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }

            single_image = (ImageView) findViewById(R.id.activity_camera_review_image);

            Button cancel = (Button) findViewById(R.id.bottom_action_bar_button_left);
            cancel.setText("Discard");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditableCameraReview.this.onBackPressed();
                }
            });

            ImageButton clear = (ImageButton) findViewById(R.id.activity_camera_review_clear);
            clear.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    CanvasView canvas = (CanvasView) findViewById(R.id.activity_camera_review_canvas);
                    canvas.clear();
                }
            });

            Button accept = (Button) findViewById(R.id.bottom_action_bar_button_right);
            accept.setText("Save");
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveFinish();
                }
            });

            View rotateLeft = findViewById(R.id.activity_camera_review_left);
            View rotateRight = findViewById(R.id.activity_camera_review_right);

            rotateLeft.setOnClickListener(new onRotateLeft());
            rotateRight.setOnClickListener(new onRotateRight());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The filename is kept under the same key that onCreate reads from savedInstanceState, so
        // a recreated activity can recover it.
        bundle.putSerializable("filename", filename);
    }

    @Override
    public void onBackPressed(){
        // Back, Discard and the up arrow all end here, so each of them discards the capture.
        negativeFinish();
    }

    @Override
    public void onResume(){

        super.onResume();
        // The image is reloaded on every resume, so changes made while paused are shown.
        RefreshImageView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void RefreshImageView() {

        if (CameraReview.temporary_image != null) {
            // Get the window size to determine the ideal size of the thumbnail
            Display d = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            d.getSize(size);

            // The bitmap is sized to 75% of the window height, so a window 1920 pixels tall gives
            // 1440.
            Bitmap bm = Misc.loadBitmapByBoth(CameraReview.temporary_image, (int)(size.y * 0.75));

            single_image.setImageBitmap(bm);
            CanvasView canvas = (CanvasView) findViewById(R.id.activity_camera_review_canvas);

            try{
                final ExifInterface exif = new ExifInterface(CameraReview.temporary_image.getPath());
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                // The orientation tag is stored as a string, so it is compared with the decimal
                // text of each constant. A missing tag is null and falls through to 0.
                if(Integer.toString(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation)){
                    // The drawing canvas is turned together with the image so that strokes stay
                    // aligned with the picture under them.
                    single_image.setRotation(90);
                    canvas.setRotation(90);
                }
                else if(Integer.toString(ExifInterface.ORIENTATION_ROTATE_180).equals(orientation)){
                    single_image.setRotation(180);
                    canvas.setRotation(180);
                }
                else if(Integer.toString(ExifInterface.ORIENTATION_ROTATE_270).equals(orientation)){
                    single_image.setRotation(270);
                    canvas.setRotation(270);
                }
                else{
                    single_image.setRotation(0);
                    canvas.setRotation(0);
                }

            }catch (IOException e){}

        }
    }

    private void negativeFinish(){

        // Going back to the camera needs the base name: ".jpg" is 4 characters, so "a.b.jpg"
        // becomes "a.b".
        if(filename.endsWith(".jpg")) {
            //Delete the file that caused the Editable Camera
            if (CameraReview.temporary_image.exists()) {
                CameraReview.temporary_image.delete();
            }

            //Create a new intent to go back to a portrait camera
            Intent intent = new Intent(EditableCameraReview.this, PortraitCamera.class);
            //Set the editable flag in the intent
            intent.putExtra("editable", true);
            //Put the filename into the intent and cut off the ".jpg"
            intent.putExtra("filename", filename.substring(0, filename.length() - 4));
            //Start the intent
            startActivity(intent);
            //Terminate this activity
            finish();
        }
        else if(filename.endsWith(".mp4")){
            //Delete the file that caused the Editable Camera

            if (new File(AIMSMobile.videoDir, filename).exists()) {
                new File(AIMSMobile.videoDir, filename).delete();
            }

            //Create a new intent to go back to a portrait camera
            Intent intent = new Intent(EditableCameraReview.this, PortraitCamera.class);
            //Set the editable flag in the intent
            intent.putExtra("editable", true);
            //Put the filename into the intent and cut off the last 10 characters
            intent.putExtra("filename", filename.substring(0, filename.length() - 10));
            //Start the intent
            startActivity(intent);
            //Terminate this activity
            finish();
        }
        // Names ending in neither ".jpg" nor ".mp4" just close this activity, and no file is
        // deleted.
        finish();
    }

    private void positiveFinish(){

        // If the temporary image is missing, nothing happens and the activity stays open.
        if(CameraReview.temporary_image.exists()) {
            try {
                //Retrieve exif data from the image before modifying it
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A Canvas can only draw into a mutable bitmap, so the file must be decoded as
                // mutable for the stroke to be painted onto it.
                options.inMutable = true;
                // EXIF is read before the file is overwritten: compress() writes a JPEG with no
                // EXIF, and saveAttributes() below writes these held tags into the new file.
                ExifInterface exif = new ExifInterface(CameraReview.temporary_image.getPath());
                //Load in the bitmapped image
                Bitmap image = BitmapFactory.decodeFile(CameraReview.temporary_image.getAbsolutePath(), options);

                //Setup components to draw the path onto the image

                //Create a new canvas in the image and create a new paint in which to draw the path
                Canvas canvas = new Canvas(image);
                Paint paint = new Paint();

                //Setup a constant width in which to draw the path
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // Stroke width is 3 scaled pixels, so with a scaledDensity of 2.625 it is 7.875
                // pixels wide in the image.
                paint.setStrokeWidth(3f * getResources().getDisplayMetrics().scaledDensity);


                //Retrieve the path that was drawn onto the screen from the canvas
                CanvasView screenCanvas = (CanvasView) findViewById(R.id.activity_camera_review_canvas);
                Path drawnPath = screenCanvas.getPath();

                //Create a scaling matrix to scale the path from screen size to image resolution size
                Matrix size = new Matrix();
                // Scales each axis from the on-screen canvas to the full image, with its origin at
                // the top-left. For example, a 1080x1440 canvas over a 3024x4032 image gives 2.8
                // on both axes. The path object is changed in place.
                size.setScale(image.getWidth() / (float) screenCanvas.getWidth(), (image
                        .getHeight()) / (float) screenCanvas.getHeight(), 0, 0);
                drawnPath.transform(size);

                //Perform the drawing operation
                canvas.drawPath(drawnPath, paint);

                //Write the new image to the file
                FileOutputStream out = new FileOutputStream(CameraReview.temporary_image);
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

                //Attempt a restore of the image Exif metadata into the image
                exif.saveAttributes();
                // finish() does not return from this method, so the copy and delete below still
                // run after the next camera has been started.
                Intent intent = new Intent(EditableCameraReview.this, PortraitCamera.class);
                intent.putExtra("editable", true);
                intent.putExtra("filename", filename.substring(0, filename.length() - 10));
                startActivity(intent);
                finish();
                //Copy the image out to the final destination
                FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.imageDir, filename));
                CameraReview.temporary_image.delete();
                finish();
            } catch (IOException e) {
                // On an I/O failure the activity only closes when the dialog button is pressed.
                DialogHelper.showConfirmDialog(this, "Error", "Error saving image", new DialogHelper
                        .DialogButtonClick() {
                    @Override
                    public void onClick() {
                        EditableCameraReview.this.finish();
                    }
                });
            }
        }
    }

    private class onRotateLeft implements View.OnClickListener{

        @Override
        public void onClick(View v){
            // Once the file has been changed on disk, the refresh below reloads the image and its
            // orientation tag.
            Misc.rotateImageLeft(CameraReview.temporary_image);
            RefreshImageView();
        }
    }

    private class onRotateRight implements View.OnClickListener{

        @Override
        public void onClick(View v){
            Misc.rotateImageRight(CameraReview.temporary_image);
            RefreshImageView();
        }
    }
}
