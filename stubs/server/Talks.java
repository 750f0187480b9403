/*
 * The replacement for the app's REST server, for local runs and tests: talks. Private talks are
 * addressed by the other user's id, group talks by the talk id. A talk is a thread (type "talk")
 * whose content is the opening message; the later messages are its comments.
 */
package server;

import com.google.gson.JsonObject;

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
import static server.ApiServer.toInt;

final class Talks {

    private Talks() {
    }

    static void register() {
        on("GET", "/talks", Talks::list);
        on("GET", "/talks/unread/count", q -> {
            Store.User me = q.need();
            int n = 0;
            for (Store.Topic t : q.store.topics.values())
                if (t.isTalk() && t.members.contains(me)) n += q.store.unread(t, me);
            q.json(200, obj("newCommentsCount", n));
        });
        on("GET", "/talks/blocked/users", q -> {
            Store.User me = q.need();
            List<Store.User> out = new ArrayList<>();
            for (String pair : q.store.blocks)
                if (pair.startsWith(me.id + ":")) out.add(q.store.users.get(Integer.valueOf(pair.split(":")[1])));
            q.json(200, q.page("data", out, q.v::user));
        });
        on("POST", "/talks/group", Talks::createGroup);
        on("PATCH", "/talks/group", q -> rename(q, group(q, q.str("talk", "talk_id", "talkId", "id"))));

        on("GET", "/talks/{user}/state", Talks::state);
        on("POST", "/talks/{user}", Talks::startPrivate);
        on("GET", "/talks/{user}", q -> {
            Store.Topic t = privateTalk(q);
            q.store.markRead(t, q.me);
            q.json(200, envelope(q, t));
        });
        on("GET", "/talks/{user}/comments", q -> comments(q, privateTalk(q)));
        on("POST", "/talks/{user}/comments", q -> {
            Store.Topic t = privateTalk(q);
            checkBlocks(q, other(q));
            reply(q, t);
        });
        on("GET", "/talks/{id}/comments/{comment}", q -> q.json(200, q.v.comment(message(q))));
        on("GET", "/talks/{id}/group", q -> {
            Store.Topic t = group(q, q.p("id"));
            q.store.markRead(t, q.me);
            q.json(200, envelope(q, t));
        });
        on("PATCH", "/talks/{id}/group", q -> rename(q, group(q, q.p("id"))));
        on("GET", "/talks/{id}/group/comments", q -> comments(q, group(q, q.p("id"))));
        on("POST", "/talks/{id}/group/comments", q -> reply(q, group(q, q.p("id"))));
        on("GET", "/talks/{id}/groups/{comment}/comment", q -> q.json(200, q.v.comment(message(q))));
        on("POST", "/talks/{id}/groups/{user}/user", q -> {
            Store.Topic t = manage(q, group(q, q.p("id")));
            Store.User u = user(q, q.p("user"));
            if (!t.members.contains(u)) t.members.add(u);
            q.ok();
        });
        on("DELETE", "/talks/{id}/groups/{user}/user", q -> {
            Store.Topic t = group(q, q.p("id"));
            Store.User u = user(q, q.p("user"));
            if (u != q.me) manage(q, t);
            if (u == t.author) throw new Fail(400, "The group's author cannot leave it.");
            t.members.remove(u);
            q.ok();
        });
        on("POST", "/talks/{user}/block/user", q -> {
            Store.User u = other(q);
            q.store.blocks.add(q.me.id + ":" + u.id);
            q.ok();
        });
        on("DELETE", "/talks/{user}/block/user", q -> {
            Store.User u = other(q);
            q.store.blocks.remove(q.me.id + ":" + u.id);
            q.ok();
        });
    }

    /** My talks, the latest activity first. */
    private static void list(Req q) {
        Store.User me = q.need();
        List<Store.Topic> out = new ArrayList<>();
        for (Store.Topic t : q.store.topics.values())
            if (t.isTalk() && t.members.contains(me)) out.add(t);
        out.sort((a, b) -> Long.compare(b.lastActivity, a.lastActivity));
        q.json(200, q.page("talks", out, q.v::talk));
    }

    /** {"talk", "companions", "allowManage"}: companions are the members other than me. */
    private static JsonObject envelope(Req q, Store.Topic t) {
        List<Store.User> others = new ArrayList<>(t.members);
        others.remove(q.me);
        return obj("talk", q.v.talk(t), "companions", arr(others, q.v::user), "allowManage", t.group && t.author == q.me);
    }

