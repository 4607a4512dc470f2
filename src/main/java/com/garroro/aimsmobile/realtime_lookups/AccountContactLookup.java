/*
 * Runs a realtime lookup of a ticket's account contact and lets the user pick a contact in a
 * dialog-style activity. onCreate reads the ticket from the intent or saved state and starts
 * ContactLookupThread, which queries AIMSAPI off the UI thread and hands the result to
 * processLookup on the UI thread. processLookup builds the screen stack in current_screens, and
 * back and forward move selected_screen through it: contacts, then contact info, then an optional
 * tickets screen. The activity ends with RESULT_CANCELED, Constants.RESULT_ADD_CONTACT, or
 * RESULT_OK carrying the updated ticket, and every exit detaches the activity from the lookup so a
 * late result is dropped.
 */
package com.garroro.aimsmobile.realtime_lookups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.RealtimeHelpers;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.data.RealtimeAccountContact;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.util.PhoneUtils;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class AccountContactLookup extends AIMSMobileActivity {

	private Ticket ticket;
	/**
	 * Starts as an empty array so the length checks in showSelectedScreen work even when the
	 * lookup returned nothing.
	 */
	private RealtimeAccountContact[] contacts = new RealtimeAccountContact[0];
	private ContactLookupAdapter listAdapter;
	/**
	 * Ordered stack of screens, and selected_screen is the index of the one shown; a tickets
	 * screen is only ever appended at the end.
	 */
	private final List<SCREEN> current_screens = new ArrayList<SCREEN>();
	private int selected_screen = 0;
	private LinearLayout content;
	private View bottom_action_bar;
	private LinearLayout progress_layout;
	private ProgressBar progress_bar;
	private TextView label;
	private ListView list;
	private Button bottom_action_bar_left_button;
	private Button bottom_action_bar_right_button;
	private final ContactLookupThread contactLookupThread = new ContactLookupThread(this);
	
	/**
	 * Not a Thread itself: it holds the activity that background work reports to, guarded by
	 * lookup_lock, and setting that reference to null stops delivery of results.
	 */
	private static class ContactLookupThread {
		public AccountContactLookup lookup;
		public final Object lookup_lock = new Object();
		
		public ContactLookupThread(AccountContactLookup lookup) {
			this.lookup = lookup;
		}
		
		public AccountContactLookup getLookup() {
			synchronized (lookup_lock) {
				return lookup;
			}
		}
		
		public void setLookup(AccountContactLookup lookup) {
			synchronized (lookup_lock) {
				this.lookup = lookup;
			}
		}
		
		/**
		 * Sleeps 500 ms, queries by account number, ID number and street, then posts the result to
		 * the UI thread. A ticket with none of those three set yields null without a server call,
		 * which processLookup handles like a failed lookup, and any exception also ends in
		 * processLookup(null).
		 */
		public void lookup_contact() {
			Thread thread = new Thread(new Runnable() { 
				@Override
	            public void run() 
	            {
		        	try { Thread.sleep(500); } catch (InterruptedException ex) {}
		        	
		            final AIMSAPI aimsapi = new AIMSAPI(lookup);
		            
		            try {
		            	
		            	final RealtimeAccountContact[] contacts = (lookup != null && lookup.ticket != null && lookup.ticket.AccountContact != null && (lookup.ticket.AccountContact.AccountNumber != null || lookup.ticket.AccountContact.IDNumber != null || lookup.ticket.AccountContact.Street1 != null)) ?
		            			aimsapi.LookupAccountContact(lookup.ticket.AccountContact.AccountNumber, lookup.ticket.AccountContact.IDNumber, lookup.ticket.AccountContact.Street1) :
		            			null;

		            	if (lookup != null) {
		            		synchronized (lookup_lock) {
			            		lookup.runOnUiThread(new Runnable() {
			            			@Override
									public void run() {
			            				// Read again on the UI thread because the activity may
			            				// have closed between posting and running this.
			            				final AccountContactLookup activeLookup = getLookup();
			            				if (activeLookup != null) {
			            					activeLookup.processLookup(contacts);
			            				}
									}
			            		});
		            		}
		            	}
		            } catch (final Exception ex) {
		            	synchronized (lookup_lock) {
		            		if (lookup != null) {
		            			lookup.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// the lookup may have been cancelled before this runs
										final AccountContactLookup activeLookup = getLookup();
										if (activeLookup != null) {
											activeLookup.processLookup(null);
										}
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseCrashlytics.getInstance().log("AccountContactLookup.onCreate() called");
		
		// disable canceling the dialog by touching outside of it
		setFinishOnTouchOutside(false);
		
		// find if we have been passed any arguments on how we should be shown / used
		Bundle extras = getIntent().getExtras();
		// Intent extras take priority: when any extras exist, the saved state is not read, even if
		// the extras lack a ticket.
		if (extras != null)
		{
			if (extras.containsKey("ticket"))
				ticket = (Ticket)extras.getSerializable("ticket");
		}
		else if (savedInstanceState != null)
		{
			// restore the saved state if we don't get anything passed in the parameters
			if (savedInstanceState.containsKey("ticket"))
				ticket = (Ticket)savedInstanceState.getSerializable("ticket");
		}
		setContentView(R.layout.activity_contact_lookup);
        
		// set the window size while the lookup is in progress
		Point screenSize = new Point(0, 0);
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		// While loading, the window is 90% by 30% of the display, so 1080x1920 becomes 972x576;
		// setupList later expands it to full screen.
		getWindow().setLayout((int)(screenSize.x * 0.90), (int)(screenSize.y * 0.30));
		
		content = findViewById(R.id.activity_contact_lookup_content_layout);
		content.setVisibility(View.GONE);
		bottom_action_bar = findViewById(R.id.activity_contact_lookup_bottom_bar);
		bottom_action_bar.setVisibility(View.GONE);
		progress_layout = findViewById(R.id.activity_contact_lookup_progress_layout);
		progress_bar = findViewById(R.id.activity_contact_lookup_progress_bar);
		
		// Started only after the views are found, since processLookup later shows or hides them.
		contactLookupThread.lookup_contact();
	}
	
	@Override
	protected void onDestroy() {
		// stop delivery of a lookup still in progress to this activity
		contactLookupThread.setLookup(null);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Saved under the same "ticket" key that onCreate reads back.
		icicle.putSerializable("ticket", ticket);
	}
	
	/**
	 * Back removes the current screen from the list if it is the tickets screen and shows the one before it. On the first
	 * screen it cancels.
	 */
	@Override
	public void onBackPressed() {
		if (current_screens.size() == 0)
		{
			// nothing on the stack, just close
			exit_cancel();
			return;
		}
		else if (selected_screen > 0) {
			// remove this screen from the list if it is the tickets screen
			if (current_screens.get(selected_screen) == SCREEN.show_tickets)
				current_screens.remove(selected_screen);
			// With [contacts, info, tickets] at index 2, the tickets entry is dropped and index 1
			// shows contact info; showing contact info re-adds tickets when the contact has any.
			selected_screen--;
			
			// show the previous screen in the list
			showSelectedScreen();
			return;
		}
		else
			exit_cancel();
	}
	
	/**
	 * Forward on the contacts screen with no contact chosen means Add was pressed, so it exits to
	 * add a new contact. On the last screen it confirms, and otherwise it advances: [contacts,
	 * info] at index 1 confirms, while [contacts, info, tickets] at index 1 moves to tickets.
	 */
	private void onForwardPressed() {
		// prepare to exit before our counter gets incremented
		if (current_screens.get(selected_screen) == SCREEN.show_contacts && ticket.AccountContact.contactid == null) {
			exit_add();
			return;
		}
		
		if (selected_screen == current_screens.size() - 1)
			exit_confirm();
		else {
			// move to the next screen if one exists
			selected_screen++;
			showSelectedScreen();
		}
	}
	
	/**
	 * Switches from the progress view to the full-screen list and wires the bottom buttons to back
	 * and forward; it must run before showSelectedScreen, which uses the adapter, label and list
	 * it sets.
	 */
	private void setupList() {
		
		// paint the entire window 
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		content.setVisibility(View.VISIBLE);
		bottom_action_bar.setVisibility(View.VISIBLE);
		progress_layout.setVisibility(View.GONE);
		progress_bar.setVisibility(View.GONE);
		
        listAdapter = new ContactLookupAdapter(this, R.id.activity_contact_lookup_row_label);
        label = findViewById(R.id.activity_contact_lookup_content_picklist_prompt);
        
        list = findViewById(R.id.activity_contact_lookup_content_list_view);
        list.setAdapter(listAdapter);
        
        bottom_action_bar_left_button = findViewById(R.id.bottom_action_bar_button_left);
        bottom_action_bar_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onBackPressed();	}
        });
        
        bottom_action_bar_right_button = findViewById(R.id.bottom_action_bar_button_right);
        bottom_action_bar_right_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onForwardPressed(); }
        });

	}
	
	/**
	 * Contacts and contact info screens are always present; a tickets screen is added later only
	 * when a chosen contact has tickets.
	 */
	private void setActiveScreens() {
		
		current_screens.add(SCREEN.show_contacts);
		current_screens.add(SCREEN.show_contact_info);
		
	}
	
	/**
	 * Rows show each item's Description with one colored span from colorStart to colorEnd.
	 */
	private class ContactLookupAdapter extends ArrayAdapter<PicklistItems.SingleColorSpanPicklistItem> {
	    private LayoutInflater inflater;
	
	    ContactLookupAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	        inflater = LayoutInflater.from(context);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row_view = inflater.inflate(R.layout.activity_contact_lookup_row, parent, false);
	        TextView text_view = row_view.findViewById(R.id.activity_contact_lookup_row_label);
	        PicklistItems.SingleColorSpanPicklistItem value = getItem(position);
	        
	        Spannable span = new SpannableString(value.Description);
	        span.setSpan(new ForegroundColorSpan(value.color), value.colorStart, value.colorEnd, value.flags);
	        text_view.setText(span, TextView.BufferType.SPANNABLE);
	        
		    // On the contacts and contact info screens, a row containing WARNING in any case gets
		    // dark red text, while the span keeps its own color over its range.
		    if (current_screens.get(selected_screen) == SCREEN.show_contacts || current_screens.get(selected_screen) == SCREEN.show_contact_info) {
		        if (getItem(position).Description.toUpperCase().contains("WARNING"))
		        	text_view.setTextColor(Color.rgb(144, 0, 0));
		        else
		        	text_view.setTextColor(Color.BLACK);
		    }
		    else
		    	text_view.setTextColor(Color.BLACK);
		    
	        return row_view;
	    }
	
	}
	
	/**
	 * Rebuilds the list for the screen at selected_screen, first clearing rows, click handler and
	 * label so nothing from the previous screen remains.
	 */
	private void showSelectedScreen() {
		listAdapter.clear();
		list.setOnItemClickListener(null);
		label.setText("");
		bottom_action_bar_left_button.setVisibility(View.VISIBLE);
		bottom_action_bar_right_button.setVisibility(View.VISIBLE);

		SCREEN current_screen = current_screens.get(selected_screen);
		
		if (current_screen == SCREEN.show_contacts)
		{
			// clear any previously selected contact
			ticket.AccountContact.contactid = null;
			// Clearing the selection also makes the right button act as Add in onForwardPressed
			// until a contact is tapped.
			ticket.realtime_contact = null;
			
			if (contacts.length > 0)
				label.setText("Contacts:");
			else
				label.setText("No Contacts Found");
			bottom_action_bar_right_button.setText("Add");
			
			// remove the contact tickets from the list if it exists.  That means the user backed up in the dialog
			while (current_screens.contains(SCREEN.show_tickets))
				current_screens.remove(SCREEN.show_tickets);
			
			PicklistItems.PicklistItem[] items = RealtimeHelpers.getSimpleContactInfos(contacts);
			// A list of exactly 500 entries is taken to mean it was cut short, and the user is
			// told so.
			if (items.length == 500)
				Toast.makeText(AIMSMobile.context, "Contact Search list shortened to 500 entries", Toast.LENGTH_LONG).show();
				
			for (PicklistItems.PicklistItem item : items)
        		listAdapter.add(new PicklistItems.SingleColorSpanPicklistItem(item.Description));
			// The row position is used directly as an index into contacts, so rows must keep the
			// same order as that array.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	@Override
			    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            		ticket.realtime_contact = contacts[arg2];
            		ticket.AccountContact.contactid = contacts[arg2].contactid;
            		ticket.AccountContact.accountid = contacts[arg2].accountid;
            		
            		// we want to switch to the contact info screen now that we have found it
            		if (!Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_TICKETS_DISABLED) 
            				&& ticket.realtime_contact != null 
            				&& ticket.realtime_contact.Tickets != null 
            				&& ticket.realtime_contact.Tickets.length > 0)
            			current_screens.add(SCREEN.show_tickets);
            		// Appending tickets before moving forward means Next on contact info leads to
            		// the tickets screen instead of confirming.
            		onForwardPressed();
            	}
            });	
		}
		else if (current_screen == SCREEN.show_contact_info) {
			label.setText("Contact Info");
			bottom_action_bar_right_button.setVisibility(View.VISIBLE);
			bottom_action_bar_right_button.setText("Next");
			
			// remove the contact tickets from the list if it exists.  That means the user backed up in the dialog
			while (current_screens.contains(SCREEN.show_tickets))
				current_screens.remove(SCREEN.show_tickets);
			// Removing and then re-adding keeps exactly one tickets entry at the end, matching the
			// current contact even after the user backed up.
			if (!Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_TICKETS_DISABLED) 
					&& ticket.realtime_contact != null 
					&& ticket.realtime_contact.Tickets != null 
					&& ticket.realtime_contact.Tickets.length > 0)
					current_screens.add(SCREEN.show_tickets);

			// Stays empty when no contact is chosen, so the screen then shows only its label.
			PicklistItems.PicklistItem[] items = new PicklistItems.PicklistItem[0];
			if (ticket.realtime_contact != null)
				items = RealtimeHelpers.getContactInfo(ticket.realtime_contact);
				
			for (PicklistItems.PicklistItem item : items)
        		listAdapter.add(new PicklistItems.SingleColorSpanPicklistItem(item.Description));
		}
		else if (current_screen == SCREEN.show_tickets) {
			label.setText("Contact Tickets");
			bottom_action_bar_right_button.setVisibility(View.VISIBLE);
			bottom_action_bar_right_button.setText("Next");
			
			if (ticket.realtime_contact != null && ticket.realtime_contact.Tickets != null && ticket.realtime_contact.Tickets.length > 0)
			{
				PicklistItems.SingleColorSpanPicklistItem[] items = RealtimeHelpers.getContactTickets(ticket.realtime_contact); 
				for (PicklistItems.SingleColorSpanPicklistItem item : items)
	        		listAdapter.add(item);
				
				// Tapping a ticket replaces the list with that ticket's details and removes the
				// handler, so further taps do nothing until the screen is rebuilt.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            	@Override
				    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	            		// query to find what has been selected
	            		if (ticket.realtime_contact.Tickets.length > arg2) 
	            		{	
	            			// clear the picklist and add the selected ticket information
	            			listAdapter.clear();
	            			list.setOnItemClickListener(null);            			
	            			for (PicklistItems.PicklistItem item : RealtimeHelpers.getVehicleTicketInfo(ticket.realtime_contact.Tickets[arg2]))
	                    		listAdapter.add(new PicklistItems.SingleColorSpanPicklistItem(item.Description));
		            	}
	            	}
	            });	
			}
		}
	}
	
	/**
	 * Runs on the UI thread. A null result keeps the previous contacts. When error reporting is
	 * configured and the activity is still attached, a dialog is shown first and the list is built
	 * after it is dismissed; otherwise the list is built at once.
	 */
	private void processLookup(final RealtimeAccountContact[] new_contacts)
	{
		if (new_contacts != null)
			contacts = new_contacts;
		
		// A non-null getLookup means the user has not already left, so no dialog is raised for a
		// closed activity.
		if (Config.isFieldEnabled(DataFields.NVT_REALTIME_LOOKUP_ERROR) && new_contacts == null && contactLookupThread.getLookup() != null) {
			runOnUiThread(new Runnable() { public void run() { DialogHelper.showConfirmDialog(AccountContactLookup.this, "Lookup Failed", "Unable to connect to AIMS Server to perform realtime lookup on the contact. Please check internet connectivity and try again.", new DialogHelper.DialogButtonClick() {
					@Override
					public void onClick() {
				        setActiveScreens(); 
				        if (current_screens.size() == 0)
				        	exit_confirm();
				        else {
				        	setupList();
				        	showSelectedScreen();
				        }
					}
				});
			}});
		}
		else {
	        setActiveScreens(); 
	        // With no screens the lookup ends straight away, after a beep, a vibration and a Not
	        // Found dialog when that warning is configured.
	        if (current_screens.size() == 0) {
	        	if (Config.isFieldEnabled(DataFields.NVT_REALTIME_LOOKUP_NO_CONTACT_WARNING))
	        	{
	        		PhoneUtils.negative_beep(500);
	        		PhoneUtils.vibrate(this);
	        		DialogHelper.showConfirmDialog(this, "Not Found", "Account Contact was not found in AIMS", new DialogHelper.DialogButtonClick() {
	        			@Override
	        			public void onClick() {
	        			   	exit_confirm();
	        			}
	        		}, DialogHelper.AlertType.one_button);
	        	}
	        	else
	        		exit_confirm();
	        }
	        else {
	        	setupList();
	        	showSelectedScreen();
	        }
		}
	}
	
	/**
	 * Leaves the ticket unchanged and returns no data.
	 */
	private void exit_cancel()
	{
		// cancel the lookup if it is still in progress
		contactLookupThread.setLookup(null);
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void exit_add()
	{
		// cancel the lookup if it is still in progress
		contactLookupThread.setLookup(null);
		// the user wants to add a new Account Contact record
		setResult(Constants.RESULT_ADD_CONTACT);
		finish();
	}
	
	/**
	 * Copies the chosen contact into AccountContact before ClearRealtimeObjects runs on the
	 * ticket, then returns the ticket as the result.
	 */
	private void exit_confirm()
	{		
		if (ticket != null && ticket.realtime_contact != null)
			RealtimeHelpers.populateAccountContactInfo(ticket.AccountContact, ticket.realtime_contact);
		
		// cancel the lookup if it is still in progress
		contactLookupThread.setLookup(null);
		
		Intent intent = new Intent();
		ticket.ClearRealtimeObjects();
		intent.putExtra("ticket", ticket);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Screen kinds held in current_screens, and their order there sets the order the user steps
	 * through.
	 */
	private enum SCREEN {
		show_contacts,
		show_contact_info,
		show_tickets
	}
}
