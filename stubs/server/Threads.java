/*
 * The replacement for the app's REST server, for local runs and tests: threads of the three kinds
 * (sos, repair, general) with their list filters, comments, offers, votes, abuse reports, media
 * uploads, the map, and search by text and by hashtag.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.ApiServer.Fail;
import static server.ApiServer.Req;
import static server.ApiServer.arr;
import static server.ApiServer.empty;
import static server.ApiServer.obj;
import static server.ApiServer.on;
import static server.ApiServer.toDouble;
import static server.ApiServer.toInt;
import static server.ApiServer.truthy;

final class Threads {

    static final List<String> KINDS = List.of("sos", "repair", "general");

    private Threads() {
    }

    static void register() {
        on("GET", "/threads/map", Threads::map);
        on("GET", "/threads/{type}/list", Threads::list);
        on("POST", "/threads", Threads::create);
        on("GET", "/threads/{id}", q -> q.json(200, q.v.thread(thread(q, q.p("id")))));
        on("PATCH", "/threads/{id}", q -> {
            Store.Topic t = thread(q, q.p("id"));
            own(q, t.author, t);
            if (t.type.equals("offer")) setOffer(q, t);
            else setThread(q, t);
            q.ok();
        });
        on("GET", "/threads/{id}/comments", q -> q.json(200, q.page("comments", q.store.commentsOf(thread(q, q.p("id"))), q.v::comment)));
        on("POST", "/threads/{id}/comments", Threads::addComment);
        on("PATCH", "/threads/{id}/comments/{comment}", q -> {
            Store.Comment c = q.store.comment(q.p("comment"));
            if (c == null || c.topic != thread(q, q.p("id"))) throw new Fail(404, "Comment not found");
            own(q, c.author, c);
            setComment(q, c);
            c.updated = q.store.now();
            q.ok();
        });
        on("GET", "/threads/{id}/offers", q -> q.json(200, arr(offers(q, thread(q, q.p("id"))), q.v::thread)));
        on("POST", "/threads/{id}/offers", Threads::addOffer);
        on("PATCH", "/threads/{thread}/offers/{id}", q -> {
            Store.Topic o = thread(q, q.p("id"));
            if (o.main == null || !String.valueOf(o.main.id).equals(q.p("thread"))) throw new Fail(404, "Offer not found");
            setOffer(q, own(q, o.author, o));
            q.ok();
        });
        on("POST", "/threads/{id}/abuse", q -> abuse(q, thread(q, q.p("id")).abusers));
        on("POST", "/threads/{id}/media/{kind}", q -> {
            Store.Topic t = q.store.topic(q.p("id"));
            if (t == null || !q.store.canSee(q.me, t)) throw new Fail(404, "Thread not found");
            own(q, t.author, t).media.add(upload(q, t, null));
            q.created(t.media.get(t.media.size() - 1).id);
        });
        on("GET", "/comments/{id}", q -> q.json(200, q.v.comment(comment(q))));
        on("POST", "/comments/{id}/abuse", q -> abuse(q, comment(q).abusers));
        on("POST", "/comments/{id}/votes", q -> {
            Store.Comment c = comment(q);
            String d = q.str("direction");
            if (!"up".equals(d) && !"down".equals(d)) throw new Fail(400, "The direction must be up or down.");
            c.votes.put(q.need().id, d.equals("up") ? 1 : 2);
            q.ok();
        });
        on("POST", "/comments/{id}/media/{kind}", q -> {
            Store.Comment c = own(q, comment(q).author, comment(q));
            c.media.add(upload(q, null, c));
            q.created(c.media.get(c.media.size() - 1).id);
        });
        on("DELETE", "/media/{id}", q -> {
            Store.Media m = q.store.media.get(toInt(q.p("id")));
            if (m == null) throw new Fail(404, "Media not found");
            own(q, m.topic != null ? m.topic.author : m.comment.author, m);
            if (m.topic != null) m.topic.media.remove(m);
            else m.comment.media.remove(m);
            q.store.media.remove(m.id);
            q.ok();
        });
        on("GET", "/searches/threads", q -> searchThreads(q, text(q.str("query")), true));
        on("GET", "/searches/comments", q -> searchComments(q, text(q.str("query"))));
        on("GET", "/searches/users", Threads::searchUsers);
        on("GET", "/hashes/threads", q -> searchThreads(q, tag(q.str("tag")), false));
        on("GET", "/hashes/comments", q -> searchComments(q, tag(q.str("tag"))));
    }

    /** A thread or offer (not a talk) the viewer may see, or 404. */
    static Store.Topic thread(Req q, String id) {
        Store.Topic t = q.store.topic(id);
        if (t == null || t.isTalk() || !q.store.canSee(q.me, t)) throw new Fail(404, "Thread not found");
        return t;
    }

    private static Store.Comment comment(Req q) {
        Store.Comment c = q.store.comment(q.p("id"));
        if (c == null || !q.store.canSee(q.me, c)) throw new Fail(404, "Comment not found");
        return c;
    }

    /** The thing, if the signed-in user is its author; else 401 or 403. */
    static <T> T own(Req q, Store.User author, T thing) {
        if (q.need() != author) throw new Fail(403, "Only the author may do this.");
        return thing;
    }

    private static void abuse(Req q, java.util.Set<Integer> abusers) {
        if (!abusers.add(q.need().id)) throw new Fail(400, "You have already reported this.");
        q.ok();
    }

    private static List<Store.Topic> offers(Req q, Store.Topic main) {
        List<Store.Topic> out = new ArrayList<>();
        for (Store.Topic t : q.store.topics.values())
            if (t.main == main) out.add(t);
        return out;
    }

    // ---- lists ----

    /**
     * {type} sos, repair or general, newest first. Filters: own=true (my threads), time=day|days|week
     * (1, 3, 7 days), latitude+longitude+distance (km), brands[] (the car's brand), categories[].
     */
    private static void list(Req q) {
        String type = q.p("type");
        if (!KINDS.contains(type)) throw new Fail(404, "Unknown thread type");
        boolean own = truthy(q.str("own"));
        long days = "day".equals(q.str("time")) ? 1 : "days".equals(q.str("time")) ? 3 : "week".equals(q.str("time")) ? 7 : 0;
        Double lat = toDouble(q.str("latitude")), lng = toDouble(q.str("longitude")), distance = toDouble(q.str("distance"));
        List<String> brands = q.list("brands"), cats = q.list("categories");
        List<Store.Topic> out = new ArrayList<>();
        for (Store.Topic t : q.store.topics.values()) {
            if (!t.type.equals(type) || !q.store.canSee(q.me, t)) continue;
            if (own && (q.me == null || t.author != q.me)) continue;
            if (days > 0 && t.created < System.currentTimeMillis() - days * 86400000L) continue;
            if (lat != null && lng != null && distance != null
                    && (t.lat == null || t.lng == null || km(lat, lng, t.lat, t.lng) > distance)) continue;
            Integer brand = t.car != null ? t.car.brand : t.brand;
            if (!brands.isEmpty() && (brand == null || !brands.contains(String.valueOf(brand)))) continue;
            if (!cats.isEmpty() && (t.category == null || !cats.contains(String.valueOf(t.category)))) continue;
            out.add(t);
        }
        Collections.reverse(out);
        q.json(200, q.page("threads", out, q.v::thread));
    }

    // ---- create and edit ----

    /**
     * Form: type (sos, repair, general), title, content (or body), to_city, location, latitude,
     * longitude, category, car (one of my cars) or brand/model/series, visibilities[] (0-3; default 2).
     * 201 {"id"}.
     */
    private static void create(Req q) {
        Store.Topic t = new Store.Topic();
        t.author = q.need();
        t.type = q.str("type");
        if (!KINDS.contains(t.type)) throw Fail.fields(Map.of("type", "The type must be sos, repair or general."));
        setThread(q, t);
        if (empty(t.title) && empty(t.content)) throw Fail.fields(Map.of("content", "Please write the message."));
        if (t.visibilities.isEmpty()) t.visibilities.add(2);
        t.id = q.store.nextId();
        t.created = t.lastActivity = q.store.now();
        q.store.topics.put(t.id, t);
        q.created(t.id);
    }

    /** Sets the fields the form has. commentable=0 closes the thread, 1 opens it. */
    private static void setThread(Req q, Store.Topic t) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (q.has("title")) t.title = q.str("title").trim();
        if (q.has("content") || q.has("body")) t.content = q.str("content", "body");
        if (q.has("commentable")) t.commentable = truthy(q.str("commentable"));
        if (q.has("to_city")) t.toCity = truthy(q.str("to_city"));
        if (q.has("location")) t.location = q.str("location");
        if (q.has("latitude")) t.lat = toDouble(q.str("latitude"));
        if (q.has("longitude")) t.lng = toDouble(q.str("longitude"));
        if (!empty(q.str("category"))) {
            Integer id = toInt(q.str("category"));
            String kind = t.type.equals("general") ? "general" : "repair";
            if (q.store.category(kind, id, "en") == null) errors.put("category", "Unknown category.");
            t.category = id;
        }
        if (!empty(q.str("car")) && !"0".equals(q.str("car"))) {
            Store.Car car = q.store.car(q.str("car"));
            if (car == null || car.owner != t.author) errors.put("car", "Unknown car.");
            t.car = car;
            t.brand = t.model = t.series = null;
        } else if (!empty(q.str("brand"))) {
            t.car = null;
            t.brand = Catalog.catalogueId(q, "brand", q.store.brands, errors);
            t.model = Catalog.catalogueId(q, "model", q.store.models, errors);
            t.series = Catalog.catalogueId(q, "series", q.store.series, errors);
        }
        if (q.has("visibilities") || q.has("visibilities[]")) {
            List<Integer> vis = new ArrayList<>();
            for (String s : q.list("visibilities")) {
                Integer v = toInt(s);
                if (v == null || v < 0 || v > 3) errors.put("visibilities", "Unknown visibility.");
                else if (!vis.contains(v)) vis.add(v);
            }
            t.visibilities = vis;
        }
        if (!errors.isEmpty()) throw Fail.fields(errors);
    }

    /** Form body (or content), optional location, latitude, longitude. 403 on a closed thread. 201 {"id"}. */
    private static void addComment(Req q) {
        Store.Topic t = thread(q, q.p("id"));
        Store.User me = q.need();
        if (!t.commentable) throw new Fail(403, "The thread is closed.");
        Store.Comment c = new Store.Comment();
        c.topic = t;
        c.author = me;
        setComment(q, c);
        c.id = q.store.nextId();
        c.created = t.lastActivity = q.store.now();
        q.store.comments.put(c.id, c);
        q.created(c.id);
    }

    static void setComment(Req q, Store.Comment c) {
        if (q.has("body") || q.has("content")) c.body = q.str("body", "content");
        if (q.has("location")) c.location = q.str("location");
        if (q.has("latitude")) c.lat = toDouble(q.str("latitude"));
        if (q.has("longitude")) c.lng = toDouble(q.str("longitude"));
    }

    /** Company accounts only. Form title, content (or body). An offer is a thread of type offer. 201 {"id"}. */
    private static void addOffer(Req q) {
        Store.Topic main = thread(q, q.p("id"));
        Store.User me = q.need();
        if (me.company == null) throw new Fail(403, "Only companies make offers.");
        if (main.type.equals("offer")) throw new Fail(400, "An offer cannot have offers.");
        Store.Topic o = new Store.Topic();
        o.type = "offer";
        o.author = me;
        o.main = main;
        o.visibilities.add(2);
        setOffer(q, o);
        if (empty(o.title) && empty(o.content)) throw Fail.fields(Map.of("content", "Please write the offer."));
        o.id = q.store.nextId();
        o.created = o.lastActivity = q.store.now();
        q.store.topics.put(o.id, o);
        q.created(o.id);
    }

    private static void setOffer(Req q, Store.Topic o) {
        if (q.has("title")) o.title = q.str("title").trim();
        if (q.has("content") || q.has("body")) o.content = q.str("content", "body");
    }

    /** {kind} image or video: multipart part "media"; link: form field link. */
    private static Store.Media upload(Req q, Store.Topic topic, Store.Comment comment) throws Exception {
        Store.Media m = new Store.Media();
        m.type = q.p("kind");
        if (m.type.equals("link")) {
            if (empty(q.str("link"))) throw new Fail(400, "Please give a link.");
            m.link = q.str("link").trim();
        } else if (m.type.equals("image") || m.type.equals("video")) {
            ApiServer.Part part = q.files.get("media");
            if (part == null) throw new Fail(400, "Please attach a file.");
            m.file = q.store.saveFile(part.filename, part.data);
        } else {
            throw new Fail(404, "Unknown media kind");
        }
        m.id = q.store.nextId();
        m.topic = topic;
        m.comment = comment;
        q.store.media.put(m.id, m);
        return m;
    }

    // ---- map ----

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Within 100000 / 2^zoom km (about half a phone screen; at least 1 km) of the camera centre lat/lng; true without a centre. */
    static boolean inView(Req q, double lat, double lng) {
        Double cLat = toDouble(q.str("lat")), cLng = toDouble(q.str("lng")), zoom = toDouble(q.str("zoom"));
        if (cLat == null || cLng == null) return true;
        double radius = Math.max(1, 100000 / Math.pow(2, zoom == null ? 0 : zoom));
        return km(cLat, cLng, lat, lng) <= radius;
    }

    /** SOS threads with a place in view; distance = km from the user's pin latTarget/lngTarget. */
    private static void map(Req q) {
        Double tLat = toDouble(q.str("latTarget")), tLng = toDouble(q.str("lngTarget"));
        List<JsonObject> out = new ArrayList<>();
        for (Store.Topic t : q.store.topics.values()) {
            if (!t.type.equals("sos") || t.lat == null || t.lng == null || !q.store.canSee(q.me, t) || !inView(q, t.lat, t.lng))
                continue;
            Double distance = tLat == null || tLng == null ? null : Math.round(km(tLat, tLng, t.lat, t.lng) * 10) / 10.0;
            out.add(obj("id", t.id, "latitude", String.valueOf(t.lat), "longitude", String.valueOf(t.lng), "distance", distance));
        }
        q.json(200, arr(out, o -> o));
    }

    // ---- search ----

    /** A text search: the words as typed, matched case-insensitively. Null matches nothing. */
    private static Pattern text(String query) {
        return empty(query) ? null : Pattern.compile(Pattern.quote(query.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** A hashtag search: "#tag" or "#[two words]" as a whole tag; the parameter may carry '#' and brackets. */
    private static Pattern tag(String tag) {
        if (empty(tag)) return null;
        String t = tag.trim().replaceFirst("^#", "");
        if (t.startsWith("[") && t.endsWith("]")) t = t.substring(1, t.length() - 1);
        return Pattern.compile("#(?:\\[" + Pattern.quote(t) + "\\]|" + Pattern.quote(t) + "(?=$|[\\s.,!?;:)]))",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** With a match, HTML-escapes the text and wraps each match in <font color="%setColor%">; else the text as it is. */
    private static String mark(String text, Pattern p) {
        StringBuilder sb = new StringBuilder();
        Matcher m = p.matcher(text);
        int last = 0;
        while (m.find()) {
            sb.append(escape(text.substring(last, m.start()))).append("<font color=\"%setColor%\">")
                    .append(escape(m.group())).append("</font>");
            last = m.end();
        }
        return last == 0 ? text : sb.append(escape(text.substring(last))).toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Store.Topic> foundThreads(Req q, Pattern p) {
        List<Store.Topic> out = new ArrayList<>();
        if (p != null)
            for (Store.Topic t : q.store.topics.values())
                if (!t.isTalk() && q.store.canSee(q.me, t) && (p.matcher(t.title).find() || p.matcher(t.content).find()))
                    out.add(t);
        Collections.reverse(out);
        return out;
    }

    private static List<Store.Comment> foundComments(Req q, Pattern p) {
        List<Store.Comment> out = new ArrayList<>();
        if (p != null)
            for (Store.Comment c : q.store.comments.values())
                if (c.topic != null && !c.topic.isTalk() && q.store.canSee(q.me, c) && p.matcher(c.body).find()) out.add(c);
        Collections.reverse(out);
        return out;
    }

    private static List<Store.User> foundUsers(Req q, String query) {
        List<Store.User> out = new ArrayList<>();
        if (!empty(query)) {
            String s = query.trim().toLowerCase(Locale.ROOT);
            for (Store.User u : q.store.users.values())
                if (u.username.toLowerCase(Locale.ROOT).contains(s) || u.name.toLowerCase(Locale.ROOT).contains(s)) out.add(u);
        }
        return out;
    }

    /** Threads found, with the counts of all three tabs (usersCount for text searches only). */
    private static void searchThreads(Req q, Pattern p, boolean withUsers) {
        List<Store.Topic> found = foundThreads(q, p);
        JsonObject o = q.page("data", found, t -> {
            JsonObject j = q.v.thread(t);
            j.addProperty("title", mark(t.title, p));
            j.addProperty("content", mark(t.content, p));
            return j;
        });
        o.addProperty("threadsCount", found.size());
        o.addProperty("commentsCount", foundComments(q, p).size());
        if (withUsers) o.addProperty("usersCount", foundUsers(q, q.str("query")).size());
        q.json(200, o);
    }

    private static void searchComments(Req q, Pattern p) {
        q.json(200, q.page("data", foundComments(q, p), c -> {
            JsonObject j = q.v.comment(c);
            j.addProperty("body", mark(c.body, p));
            return j;
        }));
    }

    private static void searchUsers(Req q) {
        q.json(200, q.page("data", foundUsers(q, q.str("query")), q.v::profile));
    }
}
