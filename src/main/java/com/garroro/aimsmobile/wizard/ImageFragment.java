/*
 * Lists the photo and video files whose names contain an item number, and opens the tapped one in
 * ViewSingleImage. setValue receives the item number, scans AIMSMobile.imageDir and videoDir,
 * sorts the matches, and installs a new ImageArrayAdapter and click listener on the list.
 * onCreateView only sets the prompt, so the list stays empty until setValue is called on a built
 * view. The adapter builds each row's thumbnail, EXIF rotation, name and modification time.
 * getValue always returns null, so this step gives the wizard no value.
 */
package com.garroro.aimsmobile.wizard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.hardware.cameras.ViewSingleImage;
import com.garroro.aimsmobile.util.Misc;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageFragment extends Fragment implements IWizardFragment {
    /**
     * Rebuilt on every setValue; the click listener reads files from it by list position.
     */
    ImageArrayAdapter image_adapter;
    ListView image_list;
    private String item_number = "";
    /**
     * Holds the scan result; it is cleared at the start of each setValue so repeated calls do not
     * accumulate entries.
     */
    List<File> images = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Extract the arguments from the arguments bundle
        Bundle args = getArguments();
        int position = args.getInt("position");

        ((WizardActivity) getActivity()).createNewFragmentKey(position, this.getTag());
        View view = inflater.inflate(R.layout.wizard_image_fragment, container, false);
        TextView prompt = (TextView) view.findViewById(R.id.wizard_image_fragment_prompt);
        prompt.setText(args.getString("prompt"));

        return view;
    }

    @Override
    public Object getValue() {
        // The step only displays files, so it has no value to report.
        return null;
    }

    @Override
    public void setValue(Object value) {
        this.setValue(value, this.getView());
    }

    public void setValue(Object value, View view) {
        // Without a built view there is no list to fill, so the call is dropped and the earlier
        // item number and list are kept.
        if (view == null) return;

        //Retrieve the item_number and update the list with new items
        item_number = (String)value;
        images.clear();
        File image_directory = new File(AIMSMobile.imageDir.getAbsolutePath());
        if (image_directory.isDirectory()) {
            File[] file_list = image_directory.listFiles();
            if (file_list != null) {
                for (File f : file_list) {
                    // Matching is a case-insensitive substring test on the file name: item number
                    // ab12 matches IMG_AB12_1.jpg. An empty item number matches every file.
                    if (f.getName().toUpperCase(Locale.getDefault()).contains(item_number.toUpperCase(Locale.getDefault()))) {
                        images.add(f);
                    }
                }
            }
        }
        File video_directory = new File(AIMSMobile.videoDir.getAbsolutePath());
        if (video_directory.isDirectory()) {
            File[] file_list = video_directory.listFiles();
            if (file_list != null) {
                for (File f : file_list) {
                    if (f.getName() != null && !f.getName().isEmpty() && f.getName().toUpperCase(Locale.getDefault()).contains(item_number.toUpperCase(Locale.getDefault()))) {
                        images.add(f);
                    }
                }
            }
        }

        // Sort the list based on filename
        Collections.sort(images);

        image_adapter = new ImageArrayAdapter(getActivity(), R.layout.activity_view_ticket_image_row);
        image_adapter.addAll(images);
        image_list = (ListView) getView().findViewById(R.id.wizard_image_fragment_list);
        image_list.setAdapter(image_adapter);

        // Set up the on click listener
        image_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = image_adapter.getItem(position);

                Intent intent = new Intent(getActivity(), ViewSingleImage.class);
                // File is Serializable, so it can travel in the Intent as an extra under the key
                // image.
                intent.putExtra("image", file);
                startActivity(intent);
            }
        });
    }

    /**
     * Rows use the holder pattern: a row is inflated only when no recycled convertView is offered,
     * and its child views are cached in the row's tag so later binds skip findViewById.
     */
    private class ImageArrayAdapter extends ArrayAdapter<File> {
        LayoutInflater mInflater;

        ImageArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_view_tow_image_row, parent, false);
                holder = new RowViewHolder();
                holder.row_image = (ImageView) convertView.findViewById(R.id.activity_view_tow_image_row_preview);
                holder.row_label = (TextView) convertView.findViewById(R.id.activity_view_tow_image_row_label);
                holder.row_sublabel = (TextView) convertView.findViewById(R.id.activity_view_tow_image_row_sublabel);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }
            File data = getItem(position);
            // The extension tests are case-sensitive, so a name ending in .JPG or .MP4 falls to
            // the last branch and shows no preview.
            if (data.getName().endsWith(".jpg")) {
                // Loads the bitmap scaled for a 100-pixel width rather than at full size.
                Bitmap photo_bitmap = Misc.loadBitmapByWidth(data, 100);
                holder.row_image.setImageBitmap(photo_bitmap);
            } else if (data.getName().endsWith(".mp4")) {
                Bitmap video_bitmap = ThumbnailUtils.createVideoThumbnail(data.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                holder.row_image.setImageBitmap(video_bitmap);
            } else {
                // Clearing the bitmap keeps a recycled row from showing the previous file's
                // preview.
                holder.row_image.setImageBitmap(null);
            }

            // Rotate the image based on tags
            try {
                // Rotation is reset to 0 when no rotate tag matches, so a recycled row does not
                // keep an earlier rotation. A failed EXIF read also resets it to 0.
                ExifInterface exif = new ExifInterface(data.getPath());
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_90).equals(orientString)) {
                    holder.row_image.setRotation(90);
                } else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_180).equals(orientString)) {
                    holder.row_image.setRotation(180);
                } else if (Integer.toString(ExifInterface.ORIENTATION_ROTATE_270).equals(orientString)) {
                    holder.row_image.setRotation(270);
                } else { // no orientation data; skip rotation
                    holder.row_image.setRotation(0);
                }
            } catch (IOException e) {
                holder.row_image.setRotation(0);
            }

            // Set text of the preview
            holder.row_label.setText(data.getName());

            // Set the timestamp value
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            Date date = new Date(data.lastModified());
            holder.row_sublabel.setText(sdf.format(date));

            return convertView;
        }

        private class RowViewHolder {
            ImageView row_image;
            TextView row_label;
            TextView row_sublabel;
        }

    }
}
