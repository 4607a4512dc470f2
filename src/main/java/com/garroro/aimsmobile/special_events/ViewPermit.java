/*
 * Shows one permit read-only and offers print and void actions from the options menu. The permit
 * arrives as a serializable "permit" extra, is kept across recreation in the saved-instance
 * bundle, and is handed to the summary fragment embedded in the layout. Voiding first asks for
 * confirmation. It then opens a separate dialog activity with the permit's number and type, and
 * closes this screen.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;

public class ViewPermit extends AIMSMobileFragmentActivity
{
    private Permit current_permit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_permit);

        // When cleared() is true the activity stops before reading any extras, so none of the
        // views below get listeners.
        if(cleared()) {
            this.stop();
        }else {

            Bundle extras = getIntent().getExtras();

            if (extras != null && extras.getSerializable("permit") != null) {
                this.current_permit = (Permit) extras.getSerializable("permit");
            }

            // Saved state is read after the extras, so after recreation the saved permit replaces
            // the one from the launching intent before it is given to the summary fragment.
            if (savedInstanceState != null) {
                this.current_permit = (Permit) savedInstanceState.getSerializable("permit");
            }

            ((PermitSummaryFragment)getSupportFragmentManager().findFragmentById(R.id.activity_view_permit_fragment))
                    .setValue(current_permit);

            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewPermit.this.finish();
                }
            });

            // INVISIBLE rather than GONE keeps the right button's space in the bottom bar, so the
            // bar's layout does not shift.
            findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("permit", this.current_permit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_view_permit_single_permit, menu);
        // The void entry is removed unless AIMSMobile's badge reports getVoidPermit() as true, so
        // the void case below can only be reached for such a badge.
        if(!AIMSMobile.getBadge().getVoidPermit())
            menu.removeItem(R.id.menu_view_permit_void);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.menu_view_permit_print:
                PrinterActivity.PrintNoReturn(this, current_permit);
                return true;
            case R.id.menu_view_permit_void:
                // The void work runs only inside the confirm callback; this case itself just shows
                // the dialog and then continues to the superclass call below.
                DialogHelper.showConfirmDialog(this,
                                               "Void?",
                                               "Would you like to void this permit?",
                                               new DialogHelper.DialogButtonClick()
                                               {
                                                   @Override
                                                   public void onClick()
                                                   {
                                                       Intent intent = new Intent(ViewPermit.this, EDCFragmentDialogActivity.EDCVoidFragmentDialog.class);
                                                       Bundle b = new Bundle();
                                                       // The extras name the data field that will hold the
                                                       // void reason, plus the permit's number and type id,
                                                       // which identify the permit to void.
                                                       b.putString("data_field", DataFields.PERMIT_VOID_REASON.toString());
                                                       b.putString("number", current_permit.Number);
                                                       b.putInt("type", current_permit.ptypeid);
                                                       intent.putExtras(b);
                                                       startActivity(intent);
                                                       // This screen finishes right after launching the
                                                       // void activity, so leaving that activity does not
                                                       // return to this permit.
                                                       ViewPermit.this.finish();
                                                   }
                                               },
                                               DialogHelper.AlertType.two_button);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
