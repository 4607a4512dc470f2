package com.garroro.aimsmobile.tow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.microphone.MicrophoneActivity;
import com.garroro.aimsmobile.util.FileUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewTowAudioNotes extends AIMSMobileFragmentActivity {

    private Tow current_tow;
    List<File> notes = new ArrayList<>();
    ListView note_list;
    ViewTowAudioNotes.NoteArrayAdapter note_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("ViewTowAudioNotes.onCreate() called");

        if (cleared())
            stop();
        else {
            setContentView(R.layout.activity_view_tow_audio_notes);

            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getSerializable("tow") != null) {
                current_tow = (Tow) extras.getSerializable("tow");
            }

            if (savedInstanceState != null) {
                current_tow = (Tow) savedInstanceState.getSerializable("tow");
            }

            note_list = (ListView) findViewById(R.id.activity_view_tow_list);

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
        getMenuInflater().inflate(R.menu.activity_view_tow_audio_notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_view_tow_add_note:
                Intent intent = new Intent(ViewTowAudioNotes.this, MicrophoneActivity.class);
                intent.putExtra("filename", "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
                        current_tow.Number + "." +
                        FileUtils.getFileNameTimeStamp() + ".mp4");
                startActivity(intent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class NoteArrayAdapter extends ArrayAdapter<File> {

        private class RowViewHolder {
            TextView row_label;
            TextView row_sublabel;
        }

        LayoutInflater mInflater;
        NoteArrayAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewTowAudioNotes.NoteArrayAdapter.RowViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_view_tow_audio_note_row, parent, false);
                holder = new ViewTowAudioNotes.NoteArrayAdapter.RowViewHolder();
                holder.row_label = (TextView) convertView.findViewById(R.id.activity_view_tow_audio_note_row_label);
                holder.row_sublabel = (TextView) convertView.findViewById(R.id.activity_view_tow_audio_note_row_sublabel);

                convertView.setTag(holder);
            } else {
                holder = (ViewTowAudioNotes.NoteArrayAdapter.RowViewHolder) convertView.getTag();
            }

            File row_data = getItem(position);

            holder.row_label.setText(row_data.getName());

            SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            holder.row_sublabel.setText(simpleDateFormat.format(new Date(row_data.lastModified())));

            return convertView;
        }
    }

    private void RefreshImageListing() {
        notes.clear();
        File thumb_file1;
        File directory1 = new File(AIMSMobile.audioDir.getAbsolutePath());
        if (directory1.isDirectory()) {
            File[] paths1 = directory1.listFiles();
            if (paths1 != null) {
                for (File path : paths1) {
                    String[] name_parts = path.getName().split("\\.");
                    if (name_parts.length > 2 && name_parts[0].equalsIgnoreCase("TOW") && name_parts[2].equalsIgnoreCase(current_tow.Number)) {
                        thumb_file1 = path;
                        notes.add(thumb_file1);
                    }
                }
            }
        }

        Collections.sort(notes);

        note_adapter = new NoteArrayAdapter(this, R.layout.activity_edit_tows_row);
        note_adapter.addAll(notes);
        note_list.setAdapter(note_adapter);

        note_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File note = note_adapter.getItem(position);

                Intent intent = new Intent(ViewTowAudioNotes.this, MicrophoneActivity.class);
                intent.putExtra("filename", note.getPath());
                intent.putExtra(MicrophoneActivity.PLAYER, true);
                startActivity(intent);
            }
        });
        if (note_adapter.getCount() == 0) {
            DialogHelper.showConfirmDialog(ViewTowAudioNotes.this, "No Audio Notes", "No Audio Notes were found on this tow. Would you like to add one now?", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(ViewTowAudioNotes.this, MicrophoneActivity.class);
                    intent.putExtra("filename", "Tow." + AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." +
                            current_tow.Number + "." +
                            FileUtils.getFileNameTimeStamp() + ".mp4");
                    startActivity(intent);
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
