/*
 * Displays a stored vehicle ticket through the TicketSummaryFragment in its layout. The ticket
 * arrives as the "ticket" extra, is kept across recreation in saved state, and is pushed to the
 * summary on each resume and after an edit returns. Menu actions hand the same ticket to the
 * printer, the void dialog activity, or the images and audio screens; the bottom bar's left button
 * just finishes.
 */
package com.garroro.aimsmobile.issue_ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;

/**
 * Shows one issued vehicle ticket. Private comments and CPI can be edited from the summary; the
 * menu reprints, voids, and opens the ticket's images and audio notes.
 */
public class ViewTicket extends AIMSMobileFragmentActivity {

    /**
     * Null until onCreate reads it; onResume closes the screen if it is still null.
     */
    private Ticket current_ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_ticket);

        // Checked after setContentView but before the ticket is read, so a lost session finishes
        // without touching the extras.
        if (cleared()) {
            stop();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getSerializable("ticket") != null)
            current_ticket = (Ticket) extras.getSerializable("ticket");

        // Saved state is read after the extra and overrides it, so edits made before a recreation
        // such as a rotation survive it.
        if (savedInstanceState != null)
            current_ticket = (Ticket) savedInstanceState.getSerializable("ticket");

        findViewById(R.id.bottom_action_bar_button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (current_ticket == null) {
            Toast.makeText(this, "Error loading ticket information. Please try again", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The summary is not a wizard page here, so it is given its value.
            ((TicketSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_ticket_fragment)).setValue(current_ticket);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Field edits from the summary come back saved, with the updated ticket.
        if (requestCode == Constants.TICKET_FRAGMENT_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getSerializableExtra("ticket") != null) {
            // Replacing the field also makes onSaveInstanceState keep the edited copy.
            current_ticket = (Ticket) data.getSerializableExtra("ticket");
            ((TicketSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_ticket_fragment)).setValue(current_ticket);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putSerializable("ticket", current_ticket);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_view_ticket, menu);
        // Void needs both the logged-in badge's void permission and TICKETER_VOIDS turned on.
        if (!AIMSMobile.getBadge().getVoidTicket() || !Config.isFieldEnabled(DataFields.TICKETER_VOIDS))
            menu.removeItem(R.id.menu_view_ticket_void);
        // Here the setting being enabled means audio notes are off, so their menu item is removed.
        if (Config.isFieldEnabled(DataFields.AUDIO_NOTES_DISABLED))
            menu.removeItem(R.id.menu_view_ticket_notes);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_view_ticket_print:
                PrinterActivity.PrintNoReturn(this, current_ticket, true);
                return true;
            case R.id.menu_view_ticket_void:
                // A two-button confirmation comes first, and only its positive answer opens the
                // void screen.
                DialogHelper.showConfirmDialog(ViewTicket.this, "Void?", "Would you like to void this ticket?", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        Intent void_intent = new Intent(ViewTicket.this, EDCFragmentDialogActivity.EDCVoidFragmentDialog.class);
                        void_intent.putExtra("data_field", DataFields.TICKET_VOID_REASON.toString());
                        void_intent.putExtra("number", current_ticket.Number);
                        startActivity(void_intent);
                        // Finishing leaves the void screen on top, so going back from it skips
                        // this view of the ticket as it was before voiding.
                        finish();
                    }
                }, DialogHelper.AlertType.two_button);
                return true;
            case R.id.menu_view_ticket_images:
                // The images and audio screens receive the ticket serialised under the same
                // "ticket" extra this screen reads.
                startActivity(new Intent(this, ViewTicketImages.class).putExtra("ticket", current_ticket));
                return true;
            case R.id.menu_view_ticket_notes:
                startActivity(new Intent(this, ViewTicketAudioNotes.class).putExtra("ticket", current_ticket));
                return true;
        }
        // Other items, including the Up arrow, fall through to the base class, which turns Up into
        // a back press.
        return super.onOptionsItemSelected(item);
    }
}
