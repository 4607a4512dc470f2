/*
 * Runs a realtime vehicle lookup for the ticket handed in by the launching intent, then steps the
 * officer through a series of information screens built from that result and from local data, and
 * returns the possibly updated ticket to the caller. onCreate starts a background thread through
 * VehicleLookupThread, which waits briefly, queries the server by plate and state or by VIN, and
 * posts processLookup back to the UI thread, passing null on any failure or when lookups are
 * disabled. processLookup merges the result into the ticket, setActiveScreens fills the ordered
 * current_screens list, and setupList plus showSelectedScreen render one screen at a time into a
 * single ListView, with selected_screen and showing_details tracking where the user is. The back
 * and forward buttons move through that list; moving past the last screen calls exit_confirm,
 * which returns RESULT_OK with the ticket, while cancelling returns RESULT_CANCELED.
 */
package com.garroro.aimsmobile.realtime_lookups;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.algorithms.GetTows;
import com.garroro.aimsmobile.algorithms.RealtimeHelpers;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.api.data.VehiclePassItem;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper.AlertType;
import com.garroro.aimsmobile.gui_helpers.DialogHelper.DialogButtonClick;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.Licensing;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.PhoneUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ALL")
public class VehicleLookup extends AIMSMobileActivity {

    /**
     * Id of the permit whose details are open on the permits screen; -1 means none is selected.
     * The right button only offers to assign a permit to the ticket when this is not -1, and
     * backing out of permit details resets it to -1. It is written to saved state under "permit"
     * and read back by onCreate.
     */
    private int permitid = -1;
    /**
     * True while the list shows detail rows for one tapped item instead of the screen's summary
     * rows. onBackPressed uses it to return to the summary of the same screen rather than the
     * previous screen, and the right button uses it to decide whether to offer an assignment
     * prompt.
     */
    private Boolean showing_details = false;

    private LinearLayout content;
    private View bottom_action_bar;
    private LinearLayout progress_layout;
    private ListView list;
    private TextView label;
    private Button bottom_action_bar_left_button;
    private Button bottom_action_bar_right_button;

    /**
     * Timing entry whose details were last opened on the timings screen; the right button offers
     * to copy its chalk time, location and stem positions into the ticket.
     */
    private TimingEntry timingEntry = null;

    private VehicleLookupAdapter listAdapter;
    /**
     * Holds the activity reference used by the background lookup, guarded by lookup_lock, so it
     * can be cleared with setLookup(null) when the user skips or leaves. Once it is null the
     * worker posts nothing that reaches processLookup. Being a static nested class, it keeps the
     * activity only through this explicit field, which is what makes clearing it effective.
     */
    private static class VehicleLookupThread {

        public VehicleLookup lookup;
        /**
         * Guards the lookup field; both accessors and the worker's posting blocks synchronize on
         * it, so a clear cannot slip in between the null check and the runOnUiThread call.
         */
        public final Object lookup_lock = new Object();
        public VehicleLookup getLookup() {
            synchronized (lookup_lock) {
                return this.lookup;
            }
        }
        public void setLookup(VehicleLookup lookup) {
            synchronized (lookup_lock) {
                this.lookup = lookup;
            }
        }

        public VehicleLookupThread(VehicleLookup context) {
            this.lookup = context;
        }

        /**
         * Starts a fresh thread on each call. The thread ends by posting processLookup to the UI
         * thread with either the server result or null, unless the activity reference has been
         * cleared by then.
         */
        public void lookup_vehicle() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RealtimeVehicle vehicle = null;

