// Stand-in for the app's REST backend, which can't be had here: a small working replacement.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend of reference/server-api.md: data from backend.json, kept in memory while it runs.
 * All API paths are under /api/; HEAD or GET /Account/Login.aspx is the app's reachability ping.
 */
public class BackendServer {

    static final String UNSUPPORTED_VERSION =
            "The version of the app you are using is no longer supported. Please update it.";
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private record Reply(int code, String body, String contentType) {}
    private record Permit(String hangTag, int lotId, long issued, long expiry, JsonArray vehicles) {}
    private record Session(JsonObject data, String plate, int lotId, long start, long expiry) {}
    private record Chalk(String plate, int lotId, long start, long expiry, JsonObject sent) {}
    private record Book(int id, int vendorId, int configId, String deviceId, String prefix, int start, int end, long issued) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final Map<Integer, JsonObject> lots = new HashMap<>();       // lot id -> lot
    private final Map<Integer, JsonObject> groupOfLot = new HashMap<>();  // lot id -> group
    private final Map<Integer, JsonObject> vendorOfLot = new HashMap<>(); // lot id -> vendor
    private final List<Permit> permits = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<Chalk> chalks = new ArrayList<>();
    private final List<JsonObject> chalkRequests = new ArrayList<>();
    private final Map<String, JsonObject> violations = new LinkedHashMap<>(); // ClientGuid -> violation
    private final List<JsonObject> plateActivities = new ArrayList<>();
    private final List<JsonObject> ignoredPlates = new ArrayList<>();
    private final List<Book> books = new ArrayList<>();
    private final Map<Integer, Integer> nextTicket = new HashMap<>();    // invoice config id -> next number
    private final Map<String, JsonObject> signatures = new HashMap<>();  // user id -> signature
    private final Map<String, Long> lastLogins = new HashMap<>();        // user name -> time
    private final List<String> resetRequests = new ArrayList<>();         // user names that asked for a reset
    private final Map<String, Integer> requests = new HashMap<>();       // API path -> requests received

