/*
 * Shows the detail of one vehicle hit and lets the user turn it into a ticket or reject it.
 * onCreate reads the vhitid and the zones array from the launching Intent or from saved state, and
 * wires the bottom buttons. Each onResume sets up the map and then fetches the hit on a background
 * thread. When the fetch returns, the UI thread fills the text fields, adds a card per read with
 * decoded images, draws map markers, and builds a submenu with one entry per read. Picking a
 * submenu entry sets currentRead, which the Ticket button later prefers when it prefills plate and
 * state.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.VehicleHits;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.GeoFenceWithHits;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Ticket;
import com.garroro.aimsmobile.data.TimeCheckInfo;
import com.garroro.aimsmobile.data.VehicleHit;
import com.garroro.aimsmobile.data.VehicleHitReadInfo;
import com.garroro.aimsmobile.data.VehicleHitType;
import com.garroro.aimsmobile.data.ViolationInfo;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.DialogHelper.DialogButtonClick;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.issue_ticket.IssueTicket;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFile.BinarySearchComparison;
import com.garroro.aimsmobile.util.DataFile.DataFileRow;
import com.garroro.aimsmobile.util.DataFile.DataFileTable;
import com.garroro.aimsmobile.util.DataFile.WhereCriteria;
import com.garroro.aimsmobile.util.DataFileException;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.StringUtils;
import com.garroro.aimsmobile.util.Version;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Activity for a single hit; it passes itself to MapsInitializer.initialize as the SDK-initialized
 * callback, whose handler at the bottom does nothing.
 */
public class HitDetail extends AIMSMobileActivity implements OnMapsSdkInitializedCallback {

    /**
     * Looked up again on every initializeMap call, so it always refers to the fragment in the
     * current layout.
     */
    MapFragment mMapFragment;
    /**
     * Null until onMapReady runs; refreshMap and moveMap do nothing while it is null.
     */
    GoogleMap mMap;

    /**
     * Kept from onCreateOptionsMenu so refreshHitDetail can rebuild the read submenu after the hit
     * arrives; null until the system creates the options menu.
     */
    Menu menu;

    /**
     * Stays 0 when neither the Intent extras nor the saved state carry a vhitid, and is the id
     * sent to GetVehicleHitInfo.
     */
    private int vhitid = 0;
    /**
     * Null until the background fetch returns; the Ticket button only builds a prefilled ticket
     * when this is set.
     */
    VehicleHit vehicleHit = null;
    /**
     * Set only when a read is picked from the options submenu, and it takes precedence over
     * selected_read when the ticket's plate and state are filled.
     */
    VehicleHitReadInfo currentRead = null;
    /**
     * Nothing in this class changes it, so it stays 0 and the first read is the default source for
     * the ticket's plate and state.
     */
    int selected_read = 0;
    /**
     * Geofences with block, direction and location, passed in by the caller; read only by the
     * Ticket button's version-gated branch.
     */
    private GeoFenceWithHits[] zones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds a breadcrumb to the Crashlytics log so crash reports show that this screen was
        // opened.
        FirebaseCrashlytics.getInstance().log("HitDetail.onCreate() called");

        // Asks for the latest map renderer before the layout containing the map fragment is
        // inflated.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        setContentView(R.layout.activity_hit_detail);

        // The up arrow comes back as android.R.id.home and is handled in onOptionsItemSelected as
        // a back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // When the base activity's cleared() check is true, stop() runs and none of the listeners
        // or extras below are set up.
        if (cleared()) {
            stop();
            return;
        } else {
            ((Button) findViewById(R.id.bottom_action_bar_button_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left button only closes this screen.
                    finish();
                }
            });

            // Hidden until refreshHitDetail has a hit to show; it is made visible once the fetch
            // succeeds.
            final Button issueTicketButton = (Button) findViewById(R.id.bottom_action_bar_button_right);
            issueTicketButton.setVisibility(View.INVISIBLE);
            issueTicketButton.setText("Ticket");
            issueTicketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The detail screen is finished before IssueTicket starts, so going back from
                    // the ticket does not return here.
                    finish();

                    // If no hit has loaded, the intent carries no ticket extra and IssueTicket
                    // opens empty.
                    final Intent intent = new Intent(HitDetail.this, IssueTicket.class);

