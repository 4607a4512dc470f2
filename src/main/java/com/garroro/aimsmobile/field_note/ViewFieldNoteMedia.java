/*
 * Gathers and displays the photos and videos that belong to one field note. Each time the screen
 * resumes, getFieldNoteMedia first moves matching camera output from the image and video folders
 * into the notes folder. RefreshImageListing then rebuilds the list from the notes folder, so a
 * photo taken through PortraitCamera appears once control returns here. Files are tied to a note
 * by a date key built from the note's creation date and embedded in the file name. On destroy,
 * leftover "M.FN." files in the image and video folders are deleted unless a move failed while
 * this screen was open.
 */
package com.garroro.aimsmobile.field_note;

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
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.FieldNote;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.ViewSingleImage;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ViewFieldNoteMedia extends WizardActivity
{
    /**
     * Read from the "field_note" intent extra; its CreationDate supplies the key that links media
     * files to this note.
     */
    private FieldNote field_note;
    private ImageArrayAdapter image_adapter;
    private ListView image_list;
    /**
     * Cleared and refilled on every RefreshImageListing call, so it holds only the matching files
     * present in the notes folder at that moment.
     */
    private ArrayList<File> media_list = new ArrayList<>();
    /**
     * Set when a copy into the notes folder throws and never cleared afterwards, so after one
     * failure onDestroy deletes nothing and the file that could not be moved stays where it was.
     */
    private boolean media_move_failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("field_note"))
        {
            field_note = (FieldNote)bundle.get("field_note");
        }

        setContentView(R.layout.activity_view_timing_images);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Button back_button = (Button) findViewById(R.id.activity_view_timing_images_back_button);
        back_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        image_list = (ListView) findViewById(R.id.activity_view_timing_list);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The move must run before the listing, because RefreshImageListing reads only the notes
        // folder; running both in onResume also picks up media saved by the camera activity
        // started from this screen.
        getFieldNoteMedia();
        RefreshImageListing();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        //Remove all temp images and videos
        File[] image_files = AIMSMobile.imageDir.listFiles();
        // The prefix test checks neither the unit id nor the date key, so every "M.FN." file left
        // in the image folder is removed, unless a move failed earlier.
        for (File image_file : image_files)
        {
            if (!media_move_failed && image_file.getName().startsWith("M.FN."))
            {
                image_file.delete();
            }
        }

        File[] video_files = AIMSMobile.videoDir.listFiles();
        // Same rule as the image folder, applied to leftover videos.
        for (File video_file : video_files)
        {
            if (!media_move_failed && video_file.getName().startsWith("M.FN."))
            {
                video_file.delete();
            }
        }
    }

    private void RefreshImageListing()
    {
        media_list.clear();

        // If notesDir.listFiles() returns null because the folder is missing or unreadable, the
        // for-each throws NullPointerException; it is swallowed here, the list stays empty, and
        // the prompt below is shown.
        try
        {
            File[] image_files = AIMSMobile.notesDir.listFiles();
            for (File image_file : image_files)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(field_note.CreationDate);
                // The key joins month, day, two-digit year, hour, minute and second with no zero
                // padding, and Calendar.MONTH counts from zero. Example: a note created 5 March
                // 2021 at 14:07:09 gives "2"+"5"+"21"+"14"+"7"+"9" = "25211479". The same
                // expression builds or matches names in every method here, so all copies must
                // change together.
                String dt = (cal.get(Calendar.MONTH) + "") + (cal.get(Calendar.DAY_OF_MONTH) + "") + String.valueOf(cal.get(Calendar.YEAR)).substring(2) + (cal.get(Calendar.HOUR_OF_DAY) + "") + (cal.get(Calendar.MINUTE) + "") + (cal.get(Calendar.SECOND) + "");
                // Names have the form "M.FN.<unit id>.<key>.<timestamp>.<extension>", so after
                // splitting on dots, index 3 holds the key as long as the unit id has no dots.
                // Example: "M.FN.U7.25211479.<ts>.jpg" splits to M, FN, U7, 25211479, <ts>, jpg.
                String[] filename_split = image_file.getName().split("\\.");
                if (filename_split[3].equals(dt))
                {
                    media_list.add(image_file);
                }
            }
        }
        catch (NullPointerException ignored) {}

        // When nothing is found, the user is offered the camera, and declining closes the screen.
        // The adapter below is still installed, with an empty list.
        if (media_list.size() == 0)
        {
            DialogHelper.showConfirmDialog(ViewFieldNoteMedia.this, "No Images/Videos", "No Images/Videos were found on this field note. Would you like to add one now?", new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    // The camera opens only when a back-facing camera exists and is free. The name
                    // it receives carries this note's key, so the next onResume moves the capture
                    // and lists it.
                    if (CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable())
                    {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(field_note.CreationDate);
                        String dt = (cal.get(Calendar.MONTH) + "") + (cal.get(Calendar.DAY_OF_MONTH) + "") + String.valueOf(cal.get(Calendar.YEAR)).substring(2) + (cal.get(Calendar.HOUR_OF_DAY) + "") + (cal.get(Calendar.MINUTE) + "") + (cal.get(Calendar.SECOND) + "");
                        Intent intent = new Intent(ViewFieldNoteMedia.this, PortraitCamera.class);
                        intent.putExtra("filename", "M.FN." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + dt + "." + FileUtils.getFileNameTimeStamp());
                        startActivity(intent);
                    }
                    else
                    {
                        DialogHelper.showErrorDialog(ViewFieldNoteMedia.this, "Error", "Device has no back facing camera");
                    }
                }
            }, new DialogHelper.DialogButtonClick()
            {
                @Override
                public void onClick()
                {
                    finish();
                }
            });
        }

        // File compares by path, and every entry lives in the notes folder, so this puts the rows
        // in file-name order.
        Collections.sort(media_list);

        // A new adapter and click listener are created on every refresh, replacing the previous
        // ones.
        image_adapter = new ImageArrayAdapter(this, R.layout.activity_view_timing_image_row);
        image_adapter.addAll(media_list);
        image_list.setAdapter(image_adapter);
        image_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped File is passed whole as a serializable extra to ViewSingleImage.
                File image = image_adapter.getItem(position);
                Intent image_viewer_intent = new Intent(ViewFieldNoteMedia.this, ViewSingleImage.class);
                image_viewer_intent.putExtra("image", image);
                startActivity(image_viewer_intent);
            }
        });
    }

    private void getFieldNoteMedia()
    {
        File[] images = AIMSMobile.imageDir.listFiles();
        for (File image : images)
        {
            // Only names carrying this device's unit id are considered; the id comes from
            // preferences, with an empty default.
            if (image.getName().startsWith("M.FN." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")))
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(field_note.CreationDate);
                String dt = (cal.get(Calendar.MONTH) + "") + (cal.get(Calendar.DAY_OF_MONTH) + "") + String.valueOf(cal.get(Calendar.YEAR)).substring(2) + (cal.get(Calendar.HOUR_OF_DAY) + "") + (cal.get(Calendar.MINUTE) + "") + (cal.get(Calendar.SECOND) + "");
                // Here the key may appear anywhere in the name, whereas the listing compares only
                // the fourth dot-separated segment.
                if (image.getName().contains(dt))
                {
                    try
                    {
                        // The copy comes first, and the source is deleted only after the copy
                        // returns. If the copy throws, the source stays, the flag blocks the
                        // onDestroy cleanup, an error dialog names the file, and the loop goes on
                        // to the next file.
                        FileUtils.copy(image, new File(AIMSMobile.notesDir, image.getName()));
                        image.delete();
                    }
                    catch (Exception e)
                    {
                        media_move_failed = true;
                        DialogHelper.showErrorDialog(ViewFieldNoteMedia.this, "Error", "Could not move " + image.getName() + " to the field note.");
                    }
                }
            }
        }

        File[] videos = AIMSMobile.videoDir.listFiles();
        for (File video : videos)
        {
            // Videos follow the same prefix, key and copy-then-delete rules as images.
            if (video.getName().startsWith("M.FN." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")))
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(field_note.CreationDate);
                String dt = (cal.get(Calendar.MONTH) + "") + (cal.get(Calendar.DAY_OF_MONTH) + "") + String.valueOf(cal.get(Calendar.YEAR)).substring(2) + (cal.get(Calendar.HOUR_OF_DAY) + "") + (cal.get(Calendar.MINUTE) + "") + (cal.get(Calendar.SECOND) + "");
                if (video.getName().contains(dt))
                {
                    try
                    {
                        FileUtils.copy(video, new File(AIMSMobile.notesDir, video.getName()));
                        video.delete();
                    }
                    catch (Exception e)
                    {
                        media_move_failed = true;
                        DialogHelper.showErrorDialog(ViewFieldNoteMedia.this, "Error", "Could not move " + video.getName() + " to the field note.");
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_field_note_media, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Same capture path as the empty-list prompt: check the back camera, then start
        // PortraitCamera with a name that carries the unit id and this note's key.
        if (item.getItemId() == R.id.menu_view_field_note_new_photo)
        {
            if (CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable())
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(field_note.CreationDate);
                String dt = (cal.get(Calendar.MONTH) + "") + (cal.get(Calendar.DAY_OF_MONTH) + "") + String.valueOf(cal.get(Calendar.YEAR)).substring(2) + (cal.get(Calendar.HOUR_OF_DAY) + "") + (cal.get(Calendar.MINUTE) + "") + (cal.get(Calendar.SECOND) + "");
                Intent intent = new Intent(ViewFieldNoteMedia.this, PortraitCamera.class);
                intent.putExtra("filename", "M.FN." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + dt + "." + FileUtils.getFileNameTimeStamp());
                startActivity(intent);
            }
            else
            {
                DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back always closes the screen directly, without the superclass's back handling.
        finish();
    }

    /**
     * Shows one row per media file: a thumbnail turned to match its EXIF orientation, the file
     * name, and the last-modified time.
     */
    private class ImageArrayAdapter extends ArrayAdapter<File>
    {
        LayoutInflater mInflater;

        ImageArrayAdapter(Context context, int resource)
        {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
        }

        //
        // *** This stores the views that we're concerned about for later reference.  Since views are
        // *** being recycled, this will save an extra call to findViewById inside of the getView method.
        //
        private class RowViewHolder
        {
            /**
             * Views looked up once, when a row is first inflated, and reused each time the row is
             * recycled.
             */
            ImageView row_image;
            TextView row_label, row_sublabel;
        }

        public View getView(int position, View v, ViewGroup parent)
        {
            RowViewHolder row_view_holder;
            if (v == null)
            {
                //
                // *** If there is no row 'v' to use, we need to inflate it, then retrieve the views
                // *** we're concerned with, and then store them in the ViewHolder.  That way when the
                // *** next call to getView directs handles you to "re-use" this v, you'll have all of
                // *** your already-retrieved views living in "row_view_holder".
                //
                v = mInflater.inflate(R.layout.activity_view_timing_image_row, parent, false);
                row_view_holder = new RowViewHolder();
                row_view_holder.row_image = (ImageView) v.findViewById(R.id.activity_view_timing_image_row_preview);
                row_view_holder.row_label = (TextView) v.findViewById(R.id.activity_view_timing_image_row_label);
                row_view_holder.row_sublabel = (TextView) v.findViewById(R.id.activity_view_timing_image_row_sublabel);

                v.setTag(row_view_holder);
            } else
            {
                //
                // *** Since we are re-using the view, just retrieve the ViewHolder, which already has
                // *** the views we're concerned about.  SickOH!.  *MUCH FASTA!  MORE EFFICIENT!
                //
                row_view_holder = (RowViewHolder) v.getTag();
            }
            // Initialize the items in the row
            File image = getItem(position);
            Bitmap b;
            // JPEGs go through Misc.loadBitmapByWidth with a width of 100, and MP4s get a
            // micro-sized frame from ThumbnailUtils.
            if (image.getName().endsWith(".jpg"))
            {
                b = Misc.loadBitmapByWidth(image, 100);
                row_view_holder.row_image.setImageBitmap(b);
            }
            else if (image.getName().endsWith(".mp4"))
            {
                row_view_holder.row_image.setImageBitmap(ThumbnailUtils.createVideoThumbnail(image.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND));
            }

            try
            {
                // An IOException while reading the file skips the rotation step for this row.
                ExifInterface exif = new ExifInterface(image.getPath());
                String orientation_string = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // Rotate the preview to match the orientation stored in the file; a missing tag means no rotation
                if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation_string))
                {
                    row_view_holder.row_image.setRotation(90);
                }
                else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_180).equals(orientation_string))
                {
                    row_view_holder.row_image.setRotation(180);
                }
                else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_270).equals(orientation_string))
                {
                    row_view_holder.row_image.setRotation(270);
                }
                else
                {
                    // Resetting to zero matters because a recycled row may still carry the
                    // rotation of the file it showed before.
                    row_view_holder.row_image.setRotation(0);
                }
            }
            catch (IOException ignored){}


            row_view_holder.row_label.setText(image.getName());

            // Example: a file last modified on 5 March 2021 at 14:07 shows "03/05/2021 14:07"; the
            // month-first order is fixed by the pattern, not by the locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());

            row_view_holder.row_sublabel.setText(sdf.format(new Date(image.lastModified())));

            return v;
        }
    }

    /**
     * This screen has no wizard pages, so the WizardActivity hooks below return an empty array or
     * null, or do nothing.
     */
    @Override
    protected DataFields[] getAllScreens()
    {
        return new DataFields[0];
    }

    @Override
    public void processKeyTracking(String trackerString)
    {

    }

    @Override
    public void processFragmentClick(DataFields originating_screen, int widget_id, Object value_chosen)
    {

    }

    @Override
    public PicklistItems getItems(int widget_id) throws DataFileException
    {
        return null;
    }

    @Override
    public Object getObject()
    {
        return null;
    }

    @Override
    public Object getValue(int widget_id)
    {
        return null;
    }

}
