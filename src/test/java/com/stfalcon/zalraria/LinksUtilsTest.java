/*
 * Checks how a thread's text is linkified on the topic screen. Each test creates users and a
 * thread, then opens TopicActivity for that thread id. It builds the first list row and reads the
 * URLSpans on its content text. Mentions become profile links with the user's id, #tags become
 * hashtag links and phone numbers become tel: links. A second test clicks a mention and follows
 * the started intent, through the package manager, to the profile screen.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinksUtilsTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The text of the thread as its screen shows it, links added. */
    static TextView content(int id) {
        // The thread is chosen only by the "id" extra, and row 0 of the topic list holds the
        // thread body.
        TopicActivity topic = AppHost.launch(TopicActivity.class, new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class).putExtra("id", id));
        ListView lv = (ListView) topic.findViewById(R.id.lv_topic);
        View row = lv.getAdapter().getView(0, null, lv);
        // Settle runs after the row is built and before its text view is read.
        AppHost.settle();
        return (TextView) row.findViewById(R.id.tv_topic_content);
    }

    @Test public void aRepeatedMentionAndANameThatStartsAnotherEachLinkTheirUser() {
        Fixtures.user("ann");
        // Fixtures.user logs the new user in, so getMyId right after each call is that user's id.
        int ann = ZalraRiaApp.getMyId();
        Fixtures.user("anna");
        int anna = ZalraRiaApp.getMyId();
        String said = "@ann and @anna, then @ann again or call +380501234567";
        TextView content = content(Fixtures.thread("general", "Noise", "content", said));
        Spanned text = (Spanned) content.getText();
        // Linkifying must keep the text unchanged and only add spans on top of it.
        assertEquals(said, text.toString());
        List<String> links = new ArrayList<String>();
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        // The spans are sorted by start offset so the list follows reading order: for example
        // "@ann" at 0, "@anna" at 9, the second "@ann" at 21, then the phone number.
        Arrays.sort(spans, (x, y) -> text.getSpanStart(x) - text.getSpanStart(y));
        for (URLSpan span : spans) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " " + span.getURL());
        }
        // "@anna" must get anna's id and not ann's id plus a stray "a", and both mentions of
        // "@ann" must link to ann.
        assertEquals(Arrays.asList("@ann com.zalraria.profile://?id=" + ann, "@anna com.zalraria.profile://?id=" + anna,
                "@ann com.zalraria.profile://?id=" + ann, "+380501234567 tel:+380501234567"), links);
    }

    @Test public void mentionInAThreadOpensThatUsersProfile() {
        Application app = RuntimeEnvironment.getApplication();
        Fixtures.user("bob");
        int bob = ZalraRiaApp.getMyId();
        int id = Fixtures.thread("general", "Noise", "content", "Ask @bob about #belts or call 0501234567");
        TextView content = content(id);
        Spanned text = (Spanned) content.getText();
        Map<String, URLSpan> links = new HashMap<String, URLSpan>();
        // The spans are keyed by their linked text, which is unique in this body, so no entry
        // overwrites another.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), span);
        }
        assertEquals("com.zalraria.profile://?id=" + bob, links.get("@bob").getURL());
        assertEquals("com.zalraria.hashtag://?id=#belts", links.get("#belts").getURL());
        assertEquals("tel:0501234567", links.get("0501234567").getURL());

        // Clicking the span starts an activity for its URL, and the shadow application records
        // that intent.
        links.get("@bob").onClick(content);
        Intent open = shadowOf(app).getNextStartedActivity();
        // The intent is resolved through the manifest, so the custom profile scheme must be mapped
        // to ProfileUserActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(ProfileUserActivity.class.getName(), target.activityInfo.name);
        ProfileUserActivity profile = AppHost.launch(ProfileUserActivity.class, open.setClassName(app, target.activityInfo.name));
        assertEquals("bob", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
    }
}
