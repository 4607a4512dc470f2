package com.garroro.aimsmobile.issue_ticket;

import android.os.Bundle;
import android.widget.Button;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.DataFields;

/**
 * Reissues a voided ticket: the wizard shows only the summary, and saving gives the ticket a new
 * number.
 */
public class ReissueTicket extends IssueTicket
{
    /**
     * Static, because WizardActivity reads getAllScreens before this class's fields are set.
     */
    public static final DataFields[] allTicketScreens = new DataFields[]{
            DataFields.SUMMARY_SCREEN
    };

    {
        // The voided ticket's images and audio were copied under the new number; this keeps
        // IssueTicket.onResume from deleting them.
        reissuing = true;
    }

    @Override
    protected DataFields[] getAllScreens() {
        return allTicketScreens;
    }

    /**
     * Nor is the summary's button labelled by a page change: it reads as IssueTicket labels the
     * summary's.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((Button) findViewById(R.id.bottom_action_bar_button_right)).setText(saveButtonText());
    }

    /**
     * The summary is page 0, which never gets onPageSelected, so it fills itself from here.
     */
    @Override
    public Object getValue(int step) {
        if (getDataField(step) == DataFields.SUMMARY_SCREEN)
            return ticket;
        return super.getValue(step);
    }
}
