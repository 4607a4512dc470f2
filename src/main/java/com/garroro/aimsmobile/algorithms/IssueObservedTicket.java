/*
 * Records the issue of an observed ticket. It writes one entry, keyed by ticket number, holding
 * the badge id, the current time and both comment fields, and then may copy a pending signature
 * image.
 */
package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.FileUtils;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class IssueObservedTicket {
    
    public static void IssueObservedTicket(Ticket ticket, int BadgeID) throws DataFileException {

        HashMap<String, Object> data = new HashMap<>();
        data.put(DataFields.TICKET_NUMBER.toString(), ticket.Number);
        data.put(DataFields.BADGEID.toString(), BadgeID);
        data.put(DataFields.TICKET_ISSUE_DATE_TIME.toString(), new Date());
        data.put(DataFields.NVT_PUBLIC_COMMENTS.toString(), ticket.PublicComments);
        data.put(DataFields.NVT_PRIVATE_COMMENTS.toString(), ticket.PrivateComments);

        // The same map goes to both the issue file and its log. The signature step runs only if
        // both writes succeed.
        XmlDataFile.WriteEntry(DataFiles.TicketIssueObs_xml, ticket.Number, data);
        XmlDataFile.WriteEntry(DataFiles.TicketIssueObsLog_xml, ticket.Number, data);

        // Copy the issuer's pending signature to the ticket's signature file, unless one is already there
        try {
            // Any exception in the signature step, including from the config check, is rethrown as
            // a DataFileException with only a fixed message. By then both entries are already
            // written.
            if ( Config.isFieldEnabled(DataFields.ISSUER_SIGNATURE) ) {

                // The pending file is named from the ticket's own badgeid. An existing signature
                // for the ticket is never overwritten.
                File bitmap = new File(AIMSMobile.tempDir, Integer.toString(ticket.badgeid) + ".sgn");
                File signature = new File(AIMSMobile.signaturesDir, ticket.Number + ".png");
                if ( bitmap.exists() && !signature.exists() )
                    FileUtils.copy(bitmap, signature);
            }
        } catch (Exception e) {
            throw new DataFileException("Error saving signature");
        }
    }
}
