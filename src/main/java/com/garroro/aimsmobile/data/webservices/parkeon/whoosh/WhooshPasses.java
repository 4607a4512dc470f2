/*
 * Lists the passes of one zone, filtered by a plate fragment typed into the entry box, and opens
 * the detail screen for a tapped pass. On resume with no session held, a background thread creates
 * a web service session and fetches the passes from the last 90 minutes. It then refetches them
 * every 45 seconds until the session is 59 minutes old; at that point it terminates the session
 * and sends the user back to zone selection. Each fetched array is handed to the UI thread, which
 * caches it in tickets. The text watcher and refreshTicketsListing(Ticket[]) rebuild the adapter
 * from that cache without another network call. finish(), onDestroy and the expiry path terminate
 * the session, and clearing the id ends the polling loop.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.data.WhooshDataStructures;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.DateUtils;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * This activity lists the Whoosh passes of a zone, filterable by plate.
 * (Receives "ZONE" via Intent)
 *
 */
public class WhooshPasses extends AIMSMobileActivity {
    // web service instance
    private WhooshWebService webService;

    // zone to show the passes from
    private Zone zone;

    // stuff needed to keep track of the enforcement session and test it's always open
    private static final long ENFORCEMENT_SESSION_THRESHOLD = 59 * 60 * 1000;
    /**
     * Set by the background thread once a session exists. The polling loop compares it plus 59
     * minutes with the current time, and onResume skips starting a new thread while it or the
     * session id is set.
     */
    private Date enforcementStartDate = null;
    /**
     * Null means no open session. The thread stores 0 when CreateSession throws, which sends it
     * down the unable-to-connect branch. This field is written from background threads and read on
     * the UI thread.
     */
    private Integer enforcementSessionId = null;

    // the set of tickets associated with the current zone
    private WhooshDataStructures.Ticket[] tickets = null;

    // the adapter to hold the information for the ListView
    private TicketListingArrayAdapter mAdapter;

    // Threshold to change the row color from green to yellow
    // 15 minutes (given in milliseconds)
    private final static long YELLOW_THRESHOLD = 15 * 60 * 1000;

    // progress dialog to show while loading
    private ProgressDialogHelper.EDCProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while the list is open, since the list refreshes itself in the
        // background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_stalls);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // if AIMS is in a cleared state, close this activity
        if (cleared()) {
            stop();
            return;
        }

        // setup entrybox filter
        EditText entrybox = (EditText) findViewById(R.id.activity_stalls_entrybox);
        // AllCaps upper-cases typed text; refreshTicketsListing upper-cases the filter again
        // before matching plates.
        entrybox.setFilters(new InputFilter[]{new InputFilters.AlphaNumericFilterWithSpace(), new InputFilter.AllCaps()});

        entrybox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Until the first fetch completes, tickets is null and typing does nothing. After
                // that, each edit refilters the cached array locally, without a web call.
                if (tickets != null) {
                    mAdapter.clear();
                    refreshTicketsListing(tickets);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // setup "BACK" button
        Button leftActionBarButton = (Button) findViewById(R.id.bottom_action_bar_button_left);
        leftActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // hide buttons
        findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);

