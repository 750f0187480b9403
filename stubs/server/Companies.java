/*
 * The replacement for the app's REST server, for local runs and tests: companies (seeded with their
 * accounts and employees), the owner's company settings, reviews, a company's offers and the
 * companies on the map.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static server.ApiServer.Fail;
import static server.ApiServer.Req;
import static server.ApiServer.arr;
import static server.ApiServer.empty;
import static server.ApiServer.obj;
import static server.ApiServer.on;
import static server.ApiServer.toDouble;
import static server.ApiServer.toInt;
import static server.ApiServer.truthy;

final class Companies {

    private Companies() {
    }

    static void register() {
        on("GET", "/companies/map", Companies::map);
        on("GET", "/companies/{slug}", q -> q.json(200, q.v.company(company(q))));
        on("GET", "/companies/{slug}/employees", q -> {
            Store.Company c = company(q);
            List<Store.User> out = new ArrayList<>();
            for (Store.User u : q.store.users.values())
                if (u.employer == c) out.add(u);
            q.json(200, obj("employees", arr(out, q.v::employee), "nextPage", false));
        });
        on("GET", "/companies/{slug}/reviews", q -> {
            Store.Company c = company(q);
            List<Store.Comment> out = new ArrayList<>();
            for (Store.Comment r : q.store.comments.values())
                if (r.company == c) out.add(r);
            Collections.reverse(out);
            q.json(200, q.page("reviews", out, q.v::comment));
        });
        on("POST", "/companies/{slug}/reviews", Companies::addReview);
        on("PATCH", "/companies/{slug}/reviews/{id}", q -> {
            Store.Comment r = q.store.comment(q.p("id"));
            if (r == null || r.company != company(q)) throw new Fail(404, "Review not found");
            if (r.author != q.need()) throw new Fail(403, "This is not your review.");
            setReview(q, r);
            r.updated = q.store.now();
            q.ok();
        });
        on("GET", "/companies/{slug}/user/review", q -> {
            Store.Comment r = review(q, company(q), q.need());
            if (r == null) throw new Fail(404, "No review");
            q.json(200, q.v.comment(r));
        });
        on("GET", "/companies/{slug}/offers", q -> {
            Store.Company c = company(q);
            List<Store.Topic> out = new ArrayList<>();
            for (Store.Topic t : q.store.topics.values())
                if (t.type.equals("offer") && t.author == c.owner) out.add(t);
            Collections.reverse(out);
            q.json(200, q.page("offers", out, q.v::thread));
        });
        on("PATCH", "/users/company", Companies::settings);
    }

    private static Store.Company company(Req q) {
        Store.Company c = q.store.company(q.p("slug"));
        if (c == null) throw new Fail(404, "Company not found");
        return c;
    }

    private static Store.Comment review(Req q, Store.Company c, Store.User u) {
        for (Store.Comment r : q.store.comments.values())
            if (r.company == c && r.author == u) return r;
        return null;
    }

    /** Form body and rating (a float such as "4.0", stored as 1..5); one review per user. 201 {"id"}. */
    private static void addReview(Req q) {
        Store.Company c = company(q);
        Store.User me = q.need();
        if (review(q, c, me) != null) throw new Fail(400, "You have already reviewed this company.");
        Store.Comment r = new Store.Comment();
        r.company = c;
        r.author = me;
        setReview(q, r);
        if (r.rating == null) throw Fail.fields(Map.of("rating", "Please rate the company."));
        r.id = q.store.nextId();
        r.created = q.store.now();
        q.store.comments.put(r.id, r);
        q.created(r.id);
    }

    private static void setReview(Req q, Store.Comment r) {
        if (q.has("body")) r.body = q.str("body");
        Double rating = toDouble(q.str("rating"));
        if (rating != null) r.rating = (int) Math.max(1, Math.min(5, Math.round(rating)));
    }

    /**
     * One change per request: title, emailInfo, phone, site, description, notifySos, notifyRepair,
     * saveLocation=0 (clear) or saveLocation=1 with latitude, longitude, location, distance; categories[].
     */
    private static void settings(Req q) {
        Store.Company c = q.need().company;
        if (c == null) throw new Fail(403, "This is not a company account.");
        if (q.has("title")) {
            if (empty(q.str("title"))) throw Fail.fields(Map.of("title", "Please enter the company name."));
            c.title = q.str("title").trim();
        }
        if (q.has("emailInfo")) c.emailInfo = q.str("emailInfo").trim();
        if (q.has("phone")) c.phone = q.str("phone").trim();
        if (q.has("site")) c.site = q.str("site").trim();
        if (q.has("description")) c.description = q.str("description");
        if (q.has("notifySos")) c.notifySos = truthy(q.str("notifySos"));
        if (q.has("notifyRepair")) c.notifyRepair = truthy(q.str("notifyRepair"));
        if (q.has("saveLocation")) {
            if (truthy(q.str("saveLocation"))) {
                Double lat = toDouble(q.str("latitude")), lng = toDouble(q.str("longitude"));
                if (lat == null || lng == null) throw Fail.fields(Map.of("location", "Please choose a place."));
                c.lat = lat;
                c.lng = lng;
                c.location = q.str("location") == null ? "" : q.str("location");
                Integer distance = toInt(q.str("distance"));
                if (distance != null) c.distance = distance;
            } else {
                c.lat = null;
                c.lng = null;
                c.location = "";
                c.distance = 0;
            }
        }
        if (q.has("categories") || q.has("categories[]")) {
            List<Integer> ids = new ArrayList<>();
            for (String s : q.list("categories")) {
                Integer id = toInt(s);
                if (id == null || q.store.category("company", id, "en") == null)
                    throw Fail.fields(Map.of("categories", "Unknown category."));
                ids.add(id);
            }
            c.categories = ids;
        }
        q.ok();
    }

    /** Companies with a place within the zoom's radius of lat/lng (all of them without a centre). */
    private static void map(Req q) {
        List<Store.Company> out = new ArrayList<>();
        for (Store.Company c : q.store.companies.values())
            if (c.lat != null && c.lng != null && Threads.inView(q, c.lat, c.lng)) out.add(c);
        q.json(200, arr(out, c -> obj("id", c.id, "slug", c.slug, "latitude", c.lat, "longitude", c.lng)));
    }
}
