/*
 * Calls the app's REST API with the Apache HTTP client and turns each response into a boolean, a
 * message string, a raw body or the response object. Login methods store credentials in the
 * "HttpService" preferences through saveKey. setParamsHeader reloads them through getKey into the
 * static Keys field and attaches WSSE headers from addAuthHeader, so authenticated calls work only
 * after a successful login has been saved. Reads go through getData, which also writes each body
 * to the disk cache, and writes go through post, patch, delete or newMessage. Errors are mostly
 * caught and shown as toasts, and media files are uploaded one after another by the
 * TaskPutMediaNew background task, which broadcasts when it finishes.
 */
package com.stfalcon.zalraria.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.zalraria.R;
import com.stfalcon.zalraria.ListRepairActivity;
import com.stfalcon.zalraria.ListSOSActivity;
import com.stfalcon.zalraria.ListSearchActivity;
import com.stfalcon.zalraria.SettingsActivity;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ItemMedia;
import com.stfalcon.zalraria.utils.NotificationBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Every network method blocks its caller and creates a new DefaultHttpClient, so no connection or
 * cookie state carries from one call to the next. Login state lives in the preferences and in the
 * static Keys and isAuth fields, which every instance shares.
 */
public class HttpService extends Service implements IService {

    private static final String LOG_TAG = "zalraria_http_service";

    /**
     * Credentials last loaded by getKey: either all four entries username, digest, nonce and
     * created, or an empty map. addAuthHeader reads this field without reloading it, so it must be
     * refreshed first; setParamsHeader does that before building the header.
     */
    private static HashMap<String, Object> Keys;
    /**
     * Keys of the map returned by loginFromSocial: the outcome code, and for a 409 answer the
     * response body as read.
     */
    public static final String RESULT_CODE = "code";
    public static final String RESULT_JSON = "json";
    /**
     * Outcome codes that loginFromSocial stores under RESULT_CODE for 200, 409 and 404 answers
     * respectively.
     */
    public static final int RESULT_LOGIN_OK = 1;
    public static final int RESULT_LOGIN_NEED_CONFIRM = 2;
    public static final int RESULT_LOGIN_USER_NOT_FOUND = 3;

    /**
     * Status codes compared against statusResponse; isStatusCodeOk counts 200, 201 and 204 as
     * success, while some methods accept only 200 or only 201.
     */
    public static final int CODE_200 = 200;
    public static final int CODE_201 = 201;
    public static final int CODE_204 = 204;
    public static final int CODE_400 = 400;
    public static final int CODE_404 = 404;
    public static final int CODE_409 = 409;
    public static final int CODE_500 = 500;

    /**
     * Media kinds. Each is used as the notification kind, as the %type% segment of the upload path
     * and, for link, as the name of the form field that carries a video URL.
     */
    public final static String link = "link";
    public final static String image = "image";
    public final static String video = "video";
    /**
     * Action of the broadcast TaskPutMediaNew sends when it finishes; it is not final, so code
     * elsewhere could reassign it.
     */
    public static String MEDIA_UPLOAD_RECEIVE_ACTION = "com.zalraria.mediaupload";
    /**
     * Values for the typeMsg of TaskPutMediaNew. thread and newPM upload to the thread media path,
     * and comment and PM to the comment media path.
     */
    public final static int thread = 1;
    public final static int comment = 2;
    public final static int newPM = 3;
    public final static int PM = 4;

    /**
     * Set by getStatusUser. It is true when the server reports the user as authorized, or when
     * stored keys exist and there is no connection, and it is reset to false at the start of every
     * check.
     */
    private static boolean isAuth = false;

    /**
     * Returns the result of the last getStatusUser call without contacting the server; it stays
     * false until that method has run.
     */
    public static boolean isAuthorized() {
        return isAuth;
    }

    /**
     * Reads an entity body as text and adds a newline after every line, so a one-line body {"a":1}
     * comes back as {"a":1} followed by a newline. It decodes with the default charset of
     * InputStreamReader. It returns null if the content cannot be opened, and only the lines read
     * so far if reading fails midway.
     */
    private static String getMessageFromResponse(HttpEntity entity) {
        String serverResponse = null;
        try {
            InputStream is = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The content stream is closed here, so each response body can be read only
                    // once; callers must not pass the same entity in a second time.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            serverResponse = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serverResponse;
    }

    // Enables StrictMode thread checks in debuggable builds.
    @SuppressLint("NewApi")
    public void onCreate(Context context) {
        // A missing application info object is treated as flags 0, which the check below reads as
        // a non-debuggable build.
        ApplicationInfo appInfo = context.getApplicationInfo();
        int appFlags = 0;
        if (appInfo != null) {
            appFlags = appInfo.flags;
        }
        // The policy only logs disk reads, disk writes and network access made on the calling
        // thread; it sets no penalty that stops the app.
        if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
        }
        // This overload takes a Context and is not the framework's no-argument lifecycle callback,
        // so it runs only when some code calls it directly. It still forwards to Service.onCreate.
        super.onCreate();
    }

    /**
     * Builds a new credential map from the "HttpService" preferences and takes each of username,
     * digest, nonce and created only if its stored string is non-empty. The local map hides the
     * static Keys field; callers assign the result to that field themselves.
     */
    HashMap<String, Object> getKey() {
        HashMap<String, Object> Keys = new HashMap<String, Object>();
        SharedPreferences settings = ZalraRiaApp.context.getSharedPreferences("HttpService", 0);
        if (settings.getString("username", "").length() > 0)
            Keys.put("username", settings.getString("username", ""));
        if (settings.getString("digest", "").length() > 0)
            Keys.put("digest", settings.getString("digest", ""));
        if (settings.getString("nonce", "").length() > 0)
            Keys.put("nonce", settings.getString("nonce", ""));
        if (settings.getString("created", "").length() > 0)
            Keys.put("created", settings.getString("created", ""));

        // A WSSE header needs all four parts, so a partial set counts as none. For example, with
        // digest missing the size is 3, the map is emptied, and setParamsHeader then sends no auth
        // headers.
        if (Keys.size() < 4) Keys.clear();

        return Keys;
    }

