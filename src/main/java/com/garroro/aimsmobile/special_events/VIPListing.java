/*
 * Shows the VIPs of one event and narrows the list by name as the user types into a search box.
 * onCreate wires the search box and the bottom bar buttons, then reads the event id from the
 * intent extras or the saved state. Each onResume starts refreshVIPListing(), which fetches the
 * list on a background thread and posts the result back to the UI thread. There the result is
 * stored in vips and the list view is rebuilt. Later edits to the search box filter that stored
 * array again without fetching. onSaveInstanceState keeps the event id so a recreated activity can
 * fetch the same list.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.MobileEventVIP;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.util.Locale;

public class VIPListing extends AIMSMobileActivity {

    /**
     * The same key is read from the intent extras and written to and read from the saved-state
     * bundle.
     */
    public static final String EVENTID_KEY = "eventid";

    /**
     * Stays null when neither the extras nor the saved state hold the key, and then
     * refreshVIPListing() returns without fetching anything.
     */
    private Integer eventid;

    /**
     * Holds the last fetched list and is null until the first fetch succeeds. It is only assigned
     * on the UI thread, so the text watcher always reads the latest result.
     */
    private MobileEventVIP[] vips = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip_listing);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // When cleared() reports true the activity calls stop() and skips all view wiring and the
        // event id lookup.
        if (cleared()) {
            this.stop();
        } else {

            ((EditText) findViewById(R.id.activity_vip_listing_entrybox)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Re-filters the cached array on every edit. Before the first fetch finishes,
                    // vips is null and the list is simply shown empty.
                    VIPListing.this.refreshVIPListing(vips);
                }

            });

            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VIPListing.this.finish();
                }
            });

            // INVISIBLE rather than GONE, so the hidden button still takes up its space in the
            // bottom bar.
            findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);

            ((ImageButton) findViewById(R.id.bottom_action_bar_button_keyboard)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                }
            });

            // get event id from extras if possible
            Bundle bundle = getIntent().getExtras();

            // An id passed in the intent wins over one kept in the saved state.
            if (bundle != null && bundle.containsKey(EVENTID_KEY)) {
                this.eventid = bundle.getInt(EVENTID_KEY);
            }
            // or get it from savedInstanceState (if possible)
            else if (savedInstanceState != null && savedInstanceState.containsKey(EVENTID_KEY)) {
                this.eventid = savedInstanceState.getInt(EVENTID_KEY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so the list reflects the server each time the screen
        // comes back into view.
        this.refreshVIPListing();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The guard is needed because putInt takes a primitive, and unboxing a null eventid would
        // throw.
        if (this.eventid != null) {
            savedInstanceState.putInt(EVENTID_KEY, this.eventid);
        }
    }

    /**
     * Does nothing without an event id. Otherwise it makes the API call on a new thread so the
     * network request stays off the UI thread.
     */
    private void refreshVIPListing() {
        if (eventid == null)
            return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AIMSAPI aimsapi = new AIMSAPI(AIMSMobile.context);
                    final MobileEventVIP[] vips = aimsapi.GetEventVIPList(eventid);
                    // The field and the views are only touched inside runOnUiThread. The local
                    // vips is final so the posted Runnable can capture it.
                    VIPListing.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VIPListing.this.vips = vips;
                            VIPListing.this.refreshVIPListing(vips);
                        }
                    });
                } catch (AIMSAPIConnectException aimsapice) {
                    // On a connection failure only a toast appears. Whatever list and vips were
                    // shown before stay as they are.
                    VIPListing.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VIPListing.this, "Error loading VIP listing", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a fresh adapter on every call from the current search text and the given array, then
     * replaces the list view's adapter.
     */
    private void refreshVIPListing(MobileEventVIP[] vips) {
        String filter = ((EditText) findViewById(R.id.activity_vip_listing_entrybox)).getText().toString();
        ListView lv = (ListView) findViewById(R.id.activity_vip_listing_listview);

        VIPListingArrayAdapter vipAdapter = new VIPListingArrayAdapter(this, R.layout.activity_vip_listing_row);
        if (filter.length() == 0 && vips != null) {
            vipAdapter.addAll(vips);
            // The "No VIPs" dialog, which closes the activity, appears only when the search box is
            // empty and the fetched list itself is empty. A filter that matches nothing just shows
            // an empty list.
            if (vipAdapter.getCount() == 0) {
                DialogHelper.showConfirmDialog(VIPListing.this, "No VIPs", "No VIP's were found on this event",
                        new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick() {
                                VIPListing.this.finish();
                            }
                        });
            }

        } else if (vips != null) {
            // filter by name, case-insensitive
            String filterLower = filter.toLowerCase(Locale.getDefault());
            // Example: the filter "ANN" lowers to "ann", which is contained in "joanne lee", so a
            // VIP named Joanne Lee is kept.
            for (MobileEventVIP vip : vips) {
                String vipName = getMobileVIPName(vip).toLowerCase(Locale.getDefault());
                if (vipName.contains(filterLower)) {
                    vipAdapter.add(vip);
                }
            }
        }
        lv.setAdapter(vipAdapter);
    }

    /**
     * Generates a name from a VIP using the first_name and last name fields
     *
     * @param vip
     * @return A string representing the vip's name
     */
    private String getMobileVIPName(MobileEventVIP vip) {
        // Null and empty names are treated alike, and by the time the else branch is reached
        // first_name must be non-empty, so the result is never null. The filter loop relies on
        // this when it calls toLowerCase.
        if (vip == null) {
            return "";
        }
        // neither name exists
        else if ((vip.first_name == null || vip.first_name.length() == 0) && (vip.last_name == null || vip.last_name.length() == 0)) {
            return "";
        }
        // both names exist
        else if (vip.first_name != null && vip.first_name.length() != 0 && vip.last_name != null && vip.last_name.length() != 0) {
            return vip.first_name + " " + vip.last_name;
        }
        // first_name doesn't exist
        else if (vip.last_name != null && vip.last_name.length() != 0) {
            return vip.last_name;
        }
        // last_name doesn't exist, and first_name does
        else {
            return vip.first_name;
        }
    }

    /**
     * Each row is one TextView showing the VIP's combined name, with alternate rows given a
     * different background.
     */
    private class VIPListingArrayAdapter extends ArrayAdapter<MobileEventVIP> {
        LayoutInflater mInflater;

        VIPListingArrayAdapter(Context context, int resourceId) {
            super(context, resourceId);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_vip_listing_row, parent, false);
                tv = (TextView) convertView.findViewById(R.id.activity_vip_listing_row_label);
                // The label's original background is kept in its own tag so even rows can restore
                // it. The row view's tag holds the label so recycled rows skip findViewById.
                tv.setTag(tv.getBackground());
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }
            MobileEventVIP vip = getItem(position);
            // Recycled rows may carry the alternate background, so even positions are reset
            // explicitly. For example, position 3 gets the alternate background and position 4
            // gets the original.
            if (position % 2 == 1)
                tv.setBackgroundResource(R.drawable.on_red_alt_row_background);
            else
                tv.setBackgroundDrawable((Drawable) tv.getTag());

            tv.setText(getMobileVIPName(vip));
            return convertView;
        }
    }
}
