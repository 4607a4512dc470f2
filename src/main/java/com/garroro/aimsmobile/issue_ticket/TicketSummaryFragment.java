/*
 * Shows a ticket as a list of label and value rows on one wizard page, and lets certain rows be
 * tapped to open an edit dialog. onCreateView builds a list of candidate fields once, from the
 * full ticket field list, filtered by the host activity's type and by config flags. setValue then
 * narrows that list against the current ticket and fills the adapter, which reads display text
 * from the data files as each row is drawn. The click listener starts a dialog activity for
 * result, passing the field name, the ticket and save flags in a bundle.
 */
package com.garroro.aimsmobile.issue_ticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TicketSummaryFragment extends Fragment implements IWizardFragment
{
    /**
     * Candidate fields in display order, built in onCreateView; setValue walks this list, so it
     * must not be called before the view is created.
     */
    private List<DataFields> datafields;

    /**
     * Holds only the candidate fields that apply to the current ticket; created in onCreateView
     * and cleared and refilled by each setValue call.
     */
    private TicketListAdapter listAdapter;
    /**
     * The ticket last given to setValue; while it is null, rows show only their labels.
     */
    private Ticket ticket = null;

    /**
     * Registers this page with the wizard, sets up the list, builds the candidate fields and then
     * restores any value the wizard already holds for this page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = this.getArguments();
        // Stays -1 when there is no "position" argument; registration is skipped then, but the
        // lookup before returning still uses -1.
        int position = -1;
        if(args != null && args.containsKey("position"))
        {
            position = args.getInt("position");
            ((WizardActivity)this.getActivity()).createNewFragmentKey(position, this.getTag());
        }

        View summary = inflater.inflate(R.layout.wizard_ticket_summary, container, false);

        TextView summary_prompt = (TextView) summary.findViewById(R.id.wizard_ticket_summary_prompt);
        // Without a "prompt" argument the prompt line is removed from the layout rather than left
        // blank.
        if(args != null && args.containsKey("prompt"))
            summary_prompt.setText(args.getString("prompt"));
        else
            summary_prompt.setVisibility(View.GONE);

        ListView mListView = (ListView) summary.findViewById(R.id.wizard_ticket_summary_listview);
        // The adapter is kept in a field because setValue and the click listener both use it after
        // this method returns.
        mListView.setAdapter(this.listAdapter = new TicketListAdapter(this.getActivity(), R.layout.wizard_ticket_summary_row));
        mListView.setOnItemClickListener(new TicketOnItemClickListener());

        // Rebuilt on every view creation because the filtering depends on the current Config
        // values and on the host activity.
        this.datafields = new ArrayList<DataFields>();
        // A continue inside the switch skips the add at the end of the loop for that field, while
        // a break falls through to it.
        for(DataFields datafield: DataFields.allTicketFields)
        {
            switch(datafield)
            {
                // The delivery row is dropped when the host is an IssueTicket that is not a
                // ReissueTicket, or whenever the delivery config field is disabled.
                case DELIVERY_SCREEN:
                {
                    if((!(this.getActivity() instanceof ReissueTicket) && this.getActivity() instanceof IssueTicket) || !Config.isFieldEnabled(DataFields.DELIVERY_AIMS_MOBILE))
                        continue;
                }break;
                // Private comments are never offered while the host is an IssueTicket.
                case TICKET_PRIVATE_COMMENTS:
                {
                    if((this.getActivity() instanceof IssueTicket))
                        continue;
                }break;
                // CPI needs its own config flag; under an IssueTicket it also needs the
                // before-print flag, so both must be enabled there.
                case TICKET_CPI_OPTION:
                {
                    if(!Config.isFieldEnabled(DataFields.TICKET_CPI_OPTION))
                        continue;
                    else
                    {
                        if(this.getActivity() instanceof IssueTicket)
                        {
                            if(!Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT))
                                continue;
                        }
                    }
                }break;
                // Bookkeeping and screen-marker fields never get a summary row.
                case AGENCYID:
                case VHITID:
                case TICKET_DELIVERY_OPTION:
                case TICKET_DELIVERY_EMAIL:
                case GPS_LATITUDE:
                case GPS_LONGITUDE:
                case GPS_ACCURACY:
                case SUMMARY_SCREEN:
                    continue;
                // Expands into every violation slot the config allows. With max violations 3 and
                // bylaw-per-split on, it adds VIOLCODEID_0, VIOLSECTION_0, BYLAWID_1,
                // VIOLCODEID_1, VIOLSECTION_1, BYLAWID_2, VIOLCODEID_2, VIOLSECTION_2; with max 1
                // only the first two.
                case VIOLCODEID_0:
                {
                    datafields.add(datafield);
                    datafields.add(DataFields.VIOLSECTION_0);
                    if(Config.getMaxViolations() > 1)
                    {
                        if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                            datafields.add(DataFields.BYLAWID_1);
                        datafields.add(DataFields.VIOLCODEID_1);
                        datafields.add(DataFields.VIOLSECTION_1);
                    }
                    if(Config.getMaxViolations() > 2)
                    {
                        if(Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                            datafields.add(DataFields.BYLAWID_2);
                        datafields.add(DataFields.VIOLCODEID_2);
                        datafields.add(DataFields.VIOLSECTION_2);
                    }
                    // Continue rather than break, because VIOLCODEID_0 was already added above and
                    // would otherwise be added twice.
                    continue;
                }
            }
            datafields.add(datafield);
        }

        // Refills the rows from the ticket the wizard stored for this page; getView() is still
        // null at this point, so setValue skips hiding the keyboard.
        if(this.getActivity() instanceof WizardActivity && ((WizardActivity)this.getActivity()).getValue(position) != null)
            setValue(((WizardActivity)this.getActivity()).getValue(position));

        return summary;
    }

    /**
     * The summary page contributes no value of its own to the wizard, so this always returns null.
     */
    public String getValue()
    {
        return null;
    }

    /**
     * Casts to Ticket, so anything else stored for this page throws a ClassCastException.
     */
    public void setValue(Object value)
    {
        this.setValue((Ticket)value);
    }

    /**
     * Rebuilds the visible rows for this ticket. Each candidate field is kept unless the wizard
     * would skip its page or its case below finds nothing to show. The ticket is dereferenced in
     * many cases, so a null value is not handled here.
     */
    public void setValue(Ticket value)
    {
        this.ticket = value;
        this.listAdapter.clear();
        for(DataFields datafield: this.datafields)
        {
            if(IssueTicket.skipPage(ticket, datafield))
                continue;
            // Fields without a case below are always shown once past the skipPage check.
            boolean add = true;
            switch(datafield)
            {
                case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS: add = ticket.timeCheckInfo.getElapsedTime() != null; break;
                case TIME_CHECK_VEHICLE_CHALK_TIME: add = ticket.timeCheckInfo.chalkTime != null; break;
                case PASS_ELAPSED_TIME_TICKS: add = ticket.passInfo.getElapsedTime() != null; break;
                case PASS_EXPIRATION_TIME: add = ticket.passInfo.chalkTime != null; break;
                // Permit number shows when the field is enabled, or when the ticket already
                // carries a non-empty number even though the field is disabled.
                case PERMIT_NUMBER: add = Config.isFieldEnabled(DataFields.PERMIT_NUMBER) || (ticket.PermitNumber != null && !ticket.PermitNumber.isEmpty()); break;
                case VIOLCODEID_1: add = ticket.getViolation(1) != null; break;
                // A section row needs the violation to exist and its SECTION column to be
                // non-empty; any exception from the lookup hides the row instead of aborting the
                // whole rebuild.
                case VIOLSECTION_1: try { add = ticket.getViolation(1) != null && !StringUtils.isNullOrEmpty((String) DataFiles.Violations.Select(ticket.getViolation(1).getViolCodeID(), "SECTION")[0]); } catch(Exception ex) { add = false; } break;
                // Split bylaw rows need both the violation and a positive bylaw id, so an id of 0
                // hides the row.
                case BYLAWID_1: add = ticket.getViolation(1) != null && ticket.bylawid_1 > 0; break;
                case VIOLCODEID_2: add = ticket.getViolation(2) != null; break;
                case VIOLSECTION_2: try { add = ticket.getViolation(2) != null && !StringUtils.isNullOrEmpty((String) DataFiles.Violations.Select(ticket.getViolation(2).getViolCodeID(), "SECTION")[0]); } catch(Exception ex) { add = false; } break;
                case BYLAWID_2: add = ticket.getViolation(2) != null && ticket.bylawid_2 > 0; break;
                case VIOLSECTION_0: try { add = ticket.getViolation(0) != null && !StringUtils.isNullOrEmpty((String) DataFiles.Violations.Select(ticket.getViolation(0).getViolCodeID(), "SECTION")[0]); } catch(Exception ex) { add = false; } break;
                // VIN shows when one is set, or when config allows entering plate state and VIN.
                case VEHICLE_VIN: add = ticket.Vehicle.hasVINSet() || Config.isFieldEnabled(DataFields.ALLOW_PLATE_STATE_VIN); break;
                // VIN state shows when it is set, or when it is allowed and no plate state has
                // been set yet.
                case VIN_STATEID: add = ticket.Vehicle.hasVINStateSet() || (Config.isFieldEnabled(DataFields.ALLOW_VIN_STATE) && !ticket.Vehicle.hasPlateStateSet()); break;
                case STATEID:
                case PLATETYPEID:
                // Plate state, plate type and plate number all depend on the same check, so they
                // appear or disappear together.
                case PLATE_NUMBER: add = ticket.Vehicle.hasPlateStateSet(); break;
                case DELIVERY_SCREEN: add = ticket.delivery_option != null; break;
                // Discount date and amount share the date check, as do the uplift pair below, so
                // each pair shows or hides as one.
                case TICKET_DISCOUNT_DATE:
                case TICKET_DISCOUNT_AMOUNT: add = ticket.getDiscountDate() != null; break;
                case TICKET_UPLIFT_DATE:
                case TICKET_UPLIFT_AMOUNT: add = ticket.getUpliftDate() != null; break;
                case VEHICLE_STEM_1: add = ticket.Vehicle.StemPosition1 != null; break;
                case VEHICLE_STEM_2: add = ticket.Vehicle.StemPosition2 != null; break;
                case BYLAWID: add = ticket.Location != null && ticket.Location.bylawid != null; break;
            }
            if(add)
                listAdapter.add(datafield);
        }
        // Only hides the keyboard when the view exists; during onCreateView getView() is still
        // null.
        if(this.getView() != null)
            KeyboardUtils.hideKeyboard(this.getActivity());
    }

    /**
     * Draws one row per field: a label from DataFields or a fixed string, and a value read from
     * the ticket or looked up in a data file.
     */
    private class TicketListAdapter extends ArrayAdapter<DataFields>
    {
        private LayoutInflater inflater;

        TicketListAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each call inflates a new row; odd positions (1, 3, 5) get the alternate background,
         * giving striped rows.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DataFields datafield = this.getItem(position);
            final View row = inflater.inflate(R.layout.wizard_ticket_summary_row, parent, false);
            if(position % 2 != 0)
                row.setBackgroundResource(R.drawable.on_red_alt_row_background);
            TextView row_prompt = (TextView) row.findViewById(R.id.wizard_ticket_summary_row_prompt);
            // Public comments gets a shorter label under an IssueTicket, where private comments is
            // not shown.
            if(datafield == DataFields.TICKET_PUBLIC_COMMENTS)
            {
                if(TicketSummaryFragment.this.getActivity() instanceof IssueTicket)
                    row_prompt.setText("Comments:");
                else
                    row_prompt.setText("Pub. Comm.:");
            }
            else if(datafield == DataFields.TICKET_PRIVATE_COMMENTS)
                row_prompt.setText("Priv. Comm.:");
            else
                row_prompt.setText(DataFields.getLabel(datafield) + ":");

            // Without a ticket the value view keeps whatever the layout defines.
            if(ticket != null)
            {
                String row_value = null;
                try
                {
                    switch(datafield)
                    {
                        // Looks up the badge by binary search on the agency id and badge id pair,
                        // and shows BADGENUMBER from the first matching row.
                        case BADGEID: row_value = (String) DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", ticket.agencyid, "BADGEID", ticket.badgeid), new String[] {"AGENCYID", "BADGEID"}, new String[] {"BADGENUMBER"}, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue(); break;
                        // Direction, plate type, stem positions, year and dates only resolve when
                        // their source value is non-null, otherwise the value stays null and the
                        // row shows no value.
                        case DIRECTIONID: if(ticket.Location.directionid != null) row_value = (String) DataFiles.Directions.Select(ticket.Location.directionid, "CODE")[0]; break;
                        case TICKET_ISSUE_DATE_TIME: row_value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.IssueDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.IssueDate); break;
                        // The precinct is found by its id together with the ticket's agency, so
                        // the same id under another agency is not matched.
                        case PRECINCTID: row_value = (String) DataFiles.Precincts.Select(DataFile.BinarySearchComparison.get("PRECINCTID", ticket.Location.precinctid, "AGENCYID", ticket.agencyid), new String[] {"AGENCYID", "PRECINCTID"}, new String[] {"DESCRIPTION"}, DataFile.NO_ROW_FILTER, -1).rows[0].getField("DESCRIPTION").getValue(); break;
                        case LOCATION_STREET: row_value = ticket.Location.Street; break;
                        case LOCATION_CROSS_STREET_1: row_value = ticket.Location.crossStreet1; break;
                        case LOCATION_CROSS_STREET_2: row_value = ticket.Location.crossStreet2; break;
                        case LOCATION_BLOCK_NUMBER: row_value = ticket.Location.BlockNumber; break;
                        case LOCATION_METER_NUMBER: row_value = ticket.Location.MeterNumber; break;
                        // These lookups assume the violation slot exists; setValue only adds slots
                        // 1 and 2 when they do, and any failure ends in the catch below.
                        case VIOLCODEID_2: row_value = (String) DataFiles.Violations.Select(ticket.getViolation(2).getViolCodeID(), "DISPLAYTEXT")[0]; break;
                        case VIOLSECTION_2: row_value = (String) DataFiles.Violations.Select(ticket.getViolation(2).getViolCodeID(), "SECTION")[0]; break;
                        case BYLAWID_2: row_value = (String) DataFiles.ByLaws.Select(ticket.bylawid_2, "DESCRIPTION")[0]; break;
                        case VIOLCODEID_1: row_value = (String) DataFiles.Violations.Select(ticket.getViolation(1).getViolCodeID(), "DISPLAYTEXT")[0]; break;
                        case VIOLSECTION_1: row_value = (String) DataFiles.Violations.Select(ticket.getViolation(1).getViolCodeID(), "SECTION")[0]; break;
                        case BYLAWID_1: row_value = (String) DataFiles.ByLaws.Select(ticket.bylawid_1, "DESCRIPTION")[0]; break;
                        case VIOLCODEID_0: row_value = (String) DataFiles.Violations.Select(ticket.getViolation(0).getViolCodeID(), "DISPLAYTEXT")[0]; break;
                        case VIOLSECTION_0: row_value = (String) DataFiles.Violations.Select(ticket.getViolation(0).getViolCodeID(), "SECTION")[0]; break;
                        case BYLAWID: row_value = (String) DataFiles.ByLaws.Select(ticket.Location.bylawid, "DESCRIPTION")[0]; break;
                        case CASE_NUMBER: row_value = ticket.CaseNumber; break;
                        case MAKEID: row_value = (String) DataFiles.Makes.Select(ticket.Vehicle.makeid, "DESCRIPTION")[0]; break;
                        // A missing model shows an empty string, which still goes through the
                        // value styling below.
                        case MODELID: row_value = ticket.Vehicle.modelid != null ? (String) DataFiles.Models.Select(ticket.Vehicle.modelid, "DESCRIPTION")[0] : new String(); break;
                        case VEHICLE_YEAR: if(ticket.Vehicle.year != null) row_value = ticket.Vehicle.year.toString(); break;
                        case COLORID: row_value = (String) DataFiles.Colors.Select(ticket.Vehicle.colorid, "DESCRIPTION")[0]; break;
                        case BODYTYPEID: row_value = (String) DataFiles.BodyTypes.Select(ticket.Vehicle.bodytypeid, "DESCRIPTION")[0]; break;
                        case VEHICLE_VIN4: row_value = ticket.Vehicle.VIN4; break;
                        case VEHICLE_STEM_1: if(ticket.Vehicle.StemPosition1 != null) row_value = ticket.Vehicle.StemPosition1.toString(); break;
                        case VEHICLE_STEM_2: if(ticket.Vehicle.StemPosition2 != null) row_value = ticket.Vehicle.StemPosition2.toString(); break;
                        case PLATETYPEID: if(ticket.Vehicle.platetypeid != null) row_value = (String) DataFiles.PlateTypes.Select(ticket.Vehicle.platetypeid, "DESCRIPTION")[0]; break;
                        // STATEID and VIN_STATEID both show the code of the vehicle's single
                        // stateid.
                        case STATEID: case VIN_STATEID: if(ticket.Vehicle.stateid != null) row_value = (String) DataFiles.States.Select(ticket.Vehicle.stateid, "CODE")[0]; break;
                        case PLATE_NUMBER: row_value = ticket.Vehicle.PlateNumber; break;
                        case VEHICLE_VIN: row_value = ticket.Vehicle.getVIN(); break;
                        // Registration expiry uses the pattern from Config rather than the
                        // locale's short date.
                        case VEHICLE_REGISTRATION_EXPIRATION_DATE: if(ticket.Vehicle.RegExpDate != null) row_value = new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(ticket.Vehicle.RegExpDate); break;
                        case PERMIT_NUMBER: row_value = ticket.PermitNumber; break;
                        case TIME_CHECK_VEHICLE_CHALK_TIME: if(ticket.timeCheckInfo.chalkTime != null) row_value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.timeCheckInfo.chalkTime) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.timeCheckInfo.chalkTime); break;
                        // Elapsed time is shown in the text form returned by
                        // Misc.calculateElapsedTime.
                        case TIME_CHECK_VEHICLE_ELAPSED_TIME_TICKS: if(ticket.timeCheckInfo.getElapsedTime() != null) row_value = Misc.calculateElapsedTime(ticket.timeCheckInfo.getElapsedTime()); break;
                        case PASS_EXPIRATION_TIME: if(ticket.passInfo.chalkTime != null) row_value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.passInfo.chalkTime) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(ticket.passInfo.chalkTime); break;
                        case PASS_ELAPSED_TIME_TICKS: if(ticket.passInfo.getElapsedTime() != null) row_value = Misc.calculateElapsedTime(ticket.passInfo.getElapsedTime()); break;
                        // Amounts are formatted with the default locale's currency format.
                        case TICKET_AMOUNT: row_value = NumberFormat.getCurrencyInstance().format(ticket.getAmount()); break;
                        // The locals declared in these cases share the switch's scope, so each
                        // needs a distinct name.
                        case TICKET_DISCOUNT_DATE: Date discountDate = ticket.getDiscountDate();
                            if(discountDate != null) row_value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(discountDate); break;
                        case TICKET_DISCOUNT_AMOUNT: BigDecimal discountAmount = ticket.getDiscountAmount();
                            if(discountAmount != null) row_value = NumberFormat.getCurrencyInstance().format(discountAmount); break;
                        case TICKET_UPLIFT_DATE: Date upliftDate = ticket.getUpliftDate();
                            if(upliftDate != null) row_value = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(upliftDate); break;
                        case TICKET_UPLIFT_AMOUNT: BigDecimal upliftAmount = ticket.getUpliftAmount();
                            if(upliftAmount != null) row_value = NumberFormat.getCurrencyInstance().format(upliftAmount); break;
                        case TICKET_NUMBER: row_value = ticket.Number; break;
                        case TICKET_CPI_OPTION: row_value = ticket.CPI.toString(); break;
                        case TICKET_PUBLIC_COMMENTS: row_value = ticket.PublicComments; break;
                        case TICKET_PRIVATE_COMMENTS: row_value = ticket.PrivateComments; break;
                        // setValue only adds this row when delivery_option is non-null, so
                        // toString has a value here.
                        case DELIVERY_SCREEN: row_value = ticket.delivery_option.toString(); break;
                    }
                }
                catch(Exception ex)
                {
                    // Any failed lookup or null dereference shows "ERROR" in the row instead of
                    // breaking the list.
                    row_value = "ERROR";
                }
                // A null value leaves the value view untouched; an empty string still gets the
                // marquee setup.
                if(row_value != null)
                {
                    ((TextView) row.findViewById(R.id.wizard_ticket_summary_row_value)).setText(row_value);
                    TextView value = (TextView) row.findViewById(R.id.wizard_ticket_summary_row_value);
                    // A TextView marquee scrolls only when it is selected, single-line and
                    // ellipsized with MARQUEE; a repeat limit of -1 scrolls without end.
                    value.setSelected(true);
                    value.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    value.setMarqueeRepeatLimit(-1);
                    value.setSingleLine(true);
                }
            }
            return row;
        }
    }

    /**
     * Turns a tap on a row into an edit dialog for that field, when the host and the field allow
     * it.
     */
    private class TicketOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Under an IssueTicket every row is editable; otherwise only private comments, and CPI
            // when it is enabled but not set to before-print.
            final boolean finalIssuing = TicketSummaryFragment.this.getActivity() instanceof IssueTicket;
            final DataFields datafield = TicketSummaryFragment.this.listAdapter.getItem(position);
            // Taps that fail this test do nothing.
            if(finalIssuing || datafield == DataFields.TICKET_PRIVATE_COMMENTS || (datafield == DataFields.TICKET_CPI_OPTION && Config.isFieldEnabled(datafield) && !Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT)))
            {
                final Intent intent = new Intent(TicketSummaryFragment.this.getActivity(), EDCFragmentDialogActivity.EDCTicketFragmentDialog.class);
                final Bundle bundle = new Bundle();
                switch(datafield)
                {
                    // Section rows open the editor for the violation code of the same slot,
                    // because the section comes from that code.
                    case VIOLSECTION_0: bundle.putString("data_field", DataFields.VIOLCODEID_0.toString()); break;
                    case VIOLSECTION_1: bundle.putString("data_field", DataFields.VIOLCODEID_1.toString()); break;
                    case VIOLSECTION_2: bundle.putString("data_field", DataFields.VIOLCODEID_2.toString()); break;
                    default: bundle.putString("data_field", datafield.toString()); break;
                }
                // The whole current ticket travels in the bundle together with the field name.
                bundle.putSerializable("ticket", ticket);

                switch(datafield)
                {
                    // Changing the bylaw asks for confirmation first; the dialog is only started
                    // from the confirm callback, and the return keeps the shared launch at the end
                    // from also running.
                    case BYLAWID:
                    {
                        DialogHelper.showConfirmDialog(TicketSummaryFragment.this.getActivity(), "Change Bylaw?", "Changing the Bylaw will remove any mismatched violations from the ticket. Do you want to continue?", new DialogHelper.DialogButtonClick()
                        {
                            @Override
                            public void onClick()
                            {
                                // Outside an issuing host the dialog is told to save the change
                                // itself.
                                if(!finalIssuing)
                                    bundle.putBoolean("save", true);
                                intent.putExtras(bundle);
                                TicketSummaryFragment.this.getActivity().startActivityForResult(intent, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                            }
                        }, DialogHelper.AlertType.two_button);
                        return;
                    }
                    // Public comments and case number open without any save flag.
                    case TICKET_PUBLIC_COMMENTS:
                    case CASE_NUMBER:
                        break;
                    case TICKET_PRIVATE_COMMENTS:
                        // Private comments always carry the save flag, even under an issuing host.
                        bundle.putBoolean("save", true);
                        break;
                    case DELIVERY_SCREEN:
                        // The delivery screen opens with its save control hidden.
                        bundle.putBoolean("hide_save", true);
                        break;
                    case VIOLCODEID_0:
                    case TICKET_CPI_OPTION:
                    case PERMIT_NUMBER:
                    case PLATE_NUMBER:
                    case STATEID:
                    case PLATETYPEID:
                    case VEHICLE_VIN:
                    case VIN_STATEID:
                    case VIOLSECTION_0:
                    case BYLAWID_1:
                    case VIOLCODEID_1:
                    case VIOLSECTION_1:
                    case BYLAWID_2:
                    case VIOLCODEID_2:
                    case VIOLSECTION_2:
                    case VEHICLE_VIN4:
                    case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                    case LOCATION_METER_NUMBER:
                    case LOCATION_BLOCK_NUMBER:
                    case DIRECTIONID:
                    case LOCATION_STREET:
                    case LOCATION_CROSS_STREET_1:
                    case LOCATION_CROSS_STREET_2:
                    case MAKEID:
                    case MODELID:
                    case COLORID:
                    case BODYTYPEID:
                    case VEHICLE_YEAR:
                    {
                        // Same rule as for the bylaw: a save flag only when the host is not an
                        // IssueTicket.
                        if(!finalIssuing)
                            bundle.putBoolean("save", true);
                    }break;
                    default:
                        // the remaining fields cannot be edited from the summary
                        return;
                }
                // All cases that reach here share this single launch, using the same request code
                // as the bylaw path.
                intent.putExtras(bundle);
                TicketSummaryFragment.this.getActivity().startActivityForResult(intent, Constants.TICKET_FRAGMENT_REQUEST_CODE);
            }
        }
    }
}
