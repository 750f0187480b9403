/*
 * Drives AboutActivity against the replacement server, covering the version line and developer
 * link, the server-loaded about pages shown in a WebView with a locally cached stylesheet, links
 * tapped in those pages, and when that stylesheet is downloaded again. Each test starts a fresh
 * server and process state and lets the app settle after each action that loads something.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * The html last given to loadDataWithBaseURL on the tv_text WebView.
     */
    static String shown(AboutActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.tv_text)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The stylesheet copy the tests read and plant, in the app's cache folder.
     */
    static Path cssFile() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "style.css").toPath();
    }

    static String css() throws IOException {
        return new String(Files.readAllBytes(cssFile()), StandardCharsets.UTF_8);
    }

    @Test public void showsVersionAndOpensTheDeveloperSite() {
        AboutActivity a = AppHost.launch(AboutActivity.class);
        // Expects the version label, one space and a single token with no spaces.
        assertTrue(((TextView) a.findViewById(R.id.tv_version)).getText().toString().matches(a.getString(R.string.version) + " \\S+"));
        a.findViewById(R.id.tv_stfalcon).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().startsWith("http://"));
    }

    @Test public void pagesComeFromTheServerWithItsStylesheet() throws IOException {
        AboutActivity a = AppHost.launch(AboutActivity.class);
        assertTrue(css().contains("font-family"));
        a.findViewById(R.id.btn_about_project).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_text).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_about).getVisibility());
        String html = shown(a);
        assertTrue(html, html.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///"));
        assertTrue(html, html.contains("style.css\" /><h1>About</h1>"));
        // Back first returns from a page to the menu; pressing it on the menu finishes the
        // activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_about).getVisibility());
        a.findViewById(R.id.btn_about_contacts).performClick();
        AppHost.settle();
        assertTrue(shown(a).contains("support@example.com"));
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void tutorialLinksLoadTheirPageAndOtherLinksOpenTheBrowser() {
        AboutActivity a = AppHost.launch(AboutActivity.class);
        a.findViewById(R.id.btn_about_instruction).performClick();
        AppHost.settle();
        WebView web = (WebView) a.findViewById(R.id.tv_text);
        assertTrue(shown(a).contains("application-android-tutorial-sos"));
        // A bare tutorial slug is handled in place: the override returns true and loads that page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "application-android-tutorial-sos"));
        AppHost.settle();
        assertTrue(shown(a).contains("<h1>Asking for help</h1>"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "example.com");
        assertEquals("http://example.com", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void stylesheetIsFetchedAgainOnlyWhenTheServerHasANewerOne() throws IOException {
        Files.write(cssFile(), "stale".getBytes(StandardCharsets.UTF_8));
        // A modification time of 0 makes the local copy older than the server's, so launching
        // downloads it again.
        cssFile().toFile().setLastModified(0);
        AppHost.launch(AboutActivity.class);
        assertTrue(css().contains("font-family"));
        // Written now, this copy is newer than the server's, so the next launch keeps it.
        Files.write(cssFile(), "kept".getBytes(StandardCharsets.UTF_8));
        AppHost.launch(AboutActivity.class);
        assertEquals("kept", css());
    }
}
