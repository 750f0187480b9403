/*
 * The replacement for the app's REST server, for local runs and tests: the in-memory model (users,
 * tokens, devices, companies, threads with offers and talks, comments with reviews, media, cars,
 * friendships, blocks, bookmarks), the seed catalogues and the WSSE tokens. ApiServer serialises all
 * access to one Store, so nothing here is synchronised.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final class User {
        int id;
        String username, name, email, password, secret, avatar, background;
        boolean notifyAnswer = true, notifyFriendship = true, notifyFriendSos = true, notifyHelp = true;
        List<String> lang = new ArrayList<>();
        /** The company this account is (company accounts only). */
        Company company;
        /** The company this user works for, with the position. */
        Company employer;
        String position;
        Set<Integer> threadBookmarks = new LinkedHashSet<>();
        Set<Integer> companyBookmarks = new LinkedHashSet<>();
    }

    static final class Company {
        int id;
        User owner;
        String slug, title, emailInfo = "", phone = "", site = "", description = "", location = "";
        Double lat, lng;
        int distance;
        boolean notifySos = true, notifyRepair = true;
        List<Integer> categories = new ArrayList<>();
    }

    /** A thread (sos, repair, general), an offer (main set) or a talk (members set). */
    static final class Topic {
        int id;
        String type;
        User author;
        String title = "", content = "", location;
        long created, lastActivity;
        Double lat, lng;
        Integer category, brand, model, series;
        Car car;
        List<Integer> visibilities = new ArrayList<>();
        boolean commentable = true, toCity;
        Topic main;
        List<Media> media = new ArrayList<>();
        Set<Integer> abusers = new HashSet<>();
        boolean group;
        List<User> members = new ArrayList<>();
        /** Talk member id -> id of the last comment read (0 = the opening message read, absent = unread). */
        Map<Integer, Integer> readMarks = new HashMap<>();

        boolean isTalk() {
            return type.equals("talk");
        }
    }

    /** A thread comment, a talk message (topic set) or a company review (company set). */
    static final class Comment {
        int id;
        Topic topic;
        Company company;
        User author;
        String body = "", location;
        long created, updated;
        Double lat, lng;
        Integer rating;
        int status;
        List<Media> media = new ArrayList<>();
        /** User id -> 1 up, 2 down. */
        Map<Integer, Integer> votes = new HashMap<>();
        Set<Integer> abusers = new HashSet<>();
    }

    static final class Media {
        int id;
        String type, file, link;
        Topic topic;
        Comment comment;
    }

    static final class Car {
        int id;
        User owner;
        Integer brand, model, series;
        String description;
        List<CarImage> images = new ArrayList<>();
    }

    static final class CarImage {
        int id;
        String file;
        boolean cover;
    }

    static final class Device {
        String uid;
        User user;
        String lang, brands;
        Integer distance;
        Double lat, lng;
        boolean filter;
        Map<String, Boolean> flags = new LinkedHashMap<>();
    }

    static final class Token {
        String digest, nonce, created, login;
        User user;
    }

    static final class Friendship {
        User from, to;
        boolean accepted;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Media> media = new HashMap<>();
    final Map<Integer, Car> cars = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final List<Friendship> friendships = new ArrayList<>();
    /** "blocker:blocked" user id pairs. */
    final Set<String> blocks = new LinkedHashSet<>();
    /** "provider:token" -> user. */
    final Map<String, User> socials = new HashMap<>();

    final Map<Integer, JsonObject> brands = new LinkedHashMap<>(), models = new HashMap<>(), series = new HashMap<>();
    final JsonObject categories, pages;
    final String css;
    final Path uploads;
    private final SecureRandom random = new SecureRandom();
    private int lastId;
    private long clock;

    /**
     * The seed: stubs/server/seed.json from the working directory (the project root for mvn and the
     * README command), or the file named by -Dserver.seed, or server/seed.json on the class path.
     */
    static JsonObject loadSeed() throws IOException {
        Path file = Paths.get(System.getProperty("server.seed", "stubs/server/seed.json"));
        if (Files.isRegularFile(file))
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) throw new IOException("seed.json not found: run from the project root or set -Dserver.seed");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    Store(JsonObject seed) throws IOException {
        uploads = Files.createTempDirectory("api-server-uploads").toRealPath();
        for (JsonElement b : seed.getAsJsonArray("brands")) {
            JsonObject brand = b.getAsJsonObject();
            brands.put(brand.get("id").getAsInt(), brand);
            for (JsonElement m : brand.getAsJsonArray("models")) {
                JsonObject model = m.getAsJsonObject();
                model.addProperty("brand", brand.get("id").getAsInt());
                models.put(model.get("id").getAsInt(), model);
                for (JsonElement s : model.getAsJsonArray("series")) {
                    JsonObject ser = s.getAsJsonObject();
                    ser.addProperty("model", model.get("id").getAsInt());
                    series.put(ser.get("id").getAsInt(), ser);
                }
            }
        }
        categories = seed.getAsJsonObject("categories");
        pages = seed.getAsJsonObject("pages");
        css = seed.get("css").getAsString();
        for (JsonElement c : seed.getAsJsonArray("companies")) {
            JsonObject o = c.getAsJsonObject();
            Company company = new Company();
            company.id = nextId();
            company.slug = o.get("slug").getAsString();
            company.title = o.get("title").getAsString();
            company.emailInfo = str(o, "email_info");
            company.phone = str(o, "phone");
            company.site = str(o, "site");
            company.description = str(o, "description");
            company.location = str(o, "location");
            company.lat = o.has("latitude") ? o.get("latitude").getAsDouble() : null;
            company.lng = o.has("longitude") ? o.get("longitude").getAsDouble() : null;
            company.distance = o.has("distance") ? o.get("distance").getAsInt() : 0;
            for (JsonElement id : o.getAsJsonArray("categories")) company.categories.add(id.getAsInt());
            company.owner = addUser(company.slug, company.title, o.get("email").getAsString(), o.get("password").getAsString());
            company.owner.company = company;
            companies.put(company.id, company);
            for (JsonElement e : o.getAsJsonArray("employees")) {
                JsonObject eo = e.getAsJsonObject();
                User u = addUser(eo.get("username").getAsString(), eo.get("name").getAsString(),
                        eo.get("email").getAsString(), eo.get("password").getAsString());
                u.employer = company;
                u.position = str(eo, "position");
            }
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    int nextId() {
        return ++lastId;
    }

    /** Milliseconds, strictly increasing, so that "newest first" is well defined. */
    long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    User addUser(String username, String name, String email, String password) {
        User u = new User();
        u.id = nextId();
        u.username = username;
        u.name = name;
        u.email = email;
        u.password = password;
        u.secret = randomBase64(16);
        users.put(u.id, u);
        return u;
    }

    // ---- lookups ----

    /** A user by id; "0" is the signed-in user. Null when unknown. */
    User user(String id, User me) {
        if ("0".equals(id)) return me;
        Integer n = ApiServer.toInt(id);
        return n == null ? null : users.get(n);
    }

    User byUsername(String username) {
        for (User u : users.values())
            if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values())
            if (email != null && u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** Login by username or email. */
    User byLogin(String login) {
        if (login == null) return null;
        User u = byUsername(login);
        return u != null ? u : byEmail(login);
    }

    Company company(String slug) {
        for (Company c : companies.values())
            if (c.slug.equals(slug)) return c;
        return null;
    }

    Topic topic(String id) {
        Integer n = ApiServer.toInt(id);
        return n == null ? null : topics.get(n);
    }

    Comment comment(String id) {
        Integer n = ApiServer.toInt(id);
        return n == null ? null : comments.get(n);
    }

    Car car(String id) {
        Integer n = ApiServer.toInt(id);
        return n == null ? null : cars.get(n);
    }

    // ---- relations ----

    Friendship friendship(User a, User b) {
        if (a == null || b == null) return null;
        for (Friendship f : friendships)
            if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) return f;
        return null;
    }

    boolean friends(User a, User b) {
        Friendship f = friendship(a, b);
        return f != null && f.accepted;
    }

    List<User> friendsOf(User u) {
        List<User> out = new ArrayList<>();
        for (Friendship f : friendships)
            if (f.accepted && (f.from == u || f.to == u)) out.add(f.from == u ? f.to : f.from);
        return out;
    }

    boolean blocks(User blocker, User blocked) {
        return blocks.contains(blocker.id + ":" + blocked.id);
    }

    /**
     * Threads are visible to their author, and by their visibilities: 2 (or none) everyone, 3 the
     * author's friends, 1 company accounts and employees; 0 is the author only. Talks: members only.
     */
    boolean canSee(User viewer, Topic t) {
        if (t.isTalk()) return viewer != null && t.members.contains(viewer);
        if (t.type.equals("offer")) return true;
        if (viewer == t.author || t.visibilities.isEmpty() || t.visibilities.contains(2)) return true;
        if (viewer == null) return false;
        return (t.visibilities.contains(3) && friends(viewer, t.author))
                || (t.visibilities.contains(1) && (viewer.company != null || viewer.employer != null));
    }

    boolean canSee(User viewer, Comment c) {
        return c.topic == null || canSee(viewer, c.topic);
    }

    List<Comment> commentsOf(Topic t) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values())
            if (c.topic == t) out.add(c);
        return out;
    }

    Topic privateTalk(User a, User b) {
        for (Topic t : topics.values())
            if (t.isTalk() && !t.group && t.members.contains(a) && t.members.contains(b)) return t;
        return null;
    }

    /** Messages the member has not read: the opening message by someone else, then others' comments. */
    int unread(Topic talk, User u) {
        Integer mark = talk.readMarks.get(u.id);
        int n = mark == null && talk.author != u ? 1 : 0;
        for (Comment c : commentsOf(talk))
            if (c.author != u && (mark == null || c.id > mark)) n++;
        return n;
    }

    void markRead(Topic talk, User u) {
        int last = 0;
        for (Comment c : commentsOf(talk)) last = Math.max(last, c.id);
        talk.readMarks.put(u.id, last);
    }

    /** The device of a GCM uid; without a uid, one device per user (or one anonymous device). */
    Device device(String uid, User u) {
        String key = uid == null || uid.isEmpty() ? "user-" + (u == null ? 0 : u.id) : uid;
        return devices.computeIfAbsent(key, k -> {
            Device d = new Device();
            d.uid = uid;
            return d;
        });
    }

    // ---- catalogues ----

    /** A seed title: a string, or an object of titles by language code. */
    static String title(JsonElement t, String lang) {
        if (t.isJsonPrimitive()) return t.getAsString();
        JsonObject o = t.getAsJsonObject();
        if (o.has(lang)) return o.get(lang).getAsString();
        if (o.has("en")) return o.get("en").getAsString();
        return o.entrySet().iterator().next().getValue().getAsString();
    }

    /** A category of kind "repair", "general" or "company" as {id, title}, or null. */
    JsonObject category(String kind, Integer id, String lang) {
        if (id == null || !categories.has(kind)) return null;
        for (JsonElement e : categories.getAsJsonArray(kind)) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() == id) return ApiServer.obj("id", id, "title", title(c.get("title"), lang));
        }
        return null;
    }

    JsonArray categoryList(String kind, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : categories.getAsJsonArray(kind)) {
            JsonObject c = e.getAsJsonObject();
            out.add(ApiServer.obj("id", c.get("id").getAsInt(), "title", title(c.get("title"), lang)));
        }
        return out;
    }

    // ---- files ----

    /** Keeps an upload and returns its file name under /uploads/. */
    String saveFile(String original, byte[] data) throws IOException {
        String safe = original == null ? "file" : original.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        String name = nextId() + "_" + (safe.isEmpty() ? "file" : safe);
        Files.write(uploads.resolve(name), data);
        return name;
    }

    void dropUploads() {
        try (var files = Files.list(uploads)) {
            for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
            Files.deleteIfExists(uploads);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- WSSE ----

    /**
     * Issues the values the app keeps and replays in X-WSSE: nonce = base64(16 random bytes),
     * created = now (ISO 8601, UTC), digest = base64(sha1(nonce bytes + created + the user's secret)).
     * login is what the user typed (username or email): the app sends it back as Username.
     */
    Token issueToken(User u, String login) {
        Token t = new Token();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        t.nonce = Base64.getEncoder().encodeToString(nonce);
        t.created = ApiServer.time(System.currentTimeMillis()).replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2");
        t.digest = digest(nonce, t.created, u.secret);
        t.login = login;
        t.user = u;
        tokens.put(t.digest, t);
        return t;
    }

    private static final Pattern WSSE_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /**
     * The user of an X-WSSE header, or null. The triple must be one this server issued and not
     * revoked, its digest must check against the user's secret, and Username must be the user's
     * username, current email, or the login the token was issued for. No nonce reuse or age check:
     * the app replays the same values until the next login.
     */
    User authenticate(String header) {
        if (header == null) return null;
        Map<String, String> f = new HashMap<>();
        Matcher m = WSSE_FIELD.matcher(header);
        while (m.find()) f.put(m.group(1), m.group(2));
        Token t = tokens.get(f.get("PasswordDigest"));
        if (t == null || !t.nonce.equals(f.get("Nonce")) || !t.created.equals(f.get("Created"))) return null;
        try {
            if (!t.digest.equals(digest(Base64.getDecoder().decode(t.nonce), t.created, t.user.secret))) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        String name = f.get("Username");
        boolean known = name != null && (name.equalsIgnoreCase(t.user.username) || name.equalsIgnoreCase(t.user.email)
                || name.equalsIgnoreCase(t.login));
        return known && users.containsKey(t.user.id) ? t.user : null;
    }

    /** The token of an X-WSSE header (for logout). */
    Token token(String header) {
        if (header == null) return null;
        Matcher m = Pattern.compile("PasswordDigest=\"([^\"]*)\"").matcher(header);
        return m.find() ? tokens.get(m.group(1)) : null;
    }

    private static String digest(byte[] nonce, String created, String secret) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(secret.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomBase64(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }
}
