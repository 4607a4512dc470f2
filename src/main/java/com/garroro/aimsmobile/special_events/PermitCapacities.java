/*
 * Keeps a cached view of how many permits are sold against capacity for the point-of-sale
 * selection (event, permit type, location section), refreshed by one background poller thread. The
 * setNew…PermitOptions methods record the selection under capacity_lock and start a poller if none
 * is running. A null context ends polling by clearing static_api and interrupting the poller's
 * sleep. One poller keeps a single last_capacity, read through getLastCapacity; the other fills
 * the nested event_capacities map, read as text through getCapacity. Separately, local_count,
 * guarded by its own monitor, counts sales made on this device and is added to the polled count
 * when realtime upload is off.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.RealtimeCapacity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public class PermitCapacities {

    /**
     * Stop signal as well as API source: every poller loops only while this is non-null, so
     * setting it to null ends polling after the current pass.
     */
    private static AIMSAPI static_api;
    /**
     * Current selection, copied by the poller under capacity_lock each pass. The pollers treat
     * values at or below zero as nothing to poll, and SetUpEVentCapacities treats -1 as every type
     * or every section.
     */
    private static Integer last_eventid;
    private static Integer last_ptypeid;
    private static Integer last_plocsecid;
    /**
     * Keyed by permit type, then location section. A null value means the pair has not been polled
     * yet or its last poll failed. A selection change replaces the whole map rather than clearing
     * it.
     */
    private static HashMap<Integer, HashMap<Integer, RealtimeCapacity>> event_capacities = new HashMap<Integer, HashMap<Integer, RealtimeCapacity>>();
    /**
     * Stops a second poller from being started. The poller resets it as its last step, so a later
     * setter call can build a new one.
     */
    private static boolean capacity_thread_running;
    /**
     * Most recently built poller. Interrupting it only cuts short its sleep; the loop then
     * rechecks static_api.
     */
    public static Thread update_capacity;
    /**
     * Last reply for the current selection from the single-capacity poller, or null when unknown.
     */
    private static RealtimeCapacity last_capacity = null;
    private static final Object capacity_lock = new Object();
    /**
     * Per-event counts of permits sold on this device, guarded by synchronizing on the map itself
     * rather than capacity_lock.
     */
    private static HashMap<Integer, EventCapacityCount> local_count = new HashMap<Integer, EventCapacityCount>();

    /**
     * Sets the selection for the single-capacity poller and starts a poller if none is running.
     * With a null context, polling stops instead: static_api becomes null and the interrupt wakes
     * the poller so it sees this without waiting out its 30 s sleep.
     */
    public static void setNewPOSPermitOptions(Context context, Integer eventid, Integer ptypeid, Integer plocsecid) {
        synchronized (capacity_lock) {
            if (context != null) {
                // Dropping the old reply keeps getLastCapacity from reporting another selection's
                // numbers until the next poll completes.
                if (!Objects.equals(last_eventid, eventid) || !Objects.equals(last_ptypeid, ptypeid) || !Objects.equals(last_plocsecid, plocsecid)) {
                    last_capacity = null;
                }
                last_eventid = eventid;
                last_ptypeid = ptypeid;
                last_plocsecid = plocsecid;

                // The API object is replaced only when no poller runs. A running poller keeps the
                // one it captured when it started.
                if (!capacity_thread_running) {
                    static_api = new AIMSAPI(context);

                    setUpdateCapacityThread();
                }
            } else {
                static_api = null;
                update_capacity.interrupt();
            }
        }
    }

    /**
     * This is the multi-capacity counterpart of setNewPOSPermitOptions. A changed selection
     * replaces event_capacities with an empty map. That map is filled here when a poller thread is
     * already running, and otherwise at the start of a poller thread's run.
     */
    public static void setNewLPRPOSPermitOptions(Context context, Integer eventid, Integer ptypeid, Integer plocsecid) {
        synchronized (capacity_lock) {
            if (context != null) {
                if (!Objects.equals(last_eventid, eventid) || !Objects.equals(last_ptypeid, ptypeid) || !Objects.equals(last_plocsecid, plocsecid)) {
                    event_capacities = new HashMap<Integer, HashMap<Integer, RealtimeCapacity>>();    //this will clear all the capacity info if we're switching to a new event
                }
                last_eventid = eventid;
                last_ptypeid = ptypeid;
                last_plocsecid = plocsecid;

                if (capacity_thread_running && event_capacities.isEmpty()) {
                    SetUpEVentCapacities();
                }

                if (!capacity_thread_running) {
                    static_api = new AIMSAPI(context);

                    setUpdateMultipleCapacityThread();
                }
            } else {
                static_api = null;
                update_capacity.interrupt();
            }
        }
    }

    /**
     * Builds the single-capacity poller. Each pass copies the selection under the lock, then calls
     * the API outside it, so a slow request does not block callers. With no event or type selected
     * it checks again after 100 ms; otherwise it polls once and sleeps 30 seconds. An unavailable
     * API or a connect failure clears last_capacity.
     */
    private static void setUpdateCapacityThread() {
        update_capacity = new Thread(new Runnable() {
            AIMSAPI api;
            @Override
            public void run() {
                // The API is taken once at start; later changes to static_api matter only as the
                // stop signal.
                if (api == null && static_api != null) {
                    api = static_api;
                }

                while (static_api != null) {
                    // These ints unbox the selection fields, which the setters assign before
                    // building the poller.
                    int eventid, ptypeid, plocsecid;
                    synchronized (capacity_lock) {
                        eventid = last_eventid;
                        ptypeid = last_ptypeid;
                        plocsecid = last_plocsecid;
                    }
                    // Nothing to poll for eventid 0 or ptypeid -1, for example. The cached reply
                    // is cleared and the loop checks again after 100 ms. The section id is not
                    // checked here.
                    if (eventid <= 0 || ptypeid <= 0) {
                        synchronized (capacity_lock) {
                            last_capacity = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        if (api.isAvailable()) {
                            try {
                                RealtimeCapacity capacity = api.CheckPermitCapacity(eventid, ptypeid, plocsecid);

                                synchronized (capacity_lock) {
                                    // Keeps the reply only if the selection has not changed during
                                    // the request. If the user switched from event 5 to event 6
                                    // meanwhile, the event-5 reply is discarded and last_capacity
                                    // stays null as the setter left it.
                                    if (eventid == last_eventid && ptypeid == last_ptypeid && plocsecid == last_plocsecid) {
                                        last_capacity = capacity;
                                    }
                                }
                            } catch (AIMSAPIConnectException e) {
                                synchronized (capacity_lock) {
                                    last_capacity = null;
                                }
                            }
                        } else {
                            synchronized (capacity_lock) {
                                last_capacity = null;
                            }
                        }
                        // An interrupt during either sleep is swallowed; the loop condition then
                        // sees a cleared static_api and exits.
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Reset under the lock, so a setter either sees a running poller or starts a fresh
                // one.
                synchronized (capacity_lock) {
                    capacity_thread_running = false;
                }
            }
        });
        // Starts only when realtime data upload is enabled. Otherwise capacity_thread_running
        // stays false, and every later setter call builds a new, unstarted thread.
        if (RealtimeAlarm.isRealtimeDataUploadEnabled(AIMSMobile.context)) {
            update_capacity.start();
            capacity_thread_running = true;
        }
    }

    /**
     * Builds the poller for event_capacities. At start it fills the map's keys if the map is
     * empty. Then, every 30 seconds, it walks every permit type and section key, storing the API
     * reply, or null on a connect failure. Only the event id gates polling, because the types and
     * sections come from the map keys.
     */
    private static void setUpdateMultipleCapacityThread() {
        update_capacity = new Thread(new Runnable() {
            AIMSAPI api;
            @Override
            public void run() {
                if (api == null && static_api != null) {
                    api = static_api;
                }
                synchronized (capacity_lock) {
                    if (event_capacities.isEmpty()) {   //populate the permit types and locations to check
                        SetUpEVentCapacities();
                    }
                }

                while (static_api != null) {
                    int eventid;
                    synchronized (capacity_lock) {
                        eventid = last_eventid;
                    }
                    // A non-positive event means nothing to poll; the loop checks again after 100
                    // ms.
                    if (eventid <= 0) {
                        synchronized (capacity_lock) {
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        if (api.isAvailable()) {
                            for (Integer ptype : event_capacities.keySet()) {
                                for (Integer plocsec : event_capacities.get(ptype).keySet()) {
                                    try {
                                        synchronized (capacity_lock) {
                                            // Requests run while holding capacity_lock, so
                                            // getCapacity and the setters wait for them. An entry
                                            // is updated only while the polled event is still
                                            // selected and a reply is non-null.
                                            if (eventid == last_eventid && plocsec != null && api.CheckPermitCapacity(eventid, ptype, plocsec) != null && event_capacities.get(ptype) != null) { // ideally this should never be null, but I just wanna be sure
                                                event_capacities.get(ptype).put(plocsec, api.CheckPermitCapacity(eventid, ptype, plocsec));
                                            }
                                        }
                                    } catch (AIMSAPIConnectException e) {
                                        synchronized (capacity_lock) {
                                            if (plocsec != null && event_capacities.get(ptype) != null) { // ideally this should never be null, but I just wanna be sure
                                                // A connect failure marks the pair unknown, so
                                                // getCapacity returns an empty string for it.
                                                event_capacities.get(ptype).put(plocsec, null);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            synchronized (capacity_lock) {
                            }
                        }
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                synchronized (capacity_lock) {
                    capacity_thread_running = false;
                }
            }
        });
        if (RealtimeAlarm.isRealtimeDataUploadEnabled(AIMSMobile.context)) {
            update_capacity.start();
            capacity_thread_running = true;
        }
    }

    /**
     * Fills event_capacities keys from the local data files for the current selection; both
     * callers hold capacity_lock. A ptypeid of -1 means every permit type of the event, or, when a
     * section is chosen, only the types that have that section; any other ptypeid means just that
     * type. Existing entries are kept. A data file error stops filling, leaving whatever was added
     * so far.
     */
    private static void SetUpEVentCapacities() {
        try {
            if (last_ptypeid == -1) {
                DataFile.DataFileTable permitinfo;
                if (last_plocsecid == -1) {
                    permitinfo = DataFiles.EventPermitInfo.Select(last_eventid);
                } else {
                    // Distinct types among location rows for the selected section. For example,
                    // rows for section 12 with types 3, 3 and 7 give {3, 7}, and the event rows
                    // are then limited to types 3 and 7.
                    Object[] plocsec_ptypeids = DataFiles.EventPermitLocationInfo.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return Objects.equals((Integer) row.getField("PLOCSECID").getValue(), last_plocsecid);
                        }
                    }).DistinctValues("PTYPEID");
                    final Integer[] ptypeids = Arrays.copyOf(plocsec_ptypeids, plocsec_ptypeids.length, Integer[].class);

                    permitinfo = DataFiles.EventPermitInfo.Select(new DataFile.WhereCriteria() {
                        @Override
                        public boolean returnRow(DataFile.DataFileRow row) {
                            return Objects.equals((Integer) row.getField("EVENTID").getValue(), last_eventid)
                                    && ArrayUtils.contains(ptypeids, row.getField("PTYPEID").getValue());
                        }
                    });
                }
                // One empty inner map per type; duplicate rows for the same type are skipped by
                // the containsKey check.
                for (DataFile.DataFileRow row : permitinfo.rows) {
                    if (!event_capacities.containsKey((Integer) row.getField("PTYPEID").getValue())) {
                        event_capacities.put((Integer) row.getField("PTYPEID").getValue(), new HashMap<Integer, RealtimeCapacity>());
                    }
                }
            } else {
                if (!event_capacities.containsKey(last_ptypeid)) {
                    event_capacities.put(last_ptypeid, new HashMap<Integer, RealtimeCapacity>());
                }
            }

            // A section id of -1 gives each type an entry for every section listed for it, plus a
            // -1 entry. Any other section id gives each type only that section.
            if (last_plocsecid == -1) {
                for (Integer ptype : event_capacities.keySet()) {
                    DataFile.DataFileTable permit_locations = DataFiles.EventPermitLocationInfo.Select(ptype);
                    for (DataFile.DataFileRow plocrow : permit_locations.rows) {
                        if (!event_capacities.get(ptype).containsKey((Integer) plocrow.getField("PLOCSECID").getValue())) {
                            event_capacities.get(ptype).put((Integer) plocrow.getField("PLOCSECID").getValue(), null);
                        }
                    }
                    if (!event_capacities.get(ptype).containsKey(-1)) {//if there's no location requirement for this permit type then it needs to keep checking for -1 (even if in other places in the system we assume -1 means null)
                        event_capacities.get(ptype).put(-1, null);
                    }
                }
            } else {
                for (Integer ptype : event_capacities.keySet()) {
                    if (!event_capacities.get(ptype).containsKey(last_plocsecid)) {
                        event_capacities.get(ptype).put(last_plocsecid, null);
                    }
                }
            }
        } catch (DataFileException e) {
        }
    }

    /**
     * Adds one device-side sale, creating the event's table on first use. A null location is
     * counted under -1.
     */
    public static void MarkLocalPermitSold(Integer eventid, Integer ptype, Integer location) {
        synchronized (local_count) {
            if (!local_count.containsKey(eventid)) {
                local_count.put(eventid, new EventCapacityCount());
            }
            local_count.get(eventid).IncrementCount(ptype, location);
        }
    }

    public static void ClearLocalPermitsSold() {
        synchronized (local_count) {
            local_count.clear();
        }
    }

    /**
     * Returns 0 for an event with no recorded sales. When called from getLastCapacity, the nested
     * lock on local_count is reentrant.
     */
    public static int GetLocalPermitsSoldCount(Integer eventid, Integer ptype, Integer location) {
        synchronized (local_count) {
            if (!local_count.containsKey(eventid)) {
                return 0;
            }

            return local_count.get(eventid).GetCount(ptype, location);
        }
    }

    /**
     * Returns a field-by-field copy of last_capacity, so callers cannot change the cached reply.
     * Returns null if nothing is cached or the copy lacks an event or type. When realtime upload
     * is off, device-side sales are added to the sold count: 40 polled plus 3 marked locally gives
     * 43.
     */
    public static RealtimeCapacity getLastCapacity() {
        RealtimeCapacity capacity = new RealtimeCapacity();
        synchronized (capacity_lock) {
            if (last_capacity == null) {
                return null;
            } else {
                capacity.eventid = last_capacity.eventid;
                capacity.ptypeid = last_capacity.ptypeid;
                capacity.plocsecid = last_capacity.plocsecid;
                capacity.CurrentNumberSold = last_capacity.CurrentNumberSold;
                capacity.CurrentCapacity = last_capacity.CurrentCapacity;
            }
        }
        if (capacity.eventid == null || capacity.ptypeid == null) {
            return null;
        }
        synchronized (local_count) {
            if (!RealtimeAlarm.isRealtimeDataUploadEnabled(AIMSMobile.context)) {
                capacity.CurrentNumberSold = capacity.CurrentNumberSold + GetLocalPermitsSoldCount(capacity.eventid, capacity.ptypeid, capacity.plocsecid);
            }
        }
        return capacity;
    }

    /**
     * Formats the entry as sold/capacity, for example 40/100, using the infinity string when
     * capacity is null. Returns an empty string when the event is not the selected one, when the
     * type or section has no entry, or when the entry is null.
     */
    public static String getCapacity(Integer eventid, Integer ptypeid, Integer plocsecid) {
        StringBuilder capacity_text = new StringBuilder();
        synchronized (capacity_lock) {
            if (Objects.equals(eventid, last_eventid)
                    && event_capacities.containsKey(ptypeid)
                    && event_capacities.get(ptypeid).containsKey(plocsecid)) {
                RealtimeCapacity capacity = event_capacities.get(ptypeid).get(plocsecid);

                if (capacity != null) {
                    capacity_text.append(capacity.CurrentNumberSold);
                    capacity_text.append("/");
                    capacity_text.append(capacity.CurrentCapacity != null ? capacity.CurrentCapacity.toString() : AIMSMobile.context.getString(R.string.infinity));
                }
            }
        }
        return capacity_text.toString();
    }

    /**
     * Sale counts for one event, keyed by type and then location. It has no locking of its own;
     * callers hold local_count.
     */
    private static class EventCapacityCount {
        private static final int NO_LOCATION = -1;
        private HashMap<Integer, HashMap<Integer, Integer>> counts;

        public EventCapacityCount() {
            counts = new HashMap<Integer, HashMap<Integer, Integer>>();
        }

        public int GetCount(Integer ptypeid, Integer plocsecid) {
            // Maps a null location to -1, as IncrementCount does, so both use the same key.
            int loc = plocsecid != null ? plocsecid : EventCapacityCount.NO_LOCATION;

            if (!counts.containsKey(ptypeid)) {
                return 0;
            }

            if (counts.get(ptypeid).containsKey(loc)) {
                return counts.get(ptypeid).get(loc);
            } else {
                return 0;
            }
        }

        public void IncrementCount(Integer ptypeid, Integer plocsecid) {
            int loc = plocsecid != null ? plocsecid : EventCapacityCount.NO_LOCATION;

            if (!counts.containsKey(ptypeid)) {
                counts.put(ptypeid, new HashMap<Integer, Integer>());
            }

            if (counts.get(ptypeid).containsKey(loc)) {
                // A second sale for type 4 at location 12 turns 1 into 2.
                counts.get(ptypeid).put(loc, counts.get(ptypeid).get(loc) + 1);
            } else {
                counts.get(ptypeid).put(loc, 1);
            }
        }
    }
}
