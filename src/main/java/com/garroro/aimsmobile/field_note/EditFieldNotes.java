/*
 * Lists every field note from GetFieldNotes in the reverse of FieldNote's natural ordering, and
 * lets the user open a FieldNoteDialog for one note or start IssueFieldNote to create a new one.
 * The list is rebuilt from scratch in onResume, so edits made in IssueFieldNote show up whenever
 * this activity comes back to the foreground. FieldNoteDialog also calls RefreshFieldNoteListing
 * directly after a delete. Rows are drawn by an inner ArrayAdapter that reuses inflated views
 * through a holder kept in each row's tag.
 */
package com.garroro.aimsmobile.field_note;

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

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetFieldNotes;
import com.garroro.aimsmobile.data.FieldNote;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EditFieldNotes extends AIMSMobileActivity{

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_field_notes);

            // When cleared() is true the activity calls stop() and skips the else branch, so
            // neither bottom-bar button gets a listener.
            if (this.cleared())
                this.stop();
            else {
                //Set action bar button listeners
                Button btnLeft = (Button) findViewById(R.id.bottom_action_bar_button_left);
                // The left button only finishes this activity, returning to whatever screen
                // started it.
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditFieldNotes.this.finish();
                    }
                });
                Button btnRight = (Button) findViewById(R.id.bottom_action_bar_button_right);
                // The right button is relabelled "New" and starts IssueFieldNote without a
                // "field_note" extra, unlike the edit path in FieldNoteDialog, which passes one.
                btnRight.setText("New");
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EditFieldNotes.this, IssueFieldNote.class);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            //Refresh the field note list every time this activity resumes.
            RefreshFieldNoteListing();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // The action bar's Up arrow is handled exactly like the back key.
                case android.R.id.home:
                    onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        //Reload the field notes in reverse sort order; clicking one opens its options dialog.
        public void RefreshFieldNoteListing(){
            FieldNote[] field_notes = GetFieldNotes.getFieldNotes();
            // Arrays.sort on objects uses FieldNote's compareTo, so FieldNote must be Comparable
            // or this throws ClassCastException.
            Arrays.sort(field_notes);
            // Arrays.asList returns a list backed by the array, so reversing it reverses
            // field_notes itself; for example, sorted [A, B, C] becomes [C, B, A] in the array.
            // That is why the adapter below can be filled from field_notes instead of
            // notes_sorted.
            List notes_sorted = (List) Arrays.asList(field_notes);
            Collections.reverse(notes_sorted);

            final ListView lvEvents  = (ListView) findViewById(R.id.activity_edit_field_notes_list);
            // A fresh adapter is built on every call and replaces the old one, so rows for deleted
            // or changed notes never linger.
            final EditFieldNoteArrayAdapter mAdapter = new EditFieldNoteArrayAdapter(this, R.layout.activity_edit_field_notes_row);

            //Add all notes and refresh the listview
            mAdapter.addAll(field_notes);
            lvEvents.setAdapter(mAdapter);

            lvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, android.view.View view, final int position, long id) {
                    // The adapter holds the reversed array, so position maps to the same note the
                    // tapped row displays.
                    FieldNote field_note = mAdapter.getItem(position);
                    FieldNoteDialog dialog = new FieldNoteDialog(EditFieldNotes.this, field_note);
                    dialog.show();

                }
            });
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // No items are added; returning true still lets the menu be shown, empty.
            return true;
        }

        /**
         * Fills each row itself in getView, without calling the superclass view code, so the
         * resource id passed to the constructor is only kept by ArrayAdapter.
         */
        private class EditFieldNoteArrayAdapter extends ArrayAdapter<FieldNote> {
            LayoutInflater mInflater;
            EditFieldNoteArrayAdapter(Context context, int resource) {
                super(context, resource);
                mInflater = LayoutInflater.from(context);
            }
            /**
             * Caches the row's child views once per inflated row, so recycled rows skip the
             * findViewById lookups.
             */
            private class RowViewHolder{
                View layout;
                TextView row_label;
                TextView row_sublabel_info;
                TextView row_sublabel_date;
                TextView row_sublabel_meter_number;
                TextView row_sublabel_block_number;
                TextView row_sublabel_direction;
            }
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                RowViewHolder row;
                // Only a brand-new row is inflated and gets a holder; a recycled convertView
                // already carries its holder in the tag.
                if(convertView == null){
                    convertView = mInflater.inflate(R.layout.activity_edit_field_notes_row, parent, false);

                    row = new RowViewHolder();

                    row.layout = convertView.findViewById(R.id.activity_edit_field_notes_row_layout);
                    row.row_label = (TextView) convertView.findViewById(R.id.activity_edit_field_notes_row_label);
                    row.row_sublabel_info = (TextView) convertView.findViewById(R.id.activity_edit_field_notes_row_sublabel_info);
                    row.row_sublabel_date = (TextView) convertView.findViewById(R.id.activity_edit_field_notes_row_sublabel_date);
                    row.row_sublabel_meter_number = (TextView) convertView.findViewById(R.id.activity_edit_field_notes_row_sublabel_meter_number);
                    row.row_sublabel_block_number = (TextView) convertView.findViewById(R.id.activity_edit_field_notes_row_sublabel_block_number);
                    row.row_sublabel_direction = (TextView) convertView.findViewById(R.id.activity_edit_field_notes_row_sublabel_direction);

                    convertView.setTag(row);
                }
                else {
                    row = (RowViewHolder) convertView.getTag();
                }

                FieldNote field_note = getItem(position);
                // The background is reset first because a recycled view keeps the previous row's
                // background. Odd positions then get the grey alternate: position 0 is plain,
                // position 1 is grey, position 2 is plain again.
                row.layout.setBackgroundResource(R.drawable.default_list_background);
                if(position % 2 == 1)
                    row.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
                row.row_label.setText(field_note.FieldNote);
                row.row_sublabel_info.setText(field_note.Location.Street);
                // Shows the creation date as the locale's short date and short time joined by a
                // space.
                row.row_sublabel_date.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(field_note.CreationDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(field_note.CreationDate));
                // Each optional sublabel is explicitly set to VISIBLE or GONE, because a recycled
                // row may have hidden it for an earlier note.
                if(field_note.Location.MeterNumber == null)
                    row.row_sublabel_meter_number.setVisibility(View.GONE);
                else {
                    row.row_sublabel_meter_number.setVisibility(View.VISIBLE);
                    row.row_sublabel_meter_number.setText("Meter Number: " + field_note.Location.MeterNumber);
                }
                if(field_note.Location.BlockNumber == null)
                    row.row_sublabel_block_number.setVisibility(View.GONE);
                else {
                    row.row_sublabel_block_number.setVisibility(View.VISIBLE);
                    row.row_sublabel_block_number.setText("Block Number: " + field_note.Location.BlockNumber);
                }
                if(field_note.Location.directionid == null)
                    row.row_sublabel_direction.setVisibility(View.GONE);
                else {
                    row.row_sublabel_direction.setVisibility(View.VISIBLE);
                    try {
                        // Looks up the DESCRIPTION column for this direction id and shows the
                        // first returned value. A failed lookup hides the line instead of showing
                        // a bare label.
                        Object[] directions = DataFiles.Directions.Select(field_note.Location.directionid, "DESCRIPTION");
                        row.row_sublabel_direction.setText("Direction: " + (String) directions[0]);
                    }catch (DataFileException ex) {
                        row.row_sublabel_direction.setVisibility(View.GONE);
                    }
                }

                return convertView;
            }
        }

    }
