/*
 * Turns one named data field of a print template into the text sent to the printer for a ticket,
 * report, permit or tow job. The field name is built from child format objects, dots become
 * underscores, and the job type picks a branch. Tickets, permits and tows convert the name to a
 * DataFields constant and switch on it, while reports look the name up directly. Branches read the
 * job's record, often resolving IDs through DataFiles tables or lookup helpers, and append to one
 * buffer. A shared final step pads, truncates or cuts that buffer by the first argument, unless a
 * branch cleared build_string, and blank results become null.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.algorithms.EventLookup;
import com.garroro.aimsmobile.algorithms.TowLookup;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.data.CPIValues;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.hardware.printers.Printer;
import com.garroro.aimsmobile.util.CustomLuhnMod10CheckDigit;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Template element that stands for one data field; both its name and its arguments are format
 * objects, so either can be computed from other template elements at print time.
 */
public class DataElement implements IPrintFormatObject
{
    /**
     * Parts whose processed outputs are joined in order to form the field name; dots in the joined
     * text are turned into underscores later.
     */
    private final IPrintFormatObject[] datafield_name_parts;
    /**
     * Arguments declared for this field; when the array is empty the caller's fallback arguments
     * are used instead. Position 0 is usually the width or range spec and position 1 a date or
     * format pattern, though some fields read position 0 as their own input.
     */
    private final FormatObjectArgument[] arguments;

    /**
     * Both arrays are stored as given; Process reads arguments.length, so the arguments array must
     * be non-null, though it may be empty.
     */
    public DataElement(IPrintFormatObject[] datafield_name_parts, FormatObjectArgument[] arguments)
    {
        this.datafield_name_parts = datafield_name_parts;
        this.arguments = arguments;
    }

    /**
     * Passes this element's own arguments as the fallback too, so an element declared without
     * arguments is processed with an empty argument list.
     */
    @Override
    public String Process(Printer printer, PrintJob job)
    {
        return Process(printer, job, arguments);
    }

