/*
 * Talks to the AIMS sync web service. Each public operation turns its arguments into name/value
 * pairs and passes them to makeRESTCall, which sends them either as a GET query or as a JSON POST
 * body to a base URI built from saved settings; Gson then turns the text reply into the requested
 * type. The authentication key, the cached base URI and the connection status are static and
 * guarded by the AIMSAPI.class lock, so every instance shares one login. Most operations call
 * ensureConnected first: it returns at once when ONLINE, refuses when OFFLINE, and otherwise runs
 * a challenge–response login that stores a new key and sets ONLINE. In most methods a JSON parse
 * failure sets ERROR, which makes the next ensureConnected log in again, and makeRESTCall logs in
 * again and retries a failed authorized request once.
 */
package com.garroro.aimsmobile.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Pair;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.api.data.GeoFenceWithHits;
import com.garroro.aimsmobile.api.data.MessageAttachmentInfo;
import com.garroro.aimsmobile.api.data.MobileEventVIP;
import com.garroro.aimsmobile.api.data.Observation;
import com.garroro.aimsmobile.api.data.RealTimeObservedTicket;
import com.garroro.aimsmobile.api.data.RealtimeAccountContact;
import com.garroro.aimsmobile.api.data.RealtimeActiveTow;
import com.garroro.aimsmobile.api.data.RealtimeCapacity;
import com.garroro.aimsmobile.api.data.RealtimeEventEnforcementNote;
import com.garroro.aimsmobile.api.data.RealtimePermit;
import com.garroro.aimsmobile.api.data.RealtimeVehicle;
import com.garroro.aimsmobile.api.data.RealtimeZipCodeInfo;
import com.garroro.aimsmobile.api.data.StallByZonePollStatus;
import com.garroro.aimsmobile.api.data.StallItem;
import com.garroro.aimsmobile.api.data.TimingAttachmentInfo;
import com.garroro.aimsmobile.api.data.TimingDataDelta;
import com.garroro.aimsmobile.api.data.VehiclePassItem;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.MobileMessage;
import com.garroro.aimsmobile.data.MobileReply;
import com.garroro.aimsmobile.data.Pass;
import com.garroro.aimsmobile.data.VehicleHit;
import com.garroro.aimsmobile.realtime.RealtimePing;
import com.garroro.aimsmobile.settings.SeqNumberAlgorithm;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.Misc;
import com.garroro.aimsmobile.util.Version;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AIMSAPI {
    /**
     * Per-instance Android context, used to read settings, package info and the stored server
     * password; unlike the session fields it is not shared between instances.
     */
    private Context                 context                                 = null;
    /**
     * Registers NetDateTimeAdapter for every Date field, so reply objects holding
     * "/Date(ms±hhmm)/" strings parse into Date values; the same instance also encodes numeric
     * query arguments through toJson.
     */
    private final Gson              gson                                    = new GsonBuilder().
                                                                                            registerTypeAdapter(Date.class, new NetDateTimeAdapter()).
                                                                                            create();

    /**
     * Key returned by CreateAuthenticationKey and accepted by Authenticate; callConnection
     * attaches it to authorized requests, and it is null before the first login, after goOffline
     * and after refreshAdmin.
     */
    private static String            authentication_key                      = null;
    /**
     * Lazily built by getBaseURI from settings and then reused; clearing it to null forces the
     * next request to rebuild it, which picks up changed host, port or https settings.
     */
    private static String            base_uri                                = null;

    /**
     * ONLINE lets ensureConnected return immediately, OFFLINE makes it throw, and any other value
     * (UNSTARTED or ERROR) makes it run a full login before the request.
     */
    private static AIMSAPIStatus    status                                  = AIMSAPIStatus.UNSTARTED;

    /**
     * Parses dates in the "/Date(milliseconds±hhmm)/" text form and re-expresses them in the
     * device's default zone.
     */
    private class NetDateTimeAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException { }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A JSON null must be consumed with nextNull so the reader advances past it; the field
            // then stays null.
            if(in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // For "/Date(1500000000000-0500)/" the lazy group 2 captures "1500000000000" and group
            // 3 captures "-0500"; without an offset suffix group 3 is null. The leading "-*" lets
            // negative millisecond values through. A string that does not match makes the group
            // calls below throw IllegalStateException.
            Matcher m = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/").matcher(in.nextString());
            m.matches();

            // When group 3 is null, the zone ID becomes "GMTnull", which TimeZone.getTimeZone does
            // not recognise, so it falls back to GMT and the offset counts as zero.
            String timezone = m.group(3);
            // replaceAll resets the matcher and replaces the whole match with group 2, so for the
            // example above it yields just "1500000000000".
            long time_ms = Long.valueOf(m.replaceAll("$2"));

            TimeZone tz = TimeZone.getDefault();
            // Example: the device is at +01:00 (3,600,000 ms) and the text says -0500 (-18,000,000
            // ms). The difference is 21,600,000 ms, or 6 hours.
            int timezone_offset = tz.getOffset(time_ms) - TimeZone.getTimeZone("GMT" + timezone).getOffset(time_ms);

            Calendar calendar = new GregorianCalendar();
            // Subtracting the difference moves the instant so that, shown in the device zone, it
            // reads the same wall-clock time the sender had in its own zone.
            calendar.setTimeInMillis(Long.valueOf(time_ms - timezone_offset));

            return calendar.getTime();
        }

    }

    /**
     * Wraps the platform's default SSL socket factory and changes only one thing: each socket it
     * creates gets the explicit protocol list set by EnableTLS.
     */
    private class TLS12SocketFactory extends SSLSocketFactory {
        private SSLSocketFactory factory = null;

        public TLS12SocketFactory() throws NoSuchAlgorithmException {
            // SSLContext.getDefault can throw NoSuchAlgorithmException; callConnection catches
            // that and rethrows it as AIMSAPIConnectException.
            SSLContext context = SSLContext.getDefault();
            factory = context.getSocketFactory();
        }

        /**
         * The cast holds because every delegate method returns sockets from an SSLSocketFactory;
         * setEnabledProtocols replaces whatever protocol list the socket had before.
         */
        private void EnableTLS(Socket socket){
            SSLSocket sock = (SSLSocket) socket;
            String protocols[] = { "TLSv1", "TLSv1.1", "TLSv1.2" };
            sock.setEnabledProtocols(protocols);
        }

        /**
         * Layers TLS over an existing connected socket s; autoClose decides whether closing the
         * TLS socket also closes s.
         */
        @Override
        public Socket createSocket(Socket s, String host, int port,
                                   boolean autoClose) throws IOException {
            Socket sock = factory.createSocket(s, host, port, autoClose);
            EnableTLS(sock);
            return sock;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            Socket sock = factory.createSocket(host, port);
            EnableTLS(sock);
            return sock;
        }

        @Override
        public Socket createSocket(String host, int port,
                                   InetAddress localHost, int localPort) throws IOException,
                UnknownHostException {
            Socket sock = factory.createSocket(host, port, localHost, localPort);
            EnableTLS(sock);
            return sock;
        }

        @Override
        public Socket createSocket(InetAddress host, int port)
                throws IOException {
            Socket sock = factory.createSocket(host, port);
            EnableTLS(sock);
            return sock;
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {
            Socket sock = factory.createSocket(address, port, localAddress,
                    localPort);
            EnableTLS(sock);
            return sock;
        }

        /**
         * Cipher suite lists pass straight through from the default factory, so the only thing
         * this wrapper changes is the enabled protocols.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return factory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return factory.getSupportedCipherSuites();
        }
    };

    // When admin is refreshed, should get the new value for AIMS_Server/URL from Admin
    public static void refreshAdmin() {
        // Clearing the URI, the key and the status together means the next ensureConnected logs in
        // again against a URI rebuilt from the current admin settings; the lock keeps other
        // threads from seeing a half-reset state.
        synchronized (AIMSAPI.class) {
            base_uri = null;
            authentication_key = null;
            status = AIMSAPIStatus.UNSTARTED;
        }
    }

    /**
     * Creating an instance does no network work; the shared static session is reused if another
     * instance already logged in.
     */
    public AIMSAPI(Context context) {
        this.context = context;
    }

    /**
     * Asks the server for a license key for this unit ID and serial number and returns the reply
     * as a string. A JSON parse error sets ERROR and is wrapped; connection failures come out of
     * ensureConnected or makeRESTCall as AIMSAPIConnectException.
     */
    public String GenerateLicenseKey(String unitid, String serial) throws AIMSAPIConnectException, IllegalStateException {
        try {
            ensureConnected();
            return gson.fromJson(makeRESTCall(true, "GenerateLicenseKey",
                                                new Pair<String, String>("unitid", unitid),
                                                new Pair<String, String>("serialnumber", serial)), String.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the server's verdict on the key, unit ID and serial. A "null" reply unboxes to a
     * NullPointerException, which the broad catch turns into AIMSAPIConnectException.
     */
    public boolean ValidateLicenseKey(String key, String unitid, String serial) throws AIMSAPIConnectException, IllegalStateException {
        try {
            ensureConnected();
            boolean isValid = gson.fromJson(makeRESTCall(true, "ValidateLicenseKey",
                                            new Pair<String, String>("licensekey", key),
                                            new Pair<String, String>("unitid", unitid),
                                            new Pair<String, String>("serialnumber", serial)), Boolean.class);
            // A false verdict is still returned to the caller, but it also sets ERROR, so the next
            // call logs in again.
            if(!isValid)
            {
                setStatus(AIMSAPIStatus.ERROR); // In this case, something has gone wrong.
            }
            return isValid;
        } catch(Exception e) {
            // This broad catch also covers connection failures from ensureConnected and
            // makeRESTCall, so every failure here sets ERROR and surfaces as
            // AIMSAPIConnectException.
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Reports the device's position, app version, unit ID, badge and last ticket number to the
     * server; the reply body is ignored. lat and lon are sent as JSON numbers, and acc as an
     * integer.
     */
    public void Ping(double lat, double lon, int acc) throws AIMSAPIConnectException, IllegalStateException {
        try {
            ensureConnected();

            SharedPreferencesAccessor pref = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
            String unitid = pref.getString(R.string.setting_device_unitid, null);
            // getPackageInfo can throw NameNotFoundException; the catch-all below turns that into
            // an IllegalStateException.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            // getTimeInMillis gives the epoch instant whatever zone is set, so PingDate is plain
            // epoch milliseconds written as JSON digits.
            Calendar calendar = Calendar.getInstance();
            TimeZone z = TimeZone.getTimeZone("UTC");
            calendar.setTimeZone(z);

            // Without a saved unit ID there is nothing to identify the device. This exception is
            // caught below and rethrown wrapped, after status is set to ERROR.
            if(unitid == null) {
                throw new IllegalStateException();
            }

            // When no badge is logged in, badgeid is sent as 0 rather than left out.
            makeRESTCall(true, "Ping",
                    new Pair<String, String>("PingDate", gson.toJson(calendar.getTimeInMillis())),
                    new Pair<String, String>("SerialNumber", Misc.getSerialNumber(context)),
                    new Pair<String, String>("UnitID", unitid),
                    new Pair<String, String>("badgeid", AIMSMobile.getBadge() == null ? gson.toJson(0) : gson.toJson(AIMSMobile.getBadge().getBadgeID())),
                    new Pair<String, String>("VersionNumber", version),
                    new Pair<String, String>("LastTicketNumber", (new SeqNumberAlgorithm.TicketNumberAlgorithm(context)).getLastNumber()),
                    new Pair<String, String>("Latitude", gson.toJson(lat)),
                    new Pair<String, String>("Longitude", gson.toJson(lon)),
                    new Pair<String, String>("Accuracy", gson.toJson(acc)));
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        } catch(Exception e) {
            // Every non-JSON failure, including AIMSAPIConnectException from ensureConnected,
            // comes out of Ping as IllegalStateException, unlike most other methods here.
            setStatus(AIMSAPIStatus.ERROR);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the server-side size of the named file, in bytes, as a long.
     */
    public long GetFileSize(String filename) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            return gson.fromJson(makeRESTCall(true, "GetFileSize", new Pair<String, String>("file", filename)), long.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Fetches length bytes starting at offset of the named file; the server sends them as a Base64
     * string, which is decoded here into raw bytes.
     */
    public byte[] GetFilePart(String filename, long offset, int length) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String base64 = gson.fromJson(
                    makeRESTCall(true, "GetFilePart",
                            new Pair<String, String>("file", filename),
                            new Pair<String, String>("offset", gson.toJson(offset)),
                            new Pair<String, String>("length", gson.toJson(length))
                    ), String.class);

            return Base64.decode(base64, Base64.DEFAULT);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Uploads one chunk of a ticket upload, Base64-encoded. It uses POST so the chunk travels in
     * the JSON body instead of the URL query. Any failure sets ERROR and is wrapped.
     */
    public boolean SendPartialTickup(String filename, byte[] filedata) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String base64 = Base64.encodeToString(filedata, Base64.DEFAULT);

            return gson.fromJson(makeRESTCall(true, "SendPartialTickup", true,
                    new Pair<String, String>("filename", filename),
                    new Pair<String, String>("filedata", base64)
            ), Boolean.class);
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Finishes an upload and sends an MD5 so the server can check the reassembled file; the
     * returned Boolean reports whether the server accepted it.
     */
    public boolean FinalizeTickup(String filename, String md5) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            return gson.fromJson(makeRESTCall(true, "FinalizeTickupWithMD5",
                                new Pair<String, String>("filename", filename),
                                new Pair<String, String>("MD5", md5)), Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Finishes an upload without an integrity hash, through a separate server method from the MD5
     * variant.
     */
    public boolean FinalizeTickup(String filename) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            return gson.fromJson(makeRESTCall(true, "FinalizeTickup", new Pair<String, String>("filename", filename)), Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Has no catch, so connection errors propagate as thrown and status is not set to ERROR here;
     * the reply body is ignored.
     */
    public void MarkUnitAsSynced() throws AIMSAPIConnectException, IllegalStateException {
        ensureConnected();
        SharedPreferencesAccessor pref = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        String unitid = pref.getString(R.string.setting_device_unitid, null);
        // A missing unit ID is rejected locally before any request, as IllegalStateException.
        if(unitid == null) {
            throw new IllegalStateException();
        }

        makeRESTCall(true, "MarkUnitAsSynced", new Pair<String, String>("unitid", unitid));
    }

    /**
     * Asks about remaining permit capacity for an event, permit type and location section, and
     * parses the reply into RealtimeCapacity.
     */
    public RealtimeCapacity CheckPermitCapacity(int eventID, int pTypeID, int pLocID) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "CheckPermitCapacity",
                    new Pair<String, String>("eventid"  , gson.toJson(eventID)),
                    new Pair<String, String>("ptypeid"  , gson.toJson(pTypeID)),
                    new Pair<String, String>("plocsecid", gson.toJson(pLocID))
            );

            return gson.fromJson(response, RealtimeCapacity.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the server's VIP records for one event; a JSON "null" reply gives a null array.
     */
    public MobileEventVIP[] GetEventVIPList(int eventID) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "GetEventVIPList", new Pair<String, String>("eventid", gson.toJson(eventID)));
            return gson.fromJson(response, MobileEventVIP[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Looks up permits by permit number after uppercasing it and validating it locally. A permit
     * number that fails validation never reaches the server.
     */
    public RealtimePermit[] LookupPermit(String permitnum) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            permitnum = permitnum.toUpperCase();
            // Example: an 18-character value is rejected here, while "ab-12" passes as "AB-12".
            if(permitnum.length() > 17) {
                // Let's just ignore it if it's over a sensible length. I'm only going to allow letters,
                // digits, and hyphens.
                throw new AIMSAPIConnectException(new Exception());
            }
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits. A space or
            // slash, as in "AB 12", is rejected.
            for(int i = 0; i < permitnum.length(); i++) {
                char c = permitnum.charAt(i);
                if(!Character.isLetterOrDigit(c) && c != '-') {
                    throw new AIMSAPIConnectException(new Exception());
                }
            }


            String response = makeRESTCall(true, "LookupPermit",
                                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                            new Pair<String, String>("permitnum", permitnum));
            return gson.fromJson(response, RealtimePermit[].class);
        } catch(JsonSyntaxException | AIMSAPIConnectException e) {
            // Local rejections are caught here too, so an invalid permit number also sets ERROR
            // and comes back wrapped a second time.
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Skips ensureConnected, so it sends whatever key is stored. If that request fails,
     * makeRESTCall's authorized retry logs in and sends it once more.
     */
    public RealtimePermit LookupPermitByID(int permitID) throws AIMSAPIConnectException {
        try {
            String response = makeRESTCall(true, "LookupPermitByID",
                                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                            new Pair<String, String>("permitid", Integer.toString(permitID)));

            return gson.fromJson(response, RealtimePermit.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * stateid is unboxed by Integer.toString, so a null state throws NullPointerException before
     * any request is made.
     */
    public RealtimePermit[] LookupEventPermit(String platenum, Integer stateid, int eventID) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupEventPermit",
                                           new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                           new Pair<String, String>("platenum", platenum),
                                           new Pair<String, String>("stateid", Integer.toString(stateid)),
                                           new Pair<String, String>("eventid", Integer.toString(eventID)));

            return gson.fromJson(response, RealtimePermit[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Uses the validating endpoint only when the Version check passes and a non-empty ticket
     * number is given; otherwise it uses the plain plate lookup, which sends no ticket number.
     */
    public RealtimeVehicle LookupPlate(String platenum, int stateid, String ticketNumber) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response;

            // use the ticket number validation call when the server version supports it
            if(new Version().isGreaterThanOrEqual("9.0.38.58", "9.0.39.58")
                    && ticketNumber != null && !ticketNumber.isEmpty()) {
                response = makeRESTCall(true, "LookupPlateWithTicketNumberValidation",
                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                            new Pair<String, String>("platenum", platenum),
                            new Pair<String, String>("stateid", Integer.toString(stateid)),
                            new Pair<String, String>("ticket_number", ticketNumber));
            }
            else {
                response = makeRESTCall(true, "LookupPlate",
                        new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                        new Pair<String, String>("platenum", platenum),
                        new Pair<String, String>("stateid", Integer.toString(stateid)));
            }

            // Both endpoints are parsed as the same RealtimeVehicle type, so callers cannot tell
            // which one answered.
            return gson.fromJson(response, RealtimeVehicle.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the observations recorded against one ticket number.
     */
    public Observation[] LookupObservations(String ticketnum) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupTicketObservations", new Pair<String, String>("ticketnum", ticketnum));

            return gson.fromJson(response, Observation[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Sends all three search values together (account, ID and street); a null value goes out as an
     * empty parameter, because makeRESTCall encodes null as "".
     */
    public RealtimeAccountContact[] LookupAccountContact(String accountnumber, String idnumber, String streetnumber) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupContact",
                                            new Pair<String, String>("unitid",        AIMSMobile.getUnitID()),
                                            new Pair<String, String>("AccountNumber", accountnumber),
                                            new Pair<String, String>("IDNumber",      idnumber),
                                            new Pair<String, String>("Street1",       streetnumber));

            return gson.fromJson(response, RealtimeAccountContact[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * stateid goes through gson.toJson, so a null state is sent as the text "null" rather than
     * throwing.
     */
    public RealtimeZipCodeInfo GetCityStateZip(String city, Integer stateid, String zipCode) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "GetCityStateZip",
                                            new Pair<String, String>("city", city),
                                            new Pair<String, String>("stateid",  gson.toJson(stateid)),
                                            new Pair<String, String>("zipcode",  zipCode)
                                          );
            return gson.fromJson(response, RealtimeZipCodeInfo.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the observed non-vehicle tickets for this unit.
     */
    public RealTimeObservedTicket[] LookupObservedNonVehicleTickets() throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupObservedNonVehicleTickets", new Pair<String, String>("unitid", AIMSMobile.getUnitID()));
            return gson.fromJson(response, RealTimeObservedTicket[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns tickets related to the given ticket ID; a null ID is sent as "null".
     */
    public RealTimeObservedTicket[] LookupAdditionalObservedNonVehicleTickets(Integer ticketid) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupAdditionalObservedNonVehicleTickets", new Pair<String, String>("ticketid", gson.toJson(ticketid)));
            return gson.fromJson(response, RealTimeObservedTicket[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Looks up a vehicle by VIN; the request carries only the unit ID and the VIN.
     */
    public RealtimeVehicle LookupVIN(String vin, String ticketnum) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupVIN",
                                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                            new Pair<String, String>("vin", vin));
            return gson.fromJson(response, RealtimeVehicle.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the e-mail the server has on file for the given vehicle identifiers. A null stateid
     * throws NullPointerException while it is being turned into a string.
     */
    public String LookupVehicleEmail(String permitnum, String platenum, Integer stateid, String vin) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupVehicleEmail",
                                            new Pair<String, String>("permitnum", permitnum),
                                            new Pair<String, String>("platenum", platenum),
                                            new Pair<String, String>("stateid", Integer.toString(stateid)),
                                            new Pair<String, String>("vin", vin));

            return gson.fromJson(response, String.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * The display status filter comes from Config, not from the caller.
     */
    public RealtimeActiveTow[] LookupActiveTows() throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupActiveTows",
                                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                            new Pair<String, String>("displayStatus", Config.getDisplayStatus()));
            return gson.fromJson(response, RealtimeActiveTow[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Same request shape as LookupActiveTows but a different server method, returning the same
     * RealtimeActiveTow type.
     */
    public RealtimeActiveTow[] LookupActiveTowsWithTrailer() throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupActiveTowsWithTrailer",
                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                    new Pair<String, String>("displayStatus", Config.getDisplayStatus()));

            return gson.fromJson(response, RealtimeActiveTow[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * includeall is sent as "true" or "false"; a null Boolean throws NullPointerException.
     */
    public RealtimeEventEnforcementNote[] GetEventEnforcementNotes(String tlocationid, Boolean includeall) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "LookupEventEnforcementNotes",
                                            new Pair<String, String>("tlocationid", tlocationid),
                                            new Pair<String, String>("includeAllDay", includeall.toString()));

            return gson.fromJson(response, RealtimeEventEnforcementNote[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * The amount is parsed as BigDecimal, so the decimal text keeps its exact value.
     */
    public BigDecimal GetAggregateAmountForPlate(String platenum, int stateId, int violCodeId) throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response = makeRESTCall(true, "GetAggregateAmountForPlate",
                            new Pair<String, String>("platenum", platenum),
                            new Pair<String, String>("stateid", Integer.toString(stateId)),
                            new Pair<String, String>("violcodeid", Integer.toString(violCodeId)));

            return gson.fromJson(response, BigDecimal.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Same as the plate variant but keyed by VIN.
     */
    public BigDecimal GetAggregateAmountForVIN(String vin, int violCodeId) throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response = makeRESTCall(true, "GetAggregateAmountByVin",
                            new Pair<String, String>("vin", vin),
                            new Pair<String, String>("violcodeid", Integer.toString(violCodeId)));

            return gson.fromJson(response, BigDecimal.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Non-vehicle variant keyed by account number.
     */
    public BigDecimal GetNonVehicleAggregateAmount(String accountNumber, int violCodeId) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "GetNonVehicleAggregateAmount",
                    new Pair<String, String>("accountNumber", accountNumber),
                    new Pair<String, String>("violcodeid", Integer.toString(violCodeId)));

            return gson.fromJson(response, BigDecimal.class);
        } catch (JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Sends the ticket XML as a URL query parameter, because this is a GET call. A "null" reply
     * makes the Boolean unboxing throw NullPointerException, which is not caught here.
     */
    public boolean IssueTickets(String xml) throws AIMSAPIConnectException {
        try {
            ensureConnected();

            String response = makeRESTCall(true, "IssueTickets",
                                        new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                        new Pair<String, String>("xml", xml));


            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Same pattern as IssueTickets but for observed tickets.
     */
    public boolean IssueObservedTickets(String xml) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "IssueObservedTickets",
                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                            new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Sends signature data for the named file as a query parameter and returns the server's
     * Boolean.
     */
    public boolean InsertSignature(String filename, String sig_data) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "InsertSignature",
                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                            new Pair<String, String>("filename", filename),
                            new Pair<String, String>("sig_data", sig_data));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Sends image data for the named file as a query parameter.
     */
    public boolean InsertImage(String filename, String image_data) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "InsertImage",
                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                            new Pair<String, String>("filename", filename),
                            new Pair<String, String>("image_data", image_data));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }
    /**
     * Asks the server to remove the named attachment for this unit.
     */
    public boolean DeleteAttachment(String filename) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "DeleteAttachment",
                                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                    new Pair<String, String>("filename", filename));


            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Submits ticket voids as XML.
     */
    public boolean IssueTicketVoids(String xml) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "IssueTicketVoids",
                                        new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                        new Pair<String, String>("xml", xml));


            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Submits tow records as XML.
     */
    public boolean IssueTows(String xml) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "IssueTows",
                                        new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                        new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Submits tow voids as XML.
     */
    public boolean IssueTowVoids(String xml) throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response = makeRESTCall(true, "IssueTowVoids",
                                           new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                           new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Unlike its neighbours, this catches every exception, so connection failures also set ERROR
     * here.
     */
    public boolean IssuePermit(String xml) throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response = makeRESTCall(true, "IssuePermits",
                                        new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                        new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Submits permit voids as XML.
     */
    public boolean IssuePermitVoids(String xml) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "IssuePermitVoids",
                                            new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                            new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Submits permit validations as XML.
     */
    public boolean IssuePermitValidation(String xml) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "IssuePermitValidation",
                                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                    new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Submits field notes as XML.
     */
    public boolean IssueFieldNotes(String xml) throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response = makeRESTCall(true, "IssueFieldNotes",
                                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                                    new Pair<String, String>("xml", xml));

            return gson.fromJson(response, Boolean.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the pass records for a zone; cutofftime is sent as max_expired_minutes.
     */
    public VehiclePassItem[] GetZonePassInfo(int zoneid, int cutofftime) throws AIMSAPIConnectException {
        try {
            ensureConnected();

            // use GetZonePassInfoWithPermits instead when SHOW_PERMITS_IN_PBP is enabled
            if(Config.isFieldEnabled(DataFields.SHOW_PERMITS_IN_PBP)) {
                // When the field is enabled but the Version check fails, control falls through to
                // the plain GetZonePassInfo call below.
                if (new Version().isGreaterThanOrEqual("9.0.32.83")) {
                    String response =  makeRESTCall(true, "GetZonePassInfoWithPermits",
                            new Pair<String, String>("zoneid", gson.toJson(zoneid)),
                            new Pair<String, String>("max_expired_minutes", gson.toJson(cutofftime)));

                    return gson.fromJson(response, VehiclePassItem[].class);
                }
            }

            // Default path, also reached by the fall-through above.
            String response =  makeRESTCall(true, "GetZonePassInfo",
                            new Pair<String, String>("zoneid", gson.toJson(zoneid)),
                            new Pair<String, String>("max_expired_minutes", gson.toJson(cutofftime)));

            return gson.fromJson(response, VehiclePassItem[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the pass record for one plate in one zone.
     */
    public VehiclePassItem GetPassInfo(String platenum, int zoneid) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "GetPassInfo",
                    new Pair<String, String>("plate_number", platenum),
                    new Pair<String, String>("zoneid",  gson.toJson(zoneid)));

            return gson.fromJson(response, VehiclePassItem.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Asks the server to start a refresh for a zone and returns the integer it replies with.
     */
    public int InitializeZoneRefresh(int zoneid) throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response =  makeRESTCall(true, "InitializeZoneRefresh",
                                                new Pair<String, String>("zoneid", gson.toJson(zoneid)));

            return gson.fromJson(response, int.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the zone's poll status object.
     */
    public StallByZonePollStatus IsZoneReady(int zoneid) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "IsZoneReady",
                                            new Pair<String, String>("zoneid", gson.toJson(zoneid)));
            return gson.fromJson(response, StallByZonePollStatus.class);

        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the stall records for a zone, with the same cutoff parameter as GetZonePassInfo.
     */
    public StallItem[] GetZoneStallInfo(int zoneid, int cutofftime) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetZoneStallInfo",
                    new Pair<String, String>("zoneid", gson.toJson(zoneid)),
                    new Pair<String, String>("max_expired_minutes", gson.toJson(cutofftime)));

            return gson.fromJson(response, StallItem[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the record for one stall number in a zone.
     */
    public StallItem GetStallInfo(String stallnumber, int zoneid) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetStallInfo",
                    new Pair<String, String>("stall_number", stallnumber),
                    new Pair<String, String>("zoneid", gson.toJson(zoneid)));

            return gson.fromJson(response, StallItem.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Takes no arguments apart from the key that callConnection adds.
     */
    public GeoFenceWithHits[] GetGeoFencesWithHits() throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetGeoFencesWithHits");

            return gson.fromJson(response, GeoFenceWithHits[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns coordinates as RealtimePing.GPSCoordinates values.
     */
    public RealtimePing.GPSCoordinates[] GetHitCoordinates() throws AIMSAPIConnectException{
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetHitCoordinates");

            return gson.fromJson(response, RealtimePing.GPSCoordinates[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Asks for the hits of a single geofence.
     */
    public VehicleHit[] GetGeoFenceHits(int geofenceid) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetGeoFenceHits", new Pair<String, String>("geofenceid", gson.toJson(geofenceid)));

            return gson.fromJson(response, VehicleHit[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Calls the same server method with an extra geofenceids string, passed through unchanged.
     */
    public VehicleHit[] GetGeoFenceHits(int geofenceid, String geofenceIDs) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetGeoFenceHits",
                    new Pair<String, String>("geofenceid", gson.toJson(geofenceid)),
                    new Pair<String, String>("geofenceids", geofenceIDs));

            return gson.fromJson(response, VehicleHit[].class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Returns the details of one vehicle hit.
     */
    public VehicleHit GetVehicleHitInfo(int vhitid) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response =  makeRESTCall(true, "GetVehicleHitInfo", new Pair<String, String>("vhitid", gson.toJson(vhitid)));

            return gson.fromJson(response, VehicleHit.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Claims a hit for the logged-in badge. There is no catch, so failures propagate without
     * setting ERROR, and the reply is ignored.
     */
    public void ClaimVehicleHit(int vhitid) throws AIMSAPIConnectException {
        ensureConnected();

        // We can't claim hits if we don't have a valid badge
        if(AIMSMobile.getBadge() == null) {
            throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.Exception);
        }

        makeRESTCall(true, "ClaimVehicleHit",
                new Pair<String, String>("vhitid", gson.toJson(vhitid)),
                new Pair<String, String>("badgeid", gson.toJson(AIMSMobile.getBadge().getBadgeID())));
    }

    /**
     * Clears a hit by ID; the reply is ignored.
     */
    public void ClearVehicleHit(int vhitid) throws AIMSAPIConnectException {
        ensureConnected();
        makeRESTCall(true, "ClearVehicleHit", new Pair<String, String>("vhitid", gson.toJson(vhitid)));
    }

    /**
     * Rejects a hit with a reason ID; the reply is ignored.
     */
    public void RejectHit(int id, int hitrejectreasonid) throws AIMSAPIConnectException {
        ensureConnected();
        makeRESTCall(true, "RejectHit",
                new Pair<String, String>("vhitid", gson.toJson(id)),
                new Pair<String, String>("hitrejectreasonid", gson.toJson(hitrejectreasonid)));
    }

    /**
     * Sends one Base64 chunk of a hit file over POST, with the same shape and error handling as
     * SendPartialTickup.
     */
    public boolean SendPartialSenSenHit(String filename, byte[] filedata) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String base64 = Base64.encodeToString(filedata, Base64.DEFAULT);

            return gson.fromJson(makeRESTCall(true, "SendPartialSenSenHit", true,
                    new Pair<String, String>("filename", filename),
                    new Pair<String, String>("filedata", base64)
            ), Boolean.class);
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    // Marks a hit as taken by the current badge
    public VehicleHit FinalizeSenSenHit(String filename, String md5) throws AIMSAPIConnectException {
        // Sends the MD5 of the uploaded hit file together with the badge and unit, and returns the
        // resulting VehicleHit.
        try {
            ensureConnected();

            // This exception is not a JsonSyntaxException, so it leaves the method without setting
            // ERROR.
            if(AIMSMobile.getBadge() == null) {
                throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.Exception);
            }

            String response = makeRESTCall(true, "FinalizeSenSenHitWithMD5",
                        new Pair<String, String>("filename", filename),
                        new Pair<String, String>("badgeid", gson.toJson(AIMSMobile.getBadge().getBadgeID())),
                        new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                        new Pair<String, String>("MD5", md5));

            return gson.fromJson(response, VehicleHit.class);
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }
    /**
     * Hit finalisation without an MD5, with the same badge requirement.
     */
    public VehicleHit FinalizeSenSenHit(String filename) throws AIMSAPIConnectException {
        try {
            ensureConnected();

            if(AIMSMobile.getBadge() == null) {
                throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.Exception);
            }

            String response = makeRESTCall(true, "FinalizeSenSenHit",
                    new Pair<String, String>("filename", filename),
                    new Pair<String, String>("badgeid", gson.toJson(AIMSMobile.getBadge().getBadgeID())),
                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()));

            return gson.fromJson(response, VehicleHit.class);

        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Catches every exception, so any failure, network ones included, sets ERROR.
     */
    public Pass[] GetPassLocationPasses(int pLocId) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "GetPassLocationPasses", new Pair<String, String>("passlocid", gson.toJson(pLocId)));
            return gson.fromJson(response, Pass[].class);
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Fetches one pass by ID, with the same broad error handling.
     */
    public Pass GetPermitPass(int passID) throws AIMSAPIConnectException {
        try {
            ensureConnected();
            String response = makeRESTCall(true, "GetPass", new Pair<String, String>("passid", gson.toJson(passID)));

            return gson.fromJson(response, Pass.class);
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the parsed array, so callers cannot add or
     * remove items.
     */
    public List<MobileMessage> GetMobileMessages() throws AIMSAPIConnectException{
        try{
            ensureConnected();
            String response = makeRESTCall(true, "GetMobileMessages");
            return Arrays.asList(gson.fromJson(response, MobileMessage[].class));
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Dereferences the badge directly. With no badge the NullPointerException is caught below,
     * sets ERROR and comes back as AIMSAPIConnectException.
     */
    public List<MobileReply> GetMobileReplies(int messageid) throws AIMSAPIConnectException{
        try{
            ensureConnected();
            String response = makeRESTCall(true, "GetMobileReplies",
                        new Pair<String, String>("messageid", Integer.toString(messageid)),
                        new Pair<String, String>("badgeid", Integer.toString(AIMSMobile.getBadge().getBadgeID())));

            return Arrays.asList(gson.fromJson(response, MobileReply[].class));

        } catch(JsonSyntaxException | NullPointerException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);

        }
    }

    /**
     * Requests the named reply images for a message and writes each returned attachment into
     * AIMSMobile.messageDir, overwriting any file with the same name.
     */
    public void GetMobileReplyImages(int messageid, String[]replyImages) throws AIMSAPIConnectException{
        try{
            ensureConnected();

            for (String image : replyImages) {
                String name = image.split("\\.")[0];
            }

            // Arrays.toString sends the names as one string shaped like "[a.jpg, b.jpg]".
            String response = makeRESTCall(true, "GetMobileReplyImages",
                        new Pair<String, String>("messageid", Integer.toString(messageid)),
                        new Pair<String, String>("filenames", Arrays.toString(replyImages)));


            MessageAttachmentInfo[] attachments = gson.fromJson(response, MessageAttachmentInfo[].class);

            for (MessageAttachmentInfo a : attachments){
                File downloadImage = new File(AIMSMobile.messageDir, a.filename);
                try {
                    // A server-supplied name such as "../x" resolves outside messageDir, so it is
                    // refused instead of written.
                    if (!isInsideDirectory(AIMSMobile.messageDir, downloadImage)) {
                        throw new IOException("Invalid file name: " + a.filename);
                    }
                    // try-with-resources closes the stream even when the write fails.
                    try (FileOutputStream outstr = new FileOutputStream(downloadImage)) {
                        byte[] buffer = new byte[a.Data.length];
                        for (int i = 0; i < a.Data.length; i++)
                            buffer[i] = a.Data[i];
                        outstr.write(buffer);
                    }
                }catch(Exception  e){
                    // A failure on one attachment is only logged, so the remaining attachments are
                    // still written and the method still completes.
                    e.printStackTrace();
                }
            }

        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Blocks the calling thread, checking every 100 ms with no time limit, until the Firebase
     * token task finishes; getResult throws if the task failed.
     */
    public String GetMobileToken(){
        Task<String> Token = FirebaseMessaging.getInstance().getToken();
        while(!Token.isComplete()){
            try{Thread.sleep(100);} catch(Exception e){}
        }
        String mobileToken = Token.getResult();



        return mobileToken;
    }
    /**
     * Does nothing unless the Version check passes; when it does, it logs in if needed and
     * registers this device's messaging token with the server.
     */
    public void SendMobileToken() throws Exception{
        if(new Version().isGreaterThanOrEqual("9.0.31.19")) {
            // sending mobile token has been implemented
            ensureConnected();
            String token = GetMobileToken();

            makeRESTCall(true, "SaveMobileToken",
                        new Pair<String, String>("token", token));
        }
    }

    /**
     * Sends only when a badge is logged in and allowed to send messages; otherwise it returns
     * without doing anything. ensureConnected still runs first.
     */
    public void CreateMobileMessage(String title, String message) throws AIMSAPIConnectException{
        ensureConnected();
        if (AIMSMobile.getBadge()!=null && AIMSMobile.getBadge().getSendMobileMessages()) {
            String mobileToken = GetMobileToken();
            String sender = AIMSMobile.getBadge().getBadgeNumber();
            // The sender becomes the badge number, with the names appended in parentheses and no
            // space, e.g. "4521(first last)", and only when both names are non-empty.
            if (!AIMSMobile.getBadge().getFirstName().equals("") && !AIMSMobile.getBadge().getLastName().equals(""))
                sender = sender + "(" + AIMSMobile.getBadge().getFirstName() + " " + AIMSMobile.getBadge().getLastName() + ")";

            makeRESTCall(true,"CreateMobileMessageFromHandheld",
                    new Pair<String, String>("title", title),
                    new Pair<String, String>("message", message),
                        new Pair<String, String>("sender", sender),
                        new Pair<String, String>("token", mobileToken));

        }
    }

    /**
     * Unlike CreateMobileMessage, this fetches the token before the badge check and throws when
     * the badge is missing or not allowed to send.
     */
    public void CreateMobileReply(String messageId, String response) throws AIMSAPIConnectException{
        ensureConnected();
        String mobileToken = GetMobileToken();

        if (AIMSMobile.getBadge()!=null && AIMSMobile.getBadge().getSendMobileMessages()){
            String sender = AIMSMobile.getBadge().getBadgeNumber();
            // This variant puts a space before the parentheses, e.g. "4521 (first last)".
            if (!AIMSMobile.getBadge().getFirstName().equals("") && !AIMSMobile.getBadge().getLastName().equals(""))
                sender = sender + " ("+AIMSMobile.getBadge().getFirstName()+" "+AIMSMobile.getBadge().getLastName()+")";

            makeRESTCall(true, "CreateMobileReplyFromHandheld",
                            new Pair<String, String>("messageid",  messageId),
                            new Pair<String, String>("message", response),
                            new Pair<String, String>("sender", sender),
                            new Pair<String, String>("token", mobileToken));
        } else throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.Exception);
    }

    /**
     * Sends timing XML as a GET query parameter and returns the server's Boolean.
     */
    public boolean ImportTimingData(String timingData)throws AIMSAPIConnectException{
        try{
            ensureConnected();

            String response = makeRESTCall(true,"ImportTimingData",
                    new Pair<String,String>("unitid", AIMSMobile.getUnitID()),
                        new Pair<String,String>("xml", timingData));


            return  gson.fromJson(response, Boolean.class);

        } catch (JsonSyntaxException e){
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Asks for timing changes from the given transaction number onward.
     */
    public TimingDataDelta GetTimingDeltaData(int deltaData)throws AIMSAPIConnectException{
        try{
            ensureConnected();

            String response = makeRESTCall(true, "GetTimingDeltaData",
                    new Pair<String, String>("starting_transaction", Integer.toString(deltaData)));

            // These plain text replacements lowercase the three key names before Gson binds the
            // reply to TimingDataDelta; they run over the whole reply, so they change those exact
            // words wherever they appear.
            response = response.replace("BlockNumber"  , "blocknumber");
            response = response.replace("MeterNumber"  , "meternumber");
            response = response.replace("PlateNumber"  , "platenumber");

            return gson.fromJson(response,TimingDataDelta.class);

        }catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Downloads the timing media for a GUID and writes each file that is not already held locally
     * into timingDir.
     */
    public void ImportTimingMedia(String globalID)throws AIMSAPIConnectException{
        try{
            ensureConnected();

            String response = makeRESTCall(true, "ImportTimingMedia", new Pair<String, String>("guid", globalID));
            TimingAttachmentInfo[] attachments = gson.fromJson(response, TimingAttachmentInfo[].class);

            File mediaFile;

            for(TimingAttachmentInfo a : attachments){
                mediaFile = new File(AIMSMobile.timingDir,  a.ainfo.fileName);

                // only write files that are not already present locally
                boolean isNew = true;
                // A file counts as present if a file with the same name exists in timingDir or
                // unsentTimingDir; null from listFiles, for a missing directory, is treated as
                // empty.
                if (AIMSMobile.timingDir.listFiles()!= null) {
                    for (File f : AIMSMobile.timingDir.listFiles())
                        if (f.getName().equals(a.ainfo.fileName)) isNew = false;
                }

                if (AIMSMobile.unsentTimingDir.listFiles() != null){
                    for(File f: AIMSMobile.unsentTimingDir.listFiles())
                        if (f.getName().equals(a.ainfo.fileName)) isNew = false;
                }

                 if (isNew) {
                     try {
                         // Same containment check as for message images, since the file name comes
                         // from the server.
                         if (!isInsideDirectory(AIMSMobile.timingDir, mediaFile)) {
                             throw new IOException("Invalid file name: " + a.ainfo.fileName);
                         }
                         try (FileOutputStream outstr = new FileOutputStream(mediaFile)) {
                             byte buffer[] = new byte[a.data.length];
                             for (int i = 0; i < a.data.length; i++) {
                                 buffer[i] = a.data[i];
                             }
                             outstr.write(buffer);
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
            }
            // The flag is cleared only after the loop finishes normally; a parse failure leaves it
            // untouched.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("timingThreadRunning", false).apply();
        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Both paths are made canonical so that ".." and symbolic links are resolved before the prefix
     * comparison.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "timing2/x" from matching the base
        // "timing".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sends lot count XML through the CreateLotUtilization server method and returns the server's
     * Boolean.
     */
    public boolean CreateLotCount(String xmlString)throws AIMSAPIConnectException{
        try{
            ensureConnected();

            String response = makeRESTCall(true, "CreateLotUtilization",
                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                    new Pair<String, String>("xml",xmlString)
            );

            return gson.fromJson(response, Boolean.class);

        } catch(JsonSyntaxException e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Deletes a lot count by its handheld key; any failure sets ERROR and the reply is ignored.
     */
    public void DeleteLotCount(String lotCountID)throws AIMSAPIConnectException{

        try{
            ensureConnected();
            makeRESTCall(true, "DeleteLotUtilization",
                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                    new Pair<String, String>("handheld_key",lotCountID)
            );
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * The ticket_format argument is the name of the configured ticket-number algorithm. A null
     * reply fails when it is unboxed to int, and that is caught as a general exception.
     */
    public int getLastTicketNumber()throws AIMSAPIConnectException {
        try{
            ensureConnected();
            String response = makeRESTCall(true, "GetLastTicketNumber",
                    new Pair<String, String>("unitid", AIMSMobile.getUnitID()),
                    new Pair<String, String>("ticket_format",
                            (new SeqNumberAlgorithm.TicketNumberAlgorithm(AIMSMobile.context)).getName()));

            return gson.fromJson(response, Integer.class);
        } catch(Exception e) {
            setStatus(AIMSAPIStatus.ERROR);
            throw new AIMSAPIConnectException(e);
        }
    }

    /* While the status is 'ONLINE', the next time it is called, it may not be online. Care must be
     * taken to make sure that this doesn't cause problems.
     */
    public AIMSAPIStatus getStatus() {
        // Reads under the class lock, so a status written by any instance or thread is visible
        // here.
        synchronized (AIMSAPI.class) {
            return status;
        }
    }

    /**
     * UNSTARTED does not connect by itself; it only lets the next ensureConnected run a login.
     */
    public void goOnline() {
        setStatus(AIMSAPIStatus.UNSTARTED);
    }

    /**
     * Clearing the key through setAuthKey also drops the cached base URI, so going online later
     * rebuilds it from settings.
     */
    public void goOffline() {
        setStatus(AIMSAPIStatus.OFFLINE);
        setAuthKey(null);
    }
    /**
     * Writes the shared static status under the same lock every reader uses.
     */
    private void setStatus(AIMSAPIStatus status) {
        synchronized (AIMSAPI.class) {
            AIMSAPI.status = status;
        }
    }

    /**
     * Answers from the status when it is known; for UNSTARTED or ERROR it attempts a login and
     * reports whether that left the status ONLINE.
     */
    public boolean isAvailable() {
        try {
            switch(getStatus()) {
                case ONLINE:    return true;
                case OFFLINE:   return false;
                default:
                    break;
            }

            // A failed login returns false here instead of throwing.
            try {
                ensureConnected();
                return getStatus() == AIMSAPIStatus.ONLINE;
            } catch (AIMSAPIConnectException e) {
                return false;
            }
        } catch(JsonSyntaxException e) {
            // A JSON parse failure during the login also counts as unavailable, and status becomes
            // ERROR.
            setStatus(AIMSAPIStatus.ERROR);
            return false;
        }
    }

    /**
     * Reads the key under the class lock shared with setAuthKey.
     */
    private String getAuthKey() {
        synchronized (AIMSAPI.class) {
            return authentication_key;
        }
    }

    /**
     * A null key also clears base_uri, so logging out forces the server address to be read again.
     */
    private void setAuthKey(String key) {
        synchronized (AIMSAPI.class) {
            authentication_key = key;
            if(key == null) {
                base_uri = null;
            }
        }
    }


    /**
     * Builds and caches the service root from settings. Without a host it throws
     * IllegalArgumentException, which makeRESTCall wraps as AIMSAPIConnectException.
     */
    private String getBaseURI() throws IllegalArgumentException {
        synchronized (AIMSAPI.class) {
            if(base_uri == null) {
                SharedPreferencesAccessor pref = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
                StringBuilder url = new StringBuilder(
                        pref.getBoolean(R.string.setting_aims_server_https, false) ? "https://" : "http://");

                String aims_serverhost = pref.getString(R.string.setting_aims_server_hostname, null);
                if(aims_serverhost == null || aims_serverhost.isEmpty()) {
                    throw new IllegalArgumentException("AIMS Server hostname not set in admin");
                }

                // A port setting that is missing or empty falls back to 14004.
                String aims_serverport = pref.getString(R.string.setting_aims_server_port, "14004");
                if(aims_serverport == null || aims_serverport.isEmpty()) {
                    aims_serverport = "14004";
                }

                url.append(aims_serverhost).append(":").append(aims_serverport).append("/AIMSSync.svc/json/");

                base_uri = url.toString();
            }
            return base_uri;
        }
    }

    /**
     * Unlike getBaseURI, this is rebuilt on every call, has no service path, and returns an empty
     * string instead of throwing when no host is set.
     */
    public String getURL() {
        SharedPreferencesAccessor pref = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
        StringBuilder url = new StringBuilder(
                pref.getBoolean(R.string.setting_aims_server_https, false) ? "https://" : "http://");
        String aims_serverhost = pref.getString(R.string.setting_aims_server_hostname, null);
        String aims_serverport = pref.getString(R.string.setting_aims_server_port, "14004");
        if(aims_serverport == null || aims_serverport.isEmpty()) {
            aims_serverport = "14004";
        }
        if(aims_serverhost == null || aims_serverhost.isEmpty()) {
            url = new StringBuilder();
        }
        else
            url.append(aims_serverhost).append(":").append(aims_serverport);
        return url.toString();
    }

    /*
     * Ensures that a connection is established and the authentication_key is set.
     *
     * Precondition: None
     * Postcondition: Connection will be established and the authentication_key is set; or an
     *                AIMSAPIConnectException will be thrown
     */
    private void ensureConnected() throws AIMSAPIConnectException {
        // Only the status check is locked, so callers that find the status neither ONLINE nor
        // OFFLINE may each run the handshake below at the same time.
        synchronized (AIMSAPI.class) {
            switch (getStatus())
            {
                case OFFLINE:
                    throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.OFFLINE);
                case ONLINE:
                    return;
            }
        }

        String key;
        String response;

        try {
            // Both handshake steps are unauthorized requests, so a failure is thrown and not
            // retried. GetChallenge returns Base64 challenge text tied to the new key.
            key = gson.fromJson(
                    makeRESTCall(false, "CreateAuthenticationKey"),
                    String.class);

            response = makeRESTCall(
                    false, "GetChallenge",
                    new Pair<String, String>("key", key));
        } catch(Exception e) {
            throw new AIMSAPIConnectException(e);
        }

        MessageDigest digest = null;
        synchronized (AIMSAPI.class) {
            // The password is read straight from the named settings file; if it is missing the
            // login stops before any hashing or Authenticate request.
            String password = context
                    .getSharedPreferences(context.getString(R.string.setting_filename), Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.setting_aims_server_password), null);

            if (password == null) {
                throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.PASSWORD_NOT_SET);
            }
            try {
                // challenge response = SHA-1(challenge + genuine key + password)
                byte[] responseData = Base64.decode(response, Base64.DEFAULT);
                // Bytes are placed in order: decoded challenge, then the GetKey bytes, then the
                // password bytes in the platform's default charset.
                byte[] hashData = EDCGenuineKey.GetKey();
                byte[] passwordData = password.getBytes();

                // The buffer is exactly the sum of the three lengths, so the three arraycopy calls
                // fill it with no gaps.
                byte[] hashBytes = new byte[responseData.length + hashData.length + passwordData.length];

                System.arraycopy(responseData, 0, hashBytes, 0,
                        responseData.length);

                System.arraycopy(hashData, 0, hashBytes,
                        responseData.length, hashData.length);

                System.arraycopy(passwordData, 0, hashBytes,
                        responseData.length + hashData.length, passwordData.length);

                try {
                    // SHA-1 produces 20 bytes, which Base64 turns into 28 characters for the
                    // response parameter.
                    digest = MessageDigest.getInstance("SHA-1");
                    digest.update(hashBytes);
                    hashBytes = digest.digest();

                    response = Base64.encodeToString(hashBytes, Base64.DEFAULT);
                } catch (NoSuchAlgorithmException e) {
                    throw new AIMSAPIConnectException(e);
                }

                // A "null" reply unboxes to NullPointerException, and the catch below wraps it.
                if (gson.fromJson(makeRESTCall(false, "Authenticate",
                        new Pair<String, String>("key", key),
                        new Pair<String, String>("response", response)
                ), Boolean.class)) {
                    // The key is stored before ONLINE is set, so a caller that sees ONLINE already
                    // finds the key.
                    setAuthKey(key); //we're authenticated!
                    setStatus(AIMSAPIStatus.ONLINE);
                } else {
                    throw new AIMSAPIConnectException(AIMSAPIConnectException.Reasons.Exception);
                }
            } catch (Exception e) {
                // Every failure in this block, including the explicit rejection above, is wrapped
                // again; status is left as it was.
                throw new AIMSAPIConnectException(e);
            }
        }
    }

    /**
     * Shorthand for a GET request.
     */
    private String makeRESTCall(boolean authorized, String method, Pair<String, String>... reqPairs) throws AIMSAPIConnectException
    {
        return makeRESTCall (authorized, method, false, reqPairs);
    }

    /**
     * Offline mode is checked before anything else, so even the login requests inside
     * ensureConnected are refused while it is on.
     */
    private String makeRESTCall(boolean authorized, String method, boolean isPOST, Pair<String, String>... reqPairs) throws AIMSAPIConnectException {
        // We shouldn't take any action if AIMS is in "offline mode"
        if(AIMSMobile.isOfflineMode()) {
            throw new AIMSAPIConnectException(new Exception("Offline mode enabled"));
        }
        try {
            URL url;

            if(!isPOST) {
                // Example: pairs ("stateid","5") and ("platenum","AB 1") produce
                // "stateid=5&platenum=AB+1"; a null name or value becomes an empty string.
                StringBuilder datastring = new StringBuilder();
                for (int i = 0; i < reqPairs.length; i++) {
                    Pair<String, String> pair = reqPairs[i];
                    datastring.append(pair.first != null ? URLEncoder.encode(pair.first, "utf-8") : "");
                    datastring.append("=");
                    datastring.append(pair.second != null ? URLEncoder.encode(pair.second, "utf-8") : "");
                    if (i + 1 < reqPairs.length) {
                        datastring.append("&");
                    }
                }

                // With no pairs the URL gets no "?"; callConnection then adds "?key=" itself.
                String locator = reqPairs.length > 0 ? "?" + datastring.toString() : "";


                url = new URL(getBaseURI() + method + locator);
            }
            else {

                // For POST the pairs are not put in the URL; callConnection puts them in the JSON
                // body.
                url = new URL(getBaseURI() + method);
            }
            StringBuilder sb;
            try {
                // The URL is built without the key, so a retry after logging in again picks up the
                // new key in callConnection.
                sb = callConnection(url, isPOST, method, authorized, reqPairs);
            } catch(Exception error) {
                // On failure, set the status to ERROR and re-login
                if(authorized) {
                    // Setting ERROR first makes ensureConnected run a fresh login and not return
                    // early as ONLINE. The request is then retried exactly once, and a second
                    // failure propagates.
                    setStatus(AIMSAPIStatus.ERROR);
                    ensureConnected();
                    sb = callConnection(url, isPOST, method, authorized, reqPairs);
                } else {
                    throw error;
                }
            }

            return sb.toString();
        } catch(Exception e) {
            // Every failure, including an AIMSAPIConnectException that is already wrapped, leaves
            // here wrapped once more.
            throw new AIMSAPIConnectException(e);
        }
    }

    /**
     * Opens the HTTP connection, attaches the key and any POST body, and returns the reply lines
     * joined into one StringBuilder.
     */
    private StringBuilder callConnection(URL url, boolean isPOST, String method, boolean authorized, Pair<String, String>... pairs) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // A GET with parameters appends "&key=" only when authorized. A GET without parameters
        // always appends "?key=", even for unauthorized calls such as CreateAuthenticationKey,
        // where it carries the current key or the text "null".
        if(!isPOST && pairs != null && pairs.length > 0) {
            if (authorized) {
                url = new URL(url.toString() + "&key=" + getAuthKey());
            }
        }
        else {
            if(!isPOST && (pairs == null || pairs.length == 0)) url = new URL(url.toString() + "?key=" + getAuthKey());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Connecting may take up to 10 s, and each read may wait up to 20 s, before an exception
        // triggers makeRESTCall's retry.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);

        try {
            SharedPreferencesAccessor pref = new SharedPreferencesAccessor.SettingPreferencesAccessor(context);
            // The cast holds only when the URL scheme is https, which getBaseURI picks from this
            // same setting.
            if (pref.getBoolean(R.string.setting_aims_server_https, false)) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLS12SocketFactory());
            }
        } catch(NoSuchAlgorithmException e) {
            throw new AIMSAPIConnectException(e);
        }


        try {
            // Every pair becomes a string property of one flat JSON object, and the key is added
            // as a property as well.
            if (isPOST) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                JsonObject obj = new JsonObject();
                for(Pair<String, String> pair : pairs) {
                    obj.addProperty(pair.first, pair.second);
                }

                if(authorized)
                    obj.addProperty("key", getAuthKey());
                connection.setFixedLengthStreamingMode(gson.toJson(obj).length());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                writer.write(gson.toJson(obj));
                writer.close();
            }


            try {
                // Any status other than 200 becomes an exception naming the server method, so
                // makeRESTCall can retry it.
                if (connection.getResponseCode() != 200) {
                    throw new Exception(method + " Failed");
                }
            } catch (IOException e) {
                throw new IOException(method + " Failed: " + e.getMessage());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            // readLine drops line breaks, so a reply spread over several lines is joined with
            // nothing between the lines.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        finally {
            // Runs in finally, so the connection is released after both successful and failed
            // requests.
            connection.disconnect();
        }

        return sb;
    }
}
