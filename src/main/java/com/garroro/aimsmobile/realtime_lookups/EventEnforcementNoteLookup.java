/*
 * Fetches event enforcement notes for the ticket's location on a background thread while a
 * progress bar fills a small window, then either returns at once or lists the notes. When notes
 * exist, processLookup builds the screen list, expands the window to full size and shows the first
 * screen; back and forward buttons move selected_screen through current_screens, and forward on
 * the last screen confirms. When nothing is found the ticket is returned with a no_results_found
 * flag. As in the other lookups, the helper's reference to the activity is guarded by lookup_lock
 * and cleared on both exits so late callbacks are dropped.
 */
package com.garroro.aimsmobile.realtime_lookups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.RealtimeHelpers;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.RealtimeEventEnforcementNote;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.wizard.PicklistItems;

import java.util.ArrayList;
import java.util.List;

public class EventEnforcementNoteLookup extends AIMSMobileActivity {
    private Ticket ticket;
    /**
     * Starts as an empty array so the length checks in setActiveScreens and showSelectedScreen
     * work when the lookup yields null.
     */
    private RealtimeEventEnforcementNote[] eventEnforcementNotes = {};
    /**
     * Filled by setActiveScreens; with the single screen type this holds zero or one entry.
     */
    private List<SCREEN> current_screens = new ArrayList<>();
    /**
     * Index into current_screens; back lowers it and forward raises it, and showSelectedScreen
     * reads it.
     */
    private int selected_screen = 0;

    private LinearLayout content;
    private View bottom_action_bar;
    private Button bottom_action_bar_left_button, bottom_action_bar_right_button;
    private EventEnforcementNoteLookupAdapter listAdapter;
    private ListView list;
    private TextView label;

    private LinearLayout progress_layout;
    private ProgressBar progress_bar;

    private EventEnforcementNoteLookupThread eventEnforcementNoteLookupThread;

