/*
 * Extends the non-vehicle ticket issuing screen and changes only which screens it uses:
 * getAllScreens returns one fixed list of 13 screen fields. The onResume override adds nothing to
 * the parent's behaviour.
 */
package com.garroro.aimsmobile.issue_non_vehicle_ticket;

import com.garroro.aimsmobile.data.DataFields;

/**
 * Issues another Non-Vehicle Ticket using the full listed set of screens.
 */
public class IssueAnotherNonVehicleTicket extends IssueNonVehicleTicket {

    /**
     * Holds the eight contact fields first, then bylaw, violation, case number, and the summary
     * and save screens last.
     */
    public static final DataFields[] allNonVehicleTicketScreens = {DataFields.TICKET_CONTACT_ACCOUNT_NUMBER, DataFields.TICKET_CONTACT_ID_NUMBER,
                                                            DataFields.TICKET_CONTACT_NAME, DataFields.TICKET_CONTACT_ADDRESS_SEARCH, DataFields.TICKET_CONTACT_ADDRESS,
                                                            DataFields.TICKET_CONTACT_CITY_ZIP, DataFields.TICKET_CONTACT_STATE, DataFields.TICKET_CONTACT_DOB,
                                                            DataFields.NVT_BYLAW, DataFields.VIOLCODEID_0, DataFields.NVT_CASE_NUMBER,
                                                            DataFields.NVT_SUMMARY_SCREEN, DataFields.NVT_SAVE_SCREEN};

    @Override
    protected DataFields[] getAllScreens() {
        // Returns the shared static array itself, so any write into it changes the list for every
        // instance.
        return allNonVehicleTicketScreens;
    }

    @Override
    public void onResume() {
        //Call default onResume() behavior
        super.onResume();
    }
}
