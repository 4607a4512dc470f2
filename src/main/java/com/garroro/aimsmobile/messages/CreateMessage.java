/*
 * Composes a new mobile message and sends it to the AIMS server. The send button collects the
 * title and body, and sendMessage shows a progress dialog and disables the button on the UI thread
 * before a worker thread calls the API. On success the screen closes; on a connection failure the
 * button is re-enabled and a toast reports it. Both a successful send and destroying the screen
 * record the current time as "lastViewedMessages".
 */
package com.garroro.aimsmobile.messages;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.gui_helpers.ProgressDialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.util.Date;

public class CreateMessage extends AIMSMobileActivity {

    Button send_button;
    /**
     * Written on the UI thread in sendMessage and read by the worker thread to dismiss it; null
     * until the first send.
     */
    ProgressDialogHelper.EDCProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_message);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        send_button = (Button) findViewById(R.id.bottom_action_bar_button_right);
        Button cancel = (Button) findViewById(R.id.bottom_action_bar_button_left);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Same view as send_button; the label and listener are set through this reference.
        Button send = (Button) findViewById(R.id.bottom_action_bar_button_right);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText title = (EditText) findViewById(R.id.activity_create_message_title_input);
                EditText message = (EditText) findViewById(R.id.activity_create_message_body_input);
                // Only empty strings are rejected, so a title or body made only of spaces is still
                // sent.
                if(title != null && message != null && !title.getText().toString().equals("") && !message.getText().toString().equals("")){
                    sendMessage(title.getText().toString(), message.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //update time stamp for last message view
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putLong("lastViewedMessages", new Date().getTime()).apply();
    }

    private void sendMessage(final String title, final String body){
        // sendMessage is called from a click handler on the UI thread, so this runnable runs at
        // once and the dialog and disabled button are in place before the worker starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialogHelper.showEDCProgressDialog(CreateMessage.this, "Sending Message", "Please wait... ");
                send_button.setEnabled(false);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //attempt to send the message
                    // Only AIMSAPIConnectException is caught below. Any other exception from the
                    // API call leaves the button disabled and the dialog showing.
                    AIMSAPI api = new AIMSAPI(CreateMessage.this);
                    // Runs on the worker thread because it is a network call.
                    api.CreateMobileMessage(title, body);

                    //on success, update the last viewed time stamp and close this screen
                    PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putLong("lastViewedMessages", new Date().getTime()).apply();
                    // isDestroyed() keeps the worker from finishing a screen the user already left
                    // during the send.
                    if(!CreateMessage.this.isDestroyed())
                        finish();
                    if(dialog != null && dialog.isShowing())
                        dialog.dismiss();
                } catch (AIMSAPIConnectException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //if connection fails, show a toast alerting the user
                            send_button.setEnabled(true);
                            // Re-enabling lets the user retry with the same title and body, which
                            // stay in the input fields.
                            if (dialog.isShowing())
                                dialog.dismiss();
                            Toast.makeText(CreateMessage.this, "Unable to connect to AIMS Server: message not sent", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
