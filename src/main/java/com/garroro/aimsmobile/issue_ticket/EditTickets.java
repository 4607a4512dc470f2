package com.garroro.aimsmobile.issue_ticket;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.ViewNonVehicleTicket;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the tickets stored on the device and opens the selected one for viewing or editing.
 */
public class EditTickets extends AIMSMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("EditTickets.onCreate() called");
        setContentView(R.layout.activity_edit_tickets);
        if (cleared()) {
            stop();
        } else {
            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RefreshTicketsListing();
    }

    private void RefreshTicketsListing() {

        final Ticket[] mTickets = GetTickets.getAllTickets();


        // Sort in reverse of the tickets' natural order
        Arrays.sort(mTickets, Collections.reverseOrder());

        final ListView lv = (ListView) findViewById(R.id.activity_edit_tickets_list);
        final EditTicketArrayAdapter mAdapter = new EditTicketArrayAdapter(this, R.layout.activity_edit_tickets_row);
        mAdapter.addAll(mTickets);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Ticket selectedTicket = mAdapter.getItem(pos);
                if (selectedTicket.ObservedBadgeid == null) {
                    Intent intent = new Intent(EditTickets.this, ViewTicket.class);
                    intent.putExtra("ticket", selectedTicket);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(EditTickets.this, ViewNonVehicleTicket.class);
                    intent.putExtra("ticket", selectedTicket);
                    intent.putExtra("edit", true);
                    startActivity(intent);
                }
            }
        });

        if (mAdapter.getCount() == 0) {
            DialogHelper.showConfirmDialog(this, "No Tickets", "No Tickets were found on this Device", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {
                    EditTickets.this.finish();
                }
            });
        }
    }

    private class EditTicketArrayAdapter extends ArrayAdapter<Ticket> {

        LayoutInflater mInflater;

        EditTicketArrayAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RowViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_edit_tickets_row, parent, false);
                holder = new RowViewHolder();
                holder.layout = convertView.findViewById(R.id.activity_edit_tickets_row_layout);
                holder.defaultBackground = holder.layout.getBackground();
                holder.row_label = (TextView) convertView.findViewById(R.id.activity_edit_tickets_row_label);
                holder.row_sublabel_plate = (TextView) convertView.findViewById(R.id.activity_edit_tickets_row_sublabel_plate);
                holder.row_sublabel_date = (TextView) convertView.findViewById(R.id.activity_edit_tickets_row_sublabel_date);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            final Ticket currTicket = getItem(position);
            if ((position % 2) == 1) { // Every other takes on different color
                holder.layout.setBackgroundResource(R.drawable.on_grey_alt_row_background);
            } else {
                holder.layout.setBackground(holder.defaultBackground);
            }
            holder.row_label.setText(currTicket.Number);
            // set up the plate number
            if (currTicket.Vehicle.toString().isEmpty() && currTicket.AccountContact != null) { // if no valid plate set it to the address
                String address = "";
                if (currTicket.AccountContact.Street1 != null)
                    address += currTicket.AccountContact.Street1 + " ";
                if (currTicket.AccountContact.Street2  != null)
                    address += currTicket.AccountContact.Street2 + " ";
                if (currTicket.AccountContact.Street3  != null)
                    address += currTicket.AccountContact.Street3 + " ";
                holder.row_sublabel_plate.setText(address);
            } else {
                holder.row_sublabel_plate.setText(currTicket.Vehicle.toString());
            }
            holder.row_sublabel_date.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(currTicket.IssueDate) + " " +
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(currTicket.IssueDate));
            return convertView;
        }

        private class RowViewHolder {

            View layout;
            Drawable defaultBackground;
            TextView row_label;
            TextView row_sublabel_plate;
            TextView row_sublabel_date;

        }

    }

}
