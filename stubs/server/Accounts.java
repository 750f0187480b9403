/*
 * The replacement for the app's REST server, for local runs and tests: accounts. Status, login,
 * logout, registration, the social sign-in endpoints, devices (push switches, language, SOS
 * filter), users and their settings, images, threads, comments, bookmarks and friends.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.ApiServer.Fail;
import static server.ApiServer.Req;
import static server.ApiServer.arr;
import static server.ApiServer.empty;
import static server.ApiServer.obj;
import static server.ApiServer.on;
import static server.ApiServer.truthy;

final class Accounts {

    static final String[] NOTIFICATIONS = {"sos-filter", "sos-friend", "sos-reply", "offer-company", "all-reply",
            "friendship-offer", "talk-reply", "all-mention"};
    private static final String USERNAME = "[A-Za-z0-9_.-]+";

    private Accounts() {
    }

    static void register() {
        on("GET", "/status", q -> q.json(200, obj("success", true, "authorized", q.me != null)));
        on("POST", "/login", Accounts::login);
        on("POST", "/logout", Accounts::logout);
        on("POST", "/registration", Accounts::registration);
        on("POST", "/social/login", Accounts::socialLogin);
        on("POST", "/social/login/connect", Accounts::socialConfirm);
        on("POST", "/social/registration", Accounts::socialRegistration);
        on("POST", "/social/user/connect", Accounts::socialConnect);

        on("POST", "/users/devices", Accounts::saveNotifications);
        on("GET", "/users/devices", Accounts::notifications);
        on("PATCH", "/users/devices/lang", q -> {
            q.store.device(q.str("uid"), q.me).lang = q.str("lang");
            q.ok();
        });
        on("POST", "/users/devices/filter", Accounts::saveFilter);
        on("DELETE", "/users/devices/filter", Accounts::deleteFilter);

        on("GET", "/users/autocomplete", Accounts::autocomplete);
        on("POST", "/users/bookmarks", q -> bookmark(q, true));
        on("DELETE", "/users/bookmarks", q -> bookmark(q, false));
        on("POST", "/users", Accounts::settings);
        on("GET", "/users/{id}", q -> q.json(200, q.v.profile(user(q))));
        on("GET", "/users/{name}/by/username", q -> {
            Store.User u = q.store.byUsername(q.p("name"));
            if (u == null) throw new Fail(404, "User not found");
            q.json(200, q.v.profile(u));
        });
        on("DELETE", "/users/{type}/images", Accounts::deleteImage);
        on("GET", "/users/{id}/threads", Accounts::userThreads);
        on("GET", "/users/{id}/comments", Accounts::userComments);
        on("GET", "/users/{id}/bookmarks/{type}", Accounts::bookmarks);
        on("GET", "/users/{id}/friends", Accounts::friends);
        on("POST", "/users/{id}/friend", Accounts::invite);
        on("PATCH", "/users/{id}/friend", Accounts::confirm);
        on("DELETE", "/users/{id}/friend", q -> {
            Store.Friendship f = q.store.friendship(q.need(), user(q));
            q.store.friendships.remove(f);
            q.ok();
        });
    }

    /** The user of the {id} path parameter (0 = me), or 404. */
    static Store.User user(Req q) {
        Store.User u = q.store.user(q.p("id"), q.me);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    /** The token answer of the logins; the app keeps digest, nonce, created and username. */
    static JsonObject tokenBody(Store.Token t) {
        Store.User u = t.user;
        return obj("digest", t.digest, "nonce", t.nonce, "created", t.created, "username", u.username, "id", u.id,
                "is_company", u.company != null, "slug", u.company == null ? null : u.company.slug);
    }

    /** Links the device named by the form's uid (if any) to the user, with the form's lang. */
    private static void linkDevice(Req q, Store.User u) {
        if (empty(q.str("uid"))) return;
        Store.Device d = q.store.device(q.str("uid"), u);
        d.user = u;
        if (q.str("lang") != null) d.lang = q.str("lang");
    }

    private static void login(Req q) {
        String login = q.str("username");
        Store.User u = q.store.byLogin(login);
        if (u == null || !u.password.equals(q.str("password"))) throw new Fail(400, "Invalid username or password.");
        linkDevice(q, u);
        q.json(200, tokenBody(q.store.issueToken(u, login)));
    }

    private static void logout(Req q) {
        q.need();
        q.store.tokens.remove(q.store.token(q.ex.getRequestHeaders().getFirst("X-WSSE")).digest);
        if (!empty(q.str("uid"))) q.store.device(q.str("uid"), q.me).user = null;
        q.ok();
    }

    /** Field errors of a new username and email, as the form names them. */
    private static Map<String, String> checkNew(Req q, String username, String email) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (empty(username)) errors.put("username", "Please enter a username.");
        else if (!username.matches(USERNAME)) errors.put("username", "The username may use only letters, digits, '_', '.' and '-'.");
        else if (q.store.byUsername(username) != null) errors.put("username", "The username is already used.");
        if (email != null) {
            if (!email.matches("[^@\\s\"]+@[^@\\s\"]+")) errors.put("email", "Please enter a valid email.");
            else if (q.store.byEmail(email) != null) errors.put("email", "The email is already used.");
        }
        return errors;
    }

    /** Registers an account that can log in at once (no confirmation mail). */
    private static void registration(Req q) {
        String email = q.str("email") == null ? "" : q.str("email").trim();
        Map<String, String> errors = checkNew(q, q.str("username"), email);
        if (empty(q.str("name"))) errors.put("name", "Please enter your name.");
        if (empty(q.str("plainPassword"))) errors.put("plainPassword", "Please enter a password.");
        if (!errors.isEmpty()) throw Fail.fields(errors);
        Store.User u = q.store.addUser(q.str("username"), q.str("name").trim(), email, q.str("plainPassword"));
        q.created(u.id);
    }

    // ---- social sign-in: form fields provider + token (aliases network, access_token), optional email, name ----

    private static String identity(Req q, boolean plain) {
        String provider = q.str("provider", "network"), token = q.str("token", "access_token");
        if (empty(provider) || empty(token)) {
            if (plain) throw new Fail(400, "Missing provider or token.", true);
            throw new Fail(400, "Missing provider or token.");
        }
        return provider.toLowerCase(Locale.ROOT) + ":" + token;
    }

    /** 200 token if linked; 409 with the account's profile if an account has the form's email; else 404. */
    private static void socialLogin(Req q) {
        Store.User u = q.store.socials.get(identity(q, false));
        if (u != null) {
            linkDevice(q, u);
            q.json(200, tokenBody(q.store.issueToken(u, u.username)));
            return;
        }
        Store.User same = q.store.byEmail(q.str("email"));
        if (same == null) throw new Fail(404, "User not found");
        JsonObject p = q.v.user(same);
        p.addProperty("email", same.email);
        q.json(409, p);
    }

    /** After the 409: links the identity to the account with the form's email; 200 token. */
    private static void socialConfirm(Req q) {
        String id = identity(q, false);
        Store.User u = q.store.byEmail(q.str("email"));
        if (u == null) throw new Fail(404, "User not found");
        q.store.socials.put(id, u);
        linkDevice(q, u);
        q.json(200, tokenBody(q.store.issueToken(u, u.username)));
    }

    /** A new account for the identity with the chosen username; 201 token. Errors are plain text. */
    private static void socialRegistration(Req q) {
        String id = identity(q, true);
        if (q.store.socials.containsKey(id)) throw new Fail(400, "This account is already registered.", true);
        String email = empty(q.str("email")) ? null : q.str("email").trim();
        Map<String, String> errors = checkNew(q, q.str("username"), email);
        if (!errors.isEmpty()) throw new Fail(400, String.join("\n", errors.values()), true);
        String name = empty(q.str("name")) ? q.str("username") : q.str("name");
        Store.User u = q.store.addUser(q.str("username"), name, email, q.store.randomBase64(12));
        q.store.socials.put(id, u);
        linkDevice(q, u);
        q.json(201, tokenBody(q.store.issueToken(u, u.username)));
    }

    /** Links the identity to the existing account with the form's email (password checked if sent); 201 token. */
    private static void socialConnect(Req q) {
        String id = identity(q, true);
        Store.User u = q.store.byLogin(q.str("email", "username"));
        if (u == null) throw new Fail(400, "No account with this email.", true);
        if (q.str("password") != null && !u.password.equals(q.str("password")))
            throw new Fail(400, "Wrong password.", true);
        q.store.socials.put(id, u);
        linkDevice(q, u);
        q.json(201, tokenBody(q.store.issueToken(u, u.username)));
    }

    // ---- devices ----

    private static Store.Device device(Req q) {
        Store.Device d = q.store.device(q.str("uid"), q.me);
        if (q.me != null) d.user = q.me;
        return d;
    }

    private static void saveNotifications(Req q) {
        Store.Device d = device(q);
        for (String key : NOTIFICATIONS) {
            String v = q.str("notifications[" + key + "][active]");
            if (v != null) d.flags.put(key, truthy(v));
        }
        q.ok();
    }

    private static void notifications(Req q) {
        Store.Device d = q.store.device(q.str("uid"), q.me);
        List<JsonObject> out = new ArrayList<>();
        for (String key : NOTIFICATIONS) out.add(obj("key", key, "active", d.flags.getOrDefault(key, true)));
        q.json(200, obj("notifications", arr(out, o -> o)));
    }

    /** brands is comma-joined; distance 1001 means no limit. */
    private static void saveFilter(Req q) {
        Store.Device d = device(q);
        d.filter = true;
        d.brands = q.str("brands");
        d.distance = ApiServer.toInt(q.str("distance"));
        d.lat = ApiServer.toDouble(q.str("lat"));
        d.lng = ApiServer.toDouble(q.str("lng"));
        q.ok();
    }

    /** The device's uid comes in the query; without one, the filters of all the user's devices go. */
    private static void deleteFilter(Req q) {
        if (!empty(q.str("uid"))) q.store.device(q.str("uid"), q.me).filter = false;
        else {
            q.store.device(null, q.me).filter = false;
            for (Store.Device d : q.store.devices.values())
                if (q.me != null && d.user == q.me) d.filter = false;
        }
        q.ok();
    }

    // ---- users ----

    /** Users whose username or name contains term, except me and those who block me. */
    private static void autocomplete(Req q) {
        String term = q.str("term") == null ? "" : q.str("term").toLowerCase(Locale.ROOT);
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : q.store.users.values()) {
            if (u == q.me || (q.me != null && q.store.blocks(u, q.me))) continue;
            if (u.username.toLowerCase(Locale.ROOT).contains(term) || u.name.toLowerCase(Locale.ROOT).contains(term)) out.add(u);
            if (out.size() == 20) break;
        }
        q.json(200, obj("data", arr(out, q.v::user)));
    }

    /**
     * Own settings, one change per request: name; email or plainPassword with current_password;
     * notifyAnswer, notifyFriendship, notifyFriendSos, notifyHelp; lang=0 (all) or lang[]; the
     * multipart files photo (avatar) and image (background). 200 with the own profile.
     */
    private static void settings(Req q) throws Exception {
        Store.User u = q.need();
        Map<String, String> errors = new LinkedHashMap<>();
        if ((q.has("email") || q.has("plainPassword")) && !u.password.equals(q.str("current_password")))
            errors.put("current_password", "The current password is wrong.");
        if (q.has("name") && empty(q.str("name"))) errors.put("name", "Please enter your name.");
        String email = q.str("email");
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            if (!email.matches("[^@\\s\"]+@[^@\\s\"]+")) errors.put("email", "Please enter a valid email.");
            else if (q.store.byEmail(email) != null) errors.put("email", "The email is already used.");
        }
        if (q.has("plainPassword") && empty(q.str("plainPassword"))) errors.put("plainPassword", "Please enter a password.");
        if (!errors.isEmpty()) throw Fail.fields(errors);

        if (q.has("name")) u.name = q.str("name").trim();
        if (email != null) u.email = email.trim();
        if (q.has("plainPassword")) u.password = q.str("plainPassword");
        if (q.has("notifyAnswer")) u.notifyAnswer = truthy(q.str("notifyAnswer"));
        if (q.has("notifyFriendship")) u.notifyFriendship = truthy(q.str("notifyFriendship"));
        if (q.has("notifyFriendSos")) u.notifyFriendSos = truthy(q.str("notifyFriendSos"));
        if (q.has("notifyHelp")) u.notifyHelp = truthy(q.str("notifyHelp"));
        if (q.has("lang") || q.has("lang[]")) {
            List<String> langs = q.list("lang");
            u.lang = langs.contains("0") ? new ArrayList<>() : langs;
        }
        if (q.files.containsKey("photo")) u.avatar = q.store.saveFile(q.files.get("photo").filename, q.files.get("photo").data);
        if (q.files.containsKey("image")) u.background = q.store.saveFile(q.files.get("image").filename, q.files.get("image").data);
        q.json(200, q.v.profile(u));
    }

    /** {type}: avatar or photo; background, bg or image. */
    private static void deleteImage(Req q) {
        Store.User u = q.need();
        String type = q.p("type");
        if (type.equals("avatar") || type.equals("photo")) u.avatar = null;
        else if (type.equals("background") || type.equals("bg") || type.equals("image")) u.background = null;
        else throw new Fail(404, "Unknown image type");
        q.ok();
    }

    /** Id 0 without a signed-in user lists nothing. */
    private static Store.User listOwner(Req q) {
        if ("0".equals(q.p("id")) && q.me == null) return null;
        return user(q);
    }

    /** A user's threads (not offers or talks) that the viewer may see, newest first. */
    private static void userThreads(Req q) {
        Store.User u = listOwner(q);
        List<Store.Topic> out = new ArrayList<>();
        for (Store.Topic t : q.store.topics.values())
            if (t.author == u && u != null && !t.isTalk() && !t.type.equals("offer") && q.store.canSee(q.me, t)) out.add(t);
        Collections.reverse(out);
        q.json(200, q.page("threads", out, q.v::thread));
    }

    /** A user's thread comments that the viewer may see, newest first. */
    private static void userComments(Req q) {
        Store.User u = listOwner(q);
        List<Store.Comment> out = new ArrayList<>();
        for (Store.Comment c : q.store.comments.values())
            if (u != null && c.author == u && c.topic != null && !c.topic.isTalk() && q.store.canSee(q.me, c)) out.add(c);
        Collections.reverse(out);
        q.json(200, q.page("comments", out, q.v::comment));
    }

    /** {type} thread or company, latest bookmark first. */
    private static void bookmarks(Req q) {
        Store.User u = listOwner(q);
        if (q.p("type").equals("thread")) {
            List<Store.Topic> out = new ArrayList<>();
            if (u != null)
                for (Integer id : u.threadBookmarks) {
                    Store.Topic t = q.store.topics.get(id);
                    if (t != null && q.store.canSee(q.me, t)) out.add(t);
                }
            Collections.reverse(out);
            q.json(200, q.page("bookmarks", out, q.v::thread));
        } else if (q.p("type").equals("company")) {
            List<Store.Company> out = new ArrayList<>();
            if (u != null)
                for (Integer id : u.companyBookmarks)
                    if (q.store.companies.containsKey(id)) out.add(q.store.companies.get(id));
            Collections.reverse(out);
            q.json(200, q.page("bookmarks", out, q.v::company));
        } else {
            throw new Fail(404, "Unknown bookmark type");
        }
    }

    /** Form (or query) type=thread|company and id (a thread id or a company slug). */
    private static void bookmark(Req q, boolean add) {
        Store.User me = q.need();
        String type = q.str("type"), id = q.str("id");
        if ("thread".equals(type)) {
            Store.Topic t = q.store.topic(id);
            if (t == null || t.isTalk() || !q.store.canSee(me, t)) throw new Fail(404, "Thread not found");
            if (add) me.threadBookmarks.add(t.id);
            else me.threadBookmarks.remove(t.id);
        } else if ("company".equals(type)) {
            Store.Company c = q.store.company(id);
            if (c == null) throw new Fail(404, "Company not found");
            if (add) me.companyBookmarks.add(c.id);
            else me.companyBookmarks.remove(c.id);
        } else {
            throw new Fail(400, "Unknown bookmark type.");
        }
        q.ok();
    }

    // ---- friends ----

    /** Friends of {id}; friendshipOffers = requests to {id} when {id} is me, with every page. */
    private static void friends(Req q) {
        Store.User u = listOwner(q);
        List<Store.User> friends = u == null ? new ArrayList<>() : q.store.friendsOf(u);
        JsonObject o = q.page("friendship", friends, q.v::profile);
        List<Store.User> offers = new ArrayList<>();
        if (u != null && u == q.me)
            for (Store.Friendship f : q.store.friendships)
                if (!f.accepted && f.to == u) offers.add(f.from);
        o.add("friendshipOffers", arr(offers, q.v::profile));
        q.json(200, o);
    }

    /** A request to {id}; if {id} already asked me, this accepts it. */
    private static void invite(Req q) {
        Store.User me = q.need(), other = user(q);
        if (other == me) throw new Fail(400, "You cannot add yourself as a friend.");
        Store.Friendship f = q.store.friendship(me, other);
        if (f != null && f.accepted) throw new Fail(400, "You are already friends.");
        if (f == null) {
            f = new Store.Friendship();
            f.from = me;
            f.to = other;
            q.store.friendships.add(f);
        } else if (f.to == me) {
            f.accepted = true;
        }
        q.ok();
    }

    /** Accepts the request from {id}. */
    private static void confirm(Req q) {
        Store.User me = q.need(), other = user(q);
        Store.Friendship f = q.store.friendship(me, other);
        if (f == null || f.to != me) throw new Fail(400, "There is no friendship request from this user.");
        f.accepted = true;
        q.ok();
    }
}
