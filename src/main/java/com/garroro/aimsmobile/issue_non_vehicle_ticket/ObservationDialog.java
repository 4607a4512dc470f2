/*
 * Shows an options dialog for one observation picked from a listing, with edit, delete and cancel
 * buttons. Edit passes the observation to AddObservation with an "edit" flag and closes the
 * dialog. Delete asks for confirmation, removes the observation through
 * AddObservation.DeleteObservation and, when the host context is a ViewObservations screen, asks
 * it to refresh its listing. The context and observation are captured at construction and shared
 * by the inner listeners, so the dialog must be built with the context that should start the edit
 * screen and receive the refresh.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFileException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dialogue for options on observations
 */
public class ObservationDialog extends Dialog {

    /**
     * Used both to start the edit activity and, when it is a ViewObservations, to refresh the
     * listing after a delete.
     */
    private final Context context;
    private Observation observation;

    public ObservationDialog(Context context, Observation o) {
        super(context, R.style.default_dialog);
        this.context = context;
        this.observation = o;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the UI with the proper layout
        setContentView(R.layout.activity_view_observations_dialog);
        setTitle("Field Note Options");

        // The content view must be set before these lookups, and the layout must hold all three
        // ids for the listeners below to attach.
        Button edit_button = (Button) findViewById(R.id.activity_view_observations_dialog_button_edit);
        Button delete_button = (Button) findViewById(R.id.activity_view_observations_dialog_button_delete);
        Button cancel_button = (Button) findViewById(R.id.activity_view_observations_dialog_button_cancel);

        edit_button.setOnClickListener(new EditEventListener());
        delete_button.setOnClickListener(new DeleteEventListener());
        cancel_button.setOnClickListener(new CancelEventListener());
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog just as Cancel does, without editing or deleting.
        dismiss();
    }

    // ------------------------------------------
    // ------ Event Listeners
    // ------------------------------------------
    private class EditEventListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(context, AddObservation.class);
            // The receiving activity gets the whole observation plus an "edit" extra of true.
            i.putExtra("observation", observation);
            i.putExtra("edit", true);
            context.startActivity(i);
            // Dismissed after the activity starts, so the dialog is gone when the user comes back
            // to the listing.
            dismiss();
        }
    }

    private class DeleteEventListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DialogHelper.showConfirmDialog(context, "Delete Observation?", "Are you sure you want to delete this observation?", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    String observation_key = observation.ticket_number + dateFormat.format(observation.observation_date);
                    try {
                        // On success the dialog closes before the listing refreshes; on
                        // DataFileException it stays open, the error is logged and the user sees a
                        // toast.
                        AddObservation.DeleteObservation(observation);
                        dismiss();
                        // Only a ViewObservations host is refreshed; any other context gets no
                        // listing update.
                        if (context instanceof ViewObservations) {
                            ((ViewObservations) context).RefreshObservationListing();
                        }
                    } catch (DataFileException e) {
                        Log.e("ObservationDialog", "Could not delete observation", e);
                        Toast.makeText(context, "The observation could not be deleted.", Toast.LENGTH_LONG).show();
                    }
                }
            }, DialogHelper.AlertType.two_button);
        }
    }

    private class CancelEventListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }
}
