/*
 * Lists the photos and videos stored for one ticket, showing a thumbnail, name and modification
 * time per row, and opens a single item or the camera on request. The ticket comes in as a
 * serializable intent extra, lives in a static field and is written back to saved state. onResume
 * rebuilds the list each time, so a capture made in PortraitCamera shows on return. The refresh
 * scans both the image and the video directory for names holding the ticket number between dots,
 * the same pattern used to name new captures. Starting a capture needs both back-camera checks to
 * pass, else an error dialog is shown; an empty listing prompts the user to add one or to close.
 */
package com.garroro.aimsmobile.issue_ticket;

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
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.ViewSingleImage;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.Misc;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewTicketImages extends AIMSMobileFragmentActivity
{
    // Reference to the current ticket, if set.
    private static Ticket current_ticket;

    // Other vars.
    ListView    image_list;
    int         selected_image  = -1;
    List<File>  images          = new ArrayList<>();
    ImageArrayAdapter image_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The message is recorded by Crashlytics, so a later crash report shows that this screen
        // was being created.
        FirebaseCrashlytics.getInstance().log("ViewTicketImages.onCreate() called");
        // Set content view
        this.setContentView(R.layout.activity_view_ticket_images);

        // When cleared() is true only stop() runs, and no views are looked up or wired.
        if(cleared())
        {
            stop();
        }
        else
        {
            // Get extras passed in by intent.
            Bundle extras = this.getIntent().getExtras();
            // Both checks guard the cast; without a "ticket" extra the static field keeps its
            // earlier value.
            if(extras != null && extras.getSerializable("ticket") != null)
            {
                current_ticket = (Ticket) extras.getSerializable("ticket");
            }

            // Get data from instance save state if necessary.
            if(savedInstanceState != null)
            {
                // Read after the intent extra, so on recreation the saved value wins.
                current_ticket = (Ticket) savedInstanceState.getSerializable("ticket");
            }

            // Wireup UI
            image_list      = (ListView) this.findViewById(R.id.activity_view_ticket_list);

            // Set Button Listeners
            Button button = (Button)this.findViewById(R.id.bottom_action_bar_button_left);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ViewTicketImages.this.finish();
                }
            });
            // INVISIBLE keeps the unused right button's space in the bar.
            this.findViewById(R.id.bottom_action_bar_button_right).setVisibility
                    (View.INVISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate under the same "ticket" key.
        outState.putSerializable("ticket", current_ticket);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When resuming activity, ALWAYS refresh the listings.
        RefreshImageListing();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_view_ticket_image_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            // The home (up) arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        else if(id == R.id.menu_view_ticket_add_image)
        {
            // Verify camera exists
            if(CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable())
            {
                Intent intent = new Intent(ViewTicketImages.this, PortraitCamera.class);
                // No extension is added here, unlike the audio screen; the name is unit id, ticket
                // number and timestamp joined by dots, so unit U7 and ticket 1234 give a name
                // starting U7.1234. that the refresh filter matches.
                intent.putExtra("filename",
                        AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")
                                + '.' + current_ticket.Number + '.' +
                         FileUtils.getFileNameTimeStamp());

                startActivity(intent);
            }
            else
            {
                // Reached when either camera check fails; the item still counts as handled.
                DialogHelper.showErrorDialog(ViewTicketImages.this, "Error",
                        "Device has no back facing camera");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void RefreshImageListing()
    {
        // Clear the images list, and reset it.
        images.clear();

        // A missing path or one that is not a directory adds no images, and the video scan below
        // still runs.
        File directory = new File(AIMSMobile.imageDir.getAbsolutePath());
        if (directory.isDirectory())
        {
            // listFiles returns null on an I/O error, hence the null check.
            File[] files = directory.listFiles();

            // Keep only the files whose name contains the current ticket number.
            if(files != null)
            {
                for(File file : files)
                {
                    // Names that are null or empty are skipped before matching.
                    if(file.getName() != null && !file.getName().isEmpty())
                    {
                        // Case-insensitive test of the ticket number between dots in the default
                        // locale. A null ticket number matches no image here.
                        if(current_ticket.Number != null && file.getName().toUpperCase(Locale.getDefault()).contains('.' + current_ticket.Number.toUpperCase(Locale.getDefault()) + '.'))
                        {
                            // For ticket ab12, U7.AB12.x.jpg matches but U7.ab123.x.jpg does not,
                            // because the dot after the number is required.
                            images.add(file);
                        }
                    }

                }
            }
        }

        // Add the matching videos as well.
        File directory2 = new File(AIMSMobile.videoDir.getAbsolutePath());
        // Videos go into the same list as images, so one adapter, one sort and one click path
        // serve both kinds.
        if (directory2.isDirectory())
        {
            File[] files = directory2.listFiles();

            // Keep only the files whose name contains the current ticket number.
            if(files != null)
            {
                for(File file : files)
                {
                    if(file.getName() != null && !file.getName().isEmpty())
                    {
                        // Same test as for images; the ticket-number null check comes first so
                        // toUpperCase is never called on null.
                        if(current_ticket.Number != null && file.getName().toUpperCase(Locale.getDefault()).contains('.' + current_ticket.Number.toUpperCase(Locale.getDefault()) + '.'))
                        {
                            images.add(file);
                        }
                    }

                }
            }
        }

        // Finally, sort the list
        Collections.sort(images);

        // Generate and set adapter for listing.
        image_adapter = new ImageArrayAdapter(this,
                R.layout.activity_edit_tickets_row);

        // A fresh adapter per refresh; its constructor layout is bypassed by getView, which
        // inflates the image row instead.
        image_adapter.addAll(images);
        image_list.setAdapter(image_adapter);

        // The listener reads image_adapter at tap time, so positions match the adapter from the
        // latest refresh.
        image_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Launch the activity to view the image.
                File file = image_adapter.getItem(position);
                Intent intent = new Intent(ViewTicketImages.this, ViewSingleImage.class);
                // File is Serializable, so it travels as a serializable extra under "image";
                // videos take this path too, since they share the list.
                intent.putExtra("image", file);
                startActivity(intent);
            }
        });

        // Notify the user that there are no images and ask if they would like to add one.
        if(image_adapter.getCount() == 0)
        {
            // Shown on every resume while nothing matches; declining closes the activity.
            DialogHelper.showConfirmDialog(ViewTicketImages.this,
                    "No Images",
                    "No Images were found on this ticket. Would you like to add one now?",
                    new DialogHelper.DialogButtonClick()
                    {
                        @Override
                        public void onClick()
                        {
                            // Same camera checks and file naming as the menu item, so both paths
                            // produce names the refresh filter finds.
                            if(CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable())
                            {
                                Intent intent = new Intent(ViewTicketImages.this, PortraitCamera.class);
                                intent.putExtra("filename",
                                        AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")
                                                + '.' + current_ticket.Number + '.' +
                                                FileUtils.getFileNameTimeStamp());

                                startActivity(intent);
                            }
                            else
                            {
                                DialogHelper.showErrorDialog(ViewTicketImages.this, "Error",
                                        "Device has no back facing camera");
                            }
                        }
                    }, new DialogHelper.DialogButtonClick()
                    {
                        @Override
                        public void onClick()
                        {
                            ViewTicketImages.this.finish();
                        }
                    });
        }
    }

    private class ImageArrayAdapter extends ArrayAdapter<File>
    {
        LayoutInflater mInflater;

        ImageArrayAdapter(Context context, int resource)
        {
            super(context, resource);
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RowViewHolder holder;
            // convertView is null only when no row can be recycled; otherwise the holder kept in
            // its tag is reused, so findViewById runs once per row view.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.activity_view_ticket_image_row, parent, false);
                holder = new RowViewHolder();

                holder.row_image =
                        convertView.findViewById(R.id.activity_view_ticket_image_row_preview);
                holder.row_label =
                        convertView.findViewById(R.id.activity_view_ticket_image_row_label);
                holder.row_sublabel =
                        convertView.findViewById(R.id.activity_view_ticket_image_row_sublabel);
                convertView.setTag(holder);
            }
            else
            {
                holder = (RowViewHolder) convertView.getTag();
            }

            File file = this.getItem(position);

            // Get photo and set to thumbnail
            if(file.getName().endsWith(".jpg"))
            {
                // The extension test is case-sensitive: a name ending in .JPG or .MP4 matches
                // neither branch, and no new bitmap is set for that row.
                Bitmap bitmap = Misc.loadBitmapByWidth(file, 100);
                holder.row_image.setImageBitmap(bitmap);
            }
            else if(file.getName().endsWith(".mp4"))
            {
               // MICRO_KIND asks the platform for its smallest video thumbnail; a null result
               // clears the image view.
               Bitmap bMap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                holder.row_image.setImageBitmap(bMap);
            }

            // Check image orientation and rotate properly.
            try
            {
                ExifInterface exif = new ExifInterface(file.getPath());
                // A missing orientation tag gives null, which equals none of the strings below, so
                // rotation is reset to zero.
                String data = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                // getAttribute returns the tag as text, so each constant is turned into a string
                // before comparing; ORIENTATION_ROTATE_90 is 6, so a tag of "6" turns the
                // thumbnail 90 degrees.
                if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_90).equals(data))
                {
                    holder.row_image.setRotation(90.0f);
                }
                else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_180).equals(data))
                {
                    holder.row_image.setRotation(180.0f);
                }
                else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_270).equals(data))
                {
                    holder.row_image.setRotation(270.0f);
                }
                else
                {
                    // The reset matters because a recycled row may still carry the rotation of the
                    // file it showed before.
                    holder.row_image.setRotation(0.0f);
                }
            }
            catch (IOException ignored) {}

            // Set Views
            holder.row_label.setText(file.getName());

            // The sublabel shows the last-modified time as month/day/four-digit year and 24-hour
            // hour:minute in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            holder.row_sublabel.setText(sdf.format(new Date(file.lastModified())));

            return convertView;
        }

        private class RowViewHolder
        {
            /**
             * Holds a JPEG bitmap or a video thumbnail, rotated to match the EXIF orientation.
             */
            ImageView row_image;
            TextView row_label;
            TextView row_sublabel;
        }
    }
}
