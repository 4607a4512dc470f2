/*
 * Tests Licensing against a local HTTP server that stands in for the AIMS back-end. The server
 * answers each JSON method by name, records every key sent to ValidateLicenseKey and refuses all
 * of them. Before each test the app settings are pointed at the server. The tests check that a
 * demo-mode licence is refused, that a sync replaces the stored key with the issued one, and that
 * an unreachable back-end refuses while the stored key is kept.
 */
package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
    private HttpServer server;
    /** The licensekey of every ValidateLicenseKey call the back-end received. */
    private final List<String> checkedKeys = new ArrayList<>();

    /** The back-end: logs in anyone, issues "SERVER-KEY", refuses every key. */
    @Before
    public void startBackEnd() throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/AIMSSync.svc/json/", exchange -> {
            // The method name is what follows the service prefix in the path.
            String method = exchange.getRequestURI().getPath().replace("/AIMSSync.svc/json/", "");
            String query = exchange.getRequestURI().getRawQuery();
            String body;
            switch (method) {
                case "CreateAuthenticationKey": body = "\"abc123\""; break;
                case "GetChallenge": body = "AAAA"; break;
                case "Authenticate": body = "true"; break;
                case "GenerateLicenseKey": body = "\"SERVER-KEY\""; break;
                case "ValidateLicenseKey":
                    // The licensekey parameter is cut out of the raw query and URL-decoded before
                    // it is recorded.
                    checkedKeys.add(URLDecoder.decode(query.replaceAll(".*licensekey=([^&]*).*", "$1"), "UTF-8"));
                    body = "false";
                    break;
                // Any other method gets a JSON null.
                default: body = "null";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the body is sent with that exact byte count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        pointAt(server.getAddress().getPort());
    }

    @After
    public void stopBackEnd() {
        server.stop(0);
    }

    private static void pointAt(int port) {
        // Host, port, plain HTTP and password are written before refreshAdmin, which is called
        // last each time the tests move the API to another port.
        SharedPreferencesAccessor settings = new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context);
        settings.putString(R.string.setting_aims_server_hostname, "127.0.0.1");
        settings.putString(R.string.setting_aims_server_port, Integer.toString(port));
        settings.putBoolean(R.string.setting_aims_server_https, false);
        settings.putString(R.string.setting_aims_server_password, "SECRET");
        AIMSAPI.refreshAdmin();
    }

    private static void writeLicenseFile(String text) throws Exception {
        // Creates the licence file's directory in case it doesn't exist yet.
        Licensing.GetLicenseKeyFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(Licensing.GetLicenseKeyFile())) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void demoModeLicenceFileIsRefusedByTheBackEnd() throws Exception {
        // As DemoModeDialog enters demo mode.
        PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putBoolean("demo_mode", true).commit();
        String demoLicense = Misc.getResourceFileContent(R.raw.demo_license);
        writeLicenseFile(demoLicense);

        assertFalse(Licensing.ValidateLicenseKey(true, false));
        assertFalse(Licensing.ValidateLicenseKey(false));
        assertFalse(Licensing.ValidTicketLicense());
        assertFalse(Licensing.ValidEnforcementAPILicense());
        // The first key sent to the back-end is the demo licence text, unchanged.
        assertEquals(demoLicense, checkedKeys.get(0));
    }

    @Test
    public void syncStoresTheIssuedKeyButTheBackEndRefusesIt() throws Exception {
        writeLicenseFile("OLD");
        // The stored "OLD" is replaced by the key GenerateLicenseKey issued, and the back-end then
        // refuses that key.
        assertFalse(Licensing.ValidateLicenseKey());
        assertEquals("SERVER-KEY", new String(Files.readAllBytes(Licensing.GetLicenseKeyFile().toPath())));
        // Exactly one key was checked, the issued one; "OLD" is never sent.
        assertEquals(List.of("SERVER-KEY"), checkedKeys);
    }

    @Test
    public void unreachableBackEndRefuses() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens on closedPort.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort);
        writeLicenseFile("UNCHECKED-KEY");

        assertFalse(Licensing.ValidateLicenseKey(false));
        assertFalse(Licensing.ValidTowLicense());
        assertFalse(Licensing.ValidateLicenseKey());
        // The stored key is kept when the back-end can't be reached.
        assertEquals("UNCHECKED-KEY", Licensing.GetLicenseKey(false));
    }
}
