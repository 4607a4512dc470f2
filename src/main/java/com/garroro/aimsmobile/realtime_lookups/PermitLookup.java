/*
 * Runs a permit lookup for the ticket it receives, then lets the user step through the matches and
 * returns the updated ticket as the activity result. onCreate starts PermitLookupThread, which
 * waits half a second, asks AIMSAPI for realtime permits by the ticket's PermitNumber, and posts
 * processLookup to the UI thread. processLookup keeps either the realtime permits or, when none
 * came back, permit ids from the algorithms PermitLookup helper. It then builds the ordered
 * current_screens list. Back, forward and list taps move selected_screen through that list, and
 * showSelectedScreen redraws the single list view. The adapter's getView reads the same two fields
 * to colour rows. Both exit paths clear the thread's activity reference before finishing, so a
 * late lookup result is dropped.
 */
package com.garroro.aimsmobile.realtime_lookups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.RealtimeHelpers;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.PhoneUtils;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Finishes with RESULT_OK and the ticket under the "ticket" extra from exit_confirm, or with
 * RESULT_CANCELED and no data from exit_cancel.
 */
public class PermitLookup extends AIMSMobileActivity
{
    private ProgressBar progress_bar;
    private LinearLayout progress_layout;
    private LinearLayout content;
    private View bottom_action_bar;
    private Button bottom_action_bar_left_button;
    private Button bottom_action_bar_right_button;

    private ListView list;
    private PermitLookupAdapter listAdapter;
    private TextView label;

    private Ticket ticket;

    /**
     * Both arrays start empty so the length checks in setActiveScreens and showSelectedScreen
     * work. processLookup replaces at most one of them, so realtime permits and permit ids are
     * never both filled.
     */
    private int[] permitids = new int[0];
    private RealtimePermit[] permits = new RealtimePermit[0];

    /**
     * Ordered screens for this lookup, indexed by selected_screen. show_vehicles is appended once
     * a permit with vehicles is chosen, and removed again whenever the permit list is shown.
     */
    private List<SCREEN> current_screens = new ArrayList<>();
    private int selected_screen = 0;

    /**
     * Built with this activity as its target. exit_cancel and exit_confirm set the target to null
     * so a pending result is not delivered to a finished activity.
     */
    private PermitLookupThread permitLookupThread = new PermitLookupThread(this);

    private enum SCREEN
    {
        show_permits,
        show_permit_info,
        show_vehicles
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the dialog-sized window from closing when the user touches outside it, so the
        // lookup can only end through the exit methods.
        this.setFinishOnTouchOutside(false);

