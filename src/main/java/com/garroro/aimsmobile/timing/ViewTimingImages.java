/*
 * Shows the photos and videos attached to one timing entry, passed in the launching intent, and
 * lets the user take more with the back camera. On every resume, getTimingMedia moves this entry's
 * "T-" files from the image and video folders into the timing folder. RefreshImageListing then
 * rebuilds the list from the timing and unsent timing folders. When realtime upload is on,
 * TimingThread polls once a second to import the entry's media through AIMSAPI, then refreshes the
 * list on the UI thread and hides the loading dialog. onDestroy deletes any "T-" files still left
 * in the image and video folders.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.ViewSingleImage;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Extends WizardActivity only for its base behaviour; the wizard hooks near the end return empty
 * results or do nothing, since this screen has no wizard fields.
 */
public class ViewTimingImages extends WizardActivity {


    private ListView image_list;
    private ImageArrayAdapter image_adapter;
    private TimingEntry timing_entry;
    /**
     * Cleared and refilled on each RefreshImageListing call, then handed to a freshly built
     * adapter.
     */
    private ArrayList<File> media_list = new ArrayList<>();
    /**
     * Created only when realtime upload is enabled at onCreate; onPause dismisses it under the
     * same check.
     */
    private TimingLoadingDialog dialog;
    private TimingThread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("ViewTimingImages.onCreate() called");

        // Every file match below uses this entry's guid, so the activity depends on this extra
        // being present.
        timing_entry = (TimingEntry) getIntent().getExtras().get("timing_entry");

        if(RealtimeAlarm.isRealtimeDataUploadEnabled(this))
        {
            dialog = new TimingLoadingDialog(this);
            // The thread below starts whenever upload is enabled, but its loop also checks this
            // version; below it, the thread just sleeps in a loop until quit.
            if (new Version().isGreaterThanOrEqual("9.0.31.3"))
                dialog.show();
            thread = new TimingThread(dialog);
            thread.start();
        }

        setContentView(R.layout.activity_view_timing_images);

        if(getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        Button back_button = (Button) findViewById(R.id.activity_view_timing_images_back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        image_list = (ListView) findViewById(R.id.activity_view_timing_list);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Files are moved into timingDir first so the listing built next already includes photos
        // taken since the last resume.
        getTimingMedia();

        RefreshImageListing();

        if(RealtimeAlarm.isRealtimeDataUploadEnabled(this))
        {
            // The upload runs off the UI thread because it may do network work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RealtimeAlarm.UploadRealtimeData(ViewTimingImages.this);
                }
            }).start();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        if(RealtimeAlarm.isRealtimeDataUploadEnabled(AIMSMobile.context))
        {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // quit only clears the loop flag, so the thread stops at its next check, after up to one
        // second of sleep; an import already in progress still finishes.
        if(thread != null) thread.quit();
        // Removes "T-" files that getTimingMedia could not move (its copy failed), so they don't
        // linger past this screen.
        File[] files = AIMSMobile.imageDir.listFiles();
        for(File f : files)
        {
            if(f.getName().startsWith("T-")) f.delete();
        }
        files = AIMSMobile.videoDir.listFiles();
        for(File f : files)
        {
            if(f.getName().startsWith("T-")) f.delete();
        }

    }


