/*
 * Shows one saved lot count read-only and lets the user delete it. The LotCount arrives as the
 * "count" extra or from saved state and is kept in current_count. It is pushed into the summary
 * fragment in onResume and again when a LOT_COUNT_REQUEST_CODE result returns. Deleting removes
 * the count's entry, keyed by getFileKey(), from both the counts file and the counts log,
 * optionally asks the server to delete it on a background thread, then closes the screen.
 */
package com.garroro.aimsmobile.lot_utilization;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.data.LotCount;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

public class ViewUtilization extends AIMSMobileFragmentActivity {

    /**
     * The same object is shown by the fragment and supplies the file key used for deletion; it is
     * null until set from the intent extra, saved state or an activity result.
     */
    private LotCount current_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_utilization);
        // When cleared() is true, stop() is called and none of the setup below runs, so
        // current_count and the button listeners stay unset.
        if(cleared()){
            stop();
        }else{
            Bundle extras= getIntent().getExtras();

            if(extras != null && extras.getSerializable("count") != null){
                current_count = (LotCount)extras.getSerializable("count");
            }

            // Saved state is read after the intent extra so that a restored activity uses the
            // count it saved rather than the launch extra; a saved null value replaces the extra
            // with null.
            if(savedInstanceState != null){
                current_count = (LotCount)savedInstanceState.getSerializable("count");
            }
            Button left = (Button) findViewById(R.id.bottom_action_bar_button_left);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            Button right = (Button) findViewById(R.id.bottom_action_bar_button_right);
            // INVISIBLE hides the unused right button but keeps its space in the bottom bar.
            right.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the fragment shows the current count,
        // including one changed while this screen was paused.
        LotUtilizationSummaryFragment fragment = (LotUtilizationSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_utilization_fragment);
        fragment.setValue(current_count);
        fragment.setPrompt("Lot Count Review:");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.LOT_COUNT_REQUEST_CODE && resultCode == RESULT_OK) {
            // A result without a "count" extra keeps the previous count but still refreshes the
            // fragment.
            if(data.getSerializableExtra("count") != null){
                current_count =  (LotCount)data.getSerializableExtra("count");
            }
            ((LotUtilizationSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_utilization_fragment)).setValue(current_count);
        }
    }

    protected void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // Stores the count under the same "count" key that onCreate reads back.
        bundle.putSerializable("count",current_count);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_view_utilization, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_view_utilization_delete:
                DialogHelper.showConfirmDialog(this,"Delete?",
                        "Would you like to delete this lot count?",
                        new DialogHelper.DialogButtonClick() {
                            @Override
                            public void onClick(){
                                try {
                                    // Both local entries are removed before finish(). If either
                                    // write throws, the toast shows and the screen stays open, and
                                    // a removal already made by the first call is not undone.
                                    XmlDataFile.WriteRemoveEntry(DataFiles.LotCounts_xml, current_count.getFileKey());
                                    XmlDataFile.WriteRemoveEntry(DataFiles.LotCountsLog_xml, current_count.getFileKey());
                                    if(RealtimeAlarm.isRealtimeDataUploadEnabled(ViewUtilization.this)){
                                        // The server delete runs off the UI thread and is not
                                        // waited for by finish(). Any exception from it is
                                        // dropped, so local deletion never waits on or fails
                                        // because of the network.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    new AIMSAPI(ViewUtilization.this).DeleteLotCount(current_count.getFileKey());
                                                } catch (Exception e) {
                                                }
                                            }
                                        }).start();
                                    }
                                    finish();
                                } catch (Exception e) {
                                    Toast.makeText(ViewUtilization.this, "Could not delete this lot count.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, DialogHelper.AlertType.two_button);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
