package com.garroro.aimsmobile.algorithms;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.data.PermitLookupData;
import com.garroro.aimsmobile.special_events.PermitCheckins;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.XmlDataFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Looks up permits by number or by vehicle, preferring the online API and falling back to local
 * permits and check-in records, and records check-in validations.
 */
public class ValidatePermit
{
    /**
     * Looks up valid AAIMS records of the permit number. If no valid records are found, an empty array is
     * returned. If the api connection fails, the data may not be complete, and we'll fall back to the local stash.
     * @param permitNumber the permit number to look up
     * @param eventid he event that the records must be valid on
     * @param ptypeid the permit type that the parking rights must be on
     * @param plocsecid the permit location/section that the parking rights must be on
     * @return the permit records that were found in the database, limited to those matching the event, permit type, and permit location/section. If no valid records are found, an empty array is
     * returned.
     */
    public static PermitLookupData LookupPermitNumber(String permitNumber, int eventid, int ptypeid, int plocsecid)
    {
        // Becomes true once the API call returns without a connect failure, even if it returned
        // null and the local records below end up being used.
        boolean fromonline = false;
        Permit[] permits = null;
        try
        {
            AIMSAPI api = new AIMSAPI(AIMSMobile.context);
            RealtimePermit[] ps = api.LookupPermit(permitNumber);
            if (ps != null) permits = Permit.CreatePermits(ps);
            fromonline = true;
        }
        catch (AIMSAPIConnectException ex)
        {

        }

        // Reached when the API could not be contacted or returned null.
        if (permits == null)
        {
            // A non-null state means a check-in record exists for the number itself, so a single
            // permit is built for the number and given that state.
            Boolean checkState = PermitCheckins.isPermitNumberCheckedIn(permitNumber);
            if (checkState != null)
            {
                Permit permit = GetPermits.getPermit(permitNumber);
                permit.CheckedIn = checkState;
                permits = new Permit[]{permit};
            }
            else
            {
                // Otherwise each locally stored permit id for the number is loaded and given its
                // own check-in state by id. No ids gives an empty array.
                int[] permitids = PermitLookup.getPermitIdsOnPermitNumber(permitNumber);
                permits = new Permit[permitids.length];
                for (int i = 0; i < permitids.length; i++)
                {
                    permits[i] = PermitLookup.getPermitObject(permitids[i]);
                    permits[i].CheckedIn = PermitCheckins.isPermitIDCheckedIn(permitids[i]);
                }
            }
        }

        List<Permit> result = new ArrayList<Permit>();
        for (Permit permit : permits)
        {
            // Deactivated permits and permits with no event are dropped, and the event must match
            // exactly. A ptypeid or plocsecid of -1 skips that check. For example, ptypeid -1 with
            // plocsecid 5 keeps any active permit on this event whose sections include 5.
            if (permit.Deactivated == false
                    && permit.eventid != null && eventid == permit.eventid
                    && (ptypeid == -1 || permit.ptypeid != null && ptypeid == permit.ptypeid)
                    && (plocsecid == -1 || permit.plocsecids != null && permit.plocsecids.contains(plocsecid)))
                result.add(permit);
        }

        // The same filter applies to online and local records, so an online hit can still yield an
        // empty array.
        return new PermitLookupData(result.toArray(new Permit[result.size()]), fromonline);
    }

    /**
     * Writes the validation to the data file.
     * @param permit the permit to validate
     * @param validateType the type of validation: check-in or uncheck-in
     * @throws DataFileException if the write fails
     */
    public static void SaveValidation(Permit permit, PermitCheckins.ValidationType validateType) throws DataFileException
    {
        // permitid may be null. The overload then updates the check-in state by number instead.
        SaveValidation(permit.permitid, permit.Number, validateType);
    }

