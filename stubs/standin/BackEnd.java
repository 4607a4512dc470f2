// Stands in for the back-end server (AIMSSync.svc JSON API, also the licence server), the Parkeon
// SOAP stall service, the Whoosh XML-RPC pass service and the OpenALPR plate reader, so that the
// app's online jobs can run against this machine. Plain JDK HTTP server plus gson and zxing.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class BackEnd {
    /** The back-end password the app's setting must hold (upper case, as the settings dialog types it). */
    public static final String PASSWORD = "STANDIN";

    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
    /** The realtime upload sends the void logs; they hold the same voids as the files a sync sends. */
    private static final Map<String, String> HELD_AS = Map.of("TicketVoidLog.xml", "TicketVoids.xml", "PermitVoidsLog.xml", "PermitVoids.xml", "VoidTowLog.xml", "TowVoids.xml");
    private static final byte[] GENUINE_KEY = Arrays.copyOf(Base64.getDecoder().decode("vg1fTlS8CWS6PYIFDuNoglMJGd8="), 256);

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(Date.class,
            (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(wcfDate(d))).create();
    private final HttpServer http;
    private final File received;
    private final String password;
    private final byte[] tickdown;
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> uploads = new HashMap<>();
    private final Map<String, byte[]> challenges = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final List<Map<String, Object>> hits = new ArrayList<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Map<String, Object>> replies = new ArrayList<>();
    private final Map<Integer, Integer> enforcement = new HashMap<>();
    private final Set<Integer> whooshSessions = new HashSet<>();
    private int seq = 0;

    private BackEnd(int port, File dataDir, String password) throws IOException {
        this.password = password;
        received = Files.createTempDirectory("standin-received").toFile();
        File[] dats = new File(dataDir, "Data").listFiles((d, n) -> n.endsWith(".dat"));
        for (File f : dats == null ? new File[0] : dats)
            tables.put(f.getName().substring(0, f.getName().length() - 4), readDataFile(f));
        // Pass-location passes: the app never downloads them, so they are kept beside this file, not in the data set.
        tables.put("PermitPasses", readDataFile(new File("stubs/standin/PermitPasses.dat")));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            zipDir(out, dataDir, "");
        }
        tickdown = zip.toByteArray();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public static BackEnd start(int port, File dataDir) throws IOException {
        return new BackEnd(port, dataDir, PASSWORD);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** How many Whoosh sessions were created and not yet terminated. */
    public synchronized int openWhooshSessions() {
        return whooshSessions.size();
    }

    public void stop() {
        http.stop(0);
    }

    /** args: port, data folder (holding Data/*.dat), optional back-end password. */
    public static void main(String[] args) throws IOException {
        BackEnd b = new BackEnd(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : PASSWORD);
        // The version the app sees is the AIMSSettings VERSION row of the data set it downloads.
        System.out.println("Stand-in back end on port " + b.getPort() + ", version " + pick(first(b.rows("AIMSSettings"), "CODE", "VERSION"), "v=VALUE").get("v")
                + ", uploads kept in " + b.received);
    }

    /* ------------------------------------------------------------------ HTTP */

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/AIMSSync.svc/json/")) {
                    Map<String, String> p = "POST".equals(ex.getRequestMethod())
                            ? gson.<Map<String, String>>fromJson(new String(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType())
                            : query(ex.getRequestURI().getRawQuery());
                    body = api(path.substring(19), p);
                } else if (path.startsWith("/parkeon/")) {
                    body = parkeon(in);
                    type = "text/xml; charset=utf-8";
                } else if (path.startsWith("/whoosh/")) {
                    body = whoosh(in);
                    type = "text/xml";
                } else if (path.startsWith("/v2/recognize_bytes")) {
                    body = gson.toJson(readPlate(Base64.getMimeDecoder().decode(in)));
                } else {
                    body = "/".equals(path) ? "OK" : null;
                    if (body == null) status = 404;
                }
            }
        } catch (Refused r) {
            status = r.status;
            body = r.getMessage();
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    /* ------------------------------------------------------------------ AIMSSync.svc/json */

    private String api(String method, Map<String, String> p) throws Exception {
        switch (method) {
            case "CreateAuthenticationKey": {
                String key = UUID.randomUUID().toString().replace("-", "");
                challenges.put(key, null);
                return gson.toJson(key);
            }
            case "GetChallenge": {
                byte[] challenge = new byte[32];
                new SecureRandom().nextBytes(challenge);
                if (!challenges.containsKey(p.get("key"))) throw new Refused(401, "unknown key");
                challenges.put(p.get("key"), challenge);
                return Base64.getEncoder().encodeToString(challenge);
            }
            case "Authenticate": {
                byte[] challenge = challenges.remove(p.get("key"));
                boolean ok = challenge != null && p.get("response") != null
                        && p.get("response").trim().equals(Base64.getEncoder().encodeToString(sha1(challenge, GENUINE_KEY, password.getBytes())));
                if (ok) sessions.add(p.get("key"));
                return gson.toJson(ok);
            }
        }
        if (!sessions.contains(p.get("key"))) throw new Refused(401, "not authenticated");
        String unit = p.get("unitid");
        switch (method) {
            // Sync: tickdown download, tickup upload
            case "Ping": case "MarkUnitAsSynced": case "SaveMobileToken":
                return "null";
            case "GetFileSize":
                return gson.toJson(tickdownFor(p.get("file")).length);
            case "GetFilePart": {
                byte[] all = tickdownFor(p.get("file"));
                int off = Integer.parseInt(p.get("offset")), len = Math.min(Integer.parseInt(p.get("length")), all.length - off);
                return gson.toJson(Base64.getEncoder().encodeToString(Arrays.copyOfRange(all, off, off + len)));
            }
            case "SendPartialTickup": case "SendPartialSenSenHit":
                try (FileOutputStream out = new FileOutputStream(upload(p.get("filename")), true)) {
                    out.write(Base64.getMimeDecoder().decode(p.get("filedata")));
                }
                return "true";
            case "FinalizeTickupWithMD5": case "FinalizeTickup":
                return gson.toJson(finalizeUpload(p.get("filename"), p.get("MD5")) != null);
            case "FinalizeSenSenHitWithMD5": case "FinalizeSenSenHit": {
                File dir = finalizeUpload(p.get("filename"), p.get("MD5"));
                if (dir == null) throw new Refused(400, "upload does not match its MD5");
                Map<String, Object> hit = hit(null, new String(Files.readAllBytes(new File(dir, "SenSenHit.xml").toPath()), StandardCharsets.UTF_8));
                hits.add(hit);
                return gson.toJson(hit);
            }
            case "GetLastTicketNumber":
                return gson.toJson(lastTicketNumber(unit, p.get("ticket_format")));
            // Licence server: this stand-in issues and accepts no licence
            case "GenerateLicenseKey":
                throw new Refused(403, "no licence is issued by this server");
            case "ValidateLicenseKey":
                return "false";
            // Uploads that are not zips
            case "IssueTickets": case "IssueObservedTickets":
                return merge("Tickets.xml", p.get("xml"));
            case "IssueTicketVoids": return merge("TicketVoids.xml", p.get("xml"));
            case "IssueTows": return merge("Tow.xml", p.get("xml"));
            case "IssueTowVoids": return merge("TowVoids.xml", p.get("xml"));
            case "IssuePermits": return merge("Permits.xml", p.get("xml"));
            case "IssuePermitVoids": return merge("PermitVoids.xml", p.get("xml"));
            case "IssuePermitValidation": return merge("PermitValidations.xml", p.get("xml"));
            case "IssueFieldNotes": return merge("FieldNotes.xml", p.get("xml"));
            case "CreateLotUtilization": return merge("LotCounts.xml", p.get("xml"));
            case "ImportTimingData": return merge("TimingEntries.xml", p.get("xml"));
            case "InsertSignature": case "InsertImage":
                Files.write(new File(received, safe(p.get("filename"))).toPath(),
                        Base64.getMimeDecoder().decode(p.containsKey("sig_data") ? p.get("sig_data") : p.get("image_data")));
                return "true";
            case "DeleteAttachment":
                return gson.toJson(attachments(safe(p.get("filename"))).stream().allMatch(File::delete));
            case "DeleteLotUtilization":
                objects("LotCounts.xml").remove(p.get("handheld_key"));
                return "null";
            // Vehicle, permit and contact lookups
            case "LookupPlate": case "LookupPlateWithTicketNumberValidation": {
                Integer stateid = num(p.get("stateid"));
                Map<String, Object> xref = first(rows("PlateToVehicleXRef"), "PLATENUMBER", p.get("platenum"), "STATEID", stateid);
                Map<String, Object> v = vehicle(xref == null ? null : (Integer) xref.get("VEHICLEID"), p.get("platenum"), stateid, null);
                if (p.get("ticket_number") != null) v.put("ticket_exists", objects("Tickets.xml").containsKey(p.get("ticket_number")));
                return gson.toJson(v);
            }
            case "LookupVIN": {
                Map<String, Object> xref = first(rows("VinToVehicleXRef"), "VIN", p.get("vin"));
                return gson.toJson(vehicle(xref == null ? null : (Integer) xref.get("VEHICLEID"), null, null, p.get("vin")));
            }
            case "LookupPermit":
                return gson.toJson(permits("Number", p.get("permitnum")));
            case "LookupPermitByID": {
                List<Map<String, Object>> l = permits("permitid", num(p.get("permitid")));
                return l.isEmpty() ? "null" : gson.toJson(l.get(0));
            }
            case "LookupEventPermit": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> pm : permits("eventid", num(p.get("eventid"))))
                    for (Map<String, Object> v : (List<Map<String, Object>>) pm.get("PermitVehicles"))
                        if (same(v.get("PlateNumber"), p.get("platenum")) && same(v.get("stateid"), num(p.get("stateid")))) l.add(pm);
                return gson.toJson(l);
            }
            case "LookupTicketObservations": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> o : objects("TicketObservations.xml").values())
                    if (same(o.get("TICKET_NUMBER"), p.get("ticketnum")))
                        l.add(pick(o, "badgeid=BADGEID,ticket_number=TICKET_NUMBER,observation_date=OBSERVATION_DATE_TIME,observation_timestamp=OBSERVATION_TIME_STAMP,"
                                + "public_comment=OBSERVATION_PUBLIC_COMMENT,private_comment=OBSERVATION_PRIVATE_COMMENT,removed=REMOVED"));
                return gson.toJson(l);
            }
            case "LookupContact":
                return gson.toJson(contacts(p.get("AccountNumber"), p.get("IDNumber"), p.get("Street1")));
            case "LookupObservedNonVehicleTickets":
                return gson.toJson(observed(null));
            case "LookupAdditionalObservedNonVehicleTickets":
                return gson.toJson(observed(num(p.get("ticketid"))));
            case "LookupActiveTows": case "LookupActiveTowsWithTrailer": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> t : live("Tow.xml", "TowVoids.xml")) {
                    Map<String, Object> a = new LinkedHashMap<>(t);
                    a.put("towid", t.get("_SEQ"));
                    a.put("TicketNumber", t.get("TICKET_NUMBER"));
                    a.put("DateLastModified", t.get("DATE_LAST_MODIFIED"));
                    l.add(a);
                }
                return gson.toJson(l);
            }
            case "LookupEventEnforcementNotes": {
                List<Map<String, Object>> l = new ArrayList<>();
                Date now = new Date();
                for (Map<String, Object> r : rows("EventEnforcementNotes"))
                    if (same(r.get("TLOCATIONID"), num(p.get("tlocationid"))) && ("true".equals(p.get("includeAllDay"))
                            || (r.get("STARTDATE") == null || !now.before((Date) r.get("STARTDATE"))) && (r.get("ENDDATE") == null || now.before((Date) r.get("ENDDATE")))))
                        l.add(pick(r, "eventid=EVENTID,EventName=EVENTNAME,tlocationid=TLOCATIONID,Text=TEXT,StartDate=STARTDATE,EndDate=ENDDATE"));
                return gson.toJson(l);
            }
            case "GetAggregateAmountForPlate":
                return gson.toJson(aggregate("PLATE_NUMBER", p.get("platenum"), num(p.get("stateid")), num(p.get("violcodeid"))));
            case "GetAggregateAmountByVin":
                return gson.toJson(aggregate("VEHICLE_VIN", p.get("vin"), null, num(p.get("violcodeid"))));
            case "GetNonVehicleAggregateAmount":
                return gson.toJson(aggregate("TICKET_CONTACT_ACCOUNT_NUMBER", p.get("accountNumber"), null, num(p.get("violcodeid"))));
            case "GetCityStateZip": {
                Map<String, Object> z = new LinkedHashMap<>();
                z.put("city", p.get("city"));
                z.put("stateid", num(p.get("stateid")));
                z.put("zip_code", p.get("zipcode"));
                z.put("is_valid", p.get("zipcode") != null && p.get("zipcode").matches("[0-9A-Za-z -]+"));
                return gson.toJson(z);
            }
            case "LookupVehicleEmail":
                return "null";
            // Special events
            case "CheckPermitCapacity": {
                Integer event = num(p.get("eventid")), ptype = num(p.get("ptypeid")), ploc = num(p.get("plocsecid"));
                // -1 is the app's "no location", which its sales leave empty.
                Integer at = Integer.valueOf(-1).equals(ploc) ? null : ploc;
                int sold = 0;
                for (Map<String, Object> pm : live("Permits.xml", "PermitVoids.xml"))
                    if (same(pm.get("EVENTID"), event) && same(pm.get("PTYPEID"), ptype) && same(pm.get("PLOCSECID"), at)) sold++;
                Map<String, Object> loc = first(rows("PermitLocationTypes"), "PLOCSECID", ploc);
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("eventid", event);
                c.put("ptypeid", ptype);
                c.put("plocsecid", ploc);
                c.put("CurrentNumberSold", sold);
                c.put("CurrentCapacity", loc == null ? null : loc.get("CAPACITY"));
                return gson.toJson(c);
            }
            case "GetEventVIPList": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> r : rows("EventVIPs"))
                    if (same(r.get("EVENTID"), num(p.get("eventid"))))
                        l.add(pick(r, "eventid=EVENTID,evipid=EVIPID,first_name=FIRST_NAME,last_name=LAST_NAME"));
                return gson.toJson(l);
            }
            // Passes and stalls
            case "GetZonePassInfo": case "GetZonePassInfoWithPermits":
                return gson.toJson(passes(num(p.get("zoneid")), null, num(p.get("max_expired_minutes"))));
            case "GetPassInfo": {
                List<Map<String, Object>> l = passes(num(p.get("zoneid")), p.get("plate_number"), null);
                return l.isEmpty() ? "null" : gson.toJson(l.get(0));
            }
            case "InitializeZoneRefresh":
                return "0";
            case "IsZoneReady":
                return "{\"isReady\":true,\"isError\":false}";
            case "GetZoneStallInfo": case "GetStallInfo": {
                List<Map<String, Object>> l = new ArrayList<>();
                long cutoff = System.currentTimeMillis() - 60000L * (p.get("max_expired_minutes") == null ? 0 : num(p.get("max_expired_minutes")));
                for (Map<String, Object> r : rows("Stalls")) {
                    Date exp = (Date) r.get("EXPIRATIONDATE");
                    boolean wanted = p.containsKey("stall_number") ? same(r.get("STALLNUMBER"), p.get("stall_number")) : exp == null || exp.getTime() >= cutoff;
                    if (wanted && same(r.get("ZONEID"), num(p.get("zoneid"))))
                        l.add(pick(r, "StallNumber=STALLNUMBER,StatusCode=STATUSCODE,ExpirationDate=EXPIRATIONDATE,PurchaseDate=PURCHASEDATE"));
                }
                return "GetStallInfo".equals(method) ? (l.isEmpty() ? "null" : gson.toJson(l.get(0))) : gson.toJson(l);
            }
            case "GetPassLocationPasses": case "GetPass": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> r : rows("PermitPasses"))
                    if (p.containsKey("passid") ? same(r.get("PASSID"), num(p.get("passid"))) : same(r.get("PASSLOCID"), num(p.get("passlocid"))))
                        l.add(pick(r, "passid=PASSID,passtype=PASSTYPE,passlocid=PASSLOCID,Name=NAME,Number=NUMBER,CreationDate=CREATIONDATE,"
                                + "ActiveDate=ACTIVEDATE,ExpirationDate=EXPIRATIONDATE,location_description=LOCATION_DESCRIPTION,location_code=LOCATION_CODE,"
                                + "BatchName=BATCHNAME,BatchPhone=BATCHPHONE,BatchEmail=BATCHEMAIL,BatchCostObject=BATCHCOSTOBJECT"));
                return "GetPass".equals(method) ? (l.isEmpty() ? "null" : gson.toJson(l.get(0))) : gson.toJson(l);
            }
            // Hits
            case "GetGeoFencesWithHits": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> r : rows("GeoFences")) {
                    Map<String, Object> g = pick(r, "geofenceid=GEOFENCEID,Code=CODE,Description=DESCRIPTION,block=BLOCK,locationid=LOCATIONID,directionid=DIRECTIONID,ViewOrder=VIEWORDER");
                    g.put("Active", true);
                    g.put("hits_count", hits((Integer) r.get("GEOFENCEID"), null).size());
                    l.add(g);
                }
                return gson.toJson(l);
            }
            case "GetHitCoordinates": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> h : hits)
                    if (h.get("hitrejectreasonid") == null)
                        for (Map<String, Object> read : (List<Map<String, Object>>) h.get("reads"))
                            l.add(pick(read, "Latitude=gpsY,Longitude=gpsX,updateDate=readDate"));
                return gson.toJson(l);
            }
            case "GetGeoFenceHits":
                return gson.toJson(hits(num(p.get("geofenceid")), p.get("geofenceids")));
            case "GetVehicleHitInfo": {
                for (Map<String, Object> h : hits) if (same(h.get("vhitid"), num(p.get("vhitid")))) return gson.toJson(h);
                return "null";
            }
            case "ClaimVehicleHit": case "ClearVehicleHit": case "RejectHit":
                for (Map<String, Object> h : new ArrayList<>(hits))
                    if (same(h.get("vhitid"), num(p.get("vhitid")))) {
                        if (method.equals("ClaimVehicleHit")) h.put("badgeid", num(p.get("badgeid")));
                        else if (method.equals("RejectHit")) h.put("hitrejectreasonid", num(p.get("hitrejectreasonid")));
                        else hits.remove(h);
                    }
                return "null";
            // Messages
            case "GetMobileMessages":
                return gson.toJson(messages);
            case "GetMobileReplies": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> r : replies) if (same(r.get("messageid"), num(p.get("messageid")))) l.add(r);
                return gson.toJson(l);
            }
            case "GetMobileReplyImages": {
                // The app lists the files it already has; a reply's attachment is named by its id ("42.jpg").
                List<String> have = Arrays.asList(p.get("filenames").replaceAll("^\\[|\\]$", "").split(",\\s*"));
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> r : replies)
                    if (same(r.get("messageid"), num(p.get("messageid"))) && r.get("attachmentid") != null)
                        for (File f : attachments(r.get("attachmentid") + "."))
                            if (!have.contains(f.getName())) {
                                Map<String, Object> a = new LinkedHashMap<>();
                                a.put("filename", f.getName());
                                a.put("Data", unsigned(Files.readAllBytes(f.toPath())));
                                l.add(a);
                            }
                return gson.toJson(l);
            }
            case "CreateMobileMessageFromHandheld": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("messageid", messages.size() + 1);
                m.put("title", p.get("title"));
                m.put("read", false);
                m.put("creationDate", new Date());
                m.put("lastUpdated", new Date());
                m.put("expirationDate", new Date(System.currentTimeMillis() + 7L * 86400000L));
                messages.add(m);
                p.put("messageid", m.get("messageid").toString());
            }
            case "CreateMobileReplyFromHandheld": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("messageid", num(p.get("messageid")));
                r.put("message", p.get("message"));
                r.put("timeStamp", new Date());
                r.put("sender", p.get("sender"));
                replies.add(r);
                for (Map<String, Object> m : messages) if (same(m.get("messageid"), r.get("messageid"))) m.put("lastUpdated", new Date());
                return "null";
            }
            // Timing
            case "GetTimingDeltaData": {
                int from = num(p.get("starting_transaction"));
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> t : objects("TimingEntries.xml").values())
                    if ((Integer) t.get("_SEQ") > from) l.add(timing(t));
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("LastLogEntryID", seq);
                d.put("StartsWithClearDB", from == 0);
                d.put("Entries", l);
                return gson.toJson(d);
            }
            case "ImportTimingMedia": {
                List<Map<String, Object>> l = new ArrayList<>();
                // The app names its timing photos "T-<guid>-<n>.jpg".
                for (File f : attachments("T-")) {
                    if (!f.getName().contains(p.get("guid"))) continue;
                    Map<String, Object> info = new LinkedHashMap<>(), a = new LinkedHashMap<>();
                    info.put("fileName", f.getName());
                    info.put("CreationDate", new Date(f.lastModified()));
                    a.put("guid", p.get("guid"));
                    a.put("data", unsigned(Files.readAllBytes(f.toPath())));
                    a.put("ainfo", info);
                    l.add(a);
                }
                return gson.toJson(l);
            }
        }
        throw new Refused(404, "unknown method " + method);
    }

    private byte[] tickdownFor(String file) {
        if (!"Tickup.v4.zip".equals(file)) throw new Refused(404, "no such file");
        return tickdown;
    }

    private File upload(String name) {
        return new File(received, safe(name));
    }

    /** Checks the reassembled upload against its MD5 (hex in any case, or base64), unzips it and keeps it. */
    private File finalizeUpload(String name, String md5) throws Exception {
        File zip = upload(name);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        if (md5 != null && !md5.trim().equalsIgnoreCase(hex.toString()) && !md5.trim().equals(Base64.getEncoder().encodeToString(digest))) {
            zip.delete();
            return null;
        }
        File dir = new File(received, zip.getName().replaceAll("\\.zip$", ""));
        dir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                File f = new File(dir, safe(e.getName()));
                Files.write(f.toPath(), in.readAllBytes());
                if (f.getName().endsWith(".xml") && !f.getName().equals("SenSenHit.xml"))
                    merge(HELD_AS.getOrDefault(f.getName(), f.getName()), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        zip.delete();
        return dir;
    }

    /** Files the app uploaded whose name starts with the given text. */
    private List<File> attachments(String prefix) {
        List<File> l = new ArrayList<>();
        File[] dirs = received.listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] fs = dir.listFiles((d, n) -> n.startsWith(prefix));
            if (fs != null) l.addAll(Arrays.asList(fs));
        }
        File own = new File(received, prefix);
        if (own.isFile()) l.add(own);
        return l;
    }

    private static String safe(String name) {
        return new File(name.replace('\\', '/')).getName();
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) d.update(p);
        return d.digest();
    }

    private static int[] unsigned(byte[] b) {
        int[] out = new int[b.length];
        for (int i = 0; i < b.length; i++) out[i] = b[i] & 0xff;
        return out;
    }

    private static String wcfDate(Date d) {
        int off = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
        return String.format("/Date(%d%s%02d%02d)/", d.getTime(), off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60);
    }

    /* ------------------------------------------------------------------ held data */

    private List<Map<String, Object>> rows(String table) {
        return tables.getOrDefault(table, Collections.emptyList());
    }

    private Map<String, Map<String, Object>> objects(String file) {
        return uploads.computeIfAbsent(file, k -> new LinkedHashMap<>());
    }

    /** Uploaded objects of one file whose ids are not in the voids file. */
    private List<Map<String, Object>> live(String file, String voids) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : objects(file).entrySet())
            if (!objects(voids).containsKey(e.getKey())) l.add(e.getValue());
        return l;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows, Object... keyValues) {
        for (Map<String, Object> r : rows) {
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2) match &= same(r.get((String) keyValues[i]), keyValues[i + 1]);
            if (match) return r;
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return a instanceof String || b instanceof String ? a.toString().trim().equalsIgnoreCase(b.toString().trim()) : a.toString().equals(b.toString());
    }

    private static Integer num(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : Integer.valueOf(s.trim());
    }

    /** Copies src[column] to field for each "field=COLUMN" of the spec. */
    private static Map<String, Object> pick(Map<String, Object> src, String spec) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String pair : spec.split(",")) {
            String[] kv = pair.split("=");
            if (src != null && src.get(kv[1]) != null) m.put(kv[0], src.get(kv[1]));
        }
        return m;
    }

    private String describe(String table, String idColumn, Object id) {
        Map<String, Object> r = first(rows(table), idColumn, id);
        return r == null ? null : (String) r.get("DESCRIPTION");
    }

    /** The vehicle record: held vehicle data plus the tickets, tows, permits, timing and passes for it. */
    private Map<String, Object> vehicle(Integer vehicleid, String plate, Integer stateid, String vin) {
        Map<String, Object> info = vehicleid == null ? null : first(rows("VehicleInfo"), "VEHICLEID", vehicleid);
        Map<String, Object> v = pick(info, "VIN=VIN,RegExpDate=REGEXPDATE,colorid=COLORID,year=YEAR,platetypeid=PLATETYPEID,makeid=MAKEID,modelid=MODELID,bodytypeid=BODYTYPEID");
        if (info != null) {
            plate = (String) info.get("PLATENUMBER");
            stateid = (Integer) info.get("STATEID");
        }
        if (vin != null) v.put("VIN", vin);
        v.put("vehicleid", vehicleid == null ? 0 : vehicleid);
        v.put("PlateNumber", plate);
        v.put("stateid", stateid);
        List<String> warnings = new ArrayList<>(), alerts = new ArrayList<>();
        List<Map<String, Object>> withComments = new ArrayList<>(), tickets = new ArrayList<>(), tows = new ArrayList<>(), timing = new ArrayList<>();
        for (Map<String, Object> w : rows("VehicleWarnings"))
            if (vehicleid != null && same(w.get("VEHICLEID"), vehicleid)) {
                warnings.add((String) w.get("WARNINGDESC"));
                withComments.add(pick(w, "warning=WARNINGDESC,comment=TEXT"));
            }
        for (Map<String, Object> a : rows("VehicleAlertComments"))
            if (vehicleid != null && same(a.get("VEHICLEID"), vehicleid)) alerts.add((String) a.get("TEXT"));
        for (Map<String, Object> t : objects("Tickets.xml").values())
            if (plate != null ? same(t.get("PLATE_NUMBER"), plate) && same(t.get("STATEID"), stateid) : same(t.get("VEHICLE_VIN"), vin)) tickets.add(ticket(t));
        for (Map<String, Object> t : live("Tow.xml", "TowVoids.xml"))
            if (plate != null ? same(t.get("PLATE_NUMBER"), plate) && same(t.get("STATEID"), stateid) : same(t.get("VEHICLE_VIN"), vin)) {
                Map<String, Object> tow = pick(t, "Number=TOW_NUMBER,CaseNumber=CASE_NUMBER,TowDate=TOW_DATE,TowComment=TOW_COMMENTS,location=LOCATION_STREET");
                tow.put("towid", t.get("_SEQ"));
                tow.put("BadgeNumber", badgeNumber(t.get("BADGEID")));
                tow.put("Status", describe("TowStatus", "TTOWSTATUSID", t.get("STATUSID")));
                tow.put("Reason", describe("TowReasons", "TOWREASONID", t.get("TOW_REASON")));
                tow.put("Company", describe("TowCompanies", "TOWCOMPANYID", t.get("TOW_COMPANY")));
                tows.add(tow);
            }
        for (Map<String, Object> t : objects("TimingEntries.xml").values())
            if (plate != null && same(t.get("PLATE_NUMBER"), plate) && same(t.get("STATEID"), stateid)) timing.add(timing(t));
        List<Map<String, Object>> permits = new ArrayList<>();
        for (Map<String, Object> pm : permits(null, null))
            for (Map<String, Object> pv : (List<Map<String, Object>>) pm.get("PermitVehicles"))
                if ((vehicleid != null && same(pv.get("vehicleid"), vehicleid) || plate != null && same(pv.get("PlateNumber"), plate) && same(pv.get("stateid"), stateid))
                        && !permits.contains(pm)) permits.add(pm);
        v.put("Warnings", warnings);
        v.put("WarningsWithComments", withComments);
        v.put("AlertComments", alerts);
        v.put("Tickets", tickets);
        v.put("Tows", tows);
        v.put("Permits", permits);
        v.put("TimingEntries", timing);
        v.put("Passes", plate == null ? new ArrayList<>() : passes(null, plate, 0));
        return v;
    }

    private Object badgeNumber(Object badgeid) {
        Map<String, Object> b = first(rows("BadgeNumbers"), "BADGEID", badgeid);
        return b == null ? badgeid : b.get("BADGENUMBER");
    }

    private Map<String, Object> ticket(Map<String, Object> t) {
        boolean voided = objects("TicketVoids.xml").containsKey((String) t.get("_ID")) || objects("TicketCancellations.xml").containsKey((String) t.get("_ID"));
        Map<String, Object> r = pick(t, "IssueDate=TICKET_ISSUE_DATE_TIME,balance=TICKET_AMOUNT,location=LOCATION_STREET,publicComment=TICKET_PUBLIC_COMMENTS,"
                + "privateComment=TICKET_PRIVATE_COMMENTS,Stem1=VEHICLE_STEM_1,Stem2=VEHICLE_STEM_2");
        r.put("ticketid", t.get("_SEQ"));
        r.put("Number", t.get("_ID"));
        r.put("Status", voided ? "Void" : "Open");
        r.put("isOpen", !voided);
        if (t.get("BADGEID") != null) r.put("BadgeNumber", String.valueOf(badgeNumber(t.get("BADGEID"))));
        if (r.get("location") == null) r.put("location", t.get("NVT_LOCATION_STREET"));
        List<Map<String, Object>> viol = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Object id = t.get("VIOLCODEID_" + i);
            Map<String, Object> row = id == null ? null : first(rows("Violations"), "VIOLCODEID", id);
            if (id != null) viol.add(pick(row == null ? Collections.singletonMap("VIOLCODEID", id) : row, "violcodeid=VIOLCODEID,violcode=CODE,violdesc=DESCRIPTION"));
        }
        r.put("violations", viol);
        return r;
    }

    /** Held permits (PermitNumbers/PermitInfo) and permits sold on the handhelds, filtered by one field (none: all). */
    private List<Map<String, Object>> permits(String field, Object value) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> info : rows("PermitInfo")) {
            Object id = info.get("PERMITID");
            Map<String, Object> pm = pick(info, "permitid=PERMITID,Number=NUMBER,ptypeid=PTYPEID,PermitType=TYPEDESC,ActiveDate=ACTIVEDATE,ExpirationDate=EXPIRATIONDATE,"
                    + "Status=STATUSDESC,Deactivated=DEACTIVATED,Warning=WARNING,AccountNumber=ACCOUNTNUMBER,eventid=EVENTID");
            List<Map<String, Object>> vehicles = new ArrayList<>();
            for (Map<String, Object> x : rows("PermitToVehicleXRef"))
                if (same(x.get("PERMITID"), id))
                    vehicles.add(pick(first(rows("VehicleInfo"), "VEHICLEID", x.get("VEHICLEID")), "vehicleid=VEHICLEID,PlateNumber=PLATENUMBER,stateid=STATEID,VIN=VIN"));
            pm.put("CurrentlyCheckedIn", checkedIn(id, info.get("NUMBER")));
            pm.put("PermitVehicles", vehicles);
            List<Map<String, Object>> account = new ArrayList<>();
            for (Map<String, Object> other : rows("PermitInfo"))
                if (info.get("ACCOUNTNUMBER") != null && same(other.get("ACCOUNTNUMBER"), info.get("ACCOUNTNUMBER")))
                    account.add(pick(first(rows("VehicleInfo"), "VEHICLEID", other.get("P_VEHICLEID")), "vehicleid=VEHICLEID,PlateNumber=PLATENUMBER,stateid=STATEID,VIN=VIN"));
            pm.put("AccountVehicles", account);
            List<Object> spaces = new ArrayList<>(), locations = new ArrayList<>(), plocsecids = new ArrayList<>();
            for (Map<String, Object> x : rows("PermitSpaces")) if (same(x.get("PERMITID"), id)) spaces.add(x.get("NUMBER"));
            for (Map<String, Object> x : rows("PermitLocations"))
                if (same(x.get("PERMITID"), id)) {
                    locations.add(x.get("DISPLAYTEXT"));
                    plocsecids.add(x.get("PLOCSECID"));
                }
            pm.put("Spaces", spaces);
            pm.put("Locations", locations);
            pm.put("plocsecids", plocsecids);
            if (field == null || same(pm.get(field), value)) l.add(pm);
        }
        for (Map<String, Object> o : live("Permits.xml", "PermitVoids.xml")) {
            Map<String, Object> pm = pick(o, "Number=PERMIT_NUMBER,ptypeid=PTYPEID,eventid=EVENTID,CreationDate=PERMIT_CREATION_DATE,ActiveDate=PERMIT_CREATION_DATE");
            pm.put("permitid", 1000000 + (Integer) o.get("_SEQ"));
            pm.put("PermitType", describe("PermitTypes", "PTYPEID", o.get("PTYPEID")));
            pm.put("Status", "Active");
            pm.put("CurrentlyCheckedIn", checkedIn(pm.get("permitid"), o.get("PERMIT_NUMBER")));
            pm.put("PermitVehicles", Collections.singletonList(pick(o, "PlateNumber=PLATE_NUMBER,stateid=STATEID,VIN=VEHICLE_VIN")));
            pm.put("AccountVehicles", Collections.emptyList());
            pm.put("Spaces", Collections.emptyList());
            pm.put("Locations", Collections.emptyList());
            pm.put("plocsecids", o.get("PLOCSECID") == null ? Collections.emptyList() : Collections.singletonList(o.get("PLOCSECID")));
            if (field == null || same(pm.get(field), value)) l.add(pm);
        }
        return l;
    }

    /** Whether the latest validation (the app keys them by check time) of the permit's id or number is a check-in. */
    private boolean checkedIn(Object permitid, Object number) {
        Map<String, Object> latest = null;
        for (Map<String, Object> v : objects("PermitValidations.xml").values())
            if ((same(v.get("PERMITID"), permitid) || same(v.get("PERMIT_NUMBER"), number))
                    && (latest == null || Long.parseLong((String) v.get("_ID")) > Long.parseLong((String) latest.get("_ID")))) latest = v;
        return latest != null && "CHECK_IN".equals(latest.get("VALIDATION_TYPE"));
    }

    /** Held vehicle passes (Passes table) of a zone and/or plate, dropping those expired longer than the cut-off. */
    private List<Map<String, Object>> passes(Integer zoneid, String plate, Integer maxExpiredMinutes) {
        List<Map<String, Object>> l = new ArrayList<>();
        long cutoff = System.currentTimeMillis() - 60000L * (maxExpiredMinutes == null ? 0 : maxExpiredMinutes);
        for (Map<String, Object> r : rows("Passes")) {
            Date exp = (Date) r.get("EXPIRATIONDATE");
            if ((zoneid == null || same(r.get("ZONEID"), zoneid)) && (plate == null || same(r.get("PLATENUMBER"), plate))
                    && (maxExpiredMinutes == null || exp == null || exp.getTime() >= cutoff)) {
                Map<String, Object> pass = pick(r, "PlateNumber=PLATENUMBER,PurchaseDate=PURCHASEDATE,ExpirationDate=EXPIRATIONDATE,StatusCode=STATUSCODE,zoneid=ZONEID");
                Map<String, Object> zone = first(rows("Zones"), "ZONEID", r.get("ZONEID"));
                pass.putAll(pick(zone, "ZoneCode=CODE,ZoneDesc=DESCRIPTION,ZoneTypeCode=TYPECODE,ZoneTypeDesc=TYPEDESC"));
                l.add(pass);
            }
        }
        return l;
    }

    private Map<String, Object> timing(Map<String, Object> t) {
        Map<String, Object> e = pick(t, "ChalkTime=TIMING_ENTRY_CHALKTIME,badgeid=BADGEID,UnitID=UNITID,Removed=REMOVED,Ticketed=TICKETED,platenumber=PLATE_NUMBER,"
                + "vin=VIN,stateid=STATEID,Location=LOCATION,precinctid=PRECINCTID,agencyid=AGENCYID,directionid=DIRECTIONID,blocknumber=BLOCK_NUMBER,"
                + "meternumber=METER_NUMBER,Stem1=STEM_1,Stem2=STEM_2");
        e.put("guid", t.get("_ID"));
        if (t.get("GPS_LATITUDE") != null) e.put("GPSPoint", pick(t, "Latitude=GPS_LATITUDE,Longitude=GPS_LONGITUDE,Accuracy=GPS_ACCURACY"));
        return e;
    }

    /** Non-vehicle tickets uploaded by the handhelds, grouped by account, filtered by the given criteria. */
    private List<Map<String, Object>> contacts(String account, String idNumber, String street) {
        Map<Object, Map<String, Object>> byAccount = new LinkedHashMap<>();
        for (Map<String, Object> t : objects("Tickets.xml").values()) {
            if (t.get("TICKET_CONTACT_ACCOUNT_NUMBER") == null && t.get("TICKET_CONTACT_ID_NUMBER") == null) continue;
            if (!matches(t.get("TICKET_CONTACT_ACCOUNT_NUMBER"), account) || !matches(t.get("TICKET_CONTACT_ID_NUMBER"), idNumber)
                    || !matches(t.get("TICKET_CONTACT_STREET1"), street)) continue;
            Object key = t.get("TICKET_CONTACT_ACCOUNT_NUMBER") != null ? t.get("TICKET_CONTACT_ACCOUNT_NUMBER") : t.get("TICKET_CONTACT_ID_NUMBER");
            Map<String, Object> c = byAccount.get(key);
            if (c == null) {
                c = contact(t);
                c.put("accountid", byAccount.size() + 1);
                c.put("contactid", byAccount.size() + 1);
                c.put("Tickets", new ArrayList<Map<String, Object>>());
                byAccount.put(key, c);
            }
            ((List<Map<String, Object>>) c.get("Tickets")).add(ticket(t));
        }
        return new ArrayList<>(byAccount.values());
    }

    private static boolean matches(Object value, String criterion) {
        return criterion == null || criterion.trim().isEmpty() || (value != null && value.toString().toUpperCase().contains(criterion.trim().toUpperCase()));
    }

    private static Map<String, Object> contact(Map<String, Object> t) {
        return pick(t, "FirstName=TICKET_CONTACT_FIRST_NAME,LastName=TICKET_CONTACT_LAST_NAME,IDNumber=TICKET_CONTACT_ID_NUMBER,Street1=TICKET_CONTACT_STREET1,"
                + "Street2=TICKET_CONTACT_STREET2,Street3=TICKET_CONTACT_STREET3,City=TICKET_CONTACT_CITY,Zip=TICKET_CONTACT_ZIP,AccountNumber=TICKET_CONTACT_ACCOUNT_NUMBER,"
                + "dob=TICKET_CONTACT_DOB");
    }

    /** Observed, not yet issued, complied or voided non-vehicle tickets; with a ticket id, the others of its account. */
    private List<Map<String, Object>> observed(Integer ticketid) {
        List<Map<String, Object>> all = new ArrayList<>();
        Object account = null;
        for (Map<String, Object> t : objects("Tickets.xml").values()) {
            String id = (String) t.get("_ID");
            // The app stamps the observed date on every non-vehicle ticket; one delivered (an option other than NONE) is issued, not observed.
            if (t.get("TICKET_OBSERVED_DATE_TIME") == null || (t.get("TICKET_DELIVERY_OPTION") != null && !"NONE".equals(t.get("TICKET_DELIVERY_OPTION")))
                    || objects("TicketVoids.xml").containsKey(id) || objects("TicketIssueObs.xml").containsKey(id)
                    || objects("CompliedObservations.xml").containsKey(id) || objects("ObservationVoids.xml").containsKey(id)) continue;
            Map<String, Object> o = pick(t, "agencyid=AGENCYID,Badgeid=BADGEID,ObserverBadgeid=OBSERVER_BADGEID,ObservedDate=TICKET_OBSERVED_DATE_TIME,bylawid=BYLAWID,"
                    + "locationStreet=LOCATION_STREET,locationCrossStreet1=LOCATION_CROSS_STREET_1,locationCrossStreet2=LOCATION_CROSS_STREET_2,"
                    + "locationBlockNumber=LOCATION_BLOCK_NUMBER,locationDirectionid=DIRECTIONID,IssueDate=TICKET_ISSUE_DATE_TIME,"
                    + "publicComments=TICKET_PUBLIC_COMMENTS,privateComments=TICKET_PRIVATE_COMMENTS,locationPrecinctid=PRECINCTID,caseNumber=CASE_NUMBER");
            o.put("Number", id);
            o.put("ticketid", t.get("_SEQ"));
            o.put("contact", contact(t));
            o.put("violations", ticket(t).get("violations"));
            o.put("_ACCOUNT", t.get("TICKET_CONTACT_ACCOUNT_NUMBER"));
            if (same(t.get("_SEQ"), ticketid)) account = t.get("TICKET_CONTACT_ACCOUNT_NUMBER");
            all.add(o);
        }
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : all)
            if (ticketid == null || (account != null && same(o.get("_ACCOUNT"), account) && !same(o.get("ticketid"), ticketid))) l.add(o);
        for (Map<String, Object> o : l) o.remove("_ACCOUNT");
        return l;
    }

    /** Sum of the amounts of the live tickets of one plate, VIN or account for violations in the same aggregate group. */
    private BigDecimal aggregate(String field, String value, Integer stateid, Integer violcodeid) {
        Map<String, Object> group = first(rows("ViolationToAggGroup"), "VIOLCODEID", violcodeid);
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> t : live("Tickets.xml", "TicketVoids.xml")) {
            if (!same(t.get(field), value) || (stateid != null && !same(t.get("STATEID"), stateid))) continue;
            for (int i = 0; i < 3; i++) {
                Object id = t.get("VIOLCODEID_" + i);
                Map<String, Object> g = first(rows("ViolationToAggGroup"), "VIOLCODEID", id);
                if (id != null && (group == null ? same(id, violcodeid) : g != null && same(g.get("AGGGROUPID"), group.get("AGGGROUPID"))) && t.get("VIOLAMOUNT_" + i) != null)
                    sum = sum.add(new BigDecimal(t.get("VIOLAMOUNT_" + i).toString()));
            }
        }
        return sum;
    }

    private int lastTicketNumber(String unit, String format) {
        int digits = format == null ? 0 : format.replaceAll("[^N]", "").length(), last = 0;
        for (String number : objects("Tickets.xml").keySet()) {
            Matcher m = Pattern.compile("^(.*?)(\\d{" + (digits == 0 ? "1," : digits) + "})$").matcher(number);
            if (m.matches() && (format == null || !format.contains("U") || m.group(1).endsWith(unit == null ? "" : unit)))
                last = Math.max(last, Integer.parseInt(m.group(2)));
        }
        return last;
    }

    /** Hits not rejected of one geofence; for "All" (a negative id), of the listed geofences. */
    private List<Map<String, Object>> hits(Integer geofenceid, String geofenceids) {
        List<Map<String, Object>> l = new ArrayList<>();
        List<String> ids = geofenceids == null || geofenceid == null || geofenceid >= 0 ? new ArrayList<>() : Arrays.asList(geofenceids.split("[,;\\s]+"));
        for (Map<String, Object> h : hits)
            if (h.get("hitrejectreasonid") == null && (same(h.get("geofenceid"), geofenceid) || ids.contains(String.valueOf(h.get("geofenceid"))))) l.add(h);
        return l;
    }

    /** A hit built from an uploaded hit document: plate, position (and the geofence holding it) and hit type (by code) are taken from its elements when present. */
    private Map<String, Object> hit(Integer geofenceid, String xml) {
        Map<String, Object> h = new LinkedHashMap<>(), read = new LinkedHashMap<>();
        h.put("vhitid", hits.size() + 1);
        h.put("geofenceid", geofenceid);
        h.put("rawData", xml);
        h.put("hitDate", new Date());
        read.put("vhitid", h.get("vhitid"));
        read.put("vreadid", h.get("vhitid"));
        read.put("readDate", new Date());
        Matcher m = Pattern.compile("<(\\w*[Pp]late\\w*)>([^<]+)<").matcher(xml);
        if (m.find()) read.put("PlateNumber", m.group(2).trim());
        Matcher lat = Pattern.compile("<(\\w*[Ll]atitude)>([-0-9.]+)<").matcher(xml), lon = Pattern.compile("<(\\w*[Ll]ongitude)>([-0-9.]+)<").matcher(xml);
        if (lat.find() && lon.find()) {
            read.put("gpsY", Double.valueOf(lat.group(2)));
            read.put("gpsX", Double.valueOf(lon.group(2)));
            if (geofenceid == null) h.put("geofenceid", geofenceAt((Double) read.get("gpsX"), (Double) read.get("gpsY")));
        }
        Matcher type = Pattern.compile("<(\\w*[Hh]it[Tt]ype)>([^<]+)<").matcher(xml);
        Map<String, Object> hitType = type.find() ? first(rows("VehicleHitTypes"), "CODE", type.group(2).trim()) : null;
        if (hitType != null) h.put("hittypeid", hitType.get("HITTYPEID"));
        read.put("attachments", new ArrayList<>());
        h.put("reads", new ArrayList<>(Collections.singletonList(read)));
        return h;
    }

    /** The geofence whose outline (GeoFencePoints, in point order) holds the position, or null. */
    private Integer geofenceAt(double x, double y) {
        Map<Object, List<double[]>> outlines = new LinkedHashMap<>();
        for (Map<String, Object> p : rows("GeoFencePoints"))
            outlines.computeIfAbsent(p.get("GEOFENCEID"), k -> new ArrayList<>())
                    .add(new double[] { ((Number) p.get("X_COORDINATE")).doubleValue(), ((Number) p.get("Y_COORDINATE")).doubleValue() });
        for (Map.Entry<Object, List<double[]>> e : outlines.entrySet()) {
            List<double[]> pts = e.getValue();
            boolean in = false;
            for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
                double[] a = pts.get(i), b = pts.get(j);
                if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
            }
            if (in) return (Integer) e.getKey();
        }
        return null;
    }

    /** Merges runs of uploaded <object> fragments into the held copy of that file: later fields win, remove="true" drops the object. */
    private String merge(String file, String xml) throws Exception {
        if (xml == null || xml.trim().isEmpty()) return "true";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<r>" + xml.replaceAll("<\\?xml[^>]*\\?>", "") + "</r>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, Map<String, Object>> held = objects(file);
        NodeList objs = root.getElementsByTagName("object");
        for (int i = 0; i < objs.getLength(); i++) {
            Element o = (Element) objs.item(i);
            String id = o.getAttribute("id");
            if ("true".equalsIgnoreCase(o.getAttribute("remove"))) {
                held.remove(id);
                continue;
            }
            Map<String, Object> fields = held.computeIfAbsent(id, k -> new LinkedHashMap<>());
            fields.put("_ID", id);
            fields.put("_SEQ", ++seq);
            NodeList fs = o.getElementsByTagName("field");
            for (int j = 0; j < fs.getLength(); j++) {
                Element f = (Element) fs.item(j);
                fields.put(f.getAttribute("name"), value(f.getAttribute("type"), f.getTextContent().trim()));
            }
        }
        return "true";
    }

    private static Object value(String type, String s) throws Exception {
        if (s.isEmpty()) return null;
        switch (type.toLowerCase()) {
            case "int": return Integer.valueOf(s);
            case "long": return Long.valueOf(s);
            case "decimal": return new BigDecimal(s);
            case "double": return Double.valueOf(s);
            case "bool": return Boolean.valueOf(s);
            case "date": case "datetime": return new SimpleDateFormat(DATE).parse(s);
            default: return s;
        }
    }

    /** Reads a UTF-16LE fixed-width data file: an XML column header up to "</header>", then one padded record per CRLF line. */
    private static List<Map<String, Object>> readDataFile(File f) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_16LE).split("\r\n");
        List<String[]> columns = new ArrayList<>();
        int i = 0;
        for (; i < lines.length && !lines[i].trim().equalsIgnoreCase("</header>"); i++) {
            if (lines[i].contains("<column"))
                columns.add(new String[] { attribute(lines[i], "name").toUpperCase(), attribute(lines[i], "type"), attribute(lines[i], "length").replaceAll("\\D", "") });
        }
        for (i++; i < lines.length; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            int at = 0;
            for (String[] c : columns) {
                int w = c[2].isEmpty() ? 0 : Integer.parseInt(c[2]);
                String s = lines[i].substring(Math.min(at, lines[i].length()), Math.min(at + w, lines[i].length())).trim();
                at += w;
                try {
                    row.put(c[0], c[1].equalsIgnoreCase("string") ? s : value(c[1], s));
                } catch (Exception e) {
                    row.put(c[0], s);
                }
            }
            if (at > 0 && lines[i].length() >= at) rows.add(row);
        }
        return rows;
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : "";
    }

    private static void zipDir(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                out.closeEntry();
                zipDir(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }

    /* ------------------------------------------------------------------ Parkeon (SOAP 1.1) */

    private String parkeon(byte[] request) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(request))
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element call = firstElement(body);
        Map<String, String> p = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent().trim());
        String method = call.getLocalName(), result;
        switch (method) {
            case "getParks":
                result = "<entries><entry><key>1</key><value>Zones</value></entry></entries>";
                break;
            case "getControlAreas": {
                StringBuilder sb = new StringBuilder("<entries>");
                for (Map<String, Object> z : rows("Zones"))
                    if ("1".equals(p.get("parkId")))
                        sb.append("<entry><key>").append(z.get("ZONEID")).append("</key><value>").append(xml(z.get("DESCRIPTION"))).append("</value></entry>");
                result = sb.append("</entries>").toString();
                break;
            }
            case "startEnforcement":
                enforcement.put(enforcement.size() + 1, num(p.get("controlAreaId")));
                result = String.valueOf(enforcement.size());
                break;
            case "getNonCommunicatingMeters":
                result = "<entries/>";
                break;
            case "getOccupancy": {
                StringBuilder sb = new StringBuilder();
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                for (Map<String, Object> s : rows("Stalls"))
                    if (same(s.get("ZONEID"), enforcement.get(num(p.get("enforcementSessionId"))))) {
                        sb.append("<meter><status>").append(xml(s.get("STATUSCODE"))).append("</status><spaceNumber>").append(xml(s.get("STALLNUMBER"))).append("</spaceNumber>");
                        if (s.get("EXPIRATIONDATE") != null) sb.append("<expirationDate>").append(iso.format(s.get("EXPIRATIONDATE"))).append("</expirationDate>");
                        sb.append("</meter>");
                    }
                result = sb.toString();
                break;
            }
            case "stopEnforcement":
                enforcement.remove(num(p.get("enforcementSessionId")));
                result = "";
                break;
            default:
                throw new Refused(500, "unknown operation " + method);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns2:" + method + "Response xmlns:ns2=\"" + call.getNamespaceURI() + "\"><return>" + result + "</return></ns2:" + method + "Response>"
                + "</S:Body></S:Envelope>";
    }

    private static Element firstElement(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
        return null;
    }

    private static String xml(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /* ------------------------------------------------------------------ Whoosh (XML-RPC) */

    private String whoosh(byte[] request) throws Exception {
        Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
        Map<String, String> p = new HashMap<>();
        NodeList members = call.getElementsByTagName("member");
        for (int i = 0; i < members.getLength(); i++) {
            Element m = (Element) members.item(i);
            p.put(m.getElementsByTagName("name").item(0).getTextContent().trim(), m.getElementsByTagName("value").item(0).getTextContent().trim());
        }
        StringBuilder sb = new StringBuilder();
        if (method.equals("create_session")) {
            sb.append(member("session_id", "<i4>" + (++seq) + "</i4>"));
            whooshSessions.add(seq);
        } else if (method.equals("invoke_session") && "get_configuration".equals(p.get("method"))) {
            StringBuilder zones = new StringBuilder();
            for (Map<String, Object> z : rows("Zones"))
                zones.append("<value><struct>").append(member("id", "<i4>" + z.get("ZONEID") + "</i4>")).append(member("en-US", "<string>" + xml(z.get("DESCRIPTION")) + "</string>")).append("</struct></value>");
            sb.append(member("zones", "<array><data>" + zones + "</data></array>"));
        } else if (method.equals("invoke_session") && "get_tickets".equals(p.get("method"))) {
            SimpleDateFormat rpc = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            rpc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date minEnd = p.get("utc_min_end_time") == null ? null : rpc.parse(p.get("utc_min_end_time"));
            Date maxStart = p.get("utc_max_start_time") == null ? null : rpc.parse(p.get("utc_max_start_time"));
            StringBuilder tickets = new StringBuilder();
            int n = 0;
            for (Map<String, Object> r : rows("Passes")) {
                Date start = (Date) r.get("PURCHASEDATE"), end = (Date) r.get("EXPIRATIONDATE");
                n++;
                if ((p.get("zone") == null || same(r.get("ZONEID"), num(p.get("zone")))) && (p.get("plate") == null || same(r.get("PLATENUMBER"), p.get("plate")))
                        && (minEnd == null || end == null || !end.before(minEnd)) && (maxStart == null || start == null || !start.after(maxStart)))
                    tickets.append("<value><struct>").append(member("unique_id", "<i4>" + n + "</i4>")).append(member("zone", "<i4>" + r.get("ZONEID") + "</i4>"))
                            .append(member("user_type", "<i4>1</i4>")).append(member("plate", "<string>" + xml(r.get("PLATENUMBER")) + "</string>"))
                            .append(start == null ? "" : member("utc_start_time", "<dateTime.iso8601>" + rpc.format(start) + "</dateTime.iso8601>"))
                            .append(end == null ? "" : member("utc_end_time", "<dateTime.iso8601>" + rpc.format(end) + "</dateTime.iso8601>"))
                            .append("</struct></value>");
            }
            sb.append(member("tickets", "<array><data>" + tickets + "</data></array>"));
        } else if (method.equals("terminate_session")) {
            whooshSessions.remove(num(p.get("sessionid")));
            sb.append(member("result", "<string>ok</string>"));
        } else {
            return "<?xml version=\"1.0\"?><methodResponse><fault><value><struct>" + member("faultCode", "<i4>1</i4>")
                    + member("faultString", "<string>unknown method</string>") + "</struct></value></fault></methodResponse>";
        }
        return "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>" + sb + "</struct></value></param></params></methodResponse>";
    }

    private static String member(String name, String value) {
        return "<member><name>" + name + "</name><value>" + value + "</value></member>";
    }

    /* ------------------------------------------------------------------ OpenALPR */

    /** Reads the plate written in a barcode or QR code in the photo ("PLATE" or "PLATE STATE"); the state comes from the held plates otherwise. */
    private Map<String, Object> readPlate(byte[] image) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> results = new ArrayList<>();
        answer.put("error", false);
        answer.put("version", 2);
        answer.put("results", results);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
        if (img == null) return answer;
        int w = img.getWidth(), h = img.getHeight();
        Result read;
        try {
            // Unlike OpenALPR, which reads the plate characters in the photo itself, this stub
            // only decodes a barcode or QR code with zxing, so a photo without one gives an empty
            // results list.
            read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w)))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (Exception e) {
            return answer;
        }
        String[] text = read.getText().trim().toUpperCase().split("\\s+");
        String region = text.length > 1 ? text[1] : null;
        Map<String, Object> xref = first(rows("PlateToVehicleXRef"), "PLATENUMBER", text[0]);
        Map<String, Object> state = xref == null ? null : first(rows("States"), "STATEID", xref.get("STATEID"));
        if (region == null && state != null) region = (String) state.get("CODE");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("plate", text[0]);
        // The confidence here is always 99, whereas OpenALPR reports a confidence it computes for
        // each plate.
        r.put("confidence", 99.0);
        r.put("matches_template", 1);
        r.put("region", region);
        r.put("region_confidence", region == null ? 0 : 99);
        List<Map<String, Object>> corners = new ArrayList<>();
        for (ResultPoint pt : read.getResultPoints()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("x", (int) pt.getX());
            c.put("y", (int) pt.getY());
            corners.add(c);
        }
        r.put("coordinates", corners);
        Map<String, Object> candidate = new LinkedHashMap<>(r);
        candidate.keySet().retainAll(Arrays.asList("plate", "confidence", "matches_template"));
        r.put("candidates", Collections.singletonList(candidate));
        results.add(r);
        return answer;
    }
}
