package com.garroro.aimsmobile.tow;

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
import com.garroro.aimsmobile.data.Tow;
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

public class ViewTowImages extends AIMSMobileFragmentActivity {

    private Tow current_tow;
    List<File> images = new ArrayList<>();
    ListView image_list;
    ImageArrayAdapter image_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("ViewTowImages.onCreate() called");

        setContentView(R.layout.activity_view_tow_images);

        if (cleared())
            stop();
        else {

            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getSerializable("tow") != null) {
                current_tow = (Tow) extras.getSerializable("tow");
            }

            if (savedInstanceState != null) {
                current_tow = (Tow) savedInstanceState.getSerializable("tow");
            }

            image_list = (ListView) findViewById(R.id.activity_view_tow_list);

            Button bottom_action_bar_button_left = (Button) findViewById(R.id.bottom_action_bar_button_left);
            bottom_action_bar_button_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            View triangle_left = findViewById(R.id.bottom_action_bar_button_right);
            triangle_left.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RefreshImageListing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tow", current_tow);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_view_tow_image_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_view_tow_add_image:
                if (CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable()) {
                    Intent intent = new Intent(ViewTowImages.this, PortraitCamera.class);
                    intent.putExtra("filename", "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
                            current_tow.Number + "." +
                            FileUtils.getFileNameTimeStamp());
                    intent.putExtra("editable", true);
                    startActivity(intent);
                } else
                    DialogHelper.showErrorDialog(ViewTowImages.this, "Error", "Device has no back facing camera available");
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class ImageArrayAdapter extends ArrayAdapter<File> {

        private class RowViewHolder {
            ImageView row_image;
            TextView row_label;
            TextView row_sublabel;
        }

        LayoutInflater mInflater;
        ImageArrayAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final RowViewHolder holder;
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

            File row_data = getItem(position);

            if (row_data.getName().endsWith(".jpg"))
                holder.row_image.setImageBitmap(Misc.loadBitmapByWidth(row_data, 100));
            else if (row_data.getName().endsWith(".mp4")) {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(row_data.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MICRO_KIND);
                holder.row_image.setImageBitmap(thumb);
            }
            try {
                ExifInterface exif = new ExifInterface(row_data.getPath());
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // Files without an orientation tag are shown unrotated
                if (orientString == null)
                    orientString = "";
                if (orientString.equals(Integer.toString(ExifInterface.ORIENTATION_ROTATE_90)))
                    holder.row_image.setRotation(90);
                else if (orientString.equals(Integer.toString(ExifInterface.ORIENTATION_ROTATE_180)))
                    holder.row_image.setRotation(180);
                else if (orientString.equals(Integer.toString(ExifInterface.ORIENTATION_ROTATE_270)))
                    holder.row_image.setRotation(270);
                else
                    holder.row_image.setRotation(0);
            } catch (IOException e) {
                holder.row_image.setRotation(0);
            }

            holder.row_label.setText(row_data.getName());

                SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
                holder.row_sublabel.setText(simpleDateFormat.format(new Date(row_data.lastModified())));

                return convertView;
            }
        }

    private void RefreshImageListing() {
        images.clear();
        File thumb_file1;
        File directory1 = new File(AIMSMobile.imageDir.getAbsolutePath());
        if (directory1.isDirectory()) {
            File[] paths1 = directory1.listFiles();
            if (paths1 != null) {
                for (File path : paths1) {
                    String[] name_parts = path.getName().split("\\.");
                    if (name_parts.length > 2 && name_parts[0].equalsIgnoreCase("TOW") && name_parts[2].equalsIgnoreCase(current_tow.Number)) {
                        thumb_file1 = path;
                        images.add(thumb_file1);
                    }
                }
            }
        }

        File thumb_file2;
        File directory2 = new File(AIMSMobile.videoDir.getAbsolutePath());
        if (directory2.isDirectory()) {
            File[] paths2 = directory2.listFiles();
            if (paths2 != null) {
                for (File path : paths2) {
                    String[] name_parts = path.getName().split("\\.");
                    if (name_parts.length > 2 && name_parts[0].equalsIgnoreCase("TOW") && name_parts[2].equalsIgnoreCase(current_tow.Number)) {
                        thumb_file2 = path;
                        images.add(thumb_file2);
                    }
                }
            }
        }


        Collections.sort(images);

        image_adapter = new ImageArrayAdapter(this, R.layout.activity_edit_tows_row);
        image_adapter.addAll(images);
        image_list.setAdapter(image_adapter);

        image_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File image = image_adapter.getItem(position);

                Intent intent = new Intent(ViewTowImages.this, ViewSingleImage.class);
                intent.putExtra("image", image);
                startActivity(intent);
            }
        });
        if (image_adapter.getCount() == 0) {
            DialogHelper.showConfirmDialog(ViewTowImages.this, "No Images", "No Images were found on this tow. Would you like to add one now?", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    if (CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable()) {
                        Intent intent = new Intent(ViewTowImages.this, PortraitCamera.class);
                        intent.putExtra("filename", "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
                                current_tow.Number + "." +
                                FileUtils.getFileNameTimeStamp());
                        intent.putExtra("editable", true);
                        startActivity(intent);
                    } else
                        DialogHelper.showErrorDialog(ViewTowImages.this, "Error", "Device has no back facing camera or camera is currently in use");
                }
            }, new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    finish();
                }
            });
        }
    }

}
