/*
 * Runs the plate search wizard as a two-step lookup for special events: plate number first, then
 * state. It reuses PlateSearch but installs its own pager adapter and page listener. Once the
 * state step is valid, that listener returns the plate number and state id from the current ticket
 * to the calling activity and finishes. The menu offers a barcode scanner and speech recognition
 * for entering the plate, or ends the search returning an "event_lpr_plate_search" flag. Back just
 * finishes the activity.
 */
package com.garroro.aimsmobile.special_events;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.camera.barcode.BarcodeScannerUtils;
import com.garroro.aimsmobile.issue_ticket.PlateSearch;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.wizard.WizardActivity;

public class EventPlateSearch extends PlateSearch {
    /**
     * The screens this search offers, plate before state, handed to the base class through
     * getAllScreens.
     */
    private static DataFields[] dataFields = new DataFields[]{DataFields.PLATE_NUMBER, DataFields.STATEID};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (cleared())
            stop();
        else {
            // Replaces the pager's adapter and page listener with ones bound to this subclass, so
            // its canMove checks apply.
            pagerAdapter = new PlateSearchPagerAdapter();

            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(new PageChangeListener(this, viewPager));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.barcode_scanner_item:
                startActivityForResult(new Intent(this, BarcodeScannerUtils.getDefaultBarcodeScanner()), Constants.BARCODE_SCANNER_REQUEST_CODE);
                return true;
            case R.id.voice_recognition_item:
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Asks the recognizer for at most five candidate phrases in US English.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                // If no speech recognizer is installed, the exception is ignored and the menu item
                // has no visible effect.
                try {
                    startActivityForResult(intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
                } catch (ActivityNotFoundException a) {
                }
                return true;
            case R.id.menu_issue_ticket_lpr:
                // Returns RESULT_OK carrying only the event_lpr_plate_search flag, without a
                // plate, and finishes.
                Intent returningIntent = new Intent();
                returningIntent.putExtra("event_lpr_plate_search", true);
                setResult(RESULT_OK, returningIntent);
                finish();
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected DataFields[] getAllScreens() {
        return dataFields;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class PageChangeListener extends PlateSearch.PageChangeListener {

        public PageChangeListener(WizardActivity activity, ViewPager viewPager) {
            super(activity, viewPager);
        }

        @Override
        protected boolean canMove(DataFields field, Object object) {
            // Fields other than the two handled below pass unchecked.
            Boolean result = true;

            switch (field) {
                case PLATE_NUMBER:
                    // A plate must be a non-empty string; anything else shows an error dialog and
                    // blocks the move.
                    result = object instanceof String && !StringUtils.isNullOrEmpty((String) object);

                    if (!result)
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must enter a plate");
                    break;
                case STATEID:
                    result = object instanceof Integer && object != null;

                    if (!result)
                        DialogHelper.showErrorDialog(activity, "Required Field", "You must select a state");
                    break;
            }

            // A valid state is the last step, so the plate and state id already held in
            // current_ticket are returned to the caller. lookup_running keeps repeated calls from
            // setting the result and finishing a second time.
            if (result && field == DataFields.STATEID) {
                if (!lookup_running) {
                    lookup_running = true;

                    Intent returningIntent = new Intent();
                    returningIntent.putExtra("plate_number", current_ticket.Vehicle.PlateNumber);
                    returningIntent.putExtra("stateid", current_ticket.Vehicle.stateid);
                    setResult(RESULT_OK, returningIntent);
                    finish();
                }
            }

            // Cleared on every outcome, so the next click is handled even after a rejected step.
            activity.processing_click = false;
            return result;
        }
    }

}