                    //To allow time for page to switch if user without
                    //reacts while page is switching
                    try {
                        // The half-second wait happens before any network call; an interrupt only
                        // shortens it.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }

                    try {

                        // Throwing here sends control to the catch block, so a disabled lookup
                        // ends with processLookup(null) exactly like a failed connection.
                        if (Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED))
                            throw new RuntimeException();

                        // getLookup() is read each time instead of once, so a reference cleared
                        // part way through is noticed by the later null checks.
                        AIMSAPI aimsapi = new AIMSAPI(getLookup());

                        // Plate and state take precedence over the VIN. If neither is set, no
                        // request is made and vehicle stays null, so processLookup receives null
                        // through the normal path rather than the catch block.
                        if (getLookup() != null && getLookup().ticket.Vehicle.hasPlateStateSet()) {
                            vehicle = aimsapi.LookupPlate(getLookup().ticket.Vehicle.PlateNumber,
                                    getLookup().ticket.Vehicle.stateid, getLookup().ticket.Number);
                        } else if (getLookup() != null && getLookup().ticket.Vehicle.hasVINSet())
                            vehicle = aimsapi.LookupVIN(getLookup().ticket.Vehicle.getVIN(), getLookup().ticket.Number);

                        if (getLookup() != null) {
                            // Posting under the lock keeps setLookup(null) from running between
                            // the check above and the post; the runnable reads getLookup() again
                            // on the UI thread, so a skip or exit that lands in the meantime makes
                            // it drop the result.
                            synchronized (lookup_lock) {

                                final RealtimeVehicle final_vehicle = vehicle;
                                getLookup().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VehicleLookup lookup = getLookup();
                                        if (lookup != null)
                                            lookup.processLookup(final_vehicle);
                                    }
                                });
                            }
                        }

                    } catch (Exception ignored) {

                        //Ensure Android is OK with the lock use below.
                        synchronized (lookup_lock) {
                            // Any exception, including the deliberate one for disabled lookups,
                            // ends here with processLookup(null) under the same guard as the
                            // success path.
                            if (getLookup() != null) {

                                getLookup().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VehicleLookup lookup = getLookup();
                                        if (lookup != null)
                                            lookup.processLookup(null);
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        }

    }
    private final VehicleLookupThread vehicleLookupThread;
    /**
     * Only creates the holder bound to this activity; the request itself starts from onCreate.
     */
    public VehicleLookup() {
        super();
        vehicleLookupThread = new VehicleLookupThread(this);
    }

    /**
     * Screen kinds matched by the branches of showSelectedScreen. The order users see comes from
     * the order setActiveScreens adds them to current_screens, not from this declaration order.
     */
    private enum SCREEN {
        show_contact,
        show_registered_owner,
        show_categories,
        show_permit_warnings,
        show_warnings,
        show_alert_comments,
        show_tickets,
        show_tows,
        show_permits,
        display_permit_info,
        show_timings,
        show_passes
    }

    /**
     * The ticket being worked on. It arrives serialized in the intent extras, gains realtime data
     * and any assigned permit, timing or pass during the session, and is returned by exit_confirm.
     */
    private Ticket ticket;
    /**
     * Pass whose details were last opened on the passes screen; the right button offers to copy
     * its expiration into the ticket's pass information.
     */
    private VehiclePassItem pass = null;

    /**
     * Screens to show, in display order, with selected_screen as the index into it. An empty list
     * means there is nothing to show, which makes processLookup call exit_confirm directly and
     * report no_results_found.
     */
    private final List<SCREEN> current_screens = new ArrayList<>();
    private int selected_screen = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves a breadcrumb in the Crashlytics log so crash reports show that this screen was
        // opened.
        FirebaseCrashlytics.getInstance().log("VehicleLookup.onCreate() called");

        // The activity is shown as a dialog; touching outside it does not dismiss it, so the
        // lookup only ends through its buttons or the back key.
        setFinishOnTouchOutside(false);

        // Intent extras take precedence; saved state is read only when the launching intent
        // carries no extras, and only then are the timing entry and permit id restored.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ticket"))
                this.ticket = (Ticket) extras.getSerializable("ticket");
        } else if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ticket"))
                this.ticket = (Ticket) savedInstanceState.getSerializable("ticket");
            if (savedInstanceState.containsKey("timing_entry"))
                this.timingEntry = (TimingEntry) savedInstanceState.getSerializable("timing_entry");

            if (savedInstanceState.containsKey("permit"))
                this.permitid = savedInstanceState.getInt("permit");
        }

        setContentView(R.layout.activity_vehicle_lookup);

        // While the lookup runs the window is 90 percent of the display width and 30 percent of
        // its height; a 1080 by 1920 display gives a 972 by 576 window. setupList later expands it
        // to full screen.
        Point size = new Point(0, 0);
        this.getWindowManager().getDefaultDisplay().getSize(size);
        this.getWindow().setLayout((int) (size.x * 0.9), (int) (size.y * 0.3));

        //Set up the initial elements
        content = findViewById(R.id.activity_vehicle_lookup_content_layout);
        // Content and bottom bar stay hidden until results arrive, leaving only the progress
        // layout and the skip button visible.
        content.setVisibility(View.GONE);
        bottom_action_bar = findViewById(R.id.activity_vehicle_lookup_bottom_bar);
        bottom_action_bar.setVisibility(View.GONE);
        progress_layout = findViewById(R.id.activity_vehicle_lookup_progress_layout);

        //Initialize the skip realtime button
        Button skip_realtime = findViewById(R.id.activity_vehicle_lookup_skip_realtime);
        // The skip button does not abandon the lookup at once; skipRealtime first asks for
        // confirmation.
        skip_realtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipRealtime();
            }
        });

        // Started after the views are found, because its result ends in setupList and
        // showSelectedScreen, which rely on them.
        vehicleLookupThread.lookup_vehicle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ticket, selected permit id, timing entry and pass under their keys; onCreate
        // reads back the ticket, timing entry and permit id when the intent has no extras.
        outState.putSerializable("ticket", ticket);
        outState.putInt("permit", permitid);
        outState.putSerializable("timing_entry", timingEntry);
        outState.putSerializable("PASS", pass);
    }

    @Override
    public void onBackPressed() {
        // From a detail view, back rebuilds the summary of the same screen; leaving permit details
        // also clears permitid so the right button will not offer to assign that permit.
        if (showing_details) {

            if (current_screens.get(selected_screen) == SCREEN.show_permits)
                permitid = -1;

            showing_details = false;
            showSelectedScreen();

        } else {
            // With no screens yet, the lookup is still running or nothing was found, so back
            // offers to cancel; on later screens it steps to the previous screen, and on the first
            // screen it offers to cancel again.
            if (current_screens.size() == 0)
                DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the vehicle lookup?",
                            new DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    exit_cancel();
                                }
                            }, AlertType.two_button);
            else if (selected_screen > 0) {
                // For example, from the third screen (index 2) back shows index 1.
                selected_screen--;
                showSelectedScreen();
            } else
                DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the vehicle lookup?",
                        new DialogButtonClick() {
                            @Override
                            public void onClick() {
                                exit_cancel();
                            }
                        }, AlertType.two_button);
        }
    }

    /**
     * On confirmation this hides the skip button, clears the thread's activity reference so a late
     * server result is dropped, and calls processLookup(null) to build screens from local data.
     * Because the reference is already null, processLookup does not show the lookup-failed dialog
     * for a deliberate skip, and a hidden skip button also ends the wait loop in exit_confirm.
     */
    public void skipRealtime() {
        DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the vehicle lookup?",
                new DialogButtonClick() {
                    @Override
                    public void onClick() {
                        // Screens already exist when the lookup finished while this dialog was open.
                        if (current_screens.size() > 0)
                            return;
                        findViewById(R.id.activity_vehicle_lookup_skip_realtime).setVisibility(View.GONE);
                        vehicleLookupThread.setLookup(null);
                        processLookup(null);
                    }
                }, AlertType.two_button);
    }
    /**
     * Moving forward from the last screen ends the session; with three screens, forward at index 2
     * calls exit_confirm, otherwise the index advances by one.
     */
    private void onForwardPressed() {
        if (selected_screen == current_screens.size() - 1)
            exit_confirm();
        else {
            selected_screen++;
            showSelectedScreen();
        }
    }

    /**
     * Switches the dialog from the progress layout to the list layout once results are ready,
     * creates the adapter, and wires both bottom buttons. It must run before showSelectedScreen,
     * which uses list, label, listAdapter and the buttons set here.
     */
    private void setupList() {

        //Make the dialog fill the screen
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        //Unhide the top elements, hide the progress layout
        content.setVisibility(View.VISIBLE);
        bottom_action_bar.setVisibility(View.VISIBLE);
        progress_layout.setVisibility(View.GONE);

        // The adapter is given the row label id, but its getView inflates its own row layout and
        // fills that label itself.
        listAdapter = new VehicleLookupAdapter(VehicleLookup.this, R.id.activity_vehicle_lookup_row_label);

        //Setup the dialog elements
        label = findViewById(R.id.activity_vehicle_lookup_content_picklist_prompt);
        list = findViewById(R.id.activity_vehicle_lookup_content_list_view);
        list.setAdapter(listAdapter);

        //Setup the bottom bar elements
        bottom_action_bar_left_button = findViewById(R.id.bottom_action_bar_button_left);
        // The left button just calls onBackPressed, so it behaves exactly like the hardware back
        // key.
        bottom_action_bar_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bottom_action_bar_right_button = findViewById(R.id.bottom_action_bar_button_right);
        // Three detail views trigger an assignment prompt: an opened permit (with permitid set),
        // an opened timing entry and an opened pass. Both answers of each prompt advance to the
        // next screen; any other state simply moves forward.
        bottom_action_bar_right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (current_screens.get(selected_screen) == SCREEN.show_permits && showing_details && permitid != -1) {
                    // Cleared before the dialog opens, so whichever answer is chosen the next
                    // screen starts in summary mode.
                    showing_details = false;

                    DialogHelper.showConfirmDialog(VehicleLookup.this, "Confirm", "Do you want to assign this permit to the current ticket?",
                            new DialogButtonClick() {
                                @Override
                                public void onClick() {

                                    // After setting the id, the realtime permits are searched for
                                    // a matching entry to fill the permit object and number. The
                                    // loop does not stop at a match, so if several entries share
                                    // the id the last one wins.
                                    ticket.permitid = permitid;

                                    //If the RealtimePermit object for this permit was not looked up
                                    //try to find it here
                                    if (ticket.realtime_permit == null && ticket.realtime_vehicle != null
                                            && ticket.realtime_vehicle.Permits != null) {

                                        for (RealtimePermit permit : ticket.realtime_vehicle.Permits) {
                                            if (permit.permitid == ticket.permitid) {
                                                ticket.realtime_permit = permit;
                                                ticket.PermitNumber = ticket.realtime_permit.Number;
                                            }
                                        }
                                    }

                                    //If we still don't have a permit number, but a permitid has been
                                    //assigned, try to find the permit and set it
                                    if (ticket.PermitNumber == null)
                                        ticket.PermitNumber = com.garroro.aimsmobile.algorithms.PermitLookup.GetPermitNumber(ticket.permitid);

                                    onForwardPressed();
                                }
                            }, new DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    onForwardPressed();
                                }
                            });

                } else if(current_screens.get(selected_screen) == SCREEN.show_timings && showing_details) {
                    showing_details = false;

                    if(timingEntry != null) {
                        DialogHelper.showConfirmDialog(VehicleLookup.this, "Confirm", "Do you want to assign this timing information to the current ticket?",
                                new DialogButtonClick() {
                                    @Override
                                    public void onClick() {

                                        // Elapsed time is now minus the chalk time in
                                        // milliseconds; an entry chalked 90 minutes ago gives
                                        // 5,400,000.
                                        ticket.timeCheckInfo.chalkTime = timingEntry.ChalkTime;
                                        ticket.timeCheckInfo.setElapsedTime(new Date().getTime() - timingEntry.ChalkTime.getTime());

                                        ticket.timingEntryGUID = timingEntry.guid;

                                        // These location fields overwrite whatever the ticket
                                        // already had, along with the stem positions below.
                                        ticket.Location.locationid = timingEntry.locationid;
                                        ticket.Location.Street = timingEntry.Location;
                                        ticket.Location.directionid = timingEntry.directionid;
                                        ticket.Location.precinctid = timingEntry.precinctid;
                                        ticket.Location.BlockNumber = timingEntry.blocknumber;
                                        ticket.Location.MeterNumber = timingEntry.meternumber;

                                        ticket.Vehicle.StemPosition1 = timingEntry.Stem1;
                                        ticket.Vehicle.StemPosition2 = timingEntry.Stem2;

                                        onForwardPressed();
                                    }
                                }, new DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        onForwardPressed();
                                    }
                                });
                    } else
                        onForwardPressed();

                } else if(current_screens.get(selected_screen) == SCREEN.show_passes && showing_details) {
                    showing_details = false;

                    // A pass without an expiration date gets no prompt. The expiration becomes the
                    // pass chalk time, so elapsed time is negative while the pass is still valid:
                    // expiring in 10 minutes gives -600,000 ms.
                    if(pass != null && pass.ExpirationDate != null) {
                        DialogHelper.showConfirmDialog(VehicleLookup.this, "Confirm", "Do you want to assign this pass to the current ticket?",
                                new DialogButtonClick() {
                                    @Override
                                    public void onClick() {

                                        ticket.passInfo.chalkTime = pass.ExpirationDate;
                                        ticket.passInfo.setElapsedTime(new Date().getTime() - pass.ExpirationDate.getTime());

                                        onForwardPressed();
                                    }
                                }, new DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        onForwardPressed();
                                    }
                                });
                    } else
                        onForwardPressed();

                } else
                    onForwardPressed();
            }
        });
    }

    /**
     * Appends screens in a fixed order: contact, registered owner, categories, warnings, alert
     * comments, tickets, tows, permits, timings and passes. Each is added only when its config
     * setting allows it and there is data to show, from the realtime result or, for most screens,
     * from local data. The list is appended to without clearing.
     */
    private void setActiveScreens() {

        // With lookups disabled the list stays empty, so processLookup moves straight to
        // exit_confirm and reports no results.
        if (Config.isFieldEnabled(DataFields.VEH_LOOKUP_DISABLED)) {
            //Add no screens to the list

        } else {

            //Check to see if supposed to display Contact Info.
            if (Config.isFieldEnabled(DataFields.VEH_LOOKUP_CONTACT) && ticket.realtime_vehicle != null && ticket.realtime_vehicle.Contact != null)
                current_screens.add(SCREEN.show_contact);

            //Check to see if supposed to display Registered Owner Info.
            if (Config.isFieldEnabled(DataFields.VEH_LOOKUP_RO) && ticket.realtime_vehicle != null && ticket.realtime_vehicle.Contact != null)
                current_screens.add(SCREEN.show_registered_owner);

            //Check to see if supposed to display Account Categories
            if (Config.isFieldEnabled(DataFields.VEH_LOOKUP_CATEGORIES) &&
                    (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Categories != null && ticket.realtime_vehicle.Categories.length > 0))
                current_screens.add(SCREEN.show_categories);

            //Check to see if supposed to display Vehicle Warnings
            if (!Config.isFieldEnabled(DataFields.VEH_LOOKUP_WARNINGS_DISABLED) && ((ticket.realtime_vehicle != null && ticket.realtime_vehicle.Warnings != null && ticket.realtime_vehicle.Warnings.length > 0)
                        || com.garroro.aimsmobile.algorithms.VehicleLookup.getVehicleWarnings(ticket.Vehicle).length > 0))
                current_screens.add(SCREEN.show_warnings);

            //Check to see if supposed to display Vehicle Alert Comments
            if(!Config.isFieldEnabled(DataFields.VEH_LOOKUP_ALERT_COMMENTS) && new Version().isGreaterThanOrEqual("9.0.7.38"))
                if((ticket.realtime_vehicle != null && ticket.realtime_vehicle.AlertComments != null && ticket.realtime_vehicle.AlertComments.length > 0)
                            || com.garroro.aimsmobile.algorithms.VehicleLookup.getVehicleAlertComments(ticket.Vehicle).length > 0)
                    current_screens.add(SCREEN.show_alert_comments);

            //Check to see if supposed to display Vehicle Tickets
            if (!Config.isFieldEnabled(DataFields.VEH_LOOKUP_TICKETS_DISABLED) && ((ticket.realtime_vehicle != null && ticket.realtime_vehicle.Tickets != null && ticket.realtime_vehicle.Tickets.length > 0)
                        || GetTickets.getTicketsOnVehicle(ticket.Vehicle).length > 0))
                current_screens.add(SCREEN.show_tickets);

            //Check to see if supposed to display Vehicle Tows
            if (!Config.isFieldEnabled(DataFields.VEH_LOOKUP_TOWS_DISABLED) && ((ticket.realtime_vehicle != null && ticket.realtime_vehicle.Tows != null && ticket.realtime_vehicle.Tows.length > 0)
                        || GetTows.getTowsOnVehicle(ticket.Vehicle).length > 0))
                current_screens.add(SCREEN.show_tows);

            //Check to see if supposed to display Vehicle Permits
            if (!Config.isFieldEnabled(DataFields.VEH_LOOKUP_PERMITS_DISABLED)) {

                // Realtime permits are preferred; the local fallback needs
                // ticket.Vehicle.vehicleid, which processLookup sets from the realtime result or
                // from local data.
                if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Permits != null && ticket.realtime_vehicle.Permits.length > 0)
                    current_screens.add(SCREEN.show_permits);

                else if (ticket.Vehicle.vehicleid != null &&
                        com.garroro.aimsmobile.algorithms.PermitLookup.getPermitIdsOnVehicle(ticket.Vehicle.vehicleid).length > 0)
                    current_screens.add(SCREEN.show_permits);
            }

            //Check to see if the user should be prompted to select a timing point for the vehicle
            if(!Config.isFieldEnabled(DataFields.VEH_LOOKUP_TIMING_DISABLED) && ticket.timeCheckInfo.chalkTime == null) {

                // Timings are offered only while the ticket has no chalk time. Realtime timing
                // entries count only when realtime data upload is enabled; the local search below
                // runs only when the realtime result carries no timing entries, so entries present
                // with upload disabled add no timings screen.
                if (RealtimeAlarm.isRealtimeDataUploadEnabled(this) && ticket.realtime_vehicle != null && ticket.realtime_vehicle.TimingEntries != null && ticket.realtime_vehicle.TimingEntries.length > 0)
                    current_screens.add(SCREEN.show_timings);
                else if (ticket.Vehicle.hasPlateStateSet() || ticket.Vehicle.hasVINSet()) {

                    //No realtime timing entries were found, so lookup timing entries by plate and state
                    if (ticket.realtime_vehicle == null || ticket.realtime_vehicle.TimingEntries == null || ticket.realtime_vehicle.TimingEntries.length == 0) {

                        // The local search's result is read from ticket.Vehicle.Entries
                        // afterwards, which is also what the timings screen lists in its local
                        // branch.
                        com.garroro.aimsmobile.algorithms.VehicleLookup.getPossibleTimingLocationsOnVehicle(this, ticket.Vehicle);

                        //If we did find timings, display them
                        if (ticket.Vehicle.Entries != null && ticket.Vehicle.Entries.length > 0)
                            current_screens.add(SCREEN.show_timings);
                    }
                }
            }

            //Check to see if we should display vehicle pass information...
            if(!Config.isFieldEnabled(DataFields.VEH_LOOKUP_PASSES_DISABLED))
                if(Config.isFieldEnabled(DataFields.PASSES_ENABLED) || Config.isFieldEnabled(DataFields.WHOOSH_ENABLED))
                    if(Licensing.ValidEnforcementAPILicense())
                        if(ticket.realtime_vehicle != null && ticket.realtime_vehicle.Passes != null && ticket.realtime_vehicle.Passes.length > 0)
                            current_screens.add(SCREEN.show_passes);

        }

    }

    /**
     * Resets the shared list and label, then fills them for current_screens[selected_screen].
     * Summary rows come first; for screens with a click listener, tapping a row replaces the rows
     * with that item's details in the same list and sets showing_details, and back calls this
     * method again to rebuild the summary.
     */
    private void showSelectedScreen() {
        listAdapter.clear();
        // Dropping the old listener keeps taps on the new rows from running the previous screen's
        // handler.
        list.setOnItemClickListener(null);
        label.setText("");

        bottom_action_bar_left_button.setVisibility(View.VISIBLE);
        bottom_action_bar_right_button.setVisibility(View.VISIBLE);

        //Get the currently selected screen
        SCREEN current_screen = current_screens.get(selected_screen);

        //Show Contact Info Screen
        if (current_screen == SCREEN.show_contact) {

            label.setText("Contact Information:");

            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Contact != null) {

                // The helper turns the contact into picklist items; only each item's Description
                // is shown.
                PicklistItems.PicklistItem[] items = RealtimeHelpers.getVehicleContact(ticket.realtime_vehicle);

                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);
            }

            //Show Registered Owner Info Screen
        } else if (current_screen == SCREEN.show_registered_owner) {

            label.setText("Registered Owner:");

            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Contact != null) {

                PicklistItems.PicklistItem[] items = RealtimeHelpers.getVehicleRO(ticket.realtime_vehicle);

                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);
            }

            //Show the Account Categories Screen
        } else if (current_screen == SCREEN.show_categories) {

            label.setText("Account Categories:");

            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Categories != null
                    && ticket.realtime_vehicle.Categories.length > 0) {

                for (String item : ticket.realtime_vehicle.Categories)
                    listAdapter.add(item);
            }

            //Show the Vehicle Warnings Screen
        } else if (current_screen == SCREEN.show_warnings) {

            label.setText("Vehicle Warnings:");

            // Realtime warnings are shown when present; otherwise the locally found warnings that
            // let setActiveScreens add this screen are listed.
            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Warnings != null
                    && ticket.realtime_vehicle.Warnings.length > 0) {

                PicklistItems.PicklistItem[] warnings = RealtimeHelpers.getVehicleWarnings(ticket.realtime_vehicle);
                for (PicklistItems.PicklistItem warning : warnings)
                    listAdapter.add(warning.Description);

            } else {
                for (PicklistItems.PicklistItem warning : com.garroro.aimsmobile.algorithms.VehicleLookup.getVehicleWarnings(ticket.Vehicle))
                    listAdapter.add(warning.Description);
            }

            //Show the Vehicle alert comments Screen
        } else if (current_screen == SCREEN.show_alert_comments) {

            label.setText("Vehicle Alerts:");

            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.AlertComments != null
                    && ticket.realtime_vehicle.AlertComments.length > 0) {

                PicklistItems.PicklistItem[] alerts = RealtimeHelpers.getVehicleAlertComments(ticket.realtime_vehicle);
                // Line breaks are stripped so each alert stays on one row.
                for (PicklistItems.PicklistItem alert : alerts)
                    listAdapter.add(alert.Description.replace("\n", "").replace("\r", ""));

            } else {
                for (PicklistItems.PicklistItem alert : com.garroro.aimsmobile.algorithms.VehicleLookup.getVehicleAlertComments(ticket.Vehicle))
                    listAdapter.add(alert.Description.replace("\n", "").replace("\r", ""));
            }

            //Show the Vehicle Tickets Screen
        } else if (current_screen == SCREEN.show_tickets) {
            label.setText("Vehicle Tickets:");

            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Tickets != null && ticket.realtime_vehicle.Tickets.length > 0) {

                PicklistItems.PicklistItem[] items = RealtimeHelpers.getVehicleTickets(ticket.realtime_vehicle);

                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);

                // Position is used directly as an index into the realtime Tickets array, so rows
                // are taken to follow that array's order; the length check ignores taps beyond it.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (ticket.realtime_vehicle.Tickets.length > position) {

                            listAdapter.clear();
                            list.setOnItemClickListener(null);

                            PicklistItems.PicklistItem[] items = RealtimeHelpers.getVehicleTicketInfo(ticket.realtime_vehicle.Tickets[position]);
                            for (PicklistItems.PicklistItem item : items) {
                                listAdapter.add(item.Description);
                            }
                            showing_details = true;
                        }
                    }
                });

            } else {
                // Each locally stored ticket number is resolved to its ticket and listed by
                // number.
                for (String tickets : GetTickets.getTicketsOnVehicle(ticket.Vehicle)) {
                    Ticket lookup = GetTickets.GetTicketByNumber(tickets);
                    listAdapter.add("Ticket #: " + lookup.Number);
                }

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        listAdapter.clear();
                        list.setOnItemClickListener(null);

                        // getTicketsOnVehicle is called again and indexed by row position, so the
                        // mapping holds while both calls return the same order. The local variable
                        // shadows the field, so VehicleLookup.this.ticket is needed to reach the
                        // vehicle.
                        Ticket ticket = GetTickets.GetTicketByNumber(GetTickets.getTicketsOnVehicle(VehicleLookup.this.ticket.Vehicle)[position]);
                        for (PicklistItems.PicklistItem item : GetTickets.GetTicketSummary(ticket, DataFields.allTicketFields, true, null)) {
                            listAdapter.add(item.Description);
                        }
                        showing_details = true;
                    }
                });

            }

            //Show the Vehicle Tows Screen
        } else if (current_screen == SCREEN.show_tows) {

            label.setText("Vehicle Boots/Tows:");

            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Tows != null && ticket.realtime_vehicle.Tows.length > 0) {

                PicklistItems.PicklistItem[] items = RealtimeHelpers.getVehicleTows(ticket.realtime_vehicle);

                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Same direct mapping as for tickets: row position indexes the realtime
                        // Tows array.
                        if (ticket.realtime_vehicle.Tows.length > position) {

                            listAdapter.clear();
                            list.setOnItemClickListener(null);

                            PicklistItems.PicklistItem[] items = RealtimeHelpers.getVehicleTowInfo(ticket.realtime_vehicle.Tows[position]);
                            for (PicklistItems.PicklistItem item : items) {
                                listAdapter.add(item.Description);
                            }
                            showing_details = true;
                        }
                    }
                });

            } else {
                // Only tow numbers that resolve to a Tow get a row, so this list, not the raw
                // array from getTowsOnVehicle, maps row positions back to tows.
                final List<String> tow_numbers = new ArrayList<>();
                for (String tow : GetTows.getTowsOnVehicle(ticket.Vehicle)) {
                    Tow lookup = GetTows.getNewTowByNumber(tow);

                    if (lookup != null) {
                        String status = "";
                        try {
                            // Status text comes from the TowStatus table; any failure leaves it
                            // empty, giving a row like "Boot/Tow #: 123, ".
                            status = (String) DataFiles.TowStatus.Select(lookup.statusid, "DESCRIPTION")[0];
                        } catch (Exception ignored) {
                        }

                        listAdapter.add("Boot/Tow #: " + lookup.Number + ", " + status);
                        tow_numbers.add(tow);
                    }
                }

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        listAdapter.clear();
                        list.setOnItemClickListener(null);

                        // The position is mapped back through the tow numbers that got a row.
                        Tow tow = GetTows.getNewTowByNumber(tow_numbers.get(position));
                        for (PicklistItems.PicklistItem item : GetTows.GetTowSummary(tow, DataFields.allTowFields, true, null)) {
                            listAdapter.add(item.Description);
                        }
                        showing_details = true;
                    }
                });

            }

        } else if (current_screen == SCREEN.show_permits) {

            // Entering this screen, including by going back to it, clears any permit assigned
            // earlier, so an assignment survives only through the right button's confirmation.
            ticket.permitid = null;
            label.setText("Vehicle Permits:");

            if(ticket.realtime_vehicle != null && ticket.realtime_vehicle.Permits != null && ticket.realtime_vehicle.Permits.length > 0) {

                PicklistItems.PicklistItem[] items = RealtimeHelpers.getSimplePermitInfos(ticket.realtime_vehicle.Permits);
                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (ticket.realtime_vehicle.Permits != null && ticket.realtime_vehicle.Permits.length > position) {

                            listAdapter.clear();
                            list.setOnItemClickListener(null);

                            RealtimePermit permit = ticket.realtime_vehicle.Permits[position];
                            // Set as soon as details open, which is what enables the assignment
                            // prompt on the right button.
                            permitid = permit.permitid;

                            // A permit marked as a warning triggers a beep, a vibration and a
                            // one-button dialog; its details are still shown underneath.
                            if (Config.isFieldEnabled(DataFields.WARNING_IF_PERMIT_NOT_FOUND) && permit.Warning) {
                                PhoneUtils.negative_beep(500);
                                PhoneUtils.vibrate(VehicleLookup.this);

                                //Set a dialog that diplays a warning message...
                                DialogHelper.showConfirmDialog(VehicleLookup.this, "Warning", "This permit is marked as a warning!",
                                        new DialogButtonClick() {
                                            @Override
                                            public void onClick() {
                                            }
                                        }, AlertType.one_button);
                            }

                            PicklistItems.PicklistItem[] items = RealtimeHelpers.getPermitInfo(permit);
                            for (PicklistItems.PicklistItem item : items) {
                                listAdapter.add(item.Description);
                            }
                            showing_details = true;
                        }
                    }
                });

            } else if (ticket.Vehicle.vehicleid != null) {

                // Realtime permits are absent here, so permits linked to the vehicle id are read
                // from local data; item values carry the permit ids used by the click handler.
                PicklistItems.PicklistItem[] items = com.garroro.aimsmobile.algorithms.PermitLookup.GetSimplePermitInfos(
                        com.garroro.aimsmobile.algorithms.PermitLookup.getPermitIdsOnVehicle(ticket.Vehicle.vehicleid));
                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);

                // If no local permit produced a row the screen is skipped; when it is the last
                // screen this ends the session through exit_confirm. The return leaves no listener
                // attached.
                if (listAdapter.isEmpty()) {
                    onForwardPressed();
                    return;
                }

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        listAdapter.clear();
                        list.setOnItemClickListener(null);

                        // The position is mapped back through the permits that got a row.
                        int permit_id = items[position].Value;


                        // The local permit object is only loaded when the warning setting is on,
                        // since it is needed only for its Warning flag.
                        if (Config.isFieldEnabled(DataFields.WARNING_IF_PERMIT_NOT_FOUND)) {
                            Permit permit = com.garroro.aimsmobile.algorithms.PermitLookup.getPermitObject(permit_id);

                            if (permit != null && permit.Warning) {
                                PhoneUtils.negative_beep(500);
                                PhoneUtils.vibrate(VehicleLookup.this);

                                //Set a dialog that diplays a warning message...
                                DialogHelper.showConfirmDialog(VehicleLookup.this, "Warning", "This permit is marked as a warning!",
                                        new DialogButtonClick() {
                                            @Override
                                            public void onClick() {
                                            }
                                        }, AlertType.one_button);
                            }
                        }

                        permitid = permit_id;

                        PicklistItems.PicklistItem[] items = com.garroro.aimsmobile.algorithms.PermitLookup.GetPermitInfo(permit_id);
                        for (PicklistItems.PicklistItem item : items) {
                            listAdapter.add(item.Description);
                        }
                        showing_details = true;
                    }
                });
            }

        } else if (current_screen == SCREEN.display_permit_info) {
            // Shows the permit already assigned to the ticket, preferring the realtime permit and
            // otherwise looking it up locally by id; an empty local result skips to the next
            // screen.
            label.setText("Permit Info:");
            listAdapter.clear();

            if (ticket.realtime_permit != null) {

                PicklistItems.PicklistItem[] items = RealtimeHelpers.getPermitInfo(ticket.realtime_permit);

                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);

            } else if (ticket.permitid != null) {

                PicklistItems.PicklistItem[] items = com.garroro.aimsmobile.algorithms.PermitLookup.GetPermitInfo(ticket.permitid);

                if (items.length == 0) {
                    onForwardPressed();
                    return;
                }

                for (PicklistItems.PicklistItem item : items)
                    listAdapter.add(item.Description);
            }

            //If a realtime is not available, check for timing locations
        } else if(current_screen == SCREEN.show_timings) {

            // Rows read "location at chalk time" using the configured date pattern; a new
            // SimpleDateFormat is built for each row.
            label.setText("Vehicle Timings:");
            listAdapter.clear();

            //Show all of the timing locations for this vehicle
            if(RealtimeAlarm.isRealtimeDataUploadEnabled(this) && ticket.realtime_vehicle != null && ticket.realtime_vehicle.TimingEntries != null && ticket.realtime_vehicle.TimingEntries.length > 0) {

                for(TimingEntry entry : ticket.realtime_vehicle.TimingEntries) {
                    String timingString = entry.getLocation() + " at ";
                    timingString += new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(entry.ChalkTime);

                    listAdapter.add(timingString);
                }

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        listAdapter.clear();
                        list.setOnItemClickListener(null);

                        // Row position indexes TimingEntries directly, matching the order the rows
                        // were added above.
                        TimingEntry entry = ticket.realtime_vehicle.TimingEntries[position];

                        listAdapter.add("Unit " + entry.UnitID);

                        //Set the officer's badge number
                        try {

                            // The badge number is found by a binary search on AGENCYID and BADGEID
                            // in the badge table; any failure, including no matching row, just
                            // leaves out the badge row.
                            DataFile.DataFileTable table = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", entry.agencyid, "BADGEID", entry.badgeid),
                                                                                        new String[]{"AGENCYID", "BADGEID"}, new String[]{"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1);

                            listAdapter.add("Badge " + (String) table.rows[0].getField("BADGENUMBER").getValue());

                        } catch(Exception ignored) {}

                        listAdapter.add("Plate Number: " + entry.platenumber);

                        try {
                            // The state code is looked up by stateid; if that fails the row is
                            // omitted.
                            listAdapter.add("State: " + DataFiles.States.Select(entry.stateid, "CODE", 1)[0]);
                        } catch(Exception ignored) {}

                        if(entry.Stem1 != null)
                            listAdapter.add("Stem 1: " + entry.Stem1);
                        if(entry.Stem2 != null)
                            listAdapter.add("Stem 2: " + entry.Stem2);

                        listAdapter.add("Location: " + entry.Location);
                        listAdapter.add("Chalk Time: " + entry.ChalkTime);

                        //Add the elapsed time to the info list
                        listAdapter.add("Elapsed Time: " + Misc.calculateElapsedTime(entry.getElapsedTime()));

                        //Indicate if this timing entry has been ticketed
                        if(entry.Ticketed)
                            listAdapter.add("This timing entry has been ticketed!");

                        // Remembering the entry lets the right button offer to assign it once the
                        // user moves forward.
                        timingEntry = entry;
                        showing_details = true;
                    }
                });

            //Try looking up vehicle timings by plate and state
            } else {
                // Lists the entries found by the local search in setActiveScreens.
                if(ticket.Vehicle.Entries.length > 0) {

                    for (TimingEntry entry : ticket.Vehicle.Entries) {
                        String timingString = entry.getLocation() + " at ";
                        timingString += new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(entry.ChalkTime);

                        listAdapter.add(timingString);
                    }

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            listAdapter.clear();
                            list.setOnItemClickListener(null);

                            TimingEntry entry = ticket.Vehicle.Entries[position];

                            listAdapter.add("Unit " + entry.UnitID);

                            //Set the officer's badge number
                            try {

                                DataFile.DataFileTable table = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", entry.agencyid, "BADGEID", entry.badgeid),
                                        new String[]{"AGENCYID", "BADGEID"}, new String[]{"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1);

                                listAdapter.add("Badge " + (String) table.rows[0].getField("BADGENUMBER").getValue());

                            } catch(Exception ignored) {}

                            // Local entries may have been found by VIN without a plate, so plate
                            // and state are shown only when a plate exists and the VIN only when
                            // one is present.
                            if(!StringUtils.isNullOrEmpty(entry.platenumber)) {
                                listAdapter.add("Plate Number: " + entry.platenumber);

                                try {
                                    listAdapter.add("State: " + DataFiles.States.Select(entry.stateid, "CODE", 1)[0]);
                                } catch (Exception ignored) {
                                }
                            }

                            if(!StringUtils.isNullOrEmpty(entry.vin))
                                listAdapter.add("VIN: " + entry.vin);
                            if(entry.Stem1 != null)
                                listAdapter.add("Stem 1: " + entry.Stem1);
                            if(entry.Stem2 != null)
                                listAdapter.add("Stem 2: " + entry.Stem2);

                            listAdapter.add("Location: " + entry.Location);
                            listAdapter.add("Chalk Time: " + entry.ChalkTime);

                            //Add the elapsed time to the info list
                            listAdapter.add("Elapsed Time: " + Misc.calculateElapsedTime(entry.getElapsedTime()));

                            //Indicate if this timing entry has been ticketed
                            if (entry.Ticketed)
                                listAdapter.add("This timing entry has been ticketed!");

                            timingEntry = entry;
                            showing_details = true;
                        }
                    });
                }
            }
        } else if(current_screen == SCREEN.show_passes) {

            label.setText("Vehicle Passes:");
            listAdapter.clear();

            //Show all of the passes for this vehicle
            if (ticket.realtime_vehicle != null && ticket.realtime_vehicle.Passes != null && ticket.realtime_vehicle.Passes.length > 0) {
                // Chained AIMSMOBILEPAY passes for one plate, where each was bought exactly when
                // the previous one expired, are collapsed into the latest pass with its purchase
                // date moved back to the start of the chain. Example: A 8:00-9:00, B 9:00-10:00, C
                // 10:00-11:00. A is added first; B finds A, drops it and takes 8:00; C finds B
                // (now starting 8:00), drops it and takes 8:00, leaving only C, 8:00 to 11:00.
                final List<VehiclePassItem> passes = new ArrayList<>();

                //Merge chained AIMSMOBILEPAY passes into the latest one, skipping the earlier ones
                List<Integer> indexesToToss = new ArrayList<>();
                int index = 0;
                // The merge rewrites PurchaseDate on elements of the array returned by CloneArray,
                // and all indexes refer to that array.
                VehiclePassItem[] accuratePasses = VehiclePassItem.CloneArray(ticket.realtime_vehicle.Passes);

                for(VehiclePassItem vpi: accuratePasses) {
                    // Passes already marked as an earlier link of a chain are skipped, whatever
                    // their zone type.
                    if(vpi.ZoneTypeCode != null && vpi.ZoneTypeCode.equals("AIMSMOBILEPAY") && !indexesToToss.contains(index)) {
                        int i = 0;

                        VehiclePassItem pass = vpi;
                        Date startDt = pass.PurchaseDate;

                        do {
                            VehiclePassItem temp = accuratePasses[i];

                            //Look for a pass that expired when the current one was purchased
                            if(temp.ZoneTypeCode != null && temp.ZoneTypeCode.equals("AIMSMOBILEPAY") && pass.PlateNumber.equals(temp.PlateNumber) && pass.PurchaseDate.equals(temp.ExpirationDate)) {
                                indexesToToss.add(i);
                                // An earlier pass may already be listed, so it is taken out again.
                                passes.remove(temp);
                                startDt = temp.PurchaseDate;
                                pass = temp;

                                // Setting -1 makes the next increment restart the scan at 0, so
                                // each step back searches the whole array for the link before it;
                                // the loop ends when a full scan finds no earlier link.
                                i = -1;
                            }
                            i++;
                        } while (i != accuratePasses.length);

                        vpi.PurchaseDate = startDt;
                        passes.add(vpi);
                    }
                    else if(!indexesToToss.contains(index))
                        passes.add(vpi);

                    index++;
                }



                // Rows show zone and status, in the order of the merged passes list, which the
                // click handler indexes by position.
                for(VehiclePassItem pass: passes)
                    listAdapter.add("Zone " + pass.ZoneDesc + ": " + pass.StatusCode);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        listAdapter.clear();
                        list.setOnItemClickListener(null);

                        // This assigns the field, not a loop variable, so the right button can
                        // offer the selected pass.
                        pass = passes.get(position);

                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

                        // Dates use the locale's short date and time formats; a missing date shows
                        // "n/a".
                        String purchaseDateDisplayString = pass.PurchaseDate != null ? dateFormat.format(pass.PurchaseDate) + " " + timeFormat.format(pass.PurchaseDate) : "n/a";
                        String expirationDateDisplayString = pass.ExpirationDate != null ? dateFormat.format(pass.ExpirationDate) + " " + timeFormat.format(pass.ExpirationDate) : "n/a";
                        Long timeRemaining = pass.getTimeRemaining();
                        // A null time remaining is shown as "Current".
                        String timeRemainingDisplayString = timeRemaining == null ? "Current" : DateUtils.getDisplayTimeRemaining(timeRemaining);

                        listAdapter.add("Zone: " + pass.ZoneDesc);
                        listAdapter.add("Plate #: " + pass.PlateNumber);
                        listAdapter.add("Purchase Date: " + purchaseDateDisplayString);
                        listAdapter.add("Expiration Date: " + expirationDateDisplayString);
                        listAdapter.add("Time Remaining: " + timeRemainingDisplayString);
                        listAdapter.add("Status: " + pass.StatusCode);

                        showing_details = true;
                    }
                });
            }
        }
    }

    /**
     * The realtime vehicle lookup has completed...
     */
    private void processLookup(RealtimeVehicle lookup) {

        //Store the realtime vehicle internally
        if (lookup != null)
            this.ticket.realtime_vehicle = lookup;

        //Update the aggregate data...
        if (lookup != null && lookup.PlateNumber != null && lookup.VIN != null) {

            // The vehicle id and search count are taken from the result only when it has both a
            // plate and a VIN; the count is keyed by the plate, or by the VIN when the plate is an
            // empty string. Otherwise the vehicle id is filled from local data.
            ticket.Vehicle.vehicleid = lookup.vehicleid;

            if (!StringUtils.isNullOrEmpty(lookup.PlateNumber)) {
                com.garroro.aimsmobile.algorithms.VehicleLookup.IncrementSearchCount(lookup.PlateNumber, false);
            } else {
                com.garroro.aimsmobile.algorithms.VehicleLookup.IncrementSearchCount(lookup.VIN, false);
            }

        } else
            // populate the vehicle id from local data
            if(ticket != null && ticket.Vehicle != null)
                com.garroro.aimsmobile.algorithms.VehicleLookup.populateVehicleID(ticket.Vehicle, true);

        // Populate basic vehicle information from realtime lookup
        if (this.ticket.realtime_vehicle != null) {
            // A realtime result fills the vehicle details and keeps the permit number in step with
            // any realtime permit; without one, vehicle details come from local data.
            RealtimeHelpers.populateVehicleInfo(this.ticket.Vehicle, this.ticket.realtime_vehicle);

            this.ticket.PermitNumber = ticket.realtime_permit != null ? ticket.realtime_permit.Number : ticket.PermitNumber;

            // Otherwise populate vehicle information from local data
        } else {
            com.garroro.aimsmobile.algorithms.VehicleLookup.populateVehicleInfo(this.ticket.Vehicle);
        }

        // The failure dialog appears only when the setting is on, no result arrived and the thread
        // reference is still set, which rules out a user skip. Screens are built only after the
        // dialog is dismissed.
        if (Config.isFieldEnabled(DataFields.REALTIME_LOOKUP_ERROR) && lookup == null && vehicleLookupThread.getLookup() != null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showConfirmDialog(
                            VehicleLookup.this,
                            "Lookup Failed",
                            "Unable to connect to AIMS Server to perform realtime lookup on the vehicle. Please check internet connectivity and try again.",
                            new DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    // Same continuation as the normal path below: an empty screen
                                    // list ends the session, otherwise the list view is set up and
                                    // the first screen is shown.
                                    setActiveScreens();

                                    if (current_screens.size() == 0)
                                        exit_confirm();
                                    else {
                                        setupList();
                                        showSelectedScreen();
                                    }
                                }
                            }
                    );
                }
            });

        } else {
            setActiveScreens();

            // Warns when the server returned a vehicle with no contact and no categories, passes,
            // permits, tickets, tows, timing entries or warnings; alert comments are not part of
            // this check. Screens appear after the warning is dismissed.
            if (Config.isFieldEnabled(DataFields.REALTIME_LOOKUP_NO_VEHICLE_FOUND_WARNING)
                    && lookup != null
                    && (lookup.Contact == null)
                    && (lookup.Categories == null || lookup.Categories.length == 0)
                    && (lookup.Passes == null || lookup.Passes.length == 0)
                    && (lookup.Permits == null || lookup.Permits.length == 0)
                    && (lookup.Tickets == null || lookup.Tickets.length == 0)
                    && (lookup.Tows == null || lookup.Tows.length == 0)
                    && (lookup.TimingEntries == null || lookup.TimingEntries.length == 0)
                    && (lookup.Warnings == null || lookup.Warnings.length == 0)) {

                DialogHelper.showConfirmDialog(
                        VehicleLookup.this,
                        "No Vehicle Found in AIMS",
                        "Vehicle was not found in AIMS during the realtime lookup",
                        new DialogButtonClick() {
                            @Override
                            public void onClick() {
                                if (current_screens.size() == 0)
                                    exit_confirm();
                                else {
                                    setupList();
                                    showSelectedScreen();
                                }
                            }
                        }
                );
            } else {
                // With no screens the activity returns at once, and exit_confirm marks the result
                // as having no results.
                if (current_screens.size() == 0)
                    exit_confirm();
                else {
                    setupList();
                    showSelectedScreen();
                }
            }
        }
    }

    /**
     * Clearing the reference first means a late server result is dropped instead of rebuilding
     * screens on a finishing activity; the cancel result carries no ticket.
     */
    private void exit_cancel() {
        this.vehicleLookupThread.setLookup(null);

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Ends the session with the ticket as the result.
     */
    private void exit_confirm() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);

        this.vehicleLookupThread.setLookup(null);

        Intent intent = new Intent();
        // ClearRealtimeObjects runs on the ticket before it is put into the result intent.
        ticket.ClearRealtimeObjects();
        intent.putExtra("ticket", ticket);

        // Tells the caller that no screen had anything to show.
        if (current_screens.size() == 0)
            intent.putExtra("no_results_found", true);

        setResult(RESULT_OK, intent);

        // If the "timingThreadRunning" preference is set, finishing is deferred to a thread that
        // checks every 500 ms and finishes once the flag clears or the skip-realtime button is no
        // longer shown, for example after skipRealtime hides it.
        if(!prefs.getBoolean("timingThreadRunning", false)) {
            finish();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(prefs.getBoolean("timingThreadRunning", false) && findViewById(R.id.activity_vehicle_lookup_skip_realtime).isShown()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                        }
                    }
                    finish();
                }
            }).start();
        }
    }

    /**
     * Inflates a new row for each position rather than reusing convertView. On the permits screen,
     * any row containing "WARNING" in any letter case is drawn dark red, which covers both permit
     * summaries and detail rows; every other row is black.
     */
    private class VehicleLookupAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        VehicleLookupAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = inflater.inflate(R.layout.activity_vehicle_lookup_row, parent, false);

            TextView label = row.findViewById(R.id.activity_vehicle_lookup_row_label);
            label.setText(getItem(position));

            if (current_screens.get(selected_screen) == SCREEN.show_permits && getItem(position).toUpperCase().contains("WARNING"))
                label.setTextColor(Color.rgb(144, 0, 0));
            else
                label.setTextColor(Color.BLACK);

            return row;
        }
    }
}
