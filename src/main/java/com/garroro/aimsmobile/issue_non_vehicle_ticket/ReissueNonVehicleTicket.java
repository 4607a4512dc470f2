/*
 * Reissues a non-vehicle ticket by reusing the issuing activity but limiting it to the summary and
 * save screens. When the precinct field is enabled, onCreate switches the app-wide precinct to the
 * ticket's location precinct and finish restores the value saved beforehand, so these two
 * overrides must stay paired.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import android.os.Bundle;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;

/**
 * Allows for reissuing of an admin ticket
 */
public class ReissueNonVehicleTicket extends IssueNonVehicleTicket
{
    /**
     * Screen order returned by getAllScreens: the summary first, then the save screen.
     */
    public static final DataFields[] allTicketScreens = new DataFields[]{
            DataFields.NVT_SUMMARY_SCREEN,
            DataFields.NVT_SAVE_SCREEN,
    };

    /**
     * Holds the app-wide precinct from before onCreate so finish can write it back.
     */
    private Integer original_precinctid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store the original precinctid that we may need to restore upon exiting.
        original_precinctid = AIMSMobile.getPrecinctID();
        if (Config.isFieldEnabled(DataFields.PRECINCTID)) {
            // Relies on ticket already being set once super.onCreate has returned.
            AIMSMobile.setPrecinctID(ticket.Location.precinctid);
        }
    }

    @Override
    public void finish() {
        // Reset the previous precinctid
        if (Config.isFieldEnabled(DataFields.PRECINCTID)) {
            AIMSMobile.setPrecinctID(original_precinctid);
        }

        super.finish();
    }

    @Override
    protected DataFields[] getAllScreens() {
        return allTicketScreens;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object getValue(int step) {
        // Only the summary screen has a value, the ticket itself; the save screen and any other
        // step yield null.
        DataFields current_screen = getDataField(step);

        switch (current_screen)
        {
            case NVT_SUMMARY_SCREEN:
            {
                if (ticket == null) return null;
                return ticket;
            }
        }

        return null;
    }
}
