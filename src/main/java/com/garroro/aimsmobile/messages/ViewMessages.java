package com.garroro.aimsmobile.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.data.MobileMessage;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the mobile messages fetched from the server and shows in red those updated since the last
 * visit. Leaving the screen clears the "newMessage" flag and stores the current time as
 * "lastViewedMessages".
 */
public class ViewMessages extends AIMSMobileActivity {

	private ArrayList<MobileMessage> mobileMessages;
	/**
	 * Ids of messages opened during this visit. These rows stay unhighlighted even when newer than
	 * the stored last-viewed time, because that time is only rewritten in onDestroy.
	 */
	private ArrayList<Integer> viewedMessages = new ArrayList<Integer>();
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_messages);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		this.listAdapter = new ListAdapter(this, R.layout.activity_view_messages_row);
		
		((Button) findViewById(R.id.activity_view_messages_back_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no badge the screen closes instead of building a menu. The Create Message item is
		// added only when the badge allows sending messages.
		if (AIMSMobile.getBadge() == null) {
			this.finish();
		} else if (AIMSMobile.getBadge().getSendMobileMessages()) {
			MenuItem menuit = menu.add(0, R.id.create_message, 0, "Create Message");
			menuit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuit.setIcon(R.drawable.content_edit);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RefreshMessageListing();
		UpdateMessageIcon();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UpdateMessageIcon();
		// Stamped on destroy, so while the screen is open getView still compares against the
		// previous visit's time.
		UpdateLastViewed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.create_message:
			startActivity(new Intent(ViewMessages.this, CreateMessage.class));
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return false;
	}

	/**
	 * The API call runs off the UI thread. Results and errors are posted back only while the
	 * activity is not destroyed. An empty result leaves whatever the list already showed.
	 */
	private void RefreshMessageListing() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AIMSAPI api = new AIMSAPI(ViewMessages.this);
					List<MobileMessage> messages = api.GetMobileMessages();

					if (!ViewMessages.this.isDestroyed()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ViewMessages.this.mobileMessages = new ArrayList<MobileMessage>(messages);
								if (ViewMessages.this.mobileMessages.size() > 0)
									ViewMessages.this.refreshMessageListingGUI();
							}
						});
					}
				} catch (AIMSAPIConnectException e) {
					if (!ViewMessages.this.isDestroyed()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ViewMessages.this,
										"Error loading messages listing ", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	private void UpdateMessageIcon() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean("newMessage", false);
		prefsEditor.apply();
	}

	private void UpdateLastViewed() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
		preferences.edit().putLong("lastViewedMessages", (new Date()).getTime()).apply();
	}

	private void refreshMessageListingGUI() {
		ListView lview = (ListView) findViewById(R.id.activity_view_messages_list);
		lview.setAdapter(listAdapter);
		listAdapter.clear();

		for (int i = 0; i < this.mobileMessages.size(); i++) {
			listAdapter.add(this.mobileMessages.get(i));

			// Each pass sets the listener again and replaces the previous one, so a single
			// listener handles every row.
			lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
					// child views are indexed relative to the first visible row
					View row = parent.getChildAt(position - parent.getFirstVisiblePosition());
					// The clicked row may already be off screen. In that case nothing is marked
					// and no detail screen opens.
					if (row == null) {
						return;
					}

					if (!viewedMessages.contains(mobileMessages.get(position).messageid)){
						viewedMessages.add(mobileMessages.get(position).messageid);
					}

					// Clears the red highlight at once rather than waiting for the next getView.
					row.setBackgroundResource(0);

					MobileMessage m = mobileMessages.get(position);
					m.read = true; //Mark message as already read

					Intent i = new Intent(ViewMessages.this, MessageInfo.class);
					i.putExtra("messageid", m.messageid);
					i.putExtra("message_title", m.title);
					startActivity(i);

				}
			});
		}
		

	}

	private class ListAdapter extends ArrayAdapter<MobileMessage> implements Serializable {

		private static final long serialVersionUID = -6855267120464264722L;

		LayoutInflater mInflater;

		ListAdapter(Context context, int resource) {
			super(context, resource);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_view_messages_row, parent, false);
				holder = new RowViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.activity_view_messages_row_title);
				holder.lastUpdated = (TextView) convertView.findViewById(R.id.activity_view_messages_row_last_updated);
				convertView.setTag(holder);
			} else {
				holder = (RowViewHolder) convertView.getTag();
			}

			MobileMessage message = getItem(position);

			holder.title.setText(message.title);

			SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d/yy hh:mm aa");
			holder.lastUpdated.setText(dateFormatter.format(message.lastUpdated));

			// Falls back to 0 when nothing has been stored, so on a first visit every message
			// counts as new.
			long lastViewed = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getLong("lastViewedMessages", 0);
			// A row is red only if the message was updated after the last visit and has not been
			// opened during this one.
			if (message.lastUpdated.getTime() > lastViewed && !viewedMessages.contains(message.messageid)) {
				convertView.setBackgroundResource(R.color.red);
			} else {
				convertView.setBackgroundResource(0);
			}

			return convertView;
		}

		private class RowViewHolder {
			TextView title;
			TextView message;
			TextView lastUpdated;
		}

	}


}
