/*
 * Shows a heatmap of hit coordinates fetched from the AIMS API, with a marker at the device's most
 * recent location. onCreate starts the Maps SDK and calls initializeMap, which shows a progress
 * overlay and waits for the map asynchronously. Once the map is ready, loadCoordinates fetches
 * points on a background thread and posts them back to the UI thread. There refreshHitsHeatmapGUI
 * either adds a heat overlay, or, for an empty result, centres on the current location and shows a
 * "No Hits" dialog. The progress overlay is hidden when the load finishes, fails or finds nothing,
 * as long as the activity is still alive.
 */
package com.garroro.aimsmobile.passes_stalls_hits;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.realtime.PingAlarm;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.special_events.OverlayView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

import java.util.ArrayList;
import java.util.List;

public class HitsHeatmap extends AIMSMobileActivity implements OnMapsSdkInitializedCallback{

    private MapFragment mapFragmanet;
    /**
     * Null until onMapReady supplies a map; refreshHitsHeatmapGUI and setHeatmapStyles dereference
     * it, so they can only run after that callback.
     */
    private GoogleMap heatmap;

    /**
     * Assigned on the UI thread from the background fetch; since toLatLngList builds a new list,
     * after a fetch this holds a list, possibly empty.
     */
    private List<LatLng> coordinates;
    private ProgressBar progressBar;
    private OverlayView progressOverlay;
    /**
     * Fallback style used only when the raw resource heatmap_styles is missing; it turns off
     * point-of-interest labels.
     */
    private MapStyleOptions DEFAULT_HEATMAP_STYLES = new MapStyleOptions("[" +
                "{" +
                    "\"featureType\": \"poi\", " +
                    "\"elementType\": \"labels\", " +
                    "\"stylers\": [" +
                        " {" +
                            "\"visibility\": \"off\"" +
                        " }" +
                    " ]" +
                "}" +
            "]");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this registers onMapsSdkInitialized as the renderer callback, which does nothing
        // here.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        setContentView(R.layout.activity_hits_heatmap);
        initializeMap();
    }

    private void initializeMap() {
        // The fragment comes from the layout, so this must run after setContentView or the lookup
        // finds nothing.
        mapFragmanet = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_hits_map);
        showProgressIndicator();
        mapFragmanet.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    heatmap = googleMap;

                    // The fetch is started first, but its result is posted back to the UI thread
                    // and so is applied only after the rest of this callback has set the style,
                    // camera and marker.
                    loadCoordinates();

                    // The camera first centres at zoom 14 on the last known device location; if
                    // hits arrive, refreshHitsHeatmapGUI moves it again to the first hit.
                    RealtimePing.GPSCoordinates loc = PingAlarm.getMostRecentLocation();
                    heatmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    heatmap.setBuildingsEnabled(true);
                    setHeatmapStyles();

                    LatLng myLocation = new LatLng(loc.Latitude, loc.Longitude);
                    heatmap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation,14));

                    heatmap.addMarker(new MarkerOptions()
                            .position(myLocation)
                            .title("You Are Here")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));


                }
            }
        });
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }


    private void loadCoordinates(){
        // The network call runs off the UI thread; the isDestroyed checks keep results from being
        // posted to an activity that has already been torn down.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    AIMSAPI theAPI = new AIMSAPI(AIMSMobile.context);
                    RealtimePing.GPSCoordinates[] fetchedCoordinates = theAPI.GetHitCoordinates();
                    final List<LatLng> latLngList = toLatLngList(fetchedCoordinates);
                    if(!isDestroyed())
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                coordinates = latLngList;
                                if(coordinates != null)
                                    refreshHitsHeatmapGUI();
                            }
                        });
                }
                catch (AIMSAPIConnectException ex){
                    // Only connection failures are caught here; the overlay is hidden and a toast
                    // is shown so the user is not left waiting.
                    if(!isDestroyed())
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressIndicator();
                                Toast.makeText(HitsHeatmap.this, "Error loading hits for heatmap",Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        }).start();
    }

    private void refreshHitsHeatmapGUI(){
        // An empty list takes the else branch, which is where a fetch returning null ends up after
        // toLatLngList.
        if(coordinates != null && coordinates.size() != 0) {
            // Each point spreads heat over a 30-pixel radius on the tiles.
            HeatmapTileProvider mProvider = new HeatmapTileProvider.Builder()
                    .data(coordinates)
                    .radius(30)
                    .build();

            heatmap.addTileOverlay(new TileOverlayOptions().tileProvider(mProvider));
            // Centres on the first coordinate in the order the API returned them, at the same zoom
            // 14 used for the device location.
            heatmap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates.get(0),14));

            if(!isDestroyed())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressIndicator();
                    }
                });
        }
        else{
            // The dialog's click handler is empty, so dismissing it leaves the user on the map
            // centred at their last known location.
            hideProgressIndicator();
            //show alert to user to tell them no hits were found
            RealtimePing.GPSCoordinates loc = PingAlarm.getMostRecentLocation();
            heatmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.Latitude, loc.Longitude),14));
            DialogHelper.showConfirmDialog(this, "No Hits", "No hits were found", new DialogHelper.DialogButtonClick() {
                @Override
                public void onClick() {

                }
            });
        }
    }

    private void showProgressIndicator(){
        // The views are looked up on each call rather than cached; if either is missing,
        // visibility is left unchanged.
        progressBar = (ProgressBar)findViewById(R.id.activity_hits_heatmap_progressBar);
        progressOverlay = (OverlayView) findViewById(R.id.activity_hits_heatmap_overlay);

        if(progressOverlay != null && progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
            progressOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressIndicator(){
        progressBar = (ProgressBar)findViewById(R.id.activity_hits_heatmap_progressBar);
        progressOverlay = (OverlayView) findViewById(R.id.activity_hits_heatmap_overlay);
        if(progressOverlay != null && progressBar != null){
            progressBar.setVisibility(View.GONE);
            progressOverlay.setVisibility(View.GONE);
        }
    }

    private void setHeatmapStyles(){
        try {
            // The style is read from the raw resource first, and NotFoundException switches to the
            // built-in default.
            heatmap.setMapStyle(MapStyleOptions
                    .loadRawResourceStyle(this, R.raw.heatmap_styles));
        } catch (Resources.NotFoundException e) {
            heatmap.setMapStyle(DEFAULT_HEATMAP_STYLES);
        }
    }

    /**
     * A null array yields an empty list rather than null, which refreshHitsHeatmapGUI treats as
     * "no hits".
     */
    private List<LatLng> toLatLngList(RealtimePing.GPSCoordinates[] coordinates){
        List<LatLng> converted = new ArrayList<>();
        if(coordinates != null) {
            for (RealtimePing.GPSCoordinates item : coordinates) {
                converted.add(new LatLng(item.Latitude, item.Longitude));
            }
        }
        return converted;
    }
}
