/*
 * Stand-in for the app maker's server, which can't be had. A small HTTP server on the JDK's
 * com.sun.net.httpserver that answers every URL Constants builds (server + "/api/...") with the
 * JSON shape its caller in the app parses, and does the work itself: pages of 10 by offset
 * (limit=0 gives all), searches in its data, filters by hospital, specialization and doctor,
 * sign-in, password change, profile update, bookings (kept as pending), free time slots, package
 * bookings and feedback.
 * Its data is data.json beside this class (read from the class path); what changes lives in
 * memory until stop().
 *
 * Run it alone: java -cp <classes>:stubs:<gson jar> stubserver.ReplacementServer [port]
 * (default port 8089), then start the app with -Dhamrohospital.server=http://127.0.0.1:<port>.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {

    /** The value Constants.security_code carries; a request that sends another one gets 403. */
    static final String SECURITY_CODE = "hamro_hospital_app";
    static final int DEFAULT_PORT = 8089;
    static final int PAGE = 10;

    // Dates like "20 Dec 2026" (the app splits them at spaces and reads a 3-letter month)
    static final DateTimeFormatter DATE_OUT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    static final DateTimeFormatter DATE_IN = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("d MMM yyyy").toFormatter(Locale.ENGLISH);
    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object LOCK = new Object();

    private static HttpServer server;
    private static ExecutorService executor;
    private static int boundPort = -1;

    // The data set and what the requests change
    private static JsonObject data;
    private static List<JsonObject> appointments;
    private static List<JsonObject> packageBookings;
    private static List<JsonObject> feedbacks;
    private static Map<String, byte[]> pictures;

    /**
     * Starts the server on the port (0 picks a free one) and returns the port it listens on. Once
     * started, further calls return that port. If the port is taken (for example by a server
     * another class loader started in this JVM) it is taken to be one of these and the port is
     * returned as it is. Its threads are daemons, so it never keeps a JVM alive.
     */
    public static synchronized int start(int port) {
        if (server != null) {
            return boundPort;
        }
        loadData();
        final HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            System.err.println("ReplacementServer: port " + port + " is in use; taking it to be a replacement server already");
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("ReplacementServer cannot listen on port " + port, e);
        }
        created.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(created::start, "replacement-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = created;
        boundPort = created.getAddress().getPort();
        return boundPort;
    }

    /** Stops the server; the next start() begins again from data.json. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            boundPort = -1;
        }
    }

    /** The package bookings stored since the last start, as copies (for tests; the app never asks). */
    public static JsonArray packageBookings() {
        synchronized (LOCK) {
            return copy(packageBookings);
        }
    }

    /** The feedback stored since the last start, as copies (for tests; the app never asks). */
    public static JsonArray feedbacks() {
        synchronized (LOCK) {
            return copy(feedbacks);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int listening = start(port);
        System.out.println("Replacement server listening on http://127.0.0.1:" + listening + " (stop it with Ctrl-C)");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- data

    private static void loadData() {
        InputStream in = ReplacementServer.class.getResourceAsStream("data.json");
        if (in == null) {
            throw new IllegalStateException("stubserver/data.json is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubserver/data.json", e);
        }
        appointments = new ArrayList<>();
        packageBookings = new ArrayList<>();
        feedbacks = new ArrayList<>();
        pictures = new HashMap<>();
        // Seeded appointments give days from today; each lands on the nearest date (forward for
        // the future, backward for the past) on which that doctor has a session at that hospital.
        for (JsonElement element : data.getAsJsonArray("appointments")) {
            JsonObject seed = element.getAsJsonObject();
            JsonObject doctor = byId("doctors", num(seed, "doctor_id"));
            JsonObject hospital = byId("hospitals", num(seed, "hospital_id"));
            int days = num(seed, "days_from_today");
            LocalDate date = LocalDate.now().plusDays(days);
            for (int i = 0; i < 7 && sessionsOn(doctor, hospital, date).isEmpty(); i++) {
                date = days >= 0 ? date.plusDays(1) : date.minusDays(1);
            }
            List<JsonObject> sessions = sessionsOn(doctor, hospital, date);
            if (sessions.isEmpty()) {
                continue;
            }
            JsonObject session = sessions.get(0);
            List<int[]> slots = slots(str(session, "start1"), str(session, "end1"), num(doctor, "slot_minutes"));
            int[] slot = slots.get(Math.min(num(seed, "slot"), slots.size() - 1));
            appointments.add(appointment(num(seed, "id"), num(seed, "user_id"), hospital, doctor,
                    DATE_OUT.format(date), clock(slot[0]), clock(slot[1]), str(seed, "status"), str(seed, "details")));
        }
    }

    private static JsonObject appointment(int id, int userId, JsonObject hospital, JsonObject doctor, String date,
                                          String start, String end, String status, String details) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("user_id", userId);
        a.addProperty("hospital_id", num(hospital, "id"));
        a.addProperty("hospital_name", str(hospital, "hospital_name"));
        a.addProperty("doctor_id", num(doctor, "id"));
        a.addProperty("doctor_name", str(doctor, "name"));
        a.addProperty("date", date);
        a.addProperty("start_time", start);
        a.addProperty("end_time", end);
        a.addProperty("status", status);
        a.addProperty("details", details);
        return a;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: its query and form parameters, decoded, and the address it came to. */
    static class Request {
        final String path;
        final Map<String, String> params = new HashMap<>();
        final String base;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + boundPort);
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (body.length > 0 && (type == null || !type.toLowerCase(Locale.ROOT).contains("json"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String text) throws UnsupportedEncodingException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            }
        }

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean has(String name) {
            return params.containsKey(name);
        }
    }

    /** An answer: HTTP status, content type and body. */
    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int code, JsonElement element) {
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JsonElement element) {
            return json(200, element);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (LOCK) {
                reply = route(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, status("server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private static Reply route(Request r) {
        if (r.has("security_code") && !SECURITY_CODE.equals(r.get("security_code"))) {
            return Reply.json(403, status("wrong security code"));
        }
        if (r.path.startsWith("/media/profile/") && pictures.containsKey(r.path)) {
            return new Reply(200, "image/jpeg", pictures.get(r.path));
        }
        switch (r.path) {
            case "/api/hospitals":
                return Reply.ok(page(rows(all("hospitals"), HOSPITAL_ROW), r));
            case "/api/hospital_search":
                return searchPage(rows(search(all("hospitals"), r.get("search_query"), "hospital_name", "address", "phone"), HOSPITAL_ROW), r);
            case "/api/clinics":
                return Reply.ok(page(rows(all("clinics"), CLINIC_ROW), r));
            case "/api/clinic_search":
                return searchPage(rows(search(all("clinics"), r.get("search_query"), "clinic_name", "address", "phone"), CLINIC_ROW), r);
            case "/api/doctors":
                return Reply.ok(page(doctorRows(all("doctors")), r));
            case "/api/doctor_search":
                return searchPage(doctorRows(search(all("doctors"), r.get("search_query"), "name", "specialization")), r);
            case "/api/pharmacies":
                return Reply.ok(page(copy(all("pharmacies")), r));
            case "/api/pharmacy_search":
                return searchPage(copy(search(all("pharmacies"), r.get("search_query"), "pharmacy_name", "address", "phone")), r);
            case "/api/ambulances":
                return Reply.ok(page(copy(all("ambulances")), r));
            case "/api/ambulance_search":
                return searchPage(copy(search(all("ambulances"), r.get("search_query"), "name", "address", "contact1", "contact2", "contact3")), r);
            case "/api/funeral_vehicles":
                return Reply.ok(page(copy(all("funeral_vehicles")), r));
            case "/api/funeral_vehicle_search":
                return searchPage(copy(search(all("funeral_vehicles"), r.get("search_query"), "name", "address", "contact1", "contact2", "contact3")), r);
            case "/api/blood_banks":
                return Reply.ok(page(copy(all("blood_banks")), r));
            case "/api/hospital_detail":
                return hospitalDetail(r);
            case "/api/hospital_doctors":
                return hospitalDoctors(r, r.get("specialization"));
            case "/api/hospital_all_doctors":
                return hospitalDoctors(r, null);
            case "/api/hospital_doctor_search":
                return hospitalDoctorSearch(r);
            case "/api/doctor_hospitals":
                return doctorHospitals(r);
            case "/api/doctor_timetable":
                return doctorTimetable(r);
            case "/api/specialization_doctors":
                return Reply.ok(page(doctorRows(ofSpecialization(r.get("specialization"))), r));
            case "/api/specialization_doctor_search":
                return searchPage(doctorRows(search(ofSpecialization(r.get("specialization")), r.get("search_query"), "name")), r);
            case "/api/hospital_specialization_doctors":
                return hospitalSpecializationDoctors();
            case "/api/specializations":
                return Reply.ok(copy(all("specializations")));
            case "/api/first_aid":
                return Reply.ok(copy(all("first_aid")));
            case "/api/cities":
                return Reply.ok(copy(all("cities")));
            case "/api/news":
                return news(r);
            case "/api/videos":
                return videos(r);
            case "/api/login":
                return login(r);
            case "/api/change_password":
                return changePassword(r);
            case "/api/update_user":
                return updateUser(r);
            case "/api/appointments":
                return userAppointments(r);
            case "/api/time_slots":
                return timeSlots(r);
            case "/api/submit_appointment":
                return submitAppointment(r);
            case "/api/hospital_packages":
                return hospitalPackages(r);
            case "/api/package_days":
                return packageDays(r);
            case "/api/submit_package":
                return submitPackage(r);
            case "/api/feedback":
                return feedback(r);
            default:
                return Reply.json(404, status("not found: " + r.path));
        }
    }

    // ---------------------------------------------------------------- lists and searches

    /** offset (default 0) and limit: no limit gives a page of 10, limit=0 everything from offset. */
    private static JsonArray page(JsonArray rows, Request r) {
        int offset = Math.max(0, r.getInt("offset", 0));
        int limit = r.has("limit") ? r.getInt("limit", PAGE) : PAGE;
        int end = limit <= 0 ? rows.size() : Math.min(rows.size(), offset + limit);
        JsonArray out = new JsonArray();
        for (int i = offset; i < end; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    /** A page of search results; one that holds nothing is 404, which the app answers from its saved list. */
    private static Reply searchPage(JsonArray rows, Request r) {
        JsonArray out = page(rows, r);
        return out.size() == 0 ? Reply.json(404, status("no match")) : Reply.ok(out);
    }

    /** Rows where the query is a case-insensitive part of one of the fields; a blank query keeps all. */
    private static List<JsonObject> search(List<JsonObject> rows, String query, String... fields) {
        String q = query.toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows) {
            for (String field : fields) {
                if (str(row, field).toLowerCase(Locale.ROOT).contains(q)) {
                    out.add(row);
                    break;
                }
            }
        }
        return out;
    }

    /** The fields of a hospital or clinic list row; the detail fields come with hospital_detail. */
    private static final String[] HOSPITAL_ROW = {"id", "hospital_name", "address", "phone", "image", "featured", "viewed", "special", "latitude", "longitude"};
    private static final String[] CLINIC_ROW = {"id", "clinic_name", "address", "phone", "image", "featured", "viewed", "special"};

    private static JsonArray rows(List<JsonObject> places, String[] keys) {
        JsonArray out = new JsonArray();
        for (JsonObject p : places) {
            out.add(pick(p, keys));
        }
        return out;
    }

    /** The doctor list shape of DoctorMain and SpecializationDoctor. */
    private static JsonArray doctorRows(List<JsonObject> doctors) {
        JsonArray out = new JsonArray();
        for (JsonObject d : doctors) {
            JsonObject row = new JsonObject();
            row.addProperty("idhospdoc", num(d, "id"));
            row.addProperty("name", str(d, "name"));
            row.addProperty("image", str(d, "image"));
            row.addProperty("gender", str(d, "gender"));
            row.addProperty("specialization", str(d, "specialization"));
            row.addProperty("detail", str(d, "detail"));
            out.add(row);
        }
        return out;
    }

    /** The doctor list shape of HospDoctor and HospAllDoctors. */
    private static JsonArray hospitalDoctorRows(List<JsonObject> doctors) {
        JsonArray out = new JsonArray();
        for (JsonObject d : doctors) {
            JsonObject row = new JsonObject();
            row.addProperty("Idhospdoc", num(d, "id"));
            row.addProperty("doctor", str(d, "name"));
            row.addProperty("image", str(d, "image"));
            row.addProperty("gender", str(d, "gender"));
            row.addProperty("specialization", str(d, "specialization"));
            row.addProperty("detail", str(d, "detail"));
            out.add(row);
        }
        return out;
    }

    private static List<JsonObject> ofSpecialization(String spec) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : all("doctors")) {
            if (str(d, "specialization").equalsIgnoreCase(spec)) {
                out.add(d);
            }
        }
        return out;
    }

    private static List<JsonObject> doctorsAt(JsonObject hospital) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : all("doctors")) {
            if (timetableAt(d, hospital) != null) {
                out.add(d);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- hospitals and doctors

    private static Reply hospitalDetail(Request r) {
        JsonObject h = hospital(r);
        if (h == null) {
            return Reply.json(404, status("no such hospital"));
        }
        // Every look at the detail counts as a view (the "most viewed" sort uses it).
        h.addProperty("viewed", num(h, "viewed") + 1);
        JsonObject out = pick(h, "id", "address", "phone", "image");
        // The specializations are the hospital's own list and those of the doctors working there,
        // in the order of the specialization list, sent as JSON text as the app reads them.
        List<String> specs = new ArrayList<>();
        for (JsonElement e : h.getAsJsonArray("specializations")) {
            specs.add(e.getAsString());
        }
        for (JsonObject d : doctorsAt(h)) {
            specs.add(str(d, "specialization"));
        }
        JsonArray grid = new JsonArray();
        for (JsonObject s : all("specializations")) {
            if (specs.contains(str(s, "spec"))) {
                grid.add(pick(s, "icon", "spec"));
            }
        }
        out.addProperty("specialization", GSON.toJson(grid));
        out.addProperty("introduction", str(h, "introduction"));
        out.addProperty("services", str(h, "services"));
        out.addProperty("general", str(h, "general"));
        out.addProperty("icu", str(h, "icu"));
        out.addProperty("emergency", str(h, "emergency"));
        out.addProperty("package", h.getAsJsonArray("packages").size() > 0 ? 1 : 0);
        return Reply.ok(out);
    }

    /** A hospital's doctors, all (paged) or those of one specialization (all at once). */
    private static Reply hospitalDoctors(Request r, String spec) {
        JsonObject h = hospital(r);
        if (h == null) {
            return Reply.json(404, status("no such hospital"));
        }
        List<JsonObject> doctors = doctorsAt(h);
        if (spec == null) {
            return Reply.ok(page(hospitalDoctorRows(doctors), r));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : doctors) {
            if (str(d, "specialization").equalsIgnoreCase(spec)) {
                out.add(d);
            }
        }
        return Reply.ok(hospitalDoctorRows(out));
    }

    /** Searches the doctors of the hospital sent (HospAllDoctors sends it), else every doctor. */
    private static Reply hospitalDoctorSearch(Request r) {
        List<JsonObject> doctors = all("doctors");
        if (!r.get("hospital_name").isEmpty() || !r.get("hospital_id").isEmpty()) {
            JsonObject h = hospital(r);
            doctors = h == null ? new ArrayList<JsonObject>() : doctorsAt(h);
        }
        return searchPage(hospitalDoctorRows(search(doctors, r.get("search_query"), "name", "specialization")), r);
    }

    private static Reply doctorHospitals(Request r) {
        JsonObject d = doctor(r.getInt("idhospdoc", 0), r.get("doctor_name"));
        if (d == null) {
            return Reply.json(404, status("no such doctor"));
        }
        JsonArray hospitals = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("timetable")) {
            JsonObject h = byId("hospitals", num(e.getAsJsonObject(), "hospital_id"));
            hospitals.add(pick(h, "id", "hospital_name", "address", "image", "featured", "viewed", "special"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("clinic", str(d, "clinic"));
        out.add("hospital_name", hospitals);
        return Reply.ok(out);
    }

    /**
     * A doctor's sessions at a hospital: one row a weekday with its next date (1 to 7 days from
     * today), the first session and the second ("N/A" when none), the minutes a slot takes
     * (limitedtime) and how many slots of that date are still free (available_slots).
     */
    private static Reply doctorTimetable(Request r) {
        JsonObject d = doctor(r.getInt("docId", 0), r.get("doctor_name"));
        JsonObject h = hospital(r);
        if (d == null || h == null) {
            return Reply.json(404, status("no such doctor or hospital"));
        }
        List<JsonObject> rows = new ArrayList<>();
        JsonArray sessions = timetableAt(d, h);
        if (sessions != null) {
            for (JsonElement e : sessions) {
                JsonObject s = e.getAsJsonObject();
                LocalDate date = nextDate(str(s, "day"));
                String when = DATE_OUT.format(date);
                int free = freeSlots(d, h, when, str(s, "start1"), str(s, "end1")).size();
                if (!str(s, "start2").equals("N/A")) {
                    free += freeSlots(d, h, when, str(s, "start2"), str(s, "end2")).size();
                }
                JsonObject row = new JsonObject();
                row.addProperty("day", str(s, "day"));
                row.addProperty("date", when);
                row.addProperty("starttime", str(s, "start1"));
                row.addProperty("endtime", str(s, "end1"));
                row.addProperty("starttime1", str(s, "start2"));
                row.addProperty("endtime1", str(s, "end2"));
                row.addProperty("limitedtime", String.valueOf(num(d, "slot_minutes")));
                row.addProperty("available_slots", String.valueOf(free));
                rows.add(row);
            }
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return LocalDate.parse(str(a, "date"), DATE_IN).compareTo(LocalDate.parse(str(b, "date"), DATE_IN));
            }
        });
        JsonObject out = new JsonObject();
        out.addProperty("gender", str(d, "gender"));
        out.addProperty("drinfo", str(d, "detail"));
        out.addProperty("clinic", str(d, "clinic"));
        out.addProperty("daytime", GSON.toJson(copy(rows)));
        return Reply.ok(out);
    }

    /** Every hospital-doctor pair, for DirectAppointment's three spinners. */
    private static Reply hospitalSpecializationDoctors() {
        JsonArray out = new JsonArray();
        for (JsonObject h : all("hospitals")) {
            for (JsonObject d : doctorsAt(h)) {
                JsonObject row = new JsonObject();
                row.addProperty("hospital_id", num(h, "id"));
                row.addProperty("hospital_name", str(h, "hospital_name"));
                row.addProperty("hospital_image", str(h, "image"));
                row.addProperty("address", str(h, "address"));
                row.addProperty("doctor_id", num(d, "id"));
                row.addProperty("doctor_name", str(d, "name"));
                row.addProperty("doctor_image", str(d, "image"));
                row.addProperty("specialization", str(d, "specialization"));
                out.add(row);
            }
        }
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- bookings

    /** The free slots of the session that starts at start_time on that date. */
    private static Reply timeSlots(Request r) {
        JsonObject d = doctor(r.getInt("doctor_id", 0), r.get("doctor_name"));
        JsonObject h = hospital(r);
        LocalDate date = parseDate(r.get("date"));
        if (d == null || h == null || date == null) {
            return Reply.json(404, status("no such doctor, hospital or date"));
        }
        JsonArray out = new JsonArray();
        for (JsonObject s : sessionsOn(d, h, date)) {
            for (int n = 1; n <= 2; n++) {
                String start = str(s, n == 1 ? "start1" : "start2");
                String end = str(s, n == 1 ? "end1" : "end2");
                if (!start.equals("N/A") && minutes(start) == minutes(r.get("start_time"))) {
                    for (int[] slot : freeSlots(d, h, DATE_OUT.format(date), start, end)) {
                        JsonObject row = new JsonObject();
                        row.addProperty("start_time", clock(slot[0]));
                        row.addProperty("end_time", clock(slot[1]));
                        out.add(row);
                    }
                }
            }
        }
        return Reply.ok(out);
    }

    private static Reply submitAppointment(Request r) {
        JsonObject user = byId("users", r.getInt("user_id", 0));
        if (user == null) {
            return Reply.ok(status("Please sign in again before booking."));
        }
        JsonObject d = doctor(r.getInt("doctor_id", 0), r.get("doctor_name"));
        JsonObject h = hospital(r);
        if (d == null || h == null) {
            return Reply.ok(status("Unknown hospital or doctor."));
        }
        if (num(h, "featured") != 1) {
            return Reply.ok(status(str(h, "hospital_name") + " does not take appointments yet."));
        }
        LocalDate date = parseDate(r.get("date"));
        int start = minutes(r.get("start_time"));
        int end = minutes(r.get("end_time"));
        if (date == null || date.isBefore(LocalDate.now())) {
            return Reply.ok(status("Please choose a date from today on."));
        }
        boolean inSession = false;
        for (JsonObject s : sessionsOn(d, h, date)) {
            for (int n = 1; n <= 2 && !inSession; n++) {
                String sessionStart = str(s, n == 1 ? "start1" : "start2");
                if (sessionStart.equals("N/A")) {
                    continue;
                }
                for (int[] slot : slots(sessionStart, str(s, n == 1 ? "end1" : "end2"), num(d, "slot_minutes"))) {
                    inSession |= slot[0] == start && slot[1] == end;
                }
            }
        }
        if (!inSession) {
            return Reply.ok(status(str(d, "name") + " has no session at that time."));
        }
        String when = DATE_OUT.format(date);
        if (booked(d, h, when, start)) {
            return Reply.ok(status("This time slot is already booked. Please choose another one."));
        }
        int id = 1;
        for (JsonObject a : appointments) {
            id = Math.max(id, num(a, "id") + 1);
        }
        JsonObject a = appointment(id, num(user, "id"), h, d, when, clock(start), clock(end), "pending", r.get("details"));
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!a.has(p.getKey()) && !p.getKey().equals("security_code")) {
                a.addProperty(p.getKey(), p.getValue());
            }
        }
        appointments.add(a);
        JsonObject out = status("success");
        out.addProperty("message", "Your appointment with " + str(d, "name") + " at " + str(h, "hospital_name")
                + " on " + when + " at " + clock(start) + " has been sent. The hospital will confirm it soon.");
        out.addProperty("appointment_id", id);
        return Reply.ok(out);
    }

    private static Reply userAppointments(Request r) {
        int userId = r.getInt("user_id", 0);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject a : appointments) {
            if (num(a, "user_id") == userId) {
                mine.add(a);
            }
        }
        // Latest first
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return moment(b).compareTo(moment(a));
            }
        });
        JsonArray rows = new JsonArray();
        for (JsonObject a : mine) {
            rows.add(pick(a, "id", "date", "start_time", "end_time", "status", "details", "hospital_name", "doctor_name"));
        }
        JsonObject out = new JsonObject();
        out.add("appointments", rows);
        return Reply.ok(out);
    }

    private static Reply hospitalPackages(Request r) {
        JsonObject h = hospital(r);
        if (h == null) {
            return Reply.json(404, status("no such hospital"));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : h.getAsJsonArray("packages")) {
            JsonObject p = pick(e.getAsJsonObject(), "id", "title", "price", "information");
            p.addProperty("image", r.base + "/media/packages/" + str(e.getAsJsonObject(), "image"));
            out.add(p);
        }
        return Reply.ok(out);
    }

    /** The dates of the next two weeks (from tomorrow) on which the hospital offers the package. */
    private static Reply packageDays(Request r) {
        JsonObject h = hospital(r);
        JsonObject p = h == null ? null : healthPackage(h, r.get("package"));
        if (p == null) {
            return Reply.json(404, status("no such hospital or package"));
        }
        JsonArray out = new JsonArray();
        for (int i = 1; i <= 14; i++) {
            LocalDate date = LocalDate.now().plusDays(i);
            if (offers(p, date)) {
                JsonObject row = new JsonObject();
                row.addProperty("day", dayName(date));
                row.addProperty("date", DATE_OUT.format(date));
                out.add(row);
            }
        }
        return Reply.ok(out);
    }

    private static Reply submitPackage(Request r) {
        JsonObject h = hospital(r);
        JsonObject p = h == null ? null : healthPackage(h, r.get("package"));
        if (p == null) {
            return Reply.ok(status("Unknown hospital or package."));
        }
        LocalDate date = parseDate(r.get("date"));
        if (date == null || date.isBefore(LocalDate.now()) || !offers(p, date)) {
            return Reply.ok(status("The package is not offered on that date."));
        }
        JsonObject booking = new JsonObject();
        booking.addProperty("id", packageBookings.size() + 1);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().equals("security_code")) {
                booking.addProperty(e.getKey(), e.getValue());
            }
        }
        booking.addProperty("hospital_name", str(h, "hospital_name"));
        booking.addProperty("package", str(p, "title"));
        booking.addProperty("date", DATE_OUT.format(date));
        booking.addProperty("status", "pending");
        packageBookings.add(booking);
        JsonObject out = status("success");
        out.addProperty("message", "Your booking for " + str(p, "title") + " at " + str(h, "hospital_name") + " on "
                + DATE_OUT.format(date) + " has been sent. The hospital will call you to confirm it.");
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- account and content

    private static Reply login(Request r) {
        if (r.get("email").isEmpty() || r.get("password").isEmpty()) {
            return Reply.ok(status("Please enter your email and password."));
        }
        JsonObject user = userByEmail(r.get("email"));
        if (user == null || !str(user, "password").equals(r.params.get("password"))) {
            return Reply.ok(status("The email or password is not correct."));
        }
        JsonObject out = status("success");
        out.addProperty("user_id", num(user, "id"));
        for (String key : new String[]{"name", "lName", "email", "phone", "dob", "blood_group", "height_feet", "height_inch"}) {
            out.addProperty(key, str(user, key));
        }
        out.addProperty("profile_pic", r.base + picturePath(user));
        return Reply.ok(out);
    }

    private static Reply changePassword(Request r) {
        JsonObject user = userByEmail(r.get("email"));
        if (user == null) {
            return Reply.ok(status("No account has this email."));
        }
        if (!str(user, "password").equals(r.params.get("oldPassword"))) {
            return Reply.ok(status("The old password is not correct."));
        }
        String newPassword = r.params.get("newPassword");
        if (newPassword == null || newPassword.isEmpty()) {
            return Reply.ok(status("Please enter a new password."));
        }
        user.addProperty("password", newPassword);
        JsonObject out = status("success");
        out.addProperty("message", "Your password has been changed.");
        return Reply.ok(out);
    }

    private static Reply updateUser(Request r) {
        JsonObject user = byId("users", r.getInt("user_id", 0));
        if (user == null) {
            return Reply.ok(status("Please sign in again."));
        }
        String[][] fields = {{"first_name", "name"}, {"last_name", "lName"}, {"phone", "phone"}, {"dob", "dob"},
                {"blood_group", "blood_group"}, {"height_ft", "height_feet"}, {"height_inch", "height_inch"}};
        for (String[] field : fields) {
            if (r.has(field[0])) {
                user.addProperty(field[1], r.get(field[0]));
            }
        }
        if (!r.get("image").isEmpty()) {
            // The app sends the picture as Base64 JPEG; it replaces the one at the user's address.
            pictures.put(picturePath(user), Base64.getMimeDecoder().decode(r.get("image")));
        }
        JsonObject out = status("success");
        out.addProperty("message", "Your profile has been updated.");
        out.addProperty("profile_pic", r.base + picturePath(user));
        return Reply.ok(out);
    }

    /** The one address of a user's picture, the one sign-in returns. */
    private static String picturePath(JsonObject user) {
        return "/media/profile/user_" + num(user, "id") + ".jpg";
    }

    private static Reply feedback(Request r) {
        if (r.get("message").isEmpty()) {
            return Reply.ok(status("Please write your feedback."));
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("email", r.get("email"));
        entry.addProperty("message", r.get("message"));
        entry.addProperty("date", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        feedbacks.add(entry);
        JsonObject out = status("success");
        out.addProperty("message", "Thank you for your feedback. We will get back to you soon.");
        return Reply.ok(out);
    }

    private static Reply news(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject n : all("news")) {
            JsonObject row = pick(n, "title", "date", "link", "content", "short_content");
            row.addProperty("image", r.base + "/media/news/" + str(n, "image"));
            out.add(row);
        }
        return Reply.ok(out);
    }

    private static Reply videos(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject v : all("videos")) {
            JsonObject row = new JsonObject();
            row.addProperty("title", str(v, "title"));
            row.addProperty("link", r.base + "/media/videos/" + str(v, "link"));
            out.add(row);
        }
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- sessions and slots

    private static JsonArray timetableAt(JsonObject doctor, JsonObject hospital) {
        for (JsonElement e : doctor.getAsJsonArray("timetable")) {
            if (num(e.getAsJsonObject(), "hospital_id") == num(hospital, "id")) {
                return e.getAsJsonObject().getAsJsonArray("sessions");
            }
        }
        return null;
    }

    private static List<JsonObject> sessionsOn(JsonObject doctor, JsonObject hospital, LocalDate date) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray sessions = timetableAt(doctor, hospital);
        if (sessions != null) {
            for (JsonElement e : sessions) {
                if (str(e.getAsJsonObject(), "day").equalsIgnoreCase(dayName(date))) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /** A session cut into slots of the doctor's length, as {start, end} minutes of the day. */
    private static List<int[]> slots(String start, String end, int length) {
        List<int[]> out = new ArrayList<>();
        int from = minutes(start);
        int to = minutes(end);
        for (int t = from; from >= 0 && length > 0 && t + length <= to; t += length) {
            out.add(new int[]{t, t + length});
        }
        return out;
    }

    private static List<int[]> freeSlots(JsonObject doctor, JsonObject hospital, String date, String start, String end) {
        List<int[]> out = new ArrayList<>();
        for (int[] slot : slots(start, end, num(doctor, "slot_minutes"))) {
            if (!booked(doctor, hospital, date, slot[0])) {
                out.add(slot);
            }
        }
        return out;
    }

    private static boolean booked(JsonObject doctor, JsonObject hospital, String date, int start) {
        for (JsonObject a : appointments) {
            if (num(a, "doctor_id") == num(doctor, "id") && num(a, "hospital_id") == num(hospital, "id")
                    && str(a, "date").equalsIgnoreCase(date) && minutes(str(a, "start_time")) == start
                    && !str(a, "status").equalsIgnoreCase("rejected")) {
                return true;
            }
        }
        return false;
    }

    private static boolean offers(JsonObject healthPackage, LocalDate date) {
        for (JsonElement day : healthPackage.getAsJsonArray("days")) {
            if (day.getAsString().equalsIgnoreCase(dayName(date))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- dates and times

    static String dayName(LocalDate date) {
        return DAYS[date.getDayOfWeek().getValue() - 1];
    }

    /** The next date (1 to 7 days from today) that falls on the named weekday. */
    static LocalDate nextDate(String day) {
        LocalDate date = LocalDate.now().plusDays(1);
        for (int i = 0; i < 7 && !dayName(date).equalsIgnoreCase(day); i++) {
            date = date.plusDays(1);
        }
        return date;
    }

    static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text.trim(), DATE_IN);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "9:30 am" as minutes of the day (570); -1 when it is no such time. */
    static int minutes(String time) {
        String[] parts = time.trim().toLowerCase(Locale.ROOT).split("[: ]+");
        try {
            int hour = Integer.parseInt(parts[0]) % 12;
            int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            boolean pm = parts.length > 2 && parts[2].equals("pm");
            return (pm ? hour + 12 : hour) * 60 + minute;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Minutes of the day written like "9:30 am" or "12:05 pm". */
    static String clock(int minutes) {
        int hour = minutes / 60 % 24;
        int shown = hour % 12 == 0 ? 12 : hour % 12;
        return shown + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60 + (hour < 12 ? " am" : " pm");
    }

    private static LocalDateTime moment(JsonObject appointment) {
        LocalDate date = parseDate(str(appointment, "date"));
        int start = Math.max(0, minutes(str(appointment, "start_time")));
        return (date == null ? LocalDate.MIN : date).atStartOfDay().plusMinutes(start);
    }

    // ---------------------------------------------------------------- lookups and JSON helpers

    private static List<JsonObject> all(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject byId(String name, int id) {
        for (JsonObject o : all(name)) {
            if (num(o, "id") == id) {
                return o;
            }
        }
        return null;
    }

    /** The hospital or clinic named by hospital_name (any case), else the hospital with hospital_id. */
    private static JsonObject hospital(Request r) {
        for (JsonObject h : all("hospitals")) {
            if (str(h, "hospital_name").equalsIgnoreCase(r.get("hospital_name"))) {
                return h;
            }
        }
        for (JsonObject c : all("clinics")) {
            if (str(c, "clinic_name").equalsIgnoreCase(r.get("hospital_name"))) {
                return c;
            }
        }
        return byId("hospitals", r.getInt("hospital_id", 0));
    }

    /** The doctor with that id, else the one with that name. */
    private static JsonObject doctor(int id, String name) {
        JsonObject d = byId("doctors", id);
        if (d == null) {
            for (JsonObject o : all("doctors")) {
                if (str(o, "name").equalsIgnoreCase(name.trim())) {
                    return o;
                }
            }
        }
        return d;
    }

    /** A package by title; "; " and line breaks count alike, as the app shows "; " as a new line. */
    private static JsonObject healthPackage(JsonObject hospital, String title) {
        for (JsonElement e : hospital.getAsJsonArray("packages")) {
            if (plainTitle(str(e.getAsJsonObject(), "title")).equals(plainTitle(title))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String plainTitle(String title) {
        return title.trim().replaceAll("\\s*[;\\n]\\s*", "; ").replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static JsonObject userByEmail(String email) {
        for (JsonObject u : all("users")) {
            if (str(u, "email").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            out.add(key, from.get(key).deepCopy());
        }
        return out;
    }

    private static JsonArray copy(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            out.add(row.deepCopy());
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
