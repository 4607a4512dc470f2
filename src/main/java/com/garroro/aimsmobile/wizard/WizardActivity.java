/*
 * A base activity for step-by-step wizards. It builds an ordered list of enabled screens from
 * Config when the activity is constructed, and it maps page positions to fragment tags so pages
 * can look up their fragments. Letter, digit and space key presses are gathered into a short-lived
 * buffer that is handed to subclasses. Subclasses supply the full screen list, page values,
 * picklist items and click handling.
 */
package com.garroro.aimsmobile.wizard;

import android.util.SparseArray;
import android.view.KeyEvent;

import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.issue_non_vehicle_ticket.IssueNonVehicleTicket;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.util.DataFileException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class WizardActivity extends AIMSMobileFragmentActivity {
    /**
     * This field initializer runs during construction, before subclass fields are set, so
     * getAllScreens must not depend on subclass instance state.
     */
    protected final List<DataFields> enabled_screens = getEnabledScreens();
    /**
     * Declared after enabled_screens because its initial capacity is read from that list's size.
     */
    private SparseArray<String> fragmentKeys = new SparseArray<>(enabled_screens.size());

    public abstract PicklistItems getItems(int pageNumber) throws DataFileException;
    public abstract Object getValue(int pageNumber);
    public abstract Object getObject();
    public abstract void processFragmentClick(DataFields dataFields, int position, Object data);
    public abstract void processKeyTracking(String s);

    protected abstract DataFields[] getAllScreens();

    /**
     * Holds the keys typed in the current burst; last_press is the time of the last key appended.
     */
    protected StringBuilder intercepted_keys = new StringBuilder();
    protected Date last_press = null;

    /**
     * Set by the page listener's next button so that repeated taps are ignored while one is being
     * handled.
     */
    public boolean processing_click = false;
    public boolean skip_contact_lookup = false;
    public boolean lookup_running = false;
    public boolean vin_warning = false;
    public boolean skip_saved_location = false;

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Every key is tracked before the default handling, whose result is returned unchanged.
        keyDownTracking(event);
        return super.onKeyDown(keyCode, event);
    }

    public void keyDownTracking(final KeyEvent event) {
        // Example: with last_press at 0 ms, a key at 2500 ms starts a fresh buffer, while one at
        // exactly 2000 ms still extends it.
        Date now = new Date();
        // keys typed more than two seconds after the last one start a new sequence
        if (last_press == null || now.compareTo(new Date(last_press.getTime() + 2000)) == 1)
            intercepted_keys = new StringBuilder();

        // Delete clears the buffer but leaves last_press unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            intercepted_keys = new StringBuilder();

        else if (Character.isLetterOrDigit(event.getUnicodeChar()) || event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
            // Only letters, digits and space update the timestamp and get appended; other keys
            // neither extend the burst nor add text.
            last_press = now;
            intercepted_keys.append(Character.toChars(event.getUnicodeChar()));
        }

        // An empty buffer, for example right after Delete, triggers no callback.
        if (intercepted_keys.length() > 0) {
            // The runnable reads the buffer when it runs, not when it is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processKeyTracking(intercepted_keys.toString());
                }
            });
        }
    }

    /**
     * Only PicklistFragment pages react, by scrolling to the text; other page types and
     * unregistered positions are ignored.
     */
    public static void processFragmentKeypress(WizardActivity activity, String text, int index) {
        IWizardFragment frag = activity.getFragmentByPosition(index);

        if (frag instanceof PicklistFragment)
            ((PicklistFragment) frag).scrollTo(text);

    }

    /**
     * Screen order follows getAllScreens, and screens Config disables are left out.
     */
    protected List<DataFields> getEnabledScreens() {
        List<DataFields> enabled_screens = new ArrayList<>();

        for (DataFields field : getAllScreens()) {
            if (Config.isFieldEnabled(field)) {
                switch (field) {
                    // The CPI option screen is kept only for IssueTicket, and only when printing
                    // CPI before the ticket is enabled.
                    case TICKET_CPI_OPTION:
                        if (this instanceof IssueTicket && Config.isFieldEnabled(DataFields.TICKET_CPI_BEFORE_PRINT))
                            enabled_screens.add(field);
                        break;

                    // VIOLCODEID_0 expands into extra bylaw and violation pairs. With a maximum of
                    // 3, the list gets VIOLCODEID_0, BYLAWID_1, VIOLCODEID_1, BYLAWID_2 and
                    // VIOLCODEID_2. A maximum of 1 or less adds nothing, and anything above 3 is
                    // treated like 3.
                    case VIOLCODEID_0:
                        enabled_screens.add(field);

                        // Non-vehicle tickets use their own bylaw screens and their own violation
                        // maximum.
                        if (this instanceof IssueNonVehicleTicket) {
                            if (field == DataFields.VIOLCODEID_0) {
                                if (Config.getMaxNVTViolations() == 2) {
                                    enabled_screens.add(DataFields.NVT_BYLAWID_1);
                                    enabled_screens.add(DataFields.VIOLCODEID_1);

                                } else if (Config.getMaxNVTViolations() >= 3) {
                                    enabled_screens.add(DataFields.NVT_BYLAWID_1);
                                    enabled_screens.add(DataFields.VIOLCODEID_1);
                                    enabled_screens.add(DataFields.NVT_BYLAWID_2);
                                    enabled_screens.add(DataFields.VIOLCODEID_2);
                                }

                            }

                        } else {
                            if (field == DataFields.VIOLCODEID_0) {
                                if (Config.getMaxViolations() == 2) {
                                    enabled_screens.add(DataFields.BYLAWID_1);
                                    enabled_screens.add(DataFields.VIOLCODEID_1);

                                } else if (Config.getMaxViolations() >= 3) {
                                    enabled_screens.add(DataFields.BYLAWID_1);
                                    enabled_screens.add(DataFields.VIOLCODEID_1);
                                    enabled_screens.add(DataFields.BYLAWID_2);
                                    enabled_screens.add(DataFields.VIOLCODEID_2);
                                }

                            }
                        }
                        break;
                    default:
                        enabled_screens.add(field);
                        break;
                }
            }
        }

        return enabled_screens;
    }

    /**
     * A later registration for the same position replaces the earlier tag, so a recreated page
     * becomes the one that is found.
     */
    public void createNewFragmentKey(int index, String key) { this.fragmentKeys.put(index, key); }
    public IWizardFragment getFragmentByPosition(int index) {
        String key = this.fragmentKeys.get(index);
        // The cast assumes every tagged wizard page implements IWizardFragment.
        return (IWizardFragment) getSupportFragmentManager().findFragmentByTag(key);
    }

    public int getNumEnabledScreens() {
        return enabled_screens.size();
    }

    public DataFields getDataField(int index) { return enabled_screens.get(index); }
    /**
     * Returns -1 for a field that is not among the enabled screens.
     */
    public int getDataFieldIndex(DataFields field) { return enabled_screens.indexOf(field); }

}
