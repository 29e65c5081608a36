// Stand-in for the app's REST backend (Constants.BASE_URL): an HTTP server on the loopback address
// that keeps accounts, sessions and projects in memory and answers every RetroInterface call.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> USER_TYPES = Set.of("advertiser", "performer");
    private static final String REGISTER_ERROR = "Error while register new user";
    private static final String UPDATE_ERROR = "Error while updating profile";
    private static final String UPLOAD_ERROR = "Error while uploading project";

    /** Path → the one method it answers; anything else is 404 (unknown path) or 405. */
    private static final Map<String, String> ROUTES = Map.ofEntries(
            Map.entry("/auth/register", "POST"), Map.entry("/auth/login", "POST"),
            Map.entry("/auth/login/mod", "POST"), Map.entry("/auth/profile/user", "GET"),
            Map.entry("/auth/profile/update", "POST"), Map.entry("/auth/profile/change", "POST"),
            Map.entry("/auth/FCM/registerToken", "POST"), Map.entry("/auth/FCM/updateToken", "POST"),
            Map.entry("/auth/FCM/unregisterToken", "POST"),
            Map.entry("/api/projects/putFirebase", "POST"), Map.entry("/api/projects/active", "GET"),
            Map.entry("/api/projects/expired", "GET"), Map.entry("/api/projects/userProcess", "GET"),
            Map.entry("/api/projects/getContent", "GET"), Map.entry("/api/projects/restore", "POST"),
            Map.entry("/api/projects/process", "GET"), Map.entry("/api/projects/allActive", "GET"),
            Map.entry("/api/projects/approve", "POST"), Map.entry("/api/projects/decline", "POST"),
            Map.entry("/api/projects/delete", "POST"), Map.entry("/api/projects/action", "POST"));

    private static final Set<String> USER_ONLY = Set.of("/auth/profile/update", "/auth/profile/change",
            "/api/projects/putFirebase", "/api/projects/active", "/api/projects/expired",
            "/api/projects/userProcess", "/api/projects/restore");
    private static final Set<String> MODERATOR_ONLY = Set.of("/api/projects/process", "/api/projects/allActive",
            "/api/projects/approve", "/api/projects/decline", "/api/projects/delete", "/api/projects/action");

    /** A user as the app sends and reads it (field names of the app's User). */
    private static final class UserJson {
        String name, surname, middleName, email, password, birthdate, userType, photoPath, carModel, carNumber;
    }

    /** A project with the field names of the app's Project; the expiry day itself is kept aside. */
    private static final class ProjectJson {
        int id, user_id;
        String name, description, file_path, expire_date, status, project_type;
        transient LocalDate expires;
    }

    private static final class Account {
        final int id;
        final boolean moderator;
        String name, surname, middleName, email, password, userType, photoPath, carModel, carNumber, pushToken;
        LocalDate birth;

        Account(int id, boolean moderator) {
            this.id = id;
            this.moderator = moderator;
        }

        UserJson toJson() {
            UserJson u = new UserJson();
            u.name = name;
            u.surname = surname;
            u.middleName = middleName;
            u.email = email;
            u.birthdate = birth == null ? null : birth.getDayOfMonth() + "." + birth.getMonthValue() + "." + birth.getYear();
            u.userType = userType;
            u.photoPath = photoPath;
            u.carModel = carModel;
            u.carNumber = carNumber;
            return u;
        }
    }

    /** Ends a request early with an error status and {"message": ...}. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private final Map<String, Account> users = new HashMap<>();       // by lower-cased email
    private final Map<String, Account> moderators = new HashMap<>();  // by lower-cased email
    private final Map<String, Account> sessions = new HashMap<>();    // by token
    private final Map<Integer, ProjectJson> projects = new LinkedHashMap<>();
    private int nextAccountId = 1, nextProjectId = 1;
    private HttpServer http;
    private ExecutorService pool;

    private BackendServer() {}

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        s.loadModerators(Path.of(System.getProperty("avasystem.moderators", "stubs/server/moderators.properties")));
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The push token an account has registered, or null (for tests: no endpoint returns it). */
    public synchronized String pushToken(String email) {
        Account a = users.containsKey(email.toLowerCase()) ? users.get(email.toLowerCase())
                : moderators.get(email.toLowerCase());
        return a == null ? null : a.pushToken;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private void loadModerators(Path file) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            System.err.println("BackendServer: no moderators loaded, cannot read " + file.toAbsolutePath());
            return;
        }
        for (String email : p.stringPropertyNames()) {
            Account a = new Account(nextAccountId++, true);
            a.email = email.trim();
            a.password = p.getProperty(email).trim();
            a.name = "Moderator";
            a.surname = "";
            a.userType = "moderator";
            moderators.put(key(a.email), a);
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = serve(ex);
        } catch (Failure f) {
            status = f.status;
            body = message(f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = message("Internal server error");
        }
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Object serve(HttpExchange ex) throws IOException, Failure {
        String path = ex.getRequestURI().getPath();
        String method = ROUTES.get(path);
        if (method == null) throw new Failure(404, "Not found");
        if (!method.equals(ex.getRequestMethod())) throw new Failure(405, "Method not allowed");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = decode(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? decode(body) : Map.of();
        params.putAll(form);

        synchronized (this) {
            switch (path) {
                case "/auth/register": return register(body);
                // credentials are read from the form body only, never from the URL
                case "/auth/login": return login(form, users);
                case "/auth/login/mod": return login(form, moderators);
                default: break;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Account me = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7).trim()) : null;
            if (me == null) throw new Failure(401, "Unauthorized");
            if (me.moderator ? USER_ONLY.contains(path) : MODERATOR_ONLY.contains(path)) throw new Failure(403, "Forbidden");
            if (path.startsWith("/api/projects/")) expireOverdue();
            return switch (path) {
                case "/auth/profile/user" -> me.toJson();
                case "/auth/profile/update" -> updateProfile(me, body);
                case "/auth/profile/change" -> changePassword(me, params.get("password"));
                case "/auth/FCM/registerToken" -> setPushToken(me, required(params, "fcmToken"), "Push token registered");
                case "/auth/FCM/updateToken" -> setPushToken(me, required(params, "fcmToken"), "Push token updated");
                case "/auth/FCM/unregisterToken" -> setPushToken(me, null, "Push token unregistered");
                case "/api/projects/putFirebase" -> upload(me, params);
                case "/api/projects/active" -> list(me, "active", "stopped");
                case "/api/projects/expired" -> list(me, "expired");
                case "/api/projects/userProcess" -> list(me, "processing");
                case "/api/projects/getContent" -> message(owned(me, find(params)).file_path);
                case "/api/projects/restore" -> restore(owned(me, find(params)));
                case "/api/projects/process" -> list(null, "processing");
                case "/api/projects/allActive" -> list(null, "active", "stopped");
                case "/api/projects/approve" -> review(find(params), "active", "Project approved");
                case "/api/projects/decline" -> review(find(params), "declined", "Project declined");
                case "/api/projects/delete" -> {
                    projects.remove(find(params).id);
                    yield message("Project deleted");
                }
                case "/api/projects/action" -> action(find(params), params.get("action"));
                default -> throw new Failure(404, "Not found");
            };
        }
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, String> message(String text) {
        return Map.of("message", text);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String required(Map<String, String> params, String name) throws Failure {
        String v = params.get(name);
        if (blank(v)) throw new Failure(400, name + " is required");
        return v;
    }

    /** Parses the app's month.day.year (no padding needed, e.g. "3.5.1990"). */
    private static LocalDate date(String mdy, String error) throws Failure {
        String[] p = mdy == null ? new String[0] : mdy.trim().split("\\.");
        try {
            if (p.length == 3) return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        } catch (NumberFormatException | DateTimeException ignored) {
            // falls through to the error below
        }
        throw new Failure(400, error);
    }

    private static UserJson parseUser(String body, String error) throws Failure {
        try {
            UserJson u = GSON.fromJson(body, UserJson.class);
            if (u != null) return u;
        } catch (JsonParseException ignored) {
            // falls through to the error below
        }
        throw new Failure(400, error);
    }

    // ---- accounts ----

    private Object register(String body) throws Failure {
        UserJson u = parseUser(body, REGISTER_ERROR);
        if (blank(u.name) || blank(u.email) || blank(u.password) || !USER_TYPES.contains(u.userType)) {
            throw new Failure(400, REGISTER_ERROR);
        }
        if (users.containsKey(key(u.email))) throw new Failure(400, "User is already registered");
        LocalDate birth = u.birthdate == null ? null : date(u.birthdate, REGISTER_ERROR);
        Account a = new Account(nextAccountId++, false);
        a.birth = birth;
        a.email = u.email.trim();
        a.password = u.password;
        a.userType = u.userType;
        copyProfile(u, a);
        users.put(key(a.email), a);
        return message("success");
    }

    private Object login(Map<String, String> params, Map<String, Account> accounts) throws Failure {
        String email = params.get("username");
        Account a = email == null ? null : accounts.get(key(email));
        if (a == null || !a.password.equals(params.get("password"))) throw new Failure(401, "Invalid credentials");
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        return message(token);
    }

    private Object updateProfile(Account me, String body) throws Failure {
        UserJson u = parseUser(body, UPDATE_ERROR);
        if (blank(u.name) || blank(u.email)) throw new Failure(400, UPDATE_ERROR);
        LocalDate birth = date(u.birthdate, UPDATE_ERROR);
        Account other = users.get(key(u.email));
        if (other != null && other != me) throw new Failure(400, "Email is already in use");
        users.remove(key(me.email));
        me.email = u.email.trim();
        users.put(key(me.email), me);
        me.birth = birth;
        if (u.password != null) me.password = u.password;
        copyProfile(u, me);
        return message("success");
    }

    private static void copyProfile(UserJson from, Account to) {
        to.name = from.name;
        to.surname = from.surname;
        to.middleName = from.middleName;
        to.photoPath = from.photoPath;
        to.carModel = from.carModel;
        to.carNumber = from.carNumber;
    }

    private static Object changePassword(Account me, String password) throws Failure {
        if (blank(password)) throw new Failure(400, "password is required");
        me.password = password;
        return message("Password changed");
    }

    private static Object setPushToken(Account me, String token, String reply) {
        me.pushToken = token;
        return message(reply);
    }

    // ---- projects ----

    /** Active or stopped projects whose expiry day has passed become expired. */
    private void expireOverdue() {
        LocalDate today = LocalDate.now();
        for (ProjectJson p : projects.values()) {
            if ((p.status.equals("active") || p.status.equals("stopped")) && p.expires.isBefore(today)) {
                p.status = "expired";
            }
        }
    }

    /** The owner's projects (everyone's when owner is null) with one of the statuses, in creation order. */
    private List<ProjectJson> list(Account owner, String... statuses) {
        List<ProjectJson> out = new ArrayList<>();
        for (ProjectJson p : projects.values()) {
            if ((owner == null || p.user_id == owner.id) && List.of(statuses).contains(p.status)) out.add(p);
        }
        return out;
    }

    private ProjectJson find(Map<String, String> params) throws Failure {
        int id;
        try {
            id = Integer.parseInt(params.getOrDefault("id", "").trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Invalid project id");
        }
        ProjectJson p = projects.get(id);
        if (p == null) throw new Failure(404, "Project not found");
        return p;
    }

    private static ProjectJson owned(Account me, ProjectJson p) throws Failure {
        if (!me.moderator && p.user_id != me.id) throw new Failure(403, "Forbidden");
        return p;
    }

    private Object upload(Account me, Map<String, String> params) throws Failure {
        String name = params.get("name"), desc = params.get("desc"), type = params.get("projectType"), file = params.get("filePath");
        if (blank(name) || blank(desc) || blank(type) || blank(file)) throw new Failure(400, UPLOAD_ERROR);
        LocalDate expires = date(params.get("expireDate"), UPLOAD_ERROR);
        for (ProjectJson p : projects.values()) {
            if (p.user_id == me.id && !p.status.equals("declined") && p.name.equals(name)) {
                throw new Failure(400, "Project is already exists");
            }
        }
        ProjectJson p = new ProjectJson();
        p.id = nextProjectId++;
        p.user_id = me.id;
        p.name = name;
        p.description = desc;
        p.file_path = file;
        p.expires = expires;
        p.expire_date = expires.getDayOfMonth() + "." + expires.getMonthValue() + "." + expires.getYear();
        p.status = "processing";
        p.project_type = type;
        projects.put(p.id, p);
        return message("Project uploaded");
    }

    private static Object restore(ProjectJson p) throws Failure {
        if (!p.status.equals("expired")) throw new Failure(400, "Project is not expired");
        p.status = "processing";
        return message("Project restored");
    }

    private static Object review(ProjectJson p, String status, String reply) throws Failure {
        if (!p.status.equals("processing")) throw new Failure(400, "Project is not waiting for review");
        p.status = status;
        return message(reply);
    }

    private static Object action(ProjectJson p, String action) throws Failure {
        if (!"start".equals(action) && !"stop".equals(action)) throw new Failure(400, "Unknown action");
        if (!p.status.equals("active") && !p.status.equals("stopped")) throw new Failure(400, "Project is not running");
        boolean start = action.equals("start");
        p.status = start ? "active" : "stopped";
        return message(start ? "Project activated" : "Project stopped");
    }
}