    public EventEnforcementNoteLookup() {
        // The helper keeps this activity so the worker thread can read the ticket's location and
        // post results to the UI thread.
        eventEnforcementNoteLookupThread = new EventEnforcementNoteLookupThread(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setFinishOnTouchOutside(false);

        //get extras data
        Bundle extras = getIntent().getExtras();
        // Extras take precedence; saved state is only read when the intent carries no extras.
        if (extras != null) {
            if (extras.containsKey("ticket"))
                ticket = (Ticket)extras.getSerializable("ticket");
        }
        else if (savedInstanceState != null){
            if (savedInstanceState.containsKey("ticket"))
                ticket = (Ticket)savedInstanceState.getSerializable("ticket");
        }

        setContentView(R.layout.activity_event_enforcement_note_lookup);

        //set the appropriate layout parameters according to the size of the window
        Point size = new Point(0,0);
        getWindowManager().getDefaultDisplay().getSize(size);
        // Compact window while loading; setupList later switches to MATCH_PARENT once results are
        // ready.
        getWindow().setLayout((int)(size.x*0.9), (int)(size.y*0.3));

        content = (LinearLayout)findViewById(R.id.activity_event_enforcement_note_lookup_content_layout);
        // Content and action bar stay hidden until results arrive, leaving only the progress views
        // visible.
        content.setVisibility(View.GONE);
        bottom_action_bar = findViewById(R.id.activity_event_enforcement_note_lookup_bottom_bar);
        bottom_action_bar.setVisibility(View.GONE);

        //retrieve progress objects
        progress_layout = (LinearLayout)findViewById(R.id.activity_event_enforcement_note_lookup_progress_layout);
        progress_bar = (ProgressBar)findViewById(R.id.activity_event_enforcement_note_lookup_progress_bar);

        // Started last because its UI-thread callback uses the views looked up above.
        eventEnforcementNoteLookupThread.lookup_event_enforcement_notes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable("ticket", ticket);
    }

    @Override
    public void onBackPressed() {
        // With no screens, or on the first screen, back asks to cancel; on a later screen it steps
        // back one screen instead.
        if (current_screens.size() == 0)
            DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the enforcement note lookup?",
                    new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            exit_cancel();
                        }
                    }, DialogHelper.AlertType.two_button);
        else if (selected_screen > 0){
            selected_screen -= 1;
            showSelectedScreen();
        }
        else{
            DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the enforcement note lookup?",
                    new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            exit_cancel();
                        }
                    }, DialogHelper.AlertType.two_button);
        }
    }

    private void onForwardPressed(){
        // With one screen, 0 equals size minus 1, so the first forward press confirms and exits.
        if(selected_screen == current_screens.size()-1){
            exit_confirm();
        }
        else{
            selected_screen += 1;
            showSelectedScreen();
        }
    }

    private void setupList(){
        // Expands the window to full screen so the list has room, replacing the 90% by 30% size
        // set in onCreate.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        content.setVisibility(View.VISIBLE);
        bottom_action_bar.setVisibility(View.VISIBLE);
        progress_layout.setVisibility(View.GONE);
        progress_bar.setVisibility(View.GONE);

        // The resource id passed here is only for the base adapter; getView inflates its own row
        // layout.
        listAdapter = new EventEnforcementNoteLookupAdapter(this, R.id.activity_event_enforcement_note_lookup_row_label);
        label = (TextView)findViewById(R.id.activity_event_enforcement_note_lookup_content_picklist_prompt);
        list = (ListView)findViewById(R.id.activity_event_enforcement_note_lookup_content_list_view);
        list.setAdapter(listAdapter);

        bottom_action_bar_left_button = (Button)findViewById(R.id.bottom_action_bar_button_left);
        bottom_action_bar_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        bottom_action_bar_right_button = (Button)findViewById(R.id.bottom_action_bar_button_right);
        bottom_action_bar_right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForwardPressed();
            }
        });
    }

    private void setActiveScreens(){
        // Adds the screen each time it is called, so it relies on processLookup running once per
        // lookup.
        if (eventEnforcementNotes.length >= 1){
            current_screens.add(SCREEN.show_event_enforcement_notes);
        }
    }

    private void showSelectedScreen(){
        // Resets list contents, click handling and label before filling in the selected screen.
        listAdapter.clear();
        list.setOnItemClickListener(null);
        label.setText("");

        bottom_action_bar_left_button.setVisibility(View.VISIBLE);
        bottom_action_bar_right_button.setVisibility(View.VISIBLE);

        // selected_screen must lie within current_screens; the navigation methods keep it between
        // 0 and size minus 1.
        SCREEN screen = current_screens.get(selected_screen);

        if (screen == SCREEN.show_event_enforcement_notes) {
            label.setText("Enforcement Notes:");
            PicklistItems.PicklistItem[] notes = {};
            if (eventEnforcementNotes.length >= 1) {
                // Notes are turned into picklist items using the ticket's street, and only their
                // descriptions are shown.
                notes = RealtimeHelpers.getEventEnforcementNoteInfos(eventEnforcementNotes, ticket.Location.Street);
            }

            for (PicklistItems.PicklistItem note : notes) {
                listAdapter.add(note.Description);
            }
        }
    }

    private void processLookup(RealtimeEventEnforcementNote[] notes){
        // A null result, from an error or a missing activity, keeps the empty array, so no screen
        // is added and the activity exits with no_results_found.
        if (notes != null){
            eventEnforcementNotes = notes;
        }

        setActiveScreens();

        if (current_screens.size() == 0){
            exit_confirm();
        }
        else {
            setupList();
            showSelectedScreen();
        }
    }

    private void exit_cancel(){
        eventEnforcementNoteLookupThread.setLookup(null);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void exit_confirm(){
        eventEnforcementNoteLookupThread.setLookup(null);
        Intent result = new Intent();
        // Realtime objects are cleared on the ticket before it is put into the result intent.
        if(ticket != null) ticket.ClearRealtimeObjects();
        result.putExtra("ticket", ticket);
        // The flag is set only when there were no notes to show, telling the caller no list was
        // displayed.
        if(current_screens.size() == 0) result.putExtra("no_results_found", true);
        setResult(RESULT_OK,result);
        finish();
    }

    private enum SCREEN{
        show_event_enforcement_notes
    }

    private static class EventEnforcementNoteLookupThread{
        public EventEnforcementNoteLookup lookup;
        public Object lookup_lock;

        public EventEnforcementNoteLookupThread(EventEnforcementNoteLookup obj){
            lookup_lock = new Object();
            lookup = obj;
        }

        public EventEnforcementNoteLookup getLookup(){
            synchronized (lookup_lock){
                return lookup;
            }
        }

        public void setLookup(EventEnforcementNoteLookup obj){
            synchronized (lookup_lock){
                lookup = obj;
            }
        }

        public void lookup_event_enforcement_notes(){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //sleep for a brief moment
                    try{ Thread.sleep(500);} catch (InterruptedException e){}
                    // The API is built with the activity held in lookup.
                    AIMSAPI api = new AIMSAPI(lookup);
                    try {
                        final RealtimeEventEnforcementNote[] notes;
                        // If the activity reference is already cleared, no request is made and
                        // notes stays null.
                        if (lookup != null) {
                            notes = api.GetEventEnforcementNotes(lookup.ticket.Location.locationid.toString(), false);
                        } else {
                            notes = null;
                        }

                        if (lookup != null) {
                            // The runnable looks the activity up again via getLookup when it runs,
                            // because an exit can clear it after posting.
                            synchronized (lookup_lock) {
                                lookup.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventEnforcementNoteLookup current = getLookup();
                                        if (current != null) current.processLookup(notes);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex){
                        synchronized (lookup_lock){
                            if (lookup != null){
                                lookup.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventEnforcementNoteLookup current = getLookup();
                                        if (current != null) current.processLookup(null);
                                    }
                                });
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

    private class EventEnforcementNoteLookupAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        EventEnforcementNoteLookupAdapter(Context context, int textViewResourceId){
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call, ignoring convertView, and its label gets the
            // description at this position.
            View row = inflater.inflate(R.layout.activity_event_enforcement_note_lookup_row, parent, false);
            String item = getItem(position);
            TextView label = (TextView)row.findViewById(R.id.activity_event_enforcement_note_lookup_row_label);
            label.setText(item);

            return row;
        }
    }
}
