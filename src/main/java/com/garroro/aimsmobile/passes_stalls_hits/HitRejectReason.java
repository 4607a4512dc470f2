/*
 * Lists the hit reject reasons from DataFiles.HitRejectReasons as radio buttons and, on accept,
 * sends the chosen reason for this hit to the server. onCreate loads and sorts the table into
 * PicklistItems, then builds one RadioButton per item, tagged with the reason id. getValue reads
 * that tag back from the checked button. The accept listener requires a selection, calls RejectHit
 * on a background thread, and on success dismisses the dialog and finishes the owning HitDetail.
 * The context is typed as HitDetail so the listener can call runOnUiThread and finish on it.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.VehicleHit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.PicklistItems;

public class HitRejectReason extends Dialog{

    private final HitDetail context;
    private final VehicleHit hit;

    public HitRejectReason(HitDetail context, VehicleHit hit){
        super(context, R.style.default_dialog);
        this.context = context;
        this.hit = hit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hit_reject_reason_dialog);
        setTitle("Hit Reject Reason");

        PicklistItems reasons = new PicklistItems();
        DataFile.DataFileTable table;

        try {
            // Any exception in the select, sort or field casts is caught below and replaces the
            // list with an empty one, so the dialog shows no options rather than a partial list.
            table = DataFiles.HitRejectReasons.Select();

            // Sorting by view order needs version 9.0.17.48 or later
            if(!new Version().isGreaterThanOrEqual("9.0.17.48"))
                table.SortBy("DESCRIPTION");
            else
                table.SortBy("VIEWORDER", "DESCRIPTION");

            Log.i("AIMS Mobile:", "Hit Reject Reason Count: "+ table.rows.length);

            for (DataFile.DataFileRow row : table.rows) {
                Log.i("AIMS Mobile:", "ADDING "+ (String) row.getField("DESCRIPTION").getValue());
                // The DESCRIPTION field becomes the label and HITREJECTREASONID, unboxed from
                // Integer, becomes the value; an id stored as another type throws and empties the
                // list.
                reasons.Items.add(new PicklistItems.PicklistItem((String) row.getField("DESCRIPTION").getValue(), ((Integer) row.getField("HITREJECTREASONID").getValue()).intValue()));
            }

        } catch (Exception ex) {
            reasons = new PicklistItems();
            Log.e("AIMS Mobile:", "FAILED TO RETRIEVE HIT REJECT REASONS", ex);
        }

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_hit_reject_reason_dialog_radio_group);
        // The listener does nothing; the selection is read only on accept, through getValue.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });
        // Any children the layout already holds are cleared, so the group holds only the buttons
        // built below.
        radioGroup.removeAllViews();
        for(int ndx = 0; ndx < reasons.Items.size(); ndx++){
            PicklistItems.PicklistItem reason = reasons.Items.get(ndx);

            // No id is set here; RadioGroup assigns one when the button is added, and
            // getCheckedRadioButtonId later returns that id.
            RadioButton b = new RadioButton(context);
            // The tag is the only link from a button back to its reason id; getValue casts it to
            // Integer.
            b.setTag(Integer.valueOf(reason.Value));
            b.setText(reason.Description);
            b.setTextAppearance(context, R.style.white_text_view);
            b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Odd indices get the alternate background to stripe the rows: index 0 is plain, 1 is
            // striped, 2 is plain, and so on.
            if((ndx % 2) != 0)
                b.setBackgroundResource(R.drawable.on_red_alt_row_background);

            radioGroup.addView(b);
        }

        ((Button) findViewById(R.id.activity_hit_reject_reason_dialog_button_dismiss)).setOnClickListener(new CancelListener());
        ((Button) findViewById(R.id.activity_hit_reject_reason_dialog_button_accept)).setOnClickListener(new AcceptlListener());

    }

    /**
     * Returns null when nothing is checked (getCheckedRadioButtonId gives -1) or when the button
     * or its tag is missing; otherwise it returns the tagged reason id.
     */
    private Integer getValue(){
        RadioGroup group = ((RadioGroup) findViewById(R.id.activity_hit_reject_reason_dialog_radio_group));

        Integer hitrejectreasonid = null;

        int id = group.getCheckedRadioButtonId();
        if(id >= 0){
            RadioButton b = (RadioButton) group.findViewById(id);

            Object tag = null;
            if(b != null && (tag = b.getTag()) != null)
                hitrejectreasonid = (Integer) tag;
        }

        return hitrejectreasonid;
    }

    private class CancelListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    private class AcceptlListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final Integer hitrejectreasonid = getValue();

            // A missing choice stops before any request is made and leaves this dialog open for
            // another try.
            if(hitrejectreasonid == null){
                DialogHelper.showErrorDialog(context, "Invalid Hit Reject Reason", "Must select a Hit Reject Reason.");
                return;
            }

            // RejectHit runs off the UI thread. On success the dialog is dismissed and HitDetail
            // finished; on failure an error is shown and both stay open.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // hit.vhitid and the final hitrejectreasonid are captured, so later UI changes
                    // cannot alter what is sent.
                    AIMSAPI api = new AIMSAPI(context);
                    try{
                        api.RejectHit(hit.vhitid, hitrejectreasonid);
                    } catch (Exception ex){
                        Log.e("AIMS Mobile:", "Failed Reject Hit", ex);
                        // Dialogs must be created on the UI thread, so the error is posted there;
                        // the return that follows skips the dismiss and finish calls.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(context, "Reject Hit Failed", "Unable to reject the hit. Please try again.");
                            }
                        });
                        return;
                    }
                    dismiss();
                    // Finishing HitDetail closes the screen for the hit that was just rejected.
                    context.finish();
                }
            }).start();
        }
    }
}