                    if ( vehicleHit != null ) {

                        // Mark the hit as claimed
                        // if this fails, then we don't care

                        new Thread(new Runnable() {
                            // The claim runs on its own thread and is not awaited; the ticket is
                            // built and started whether or not the claim succeeds.
                            @Override
                            public void run() {
                                try {
                                    AIMSAPI api = new AIMSAPI(HitDetail.this);
                                    api.ClaimVehicleHit(vehicleHit.vhitid);
                                } catch (AIMSAPIConnectException e) {
                                    // Continue on issuing the ticket
                                }
                            }
                        }).start();

                        // The ticket is filled step by step below, and each lookup swallows its
                        // own failure so one bad table does not stop the ticket.
                        final Ticket ticket = new Ticket();
                        // We want to add some information to the ticket so the user doesn't have to re-enter it

                        if ( currentRead != null ) {
                            // The read picked from the map submenu wins over the default read.
                            ticket.Vehicle.PlateNumber = currentRead.PlateNumber;
                            ticket.Vehicle.stateid = currentRead.stateid;
                        } else if ( selected_read >= 0 && vehicleHit.reads.length > selected_read ) {
                            // Fallback read, bounds-checked; with selected_read 0 and two reads
                            // this uses reads[0], and with no reads nothing is set.
                            VehicleHitReadInfo hitread = vehicleHit.reads[selected_read];
                            ticket.Vehicle.PlateNumber = hitread.PlateNumber;
                            ticket.Vehicle.stateid = hitread.stateid;
                        }

                        // Badge and precinct come from the app's current session, not from the
                        // hit.
                        ticket.badgeid = AIMSMobile.getBadge().getBadgeID();
                        ticket.Location.precinctid = AIMSMobile.getPrecinctID();

                        // check the hittypeid ?= "O"
                        try {
                            // Finds the hit types whose CODE equals "O" ignoring case; only the
                            // HITTYPEID and CODE columns are loaded.
                            DataFileTable table = DataFiles.VehicleHitTypes.Select(new String[]{"HITTYPEID", "CODE"}, new WhereCriteria() {
                                @Override
                                public boolean returnRow(DataFileRow row) {
                                    if( ((String)row.getField("CODE").getValue()).equalsIgnoreCase("O")) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            if(table.rows.length > 0) {
                                // Only the first matching row counts if several hit types carry
                                // that code.
                                int realtimeSensorId = (Integer)table.rows[0].getField("HITTYPEID").getValue();

                                // hittypeid is unboxed for the comparison, so a null hittypeid
                                // throws here and the catch below skips the time check.
                                if(vehicleHit.hittypeid == realtimeSensorId) {
                                    TimeCheckInfo timeCheckInfo = new TimeCheckInfo();

                                    // The chalk time is the first read's date; with no reads this
                                    // throws and the catch leaves timeCheckInfo unset.
                                    timeCheckInfo.chalkTime = vehicleHit.reads[0].readDate;

                                    ticket.timeCheckInfo = timeCheckInfo;
                                }
                            }
                        } catch(Exception e) {
                            // if this fails, just ignore it
                        }

                        // grab the block number and location for the ticket
                        if ( vehicleHit.geofenceid != null ) {
                            // get the geofence information
                            try {
                                // When the Version check passes, geofence data comes from the
                                // zones array passed in; otherwise it is read from the local
                                // GeoFences table.
                                if (new Version().isGreaterThanOrEqual("9.0.27.3")) {
                                    // If zones is null the loop throws and the surrounding catch
                                    // leaves block, direction and street unset.
                                    for (final GeoFenceWithHits gfwh : zones) {
                                        if(gfwh.geofenceid == vehicleHit.geofenceid) {
                                            ticket.Location.BlockNumber = gfwh.block;
                                            ticket.Location.directionid = gfwh.directionid;

                                            // A zone with a locationid takes its street from the
                                            // Locations table's description rather than from the
                                            // zone itself.
                                            if(gfwh.locationid != null) {
                                                DataFileTable locationDT = DataFiles.Locations.Select(new String[]{"LOCATIONID", "DESCRIPTION"}, new WhereCriteria() {
                                                    @Override
                                                    public boolean returnRow(DataFileRow row) {
                                                        if(((Integer)row.getField("LOCATIONID").getValue()).intValue() == gfwh.locationid.intValue()) {
                                                            return true;
                                                        }
                                                        return false;
                                                    }
                                                });
                                                // The street is set only on exactly one match; zero
                                                // or several matches leave it unset.
                                                if (locationDT.rows.length == 1) {
                                                    ticket.Location.Street = (String) locationDT.rows[0].getField("DESCRIPTION").getValue();

                                                }
                                            } else {
                                                // The zone description is used as the street only
                                                // when the HITS_GEOFENCE_AS_STREET field is not
                                                // enabled.
                                                if(!Config.isFieldEnabled(DataFields.HITS_GEOFENCE_AS_STREET)) {
                                                    ticket.Location.Street = gfwh.Description;
                                                }
                                            }

                                            // Stops at the first zone whose id matches the hit's
                                            // geofence.
                                            break;
                                        }
                                    }
                                } else {
                                    // if not, fall back to just using the geofence table
                                    DataFileTable table = DataFiles.GeoFences.Select(vehicleHit.geofenceid);
                                    // The geofence is used only when the lookup by id returns
                                    // exactly one row.
                                    if (table.rows.length == 1) {
                                        ticket.Location.BlockNumber = (String) table.rows[0].getField("BLOCK").getValue();
                                        ticket.Location.directionid = (Integer) table.rows[0].getField("DIRECTIONID").getValue();

                                        // Same street rule as the zones branch: a location id
                                        // resolves to a Locations description.
                                        final Integer locationid = (Integer) table.rows[0].getField("LOCATIONID").getValue();
                                        if (locationid != null) {
                                            DataFileTable locationDT = DataFiles.Locations.Select(new String[]{"LOCATIONID", "DESCRIPTION"}, new WhereCriteria() {
                                                @Override
                                                public boolean returnRow(DataFileRow row) {
                                                    if(((Integer)row.getField("LOCATIONID").getValue()).intValue() == locationid) {
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });
                                            if (locationDT.rows.length == 1) {
                                                ticket.Location.Street = (String) locationDT.rows[0].getField("DESCRIPTION").getValue();

                                            }
                                        } else {
                                            // Without a location id, the geofence description is
                                            // the street only when HITS_GEOFENCE_AS_STREET is not
                                            // enabled.
                                            if(!Config.isFieldEnabled(DataFields.HITS_GEOFENCE_AS_STREET)) {
                                                ticket.Location.Street = (String) table.rows[0].getField("DESCRIPTION").getValue();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                        }

                        try {
                            // Puts the hit type's default violation in slot 0; if the type is not
                            // found, rows[0] throws and the catch leaves the violation empty.
                            DataFileTable hittype_table = DataFiles.VehicleHitTypes.Select(vehicleHit.hittypeid);
                            DataFileRow hittype = hittype_table.rows[0];

                            if (hittype.getField("VIOLCODEID").getValue() != null) {
                                ticket.setViolation(0, new ViolationInfo((Integer) hittype.getField("VIOLCODEID").getValue()), false);
                            }
                        } catch (Exception e) {
                        }

                        // Runs after the hit type step, so a matching suggested code overwrites
                        // slot 0; for example, if the hit type gives one violation and the
                        // suggested code matches another, the suggested one ends up on the ticket.
                        if ( vehicleHit.SuggestedViolationCode != null ) {
                            try {
                                // Scans the Violations table for a CODE equal to the suggested
                                // code ignoring case, and uses the first match's VIOLCODEID.
                                DataFileTable table = DataFiles.Violations.Select(new WhereCriteria() {
                                    @Override
                                    public boolean returnRow(DataFileRow row) {
                                        return ((String) row.getField("CODE").getValue()).compareToIgnoreCase(vehicleHit.SuggestedViolationCode) == 0;
                                    }
                                });
                                if (table.rows.length > 0) {
                                    ticket.setViolation(0, new ViolationInfo((Integer) table.rows[0].getField("VIOLCODEID").getValue()), false);
                                }
                            } catch (DataFileException e) {}
                        }

                        // set the vhitid
                        ticket.vhitid = vehicleHit.vhitid;

                        // The ticket travels to IssueTicket as the "ticket" extra.
                        intent.putExtra("ticket", ticket);
                    }

                    startActivity(intent);
                }
            });

            // Hidden until the hit loads; refreshHitDetail then shows it or removes it depending
            // on the Version check.
            final Button rejectButton = (Button) findViewById(R.id.bottom_action_bar_button_center);
            rejectButton.setVisibility(View.INVISIBLE);
            rejectButton.setText("Reject");
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the hit as loaded at the moment of the click.
                    HitRejectReason rr = new HitRejectReason(HitDetail.this, vehicleHit);
                    rr.show();
                }
            });


            // For each key the Intent extras win over saved state, so a saved value only matters
            // when the Intent lacks that key.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("vhitid")) {
                vhitid = extras.getInt("vhitid");
            } else {
                if (savedInstanceState != null && savedInstanceState.containsKey("vhitid")) {
                    vhitid = savedInstanceState.getInt("vhitid");
                }
            }

            // zones is read with Bundle.get and cast back to the array type it was stored as.
            if (extras != null && extras.containsKey("zones")) {
                zones = (GeoFenceWithHits[]) extras.get("zones");
            } else {
                if (savedInstanceState != null && savedInstanceState.containsKey("zones")) {
                    zones = (GeoFenceWithHits[])savedInstanceState.get("zones");
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Map setup and the hit fetch both run on every resume and both finish asynchronously, so
        // markers are drawn only if the map is ready when the fetch result is handled.
        super.onResume();
        initializeMap();
        refreshHitDetail();
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // Saves vhitid so a recreated activity can fetch the same hit when its Intent has no
        // vhitid.
        icicle.putSerializable("vhitid", vhitid);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything; the menu items are added in refreshHitDetail
        // once the reads are known.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids other than home are read indexes assigned in refreshHitDetail.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            default:
                // Example: the submenu entry "Read 2" has id 1, so reads[1] becomes currentRead
                // and the camera moves to it.
                if ( vehicleHit != null && item.getItemId() <= vehicleHit.reads.length ) {
                    VehicleHitReadInfo read = vehicleHit.reads[item.getItemId()];
                    currentRead = read;
                    // LatLng takes latitude first, so gpsY is used as latitude and gpsX as
                    // longitude, here and in refreshMap.
                    LatLng latLng = new LatLng(read.gpsY, read.gpsX);
                    moveMap(latLng);

                    return true;
                }

                // Ids that are not reads fall through to the base activity.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the map asynchronously and centers it on the device's last known location.
     */
    public void initializeMap() {
        // initialize map integration
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_hit_detail_map);

        // The callback runs later, on the main thread, once the map is ready.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                if (mMap != null) {
                    // Hybrid shows satellite imagery with road labels.
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                    // Clears any markers left from an earlier resume before the new ones are
                    // drawn.
                    mMap.clear();

                    // move the map view to the current location
                    RealtimePing.GPSCoordinates gps = PingAlarm.getMostRecentLocation();
                    if (gps != null) {
                        LatLng ll = new LatLng(gps.Latitude, gps.Longitude);
                        // Zoom 17 on the most recent device fix; with no fix the camera stays
                        // where it is.
                        CameraUpdate point = CameraUpdateFactory.newLatLngZoom(ll, 17);
                        mMap.moveCamera(point);
                    }
                }
            }
        });
    }