        // enable keyboard button
        ImageButton keyboardButton = (ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard);
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is toggled rather than only shown, so the same button also hides
                // it.
                imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
            }
        });

        // get saved data from intent or instance state
        Bundle intentExtras = getIntent().getExtras();
        // As on the detail screen, intent extras take precedence over the saved state for the
        // zone.
        if (intentExtras != null && intentExtras.containsKey("ZONE")) {
            zone = (Zone) intentExtras.getSerializable("ZONE");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("ZONE")) {
            zone = (Zone) savedInstanceState.getSerializable("ZONE");
        }

        // Set Prompt
        TextView prompt = (TextView) findViewById(R.id.activity_stalls_prompt);
        // Without a description, the prompt keeps the text from its layout.
        if (zone.description != null && !zone.description.isEmpty()) {
            prompt.setText(zone.description);
        }

        // the adapter will handle interfacing with the ListView
        mAdapter = new TicketListingArrayAdapter(this, R.layout.activity_stalls_row);
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide keyboard
        KeyboardUtils.hideKeyboard(this);

        // setup the web-service
        webService = new WhooshWebService();

        // reload the ticket listing
        if (enforcementSessionId == null && enforcementStartDate == null) {
            // The session thread starts only when neither a session id nor a start date is held.
            // Resuming this same instance after the thread has run therefore opens no second
            // session or polling loop.
            refreshTicketsListing();
        }
    }

    @Override
    public void onPause() {
        // hide keyboard if visible
        KeyboardUtils.hideKeyboard(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the zone is saved; the passes and the session state are rebuilt by a fresh fetch
        // when the activity is recreated.
        savedInstanceState.putSerializable("ZONE", zone);
    }


    // we need to override this method since when this activity ends,
    // we need to terminate the enforcement session
    @Override
    public void finish() {
        // Running terminateSession before super.finish() ties the session's end to every close
        // path that goes through finish(), including Back, Up and the expiry dialog.
        terminateSession();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish(), e.g. on rotation: the session is terminated here as finish()
        // does, which also ends this instance's polling. The new instance opens its own session.
        if (!isFinishing())
            terminateSession();
        super.onDestroy();
    }

    private void terminateSession() {
        // The web call runs off the UI thread. A connection error is ignored and the id is still
        // cleared, which is what makes the polling loop exit after its next sleep.
        if (enforcementSessionId != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        webService.TerminateSession(enforcementSessionId);
                    } catch (AIMSAPIConnectException doNothingException) {
                    }
                    enforcementSessionId = null;
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // finish() ends the session before the zone selection screen opens; that screen receives,
        // under "INTENT", an intent for this activity.
        finish();
        Intent go2select = new Intent(this, WhooshZoneSelection.class);
        go2select.putExtra("INTENT",new Intent(this,WhooshPasses.class));
        startActivity(go2select);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action bar UP button clicked
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back and returns to zone selection, instead of only closing this
            // screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * helper function to establish a session if needed and then refresh
     * the ticket listing once it is established
     */
    private void refreshTicketsListing() {
        // Without a zone there is nothing to query, so no session is opened.
        if (zone == null)
            return;


        // SESSION HANDLING
        new Thread(new Runnable() {
            // The thread can outlive the activity. The weak reference lets a destroyed activity be
            // collected, and UI updates check get() and isDestroyed() before posting.
            WeakReference<WhooshPasses> activity = new WeakReference<>(WhooshPasses.this);
            @Override
            public void run() {
                // create webservice session
                try {
                    enforcementSessionId = webService.CreateSession();
                } catch (AIMSAPIConnectException e) {
                    // A failed connect is recorded as 0, so the check below takes the
                    // unable-to-connect branch.
                    enforcementSessionId = 0;
                }

                if (enforcementSessionId != 0) {
                    // set the start time of the enforcement session
                    enforcementStartDate = new Date();
                    // construct dialog and show it
                    if (activity.get() != null && !activity.get().isDestroyed()) {
                        activity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is created on the UI thread and kept in the field, so
                                // the worker thread can dismiss it after the first fetch.
                                dialog = ProgressDialogHelper.showEDCProgressDialog(activity.get(), "Loading passes data.", "Please wait...", true, true);
                            }
                        });
                    }

                    WhooshDataStructures.Ticket[] tickets = null;
                    if (enforcementSessionId != null) {
                        try {
                            // The earliest time passed is now minus 3600000 + 30 * 60 * 1000 ms,
                            // which is 90 minutes; a fetch at 10:00 asks from 08:30. zone.code
                            // goes through Integer.parseInt, so it must hold a decimal integer.
                            tickets = webService.GetTickets(
                                    enforcementSessionId,
                                    Integer.parseInt(zone.code),
                                    null,
                                    null,
                                    new Date(new Date().getTime() - 3600000 - 30 * 60 * 1000));
                            // Sorting uses Ticket's natural ordering. The filter copies matches in
                            // sequence, so the filtered list keeps that order.
                            Arrays.sort(tickets);
                            if (activity.get() != null && !activity.get().isDestroyed() && dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        } catch (AIMSAPIConnectException e) {
                            // A failed fetch becomes an empty array, which the UI shows as the "No
                            // Tickets" dialog.
                            tickets = new WhooshDataStructures.Ticket[0];
                        }

                        // The array is copied into a final local because the anonymous Runnable
                        // cannot capture a variable that is reassigned.
                        final WhooshDataStructures.Ticket[] finalTickets = tickets;

                        // update main tickets variable on UI
                        // so filters can easily apply them
                        if (activity.get() != null && !activity.get().isDestroyed()) {
                            activity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // toss tickets variable over for quick filter
                                    activity.get().tickets = finalTickets;
                                    if (activity.get().tickets != null) {
                                        refreshTicketsListing(activity.get().tickets);
                                    }
                                }
                            });
                        }
                    }

                    // Polling continues until terminateSession or the expiry branch clears the id.
                    // 15000 * 3 ms is 45 seconds, the refresh interval.
                    while (enforcementSessionId != null && enforcementStartDate != null) {
                        try {
                            Thread.sleep(15000 * 3);
                        } catch (InterruptedException e) {
                        }

                        // ENFORCEMENT_SESSION_THRESHOLD is 59 minutes. A session started at 10:00
                        // is terminated on the first check after 10:59, which with 45-second
                        // sleeps comes by about 10:59:45.
                        if (enforcementStartDate.getTime() + ENFORCEMENT_SESSION_THRESHOLD < (new Date()).getTime()) {
                            if (enforcementSessionId != null) {
                                // Session has expired, alert user before returning them back to zone selection
                                try {
                                    webService.TerminateSession(enforcementSessionId);
                                } catch (AIMSAPIConnectException doNothingException) {
                                }
                                // Clearing the id here means terminateSession sends no second
                                // termination when finish() runs from the dialog.
                                enforcementSessionId = null;
                                if (activity.get() != null && !activity.get().isDestroyed()){
                                    activity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.showConfirmDialog(activity.get(), "Session Expired", "Your enforcement sessions has expired.", new DialogHelper.DialogButtonClick() {
                                                @Override
                                                public void onClick() {
                                                    activity.get().startActivity(new Intent(activity.get(), WhooshZoneSelection.class));
                                                    activity.get().finish();
                                                }
                                            });
                                        }
                                    });
                                }

                            }
                            // The thread ends here whether or not it was this thread that
                            // terminated the session.
                            return;
                        } else if (enforcementSessionId != null) {
                            try {
                                tickets = webService.GetTickets(
                                        enforcementSessionId,
                                        Integer.parseInt(zone.code),
                                        null,
                                        null,
                                        new Date(new Date().getTime() - 3600000 - 30 * 60 * 1000));
                                Arrays.sort(tickets);

                                final WhooshDataStructures.Ticket[] finalTickets = tickets;
                                // update tickets variable if not fully expired,
                                // but silently refresh listing
                                if (enforcementSessionId != null && activity.get() != null && !activity.get().isDestroyed() && (activity.get().tickets == null || finalTickets.length > 0)) {
                                    activity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // toss tickets variable over for quick filter
                                            activity.get().tickets = finalTickets;
                                            if (activity.get().tickets != null) {
                                                refreshTicketsListing(activity.get().tickets);
                                            }
                                        }
                                    });
                                }
                            } catch (AIMSAPIConnectException e) {
                                // A failed refresh empties the cached list and shows the "No
                                // Tickets" dialog.
                                if (activity.get() != null && !activity.get().isDestroyed()) {
                                    activity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.get().tickets = new WhooshDataStructures.Ticket[0];
                                            activity.get().refreshTicketsListing(activity.get().tickets);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // Reached when CreateSession failed; acknowledging the dialog closes the
                    // screen.
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showConfirmDialog(activity.get(), "Unable to Connect", "Unable to Connect to Parkeon", new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    activity.get().finish();
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }



    /**
     * helper function to update the listing from the given ticket information
     *
     */
    private void refreshTicketsListing(WhooshDataStructures.Ticket[] incomingTickets) {
        // The current filter text is read on every call, so both the text watcher and the fetched
        // results apply the same filter.
        String filterString = ((EditText) findViewById(R.id.activity_stalls_entrybox)).getText().toString();
        ListView listview = (ListView) findViewById(R.id.activity_stalls_listview);
        mAdapter.clear();

        // A null or empty array shows a dialog and leaves the list cleared instead of building
        // rows.
        if (incomingTickets == null || incomingTickets.length == 0) {
            DialogHelper.showConfirmDialog(this, "No Tickets", "No tickets were found for this zone or Parkeon connectivity could not be established", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                }
            });
            return;
        }

        if (filterString.length() == 0) {
            mAdapter.addAll(incomingTickets);
        } else {
            filterString = filterString.toUpperCase(Locale.getDefault());
            for (WhooshDataStructures.Ticket ticket : incomingTickets) {
                // The test is a case-sensitive substring match against the upper-cased filter.
                // Typing "AB1" matches plate "XAB12" but not "xab12". A pass with no plate never
                // matches a non-empty filter.
                if (ticket.plate != null && ticket.plate.contains(filterString)) {
                    mAdapter.add(ticket);
                }
            }
        }

        // The adapter is attached again on every refresh, after its contents have been replaced.
        listview.setAdapter(mAdapter);
    }

    /**
     * This is the custom array adapter class which is used to handle the
     * listview of passes.
     */
    private class TicketListingArrayAdapter extends ArrayAdapter<WhooshDataStructures.Ticket> {
        LayoutInflater mInflater;

        // Basic rowdata
        private class RowViewHolder {

            View layout;
            TextView stallnumber;
            TextView active_date;
            TextView exp_date;
            TextView time_remaining;
            TextView status_code;
        }

        TicketListingArrayAdapter(Context ctx, int resourceId) {
            super(ctx, resourceId);
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder holder;
            Long remaining = null;

            // check if a viewholder exists, if not create it
            // otherwise recycle it
            if (convertView == null) {
                // The ListView reuses inflated rows. The holder kept in the view's tag spares
                // repeated findViewById lookups when a row is recycled.
                convertView = mInflater.inflate(R.layout.activity_stalls_row, parent, false);
                holder = new RowViewHolder();
                holder.layout = convertView.findViewById(R.id.activity_stalls_row_layout);
                holder.stallnumber = (TextView) convertView.findViewById(R.id.activity_stalls_row_stallnumber);
                holder.active_date = (TextView) convertView.findViewById(R.id.activity_stalls_row_active_date);
                holder.exp_date = (TextView) convertView.findViewById(R.id.activity_stalls_row_exp_date);
                holder.time_remaining = (TextView) convertView.findViewById(R.id.activity_stalls_row_time_remaining);
                holder.status_code = (TextView) convertView.findViewById(R.id.activity_stalls_row_status_code);

                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            final WhooshDataStructures.Ticket ticket = getItem(position);

            holder.stallnumber.setText("Plate #: " + ticket.plate);
            holder.active_date.setText("Purchase Date: " + ((ticket.startDate != null) ?
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.startDate) + " " +
                            DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.startDate) : "N/A"));
            holder.exp_date.setText("Expiration Date: " + ((ticket.endDate != null) ?
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.endDate) + " " +
                            DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.endDate) : "N/A"));

            if (ticket.endDate != null) {
                // Negative once the pass has ended.
                remaining = ticket.endDate.getTime() - (new Date()).getTime();
            }
            holder.time_remaining.setText("Time: " + ((remaining == null) ? "Current" : DateUtils.getDisplayTimeRemaining(remaining)));

            holder.status_code.setVisibility(View.GONE);

            // Colors reflect the time left: 14 minutes left is yellow, 20 minutes is green, and an
            // expired pass (negative) or one with no end date is dark red.
            if (remaining != null && remaining >= 0) {
                if (remaining != null && remaining < YELLOW_THRESHOLD) {
                    holder.layout.setBackgroundColor(getResources().getColor(R.color.yellow4));
                } else {
                    holder.layout.setBackgroundColor(getResources().getColor(R.color.green));
                }
            } else {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.dark_red));
            }

            // on click listener to bring up pass-detail activity
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is rebuilt on every bind, so a recycled row opens the pass it
                    // currently shows. The zone description goes along to fill the new ticket's
                    // street.
                    Intent detailsIntent = new Intent(WhooshPasses.this, WhooshPassDetail.class);
                    detailsIntent.putExtra("ticket", ticket);
                    detailsIntent.putExtra("ZONEDESC", zone.description);
                    WhooshPasses.this.startActivity(detailsIntent);
                }
            });

            return convertView;
        }
    }
}
