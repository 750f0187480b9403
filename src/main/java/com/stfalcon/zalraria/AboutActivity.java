/*
 * Shows an about screen whose buttons fetch HTML pages by slug through DataService on background
 * tasks. Each page is shown in a WebView, or handed to an external player when its body is a link.
 * At creation a separate background task loads a stylesheet into the cache directory, downloading
 * it again only when the server's Last-Modified time is later than the cached file's. The
 * resulting File goes into css, and it is linked at the top of any page that arrives after it is
 * set. Back presses close the web view or instruction list and return to the about layout before
 * leaving the activity.
 */
package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.UrlBuilder;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class AboutActivity extends SherlockActivity {

    /**
     * Holds this activity. Listeners and the inner tasks start activities through it, so those
     * calls go through the overridden startActivity and get the slide transition.
     */
    private Context context;
    private WebView webView;
    /**
     * The main about layout. It is hidden while a page is shown in webView and made visible again
     * by onBackPressed.
     */
    private View rl_about;
    /**
     * List that onBackPressed restores when the web view is closed while it carries a non-null
     * tag.
     */
    private ListView lv_instruction;

    /**
     * Cached stylesheet, set by GetCSSFile when it finishes. It stays null until then, or when the
     * download fails, and pages that arrive while it is null load without the link.
     */
    private File css;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        context = this;

        // The stylesheet fetch starts before any button can be tapped. GetCSSFile ignores the
        // empty string argument.
        ZalraRiaApp.executeAsyncTask(new GetCSSFile(), "");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.btn_about);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        NavigationUtils.setNavigationSettings(false, this);
        try {
            // Appends a space and the app's versionName to the label's existing text. Any failure
            // while looking up the package leaves the label unchanged.
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            TextView tv_version = (TextView) findViewById(R.id.tv_version);
            tv_version.setText(tv_version.getText() + " " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tv_stfalcon = (TextView) findViewById(R.id.tv_stfalcon);
        tv_stfalcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.stfalcon.com")));
            }
        });

        rl_about = findViewById(R.id.rl_about);
        webView = (WebView) findViewById(R.id.tv_text);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // The whole url is passed on as the slug, so a link
                    // "application-android-tutorial-2" is sent as %slug% unchanged.
                    if (url.startsWith("application-android-tutorial")) {
                        ZalraRiaApp.executeAsyncTask(new DownloadAboutPage(), url);
                    } else if (Uri.parse(url).getScheme() != null) {
                        // http:, https:, mailto:, tel: and other schemes open in the app that handles them.
                        AboutActivity.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        AboutActivity.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;

            }
        });
        // Pages fetched below may run scripts and plugin content inside this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        Button btn_project = (Button) findViewById(R.id.btn_about_project);
        btn_project.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap starts its own fetch with a fixed slug. Every result that arrives
                // replaces what the web view shows.
                ZalraRiaApp.executeAsyncTask(new DownloadAboutPage(), "application-about");
            }
        });

        lv_instruction = (ListView) findViewById(R.id.lv_instruction);
        Button btn_instruction = (Button) findViewById(R.id.btn_about_instruction);
        btn_instruction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ZalraRiaApp.executeAsyncTask(new DownloadAboutPage(), "application-android-tutorial");
            }
        });

        Button btn_contacts = (Button) findViewById(R.id.btn_about_contacts);
        btn_contacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ZalraRiaApp.executeAsyncTask(new DownloadAboutPage(), "application-contacts");
            }
        });
    }

    /**
     * Every activity started from this screen gets the right-slide transition, including external
     * viewers opened for links and videos.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty_actionbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Back steps out one layer at a time. A visible web view closes to the instruction list if it
     * is tagged, clearing the tag, or to the about layout otherwise. A visible instruction list
     * closes to the about layout. Only when neither is visible does the activity finish, with the
     * back transition.
     */
    @Override
    public void onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
            if (webView.getTag() != null) {
                lv_instruction.setVisibility(View.VISIBLE);
                webView.setTag(null);
            } else {
                rl_about.setVisibility(View.VISIBLE);
            }
        } else if (lv_instruction.getVisibility() == View.VISIBLE) {
            lv_instruction.setVisibility(View.GONE);
            rl_about.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.onbackpressed_in, R.anim.onbackpressed_out);
            finish();
        }
    }

    /**
     * Fetches one page in the background. param[0] fills the %slug% placeholder passed to
     * DataService.getAboutPages, and the returned array's element 1 is used as the page body.
     */
    private class DownloadAboutPage extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String[] doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%slug%", param[0]);
            return DataService.getInstance().getAboutPages(hm);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // A null result, such as a failed fetch, changes nothing on screen.
            if (result != null) {
                try {
                    String mime = "text/html";
                    String encoding = "utf-8";
                    String html = result[1];
                    if (html.startsWith("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(html), "video/*");
                        AboutActivity.this.context.startActivity(intent);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        rl_about.setVisibility(View.GONE);
                        if (css != null) {
                            html = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///" + css.getPath() + "\" />" + html;
                        }
                        webView.loadDataWithBaseURL(null, html, mime, encoding, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Runs getCssFile off the UI thread and stores its result in css on the UI thread.
     */
    private class GetCSSFile extends AsyncTask<String, Integer, File> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected File doInBackground(String... param) {
            return getCssFile();
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            css = result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    // Uses the cached stylesheet unless the server reports a newer one
    private File getCssFile() {
        // The cached copy and any fresh download share the same path, style.css in the cache
        // directory.
        File file = new File(getCacheDir(), "style.css");
        if (file.exists()) {
            Date localFileCreationDate = new Date(file.lastModified());
            // lastModified() returns 0 when the header is missing or the request fails. Date(0) is
            // not after the cached file's time, so in that case the cached copy is kept.
            Date lastModifiedFileDate = new Date(lastModified());

            if (lastModifiedFileDate.after(localFileCreationDate)) {
                // The old copy is deleted before downloading. If the download then fails,
                // downloadFile returns null and css stays null.
                file.delete();
                file = downloadFile(UrlBuilder.URL_CSS);
            }
        } else {
            file = downloadFile(UrlBuilder.URL_CSS);
        }
        return file;
    }

    /**
     * Reads the whole response into memory one byte at a time, into a buffer that starts at 50
     * bytes and grows. It then writes the bytes to style.css in the cache directory, overwriting
     * it. surl picks only the source; the target file is fixed. Any IOException makes it return
     * null.
     */
    private File downloadFile(String surl) {
        File result;
        try {
            result = new File(getCacheDir(), "style.css");
            URL url = new URL(surl);
            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;

            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bis.close();
            }
            FileOutputStream fos = new FileOutputStream(result);
            byte[] byteArray = baf.toByteArray();
            try {
                fos.write(byteArray);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    private long lastModified() {
        long modifiedDate = 0;
        try {
            // setFollowRedirects is a static setting. It affects every HttpURLConnection created
            // afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(UrlBuilder.URL_CSS).openConnection();
            // Returns 0 when the response has no Last-Modified header.
            modifiedDate = con.getLastModified();
            con.disconnect();

            if (modifiedDate == 0) {
                Log.v("LOGER", "No last-modified information.");
            } else {
                Log.v("LOGER", "Last-Modified: " + (new Date(modifiedDate)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return modifiedDate;
    }
}