    /**
     * Resolves the name and arguments, fills a buffer from the branch for whichever of ticket,
     * report, permit or tow is set on the job, then formats the buffer. The third parameter
     * supplies arguments only when this element was declared with none, so a caller can hand
     * defaults to an argument-less element.
     */
    public String Process(Printer printer, PrintJob job, FormatObjectArgument[] argumentsDefaultBackup)
    {
        // Every name part is processed against the same printer and job before anything else, so a
        // name can depend on job data; parts "TICKET_VIOLATIONS_", "1" and "_CODE" join to
        // TICKET_VIOLATIONS_1_CODE.
        StringBuilder datafield_name_string = new StringBuilder();
        for (IPrintFormatObject object: datafield_name_parts)
            datafield_name_string.append(object.Process(printer, job));
        // Dots become underscores, so a dotted template name such as TICKET.NUMBER matches the
        // constant TICKET_NUMBER; the same underscored name is the key used for report lookups.
        String datafield_name = datafield_name_string.toString().replace('.', '_');

        // Own arguments take priority; the fallback is chosen only when this element has zero
        // arguments, not when its entries are blank.
        FormatObjectArgument[] arguments = this.arguments.length == 0 ? argumentsDefaultBackup : this.arguments;
        // Arguments are resolved once here; entries may be null or empty, which is why the readers
        // below test both. Several tow branches later replace this array with computed range
        // specs.
        String[] processed_arguments = FormatObjectArgument.ProcessArray(arguments, printer, job);

        StringBuilder data_string = new StringBuilder();
        // Cleared by branches whose output must reach the printer as built (bitmaps, offset dates,
        // multiplied amounts, settings values, CPI spacers) or whose position 0 is not a width.
        // When false, the width/range step is skipped and a whitespace-only result is returned
        // instead of null.
        boolean build_string = true;
        // The checks run in order ticket, report, permit, tow, so a job carrying a ticket ignores
        // the others. With none set the buffer stays empty and the call returns null, or throws if
        // position 0 is not numeric.
        if (job.ticket != null)
        {
            // Enum.valueOf throws IllegalArgumentException when the assembled name matches no
            // DataFields constant, and nothing here catches it, so a misspelt field aborts the
            // whole call. Constants without a case fall to default and print nothing.
            DataFields data_name = Enum.valueOf(DataFields.class, datafield_name);
            switch (data_name)
            {
                // Position 1 is an optional SimpleDateFormat pattern read in the default locale;
                // when it is absent or empty the configured date format applies, leaving position
                // 0 free for the final width/range step.
                case TICKET_ISSUE_DATE_TIME:
                {
                    if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                        data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.IssueDate));
                    else
                        data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.IssueDate));
                    break;
                }
                // Prints the issue date moved by a whole number of days given in position 0, such
                // as "14" for two weeks later. Without a position 0 value nothing prints, and a
                // non-numeric value throws NumberFormatException to the caller.
                case TICKET_ISSUE_DATE_TIME_OFFSET:
                {
                    if (processed_arguments.length > 0 && processed_arguments[0] != null && !processed_arguments[0].isEmpty())
                    {
                        // The day count is multiplied in long arithmetic because parseLong yields
                        // a long: "14" adds 14 × 86,400,000 = 1,209,600,000 ms. These are fixed
                        // 24-hour blocks, so crossing a daylight-saving change moves the printed
                        // clock time by an hour.
                        Date offsetDate = new Date(job.ticket.IssueDate.getTime() + Long.parseLong(processed_arguments[0]) * 24 * 60 * 60 * 1000);
                        SimpleDateFormat dateformat;
                        if (processed_arguments.length > 1 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            dateformat = new SimpleDateFormat(processed_arguments[1], Locale.getDefault());
                        else
                            dateformat = new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault());
                        data_string.append(dateformat.format(offsetDate));
                        // Position 0 already served as the day count, so the width step is
                        // switched off to keep it from being reread as a padding width.
                        build_string = false;
                    }
                    break;
                }
                case TICKET_OBSERVED_DATE_TIME:
                {
                    if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                        data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.ObservedDate));
                    else
                        data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.ObservedDate));
                    break;
                }
                // Same day-offset rule as the issue-date variant, measured from the observed date;
                // position 0 is again consumed as the day count.
                case TICKET_OBSERVED_DATE_TIME_OFFSET:
                {
                    if (processed_arguments.length > 0 && processed_arguments[0] != null && !processed_arguments[0].isEmpty())
                    {
                        Date offsetDate = new Date(job.ticket.ObservedDate.getTime() + Long.parseLong(processed_arguments[0]) * 24 * 60 * 60 * 1000);
                        SimpleDateFormat dateformat;
                        if (processed_arguments.length > 1 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            dateformat = new SimpleDateFormat(processed_arguments[1], Locale.getDefault());
                        else
                            dateformat = new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault());
                        data_string.append(dateformat.format(offsetDate));
                        build_string = false;
                    }
                    break;
                }
                // Both names print the observer's badge number: the ticket stores a badge ID,
                // mapped to a number through the BadgeNumbers table keyed on agency ID plus badge
                // ID. A ticket with no observer prints nothing.
                case OBSERVER_BADGEID:
                case OBSERVER_BADGE_NUMBER:
                {
                    if (job.ticket.ObservedBadgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.ObservedBadgeid;
                    try
                    {
                        // Select with a binary-search comparison on the two key columns returns a
                        // table whose first row holds BADGENUMBER; if the table has no rows,
                        // indexing rows[0] throws and control lands in the catch.
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "BADGENUMBER" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        // A failed lookup leaves the buffer empty rather than failing the print,
                        // and the final step then returns null for it.
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case OBSERVER_FIRST_NAME:
                {
                    if (job.ticket.ObservedBadgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.ObservedBadgeid;
                    try
                    {
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "FIRSTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("FIRSTNAME").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        // A failure here returns an empty string at once, bypassing the
                        // width/range step and the null-for-blank rule, so the caller receives ""
                        // rather than the null the surrounding lookups produce.
                        return new String();
                    }
                    break;
                }
                case OBSERVER_LAST_NAME:
                {
                    if (job.ticket.ObservedBadgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.ObservedBadgeid;
                    try
                    {
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "LASTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("LASTNAME").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Builds "last, F" from two lookups on the same badge row: LASTNAME "Xyz" and
                // FIRSTNAME "Abc" give "Xyz, A", while an empty first name gives just "Xyz".
                // Either lookup failing empties the field.
                case OBSERVER_LAST_NAME_FIRST_INITIAL:
                {
                    if (job.ticket.ObservedBadgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.ObservedBadgeid;
                    try
                    {
                        String lastname = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "LASTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("LASTNAME").getValue().toString();
                        String firstname = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "FIRSTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("FIRSTNAME").getValue().toString();
                        data_string.append(firstname.isEmpty() ? lastname : lastname + ", " + firstname.charAt(0));
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // The issuer branches mirror the observer ones but key on the ticket's own badgeid
                // instead of ObservedBadgeid; BADGEID is an alias for the issuer badge number.
                case ISSUER_BADGE_NUMBER:
                case BADGEID:
                {
                    if (job.ticket.badgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.badgeid;
                    try
                    {
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "BADGENUMBER" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case ISSUER_FIRST_NAME:
                {
                    if (job.ticket.badgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.badgeid;
                    try
                    {
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "FIRSTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("FIRSTNAME").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        // Same immediate empty-string return as the observer first name, so a
                        // failed lookup here yields "" instead of null.
                        return new String();
                    }
                    break;
                }
                case ISSUER_LAST_NAME:
                {
                    if (job.ticket.badgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.badgeid;
                    try
                    {
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "LASTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("LASTNAME").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case ISSUER_LAST_NAME_FIRST_INITIAL:
                {
                    if (job.ticket.badgeid == null)
                        break;
                    int agencyid = job.ticket.agencyid;
                    int badgeid = job.ticket.badgeid;
                    try
                    {
                        String lastname = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "LASTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("LASTNAME").getValue().toString();
                        String firstname = DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "FIRSTNAME" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("FIRSTNAME").getValue().toString();
                        data_string.append(firstname.isEmpty() ? lastname : lastname + ", " + firstname.charAt(0));
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Embeds the stored signature image as printer bitmap data. It needs an issuer
                // badge and the ISSUER_SIGNATURE field enabled, and prints nothing when no
                // signature file exists for this ticket.
                case ISSUER_SIGNATURE:
                {
                    if (job.ticket.badgeid == null || !Config.isFieldEnabled(data_name))
                        break;
                    // The signature is found by ticket number, as a file named after Number with a
                    // .png extension inside the app's signatures directory.
                    File sign_file = new File(AIMSMobile.signaturesDir, job.ticket.Number + ".png");
                    if (sign_file.exists())
                    {
                        // Defaults are a 200×87 bitmap with threshold 0 and dither 0; positions 0
                        // to 3 override width, height, threshold and dither in that order, each
                        // only when present and non-null.
                        int width = 200;
                        int height = 87;
                        int threshold = 0;
                        int dither = 0;
                        try
                        {
                            if (processed_arguments.length > 0 && processed_arguments[0] != null)
                                width = Integer.parseInt(processed_arguments[0]);
                            if (processed_arguments.length > 1 && processed_arguments[1] != null)
                                height = Integer.parseInt(processed_arguments[1]);
                            if (processed_arguments.length > 2 && processed_arguments[2] != null)
                                threshold = Integer.parseInt(processed_arguments[2]);
                            if (processed_arguments.length > 3 && processed_arguments[3] != null)
                                dither = Integer.parseInt(processed_arguments[3]);
                        }
                        catch (Exception e)
                        {
                            // Any parse failure restores the size and threshold defaults; dither
                            // is parsed last, so here it was either never assigned or its own
                            // parse failed, and it stays 0 either way.
                            width = 200;
                            height = 87;
                            threshold = 0;
                        }
                        PrintUtils.getBitmapBytes(sign_file, width, height, threshold, dither);
                        // PrintUtils.getBitmapBytes renders the file at the chosen size, and its
                        // output goes into the buffer; clearing build_string stops the width step
                        // and trim from altering it and stops position 0, the width, being read as
                        // a field width.
                        data_string.append(PrintUtils.getBitmapBytes(sign_file, width, height, threshold, dither));
                        build_string = false;
                    }
                    break;
                }
                // Chalk time comes from the ticket's time-check record; tickets without that
                // record, or with no chalk time in it, print nothing. Position 1 is the optional
                // date pattern as elsewhere.
                case TIME_CHECK_VEHICLE_CHALK_TIME:
                {
                    if (job.ticket.timeCheckInfo != null && job.ticket.timeCheckInfo.chalkTime != null)
                    {
                        if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.timeCheckInfo.chalkTime));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.timeCheckInfo.chalkTime));
                    }
                    break;
                }
                // Misc.calculateElapsedTime formats the elapsed value from the time-check record;
                // the null checks keep it from being called when no record or value exists.
                case TIME_CHECK_VEHICLE_ELAPSED_TIME:
                {
                    if (job.ticket.timeCheckInfo != null && job.ticket.timeCheckInfo.getElapsedTime() != null)
                        data_string.append(Misc.calculateElapsedTime(job.ticket.timeCheckInfo.getElapsedTime()));
                    break;
                }
                // Prints the pass record's chalkTime; nothing prints without a pass record or with
                // no chalk time recorded.
                case PASS_EXPIRATION_TIME:
                {
                    if (job.ticket.passInfo != null && job.ticket.passInfo.chalkTime != null)
                    {
                        if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.passInfo.chalkTime));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.passInfo.chalkTime));
                    }
                    break;
                }
                case PASS_ELAPSED_TIME:
                {
                    if (job.ticket.passInfo != null && job.ticket.passInfo.getElapsedTime() != null)
                        data_string.append(Misc.calculateElapsedTime(job.ticket.passInfo.getElapsedTime()));
                    break;
                }
                // Stem positions print through toString when set; a null position leaves the field
                // empty.
                case VEHICLE_STEM_1:
                {
                    if (job.ticket.Vehicle.StemPosition1 != null)
                        data_string.append(job.ticket.Vehicle.StemPosition1.toString());
                    break;
                }
                case VEHICLE_STEM_2:
                {
                    if (job.ticket.Vehicle.StemPosition2 != null)
                        data_string.append(job.ticket.Vehicle.StemPosition2.toString());
                    break;
                }
                // Ticket permit numbers print only when the PERMIT_NUMBER field is enabled and the
                // value is non-empty; the permit-job branch has its own PERMIT_NUMBER case without
                // this check.
                case PERMIT_NUMBER:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.PermitNumber != null && !job.ticket.PermitNumber.isEmpty())
                            data_string.append(job.ticket.PermitNumber);
                    }
                    break;
                }
                case PLATE_NUMBER:
                {
                    if (job.ticket.Vehicle.PlateNumber != null && !job.ticket.Vehicle.PlateNumber.isEmpty())
                        data_string.append(job.ticket.Vehicle.PlateNumber);
                    break;
                }
                // Both names print the plate's state code from the States table. The state shows
                // only alongside a non-empty plate number, and a failed lookup is ignored, leaving
                // the field empty.
                case PLATE_STATE_PROVINCE:
                case STATEID:
                {
                    if (job.ticket.Vehicle.PlateNumber != null && !job.ticket.Vehicle.PlateNumber.isEmpty() && job.ticket.Vehicle.stateid != null)
                    {
                        try
                        {
                            data_string.append(DataFiles.States.Select(job.ticket.Vehicle.stateid, "CODE")[0]);
                        }
                        catch (Exception ex) { }
                    }
                    break;
                }
                // All three aliases are gated on the PLATE_TYPE setting rather than on their own
                // names, so disabling PLATE_TYPE hides PTYPEID and PLATETYPEID as well. Like the
                // state, the type code needs a plate number to print.
                case PLATE_TYPE:
                case PTYPEID:
                case PLATETYPEID:
                {
                    if (!Config.isFieldEnabled(DataFields.PLATE_TYPE))
                        break;
                    if (job.ticket.Vehicle.PlateNumber != null && !job.ticket.Vehicle.PlateNumber.isEmpty() && job.ticket.Vehicle.platetypeid != null)
                    {
                        try
                        {
                            data_string.append(DataFiles.PlateTypes.Select(job.ticket.Vehicle.platetypeid, "CODE")[0]);
                        }
                        catch (Exception ex)
                        {
                            data_string = new StringBuilder();
                        }
                    }
                    break;
                }
                // VIN is read through getVIN and printed with no configuration check, unlike VIN4
                // below.
                case VEHICLE_VIN:
                {
                    if (job.ticket.Vehicle.getVIN() != null && !job.ticket.Vehicle.getVIN().isEmpty())
                        data_string.append(job.ticket.Vehicle.getVIN());
                    break;
                }
                case VEHICLE_VIN4:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.Vehicle.VIN4 != null && !job.ticket.Vehicle.VIN4.isEmpty())
                            data_string.append(job.ticket.Vehicle.VIN4);
                    }
                    break;
                }
                // Registration expiry falls back to Config.getRegExpDateFormat, a separate pattern
                // from the general date format, when position 1 gives none.
                case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.Vehicle.RegExpDate != null)
                        {
                            if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                                data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.Vehicle.RegExpDate));
                            else
                                data_string.append(new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(job.ticket.Vehicle.RegExpDate));
                        }
                    }
                    break;
                }
                // Each account-contact field needs its own DataFields entry enabled and a
                // non-empty value; the two account names here are aliases for AccountNumber.
                case TICKET_CONTACT_ACCOUNT_ID:
                case TICKET_CONTACT_ACCOUNT_NUMBER:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.AccountNumber != null && !job.ticket.AccountContact.AccountNumber.isEmpty())
                            data_string.append(job.ticket.AccountContact.AccountNumber);
                    }
                    break;
                }
                case TICKET_CONTACT_ID_NUMBER:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.IDNumber != null && !job.ticket.AccountContact.IDNumber.isEmpty())
                            data_string.append(job.ticket.AccountContact.IDNumber);
                    }
                    break;
                }
                case TICKET_CONTACT_FIRST_NAME:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.FirstName != null && !job.ticket.AccountContact.FirstName.isEmpty())
                            data_string.append(job.ticket.AccountContact.FirstName);
                    }
                    break;
                }
                case TICKET_CONTACT_LAST_NAME:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.LastName != null && !job.ticket.AccountContact.LastName.isEmpty())
                            data_string.append(job.ticket.AccountContact.LastName);
                    }
                    break;
                }
                case TICKET_CONTACT_STREET1:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.Street1 != null && !job.ticket.AccountContact.Street1.isEmpty())
                            data_string.append(job.ticket.AccountContact.Street1);
                    }
                    break;
                }
                case TICKET_CONTACT_STREET2:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.Street2 != null && !job.ticket.AccountContact.Street2.isEmpty())
                            data_string.append(job.ticket.AccountContact.Street2);
                    }
                    break;
                }
                case TICKET_CONTACT_STREET3:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.Street3 != null && !job.ticket.AccountContact.Street3.isEmpty())
                            data_string.append(job.ticket.AccountContact.Street3);
                    }
                    break;
                }
                case TICKET_CONTACT_CITY:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.City != null && !job.ticket.AccountContact.City.isEmpty())
                            data_string.append(job.ticket.AccountContact.City);
                    }
                    break;
                }
                // The contact state has no enable check: it prints whenever a state ID is set and
                // the States lookup succeeds, and a failed lookup leaves the field empty.
                case TICKET_CONTACT_STATE:
                {
                    if (job.ticket.AccountContact.stateid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.States.Select(job.ticket.AccountContact.stateid, "CODE")[0]);
                    }
                    catch (Exception ex) { }
                    break;
                }
                case TICKET_CONTACT_ZIP:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.Zip != null && !job.ticket.AccountContact.Zip.isEmpty())
                            data_string.append(job.ticket.AccountContact.Zip);
                    }
                    break;
                }
                case TICKET_CONTACT_DOB:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.AccountContact.DateOfBirth != null && !job.ticket.AccountContact.DateOfBirth.isEmpty())
                            data_string.append(job.ticket.AccountContact.DateOfBirth);
                    }
                    break;
                }
                // The precinct description is found by precinct ID and agency ID through a
                // binary-search select on the Precincts table; any failure, including an empty
                // result, empties the field.
                case PRECINCTID:
                {
                    try
                    {
                        data_string.append((String)DataFiles.Precincts.Select(DataFile.BinarySearchComparison.get("PRECINCTID", job.ticket.Location.precinctid, "AGENCYID", job.ticket.agencyid), new String[] { "AGENCYID", "PRECINCTID" }, new String[] { "DESCRIPTION" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("DESCRIPTION").getValue());
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // All three names print the location's bylaw code and are gated on
                // VIOLATION_BY_LAW rather than their own enable flags; BYLAW_DESC uses the same
                // gate for the description column.
                case LOCATION_BYLAW:
                case BYLAWID:
                case BYLAW_CODE:
                {
                    if (!Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW))
                        break;
                    if (job.ticket.Location.bylawid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.ByLaws.Select(job.ticket.Location.bylawid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case BYLAW_DESC:
                {
                    if (!Config.isFieldEnabled(DataFields.VIOLATION_BY_LAW))
                        break;
                    if (job.ticket.Location.bylawid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.ByLaws.Select(job.ticket.Location.bylawid, "DESCRIPTION")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Discount date and amount come from ticket getters; a null discount date prints
                // nothing here.
                case TICKET_DISCOUNT_DATE:
                {
                    if (job.ticket.getDiscountDate() != null)
                    {
                        if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.getDiscountDate()));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.getDiscountDate()));
                    }
                    break;
                }
                // Amounts use the default-locale currency format, so 12.5 prints as "$12.50" under
                // a US default locale.
                case TICKET_DISCOUNT_AMOUNT:
                {
                    if (job.ticket.getDiscountAmount() != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getDiscountAmount()));
                    break;
                }
                case TICKET_DISCOUNTED_AMOUNT:
                {
                    // Prints the amount after the discount, only when a discount exists: 50.00
                    // less a 10.00 discount prints "$40.00" under a US locale.
                    if (job.ticket.getDiscountAmount() != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getAmount().subtract(job.ticket.getDiscountAmount())));
                    break;
                }
                // Uplift date and amount print only for tickets whose amount is above zero; a
                // zero-amount ticket shows neither even when uplift values exist.
                case TICKET_UPLIFT_DATE:
                {
                    if (job.ticket.getAmount().doubleValue() > 0 && job.ticket.getUpliftDate() != null)
                    {
                        if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.getUpliftDate()));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.getUpliftDate()));
                    }
                    break;
                }
                case TICKET_UPLIFT_AMOUNT:
                {
                    if (job.ticket.getAmount().doubleValue() > 0 && job.ticket.getUpliftAmount() != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getUpliftAmount()));
                    break;
                }
                // The without-violation uplift and both second-uplift fields carry no amount check
                // and print whenever their value is non-null.
                case TICKET_UPLIFT_AMOUNT_WO_VIOLATION:
                {
                    if (job.ticket.getUpliftAmountWOViol() != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getUpliftAmountWOViol()));
                    break;
                }
                case TICKET_SECOND_UPLIFT_DATE:
                {
                    if (job.ticket.getSecondUpliftDate() != null)
                    {
                        if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.ticket.getSecondUpliftDate()));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.ticket.getSecondUpliftDate()));
                    }
                    break;
                }
                case TICKET_SECOND_UPLIFT_AMOUNT:
                {
                    if (job.ticket.getSecondUpliftAmount() != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getSecondUpliftAmount()));
                    break;
                }
                case TICKET_SECOND_UPLIFT_AMOUNT_WO_VIOLATION:
                {
                    if (job.ticket.getSecondUpliftAmountWOViol() != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getSecondUpliftAmountWOViol()));
                    break;
                }
                // Prints the full ticket amount as currency with no null check, so the ticket must
                // carry an amount.
                case TICKET_AMOUNT:
                {
                    data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getAmount()));
                    break;
                }
                // Position 1 is a String.format pattern applied to the amount in whole cents as an
                // int: 45.50 with "%08d" prints "00004550". Fractions of a cent are dropped by
                // intValue, and nothing prints without a pattern.
                case TICKET_AMOUNT_FORMATTED:
                {
                    if (processed_arguments.length > 1 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                        data_string.append(String.format(processed_arguments[1], job.ticket.getAmount().multiply(new BigDecimal(100)).intValue()));
                    break;
                }
                // Prints the amount times the decimal in position 0: 20.00 with "1.5" gives
                // "$30.00" under a US locale.
                case TICKET_AMOUNT_MULTIPLIER:
                {
                    if (processed_arguments.length > 0 && processed_arguments[0] != null && !processed_arguments[0].isEmpty())
                    {
                        try { data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getAmount().multiply(new BigDecimal(processed_arguments[0])))); }
                        catch (NumberFormatException ex) { data_string.append(NumberFormat.getCurrencyInstance().format(job.ticket.getAmount())); }
                        build_string = false; // Hands off whitespace!!!
                    }
                    break;
                }
                // The plain, barcode and QR number fields all print the same Number; the barcode
                // and QR ones only when USE_BARCODE or USE_QR_CODE is enabled.
                case TICKET_NUMBER:
                {
                    data_string.append(job.ticket.Number);
                    break;
                }
                case TICKET_BARCODE_NUMBER:
                {
                    if (Config.isFieldEnabled(DataFields.USE_BARCODE))
                        data_string.append(job.ticket.Number);
                    break;
                }
                case TICKET_QR_CODE_NUMBER:
                {
                    if (Config.isFieldEnabled(DataFields.USE_QR_CODE))
                        data_string.append(job.ticket.Number);
                    break;
                }
                // These location fields check their own enable flag first and then require a
                // non-empty value.
                case LOCATION_METER_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Location.MeterNumber != null && !job.ticket.Location.MeterNumber.isEmpty())
                        data_string.append(job.ticket.Location.MeterNumber);
                    break;
                }
                case LOCATION_BLOCK_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Location.BlockNumber != null && !job.ticket.Location.BlockNumber.isEmpty())
                        data_string.append(job.ticket.Location.BlockNumber);
                    break;
                }
                // Both names print the direction code; a failed Directions lookup is ignored,
                // leaving the field empty.
                case LOCATION_DIRECTION:
                case DIRECTIONID:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Location.directionid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Directions.Select(job.ticket.Location.directionid, "CODE")[0]);
                    }
                    catch (Exception ex) { }
                    break;
                }
                // The street has no enable check and prints whenever it is non-empty; the cross
                // streets below need their own flags.
                case LOCATION_STREET:
                {
                    if (job.ticket.Location.Street != null && !job.ticket.Location.Street.isEmpty())
                        data_string.append(job.ticket.Location.Street);
                    break;
                }
                case LOCATION_CROSS_STREET_1:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.Location.crossStreet1 != null && !job.ticket.Location.crossStreet1.isEmpty())
                            data_string.append(job.ticket.Location.crossStreet1);
                    }
                    break;
                }
                case LOCATION_CROSS_STREET_2:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.ticket.Location.crossStreet2 != null && !job.ticket.Location.crossStreet2.isEmpty())
                            data_string.append(job.ticket.Location.crossStreet2);
                    }
                    break;
                }
                // Make code and description print with no enable check; model, color and body type
                // below also need their own field enabled.
                case MAKEID:
                case VEHICLE_MAKE:
                {
                    if (job.ticket.Vehicle.makeid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Makes.Select(job.ticket.Vehicle.makeid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Same Makes lookup as the make code, reading the DESCRIPTION column instead of
                // CODE.
                case VEHICLE_MAKE_DESC:
                {
                    if (job.ticket.Vehicle.makeid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Makes.Select(job.ticket.Vehicle.makeid, "DESCRIPTION")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case MODELID:
                case VEHICLE_MODEL:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Vehicle.modelid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Models.Select(job.ticket.Vehicle.modelid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case COLORID:
                case VEHICLE_COLOR:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Vehicle.colorid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Colors.Select(job.ticket.Vehicle.colorid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case BODYTYPEID:
                case VEHICLE_BODY_TYPE:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Vehicle.bodytypeid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.BodyTypes.Select(job.ticket.Vehicle.bodytypeid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Year is printed through toString; a null year or a disabled field prints
                // nothing.
                case VEHICLE_YEAR:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.Vehicle.year == null)
                        break;
                    data_string.append(job.ticket.Vehicle.year.toString());
                    break;
                }
                case TICKET_PUBLIC_COMMENTS:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.PublicComments == null || job.ticket.PublicComments.isEmpty())
                        break;
                    data_string.append(job.ticket.PublicComments);
                    break;
                }
                // First line of a two-line split of the public comments, gated on
                // TICKET_PUBLIC_COMMENTS. The cut is the first space at index 20 or later if that
                // space is at index 30 or less; otherwise at 30 characters or the text's end,
                // whichever is sooner.
                case TICKET_PUBLIC_COMMENTS_1:
                {
                    if (!Config.isFieldEnabled(DataFields.TICKET_PUBLIC_COMMENTS))
                        break;
                    if (job.ticket.PublicComments == null || job.ticket.PublicComments.isEmpty())
                        break;
                    // The search starts at index 20 so the first line is at least 20 characters
                    // long when a later space exists; a text of 20 characters or fewer gives -1.
                    int index_space_comments = job.ticket.PublicComments.indexOf(" ", 20);
                    int length_comments = job.ticket.PublicComments.length() < 30 ? job.ticket.PublicComments.length() : 30;

                    data_string.append(job.ticket.PublicComments.substring(0, (index_space_comments == -1 || index_space_comments > 30 ? length_comments : index_space_comments)));
                    break;
                }
                case TICKET_PUBLIC_COMMENTS_2:
                {
                    if (!Config.isFieldEnabled(DataFields.TICKET_PUBLIC_COMMENTS))
                        break;
                    if (job.ticket.PublicComments == null || job.ticket.PublicComments.isEmpty())
                        break;
                    int index_space_comments = job.ticket.PublicComments.indexOf(" ", 20);
                    int length_comments = job.ticket.PublicComments.length() < 30 ? job.ticket.PublicComments.length() : 30;

                    if (index_space_comments == -1 && length_comments < 30)
                        break;
                    // A 35-character comment with no space from index 20 on is cut at 30, leaving
                    // its last 5 characters for this line.
                    data_string.append(job.ticket.PublicComments.substring((index_space_comments == -1 || index_space_comments > 30 ? length_comments : index_space_comments)).trim());
                    break;
                }
                case CASE_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.CaseNumber == null || job.ticket.CaseNumber.isEmpty())
                        break;
                    data_string.append(job.ticket.CaseNumber);
                    break;
                }
                // The per-violation text fields share one path: the number in the name picks the
                // ticket's first, second or third violation, its code ID is looked up in the
                // Violations table, and the suffix picks the column. Missing violations print
                // nothing.
                case TICKET_VIOLATIONS_1_DESCRIPTION:
                case TICKET_VIOLATIONS_2_DESCRIPTION:
                case TICKET_VIOLATIONS_3_DESCRIPTION:
                case TICKET_VIOLATIONS_1_DESCRIPTION_1:
                case TICKET_VIOLATIONS_2_DESCRIPTION_1:
                case TICKET_VIOLATIONS_3_DESCRIPTION_1:
                case TICKET_VIOLATIONS_1_DESCRIPTION_2:
                case TICKET_VIOLATIONS_2_DESCRIPTION_2:
                case TICKET_VIOLATIONS_3_DESCRIPTION_2:
                case TICKET_VIOLATIONS_1_SECTION:
                case TICKET_VIOLATIONS_2_SECTION:
                case TICKET_VIOLATIONS_3_SECTION:
                case TICKET_VIOLATIONS_1_CODE:
                case TICKET_VIOLATIONS_2_CODE:
                case TICKET_VIOLATIONS_3_CODE:
                case TICKET_VIOLATIONS_1_ORDINANCE:
                case TICKET_VIOLATIONS_2_ORDINANCE:
                case TICKET_VIOLATIONS_3_ORDINANCE:
                case TICKET_VIOLATIONS_1_INTERFACE_CODE:
                case TICKET_VIOLATIONS_2_INTERFACE_CODE:
                case TICKET_VIOLATIONS_3_INTERFACE_CODE:
                {
                    // Stays null when the chosen violation does not exist, which skips the table
                    // lookup entirely.
                    Integer violation_code_id = null;
                    switch (data_name)
                    {
                        case TICKET_VIOLATIONS_1_DESCRIPTION:
                        case TICKET_VIOLATIONS_1_DESCRIPTION_1:
                        case TICKET_VIOLATIONS_1_DESCRIPTION_2:
                        case TICKET_VIOLATIONS_1_SECTION:
                        case TICKET_VIOLATIONS_1_CODE:
                        case TICKET_VIOLATIONS_1_ORDINANCE:
                        case TICKET_VIOLATIONS_1_INTERFACE_CODE:
                        {
                            if (job.ticket.getViolationsCount() > 0)
                                violation_code_id = job.ticket.getViolation(0).getViolCodeID();
                            break;
                        }
                        case TICKET_VIOLATIONS_2_DESCRIPTION:
                        case TICKET_VIOLATIONS_2_DESCRIPTION_1:
                        case TICKET_VIOLATIONS_2_DESCRIPTION_2:
                        case TICKET_VIOLATIONS_2_SECTION:
                        case TICKET_VIOLATIONS_2_CODE:
                        case TICKET_VIOLATIONS_2_ORDINANCE:
                        case TICKET_VIOLATIONS_2_INTERFACE_CODE:
                        {
                            if (job.ticket.getViolationsCount() > 1)
                                violation_code_id = job.ticket.getViolation(1).getViolCodeID();
                            break;
                        }
                        case TICKET_VIOLATIONS_3_DESCRIPTION:
                        case TICKET_VIOLATIONS_3_DESCRIPTION_1:
                        case TICKET_VIOLATIONS_3_DESCRIPTION_2:
                        case TICKET_VIOLATIONS_3_SECTION:
                        case TICKET_VIOLATIONS_3_CODE:
                        case TICKET_VIOLATIONS_3_ORDINANCE:
                        case TICKET_VIOLATIONS_3_INTERFACE_CODE:
                        {
                            if (job.ticket.getViolationsCount() > 2)
                                violation_code_id = job.ticket.getViolation(2).getViolCodeID();
                            break;
                        }
                    }

                    if (violation_code_id != null)
                    {
                        // Any Violations lookup failure below empties the field instead of
                        // aborting the print.
                        try
                        {
                            switch (data_name)
                            {
                                case TICKET_VIOLATIONS_1_DESCRIPTION:
                                case TICKET_VIOLATIONS_2_DESCRIPTION:
                                case TICKET_VIOLATIONS_3_DESCRIPTION:
                                {
                                    data_string.append(DataFiles.Violations.Select(violation_code_id, "DESCRIPTION")[0]);
                                    break;
                                }
                                case TICKET_VIOLATIONS_1_DESCRIPTION_1:
                                case TICKET_VIOLATIONS_2_DESCRIPTION_1:
                                case TICKET_VIOLATIONS_3_DESCRIPTION_1:
                                {
                                    // DESCRIPTION_1 and DESCRIPTION_2 split the violation
                                    // description into two lines with the same 20-to-30-character
                                    // rule used for public comments.
                                    String violation_desc = (String)DataFiles.Violations.Select(violation_code_id, "DESCRIPTION")[0];
                                    int index_space_comments = violation_desc.indexOf(" ", 20);
                                    int length_comments = violation_desc.length() < 30 ? violation_desc.length() : 30;

                                    data_string.append(violation_desc.substring(0, (index_space_comments == -1 || index_space_comments > 30 ? length_comments : index_space_comments)));
                                    break;
                                }
                                case TICKET_VIOLATIONS_1_DESCRIPTION_2:
                                case TICKET_VIOLATIONS_2_DESCRIPTION_2:
                                case TICKET_VIOLATIONS_3_DESCRIPTION_2:
                                {
                                    String violation_desc = (String)DataFiles.Violations.Select(violation_code_id, "DESCRIPTION")[0];
                                    int index_space_comments = violation_desc.indexOf(" ", 20);
                                    int length_comments = violation_desc.length() < 30 ? violation_desc.length() : 30;

                                    if (index_space_comments == -1 && length_comments < 30)
                                        break;
                                    data_string.append(violation_desc.substring((index_space_comments == -1 || index_space_comments > 30 ? length_comments : index_space_comments)).trim());
                                    break;
                                }
                                case TICKET_VIOLATIONS_1_SECTION:
                                case TICKET_VIOLATIONS_2_SECTION:
                                case TICKET_VIOLATIONS_3_SECTION:
                                {
                                    data_string.append(DataFiles.Violations.Select(violation_code_id, "SECTION")[0]);
                                    break;
                                }
                                case TICKET_VIOLATIONS_1_CODE:
                                case TICKET_VIOLATIONS_2_CODE:
                                case TICKET_VIOLATIONS_3_CODE:
                                {
                                    data_string.append(DataFiles.Violations.Select(violation_code_id, "CODE")[0]);
                                    break;
                                }
                                case TICKET_VIOLATIONS_1_ORDINANCE:
                                case TICKET_VIOLATIONS_2_ORDINANCE:
                                case TICKET_VIOLATIONS_3_ORDINANCE:
                                {
                                    data_string.append(DataFiles.Violations.Select(violation_code_id, "ORDINANCE")[0]);
                                    break;
                                }
                                case TICKET_VIOLATIONS_1_INTERFACE_CODE:
                                case TICKET_VIOLATIONS_2_INTERFACE_CODE:
                                case TICKET_VIOLATIONS_3_INTERFACE_CODE:
                                {
                                    data_string.append(DataFiles.Violations.Select(violation_code_id, "INTERFACECODE")[0]);
                                    break;
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            data_string = new StringBuilder();
                        }
                    }
                    break;
                }
                // Violation amounts come from the violation objects, not the Violations table, and
                // print as currency; a missing violation or null amount prints nothing.
                case TICKET_VIOLATIONS_1_AMOUNT:
                case TICKET_VIOLATIONS_2_AMOUNT:
                case TICKET_VIOLATIONS_3_AMOUNT:
                {
                    BigDecimal violation_amount = null;
                    switch (data_name)
                    {
                        case TICKET_VIOLATIONS_1_AMOUNT:
                        {
                            if (job.ticket.getViolationsCount() > 0)
                                violation_amount = job.ticket.getViolation(0).getAmount();
                            break;
                        }
                        case TICKET_VIOLATIONS_2_AMOUNT:
                        {
                            if (job.ticket.getViolationsCount() > 1)
                                violation_amount = job.ticket.getViolation(1).getAmount();
                            break;
                        }
                        case TICKET_VIOLATIONS_3_AMOUNT:
                        {
                            if (job.ticket.getViolationsCount() > 2)
                                violation_amount = job.ticket.getViolation(2).getAmount();
                            break;
                        }
                    }

                    if (violation_amount != null)
                        data_string.append(NumberFormat.getCurrencyInstance().format(violation_amount));
                    break;
                }
                // Observations come from the job rather than the ticket and are indexed 0 to 2 by
                // the number in the name; fewer observations print nothing for the higher numbers.
                case TICKET_OBSERVATIONS_1_DATE:
                case TICKET_OBSERVATIONS_2_DATE:
                case TICKET_OBSERVATIONS_3_DATE:
                case TICKET_OBSERVATIONS_1_PUBLIC_COMMENT:
                case TICKET_OBSERVATIONS_2_PUBLIC_COMMENT:
                case TICKET_OBSERVATIONS_3_PUBLIC_COMMENT:
                {
                    Observation[] observations = job.observations;
                    // The configured date pattern is the default, replaced by position 1 when that
                    // is present and non-empty.
                    SimpleDateFormat dateformat = new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault());
                    if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                        dateformat = new SimpleDateFormat(processed_arguments[1], Locale.getDefault());
                    switch (data_name)
                    {
                        case TICKET_OBSERVATIONS_1_DATE:
                        {
                            // A null observation date makes format throw, which is caught and
                            // leaves the field empty.
                            if (observations.length >= 1)
                                try { data_string.append(dateformat.format(observations[0].observation_date)); } catch (Exception ex) { data_string = new StringBuilder(); }
                            break;
                        }
                        case TICKET_OBSERVATIONS_2_DATE:
                        {
                            if (observations.length >= 2)
                                try { data_string.append(dateformat.format(observations[1].observation_date)); } catch (Exception ex) { data_string = new StringBuilder(); }
                            break;
                        }
                        case TICKET_OBSERVATIONS_3_DATE:
                        {
                            if (observations.length >= 3)
                                try { data_string.append(dateformat.format(observations[2].observation_date)); } catch (Exception ex) { data_string = new StringBuilder(); }
                            break;
                        }
                        case TICKET_OBSERVATIONS_1_PUBLIC_COMMENT:
                        {
                            if (observations.length >= 1)
                                try { data_string.append(observations[0].public_comment); } catch (Exception ex) { data_string = new StringBuilder(); }
                            break;
                        }
                        case TICKET_OBSERVATIONS_2_PUBLIC_COMMENT:
                        {
                            if (observations.length >= 2)
                                try { data_string.append(observations[1].public_comment); } catch (Exception ex) { data_string = new StringBuilder(); }
                            break;
                        }
                        case TICKET_OBSERVATIONS_3_PUBLIC_COMMENT:
                        {
                            if (observations.length >= 3)
                                try { data_string.append(observations[2].public_comment); } catch (Exception ex) { data_string = new StringBuilder(); }
                            break;
                        }
                    }
                    break;
                }
                // Prints the ticket's CPI choice when its field is enabled. Without a position 1
                // argument it prints "Owner" for OWNER and "Vehicle" for any other value.
                case TICKET_CPI_OPTION:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.ticket.CPI == null)
                        break;
                    // With "SPACE_O" or "SPACE_V" in position 1 (any case), a single space prints
                    // only when CPI is OWNER or VEHICLE respectively; other position 1 values
                    // print nothing.
                    if (processed_arguments.length >= 2)
                    {
                        if (processed_arguments[1].equalsIgnoreCase("SPACE_O"))
                        {
                            if (job.ticket.CPI == CPIValues.OWNER)
                                data_string.append(" ");
                        }
                        else if (processed_arguments[1].equalsIgnoreCase("SPACE_V"))
                        {
                            if (job.ticket.CPI == CPIValues.VEHICLE)
                                data_string.append(" ");
                        }
                        // Clearing build_string keeps the lone space: the final check then tests
                        // the untrimmed value, so " " is returned instead of being trimmed to
                        // empty and turned into null.
                        build_string = false;
                    }
                    else
                    {
                        data_string.append(job.ticket.CPI == CPIValues.OWNER ? "Owner" : "Vehicle");
                    }
                    break;
                }
                // When a web URL is configured and QR codes are enabled, the URL from
                // PrintUtils.getAIMSWebTicketURL is returned straight away, skipping the
                // width/range step; otherwise the field is empty.
                case QR_CODE_TICKET_URL:
                {
                    if (Config.getAIMSWebURL() != null && !Config.getAIMSWebURL().isEmpty() && Config.isFieldEnabled(DataFields.USE_QR_CODE))
                        return PrintUtils.getAIMSWebTicketURL(job);
                    break;
                }
                // The fixed label is returned directly under the same two conditions, untouched by
                // padding or trimming.
                case PAY_ONLINE_TEXT:
                {
                    if (Config.getAIMSWebURL() != null && !Config.getAIMSWebURL().isEmpty() && Config.isFieldEnabled(DataFields.USE_QR_CODE))
                        return "Pay Online";
                    break;
                }
                // Appends whatever CustomLuhnMod10CheckDigit.GenerateCheckCharacter returns for
                // the ticket number; the width step still applies afterward.
                case TICKET_NUMBER_CHECK_DIGIT:
                {
                    data_string.append(new CustomLuhnMod10CheckDigit().GenerateCheckCharacter(job.ticket.Number));
                    break;
                }
                // Position 0 names a setting whose VALUE column from the AIMSSettings table is
                // printed. Without a name nothing is looked up and build_string stays set.
                case SETTINGS:
                {
                    if (processed_arguments.length > 0 && processed_arguments[0] != null && !processed_arguments[0].isEmpty())
                    {
                        try
                        {
                            // Select on the code returns the CODE, DESCRIPTION and VALUE columns;
                            // only the first row's VALUE is used, and no rows means nothing
                            // prints.
                            DataFile.DataFileTable settings = DataFiles.AIMSSettings.Select(processed_arguments[0], new String[] { "CODE", "DESCRIPTION", "VALUE" });
                            if (settings.rows.length > 0)
                                data_string.append(settings.rows[0].getField("VALUE").getValue());
                            // build_string is cleared on success and failure alike because
                            // position 0 held the setting name, not a width; a DataFileException
                            // just leaves the field empty.
                            build_string = false;
                        }
                        catch (DataFileException ex)
                        {
                            build_string = false;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else if (job.report != null)
        {
            // Reports are keyed by the underscored name itself with no DataFields conversion, so
            // any name the report contains can print, and absent names print nothing.
            if (job.report.Contains(datafield_name))
            {
                Object value = job.report.getValue(datafield_name);
                // The value's runtime type picks the format: non-empty strings as they are,
                // BigDecimal as currency, Date through the position 1 pattern or the configured
                // format, anything else through toString; a null value prints nothing.
                if (value instanceof String)
                {
                    if (!((String) value).isEmpty())
                        data_string.append(value.toString());
                }
                else if (value instanceof BigDecimal)
                {
                    data_string.append(NumberFormat.getCurrencyInstance().format((BigDecimal) value));
                }
                else if (value instanceof Date)
                {
                    if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                        data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format((Date) value));
                    else
                        data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format((Date) value));
                }
                else if (value != null)
                {
                    data_string.append(value.toString());
                }
            }
        }
        else if (job.permit != null)
        {
            // Permit jobs switch on the same enum, so an unknown name throws here as well.
            DataFields data_name = Enum.valueOf(DataFields.class, datafield_name);
            switch (data_name)
            {
                case PERMIT_NUMBER:
                {
                    data_string.append(job.permit.Number);
                    break;
                }
                case PERMIT_BARCODE_NUMBER:
                {
                    if (Config.isFieldEnabled(DataFields.USE_BARCODE))
                        data_string.append(job.permit.Number);
                    break;
                }
                case PERMIT_QR_CODE_NUMBER:
                {
                    if (Config.isFieldEnabled(DataFields.USE_QR_CODE))
                        data_string.append(job.permit.Number);
                    break;
                }
                // Permit type, location and event names are resolved through EventLookup; a null
                // ID prints an empty string.
                case PTYPEID:
                {
                    data_string.append(job.permit.ptypeid != null ? EventLookup.getPermitTypeName(job.permit.ptypeid) : "");
                    break;
                }
                // The amount starts at zero, so a permit without a type prints a zero currency
                // amount, "$0.00" under a US locale, rather than nothing.
                case PERMIT_AMOUNT:
                {
                    BigDecimal amount = new BigDecimal(0);
                    if (job.permit.ptypeid != null)
                        amount = EventLookup.getPermitAmount(job.permit.ptypeid);
                    data_string.append(NumberFormat.getCurrencyInstance().format(amount));
                    break;
                }
                case PLOCSECID:
                {
                    data_string.append(job.permit.plocsecid != null ? EventLookup.getLocationDescription(job.permit.plocsecid) : "");
                    break;
                }
                case PERMIT_CREATION_DATE:
                {
                    if (job.permit.CreationDate != null)
                    {
                        if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.permit.CreationDate));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.permit.CreationDate));
                    }
                    break;
                }
                case PERMIT_PAYMENT_METHOD:
                {
                    data_string.append(job.permit.PaymentType);
                    break;
                }
                case PERMIT_EVENT_NAME:
                case EVENTID:
                {
                    data_string.append(job.permit.eventid != null ? EventLookup.getEventName(job.permit.eventid) : "");
                    break;
                }
                case PERMIT_EVENT_NUM:
                {
                    data_string.append(job.permit.eventid != null ? EventLookup.getEventNumber(job.permit.eventid) : "");
                    break;
                }
                // A permit without an event prints nothing, while an event whose start-date lookup
                // returns null prints "N/A".
                case PERMIT_EVENT_START_DATE:
                {
                    if (job.permit.eventid == null)
                        break;
                    if (EventLookup.getEventStartDate(job.permit.eventid) != null)
                    {
                        Date start_date = EventLookup.getEventStartDate(job.permit.eventid);
                        if (start_date != null)
                        {
                            if (processed_arguments.length >= 2 && !StringUtils.isNullOrEmpty(processed_arguments[1]))
                                data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(start_date));
                            else
                                data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(start_date));
                        }
                    }
                    else
                    {
                        data_string.append("N/A");
                    }
                    break;
                }
                case PERMIT_EVENT_END_DATE:
                {
                    if (job.permit.eventid == null)
                        break;
                    if (EventLookup.getEventEndDate(job.permit.eventid) != null)
                    {
                        Date end_date = EventLookup.getEventEndDate(job.permit.eventid);
                        if (end_date != null)
                        {
                            if (processed_arguments.length >= 2 && !StringUtils.isNullOrEmpty(processed_arguments[1]))
                                data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(end_date));
                            else
                                data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(end_date));
                        }
                    }
                    else
                    {
                        data_string.append("N/A");
                    }
                    break;
                }
                // Card fields need both the card result and its card object; the number printed is
                // the masked form from getMaskedCardNumber.
                case PERMIT_CREDIT_CARD_TYPE:
                {
                    if (job.permit.CreditCardResult != null && job.permit.CreditCardResult.CreditCard != null && !StringUtils.isNullOrEmpty(job.permit.CreditCardResult.CreditCard.getCardType()))
                        data_string.append(job.permit.CreditCardResult.CreditCard.getCardType());
                    break;
                }
                case PERMIT_CREDIT_CARD_NUMBER:
                {
                    if (job.permit.CreditCardResult != null && job.permit.CreditCardResult.CreditCard != null && !StringUtils.isNullOrEmpty(job.permit.CreditCardResult.CreditCard.getMaskedCardNumber()))
                        data_string.append(job.permit.CreditCardResult.CreditCard.getMaskedCardNumber());
                    break;
                }
                case PERMIT_CREDIT_CARD_EXP_DATE:
                {
                    if (job.permit.CreditCardResult != null && job.permit.CreditCardResult.CreditCard != null && job.permit.CreditCardResult.CreditCard.CardExpDate != null)
                    {
                        if (processed_arguments.length >= 2 && !StringUtils.isNullOrEmpty(processed_arguments[1]))
                            data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.permit.CreditCardResult.CreditCard.CardExpDate));
                        else
                            data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.permit.CreditCardResult.CreditCard.CardExpDate));
                    }
                    break;
                }
                // The card note prints the transaction ID; it and the authorization code need only
                // the result object, not the card.
                case PERMIT_CREDIT_CARD_NOTE:
                {
                    if (job.permit.CreditCardResult != null && !StringUtils.isNullOrEmpty(job.permit.CreditCardResult.TransactionID))
                        data_string.append(job.permit.CreditCardResult.TransactionID);
                    break;
                }
                case PERMIT_CREDIT_CARD_AUTHORIZATION:
                {
                    if (job.permit.CreditCardResult != null && !StringUtils.isNullOrEmpty(job.permit.CreditCardResult.AuthCode))
                        data_string.append(job.permit.CreditCardResult.AuthCode);
                    break;
                }
                default:
                    break;
            }
        }
        else if (job.tow != null)
        {
            // Tow jobs switch on the same enum; several cases mirror ticket ones but read job.tow
            // and apply their own choice of enable checks.
            DataFields data_name = Enum.valueOf(DataFields.class, datafield_name);
            switch (data_name)
            {
                // Looks up the tow's issuing badge number with the tow's agency ID, using the same
                // table and failure handling as the ticket version.
                case BADGEID:
                {
                    if (job.tow.badgeid == null)
                        break;
                    int agencyid = job.tow.agencyid;
                    int badgeid = job.tow.badgeid;
                    try
                    {
                        data_string.append(DataFiles.BadgeNumbers.Select(DataFile.BinarySearchComparison.get("AGENCYID", agencyid, "BADGEID", badgeid), new String[] { "AGENCYID", "BADGEID" }, new String[] { "BADGENUMBER" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("BADGENUMBER").getValue().toString());
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case TOW_NUMBER:
                {
                    data_string.append(job.tow.Number);
                    break;
                }
                // Tow date with the usual position 1 pattern; TowDate is formatted without a null
                // check, so it must be set.
                case TOW_ISSUE_DATE_TIME:
                {
                    if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                        data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.tow.TowDate));
                    else
                        data_string.append(new SimpleDateFormat(Config.getDateFormat(), Locale.getDefault()).format(job.tow.TowDate));
                    break;
                }
                case PERMIT_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.PermitNumber != null && !job.tow.PermitNumber.isEmpty())
                        data_string.append(job.tow.PermitNumber);
                    break;
                }
                // Unlike the ticket branch, plate number and state here each require their own
                // enable flag.
                case PLATE_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.Vehicle.PlateNumber != null && !job.tow.Vehicle.PlateNumber.isEmpty())
                        data_string.append(job.tow.Vehicle.PlateNumber);
                    break;
                }
                case STATEID:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.Vehicle.PlateNumber != null && !job.tow.Vehicle.PlateNumber.isEmpty() && job.tow.Vehicle.stateid != null)
                    {
                        try
                        {
                            data_string.append(DataFiles.States.Select(job.tow.Vehicle.stateid, "CODE")[0]);
                        }
                        catch (Exception ex) { }
                    }
                    break;
                }
                // Precinct description for the tow location, with the same lookup shape and
                // failure handling as for tickets.
                case PRECINCTID:
                {
                    try
                    {
                        data_string.append((String)DataFiles.Precincts.Select(DataFile.BinarySearchComparison.get("PRECINCTID", job.tow.Location.precinctid, "AGENCYID", job.tow.agencyid), new String[] { "AGENCYID", "PRECINCTID" }, new String[] { "DESCRIPTION" }, DataFile.NO_ROW_FILTER, -1).rows[0].getField("DESCRIPTION").getValue());
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Street is appended without an emptiness check, unlike the meter and block
                // numbers below.
                case LOCATION_STREET:
                {
                    data_string.append(job.tow.Location.Street);
                    break;
                }
                case LOCATION_METER_NUMBER:
                {
                    if (job.tow.Location.MeterNumber != null && !job.tow.Location.MeterNumber.isEmpty())
                        data_string.append(job.tow.Location.MeterNumber);
                    break;
                }
                case LOCATION_BLOCK_NUMBER:
                {
                    if (job.tow.Location.BlockNumber != null && !job.tow.Location.BlockNumber.isEmpty())
                        data_string.append(job.tow.Location.BlockNumber);
                    break;
                }
                case LOCATION_DIRECTION:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.Location.directionid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Directions.Select(job.tow.Location.directionid, "CODE")[0]);
                    }
                    catch (Exception ex) { }
                    break;
                }
                case CASE_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.CaseNumber != null && !job.tow.CaseNumber.isEmpty())
                        data_string.append(job.tow.CaseNumber);
                    break;
                }
                case VEHICLE_VIN:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.tow.Vehicle.getVIN() != null && !job.tow.Vehicle.getVIN().isEmpty())
                            data_string.append(job.tow.Vehicle.getVIN());
                    }
                    break;
                }
                case VEHICLE_VIN4:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.tow.Vehicle.VIN4 != null && !job.tow.Vehicle.VIN4.isEmpty())
                            data_string.append(job.tow.Vehicle.VIN4);
                    }
                    break;
                }
                case VEHICLE_REGISTRATION_EXPIRATION_DATE:
                {
                    if (Config.isFieldEnabled(data_name))
                    {
                        if (job.tow.Vehicle.RegExpDate != null)
                        {
                            if (processed_arguments.length >= 2 && processed_arguments[1] != null && !processed_arguments[1].isEmpty())
                                data_string.append(new SimpleDateFormat(processed_arguments[1], Locale.getDefault()).format(job.tow.Vehicle.RegExpDate));
                            else
                                data_string.append(new SimpleDateFormat(Config.getRegExpDateFormat(), Locale.getDefault()).format(job.tow.Vehicle.RegExpDate));
                        }
                    }
                    break;
                }
                case MAKEID:
                case VEHICLE_MAKE:
                {
                    if (job.tow.Vehicle.makeid == null)
                        break;
                    try
                    {
                        // Only DataFileException is absorbed here, so other failures propagate out
                        // of Process instead of emptying the field.
                        data_string.append(DataFiles.Makes.Select(job.tow.Vehicle.makeid.intValue(), "CODE")[0]);
                    }
                    catch (DataFileException ex) { }
                    break;
                }
                case MODELID:
                case VEHICLE_MODEL:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.Vehicle.modelid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Models.Select(job.tow.Vehicle.modelid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case COLORID:
                case VEHICLE_COLOR:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.Vehicle.colorid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.Colors.Select(job.tow.Vehicle.colorid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                // Body type has no enable check in the tow branch, unlike model and color.
                case BODYTYPEID:
                case VEHICLE_BODY_TYPE:
                {
                    if (job.tow.Vehicle.bodytypeid == null)
                        break;
                    try
                    {
                        data_string.append(DataFiles.BodyTypes.Select(job.tow.Vehicle.bodytypeid, "CODE")[0]);
                    }
                    catch (Exception ex)
                    {
                        data_string = new StringBuilder();
                    }
                    break;
                }
                case VEHICLE_YEAR:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.Vehicle.year == null)
                        break;
                    data_string.append(job.tow.Vehicle.year.toString());
                    break;
                }
                // Reason, company name and phone number come from TowLookup by the tow's stored
                // IDs and are appended as returned.
                case TOW_REASON_NAME:
                {
                    data_string.append(TowLookup.getTowReason(job.tow.towreasonid));
                    break;
                }
                case TOW_COMPANY_NAME:
                {
                    data_string.append(TowLookup.getTowCompany(job.tow.towcompanyid));
                    break;
                }
                // Prints the company contact text on one line. When it contains a newline, the
                // newline becomes a space and position 0 is replaced so the range step keeps only
                // the text before it.
                case TOW_COMPANY_CONTACT_INFO:
                {
                    String contactInfo = TowLookup.getTowCompanyContactInfo(job.tow.towcompanyid);
                    int newlineCharIndex = contactInfo.indexOf("\n");
                    if ( newlineCharIndex != -1 )
                    {
                        // Set initial arguments for half of contact info
                        contactInfo = contactInfo.replaceAll("\n", " ");
                        // Example: "Tow desk\nOpen daily" has its newline at 8, giving "0,8:12";
                        // the window 8..12 starts with the space that replaced the newline, so the
                        // end lands at 8 and the result is "Tow desk".
                        processed_arguments = new String[] {
                            "0," + newlineCharIndex + ":" + (newlineCharIndex + 4)
                        };
                    }
                    data_string.append(contactInfo);
                    break;
                }
                // Prints the text after the first line break: with one newline the rest of the
                // text, with two or more the middle part between the first and last newline. With
                // no newline nothing prints.
                case TOW_COMPANY_CONTACT_INFO_BR1:
                {
                    String contactInfo = TowLookup.getTowCompanyContactInfo(job.tow.towcompanyid);
                    int newlineCharIndex1 = contactInfo.indexOf("\n");
                    int newlineCharIndex2 = contactInfo.lastIndexOf("\n");
                    if (newlineCharIndex2 != -1)
                    {
                        // Set initial arguments for paragraph of text
                        int secondNewLineCharIndex = contactInfo.indexOf("\n", contactInfo.indexOf("\n") + 1);
                        if ( secondNewLineCharIndex <= 0 )
                        {
                            contactInfo = contactInfo.replaceAll("\n", " ");
                            // Example: "Tow desk\nOpen daily" gives "8:12,100": the start window
                            // begins at the space at 8 and the end 100 lies past the text, so
                            // everything from 8 on is kept and trimmed to "Open daily".
                            processed_arguments = new String[] {
                                newlineCharIndex2 + ":" + (newlineCharIndex2 + 4) + ",100"
                            };
                        }
                        else
                        {
                            contactInfo = contactInfo.replaceAll("\n", " ");
                            // With newlines at, say, 10 and 22, the spec "10:14,22" starts at the
                            // first break and ends at the last, so only the middle line remains
                            // after trimming.
                            processed_arguments = new String[] {
                                newlineCharIndex1 + ":" + (newlineCharIndex1 + 4) + "," + newlineCharIndex2
                            };
                        }
                        data_string.append(contactInfo);
                    }
                    break;
                }
                // Prints only when at least two newlines exist, keeping the text after the last
                // one with the same start-window spec; with fewer newlines nothing prints.
                case TOW_COMPANY_CONTACT_INFO_BR2:
                {
                    String contactInfo = TowLookup.getTowCompanyContactInfo(job.tow.towcompanyid);
                    int secondNewLineCharIndex = contactInfo.indexOf("\n", contactInfo.indexOf("\n") + 1);
                    if ( secondNewLineCharIndex > 0 )
                    {
                        int newlineCharIndex2 = contactInfo.lastIndexOf("\n");

                        contactInfo = contactInfo.replaceAll("\n", " ");
                        processed_arguments = new String[] {
                            newlineCharIndex2 + ":" + (newlineCharIndex2 + 4) + ",100"
                        };
                        data_string.append(contactInfo);
                    }
                    break;
                }
                case TOW_COMPANY_PHONE_NUMBER:
                {
                    data_string.append(TowLookup.getTowCompanyPhoneNumber(job.tow.towcompanyid));
                    break;
                }
                case TOW_COMMENTS:
                {
                    if (job.tow.Comments != null)
                    {
                        data_string.append(job.tow.Comments);
                    }
                    break;
                }
                case STATUSID:
                {
                    data_string.append(job.tow.statusid);
                    break;
                }
                case RELEASE_OFFICE_NAME:
                {
                    if (job.tow.ro_name != null)
                    {
                        data_string.append(job.tow.ro_name);
                    }
                    break;
                }
                // The release-office lines repeat the contact-info splitting on ro_address: this
                // one keeps the first line, or the whole address when it has no newline; a null
                // address prints nothing.
                case RELEASE_OFFICE_ADDRESS_BR1:
                {
                    if (job.tow.ro_address != null)
                    {
                        String contactInfo = job.tow.ro_address;
                        int newlineCharIndex = job.tow.ro_address.indexOf("\n");
                        if (newlineCharIndex != -1)
                        {
                            contactInfo = job.tow.ro_address.replaceAll("\n", " ");
                            processed_arguments = new String[] {
                                "0," + newlineCharIndex + ":" + (newlineCharIndex + 4)
                            };
                        }
                        data_string.append(contactInfo);
                    }
                    break;
                }
                // Middle or second part of the release-office address, built exactly as
                // TOW_COMPANY_CONTACT_INFO_BR1 builds its part.
                case RELEASE_OFFICE_ADDRESS_BR2:
                {
                    if (job.tow.ro_address != null)
                    {
                        int newlineCharIndex1 = job.tow.ro_address.indexOf("\n");
                        int newlineCharIndex2 = job.tow.ro_address.lastIndexOf("\n");
                        if (newlineCharIndex2 != -1)
                        {
                            String contactInfo;
                            // Set initial arguments for paragraph of text
                            int secondNewLineCharIndex = job.tow.ro_address.indexOf("\n", job.tow.ro_address.indexOf("\n") + 1);
                            if ( secondNewLineCharIndex <= 0 )
                            {
                                contactInfo = job.tow.ro_address.replaceAll("\n", " ");
                                processed_arguments = new String[] {
                                    newlineCharIndex2 + ":" + (newlineCharIndex2 + 4) + ",100"
                                };
                            }
                            else
                            {
                                contactInfo = job.tow.ro_address.replaceAll("\n", " ");
                                processed_arguments = new String[] {
                                    newlineCharIndex1 + ":" + (newlineCharIndex1 + 4) + "," + newlineCharIndex2
                                };
                            }
                            data_string.append(contactInfo);
                        }
                    }
                    break;
                }
                // Prints only when ro_address has at least two newlines, keeping the text after
                // the last one.
                case RELEASE_OFFICE_ADDRESS_BR3:
                {
                    if (job.tow.ro_address != null)
                    {
                        int secondNewLineCharIndex = job.tow.ro_address.indexOf("\n", job.tow.ro_address.indexOf("\n") + 1);
                        if ( secondNewLineCharIndex > 0 )
                        {
                            int newlineCharIndex2 = job.tow.ro_address.lastIndexOf("\n");

                            String contactInfo = job.tow.ro_address.replaceAll("\n", " ");
                            processed_arguments = new String[] {
                                newlineCharIndex2 + ":" + (newlineCharIndex2 + 4) + ",100"
                            };
                            data_string.append(contactInfo);
                        }
                    }
                    break;
                }
                case TOW_DRIVER_NAME:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.TowDriverName != null && !job.tow.TowDriverName.isEmpty())
                        data_string.append(job.tow.TowDriverName);
                    break;
                }
                case VEHICLE_STOCK_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.StockNumber != null && !job.tow.StockNumber.isEmpty())
                        data_string.append(job.tow.StockNumber);
                    break;
                }
                case TOW_SERIAL_NUMBER:
                {
                    if (!Config.isFieldEnabled(data_name))
                        break;
                    if (job.tow.SerialNumber != null && !job.tow.SerialNumber.isEmpty())
                        data_string.append(job.tow.SerialNumber);
                    break;
                }
                // On falling through, data_name is still PAY_ONLINE_TEXT, so the enable check
                // below tests PAY_ONLINE_TEXT rather than OFFICER_SIGNATURE.
                case PAY_ONLINE_TEXT:
                {
                    if (Config.getAIMSWebURL() != null && !Config.getAIMSWebURL().isEmpty() && Config.isFieldEnabled(DataFields.USE_QR_CODE))
                        return "Pay Online";
                    // otherwise handled like the signature field
                }
                case OFFICER_SIGNATURE:
                {
                    if (job.tow.badgeid == null || !Config.isFieldEnabled(data_name))
                        break;
                    // Tow signatures are read from the temp directory as the tow number with a
                    // .sgn extension, not from the signatures directory used for tickets; sizing
                    // arguments and defaults match the ticket signature.
                    File sign_file = new File(AIMSMobile.tempDir, job.tow.Number + ".sgn");
                    if (sign_file.exists())
                    {
                        int width = 200;
                        int height = 87;
                        int threshold = 0;
                        int dither = 0;
                        try
                        {
                            if (processed_arguments.length > 0 && processed_arguments[0] != null)
                                width = Integer.parseInt(processed_arguments[0]);
                            if (processed_arguments.length > 1 && processed_arguments[1] != null)
                                height = Integer.parseInt(processed_arguments[1]);
                            if (processed_arguments.length > 2 && processed_arguments[2] != null)
                                threshold = Integer.parseInt(processed_arguments[2]);
                            if (processed_arguments.length > 3 && processed_arguments[3] != null)
                                dither = Integer.parseInt(processed_arguments[3]);
                        }
                        catch (Exception e)
                        {
                            width = 200;
                            height = 87;
                            threshold = 0;
                        }
                        data_string.append(PrintUtils.getBitmapBytes(sign_file, width, height, threshold, dither));
                        build_string = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Shared formatting step: with build_string set and a non-empty position 0, a value
        // containing a comma is read as a start,end range and anything else as a fixed width.
        String datafield_value = data_string.toString();
        if (build_string && processed_arguments.length > 0 && processed_arguments[0] != null && !processed_arguments[0].isEmpty())
        {
            if (processed_arguments[0].contains(","))
            {
                // A value with a trailing comma such as "5," splits into one element, so the field
                // is left unchanged.
                String[] ranges = processed_arguments[0].split(",");
                if (ranges.length > 1)
                {
                    int start = -1;
                    int finish = -1;
                    // A start written s:f starts at the first space in the window s..f so the text
                    // begins on a word break, or at f if there is none; a value too short to reach
                    // f starts at its own length, which then returns null.
                    if (ranges[0].contains(":"))
                    {
                        String[] start_ints = ranges[0].split(":");
                        start = Integer.parseInt(start_ints[0]);
                        finish = Integer.parseInt(start_ints[1]);
                        if (datafield_value.length() > finish)
                        {
                            // Example: "Hello big world" with start "3:9" takes substring "lo
                            // big", finds the space at 2, and starts at 5, so the kept text begins
                            // " big world" before trimming.
                            int space_index = datafield_value.substring(start, finish).indexOf(" ");
                            if (space_index == -1)
                                start = finish;
                            else
                                start += space_index;
                        }
                        else if (datafield_value.length() > start)
                        {
                            start = datafield_value.length();
                        }
                    }
                    else
                    {
                        start = Integer.parseInt(ranges[0]);
                    }
                    // The end is re-read from the second element; the finish set while reading a
                    // start window is discarded here.
                    finish = -1;

                    // An end written f:e cuts at the first space in f..e, or at e if there is
                    // none; when the value ends inside that window the end becomes its length.
                    if (ranges[1].contains(":"))
                    {
                        String[] finish_ints = ranges[1].split(":");
                        finish = Integer.parseInt(finish_ints[0]);
                        int end = Integer.parseInt(finish_ints[1]);
                        if (datafield_value.length() > end)
                        {
                            // Example: "The quick brown fox jumps over lazy dog" with "0,20:30"
                            // finds a space 5 into "jumps over", so the end is 25 and the result
                            // is "The quick brown fox jumps".
                            int space_index = datafield_value.substring(finish, end).indexOf(" ");
                            if (space_index == -1)
                                finish = end;
                            else
                                finish += space_index;
                        }
                        else if (datafield_value.length() > finish)
                        {
                            finish = datafield_value.length();
                        }
                    }
                    else
                    {
                        finish = Integer.parseInt(ranges[1]);
                    }
                    // A start at or past the value's length, or an end not after the start,
                    // returns null at once; an end past the text means to the end. Both forms are
                    // trimmed: "ABCDEFG" with "2,5" gives "CDE", with "2,50" gives "CDEFG".
                    if (datafield_value.length() > start && finish > start)
                    {
                        if (datafield_value.length() > finish)
                            datafield_value = datafield_value.substring(start, finish).trim();
                        else
                            datafield_value = datafield_value.substring(start).trim();
                    }
                    else
                        return null;
                }
            }
            else
            {
                // A plain number is a fixed width: shorter values are right-padded with spaces and
                // longer ones cut, so width 6 turns "AB" into "AB    " and "ABCDEFGH" into
                // "ABCDEF". A non-numeric value throws NumberFormatException.
                int size = Integer.parseInt(processed_arguments[0].trim());
                if (datafield_value.length() < size)
                {
                    while (datafield_value.length() < size)
                        datafield_value = datafield_value.concat(" ");
                }
                else if (data_string.length() > size)
                {
                    // data_string still holds the unmodified text here, so its length equals that
                    // of datafield_value at this point.
                    datafield_value = datafield_value.substring(0, size);
                }
            }
        }
        // Blank results become null, tested on the trimmed value when build_string is set and on
        // the raw value otherwise. The value returned is never trimmed, so padding added above
        // survives, and a padded empty field still returns null.
        return (!build_string ? datafield_value : datafield_value.trim()).isEmpty() ? null : datafield_value;
    }
}
