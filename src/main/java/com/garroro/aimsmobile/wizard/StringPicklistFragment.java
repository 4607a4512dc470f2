/*
 * Shows one wizard step made of a text box above a picklist of descriptions, read from the data
 * file chosen by the step's data field. onCreateView reads the fragment arguments, registers with
 * the hosting WizardActivity, sets up input filters and fills the list through refreshPicklist.
 * For street and location fields, a TextWatcher re-queries the list on each edit so it only shows
 * descriptions starting with the typed text. Tapping a row copies its text into the box with
 * filtering switched off, then refreshes once. getValue returns the box text, or null when it is
 * empty or, under location restriction, when it is not an exact list item.
 */
package com.garroro.aimsmobile.wizard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFile.BinarySearchComparison;
import com.garroro.aimsmobile.util.DataFile.DataFileRow;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IWizardFragment so the wizard can read the entry through getValue and restore it
 * through setValue.
 */
public class StringPicklistFragment extends Fragment implements IWizardFragment
{
    /**
     * Created in onCreateView before the first refreshPicklist call, which clears and refills it.
     * getValue also uses its getPosition to check restricted street input against the rows
     * currently shown.
     */
    private PicklistAdapter listAdapter;
    /**
     * The field this step edits. It picks the query in refreshPicklist and decides whether live
     * filtering, read-only input and the location restriction apply.
     */
    private DataFields datafield;
    /**
     * Row cap passed to Select for the street and location queries only; the comment, reason and
     * note queries pass -1 instead.
     */
    private static final int STREETS_PICKLIST_MAX_ITEMS = 250;
    /**
     * Set true only while a row click writes into the box, so the TextWatcher skips the refresh
     * that setText would trigger; the click handler then refreshes once itself.
     */
    private boolean disable_filtering = false;
    /**
     * Text of the last tapped row, stored only when RESTRICT_LOCATION_INPUT is enabled, and used
     * by the adapter to highlight that row.
     */
    private String selected_value;