    /**
     * Redraws one marker per read, titled with its raw "x, y" coordinates, then jumps to the first
     * read without changing the zoom.
     */
    public void refreshMap() {
        if ( mMap != null && vehicleHit != null ) {
            mMap.clear();
            for ( VehicleHitReadInfo read : vehicleHit.reads ) {
                // add the pin for this hit
                LatLng latLng = new LatLng(read.gpsY, read.gpsX);
                mMap.addMarker(new MarkerOptions().position(latLng).title(read.gpsX + ", " + read.gpsY));
            }

            // move to the first read
            if ( vehicleHit.reads.length > 0 ) {
                LatLng latLng = new LatLng(vehicleHit.reads[0].gpsY, vehicleHit.reads[0].gpsX);
                CameraUpdate point = CameraUpdateFactory.newLatLng(latLng);
                mMap.moveCamera(point);
            }
        }
    }

    /**
     * Animates to the given point and keeps the current zoom; it does nothing until the map is
     * ready.
     */
    public void moveMap(LatLng latLng) {
        if ( mMap != null) {
            // move the camera to the read
            CameraUpdate point = CameraUpdateFactory.newLatLng(latLng);
            mMap.animateCamera(point);
        }
    }

    /**
     * Fetches the hit off the UI thread, then applies every view change inside runOnUiThread,
     * because views may only be touched from the main thread.
     */
    private void refreshHitDetail() {
        // get the vehicle hit detail
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Uses the application context rather than this activity for the API client.
                    AIMSAPI api = new AIMSAPI(AIMSMobile.context);

                    // The field is assigned on the worker thread before the UI runnable is posted,
                    // and the runnable reads it.
                    vehicleHit = api.GetVehicleHitInfo(vhitid);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A null result means the hit is gone; the dialog's confirm closes the
                            // screen and nothing else is filled in.
                            if ( vehicleHit == null ) {
                                DialogHelper.showConfirmDialog(HitDetail.this, "Hit Not Found", "This hit was no longer found in this zone", new DialogButtonClick() {
                                    @Override
                                    public void onClick() {
                                        finish();
                                    }
                                });

                                return;
                            }

                            refreshMap();

                            // The Reject button is shown only when the Version check passes and is
                            // removed from the layout otherwise.
                            if (new Version().isGreaterThanOrEqual("9.0.17.18"))
                                findViewById(R.id.bottom_action_bar_button_center).setVisibility(View.VISIBLE);
                            else
                                findViewById(R.id.bottom_action_bar_button_center).setVisibility(View.GONE);

                            findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.VISIBLE);

