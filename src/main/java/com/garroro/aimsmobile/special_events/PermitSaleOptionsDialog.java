/*
 * Shows a dialog listing the permit options for an event, each with cash and credit buttons, and
 * reports the option and payment picked to a DialogResult callback. onCreate picks one of three
 * queries by which of ptypeid and plocsecid is not -1, turns the rows into PermitType entries and
 * feeds them to the adapter. Tapping a row shows or hides its payment buttons; opened_positions
 * records which rows are open so recycled row views can be set back to the right state. Cash goes
 * through a confirm dialog and credit through a card reader dialog; while either is up this dialog
 * is hidden, and it is shown again if the payment is backed out of. A printer button flips the
 * shared printReceipts preference.
 */
package com.garroro.aimsmobile.special_events;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.credit_cards.PaymentGateway;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.data.CreditCardResult;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.PaymentTypes;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.card_readers.CardReader;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Call setDialogResult before a payment is chosen, or a completed payment only closes the dialog
 * and nothing receives the result.
 */
public class PermitSaleOptionsDialog extends Dialog {

    int eventid; //-1 if not applicable
    /**
     * ptypeid is checked before plocsecid in onCreate, so when both are set the location id only
     * labels the entries and does not filter the rows.
     */
    int ptypeid; //-1 if not applicable
    int plocsecid; //-1 if not applicable

    /**
     * Holds PermitType objects once onCreate has loaded them; stays null if reading the data file
     * fails.
     */
    Object[] types;

    /**
     * When false, onCreate hides the header label, and with it the empty-list message that is
     * later written to that label.
     */
    boolean portrait = true;

    /**
     * Adapter positions whose payment buttons are expanded; getView reads it because a row view
     * that is reused may still show another row's state.
     */
    ArrayList<Integer> opened_positions = new ArrayList<>();

    /**
     * Callback for the finished sale; when null, the payment buttons only close the dialog.
     */
    DialogResult result;
    Context context;

    /**
     * Leaves portrait at its default of true.
     */
    public PermitSaleOptionsDialog(Context context, int eventid, int ptypeid, int plocsecid) {

        super(context, R.style.default_dialog);

        this.context = context;
        this.eventid = eventid;
        this.ptypeid = ptypeid;
        this.plocsecid = plocsecid;

    }

