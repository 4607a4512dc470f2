/*
 * Shows one non-vehicle ticket through a summary fragment and offers actions that depend on
 * whether it is being issued or edited. The issuing flag starts true, turns false when the intent
 * carries "edit" as true, and comes back with the ticket from saved state after a restart. That
 * flag decides which buttons show, which menu items are removed, whether the fragment is editable
 * and whether finish saves private comments. Issuing records the ticket for the badge, starts a
 * realtime upload on its own thread and opens printing, whose result closes this screen; the void
 * actions hand the ticket number to a void dialog activity and finish at once.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.IssueObservedTicket;
import com.garroro.aimsmobile.algorithms.MarkObservationComplied;
import com.garroro.aimsmobile.algorithms.SaveNonVehicleTicket;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.issue_ticket.ViewTicketAudioNotes;
import com.garroro.aimsmobile.issue_ticket.ViewTicketImages;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.Version;

public class ViewNonVehicleTicket extends AIMSMobileFragmentActivity {
    /**
     * Fetched from the fragment manager in onResume and onActivityResult rather than kept from
     * onCreate.
     */
    private NonVehicleTicketSummaryFragment ticket_summary;
    /**
     * Set from the intent or from saved state; most actions read its Number.
     */
    private Ticket current_ticket;
    /**
     * False when the intent carried "edit" as true; drives button visibility, menu items and the
     * fragment's editing mode.
     */
    private boolean issuing = true;
    /**
     * Never changed in this class, so the observation button and menu item depend only on issuing
     * and the version checks.
     */
    private boolean add_observation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_non_vehicle_admin_ticket);

        // When cleared() reports true the activity stops without reading the ticket or wiring any
        // button.
        if(cleared())
        {
            this.stop();
        }
        else {
            Bundle b = getIntent().getExtras();
            if (b != null && b.getSerializable("ticket") != null) {
                this.current_ticket = (Ticket) b.getSerializable("ticket");
            }
            if (b != null && b.getSerializable("edit") != null) {
                // An "edit" extra of true makes issuing false; without the extra issuing stays
                // true.
                this.issuing = !(Boolean) b.getSerializable("edit");
            }

            // Saved state overrides the intent, so a recreated activity keeps its ticket and mode;
            // the keys match those written in onSaveInstanceState.
            if (savedInstanceState != null) {
                this.current_ticket = (Ticket) savedInstanceState.getSerializable("ticket");
                this.issuing = (Boolean) savedInstanceState.getSerializable("issuing");
            }

            Button cancel_button = (Button) findViewById(R.id.bottom_action_bar_button_left);
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            if (issuing) {
                // The complied button appears only while issuing, when the version check passes
                // and the badge allows marking complied.
                if (new Version().isGreaterThanOrEqual("9.0.38.7", "9.0.39.7") && AIMSMobile.getBadge().getMarkNonVehicleTicketComplied()) {
                    Button complied_button = (Button) findViewById(R.id.activity_view_non_vehicle_ticket_mark_complied);
                    complied_button.setVisibility(View.VISIBLE);
                    complied_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.showConfirmDialog(ViewNonVehicleTicket.this, "Mark Complied?", "Would you like to mark this observation as complied?", new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    try {
                                        // A null ticket surfaces as a NullPointerException and
                                        // gets the same retry toast as a data-file failure.
                                        MarkObservationComplied.markObservationComplied(current_ticket.Number);
                                        // Here the upload is called directly, and the screen
                                        // finishes only after it returns.
                                        RealtimeAlarm.UploadRealtimeData(ViewNonVehicleTicket.this);
                                        ViewNonVehicleTicket.this.finish();
                                    } catch (DataFileException | NullPointerException e) {
                                        Toast.makeText(ViewNonVehicleTicket.this, "Error marking observation as complied. Please try again", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, DialogHelper.AlertType.two_button);
                        }
                    });
                }

                Button issue_button = (Button) findViewById(R.id.bottom_action_bar_button_right);
                issue_button.setText("Issue");
                issue_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.showConfirmDialog(ViewNonVehicleTicket.this, "Issue?", "Would you like to issue this ticket?", new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick() {
                                try {
                                    // A DataFileException stops the flow before the upload and
                                    // printing, leaving the screen open with a toast.
                                    IssueObservedTicket.IssueObservedTicket(current_ticket, AIMSMobile.getBadge().getBadgeID());
                                    // The upload runs on its own thread so printing can start
                                    // straight away.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RealtimeAlarm.UploadRealtimeData(ViewNonVehicleTicket.this);
                                        }
                                    }).start();
                                    // onActivityResult finishes this screen when the printer
                                    // request code comes back.
                                    PrinterActivity.PrintReturn(ViewNonVehicleTicket.this, current_ticket);
                                }
                                catch(DataFileException e)
                                {
                                    Toast.makeText(ViewNonVehicleTicket.this, "Saving ticket failed", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, DialogHelper.AlertType.two_button);
                    }
                });
            } else {
                // When editing, the issue button is hidden with INVISIBLE, so it keeps its place
                // in the bar.
                findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);
            }
            if (add_observation && issuing) {
                Version version = new Version();
                // Adding observations needs this version check; otherwise the centre button is
                // hidden.
                if (version.isGreaterThanOrEqual("9.0.34.21", "9.0.35.14")) {
                    Button add_observation_button = (Button) findViewById(R.id.bottom_action_bar_button_center);
                    add_observation_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.showConfirmDialog(ViewNonVehicleTicket.this, "Add Observation?", "Would you like to add an additional observation?", new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    try {
                                        // The new observation screen gets the whole ticket; any
                                        // exception while starting it shows a toast.
                                        startActivity(new Intent(ViewNonVehicleTicket.this, AddObservation.class).putExtra("ticket", current_ticket));
                                    } catch (Exception e) {
                                        Toast.makeText(ViewNonVehicleTicket.this, "Saving observation failed", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, DialogHelper.AlertType.two_button);
                        }
                    });
                } else {
                    findViewById(R.id.bottom_action_bar_button_center).setVisibility(View.INVISIBLE);
                }
            } else {
                findViewById(R.id.bottom_action_bar_button_center).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the fragment is handed the current ticket and mode again after
        // each return to this screen.
        this.ticket_summary = (NonVehicleTicketSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_admin_ticket_fragment);
        this.ticket_summary.setValue(this.current_ticket);
        // The fragment is editable only when this screen was opened for editing.
        this.ticket_summary.editing = !issuing;
    }

    @Override
    public void finish() {
        // Only in edit mode are private comments saved on exit, including when the ticket void
        // action calls finish; any exception is swallowed so leaving the screen always goes ahead.
        if (!issuing) {
            try {
                SaveNonVehicleTicket.save(current_ticket, DataFields.NVT_PRIVATE_COMMENTS);
            } catch (Exception e) {
                // Ignore
            }
        }

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fragment result may carry an updated ticket; if it does not, the current one is kept,
        // and the fragment is refreshed either way.
        if (requestCode == Constants.TICKET_FRAGMENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.getSerializableExtra("ticket") != null)
                    current_ticket = (Ticket) data.getSerializableExtra("ticket");

                this.ticket_summary = (NonVehicleTicketSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_admin_ticket_fragment);
                this.ticket_summary.editing = !issuing;
                this.ticket_summary.setValue(this.current_ticket);
            }
        } else if (requestCode == Constants.PRINTER_ACTIVITY_REQUEST_CODE) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These keys are read back in onCreate when savedInstanceState is non-null.
        out.putSerializable("ticket", current_ticket);
        out.putSerializable("issuing", issuing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_admin_ticket_single_ticket, menu);
        // Ticket void stays only with a badge that allows voids, the TICKETER_VOIDS field enabled
        // and edit mode.
        if (AIMSMobile.getBadge()==null || !AIMSMobile.getBadge().getVoidTicket() || !Config.isFieldEnabled(DataFields.TICKETER_VOIDS) || issuing) {
            menu.findItem(R.id.menu_view_admin_ticket_submenu).getSubMenu().removeItem(R.id.menu_view_admin_ticket_void);
        }
        // The observations entry follows the same version check as the centre add-observation
        // button.
        if (!add_observation || !new Version().isGreaterThanOrEqual("9.0.34.21", "9.0.35.14")) {
            menu.findItem(R.id.menu_view_admin_ticket_observations).setVisible(false);
        }
        // An enabled AUDIO_NOTES_DISABLED field removes the audio notes item.
        if (Config.isFieldEnabled(DataFields.AUDIO_NOTES_DISABLED)) {
            menu.findItem(R.id.menu_view_admin_ticket_submenu).getSubMenu().removeItem(R.id.menu_view_admin_ticket_notes);
        }
        // Observation void needs the version check, a badge allowing it and issuing mode; ticket
        // void needs the opposite mode, so at most one of the two void items stays.
        if (!new Version().isGreaterThanOrEqual("9.0.38.7", "9.0.39.7") || AIMSMobile.getBadge()==null || !AIMSMobile.getBadge().getVoidObservation() || !issuing) {
            menu.findItem(R.id.menu_view_admin_ticket_submenu).getSubMenu().removeItem(R.id.menu_view_admin_obs_void);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;
            case R.id.menu_view_admin_ticket_print:
                // Unlike the issue path, this calls PrintNoReturn, and no finish follows here.
                PrinterActivity.PrintNoReturn(this, current_ticket, true);
                return true;
            case R.id.menu_view_admin_ticket_void:
                DialogHelper.showConfirmDialog(ViewNonVehicleTicket.this, "Void?", "Would you like to void this ticket?", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        // The void dialog is told which void-reason field to use and which ticket
                        // number to void; this screen finishes right after starting it.
                        Intent void_ticket_fragment_dialog = new Intent(ViewNonVehicleTicket.this, EDCFragmentDialogActivity.EDCVoidFragmentDialog.class);

                        Bundle data_bundle = new Bundle();
                        data_bundle.putString("data_field", DataFields.NVT_VOID_REASON.toString());
                        data_bundle.putString("number", current_ticket.Number);

                        void_ticket_fragment_dialog.putExtras(data_bundle);
                        startActivity(void_ticket_fragment_dialog);

                        finish();
                    }
                }, DialogHelper.AlertType.two_button);
                // break rather than return, so super.onOptionsItemSelected still runs and its
                // result is returned.
                break;
            case R.id.menu_view_admin_obs_void:
                DialogHelper.showConfirmDialog(ViewNonVehicleTicket.this, "Void?", "Would you like to void this observation?", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        Intent void_ticket_fragment_dialog = new Intent(ViewNonVehicleTicket.this, EDCFragmentDialogActivity.EDCVoidFragmentDialog.class);

                        Bundle data_bundle = new Bundle();
                        data_bundle.putString("data_field", DataFields.OBS_VOID_REASON.toString());
                        data_bundle.putString("number", current_ticket.Number);

                        void_ticket_fragment_dialog.putExtras(data_bundle);
                        startActivity(void_ticket_fragment_dialog);
                        finish();
                    }
                }, DialogHelper.AlertType.two_button);
                break;
            case R.id.menu_view_admin_ticket_images:
                Intent images_intent = new Intent(this, ViewTicketImages.class);
                images_intent.putExtra("ticket", this.current_ticket);
                startActivity(images_intent);
                return true;
            case R.id.menu_view_admin_ticket_notes:
                Intent notes_intent = new Intent(this, ViewTicketAudioNotes.class);
                notes_intent.putExtra("ticket", this.current_ticket);
                startActivity(notes_intent);
                return true;
            case R.id.menu_view_admin_ticket_observations:
                Bundle bundle = new Bundle();
                // ViewObservations reads this "number" extra to choose which ticket's observations
                // to list.
                bundle.putString("number", current_ticket.Number);
                Intent last_screen_intent = new Intent(this, ViewObservations.class);
                last_screen_intent.putExtras(bundle);
                startActivity(last_screen_intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
