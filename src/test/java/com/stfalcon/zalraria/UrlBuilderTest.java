/*
 * Checks the static UrlBuilder helpers with no server running. buildUrl fills a path template's
 * placeholders on the configured server, and setGetParamsRequest appends query parameters.
 * putParams turns a parameter map into the body of an existing POST. The expected strings pin down
 * encoding, ordering and the handling of array, null, missing and file values.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import com.stfalcon.zalraria.services.UrlBuilder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // The arguments are read as key, value pairs; an odd count throws when the last key has no
        // value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test public void templateIsFilledOnTheConfiguredServer() {
        String template = "/api/1.0/users/%id%/threads.json?page=%page%&perPage=%perPage%";
        // Integers and strings fill placeholders alike; with no "%perPage%" given, the first
        // result shows 20 in its place.
        assertEquals("http://localhost:8070/api/1.0/users/5/threads.json?page=2&perPage=20",
                UrlBuilder.buildUrl(template, map("%id%", 5, "%page%", 2)));
        assertEquals("http://localhost:8070/api/1.0/users/5/threads.json?page=1&perPage=10",
                UrlBuilder.buildUrl(template, map("%id%", "5", "%page%", 1, "%perPage%", 10, "%unused%", "x")));
        // Values are encoded; a placeholder with no value is left empty.
        assertEquals("http://localhost:8070/api/1.0/users/a+b%26c/threads.json?page=&perPage=20",
                UrlBuilder.buildUrl(template, map("%id%", "a b&c")));
    }

    @Test public void queryParamsAreAppendedInKeyOrder() {
        // Keys come out sorted (a, brands[], time), not in insertion order; an array repeats its
        // key once per element, the brackets are encoded, and a null value gives an empty value.
        assertEquals("http://h/x?a=1&brands%5B%5D=3&brands%5B%5D=4&time=",
                UrlBuilder.setGetParamsRequest("http://h/x", map("time", null, "brands[]", new String[]{"3", "4"}, "a", 1)));
        // A URL that already has a query gets "&" before the new parameters instead of a second
        // "?".
        assertEquals("http://h/x?page=1&own=true", UrlBuilder.setGetParamsRequest("http://h/x?page=1", map("own", true)));
        // An empty map leaves the URL unchanged, with no trailing "?".
        assertEquals("http://h/x", UrlBuilder.setGetParamsRequest("http://h/x", map()));
    }

    @Test public void paramsBecomeAFormOrWithAFileAMultipartBodyOfTheSameRequest() throws Exception {
        HttpPost post = new HttpPost("http://h/x");
        // putParams sets the body on the request it was given and returns that same object.
        assertSame(post, UrlBuilder.putParams(post, map("name", "Bob Ray", "lang[]", new String[]{"en", "ru"})));
        String form = EntityUtils.toString(post.getEntity());
        assertTrue(form, form.contains("name=Bob+Ray") && form.contains("lang%5B%5D=en&lang%5B%5D=ru"));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[]{1, 2, 3}); }
        // When a map holds a File, the body becomes multipart, with the file part named after its
        // key and carrying its file name. The first entity is replaced by the same call.
        UrlBuilder.putParams(post, map("photo", photo, "cover", 1));
        assertTrue(post.getEntity().getContentType().getValue().startsWith("multipart/form-data"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        post.getEntity().writeTo(bytes);
        String body = bytes.toString("UTF-8");
        assertTrue(body, body.contains("name=\"photo\"; filename=\"car.jpg\"") && body.contains("name=\"cover\""));
    }
}
