package com.garroro.aimsmobile.realtime;

import static com.garroro.aimsmobile.StandInBackEnd.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.util.Licensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ping alarm with a GPS fix: a ping needs a licence the server accepts, and the stand-in
 * accepts none, so no ping goes out.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPingJobTest {

    @Test
    public void aFixWithoutAnAcceptedLicenceSendsNoPing() throws Exception {
        TestDataSet.place();
        StandInBackEnd.point();
        Files.write(Licensing.GetLicenseKeyFile().toPath(), "UA-KEY".getBytes());
        Context context = AIMSMobile.context;
        // Both fine and coarse location are granted so the app may read location before the alarm
        // is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The alarm as the app sets it once location may be read, with its server calls counted.
        new PingAlarm().SetAlarm(context);
        AtomicInteger pings = new AtomicInteger();
        // The swap comes after SetAlarm but before the alarm fires, so the fired alarm uses this
        // instance. Each Ping call is counted and still passed on to the real call.
        PingAlarm.api = new AIMSAPI(context) {
            @Override
            public void Ping(double lat, double lon, int acc) throws com.garroro.aimsmobile.api.AIMSAPIConnectException {
                pings.incrementAndGet();
                super.Ping(lat, lon, acc);
            }
        };
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.05);
        fix.setLongitude(-123.02);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Idling the main looper runs the queued location callbacks, so the latitude check below
        // sees the fix.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(44.05, PingAlarm.getMostRecentLocation().Latitude, 0);

        // The alarm goes off.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(PingAlarm.class.getName()))
                alarm.operation.send();
        // The null check avoids calling isHeld when no lock exists yet, and it keeps the wait
        // going until a lock has been taken and then released.
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());

        // Shows that the zero count comes from the rejected licence and not from a missing fix.
        assertFalse(Licensing.ValidateLicenseKey(false));
        assertEquals(0, pings.get());
    }
}