    /**
     * The "position" argument indexes the wizard's field list and its stored values. The other
     * keys read are prompt, all_caps, max_length, char_filter and multi_line.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = this.getArguments();
        // Bundle.getInt returns 0 when the key is absent, so a missing position maps to the first
        // wizard field.
        int item_position = arguments.getInt("position");
        ((WizardActivity)this.getActivity()).createNewFragmentKey(item_position, this.getTag());
        // Must be set before the filter, picklist and listener steps below, since each of them
        // branches on it.
        this.datafield = ((WizardActivity)this.getActivity()).getDataField(item_position);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wizard_textbox_with_picklist, container, false);
        ((TextView)view.findViewById(R.id.wizard_textbox_w_picklist_prompt)).setText(arguments.getString("prompt"));

        // Each restrict flag applies only to its own comment field because && binds tighter than
        // ||. Removing the key listener stops typing, so the box can only be filled by tapping a
        // row or through setValue.
        EditText entry_box = (EditText)view.findViewById(R.id.wizard_textbox_w_picklist_entrybox);

        if( this.datafield == DataFields.TICKET_PUBLIC_COMMENTS && Config.isFieldEnabled(DataFields.RESTRICT_PUBLIC_COMMENT_INPUT) ||
                this.datafield == DataFields.NVT_PUBLIC_COMMENTS && Config.isFieldEnabled(DataFields.NVT_RESTRICT_PUBLIC_COMMENT_INPUT))
            entry_box.setKeyListener(null);


        // Filters are collected first because setFilters replaces the whole filter array, so they
        // must be installed in one call.
        List<InputFilter> filter_list = new ArrayList<InputFilter>();
        if(arguments.getBoolean("all_caps")){
            filter_list.add(new InputFilter.AllCaps());
            // The capitals flag only changes how the keyboard starts. The AllCaps filter also
            // converts pasted or otherwise inserted text to upper case.
            entry_box.setInputType(entry_box.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // LengthFilter drops characters past max_length, so a pasted 30-character string with
        // max_length 20 keeps its first 20 characters.
        if (arguments.containsKey("max_length")) {
            filter_list.add(new InputFilter.LengthFilter(arguments.getInt("max_length")));
        }

        if (arguments.containsKey("char_filter")) {
            // The character list comes from the arguments, and the all_caps flag is handed to the
            // filter as well.
            filter_list.add(new InputFilters.CharacterFilter(arguments.getCharArray("char_filter"), arguments.getBoolean("all_caps")));
        }

        // With no filter arguments the list is empty and an empty array is installed, which leaves
        // the box with no filters.
        entry_box.setFilters(ArrayUtils.toArray(InputFilter.class, filter_list));

        // Only the key's presence is checked, so a multi_line argument of false still gives a
        // three-line box.
        if (arguments.containsKey("multi_line")) {
            entry_box.setLines(3);
            entry_box.setSingleLine(false);
        }


        ListView entry_listview = ((ListView)view.findViewById(R.id.wizard_textbox_w_picklist_listview));
        // The resource id 0 is never used to inflate rows because PicklistAdapter builds its own
        // TextView in getView.
        entry_listview.setAdapter(this.listAdapter = new PicklistAdapter(this.getActivity(), 0));

        // The inflated view is passed in because this.getView() is still null until onCreateView
        // returns. For the same reason getValueWithoutRestrictions returns null here, so a street
        // field first loads the unfiltered top-locations list.
        this.refreshPicklist(view); // This has to be done after this.listAdapter is set

        // If this picklist deals with locations, then add listener
        if(this.datafield == DataFields.LOCATION_STREET ||
                this.datafield == DataFields.RELOCATION ||
                this.datafield == DataFields.NVT_LOCATION_STREET ||
                this.datafield == DataFields.LOCATION_CROSS_STREET_1 ||
                this.datafield == DataFields.LOCATION_CROSS_STREET_2 ||
                this.datafield == DataFields.NVT_LOCATION_CROSS_STREET_1 ||
                this.datafield == DataFields.NVT_LOCATION_CROSS_STREET_2){
            // Attached only for the location fields listed above; every other picklist is loaded
            // once and never filtered by typing.
            entry_box.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every edit, so each keystroke causes a new Select on the locations
                    // file with the updated prefix.
                    if(!StringPicklistFragment.this.disable_filtering) StringPicklistFragment.this.refreshPicklist(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }

        // Add value to the view if it's passed into this fragment
        if(((WizardActivity)this.getActivity()).getValue(item_position) != null)
            this.setValue(((WizardActivity)this.getActivity()).getValue(item_position), view);

        // Any value restored above has already gone through the filters, since setValue uses
        // setText.
        return view;
    }

    /**
     * Returns null for "no entry", which covers empty text and, under the location restriction,
     * any street text that is not a listed row.
     */
    @Override
    public String getValue() {
        View view = this.getView();
        if(view == null) return null;

        // EditText.getText().toString() yields an empty string rather than null when the box is
        // blank.
        String value = ((EditText)view.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).getText().toString();

        // If trying to restrict the input values, then only allow values that match a valid value
        if(value != null &&
           (this.datafield == DataFields.LOCATION_STREET   && Config.isFieldEnabled(DataFields.RESTRICT_LOCATION_INPUT) ||
            this.datafield == DataFields.NVT_LOCATION_STREET && Config.isFieldEnabled(DataFields.NVT_RESTRICT_LOCATION_INPUT)) &&
          (this.listAdapter.getPosition(value) >= 0) == false) // getPosition method returns -1 if the item was not found
        {
            // ArrayAdapter.getPosition uses equals, so the check is exact and case-sensitive, and
            // only covers rows currently in the list. For example, "MAIN" is rejected while "MAIN
            // ST" is shown, even though the row starts with the typed text.
            value = null;
        }

        // An empty box becomes null so the wizard sees no value instead of an empty string.
        if(value == null || value.isEmpty()) value = null;

        return value;
    }

    /**
     * Supplies the search prefix to refreshPicklist. It skips the list check because the list is
     * being rebuilt from this very text.
     */
    private String getValueWithoutRestrictions() {
        View view = this.getView();
        if(view == null) return null;

        String value = ((EditText)view.findViewById(R.id.wizard_textbox_w_picklist_entrybox)).getText().toString();
        if(value == null || value.isEmpty()) value = null;

        return value;
    }

    /**
     * The single-argument form used by the wizard. It does nothing while the fragment has no view.
     */
    @Override
    public void setValue(Object o) { this.setValue(o, this.getView()); }