    private BackendServer(int port) throws IOException {
        data = JsonParser.parseString(loadData()).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement v : data.getAsJsonArray("Vendors")) {
            JsonObject vendor = v.getAsJsonObject();
            for (JsonElement g : vendor.getAsJsonArray("Groups")) {
                for (JsonElement l : g.getAsJsonObject().getAsJsonArray("Lots")) {
                    int id = l.getAsJsonObject().get("ID").getAsInt();
                    lots.put(id, l.getAsJsonObject());
                    groupOfLot.put(id, g.getAsJsonObject());
                    vendorOfLot.put(id, vendor);
                }
            }
            for (JsonElement e : vendor.getAsJsonArray("Permits")) {
                JsonObject p = e.getAsJsonObject();
                permits.add(new Permit(p.get("HangTag").getAsString(), p.get("LotID").getAsInt(),
                        now - p.get("IssuedDaysAgo").getAsLong() * DAY, now + p.get("ExpiresInDays").getAsLong() * DAY,
                        p.getAsJsonArray("Vehicles")));
            }
            for (JsonElement e : vendor.getAsJsonArray("PaidSessions")) {
                JsonObject s = e.getAsJsonObject();
                sessions.add(new Session(s, plate(s.get("PlateNumber").getAsString()), s.get("LotID").getAsInt(),
                        now - s.get("StartedMinutesAgo").getAsLong() * MINUTE,
                        now + s.get("ExpiresInMinutes").getAsLong() * MINUTE));
            }
            for (JsonElement e : vendor.getAsJsonArray("Violations")) {
                JsonObject violation = e.getAsJsonObject().deepCopy();
                long issued = now - violation.remove("IssuedDaysAgo").getAsLong() * DAY;
                violation.addProperty("Issued", issued);
                violation.addProperty("CompletedIssuing", issued);
                violation.addProperty("Received", issued);
                violations.put(violation.get("ClientGuid").getAsString(), violation);
            }
        }
        // The server listens only on the loopback address, so only programs on this same machine
        // can reach it, unlike the real backend, which the app reaches over the network.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend server on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private static String loadData() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/backend.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Path.of("stubs/server/backend.json"));
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/Account/Login.aspx") && (method.equals("HEAD") || method.equals("GET"))) {
                reply = new Reply(200, "", "text/html");
            } else if (!path.startsWith("/api/")) {
                reply = error(404, "Not found: " + path);
            } else {
                Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) params.putAll(parseForm(body));
                synchronized (this) {
                    requests.merge(path.substring("/api/".length()), 1, Integer::sum);
                    reply = route(method, path.substring("/api/".length()), params, body,
                            ex.getRequestHeaders().getFirst("ApiKey"));
                }
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e);
        }
        byte[] bytes = reply.body() == null ? new byte[0] : reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", reply.contentType() + "; charset=utf-8");
        boolean noBody = ex.getRequestMethod().equals("HEAD") || bytes.length == 0;
        ex.sendResponseHeaders(reply.code(), noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
        ex.close();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Reply json(int code, JsonElement body) { return new Reply(code, GSON.toJson(body), "application/json"); }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(message);
        o.add("errors", errors);
        return json(code, o);
    }

    // ---- routing ----

    private Reply route(String method, String path, Map<String, String> p, String body, String apiKey) {
        if (path.equals("authentication/login") && method.equals("POST")) return login(p);
        if (path.equals("resetpassword") && method.equals("POST")) return resetPassword(body);
        JsonObject user = null;
        for (JsonElement u : data.getAsJsonArray("Users")) {
            if (apiKey != null && apiKey.equals(u.getAsJsonObject().get("ApiKey").getAsString())) user = u.getAsJsonObject();
        }
        if (user == null) return error(401, "Invalid or missing API key.");
        JsonObject vendor = vendor(user.get("VendorID").getAsInt());
        String route = method + " " + (path.startsWith("violation/images/") ? "violation/images/" : path);
        switch (route) {
            case "POST lookup/", "POST lookup": return lookup(p);
            case "POST powerenforcement/search": return powerEnforcement(p, vendor);
            case "POST search/location": return searchLocation(p, vendor);
            case "POST search/plate": return searchPlate(p, vendor);
            case "POST search/hangtag": return searchHangTag(p, vendor);
            case "POST search/patroller": return searchPatroller(p, user);
            case "POST violation/batch": return violationBatch(body);
            case "GET violation/images/": return violationImages(path.substring("violation/images/".length()), vendor);
            // Every licence request is refused with 403 here, so no LPR licence key is ever
            // issued, while the real backend hands one out through its licence server.
            case "POST lpr/generatelicense":
                return error(403, "No LPR licence key can be issued: the licence server is not available.");
            case "POST lpr/tirechalk": return tireChalk(p, vendor, false);
            case "POST lpr/tirechalk/add": return tireChalk(p, vendor, true);
            case "POST plateactivity/add": return plateActivity(p, vendor);
            case "POST lpr/plateactivity": return ignorePlate(p, vendor);
            case "GET ticketbook": return ticketBook(p, vendor);
            case "GET ticketbook/check": return ticketBookCheck(p);
            case "GET usersignature/get": return signatureGet(p);
            case "POST usersignature/add", "POST usersignature/update": return signatureAdd(p, user);
            case "POST usersignature/delete": return json(200, new JsonPrimitive(signatures.remove(p.get("userid")) != null));
            case "GET ZPL/Get": return new Reply(200, vendor.get("ZplTemplate").getAsString(), "text/plain");
            default: return error(404, "No such endpoint: " + method + " " + path);
        }
    }

    // ---- endpoints ----

    private Reply login(Map<String, String> p) {
        long version;
        try { version = Long.parseLong(p.getOrDefault("VersionCode", "0")); } catch (NumberFormatException e) { version = 0; }
        if (version < data.get("MinVersionCode").getAsLong()) return error(400, UNSUPPORTED_VERSION);
        JsonObject user = null;
        for (JsonElement u : data.getAsJsonArray("Users")) {
            if (u.getAsJsonObject().get("Username").getAsString().equalsIgnoreCase(p.getOrDefault("Username", "").trim())) {
                user = u.getAsJsonObject();
            }
        }
        if (user == null || !user.get("Password").getAsString().equals(p.get("Password"))) {
            return error(401, "The user name or password is incorrect.");
        }
        JsonObject vendor = vendor(user.get("VendorID").getAsInt());
        long now = System.currentTimeMillis();
        String name = user.get("Username").getAsString();
        String lastLogin = format(lastLogins.getOrDefault(name, now), "UTC");
        lastLogins.put(name, now);

        JsonObject r = new JsonObject();
        for (String key : new String[]{"PatrollerNumber", "PatrollerID", "ApiKey", "Email", "FirstName", "LastName",
                "VendorID", "BadgeNo", "Feature_EnableLPREnforcement", "Feature_EnableTicketBook", "SecureParkLPR", "Intercom"}) {
            r.add(key, user.get(key));
        }
        r.addProperty("VendorName", vendor.get("Name").getAsString());
        r.addProperty("LastLogin", lastLogin);
        r.addProperty("LastActivity", lastLogin);
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("DateFormats").entrySet()) r.add(f.getKey(), f.getValue());
        r.add("Groups", vendor.get("Groups"));
        r.add("InvoiceConfigurations", vendor.get("InvoiceConfigurations"));
        return json(200, r);
    }

    /** How many requests the backend has received for this API path (e.g. "violation/batch"). */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** How many password resets were asked for this user name; the mail itself can't be sent here. */
    public synchronized int passwordResets(String user) {
        return java.util.Collections.frequency(resetRequests, user.toLowerCase());
    }

    /** The plate activities received (plateactivity/add), oldest first. */
    public synchronized List<JsonObject> plateActivities() {
        return new ArrayList<>(plateActivities);
    }

    /** What was sent with each tyre chalk request (lpr/tirechalk, lpr/tirechalk/add), oldest first. */
    public synchronized List<JsonObject> chalkRequests() {
        return new ArrayList<>(chalkRequests);
    }

    private Reply resetPassword(String body) {
        // The app shows "e-mail sent" whatever the answer; an unknown name is not revealed.
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String name = request.has("UserName") ? request.get("UserName").getAsString() : "";
        for (JsonElement u : data.getAsJsonArray("Users")) {
            if (u.getAsJsonObject().get("Username").getAsString().equalsIgnoreCase(name)) {
                resetRequests.add(name.toLowerCase());
            }
        }
        return new Reply(200, "", "application/json");
    }

    private Reply lookup(Map<String, String> p) {
        JsonObject vendor = vendor(Integer.parseInt(p.getOrDefault("VendorID", "0")));
        if (vendor == null) return error(404, "Unknown vendor.");
        JsonObject r = new JsonObject();
        for (String key : new String[]{"VehicleColors", "VehicleMakes", "ProvinceStates"}) r.add(key, vendor.get(key));
        return json(200, r);
    }

    private Reply powerEnforcement(Map<String, String> p, JsonObject vendor) {
        int lotId = lotOf(p, vendor);
        if (lotId < 0) return error(404, "Unknown lot.");
        long now = System.currentTimeMillis();
        boolean restricted = lots.get(lotId).get("IsRestricted").getAsBoolean();
        String zone = lots.get(lotId).get("TimeZone").getAsString();
        JsonArray rows = new JsonArray();
        for (Permit permit : permits) {
            if (permit.lotId() != lotId || permit.expiry() <= now) continue;
            for (JsonElement v : permit.vehicles()) {
                JsonObject vehicle = v.getAsJsonObject();
                rows.add(enforcementRow(vendor, vehicle.get("PlateNumber").getAsString(), lotId, permit.issued(),
                        permit.expiry(), zone, "Permit", vehicle, "", permit.hangTag(), permit.hangTag(), restricted));
            }
        }
        for (Session s : sessions) {
            if (s.lotId() != lotId || s.expiry() <= now) continue;
            rows.add(enforcementRow(vendor, s.plate(), lotId, s.start(), s.expiry(), zone, s.data().get("Source").getAsString(),
                    s.data(), s.data().get("StallNumber").getAsString(), "", s.data().get("Reference").getAsString(), restricted));
        }
        for (Chalk c : chalks) {
            if (c.lotId() != lotId || !chalkHeld(c, now)) continue;
            JsonObject unspecified = new JsonObject();
            unspecified.addProperty("VehicleMake", "UNSPECIFIED");
            unspecified.addProperty("VehicleColor", "UNSPECIFIED");
            rows.add(enforcementRow(vendor, c.plate(), lotId, c.start(), c.expiry(), zone, "TireChalk", unspecified, "", "", "", restricted));
        }
        return json(200, rows);
    }

    private JsonObject enforcementRow(JsonObject vendor, String plateNumber, int lotId, long created, long expiry, String zone,
                                      String source, JsonObject vehicle, String stall, String hangTag, String reference,
                                      boolean restricted) {
        String plate = plate(plateNumber);
        int violationCount = 0;
        for (JsonObject v : violations.values()) {
            if (plate(str(v, "Plate")).equals(plate) && vendorOfLot.get(intOf(v, "LotId")) == vendor) violationCount++;
        }
        JsonObject row = new JsonObject();
        row.addProperty("PlateNumber", plate);
        row.addProperty("ExpiryDate", format(expiry, zone));
        row.addProperty("CreatedDate", iso(created));
        row.addProperty("VehicleMake", str(vehicle, "VehicleMake"));
        row.addProperty("VehicleColor", str(vehicle, "VehicleColor"));
        row.addProperty("StallNumber", stall);
        row.addProperty("Source", source);
        row.addProperty("Hangtag", hangTag);
        row.addProperty("TowCount", towed(vendor, plate) ? 1 : 0);
        row.addProperty("ViolationCount", violationCount);
        row.addProperty("Reference", reference);
        row.addProperty("ExpiryDateUnixTimestamp", expiry / 1000);
        row.addProperty("LotID", lotId);
        row.addProperty("IsRestricted", restricted);
        return row;
    }

    /** Final check before issuing (and the first step of a plate search): what is in force now in that lot. */
    private Reply searchLocation(Map<String, String> p, JsonObject vendor) {
        int lotId = lotOf(p, vendor);
        if (lotId < 0) return error(404, "Unknown lot.");
        String plate = plate(p.get("PlateNumber"));
        long now = System.currentTimeMillis();
        JsonObject r = new JsonObject();
        r.add("ManualPayments", manualPayments(plate, vendor, lotId, now));
        r.add("MonthlyParkers", monthlyParkers(plate, null, vendor, lotId, now));
        r.addProperty("IsTowed", towed(vendor, plate));
        r.addProperty("IsRestricted", lots.get(lotId).get("IsRestricted").getAsBoolean());
        return json(200, r);
    }

    /** Everything the vendor holds on a plate, expired included; the app sorts rows by lot. */
    private Reply searchPlate(Map<String, String> p, JsonObject vendor) {
        String plate = plate(p.get("PlateNumber"));
        JsonObject r = new JsonObject();
        if (Boolean.parseBoolean(p.get("ViolationHistory"))) {
            JsonArray rows = new JsonArray();
            for (JsonObject v : violations.values()) {
                int lotId = intOf(v, "LotId");
                if (!plate(str(v, "Plate")).equals(plate) || vendorOfLot.get(lotId) != vendor) continue;
                if (("0".equals(p.get("IsPaid")) && flag(v, "IsPaid")) || ("0".equals(p.get("IsVoid")) && flag(v, "IsVoid"))) continue;
                JsonObject row = new JsonObject();
                row.addProperty("IssuedUnixTimestamp", v.get("Issued").getAsLong() / 1000);
                row.addProperty("ViolationType", violationTypeName(lotId, intOf(v, "ViolationType")));
                row.addProperty("Issued", format(v.get("Issued").getAsLong(), lots.get(lotId).get("TimeZone").getAsString()));
                row.addProperty("IsPaid", v.has("IsPaid") && v.get("IsPaid").getAsBoolean());
                row.addProperty("Lot", lots.get(lotId).get("Name").getAsString());
                row.addProperty("LotID", lotId);
                rows.add(row);
            }
            r.add("Violations", rows);
        }
        if (Boolean.parseBoolean(p.get("ManualPayments"))) r.add("ManualPayments", manualPayments(plate, vendor, -1, -1));
        if (Boolean.parseBoolean(p.get("MonthlyParkerInfo"))) r.add("MonthlyParkers", monthlyParkers(plate, null, vendor, -1, -1));
        r.addProperty("IsTowed", towed(vendor, plate));
        r.addProperty("IsRestricted", false);
        return json(200, r);
    }

    private Reply searchHangTag(Map<String, String> p, JsonObject vendor) {
        JsonObject r = new JsonObject();
        r.add("MonthlyParkers", monthlyParkers(null, p.getOrDefault("HangTagCode", "").trim(), vendor, -1, -1));
        return json(200, r);
    }

    /** Rows of paid sessions for a plate; lotId < 0 means every lot of the vendor, now < 0 means expired ones too. */
    private JsonArray manualPayments(String plate, JsonObject vendor, int lotId, long now) {
        JsonArray rows = new JsonArray();
        for (Session s : sessions) {
            if (!s.plate().equals(plate) || vendorOfLot.get(s.lotId()) != vendor) continue;
            if ((lotId >= 0 && s.lotId() != lotId) || (now >= 0 && s.expiry() <= now)) continue;
            JsonObject lot = lots.get(s.lotId());
            JsonObject row = new JsonObject();
            row.addProperty("VehicleColor", str(s.data(), "VehicleColor"));
            row.addProperty("VehicleMake", str(s.data(), "VehicleMake"));
            row.addProperty("ExpiryDate", format(s.expiry(), lot.get("TimeZone").getAsString()));
            row.addProperty("Lot", String.valueOf(s.lotId()));
            row.addProperty("LotInfo", lot.get("Name").getAsString());
            row.addProperty("Source", str(s.data(), "Source"));
            row.addProperty("SourceID", intOf(s.data(), "SourceID"));
            row.addProperty("ExpiryDateUnixTimestamp", s.expiry() / 1000);
            rows.add(row);
        }
        return rows;
    }

    /** Permits holding a plate (or with a hang tag); same lotId / now rules as manualPayments. */
    private JsonArray monthlyParkers(String plate, String hangTag, JsonObject vendor, int lotId, long now) {
        JsonArray rows = new JsonArray();
        for (Permit permit : permits) {
            if (vendorOfLot.get(permit.lotId()) != vendor) continue;
            if ((lotId >= 0 && permit.lotId() != lotId) || (now >= 0 && permit.expiry() <= now)) continue;
            boolean match = hangTag != null && permit.hangTag().equalsIgnoreCase(hangTag);
            for (JsonElement v : permit.vehicles()) {
                if (plate != null && plate(v.getAsJsonObject().get("PlateNumber").getAsString()).equals(plate)) match = true;
            }
            if (!match) continue;
            String zone = lots.get(permit.lotId()).get("TimeZone").getAsString();
            JsonObject row = new JsonObject();
            row.addProperty("HangTag", permit.hangTag());
            row.addProperty("Issued", format(permit.issued(), zone));
            row.addProperty("Lot", lots.get(permit.lotId()).get("Name").getAsString());
            row.addProperty("ExpireDate", format(permit.expiry(), zone));
            row.addProperty("LotID", permit.lotId());
            row.addProperty("IssuedUnixTimestamp", permit.issued() / 1000);
            row.addProperty("ExpireDateUnixTimestamp", permit.expiry() / 1000);
            row.add("Vehicles", permit.vehicles());
            rows.add(row);
        }
        return rows;
    }

    /** The violations this patroller issued (the DeviceID sent is the phone's IMEI, which violations do not carry). */
    private Reply searchPatroller(Map<String, String> p, JsonObject user) {
        String userId = p.getOrDefault("UserID", user.get("PatrollerID").getAsString());
        JsonArray rows = new JsonArray();
        for (JsonObject v : violations.values()) {
            if (!userId.equalsIgnoreCase(str(v, "PatrollerId"))) continue;
            int lotId = intOf(v, "LotId");
            JsonObject lot = lots.get(lotId), group = groupOfLot.get(lotId), vendor = vendorOfLot.get(lotId);
            if (lot == null) continue;
            String zone = lot.get("TimeZone").getAsString();
            long issued = v.get("Issued").getAsLong();
            long completed = v.has("CompletedIssuing") && v.get("CompletedIssuing").getAsLong() > 0
                    ? v.get("CompletedIssuing").getAsLong() : issued;
            String byLaw = str(v, "ByLaw");
            JsonObject row = new JsonObject();
            row.addProperty("Issued", format(issued, zone));
            row.addProperty("IssuedLong", issued);
            row.addProperty("CompletedIssuing", completed);
            row.addProperty("IssuedUnixTimestamp", issued / 1000);
            row.addProperty("CompletedIssuingUnixTimestamp", completed / 1000);
            row.addProperty("IsPaid", v.has("IsPaid") && v.get("IsPaid").getAsBoolean());
            row.addProperty("ViolationType", violationTypeName(lotId, intOf(v, "ViolationType")));
            row.addProperty("ViolationTypeCode", byLaw.isEmpty() ? violationTypeCode(lotId, intOf(v, "ViolationType")) : byLaw);
            row.addProperty("Invoice", str(v, "InvoiceNumber"));
            row.addProperty("Plate", str(v, "Plate"));
            row.addProperty("Created", format(v.get("Received").getAsLong(), zone));
            row.addProperty("VehicleMake", lookupName(vendor, "VehicleMakes", intOf(v, "VehicleMake")));
            row.addProperty("VehicleColor", lookupName(vendor, "VehicleColors", intOf(v, "VehicleColor")));
            row.addProperty("PlateProvinceState", lookupName(vendor, "ProvinceStates", intOf(v, "PlateProvinceStateId")));
            row.addProperty("Lot", lot.get("Name").getAsString());
            row.addProperty("LotID", lotId);
            row.addProperty("LotGroupName", group.get("Name").getAsString());
            row.addProperty("LotGroupID", group.get("ID").getAsInt());
            row.addProperty("ClientGuid", str(v, "ClientGuid"));
            row.addProperty("PatrollerComment", str(v, "PatrollerComment"));
            row.addProperty("PatrollerNote", str(v, "PatrollerNote"));
            row.addProperty("LocationDetails", str(v, "LocationDetails"));
            row.addProperty("LocationNumber", str(lot, "LocationNumber"));
            row.addProperty("DeviceID", str(v, "DeviceId"));
            row.addProperty("OriginalTicketImage", str(v, "ZplTicketImage"));
            row.addProperty("Near", str(v, "Near"));
            rows.add(row);
        }
        JsonObject r = new JsonObject();
        r.add("Violations", rows);
        return json(200, r);
    }

    /** The stored violation with this client GUID, as the backend keeps it, or null. */
    public synchronized JsonObject violation(String guid) {
        return violations.containsKey(guid) ? violations.get(guid).deepCopy() : null;
    }

    private Reply violationBatch(String body) {
        JsonArray stored = new JsonArray();
        JsonArray batch = JsonParser.parseString(body).getAsJsonArray();
        for (JsonElement e : batch) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "ClientGuid").isEmpty() || !lots.containsKey(intOf(v, "LotId"))) return error(400, "A violation needs a ClientGuid and a known lot.");
        }
        for (JsonElement e : batch) {
            JsonObject v = e.getAsJsonObject();
            String guid = str(v, "ClientGuid");
            v.addProperty("Received", System.currentTimeMillis());
            if (!v.has("Issued") || v.get("Issued").getAsLong() <= 0) v.addProperty("Issued", System.currentTimeMillis());
            v.addProperty("IsPaid", false);
            violations.put(guid, v);
            stored.add(guid);
        }
        return json(201, stored);
    }

    private Reply violationImages(String guid, JsonObject vendor) {
        JsonObject v = violations.get(guid);
        if (v == null || vendorOfLot.get(intOf(v, "LotId")) != vendor) return error(404, "Unknown violation.");
        JsonObject r = new JsonObject();
        r.add("Image", v.has("Image") ? v.get("Image") : JsonNull.INSTANCE);
        r.add("AdditionalPictures", v.has("AdditionalImages") ? v.get("AdditionalImages") : new JsonArray());
        return json(200, r);
    }

    /**
     * lpr/tirechalk: 200 when the plate already holds a chalk in that lot (one still within the lot's reset
     * window, expired or not: the app then opens the plate search), else 201 and the chalk is stored with
     * expiry = start + grace period + chalk duration. lpr/tirechalk/add stores the offline chalk as sent.
     */
    /** How many chalks the backend holds for this plate. */
    public synchronized long chalks(String plate) {
        return chalks.stream().filter(c -> c.plate().equals(plate(plate))).count();
    }

    private Reply tireChalk(Map<String, String> p, JsonObject vendor, boolean fromOffline) {
        int lotId = lotOf(p, vendor);
        if (lotId < 0) return error(404, "Unknown lot.");
        String plate = plate(p.get("PlateNumber"));
        if (plate.isEmpty()) return error(400, "PlateNumber is required.");
        long now = System.currentTimeMillis();
        JsonObject sent = GSON.toJsonTree(p).getAsJsonObject();
        chalkRequests.add(sent);
        if (fromOffline) {
            long start = parseLong(p.get("StartDate"), now);
            chalks.add(new Chalk(plate, lotId, start, parseLong(p.get("ExpiryDate"), start), sent));
            return json(201, new JsonPrimitive(true));
        }
        for (Chalk c : chalks) {
            if (c.lotId() == lotId && c.plate().equals(plate) && chalkHeld(c, now)) return json(200, new JsonPrimitive(false));
        }
        JsonObject lot = lots.get(lotId);
        long minutes = parseLong(str(lot, "GracePeriod"), 0) + parseLong(str(lot, "LPRTireChalkingDuration"), 0);
        chalks.add(new Chalk(plate, lotId, now, now + minutes * MINUTE, sent));
        return json(201, new JsonPrimitive(true));
    }

    private boolean chalkHeld(Chalk c, long now) {
        long resetHours = parseLong(str(lots.get(c.lotId()), "LPRTireChalkingReset"), 0);
        return now < Math.max(c.expiry(), c.start() + resetHours * HOUR);
    }

    private Reply plateActivity(Map<String, String> p, JsonObject vendor) {
        if (lotOf(p, vendor) < 0) return error(404, "Unknown lot.");
        JsonObject activity = GSON.toJsonTree(p).getAsJsonObject();
        int id = plateActivities.size() + 1;
        activity.addProperty("Id", id);
        plateActivities.add(activity);
        return json(201, new JsonPrimitive(id));
    }

    private Reply ignorePlate(Map<String, String> p, JsonObject vendor) {
        if (lotOf(p, vendor) < 0) return error(404, "Unknown lot.");
        JsonObject ignored = GSON.toJsonTree(p).getAsJsonObject();
        ignored.addProperty("Received", System.currentTimeMillis());
        ignoredPlates.add(ignored);
        return json(201, new JsonPrimitive(true));
    }

    /** The reason the last ignore of that plate gave, or null when it was never ignored. */
    public synchronized String ignoreReason(String plate) {
        String reason = null;
        for (JsonObject ignored : ignoredPlates) if (plate.equals(str(ignored, "PlateNumber"))) reason = str(ignored, "IgnoreReason");
        return reason;
    }

    private Reply ticketBook(Map<String, String> p, JsonObject vendor) {
        JsonObject config = invoiceConfiguration(vendor, p.get("invoiceConfigurationId"));
        String deviceId = p.getOrDefault("deviceId", "");
        if (config == null) return error(404, "Unknown invoice configuration.");
        JsonObject settings = data.getAsJsonObject("TicketBook");
        int configId = config.get("ID").getAsInt();
        int start = nextTicket.getOrDefault(configId, settings.get("FirstNumber").getAsInt());
        int end = start + settings.get("Size").getAsInt() - 1;
        nextTicket.put(configId, end + 1);
        Book book = new Book(books.size() + 1, vendor.get("ID").getAsInt(), configId, deviceId,
                str(config, "Prefix"), start, end, System.currentTimeMillis());
        books.add(book);
        JsonObject r = new JsonObject();
        r.addProperty("Id", book.id());
        r.addProperty("VendorId", book.vendorId());
        r.addProperty("StartNumber", book.start());
        r.addProperty("EndNumber", book.end());
        r.addProperty("DateIssued", format(book.issued(), "UTC"));
        r.addProperty("IssuedTo", deviceId);
        r.addProperty("Prefix", book.prefix());
        return json(200, r);
    }

    /** true while the number lies in a book handed to this device for this configuration and no violation used it. */
    private Reply ticketBookCheck(Map<String, String> p) {
        int number = (int) parseLong(p.get("ticketNumber"), -1);
        String prefix = p.getOrDefault("prefix", "");
        boolean valid = false;
        for (Book b : books) {
            valid |= b.deviceId().equals(p.getOrDefault("deviceId", "")) && String.valueOf(b.configId()).equals(p.get("invoiceConfigurationId"))
                    && b.prefix().equals(prefix) && number >= b.start() && number <= b.end();
        }
        for (JsonObject v : violations.values()) {
            if (str(v, "InvoiceNumber").equals(prefix + number)) valid = false;
        }
        return json(200, new JsonPrimitive(valid));
    }

    /** 200 with the stored signature, or 200 with a null SignatureImage when there is none (the app's "not found"). */
    private Reply signatureGet(Map<String, String> p) {
        String userId = p.getOrDefault("userid", "");
        JsonObject signature = signatures.get(userId.toLowerCase(Locale.ROOT));
        if (signature != null) return json(200, signature);
        JsonObject none = new JsonObject();
        none.addProperty("UserId", userId);
        none.add("SignatureImage", JsonNull.INSTANCE);
        return json(200, none);
    }

    private Reply signatureAdd(Map<String, String> p, JsonObject user) {
        String userId = p.getOrDefault("UserID", "");
        String image = p.get("SignatureImage");
        if (userId.isEmpty() || image == null || image.isEmpty()) return error(400, "UserID and SignatureImage are required.");
        JsonObject old = signatures.get(userId.toLowerCase(Locale.ROOT));
        JsonObject signature = new JsonObject();
        signature.addProperty("id", old != null ? old.get("id").getAsInt() : signatures.size() + 1);
        signature.addProperty("RefId", UUID.randomUUID().toString());
        signature.addProperty("UserId", userId);
        signature.addProperty("PatrollerId", user.get("PatrollerID").getAsString());
        signature.addProperty("SignatureImage", image);
        signature.addProperty("DBFileName", "signature_" + userId + ".png");
        signatures.put(userId.toLowerCase(Locale.ROOT), signature);
        return json(201, signature);
    }

    // ---- helpers ----

    private JsonObject vendor(int id) {
        for (JsonElement v : data.getAsJsonArray("Vendors")) {
            if (v.getAsJsonObject().get("ID").getAsInt() == id) return v.getAsJsonObject();
        }
        return null;
    }

    /** The LotID parameter when it names a lot of this vendor, else -1. */
    private int lotOf(Map<String, String> p, JsonObject vendor) {
        int lotId = (int) parseLong(p.get("LotID"), -1);
        return vendorOfLot.get(lotId) == vendor ? lotId : -1;
    }

    private JsonObject invoiceConfiguration(JsonObject vendor, String id) {
        for (JsonElement c : vendor.getAsJsonArray("InvoiceConfigurations")) {
            if (c.getAsJsonObject().get("ID").getAsString().equals(id)) return c.getAsJsonObject();
        }
        return null;
    }

    private boolean towed(JsonObject vendor, String plate) {
        for (JsonElement t : vendor.getAsJsonArray("TowPlates")) if (plate(t.getAsString()).equals(plate)) return true;
        return false;
    }

    private JsonObject violationType(int lotId, int typeId) {
        JsonObject lot = lots.get(lotId);
        if (lot != null) {
            for (JsonElement t : lot.getAsJsonArray("ViolationTypes")) {
                if (t.getAsJsonObject().get("ID").getAsInt() == typeId) return t.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private String violationTypeName(int lotId, int typeId) { return str(violationType(lotId, typeId), "Name"); }

    private String violationTypeCode(int lotId, int typeId) { return str(violationType(lotId, typeId), "Code"); }

    private static String lookupName(JsonObject vendor, String list, int id) {
        for (JsonElement e : vendor.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("ID").getAsInt() == id) return e.getAsJsonObject().get("Name").getAsString();
        }
        return "";
    }

    /** A date in the app's parse pattern (Android_Parse_DateTime), in the given zone. */
    private String format(long millis, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(
                data.getAsJsonObject("DateFormats").get("Android_Parse_DateTime").getAsString(), Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(millis));
    }

    /** "yyyy-MM-dd HH:mm:ss" in this machine's zone, as the app reads CreatedDate (SecureParkApplication's ISO format). */
    private static String iso(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis)); }

    /** A plate as the app keys it: letters and digits only, upper case. */
    private static String plate(String text) { return text == null ? "" : text.replaceAll("[^a-zA-Z0-9]", "").toUpperCase(Locale.ROOT); }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int intOf(JsonObject o, String key) { return (int) parseLong(str(o, key), 0); }

    private static boolean flag(JsonObject o, String key) { return Boolean.parseBoolean(str(o, key)); }

    private static long parseLong(String text, long fallback) {
        try { return Long.parseLong(text.trim()); } catch (RuntimeException e) { return fallback; }
    }
}
