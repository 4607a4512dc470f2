/*
 * Shows a non-cancelable dialog that lists several permits so the user can pick one to validate.
 * Tapping a row saves a check-in when the permit's CheckedIn is false. When it is true, the user
 * is asked to confirm and then a check-out is saved. When it is null, an error asking for a sync
 * is shown. The dialog dismisses itself after any save attempt, even one that failed. The accept
 * button is hidden, so tapping a row or pressing cancel are the only ways to close it.
 */
package com.garroro.aimsmobile.special_events;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFileException;

import java.text.DateFormat;
import java.util.Locale;

public class ValidatePermitDialog extends Dialog {

    /**
     * The constructor's context, used for the adapter and for the nested confirmation and error
     * dialogs.
     */
    Context context;
    /**
     * The permits shown as rows, added to the adapter in their given order.
     */
    Permit[] permits;
    MultipleValidationEvent event;

    public ValidatePermitDialog(Context context, Permit[] permits, MultipleValidationEvent event) {
        super(context, R.style.default_dialog);
        this.context = context;
        this.permits = permits;
        this.event = event;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before the content view is set, so this comes first.
        // The icon itself can only be set once the feature exists.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_validate_multiple);
        this.setCanceledOnTouchOutside(false);
        // Together with the previous line, this keeps the back key and outside touches from
        // closing the dialog.
        this.setCancelable(false);

        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        this.setTitle("Multiple Permits");

        ListView lv = (ListView) findViewById(R.id.activity_validate_multiple_content_list);
        final MultiplePermitsArrayAdapter mAdapter = new MultiplePermitsArrayAdapter(context, R.layout.activity_validate_multiple_row);
        mAdapter.addAll(permits);
        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The branch depends on the three states of the boxed CheckedIn: false, true or
                // null.
                final Permit current_permit = mAdapter.getItem(position);
                if(current_permit.CheckedIn != null && !current_permit.CheckedIn) {
                    try {
                        // The fully qualified name selects the algorithms class, because the
                        // unqualified ValidatePermit in this package is a different type.
                        com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(current_permit, PermitCheckins.ValidationType.CHECK_IN);
                    } catch (DataFileException e) {
                        DialogHelper.showErrorDialog(context, "Error", "Error saving permit validation");
                    }
                    // Reached whether or not saving succeeded, so after a failure the error dialog
                    // is left showing on its own.
                    ValidatePermitDialog.this.dismiss();
                } else if(current_permit.CheckedIn != null && current_permit.CheckedIn){
                    // get user confirmation
                    DialogHelper.showConfirmDialog(context, "Proceed?", "This permit is currently checked in. Would you like to proceed with check out?",
                            new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    // Runs only after the user confirms. The two_button alert type
                                    // gives the user a way to decline instead.
                                    try {
                                        com.garroro.aimsmobile.algorithms.ValidatePermit.SaveValidation(current_permit, PermitCheckins.ValidationType.CHECK_OUT);
                                    } catch (DataFileException e) {
                                        DialogHelper.showErrorDialog(context, "Error", "Error saving permit validation");
                                    }
                                    ValidatePermitDialog.this.dismiss();
                                }
                            }, DialogHelper.AlertType.two_button);
                } else {
                    // A null CheckedIn is not treated as either state, so nothing is saved and the
                    // dialog stays open.
                    DialogHelper.showErrorDialog(context, "Error", "Error processing permit. Please sync your device.");
                }
            }
        });

        // INVISIBLE keeps the button's space in the layout while making it unusable.
        findViewById(R.id.activity_validate_multiple_button_accept).setVisibility(View.INVISIBLE);

        findViewById(R.id.activity_validate_multiple_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValidatePermitDialog.this.dismiss();
            }
        });
    }

    /**
     * A callback type that receives a ValidatePermit.ValidationResult from this package.
     */
    public abstract static class MultipleValidationEvent {
        public abstract void run(ValidatePermit.ValidationResult permitResult);
    }

    private class MultiplePermitsArrayAdapter extends ArrayAdapter<Permit> {
        LayoutInflater mInflater;

        MultiplePermitsArrayAdapter(Context context, int resourceId) {
            super(context, resourceId);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // RowViewHolder caches the row's views and the layout's original background, so
            // recycled rows avoid repeated lookups.
            RowViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_validate_multiple_row, parent, false);
                holder = new RowViewHolder();
                holder.layout = convertView.findViewById(R.id.activity_validate_multiple_row_layout);
                holder.defaultBackground = holder.layout.getBackground();
                holder.row_label = (TextView) convertView.findViewById(R.id.activity_validate_multiple_row_label);
                holder.row_sublabel_date = (TextView) convertView.findViewById(R.id.activity_validate_multiple_row_sublabel_date);
                holder.row_sublabel_status = (TextView) convertView.findViewById(R.id.activity_validate_multiple_row_sublabel_status);
                holder.row_sublabel_event_name = (TextView) convertView.findViewById(R.id.activity_validate_multiple_row_sublabel_event_name);
                holder.row_sublabel_permit_type = (TextView) convertView.findViewById(R.id.activity_validate_multiple_row_sublabel_permit_type);
                holder.row_sublabel_permit_location = (TextView) convertView.findViewById(R.id.activity_validate_multiple_row_sublabel_permit_location);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            Permit permit = getItem(position);
            // Recycled rows may keep the alternate background, so even positions restore the
            // cached original.
            if (position % 2 == 1) {
                holder.layout.setBackgroundResource(R.drawable.on_red_alt_row_background);
            } else {
                holder.layout.setBackgroundDrawable(holder.defaultBackground);
            }

            holder.row_label.setText(permit.Number);
            if(permit.CreationDate != null){
                // The date and the time are formatted separately in short styles for the default
                // locale, then joined with a space.
                String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.CreationDate);
                String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(permit.CreationDate);
                holder.row_sublabel_date.setText(date + " " + time);
            } else {
                holder.row_sublabel_date.setText("");
            }

            if(permit.CheckedIn != null){
                // Only a true CheckedIn shows a status. False and null both leave the label blank.
                holder.row_sublabel_status.setText(permit.CheckedIn ? "Checked In" : "");
            } else {
                holder.row_sublabel_status.setText("");
            }
            holder.row_sublabel_event_name.setText(EventLookup.getEventName(permit.eventid));
            holder.row_sublabel_permit_type.setText(EventLookup.getPermitTypeName(permit.ptypeid));
            // Visibility is set in both branches because a recycled row may have had the location
            // label hidden for an earlier permit.
            if(permit.plocsecid == null){
                holder.row_sublabel_permit_location.setVisibility(View.GONE);
            } else {
                holder.row_sublabel_permit_location.setVisibility(View.VISIBLE);
                holder.row_sublabel_permit_location.setText(EventLookup.getLocationDescription(permit.plocsecid));
            }

            return convertView;
        }

        private class RowViewHolder {
            View layout;
            Drawable defaultBackground;
            TextView row_label;
            TextView row_sublabel_date;
            TextView row_sublabel_status;
            TextView row_sublabel_event_name;
            TextView row_sublabel_permit_type;
            TextView row_sublabel_permit_location;
        }
    }
}