    /**
     * The view is passed in explicitly so onCreateView can restore a stored value before
     * this.getView() becomes available. A non-String argument fails at the cast.
     */
    public void setValue(Object o, View view) {
        if(view == null) return;

        EditText edittext = (EditText)view.findViewById(R.id.wizard_textbox_w_picklist_entrybox);

        // On location fields this setText fires the TextWatcher. During onCreateView, though, the
        // refresh reads this.getView(), which is still null, so the list stays unfiltered.
        edittext.setText((String)o);
        // Moves the cursor to the end so further typing appends to the restored text.
        edittext.setSelection(edittext.length());
        edittext.requestFocus();

        // For the NVT street field the whole text is selected, so the first keystroke replaces it.
        if(this.datafield == DataFields.NVT_LOCATION_STREET)
            edittext.selectAll();


        // Skipped during onCreateView because this.getView() is still null there. Later, with zero
        // or one matching rows the keyboard is shown so the user can keep typing; with two or more
        // rows it is hidden so the list can be tapped.
        if(this.getView() != null) {
            // If the picklist adapter has less than two items in it, then don't hide the keyboard
            if(this.listAdapter.getCount() < 2)
                KeyboardUtils.showKeyboard(this.getActivity());
            else
                KeyboardUtils.hideKeyboard(this.getActivity());
        }
    }





