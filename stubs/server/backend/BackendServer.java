// Stand-in for the app's backend (every path DataLoader calls under SERVER_BASE_URL: /jsoncombinations,
// /jsonusers, /jsonfilms, /jsondevelopers, /images) and for the FilmDev recipe API (GET /api/recipe/{id}):
// one small HTTP server on loopback, written from DataLoader's calls and the response classes the app
// reads. State lives in memory, seeded from seed.json beside this class; every answer is computed from it.
// Success answers carry responseCode 1000, failures another code and a message (see the ERR_ constants).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    public static final int OK = 1000;
    public static final int ERR_MISSING_FIELD = 1001;
    public static final int ERR_SESSION = 1002;
    public static final int ERR_CREDENTIALS = 1003;
    public static final int ERR_UNKNOWN_ID = 1004;
    public static final int ERR_NOT_OWNER = 1005;
    public static final int ERR_TAKEN = 1006;

    private static final String PRIVACY_POLICY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy policy</title></head>"
            + "<body><h1>Privacy policy</h1><p>We keep your username, e-mail address, the combinations, reviews and "
            + "favourites you save, and your profile photo, to show them in the app.</p><p>Your e-mail address and real "
            + "name are shown to others only if you choose so in your profile. You can change or remove your data "
            + "from your profile at any time.</p></body></html>";

    // ---- state, filled by Gson from seed.json; public so tests can read what a request changed ----

    public static class Brand { public Integer brand_id; public String name; }
    public static class Film { public Integer film_id; public Integer brand_id; public Brand brand; public String name; public Integer sensibility; }
    public static class Developer { public Integer developer_id; public Integer brand_id; public Brand brand; public String name; }
    public static class User {
        public Integer user_id, show_email, show_real_name;
        public String username, email, password, name, surname, website, thumb_filename;
        public Date registration_date;
    }
    public static class AgitationParameters { public Integer initial, number, duration, repeat; }
    public static class Combination {
        public Integer combination_id, film_id, developer_id, creator_user_id, sensibility, time, visible, views_count, used_count;
        public String film_size, dilution, agitation_type, notes, zone_system_indication;
        public Float temperature;
        public AgitationParameters agitation_parameters;
        public Date creation_data;
    }
    public static class Comment { public Integer combination_id, user_id; public String comment; public Float rate; public Date creation_data; }
    public static class Favorite { public Integer user_id, combination_id; }
    /** A film or developer someone asked to add. */
    public static class NewItemRequest { public String email, name; public Date request_date; }

    public static class State {
        public List<Brand> brands = new ArrayList<>();
        public List<Film> films = new ArrayList<>();
        public List<Developer> developers = new ArrayList<>();
        public List<User> users = new ArrayList<>();
        public List<Combination> combinations = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
        public List<Favorite> favorites = new ArrayList<>();
        /** FilmDev recipes, kept as the JSON objects the API answers inside {"recipe": ...}. */
        public List<JsonObject> recipes = new ArrayList<>();
        /** session cypher -> user id */
        public Map<String, Integer> sessions = new HashMap<>();
        public List<NewItemRequest> film_requests = new ArrayList<>();
        public List<NewItemRequest> developer_requests = new ArrayList<>();
        /** uploaded profile images by file name; left out of snapshot() */
        public transient Map<String, byte[]> images = new HashMap<>();
    }

    private static class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private final SecureRandom random = new SecureRandom();
    private final State state;
    private final HttpServer http;

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            state = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class);
        }
        state.images = new HashMap<>();
        for (Film f : state.films) f.brand = brand(f.brand_id);
        for (Developer d : state.developers) d.brand = brand(d.brand_id);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT", the value for SERVER_BASE_URL and FILMDEV_BASE_URL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live state; read it after the app's requests are answered. */
    public synchronized State state() {
        return state;
    }

    /** The state as JSON (dates as yyyy-MM-dd HH:mm:ss, images left out). */
    public synchronized String snapshot() {
        return gson.toJson(state);
    }

    public synchronized User user(Integer id) {
        for (User u : state.users) if (u.user_id.equals(id)) return u;
        return null;
    }

    public synchronized Combination combination(Integer id) {
        for (Combination c : state.combinations) if (c.combination_id.equals(id)) return c;
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            byte[][] file = new byte[1][];
            readParams(ex, p, file);
            synchronized (this) {
                if (path.startsWith("/api/recipe/")) {
                    JsonObject recipe = recipe(path.substring("/api/recipe/".length()));
                    if (recipe == null) {
                        send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"recipe not found\"}");
                    } else {
                        JsonObject answer = new JsonObject();
                        answer.add("recipe", recipe);
                        send(ex, 200, "application/json; charset=utf-8", answer.toString());
                    }
                } else if (path.equals("/images/profilethumb")) {
                    byte[] image = p.get("img") == null ? null : state.images.get(p.get("img"));
                    if (image == null) send(ex, 404, "text/plain; charset=utf-8", "image not found");
                    else send(ex, 200, "image/jpeg", image);
                } else if (path.equals("/jsonusers/privacypolicy")) {
                    send(ex, 200, "text/html; charset=utf-8", PRIVACY_POLICY);
                } else {
                    Map<String, Object> answer;
                    try {
                        answer = route(path, p, file[0]);
                    } catch (ApiError e) {
                        answer = new LinkedHashMap<>();
                        answer.put("responseCode", e.code);
                        answer.put("responseMessage", e.getMessage());
                    }
                    if (answer == null) send(ex, 404, "text/plain; charset=utf-8", "no such path: " + path);
                    else send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string and body (form-urlencoded or multipart/form-data) into p; a multipart file part into file[0]. */
    private static void readParams(HttpExchange ex, Map<String, String> p, byte[][] file) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersStart = start + boundary.length + 2;
                int next = indexOf(body, boundary, headersStart);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) break;
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = headerValue(headers, "name");
                if (headerValue(headers, "filename") != null) file[0] = content;
                else if (name != null) p.put(name, new String(content, StandardCharsets.UTF_8));
                start = next;
            }
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void decodeForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Answers a backend path with a map Gson writes out, or null for an unknown path. */
    private Map<String, Object> route(String path, Map<String, String> p, byte[] file) {
        switch (path) {
            case "/jsoncombinations/list": return listCombinations(p);
            case "/jsoncombinations/listfavorites": return listFavorites(p);
            case "/jsoncombinations/listrecents": return listRecents(p);
            case "/jsoncombinations/save": return saveCombination(p);
            case "/jsoncombinations/delete": return deleteCombination(p);
            case "/jsoncombinations/ratereview": return rateReview(p);
            case "/jsoncombinations/deleteratereview": return deleteRateReview(p);
            case "/jsoncombinations/incrementviewscounter": return incrementCounter(p, true);
            case "/jsoncombinations/incrementusedcounter": return incrementCounter(p, false);
            case "/jsoncombinations/setunsetfavorite": return setUnsetFavorite(p);
            case "/jsoncombinations/fulldetail": return fullDetail(p);
            case "/jsoncombinations/listcomments": return listComments(p);
            case "/jsonusers/login": return login(p);
            case "/jsonusers/register": return register(p);
            case "/jsonusers/forgotpassword": return forgotPassword(p);
            case "/jsonusers/verify": return loginData(session(p), p.get("c"));
            case "/jsonusers/logout": session(p); state.sessions.remove(p.get("c")); return ok();
            case "/jsonusers/changepassword": return changePassword(p);
            case "/jsonusers/loadpublic": return ok("user", publicUser(existingUser(requiredInt(p, "u"))));
            case "/jsonusers/loadprivate": return ok("user", privateUser(session(p)));
            case "/jsonusers/save": return saveUser(p);
            case "/jsonfilms/list": return ok("films", state.films);
            case "/jsonfilms/requestnew": return requestNew(state.film_requests, p.get("e"), required(p, "fn"));
            case "/jsondevelopers/list": return ok("developers", state.developers);
            case "/jsondevelopers/requestnew": return requestNew(state.developer_requests, p.get("e"), required(p, "dn"));
            case "/images/uploadprofile": return uploadProfile(p, file);
            default: return null;
        }
    }

    // ---- combinations ----

    private Map<String, Object> listCombinations(Map<String, String> p) {
        User viewer = optionalSession(p);
        Integer creator = optionalInt(p, "cu", null);
        List<Object> list = new ArrayList<>();
        for (Combination c : state.combinations) {
            if (creator != null && !creator.equals(c.creator_user_id)) continue;
            if (readable(c, viewer)) list.add(combinationJson(c, viewer));
        }
        return ok("combinations", list);
    }

    private Map<String, Object> listFavorites(Map<String, String> p) {
        User viewer = session(p);
        List<Object> list = new ArrayList<>();
        for (Combination c : state.combinations) {
            if (isFavorite(viewer.user_id, c.combination_id) && readable(c, viewer)) list.add(combinationJson(c, viewer));
        }
        return ok("combinations", list);
    }

    private Map<String, Object> listRecents(Map<String, String> p) {
        int limit = requiredInt(p, "l");
        int offset = requiredInt(p, "o");
        List<Combination> visible = new ArrayList<>();
        for (Combination c : state.combinations) if (readable(c, null)) visible.add(c);
        visible.sort(Comparator.comparing((Combination c) -> c.creation_data).thenComparing(c -> c.combination_id).reversed());
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < visible.size() && i < offset + limit; i++) page.add(combinationJson(visible.get(i), null));
        return ok("combinations", page, "total_count", visible.size());
    }

    private Map<String, Object> saveCombination(Map<String, String> p) {
        User user = session(p);
        Combination c;
        if (p.get("ci") != null) {
            c = existingCombination(requiredInt(p, "ci"));
            if (!user.user_id.equals(c.creator_user_id)) throw new ApiError(ERR_NOT_OWNER, "You can edit only your own combinations");
        } else {
            c = new Combination();
        }
        int filmId = requiredInt(p, "fi");
        int developerId = requiredInt(p, "di");
        String dilution = required(p, "dil");
        int time = requiredInt(p, "time");
        if (film(filmId) == null) throw new ApiError(ERR_UNKNOWN_ID, "Unknown film");
        if (developer(developerId) == null) throw new ApiError(ERR_UNKNOWN_ID, "Unknown developer");
        float temperature;
        try {
            temperature = Float.parseFloat(required(p, "t"));
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_MISSING_FIELD, "Invalid field: t");
        }
        if (c.combination_id == null) {
            int id = 0;
            for (Combination other : state.combinations) id = Math.max(id, other.combination_id);
            c.combination_id = id + 1;
            c.creator_user_id = user.user_id;
            c.views_count = 0;
            c.used_count = 0;
            c.creation_data = new Date();
            state.combinations.add(c);
        }
        c.film_id = filmId;
        c.developer_id = developerId;
        c.dilution = dilution;
        c.time = time;
        c.temperature = temperature;
        c.film_size = p.get("ff");
        c.sensibility = optionalInt(p, "fei", 0);
        c.agitation_type = p.get("a");
        c.notes = p.get("n");
        c.visible = optionalInt(p, "p", 1);
        c.zone_system_indication = p.get("zsi");
        c.agitation_parameters = null;
        if (p.containsKey("ar") || p.containsKey("ai") || p.containsKey("an") || p.containsKey("ad")) {
            c.agitation_parameters = new AgitationParameters();
            c.agitation_parameters.repeat = optionalInt(p, "ar", null);
            c.agitation_parameters.initial = optionalInt(p, "ai", null);
            c.agitation_parameters.number = optionalInt(p, "an", null);
            c.agitation_parameters.duration = optionalInt(p, "ad", null);
        }
        return ok("id", c.combination_id);
    }

    private Map<String, Object> deleteCombination(Map<String, String> p) {
        User user = session(p);
        Combination c = existingCombination(requiredInt(p, "ci"));
        if (!user.user_id.equals(c.creator_user_id)) throw new ApiError(ERR_NOT_OWNER, "You can delete only your own combinations");
        state.combinations.remove(c);
        state.comments.removeIf(cm -> cm.combination_id.equals(c.combination_id));
        state.favorites.removeIf(f -> f.combination_id.equals(c.combination_id));
        return ok();
    }

    private Map<String, Object> rateReview(Map<String, String> p) {
        User user = session(p);
        Combination c = existingCombination(requiredInt(p, "ci"));
        float rate;
        try {
            rate = Float.parseFloat(required(p, "r"));
        } catch (NumberFormatException e) {
            rate = -1;
        }
        if (rate <= 0 || rate > 5) throw new ApiError(ERR_MISSING_FIELD, "The rating must be between 0.5 and 5");
        Comment comment = comment(c.combination_id, user.user_id);
        if (comment == null) {
            comment = new Comment();
            comment.combination_id = c.combination_id;
            comment.user_id = user.user_id;
            state.comments.add(comment);
        }
        comment.rate = rate;
        comment.comment = p.get("t") == null ? "" : p.get("t");
        comment.creation_data = new Date();
        return ok("rate", averageRate(c.combination_id));
    }

    private Map<String, Object> deleteRateReview(Map<String, String> p) {
        User user = session(p);
        Combination c = existingCombination(requiredInt(p, "ci"));
        Comment comment = comment(c.combination_id, user.user_id);
        if (comment == null) throw new ApiError(ERR_UNKNOWN_ID, "You have not reviewed this combination");
        state.comments.remove(comment);
        return ok("rate", averageRate(c.combination_id));
    }

    private Map<String, Object> incrementCounter(Map<String, String> p, boolean views) {
        Combination c = existingCombination(requiredInt(p, "ci"));
        if (views) c.views_count++;
        else c.used_count++;
        return ok("views_count", c.views_count, "used_count", c.used_count);
    }

    private Map<String, Object> setUnsetFavorite(Map<String, String> p) {
        User user = session(p);
        Combination c = existingCombination(requiredInt(p, "ci"));
        boolean wasFavorite = isFavorite(user.user_id, c.combination_id);
        if (wasFavorite) {
            state.favorites.removeIf(f -> f.user_id.equals(user.user_id) && f.combination_id.equals(c.combination_id));
        } else {
            Favorite f = new Favorite();
            f.user_id = user.user_id;
            f.combination_id = c.combination_id;
            state.favorites.add(f);
        }
        return ok("favorite", wasFavorite ? 0 : 1, "favorites_count", favoritesCount(c.combination_id));
    }

    private Map<String, Object> fullDetail(Map<String, String> p) {
        User viewer = optionalSession(p);
        Combination c = existingCombination(requiredInt(p, "ci"));
        if (!readable(c, viewer)) throw new ApiError(ERR_UNKNOWN_ID, "Unknown combination");
        List<Comment> comments = commentsOf(c.combination_id, null);
        return ok("combination", combinationJson(c, viewer), "comments", page(comments, p), "comments_count", comments.size());
    }

    private Map<String, Object> listComments(Map<String, String> p) {
        Integer combinationId = optionalInt(p, "ci", null);
        Integer userId = optionalInt(p, "cu", null);
        if (combinationId == null && userId == null) throw new ApiError(ERR_MISSING_FIELD, "Missing field: ci or cu");
        if (combinationId != null) existingCombination(combinationId);
        if (userId != null) existingUser(userId);
        List<Comment> comments = commentsOf(combinationId, userId);
        return ok("comments", page(comments, p), "comments_count", comments.size());
    }

    // ---- users ----

    private Map<String, Object> login(Map<String, String> p) {
        String email = required(p, "email");
        String password = required(p, "password");
        for (User u : state.users) {
            if (u.email.equalsIgnoreCase(email) && u.password.equals(password)) return loginData(u, newSession(u));
        }
        throw new ApiError(ERR_CREDENTIALS, "Wrong e-mail or password");
    }

    private Map<String, Object> register(Map<String, String> p) {
        User u = new User();
        u.username = required(p, "username");
        u.email = required(p, "email");
        u.password = required(p, "password");
        checkFree(u.username, u.email, null);
        int id = 0;
        for (User other : state.users) id = Math.max(id, other.user_id);
        u.user_id = id + 1;
        u.show_email = 0;
        u.show_real_name = 0;
        u.registration_date = new Date();
        state.users.add(u);
        return loginData(u, newSession(u));
    }

    /** A known e-mail gets a new random password (what a real backend would mail). */
    private Map<String, Object> forgotPassword(Map<String, String> p) {
        String email = required(p, "email");
        for (User u : state.users) {
            if (u.email.equalsIgnoreCase(email)) {
                u.password = randomHex(4);
                return ok();
            }
        }
        throw new ApiError(ERR_UNKNOWN_ID, "No user with this e-mail");
    }

    private Map<String, Object> changePassword(Map<String, String> p) {
        User u = session(p);
        String old = required(p, "o");
        String replacement = required(p, "n");
        if (!u.password.equals(old)) throw new ApiError(ERR_CREDENTIALS, "The old password is wrong");
        u.password = replacement;
        return ok();
    }

    private Map<String, Object> saveUser(Map<String, String> p) {
        User u = session(p);
        String username = required(p, "un");
        String email = required(p, "e");
        checkFree(username, email, u);
        u.username = username;
        u.email = email;
        u.show_email = optionalInt(p, "se", 0);
        u.show_real_name = optionalInt(p, "sn", 0);
        if (p.containsKey("n")) u.name = p.get("n");
        if (p.containsKey("s")) u.surname = p.get("s");
        u.website = p.get("ws");
        return ok("user", privateUser(u));
    }

    private Map<String, Object> uploadProfile(Map<String, String> p, byte[] image) {
        User u = session(p);
        if (image == null || image.length == 0) throw new ApiError(ERR_MISSING_FIELD, "Missing field: image");
        String name = "u" + u.user_id + "_" + randomHex(6) + ".jpg";
        state.images.put(name, image);
        u.thumb_filename = name;
        return ok("img_name", name);
    }

    private Map<String, Object> requestNew(List<NewItemRequest> requests, String email, String name) {
        NewItemRequest r = new NewItemRequest();
        r.email = email;
        r.name = name;
        r.request_date = new Date();
        requests.add(r);
        return ok();
    }

    private void checkFree(String username, String email, User self) {
        for (User other : state.users) {
            if (other == self) continue;
            if (other.username.equalsIgnoreCase(username)) throw new ApiError(ERR_TAKEN, "This username is already taken");
            if (other.email.equalsIgnoreCase(email)) throw new ApiError(ERR_TAKEN, "This e-mail is already registered");
        }
    }

    private String newSession(User u) {
        String cypher = randomHex(16);
        state.sessions.put(cypher, u.user_id);
        return cypher;
    }

    /** The logged user for u and c, or ERR_SESSION. */
    private User session(Map<String, String> p) {
        Integer id = p.get("c") == null ? null : state.sessions.get(p.get("c"));
        if (id == null || !String.valueOf(id).equals(p.get("u"))) throw new ApiError(ERR_SESSION, "Invalid session, please log in again");
        return user(id);
    }

    /** The logged user when u and c make a valid session, else null (an anonymous caller). */
    private User optionalSession(Map<String, String> p) {
        try {
            return session(p);
        } catch (ApiError e) {
            return null;
        }
    }

    // ---- JSON shapes, field names as the app's beans read them ----

    private Map<String, Object> loginData(User u, String cypher) {
        return ok("user_id", u.user_id, "username", u.username, "email", u.email, "session_cookie", cypher,
                "thumb_filename", u.thumb_filename);
    }

    private Map<String, Object> combinationJson(Combination c, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("combination_id", c.combination_id);
        m.put("film", film(c.film_id));
        m.put("developer", developer(c.developer_id));
        m.put("film_size", c.film_size);
        m.put("sensibility", c.sensibility);
        m.put("dilution", c.dilution);
        m.put("temperature", c.temperature);
        m.put("agitation_type", c.agitation_type);
        m.put("agitation_parameters", c.agitation_parameters);
        m.put("time", c.time);
        m.put("notes", c.notes);
        m.put("rate", averageRate(c.combination_id));
        m.put("creator_user_id", c.creator_user_id);
        m.put("visible", c.visible);
        User creator = c.creator_user_id == null ? null : user(c.creator_user_id);
        if (creator != null) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("user_id", creator.user_id);
            user.put("username", creator.username);
            user.put("thumb_filename", creator.thumb_filename);
            m.put("user", user);
        }
        if (viewer != null) m.put("favorite", isFavorite(viewer.user_id, c.combination_id) ? 1 : 0);
        m.put("favorites_count", favoritesCount(c.combination_id));
        m.put("views_count", c.views_count);
        m.put("used_count", c.used_count);
        m.put("share_link", url() + "/combinations/" + c.combination_id);
        m.put("creation_data", c.creation_data);
        m.put("zone_system_indication", c.zone_system_indication);
        return m;
    }

    private Map<String, Object> commentJson(Comment cm) {
        User u = user(cm.user_id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("combination_id", cm.combination_id);
        m.put("user_id", cm.user_id);
        m.put("username", u == null ? null : u.username);
        m.put("user_thumb_filename", u == null ? null : u.thumb_filename);
        m.put("comment", cm.comment);
        m.put("rate", cm.rate);
        m.put("creation_data", cm.creation_data);
        return m;
    }

    /** Public profile: e-mail and real name only when the user shows them; counts of public combinations and reviews. */
    private Map<String, Object> publicUser(User u) {
        int combinations = 0;
        for (Combination c : state.combinations) if (u.user_id.equals(c.creator_user_id) && readable(c, null)) combinations++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.user_id);
        m.put("username", u.username);
        if (Integer.valueOf(1).equals(u.show_email)) m.put("email", u.email);
        if (Integer.valueOf(1).equals(u.show_real_name)) {
            m.put("name", u.name);
            m.put("surname", u.surname);
        }
        m.put("website", u.website);
        m.put("thumb_filename", u.thumb_filename);
        m.put("registration_date", u.registration_date);
        m.put("comments_count", commentsOf(null, u.user_id).size());
        m.put("combinations_count", combinations);
        return m;
    }

    private Map<String, Object> privateUser(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.user_id);
        m.put("username", u.username);
        m.put("email", u.email);
        m.put("show_email", u.show_email);
        m.put("name", u.name);
        m.put("surname", u.surname);
        m.put("show_real_name", u.show_real_name);
        m.put("website", u.website);
        m.put("thumb_filename", u.thumb_filename);
        m.put("registration_date", u.registration_date);
        return m;
    }

    /** responseCode 1000 followed by the given key/value pairs. */
    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responseCode", OK);
        m.put("responseMessage", "OK");
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    // ---- lookups over the state ----

    private Brand brand(Integer id) {
        for (Brand b : state.brands) if (b.brand_id.equals(id)) return b;
        return null;
    }

    private Film film(Integer id) {
        for (Film f : state.films) if (f.film_id.equals(id)) return f;
        return null;
    }

    private Developer developer(Integer id) {
        for (Developer d : state.developers) if (d.developer_id.equals(id)) return d;
        return null;
    }

    private JsonObject recipe(String id) {
        for (JsonObject r : state.recipes) if (r.get("id").getAsString().equals(id)) return r;
        return null;
    }

    private User existingUser(int id) {
        User u = user(id);
        if (u == null) throw new ApiError(ERR_UNKNOWN_ID, "Unknown user");
        return u;
    }

    private Combination existingCombination(int id) {
        Combination c = combination(id);
        if (c == null) throw new ApiError(ERR_UNKNOWN_ID, "Unknown combination");
        return c;
    }

    /** Public combinations are readable by all, private ones by their creator only. */
    private static boolean readable(Combination c, User viewer) {
        return Integer.valueOf(1).equals(c.visible) || (viewer != null && viewer.user_id.equals(c.creator_user_id));
    }

    private boolean isFavorite(Integer userId, Integer combinationId) {
        for (Favorite f : state.favorites) if (f.user_id.equals(userId) && f.combination_id.equals(combinationId)) return true;
        return false;
    }

    private int favoritesCount(Integer combinationId) {
        int n = 0;
        for (Favorite f : state.favorites) if (f.combination_id.equals(combinationId)) n++;
        return n;
    }

    private Comment comment(Integer combinationId, Integer userId) {
        for (Comment cm : state.comments) if (cm.combination_id.equals(combinationId) && cm.user_id.equals(userId)) return cm;
        return null;
    }

    /** Reviews of a combination and/or by a user (null = any), newest first. */
    private List<Comment> commentsOf(Integer combinationId, Integer userId) {
        List<Comment> list = new ArrayList<>();
        for (Comment cm : state.comments) {
            if ((combinationId == null || cm.combination_id.equals(combinationId)) && (userId == null || cm.user_id.equals(userId))) list.add(cm);
        }
        list.sort(Comparator.comparing((Comment cm) -> cm.creation_data).reversed());
        return list;
    }

    /** The si/co page (start index, count; "null" or absent = from 0 / all) of the comments, as JSON. */
    private List<Object> page(List<Comment> comments, Map<String, String> p) {
        int start = optionalInt(p, "si", 0);
        int count = optionalInt(p, "co", Integer.MAX_VALUE);
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(start, 0); i < comments.size() && i - start < count; i++) out.add(commentJson(comments.get(i)));
        return out;
    }

    private Float averageRate(Integer combinationId) {
        float sum = 0;
        int n = 0;
        for (Comment cm : state.comments) {
            if (cm.combination_id.equals(combinationId) && cm.rate != null) {
                sum += cm.rate;
                n++;
            }
        }
        return n == 0 ? null : sum / n;
    }

    // ---- parameters ----

    private static String required(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty() || v.equals("null")) throw new ApiError(ERR_MISSING_FIELD, "Missing field: " + key);
        return v;
    }

    private static int requiredInt(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(required(p, key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_MISSING_FIELD, "Invalid field: " + key);
        }
    }

    private static Integer optionalInt(Map<String, String> p, String key, Integer fallback) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty() || v.equals("null")) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_MISSING_FIELD, "Invalid field: " + key);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
