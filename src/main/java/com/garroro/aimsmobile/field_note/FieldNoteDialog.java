/*
 * Shows an options dialog for one field note, with edit, delete and cancel buttons and a media
 * button that is hidden when the dialog is created. Edit reloads the note by guid and starts
 * IssueFieldNote with it as the "field_note" extra. Delete first asks for confirmation through
 * DialogHelper. It then either removes the note or saves it flagged for deletion, depending on the
 * app Version. It dismisses the dialog, refreshes the list when the context is an EditFieldNotes,
 * and removes note files whose names encode the note's creation time. The stored context is used
 * to start activities, show toasts and reach that list.
 */
package com.garroro.aimsmobile.field_note;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetFieldNotes;
import com.garroro.aimsmobile.algorithms.SaveFieldNote;
import com.garroro.aimsmobile.data.FieldNote;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.Version;

import java.io.File;
import java.util.Calendar;

public class FieldNoteDialog extends Dialog {

        private final Context context;
        /**
         * Not final, because the edit listener replaces it with a freshly loaded copy.
         */
        private FieldNote fieldNote;

        public FieldNoteDialog(Context context,FieldNote field_note){
            super(context, R.style.default_dialog);
            this.context = context;
            this.fieldNote = field_note;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_field_note_dialog);
            setTitle("Field Note Options");

            Button btnEdit = (Button) findViewById(R.id.activity_view_field_note_dialog_button_edit);
            Button btnViewMedia = (Button) findViewById(R.id.activity_view_field_note_dialog_button_view_media);
            // The media button is hidden before its listener is attached; the listener is still
            // registered.
            btnViewMedia.setVisibility(View.GONE);
            Button btnDelete = (Button) findViewById(R.id.activity_view_field_note_dialog_button_delete);
            Button btnCancel = (Button) findViewById(R.id.activity_view_field_note_dialog_button_cancel);

            btnEdit.setOnClickListener(new EditEventListener());
            btnViewMedia.setOnClickListener(new ViewMediaEventListener());
            btnDelete.setOnClickListener(new DeleteEventListener());
            btnCancel.setOnClickListener(new CancelEventListener());
        }

        @Override
        public void onBackPressed(){
            this.dismiss();
        }

        private class EditEventListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(View v) {
                //Get refreshed info for the selected field note.
                fieldNote = GetFieldNotes.getFieldNoteByGuid(fieldNote.guid);

                Intent intent = new Intent(context, IssueFieldNote.class);
                // putExtra accepts FieldNote only because it is Serializable or Parcelable. The
                // dialog is dismissed only after the activity has been started.
                intent.putExtra("field_note", fieldNote);
                context.startActivity(intent);
                FieldNoteDialog.this.dismiss();
            }
        }
        private class ViewMediaEventListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewFieldNoteMedia.class);
                intent.putExtra("field_note", fieldNote);
                context.startActivity(intent);
            }
        }
        private class DeleteEventListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(View v) {
                //Display confirmation dialog before deleting note. If accepted, delete the field note. Refresh the list.
                DialogHelper.DialogButtonClick onClick = new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        try{
                            Version version = new Version();

                            if(!version.isGreaterThanOrEqual("9.0.7.16")) {
                                SaveFieldNote.Delete(fieldNote);
                            }
                            else {   //Mark for deletion instead of delete
                                fieldNote.Delete = true;
                                SaveFieldNote.Save(fieldNote);
                            }

                            // The refresh reloads from GetFieldNotes after the delete or save, and
                            // it is skipped when the dialog was opened from any other context.
                            FieldNoteDialog.this.dismiss();
                            if(context instanceof EditFieldNotes) {
                                ((EditFieldNotes) context).RefreshFieldNoteListing();
                            }

                            //Also remove files in the notes directory whose name carries the note's creation date
                            File[] files = AIMSMobile.notesDir.listFiles();
                            // Every file in the notes directory is checked independently, and a
                            // failure on one file does not stop the loop.
                            for(File file : files){
                                try {
                                    Calendar creation_date = Calendar.getInstance();
                                    creation_date.setTime(fieldNote.CreationDate);
                                    // Compares the fourth dot-separated part of the file name
                                    // (index 3). A name with fewer than four parts throws, and the
                                    // catch below skips that file.
                                    String file_date_string = file.getName().split("\\.")[3];
                                    String creation_date_string = "";
                                    // The key joins month, day, last two year digits, hour, minute
                                    // and second with no zero padding, and Calendar.MONTH is
                                    // zero-based. For example, month index 0, day 9, hour 8,
                                    // minute 5 and second 30 contribute "0", "9", "8", "5" and
                                    // "30".
                                    creation_date_string += creation_date.get(Calendar.MONTH);
                                    creation_date_string += creation_date.get(Calendar.DAY_OF_MONTH);
                                    creation_date_string += String.valueOf(creation_date.get(Calendar.YEAR)).substring(2);
                                    creation_date_string += creation_date.get(Calendar.HOUR_OF_DAY);
                                    creation_date_string += creation_date.get(Calendar.MINUTE);
                                    creation_date_string += creation_date.get(Calendar.SECOND);

                                    if (creation_date_string.equals(file_date_string))
                                        file.delete();
                                }catch (Exception ex){/*Unknown file name format*/}
                            }
                        }
                        catch (DataFileException ex){
                            // Reached only when Delete or Save throws. In that case the dialog
                            // stays open, the list is not refreshed and no files are removed.
                            Toast.makeText(context, "Unable to delete field note.", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // Nothing is deleted until the user accepts the two-button confirmation, which
                // runs the callback above.
                DialogHelper.showConfirmDialog(context, "Delete Field Note?", "Are you sure you want to delete this field note?", onClick, DialogHelper.AlertType.two_button);
            }
        }
        private class CancelEventListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(View v) {
                FieldNoteDialog.this.dismiss();
            }
        }
    }
