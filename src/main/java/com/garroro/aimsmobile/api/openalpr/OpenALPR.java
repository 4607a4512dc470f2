/*
 * Sends an image file to a plate recognition web service and turns the JSON reply into a
 * PlateLookup. The file is read whole, Base64-encoded and POSTed to the recognize_bytes endpoint
 * with the search key from Config. A caught exception, a non-200 status or running out of memory
 * while writing the body yields null.
 */
package com.garroro.aimsmobile.api.openalpr;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.openalpr.data.PlateLookup;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.util.FileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpenALPR {

    private final static Gson gson = new GsonBuilder().create();

    public static PlateLookup ProcessImage(File image) {
        HttpURLConnection connection = null;
        try {
            // Base64.DEFAULT wraps the encoded output with line breaks. The raw bytes and the
            // encoded copy are both held in memory at once.
            byte[] imgBytes = Base64.encode(FileUtils.readEntireFile(image), Base64.DEFAULT);
            // The "openalpr_host" default preference can point the reader at another host, e.g. a local stand-in.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).getString("openalpr_host", "https://api.openalpr.com")
                    + "/v2/recognize_bytes?recognize_vehicle=1&country=us&secret_key=" + Config.getLPRSearchKey());

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Fixing the length sends the exact byte count as Content-Length, so the connection
            // streams the body instead of buffering it.
            connection.setFixedLengthStreamingMode(imgBytes.length);
            connection.setDoOutput(true);

            try {
                BufferedOutputStream  out = new BufferedOutputStream(connection.getOutputStream());
                out.write(imgBytes);
                out.flush();
                out.close();
            } catch (OutOfMemoryError e) {
                // Returning here still runs the finally block, so the connection is disconnected.
                return null;
            }

            // Only HTTP 200 is parsed; any other status falls through to return null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = "";
                String body = "";

                // readLine strips line breaks, so the lines are joined without separators before
                // Gson parses the body.
                while ((line = reader.readLine()) != null) {
                    body = body + line;
                }
                
                reader.close();
                return gson.fromJson(body, PlateLookup.class);
            }
        } catch (Exception ex) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