    private static Store.User user(Req q, String id) {
        Store.User u = q.store.user(id, q.me);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    /** The other user of {user} (not me), or 404. */
    private static Store.User other(Req q) {
        Store.User me = q.need();
        Store.User u = q.store.user(q.p("user"), me);
        if (u == null || u == me) throw new Fail(404, "User not found");
        return u;
    }

    private static void checkBlocks(Req q, Store.User other) {
        if (q.store.blocks(other, q.me) || q.store.blocks(q.me, other)) throw new Fail(403, "Messages with this user are blocked.");
    }

    private static Store.Topic privateTalk(Req q) {
        Store.Topic t = q.store.privateTalk(q.need(), other(q));
        if (t == null) throw new Fail(404, "No talk with this user");
        return t;
    }

    /** A group talk I am in, or 404. */
    private static Store.Topic group(Req q, String id) {
        Store.Topic t = q.store.topic(id);
        if (t == null || !t.isTalk() || !t.group || !t.members.contains(q.need())) throw new Fail(404, "Talk not found");
        return t;
    }

    private static Store.Topic manage(Req q, Store.Topic t) {
        if (t.author != q.need()) throw new Fail(403, "Only the group's author may manage it.");
        return t;
    }

    /** A talk message of a talk I am in ({id} is not checked: the app sends a user or talk id). */
    private static Store.Comment message(Req q) {
        Store.Comment c = q.store.comment(q.p("comment"));
        if (c == null || c.topic == null || !c.topic.isTalk() || !c.topic.members.contains(q.need()))
            throw new Fail(404, "Message not found");
        return c;
    }

    /** 200 with the talk id when a private talk exists, 204 when one may start, 403 when blocked, 404. */
    private static void state(Req q) {
        Store.User me = q.need();
        Store.User u = q.store.user(q.p("user"), me);
        if (u == null) throw new Fail(404, "User not found");
        if (u == me) throw new Fail(403, "You cannot write to yourself.");
        checkBlocks(q, u);
        Store.Topic t = q.store.privateTalk(me, u);
        if (t != null) q.json(200, obj("id", t.id));
        else q.noContent();
    }

    /** Form body (or content), optional title. An existing talk gets the message as a reply. 201 {"id": talk id}. */
    private static void startPrivate(Req q) {
        Store.User me = q.need(), u = other(q);
        checkBlocks(q, u);
        Store.Topic t = q.store.privateTalk(me, u);
        if (t != null) {
            addMessage(q, t);
        } else {
            t = newTalk(q, me, false);
            t.members.add(u);
        }
        q.created(t.id);
    }

    private static Store.Topic newTalk(Req q, Store.User me, boolean group) {
        Store.Topic t = new Store.Topic();
        t.type = "talk";
        t.group = group;
        t.author = me;
        t.members.add(me);
        t.title = q.str("title") == null ? "" : q.str("title").trim();
        t.content = q.str("body", "content") == null ? "" : q.str("body", "content");
        t.id = q.store.nextId();
        t.created = t.lastActivity = q.store.now();
        t.readMarks.put(me.id, 0);
        q.store.topics.put(t.id, t);
        return t;
    }

    /**
     * Form title, body (or content) and the members as users[] (or recipients[], companions[]) ids.
     * With a talk id (talk, talk_id, talkId or id) it is a reply in that group instead. 201 {"id"}.
     */
    private static void createGroup(Req q) {
        Store.User me = q.need();
        String id = q.str("talk", "talk_id", "talkId", "id");
        if (!empty(id)) {
            reply(q, group(q, id));
            return;
        }
        List<Store.User> members = new ArrayList<>();
        for (String key : new String[]{"users", "recipients", "companions"})
            for (String s : q.list(key)) {
                Store.User u = q.store.users.get(toInt(s));
                if (u == null) throw Fail.fields(Map.of(key, "Unknown user " + s + "."));
                if (u != me && !members.contains(u)) members.add(u);
            }
        if (members.isEmpty()) throw Fail.fields(Map.of("users", "Please choose the members."));
        Store.Topic t = newTalk(q, me, true);
        t.members.addAll(members);
        q.created(t.id);
    }

    private static void rename(Req q, Store.Topic t) {
        manage(q, t);
        if (empty(q.str("title"))) throw Fail.fields(Map.of("title", "Please enter a title."));
        t.title = q.str("title").trim();
        q.ok();
    }

    /** The talk's messages, the newest first (page 1 holds the latest); reading them marks the talk read. */
    private static void comments(Req q, Store.Topic t) {
        q.store.markRead(t, q.me);
        List<Store.Comment> all = q.store.commentsOf(t);
        Collections.reverse(all);
        q.json(200, q.page("comments", all, q.v::comment));
    }

    /** Form body (or content). 201 {"id": message id}. */
    private static void reply(Req q, Store.Topic t) {
        q.created(addMessage(q, t).id);
    }

    private static Store.Comment addMessage(Req q, Store.Topic t) {
        Store.Comment c = new Store.Comment();
        c.topic = t;
        c.author = q.me;
        Threads.setComment(q, c);
        c.id = q.store.nextId();
        c.created = t.lastActivity = q.store.now();
        q.store.comments.put(c.id, c);
        q.store.markRead(t, q.me);
        return c;
    }
}
