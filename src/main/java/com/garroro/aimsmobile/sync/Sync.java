/*
 * Drives the sync screen: it starts SyncService when the screen becomes visible, then polls it
 * twice a second to show progress, the current step and a scrolling log. A Timer thread posts
 * messages to RefreshHandler, which runs refreshGUI on the thread that created it, so view updates
 * never happen on the timer thread. While the service is running, back and up navigation offer to
 * cancel the sync instead of leaving. The timer lives from onStart to onStop, and the screen
 * closes itself once the service reports FINISHED.
 */
package com.garroro.aimsmobile.sync;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Sync extends AIMSMobileActivity
{
    private Timer refresh_timer;
    private RefreshHandler refresh_timer_handler;

    /**
     * When false, new log lines are still added, but the log no longer auto-scrolls to the bottom.
     */
    private boolean log_active = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        // Created in onCreate, on the main thread, so the handler is bound to that thread's looper
        // and handleMessage runs there.
        refresh_timer_handler = new RefreshHandler(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // While a sync is running, up goes through onBackPressed so the user gets the
                // cancel dialog instead of leaving.
                if(SyncService.isRunning())
                {
                    this.onBackPressed();
                }else{
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        if(SyncService.isRunning())
        {
            DialogHelper.showConfirmDialog(this,
                    "Syncing",
                    "Currently syncing with AIMS Server. Would you like to cancel the sync process?",
                    new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            SyncService.cancel();
                        }
                    },
                    DialogHelper.AlertType.two_button);
        }else{
            finish();
        }
    }

    public void onPauseLogClicked(View view)
    {
        // Toggled by the pause button; the label shows the opposite action, pause while active and
        // unpause while paused.
        log_active = !log_active;
        ((Button)findViewById(R.id.activity_sync_buttonPauseLog)).setText((log_active? R.string.activity_sync_buttonPauseLogText: R.string.activity_sync_buttonUnPauseLogText));
    }

    @Override
    public void onStart()
    {
        Intent intent = new Intent(this, SyncService.class);

        try{
            // From Android O onward a service started while the app may be in the background must
            // use startForegroundService; older versions use startService.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                startForegroundService(intent);
            }else{
                startService(intent);
            }
        }catch(Exception e)
        {
            DialogHelper.showConfirmDialog(this,
                    "Error Connecting to AIMS Server",
                    "Unable to connect to AIMS Server to begin syncing",
                    new DialogHelper.DialogButtonClick() {
                        @Override
                        public void onClick() {
                            Sync.this.finish();
                        }
                    },
                    DialogHelper.AlertType.one_button);
        }

        SyncService.getUpdates();

        // A new Timer is made on each onStart because onStop cancels the previous one, and a
        // cancelled Timer cannot schedule again.
        refresh_timer = new Timer();
        refresh_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it only posts message 1 to the handler;
                // handleMessage does not check the what value.
                refresh_timer_handler.obtainMessage(1).sendToTarget();
            }
        }, 0, 500);

        super.onStart();
    }

    @Override
    public void onStop()
    {
        refresh_timer.cancel();

        super.onStop();
    }

    private static class RefreshHandler extends Handler
    {
        /**
         * A weak reference lets the activity be collected even while messages for it are still
         * queued.
         */
        private final WeakReference<Sync> sync_class_reference;

        RefreshHandler(Sync class_reference)
        {
            this.sync_class_reference = new WeakReference<>(class_reference);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Sync class_reference = sync_class_reference.get();
            if(class_reference != null)
            {
                class_reference.refreshGUI();
            }
        }
    }

    private void refreshGUI()
    {
        // After finish() the method keeps going, so any pending updates are still applied to the
        // views in this tick.
        if(SyncService.getStatus() == SyncService.SyncServiceStatus.FINISHED)
        {
            this.finish();
        }

        SyncService.SyncProgressUpdate[] updates = SyncService.getUpdates();

        if(updates.length == 0)
            return;

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.activity_sync_progressBar);
        TextView textCurrentStep = (TextView)findViewById(R.id.activity_sync_textCurrentStep);
        ScrollView scrollViewLog = (ScrollView)findViewById(R.id.activity_sync_scrollViewLog);
        LinearLayout linearLayoutLog = (LinearLayout)findViewById(R.id.activity_sync_linearLayoutLog);

        // Updates are applied in order, so the progress bar and step text end up showing the last
        // update, while every log message is appended.
        for(SyncService.SyncProgressUpdate update : updates)
        {
            progressBar.setProgress(update.CurrentProgress);

            if(update.CurrentStep == null)
            {
                textCurrentStep.setVisibility(View.GONE);
            }else{
                textCurrentStep.setText("Current Step: " + update.CurrentStep);
                textCurrentStep.setVisibility(View.VISIBLE);
            }

            if(update.LogMessage != null)
            {
                TextView newMsg = new TextView(this);
                newMsg.setText(update.LogMessage);
                newMsg.setTextColor(Color.WHITE);

                // Checked before adding, so the log holds at most 201 lines: at 201 children the
                // oldest is removed and the new line brings the count back to 201.
                if(linearLayoutLog.getChildCount() > 200)
                    linearLayoutLog.removeViewAt(0);

                linearLayoutLog.addView(newMsg);

                if(log_active)
                {
                    scrollViewLog.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        }
    }
}
