/*
 * The replacement for the app's REST server, for local runs and tests: the seed catalogues (brands,
 * models, series, categories, pages) and users' cars with their images.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.ApiServer.Fail;
import static server.ApiServer.Req;
import static server.ApiServer.arr;
import static server.ApiServer.obj;
import static server.ApiServer.on;
import static server.ApiServer.toInt;
import static server.ApiServer.truthy;

final class Catalog {

    private Catalog() {
    }

    static void register() {
        on("GET", "/brands", q -> q.json(200, brands(q)));
        on("GET", "/cars", q -> q.json(200, brands(q)));
        on("GET", "/brands/{id}/models", q -> q.json(200, children(q, q.store.models, "brand")));
        on("GET", "/models/{id}/series", q -> q.json(200, children(q, q.store.series, "model")));
        on("GET", "/categories/{kind}", q -> {
            if (!q.store.categories.has(q.p("kind"))) throw new Fail(404, "Unknown category kind");
            q.json(200, q.store.categoryList(q.p("kind"), q.lang()));
        });
        on("GET", "/pages/{slug*}", Catalog::page);

        on("GET", "/users/{id}/cars", q -> {
            Store.User u = "0".equals(q.p("id")) && q.me == null ? null : Accounts.user(q);
            List<Store.Car> out = new ArrayList<>();
            for (Store.Car c : q.store.cars.values())
                if (u != null && c.owner == u) out.add(c);
            q.json(200, arr(out, q.v::car));
        });
        on("POST", "/cars", Catalog::addCar);
        on("GET", "/cars/{id}", q -> q.json(200, q.v.car(car(q, false))));
        on("PATCH", "/cars/{id}", q -> {
            Store.Car c = car(q, true);
            setCar(q, c);
            q.ok();
        });
        on("DELETE", "/cars/{id}", q -> {
            Store.Car c = car(q, true);
            q.store.cars.remove(c.id);
            for (Store.Topic t : q.store.topics.values())
                if (t.car == c) t.car = null;
            q.ok();
        });
        on("GET", "/cars/{id}/images", q -> q.json(200, arr(car(q, false).images, q.v::carImage)));
        on("POST", "/cars/{id}/images", Catalog::addImage);
        on("DELETE", "/cars/{id}/images/{image}", q -> {
            Store.Car c = car(q, true);
            Store.CarImage i = image(c, q.p("image"));
            c.images.remove(i);
            if (i.cover && !c.images.isEmpty()) c.images.get(0).cover = true;
            q.ok();
        });
        on("PATCH", "/cars/{id}/images/{image}/cover", q -> {
            Store.Car c = car(q, true);
            Store.CarImage i = image(c, q.p("image"));
            for (Store.CarImage other : c.images) other.cover = other == i;
            q.ok();
        });
    }

    /** /brands and /cars: [{id, title}]. */
    private static JsonArray brands(Req q) {
        JsonArray out = new JsonArray();
        for (JsonObject b : q.store.brands.values()) out.add(q.v.keyValue(b));
        return out;
    }

    /** The models of a brand or the series of a model. */
    private static JsonArray children(Req q, Map<Integer, JsonObject> all, String parentKey) {
        Integer parent = toInt(q.p("id"));
        JsonArray out = new JsonArray();
        for (JsonObject o : all.values())
            if (parent != null && o.get(parentKey).getAsInt() == parent) out.add(q.v.keyValue(o));
        return out;
    }

    /** {"title", "text"}; the tutorial also lists its sub-pages under "pages". */
    private static void page(Req q) {
        JsonElement p = q.store.pages.get(q.p("slug"));
        if (p == null) throw new Fail(404, "Page not found");
        JsonObject page = p.getAsJsonObject();
        JsonObject o = obj("title", Store.title(page.get("title"), q.lang()), "text", Store.title(page.get("text"), q.lang()));
        if (page.has("pages")) {
            JsonArray list = new JsonArray();
            for (JsonElement slug : page.getAsJsonArray("pages")) {
                JsonElement sub = q.store.pages.get(slug.getAsString());
                if (sub != null)
                    list.add(obj("title", Store.title(sub.getAsJsonObject().get("title"), q.lang()), "slug", slug.getAsString()));
            }
            o.add("pages", list);
        }
        q.json(200, o);
    }

    /** The car of {id}, or 404; with own, only its owner may go on (403). */
    private static Store.Car car(Req q, boolean own) {
        Store.Car c = q.store.car(q.p("id"));
        if (c == null) throw new Fail(404, "Car not found");
        if (own && c.owner != q.need()) throw new Fail(403, "This is not your car.");
        return c;
    }

    private static Store.CarImage image(Store.Car c, String id) {
        for (Store.CarImage i : c.images)
            if (String.valueOf(i.id).equals(id)) return i;
        throw new Fail(404, "Image not found");
    }

    /** Form brand, model, series (catalogue ids) and description, all optional. 201 {"id"}. */
    private static void addCar(Req q) {
        Store.Car c = new Store.Car();
        c.owner = q.need();
        setCar(q, c);
        c.id = q.store.nextId();
        q.store.cars.put(c.id, c);
        q.created(c.id);
    }

    /** Sets the fields the form has; empty ids clear them. */
    private static void setCar(Req q, Store.Car c) {
        Map<String, String> errors = new LinkedHashMap<>();
        Integer brand = catalogueId(q, "brand", q.store.brands, errors);
        Integer model = catalogueId(q, "model", q.store.models, errors);
        Integer series = catalogueId(q, "series", q.store.series, errors);
        if (!errors.isEmpty()) throw Fail.fields(errors);
        if (q.has("brand")) c.brand = brand;
        if (q.has("model")) c.model = model;
        if (q.has("series")) c.series = series;
        if (q.has("description")) c.description = q.str("description");
    }

    static Integer catalogueId(Req q, String field, Map<Integer, JsonObject> all, Map<String, String> errors) {
        String v = q.str(field);
        if (v == null || v.trim().isEmpty() || v.equals("0")) return null;
        Integer id = toInt(v);
        if (id == null || !all.containsKey(id)) errors.put(field, "Unknown " + field + ".");
        return id;
    }

    /** Multipart photo (file) and cover ("1"/"0"); the first image of a car is its cover. */
    private static void addImage(Req q) throws Exception {
        Store.Car c = car(q, true);
        ApiServer.Part photo = q.files.get("photo");
        if (photo == null) throw Fail.fields(Map.of("photo", "Please choose a photo."));
        Store.CarImage i = new Store.CarImage();
        i.id = q.store.nextId();
        i.file = q.store.saveFile(photo.filename, photo.data);
        i.cover = truthy(q.str("cover")) || c.images.isEmpty();
        if (i.cover)
            for (Store.CarImage other : c.images) other.cover = false;
        c.images.add(i);
        q.json(200, obj("id", i.id));
    }
}
