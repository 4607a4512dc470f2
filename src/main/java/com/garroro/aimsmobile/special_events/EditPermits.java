/*
 * Lists every permit held on the device and opens ViewPermit for the tapped row.
 * RefreshPermitsListing fetches all permits, sorts them in reverse of Permit's natural order,
 * binds them to a fresh EditPermitArrayAdapter and wires the row click. It runs from onCreate and
 * again from every onResume, so returning from ViewPermit shows current data. When no permits are
 * found, a confirm dialog is shown whose button closes the activity. The adapter builds each row
 * with a view holder and fills it from the permit's fields and from lookups in EventLookup and
 * PaymentTypes.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.algorithms.GetPermits;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class EditPermits extends AIMSMobileActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_permits);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // When cleared() is true the screen is stopped without wiring buttons or building the
        // listing.
        if (cleared())
            stop();
        else {
            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Only the left button is used, to close the screen; the right one keeps its space but
            // is hidden.
            findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);

            RefreshPermitsListing();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RefreshPermitsListing();
    }

    private void RefreshPermitsListing() {
        Permit[] permits = GetPermits.getAllPermits();
        // reverseOrder relies on Permit being Comparable and puts the items its compareTo ranks
        // highest at the top.
        Arrays.sort(permits, Collections.<Permit>reverseOrder());
        ListView lv = (ListView) findViewById(R.id.activity_edit_permits_list);

        // A new adapter is built on each refresh, so the list holds only the permits just fetched.
        final EditPermitArrayAdapter mAdapter =
                new EditPermitArrayAdapter(this, R.layout.activity_edit_tickets_row);

        mAdapter.addAll(permits);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into the adapter, which holds the same sorted array, so
                // the tapped row's permit is sent to ViewPermit under the "permit" extra.
                Permit selected = mAdapter.getItem(position);
                Intent intent = new Intent(EditPermits.this, ViewPermit.class);
                intent.putExtra("permit", selected);
                startActivity(intent);
            }
        });
        // An empty list leaves nothing to edit, so the dialog's only button finishes the activity.
        if (mAdapter.getCount() == 0)
            DialogHelper.showConfirmDialog(this, "No Permits", "No Permits were found on this Device", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    finish();
                }
            });
    }

    private class EditPermitArrayAdapter extends ArrayAdapter<Permit> {
        LayoutInflater mInflater;

        EditPermitArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse both the view and its holder, so every field below is set on
            // each call to avoid showing a previous permit's data.
            View layout = null;

            RowViewHolder viewHolder;
            if (convertView == null) {
                layout = mInflater.inflate(R.layout.activity_edit_permits_row, parent, false);
                viewHolder = new RowViewHolder();

                viewHolder.layout = layout.findViewById(R.id.activity_edit_permits_row_layout);
                viewHolder.row_label = (TextView) layout.findViewById(R.id.activity_edit_permits_row_label);
                viewHolder.row_sublabel_date = (TextView) layout.findViewById(R.id.activity_edit_permits_row_sublabel_date);
                viewHolder.row_sublabel_payment_type = (TextView) layout.findViewById(R.id.activity_edit_permits_row_sublabel_payment_type);
                viewHolder.row_sublabel_event_name = (TextView) layout.findViewById(R.id.activity_edit_permits_row_sublabel_event_name);
                viewHolder.row_sublabel_permit_type = (TextView) layout.findViewById(R.id.activity_edit_permits_row_sublabel_permit_type);
                viewHolder.row_sublabel_permit_location = (TextView) layout.findViewById(R.id.activity_edit_permits_row_sublabel_permit_location);

                layout.setTag(viewHolder);
            } else {
                viewHolder = (RowViewHolder) convertView.getTag();
                layout = convertView;
            }

            Permit storage = getItem(position);
            // Stripes the list: odd positions such as 1 and 3 get the grey background and even
            // ones clear it, which matters because a recycled row may still carry the grey.
            if (position % 2 == 1)
                viewHolder.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
            else
                viewHolder.layout.setBackground(null);
            viewHolder.row_label.setText(storage.Number);
            // Shows the creation date and time in the short formats of the device locale, joined
            // by a space.
            viewHolder.row_sublabel_date.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(storage.CreationDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(storage.CreationDate));
            viewHolder.row_sublabel_payment_type.setText(PaymentTypes.getDescription(storage.PaymentType));
            viewHolder.row_sublabel_event_name.setText(EventLookup.getEventName(storage.eventid));
            viewHolder.row_sublabel_permit_type.setText(EventLookup.getPermitTypeName(storage.ptypeid));
            // Permits without a location section hide that line entirely; the VISIBLE branch
            // restores it for a recycled row that had been hidden.
            if (storage.plocsecid == null)
                viewHolder.row_sublabel_permit_location.setVisibility(View.GONE);
            else {
                viewHolder.row_sublabel_permit_location.setVisibility(View.VISIBLE);
                viewHolder.row_sublabel_permit_location.setText(EventLookup.getLocationDescription(storage.plocsecid));
            }

            return layout;
        }

        /**
         * Caches the row's child views, stored as the layout's tag, so findViewById runs only when
         * a row is first inflated.
         */
        private class RowViewHolder {
            View layout;
            TextView row_label;
            TextView row_sublabel_date;
            TextView row_sublabel_payment_type;
            TextView row_sublabel_event_name;
            TextView row_sublabel_permit_type;
            TextView row_sublabel_permit_location;
        }
    }
}