    public PermitSaleOptionsDialog(Context context, int eventid, int ptypeid, int plocsecid, boolean portrait) {

        super(context, R.style.default_dialog);

        this.context = context;
        this.eventid = eventid;
        this.ptypeid = ptypeid;
        this.plocsecid = plocsecid;
        this.portrait = portrait;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("PermitSaleOptionsDialog.onCreate() called");

        this.setContentView(R.layout.activity_permit_sale_options);
        if (!this.portrait)
            findViewById(R.id.activity_permit_sale_options_content_label).setVisibility(View.GONE);

        // With both disabled, the dialog closes only through the cancel button or a finished
        // payment; outside taps and the back key are ignored.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        this.setTitle("Sell Permit");

        try {

            DataFile.DataFileTable table;

            // Example: ptypeid 5 loads this event's rows for type 5; otherwise plocsecid 12 first
            // collects the distinct PTYPEIDs linked to location 12 and then loads this event's
            // rows of those types; with both at -1, every row the event lookup returns is loaded.
            if(ptypeid != -1) {

                //Load specific permit type rows
                table = DataFiles.EventPermitInfo.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {

                        return (Integer) row.getField("EVENTID").getValue() == eventid &&
                               (Integer) row.getField("PTYPEID").getValue() == ptypeid;
                    }
                });

            } else if(plocsecid != -1) {

                //Load location for all event permit types
                Object[] os = DataFiles.EventPermitLocationInfo.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {

                        return (Integer) row.getField("PLOCSECID").getValue() == plocsecid;
                    }
                }).DistinctValues("PTYPEID");

                // Copies into an Integer[] so the array can be used from the anonymous filter; an
                // element that is not an Integer would throw ArrayStoreException here.
                final Integer[] ptypeids = Arrays.copyOf(os, os.length, Integer[].class);

                table = DataFiles.EventPermitInfo.Select(new DataFile.WhereCriteria() {
                    @Override
                    public boolean returnRow(DataFile.DataFileRow row) {

                        return (Integer) row.getField("EVENTID").getValue() == eventid &&
                                ArrayUtils.contains(ptypeids, row.getField("PTYPEID").getValue());
                    }
                });

            } else {

                //Load event rows
                table = DataFiles.EventPermitInfo.Select(eventid);

            }

            ArrayList<PermitType> permit_type_list = new ArrayList<>();

            // With a location given, each row yields one entry tied to it. Otherwise a type that
            // does not require a location yields a "No Location" entry plus one entry per location
            // row, so a type with two locations gives three entries, or two if a location is
            // required.
            for (DataFile.DataFileRow row : table.rows) {

                boolean req_loc = (boolean) row.getField("REQUIRELOCATION").getValue();
                // This local shadows the ptypeid field, so every row uses its own type id here.
                int ptypeid = (int) row.getField("PTYPEID").getValue();
                String desc = (String) row.getField("DESCRIPTION").getValue();
                BigDecimal cost = (BigDecimal) row.getField("BASEAMOUNT").getValue();

                if(plocsecid != -1) {

                    // The location text is left empty here because a single location was already
                    // chosen by the caller.
                    PermitType item = new PermitType(ptypeid, plocsecid, desc, "", cost, PermitCapacities.getCapacity(eventid, ptypeid, plocsecid), req_loc);
                    permit_type_list.add(item);

                } else {

                    if(!req_loc) {
                        // The plocsecid of -1 marks the entry that has no location, and that value
                        // is what the callback receives.
                        PermitType item = new PermitType(ptypeid, -1, desc, "No Location", cost, PermitCapacities.getCapacity(eventid, ptypeid, -1), req_loc);
                        permit_type_list.add(item);
                    }

                    DataFile.DataFileTable loc_table = DataFiles.EventPermitLocationInfo.Select(ptypeid);

                    for (DataFile.DataFileRow loc_row : loc_table.rows) {

                        int loc_plocsecid = (int) loc_row.getField("PLOCSECID").getValue();
                        String loc_desc = (String) loc_row.getField("DESCRIPTION").getValue();

                        PermitType item = new PermitType(ptypeid, loc_plocsecid, desc, loc_desc, cost, PermitCapacities.getCapacity(eventid, ptypeid, loc_plocsecid), req_loc);
                        permit_type_list.add(item);

                    }

                }

            }

            // Copies the list into an Object[] because the adapter is typed on Object.
            types = permit_type_list.toArray();

        } catch (DataFileException e) {

            // types stays null after a read failure, so the list below ends up empty and the
            // no-types message is set.
            dismiss();
            Toast.makeText(this.context, "Error reading EventPermits.dat file", Toast.LENGTH_LONG).show();

        }

        ListView list = (ListView) findViewById(R.id.activity_permit_sale_options_content_list);
        PermitSaleOptionsArrayAdapter list_adapter = new PermitSaleOptionsArrayAdapter(
                this.context, R.layout.activity_permit_sale_option_row);

        // The null check covers the failed-read case where no array was built.
        if (types != null)
            list_adapter.addAll(types);
        list.setAdapter(list_adapter);

        // Toggles the tapped row's payment buttons and keeps opened_positions in step, so the
        // state survives the view being reused for another position.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if(v != null && v.findViewById(R.id.activity_permit_sale_option_row_button_layout) != null &&
                        v.findViewById(R.id.activity_permit_sale_option_row_button_layout).getVisibility() == View.VISIBLE) {
                    v.findViewById(R.id.activity_permit_sale_option_row_button_layout).setVisibility(View.GONE);

                    // The contains checks keep each position at most once in the list.
                    if (opened_positions.contains(position)) {
                        // The cast to Integer selects remove(Object); a plain int would call
                        // remove(int) and remove by index instead.
                        opened_positions.remove((Integer) position);
                    }
                } else if(v != null && v.findViewById(R.id.activity_permit_sale_option_row_button_layout) != null) {
                    v.findViewById(R.id.activity_permit_sale_option_row_button_layout).setVisibility(View.VISIBLE);

                    if(!opened_positions.contains(position)) {
                        opened_positions.add(position);
                    }
                }
            }
        });

        // Covers both the failed read (null) and a query with no matching rows.
        if(types == null || types.length == 0) {

            TextView text = (TextView) findViewById(R.id.activity_permit_sale_options_content_label);
            text.setText("No permit types found for this event.");
            list.setVisibility(View.GONE);

        }

        Button cancel_btn = (Button) findViewById(R.id.activity_permit_sale_options_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        // printReceipts defaults to true when it has never been stored; the icon shows the current
        // value.
        boolean checked = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("printReceipts", true);
        ImageButton cameraButton = (ImageButton) findViewById(R.id.activity_permit_sale_options_camera);
        if (checked == false) {
            cameraButton.setImageResource(R.drawable.crossed_out_printer);
        } else {
            cameraButton.setImageResource(R.drawable.printer);
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read again on each click so the stored value and the icon
                // switch together.
                boolean checked = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getBoolean("printReceipts", true);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
                ImageButton cameraButton = (ImageButton) findViewById(R.id.activity_permit_sale_options_camera);
                if (checked) {
                    // apply() writes the change to disk in the background; the new value can be
                    // read from the preferences straight away.
                    preferences.edit().putBoolean("printReceipts", false).apply();
                    cameraButton.setImageResource(R.drawable.crossed_out_printer);
                } else {
                    preferences.edit().putBoolean("printReceipts", true).apply();
                    cameraButton.setImageResource(R.drawable.printer);
                }

            }
        });
    }

    /**
     * Replaces any earlier callback; passing null turns off result delivery.
     */
    public void setDialogResult(DialogResult r){
        result = r;
    }

    /**
     * Renders PermitType entries, held as Object, and wires each row's cash and credit buttons to
     * that row's entry.
     */
    private class PermitSaleOptionsArrayAdapter extends ArrayAdapter<Object> {

        LayoutInflater mInflater;

        PermitSaleOptionsArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            mInflater = LayoutInflater.from(context);
        }

        public View getView(int position, View v, ViewGroup parent) {

            RowViewHolder rowholder;

            // A new row view is inflated and its children cached in a holder stored as the view's
            // tag; a recycled view reuses that holder.
            if (v == null) {

                v = mInflater.inflate(R.layout.activity_permit_sale_option_row, parent, false);

                rowholder = new RowViewHolder();
                rowholder.layout = v.findViewById(R.id.activity_permit_sale_option_row_layout);
                rowholder.row_label = (TextView) v.findViewById(R.id.activity_permit_sale_option_row_label);
                rowholder.row_location = (TextView) v.findViewById(R.id.activity_permit_sale_option_row_location);
                rowholder.row_cost = (TextView) v.findViewById(R.id.activity_permit_sale_option_row_cost);
                rowholder.row_capacity = (TextView) v.findViewById(R.id.activity_permit_sale_option_row_capacity);
                rowholder.button_layout = v.findViewById(R.id.activity_permit_sale_option_row_button_layout);
                rowholder.row_cash = (Button) v.findViewById(R.id.activity_permit_info_cash);
                rowholder.row_credit = (Button) v.findViewById(R.id.activity_permit_info_credit);

                v.setTag(rowholder);

            } else {

                rowholder = (RowViewHolder) v.getTag();

            }

            final PermitType type = (PermitType) getItem(position);

            // Restores the expanded or collapsed state for this position, because the recycled
            // view may still carry the state of a row shown earlier.
            if(opened_positions.contains(position) && v.findViewById(R.id.activity_permit_sale_option_row_button_layout) != null) {
                v.findViewById(R.id.activity_permit_sale_option_row_button_layout).setVisibility(View.VISIBLE);
            } else if(v.findViewById(R.id.activity_permit_sale_option_row_button_layout) != null) {
                v.findViewById(R.id.activity_permit_sale_option_row_button_layout).setVisibility(View.GONE);
            }

            rowholder.row_label.setText(type.description);
            rowholder.row_location.setText(type.loc_description);

            // Formats the cost as currency in the device's default locale.
            rowholder.row_cost.setText(NumberFormat.getCurrencyInstance().format(type.cost));

            // capacity is a String, so this sets it as text and is not read as a resource id.
            rowholder.row_capacity.setText(type.capacity);

            // Listeners are attached again on every bind so that they capture the PermitType
            // currently shown in the reused view.
            rowholder.row_cash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // hide() keeps the dialog alive so the cancel branch of the confirm dialog can
                    // show it again; dismiss() comes only after a confirmed sale.
                    hide();

                    if (type.req_loc) {
                        int cash_plocsecid = plocsecid;
                    }

                    // Confirming passes CASH with no card result to the callback and closes the
                    // dialog; cancelling shows this dialog again.
                    DialogHelper.showConfirmDialog(context, "Confirm payment", "Process permit payment as cash?", new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {

                            if(result != null) {
                                result.finish(type.ptypeid, type.plocsecid, PaymentTypes.CASH, null);
                            }

                            dismiss();

                        }
                    }, new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {

                            show();

                        }
                    });

                }
            });

            // The credit button is hidden when card payment is not enabled in the config, so only
            // cash can be chosen.
            if(!Config.isFieldEnabled(DataFields.POS_CRCD_ENABLED)) {
                rowholder.row_credit.setVisibility(View.GONE);
            } else {
                rowholder.row_credit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Card payment goes ahead only when the card reader setting equals
                        // "WISEPAD3", ignoring case; any other value shows an error, logs a
                        // warning and leaves this dialog visible.
                        if(!AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "").equalsIgnoreCase("WISEPAD3"))
                        {
                            DialogHelper.showErrorDialog(getContext(), "Error", "Invalid card reader type selected! Please select a valid card reader type in the settings menu.");
                            CardReader.writeLog(CardReader.LogLevels.WARNING, "Credit selected with invalid card reader type");
                        } else {

                            hide();

                            // A one-element array lets the anonymous classes set the flag, which
                            // the dismiss listener reads to tell a sale apart from a backed-out
                            // payment.
                            final boolean[] sold = {false};
                            DialogHelper.EDCCardReaderDialog dialog = DialogHelper.getCreditCardDialog(context, new DialogHelper.DialogButtonCardReaderClick() {
                                @Override
                                public void onClick(final CreditCard card) {

                                    if(!AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "").equalsIgnoreCase("WisePad3")) {

                                        // This branch gets the next permit number from the
                                        // sequence and charges type.cost through the payment
                                        // gateway under that number.
                                        SeqNumberAlgorithm.PermitNumberAlgorithm alg = new SeqNumberAlgorithm.PermitNumberAlgorithm(context);
                                        String number = alg.getNextNumber();

                                        CreditCardResult result = PaymentGateway.RunCreditCard(card, number, type.cost);

                                        // An approved charge is passed on with its
                                        // CreditCardResult; a declined one shows the gateway
                                        // message and leaves sold false.
                                        if(result.Approved) {

                                            if(PermitSaleOptionsDialog.this.result != null) {
                                                PermitSaleOptionsDialog.this.result.finish(type.ptypeid, type.plocsecid, PaymentTypes.CRCD, result);
                                            }

                                            sold[0] = true;
                                            dismiss();

                                        } else {

                                            DialogHelper.showErrorDialog(context, "Error", "Error Running Card: " + result.Message);

                                        }

                                    } else {

                                        // For the WisePad3 reader no gateway call is made here,
                                        // and the sale is finished with a null CreditCardResult.
                                        if(PermitSaleOptionsDialog.this.result != null) {
                                            PermitSaleOptionsDialog.this.result.finish(type.ptypeid, type.plocsecid, PaymentTypes.CRCD, null);
                                        }

                                        sold[0] = true;
                                        dismiss();

                                    }

                                }
                            }, false, type.cost);

                            // When the card dialog closes without a completed sale, this dialog is
                            // shown again.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    if (!sold[0]) {
                                        show();
                                    }

                                }
                            });

                            // Shown after the dismiss listener is attached so any close of the
                            // card dialog goes through it.
                            dialog.show();
                        }
                    }

                });
            }

            return v;
        }
    }

    /**
     * Caches a row's child views so that rebinding a reused view does not look each one up again.
     */
    private class RowViewHolder {
        View layout;
        TextView row_label;
        TextView row_location;
        TextView row_cost;
        TextView row_capacity;
        View button_layout;
        Button row_cash;
        Button row_credit;
    }

    /**
     * One selectable option: a permit type paired with a location, or with -1 for none, plus its
     * display text, base cost and capacity text.
     */
    private class PermitType {

        int ptypeid;
        int plocsecid;
        String description;
        String loc_description;
        BigDecimal cost;
        String capacity;
        boolean req_loc;

        public PermitType(int ptypeid, int plocsecid, String description, String loc_description, BigDecimal cost, String capacity, boolean req_loc) {
            this.plocsecid = plocsecid;
            this.ptypeid = ptypeid;
            this.description = description;
            this.loc_description = loc_description;
            this.cost = cost;
            this.capacity = capacity;
            this.req_loc = req_loc;
        }
    }

    /**
     * Receives the chosen type, the location (-1 for none), the payment type, and the card result,
     * which is null for cash.
     */
    public interface DialogResult {
        void finish(int ptypeid, int plocsecid, PaymentTypes payment, CreditCardResult cc_result);
    }

}
