/*
 * The replacement for the app's REST server, for local runs and tests: the JSON objects the app's
 * DataParser reads (Profile, Employee, Company, Thread, Offer, Talk, Comment, Media, Car, CarImage),
 * as seen by one viewer. Absent optional fields are left out, never sent as null. File URLs are
 * absolute, on this server, built from the request's Host header.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.ApiServer.arr;
import static server.ApiServer.obj;
import static server.ApiServer.put;

final class Views {

    private final Store s;
    private final Store.User me;
    private final String base;
    String lang = "en";

    Views(Store s, Store.User me, String base) {
        this.s = s;
        this.me = me;
        this.base = base;
    }

    String url(String file) {
        return file == null ? null : base + "/uploads/" + file;
    }

    String placeholder() {
        return base + "/static/placeholder.png";
    }

    /** A user as embedded in threads, comments and lists. */
    JsonObject user(Store.User u) {
        JsonObject o = obj("id", u.id, "username", u.username, "name", u.name, "avatar", url(u.avatar),
                "background", url(u.background), "is_company", u.company != null);
        if (u.company != null) put(o, "slug", u.company.slug);
        if (u.employer != null) put(o, "company_position", u.position);
        return o;
    }

    /** The full profile: counts, cars, friendship with the viewer, and the settings block for oneself. */
    JsonObject profile(Store.User u) {
        JsonObject o = user(u);
        List<Store.Car> cars = new ArrayList<>();
        for (Store.Car c : s.cars.values())
            if (c.owner == u) cars.add(c);
        put(o, "cars", arr(cars, this::car));
        counts(o, u);
        Store.Friendship f = s.friendship(me, u);
        put(o, "friendship", obj("status", f == null ? 0 : f.accepted ? 1 : 5, "from", f == null ? 0 : f.from.id));
        if (u == me) settings(o, u);
        return o;
    }

    private void counts(JsonObject o, Store.User u) {
        int threads = 0, comments = 0;
        for (Store.Topic t : s.topics.values())
            if (t.author == u && !t.isTalk() && !t.type.equals("offer")) threads++;
        for (Store.Comment c : s.comments.values())
            if (c.author == u && c.topic != null && !c.topic.isTalk()) comments++;
        put(o, "thread_count", threads);
        put(o, "comment_count", comments);
        put(o, "friend_count", s.friendsOf(u).size());
        put(o, "bookmark_thread_count", u.threadBookmarks.size());
        put(o, "bookmark_company_count", u.companyBookmarks.size());
    }

    private void settings(JsonObject o, Store.User u) {
        put(o, "email", u.email);
        put(o, "notify_answer", u.notifyAnswer);
        put(o, "notify_friendship", u.notifyFriendship);
        put(o, "notify_friend_sos", u.notifyFriendSos);
        put(o, "notify_help", u.notifyHelp);
        JsonArray langs = new JsonArray();
        for (String l : u.lang) langs.add(l);
        put(o, "lang", langs);
    }

    JsonObject employee(Store.User u) {
        JsonObject o = user(u);
        if (u.employer != null) put(o, "title", u.employer.title);
        counts(o, u);
        return o;
    }

    JsonObject company(Store.Company c) {
        JsonObject user = user(c.owner);
        counts(user, c.owner);
        if (c.owner == me) settings(user, c.owner);
        int employees = 0, offers = 0, reviews = 0;
        for (Store.User u : s.users.values())
            if (u.employer == c) employees++;
        for (Store.Topic t : s.topics.values())
            if (t.type.equals("offer") && t.author == c.owner) offers++;
        for (Store.Comment r : s.comments.values())
            if (r.company == c) reviews++;
        JsonArray cats = new JsonArray();
        for (Integer id : c.categories) {
            JsonObject cat = s.category("company", id, lang);
            if (cat != null) cats.add(cat);
        }
        return obj("id", c.id, "title", c.title, "slug", c.slug, "user", user, "latitude", c.lat, "longitude", c.lng,
                "avatarLink", url(c.owner.avatar), "location", c.location, "email_info", c.emailInfo, "phone", c.phone,
                "site", c.site, "description", c.description, "categories", cats,
                "favorite", me != null && me.companyBookmarks.contains(c.id), "employees_count", employees,
                "offers_count", offers, "bookmarks_threads_count", c.owner.threadBookmarks.size(),
                "reviews_count", reviews, "notify_sos", c.notifySos, "notify_repair", c.notifyRepair,
                "distance", c.distance);
    }

    /** A thread, offer (with its main thread) or the thread part of a talk. */
    JsonObject thread(Store.Topic t) {
        List<Store.Comment> comments = s.commentsOf(t);
        int visible = 0;
        for (Store.Comment c : comments)
            if (c.status == 0) visible++;
        JsonObject o = obj("id", t.id, "type", t.type, "title", t.title, "content", t.content, "created", ApiServer.time(t.created),
                "author", user(t.author), "is_commentable", t.commentable, "to_city", t.toCity,
                "bookmark", me != null && me.threadBookmarks.contains(t.id), "comments_count", visible,
                "all_comments_count", comments.size(), "media_count", t.media.size(), "media", arr(t.media, this::media),
                "location", t.location, "latitude", t.lat == null ? null : String.valueOf(t.lat),
                "longitude", t.lng == null ? null : String.valueOf(t.lng), "abused", me != null && t.abusers.contains(me.id));
        if (t.car != null) put(o, "car", car(t.car));
        else if (t.brand != null) put(o, "car", catalogueCar(t.brand, t.model, t.series));
        if (t.category != null)
            put(o, t.type.equals("general") ? "general_category" : "category",
                    s.category(t.type.equals("general") ? "general" : "repair", t.category, lang));
        JsonArray vis = new JsonArray();
        for (Integer v : t.visibilities) vis.add(obj("state", v));
        put(o, "visibilities", vis);
        if (t.main != null) {
            put(o, "main_id", t.main.id);
            put(o, "main", thread(t.main));
        }
        return o;
    }

    /** A talk for its reader: the thread fields plus group_talk, read, recipients and last_comment. */
    JsonObject talk(Store.Topic t) {
        JsonObject o = thread(t);
        put(o, "group_talk", t.group);
        put(o, "read", obj("commentCountNew", me == null ? 0 : s.unread(t, me)));
        List<Store.User> others = new ArrayList<>(t.members);
        others.remove(t.author);
        put(o, "recipients", arr(others, this::user));
        List<Store.Comment> comments = s.commentsOf(t);
        if (!comments.isEmpty()) put(o, "last_comment", comment(comments.get(comments.size() - 1)));
        return o;
    }

    JsonObject comment(Store.Comment c) {
        int up = 0, down = 0;
        for (int v : c.votes.values()) {
            if (v == 1) up++;
            else down++;
        }
        Integer mine = me == null ? null : c.votes.get(me.id);
        return obj("id", c.id, "thread_id", c.topic == null ? null : c.topic.id, "created_at", ApiServer.time(c.created),
                "updated", c.updated == 0 ? null : ApiServer.time(c.updated), "body", c.body, "rating", c.rating,
                "media", arr(c.media, this::media), "author", user(c.author), "location", c.location,
                "latitude", c.lat == null ? null : String.valueOf(c.lat), "longitude", c.lng == null ? null : String.valueOf(c.lng),
                "vote_up", up, "vote_down", down, "voted", mine == null ? 0 : mine,
                "abused", me != null && c.abusers.contains(me.id), "status", c.status);
    }

    /** Images: img and thumb. Uploaded videos and links: ready videos with a placeholder thumb. */
    JsonObject media(Store.Media m) {
        if (m.type.equals("image"))
            return obj("id", m.id, "type", "image", "img", url(m.file), "thumb", url(m.file));
        if (m.type.equals("link"))
            return obj("id", m.id, "type", "video", "status", "ready", "source", "youtube", "link", m.link,
                    "src", m.link, "thumb", placeholder());
        return obj("id", m.id, "type", "video", "status", "ready", "source", "upload", "src", url(m.file),
                "thumb", placeholder());
    }

    JsonObject car(Store.Car c) {
        JsonObject o = catalogueCar(c.brand, c.model, c.series);
        o.addProperty("id", c.id);
        put(o, "description", c.description);
        put(o, "user_car_media", arr(c.images, this::carImage));
        return o;
    }

    /** A car named only by catalogue ids (a thread without one of the author's cars): id 0, no images. */
    private JsonObject catalogueCar(Integer brand, Integer model, Integer series) {
        JsonObject o = obj("id", 0);
        put(o, "brand", keyValue(brand == null ? null : s.brands.get(brand)));
        put(o, "model", keyValue(model == null ? null : s.models.get(model)));
        put(o, "series", keyValue(series == null ? null : s.series.get(series)));
        put(o, "user_car_media", new JsonArray());
        return o;
    }

    JsonObject keyValue(JsonObject seed) {
        return seed == null ? null : obj("id", seed.get("id").getAsInt(), "title", Store.title(seed.get("title"), lang));
    }

    JsonObject carImage(Store.CarImage i) {
        return obj("id", i.id, "cover", i.cover, "thumbBig", url(i.file), "max", url(i.file), "thumb", url(i.file));
    }
}
