/*
 * Launches the system image-capture activity and, when it returns a picture, copies the returned
 * content into a file under the image directory named by the "filename" extra, then deletes the
 * source content and closes itself. onCreate starts the capture only once, guarded by a static
 * flag that onActivityResult clears once the result is handled, so a recreated instance does not
 * launch a second capture. The copy runs on a worker thread while a progress dialog is shown and
 * dismissed through runOnUiThread.
 */
package com.garroro.aimsmobile.hardware.cameras;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidCamera extends AIMSMobileActivity {

    private Activity activity;
    private File file;
    private ProgressDialog pd;

    /**
     * Static so it outlives activity recreation; it is true while a capture launched by onCreate
     * is still outstanding.
     */
    private static boolean ranCameraAPI = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Created up front so the copy target's parent directory exists when the result arrives.
        AIMSMobile.imageDir.mkdirs(); // ensure directory exists

        if (cleared()) {
            stop();
        }
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String filename = extras.getString("filename");
                if (filename != null && !filename.isEmpty())
                    file = new File(AIMSMobile.imageDir, filename);
            }
            this.activity = this;
            setContentView(R.layout.activity_android_camera);
            // Only the first onCreate since the flag was cleared launches the camera; a recreated
            // instance just shows the layout and waits for the result.
            if (!ranCameraAPI) {
                ranCameraAPI = true;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, Constants.ANDROID_CAMERA_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled or unrelated result skips the copy and finishes straight away.
        if(requestCode == Constants.ANDROID_CAMERA_REQUEST_CODE && resultCode == RESULT_OK){
            try {
                // Copying happens off the UI thread; showing and dismissing the dialog are posted
                // back to it because views may only be touched there.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd = ProgressDialog.show(activity, "Saving Image", "Saving...", true, false);
                            }
                        });

                        // Declared outside the try so the finally block can close whichever
                        // streams were opened.
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = getContentResolver().openInputStream(data.getData());
                            // Write it to the target file
                            out = new FileOutputStream(file);
                            // Copies in 1 KB chunks until read returns -1 at end of stream,
                            // writing only the bytes actually read.
                            byte[] buff = new byte[1024];
                            int read = 0;
                            while((read = in.read(buff)) != -1) {
                                out.write(buff, 0, read);
                            }
                            in.close();
                            out.flush();
                            out.close();

                            // Remove the original content so no duplicate file is left behind
                            getContentResolver().delete(data.getData(), null, null);

                        }
                        catch (Exception ex) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Error creating file...\r\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        finally {
                            // Closed again here so a failure mid-copy still releases the streams;
                            // any IOException from closing is swallowed by closeQuietly.
                            closeQuietly(in);
                            closeQuietly(out);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pd != null) pd.dismiss();
                                }
                            });
                            // Cleared before finishing so the next launch of this activity starts
                            // a fresh capture.
                            ranCameraAPI = false;
                            activity.finish();
                        }
                    }
                });
                thread.start();
            }
            catch(Exception ex) {
                Toast.makeText(activity, "Error capturing image: \r\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            ranCameraAPI = false;
            finish();
        }
    }

    /**
     * Null-tolerant close that swallows IOException, so a close failure during cleanup does not
     * mask the outcome of the copy.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
