/*
 * Runs an aggregate check on one violation of a ticket while a small dialog-sized window is shown,
 * then returns the ticket and violation index to the caller. onCreate reads the ticket and index,
 * then starts a helper that waits briefly and applies either a vehicle or a non-vehicle aggregate
 * on a background thread. The result is posted back to the UI thread, where processLookup stores
 * it on the ticket and finishes with RESULT_OK. The helper's reference to the activity is shared
 * between threads under lookup_lock, and both exit paths null it so a late callback does nothing.
 */
package com.garroro.aimsmobile.realtime_lookups;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.Version;

public class AggregateLookup extends AIMSMobileActivity {
    private Ticket ticket;
    private int number;

    /**
     * Built in the constructor and holding this activity, so the background thread can reach the
     * ticket and post back to the UI thread.
     */
    private AggregateLookupThread aggLookupThread;

    public AggregateLookup() {
        aggLookupThread = new AggregateLookupThread(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When cleared() is true the activity stops before reading any data or starting the
        // lookup.
        if(this.cleared()){ this.stop(); return; }

        this.setFinishOnTouchOutside(false);

        //get extras data
        Bundle extras = getIntent().getExtras();
        // Intent extras win over saved state; with neither, ticket stays null and number stays 0.
        if (extras != null) {
            if (extras.containsKey("ticket"))
                ticket = (Ticket)extras.getSerializable("ticket");
            if (extras.containsKey("number"))
                number = extras.getInt("number");
        }
        else if (savedInstanceState != null){
            if (savedInstanceState.containsKey("ticket"))
                ticket = (Ticket)savedInstanceState.getSerializable("ticket");
            if (savedInstanceState.containsKey("number"))
                number = savedInstanceState.getInt("number");
        }

        setContentView(R.layout.activity_aggregate_lookup);

        //set the appropriate layout parameters according to the size of the window
        Point size = new Point(0,0);
        getWindowManager().getDefaultDisplay().getSize(size);
        // The window takes 90% of the display width and 30% of its height, e.g. 1080x1920 gives
        // 972x576.
        getWindow().setLayout((int)(size.x*0.9), (int)(size.y*0.3));

        //start the aggregate lookup
        aggLookupThread.lookup_aggregate();
    }

    @Override
    public void onBackPressed(){
        // Only the confirming button cancels; dismissing the dialog leaves the lookup running.
        DialogHelper.showConfirmDialog(this, "Cancel?", "Would you like to cancel the permit lookup?",
                new DialogHelper.DialogButtonClick(){
                    @Override
                    public void onClick(){
                        exit_cancel();
                    }
                }, DialogHelper.AlertType.two_button);
    }

    //store the looked-up violation, if any, and return it
    private void processLookup(ViolationInfo violation){
        // A null violation arrives from the exception path; the ticket is then returned unchanged
        // but still with RESULT_OK.
        if(violation != null){
            ticket.setViolation(number, violation, true);
        }
        exit_confirm();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt("number", number);
        outState.putSerializable("ticket", ticket);
    }

    private void exit_cancel(){
        // Clearing the reference makes any callback already posted find null in getLookup and skip
        // processLookup after the activity finishes.
        aggLookupThread.setLookup(null);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void exit_confirm(){
        aggLookupThread.setLookup(null);

        Intent result = new Intent();
        result.putExtra("ticket", ticket);
        result.putExtra("number", number);
        setResult(RESULT_OK,result);
        finish();
    }

    /**
     * Being static, the helper holds the activity only through the explicit lookup field, which
     * the exit methods clear.
     */
    private static class AggregateLookupThread{
        public AggregateLookup lookup;
        public Object lookup_lock;

        public AggregateLookupThread(AggregateLookup obj){
            lookup_lock = new Object();
            lookup = obj;
        }

        public AggregateLookup getLookup(){
            synchronized (lookup_lock){
                return lookup;
            }
        }

        public void setLookup(AggregateLookup obj){
            synchronized (lookup_lock){
                lookup = obj;
            }
        }

        public void lookup_aggregate(){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //sleep for a brief moment
                    try{ Thread.sleep(500);} catch (InterruptedException e){}

                    try {
                        final ViolationInfo info = lookup.ticket.getViolation(lookup.number);

                        if (lookup.ticket.Vehicle.hasPlateStateSet() || lookup.ticket.Vehicle.hasVINSet()
                                || !(new Version().isGreaterThanOrEqual("9.0.27.1")))
                        {
                            info.ApplyAggregate(lookup, lookup.ticket.Vehicle);
                        } else {
                            info.ApplyNonVehicleAggregate(lookup, lookup.ticket.AccountContact);
                        }

                        if (lookup != null) {
                            // The posted runnable calls getLookup again when it runs, because an
                            // exit can clear the reference between posting and running.
                            synchronized (lookup_lock) {
                                lookup.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AggregateLookup current = getLookup();
                                        if (current != null) current.processLookup(info);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex){
                        synchronized (lookup_lock){
                            if (lookup != null){
                                lookup.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AggregateLookup current = getLookup();
                                        if (current != null) current.processLookup(null);
                                    }
                                });
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }
}