    /**
     * Each supported branch clears the adapter and adds only the DESCRIPTION values of the
     * selected rows. A null field leaves the list as it is. The view argument is used only by the
     * public comment branches; null means use this.getView().
     */
    private void refreshPicklist(View view){
        try{
            if (this.datafield != null) {
                switch (this.datafield) {
                    case TICKET_CANCEL_REASONS:
                        // Cancel reasons are loaded for every agency, with no filtering or
                        // sorting, so they appear in file order.
                        DataFile.DataFileTable tbl_r_1 =
                                DataFiles.CancelReasons.Select(
                                        new String[]{"CANREASONID", "CODE", "DESCRIPTION"});

                        this.listAdapter.clear();
                        for(DataFileRow row : tbl_r_1.rows)
                            this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());

                        break;



                    case NVT_LOCATION_STREET:
                    case LOCATION_STREET:
                    case RELOCATION:
                    case LOCATION_CROSS_STREET_1:
                    case LOCATION_CROSS_STREET_2:
                    case NVT_LOCATION_CROSS_STREET_1:
                    case NVT_LOCATION_CROSS_STREET_2:
                        // Null when the box is empty; then the plain comparison is used, because
                        // the partial one calls current_text.length().
                        final String current_text = this.getValueWithoutRestrictions();
                        // Example: with an empty box and a top-locations file holding records, the
                        // short top list is shown. With text typed, or with an empty top file, the
                        // full Locations file is searched.
                        DataFile file = ((current_text == null) && (DataFiles.LocationsTop.getNumRecords() > 0)) ?
                                DataFiles.LocationsTop : DataFiles.Locations;


                            // Matches rows for the session's agency and precinct only.
                            final BinarySearchComparison simple_comparison =
                                    BinarySearchComparison.get(
                                            "AGENCYID", AIMSMobile.getAgencyID(),
                                            "PRECINCTID", AIMSMobile.getPrecinctID());

                            // Matches rows whose description starts with the entered text
                            BinarySearchComparison partial_comparison = new BinarySearchComparison(){
                                @Override
                                public int compareToRow(DataFile.DataFileRow row) {
                                    // Rows are ordered by the agency and precinct keys first, and
                                    // the description prefix is compared only when those keys are
                                    // equal.
                                    int result = simple_comparison.compareToRow(row);

                                    // Do partial matching
                                    if(result == 0){
                                        String description = (String)row.getField("DESCRIPTION").getValue();
                                        // Example: with text "MA", the description "MAIN ST" is
                                        // cut to "MA" and compares equal, so it matches. "M" is
                                        // shorter, stays as it is, and compares greater, so it
                                        // does not match.
                                        if(description.length() > current_text.length())
                                            description = description.substring(0, current_text.length());

                                        // compareToIgnoreCase lets "ma" match "MAIN ST".
                                        result = current_text.compareToIgnoreCase(description);
                                    }

                                    return result;
                                }
                            };

                            // Select gets the comparison, the key columns, the columns to return,
                            // an ACTIVE = true filter and the 250-row cap.
                            DataFile.DataFileTable tbl_r_3 =
                                    file.Select(
                                            // Do a partial match using the text that has been entered into the entry box
                                            (current_text == null) ? simple_comparison : partial_comparison,
                                            new String[]{"AGENCYID", "PRECINCTID", "DESCRIPTION"},
                                            new String[]{"VIEWORDER", "DESCRIPTION", "ACTIVE"},
                                            DataFile.WhereCriteria.get("ACTIVE", true),
                                            STREETS_PICKLIST_MAX_ITEMS);
                            // Sorting happens after the cap, so the rows kept are whatever Select
                            // returned, and they are then ordered by VIEWORDER and then
                            // DESCRIPTION.
                            tbl_r_3.SortBy("VIEWORDER", "DESCRIPTION");

                            this.listAdapter.clear();
                            for(DataFileRow row : tbl_r_3.rows)
                                this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        break;



                    case TICKET_PUBLIC_COMMENTS:
                        // Read-only input is set again on each refresh, using the passed view
                        // during onCreateView and this.getView() afterwards. The findViewById
                        // result is null-checked before use.
                        if (this.datafield == DataFields.TICKET_PUBLIC_COMMENTS && Config.isFieldEnabled(DataFields.RESTRICT_PUBLIC_COMMENT_INPUT)) {
                            EditText edittext = (EditText)((view == null) ? this.getView() : view).findViewById(R.id.wizard_textbox_w_picklist_entrybox);
                            if(edittext != null) edittext.setKeyListener(null);
                        }

                        // Public comments are filtered by agency only.
                        BinarySearchComparison agency_comparison2 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        String[] column_names2;
                        // When this version check passes, the VEHICLETICKET column is also read
                        // and used below to keep only rows flagged true. Otherwise every agency
                        // row is listed.
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) column_names2 = new String[]{"VIEWORDER", "DESCRIPTION", "VEHICLETICKET"};
                        else column_names2 = new String[]{"VIEWORDER", "DESCRIPTION"};

                        DataFile.DataFileTable tbl_r_5 =
                                DataFiles.PublicComments.Select(
                                        agency_comparison2, new String[]{"AGENCYID"},
                                        column_names2,
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_5.SortBy("VIEWORDER", "DESCRIPTION");

                        this.listAdapter.clear();
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) {
                            // Rows with no VEHICLETICKET field are skipped.
                            for (DataFileRow row : tbl_r_5.rows)
                                if (row.getField("VEHICLETICKET") != null && (Boolean) row.getField("VEHICLETICKET").getValue())
                                    this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }
                        else{
                            for (DataFileRow row : tbl_r_5.rows)
                                this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }

                        break;

                    case NVT_PUBLIC_COMMENTS:
                    case OBSERVATION_PUBLIC_COMMENT:
                        // The NVT and observation comments share one case, but only the NVT field
                        // has a read-only setting.
                        if(this.datafield == DataFields.NVT_PUBLIC_COMMENTS && Config.isFieldEnabled(DataFields.NVT_RESTRICT_PUBLIC_COMMENT_INPUT)) {
                            EditText edittext = (EditText)((view == null) ? this.getView() : view).findViewById(R.id.wizard_textbox_w_picklist_entrybox);
                            if(edittext != null) edittext.setKeyListener(null);
                        }

                        BinarySearchComparison agency_comparison3 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        String[] column_names3;
                        // Same version-gated pattern as the ticket comments, but filtered by the
                        // CODEENFORCETICKET column instead.
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) column_names3 = new String[]{"VIEWORDER", "DESCRIPTION", "CODEENFORCETICKET"};
                        else column_names3 = new String[]{"VIEWORDER", "DESCRIPTION"};

                        DataFile.DataFileTable tbl_r_6 =
                                DataFiles.PublicComments.Select(
                                        agency_comparison3, new String[]{"AGENCYID"},
                                        column_names3,
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_6.SortBy("VIEWORDER", "DESCRIPTION");

                        this.listAdapter.clear();
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) {
                            for (DataFileRow row : tbl_r_6.rows)
                                if (row.getField("CODEENFORCETICKET") != null && (Boolean) row.getField("CODEENFORCETICKET").getValue())
                                    this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }
                        else {
                            for (DataFileRow row : tbl_r_6.rows)
                                this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }

                        break;



                    case TICKET_PRIVATE_COMMENTS:
                        // Private comments follow the public comment pattern but read from the
                        // PrivateComments file, with no read-only handling.
                        BinarySearchComparison agency_comparison4 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        String[] column_names4;
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) column_names4 = new String[]{"VIEWORDER", "DESCRIPTION", "VEHICLETICKET"};
                        else column_names4 = new String[]{"VIEWORDER", "DESCRIPTION"};

