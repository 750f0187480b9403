package com.stfalcon.zalraria.utils;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single shared instance created lazily without locking, so it is only consistent when getInstance
 * is called from one thread.
 */
public class LinksUtils {
    private static LinksUtils instance;

    public static LinksUtils getInstance() {
        if (instance == null) {
            instance = new LinksUtils();
        }

        return instance;
    }

    /**
     * Add links to parse on text with "@username"
     *
     * @param tv - TextView to add links
     */
    public void addLinks(TextView tv) {
        // Mentions are resolved in the background, and the links are applied later on the main
        // thread in onPostExecute.
        ZalraRiaApp.executeAsyncTask(new TaskAddLinks(tv), "");
    }

    /**
     * Add link @username to text
     *
     * @param tv - target TextView
     */
    private synchronized void addUsersLinks(TextView tv, ArrayList<ProfileData> result, ArrayList<String> username) {
        // The text is HTML-escaped before newlines become <br /> and anchors are added, so only
        // the markup added here is read by Html.fromHtml. Html.fromHtml would otherwise collapse
        // the newlines.
        String s = newLinesToHtml(TextUtils.htmlEncode(tv.getText().toString()));

        // result and username are parallel lists: entry i of each comes from the same mention.
        // A name mentioned again is skipped, as all its mentions are linked at once; a mention is the
        // whole name, so "@ann" is not linked inside "@anna" or an e-mail address.
        for (int i = 0; i < result.size(); i++) {
            if (username.indexOf(username.get(i)) < i)
                continue;
            String mention = "(?<![a-zA-Z0-9])@" + username.get(i) + "(?![a-zA-Z0-9])";
            if (result.get(i).getSlug() == null) {
                // A profile with no slug is linked by id; one with a slug is linked as a company.
                s = s.replaceAll(mention, Matcher.quoteReplacement("<a href = \"com.zalraria.profile://?id=" + result.get(i).getId() + "\">@" + username.get(i) + "</a>"));
            } else {
                s = s.replaceAll(mention, Matcher.quoteReplacement("<a href = \"com.zalraria.company://?slug=" + TextUtils.htmlEncode(result.get(i).getSlug()) + "\">@" + username.get(i) + "</a>"));
            }
        }

        tv.setText(Html.fromHtml(s));
    }

    /**
     * This function converts the given \n to <br /> and returns it.
     */
    private String newLinesToHtml(CharSequence cs) {
        StringBuilder sb = new StringBuilder(cs);
        CharSequence sequence = "<br />";
        // The inserted "<br />" has no '\n', so the scan never matches it again. For example,
        // "a\nb" becomes "a<br />b".
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\n') {
                sb.deleteCharAt(i);
                sb.insert(i, sequence);
            }
        }
        return sb.toString();
    }


    private class TaskAddLinks extends AsyncTask<String, Integer, ArrayList<ProfileData>> {
        /**
         * Filled in doInBackground and read in onPostExecute. It stays index-aligned with the
         * returned list.
         */
        ArrayList<String> username = new ArrayList<String>();

        TextView textView;

        TaskAddLinks(TextView textView) {
            this.textView = textView;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<ProfileData> doInBackground(String... param) {
            ArrayList<ProfileData> ids = new ArrayList<ProfileData>();

            // A mention must start the text or follow whitespace. It must end at the end of the
            // text, at whitespace, or at one of . ! , ? : ; so "a@b" is not matched. Group 1 is
            // the name without the "@".
            Pattern patternProfile = Pattern.compile("(?:\\s|^)@([a-zA-Z0-9]+)(?=$|[\\s\\.!,\\?:;])");

            Matcher matcher = patternProfile.matcher(textView.getText());

            while (matcher.find()) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("%id%", matcher.group(1));

                ProfileData result = DataService.getInstance().getIdByUsername(hm);
                // Names the service cannot resolve are skipped in both lists, which keeps them
                // aligned.
                if (result != null) {
                    username.add(matcher.group(1));
                    // @username:id
                    ids.add(DataService.getInstance().getIdByUsername(hm));
                }

            }
            return ids;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileData> result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    // This must run first because setText replaces the text and would drop spans
                    // added earlier. The Linkify calls below then add to the text it sets.
                    addUsersLinks(textView, result, username);
                    // enables links click
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    // hashtags link
                    Pattern patternThread = Pattern.compile("#(?:\\[[^\\]]+\\]|\\S+)");
                    String schemeTopic = "com.zalraria.hashtag://?id=";

                    Linkify.addLinks(textView, patternThread, schemeTopic);

                    //add web links
                    Pattern patternWeb = Pattern.compile("(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
                    Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
                        public final String transformUrl(final Matcher match, String url) {
                            return !match.group().startsWith("http") && !match.group().startsWith("ftp") ? "http://" + match.group().substring(1) : url;
                        }
                    };
                    Linkify.addLinks(textView, patternWeb, null, null, mentionFilter);
                    //add phone links
                    Pattern patternPhone = Pattern.compile("(?<=:|\\s|^)(\\+?[\\s0-9]{0,3}\\(?[\\d]{2,5}\\)?[-\\s0-9]{5,12})(?=$|[\\s\\.!,\\?:;])");
                    // "tel:" is put in front of the matched number as written, so "0501234567"
                    // links to "tel:0501234567" and "+380501234567" to "tel:+380501234567".
                    Linkify.addLinks(textView, patternPhone, "tel:");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