        // Intent extras take precedence. The saved bundle is read only when the intent has no
        // extras at all.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey("ticket"))
            {
                ticket = (Ticket) extras.getSerializable("ticket");
            }
        }
        else if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("ticket"))
            {
                ticket = (Ticket) savedInstanceState.getSerializable("ticket");
            }
        }

        setContentView(R.layout.activity_permit_lookup);

        // While the progress bar shows, the window is 90% of the screen wide and 30% high. For
        // example, a 1080x1920 display gives 972x576. setupList later switches it to full size.
        Point p = new Point(0,0);
        getWindowManager().getDefaultDisplay().getSize(p);
        getWindow().setLayout((int)((double)p.x * 0.9), (int)((double)p.y * 0.3));

        // The content list and action bar stay hidden until processLookup has results to show.
        content = (LinearLayout) findViewById(R.id.activity_permit_lookup_content_layout);
        content.setVisibility(LinearLayout.GONE);

        bottom_action_bar = findViewById(R.id.activity_permit_lookup_bottom_bar);
        bottom_action_bar.setVisibility(LinearLayout.GONE);

        progress_layout = (LinearLayout) findViewById(R.id.activity_permit_lookup_progress_layout);
        progress_bar = (ProgressBar) findViewById(R.id.activity_permit_lookup_progress_bar);

        // Starts the background lookup. Everything after this happens when processLookup runs on
        // the UI thread.
        permitLookupThread.lookup_vehicle();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the ticket for recreation, though onCreate reads it back only when the intent
        // carries no extras.
        outState.putSerializable("ticket",ticket);
    }

    @Override
    public void onBackPressed()
    {
        // An empty screen list means no results have been shown yet, for instance while the lookup
        // is still running, so back offers to cancel.
        if (current_screens.size() == 0)
        {
            DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the permit lookup?", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    exit_cancel();
                }
            }, DialogHelper.AlertType.two_button);
        }
        else if (selected_screen > 0)
        {
            // Steps back one screen. Returning to show_permits clears the ticket's permit choice
            // in showSelectedScreen.
            selected_screen--;
            showSelectedScreen();
        }
        else
        {
            // On the first screen, back offers to cancel instead of moving.
            DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the permit lookup?", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    exit_cancel();
                }
            }, DialogHelper.AlertType.two_button);
        }
    }

    /**
     * Handle when the forward button is pressed
     */
    private void onForwardPressed()
    {
        // On the permit list, forward with no permit tapped returns the ticket without a permit.
        // Tapping a row sets ticket.permitid before calling this method, so that case moves on
        // normally.
        if (current_screens.get(selected_screen) == SCREEN.show_permits)
        {
            if (ticket.permitid == null)
            {
                exit_confirm();
                return;
            }
        }

        // The last screen confirms and exits. Any other screen advances by one.
        if (selected_screen == current_screens.size() - 1)
        {
            exit_confirm();
        }
        else
        {
            selected_screen++;
            showSelectedScreen();
        }
    }

    private void setupList()
    {
        // Once there are results, the window grows from the 90% by 30% progress size to full
        // screen.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        content.setVisibility(LinearLayout.VISIBLE);
        bottom_action_bar.setVisibility(LinearLayout.VISIBLE);

        progress_layout.setVisibility(LinearLayout.GONE);
        progress_bar.setVisibility(LinearLayout.GONE);

        // Rows are inflated by PermitLookupAdapter.getView itself, not built from this resource.
        listAdapter = new PermitLookupAdapter(this, R.id.activity_permit_lookup_row_label);
        label = (TextView) findViewById(R.id.activity_permit_lookup_content_picklist_prompt);

        list = (ListView) findViewById(R.id.activity_permit_lookup_content_list_view);
        list.setAdapter(listAdapter);

        bottom_action_bar_left_button = (Button) findViewById(R.id.bottom_action_bar_button_left);
        // The left button shares the hardware back logic, so it can step back or ask to cancel.
        bottom_action_bar_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        bottom_action_bar_right_button = (Button) findViewById(R.id.bottom_action_bar_button_right);
        bottom_action_bar_right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForwardPressed();
            }
        });
    }

    private void setActiveScreens()
    {
        // The permit picker appears only for more than one match, and the info screen for at least
        // one. For example, one permit gives [show_permit_info], three give [show_permits,
        // show_permit_info], and none leaves the list empty, which processLookup treats as not
        // found.
        if (permitids.length > 1 || permits.length > 1)
        {
            current_screens.add(SCREEN.show_permits);
        }

        if (permitids.length > 0 || permits.length > 0)
        {
            current_screens.add(SCREEN.show_permit_info);
        }
    }

    private void showSelectedScreen()
    {
        // Clears the rows, click listener and label before drawing, so a handler from the previous
        // screen cannot fire on the new rows.
        listAdapter.clear();
        list.setOnItemClickListener(null);
        label.setText("");

        bottom_action_bar_left_button.setVisibility(Button.VISIBLE);
        bottom_action_bar_right_button.setVisibility(Button.VISIBLE);

        if (current_screens.get(selected_screen) == SCREEN.show_permits)
        {
            // Entering the permit list drops any earlier choice and the vehicle screen that came
            // with it. Choosing again rebuilds the path from scratch.
            ticket.permitid = null;
            ticket.realtime_permit = null;

            label.setText("Permits:");

            if (current_screens.contains(SCREEN.show_vehicles))
            {
                current_screens.remove(SCREEN.show_vehicles);
            }

            PicklistItems.PicklistItem[] items = new PicklistItems.PicklistItem[0];

            // Realtime permits take precedence. Only one array is ever filled, so the else branch
            // serves the permit-id case.
            if (permits.length > 1)
            {
                items = RealtimeHelpers.getSimplePermitInfos(permits);
            }
            else if (permitids.length > 1)
            {
                items = com.garroro.aimsmobile.algorithms.PermitLookup.GetSimplePermitInfos(permitids);
            }

            for (PicklistItems.PicklistItem item : items)
            {
                listAdapter.add(item.Description);
            }

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position is used as an index into permits or permitids, so the
                    // rows must be in the same order and count as that array.
                    if (permits.length > 1)
                    {
                        ticket.realtime_permit = permits[position];
                        ticket.permitid = permits[position].permitid;

                        // show_vehicles is added before onForwardPressed advances. The path then
                        // runs picker (0), permit info (1), vehicles (2).
                        if (ticket.realtime_permit.PermitVehicles.length > 0)
                        {
                            current_screens.add(SCREEN.show_vehicles);
                        }
                    }
                    else if (permitids.length > 1)
                    {
                        // permitids holds primitive ints, so the assigned value is never null and
                        // this path always adds the vehicle screen.
                        ticket.permitid = permitids[position];

                        if (ticket.permitid != null)
                        {
                            current_screens.add(SCREEN.show_vehicles);
                        }
                    }

                    onForwardPressed();
                }
            });
        }
        else if (current_screens.get(selected_screen) == SCREEN.show_permit_info)
        {
            label.setText("Permit Info");

            // With a single match there is no picker, so the only permit is chosen here. The null
            // check skips this on a return from the vehicle screen, which keeps show_vehicles from
            // being added twice.
            if (permits.length == 1 && ticket.realtime_permit == null)
            {
                ticket.realtime_permit = permits[0];
                ticket.permitid = ticket.realtime_permit.permitid;

                if (ticket.realtime_permit.PermitVehicles.length > 0)
                {
                    current_screens.add(SCREEN.show_vehicles);
                }
            }
            else if (permitids.length == 1 && ticket.permitid == null)
            {
                ticket.permitid = permitids[0];

                if (ticket.permitid != null)
                {
                    current_screens.add(SCREEN.show_vehicles);
                }
            }

            PicklistItems.PicklistItem[] items = new PicklistItems.PicklistItem[0];

            // Realtime details come from RealtimeHelpers. Otherwise the details and the warning
            // flag are looked up again by permit id.
            if (ticket.realtime_permit != null)
            {
                items = RealtimeHelpers.getPermitInfo(ticket.realtime_permit);

                // The beep, vibration and one-button alert happen only when
                // WARNING_IF_PERMIT_NOT_FOUND is enabled. The alert's click does nothing beyond
                // closing it.
                if (Config.isFieldEnabled(DataFields.WARNING_IF_PERMIT_NOT_FOUND) && ticket.realtime_permit.Warning)
                {
                    PhoneUtils.negative_beep(500);
                    PhoneUtils.vibrate(this);
                    DialogHelper.showConfirmDialog(this, "Warning", "This permit is marked as warning!", new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {

                        }
                    }, DialogHelper.AlertType.one_button);
                }
            }
            else if (ticket.permitid != null)
            {
                if (Config.isFieldEnabled(DataFields.WARNING_IF_PERMIT_NOT_FOUND))
                {
                    // Loads the full Permit only to read its Warning flag, and only when the
                    // warning setting is on.
                    Permit p = com.garroro.aimsmobile.algorithms.PermitLookup.getPermitObject(ticket.permitid);

                    if (p != null && p.Warning)
                    {
                        PhoneUtils.negative_beep(500);
                        PhoneUtils.vibrate(this);
                        DialogHelper.showConfirmDialog(this, "Warning", "This permit is marked as a warning!", new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick() {

                            }
                        }, DialogHelper.AlertType.one_button);
                    }
                }

                items = com.garroro.aimsmobile.algorithms.PermitLookup.GetPermitInfo(ticket.permitid);
            }

            for (PicklistItems.PicklistItem item : items)
            {
                listAdapter.add(item.Description);
            }
        }
        else if (current_screens.get(selected_screen) == SCREEN.show_vehicles)
        {
            label.setText("Select a vehicle:");

            // This screen is added only when the realtime permit has at least one vehicle. More
            // than one shows a picker, and exactly one is assigned without asking.
            if (ticket.realtime_permit != null)
            {
                if (ticket.realtime_permit.PermitVehicles.length > 1)
                {
                    PicklistItems.PicklistItem[] items = RealtimeHelpers.getSimpleVehicleInfos(ticket.realtime_permit.PermitVehicles);

                    for (PicklistItems.PicklistItem item : items)
                    {
                        listAdapter.add(item.Description);
                    }

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            DialogHelper.showConfirmDialog(PermitLookup.this, "Choose vehicle?", "Would you like to assign this vehicle to the ticket?", new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    // The position is captured as final so the confirm callback
                                    // assigns the row the user tapped.
                                    ticket.realtime_vehicle = ticket.realtime_permit.PermitVehicles[position];
                                    // Copies the chosen vehicle's id and plate details onto the
                                    // ticket's own Vehicle before returning it.
                                    ticket.Vehicle.vehicleid = ticket.realtime_vehicle.vehicleid;
                                    RealtimeHelpers.populateVehiclePlateInfo(ticket.Vehicle, ticket.realtime_vehicle);
                                    exit_confirm();
                                }
                            }, DialogHelper.AlertType.two_button);
                        }
                    });
                }
                else if (ticket.realtime_permit.PermitVehicles.length == 1)
                {
                    ticket.realtime_vehicle = ticket.realtime_permit.PermitVehicles[0];
                    ticket.Vehicle.vehicleid = ticket.realtime_vehicle.vehicleid;
                    RealtimeHelpers.populateVehiclePlateInfo(ticket.Vehicle, ticket.realtime_vehicle);
                    exit_confirm();
                }
            }
            else if (ticket.permitid != null)
            {
                // Without a realtime permit, the vehicle ids on the permit come from the
                // algorithms helper and are turned into picklist summaries.
                final int[] vehicleids = com.garroro.aimsmobile.algorithms.PermitLookup.GetVehiclesOnPermit(ticket.permitid);
                PicklistItems.PicklistItem[] items = com.garroro.aimsmobile.algorithms.VehicleLookup.getSimpleVehicleInfo(vehicleids);

                // A single vehicle is assigned at once and the activity confirms.
                if (items.length == 1)
                {
                    ticket.Vehicle.vehicleid = items[0].Value;
                    com.garroro.aimsmobile.algorithms.VehicleLookup.PopulateVehiclePlateInfo(ticket.Vehicle);
                    exit_confirm();
                }
                else
                {
                    // Only items with a description become rows. listed_vehicleids keeps their ids
                    // in row order so a tap maps to the shown row. For example, descriptions ["A",
                    // "", "C"] with values [7, 8, 9] give rows A and C with ids [7, 9], and
                    // tapping row 1 assigns 9.
                    final List<Integer> listed_vehicleids = new ArrayList<>();
                    for (int i = 0; i < items.length; i++)
                    {
                        if (StringUtils.notNullorEmpty(items[i].Description))
                        {
                            listAdapter.add(items[i].Description);
                            listed_vehicleids.add(items[i].Value);
                        }
                    }

                    if (listAdapter.getCount() > 0)
                    {
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                DialogHelper.showConfirmDialog(PermitLookup.this, "Choose vehicle?", "Would you like to assign this vehicle to the ticket?", new DialogHelper.DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        ticket.Vehicle.vehicleid = listed_vehicleids.get(position);
                                        com.garroro.aimsmobile.algorithms.VehicleLookup.PopulateVehiclePlateInfo(ticket.Vehicle);
                                        exit_confirm();
                                    }
                                }, DialogHelper.AlertType.two_button);
                            }
                        });
                    }
                    else
                    {
                        // With no listable vehicles, the ticket is returned with its permit but no
                        // vehicle change.
                        exit_confirm();
                    }
                }
            }
        }
    }

    /**
     * Shows the description strings of the current screen, one row each.
     */
    private class PermitLookupAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater inflater;

        PermitLookupAdapter(Context context, int resource)
        {
            super(context, resource);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call. convertView is not reused.
            final View row = inflater.inflate(R.layout.activity_vehicle_lookup_row, parent, false);
            TextView label = (TextView) row.findViewById(R.id.activity_vehicle_lookup_row_label);
            label.setText(getItem(position));

            // On the permit list and info screens, any row whose text contains "WARNING" in any
            // case is drawn dark red. Vehicle rows are always black. This reads the outer screen
            // fields, so they must be set before the list draws.
            if ((current_screens.get(selected_screen) == SCREEN.show_permits ||
                    current_screens.get(selected_screen) == SCREEN.show_permit_info) && this.getItem(position).toUpperCase().contains("WARNING"))
            {
                label.setTextColor(Color.rgb(0x90,0,0));
            }
            else
            {
                label.setTextColor(Color.BLACK);
            }

            return row;
        }
    }

    /**
     * A static class holding the activity through a field guarded by lookup_lock. Exits clear the
     * field, which lets a result arriving late be dropped.
     */
    private static class PermitLookupThread
    {
        public PermitLookup lookup;
        public Object lookup_lock = new Object();

        public PermitLookupThread(PermitLookup l)
        {
            this.lookup = l;
        }

        public PermitLookup getLookup()
        {
            synchronized(lookup_lock)
            {
                return this.lookup;
            }
        }

        public void setLookup(PermitLookup l)
        {
            synchronized(lookup_lock)
            {
                this.lookup = l;
            }
        }

        /**
         * Each call starts a new thread: it waits 500 ms, makes the API call, then posts the
         * outcome to the UI thread.
         */
        public void lookup_vehicle()
        {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Sleep for 1/2 sec. before the lookup
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) { }

                    AIMSAPI api = new AIMSAPI(lookup);
                    final RealtimePermit[] permits;

                    try
                    {
                        // When the ticket or its PermitNumber is missing, no request is made. null
                        // is posted, and processLookup then falls back to permit ids.
                        permits = (lookup != null && lookup.ticket != null && lookup.ticket.PermitNumber != null) ? api.LookupPermit(lookup.ticket.PermitNumber) : null;

                        if (lookup != null)
                        {
                            synchronized (lookup_lock)
                            {
                                lookup.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity is read again when the runnable runs, not
                                        // when it was posted. If an exit cleared it in between,
                                        // the result is ignored.
                                        PermitLookup current = getLookup();
                                        if (current != null) current.processLookup(permits);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any exception from the request is reported as null, which leads to the
                        // same fallback as a missing permit number.
                        synchronized (lookup_lock)
                        {
                            if (lookup != null)
                            {
                                lookup.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PermitLookup current = getLookup();
                                        if (current != null) current.processLookup(null);
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Keeps the realtime permits when the API returned an array. Otherwise, if the ticket has a
     * PermitNumber, it fetches permit ids for that number from the algorithms helper.
     */
    private void processLookup(RealtimePermit[] permits)
    {
        if (permits != null)
        {
            this.permits = permits;
        }
        else if (ticket != null && ticket.PermitNumber != null)
        {
            this.permitids = com.garroro.aimsmobile.algorithms.PermitLookup.getPermitIdsOnPermitNumber(ticket.PermitNumber);
        }

        // Builds current_screens from the counts just stored. This runs once per lookup, since the
        // list is only appended to here.
        setActiveScreens();

        if (current_screens.size() == 0)
        {
            // Nothing matched. With the warning setting on, the user hears a beep and feels a
            // vibration, then the ticket is returned after the alert is dismissed. Otherwise it is
            // returned at once.
            if (Config.isFieldEnabled(DataFields.WARNING_IF_PERMIT_NOT_FOUND))
            {
                PhoneUtils.negative_beep(500);
                PhoneUtils.vibrate(this);

                DialogHelper.showConfirmDialog(this, "Not Found", "Permit was not found in AIMS", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        exit_confirm();
                    }
                }, DialogHelper.AlertType.one_button);
            }
            else
            {
                exit_confirm();
            }
        }
        else
        {
            // setupList creates the adapter, list, label and buttons that showSelectedScreen uses,
            // so it must run first.
            setupList();
            showSelectedScreen();
        }
    }

    private void exit_cancel()
    {
        // Detaching the thread's target first means a lookup still in flight cannot call
        // processLookup after finish.
        permitLookupThread.setLookup(null);

        setResult(RESULT_CANCELED);
        finish();
    }

    private void exit_confirm()
    {
        // Stops a lookup result still in flight from being delivered once the activity is
        // finishing.
        permitLookupThread.setLookup(null);

        Intent returnIntent = new Intent();

        // Clear all attached objects as well
        ticket.ClearRealtimeObjects();

        // Returned under the same "ticket" key that onCreate reads, carrying any permit id and
        // vehicle chosen on the way.
        returnIntent.putExtra("ticket", ticket);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
