package com.garroro.aimsmobile.gui_helpers.custom_activities;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.DataFields;

/**
 * Base for the screens that host support fragments: the wizards, cameras and View* screens.
 */
public class AIMSMobileFragmentActivity extends FragmentActivity {

    /**
     * True when the session was lost: no badge is logged in, as after a process restart.
     */
    public boolean cleared() {
        return AIMSMobile.getBadge() == null;
    }

    /**
     * Closes the screen through finish(), so overrides such as the issue wizards' still run.
     */
    public void stop() {
        finish();
    }

    /**
     * Hook for screens that change their toolbar per page; nothing to do by default.
     */
    public void setFragmentToolbar(DataFields field) {}

    /**
     * The action bar's Up arrow goes back, for screens that enable it without handling it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
