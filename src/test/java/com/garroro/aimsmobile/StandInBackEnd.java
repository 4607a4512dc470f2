package com.garroro.aimsmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.garroro.aimsmobile.api.AIMSAPI;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.BackEnd;

/** The back-end stand-in on a free port, with the app's server settings pointing at it. */
public final class StandInBackEnd {
    private static BackEnd server;

    /** Starts the stand-in once per test class loader and sets host, port, password and unit as Settings does. */
    public static BackEnd point() throws IOException {
        if (server == null)
            server = BackEnd.start(0, TestDataSet.DIR);
        pointAt(server.getPort());
        return server;
    }

    /** Sets host, port, password and unit as Settings does for a stand-in on that port of this machine. */
    public static void pointAt(int port) {
        AIMSMobile.preferences.putString(R.string.setting_aims_server_hostname, "localhost");
        AIMSMobile.preferences.putString(R.string.setting_aims_server_port, Integer.toString(port));
        AIMSMobile.preferences.putBoolean(R.string.setting_aims_server_https, false);
        AIMSMobile.preferences.putString(R.string.setting_aims_server_password, BackEnd.PASSWORD);
        AIMSMobile.preferences.putString(R.string.setting_device_unitid, "UA");
        AIMSAPI.refreshAdmin();
        // A device's id, which the uploads carry (Robolectric's device has none).
        Settings.Secure.putString(AIMSMobile.context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Lets the main looper run until the app's threads have made the condition true (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
