/*
 * Lists the audio recordings stored for one ticket and lets the user play one or record a new one.
 * The ticket arrives as a serializable intent extra, is kept in a static field and is written back
 * to the saved-state bundle. onResume rebuilds the list on every return, so a recording made in
 * MicrophoneActivity appears as soon as the user comes back. The listing scans the shared audio
 * directory for names holding the ticket number between dots, which is the pattern the add-note
 * path uses when it names a new file. An empty result opens a dialog offering to record or to
 * close the screen.
 */
package com.garroro.aimsmobile.issue_ticket;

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
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.microphone.MicrophoneActivity;
import com.garroro.aimsmobile.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewTicketAudioNotes extends AIMSMobileFragmentActivity
{
    // Reference to the current ticket, if set.
    private static Ticket current_ticket;

    // Other vars.
    ListView    note_list;
    /**
     * Rebuilt by each refresh and cleared first, so repeated resumes do not add the same files
     * twice.
     */
    List<File>  notes           = new ArrayList<>();
    NoteArrayAdapter note_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set content view
        this.setContentView(R.layout.activity_view_ticket_audio_notes);

        // When cleared() is true only stop() runs, so none of the views below are looked up or
        // given listeners.
        if(cleared())
        {
            stop();
        }
        else
        {
            // Get extras passed in by intent.
            Bundle extras = this.getIntent().getExtras();
            // Both checks guard the cast: with no extras or no "ticket" key, current_ticket keeps
            // whatever an earlier instance left in it.
            if(extras != null && extras.getSerializable("ticket") != null)
            {
                current_ticket = (Ticket) extras.getSerializable("ticket");
            }

            // Get data from instance save state if necessary.
            if(savedInstanceState != null)
            {
                // Read after the intent extra, so on recreation the saved value replaces it.
                current_ticket = (Ticket) savedInstanceState.getSerializable("ticket");
            }

            // Wireup UI
            note_list      = (ListView) this.findViewById(R.id.activity_view_ticket_list);

            // Set Button Listeners
            Button button = (Button)this.findViewById(R.id.bottom_action_bar_button_left);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ViewTicketAudioNotes.this.finish();
                }
            });
            // INVISIBLE rather than GONE, so the unused right button still takes its place in the
            // bar.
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
        getMenuInflater().inflate(R.menu.activity_view_ticket_audio_notes, menu);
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
        else if(id == R.id.menu_view_ticket_add_note)
        {
            Intent intent = new Intent(ViewTicketAudioNotes.this, MicrophoneActivity.class);
            // Joins unit id, ticket number and timestamp with dots and adds .mp4; for unit U7 and
            // ticket 1234 the name starts U7.1234. and so passes the .1234. filter in
            // RefreshImageListing. An unset unit id gives an empty first part, so the name starts
            // with a dot.
            intent.putExtra("filename",
                    AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")
                            + '.' + current_ticket.Number + '.' +
                            FileUtils.getFileNameTimeStamp() + ".mp4");

            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void RefreshImageListing()
    {
        // Clear the notes list, and reset it.
        notes.clear();

        // If this path is missing or is not a directory, the list stays empty and the no-notes
        // dialog follows.
        File directory = new File(AIMSMobile.audioDir.getAbsolutePath());
        if (directory.isDirectory())
        {
            // listFiles returns null on an I/O error, hence the null check below.
            File[] files = directory.listFiles();

            // Keep only the files whose name contains the current ticket number.
            if(files != null)
            {
                // There is no file-or-directory test, so any entry whose name matches is listed.
                for(File audio : files)
                {
                    // Case-insensitive test on the whole file name in the default locale. Any file
                    // whose name contains the ticket number between dots is listed, whatever its
                    // unit id or timestamp.
                    if(audio.getName().toUpperCase(Locale.getDefault()).contains('.' + current_ticket.Number.toUpperCase(Locale.getDefault()) + '.'))
                    {
                        // For ticket ab12, U7.AB12.x.mp4 matches but U7.ab123.x.mp4 does not,
                        // because the dot after the number is required.
                        notes.add(audio);
                    }
                }
            }
        }

        // Finally, sort the list
        Collections.sort(notes);

        // Generate and set adapter for listing.
        note_adapter = new NoteArrayAdapter(ViewTicketAudioNotes.this,
                R.layout.activity_edit_tickets_row);

        // A new adapter is made on every refresh; the layout passed to its constructor is bypassed
        // by the overriding getView, which inflates the audio note row instead.
        note_adapter.addAll(notes);
        note_list.setAdapter(note_adapter);

        // The listener reads note_adapter when a row is tapped, so positions resolve against the
        // adapter set by the latest refresh.
        note_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Launch the activity to play the note.
                File file = note_adapter.getItem(position);
                Intent intent = new Intent(ViewTicketAudioNotes.this, MicrophoneActivity.class);
                // Unlike the recording path, which passes a bare file name, this passes the full
                // path and also sets the PLAYER flag to true.
                intent.putExtra("filename", file.getPath());
                intent.putExtra(MicrophoneActivity.PLAYER, true);

                startActivity(intent);
            }
        });

        // Notify the user that there are no notes and ask if they would like to add one.
        if(note_adapter.getCount() == 0)
        {
            // Runs on every resume while the ticket has no notes; declining closes the activity,
            // and accepting records with the same naming as the menu item.
            DialogHelper.showConfirmDialog(ViewTicketAudioNotes.this,
                    "No Audio Notes",
                    "No Audio Notes were found on this ticket. Would you like to add one now?",
                    new DialogHelper.DialogButtonClick()
                    {
                        @Override
                        public void onClick()
                        {
                            Intent intent = new Intent(ViewTicketAudioNotes.this, MicrophoneActivity.class);
                            intent.putExtra("filename",
                                    AIMSMobile.preferences.getString(R.string.setting_device_unitid, "")
                                            + '.' + current_ticket.Number + '.' +
                                            FileUtils.getFileNameTimeStamp() + ".mp4");

                            startActivity(intent);
                        }
                    }, new DialogHelper.DialogButtonClick()
                    {
                        @Override
                        public void onClick()
                        {
                            ViewTicketAudioNotes.this.finish();
                        }
                    });
        }
    }

    private class NoteArrayAdapter extends ArrayAdapter<File>
    {
        LayoutInflater mInflater;

        NoteArrayAdapter(Context context, int resource)
        {
            super(context, resource);
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RowViewHolder holder;
            // convertView is null only when there is no row to recycle; a recycled row reuses the
            // holder stored in its tag, so findViewById runs once per row view.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.activity_view_ticket_audio_note_row, parent,
                        false);
                holder = new RowViewHolder();

                holder.row_label =
                        convertView.findViewById(R.id.activity_view_ticket_audio_note_row_label);
                holder.row_sublabel =
                        convertView.findViewById(R.id.activity_view_ticket_audio_note_row_sublabel);
                convertView.setTag(holder);
            }
            else
            {
                holder = (RowViewHolder) convertView.getTag();
            }

            File file = this.getItem(position);

            // Set Views
            holder.row_label.setText(file.getName());

            // The sublabel shows the file's last-modified time as month/day/four-digit year and
            // 24-hour hour:minute in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            holder.row_sublabel.setText(sdf.format(new Date(file.lastModified())));

            return convertView;
        }

        private class RowViewHolder
        {
            TextView row_label;
            TextView row_sublabel;
        }
    }
}