                            // set the hit type
                            if (vehicleHit.hittypeid != null) {
                                // Stays empty if no hit type in the list has a matching id, which
                                // shows as "Hit Type: " with no description.
                                String hitType = new String();

                                // Scans the hit type list and takes the description of the first
                                // type whose id equals the hit's.
                                for (VehicleHitType hittype : VehicleHits.GetVehicleHitTypes(null)) {
                                    if (vehicleHit.hittypeid.intValue() ==
                                            hittype.hittypeid) {
                                        hitType = hittype.Description;
                                        break;
                                    }
                                }

                                ((TextView) findViewById(R.id.activity_hit_detail_hit_type)).setText("Hit Type: " + hitType);
                                if (vehicleHit.SuggestedViolationCode != null) {
                                    String suggestedViolationCode = vehicleHit.SuggestedViolationCode;
                                    // The suggested code is turned into an id and then into its
                                    // display text; if either step fails, the raw code is shown.
                                    Integer violcodeid = Misc.getViolcodeidFromCode(vehicleHit.SuggestedViolationCode);
                                    if(violcodeid != null)
                                        try {
                                            // Takes the first element of the DISPLAYTEXT lookup
                                            // for that violation id.
                                            suggestedViolationCode = (String)DataFiles.Violations.Select(violcodeid, "DISPLAYTEXT")[0];
                                        } catch (DataFileException e) {}

                                    ((TextView) findViewById(R.id.activity_hit_detail_hit_sugg_violation)).setText("Violation: " + suggestedViolationCode);
                                    findViewById(R.id.activity_hit_detail_hit_sugg_violation).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.activity_hit_detail_hit_sugg_violation).setVisibility(View.GONE);
                                }
                            } else {
                                ((TextView) findViewById(R.id.activity_hit_detail_hit_type)).setText("Hit Type: None");
                                findViewById(R.id.activity_hit_detail_hit_sugg_violation).setVisibility(View.GONE);
                            }

                            // set the hit date
                            ((TextView) findViewById(R.id.activity_hit_detail_hit_date)).setText("Hit Date: " + (vehicleHit.hitDate != null ?
                                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(vehicleHit.hitDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(vehicleHit.hitDate) : "n/a"));

                            // get the GeoFence Name this took place in
                            if (vehicleHit.geofenceid != null) {
                                // Stays empty when the geofence lookup returns no rows or throws.
                                String GeoFenceName = new String();
                                try {
                                    DataFileTable table = DataFiles.GeoFences.Select(vehicleHit.geofenceid);
                                    if (table != null && table.rows != null && table.rows.length > 0) {
                                        GeoFenceName = (String) table.rows[0].getField("DESCRIPTION").getValue();
                                    }
                                } catch (Exception e) {
                                    GeoFenceName = new String();
                                }

                                ((TextView) findViewById(R.id.activity_hit_detail_geofence)).setText("Location: " + GeoFenceName);
                            } else {
                                ((TextView) findViewById(R.id.activity_hit_detail_geofence)).setText("GeoFence: Other");
                            }

                            // try to set custom1 from custom1/custom2
                            if(StringUtils.isNullOrEmpty(vehicleHit.Custom1) && StringUtils.isNullOrEmpty(vehicleHit.Custom2))
                                ((TextView) findViewById(R.id.activity_hit_detail_custom_1)).setVisibility(View.GONE);
                            else {
                                // Joins the two fields; for example Custom1 "A" and Custom2 "B"
                                // give "A, B", while only Custom2 "B" gives ", B".
                                String str = (!StringUtils.isNullOrEmpty(vehicleHit.Custom1)?vehicleHit.Custom1:"") +
                                        (!StringUtils.isNullOrEmpty(vehicleHit.Custom2)?", " + vehicleHit.Custom2:"");
                                ((TextView) findViewById(R.id.activity_hit_detail_custom_1)).setText(str);
                            }

                            // hide #2
                            ((TextView) findViewById(R.id.activity_hit_detail_custom_2)).setVisibility(View.GONE);

                            // A hit with a badgeid has been claimed; its badge number is looked up
                            // for display.
                            if ( vehicleHit.badgeid != null) {
                                String badgeNumber = "Unknown";
                                try {
                                    Log.i("AIMS Mobile", "BadgeID: " + vehicleHit.badgeid);

                                    // Searches BadgeNumbers by BADGEID and reads BADGENUMBER from
                                    // the first row; "Unknown" remains if nothing matches.
                                    DataFileTable table = DataFiles.BadgeNumbers.Select(BinarySearchComparison.get("BADGEID", vehicleHit.badgeid), new String[]{"AGENCYID","BADGEID"}, DataFile.ALL_FIELDS, DataFile.NO_ROW_FILTER, -1);
                                    if ( table.rows != null && table.rows.length > 0) {

                                        badgeNumber = (String) table.rows[0].getField("BADGENUMBER").getValue();
                                    }
                                } catch(Exception e ) {
                                    // Lookup failures are logged and leave "Unknown" on screen.
                                    Log.e("AIMS Mobile", "exception", e);
                                }

                                ((TextView) findViewById(R.id.activity_hit_detail_badge)).setText("Badge: " + badgeNumber);
                            } else {
                                ((TextView) findViewById(R.id.activity_hit_detail_badge)).setText("Badge: Not Claimed");
                            }

                            // set the distance from the bottom read to the current location
                            if ( vehicleHit.reads.length > 0 ) {
                                // set the distance and make sure we have valid data
                                if(PingAlarm.getMostRecentLocation() != null && PingAlarm.getMostRecentLocation().Latitude != 0.0 && PingAlarm.getMostRecentLocation().Longitude != 0.0) {
                                    // A missing fix, or a latitude or longitude of exactly 0.0, is
                                    // treated as no usable location and the distance text is
                                    // cleared.
                                    RealtimePing.GPSCoordinates loc = PingAlarm.getMostRecentLocation();
                                    // Measures from the device to the last read; the value is
                                    // truncated to whole meters, so 12.8 displays as 12.
                                    double distance = Misc.distanceBetweenPoints(loc.Latitude, vehicleHit.reads[vehicleHit.reads.length - 1].gpsY, loc.Longitude, vehicleHit.reads[vehicleHit.reads.length - 1].gpsX, 0, 0);
                                    ((TextView) findViewById(R.id.activity_hit_detail_read_detail_distance)).setText("Distance: " + ((int) distance) + " m");
                                }else{
                                    // we don't know the distance so just clear it out
                                    ((TextView) findViewById(R.id.activity_hit_detail_read_detail_distance)).setText("");
                                }
                            }

                            // cache the layout
                            LinearLayout detailLayout = (LinearLayout) findViewById(R.id.activity_hit_detail_layout);

                            // remove all the previous items
                            detailLayout.removeAllViews();

                            // Every refresh rebuilds the read cards from scratch, since the
                            // layout's old views were removed just above.
                            if (vehicleHit.reads != null) {

                                for (int i = 0; i < vehicleHit.reads.length; i++ ) {
                                    VehicleHitReadInfo readinfo = vehicleHit.reads[i];

                                    // Inflated without a parent, then filled and added to
                                    // detailLayout at the end of the loop.
                                    LinearLayout ll = (LinearLayout)LayoutInflater.from(HitDetail.this).inflate(R.layout.activity_hit_detail_read_detail, null, false );

                                    // set the read label
                                    ((TextView)ll.findViewById(R.id.activity_hit_detail_read_detail_label)).setText("Read #" + (i+1));

                                    // set the state
                                    String state = new String();
                                    // The state code is empty when stateid is null, "N/A" when the
                                    // lookup fails, and the state's CODE otherwise.
                                    if( readinfo.stateid != null ) {
                                        state = "N/A";
                                        try {
                                            DataFileTable statesTable = DataFiles.States.Select(readinfo.stateid);
                                            state = (String) (statesTable.rows[0].getField("CODE").getValue());
                                        } catch (Exception e) {}
                                    }

                                    // set the line 1, plate and state
                                    ((TextView)ll.findViewById(R.id.activity_hit_detail_read_detail_plate)).setText("Plate: " + ( !StringUtils.isNullOrEmpty(readinfo.PlateNumber) ? readinfo.PlateNumber : "n/a" ) + " " + state);

                                    // set date of read
                                    String read_date = "N/A";
                                    // Both a short date and a short time are formatted in the
                                    // device locale, or "N/A" when there is no read date.
                                    read_date = (readinfo.readDate != null ?
                                            DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(readinfo.readDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(readinfo.readDate) : "N/A");
                                    ((TextView)ll.findViewById(R.id.activity_hit_detail_read_detail_date)).setText("Read Date: " + read_date);

                                    // add the images
                                    if ( readinfo.attachments != null ) {
                                        // Each attachment becomes its own ImageView in this card's
                                        // image row.
                                        LinearLayout image_layout = (LinearLayout) ll.findViewById(R.id.activity_hit_detail_read_images);

                                        for(int c = 0; c < readinfo.attachments.length; c++) {
                                            // add the images
                                            try {
                                                ImageView imageView = new ImageView(HitDetail.this);
                                                // Attachments arrive as Base64 text without line
                                                // breaks.
                                                byte[] data = Base64.decode(readinfo.attachments[c], Base64.NO_WRAP);

                                                // Example: a layout width of 720 gives a target of
                                                // 680; a 340 by 240 bitmap gives ratio 2 and a
                                                // height of 480, keeping the aspect ratio.
                                                float width = detailLayout.getWidth() - 40;
                                                Resources res = getResources();
                                                Bitmap image = Misc.decodeSampledBitmapFromByteByWidth(res, data, (int) width);

                                                float ratio = width / image.getWidth();
                                                float height = image.getHeight() * ratio;

                                                imageView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
                                                imageView.setImageBitmap(image);

                                                // If one image fails to decode or size, it is
                                                // skipped and the remaining attachments are still
                                                // added.
                                                image_layout.addView(imageView);
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        // Cards for reads without attachments hide their image
                                        // row.
                                        ll.findViewById(R.id.activity_hit_detail_read_images).setVisibility(View.GONE);
                                    }

                                    // add the layout
                                    detailLayout.addView(ll);
                                }
                            }

                            // Rebuilt on each refresh: cleared, inflated from the menu resource,
                            // then given one submenu item per read whose id is the read index.
                            if(menu != null) {
                                menu.clear();
                                getMenuInflater().inflate(R.menu.activity_hit_detail, menu);
                                for(int c = 0; c < vehicleHit.reads.length; c++) {
                                    // The submenu is looked up again for each read; all items go
                                    // into the same submenu.
                                    SubMenu s = menu.findItem(R.id.menu_hit_detail_submenu).getSubMenu();

                                    // Example: with three reads this adds "Read 1" to "Read 3"
                                    // with ids 0 to 2, all at order 100.
                                    s.add(0, c, 100, "Read " + (c+1));
                                }
                            }
                        }
                    });
                } catch (AIMSAPIConnectException e) {
                    // On a connection failure only a toast is shown; the screen stays open with
                    // whatever it showed before.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HitDetail.this, "Error loading hit detail", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs once the Maps SDK picks a renderer; the chosen renderer is not used.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }
}