    /**
     * Only delegates, so the restart behaviour is whatever Service returns by default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Blanks the four credential entries and sets success to false in one commit, so the next
     * getKey returns an empty map. The static Keys field and isAuth are not touched here and keep
     * their values until they are next reloaded or reset.
     */
    public void clearKeys() {
        SharedPreferences settings = ZalraRiaApp.context.getSharedPreferences("HttpService", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", "");
        editor.putString("digest", "");
        editor.putString("created", "");
        editor.putString("nonce", "");
        editor.putBoolean("success", false);
        editor.commit();
    }

    /**
     * Decides whether the stored session can be used. With no stored keys it returns false at
     * once. Without a connection it returns true for any complete key set. Online, it sends a GET
     * to the status endpoint with auth headers. A 200 answer is parsed into a Status: its
     * authorized flag sets isAuth and its success flag is returned. Every other answer or failure
     * ends at the bottom, where the stored keys are cleared and false is returned.
     */
    public boolean getStatusUser() {
        // Reloads from preferences, so a login or logout saved since the last call is taken into
        // account.
        Keys = getKey();
        isAuth = false;
        if (Keys.size() > 0) {
            // Without a connection the server cannot be asked, so existing keys are accepted as
            // they are and isAuth becomes true.
            if (!ZalraRiaApp.isInternetEnabled()) {
                isAuth = true;
                return true;
            } else {
                try {
                    HttpClient Client = new DefaultHttpClient();
                    Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                    HttpGet get;
                    HttpResponse responseGet;
                    get = new HttpGet(UrlBuilder.buildUrl("/api/1.0/status"));
                    // setParamsHeader reloads Keys again and, because a full key set exists on
                    // this path, adds the Authorization and X-WSSE headers.
                    get = (HttpGet) setParamsHeader(get);
                    responseGet = Client.execute(get);

                    HttpEntity responseEntity = responseGet.getEntity();

                    if (responseEntity != null) {
                        if (statusResponse(responseGet) == CODE_200) {
                            com.stfalcon.zalraria.entity.Status status = DataParser.parseStatusResponse(responseGet);
                            isAuth = status.isAuthorized();
                            // A 200 answer saying the user is not authorized also wipes the stored
                            // keys, but the value returned still comes from the success flag,
                            // which is a separate field.
                            if (!isAuth)
                                clearKeys();
                            return status.isSuccess();
                        } else {
                            // Codes 400, 404 and 500 each get their own toast and other codes get
                            // none. Either way control then leaves this block and reaches the
                            // final clearKeys, so any non-200 answer drops the stored session.
                            if (statusResponse(responseGet) == HttpService.CODE_400)
                                try {
                                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message400));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            if (statusResponse(responseGet) == HttpService.CODE_404)
                                try {
                                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            if (statusResponse(responseGet) == HttpService.CODE_500)
                                try {
                                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                } catch (Exception e) {
                    // Network and parse failures show the connection message and then fall through
                    // to the final clearKeys, like an error answer does.
                    e.printStackTrace();
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        } else {
            return false;
        }
        // Reached after an error code, a missing body or an exception. Clearing here makes the
        // next getKey return an empty map, so later requests go out without auth headers.
        if (!isAuth) {
            clearKeys();
        }
        return false;
    }

    /**
     * Formats the X-WSSE value from the static Keys, for example UsernameToken Username="u",
     * PasswordDigest="d", Nonce="n", Created="c". It does not reload Keys, and if Keys were empty
     * every value would print as null, so it is only called after setParamsHeader has found a full
     * set.
     */
    String addAuthHeader() {
        return "UsernameToken Username=\"" + Keys.get("username") + "\"," +
                " PasswordDigest=\"" + Keys.get("digest") + "\"," +
                " Nonce=\"" + Keys.get("nonce") + "\"," +
                " Created=\"" + Keys.get("created") + "\"";
    }

    /**
     * Adds headers to any request. Accept-Language (the default locale's language code, such as
     * en) and Api-Call true are always set. The Authorization and X-WSSE pair is added only when
     * getKey finds all four credentials. The same object is returned, so callers cast it back to
     * HttpGet, HttpPost or HttpDelete.
     */
    HttpRequestBase setParamsHeader(HttpRequestBase m) {

        Keys = getKey();
        if (Keys.size() > 0) {
            m.setHeader("Authorization", "WSSE profile=UsernameToken");
            m.setHeader("X-WSSE", addAuthHeader());
            m.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            m.setHeader("Api-Call", "true");
        } else {
            m.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            m.setHeader("Api-Call", "true");
        }

        return m;
    }

    /**
     * Builds the User-Agent from a fixed prefix joined to the app versionName, then the language,
     * device model and OS release, separated by commas. For example, version 1.2, language en and
     * release 4.4 give the prefix with 1.2, then en, the model and 4.4.
     */
    private String userAgent() {

        String m = "VERSION NOT DETECTED";
        try {
            // The fallback text is overwritten before the package lookup that can throw, so a
            // failed lookup returns what has been appended so far and never the fallback.
            m = "";
            m += "MegaSOSv" + ZalraRiaApp.context.getPackageManager().getPackageInfo(ZalraRiaApp.context.getPackageName(), 0).versionName;
            m += ", ";
            m += Locale.getDefault().getLanguage();
            m += ", ";
            m += Build.MODEL;
            m += ", ";
            m += Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Posts username, password, client type, language and, when there is one, the push
     * registration id to the login endpoint, without auth headers. A 400 or 500 answer shows a
     * toast and an exception shows the connection message. It returns true only after a 200 answer
     * has been saved.
     */
    public boolean loginUser(String Login, String Password) {
        HttpResponse responsePost;
        HttpClient Client;
        HttpPost Post;

        boolean isLogin = false;
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("username", Login);
        hm.put("password", Password);
        hm.put("type", "android");
        hm.put("lang", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));
        String uid = ZalraRiaApp.getRegistrationId(ZalraRiaApp.context);
        // An empty registration id is left out of the request rather than sent blank.
        if (uid.length() > 0) {
            Log.i(LOG_TAG, "RegID send with login" + uid);
            hm.put("uid", uid);
        }

        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            Post = new HttpPost(UrlBuilder.buildUrl("/api/1.0/login"));
            Post = UrlBuilder.putParams(Post, hm);
            responsePost = Client.execute(Post);

            HttpEntity responseEntity = responsePost.getEntity();

            if (responseEntity != null) {
                if (statusResponse(responsePost) == HttpService.CODE_400)
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message400));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                if (statusResponse(responsePost) == HttpService.CODE_500)
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                if (statusResponse(responsePost) == HttpService.CODE_200) {
                    // Order matters: both saves write into the same preferences, so the username
                    // typed by the user overwrites any username in the server's reply. The
                    // password is removed first, so it is never stored.
                    saveKey(DataParser.parseLoginResponse(responsePost));
                    hm.remove("password");
                    saveKey(hm);
                    isLogin = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return isLogin;
    }

    /**
     * Signs in with a social provider. The caller's map is changed in place by adding type, lang
     * and uid. The returned map has RESULT_CODE set to RESULT_LOGIN_OK on 200 (keys saved), to
     * RESULT_LOGIN_NEED_CONFIRM on 409 with the body under RESULT_JSON, or to
     * RESULT_LOGIN_USER_NOT_FOUND on 404. A 500, any other code, a missing body or an exception
     * returns null, after a toast for 500 and for exceptions.
     */
    public HashMap<String, Object> loginFromSocial(HashMap<String, Object> params) {
        HttpResponse responsePost;
        HttpClient Client;
        HttpPost postRequest;
        HttpEntity responseEntity;
        params.put("type", "android");
        // uid is always put here and replaced below only by the same non-empty value, so an empty
        // registration id is still sent, unlike in loginUser.
        params.put("uid", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
        params.put("lang", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));
        String uid = ZalraRiaApp.getRegistrationId(ZalraRiaApp.context);
        if (uid.length() > 0) {
            Log.i(LOG_TAG, "RegID send with login" + uid);
            params.put("uid", uid);
        }

        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            postRequest = new HttpPost(UrlBuilder.buildUrl("/api/1.0/social/login"));
            postRequest = UrlBuilder.putParams(postRequest, params);
            responsePost = Client.execute(postRequest);

            responseEntity = responsePost.getEntity();
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            if (responseEntity != null) {
                int code = statusResponse(responsePost);
                Log.v(LOG_TAG, "CODE " + code);

                if (code == HttpService.CODE_200) {
                    resultMap.put(RESULT_CODE, RESULT_LOGIN_OK);
                    saveKey(DataParser.parseLoginResponse(responsePost));
                    return resultMap;
                } else if (code == HttpService.CODE_409) {
                    resultMap.put(RESULT_CODE, RESULT_LOGIN_NEED_CONFIRM);
                    // The 409 body is returned as getMessageFromResponse reads it,
                    // newline-terminated and unparsed.
                    String strResponse = getMessageFromResponse(responseEntity);
                    resultMap.put(RESULT_JSON, strResponse);
                    return resultMap;
                } else if (code == HttpService.CODE_404) {
                    resultMap.put(RESULT_CODE, RESULT_LOGIN_USER_NOT_FOUND);
                    return resultMap;
                } else if (code == HttpService.CODE_500)
                    try {
                        resultMap.put(RESULT_CODE, CODE_500);
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Posts the parameters, with type, lang and any non-empty uid added, to the social connect
     * endpoint without auth headers. It returns true only on 200, after the parsed login keys are
     * saved. A 500 shows a toast, an exception shows the connection message, and every other
     * outcome returns false.
     */
    public Boolean confirmSocialLogin(HashMap<String, Object> params) {

        HttpResponse responsePost;
        HttpClient Client;
        HttpPost postRequest;
        HttpEntity responseEntity;
        boolean isLogin = false;

        params.put("type", "android");
        params.put("lang", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));
        String uid = ZalraRiaApp.getRegistrationId(ZalraRiaApp.context);
        if (uid.length() > 0) {
            Log.i(LOG_TAG, "RegID send with login" + uid);
            params.put("uid", uid);
        }

        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            postRequest = new HttpPost(UrlBuilder.buildUrl("/api/1.0/social/login/connect"));

            postRequest = UrlBuilder.putParams(postRequest, params);
            responsePost = Client.execute(postRequest);

            responseEntity = responsePost.getEntity();

            if (responseEntity != null) {
                // code is only logged; the checks below read the status again from the same
                // response.
                int code = statusResponse(responsePost);
                Log.v(LOG_TAG, "CODE " + code);
                if (statusResponse(responsePost) == HttpService.CODE_200) {
                    saveKey(DataParser.parseLoginResponse(responsePost));
                    isLogin = true;
                    return isLogin;
                } else if (statusResponse(responsePost) == HttpService.CODE_500)
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return isLogin;
    }

    /**
     * Registers an account from social parameters, adding type, lang and any non-empty uid to the
     * caller's map. A 201 saves the login keys and returns a map with RESULT_CODE 201. A 400 shows
     * the body in a toast and returns RESULT_CODE 400. A 500 shows a toast and returns null, as do
     * all other outcomes.
     */
    public HashMap<String, Object> createNewAccountFromSocial(HashMap<String, Object> params) {

        HttpResponse responsePost;
        HttpClient Client;
        HttpPost postRequest;
        HttpEntity responseEntity;

        params.put("type", "android");
        params.put("lang", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));
        String uid = ZalraRiaApp.getRegistrationId(ZalraRiaApp.context);
        if (uid.length() > 0) {
            Log.i(LOG_TAG, "RegID send with login" + uid);
            params.put("uid", uid);
        }

        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            postRequest = new HttpPost(UrlBuilder.buildUrl("/api/1.0/social/registration"));
            Log.v(LOG_TAG, "URL " + UrlBuilder.buildUrl("/api/1.0/social/registration"));
            postRequest = UrlBuilder.putParams(postRequest, params);
            responsePost = Client.execute(postRequest);
            responseEntity = responsePost.getEntity();

            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            if (responseEntity != null) {
                Log.v(LOG_TAG, "CODE CREATE " + statusResponse(responsePost));

                if (statusResponse(responsePost) == HttpService.CODE_201) {
                    resultMap.put(RESULT_CODE, CODE_201);
                    saveKey(DataParser.parseLoginResponse(responsePost));
                    return resultMap;
                } else if (statusResponse(responsePost) == HttpService.CODE_400) {
                    resultMap.put(RESULT_CODE, CODE_400);
                    // The 400 body goes to the toast as raw text, trailing newline included,
                    // rather than through DataParser as in most other methods.
                    String message = getMessageFromResponse(responseEntity);
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return resultMap;
                } else if (statusResponse(responsePost) == HttpService.CODE_500)
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Posts the parameters, with type, lang and any non-empty uid added, to the social user
     * connect endpoint without auth headers. It returns true only on 201, after the parsed login
     * keys are saved. A 400 shows the raw body in a toast, a 500 shows the server-error text, and
     * all other outcomes return false.
     */
    public Boolean connectSocialToAccount(HashMap<String, Object> params) {

        HttpResponse responsePost;
        HttpClient Client;
        HttpPost postRequest;
        HttpEntity responseEntity;

        params.put("type", "android");
        params.put("lang", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));

        String uid = ZalraRiaApp.getRegistrationId(ZalraRiaApp.context);
        if (uid.length() > 0) {
            Log.i(LOG_TAG, "RegID send with login" + uid);
            params.put("uid", uid);
        }

        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            postRequest = new HttpPost(UrlBuilder.buildUrl("/api/1.0/social/user/connect"));
            Log.v(LOG_TAG, "URL " + UrlBuilder.buildUrl("/api/1.0/social/user/connect"));
            postRequest = UrlBuilder.putParams(postRequest, params);
            responsePost = Client.execute(postRequest);
            responseEntity = responsePost.getEntity();

            if (responseEntity != null) {
                Log.v(LOG_TAG, "responce code " + statusResponse(responsePost));
                if (statusResponse(responsePost) == HttpService.CODE_201) {
                    saveKey(DataParser.parseLoginResponse(responsePost));
                    return true;
                } else if (statusResponse(responsePost) == HttpService.CODE_400) {
                    String message = getMessageFromResponse(responseEntity);
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (statusResponse(responsePost) == HttpService.CODE_500)
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Posts the registration id, if there is one, to the logout endpoint with auth headers and
     * returns true for 200, 201 or 204. A 400 shows the parsed server message and a 500 the
     * server-error text. This method does not clear the stored keys.
     */
    public boolean logoutUser() {
        HttpResponse responsePost;
        HttpClient Client;
        HttpPost Post;
        HttpEntity responseEntity;
        HashMap<String, Object> hm = new HashMap<String, Object>();

        // The id is read three times; each read goes back to ZalraRiaApp.getRegistrationId.
        if (ZalraRiaApp.getRegistrationId(ZalraRiaApp.context).length() > 0) {
            Log.i(LOG_TAG, "LogOut " + ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
            hm.put("uid", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
        }

        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            Post = new HttpPost(UrlBuilder.buildUrl("/api/1.0/logout"));
            Post = UrlBuilder.putParams(Post, hm);
            // Headers are added after the body. getKey must still find the credentials at this
            // point, otherwise the logout request goes out without auth headers.
            Post = (HttpPost) setParamsHeader(Post);
            responsePost = Client.execute(Post);
            responseEntity = responsePost.getEntity();
            if (responseEntity != null) {
                if (statusResponse(responsePost) == HttpService.CODE_400) {
                    try {
                        ZalraRiaApp.showToastMessage(DataParser.parseExceptionMessage(getMessageFromResponse(responseEntity)), ZalraRiaApp.TOAST_MESSAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (statusResponse(responsePost) == HttpService.CODE_500)
                    try {
                        new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // Once an entity exists, the result is decided only by the status code, after any
                // toast.
                return isStatusCodeOk(responsePost);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Sends the login request again with username, password, type and the registration id, which
     * is sent even if empty. It sends no lang and shows no toast for error codes. On 200, 201 or
     * 204 it saves keys the same way loginUser does and reloads the static Keys, so the next
     * header uses the new digest. Only exceptions produce a message.
     */
    public boolean reLoginUser(String Login, String Password) {
        HttpResponse responsePost;
        HttpClient Client;
        HttpPost Post;
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("username", Login);
        hm.put("password", Password);
        hm.put("type", "android");
        hm.put("uid", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            Post = new HttpPost(UrlBuilder.buildUrl("/api/1.0/login"));
            Post = UrlBuilder.putParams(Post, hm);
            responsePost = Client.execute(Post);
            // 201 and 204 also count as success here, whereas loginUser accepts only 200, and the
            // entity is not checked for null before parsing.
            if (isStatusCodeOk(responsePost)) {
                saveKey(DataParser.parseLoginResponse(responsePost));
                hm.remove("password");
                saveKey(hm);
                // Refreshing Keys right away lets code that calls addAuthHeader without going
                // through setParamsHeader see the new credentials.
                Keys = getKey();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.check_internet_connection));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Submits the registration form and always returns text meant for the user. That is the
     * confirmation string on 200, 201 or 204, the server's parsed error on 400 when one can be
     * extracted, and the connection message in every other case, including other codes and
     * exceptions.
     */
    public String registerUser(String usrNickname, String usrNameSurname, String usrEmail,
                               String usrPassword) {
        HttpResponse responsePost;
        HttpClient Client;
        HttpPost Post;
        HttpEntity responseEntity;
        HashMap<String, Object> hm = new HashMap<String, Object>();

        hm.put("name", usrNameSurname);
        hm.put("username", usrNickname);
        hm.put("email", usrEmail);
        hm.put("plainPassword", usrPassword);
        String responseMessage = null;
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            Post = new HttpPost(UrlBuilder.buildUrl("/api/1.0/registration"));
            Post = UrlBuilder.putParams(Post, hm);
            responsePost = Client.execute(Post);

            responseEntity = responsePost.getEntity();

            if (responseEntity != null) {
                if (isStatusCodeOk(responsePost)) {
                    try {
                        DataParser.checkSuccess(getMessageFromResponse(responseEntity));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The confirmation text is set even if parsing the success body throws,
                    // because that exception is caught on its own just above.
                    responseMessage = ZalraRiaApp.context.getString(R.string.confirm_registration);
                } else if (statusResponse(responsePost) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String exceptionMessage = DataParser.parseExceptionMessage(strResponse);
                        if (exceptionMessage != null) {
                            responseMessage = exceptionMessage;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // A 400 whose message cannot be parsed also ends here, so the user sees the connection
        // message for it.
        if (responseMessage == null)
            responseMessage = ZalraRiaApp.context.getString(R.string.check_internet_connection);

        return responseMessage;
    }

    /**
     * Sends eight notification switches for this device with auth headers, each as "1" or "0" in a
     * notifications[name][active] field. It returns the string "true" on 200, 201 or 204, the
     * parsed server message on 400, and the connection message otherwise.
     */
    public String setNotificationSettings(HashMap<String, Object> settingParams) {
        String responseMessage = null;
        try {
            String url = UrlBuilder.buildUrl("/api/1.0/users/devices");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("type", "android");
            params.put("uid", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
            // Each switch is unboxed from the caller's map, so a missing or non-Boolean entry
            // throws; the outer catch turns that into the connection message. For example,
            // sos-filter true becomes notifications[sos-filter][active]=1.
            params.put("notifications[sos-filter][active]", ((Boolean) settingParams.get("sos-filter")) ? "1" : "0");
            params.put("notifications[sos-friend][active]", ((Boolean) settingParams.get("sos-friend")) ? "1" : "0");
            params.put("notifications[sos-reply][active]", ((Boolean) settingParams.get("sos-reply")) ? "1" : "0");
            params.put("notifications[offer-company][active]", ((Boolean) settingParams.get("offer-company")) ? "1" : "0");
            params.put("notifications[all-reply][active]", ((Boolean) settingParams.get("all-reply")) ? "1" : "0");
            params.put("notifications[friendship-offer][active]", ((Boolean) settingParams.get("friendship-offer")) ? "1" : "0");
            params.put("notifications[talk-reply][active]", ((Boolean) settingParams.get("talk-reply")) ? "1" : "0");
            params.put("notifications[all-mention][active]", ((Boolean) settingParams.get("all-mention")) ? "1" : "0");

            HttpClient Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            HttpPost Post;
            HttpResponse responsePost;
            HttpEntity responseEntity;
            Post = new HttpPost(url);
            // Headers are set before putParams; the order has no effect here because
            // setParamsHeader only changes headers.
            Post = (HttpPost) setParamsHeader(Post);
            Post = UrlBuilder.putParams(Post, params);
            responsePost = Client.execute(Post);
            responseEntity = responsePost.getEntity();
            if (responseEntity != null) {
                Log.v(LOG_TAG, "SEND REG ID CODE " + statusResponse(responsePost));
                if (isStatusCodeOk(responsePost)) {
                    return "true";
                } else if (statusResponse(responsePost) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String exceptionMessage = DataParser.parseExceptionMessage(strResponse);
                        if (exceptionMessage != null) {
                            responseMessage = exceptionMessage;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (responseMessage == null)
            responseMessage = ZalraRiaApp.context.getString(R.string.check_internet_connection);

        return responseMessage;
    }

    /**
     * Updates the language the server keeps for this device's registration id. It returns true
     * only for a 200 answer, and every failure returns false without a message.
     */
    public Boolean setDeviceLang() {
        HttpResponse responsePost;
        HttpClient Client;
        HttpPost Post;
        Boolean isSuccess = false;

        try {
            String url = UrlBuilder.buildUrl("/api/1.0/users/devices/lang");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("uid", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
            params.put("lang", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));

            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            // HttpPost with getMethod overridden: the client sends the POST form entity but writes
            // PATCH on the request line. editUserCar and both patch helpers use the same pattern.
            Post = new HttpPost(url) {
                public String getMethod() {
                    return "PATCH";
                }
            };
            Post = (HttpPost) setParamsHeader(Post);
            Post = UrlBuilder.putParams(Post, params);
            responsePost = Client.execute(Post);
            // Only 200 counts here; a 204 reply to this PATCH returns false.
            if (statusResponse(responsePost) == HttpService.CODE_200)
                isSuccess = true;
            else isSuccess = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Sends the device's filter: brands, distance and position, plus type and registration id. It
     * returns "true" only on 200, because 201 and 204 are not accepted here. A 400 returns the
     * parsed message, and anything else returns the connection message.
     */
    public String setFilterSettings(HashMap<String, Object> filterParams) {
        String responseMessage = null;
        try {
            String url = UrlBuilder.buildUrl("/api/1.0/users/devices/filter");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("uid", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
            params.put("type", "android");
            params.put("brands", filterParams.get("brands_arr"));
            // distance, lat and lng are converted with toString, so a missing entry throws
            // NullPointerException and ends in the connection message. brands is passed on
            // unconverted from the brands_arr entry.
            params.put("distance", filterParams.get("distance").toString());
            params.put("lat", filterParams.get("lat").toString());
            params.put("lng", filterParams.get("lng").toString());
            HttpClient Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            HttpPost Post;
            HttpResponse responsePost;
            HttpEntity responseEntity;
            Post = new HttpPost(url);
            Post = (HttpPost) setParamsHeader(Post);
            Post = UrlBuilder.putParams(Post, params);
            responsePost = Client.execute(Post);
            responseEntity = responsePost.getEntity();
            if (responseEntity != null) {
                if (statusResponse(responsePost) == HttpService.CODE_200) {
                    return "true";
                } else if (statusResponse(responsePost) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String exceptionMessage = DataParser.parseExceptionMessage(strResponse);
                        if (exceptionMessage != null) {
                            responseMessage = exceptionMessage;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (responseMessage == null)
            responseMessage = ZalraRiaApp.context.getString(R.string.check_internet_connection);

        return responseMessage;
    }

    /**
     * Deletes this device's filter and passes the registration id as a query parameter, since the
     * DELETE has no body. Results are the same strings as setFilterSettings, except that 201 and
     * 204 also count as success here.
     */
    public String deleteFilterSettings() {
        String responseMessage = null;
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The map key is the placeholder exactly as written in the template, percent signs
            // included; every other buildUrl caller follows the same convention.
            params.put("%uid%", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
            String url = UrlBuilder.buildUrl("/api/1.0/users/devices/filter?uid=%uid%", params);
            HttpClient Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            HttpDelete Delete;
            HttpResponse responsePost;
            HttpEntity responseEntity;
            Delete = new HttpDelete(url);
            Delete = (HttpDelete) setParamsHeader(Delete);
            responsePost = Client.execute(Delete);
            responseEntity = responsePost.getEntity();
            if (responseEntity != null) {
                if (isStatusCodeOk(responsePost)) {
                    return "true";
                } else if (statusResponse(responsePost) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String exceptionMessage = DataParser.parseExceptionMessage(strResponse);
                        if (exceptionMessage != null) {
                            responseMessage = exceptionMessage;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (responseMessage == null)
            responseMessage = ZalraRiaApp.context.getString(R.string.check_internet_connection);

        return responseMessage;
    }

    /**
     * The map must hold a "%type%" entry for the path segment. The result is true only for 200,
     * 201 or 204, and every failure returns false without a message.
     */
    public Boolean deleteAvatarOrBackground(HashMap<String, Object> type) {//"%type%"
        Boolean isSuccess = false;
        try {
            String url = UrlBuilder.buildUrl("/api/1.0/users/%type%/images", type);
            HttpClient Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            HttpDelete delete;
            HttpResponse responsePost;
            delete = new HttpDelete(url);
            delete = (HttpDelete) setParamsHeader(delete);
            responsePost = Client.execute(delete);
            if (isStatusCodeOk(responsePost))
                isSuccess = true;
            else isSuccess = false;

        } catch (Exception e) {
            e.printStackTrace();

        }
        return isSuccess;
    }

    /**
     * Returns the code from the response's status line; the branches call it repeatedly on the
     * same response instead of storing it.
     */
    int statusResponse(HttpResponse m) {
        return m.getStatusLine().getStatusCode();
    }

    /**
     * Writes every entry as a string into the "HttpService" preferences in one commit, adding to
     * what is there rather than replacing it. Values are converted with toString, so a null value
     * throws before commit and nothing from that call is saved.
     */
    void saveKey(HashMap<String, Object> Keys) {
        SharedPreferences settings = ZalraRiaApp.context.getSharedPreferences("HttpService", 0);
        SharedPreferences.Editor editor = settings.edit();
        for (Map.Entry<String, Object> entry : Keys.entrySet()) {
            // The map's own keys become preference keys, so the entries in a parsed login reply
            // must be named username, digest, nonce and created for getKey to find them.
            editor.putString(entry.getKey(), entry.getValue().toString());
        }
        editor.commit();
    }

    /**
     * Returns null, so a client that tries to bind gets no interface back.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * HTTP requests
     */

    public void putMedia(int refreshId, int id, ArrayList<ItemMedia> medias, int type) {
        // Returns at once while the uploads run in the background. id (the thread or comment that
        // receives the files) becomes the task parameter, and refreshId is used for tracking and
        // for the final broadcast. Both are passed on as strings.
        new TaskPutMediaNew(medias, type, String.valueOf(refreshId)).execute(String.valueOf(id));
    }

    /**
     * Sends an authenticated GET and returns the body text for 200, 201 or 204. For other codes
     * the result keeps its initial value, and a response with no entity shows the server-error
     * toast. On every path the result is then written to the disk cache under the URL.
     */
    public String getData(String url) {
        Log.v(LOG_TAG, "URL " + url);
        HttpResponse responseGet;
        HttpClient Client;
        InputStream inStream = null;
        String data = "";
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            HttpGet request = new HttpGet(url);
            request = (HttpGet) setParamsHeader(request);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                if (isStatusCodeOk(responseGet)) {
                    // Same entity as responseEntity. Its stream is read line by line like
                    // getMessageFromResponse, keeping a newline after each line, and closed in the
                    // finally block.
                    HttpEntity entity = responseGet.getEntity();
                    inStream = entity.getContent();

                    BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    data = sb.toString();
                }
            } else {
                try {
                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message500));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null)
            DataService.getInstance().cacheService.diskCache.put(url, data);
        return data;
    }
    /**
     * Like getData but without toasts. A read error, a non-2xx code or a missing entity each
     * return the string "false", while an exception before any response leaves the initial value.
     * The result is cached under the URL in every case.
     */
    private String getDataWithoutMsg(String url) {
        Log.v(LOG_TAG, "URL " + url);
        HttpResponse responseGet;
        HttpClient Client;
        InputStream inStream = null;
        String data = "";
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            HttpGet request = new HttpGet(url);
            request = (HttpGet) setParamsHeader(request);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                if (isStatusCodeOk(responseGet)) {
                    HttpEntity entity = responseGet.getEntity();
                    inStream = entity.getContent();

                    BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        data = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                        data = "false";
                    } finally {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }else{
                    data = "false";
                }
            }else{
                data = "false";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataService.getInstance().cacheService.diskCache.put(url, data);
        return data;
    }

    /**
     * params needs %lat%, %lng% and %zoom% entries, keyed with the percent signs as in
     * deleteFilterSettings; the body is fetched and cached through getData.
     */
    public String getMapCompany(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/map.json?lat=%lat%&lng=%lng%&zoom=%zoom%", params);
        return getData(url);
    }

    public String getMapThreads(HashMap<String, Object> params) {
        // Takes both the current position and a target position, lat and lng with latTarget and
        // lngTarget, plus zoom.
        String url = UrlBuilder.buildUrl("/api/1.0/threads/map.json?lat=%lat%&lng=%lng%&latTarget=%latTarget%&lngTarget=%lngTarget%&zoom=%zoom%", params);
        return getData(url);
    }

    /**
     * After the placeholders are filled, setGetParamsRequest combines the URL with the static
     * filter_params of ListSOSActivity, so the request follows whatever that field holds at call
     * time.
     */
    public String getAllSosThreads(HashMap<String, Object> params) {
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%", params), ListSOSActivity.filter_params);
        return getData(url);
    }

    /**
     * Same template as the SOS list, combined with ListRepairActivity's static filter_params
     * instead.
     */
    public String getAllRepairThreads(HashMap<String, Object> params) {
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%", params), ListRepairActivity.filter_params);
        return getData(url);
    }

    /**
     * Same template as the SOS and repair lists, but with no filter parameters added.
     */
    public String getAllGeneralThreads(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    public String getProfileData(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%", params);
        return getData(url);
    }

    public String getCompanyProfileData(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%", params);
        return getData(url);
    }

    public String getProfileThreads(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/threads.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    /**
     * The %type% entry selects which bookmark list the path names; getProfileFavoritesCompany uses
     * the identical template.
     */
    public String getProfileFavoritesThreads(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/bookmarks/%type%.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    public String getUserThreads(HashMap<String, Object> params) {
        // Same list path as getAllGeneralThreads with own=true fixed in the query, so the only
        // user context comes from the auth headers getData adds.
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%&own=true", params);
        return getData(url);
    }

    public String getProfileComments(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/comments.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    public String getListOfCompanyReviews(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/reviews.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    public String getUserReview(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/user/review", params);
        return getData(url);
    }

    public String getCompanyCategories() {
        String url = UrlBuilder.buildUrl("/api/1.0/categories/company");
        return getData(url);
    }

    public String getThreadData(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%", params);
        return getData(url);
    }

    public String getSearchThread(HashMap<String, Object> params) {
        // Combines the paged URL with ListSearchActivity's static query_string; getSearchComment,
        // getHashThread and getHashComment read the same static map.
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/searches/threads.json?page=%page%&perPage=%perPage%", params), ListSearchActivity.query_string);
        return getData(url);
    }

    public String getSearchComment(HashMap<String, Object> params) {
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/searches/comments.json?page=%page%&perPage=%perPage%", params), ListSearchActivity.query_string);
        return getData(url);
    }

    /**
     * Unlike the other searches, the query comes in as an argument and is wrapped in a one-entry
     * map under "query" before being combined with the URL.
     */
    public String getSearchUsers(HashMap<String, Object> iParams, String query) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("query", query);
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/searches/users.json?page=%page%&perPage=%perPage%", iParams), params);
        return getData(url);
    }

    public String getCompanyEmployees(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/employees", params);
        return getData(url);
    }

    public String getLisOfTalks(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks.json?page=%page%&perPage=%perPage%", iParams);
        return getData(url);
    }

    public String getAllBlockedUsersInTalks(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/blocked/users.json?page=%page%&perPage=%perPage%", iParams);
        return getData(url);
    }

    public String checkUnreadMsg() {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/unread/count");
        return getData(url);
    }

    public String autoCompleteUser(HashMap<String, Object> params) {
        // The template has no placeholders; all of params is passed to setGetParamsRequest as
        // query parameters.
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/users/autocomplete"), params);
        return getData(url);
    }

    public String getComment(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/comments/%id%", params);
        return getData(url);
    }

    /**
     * isGroup chooses between the group comment path and the one-to-one comment path; both need
     * %id% and %cId% entries.
     */
    public String getPmComment(HashMap<String, Object> params, boolean isGroup) {
        String url;
        if (isGroup)
            url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/groups/%cId%/comment", params);
        else
            url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/comments/%cId%", params);
        return getData(url);
    }

    public String getThreadOffers(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/offers", params);
        return getData(url);
    }

    public String getCompanyOffers(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/offers.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    public String getTalk(HashMap<String, Object> params, boolean isGroup) {
        String url;
        // Group talks use a separate path under the same %id%; getTalksComments makes the same
        // choice for paged comments.
        if (isGroup)
            url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/group", params);
        else
            url = UrlBuilder.buildUrl("/api/1.0/talks/%id%", params);
        return getData(url);
    }

    public String getTalksComments(HashMap<String, Object> params, boolean isGroup) {
        String url;
        if (isGroup)
            url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/group/comments.json?page=%page%&perPage=%perPage%", params);
        else
            url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/comments.json?page=%page%&perPage=%perPage%", params);
        return getData(url);
    }

    public String getHashThread(HashMap<String, Object> iParams) {
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/hashes/threads.json?page=%page%&perPage=%perPage%", iParams), ListSearchActivity.query_string);
        return getData(url);
    }

    public String getHashComment(HashMap<String, Object> iParams) {
        String url = UrlBuilder.setGetParamsRequest(UrlBuilder.buildUrl("/api/1.0/hashes/comments.json?page=%page%&perPage=%perPage%", iParams), ListSearchActivity.query_string);
        return getData(url);
    }

    public String getCarModel(HashMap<String, Object> iParams) {
        // Brand, model and series form a chain: %brandId% gives the models, and a chosen %modelId%
        // gives that model's series.
        String url = UrlBuilder.buildUrl("/api/1.0/brands/%brandId%/models", iParams);
        return getData(url);
    }

    public String getCarSeries(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/models/%modelId%/series", iParams);
        return getData(url);
    }

    public String getCarBrands() {
        String url = UrlBuilder.buildUrl("/api/1.0/brands");
        return getData(url);
    }

    public String getCars() {
        String url = UrlBuilder.buildUrl("/api/1.0/cars");
        return getData(url);
    }

    public String getCategories() {
        String url = UrlBuilder.buildUrl("/api/1.0/categories/repair");
        return getData(url);
    }

    public String getAboutPage(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/pages/%slug%", iParams);
        return getData(url);
    }

    public String getThreadComments(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/comments.json?page=%page%&perPage=%perPage%", iParams);
        return getData(url);
    }

    public String getGeneralCategories() {
        String url = UrlBuilder.buildUrl("/api/1.0/categories/general");
        return getData(url);
    }

    /**
     * The only getter that goes through getDataWithoutMsg, so a failed lookup returns "false"
     * without a toast.
     */
    public String getIDbyUserName(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/by/username", iParams);
        return getDataWithoutMsg(url);
    }
    
    public String getCar(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/cars/%carId%", iParams);
        return getData(url);
    }

    public String getCarGallery(HashMap<String, Object> iParams) {
        // %userCar% here is the same key that addCarImage, deleteCarImage and setCarCover use for
        // the car's images.
        String url = UrlBuilder.buildUrl("/api/1.0/cars/%userCar%/images", iParams);
        return getData(url);
    }

    public String getAllUserCar(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/cars", iParams);
        return getData(url);
    }

    public String getProfileFavoritesCompany(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/bookmarks/%type%.json?page=%page%&perPage=%perPage%", iParams);
        return getData(url);
    }

    public String getListOfFriends(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/friends.json?page=%page%&perPage=%perPage%", iParams);
        return getData(url);
    }

    /**
     * Posts profile settings with auth headers and returns the response for 200, 201 or 204,
     * otherwise null. A 400 shows the parsed server message. Offline, no request is sent and the
     * not-found text is shown. Only IOException is caught, so a runtime exception reaches the
     * caller.
     */
    public HttpResponse sendNewSettingParam(HashMap<String, Object> params) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet = null;
        try {
            if (ZalraRiaApp.isInternetEnabled()) {
                Client = new DefaultHttpClient();
                Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                request = new HttpPost(UrlBuilder.buildUrl("/api/1.0/users"));
                request = (HttpPost) setParamsHeader(request);
                // The request returned by putParams is not reassigned here, unlike in most other
                // methods.
                UrlBuilder.putParams(request, params);
                responseGet = Client.execute(request);
                HttpEntity responseEntity = responseGet.getEntity();
                if (responseEntity != null) {
                    if (isStatusCodeOk(responseGet))
                        return responseGet;
                    else {
                        if (statusResponse(responseGet) == HttpService.CODE_400)
                            try {
                                String strResponse = getMessageFromResponse(responseEntity);
                                String message = DataParser.parseExceptionMessage(strResponse);
                                new ZalraRiaApp.ToastMessageTask().execute(message);
                            } catch (Exception e) {
                            }
                    }
                }
            } else {
                try {
                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the chosen languages to the same endpoint as sendNewSettingParam and has the same
     * return and toast rules. The field name depends on the first element: "0" sends the array
     * under lang, anything else under lang[].
     */
    public HttpResponse sendSettingLang(String[] params) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet = null;
        try {
            if (ZalraRiaApp.isInternetEnabled()) {
                Client = new DefaultHttpClient();
                Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                request = new HttpPost(UrlBuilder.buildUrl("/api/1.0/users"));
                request = (HttpPost) setParamsHeader(request);
                try {
                    // An empty array throws here; the inner catch absorbs it, so the request still
                    // goes out with no language field.
                    if (params[0].equals("0"))
                        UrlBuilder.putParams(request, "lang", params);
                    else UrlBuilder.putParams(request, "lang[]", params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                responseGet = Client.execute(request);
                HttpEntity responseEntity = responseGet.getEntity();
                if (responseEntity != null) {
                    if (isStatusCodeOk(responseGet))
                        return responseGet;
                    else {
                        if (statusResponse(responseGet) == HttpService.CODE_400)
                            try {
                                String strResponse = getMessageFromResponse(responseEntity);
                                String message = DataParser.parseExceptionMessage(strResponse);
                                try {
                                    new ZalraRiaApp.ToastMessageTask().execute(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                            }
                    }
                }
            } else {
                try {
                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts a new item with auth headers and returns a string whose meaning depends on the
     * outcome. It is the new id on 200, 201 or 204, the parsed server message on 400, and null for
     * other codes, exceptions, or no connection (which also shows the not-found text). Every
     * caller receives this mix, so it has to tell an id from an error text itself.
     */
    public String newMessage(String url, HashMap<String, Object> params) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        String result = null;
        if (ZalraRiaApp.isInternetEnabled()) {
            try {
                Client = new DefaultHttpClient();
                Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                request = new HttpPost(url);
                request = (HttpPost) setParamsHeader(request);
                UrlBuilder.putParams(request, params);
                responseGet = Client.execute(request);
                HttpEntity responseEntity = responseGet.getEntity();
                if (responseEntity != null) {
                    Log.v(LOG_TAG, "CODE " + statusResponse(responseGet));
                    if (isStatusCodeOk(responseGet)) {
                        try {
                            String strResponse = getMessageFromResponse(responseEntity);
                            JSONObject json = new JSONObject(strResponse);
                            // Reads the value of the reply's first key as an int; for {"id":57}
                            // the result is "57". A non-integer value or an empty object throws
                            // inside this try, and the exception is swallowed, leaving null.
                            String new_id = String.valueOf(json.getInt(json.keys().next().toString()));
                            result = new_id;
                        } catch (Exception e) {
                        }
                    }
                    // A 400 cannot also pass the success check, so this only runs when the block
                    // above did not set an id.
                    if (statusResponse(responseGet) == HttpService.CODE_400) {
                        String strResponse = getMessageFromResponse(responseEntity);
                        result = DataParser.parseExceptionMessage(strResponse);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * SettingsActivity.SEND_USER_PHOTO uploads the file as the "photo" part and SEND_USER_BG as
     * "image"; any other type posts an empty multipart body. A notification is created before the
     * upload. It switches to the completed text on 200, 201 or 204 and to the error text on 400;
     * any other outcome leaves it as created.
     */
    public HttpResponse sendUserImage(String path, int type) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet = null;
        try {
            if (ZalraRiaApp.isInternetEnabled()) {
                // The notification is created before the request is sent, so it exists even if the
                // upload later throws; offline, none is created.
                int NOTIFY_ID = NotificationBuilder.getInstance(ZalraRiaApp.context).createLoadMediaNotification(image);
                String url = UrlBuilder.buildUrl("/api/1.0/users");
                Client = new DefaultHttpClient();
                Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                request = new HttpPost(url);
                request = (HttpPost) setParamsHeader(request);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                File file = new File(path);
                if (type == SettingsActivity.SEND_USER_PHOTO)
                    entity.addPart("photo", new FileBody(file));
                else if (type == SettingsActivity.SEND_USER_BG) entity.addPart("image", new FileBody(file));
                request.setEntity(entity);
                responseGet = Client.execute(request);
                HttpEntity responseEntity = responseGet.getEntity();
                if (responseEntity != null) {
                    // The same image notification kind is used for the photo and the background
                    // upload.
                    if (isStatusCodeOk(responseGet)) {
                        NotificationBuilder.getInstance(ZalraRiaApp.context).updateTextNotification(NOTIFY_ID, ZalraRiaApp.context.getString(R.string.loadingCompl));
                        return responseGet;
                    } else {
                        if (statusResponse(responseGet) == HttpService.CODE_400) {
                            try {
                                String strResponse = getMessageFromResponse(responseEntity);
                                String message = DataParser.parseExceptionMessage(strResponse);
                                new ZalraRiaApp.ToastMessageTask().execute(message);
                            } catch (Exception e) {
                            }
                            NotificationBuilder.getInstance(ZalraRiaApp.context).updateTextNotification(NOTIFY_ID, ZalraRiaApp.context.getString(R.string.loadingException));

                        }
                    }
                }
            } else {
                try {
                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        return null;
    }

    public Boolean deleteUserCar(HashMap<String, Object> params) {
        // Both car deletes depend only on the placeholders in params and return true for 200, 201
        // or 204.
        String url = UrlBuilder.buildUrl("/api/1.0/cars/%userCarId%", params);
        return delete(url);
    }

    public Boolean deleteCarImage(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/cars/%userCar%/images/%id%", params);
        return delete(url);
    }

    /**
     * Puts id under "%carId%" itself, so callers pass it apart from the fields being changed. The
     * fields go as a PATCH with auth headers, and the result is the string "true" or "false"
     * rather than a Boolean. Any failure, including a missing entity, gives "false".
     */
    public String editUserCar(HashMap<String, Object> params, String id) {
        HashMap<String, Object> idParam = new HashMap<String, Object>();
        idParam.put("%carId%", id);

        String url = UrlBuilder.buildUrl("/api/1.0/cars/%carId%", idParam);
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpPost(url) {
                public String getMethod() {
                    return "PATCH";
                }
            };
            request = (HttpPost) setParamsHeader(request);
            request = UrlBuilder.putParams(request, params);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                if (isStatusCodeOk(responseGet))
                    return "true";
                else return "false";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "false";
    }

    public Boolean setCarCover(HashMap<String, Object> params) {
        // Needs both %userCar% and %id%; the PATCH has no body, so the path alone picks the cover
        // image.
        String url = UrlBuilder.buildUrl("/api/1.0/cars/%userCar%/images/%id%/cover", params);
        return patch(url);
    }

    /**
     * Same flow as newMessage against the cars endpoint. The first value of a success reply
     * becomes the returned id, a 400 returns the parsed server message, and other outcomes return
     * null.
     */
    public String addUserCar(HashMap<String, Object> params) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        String result = null;
        if (ZalraRiaApp.isInternetEnabled()) {
            try {
                Client = new DefaultHttpClient();
                Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                request = new HttpPost(UrlBuilder.buildUrl("/api/1.0/cars"));
                request = (HttpPost) setParamsHeader(request);
                UrlBuilder.putParams(request, params);
                responseGet = Client.execute(request);
                HttpEntity responseEntity = responseGet.getEntity();
                if (responseEntity != null) {
                    if (isStatusCodeOk(responseGet)) {
                        try {
                            String strResponse = getMessageFromResponse(responseEntity);
                            JSONObject json = new JSONObject(strResponse);
                            String new_id = String.valueOf(json.getInt(json.keys().next().toString()));
                            result = new_id;
                        } catch (Exception e) {
                        }
                    }
                    if (statusResponse(responseGet) == HttpService.CODE_400) {
                        String strResponse = getMessageFromResponse(responseEntity);
                        result = DataParser.parseExceptionMessage(strResponse);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            try {
                new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uploads one car photo as a multipart "photo" part after creating an image notification. The
     * notification gets the completed text on 200, 201 or 204 and the error text on 400, and the
     * response is returned only on success.
     */
    public HttpResponse addCarImage(HashMap<String, Object> params, String path, boolean isCover) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet = null;
        try {
            if (ZalraRiaApp.isInternetEnabled()) {
                int NOTIFY_ID = NotificationBuilder.getInstance(ZalraRiaApp.context).createLoadMediaNotification(image);
                String url = UrlBuilder.buildUrl("/api/1.0/cars/%userCar%/images", params);
                Client = new DefaultHttpClient();
                Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                request = new HttpPost(url);
                request = (HttpPost) setParamsHeader(request);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                File file = new File(path);
                entity.addPart("photo", new FileBody(file));
                // The cover flag is always sent, as "1" or "0", so the server never has to infer a
                // default.
                if (isCover)
                    entity.addPart("cover", new StringBody("1"));
                else entity.addPart("cover", new StringBody("0"));
                request.setEntity(entity);
                responseGet = Client.execute(request);
                HttpEntity responseEntity = responseGet.getEntity();
                if (responseEntity != null) {
                    if (isStatusCodeOk(responseGet)) {
                        NotificationBuilder.getInstance(ZalraRiaApp.context).updateTextNotification(NOTIFY_ID, ZalraRiaApp.context.getString(R.string.loadingCompl));
                        return responseGet;
                    } else {
                        if (statusResponse(responseGet) == HttpService.CODE_400) {
                            try {
                                String strResponse = getMessageFromResponse(responseEntity);
                                String message = DataParser.parseExceptionMessage(strResponse);
                                new ZalraRiaApp.ToastMessageTask().execute(message);
                            } catch (Exception e) {
                            }
                            NotificationBuilder.getInstance(ZalraRiaApp.context).updateTextNotification(NOTIFY_ID, ZalraRiaApp.context.getString(R.string.loadingException));

                        }
                    }
                }
            } else {
                try {
                    new ZalraRiaApp.ToastMessageTask().execute(ZalraRiaApp.context.getString(R.string.message404));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        return null;
    }

    public Boolean addToFavorite(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/bookmarks");
        return post(params, url);
    }

    /**
     * Removing passes type and id in the query string because DELETE has no body, while adding
     * sends the same data in a POST body.
     */
    public Boolean removeFromFavorite(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/bookmarks.json?type=%type%&id=%id%", params);
        return delete(url);
    }

    /**
     * Inviting, confirming and deleting a friend share one path and differ only in method: POST,
     * PATCH and DELETE.
     */
    public Boolean inviteToFriends(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/friend", params);
        return post(url);
    }

    public Boolean deleteFromFriends(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/friend", params);
        return delete(url);
    }

    public Boolean confirmInviteToFriends(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/friend", params);
        return patch(url);
    }

    /**
     * Returns the raw HTTP status of the state check rather than a parsed body, so the caller
     * branches on the code.
     */
    public int checkPmState(HashMap<String, Object> idParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%userId%/state", idParams);
        HttpClient Client;
        HttpGet request;
        HttpResponse responseGet;
        int statusResponse;
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpGet(url);
            request = (HttpGet) setParamsHeader(request);
            responseGet = Client.execute(request);
            statusResponse = statusResponse(responseGet);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failure to connect, is reported as 500, so callers cannot
            // tell a network failure from a server error.
            statusResponse = CODE_500;
        }
        return statusResponse;
    }

    public String sendPrivateMessage(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        // The one-to-one talk path is also used by createTalkWithUser, which posts there through
        // post and returns only a Boolean.
        return newMessage((UrlBuilder.buildUrl("/api/1.0/talks/%userId%", idParams)), params);
    }

    public String sendReview(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        // sendReview and addCompanyReview post to the same reviews path; this one returns the new
        // id or error text from newMessage instead of a Boolean.
        return newMessage((UrlBuilder.buildUrl("/api/1.0/companies/%slug%/reviews", idParams)), params);
    }

    public Boolean editReview(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/reviews/%postId%", idParams);
        return patch(params, url);
    }

    public String sendPrivateComment(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        return newMessage((UrlBuilder.buildUrl("/api/1.0/talks/%userId%/comments", idParams)), params);
    }

    public String sendGroupMessage(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        return newMessage((UrlBuilder.buildUrl("/api/1.0/talks/%id%/group/comments", idParams)), params);
    }

    public Boolean editGroupTitle(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/group", idParams);
        return patch(params, url);
    }

    /**
     * Blocking and unblocking share one path and differ only by POST versus DELETE.
     */
    public Boolean blockPrivateMsg(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/block/user", params);
        return post(url);
    }

    public Boolean unBlockPrivateMsgForUser(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/block/user", params);
        return delete(url);
    }

    public String createGroupTalk(HashMap<String, Object> params) {
        HashMap<String, Object> idParam = new HashMap<String, Object>();

        // An empty map is passed because the group path has no placeholders; the returned string
        // follows newMessage's rules.
        String url = UrlBuilder.buildUrl("/api/1.0/talks/group", idParam);
        return newMessage(url, params);
    }

    public Boolean answerInGroupTalk(HashMap<String, Object> iParams, HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/group", iParams);
        return post(params, url);
    }

    public Boolean addUserInGroupTalk(HashMap<String, Object> iParams) {
        // Adding and removing a group member share the path and need %talkId% and %userId%; they
        // differ only by POST versus DELETE.
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%talkId%/groups/%userId%/user", iParams);
        return post(url);
    }

    public Boolean deleteUserFromGroupTalk(HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%talkId%/groups/%userId%/user", iParams);
        return delete(url);
    }

    public Boolean createTalkWithUser(HashMap<String, Object> iParams, HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%userId%", iParams);
        return post(params, url);
    }

    /**
     * The argument roles are the reverse of most helpers here: params fills the %id% path and
     * iParams is the PATCH body.
     */
    public Boolean sendNewGroupChatTheme(HashMap<String, Object> params, HashMap<String, Object> iParams) {
        String url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/group", params);
        return patch(iParams, url);
    }

    public Boolean abuseThread(HashMap<String, Object> params, HashMap<String, Object> abuse) {
        // The abuse, vote and review posts below each send their second map as the form body, to a
        // path filled from the first.
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/abuse", params);
        return post(abuse, url);
    }

    public Boolean abuseComment(HashMap<String, Object> params, HashMap<String, Object> typeParam) {
        String url = UrlBuilder.buildUrl("/api/1.0/comments/%id%/abuse", params);
        return post(typeParam, url);
    }

    public Boolean voteComment(HashMap<String, Object> params, HashMap<String, Object> iParam) {
        String url = UrlBuilder.buildUrl("/api/1.0/comments/%id%/votes", params);
        return post(iParam, url);
    }

    public Boolean addCompanyReview(HashMap<String, Object> params, HashMap<String, Object> iParam) {
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/reviews", params);
        return post(iParam, url);
    }

    public Boolean editCompanyReview(HashMap<String, Object> params, HashMap<String, Object> iParam) {
        // Same path and behaviour as editReview; only the names of the two maps differ.
        String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/reviews/%postId%", params);
        return patch(iParam, url);
    }

    public Boolean editCompanySettings(HashMap<String, Object> params) {
        String url = UrlBuilder.buildUrl("/api/1.0/users/company");
        return patch(params, url);
    }

    public String createThread(HashMap<String, Object> params) {
        // Creates a thread through newMessage, so the result is the new id, a server error text or
        // null.
        return newMessage(UrlBuilder.buildUrl("/api/1.0/threads"), params);
    }

    public String sendThreadComment(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        return newMessage((UrlBuilder.buildUrl("/api/1.0/threads/%id%/comments", idParams)), params);
    }

    public String sendOffer(HashMap<String, Object> idParams, HashMap<String, Object> params) {
        return newMessage((UrlBuilder.buildUrl("/api/1.0/threads/%id%/offers", idParams)), params);
    }

    public Boolean editThread(HashMap<String, Object> params, HashMap<String, Object> iParam) {
        // Path placeholders come from params and the changed fields from iParam. editOffer keys
        // the thread as %tId% and the offer as %id%, while editComment uses %id% and %cId%.
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%", params);
        return patch(iParam, url);
    }

    public Boolean editComment(HashMap<String, Object> params, HashMap<String, Object> iParam) {
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/comments/%cId%", params);
        return patch(iParam, url);
    }

    public Boolean editOffer(HashMap<String, Object> params, HashMap<String, Object> iParam) {
        String url = UrlBuilder.buildUrl("/api/1.0/threads/%tId%/offers/%id%", params);
        return patch(iParam, url);
    }

    public Boolean deleteMediaFromThread(HashMap<String, Object> params) {
        // Media are deleted by their own id alone, not through the thread or comment they belong
        // to.
        String url = UrlBuilder.buildUrl("/api/1.0/media/%mediaId%", params);
        return delete(url);
    }

    /*
     * Utils methods
     * */

    private boolean isStatusCodeOk(HttpResponse responsePost) {
        // The success set used by most methods; the filter, language and media upload paths test
        // for 200 alone or for 200 and 201 instead.
        return statusResponse(responsePost) == CODE_200 || statusResponse(responsePost) == CODE_201 || statusResponse(responsePost) == CODE_204;
    }

    /**
     * Authenticated DELETE that returns true for 200, 201 or 204. Every failure returns false, and
     * there is no toast even for a 400.
     */
    private Boolean delete(String url) {
        HttpDelete request;
        HttpResponse responseGet;
        HttpClient Client;
        Boolean isSuccess = false;
        try {
            Log.v(LOG_TAG, "delete url " + url);
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpDelete(url);
            request = (HttpDelete) setParamsHeader(request);
            responseGet = Client.execute(request);
            isSuccess = isStatusCodeOk(responseGet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Authenticated POST with no body. Success is 200, 201 or 204. A 400 shows the text from
     * parseExceptionMessageAnswer through showToastMessage, whereas the patch helpers use
     * parseExceptionMessage and ToastMessageTask.
     */
    private Boolean post(String url) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        Boolean isSuccess = false;
        try {
            Log.v(LOG_TAG, "post url " + url);
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpPost(url);
            request = (HttpPost) setParamsHeader(request);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                Log.v(LOG_TAG, "CODE " + statusResponse(responseGet));
                if (isStatusCodeOk(responseGet)) {
                    isSuccess = true;
                }
                if (statusResponse(responseGet) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String message = DataParser.parseExceptionMessageAnswer(strResponse);
                        ZalraRiaApp.showToastMessage(message, ZalraRiaApp.TOAST_MESSAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    private Boolean post(HashMap<String, Object> params, String url) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        Boolean isSuccess = false;
        try {

            Log.v(LOG_TAG, "post url " + url);
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpPost(url);
            // The body is set before the headers; the order has no effect because setParamsHeader
            // changes only headers.
            UrlBuilder.putParams(request, params);
            request = (HttpPost) setParamsHeader(request);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                Log.v(LOG_TAG, "CODE " + statusResponse(responseGet));
                if (isStatusCodeOk(responseGet)) {
                    isSuccess = true;
                }
                if (statusResponse(responseGet) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String message = DataParser.parseExceptionMessageAnswer(strResponse);
                        ZalraRiaApp.showToastMessage(message, ZalraRiaApp.TOAST_MESSAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Sends params as a PATCH through the overridden getMethod. It returns true for 200, 201 or
     * 204, shows the parsed message on 400, and swallows any failure to parse that message.
     */
    private Boolean patch(HashMap<String, Object> params, String url) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        Boolean isSuccess = false;
        try {
            Log.v(LOG_TAG, "patch url " + url);
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpPost(url) {
                public String getMethod() {
                    return "PATCH";
                }
            };
            request = (HttpPost) setParamsHeader(request);
            request = UrlBuilder.putParams(request, params);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                Log.v(LOG_TAG, "CODE " + statusResponse(responseGet));
                if (isStatusCodeOk(responseGet))
                    isSuccess = true;
                else if (statusResponse(responseGet) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String message = DataParser.parseExceptionMessage(strResponse);
                        new ZalraRiaApp.ToastMessageTask().execute(message);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * PATCH variant with no body and the same result and error handling as patch(params, url).
     */
    private Boolean patch(String url) {
        HttpClient Client;
        HttpPost request;
        HttpResponse responseGet;
        Boolean isSuccess = false;
        try {
            Client = new DefaultHttpClient();
            Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
            request = new HttpPost(url) {
                public String getMethod() {
                    return "PATCH";
                }
            };
            request = (HttpPost) setParamsHeader(request);
            responseGet = Client.execute(request);
            HttpEntity responseEntity = responseGet.getEntity();
            if (responseEntity != null) {
                Log.v(LOG_TAG, "CODE " + statusResponse(responseGet));
                if (isStatusCodeOk(responseGet))
                    isSuccess = true;
                else if (statusResponse(responseGet) == HttpService.CODE_400) {
                    try {
                        String strResponse = getMessageFromResponse(responseEntity);
                        String message = DataParser.parseExceptionMessage(strResponse);
                        new ZalraRiaApp.ToastMessageTask().execute(message);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Uploads the media attachments of a thread, comment or private message.
     */
    public class TaskPutMediaNew extends AsyncTask<String, Integer, String> {
        /**
         * One of thread, comment, newPM or PM; it chooses the tracking collection and the upload
         * path.
         */
        private int typeMsg;
        /**
         * Key added to the app's in-progress collection while the uploads run and sent as the id
         * extra in the final broadcast.
         */
        private String refreshId;
        /**
         * Id of the notification for the item being uploaded. It is replaced for each item, so
         * later updates reach only the current item's notification.
         */
        private int NOTIFY_ID;
        ArrayList<ItemMedia> medias;

        /**
         * medias is kept as given and iterated later on the worker thread, so the caller should
         * not change the list while the task runs.
         */
        public TaskPutMediaNew(ArrayList<ItemMedia> medias, int type, String refreshId) {
            super();
            this.medias = medias;
            this.typeMsg = type;
            this.refreshId = refreshId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the worker thread and tries every item in order, each with its own request and
         * notification. The task parameter is the id of the thread or comment whose media path
         * receives the files.
         */
        @Override
        protected String doInBackground(String... param) {

            // Marks refreshId as in progress in the collection for its kind. newPM, PM and any
            // other value go to processedPM, and onPostExecute removes the same entry.
            if (typeMsg == thread)
                ZalraRiaApp.processedThread.add(refreshId);
            else if (typeMsg == comment)
                ZalraRiaApp.processedComment.add(refreshId);
            else ZalraRiaApp.processedPM.add(refreshId);
            // type is declared outside the loop. An item whose type matches none of the three
            // keeps the previous item's kind and notification id, and for the first item type
            // stays unset.
            String type = "";
            for (ItemMedia item : medias) {
                // A "youtube" item is uploaded as a link, so its source is sent as text rather
                // than read as a file.
                if (item.getType().equals("youtube")) {
                    NOTIFY_ID = NotificationBuilder.getInstance(ZalraRiaApp.context).createLoadMediaNotification(link);
                    type = link;
                }
                if (item.getType().equals(image)) {
                    NOTIFY_ID = NotificationBuilder.getInstance(ZalraRiaApp.context).createLoadMediaNotification(image);
                    type = image;
                }
                if (item.getType().equals(video)) {
                    NOTIFY_ID = NotificationBuilder.getInstance(ZalraRiaApp.context).createLoadMediaNotification(video);
                    type = video;
                }


                String url;
                HashMap<String, Object> iParams = new HashMap<String, Object>();
                iParams.put("%id%", param[0]);
                iParams.put("%type%", type);

                // thread and newPM upload to the thread media path, and comment and PM to the
                // comment path. For example, an image for thread 42 goes to
                // /api/1.0/threads/42/media/image.
                if (typeMsg == thread || typeMsg == newPM)
                    url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/media/%type%", iParams);
                else
                    url = UrlBuilder.buildUrl("/api/1.0/comments/%id%/media/%type%", iParams);

                HttpClient Client;
                HttpPost request;
                HttpResponse responseGet;

                // Failures are caught per item, so one failed upload does not stop the remaining
                // items.
                try {

                    Client = new DefaultHttpClient();
                    Client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent());
                    request = new HttpPost(url);
                    request = (HttpPost) setParamsHeader(request);
                    // Files go as a multipart part named media; links go as a UTF-8 form field
                    // named link.
                    if (!type.equals(link)) {
                        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        File file = new File(item.getSource());
                        entity.addPart("media", new FileBody(file));

                        request.setEntity(entity);
                    } else {
                        List<NameValuePair> postParametrs = new ArrayList<NameValuePair>();
                        postParametrs.add(new BasicNameValuePair(link, item.getSource()));
                        try {
                            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParametrs, HTTP.UTF_8);
                            request.setEntity(formEntity);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    responseGet = Client.execute(request);
                    HttpEntity responseEntity = responseGet.getEntity();
                    if (responseEntity != null) {

                        // Only 200 and 201 mark the notification as completed here; a 204 leaves
                        // it showing its initial text.
                        if (statusResponse(responseGet) == HttpService.CODE_200 || statusResponse(responseGet) == CODE_201) {
                            NotificationBuilder.getInstance(ZalraRiaApp.context).updateTextNotification(NOTIFY_ID, ZalraRiaApp.context.getString(R.string.loadingCompl));
                        }
                        // The notification switches to the error text only after the reply's
                        // message key has been read. If the body is not JSON or has no message
                        // key, that read throws and the notification keeps its initial text.
                        if (statusResponse(responseGet) == HttpService.CODE_400) {
                            String strResponse = getMessageFromResponse(responseEntity);
                            JSONObject json = new JSONObject(strResponse);
                            json.getString("message");
                            NotificationBuilder.getInstance(ZalraRiaApp.context).updateTextNotification(NOTIFY_ID, ZalraRiaApp.context.getString(R.string.loadingException));
                        }
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        /**
         * Runs on the main thread after every item has been tried, whether the uploads succeeded
         * or not.
         */
        @Override
        protected void onPostExecute(String _total) {
            // Removes the in-progress entry that doInBackground added, using the same choice of
            // collection.
            if (typeMsg == thread)
                ZalraRiaApp.processedThread.remove(refreshId);
            else if (typeMsg == comment)
                ZalraRiaApp.processedComment.remove(refreshId);
            else ZalraRiaApp.processedPM.remove(refreshId);
            // Broadcasts MEDIA_UPLOAD_RECEIVE_ACTION with refresh set to true, the message kind
            // and refreshId, so receivers can tell which item's uploads finished.
            Intent m = new Intent(MEDIA_UPLOAD_RECEIVE_ACTION);
            m.putExtra("refresh", true);
            m.putExtra("type", typeMsg);
            m.putExtra("id", refreshId);
            ZalraRiaApp.context.sendBroadcast(m);
        }
    }
}
