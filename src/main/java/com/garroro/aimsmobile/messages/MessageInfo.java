/*
 * Shows the replies to one mobile message and, when the badge allows it, lets the user post a new
 * reply. Loading is a chain of background threads: getMessageReplies fetches the replies and
 * stores them in replies on the UI thread. getMessageImages then downloads reply images into
 * AIMSMobile.messageDir and attaches decoded bitmaps to matching replies, and
 * refreshRepliesListingGUI loads them into the list through ListAdapter. Posting a reply sends it
 * on a worker thread and restarts the same chain so the new reply appears. messageid, replies and
 * listAdapter are the state these steps share.
 */
package com.garroro.aimsmobile.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.MobileReply;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageInfo extends AIMSMobileActivity {

    private ListAdapter listAdapter;
    /**
     * Stays 0 when the "messageid" extra is missing, and that value is then used for both the
     * reply fetch and the image download.
     */
    private int messageid = 0;
    private String title;
    /**
     * Null until the first fetch completes; replaced with a new list on the UI thread each time
     * replies are loaded.
     */
    private ArrayList<MobileReply> replies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_message_info);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Without permission to send messages, the entry box and send button are removed from the
        // layout; the listeners below are still attached to them.
        if(!AIMSMobile.getBadge().getSendMobileMessages()){
            findViewById(R.id.activity_reply_entrybox).setVisibility(View.GONE);
            findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.GONE);
        }

        listAdapter = new ListAdapter(this,R.layout.activity_view_message_info_row);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if(extras != null){
            // The extra is read as a Serializable and cast, so it must have been put as an
            // Integer; any other type throws ClassCastException.
            if(extras.containsKey("messageid"))
                messageid = (Integer)extras.getSerializable("messageid");
            if(extras.containsKey("message_title"))
                title = (String)extras.getSerializable("message_title");
        }

        if(title != null)
            ((TextView)findViewById(R.id.activity_view_message_info_title)).setText(title);


        // Starts the asynchronous load; the view flags below are written without waiting for it.
        getMessageReplies();
        //update message view time stamp, clear new message flag
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
        preferences.edit().putBoolean("newMessage", false).apply();
        preferences.edit().putLong("lastViewedMessages", new Date().getTime()).apply();

        Button cancel = (Button) findViewById(R.id.bottom_action_bar_button_left);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button send = (Button) findViewById(R.id.bottom_action_bar_button_right);
        if(send != null){
            send.setText("Send");
            // Hidden until the entry box holds text; the TextWatcher below toggles it.
            send.setVisibility(View.INVISIBLE);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // v is the send button itself, so this lookup returns v. It stays unclickable
                    // until the worker finishes, on success or on failure.
                    v.findViewById(R.id.bottom_action_bar_button_right).setClickable(false);
                    final EditText entryBox = (EditText)findViewById(R.id.activity_reply_entrybox);
                    if(!entryBox.getText().toString().equals("")){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AIMSAPI api = new AIMSAPI(MessageInfo.this);
                                    // The message list is fetched before the reply is created; its
                                    // result is not used here.
                                    api.GetMobileMessages();
                                    // The entry box text is read on the worker thread at send
                                    // time, not when the button was pressed.
                                    api.CreateMobileReply(Integer.toString(messageid), entryBox.getText().toString());
                                    if(!isDestroyed()){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    InputMethodManager im=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    // Toggles the soft keyboard and clears the entry
                                                    // box; exceptions here are swallowed so they cannot
                                                    // affect the send that already succeeded.
                                                    im.toggleSoftInputFromWindow(v.getWindowToken(),0,0);
                                                    ((EditText)findViewById(R.id.activity_reply_entrybox)).getText().clear();
                                                }catch(Exception ex){

                                                }
                                            }
                                        });
                                    }
                                    // Reloads the replies, which in turn reloads images and
                                    // refreshes the list, so the new reply shows up.
                                    getMessageReplies();
                                } catch (AIMSAPIConnectException e) {
                                        // Only a connection failure gets a toast, and the reply
                                        // text is left in the box for another try.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MessageInfo.this, "Unable to connect to AIMS Server: message not sent", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                } finally {
                                    // Runs after success and after any failure.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            v.findViewById(R.id.bottom_action_bar_button_right).setClickable(true);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            });
        }

        final EditText entryBox = (EditText)findViewById(R.id.activity_reply_entrybox);
        entryBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView listView = (ListView)findViewById(R.id.activity_view_message_info_message_list);
                // Posting runs the selection on a later pass of the UI thread rather than inside
                // the click handler.
                listView.post(new Runnable(){
                    @Override
                    public void run(){
                        // Select the last row so it will scroll into view...
                        listView.setSelection(listView.getCount() - 1);
                    }
                });
            }
        });

        entryBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character, including a space, shows the send button; clearing the box hides
                // it again.
                if(s.length()> 0)
                    ((Button)findViewById(R.id.bottom_action_bar_button_right)).setVisibility(View.VISIBLE);
                else
                    ((Button)findViewById(R.id.bottom_action_bar_button_right)).setVisibility(View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Leaving the screen finishes it rather than keeping it in the back stack.
        finish();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    private void getMessageReplies() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AIMSAPI api = new AIMSAPI(MessageInfo.this);
                    final List<MobileReply> replies = api.GetMobileReplies(messageid);
                    // The UI update is skipped if the screen was destroyed during the network
                    // call.
                    if(!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageInfo.this.replies = new ArrayList<>(replies);
                                // With no replies the image step is not started, so
                                // refreshRepliesListingGUI does not run and the list keeps
                                // whatever it showed before.
                                if(MessageInfo.this.replies.size() > 0)
                                    getMessageImages();
                            }
                        });
                    }
                } catch (AIMSAPIConnectException e) {
                    if(!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MessageInfo.this, "Error loading replies listing ", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Adapter for reply rows; each row is bound only from MobileReply fields and is recycled
     * through RowViewHolder.
     */
    private class ListAdapter extends ArrayAdapter<MobileReply> {

        LayoutInflater mInflater;

        ListAdapter(Context context, int resource) {
            super(context, resource);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowViewHolder viewHolder;
            // A new row is inflated only when the list offers no recycled view; its child views
            // are looked up once and cached in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_view_message_info_row, parent, false);

                // Create a new row view
                viewHolder = new RowViewHolder();
                viewHolder.sender = (TextView) convertView.findViewById(R.id.activity_view_message_info_row_sender);
                viewHolder.timeStamp = (TextView) convertView.findViewById(R.id.activity_view_message_info_row_timestamp);
                viewHolder.message = (TextView) convertView.findViewById(R.id.activity_view_message_info_row_message);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.activity_view_message_info_row_image);

                convertView.setTag(viewHolder);
            } else {
                // View holder pattern: retrieve the row's views from the view holder
                viewHolder = (RowViewHolder) convertView.getTag();
            }
            MobileReply reply = getItem(position);

            viewHolder.sender.setText(reply.sender);
            // Month and day without leading zeros, a two-digit year, a two-digit 12-hour hour and
            // minute, and an AM/PM marker, in the device's default locale and time zone.
            SimpleDateFormat localDate = new SimpleDateFormat("M/d/yy hh:mm aa");
            viewHolder.timeStamp.setText(localDate.format(reply.timeStamp));
            // Both branches set every view because rows are recycled: a text row clears any bitmap
            // left by an image row, and an image row hides the text.
            if(reply.attachment == null){
                viewHolder.message.setText(reply.message);
                viewHolder.message.setVisibility(View.VISIBLE);
                viewHolder.image.setImageBitmap(null);
                viewHolder.image.setVisibility(View.GONE);
            }
            else{
                viewHolder.message.setText("<Loading Image...>");
                viewHolder.image.setImageBitmap(reply.attachment);
                viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.message.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        private class RowViewHolder {
            TextView sender;
            TextView timeStamp;
            TextView message;
            ImageView image;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the adapter on each call, then clear() and add() rebuild its contents from replies, and
     * ArrayAdapter notifies the list on each change by default. It must run on the UI thread with
     * replies non-null, which both calls inside getMessageImages ensure.
     */
    private void refreshRepliesListingGUI(){
        ListView listView = (ListView)findViewById(R.id.activity_view_message_info_message_list);
        listView.setAdapter(listAdapter);
        listAdapter.clear();
        for(int i = 0; i < replies.size(); i++)
            listAdapter.add(replies.get(i));
    }
    private void getMessageImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> filenames = new ArrayList<>();
                    // listFiles() returns null when the directory does not exist or cannot be
                    // read, and in that case an empty name list is sent.
                    if(AIMSMobile.messageDir.listFiles() != null){
                        File[] dirFiles = AIMSMobile.messageDir.listFiles();
                        for(File file: dirFiles)
                            filenames.add(file.getName());
                    }
                    //download new images
                    AIMSAPI api = new AIMSAPI(MessageInfo.this);
                    // The names of files already in messageDir are passed along with the message
                    // id.
                    api.GetMobileReplyImages(messageid, filenames.toArray(new String[0]));
                    //cycle through message files to assign images
                    if(AIMSMobile.messageDir.listFiles() != null && replies != null){

                        for(MobileReply reply : replies){
                            // The directory is listed again here so that files written by the
                            // download are included.
                            for(File file : AIMSMobile.messageDir.listFiles()) {
                                // The attachment id is compared with the file name up to its first
                                // dot, so a file named 42.jpg matches attachment id 42; a name
                                // with no dot is compared whole. Only the first matching file is
                                // used.
                                if(file.getName().split("\\.")[0].equals(reply.attachmentid)){
                                    // decodeFile returns null for a file it cannot decode, and
                                    // that reply is then shown as text.
                                    reply.attachment = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    break;
                                }
                            }
                        }
                    }
                    if(!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshRepliesListingGUI();
                            }
                        });
                    }

                } catch (AIMSAPIConnectException e) {
                    if(!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MessageInfo.this, "Error loading images", Toast.LENGTH_SHORT).show();
                                // After a failed download the list is still filled, because the
                                // exception skips the matching loop; replies are shown with no
                                // attachments assigned by this run.
                                refreshRepliesListingGUI();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
