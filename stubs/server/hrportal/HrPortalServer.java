/*
 * Stand-in for the HR portal at http://hr-portal.example/, which the app talks to and which is not
 * reachable here. It serves the pages emp_app.aspx, sales_track.aspx, technician.aspx (form POSTs
 * dispatched on the field "request"), api.aspx (the Retrofit calls), and by URL the photos and
 * PDFs it stores. State lives in memory, seeded from stubs/server/seed.txt (relative to the working
 * directory); every answer is computed from that state and earlier requests. No mail or SMS leaves
 * the machine: both are printed on stdout. Plain JDK 17, no dependencies.
 *
 * Run alone:  java stubs/server/hrportal/HrPortalServer.java 8080   (from the project directory)
 * The app reaches it through the JVM proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>,
 * so requests arrive with an absolute URI and are dispatched on its path.
 * Tests: HrPortalServer.start(0), port(), lastOtp(employeeId), stop().
 */
package hrportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class HrPortalServer {

    static final String HOST = "http://hr-portal.example";
    static final String SEED = "stubs/server/seed.txt";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter REPORT_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    /** Thrown by a handler to answer {"error":true,"message":...}. */
    static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    static class Emp {
        int id, deptId;
        String password, name, mobile, email, dept, designation, head, account, pfNo;
        LocalDate doj;
        boolean mayResetPassword;
    }

    static class Pay {
        int emp, working, present;
        YearMonth month;
        double basic, hra, conveyance, mobile, special, travel, itax, advance, other;
    }

    static class Leave {
        int id, emp, status, cl, lop; // status 0 lead desk, 1 HR desk, 2 approved, 3 rejected
        String type, reason, replace = "";
        LocalDate from, to, applied, decided;
    }

    static class AttReq {
        int emp, status; // 0 open, 1 approved, 2 rejected
        LocalDateTime time;
        String reason, image;
        double lat, lng;
    }

    static class Client {
        int id, emp;
        String name, email, mobile, address;
    }

    static class Visit {
        int id, emp, client, status; // 0 scheduled, 1..n outcome
        LocalDateTime created, at, met;
        String description = "";
        double lat, lng;
    }

    static class CheckIn {
        int emp;
        LocalDate day;
        LocalDateTime in, out;
        double inLat, inLng, outLat, outLng;
    }

    static class Ticket {
        String no, problem, address, image = "";
        int tech, points;
        LocalDateTime raised, closed;
        double lat, lng;
    }

    static class Quote {
        int emp, cid;
        LocalDateTime time;
        List<Line> lines = new ArrayList<>();
    }

    static class Line {
        int id;
        String ptype, product, model;
        double price;
        int qty;
    }

    static class Stored {
        final byte[] data;
        final String type;
        Stored(byte[] data, String type) { this.data = data; this.type = type; }
    }

    // ---- state ----
    private final HttpServer server;
    private final ExecutorService pool;
    private final LocalDate seedDay = LocalDate.now();
    private final Map<String, List<String>> config = new HashMap<>();
    private final Map<Integer, Emp> emps = new LinkedHashMap<>();
    private final Map<String, String[]> punchPatterns = new HashMap<>();
    private final Set<LocalDate> holidays = new TreeSet<>();
    private final Map<LocalDate, String> holidayNames = new HashMap<>();
    private final List<Pay> payroll = new ArrayList<>();
    private final List<Leave> leaves = new ArrayList<>();
    private final List<AttReq> attReqs = new ArrayList<>();
    private final List<Client> clients = new ArrayList<>();
    private final List<Visit> visits = new ArrayList<>();
    private final List<CheckIn> checkIns = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Quote> quotes = new ArrayList<>();
    private final Map<String, Stored> files = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>(), lastOtps = new HashMap<>();
    private final List<String> mails = new ArrayList<>(), broadcasts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    // ---- test API ----

    /** Starts a server on 127.0.0.1:port (0 = a free port), seeded from stubs/server/seed.txt. */
    public static HrPortalServer start(int port) {
        try {
            return new HrPortalServer(port, Path.of(SEED));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last code sent by "SMS" (printed) to this employee, or null. */
    public synchronized String lastOtp(String employeeId) { return lastOtps.get(employeeId.trim()); }

    public static void main(String[] args) {
        HrPortalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HR portal stand-in on 127.0.0.1:" + s.port() + " (seed " + SEED + ")");
    }

    private HrPortalServer(int port, Path seed) throws IOException {
        load(Files.readAllLines(seed, StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "hr-portal");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    // ---- seed ----

    private void load(List<String> lines) {
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "config":
                    config.put(f[1], List.of(f).subList(2, f.length));
                    break;
                case "employee": {
                    Emp e = new Emp();
                    e.id = Integer.parseInt(f[1]);
                    e.password = f[2];
                    e.name = f[3];
                    e.mobile = f[4];
                    e.email = f[5];
                    e.dept = f[6];
                    e.deptId = Integer.parseInt(f[7]);
                    e.designation = f[8];
                    e.head = f[9];
                    e.doj = LocalDate.parse(f[10]);
                    e.account = f[11];
                    e.pfNo = f[12];
                    emps.put(e.id, e);
                    break;
                }
                case "punch":
                    punchPatterns.put(f[1], f[2].split(","));
                    break;
                case "holiday": {
                    LocalDate d = f[1].matches("[+-]\\d+") ? seedDay.plusDays(Integer.parseInt(f[1]))
                            : LocalDate.parse(seedDay.getYear() + "-" + f[1]);
                    holidays.add(d);
                    holidayNames.put(d, f[2]);
                    break;
                }
                case "payroll": {
                    Pay p = new Pay();
                    p.emp = Integer.parseInt(f[1]);
                    p.month = YearMonth.from(seedDay).plusMonths(Integer.parseInt(f[2]));
                    p.working = Integer.parseInt(f[3]);
                    p.present = Integer.parseInt(f[4]);
                    double[] v = new double[9];
                    for (int i = 0; i < 9; i++) v[i] = Double.parseDouble(f[5 + i]);
                    p.basic = v[0]; p.hra = v[1]; p.conveyance = v[2]; p.mobile = v[3]; p.special = v[4];
                    p.travel = v[5]; p.itax = v[6]; p.advance = v[7]; p.other = v[8];
                    payroll.add(p);
                    break;
                }
                case "leave": {
                    Leave l = new Leave();
                    l.id = ++nextId;
                    l.emp = Integer.parseInt(f[1]);
                    l.type = f[2];
                    l.from = seedDay.plusDays(Integer.parseInt(f[3]));
                    l.to = seedDay.plusDays(Integer.parseInt(f[4]));
                    l.applied = seedDay.plusDays(Integer.parseInt(f[5]));
                    l.reason = f[7];
                    l.replace = f[8];
                    leaves.add(l);
                    int status = Integer.parseInt(f[6]);
                    if (status >= 2) decide(l, status, seedDay.plusDays(Integer.parseInt(f[9])));
                    else l.status = status;
                    break;
                }
                case "attreq": {
                    AttReq a = new AttReq();
                    a.emp = Integer.parseInt(f[1]);
                    a.time = seedDay.plusDays(Integer.parseInt(f[2])).atTime(LocalTime.parse(f[3]));
                    a.status = Integer.parseInt(f[4]);
                    a.reason = f[5];
                    a.lat = Double.parseDouble(f[6]);
                    a.lng = Double.parseDouble(f[7]);
                    a.image = store("attendance_" + a.emp + "_" + a.time.format(DateTimeFormatter.BASIC_ISO_DATE) + ".png",
                            png(48, 64, 0x90 + a.emp % 5 * 20, 0xb0, 0xc8), "image/png");
                    attReqs.add(a);
                    break;
                }
                case "client": {
                    Client c = new Client();
                    c.id = Integer.parseInt(f[1]);
                    c.emp = Integer.parseInt(f[2]);
                    c.name = f[3];
                    c.email = f[4];
                    c.mobile = f[5];
                    c.address = f[6];
                    clients.add(c);
                    break;
                }
                case "visit": {
                    Visit v = new Visit();
                    v.id = Integer.parseInt(f[1]);
                    v.client = Integer.parseInt(f[2]);
                    v.emp = client(v.client).emp;
                    v.at = seedDay.plusDays(Integer.parseInt(f[3])).atTime(LocalTime.parse(f[4]));
                    v.created = v.at.toLocalDate().minusDays(2).atTime(17, 30);
                    v.status = Integer.parseInt(f[5]);
                    if (v.status > 0) {
                        v.description = f[6];
                        v.met = v.at.plusMinutes(10);
                        v.lat = Double.parseDouble(f[7]);
                        v.lng = Double.parseDouble(f[8]);
                    }
                    visits.add(v);
                    break;
                }
                case "checkin": {
                    CheckIn c = new CheckIn();
                    c.emp = Integer.parseInt(f[1]);
                    c.day = seedDay.plusDays(Integer.parseInt(f[2]));
                    c.in = c.day.atTime(LocalTime.parse(f[3]));
                    c.inLat = Double.parseDouble(f[4]);
                    c.inLng = Double.parseDouble(f[5]);
                    if (!f[6].equals("-")) {
                        c.out = c.day.atTime(LocalTime.parse(f[6]));
                        c.outLat = Double.parseDouble(f[7]);
                        c.outLng = Double.parseDouble(f[8]);
                    }
                    checkIns.add(c);
                    break;
                }
                case "ticket": {
                    Ticket t = new Ticket();
                    t.no = f[1];
                    t.tech = Integer.parseInt(f[2]);
                    t.raised = seedDay.plusDays(Integer.parseInt(f[3])).atTime(LocalTime.parse(f[4]));
                    if (f[5].equals("closed")) t.closed = seedDay.plusDays(Integer.parseInt(f[6])).atTime(t.raised.toLocalTime()).plusHours(3);
                    t.points = Integer.parseInt(f[7]);
                    t.problem = f[8];
                    t.address = f[9];
                    tickets.add(t);
                    break;
                }
                case "quote": {
                    Quote q = new Quote();
                    q.emp = Integer.parseInt(f[1]);
                    q.cid = Integer.parseInt(f[2]);
                    q.time = seedDay.plusDays(Integer.parseInt(f[3])).atTime(LocalTime.parse(f[4]));
                    quotes.add(q);
                    break;
                }
                case "qline":
                    addLine(quote(Integer.parseInt(f[1]), Integer.parseInt(f[2]), true), f[3], f[4], f[5],
                            Double.parseDouble(f[6]), Integer.parseInt(f[7]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown seed line: " + line);
            }
        }
    }

    private int cfgInt(String key) { return Integer.parseInt(config.get(key).get(0)); }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath();
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String page = path.toLowerCase(Locale.ROOT);
            Stored file;
            synchronized (this) {
                file = files.get(path);
            }
            if (file != null) {
                log(ex.getRequestMethod() + " " + path + " -> 200 " + file.type + " " + file.data.length + " bytes");
                send(ex, 200, file.type, file.data);
                return;
            }
            String request = p.getOrDefault("request", "").trim();
            Object reply;
            synchronized (this) {
                try {
                    switch (page) {
                        case "/emp_app.aspx": reply = web(request, p); break;
                        case "/sales_track.aspx": reply = sales(request, p); break;
                        case "/technician.aspx": reply = technician(request, p); break;
                        case "/api.aspx": reply = api(request, p); break;
                        default:
                            log(ex.getRequestMethod() + " " + path + " -> 404");
                            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                            return;
                    }
                } catch (Fail f) {
                    reply = error(f.getMessage());
                }
            }
            String body = json(reply);
            log(ex.getRequestMethod() + " " + path + " " + describe(p) + " -> "
                    + (body.length() > 160 ? body.substring(0, 160) + "..." : body));
            send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log(ex.getRequestMethod() + " " + path + " -> 500 " + e);
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String describe(Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue().replace('\n', ' ');
            b.append(b.length() == 0 ? "" : " ").append(e.getKey()).append('=')
                    .append(v.length() > 40 ? "(" + v.length() + " chars)" : v);
        }
        return b.toString();
    }

    private static void log(String line) {
        System.out.println(LocalTime.now().withNano(0) + " " + line);
    }

    // ---- emp_app.aspx ----

    private Object web(String request, Map<String, String> p) {
        switch (request) {
            case "login": {
                Emp e = emp(p, "employee_id");
                if (!e.password.equals(p.getOrDefault("password", ""))) throw new Fail("Invalid employee id or password");
                return ok("employee_id", String.valueOf(e.id), "name", e.name, "phone", e.mobile, "email", e.email,
                        "department", e.dept, "designation", e.designation, "department_id", e.deptId,
                        "head", e.head, "doj", e.doj.format(DATE), "photo_url", profilePhoto(e));
            }
            case "forgot_password": {
                Emp e = emp(p, "employee_id");
                String code = String.format("%04d", random.nextInt(10000));
                otps.put(String.valueOf(e.id), code);
                lastOtps.put(String.valueOf(e.id), code);
                e.mayResetPassword = false;
                System.out.println("OTP for " + e.id + ": " + code + " (SMS to " + e.mobile + ")");
                return ok("mobile", e.mobile, "message", "A verification code was sent to " + masked(e.mobile));
            }
            case "otp_verification": {
                Emp e = emp(p, "employee_id");
                String code = otps.get(String.valueOf(e.id));
                if (code == null || !code.equals(need(p, "otp_code"))) throw new Fail("Invalid verification code");
                otps.remove(String.valueOf(e.id));
                e.mayResetPassword = true;
                return ok("message", "Code verified");
            }
            case "create_password": {
                Emp e = emp(p, "employee_id");
                String password = need(p, "password");
                if (!e.mayResetPassword) throw new Fail("Verify the code first");
                if (password.length() < 4) throw new Fail("Password must have at least 4 characters");
                e.password = password;
                e.mayResetPassword = false;
                return ok("message", "Password changed");
            }
            case "holidays": {
                emp(p, "employee_id");
                List<Object> data = new ArrayList<>();
                for (LocalDate d : holidays)
                    if (d.getYear() == LocalDate.now().getYear()) data.add(obj("name", holidayNames.get(d), "date", d.format(DATE)));
                return ok("data", data);
            }
            case "contacts": {
                List<Object> data = new ArrayList<>();
                for (Emp e : emps.values()) data.add(obj("EmployeName", e.name, "CellNo", e.mobile, "CompanyEmail", e.email));
                return ok("data", data);
            }
            case "profileimage": {
                Emp e = emp(p, "employee_id");
                return ok("Photo", Base64.getEncoder().encodeToString(avatar(e)));
            }
            case "leaves": return leaves(emp(p, "EmployeeId", "employee_id"));
            case "apply_leave": return applyLeave(p);
            case "employee_list": {
                Emp applicant = emp(p, "employee_id");
                List<Object> names = new ArrayList<>();
                for (Emp e : emps.values())
                    if (e.deptId == applicant.deptId && e.id != applicant.id) names.add(obj("employeename", e.name));
                return obj("error", false, "EmployeeName", names);
            }
            case "mark_leave": {
                Emp lead = emp(p, "hrid");
                Leave l = leave(p);
                Emp applicant = emps.get(l.emp);
                if (!"yes".equalsIgnoreCase(lead.head) || lead.deptId != applicant.deptId || lead.id == applicant.id)
                    throw new Fail("Only the team lead of " + applicant.dept + " can mark this leave");
                if (l.status != 0) throw new Fail("This leave is no longer on the team lead's desk");
                String replace = need(p, "employee_name");
                if (emps.values().stream().noneMatch(e -> e.name.equalsIgnoreCase(replace))) throw new Fail("Unknown employee " + replace);
                l.status = 1;
                l.replace = replace;
                return ok("message", "Leave forwarded to HR");
            }
            case "hrmark_leave":
            case "hrmark_leave1": {
                boolean approve = request.equals("hrmark_leave");
                Emp hr = emp(p, approve ? "hrid" : "hr", approve ? "hr" : "hrid");
                if (hr.deptId != cfgInt("hr_department_id")) throw new Fail("Only HR can decide leaves");
                Leave l = leave(p);
                if (!onHrDesk(l)) throw new Fail(l.status >= 2 ? "This leave is already decided" : "The team lead has not marked this leave yet");
                decide(l, approve ? 2 : 3, LocalDate.now());
                return ok("message", approve ? "Leave approved" : "Leave Rejected");
            }
            case "paylist": {
                Emp e = emp(p, "employee_id");
                List<Object> data = new ArrayList<>();
                payroll.stream().filter(x -> x.emp == e.id).sorted(Comparator.comparing((Pay x) -> x.month).reversed()).forEach(x -> {
                    double[] s = salary(x);
                    data.add(obj("Year", String.valueOf(x.month.getYear()), "Month", monthName(x.month),
                            "present_days", x.present, "working_days", x.working,
                            "net_salary", s[15], "total_salary", s[14], "mdate", x.month.getMonthValue()));
                });
                return ok("data", data);
            }
            case "payslip": return payslip(p);
            case "monthreport": {
                Emp e = emp(p, "employee_id");
                LocalDate d = date(need(p, "MonthDate"));
                return ok("data", report(e, d.withDayOfMonth(1), d.withDayOfMonth(d.lengthOfMonth())));
            }
            case "twodates": {
                Emp e = emp(p, "employee_id");
                LocalDate from = date(need(p, "StartDate")), to = date(need(p, "EndDate"));
                if (to.isBefore(from)) throw new Fail("End date is before start date");
                if (from.plusDays(370).isBefore(to)) throw new Fail("Choose at most a year");
                return ok("data", report(e, from, to));
            }
            case "attendance_status": {
                Emp e = emp(p, "employee_id");
                AttReq a = todaysRequest(e.id);
                if (a == null) throw new Fail("No attendance request today");
                return ok("reason", a.reason, "Latitude", a.lat, "Longitude", a.lng, "image", a.image,
                        "status", a.status, "time", a.time.format(DATE_TIME));
            }
            case "attendance_req": {
                Emp e = emp(p, "employee_id");
                if (todaysRequest(e.id) != null) throw new Fail("Attendance request already sent today");
                String reason = need(p, "reason").trim();
                AttReq a = new AttReq();
                a.emp = e.id;
                a.time = LocalDateTime.now().withNano(0);
                a.reason = reason;
                a.lat = number(p, "Latitude");
                a.lng = number(p, "Longitude");
                byte[] image = image(p);
                a.image = store("attendance_" + e.id + "_" + a.time.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ext(image), image, type(image));
                attReqs.add(a);
                return ok("message", "Attendance request sent");
            }
            case "mark_attendance": {
                Emp hr = emp(p, "hrid");
                Emp e = emp(p, "employee_id");
                if (hr.deptId != cfgInt("hr_department_id") && !(isHead(hr) && hr.deptId == e.deptId))
                    throw new Fail("Not allowed to decide this request");
                LocalDateTime t = dateTime(need(p, "time"));
                AttReq a = attReqs.stream().filter(x -> x.emp == e.id && x.time.equals(t)).findFirst()
                        .orElseThrow(() -> new Fail("No such attendance request"));
                if (a.status != 0) throw new Fail("This request is already decided");
                String status = need(p, "status").trim();
                if (!status.equals("1") && !status.equals("2")) throw new Fail("Status must be 1 or 2");
                a.status = Integer.parseInt(status);
                return ok("message", a.status == 1 ? "Attendance approved" : "Attendance rejected");
            }
            case "quotation-list": {
                Emp e = emp(p, "employee_id");
                List<Object> data = new ArrayList<>();
                quotes.stream().filter(q -> q.emp == e.id || isAdmin(e)).sorted(Comparator.comparing((Quote q) -> q.time).reversed())
                        .forEach(q -> {
                            Client c = client(q.cid);
                            data.add(obj("name", c.name, "address", c.address, "time", q.time.format(DATE_TIME),
                                    "value", money(subtotal(q)), "email", c.email, "mobile", Long.parseLong(c.mobile),
                                    "cid", c.id, "employee_id", q.emp));
                        });
                return ok("data", data);
            }
            case "req_price": {
                Emp e = emp(p, "empid");
                Client c = clientParam(p, "cid");
                if (c.emp != e.id && !isAdmin(e)) throw new Fail(c.name + " is another salesman's client");
                double price;
                int qty;
                try {
                    price = Double.parseDouble(need(p, "price").trim());
                    qty = Integer.parseInt(need(p, "qty").trim());
                } catch (NumberFormatException x) {
                    throw new Fail("Price and quantity must be numbers");
                }
                if (price <= 0 || qty <= 0) throw new Fail("Price and quantity must be positive");
                Line l = addLine(quote(e.id, c.id, true), need(p, "ptype").trim(), need(p, "product").trim(), need(p, "model").trim(), price, qty);
                return ok("message", "Line added", "id", String.valueOf(l.id));
            }
            case "list_data": {
                Emp e = emp(p, "empid");
                Client c = clientParam(p, "cid");
                Quote q = quoteSeen(e, c);
                List<Object> data = new ArrayList<>();
                if (q != null)
                    for (Line l : q.lines)
                        data.add(obj("id", String.valueOf(l.id), "ptype", l.ptype, "product", l.product, "model", l.model,
                                "price", money(l.price), "qty", String.valueOf(l.qty), "empid", String.valueOf(e.id),
                                "cid", String.valueOf(c.id), "tot", money(l.price * l.qty)));
                return obj("subtotal", money(q == null ? 0 : subtotal(q)), "data", data);
            }
            case "sendmail": {
                String to = need(p, "email").trim(), from = p.getOrDefault("sender_mail", "").trim();
                if (!to.contains("@")) throw new Fail("Invalid email address");
                Quote q = quoteFor(p);
                String mail = "To: " + to + " | From: " + (from.isEmpty() ? "sales@hr-portal.example" : from)
                        + " | Subject: Quotation for " + need(p, "client_name")
                        + (q == null ? "" : " | " + q.lines.size() + " lines, total " + money(subtotal(q)));
                mails.add(mail);
                System.out.println("MAIL (not sent) " + mail);
                return ok("message", "Mail sent to " + to);
            }
            case "pdf": {
                Quote q = quoteFor(p);
                if (q == null) throw new Fail("No quotation for this client");
                String url = store("Quotation_" + q.cid + "_" + System.currentTimeMillis() + ".pdf", quotationPdf(q, p), "application/pdf");
                return ok("pdf_url", url, "message", "Quotation PDF ready");
            }
            default:
                throw new Fail("Unknown request '" + request + "'");
        }
    }

    private Object leaves(Emp e) {
        int quota = cfgInt("leave_per_year"), clUsed = 0, used = 0;
        List<Object> history = new ArrayList<>();
        List<Leave> mine = new ArrayList<>();
        for (Leave l : leaves) if (l.emp == e.id) mine.add(l);
        mine.sort(Comparator.comparing((Leave l) -> l.applied).thenComparing(l -> l.id).reversed());
        for (Leave l : mine) {
            if (l.status == 2 && l.from.getYear() == LocalDate.now().getYear()) {
                clUsed += l.cl;
                used += l.cl + l.lop;
            }
            String[] text = {"Pending", "Pending with HR", "Approved", "Rejected"};
            history.add(obj("applied_date", l.applied.format(DATE), "froms_date", l.from.format(DATE), "tos_date", l.to.format(DATE),
                    "duration", days(l), "reason_to_apply", l.reason, "Status", text[l.status],
                    "status_date", l.decided == null ? "" : l.decided.format(DATE), "cl", l.cl, "lop", l.lop,
                    "leave_type", l.type, "leave_id", String.valueOf(l.id), "replace", l.replace));
        }
        return ok("remaining_leave", Math.max(0, quota - clUsed), "used_leave", used, "History", history);
    }

    private Object applyLeave(Map<String, String> p) {
        Emp e = emp(p, "EmployeeId", "employee_id");
        String type = need(p, "leave_type").trim(), reason = need(p, "reason").trim();
        LocalDate from = date(need(p, "from_date")), to = date(need(p, "to_date"));
        if (reason.isEmpty()) throw new Fail("Give a reason");
        if (to.isBefore(from)) throw new Fail("To date is before from date");
        if (leaves.stream().anyMatch(l -> l.emp == e.id && l.status < 2)) throw new Fail("A leave is already pending");
        Leave l = new Leave();
        l.id = ++nextId;
        l.emp = e.id;
        l.type = type;
        l.from = from;
        l.to = to;
        l.reason = reason;
        l.applied = LocalDate.now();
        leaves.add(l);
        return ok("message", "Leave applied", "leave_id", String.valueOf(l.id));
    }

    /** Approves (2) or rejects (3); approval splits the days into casual leave and loss of pay. */
    private void decide(Leave l, int status, LocalDate when) {
        l.status = status;
        l.decided = when;
        if (status != 2) return;
        int clUsed = leaves.stream().filter(x -> x != l && x.emp == l.emp && x.status == 2 && x.from.getYear() == l.from.getYear())
                .mapToInt(x -> x.cl).sum();
        int balance = Math.max(0, cfgInt("leave_per_year") - clUsed);
        l.cl = l.type.equalsIgnoreCase("Loss of Pay") ? 0 : Math.min(days(l), balance);
        l.lop = days(l) - l.cl;
    }

    private static int days(Leave l) { return (int) (l.to.toEpochDay() - l.from.toEpochDay()) + 1; }

    /** A leave is on HR's desk once the lead marked it, or at once when its department has no lead. */
    private boolean onHrDesk(Leave l) {
        Emp a = emps.get(l.emp);
        return l.status == 1 || l.status == 0 && emps.values().stream().noneMatch(x -> isHead(x) && x.deptId == a.deptId && x.id != a.id);
    }

    private Leave leave(Map<String, String> p) {
        String id = need(p, "leave_id").trim();
        return leaves.stream().filter(l -> String.valueOf(l.id).equals(id)).findFirst().orElseThrow(() -> new Fail("Unknown leave " + id));
    }

    private Object payslip(Map<String, String> p) {
        Emp e = emp(p, "employee_id");
        String m = need(p, "month").trim(), y = need(p, "year").trim();
        Pay x = payroll.stream().filter(r -> r.emp == e.id && String.valueOf(r.month.getMonthValue()).equals(m)
                && String.valueOf(r.month.getYear()).equals(y)).findFirst().orElseThrow(() -> new Fail("No payslip for " + m + "/" + y));
        double[] s = salary(x);
        return ok("employee_name", e.name, "employee_number", String.valueOf(e.id), "account_number", e.account,
                "days_present", String.valueOf(x.present), "paybledays", String.valueOf(x.present),
                "joining_date", e.doj.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)),
                "designation", e.designation, "pfno", e.pfNo, "salaryofmonth", monthName(x.month) + " " + x.month.getYear(),
                "basic_salary", money(s[0]), "hra", money(s[1]), "conveyance", money(s[2]), "mobile_expenses", money(s[3]),
                "special_allowance", money(s[4]), "travel_allowance", money(s[5]), "total_earnings", money(s[6]),
                "eprovident_fund", money(s[7]), "esi", money(s[8]), "professional_tax", money(s[9]), "itax", money(s[10]),
                "advance", money(s[11]), "other_deductions", money(s[12]), "total_deducations", money(s[13]),
                "net_salary", money(s[15]), "amount_in_words", words(s[15]));
    }

    /**
     * Earnings are prorated by present/working days. Returns basic, hra, conveyance, mobile, special,
     * travel (earned), total earnings, PF (12% of basic), ESI (0.75% when gross <= 21000), professional
     * tax, income tax, advance, other, total deductions, full monthly gross, net pay.
     */
    private static double[] salary(Pay x) {
        double f = x.working == 0 ? 0 : (double) x.present / x.working;
        double[] full = {x.basic, x.hra, x.conveyance, x.mobile, x.special, x.travel};
        double[] s = new double[16];
        for (int i = 0; i < 6; i++) {
            s[i] = round(full[i] * f);
            s[6] += s[i];
        }
        double gross = s[14] = round(x.basic + x.hra + x.conveyance + x.mobile + x.special + x.travel);
        s[7] = round(s[0] * 0.12);
        s[8] = gross <= 21000 ? Math.ceil(s[6] * 0.0075) : 0;
        s[9] = s[6] > 15000 ? 200 : s[6] > 10000 ? 150 : 0;
        s[10] = x.itax;
        s[11] = x.advance;
        s[12] = x.other;
        for (int i = 7; i <= 12; i++) s[13] += s[i];
        s[6] = round(s[6]);
        s[13] = round(s[13]);
        s[15] = round(s[6] - s[13]);
        return s;
    }

    /** One row per day from the punches, weekly offs (Sundays), holidays and approved attendance requests. */
    private List<Object> report(Emp e, LocalDate from, LocalDate to) {
        List<String> shift = config.get("shift");
        LocalTime shiftIn = LocalTime.parse(shift.get(1)), shiftOut = LocalTime.parse(shift.get(2));
        String shiftName = shift.get(0) + " (" + shift.get(1) + "-" + shift.get(2) + ")";
        long shiftMinutes = Duration.between(shiftIn, shiftOut).toMinutes();
        LocalDate today = LocalDate.now(), first = seedDay.minusMonths(1).withDayOfMonth(1);
        String[] pattern = punchPatterns.getOrDefault(String.valueOf(e.id), punchPatterns.get("*"));
        List<Object> rows = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            LocalDate d = day;
            if (d.isBefore(e.doj)) continue;
            AttReq approved = attReqs.stream().filter(a -> a.emp == e.id && a.status == 1 && a.time.toLocalDate().equals(d))
                    .findFirst().orElse(null);
            // No punches are kept before the previous month; today shows once it is present.
            if (d.isBefore(first) || d.isAfter(today) || d.equals(today) && approved == null) continue;
            String punch = !d.isBefore(seedDay) ? null : pattern[(int) Math.floorMod(d.toEpochDay() + e.id, (long) pattern.length)];
            String status, in = "--", out = "--", duration = "00:00", ot = "00:00";
            if (holidays.contains(d)) status = "H";
            else if (d.getDayOfWeek() == DayOfWeek.SUNDAY) status = "WO";
            else if (punch != null && !punch.equals("A")) {
                status = "P";
                in = punch.substring(0, 5);
                out = punch.substring(6);
            } else if (approved != null) {
                status = "P";
                in = approved.time.format(HM);
            } else status = "A";
            if (!out.equals("--")) {
                long minutes = Duration.between(LocalTime.parse(in), LocalTime.parse(out)).toMinutes();
                duration = hm(minutes);
                ot = hm(Math.max(0, minutes - shiftMinutes));
            }
            rows.add(obj("Date", d.format(REPORT_DATE), "Status", status, "Shift", shiftName, "In Time", in, "Out Time", out,
                    "duration", duration, "ot", ot));
        }
        return rows;
    }

    private AttReq todaysRequest(int emp) {
        return attReqs.stream().filter(a -> a.emp == emp && a.time.toLocalDate().equals(LocalDate.now())).findFirst().orElse(null);
    }

    // ---- sales_track.aspx ----

    private Object sales(String request, Map<String, String> p) {
        switch (request) {
            case "list_chechin": {
                LocalDate day = date(need(p, "date"));
                List<Object> rows = new ArrayList<>();
                for (CheckIn c : checkIns) {
                    if (!c.day.equals(day)) continue;
                    Emp e = emps.get(c.emp);
                    int count = (int) visits.stream().filter(v -> v.emp == c.emp && v.met != null && v.met.toLocalDate().equals(day)).count();
                    Map<String, Object> row = obj("employee_id", c.emp, "name", e.name, "in_latitude", c.inLat, "in_longitude", c.inLng,
                            "in_time", c.in.format(DATE_TIME), "count", count, "status", c.out == null ? 1 : 0);
                    if (c.out != null) {
                        row.put("out_latitude", c.outLat);
                        row.put("out_longitude", c.outLng);
                        row.put("out_time", c.out.format(DATE_TIME));
                    }
                    rows.add(row);
                }
                return rows;
            }
            case "admin_checkin": {
                Emp e = emp(p, "employee_id");
                CheckIn c = checkIns.stream().filter(x -> x.emp == e.id && x.day.equals(LocalDate.now())).findFirst()
                        .orElseThrow(() -> new Fail(e.name + " has not checked in today"));
                if (c.out == null) throw new Fail(e.name + " has not checked out");
                c.out = null;
                c.outLat = c.outLng = 0;
                return ok("message", "Check-out reset");
            }
            case "meetings": {
                Emp e = emp(p, "employee_id");
                List<Object> rows = new ArrayList<>();
                visits.stream().filter(v -> v.emp == e.id && v.status == 0).sorted(Comparator.comparing(v -> v.at)).forEach(v -> {
                    Client c = client(v.client);
                    rows.add(obj("id", c.id, "name", c.name, "email", c.email, "mobile", Long.parseLong(c.mobile),
                            "address", c.address, "meeting_time", v.at.format(DATE_TIME), "visit_id", v.id));
                });
                return rows;
            }
            case "add_client": {
                Emp e = emp(p, "employee_id");
                String name = need(p, "name").trim(), email = need(p, "email").trim(), mobile = need(p, "mobile").trim(),
                        address = need(p, "address").trim();
                if (name.isEmpty() || address.isEmpty()) throw new Fail("Name and address are required");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Invalid email address");
                if (!mobile.matches("[1-9]\\d{9,14}")) throw new Fail("Mobile must be 10 to 15 digits");
                if (clients.stream().anyMatch(c -> c.emp == e.id && c.name.equalsIgnoreCase(name))) throw new Fail("Client already exists");
                Client c = new Client();
                c.id = clients.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
                c.emp = e.id;
                c.name = name;
                c.email = email;
                c.mobile = mobile;
                c.address = address;
                clients.add(c);
                return ok("message", "Client added", "id", c.id);
            }
            case "list_clients": {
                Emp e = emp(p, "employee_id");
                List<Object> rows = new ArrayList<>();
                for (Client c : clients)
                    if (c.emp == e.id || isAdmin(e))
                        rows.add(obj("id", c.id, "name", c.name, "mobile", Long.parseLong(c.mobile), "email", c.email, "address", c.address));
                return rows;
            }
            case "visits": {
                Emp e = emp(p, "employee_id");
                LocalDate day = date(need(p, "date"));
                List<Object> rows = new ArrayList<>();
                // The day's visits are the ones met that day: each row carries its outcome (status 1..n).
                visits.stream().filter(v -> v.emp == e.id && v.met != null && v.met.toLocalDate().equals(day)).sorted(Comparator.comparing(v -> v.met))
                        .forEach(v -> rows.add(obj("id", v.id, "client_name", client(v.client).name, "description", v.description,
                                "time", v.met.format(DATE_TIME), "status", v.status, "client_id", v.client)));
                return rows;
            }
            case "visit_status": {
                Emp e = emp(p, "employee_id");
                Client c = clientParam(p, "id");
                List<Object> rows = new ArrayList<>();
                visits.stream().filter(v -> v.client == c.id && (v.emp == e.id || isAdmin(e)))
                        .sorted(Comparator.comparing((Visit v) -> v.at).reversed())
                        .forEach(v -> rows.add(obj("id", v.id, "normal_date", v.created.format(DATE_TIME),
                                "meeting_time", v.at.format(DATE_TIME), "date", v.met == null ? "" : v.met.format(DATE_TIME),
                                "status", v.status, "description", v.description, "latitude", v.lat, "longitude", v.lng)));
                return rows;
            }
            case "update_visit": {
                Emp e = emp(p, "employee_id");
                String id = need(p, "id").trim();
                Visit v = visits.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst().orElseThrow(() -> new Fail("Unknown visit " + id));
                if (v.emp != e.id) throw new Fail("This visit belongs to another employee");
                if (v.status != 0) throw new Fail("This visit is already updated");
                int status;
                try {
                    status = Integer.parseInt(need(p, "status").trim());
                } catch (NumberFormatException x) {
                    throw new Fail("Invalid status");
                }
                if (status < 1 || status > cfgInt("visit_status_count")) throw new Fail("Invalid status");
                v.status = status;
                v.description = need(p, "description").trim();
                v.lat = number(p, "latitude");
                v.lng = number(p, "longitude");
                v.met = LocalDateTime.now().withNano(0);
                return ok("message", "Visit updated");
            }
            default:
                throw new Fail("Unknown request '" + request + "'");
        }
    }

    // ---- technician.aspx ----

    private Object technician(String request, Map<String, String> p) {
        switch (request) {
            case "technician_list": {
                List<Object> rows = new ArrayList<>();
                for (Emp e : emps.values())
                    if (e.deptId == cfgInt("technician_department_id")) rows.add(obj("name", e.name, "id", e.id));
                return rows;
            }
            case "dashboard": {
                Emp e = emp(p, "employee_id");
                LocalDate today = LocalDate.now();
                long pending = tickets.stream().filter(t -> t.tech == e.id && t.closed == null).count();
                long closed = tickets.stream().filter(t -> t.tech == e.id && t.closed != null).count();
                return ok("total_ticket", pending + closed, "pending_ticket", pending, "closed_ticket", closed,
                        "points", points(e.id, d -> true),
                        "month", best(d -> YearMonth.from(d).equals(YearMonth.from(today))),
                        "week", best(d -> !d.isBefore(today.with(DayOfWeek.MONDAY)) && !d.isAfter(today)),
                        "day", best(d -> d.equals(today)));
            }
            case "pending_list":
            case "closed_list": {
                Emp e = emp(p, "employee_id");
                boolean closed = request.equals("closed_list");
                List<Object> rows = new ArrayList<>();
                tickets.stream().filter(t -> t.tech == e.id && (t.closed != null) == closed)
                        .sorted(Comparator.comparing((Ticket t) -> closed ? t.closed : t.raised).reversed())
                        .forEach(t -> rows.add(obj("ticket_no", t.no, "date", (closed ? t.closed : t.raised).format(DATE_TIME),
                                "Problem", t.problem, "address", t.address)));
                return rows;
            }
            case "ticket_details": {
                Emp e = emp(p, "employee_id");
                Ticket t = ticket(p, e);
                return ok("ticket_no", t.no, "Problem", t.problem, "address", t.address, "date", t.raised.format(DATE_TIME),
                        "status", t.closed == null ? "pending" : "closed", "image", t.image);
            }
            case "image_upload": {
                Emp e = emp(p, "employee_id");
                Ticket t = ticket(p, e);
                if (t.closed != null) throw new Fail("Ticket " + t.no + " is already closed");
                byte[] image = image(p);
                t.lat = number(p, "latitude");
                t.lng = number(p, "longitude");
                String when = p.getOrDefault("date", "").trim();
                t.closed = when.isEmpty() ? LocalDateTime.now().withNano(0) : dateTime(when);
                t.image = store("ticket_" + t.no + "_" + System.currentTimeMillis() + ext(image), image, type(image));
                return ok("message", "Ticket " + t.no + " closed");
            }
            default:
                throw new Fail("Unknown request '" + request + "'");
        }
    }

    private Ticket ticket(Map<String, String> p, Emp e) {
        String no = need(p, "ticket_no").trim();
        Ticket t = tickets.stream().filter(x -> x.no.equalsIgnoreCase(no)).findFirst().orElseThrow(() -> new Fail("Unknown ticket " + no));
        if (t.tech != e.id) throw new Fail("Ticket " + no + " is assigned to another technician");
        return t;
    }

    private int points(int tech, Predicate<LocalDate> when) {
        return tickets.stream().filter(t -> t.tech == tech && t.closed != null && when.test(t.closed.toLocalDate())).mapToInt(t -> t.points).sum();
    }

    /** The technician with the most points for tickets closed in the period ("-" with 0 when none). */
    private Map<String, Object> best(Predicate<LocalDate> when) {
        String name = "-";
        int top = 0;
        for (Emp e : emps.values()) {
            int pts = points(e.id, when);
            if (pts > top) {
                top = pts;
                name = e.name;
            }
        }
        return obj("name", name, "points", top);
    }

    // ---- api.aspx (Retrofit) ----

    private Object api(String request, Map<String, String> p) {
        switch (request) {
            case "request_data": {
                Emp e = emp(p, "employee_id");
                boolean hr = e.deptId == cfgInt("hr_department_id");
                List<Object> rows = new ArrayList<>();
                attReqs.stream().filter(a -> hr || isHead(e) && emps.get(a.emp).deptId == e.deptId && a.emp != e.id)
                        .sorted(Comparator.comparing((AttReq a) -> a.time).reversed()).forEach(a -> {
                            Emp x = emps.get(a.emp);
                            rows.add(obj("employee_id", String.valueOf(x.id), "name", x.name, "department", x.dept,
                                    "designation", x.designation, "reason", a.reason, "image", a.image,
                                    "time", a.time.format(DATE_TIME), "status", a.status, "latitude", a.lat, "longitude", a.lng));
                        });
                return rows;
            }
            case "online": {
                List<Object> rows = new ArrayList<>();
                LocalDate today = LocalDate.now();
                for (CheckIn c : checkIns) {
                    if (!c.day.equals(today) || c.out != null) continue;
                    LocalDateTime time = c.in;
                    double lat = c.inLat, lng = c.inLng;
                    for (Visit v : visits)
                        if (v.emp == c.emp && v.met != null && v.met.toLocalDate().equals(today) && v.met.isAfter(time)) {
                            time = v.met;
                            lat = v.lat;
                            lng = v.lng;
                        }
                    rows.add(obj("name", emps.get(c.emp).name, "latitude", lat, "longitude", lng, "time", time.format(DATE_TIME),
                            "employee_id", String.valueOf(c.emp)));
                }
                return rows;
            }
            case "broadcast": {
                String title = need(p, "title").trim(), description = need(p, "description").trim();
                if (title.isEmpty() || description.isEmpty()) throw new Fail("Title and description are required");
                broadcasts.add(title + ": " + description);
                System.out.println("BROADCAST (topic news, not sent) " + title + ": " + description);
                return ok("message", "Message sent to " + emps.size() + " employees");
            }
            case "leavelist": {
                Emp e = emp(p, "employee_id");
                String desk = need(p, "desk").trim();
                Predicate<Leave> show;
                if (desk.equals("OnManagerDesk"))
                    show = l -> isHead(e) && l.status == 0 && l.emp != e.id && emps.get(l.emp).deptId == e.deptId;
                else if (desk.equals("OnHRDesk"))
                    show = l -> e.deptId == cfgInt("hr_department_id") && onHrDesk(l);
                else throw new Fail("Unknown desk '" + desk + "'");
                List<Object> rows = new ArrayList<>();
                leaves.stream().filter(show).sorted(Comparator.comparing((Leave l) -> l.applied).reversed()).forEach(l -> {
                    Emp x = emps.get(l.emp);
                    rows.add(obj("employee_id", String.valueOf(x.id), "name", x.name, "leave_id", String.valueOf(l.id),
                            "applied_date", l.applied.format(DATE), "from_date", l.from.format(DATE), "to_date", l.to.format(DATE),
                            "duration", String.valueOf(days(l)), "status", l.status, "reason", l.reason, "replace", l.replace,
                            "leave_type", l.type));
                });
                return rows;
            }
            default:
                throw new Fail("Unknown request '" + request + "'");
        }
    }

    // ---- lookups and parameters ----

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new Fail("Missing field " + key);
        return v;
    }

    /** The employee named by the first of these fields present. */
    private Emp emp(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v == null) continue;
            try {
                Emp e = emps.get(Integer.parseInt(v.trim()));
                if (e != null) return e;
            } catch (NumberFormatException ignored) {
                // not an id: unknown
            }
            throw new Fail("Unknown employee " + v.trim());
        }
        throw new Fail("Missing field " + keys[0]);
    }

    private boolean isHead(Emp e) { return "yes".equalsIgnoreCase(e.head); }

    /** Sales admins (and HR) see every salesman's clients and quotations. */
    private boolean isAdmin(Emp e) {
        return List.of(config.get("admin_department_ids").get(0).split(",")).contains(String.valueOf(e.deptId))
                || e.deptId == cfgInt("hr_department_id");
    }

    private Client client(int id) {
        return clients.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new Fail("Unknown client " + id));
    }

    private Client clientParam(Map<String, String> p, String key) {
        try {
            return client(Integer.parseInt(need(p, key).trim()));
        } catch (NumberFormatException e) {
            throw new Fail("Unknown client " + p.get(key));
        }
    }

    private Quote quote(int emp, int cid, boolean create) {
        for (Quote q : quotes) if (q.emp == emp && q.cid == cid) return q;
        if (!create) return null;
        Quote q = new Quote();
        q.emp = emp;
        q.cid = cid;
        q.time = LocalDateTime.now().withNano(0);
        quotes.add(q);
        return q;
    }

    /** The employee's own quotation for the client; an admin without one sees the client's salesman's. */
    private Quote quoteSeen(Emp e, Client c) {
        Quote q = quote(e.id, c.id, false);
        return q == null && isAdmin(e) ? quote(c.emp, c.id, false) : q;
    }

    /** The quotation named by empid+cid (left over from list_data), else the one for client_name. */
    private Quote quoteFor(Map<String, String> p) {
        if (p.containsKey("empid") && p.containsKey("cid")) return quoteSeen(emp(p, "empid"), clientParam(p, "cid"));
        String name = need(p, "client_name").trim();
        return quotes.stream().filter(q -> client(q.cid).name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private Line addLine(Quote q, String ptype, String product, String model, double price, int qty) {
        if (ptype.isEmpty() || product.isEmpty() || model.isEmpty()) throw new Fail("Product type, product and model are required");
        Line l = new Line();
        l.id = ++nextId;
        l.ptype = ptype;
        l.product = product;
        l.model = model;
        l.price = price;
        l.qty = qty;
        q.lines.add(l);
        return l;
    }

    private static double subtotal(Quote q) { return q.lines.stream().mapToDouble(l -> l.price * l.qty).sum(); }

    private static double number(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Field " + key + " must be a number");
        }
    }

    /** Dates "yyyy-M-d" (also zero padded, with a time after it) or "d-M-yyyy". */
    static LocalDate date(String s) {
        String[] f = s.trim().split("[T ]")[0].split("[-/]");
        try {
            if (f.length == 3) {
                return f[0].length() == 4 ? LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]))
                        : LocalDate.of(Integer.parseInt(f[2]), Integer.parseInt(f[1]), Integer.parseInt(f[0]));
            }
        } catch (RuntimeException ignored) {
            // falls through
        }
        throw new Fail("Invalid date '" + s + "'");
    }

    static LocalDateTime dateTime(String s) {
        String[] f = s.trim().split("[T ]");
        if (f.length != 2) throw new Fail("Invalid date-time '" + s + "'");
        String[] t = f[1].split(":");
        try {
            return date(f[0]).atTime(Integer.parseInt(t[0]), Integer.parseInt(t[1]), t.length > 2 ? Integer.parseInt(t[2]) : 0);
        } catch (RuntimeException e) {
            throw new Fail("Invalid date-time '" + s + "'");
        }
    }

    private static byte[] image(Map<String, String> p) {
        String b64 = need(p, "image").replace(' ', '+');
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new Fail("Image is not Base64");
        }
        if (data.length < 4) throw new Fail("Empty image");
        return data;
    }

    private static boolean isPng(byte[] d) { return d.length > 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P'; }

    private static String type(byte[] d) { return isPng(d) ? "image/png" : "image/jpeg"; }

    private static String ext(byte[] d) { return isPng(d) ? ".png" : ".jpg"; }

    /** Keeps bytes for GET and returns their URL. */
    private String store(String name, byte[] data, String type) {
        String path = (type.startsWith("image/") ? "/photos/" : "/files/") + name;
        files.put(path, new Stored(data, type));
        return HOST + path;
    }

    private String profilePhoto(Emp e) {
        String path = "/photos/profile_" + e.id + ".png";
        if (!files.containsKey(path)) store("profile_" + e.id + ".png", avatar(e), "image/png");
        return HOST + path;
    }

    private static byte[] avatar(Emp e) {
        int h = e.id * 40503;
        return png(64, 64, 0x40 + (h & 0x7f), 0x40 + (h >> 7 & 0x7f), 0x40 + (h >> 14 & 0x7f));
    }

    // ---- formats ----

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String hm(long minutes) { return String.format("%02d:%02d", minutes / 60, minutes % 60); }

    private static String monthName(YearMonth m) { return m.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH); }

    private static String masked(String mobile) { return "XXXXXX" + mobile.substring(Math.max(0, mobile.length() - 4)); }

    private static final String[] ONES = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
            "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    private static String below1000(int n) {
        String s = n >= 100 ? ONES[n / 100] + " Hundred" + (n % 100 > 0 ? " " : "") : "";
        n %= 100;
        return s + (n < 20 ? ONES[n] : TENS[n / 10] + (n % 10 > 0 ? " " + ONES[n % 10] : ""));
    }

    /** Indian numbering: "Rupees One Lakh Two Thousand Five and Fifty Paise Only". */
    static String words(double amount) {
        long paise = Math.round(amount * 100), r = paise / 100;
        long[] part = {r / 10000000 % 1000, r / 100000 % 100, r / 1000 % 100, r % 1000};
        String[] name = {" Crore", " Lakh", " Thousand", ""};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++)
            if (part[i] > 0) b.append(b.length() > 0 ? " " : "").append(below1000((int) part[i])).append(name[i]);
        String text = "Rupees " + (b.length() == 0 ? "Zero" : b);
        if (paise % 100 > 0) text += " and " + below1000((int) (paise % 100)) + " Paise";
        return text + " Only";
    }

    // ---- JSON ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("error", false);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> error(String message) { return obj("error", true, "message", message); }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            boolean first = true;
            for (Object x : c) {
                if (!first) b.append(',');
                first = false;
                write(b, x);
            }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            quote(b, o.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    // ---- PNG and PDF by hand ----

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int r, int g, int bl) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) r;
                raw[i++] = (byte) g;
                raw[i++] = (byte) bl;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (24 - 8 * i));
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4], crc = new byte[4];
        putInt(len, 0, data.length);
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        putInt(crc, 0, (int) c.getValue());
        out.writeBytes(len);
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(crc);
    }

    private byte[] quotationPdf(Quote q, Map<String, String> p) {
        Client c = client(q.cid);
        Emp e = emps.get(q.emp);
        List<String> lines = new ArrayList<>(List.of("QUOTATION", "",
                "Date: " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)),
                "To: " + c.name, "Address: " + c.address, "Email: " + c.email, "Mobile: " + c.mobile,
                "Prepared by: " + e.name + " (" + e.email + ")", "",
                String.format("%-4s %-12s %-24s %-12s %10s %5s %12s", "No", "Type", "Product", "Model", "Price", "Qty", "Total")));
        int n = 0;
        for (Line l : q.lines)
            lines.add(String.format("%-4d %-12.12s %-24.24s %-12.12s %10s %5d %12s", ++n, l.ptype, l.product, l.model,
                    money(l.price), l.qty, money(l.price * l.qty)));
        lines.add("");
        lines.add(String.format("%72s %12s", "Subtotal", money(subtotal(q))));
        return pdf(lines);
    }

    /** A minimal PDF (Courier 10 pt, A4, 60 lines a page) of these text lines. */
    static byte[] pdf(List<String> lines) {
        int perPage = 60, pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder s = new StringBuilder("BT /F1 10 Tf 12 TL 40 800 Td\n");
            for (String line : lines.subList(i * perPage, Math.min(lines.size(), (i + 1) * perPage))) {
                StringBuilder t = new StringBuilder();
                for (char ch : line.toCharArray()) {
                    if (ch == '(' || ch == ')' || ch == '\\') t.append('\\');
                    t.append(ch < 32 || ch > 126 ? '?' : ch);
                }
                s.append('(').append(t).append(") Tj T*\n");
            }
            s.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
