/*
 * Turns path templates into full urls on one server and attaches parameters to requests, either as
 * a sorted query string or as a form or multipart body. Templates are filled by matching %name%
 * placeholders against a map whose keys keep their percent signs, each value url-encoded. Query
 * and body building share one conversion of map values into name-value pairs, which spreads
 * String[] values over repeated names and drops File values, which go in as separate file parts.
 */
package com.stfalcon.zalraria.services;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Builds the API urls from the server address in the string resource server_url, and puts form
 * parameters on requests. The built url is also the cache key, so the same input always gives the
 * same url.
 */
public class UrlBuilder {

    /**
     * Page size for list templates whose caller gives no %perPage%.
     */
    public static final int DEFAULT_PER_PAGE = 20;

    /**
     * Only letters may stand between the percent signs, so text such as "%20" or "%per_page%" is
     * left as it is.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[A-Za-z]+%");

    /**
     * Style sheet of the about pages, on the app's server.
     */
    public static String URL_CSS = buildUrl("/css/about.css");

    /**
     * Reads the resource on every call, and URL_CSS calls it while the class loads, so
     * ZalraRiaApp.context must be set before UrlBuilder is first used.
     */
    private static String getBaseUrl() {
        return ZalraRiaApp.context.getString(R.string.server_url);
    }

    /**
     * Plain concatenation with no slash added, so path brings its own leading "/".
     */
    public static String buildUrl(String path) {
        return getBaseUrl() + path;
    }

    /**
     * Fills every %name% of the template with the value stored under the key "%name%" (the key
     * keeps its percent signs), encoded for a url. A %perPage% the map does not give gets
     * DEFAULT_PER_PAGE; any other unfilled placeholder becomes empty. Entries with no placeholder
     * are not used. Example: "/api/1.0/users/%id%/threads.json?page=%page%&perPage=%perPage%" with
     * {%id%=5, %page%=2} gives base + "/api/1.0/users/5/threads.json?page=2&perPage=20".
     */
    public static String buildUrl(String pathTemplate, HashMap<String, Object> params) {
        return buildUrl(fillTemplate(pathTemplate, params));
    }

    /**
     * The same as buildUrl: the url of a request whose reply is JSON.
     */
    public static String buildUrlJson(String pathTemplate, HashMap<String, Object> params) {
        return buildUrl(pathTemplate, params);
    }

    private static String fillTemplate(String template, HashMap<String, Object> params) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Keys include the percent signs, as m.group() does; with a null map every placeholder
            // but %perPage% becomes empty.
            Object value = params != null ? params.get(m.group()) : null;
            if (value == null && m.group().equals("%perPage%")) {
                value = DEFAULT_PER_PAGE;
            }
            // URLEncoder turns a space into "+" and "/" into "%2F", so a value lands in a single
            // path segment; quoteReplacement keeps "$" and "\" literal for appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : encode(String.valueOf(value))));
        }
        // Copies the text after the last placeholder, which like all template text stays
        // unencoded.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Appends the map as query parameters, after "&" when the url already has a query and after
     * "?" otherwise. A String[] value gives one pair per element; null values and elements give
     * an empty value. Keys go in sorted order, so the url does not depend on the map's order.
     */
    public static String setGetParamsRequest(String url, HashMap<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Example: "/a?page=2" with {q=x} gives "/a?page=2&q=x", while "/a" gives "/a?q=x".
        char separator = url.contains("?") ? '&' : '?';
        // The TreeMap copy sorts the keys, so {b=1, a=2} gives "?a=2&b=1"; it throws on a null
        // key, and File values drop out in toPairs.
        for (NameValuePair pair : toPairs(new TreeMap<String, Object>(params))) {
            sb.append(separator).append(encode(pair.getName())).append('=')
                    .append(pair.getValue() == null ? "" : encode(pair.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Sets the map as the request body and returns the same request, so its headers and method
     * (such as a PATCH subclass) are kept. The body is a UTF-8 form; a File value makes it a
     * multipart body with that file as a part. A String[] value gives one field per element.
     */
    public static HttpPost putParams(HttpPost request, HashMap<String, Object> params) {
        // Any single File among the values switches the whole body to multipart.
        boolean hasFile = false;
        for (Object value : params.values()) {
            if (value instanceof File) {
                hasFile = true;
            }
        }
        if (!hasFile) {
            setForm(request, toPairs(params));
            return request;
        }
        Charset utf8 = Charset.forName(HTTP.UTF_8);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
        // File parts are added first, then every text field, so files precede the text in the body
        // whatever the map order.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof File) {
                entity.addPart(entry.getKey(), new FileBody((File) entry.getValue()));
            }
        }
        for (NameValuePair pair : toPairs(params)) {
            // A null value is sent as an empty text part.
            entity.addPart(pair.getName(), new StringBody(pair.getValue() == null ? "" : pair.getValue(), ContentType.create("text/plain", utf8)));
        }
        request.setEntity(entity);
        return request;
    }

    /**
     * Sets a form body with one field named name per value (e.g. "lang[]" = "en", "lang[]" = "ru").
     */
    public static HttpPost putParams(HttpPost request, String name, String[] values) {
        // Values keep their array order; the array itself must not be null.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (String value : values) {
            pairs.add(new BasicNameValuePair(name, value));
        }
        setForm(request, pairs);
        return request;
    }

    /**
     * Replaces any body the request already had.
     */
    private static void setForm(HttpPost request, List<NameValuePair> pairs) {
        try {
            request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Name-value pairs of the map's String, number, Boolean and String[] values; Files are left
     * out. Null stays null.
     */
    private static List<NameValuePair> toPairs(Map<String, Object> params) {
        // Pairs follow the map's iteration order, which for a HashMap is unspecified;
        // setGetParamsRequest passes a sorted copy to fix it. Example: {lang=["en","ru"], n=3}
        // gives lang=en, lang=ru, n=3, while an empty String[] gives no pair at all, so its key is
        // not sent.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String[]) {
                for (String element : (String[]) value) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), element));
                }
            } else if (!(value instanceof File)) {
                pairs.add(new BasicNameValuePair(entry.getKey(), value == null ? null : String.valueOf(value)));
            }
        }
        return pairs;
    }

    private static String encode(String value) {
        try {
            // Every Java platform supports UTF-8, so the fallback of returning the raw value does
            // not occur in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