    private void RefreshImageListing()
    {
        media_list.clear();
        // listFiles gives null for a missing folder. A missing timingDir is skipped; otherwise the
        // catch keeps whatever was collected before it.
        File[] t_media = AIMSMobile.timingDir.listFiles();
        File[] un_media = AIMSMobile.unsentTimingDir.listFiles();
        try {
            // A file belongs to the entry when its name contains the guid anywhere, not only after
            // the "T-" prefix.
            if (t_media != null) for (File f : t_media) {
                if (f.getName().contains(timing_entry.guid.toString())) {
                    media_list.add(f);
                }
            }
            for (File f : un_media)
            {
                if(f.getName().contains(timing_entry.guid.toString()))
                {
                    media_list.add(f);
                }
            }
        } catch(NullPointerException e){

        }

        // File sorts by full path string, so files group by folder, and within a folder names
        // compare as text: "T-g-10" sorts before "T-g-2".
        Collections.sort(media_list);

        // A new adapter is built on every refresh instead of updating the old one, so the list
        // always mirrors media_list.
        image_adapter = new ImageArrayAdapter(this, R.layout.activity_view_timing_image_row);
        image_adapter.addAll(media_list);
        image_list.setAdapter(image_adapter);
        image_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                File clicked_media = image_adapter.getItem(pos);
                Intent view_image_intent = new Intent(ViewTimingImages.this, ViewSingleImage.class);
                // The File itself goes into the extra; File is Serializable, so the viewer gets
                // its path.
                view_image_intent.putExtra("image", clicked_media);
                startActivity(view_image_intent);
            }
        });
    }

    private void getTimingMedia()
    {
        File[] images = AIMSMobile.imageDir.listFiles();
        for(File image : images)
        {
            // Both tests must pass: the "T-" prefix marks timing media, and the guid limits it to
            // this entry.
            if(image.getName().startsWith("T-") && image.getName().contains(timing_entry.guid.toString()))
            {
                try
                {
                    // Copy then delete acts as a move. If the copy throws, the original stays and
                    // is retried on the next resume, unless onDestroy removes it first.
                    FileUtils.copy(image, new File(AIMSMobile.timingDir, image.getName()));
                    image.delete();
                } catch(IOException e)
                {
                    continue;
                }
            }
        }
        File[] videos = AIMSMobile.videoDir.listFiles();
        for(File video : videos)
        {
            if(video.getName().startsWith("T-") && video.getName().contains(timing_entry.guid.toString()))
            {
                try
                {
                    FileUtils.copy(video, new File(AIMSMobile.timingDir, video.getName()));
                    video.delete();
                } catch(IOException e)
                {
                    continue;
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_view_timing_image_list, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_view_timing_image_list_new_photo:
                // Requires the device to have a back camera and for it to be free now; otherwise
                // the user gets an error dialog.
                if(CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable())
                {
                    Intent camera_intent = new Intent(this, PortraitCamera.class);
                    // Uses the same version and upload test as the polling thread, so the camera
                    // is told about sent timing only when that import path is active.
                    if(RealtimeAlarm.isRealtimeDataUploadEnabled(this) && new Version().isGreaterThanOrEqual("9.0.31.3"))
                        camera_intent.putExtra("sent_timing",true);
                    if(timing_entry.platenumber!=null)
                    {
                        // The name is "T-", the guid, a dash and the current attachment count.
                        // With 2 attachments it is "T-<guid>-2", which passes getTimingMedia's
                        // prefix and guid tests.
                        String filename = "T-" + timing_entry.guid + "-" + TimingEntry.GetNumTimingAttachments(timing_entry);
                        camera_intent.putExtra("filename", filename);
                    }
                    startActivity(camera_intent);
                } else
                {
                    DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera");
                }
                break;
        }

        // Super is called even after home or the camera item is handled, and its return value is
        // passed on.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed()
    {
        // Overridden to just finish, skipping any back handling in WizardActivity.
        finish();
    }


    @Override
    protected DataFields[] getAllScreens() {
        return new DataFields[0];
    }

    @Override
    public PicklistItems getItems(int field) throws DataFileException {
        return null;
    }

    @Override
    public void processFragmentClick(DataFields field, int button, Object obj) {

    }

    @Override
    public Object getValue(int field) {
        return null;
    }

    @Override
    public Object getObject() {
        return null;
    }

    @Override
    public void processKeyTracking(String keyTracking) {

    }


    private class ImageArrayAdapter extends ArrayAdapter<File>
    {

        /**
         * Built once from the adapter's context and reused for every row.
         */
        LayoutInflater mInflater;

        /**
         * Constructor
         *
         * @param context  The current context.
         * @param resource The resource ID for a layout file containing a TextView to use when
         *                 instantiating views.
         */
        ImageArrayAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent)
        {
            RowViewHolder holder;

            // Rows are recycled: a null view means inflating a row and caching its child views in
            // a holder tag; otherwise the cached holder is reused.
            if(v==null)
            {
                v = mInflater.inflate(R.layout.activity_view_timing_image_row, parent, false);
                holder = new RowViewHolder();
                holder.row_image = (ImageView) v.findViewById(R.id.activity_view_timing_image_row_preview);
                holder.row_label = (TextView) v.findViewById(R.id.activity_view_timing_image_row_label);
                holder.row_sublabel = (TextView) v.findViewById(R.id.activity_view_timing_image_row_sublabel);

                v.setTag(holder);
            } else
            {
                holder = (RowViewHolder) v.getTag();
            }

            File file = getItem(pos);

            // The preview type is chosen by file extension: a .jpg is loaded scaled to width 100,
            // and an .mp4 gets a micro video thumbnail.
            if(file.getName().endsWith(".jpg"))
            {
                Bitmap image = Misc.loadBitmapByWidth(file, 100);
                holder.row_image.setImageBitmap(image);
            }
            else if(file.getName().endsWith(".mp4"))
            {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                holder.row_image.setImageBitmap(thumbnail);
            }
            else
            {
                // The bitmap is cleared so a recycled row doesn't keep the previous file's
                // preview.
                holder.row_image.setImageBitmap(null);
            }
            try
            {
                // EXIF is read for every file, videos included; a read failure falls back to no
                // rotation.
                ExifInterface ei = new ExifInterface(file.getPath());
                // orientation is null when the file has no orientation tag
                String orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                // The tag comes back as a string, so each constant is compared in text form:
                // ORIENTATION_ROTATE_90 is 6, so the tag "6" turns the preview 90 degrees.
                if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation)) {
                    holder.row_image.setRotation(90f);
                } else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_180).equals(orientation)) {
                    holder.row_image.setRotation(180f);
                } else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_270).equals(orientation)) {
                    holder.row_image.setRotation(270f);
                } else {
                    // Rotation must be reset here too, because a recycled row may still carry a
                    // rotation from an earlier file.
                    holder.row_image.setRotation(0f);
                }
            } catch (IOException e) {
                holder.row_image.setRotation(0f);
            }
            holder.row_label.setText(file.getName());
            // The sublabel shows the file's last-modified time as month/day/year with a 24-hour
            // clock in the default locale.
            SimpleDateFormat date_format = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            holder.row_sublabel.setText(date_format.format(new Date(file.lastModified())));

            return v;
        }

        private class RowViewHolder
        {
            ImageView row_image;
            TextView row_label;
            TextView row_sublabel;
        }
    }

    private class TimingThread extends Thread
    {
        /**
         * Volatile because quit sets it on the UI thread while run reads it on this thread.
         */
        private volatile boolean running = false;
        TimingLoadingDialog dialog;

        public TimingThread(TimingLoadingDialog dialog)
        {
            this.dialog = dialog;
        }
        @Override
        public void start ()
        {
            // This guard makes a second start call on a running thread do nothing instead of
            // throwing.
            if(!running)
            {
                running = true;
                super.start();
            }
        }


        public void quit()
        {
            running = false;
        }

        @Override
        public void run()
        {

            while(running)
            {
                try
                {
                    // Sleeping first means the first import attempt comes about one second after
                    // start; an interrupt is ignored and the pass goes on.
                    Thread.sleep(1000);
                } catch(InterruptedException e)
                {

                }
                try
                {
                    // Both conditions are checked again on every pass, so turning upload off stops
                    // imports without ending the loop.
                    if(RealtimeAlarm.isRealtimeDataUploadEnabled(ViewTimingImages.this) && new Version().isGreaterThanOrEqual("9.0.31.3"))
                    {
                        try {
                            AIMSAPI api = new AIMSAPI(ViewTimingImages.this);
                            // If the import fails, the loop goes round again: a connect failure is
                            // silent, and other errors are printed.
                            api.ImportTimingMedia(timing_entry.guid.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list and dialog are touched only through runOnUiThread,
                                    // because views can't be changed from this thread.
                                    RefreshImageListing();
                                    // The dialog is hidden rather than dismissed; onPause
                                    // dismisses it later.
                                    dialog.hide();
                                }
                            });
                            // Success ends the thread, so the import happens at most once per
                            // activity instance.
                            return;
                        } catch (AIMSAPIConnectException e)
                        {

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e)
                {

                }
            }
        }
    }
}
