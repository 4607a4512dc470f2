/*
 * Builds an issued-tickets summary with one page for each distinct positive badge id found on the
 * stored tickets, in the order the badges first appear. Each page combines issuer details from
 * BadgeNumbers, the earliest and latest ticket, the ticket count and fine total, warning-code
 * search hits, the time-check count and a per-code tally of violations. All the work happens in
 * the constructor, which appends the pages to the list inherited from Report.
 */
package com.garroro.aimsmobile.data.reports;

import android.content.Context;

import com.garroro.aimsmobile.algorithms.GetTickets;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.data.dba.TimingSQLiteHelper;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssuedTicketsReport extends Report {
	private static final long serialVersionUID = 2061089901611750638L;

	/**
	 * Column names read from the BadgeNumbers row for the issuer.
	 */
	final String ISSUERS_TXT_BADGE_NUMBER = "BADGENUMBER";
	final String ISSUERS_TXT_FIRST_NAME = "FIRSTNAME";
	final String ISSUERS_TXT_LAST_NAME = "LASTNAME";
	final String ISSUERS_TXT_RANK = "RANK";
	final String ISSUERS_TXT_SQUAD = "SQUAD";

	public IssuedTicketsReport(Context context) {

		Ticket[] tickets = GetTickets.getAllTickets();
		List<Integer> badgeIDs = new ArrayList<Integer>();

		for (Ticket t : tickets) {
			// Null and non-positive badge ids are skipped, and the contains check keeps each id
			// only once.
			if (t.badgeid != null && t.badgeid > 0) {
				if (!badgeIDs.contains(t.badgeid))
					badgeIDs.add(t.badgeid);
			}
		}

		for (final int badge : badgeIDs) {
			ReportPage page = new ReportPage();

			page.Add("PRINTED_DATE", new Date());

			try {
				DataFile.DataFileTable table = DataFiles.BadgeNumbers.Select(new DataFile.WhereCriteria() {
					@Override
					public boolean returnRow(DataFile.DataFileRow row) {
						// BADGEID must be stored as an Integer; unboxing makes this a numeric
						// comparison with badge. When no row matches, the issuer keys are simply
						// left off the page.
						return (Integer) row.getField("BADGEID").getValue() == badge;
					}
				}, 1);

				if (table.rows.length > 0) {
					DataFile.DataFileRow values = table.rows[0];
					page.Add("ISSUER_BADGE_NUMBER", values.getField(ISSUERS_TXT_BADGE_NUMBER).getValue());
					page.Add("ISSUER_FIRST_NAME", values.getField(ISSUERS_TXT_FIRST_NAME).getValue());
					page.Add("ISSUER_LAST_NAME", values.getField(ISSUERS_TXT_LAST_NAME).getValue());
					page.Add("ISSUER_RANK", values.getField(ISSUERS_TXT_RANK).getValue());
					page.Add("ISSUER_SQUAD", values.getField(ISSUERS_TXT_SQUAD).getValue());
				}
			} catch (DataFileException e) {
			}

			Ticket firstTicket = null;

			for (Ticket t : tickets) {
				if (t.badgeid == null) continue;
				if (t.badgeid != badge) continue;
				// The strict comparison keeps the first ticket seen when issue dates tie; the
				// latest-ticket loop below does the same with greater-than.
				if (firstTicket == null || t.IssueDate.compareTo(firstTicket.IssueDate) < 0)
					firstTicket = t;
			}

			if (firstTicket != null) {
				page.Add("FIRST_TICKET_NUMBER", firstTicket.Number);
				page.Add("FIRST_TICKET_ISSUE_DATE", firstTicket.IssueDate);
			}

			Ticket lastTicket = null;

			for (Ticket t: tickets) {
				if (t.badgeid == null) continue;
				if (t.badgeid != badge) continue;
				if (lastTicket == null || t.IssueDate.compareTo(lastTicket.IssueDate) > 0)
					lastTicket = t;
			}

			if (lastTicket != null) {
				page.Add("LAST_TICKET_NUMBER", lastTicket.Number);
				page.Add("LAST_TICKET_ISSUE_DATE", lastTicket.IssueDate);
			}

			BigDecimal totalAmount = new BigDecimal(0);
			int totalCount = 0;

			for (Ticket t: tickets) {
				if (t.badgeid != null && t.badgeid == badge) {
					totalCount++;
					totalAmount = totalAmount.add(t.getAmount());
				}
			}

			page.Add("TICKETS_ISSUED_TOTAL_COUNT", totalCount);
			page.Add("TICKETS_ISSUED_TOTAL_AMOUNT", totalAmount);

			// The search log counts are not filtered by badge, so every page shows the same
			// totals. Without the file, the two keys are left out, and a read failure puts empty
			// strings in them.
			if (DataFiles.SearchLog_xml.exists()) {
				XmlDataFile searchLog = new XmlDataFile(DataFiles.SearchLog_xml);

				try {
					searchLog.ReadFile();

					int hits = 0;

					for (String key : searchLog.getKeys()) {
						// Only entries whose HIT value is Boolean true count as hits.
						if (searchLog.getValue(key).containsKey("HIT"))
							if (((Boolean) searchLog.getValue(key).get("HIT")) == true)
								hits++;
					}

					page.Add("WARNING_CODE_HITS", hits);
					page.Add("WARNING_CODE_TOTAL", searchLog.getCount());
				} catch (DataFileException e) {
					page.Add("WARNING_CODE_HITS", "");
					page.Add("WARNING_CODE_TOTAL", "");
				}
			}

			TimingSQLiteHelper timing = new TimingSQLiteHelper(context);
			timing.open();
			// Counts every local timing entry, not just this issuer's, and the helper is opened
			// and closed once per page.
			page.Add("TIME_CHECK_TOTAL_COUNT", timing.getAllLocalEntries().size());
			timing.close();

			// Maps each violation code id to how many times it appears across this issuer's
			// tickets, so a code used twice on one ticket counts twice; null violation slots are
			// skipped.
			Map<Integer, Integer> violations = new HashMap<Integer, Integer>();

			for (Ticket t: tickets) {
				if (t.badgeid == null || t.badgeid != badge) continue;
				for (int j = 0; j < t.getViolationsCount(); j++) {
					if (t.getViolation(j) != null) {
						ViolationInfo violation = t.getViolation(j);
						if (violations.containsKey(violation.getViolCodeID()))
							violations.put(violation.getViolCodeID(), violations.get(violation.getViolCodeID()) + 1);
						else
							violations.put(violation.getViolCodeID(), 1);
					}
				}
			}

			int violationNo = 0;

			// HashMap order is unspecified, so the VIOLATION_n numbering does not follow code
			// order. The index still advances when a code has no Violations row, leaving a gap,
			// but it does not advance when the select throws.
			for (int i : violations.keySet()) {
				try {
					DataFile.DataFileTable table = DataFiles.Violations.Select(i, new String[] { "CODE" });

					if (table.rows.length > 0) {
						page.Add("VIOLATION_" + violationNo + "_CODE",
							table.rows[0].getField("CODE").getValue());
						page.Add("VIOLATION_" + violationNo + "_COUNT", violations.get(i));
					}

					violationNo++;
				} catch (DataFileException e) {
				}
			}

			pages.add(page);
		}
	}
}