    /**
     * Writes the validation to the data file.
     * @param permitid the permitid to validate
     * @param permitNumber the permit to validate
     * @param validateType the type of validation: check-in or uncheck-in
     * @throws DataFileException if the write fails
     */
    public static void SaveValidation(Integer permitid, String permitNumber, PermitCheckins.ValidationType validateType) throws DataFileException
    {
        HashMap<String, Object> values = new HashMap<String, Object>(4);
        // One timestamp is used twice: as the check time, and in milliseconds as the entry key in
        // both the validations file and its log.
        Date checkTime = new Date();

        values.put(DataFields.PERMITID.toString(), permitid);
        values.put(DataFields.PERMIT_NUMBER.toString(), permitNumber);
        values.put(DataFields.BADGEID.toString(), AIMSMobile.getBadge().getBadgeID());
        values.put(DataFields.VALIDATION_TYPE.toString(), validateType.toString());
        values.put(DataFields.CHECK_TIME.toString(), checkTime);

        XmlDataFile.WriteEntry(DataFiles.PermitValidations_xml, Long.toString(checkTime.getTime()), values);
        XmlDataFile.WriteEntry(DataFiles.PermitValidationsLog_xml, Long.toString(checkTime.getTime()), values);

        // The check-in state changes only after both writes succeed; if either write throws, it is
        // left as it was. Only CHECK_IN marks the permit checked in, and any other type clears it.
        // With no id and no number, only the files are written.
        if (permitid != null)
            PermitCheckins.validatePermitID(permitid, validateType.compareTo(PermitCheckins.ValidationType.CHECK_IN) == 0);
        else if (permitNumber != null && !permitNumber.isEmpty())
            PermitCheckins.validatePermitNumber(permitNumber, validateType.compareTo(PermitCheckins.ValidationType.CHECK_IN) == 0);
    }

    /**
     * Retrieves permit records for the given event that match the given plate information.
     * @param plate the plate to retrieve permit records on
     * @param state the state from which the plate came from
     * @param eventId the event the permit rights must be on
     * @return the permit records that match the filter. If no permits are found, an empty array is returned. The list may
     * contain duplicate permit numbers.
     */
    public static Permit[] LookupVehicle(String plate, Integer state, int eventId)
    {
        Permit[] permits = null;
        // The fresh permit is kept only when it belongs to the requested event.
        Permit freshPermit = GetPermits.getPermit(plate, state, eventId);

        // ensure the fresh permit is valid on this event
        if (freshPermit != null && (freshPermit.eventid == null || freshPermit.eventid != eventId)) freshPermit = null;

        try
        {
            AIMSAPI api = new AIMSAPI(AIMSMobile.context);
            RealtimePermit[] ps = api.LookupEventPermit(plate, state, eventId);
            // When both sources have data, the fresh permit comes first, followed by every API
            // record, so the same number may appear twice. Only the fresh permit gets its check-in
            // state from local records. When the API returns null, only the fresh permit is
            // returned.
            if (ps != null)
            {
                // convert
                if (freshPermit == null) permits = Permit.CreatePermits(ps);
                else
                {
                    permits = new Permit[ps.length + 1];
                    permits[0] = freshPermit;
                    for (int i = 0; i < ps.length; i++)
                        permits[i + 1] = new Permit(ps[i]);

                    freshPermit.CheckedIn = PermitCheckins.isPermitNumberCheckedIn(freshPermit.Number);
                }
            }
            else if (freshPermit != null)
            {
                freshPermit.CheckedIn = PermitCheckins.isPermitNumberCheckedIn(freshPermit.Number);
                permits = new Permit[]{freshPermit};
            }
        }
        catch (AIMSAPIConnectException ex)
        {
            // return our last fresh data
            if (freshPermit != null)
            {
                freshPermit.CheckedIn = PermitCheckins.isPermitNumberCheckedIn(freshPermit.Number);
                permits = new Permit[]{freshPermit};
            }
        }

        // Reached when there is no fresh permit and the API failed or returned null. An empty
        // array from the API does not fall back.
        if (permits == null)
        {
            // fall back to local stash of permits
            int vehicleid;
            // This lookup logs a search on the plate. state is unboxed to int here, so it must not
            // be null on this path.
            Integer vid = VehicleLookup.getVehicleid(plate, state);
            if (vid == null) permits = new Permit[0];
            else
            {
                vehicleid = vid;
                int[] permitids = PermitLookup.getPermitIdsOnVehicle(vehicleid);
                List<Permit> result = new ArrayList<Permit>();

                // Unlike LookupPermitNumber, deactivated permits are kept. A permit matches by
                // event or by a type the event allows. A null allowedTypes leaves only the event
                // match.
                ArrayList<Integer> allowedTypes = EventLookup.getEventAllowedTypes(eventId);

                // filter stash of permits
                for (int id : permitids)
                {
                    Permit permit = PermitLookup.getPermitObject(id);
                    // do not filter by plocsec
                    if (permit.eventid != null && permit.eventid == eventId || allowedTypes != null && allowedTypes.contains(permit.ptypeid))
                    {
                        permit.CheckedIn = PermitCheckins.isPermitIDCheckedIn(id);
                        result.add(permit);
                    }
                }
                permits = new Permit[result.size()];
                for (int i = 0; i < permits.length; i++)
                    permits[i] = result.get(i);
            }
        }

        return permits;
    }
}