                        DataFile.DataFileTable tbl_r_7 =
                                DataFiles.PrivateComments.Select(
                                        agency_comparison4, new String[]{"AGENCYID"},
                                        column_names4,
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_7.SortBy("VIEWORDER", "DESCRIPTION");

                        this.listAdapter.clear();
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) {
                            for (DataFileRow row : tbl_r_7.rows)
                                if (row.getField("VEHICLETICKET") != null && (Boolean) row.getField("VEHICLETICKET").getValue())
                                    this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }
                        else {
                            for (DataFileRow row : tbl_r_7.rows)
                                this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }

                        break;

                    case NVT_PRIVATE_COMMENTS:
                    case OBSERVATION_PRIVATE_COMMENT:
                        // NVT and observation private comments are filtered on CODEENFORCETICKET
                        // when the version check passes.
                        BinarySearchComparison agency_comparison5 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        String[] column_names5;
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) column_names5 = new String[]{"VIEWORDER", "DESCRIPTION", "CODEENFORCETICKET"};
                        else column_names5 = new String[]{"VIEWORDER", "DESCRIPTION"};

                        DataFile.DataFileTable tbl_r_8 =
                                DataFiles.PrivateComments.Select(
                                        agency_comparison5, new String[]{"AGENCYID"},
                                        column_names5,
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_8.SortBy("VIEWORDER", "DESCRIPTION");

                        this.listAdapter.clear();
                        if(new Version().isGreaterThanOrEqual("9.0.34.14", "9.0.35.13")) {
                            for (DataFileRow row : tbl_r_8.rows)
                                if (row.getField("CODEENFORCETICKET") != null && (Boolean) row.getField("CODEENFORCETICKET").getValue())
                                    this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }
                        else {
                            for (DataFileRow row : tbl_r_8.rows)
                                this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        }
                        break;

                    case TICKET_VOID_REASON:
                    case NVT_VOID_REASON:
                    case OBS_VOID_REASON:
                    case PERMIT_VOID_REASON:
                        BinarySearchComparison agency_comparison6 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        // Void reasons are shown in the order Select returns them; DEFAULTTEXT is
                        // read but only DESCRIPTION goes into the list.
                        DataFile.DataFileTable tbl_r_9 =
                                DataFiles.VoidReasons.Select(
                                        agency_comparison6, new String[]{"AGENCYID"},
                                        new String[]{"DESCRIPTION", "DEFAULTTEXT"},
                                        DataFile.NO_ROW_FILTER,
                                        -1);

                        this.listAdapter.clear();
                        for (DataFileRow row : tbl_r_9.rows)
                            this.listAdapter.add((String) row.getField("DESCRIPTION").getValue());
                        break;



                    case TOW_COMMENTS:
                        BinarySearchComparison agency_comparison7 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        // TOWCOMMENTID is given as a key column along with AGENCYID.
                        DataFile.DataFileTable tbl_r_10 =
                                DataFiles.TowComments.Select(
                                        agency_comparison7, new String[]{"TOWCOMMENTID", "AGENCYID"},
                                        new String[]{"VIEWORDER", "DESCRIPTION"},
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_10.SortBy("VIEWORDER", "DESCRIPTION");

                        this.listAdapter.clear();
                        for (DataFileRow row : tbl_r_10.rows)
                            this.listAdapter.add((String)row.getField("DESCRIPTION").getValue());
                        break;



                    case TOW_VOID_REASON:
                        BinarySearchComparison agency_comparison8 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        DataFile.DataFileTable tbl_r_11 =
                                DataFiles.TowVoidReasons.Select(
                                        agency_comparison8,
                                        new String[]{"TOWVOIDREASONID", "AGENCYID"},
                                        new String[]{"DESCRIPTION", "DEFAULTTEXT"},
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        // Tow void reasons are sorted by description alone, since no VIEWORDER
                        // column is requested.
                        tbl_r_11.SortBy("DESCRIPTION");

                        this.listAdapter.clear();
                        for (DataFileRow row : tbl_r_11.rows)
                            this.listAdapter.add((String)row.getField("DESCRIPTION").getValue());
                        break;



                    case LOT_COMMENTS:
                        BinarySearchComparison agency_comparison9 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        // APLUCOMMENTID is given as a key column along with AGENCYID.
                        DataFile.DataFileTable tbl_r_12 =
                                DataFiles.LotComments.Select(
                                        agency_comparison9, new String[]{"APLUCOMMENTID", "AGENCYID"},
                                        new String[]{"DESCRIPTION"},
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_12.SortBy("DESCRIPTION");

                        this.listAdapter.clear();
                        for (DataFileRow row : tbl_r_12.rows)
                            this.listAdapter.add((String)row.getField("DESCRIPTION").getValue());
                        break;



                    case FIELD_NOTE_TEXT:
                        BinarySearchComparison agency_comparison10 =
                                BinarySearchComparison.get(
                                        "AGENCYID", AIMSMobile.getAgencyID());

                        // Field notes are filtered by agency and sorted alphabetically.
                        DataFile.DataFileTable tbl_r_13 =
                                DataFiles.FieldNotes.Select(
                                        agency_comparison10, new String[]{"AGENCYID"},
                                        new String[]{"DESCRIPTION"},
                                        DataFile.NO_ROW_FILTER,
                                        -1);
                        tbl_r_13.SortBy("DESCRIPTION");

                        this.listAdapter.clear();
                        for (DataFileRow row : tbl_r_13.rows)
                            this.listAdapter.add((String)row.getField("DESCRIPTION").getValue());
                        break;



                    default:
                        String error_message =
                                "Picklist loading not supported for \"" + this.datafield.toString() + "\"";

                        // This exception is not one of the types caught below, so it reaches the
                        // caller, such as onCreateView.
                        throw new UnsupportedOperationException(error_message);
                }
            }

        }
        catch(DataFileException | NullPointerException ex){
            // Leave the picklist as it is when its data can't be read
        }

    }






























    /**
     * Draws each description as a plain TextView with alternating row backgrounds and a highlight
     * for the selected row. A tap copies the row's text into the entry box.
     */
    private class PicklistAdapter extends ArrayAdapter<String>{

        PicklistAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for each row and convertView is ignored, so rows are never
            // recycled.
            TextView item_view = new TextView(this.getContext());
            item_view.setText(this.getItem(position));
            item_view.setTextAppearance(this.getContext(), R.style.white_text_view);

            // Odd positions (1, 3, 5 and so on) get the alternate background, which gives striped
            // rows.
            if (position % 2 != 0)
                item_view.setBackgroundResource(R.drawable.on_red_alt_row_background);

            EditText text = (EditText) StringPicklistFragment.this.getView().findViewById(R.id.wizard_textbox_w_picklist_entrybox);
            // compareTo is case-sensitive, so the upper-cased selection must equal both the row
            // and the box text exactly. For example, selected "Main St" becomes "MAIN ST" and
            // highlights only if the row and the box both read "MAIN ST".
            if (StringPicklistFragment.this.selected_value != null &&
                    StringPicklistFragment.this.selected_value.toUpperCase().compareTo(this.getItem(position)) == 0 &&
                    StringPicklistFragment.this.selected_value.toUpperCase().compareTo(text.getText().toString()) == 0)
                item_view.setBackgroundResource(R.drawable.on_selected_row_background);

            // A listener is attached to each row view as it is drawn.
            item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText text = (EditText) StringPicklistFragment.this.getView().findViewById(R.id.wizard_textbox_w_picklist_entrybox);

                    // The flag must be set before setText, which fires the TextWatcher
                    // synchronously, and cleared afterwards so later typing filters again.
                    StringPicklistFragment.this.disable_filtering = true;
                    // Only the RESTRICT_LOCATION_INPUT flag is checked here, whatever field this
                    // step edits.
                    if (Config.isFieldEnabled(DataFields.RESTRICT_LOCATION_INPUT))
                        StringPicklistFragment.this.selected_value = ((TextView) view).getText().toString();

                    text.setText(((TextView) view).getText().toString());
                    // Puts the cursor after the copied text.
                    text.setSelection(text.length());
                    StringPicklistFragment.this.disable_filtering = false;

                    // On location fields this narrows the list to rows starting with the chosen
                    // text and redraws the highlight. On other fields it reloads the same rows.
                    StringPicklistFragment.this.refreshPicklist(null);
                }
            });

            return item_view;
        }
    }
}
