/*
 * Drives the wizard for issuing a non-vehicle ticket. A ViewPager shows one screen per DataFields
 * entry: setValue loads each page from the shared Ticket, savePage writes edits back, canMove
 * decides whether the user may go forward, and skipPage hides disabled or unneeded screens. Side
 * flows such as bylaw and violation popups, account-contact and aggregate lookups, voice input,
 * printing and split tickets start other activities, and onActivityResult picks them up to update
 * the ticket or move the pager. The per-screen logic lives in static methods that take the
 * activity and ticket as arguments. Photos, audio and video notes are tied to a ticket only by
 * file names that begin with the device unit id and the ticket number.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.SaveNonVehicleTicket;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.NonVehicleTicketSaveOptions;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TicketDeliveryOptions;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.hardware.cameras.CameraReview;
import com.garroro.aimsmobile.hardware.cameras.PortraitCamera;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;
import com.garroro.aimsmobile.hardware.microphone.MicrophoneActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime_lookups.AccountContactLookup;
import com.garroro.aimsmobile.realtime_lookups.AggregateLookup;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.util.Version;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.PicklistFragment;
import com.garroro.aimsmobile.wizard.PicklistItems;
import com.garroro.aimsmobile.wizard.StringFragment;
import com.garroro.aimsmobile.wizard.StringPicklistFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;
import com.garroro.aimsmobile.wizard.WizardPageChangeListener;
import com.garroro.aimsmobile.wizard.WizardPagerAdapter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class IssueNonVehicleTicket extends WizardActivity {
    /**
     * Screen list returned by getAllScreens. It is built once, when the class loads, by
     * DataFields.getSubList from the full non-vehicle field list and the fields named here.
     * Changing this array changes which DataFields the wizard pages are built from.
     */
    public static final DataFields[] allNonVehicleTicketScreens = DataFields.getSubList(
            DataFields.allNonVehicleTicketFields,
            new DataFields[] {
                DataFields.AGENCYID,
                DataFields.TICKET_NUMBER,
                DataFields.TICKET_ISSUE_DATE_TIME,
                DataFields.BADGEID,
                DataFields.OBSERVER_BADGEID,
                DataFields.TICKET_OBSERVED_DATE_TIME,
                DataFields.TICKET_CONTACT_FIRST_NAME,
                DataFields.TICKET_CONTACT_LAST_NAME,
                DataFields.TICKET_CONTACT_STREET1,
                DataFields.TICKET_CONTACT_STREET2,
                DataFields.TICKET_CONTACT_STREET3,
                DataFields.TICKET_CONTACT_CITY,
                DataFields.TICKET_CONTACT_ZIP,
                DataFields.PRECINCTID,
                DataFields.TICKET_AMOUNT,
                DataFields.TICKET_DISCOUNT_DATE,
                DataFields.TICKET_DISCOUNT_AMOUNT,
                DataFields.TICKET_UPLIFT_DATE,
                DataFields.TICKET_UPLIFT_AMOUNT,
                DataFields.NVT_PRIVATE_COMMENTS,
                DataFields.GPS_ACCURACY,
                DataFields.GPS_LATITUDE,
                DataFields.GPS_LONGITUDE,
                DataFields.TICKET_DELIVERY_OPTION
            }
    );

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    protected Ticket ticket = null;
    private boolean sync_image = false;   // If true, the camera's temporary image is saved under the ticket number
    /**
     * Static so that the static canMove can read it. It holds the issue date the ticket had when
     * onCreate ran. canMove puts it back on reissued tickets when
     * USE_ORIGINAL_ISSUE_DATE_ON_REISSUED_TICKETS is on. The last activity to run onCreate
     * overwrites it for all instances.
     */
    private static Date original_issue_date = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the ticket, the pager and the keyboard button. The ticket comes from the
        // launching intent if present, otherwise a fresh ticket is built. A ticket stored in
        // savedInstanceState replaces both, so edits survive recreation. The early return on
        // cleared() happens before setBusy(true), so that path never marks the app busy.
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("IssueNonVehicleTicket.onCreate() called");
        setContentView(R.layout.activity_issue_non_vehicle_ticket);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (cleared()) {
            stop();
            return;
        }

        AIMSMobile.setBusy(true);

        Bundle extras = getIntent().getExtras();
        // A ticket passed in the extras under "ticket" is reused as is. Callers such as reissue
        // flows can hand over a filled ticket this way.
        if (extras != null && extras.containsKey("ticket")) {
            ticket = (Ticket) extras.getSerializable("ticket");
        }
        // A new ticket starts with the current officer as both issuing and observing badge and
        // with the current precinct. canMove later rejects issuing while either badge is null.
        if (ticket == null) {
            ticket = new Ticket();
            ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
            ticket.ObservedBadgeid = AIMSMobile.getBadge().getBadgeID();
            ticket.Location.precinctid = AIMSMobile.getPrecinctID();
        }
        if (extras != null && extras.containsKey("image")) {
            sync_image = extras.getBoolean("image");
        }
        // The "location" extra is inverted into skip_saved_location. When the caller passes false,
        // setValue leaves the block-number and direction screens empty instead of filling them
        // from the remembered location preferences.
        if (extras != null && extras.containsKey("location")) {
            skip_saved_location = !extras.getBoolean("location");
        }
        // Checked last on purpose: after a rotation or process restore, the ticket saved by
        // onSaveInstanceState wins over the one in the launching intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("ticket")) {
            ticket = (Ticket) savedInstanceState.getSerializable("ticket");
        }
        // Captured after every source of the ticket has been applied, so a restored ticket keeps
        // its own issue date rather than the one in the intent.
        original_issue_date = ticket.IssueDate;

        viewPager = (ViewPager)findViewById(R.id.activity_issue_non_vehicle_ticket_viewpager);
        pagerAdapter = new WizardPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The listener routes page changes to skipPage, setValue, savePage and canMove through the
        // inner PageChangeListener below.
        viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));

        ((ImageButton)this.findViewById(R.id.bottom_action_bar_button_keyboard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager)IssueNonVehicleTicket.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
            }
        });
    }

    @Override
    protected DataFields[] getAllScreens() {
        return allNonVehicleTicketScreens;
    }

    @Override
    protected void onResume() {
        // Until the ticket is saved, every resume asks the sequence algorithm for the next number.
        // The number is only recorded as used when SaveTicket calls saveLastNumber.
        super.onResume();
        if (!ticket.getSaved()) ticket.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(this).getNextNumber();
        // Runs after the number is assigned, because the copied file name embeds ticket.Number.
        // The flag is cleared first so a later resume does not copy again. Any exception is
        // swallowed, and since the delete comes after the copy inside the try, a failed copy
        // leaves the temporary image in place.
        if (sync_image) {
            sync_image = false;
            // Save the camera picture under a filename containing the ticket number
            try { FileUtils.copy(CameraReview.temporary_image, new File(AIMSMobile.imageDir, AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + ".jpg")); CameraReview.temporary_image.delete(); }
            catch (Exception e) { }
        }
    }

    @Override
    protected void onPause()
    {
        // Hiding the keyboard here keeps it from staying open over the camera, microphone and
        // other activities this wizard launches.
        super.onPause();
        // Close the keyboard
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void finish() {
        // Pairs with setBusy(true) in onCreate, so every exit through finish, including the cancel
        // and print paths, clears the busy flag.
        AIMSMobile.setBusy(false);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the popup dialogs come in under TICKET_FRAGMENT_REQUEST_CODE. Any non-OK
        // result is ignored. If the popup returned a ticket it replaces the current one, and the
        // summary page is refreshed when it is the page on screen.
        if (requestCode == Constants.TICKET_FRAGMENT_REQUEST_CODE) {
            if (resultCode != RESULT_OK) return;
            //Get ticket object from EDCFragmentDialogActivity
            if (data.getSerializableExtra("ticket") != null)
                ticket = (Ticket)data.getSerializableExtra("ticket");
            // Only NonVehicleTicketSummaryFragment takes the whole ticket as its value; other
            // pages reload through setValue when they next become current.
            IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
            if (fragment instanceof NonVehicleTicketSummaryFragment) {
                fragment.setValue(ticket);
            }
            // Check for the chained bylaw or violation popup request
            if (data.hasExtra("data_field")) {
                DataFields datafield = DataFields.valueOf(data.getStringExtra("data_field"));
                // A finished bylaw popup chains straight into the violation popup for the same
                // slot. For example, NVT_BYLAWID_1 opens VIOLCODEID_1, NVT_BYLAWID_2 opens
                // VIOLCODEID_2, and NVT_BYLAW opens VIOLCODEID_0. The result comes back to this
                // method under the same request code.
                if (datafield == DataFields.NVT_BYLAW || datafield == DataFields.NVT_BYLAWID_1 || datafield == DataFields.NVT_BYLAWID_2) {
                    Intent fragmentDialog = new Intent(IssueNonVehicleTicket.this, EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog.class);
                    // Bundle the data field required for the popup
                    Bundle bundle = new Bundle();
                    // The updated ticket travels with the intent, so the next popup sees the bylaw
                    // just chosen when it filters violations.
                    if (datafield == DataFields.NVT_BYLAWID_2) bundle.putString("data_field", DataFields.VIOLCODEID_2.toString());
                    else if (datafield == DataFields.NVT_BYLAWID_1) bundle.putString("data_field", DataFields.VIOLCODEID_1.toString());
                    else bundle.putString("data_field", DataFields.VIOLCODEID_0.toString());
                    bundle.putSerializable("ticket", ticket);
                    fragmentDialog.putExtras(bundle);
                    startActivityForResult(fragmentDialog, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                }
                else if (datafield == DataFields.VIOLCODEID_0) {
                    // If the user selected add another violation, then chain the violations popup
                    if (data.hasExtra("extra") && data.getBooleanExtra("extra", false) && Config.getMaxNVTViolations() > 1) {
                        // Reached from a VIOLCODEID_0 popup whose "extra" flag is true, meaning
                        // the user asked for another violation. It only opens when the configured
                        // maximum allows at least two violations.
                        Intent fragmentDialog = new Intent(IssueNonVehicleTicket.this, EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog.class);
                        // Bundle the data field required for the popup
                        Bundle bundle = new Bundle();
                        // With a bylaw chosen per split ticket, the second slot starts on its
                        // bylaw screen, and that popup then chains to VIOLCODEID_1 through the
                        // branch above.
                        if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                            bundle.putString("data_field", DataFields.NVT_BYLAWID_1.toString());
                        else bundle.putString("data_field", DataFields.VIOLCODEID_1.toString());
                        bundle.putSerializable("ticket", ticket);
                        fragmentDialog.putExtras(bundle);
                        startActivityForResult(fragmentDialog, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                    }
                }
                else if (datafield == DataFields.VIOLCODEID_1) {
                    // Same chaining for the third slot. It needs a configured maximum above two,
                    // so with a maximum of 2 the chain stops after the second violation.
                    if (data.hasExtra("extra") && data.getBooleanExtra("extra", false) && Config.getMaxNVTViolations() > 2) {
                        Intent fragmentDialog = new Intent(IssueNonVehicleTicket.this, EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog.class);
                        // Bundle the data field required for the popup
                        Bundle bundle = new Bundle();
                        if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                            bundle.putString("data_field", DataFields.NVT_BYLAWID_2.toString());
                        else bundle.putString("data_field", DataFields.VIOLCODEID_2.toString());
                        bundle.putSerializable("ticket", ticket);
                        fragmentDialog.putExtras(bundle);
                        startActivityForResult(fragmentDialog, Constants.TICKET_FRAGMENT_REQUEST_CODE);
                    }
                }
            }
        }
        else {
            // Voice results arrive as a list of hypotheses from RecognizerIntent.EXTRA_RESULTS.
            // Only the first one is used, and it is written into the page currently on screen.
            if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE) {
                // Voice recognition
                if (resultCode == RESULT_OK) {
                    ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    String speech = thingsYouSaid.get(0);
                    IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                    DataFields field = getDataField(viewPager.getCurrentItem());
                    // The listed fields take codes or numbers, so spaces and underscores are
                    // removed. For example, "12 34_5" becomes "12345". These cases fall through to
                    // default, which only breaks.
                    switch (field) {
                        case TICKET_CONTACT_ACCOUNT_NUMBER:
                        case TICKET_CONTACT_ADDRESS_SEARCH:
                        case TICKET_CONTACT_ADDRESS:
                        case TICKET_CONTACT_NAME:
                        case TICKET_CONTACT_CITY_ZIP:
                        case TICKET_CONTACT_DOB:
                        case NVT_LOCATION_BLOCK_NUM:
                        case LOCATION_BLOCK_NUMBER:
                        case TICKET_CONTACT_ACCOUNT_ID:
                            // Strip spaces and underscores from the recognized text
                            speech = speech.replace(" ", "").replace("_", "");
                        default:
                            break;
                    }
                    fragment.setValue(speech);
                }
                else {
                    // A cancelled or failed recognition reopens the keyboard so the user can type
                    // instead.
                    KeyboardUtils.showKeyboardToggle(this, true);
                }
            }
            else if (requestCode == Constants.AGGREGATE_LOOKUP_REQUEST_CODE) {
                // Lookup aggregate
                lookup_running = false;

                // Get ticket object from AggregateLookup
                if (resultCode == RESULT_OK && data.getSerializableExtra("ticket") != null) {
                    // The aggregate lookup returns an updated ticket. lookup_running was cleared
                    // above in any case, so canMove can start another lookup later.
                    ticket = (Ticket) data.getSerializableExtra("ticket");
                    IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                    if (fragment instanceof StringFragment)
                        KeyboardUtils.showKeyboardToggle(this, false); // Close the keyboard
                }
            }
            else if (requestCode == Constants.EVENT_ENFORCEMENT_NOTE_REQUEST_CODE) {
                lookup_running = false;
            }
            else if (requestCode == Constants.PRINTER_ACTIVITY_REQUEST_CODE) {
                // Split printing continues only while the last print succeeded and sub-tickets
                // remain. Each prompt removes the first pending sub-ticket, so the list shrinks by
                // one each time.
                boolean split_ticket = Config.isFieldEnabled(DataFields.SPLIT_TICKETS) && resultCode == RESULT_OK && ticket.SubTickets.size() > 0;
                if (split_ticket) {
                    // Print the next split ticket
                    final Ticket _next_ticket = ticket.SubTickets.remove(0);
                    DialogHelper.showConfirmDialog(this, "Additional Page(s)",
                            "Additional page(s) pending\r\nPress OK when ready for additional page(s)",
                            new DialogHelper.DialogButtonClick() {
                                @Override
                                public void onClick() {
                                    PrinterActivity.PrintReturn(IssueNonVehicleTicket.this, _next_ticket);
                                }
                            });
                }
                else if (Config.isFieldEnabled(DataFields.NVT_PRIVATE_COMMENTS)) {
                    // After printing, the private-comments screen opens as a saving popup with the
                    // back button hidden. When the ticket-options screen is enabled, it is started
                    // first and the comments popup is started after it.
                    Intent nextActivityDialog = new Intent(this, EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog.class);
                    // Bundle the data field required for the next screen
                    Bundle bundle = new Bundle();
                    bundle.putString("data_field", DataFields.NVT_PRIVATE_COMMENTS.toString());
                    bundle.putSerializable("ticket", ticket);
                    bundle.putBoolean("save", true);
                    bundle.putBoolean("hide_back", true);
                    nextActivityDialog.putExtras(bundle);

                    // Show the ticket options first if enabled
                    if (Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT) || Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                        // The ticket-options popup gets the saved ticket so it can offer a copy or
                        // another ticket based on it.
                        Intent intentTicketOptions = new Intent(this, EDCFragmentDialogActivity.EDCNonVehicleTicketOptionsFragmentDialog.class);
                        // Bundle the data field required for the next screen
                        Bundle bundleTicketOptions = new Bundle();
                        bundleTicketOptions.putSerializable("ticket", ticket);
                        intentTicketOptions.putExtras(bundleTicketOptions);
                        startActivity(intentTicketOptions);
                        finish();
                    }

                    // Go to private comments
                    startActivity(nextActivityDialog);

                    finish();
                }
                else if (Config.isFieldEnabled(DataFields.TICKET_COPY_PROMPT) || Config.isFieldEnabled(DataFields.ISSUE_ANOTHER_TICKET_PROMPT)) {
                    // Without private comments, the options popup is the only follow-up; with
                    // neither enabled the wizard just finishes.
                    Intent intentTicketOptions = new Intent(this, EDCFragmentDialogActivity.EDCNonVehicleTicketOptionsFragmentDialog.class);
                    // Bundle the data field required for the next screen
                    Bundle bundleTicketOptions = new Bundle();
                    bundleTicketOptions.putSerializable("ticket", ticket);
                    intentTicketOptions.putExtras(bundleTicketOptions);
                    startActivity(intentTicketOptions);
                    finish();
                }
                else finish();
            }
            else if (requestCode == 15) {
                // Offers the TICKET_CPI_OPTION screen only when that option is on and is not set
                // to come before printing. The activity finishes either way.
                if (Config.isFieldEnabled(DataFields.TICKET_CPI_OPTION) && !Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT)) {
                    Intent nextActivityDialog = new Intent(this, EDCFragmentDialogActivity.EDCNonVehicleTicketFragmentDialog.class);
                    // Bundle the data field required for the next screen
                    Bundle bundle = new Bundle();
                    bundle.putString("data_field", DataFields.TICKET_CPI_OPTION.toString());
                    bundle.putSerializable("ticket", ticket);
                    bundle.putBoolean("save", true);
                    bundle.putBoolean("hide_back", true);
                    nextActivityDialog.putExtras(bundle);
                    startActivity(nextActivityDialog);

                }
                finish();
            }
            else if (requestCode == Constants.CONTACT_LOOKUP_REQUEST_CODE) {
                //Lookup contact
                lookup_running = false;
                // Get ticket object from AccountContactLookup
                if (resultCode == RESULT_OK) {
                    if (data.getSerializableExtra("ticket") != null) {
                        // The pager position is read before the ticket is replaced. The checks
                        // below compare it with the index just before each lookup screen, so each
                        // result is matched to the screen that started the lookup.
                        int currentPosition = viewPager.getCurrentItem();
                        ticket = (Ticket) data.getSerializableExtra("ticket");
                        // The lookup started on the page before the ID-number screen.
                        // skip_contact_lookup makes the next canMove on a lookup screen pass once
                        // without starting another lookup. The pager jumps 2 pages, or 3 when the
                        // ID-number screen is enabled. For example, from position 4 with ID-number
                        // at 5 and enabled, it moves to 7.
                        if (currentPosition == getDataFieldIndex(DataFields.TICKET_CONTACT_ID_NUMBER) - 1) {
                            skip_contact_lookup = true;
                            int index_offset = 2;
                            if (Config.isFieldEnabled(DataFields.TICKET_CONTACT_ID_NUMBER)) index_offset = 3;
                            viewPager.setCurrentItem(currentPosition + index_offset);
                        }
                        // A match from the address-search lookup skips the address screen that
                        // follows the search page.
                        if (currentPosition == getDataFieldIndex(DataFields.TICKET_CONTACT_ADDRESS_SEARCH) - 1) {
                            skip_contact_lookup = true;
                            viewPager.setCurrentItem(currentPosition + 2);
                        }
                        // The address-entry case fills that screen from the looked-up contact
                        // instead of skipping it, so the user can check the street lines.
                        if (currentPosition == getDataFieldIndex(DataFields.TICKET_CONTACT_ADDRESS) - 1) {
                            IWizardFragment fragment = getFragmentByPosition(getDataFieldIndex(DataFields.TICKET_CONTACT_ADDRESS));
                            if (fragment != null) {
                                // Each street line falls back to an empty string when the lookup
                                // returned no contact or no value, so the fragment never gets a
                                // null line.
                                String Street1 = ticket.realtime_contact != null && ticket.realtime_contact.Street1 != null ? ticket.realtime_contact.Street1 : "";
                                String Street2 = ticket.realtime_contact != null && ticket.realtime_contact.Street2 != null ? ticket.realtime_contact.Street2 : "";
                                String Street3 = ticket.realtime_contact != null && ticket.realtime_contact.Street3 != null ? ticket.realtime_contact.Street3 : "";

                                // Set the contact street and derive the location street from it
                                ticket.AccountContact.Street1 = Street1;
                                if (!Street1.equals(""))
                                {
                                    fragment.setValue(new String[] { Street1, Street2, Street3 });

                                    String location = new String();
                                    // Drops the first word, taken as the house number, to get the
                                    // location street. For example, "123 Main St" splits into
                                    // three words, builds "Main St " and then trims the last space
                                    // to "Main St". A one-word value such as "Main" is used whole.
                                    String[] streetNumber = Street1.split(" ");
                                    if (Street1.split(" ").length > 1)
                                    {
                                        for (int i = 1; i < streetNumber.length; i++)
                                        {
                                            location += streetNumber[i] + " ";
                                        }
                                        location = location.substring(0, location.length() - 1);
                                    }
                                    else if (streetNumber.length == 1) { location = streetNumber[0]; }
                                    ticket.Location.Street = location;
                                }
                            }

                            // The address-search page labels this button "Search"; it is reset to
                            // "Next" before leaving for the address page.
                            Button buttonRight = (Button) findViewById(R.id.bottom_action_bar_button_right);
                            buttonRight.setText("Next");

                            skip_contact_lookup = true;
                            viewPager.setCurrentItem(currentPosition +  1);
                        }
                        // Whatever page the pager ended on, a text page gets its keyboard closed
                        // after the lookup.
                        IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
                        if (fragment instanceof StringFragment)
                            KeyboardUtils.showKeyboardToggle(this, false); // Close the keyboard
                    }
                }
                else if (resultCode == RESULT_FIRST_USER) {
                    // Clear and reset the ticket
                    ticket = new Ticket();
                    // RESULT_FIRST_USER from the lookup discards everything entered so far and
                    // starts a fresh ticket with the officer's badge and precinct, as in onCreate.
                    ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                    ticket.ObservedBadgeid = AIMSMobile.getBadge().getBadgeID();
                    ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                    // The same page skips as for a successful lookup follow, and
                    // skip_contact_lookup stops the next check from starting another lookup on the
                    // fresh ticket.
                    skip_contact_lookup = true;
                    int currentPosition = viewPager.getCurrentItem();
                    int index_offset = 2;
                    int currentActIndex = getDataFieldIndex(DataFields.TICKET_CONTACT_ID_NUMBER);
                    if (viewPager.getCurrentItem() == currentActIndex - 1) {
                        if (Config.isFieldEnabled(DataFields.TICKET_CONTACT_ID_NUMBER)) index_offset = 3;
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + index_offset);
                    }
                    if (currentPosition == getDataFieldIndex(DataFields.TICKET_CONTACT_ADDRESS_SEARCH) - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 2);
                    }
                    if (currentPosition == getDataFieldIndex(DataFields.TICKET_CONTACT_ADDRESS) - 1) {
                        viewPager.setCurrentItem(currentPosition + 1);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole ticket; onCreate reads it back under the same "ticket" key.
        outState.putSerializable("ticket", ticket);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (viewPager != null)
            setFragmentToolbar(getDataField(viewPager.getCurrentItem()), menu);
        return true;
    }

    //Lets the fragment define action bar items for a fragment
    public void setFragmentToolbar(DataFields datafield, Menu menu) {
        // Builds the action bar for the page on screen. The voice item is added only for text and
        // text-picklist pages, and only when some installed activity handles
        // ACTION_RECOGNIZE_SPEECH, so the menu never offers a recognizer that cannot start.
        getMenuInflater().inflate(R.menu.activity_issue_non_vehicle_ticket, menu);
        IWizardFragment fragment = getFragmentByPosition(viewPager.getCurrentItem());
        if ((fragment instanceof StringFragment || fragment instanceof StringPicklistFragment) && getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0) {
            MenuItem item = menu.add(Menu.NONE, R.id.voice_recognition_item, Menu.NONE, "Voice Recognition");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.device_access_mic);
        }
        // When audio notes are disabled, the audio entry is removed from the submenu rather than
        // hidden, so onOptionsItemSelected never sees it.
        if (Config.isFieldEnabled(DataFields.AUDIO_NOTES_DISABLED)) {
            menu.findItem(R.id.menu_issue_non_vehicle_ticket_submenu).getSubMenu().removeItem(R.id.menu_issue_non_vehicle_ticket_audio);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling asks for confirmation first. On OK it deletes this ticket's media, optionally
        // opens the cancel-reason popup, and finishes. Nothing is saved, and the ticket object is
        // simply dropped.
        DialogHelper.showConfirmDialog(this, getString(R.string.activity_issue_non_vehicle_ticket_cancel_ticket_title), getString(R.string.activity_issue_non_vehicle_ticket_cancel_ticket_msg), new DialogHelper.DialogButtonClick() {
            @Override
            public void onClick() {
                // Delete the images and notes taken for this ticket
                if (AIMSMobile.imageDir.exists()) {
                    File[] images = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // The dot after the number keeps other tickets' files out. For
                            // example, with ticket 12 the prefix "U.12." matches "U.12.x.jpg" but
                            // not "U.123.x.jpg".
                            return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") && name.endsWith(".jpg");
                        }
                    });
                    for (File image : images)
                        image.delete();
                }
                if (AIMSMobile.audioDir.exists()) {
                    File[] audioNotes = AIMSMobile.audioDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") && name.endsWith(".mp4");
                        }
                    });
                    for (File audioNote : audioNotes)
                        audioNote.delete();
                }
                if (AIMSMobile.videoDir.exists()) {
                    File[] videoNotes = AIMSMobile.videoDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") && name.endsWith(".mp4");
                        }
                    });
                    for (File videoNote : videoNotes)
                        videoNote.delete();
                }

                // Ask the user for a cancel reason
                if (Config.isFieldEnabled(DataFields.TICKET_CANCEL_REASONS)) {
                    // The cancel-reason popup is started without a result code and without the
                    // ticket, so this activity finishes immediately and does not wait for a
                    // reason.
                    Intent fragmentDialog = new Intent(IssueNonVehicleTicket.this, EDCFragmentDialogActivity.EDCCancelTicketFragmentDialog.class);
                    // Bundle the data field required for the popup
                    Bundle bundle = new Bundle();
                    bundle.putString("data_field", DataFields.TICKET_CANCEL_REASONS.toString());
                    fragmentDialog.putExtras(bundle);

                    startActivity(fragmentDialog);
                }

                // Close the keyboard
                KeyboardUtils.hideKeyboard(IssueNonVehicleTicket.this);

                // Runs whether or not the reason popup was started. Going through finish also
                // clears the busy flag.
                finish();

            }
        }, DialogHelper.AlertType.two_button);
    }

    //Handle any click events from fragments
    @Override
    public void processFragmentClick(DataFields datafield, int buttonId, Object value) {
        // Handles the add and remove buttons on violation pages and the choice made on the save
        // screen. Every other field ignores button clicks here.
        switch(datafield) {
            case VIOLCODEID_2:
            case VIOLCODEID_1:
            case VIOLCODEID_0:
                if (buttonId == R.id.wizard_ticket_violations_add) {
                    savePage(this, ticket, datafield, value);
                    // Adding a violation saves the current page, then puts a blank
                    // ViolationInfo(-1) in the next slot if it is empty. skipPage then shows the
                    // next violation screen because that slot is no longer null.
                    if (datafield == DataFields.VIOLCODEID_0 && ticket.getViolation(1) == null) {
                        //Create a blank second violation
                        ticket.setViolation(1, new ViolationInfo(-1), true);
                    }
                    else if (datafield == DataFields.VIOLCODEID_1 && ticket.getViolation(2) == null) {
                        //Create a blank third violation
                        ticket.setViolation(2, new ViolationInfo(-1), true);
                    }
                    if (canMove(this, ticket, datafield, value)) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                else if (buttonId == R.id.wizard_ticket_violations_remove) {
                    //Go back to the previous screen
                    SharedPreferencesAccessor preferences = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context);
                    // Removing steps back over the violation page, and also over the per-split
                    // bylaw page in front of it when that option is on.
                    if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET))
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 2);
                    else viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    
                    // Removing the second violation clears the third as well, and both remembered
                    // preferences, so skipPage hides both screens and setValue does not bring them
                    // back.
                    if (datafield == DataFields.VIOLCODEID_1) {
                        //Removing the second violation removes the third one too
                        ticket.setViolation(2, null, true);
                        ticket.setViolation(1, null, true);

                        //Remove remember violation settings from preferences
                        preferences.removeSetting(R.string.issue_non_vehicle_ticket_violation_2);
                        preferences.removeSetting(R.string.issue_non_vehicle_ticket_violation_1);
                    }
                    else if (datafield == DataFields.VIOLCODEID_2) {
                        //Clear violation 3
                        ticket.setViolation(2, null, true);
                        //Remove remember violation settings from preferences
                        preferences.removeSetting(R.string.issue_non_vehicle_ticket_violation_2);
                    }
                }
                break;
            case NVT_SAVE_SCREEN:
                // The save screen has no forward button. canMove on NVT_SAVE_SCREEN runs
                // SaveTicket and always returns false, so its result is ignored here.
                savePage(this, ticket, datafield, value);
                canMove(this, ticket, datafield, value);
                break;
        }
    }

    //Handle keys being pressed from fragments
    @Override
    public void processKeyTracking(String buffer) {
        processFragmentKeypress(this, buffer, viewPager.getCurrentItem());
    }

    //Menu Handling
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through the same cancel confirmation as the back key.
                onBackPressed();
                return true;
            case R.id.menu_issue_non_vehicle_ticket_audio:
                // The audio note file name follows the unit-id.number.timestamp pattern, so
                // onBackPressed and SaveTicket can find it by ticket number.
                if (MicrophoneActivity.validateMicAvailability()) {
                    Intent intent = new Intent(this, MicrophoneActivity.class);
                    intent.putExtra("filename", AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp() + ".mp4");
                    startActivity(intent);
                }
                else DialogHelper.showErrorDialog(this, "Error", "Device microphone is in use");
                return true;
            case R.id.menu_issue_non_vehicle_ticket_camera:
                // Requires a back camera that is both present and free. The camera gets a name
                // without an extension, unlike the audio note name, which ends in ".mp4".
                if (CameraManager.hasBackFacingCamera() && CameraManager.backFacingCameraAvailable()) {
                    Intent intent = new Intent(this, PortraitCamera.class);
                    intent.putExtra("filename", AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + "." + FileUtils.getFileNameTimeStamp());
                    startActivity(intent);
                }
                else DialogHelper.showErrorDialog(this, "Error", "Device has no back facing camera");
                return true;
            case R.id.voice_recognition_item:
                Intent voiceRecognition = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                // Identify the calling application
                voiceRecognition.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                        getClass().getPackage().getName());

                // Friendly message to user
                voiceRecognition.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Speech Recognition");

                // Use free-form speech
                voiceRecognition.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // Number of hypothesis to return
                voiceRecognition.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                // Prefer language
                voiceRecognition.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                // If no recognizer activity exists the click is silently ignored;
                // setFragmentToolbar normally keeps this item from being shown in that case.
                try {
                    startActivityForResult(voiceRecognition, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                } catch (ActivityNotFoundException a) {
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public Object getObject() {
        // The wizard base class gets the live ticket through this; it is the same object the
        // static page methods change.
        return ticket;
    }

    @Override
    public Object getValue(int position) {
        // Only the account-number page returns a value. For the address-search page the call is
        // used for its side effect: it relabels the right button "Search" when no street is known,
        // and no account number, ID number or account id route is in play. All other pages return
        // null.
        DataFields field = getDataField(position);
        switch (field) {
            case TICKET_CONTACT_ACCOUNT_NUMBER:
                if (ticket != null)
                    return ticket.AccountContact.AccountNumber;
                break;
            case TICKET_CONTACT_ADDRESS_SEARCH:
                if (ticket.AccountContact.Street1 == null || ticket.AccountContact.Street1.trim().isEmpty()) {
                    Button buttonRight;
                    buttonRight = (Button) findViewById(R.id.bottom_action_bar_button_right);
                    if (!Config.isFieldEnabled(DataFields.TICKET_CONTACT_ACCOUNT_NUMBER) && !Config.isFieldEnabled(DataFields.TICKET_CONTACT_ID_NUMBER) && ticket.AccountContact.accountid == null)
                        buttonRight.setText("Search");
                }
                break;
        }
        return null;
    }

    @Override
    public PicklistItems getItems(final int position) throws DataFileException {
        // This wizard supplies picklist contents through setValue instead, so null is returned for
        // every position.
        return null;
    }

    /**
     * Each hook forwards to the static page methods with this activity and its current ticket, so
     * the same page logic can run with any WizardActivity.
     */
    private class PageChangeListener extends WizardPageChangeListener {
        public PageChangeListener(WizardActivity activity, ViewPager viewPager) {
            super(activity, viewPager);
        }

        @Override
        protected boolean skipPage(DataFields nextField) {
            return IssueNonVehicleTicket.skipPage(IssueNonVehicleTicket.this.ticket, nextField);
        }

        @Override
        protected void setFragmentValue(DataFields field, IWizardFragment fragment) {
            // The right button is made visible on every page change and hidden again only on the
            // save screen, where saving goes through the fragment's own click.
            Button buttonRight = (Button) IssueNonVehicleTicket.this.findViewById(R.id.bottom_action_bar_button_right);
            buttonRight.setVisibility(View.VISIBLE);
            if (field == DataFields.NVT_SAVE_SCREEN) buttonRight.setVisibility(View.INVISIBLE);

            //Load the current fragment value
            if (fragment != null){
                IssueNonVehicleTicket.setValue(IssueNonVehicleTicket.this, IssueNonVehicleTicket.this.ticket, field, fragment);
            }
        }

        @Override
        protected void savePage(DataFields datafield, Object value) {
            IssueNonVehicleTicket.savePage(IssueNonVehicleTicket.this, IssueNonVehicleTicket.this.ticket, datafield, value);
        }

        @Override
        protected boolean canMove(DataFields datafield, Object value) {
            return IssueNonVehicleTicket.canMove(IssueNonVehicleTicket.this, IssueNonVehicleTicket.this.ticket, datafield, value);
        }
    }

    /**
     * Returns true when the wizard should pass over a screen. Every disabled field is skipped
     * first, so the cases below only apply to enabled fields.
     */
    public static boolean skipPage(Ticket ticket, DataFields field) {
        if (!Config.isFieldEnabled(field)) return true;
        switch (field) {
            case VIOLCODEID_2:
                // The second and third violation screens appear only when that slot holds a
                // violation or a remembered code exists with NVT_REMEMBER_VIOL on. The blank
                // violation added by processFragmentClick is what makes an empty slot show up.
                return ticket.getViolation(2) == null && (!Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) || !(new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context)).settingExist(R.string.issue_non_vehicle_ticket_violation_2));
            case VIOLCODEID_1:
                return ticket.getViolation(1) == null && (!Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) || !(new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context)).settingExist(R.string.issue_non_vehicle_ticket_violation_1));
            case NVT_BYLAWID_1:
                // Written as (condition) ? false : true, so the page is shown only when a
                // violation or remembered code exists for slot 1 and bylaws are chosen per split
                // ticket. Otherwise it is skipped.
                return (ticket.getViolation(1) != null || (Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && (new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context)).settingExist(R.string.issue_non_vehicle_ticket_violation_1))) && Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET) ? false : true;
            case NVT_BYLAWID_2:
                return (ticket.getViolation(2) != null || (Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && (new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(AIMSMobile.context)).settingExist(R.string.issue_non_vehicle_ticket_violation_2))) && Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET) ? false : true;
            case NVT_BYLAW:
                return !Config.isFieldEnabled(DataFields.NVT_BYLAW);
            case NVT_CASE_NUMBER:
                // The case-number screen shows when any set violation has its CASENUMVIOLATION
                // flag true in the violations data. Any lookup failure skips the screen at once.
                // With no violations set it stays skipped.
                boolean skip_case = true;
                int i = 0;
                while (i < ticket.getViolationsCount()) {
                    if (ticket.getViolation(i) != null) {
                        boolean caseNum;
                        try {
                            caseNum = (Boolean)DataFiles.Violations.Select(Integer.valueOf(ticket.getViolation(i).getViolCodeID()), "CASENUMVIOLATION")[0];
                        } catch (Exception e) {
                            return true;
                        }
                        if (caseNum) {
                            skip_case = false;
                        }
                    }
                    i++;
                }
                return skip_case;
            default:
                return false;
        }
    }

    /**
     * Fills a page's fragment from the ticket, from remembered preferences or from defaults, and
     * sets the right button label for some contact pages. Violation pages also get their picklist
     * built here, because the choices depend on the bylaw and on the other violation slots.
     */
    public static void setValue(final WizardActivity activity, Ticket ticket, DataFields field, IWizardFragment fragment) {
        SharedPreferencesAccessor preferences = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(activity);
        Button buttonRight = (Button) activity.findViewById(R.id.bottom_action_bar_button_right);
        final DataFields datafield = field;
        switch (field) {
            case VIOLCODEID_2:
            case VIOLCODEID_1:
            case VIOLCODEID_0:
                try {
                    // The slot comes from the last character of the field name. For example,
                    // VIOLCODEID_2 gives 2, which is why only single-digit suffixes work here.
                    final int violation_index = Integer.parseInt(field.toString().substring(field.toString().length() - 1));
                    // Read the violations that may be selected on this screen
                    DataFile.DataFileTable violations = DataFiles.Violations.Select(DataFiles.ByLaws.Exists() ? new String[] { "VIOLCODEID", "AGENCYID", "DISPLAYTEXT", "VIEWORDER", "BYLAWID" } : new String[] { "VIOLCODEID", "AGENCYID", "DISPLAYTEXT", "VIEWORDER", "BYLAWID" },
                      new DataFile.WhereCriteria() {
                          @Override
                          public boolean returnRow(DataFile.DataFileRow row) {
                              // Any error while reading a row, such as a missing or mistyped
                              // field, drops that row instead of failing the whole list.
                              try {
                                  // Only violations of the current agency
                                  if (AIMSMobile.getAgencyID().intValue() != ((Integer)row.getField("AGENCYID").getValue()).intValue()) return false;
                                  // With per-split bylaws, each slot is filtered by its own bylaw:
                                  // bylawid_1 or bylawid_2 when set above zero, or
                                  // Location.bylawid for the first slot. Otherwise every slot uses
                                  // the location bylaw. Filtering needs NVT_BYLAW enabled and a
                                  // bylaw file present.
                                  if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)) {
                                      // Filter by the bylaw chosen for this violation
                                      switch (datafield) {
                                          case VIOLCODEID_2:
                                              if (Config.isFieldEnabled(DataFields.NVT_BYLAW) && DataFiles.ByLaws.Exists() && ticket.bylawid_2 > 0 && ((Integer)row.getField("BYLAWID").getValue()).intValue() != ticket.bylawid_2)
                                                  return false;
                                              break;
                                          case VIOLCODEID_1:
                                              if (Config.isFieldEnabled(DataFields.NVT_BYLAW) && DataFiles.ByLaws.Exists() && ticket.bylawid_1 > 0 && ((Integer)row.getField("BYLAWID").getValue()).intValue() != ticket.bylawid_1)
                                                  return false;
                                              break;
                                          case VIOLCODEID_0:
                                              if (Config.isFieldEnabled(DataFields.NVT_BYLAW) && DataFiles.ByLaws.Exists() && ticket.Location.bylawid != null && ((Integer)row.getField("BYLAWID").getValue()).intValue() != ticket.Location.bylawid.intValue())
                                                  return false;
                                              break;
                                          default:
                                              break;
                                      }
                                  }
                                  else if (Config.isFieldEnabled(DataFields.NVT_BYLAW) && DataFiles.ByLaws.Exists() && ticket.Location.bylawid != null && ((Integer)row.getField("BYLAWID").getValue()).intValue() != ticket.Location.bylawid.intValue())
                                      return false;
                                  // Filter out any selected violations already selected
                                  for (int v = 0; v < ticket.getViolationsCount(); v++) {
                                      // A code already chosen in another slot is left out, so the
                                      // same violation cannot be picked twice. The slot's own
                                      // current choice stays in its list.
                                      if (v != violation_index && ticket.getViolation(v) != null && ((Integer)row.getField("VIOLCODEID").getValue()).intValue() == ticket.getViolation(v).getViolCodeID())
                                          return false;
                                  }
                                  return true;
                              } catch (Exception e) {
                                  return false;
                              }
                          }
                      });
                    // The list is ordered by VIEWORDER, then DISPLAYTEXT. Each item shows the
                    // display text and carries VIOLCODEID as its value.
                    violations.SortBy("VIEWORDER", "DISPLAYTEXT");
                    PicklistItems Items = new PicklistItems();
                    for (DataFile.DataFileRow violation : violations.rows)
                        Items.Items.add(new PicklistItems.PicklistItem((String) violation.getField("DISPLAYTEXT").getValue(), ((Integer) violation.getField("VIOLCODEID").getValue()).intValue()));
                    ((PicklistFragment)fragment).setItems(Items);
                } catch (Exception e) {
                    // A failed read of the violations file shows a toast on the UI thread and
                    // leaves the page with an empty list instead of stale items.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error reading Violations.dat file", Toast.LENGTH_LONG).show();
                        }
                    });
                    ((PicklistFragment)fragment).setItems(new PicklistItems());
                }
                // Restore the remembered violation code id if that setting is on
                switch (field) {
                    case VIOLCODEID_2: {
                        // A remembered code is only used when the slot is still empty; a value
                        // already on the ticket wins. A stored code of zero or below, including
                        // the -1 default, shows no selection.
                        if (Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && preferences.settingExist(R.string.issue_non_vehicle_ticket_violation_2) && ticket.getViolation(2) == null) {
                            int violcodeid = preferences.getInt(R.string.issue_non_vehicle_ticket_violation_2, -1);
                            fragment.setValue(violcodeid > 0 ? (Integer) violcodeid : null);
                        } else if (ticket.getViolation(2) != null)
                            fragment.setValue(ticket.getViolation(2).getViolCodeID());
                        else
                            fragment.setValue(null);
                        break;
                    }
                    case VIOLCODEID_1: {
                        if (Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && preferences.settingExist(R.string.issue_non_vehicle_ticket_violation_1) && ticket.getViolation(1) == null) {
                            int violcodeid = preferences.getInt(R.string.issue_non_vehicle_ticket_violation_1, -1);
                            fragment.setValue(violcodeid > 0 ? (Integer) violcodeid : null);
                        } else if (ticket.getViolation(1) != null)
                            fragment.setValue(ticket.getViolation(1).getViolCodeID());
                        else
                            fragment.setValue(null);
                        break;
                    }
                    case VIOLCODEID_0: {
                        if (Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && preferences.settingExist(R.string.issue_non_vehicle_ticket_violation_0) && ticket.getViolation(0) == null) {
                            int violcodeid = preferences.getInt(R.string.issue_non_vehicle_ticket_violation_0, -1);
                            fragment.setValue(violcodeid > 0 ? (Integer) violcodeid : null);
                        } else if (ticket.getViolation(0) != null)
                            fragment.setValue(ticket.getViolation(0).getViolCodeID());
                        else
                            fragment.setValue(null);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case TICKET_CONTACT_ACCOUNT_NUMBER:
                fragment.setValue(ticket.AccountContact.AccountNumber);
                // Contact pages set the right button text each time they load, so the "Search"
                // label from the address-search page does not carry over.
                buttonRight.setText("Next");
                break;
            case TICKET_CONTACT_ID_NUMBER:
                fragment.setValue(ticket.AccountContact.IDNumber);
                buttonRight.setText("Next");
                break;
            case TICKET_CONTACT_ADDRESS_SEARCH:
                fragment.setValue(ticket.AccountContact.Street1);
                buttonRight.setText("Search");
                break;
            case TICKET_CONTACT_ADDRESS:
                fragment.setValue(new String[] { ticket.AccountContact.Street1, ticket.AccountContact.Street2, ticket.AccountContact.Street3 });
                buttonRight.setText("Next");
                break;
            case NVT_LOCATION_STREET:
                // An empty location street falls back to the last street remembered by savePage.
                if (ticket.Location.Street != null && !ticket.Location.Street.isEmpty()) fragment.setValue(ticket.Location.Street);
                else fragment.setValue(preferences.getString(R.string.issue_non_vehicle_ticket_location, ""));
                break;
            case TICKET_CONTACT_NAME:
                fragment.setValue(new String[] { ticket.AccountContact.LastName, ticket.AccountContact.FirstName });
                break;
            case TICKET_CONTACT_CITY_ZIP:
            {
                // City and ZIP fall back to the app-wide "default_city" and "default_zip" settings
                // when the ticket has none.
                SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
                fragment.setValue(new String[] {
                        ticket.AccountContact.City != null && !ticket.AccountContact.City.isEmpty() ? ticket.AccountContact.City : globalPreferences.getString("default_city", ""),
                        ticket.AccountContact.Zip != null && !ticket.AccountContact.Zip.isEmpty() ? ticket.AccountContact.Zip : globalPreferences.getString("default_zip", "")
                });
                break;
            }
            // A null state id is shown as -1, the same "nothing chosen" value the bylaw pages use.
            case TICKET_CONTACT_STATE: if (ticket.AccountContact.stateid != null) fragment.setValue(ticket.AccountContact.stateid); else fragment.setValue(-1); break;
            case TICKET_CONTACT_DOB: fragment.setValue(ticket.AccountContact.DateOfBirth); break;
            // Bylaw pages show -1 when nothing is chosen; per-split bylaw ids count as set only
            // when above zero.
            case NVT_BYLAW:
                if (ticket.Location != null && ticket.Location.bylawid != null) fragment.setValue(ticket.Location.bylawid);
                else fragment.setValue(-1);
                break;
            case NVT_BYLAWID_1:
                if (ticket.bylawid_1 > 0) fragment.setValue(ticket.bylawid_1);
                else fragment.setValue(-1);
                break;
            case NVT_BYLAWID_2:
                if (ticket.bylawid_2 > 0) fragment.setValue(ticket.bylawid_2);
                else fragment.setValue(-1);
                break;
            case NVT_LOCATION_BLOCK_NUM:
                // Block number and direction fall back to the remembered values unless the
                // launching intent turned saved locations off. In that case they show null or 0.
                if (ticket.Location.BlockNumber != null && !ticket.Location.BlockNumber.isEmpty()) fragment.setValue(ticket.Location.BlockNumber);
                else if (activity.skip_saved_location) fragment.setValue(null);
                else fragment.setValue(preferences.getString(R.string.issue_non_vehicle_ticket_block, ""));
                break;
            case NVT_LOCATION_DIRECTION:
                if (ticket.Location.directionid != null && ticket.Location.directionid > 0) fragment.setValue(ticket.Location.directionid);
                else if (activity.skip_saved_location) fragment.setValue(0);
                else fragment.setValue(preferences.getInt(R.string.issue_non_vehicle_ticket_direction, -1));
                break;
            case NVT_LOCATION_CROSS_STREET_1: fragment.setValue(ticket.Location.crossStreet1); break;
            case NVT_LOCATION_CROSS_STREET_2: fragment.setValue(ticket.Location.crossStreet2); break;
            // When copying is enabled and a comment was saved before, an empty comment page starts
            // with the last comment entered.
            case NVT_PUBLIC_COMMENTS:
                //Check for default public comments
                if (Config.isFieldEnabled(DataFields.NVT_PUBLIC_COMMENTS_COPY) && preferences.settingExist(R.string.issue_non_vehicle_ticket_public_comments) && (ticket.PublicComments == null || ticket.PublicComments.isEmpty()))
                    fragment.setValue(preferences.getString(R.string.issue_non_vehicle_ticket_public_comments, ""));
                else
                    fragment.setValue(ticket.PublicComments);
                break;
            case NVT_PRIVATE_COMMENTS:
                //Check for default private comments
                if (Config.isFieldEnabled(DataFields.NVT_PRIVATE_COMMENTS_COPY) && preferences.settingExist(R.string.issue_non_vehicle_ticket_private_comments) && (ticket.PrivateComments == null || ticket.PrivateComments.isEmpty()))
                    fragment.setValue(preferences.getString(R.string.issue_non_vehicle_ticket_private_comments, ""));
                else
                    fragment.setValue(ticket.PrivateComments);
                break;
            case NVT_CASE_NUMBER:
                // A ticket with no case number starts with a prefix: the last two characters of
                // Date.toString(), which ends in the four-digit year, followed by a dash. savePage
                // treats an unchanged prefix as empty. The prefix is not used when
                // NVT_CASE_NUMBER_PREFIX is on.
                if (Config.isFieldEnabled(DataFields.NVT_CASE_NUMBER)) {
                    //Check for case number fill in
                    if (ticket.CaseNumber != null || Config.isFieldEnabled(DataFields.NVT_CASE_NUMBER_PREFIX)) fragment.setValue(ticket.CaseNumber);
                    //Show case number prefix
                    else fragment.setValue(new Date().toString().substring(new Date().toString().length() - 2) + "-");
                }
                break;
            case TICKET_OBSERVED_DATE_TIME: fragment.setValue(ticket.ObservedDate); break;
            // The issue-time and save screens receive the whole ticket.
            case TICKET_ISSUE_DATE_TIME: fragment.setValue(ticket); break;
            case NVT_SAVE_SCREEN: fragment.setValue(ticket); break;
            default: Toast.makeText(activity, "Loading value for screen \"" + field.toString() + "\" not enabled", Toast.LENGTH_LONG).show(); break;
        }
    }

    /**
     * Writes one page's value back into the ticket. Some fields also update remembered preferences
     * or look up ids in the locations data. JSON text from multi-field pages is unpacked here.
     * Pages with no case show a "not enabled" toast on the UI thread.
     */
    public static void savePage(final WizardActivity activity, Ticket ticket, DataFields field, Object value) {
        final DataFields _field = field;
        SharedPreferencesAccessor preferences = new SharedPreferencesAccessor.IssueTicketPreferencesAccessor(activity);
        switch (field) {
            case VIOLCODEID_2:
            case VIOLCODEID_1:
            case VIOLCODEID_0:
                // A null value clears the slot; otherwise a new ViolationInfo with the chosen code
                // replaces whatever was there.
                int violation_index = Integer.parseInt(field.toString().substring(field.toString().length() - 1));
                if (value != null) {
                    ticket.setViolation(violation_index, new ViolationInfo((Integer)value), true);
                    // Remember the violation if NVT_REMEMBER_VIOL is enabled
                    int preferenceID = R.string.issue_non_vehicle_ticket_violation_0;
                    // The preference key matches the slot. For example, VIOLCODEID_1 uses the
                    // violation_1 key, and slot 0 keeps the default.
                    switch (field) {
                        case VIOLCODEID_2: preferenceID = R.string.issue_non_vehicle_ticket_violation_2; break;
                        case VIOLCODEID_1: preferenceID = R.string.issue_non_vehicle_ticket_violation_1; break;
                        default: break;
                    }
                    // With NVT_REMEMBER_VIOL on, the code is stored for the next ticket. With it
                    // off, any stored code is removed so setValue and skipPage stop using it.
                    if (Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && ticket.getViolation(violation_index) != null)
                        preferences.putInt(preferenceID, ticket.getViolation(violation_index).getViolCodeID());
                    if (!Config.isFieldEnabled(DataFields.NVT_REMEMBER_VIOL) && preferences.settingExist(preferenceID))
                        preferences.removeSetting(preferenceID);
                }
                else ticket.setViolation(violation_index, null, true);
                break;
            // A null bylaw choice leaves the old per-split bylaw id in place; canMove then blocks
            // the page.
            case NVT_BYLAWID_1:
                if (value != null) ticket.bylawid_1 = (Integer)value;
                break;
            case NVT_BYLAWID_2:
                if (value != null) ticket.bylawid_2 = (Integer)value;
                break;
            case TICKET_CONTACT_ACCOUNT_NUMBER:
                ticket.AccountContact.AccountNumber = value != null ? ((String)value).trim() : null;
                break;
            case TICKET_CONTACT_ID_NUMBER:
                ticket.AccountContact.IDNumber = value != null ? ((String)value).trim() : null;
                break;
            case TICKET_CONTACT_ADDRESS_SEARCH:
                // The search text only fills Street1 when the ticket has no street yet, so a
                // street set by a lookup is not overwritten.
                if (ticket.AccountContact.Street1 == null || ticket.AccountContact.Street1.isEmpty()) ticket.AccountContact.Street1 = value != null ? ((String) value).trim() : null;
                break;
            case TICKET_CONTACT_ADDRESS:
            {
                JSONArray a;
                try
                {
                    if ( value != null )
                    {
                        // The address page sends a JSON array of up to three lines, and optString
                        // gives "" for missing entries. Bad JSON is ignored and leaves the ticket
                        // unchanged.
                        a = new JSONArray((String) value);
                        ticket.AccountContact.Street1 = a.optString(0);
                        ticket.AccountContact.Street2 = a.optString(1);
                        ticket.AccountContact.Street3 = a.optString(2);
                        // After the address lines are set, the ticket derives its location from
                        // the contact's first street line.
                        ticket.ParseTicketLocationFromContactStreet1();
                    }
                }
                catch (JSONException e) { }
                break;
            }
            case NVT_LOCATION_STREET:
            {
                // The ticket keeps the trimmed street, while the preference stores the value as
                // entered, so it can be offered again on the next ticket.
                ticket.Location.Street = value != null ? ((String) value).trim() : null;
                preferences.putString(R.string.issue_non_vehicle_ticket_location, (String)value);
                try {
                    // Active locations of the current agency and precinct are searched for a
                    // description equal to the street. The last matching row sets locationid, and
                    // no match sets it to 0. Any data-file error leaves locationid as it was.
                    DataFile.DataFileTable locations = DataFiles.Locations.Select(DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID()), new String[] { "AGENCYID", "PRECINCTID", "DESCRIPTION" }, new String[] { "VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE" }, DataFile.WhereCriteria.get("ACTIVE", true), -1);
                    locations.SortBy("VIEWORDER", "DESCRIPTION");

                    boolean hasMatch = false;
                    for (DataFile.DataFileRow row : locations.rows) {
                        String location = (String) row.getField("DESCRIPTION").getValue();
                        if (ticket.Location.Street.equals(location)) {
                            ticket.Location.locationid = (Integer) row.getField("LOCATIONID").getValue();
                            hasMatch = true;
                        }
                    }

                    if (!hasMatch) ticket.Location.locationid = 0;
                }
                catch(Exception e) {}
                break;
            }
            case TICKET_CONTACT_NAME:
                // Name and city/ZIP pages send JSON arrays. For example, ["Smith","Ann"] sets
                // LastName "Smith" and FirstName "Ann", and a missing entry becomes "".
                try { if (value != null) { JSONArray a = new JSONArray((String) value); ticket.AccountContact.LastName = a.optString(0); ticket.AccountContact.FirstName = a.optString(1); } } catch (JSONException e) { }
                break;
            case TICKET_CONTACT_CITY_ZIP:
                try { if (value != null) { JSONArray a = new JSONArray((String) value); ticket.AccountContact.City = a.optString(0); ticket.AccountContact.Zip = a.optString(1); } } catch (JSONException e) { }
                break;
            case TICKET_CONTACT_STATE: ticket.AccountContact.stateid = (Integer)value; break;
            case TICKET_CONTACT_DOB: ticket.AccountContact.DateOfBirth = value != null ? (String)value : null; break;
            case NVT_LOCATION_BLOCK_NUM: ticket.Location.BlockNumber = value != null ? ((String) value).trim() : null; preferences.putString(R.string.issue_non_vehicle_ticket_block, (String)value); break;
            // The direction is remembered for the next ticket, and -1 is stored when it is cleared
            // so setValue shows nothing chosen.
            case NVT_LOCATION_DIRECTION: ticket.Location.directionid = (Integer)value; if (value != null) preferences.putInt(R.string.issue_non_vehicle_ticket_direction, ticket.Location.directionid); else preferences.putInt(R.string.issue_non_vehicle_ticket_direction, -1); break;
            // Changing the location bylaw clears all violations, since the violation picklists are
            // filtered by that bylaw.
            case NVT_BYLAW: ticket.Location.bylawid = (Integer)value; ticket.ClearAllViolations(true); break;
            // Cross streets use the same location lookup as the main street. A match fills its own
            // id, no match sets it to 0, and null values are checked before comparing.
            case NVT_LOCATION_CROSS_STREET_1: ticket.Location.crossStreet1 = value != null ? ((String) value).trim() : null;
                try {
                    DataFile.DataFileTable locations = DataFiles.Locations.Select(DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID()), new String[] { "AGENCYID", "PRECINCTID", "DESCRIPTION" }, new String[] { "VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE" }, DataFile.WhereCriteria.get("ACTIVE", true), -1);
                    locations.SortBy("VIEWORDER", "DESCRIPTION");

                    boolean hasMatch = false;
                    for (DataFile.DataFileRow row : locations.rows) {
                        String location = (String) row.getField("DESCRIPTION").getValue();
                        if (ticket.Location.crossStreet1 != null && ticket.Location.crossStreet1.equals(location)) {
                            ticket.Location.crossStreet1id = (Integer) row.getField("LOCATIONID").getValue();
                            hasMatch = true;
                        }
                    }

                    if (!hasMatch) ticket.Location.crossStreet1id = 0;
                }
                catch(Exception e) {}
                break;
            case NVT_LOCATION_CROSS_STREET_2: ticket.Location.crossStreet2 = value != null ? ((String) value).trim() : null;
                try {
                    DataFile.DataFileTable locations = DataFiles.Locations.Select(DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "PRECINCTID", AIMSMobile.getPrecinctID()), new String[]{"AGENCYID", "PRECINCTID", "DESCRIPTION"}, new String[]{"VIEWORDER", "DESCRIPTION", "LOCATIONID", "ACTIVE"}, DataFile.WhereCriteria.get("ACTIVE", true), -1);
                    locations.SortBy("VIEWORDER", "DESCRIPTION");

                    boolean hasMatch = false;
                    for (DataFile.DataFileRow row : locations.rows) {
                        String location = (String) row.getField("DESCRIPTION").getValue();
                        if (ticket.Location.crossStreet2 != null && ticket.Location.crossStreet2.equals(location)) {
                            ticket.Location.crossStreet2id = (Integer) row.getField("LOCATIONID").getValue();
                            hasMatch = true;
                        }
                    }

                    if (!hasMatch) ticket.Location.crossStreet2id = 0;
                }
                catch(Exception e) {}
                break;
            case NVT_PUBLIC_COMMENTS:
                // Public and private comments are remembered only when non-empty and copying is
                // on. Turning copying off removes any stored text.
                ticket.PublicComments = value != null ? ((String) value).trim() : null;
                // Save default ticket responses as a preference
                if (Config.isFieldEnabled(DataFields.NVT_PUBLIC_COMMENTS_COPY) && ticket.PublicComments != null && !ticket.PublicComments.isEmpty())
                    preferences.putString(R.string.issue_non_vehicle_ticket_public_comments, ticket.PublicComments);
                if (!Config.isFieldEnabled(DataFields.NVT_PUBLIC_COMMENTS_COPY) && preferences.settingExist(R.string.issue_non_vehicle_ticket_public_comments))
                    preferences.removeSetting(R.string.issue_non_vehicle_ticket_public_comments);
                break;
            case NVT_PRIVATE_COMMENTS:
                ticket.PrivateComments = value != null ? ((String) value).trim() : null;
                // Save default private ticket responses as a preference
                if (Config.isFieldEnabled(DataFields.NVT_PRIVATE_COMMENTS_COPY) && ticket.PrivateComments != null && !ticket.PrivateComments.isEmpty())
                    preferences.putString(R.string.issue_non_vehicle_ticket_private_comments, ticket.PrivateComments);
                if (!Config.isFieldEnabled(DataFields.NVT_PRIVATE_COMMENTS_COPY) && preferences.settingExist(R.string.issue_non_vehicle_ticket_private_comments))
                    preferences.removeSetting(R.string.issue_non_vehicle_ticket_private_comments);
                break;
            case NVT_CASE_NUMBER:
                // A value equal to the prefix setValue offers, the two-digit year plus a dash,
                // counts as no case number and becomes null.
                ticket.CaseNumber = value == null ? null : ((String) value).trim();
                //If the case number setting is disabled or the case number is an empty prefix then NULL the case number
                if (!Config.isFieldEnabled(DataFields.NVT_CASE_NUMBER) || value == null || value.toString().equals(new Date().toString().substring(new Date().toString().length() - 2) + "-")) ticket.CaseNumber = null;
                else ticket.CaseNumber = value.toString().trim();
                break;
            case TICKET_OBSERVED_DATE_TIME:
                ticket.ObservedDate = (Date)value;
                break;
            // Running this page stamps the issue time, fills in the observed time if it is
            // missing, makes the current officer the issuing badge, and attaches the latest GPS
            // fix from PingAlarm.
            case TICKET_ISSUE_DATE_TIME:
                // Set the issue time to now
                ticket.IssueDate = new Date();
                if (ticket.ObservedDate == null)
                    ticket.ObservedDate = new Date();
                // Observer issuance
                if (ticket.badgeid.intValue() != AIMSMobile.getBadge().getBadgeID())
                    ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                // Add the most recent GPS location
                ticket.gpsCoordinate = PingAlarm.getMostRecentLocation();
                break;
            case NVT_SAVE_SCREEN:
                // The save screen sends an array: the save option name first, then an optional
                // email. ISSUE selects printing; every other option delivers nothing. A non-array
                // or empty value leaves the ticket unchanged.
                if ( value instanceof String[] )
                {
                    String[] option_value = (String[])value;
                    if ( option_value.length > 0 )
                    {
                        ticket.nv_save_option = NonVehicleTicketSaveOptions.valueOf(option_value[0]);
                        ticket.delivery_option = (ticket.nv_save_option == NonVehicleTicketSaveOptions.ISSUE ? TicketDeliveryOptions.PRINT : TicketDeliveryOptions.NONE);
                        if ( option_value.length > 1 ) ticket.delivery_email = option_value[1];
                    }
                }
                break;
            default:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Saving value for screen \"" + _field.toString() + "\" not enabled", Toast.LENGTH_LONG).show();
                    }
                });
                break;
        }
    }

    /**
     * With a new enough server version, the photo count comes from the configuration; otherwise
     * one photo is required.
     */
    private static int GetNumRequiredPhotos()
    {
        // Servers from this version on define the number of required photos
        if ( (new Version()).isGreaterThanOrEqual("9.0.34.88", "9.0.35.88") )
            return Config.getNumRequiredPhotos();
        return 1;
    }

    /**
     * Validates the page being left and returns whether the pager may move forward, showing errors
     * on the UI thread. Some pages instead start a lookup and return false, and onActivityResult
     * advances the pager later. processing_click is reset on every path that reaches the end.
     */
    public static boolean canMove(final WizardActivity activity, Ticket ticket, DataFields field, Object value) {
        boolean can_move = true;
        switch (field) {
            case VIOLCODEID_2:
            case VIOLCODEID_1:
            case VIOLCODEID_0:
                // A picked violation may start the aggregate lookup if aggregate groups exist and
                // no lookup is running, but the page still moves forward. lookup_running is
                // cleared when the result arrives. A file error skips the lookup.
                if (value == null) {
                    activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must select a violation"); } });
                    can_move = false;
                }
                else if (!activity.lookup_running) {
                    try {
                        DataFile.DataFileTable table = DataFiles.AggregateGroups.Select();
                        if (table.rows.length > 0) {
                            int violation_index = Integer.parseInt(field.toString().substring(field.toString().length() - 1));
                            activity.lookup_running = true;
                            activity.startActivityForResult(new Intent(activity, AggregateLookup.class).putExtra("number", violation_index).putExtra("ticket", ticket), Constants.AGGREGATE_LOOKUP_REQUEST_CODE);
                        }
                    } catch (DataFileException e) {}
                }
                break;
            case NVT_BYLAW:
            case NVT_BYLAWID_1:
            case NVT_BYLAWID_2:
                if (value == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(activity, "Required Field", "You must select a bylaw");
                        }
                    });
                    can_move = false;
                }
                break;
            case TICKET_CONTACT_NAME:
                try
                {
                    // A last name is required unless unknown contact names are allowed. The first
                    // JSON entry is the last name, matching savePage. Bad JSON lets the page move
                    // on.
                    if ((value == null || new JSONArray((String) value).optString(0).equals("")) && !Config.isFieldEnabled(DataFields.NVT_UNKNOWN_CONTACT_NAME_ENABLED)) {
                        activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a last name"); } });
                        can_move = false;
                    }
                }
                catch (JSONException e)
                {
                }
                break;
            case TICKET_CONTACT_CITY_ZIP:
                // City is checked before ZIP, so at most one error dialog appears at a time. These
                // checks read the ticket, which savePage has already updated.
                if (ticket.AccountContact.City == null || ticket.AccountContact.City.trim().isEmpty()) { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a city"); } }); can_move = false; }
                else if (ticket.AccountContact.Zip == null || ticket.AccountContact.Zip.trim().isEmpty()) { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a ZIP code"); } }); can_move = false; }
                break;
            case TICKET_CONTACT_STATE:
                if (ticket.AccountContact.stateid == null) { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a state"); } }); can_move = false; }
                break;
            case NVT_LOCATION_STREET:
                // A null street means nothing usable was entered. With restricted input the
                // message asks for a choice from the list.
                if (value == null) {
                    if (Config.isFieldEnabled(DataFields.NVT_RESTRICT_LOCATION_INPUT)) { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Invalid Location", "Please select location from the list"); } }); }
                    else { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a street"); } }); }
                    can_move = false;
                }
                break;
            case TICKET_CONTACT_ACCOUNT_NUMBER:
                // skip_contact_lookup lets exactly one check pass after onActivityResult has
                // already handled a lookup; it is reset here.
                if (activity.skip_contact_lookup) { activity.skip_contact_lookup = false; break; }
                // The lookup works on a fresh ticket carrying only the account number, badge and
                // precinct. The ID number and street are cleared so the result is not mixed with
                // an earlier search. It needs lookup enabled, the version check and no lookup
                // running.
                if (ticket.AccountContact.AccountNumber != null && !Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_DISABLED) && (new Version()).isGreaterThanOrEqual("9.0.27.1") && !activity.lookup_running) {
                    String accountNumber = ticket.AccountContact.AccountNumber;
                    ticket.AccountContact.IDNumber = null;
                    ticket.AccountContact.Street1 = null;
                    Ticket lookupTicket = new Ticket();
                    lookupTicket.badgeid = AIMSMobile.getBadge().getBadgeID();
                    lookupTicket.ObservedBadgeid = AIMSMobile.getBadge().getBadgeID();
                    lookupTicket.Location.precinctid = AIMSMobile.getPrecinctID();
                    lookupTicket.AccountContact.AccountNumber = accountNumber;
                    activity.lookup_running = true;
                    activity.startActivityForResult(new Intent(activity, AccountContactLookup.class).putExtra("ticket", lookupTicket), Constants.CONTACT_LOOKUP_REQUEST_CODE);
                }
                // An entered value waits for the lookup result to move on
                if (value != null && !((String)value).isEmpty() && !Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_DISABLED) && (new Version()).isGreaterThanOrEqual("9.0.27.1")) can_move = false;
                break;
            case TICKET_CONTACT_ID_NUMBER:
                if (activity.skip_contact_lookup) { activity.skip_contact_lookup = false; break; }
                // Same flow as the account-number page, keyed by ID number and clearing the
                // account number and street instead.
                if (ticket.AccountContact.IDNumber != null && !Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_DISABLED) && (new Version()).isGreaterThanOrEqual("9.0.27.1") && !activity.lookup_running) {
                    String idNumber = ticket.AccountContact.IDNumber;
                    ticket.AccountContact.AccountNumber = null;
                    ticket.AccountContact.Street1 = null;
                    Ticket lookupTicket = new Ticket();
                    lookupTicket.badgeid = AIMSMobile.getBadge().getBadgeID();
                    lookupTicket.ObservedBadgeid = AIMSMobile.getBadge().getBadgeID();
                    lookupTicket.Location.precinctid = AIMSMobile.getPrecinctID();
                    lookupTicket.AccountContact.IDNumber = idNumber;
                    activity.lookup_running = true;
                    activity.startActivityForResult(new Intent(activity, AccountContactLookup.class).putExtra("ticket", lookupTicket), Constants.CONTACT_LOOKUP_REQUEST_CODE);
                }
                // An entered value waits for the lookup result to move on
                if (value != null && !((String)value).isEmpty() && !Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_DISABLED) && (new Version()).isGreaterThanOrEqual("9.0.27.1")) can_move = false;
                break;
            case TICKET_CONTACT_ADDRESS_SEARCH:
                if (activity.skip_contact_lookup) { activity.skip_contact_lookup = false; break; }
                // Address search with text starts a lookup by street, clearing the account and ID
                // numbers. Empty text shows an error. The page never moves forward on its own;
                // only the lookup result in onActivityResult moves the pager.
                if (value != null && !value.toString().trim().isEmpty()) { if (!Config.isFieldEnabled(DataFields.NVT_CONTACT_LOOKUP_DISABLED) && (new Version()).isGreaterThanOrEqual("9.0.27.1") && !activity.lookup_running) { activity.lookup_running = true; ticket.AccountContact.AccountNumber = null; ticket.AccountContact.IDNumber = null; Ticket lookupTicket = new Ticket(); lookupTicket.badgeid = AIMSMobile.getBadge().getBadgeID(); lookupTicket.ObservedBadgeid = AIMSMobile.getBadge().getBadgeID(); lookupTicket.Location.precinctid = AIMSMobile.getPrecinctID(); lookupTicket.AccountContact.Street1 = value.toString(); activity.startActivityForResult(new Intent(activity, AccountContactLookup.class).putExtra("ticket", lookupTicket), Constants.CONTACT_LOOKUP_REQUEST_CODE); } }
                else { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a street address"); } }); }
                can_move = false;
                break;
            case TICKET_CONTACT_ADDRESS:
                if (ticket.AccountContact.Street1 == null || ticket.AccountContact.Street1.trim().isEmpty()) { activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a street address"); } }); can_move = false; }
                break;
            case TICKET_ISSUE_DATE_TIME: {
                // Required fields are checked in this order and only the first missing one is
                // reported. For example, a ticket lacking both a violation and a city reports
                // "Violation #1".
                String missing_field = null;
                if (ticket.agencyid == null) missing_field = "Agency ID";
                else if (ticket.badgeid == null) missing_field = "Badge #";
                else if (ticket.ObservedBadgeid == null) missing_field = "Observed Badge #";
                else if (ticket.Number == null || ticket.Number.trim().isEmpty()) missing_field = "Ticket #";
                else if (ticket.getViolation(0) == null) missing_field = "Violation #1";
                else if (ticket.Location.Street == null || ticket.Location.Street.trim().isEmpty()) missing_field = "Location Street";
                else if ((ticket.AccountContact.Street1 == null || ticket.AccountContact.Street1.trim().isEmpty()) && (ticket.AccountContact.Street2 == null || ticket.AccountContact.Street2.trim().isEmpty()) && (ticket.AccountContact.Street3 == null || ticket.AccountContact.Street3.trim().isEmpty())) missing_field = "Address";
                else if (ticket.AccountContact.stateid == null) missing_field = "Address State";
                else if (ticket.AccountContact.City == null || ticket.AccountContact.City.trim().isEmpty()) missing_field = "Address City";

                // When photos are required, the photo check runs before the missing-field message.
                // Only this ticket's .jpg files count, excluding names containing "-lpr.jpg". For
                // example, with 2 required and one matching photo the page is blocked.
                if (Config.isFieldEnabled(DataFields.REQUIRE_PICTURE_FOR_TICKET)) {
                    if (!AIMSMobile.imageDir.exists()) {
                        final int num_required_photos = GetNumRequiredPhotos();
                        activity.runOnUiThread(new Runnable() { @Override public void run() { if ( num_required_photos == 1 ) DialogHelper.showErrorDialog(activity, "Picture Required", "At least " + num_required_photos + " picture is required for this ticket."); else DialogHelper.showErrorDialog(activity, "Pictures Required", "At least " + num_required_photos + " pictures are required for this ticket."); } });
                        can_move = false;
                        break;
                    }
                    File[] images = AIMSMobile.imageDir.listFiles(new FilenameFilter() { @Override public boolean accept(File dir, String name) { return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + ticket.Number + ".") && name.endsWith(".jpg") && !name.contains("-lpr.jpg"); } });
                    final int num_required_photos = GetNumRequiredPhotos();
                    if (images.length < num_required_photos) {
                        activity.runOnUiThread(new Runnable() { @Override public void run() { if ( num_required_photos == 1 ) DialogHelper.showErrorDialog(activity, "Picture Required", "At least " + num_required_photos + " picture is required for this ticket."); else DialogHelper.showErrorDialog(activity, "Pictures Required", "At least " + num_required_photos + " pictures are required for this ticket."); } });
                        can_move = false;
                        break;
                    }
                }
                if (missing_field != null) {
                    final String missing_field_string = missing_field;
                    activity.runOnUiThread(new Runnable() { @Override public void run() { DialogHelper.showErrorDialog(activity, "Missing required field", "Missing required field: \"" + missing_field_string + "\""); } });
                    can_move = false;
                    break;
                }
                // Runs only after all checks pass. A reissued ticket gets back the issue date
                // captured in onCreate, undoing the new time set by savePage.
                if (activity instanceof ReissueNonVehicleTicket && Config.isFieldEnabled(DataFields.USE_ORIGINAL_ISSUE_DATE_ON_REISSUED_TICKETS)) ticket.IssueDate = original_issue_date;
                break;
            }
            // Reaching the save screen's check saves and prints at once. Returning false keeps the
            // pager still, and processing_click is left for SaveTicket's failure path to reset.
            case NVT_SAVE_SCREEN: SaveTicket(activity, ticket); return false;
            default: break;
        }
        activity.processing_click = false;
        return can_move;
    }

    /**
     * Records the ticket number as used and, with split tickets on, splits the ticket. It then
     * saves the ticket and every sub-ticket, marks it saved and hands it to printing. Any
     * exception shows a toast and re-enables clicks. The printing follow-up in onActivityResult
     * depends on the sub-tickets built here.
     */
    public static void SaveTicket(final WizardActivity activity, Ticket ticket) {
        try {
            // Save the sequential number progress
            new SeqNumberAlgorithm.TicketNumberAlgorithm(activity).saveLastNumber(ticket.Number);
            // Split ticket section
            if (Config.isFieldEnabled(DataFields.SPLIT_TICKETS)) {
                // Find files that need to be copied, need to be found before tickets are split
                final Ticket _ticket = ticket;
                // These files are listed before the split starts, while they can still be found by
                // the original ticket number. Matching uses the unit-id and number prefix used
                // elsewhere.
                File[] images = AIMSMobile.imageDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + _ticket.Number + ".");
                    }
                });
                File[] audio_notes = AIMSMobile.audioDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(AIMSMobile.preferences.getString(R.string.setting_device_unitid, "") + "." + _ticket.Number + ".");
                    }
                });
                int counter = 1;
                // Each pass moves the violation in slot 1 to a new ticket, so the loop only ends
                // when clearing slot 1 lowers the violation count to one. For example, three
                // violations give two sub-tickets and leave the first violation on the original.
                while (ticket.getViolationsCount() > 1) {
                    // Each sub-ticket copies the original, takes the next sequence number (saved
                    // at once so the next pass gets a new one), and has its violations cleared
                    // before it receives its single violation.
                    Ticket newTicket = new Ticket(ticket);
                    newTicket.Number = new SeqNumberAlgorithm.TicketNumberAlgorithm(activity).getNextNumber();
                    new SeqNumberAlgorithm.TicketNumberAlgorithm(activity).saveLastNumber(newTicket.Number);
                    newTicket.ClearAllViolations(false);
                    ViolationInfo violation = ticket.getViolation(1);
                    // With per-split bylaws, the first sub-ticket takes bylawid_1 and the second
                    // bylawid_2, both on the violation and as its location bylaw. Later passes
                    // keep what the copy carried over.
                    if (Config.isFieldEnabled(DataFields.SELECT_BYLAW_PER_SPLIT_TICKET)) {
                        if (counter == 1) {
                            violation.setByLawID(ticket.bylawid_1);
                            newTicket.Location.bylawid = ticket.bylawid_1;
                        }
                        else if (counter == 2) {
                            violation.setByLawID(ticket.bylawid_2);
                            newTicket.Location.bylawid = ticket.bylawid_2;
                        }
                    }
                    newTicket.setViolation(0, violation, true);
                    ticket.setViolation(1, null, true);
                    newTicket.SubTickets.clear();
                    ticket.SubTickets.add(newTicket);
                    // Every media file found under the original number is copied with that number
                    // replaced by the sub-ticket's. For example, "U.100.t.jpg" becomes
                    // "U.101.t.jpg" for sub-ticket 101.
                    for (File image : images) {
                        FileUtils.copy(image, new File(AIMSMobile.imageDir, image.getName().replace(ticket.Number, newTicket.Number)));
                    }
                    for (File audio_note : audio_notes) {
                        FileUtils.copy(audio_note, new File(AIMSMobile.audioDir, audio_note.getName().replace(ticket.Number, newTicket.Number)));
                    }
                    counter++;
                }
            }

            // Save the ticket and its sub tickets
            for ( Ticket _ti : ticket.getSelfPlusSubTickets() ) {
                // Each ticket is saved on its own: first the original, then its sub-tickets.
                SaveNonVehicleTicket.save ( _ti );
            }
            // Mark the ticket as saved
            ticket.setSaved(true);

            //Check to see if ticket printer should print
            PrinterActivity.PrintReturn(activity, ticket);

        } catch (Exception e) {
            //Error saving ticket
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing processing_click here lets the user press save again after a
                    // failure.
                    Toast.makeText(activity, "Saving ticket failed", Toast.LENGTH_LONG).show();
                    activity.processing_click = false;
                }
            });
        }
    }
}
