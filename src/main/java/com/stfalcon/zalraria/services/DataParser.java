/*
 * Turns JSON text and HTTP responses from the server into the app's entity objects: threads,
 * comments, talks, cars, profiles, companies, settings, and plain lists of titles. List parsers
 * walk a JSON array and pass each element, turned back into a string, to item parsers such as
 * parseItemThread, parseItemComment, parseProfile and parseCar. Those parsers nest further:
 * threads hold authors, cars and media, and profiles hold cars and settings. Most methods catch
 * their own exceptions, print them, and return null or a partly filled result, so callers must
 * handle null results and null list elements. Paged lists come back as a HashMap keyed by
 * constants such as THREADS and NEXT_PAGE. A few parsers also write shared static state: the
 * title-to-id maps in ZalraRiaApp and the search totals in SearchTitleAdapter.
 */
package com.stfalcon.zalraria.services;

import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.adapters.SearchTitleAdapter;
import com.stfalcon.zalraria.entity.CarImage;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.Instruction;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMedia;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.entity.ItemTalk;
import com.stfalcon.zalraria.entity.KeyValue;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.entity.ProfileSettingsData;
import com.stfalcon.zalraria.entity.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so the parser keeps no per-instance state. The only state it
 * shares lives in static fields of other classes, written by the brand, model, series and search
 * parsers.
 */
public class DataParser {

    private final static String LOG_TAG = "zalraria_data_parser";

    /**
     * JSON array key for search results, user lists and autocomplete results. It is public, so
     * callers can use it too.
     */
    public static final String DATA = "data";
    private static final String ID = "id";
    private static final String TITLE = "title";
    /**
     * Threads mark bookmarking with the key bookmark, which parseItemThread requires. Company
     * records use favorite (IS_FAVORITE_COMPANIES), which parseCompanyProfileResponse reads only
     * when present.
     */
    private static final String IS_FAVORITE = "bookmark";
    private static final String IS_FAVORITE_COMPANIES = "favorite";
    public static final String BOOKMARKS = "bookmarks";
    public static final String AVATAR_LINK = "avatarLink";
    private static final String USER = "user";

    /* modeSettings */
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_AUTHORIZED = "authorized";

    /* brands */
    private static final String CAR_BRANDS = "brand";
    private static final String CAR_MODEL = "model";
    private static final String CAR_SERIES = "series";

    private static final String LOGIN_DIGEST = "digest";
    private static final String LOGIN_NONCE = "nonce";
    private static final String LOGIN_CREATED = "created";
    private static final String LOGIN_USERNAME = "username";

    /* profile thread constants */
    private static final String PROFILE_AVATAR = "avatar";
    private static final String PROFILE_ID = "id";
    private static final String PROFILE_NAME = "name";
    private static final String PROFILE_USERNAME = "username";
    private static final String PROFILE_BG = "background";
    private static final String PROFILE_AVATAR_TALK = "avatar";
    private static final String PROFILE_CARS = "cars";
    private static final String PROFILE_THREAD_COUNT = "thread_count";
    private static final String PROFILE_FAVORITES_THREAD_COUNT = "bookmark_thread_count";
    private static final String PROFILE_COMMENT_COUNT = "comment_count";
    private static final String PROFILE_FAVORITES_COMPANY_COUNT = "bookmark_company_count";
    private static final String PROFILE_FRIEND_COUNT = "friend_count";
    private static final String PROFILE_COMPANY_POSITION = "company_position";
    private static final String PROFILE_IS_COMPANY = "is_company";
    private static final String BOOKMARK_THREAD_COUNT = "bookmark_thread_count";
    private static final String BOOKMARK_COMPANY_COUNT = "bookmark_company_count";

    public static final String COMMENT_MEDIA_COUNT = "media_count";
    /**
     * Serves two roles: it names the JSON array read by parseListOfComments, and it is the
     * result-map key for comment lists from comments, reviews and comment search alike.
     */
    public static final String THREAD_COMMENTS = "comments";
    public static final String COMMENTS = "comments";

    private static final String THREAD_COMMENTABLE = "is_commentable";
    private static final String THREAD_ALL_COMMENT_COUNT = "all_comments_count";
    public static final String LAST_COMMENT = "last_comment";
    public static final String VOTE_UP = "vote_up";
    public static final String VOTE_DOWN = "vote_down";
    public static final String MY_VOTE = "voted";
    public static final String CLEAR_DATA = "0";

    /* car define constants */
    private static final String CAR_ID = "id";
    private static final String CAR_TITLE = "title";
    private static final String CAR_DESCRIPTION = "description";
    private static final String CAR_MEDIA = "user_car_media";
    private static final String CAR_COVER = "cover";
    private static final String CAR_MAX = "max";
    private static final String CAR_THUMB_BIG = "thumbBig";
    private static final String CAR_THUMB = "thumb";

    private static final String SEARCH_USER_ID = "user_id";

    /* offers */
    public static final String OFFER_MAIN_THREAD = "main";

    /* notifications */
    private static final String NOTIFICATIONS = "notifications";
    private static final String ACTIVE = "active";

    /* categories */
    private static final String CATEGORIES = "categories";

    /* constants for comments answers */
    private static final String COMMENT_ID = "id";
    private static final String COMMENT_THREAD_ID = "thread_id";
    private static final String COMMENT_CREATED = "created_at";
    private static final String COMMENT_UPDATED = "updated";
    private static final String COMMENT_CONTENT = "body";
    private static final String COMMENT_REVIEW_RATING = "rating";
    private static final String COMMENT_MEDIA = "media";
    private static final String COMMENT_AUTHOR = "author";
    private static final String COMMENT_AUTHOR_NAME = "name";
    private static final String COMMENT_AUTHOR_id = "author_id";
    private static final String COMMENT_AUTHOR_USERNAME = "username";
    private static final String COMMENT_AUTHOR_AVATAR = "author_avatar";
    private static final String COMMENT_LOCATION = "location";
    private static final String COMMENT_LATITUDE = "latitude";
    private static final String COMMENT_LONGITUDE = "longitude";
    private static final String COMMENT_COUNT = "comment_count";
    private static final String THREAD_COMMENT_COUNT = "comments_count";
    /**
     * Read as a key from paged responses, and also used as the key under which list parsers store
     * that flag in their result maps, so callers look it up with the same constant.
     */
    public static final String NEXT_PAGE = "nextPage";
    private static final String COMMENT_STATUS = "status";
    /**
     * Optional in both comments and threads; when absent, the entity's abused flag keeps its
     * default.
     */
    public final static String ABUSED = "abused";

    /* constants for threads */
    private static final String THREAD_TYPE = "type";
    private static final String THREAD_TO_CITY = "to_city";
    private static final String THREAD_CREATED = "created";
    private static final String THREAD_MEDIA_COUNT = "media_count";
    private static final String THREAD_MEDIA = "media";
    private static final String THREAD_AUTHOR = "author";
    public static final String THREAD_DISTANCE = "distance";
    private static final String THREAD_SLUG = "slug";
    private static final String THREAD_COUNT = "thread_count";
    private static final String THREAD_CAR = "car";
    private static final String THREAD_CONTENT = "content";
    private static final String THREAD_VISIBILITIES = "visibilities";
    private static final String VISIBILITIES_STATE = "state";
    public static final String EMPLOYEES = "employees";
    private static final String THREAD_ID = "id";
    private static final String THREAD_TITLE = "title";
    private static final String THREAD_OFFER_MAIN_ID = "main_id";
    private static final String THREAD_LOCATION = "location";
    private static final String THREAD_LATITUDE = "latitude";
    private static final String THREAD_LONGITUDE = "longitude";
    public static final String FRIENDSHIP = "friendship";
    private static final String FRIENDSHIP_ARR = "friendship";
    public static final String FRIENDSHIP_OFFERS = "friendshipOffers";
    private static final String FRIENDSHIP_USER_FROM = "from";
    private static final String FRIENDSHIP_STATUS= "status";

    public static final String GENERAL_CATEGORY = "general_category";
    public static final String CATEGORY = "category";

    /**
     * getItemMedia compares the media type with IMAGE and VIDEO. Media of any other type keeps
     * only id, type and thumb.
     */
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    private static final String MEDIA_SOURCE = "source";
    private static final String MEDIA_STATUS = "status";
    private static final String MEDIA_URL = "link";

    private static final String MEDIA_SRC = "src";

    private static final String BRANDS = "brands";

    /* profile company offers response */
    private static final String COMPANY_OFFERS = "offers_count";
    private static final String COMPANY_FAVE_THREADS = "bookmarks_threads_count";
    private static final String COMPANY_USERS_REVIEWS = "reviews_count";

    private static final String MEDIA_ID = "id";
    private static final String MEDIA_TYPE = "type";
    private static final String MEDIA_THUMB = "thumb";
    private static final String MEDIA_IMG = "img";
    /**
     * Result-map key for the parsed list in most list parsers, including lists of users, talks and
     * favorite companies, not only threads.
     */
    public static final String THREADS = "threads";

    private static final String TALKS = "talks";
    private static final String TALKS_ALLOW_MANAGE = "allowManage";
    private static final String TALKS_DATA = "data";
    private static final String TALKS_COMPANION = "companion";
    private static final String TALKS_AUTHOR = "author";
    private static final String TALKS_RECIPIENTS = "recipients";
    public static final String OFFERS = "offers";
    public static final String REVIEWS = "reviews";
    private static final String TALKS_TITLE = "title";
    private static final String TALKS_CONTENT = "content";
    private static final String TALKS_IS_GROUP = "group_talk";
    private static final String TALKS_COMPANIONS = "companions";
    private static final String TALKS_ID = "talk_id";
    private static final String TALKS_LAST_COMMENT_AT = "lastCommentedAt";
    private static final String TALKS_NEW_COMMENTS_COUNT = "commentCountNew";
    private static final String TALKS_MEDIA = "media";
    private static final String TALKS_THEME = "title";
    private static final String TALKS_LAST_COMMENT_ID = "lastCommentId";
    private static final String TALKS_LAST_COMMENTER = "lastCommenter";
    private static final String TALKS_CREATED = "createdAt";

    public static final String COMPANY_NOTIFY_SOS = "notify_sos";
    public static final String COMPANY_NOTIFY_REPAIR = "notify_repair";

    /* profile company response */
    private static final String COMPANY_ID = "id";
    private static final String COMPANY_SLUG = "slug";
    private static final String COMPANY_TITLE = "title";
    private static final String COMPANY_ADDRESS = "location";
    private static final String COMPANY_USER_ID = "userId";
    private static final String COMPANY_PHOTO = "avatarLink";
    private static final String COMPANY_PHONE = "phone";
    private static final String COMPANY_SITE = "site";
    private static final String COMPANY_EMAIL = "email_info";
    private static final String COMPANY_BG = "avatarLink";
    private static final String COMPANY_SERVICE = "categories";
    private static final String COMPANY_EMPLOYEES = "employees_count";
    private static final String COMPANY_INFO = "description";
    private static final String COMPANY_DISTANCE = "distance";

    private static final String SETTING_LANG = "lang";
    private static final String SETTING_NAME = "name";
    private static final String SETTING_EMAIL = "email";
    private static final String SETTING_NTF_USER_ANSWER = "notify_answer";
    private static final String SETTING_NTF_FRIEND_INVITE = "notify_friendship";
    private static final String SETTING_NTF_FRIEND_SOS = "notify_friend_sos";
    private static final String SETTING_NTF_COMPANY_OFFER = "notify_help";

    private static final String PAGE_ARRAY = "pages";
    private static final String PAGE_TITLE = "title";
    private static final String PAGE_SLUG = "slug";
    private static final String PAGE_TEXT = "text";

    /* messages constants */
    private static final String UNREAD_MSG = "newCommentsCount";

    /**
     * Parse error response msgFromServer
     *
     * @param strResponse Server response
     */
    public static String parseExceptionMessage(String strResponse) {
        // Expects a body like {"message":{"field":["text",...],...}} and joins every text into one
        // string. Example: {"message":{"email":["bad"],"name":["short","empty"]}} gives
        // "bad\nshortempty" when the iterator yields email first. Strings under one key are joined
        // with no separator, and a newline goes only between keys, so there is no trailing
        // newline.
        try {
            try {
                String msgFromServer = "";
                // If "message" is a plain value rather than an object, this throws JSONException
                // and control moves to parseExceptionMessageAnswer below. The same happens if any
                // key's value is not an array.
                JSONObject jsonM = new JSONObject(strResponse).getJSONObject("message");
                Iterator<String> iterator = jsonM.keys();
                while (iterator.hasNext()) {
                    String s = iterator.next();
                    JSONArray jArr = jsonM.getJSONArray(s);
                    for (int i = 0; i < jArr.length(); i++) {
                        msgFromServer += jArr.getString(i);
                    }
                    if (iterator.hasNext())
                        msgFromServer += "\n";
                }

                return msgFromServer;
            } catch (JSONException e) {
                try {
                    // Fallback for errors whose message is a single value. If this also fails, for
                    // example on text that is not JSON at all, the exception is printed and null
                    // is returned.
                    return parseExceptionMessageAnswer(strResponse);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception c) {
            c.printStackTrace();
        }
        // Reached only when neither the structured reading nor the single-value reading produced a
        // result.
        return null;
    }

    public static String parseExceptionMessageAnswer(String strResponse) {
        // Returns the top-level "message" read as a string. If the text is not a JSON object or
        // lacks that key, the exception is printed and null is returned.
        String value = null;
        try {
            JSONObject json = new JSONObject(strResponse);
            value = json.getString("message");
        } catch (JSONException e) {
            System.out.println(e.toString());
        }
        return value;
    }

    /**
     * Reads only the fields a map view needs: id, coordinates, distance and slug. This is far less
     * than parseItemThread requires, so records too sparse for the full parser still produce items
     * here.
     */
    public static ArrayList<ItemMessage> parseMapThreads(String strResponse) {
        ArrayList<ItemMessage> itemsThread = null;
        try {
            itemsThread = new ArrayList<ItemMessage>();
            JSONArray jsonArray;
            JSONObject json;
            try {
                // Malformed JSON is caught by the inner handler. The method then returns an empty
                // list, not null, so callers cannot tell a bad body from an empty one.
                jsonArray = new JSONArray(strResponse);

                for (int i = 0; i < jsonArray.length(); i++) {
                    ItemMessage itemThread = new ItemMessage();
                    json = jsonArray.getJSONObject(i);
                    // A missing or non-numeric id aborts the field reads for this item, but the
                    // item is still added with nothing set. Likewise, a failure on a later field
                    // leaves that field and the ones after it unset.
                    try {
                        itemThread.setId(json.getInt(THREAD_ID));
                        if (json.has(THREAD_LATITUDE))
                            itemThread.setLatitude(json.getString(THREAD_LATITUDE));
                        if (json.has(THREAD_LONGITUDE))
                            itemThread.setLongitude(json.getString(THREAD_LONGITUDE));
                        if (json.has(THREAD_DISTANCE))
                            itemThread.setDistance(String.valueOf(json.getDouble(THREAD_DISTANCE)));
                        if (json.has(THREAD_SLUG))
                            itemThread.setSlug(json.getString(THREAD_SLUG));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    itemsThread.add(itemThread);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            itemsThread = null;
        }
        return itemsThread;
    }

    /**
     * Expects an array of objects that each carry title and id, and returns the titles in array
     * order. If any item lacks either key, the result is null, but map entries put for earlier
     * items stay in brandsMap.
     */
    public static String[] parseBrandsCarsResponse(String strResponse) {
        try {
            try {
                JSONArray json = new JSONArray(strResponse);
                ArrayList<String> carsArr = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonCar = json.getJSONObject(i);
                    carsArr.add(jsonCar.getString(TITLE));
                    String carId = jsonCar.getString("id");
                    // As a side effect, this fills ZalraRiaApp.brandsMap from title to id. A
                    // repeated title keeps the later id in the map, while both titles still appear
                    // in the returned array.
                    ZalraRiaApp.brandsMap.put(jsonCar.getString(TITLE), carId);
                }
                String[] arr = new String[carsArr.size()];
                return carsArr.toArray(arr);
            } catch (JSONException e) {
                System.out.println(e.toString());
            }
        } catch (Exception c) {
            c.printStackTrace();
        }
        return null;
    }

    /**
     * Index 0 holds the page title and index 1 its text. A missing key leaves that slot null,
     * while invalid JSON makes the whole result null, so callers must check both the array and
     * each slot.
     */
    public static String[] parseAboutPages(String strResponse) {
        String[] pages = null;

        try {
            pages = new String[2];
            JSONObject json = new JSONObject(strResponse);
            if (json.has(PAGE_TITLE))
                pages[0] = json.getString(PAGE_TITLE);
            if (json.has(PAGE_TEXT))
                pages[1] = json.getString(PAGE_TEXT);

        } catch (JSONException e) {
            e.printStackTrace();
            pages = null;
        }

        return pages;
    }

    /**
     * The list is created before parsing, so malformed JSON yields an empty list, and a failure
     * part way yields the cars parsed so far; the result is never null. A car that parseCar
     * rejects is added as a null entry.
     */
    public static ArrayList<ItemCar> parseListOfCarsResponse(String strResponse) {
        ArrayList<ItemCar> itemCars = new ArrayList<ItemCar>();
        try {
            JSONArray jsonArray = new JSONArray(strResponse);

            for (int i = 0; i < jsonArray.length(); i++) {
                ItemCar itemCar = parseCar(jsonArray.getJSONObject(i).toString());
                itemCars.add(itemCar);
            }
        } catch (JSONException e) {
            System.out.println(e.toString());
        }

        return itemCars;
    }

    /**
     * Same shape and failure handling as parseBrandsCarsResponse, but for models. It returns the
     * titles in order, or null if any item lacks title or id; entries already put in MyModelMap
     * remain.
     */
    public static String[] parseModelResponse(String strResponse) {
        try {
            try {
                JSONArray json = new JSONArray(strResponse);
                ArrayList<String> carsArr = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonModel = json.getJSONObject(i);
                    carsArr.add(jsonModel.getString(TITLE));
                    String modelId = jsonModel.getString("id");
                    // Fills ZalraRiaApp.MyModelMap from title to id. A later duplicate title
                    // overwrites the earlier id.
                    ZalraRiaApp.MyModelMap.put(jsonModel.getString(TITLE), modelId);
                }
                String[] arr = new String[carsArr.size()];
                return carsArr.toArray(arr);

            } catch (JSONException e) {
                System.out.println(e.toString());
            }

        } catch (Exception c) {
            System.out.println(c.toString());
        }
        return null;
    }

    /**
     * Same shape as parseModelResponse, but for series. It returns titles in order, or null on
     * failure; entries already put in MySeriesMap remain.
     */
    public static String[] parseSeriesResponse(String strResponse) {
        try {
            try {
                JSONArray json = new JSONArray(strResponse);
                ArrayList<String> carsArr = new ArrayList<String>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonModel = json.getJSONObject(i);
                    carsArr.add(jsonModel.getString(TITLE));
                    String modelId = jsonModel.getString("id");
                    // Fills ZalraRiaApp.MySeriesMap from title to id. A later duplicate title
                    // overwrites the earlier id.
                    ZalraRiaApp.MySeriesMap.put(jsonModel.getString(TITLE), modelId);
                }
                String[] arr = new String[carsArr.size()];

                return carsArr.toArray(arr);

            } catch (JSONException e) {
                System.out.println(e.toString());
            }
        } catch (Exception c) {
            System.out.println(c.toString());
        }
        return null;
    }

    /**
     * Never returns null. Keys are put in the order digest, nonce, created, username, and a
     * missing key stops the rest, so a bad body leaves the map empty or partly filled. Callers
     * must check each key rather than the map itself.
     */
    public static HashMap<String, Object> parseLoginResponse(HttpResponse response) {
        HashMap<String, Object> Key = new HashMap<String, Object>();
        String strResponse;
        try {
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    // Each line gets a newline appended back. The JSON parser ignores this extra
                    // whitespace, so it does not affect the values read.
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing in finally releases the entity stream even when reading fails part
                    // way. A close failure is only printed.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            strResponse = sb.toString();
            try {
                JSONObject json = new JSONObject(strResponse);
                // Values are read with getString, so the map holds Strings under the same four key
                // names the server uses.
                Key.put(LOGIN_DIGEST, json.getString(LOGIN_DIGEST));
                Key.put(LOGIN_NONCE, json.getString(LOGIN_NONCE));
                Key.put(LOGIN_CREATED, json.getString(LOGIN_CREATED));
                Key.put(LOGIN_USERNAME, json.getString(LOGIN_USERNAME));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Key;
    }

    /**
     * A null response yields a Status with both flags false. An unreadable body or a missing flag
     * yields null instead, so callers see two different failure forms.
     */
    public static Status parseStatusResponse(HttpResponse response) {
        String strResponse;
        if (response == null) {
            return new Status(false, false);
        } else {
            try {
                HttpEntity entity = response.getEntity();
                strResponse = EntityUtils.toString(entity);
                try {
                    JSONObject json = new JSONObject(strResponse);
                    // Both success and authorized must be present and boolean. If either is
                    // missing, control falls through to the final return null.
                    Status status = new Status(
                            json.getBoolean(STATUS_SUCCESS),
                            json.getBoolean(STATUS_AUTHORIZED));
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Has three outcomes. It returns "" for a null response or an unreadable body, and "true" for
     * status 200 or 201. Otherwise it returns the server's error text from parseExceptionMessage,
     * which may itself be null.
     */
    public static String parseSettingResponse(HttpResponse response) {
        String strResponse;
        String msg = "";
        if (response == null) {
            return msg;
        } else {
            // On success the body is never read, so any content a successful response carries is
            // ignored.
            if (response.getStatusLine().getStatusCode() == HttpService.CODE_200 || response.getStatusLine().getStatusCode() == HttpService.CODE_201) {
                return "true";
            }
            try {
                HttpEntity entity = response.getEntity();
                strResponse = EntityUtils.toString(entity);
                try {
                    msg = parseExceptionMessage(strResponse);
                    return msg;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return msg;
        }
    }

    /**
     * Examines only the first key the iterator yields, and returns true only when that key is
     * success and its value is boolean true. For example, {"success":true} gives true,
     * {"success":false} gives false, and {"error":true} sets status to error and gives false.
     */
    public static boolean checkSuccess(String strResponse) {
        String status = "";
        try {
            JSONObject json = new JSONObject(strResponse);
            Iterator<String> it = json.keys();
            // An empty object makes it.next() throw. That, like invalid JSON or a non-boolean
            // value, is swallowed silently, which leaves status empty and the result false.
            String key = it.next();
            if (json.getBoolean(key)) status = key;
        } catch (Exception e) {
        }
        return (status.equals(STATUS_SUCCESS)) ? true : false;
    }

    /**
     * Parsing categories
     *
     * @param strResponse Server response with categories list
     * @return ArrayList<KeyValue> with KeyValue categories
     */
    public static ArrayList<KeyValue> parseCategories(String strResponse) {
        // Any failure, such as malformed JSON or a non-object element, discards the partial list
        // and returns null. An element that lacks id or title becomes a null entry instead,
        // because parseKeyValue catches its own errors.
        ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>();
        try {
            JSONArray json = new JSONArray(strResponse);
            for (int i = 0; i < json.length(); i++) {
                keyValues.add(parseKeyValue(json.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            keyValues = null;
        }
        return keyValues;
    }

    /**
     * Requires both id (as an int) and title, and returns null otherwise. It is also used by
     * parseItemThread for a thread's category objects.
     */
    private static KeyValue parseKeyValue(String strResponse) {
        KeyValue keyValue = null;
        try {
            JSONObject json = new JSONObject(strResponse);
            keyValue = new KeyValue(json.getInt(ID), json.getString(TITLE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyValue;
    }

    /**
     * The result map is non-null even when the body cannot be parsed. THREADS is then an empty
     * list or holds the threads parsed before the failure, and NEXT_PAGE is present only if it was
     * read.
     */
    public static HashMap<String, Object> parseSearchThread(String strResponse) {
        ArrayList<ItemMessage> Threads = null;
        HashMap<String, Object> messages = null;
        try {
            Threads = new ArrayList<ItemMessage>();
            messages = new HashMap<String, Object>();

            JSONObject json;
            try {
                json = new JSONObject(strResponse);
                // NEXT_PAGE is read first. A response without it skips the totals and the thread
                // list and goes straight to the reset in the outer catch.
                messages.put(NEXT_PAGE, json.getBoolean(NEXT_PAGE));

                try {
                    // Search totals are published through SearchTitleAdapter's static fields
                    // rather than the returned map, so every reader of those fields sees the
                    // totals of the most recent search parsed.
                    SearchTitleAdapter.thread_count = json.getInt("threadsCount");
                    SearchTitleAdapter.comment_count = json.getInt("commentsCount");
                    // usersCount is optional. When it is absent, user_count keeps whatever value
                    // an earlier search left there.
                    if (json.has("usersCount"))
                        SearchTitleAdapter.user_count = json.getInt("usersCount");
                }
                catch (JSONException e){
                    // If threadsCount or commentsCount is missing, all three totals are reset to
                    // 0, and parsing still goes on to the thread list.
                    SearchTitleAdapter.thread_count = 0;
                    SearchTitleAdapter.comment_count = 0;
                    SearchTitleAdapter.user_count = 0;
                }

                JSONArray threads = json.getJSONArray(DATA);

                for (int i = 0; i < threads.length(); i++) {
                    // parseItemThread returns null for an incomplete thread, so null entries can
                    // appear in the list.
                    ItemMessage itemThread = parseItemThread(threads.getJSONObject(i).toString());
                    Threads.add(itemThread);
                }

            } catch (Exception ex) {
                // This path resets the thread and comment totals but leaves user_count untouched.
                // Threads parsed before the failure stay in the list.
                SearchTitleAdapter.thread_count = 0;
                SearchTitleAdapter.comment_count = 0;
                ex.printStackTrace();
            }
            messages.put(THREADS, Threads);
        } catch (Exception e) {
            e.printStackTrace();
            messages = null;
        }
        return messages;
    }

    public static HashMap<String, Object> parseSearchComments(String strResponse) {
        ArrayList<ItemComment> Comments = null;
        HashMap<String, Object> comments = null;
        try {
            // Unlike parseSearchThread, this returns null on any failure and never reads the
            // totals, though it does reset the thread and comment totals to 0 on failure. Comments
            // go under THREAD_COMMENTS, and a comment that fails to parse is a null entry.
            Comments = new ArrayList<ItemComment>();
            comments = new HashMap<String, Object>();

            JSONObject json;

            json = new JSONObject(strResponse);
            comments.put(NEXT_PAGE, json.getBoolean(NEXT_PAGE));

            JSONArray threads = json.getJSONArray(DATA);

            for (int i = 0; i < threads.length(); i++) {
                ItemComment itemComment = parseItemComment(threads.getJSONObject(i).toString());
                Comments.add(itemComment);
            }
            comments.put(THREAD_COMMENTS, Comments);
        } catch (Exception c) {
            c.printStackTrace();
            SearchTitleAdapter.thread_count = 0;
            SearchTitleAdapter.comment_count = 0;
            comments = null;
        }
        return comments;
    }

    /**
     * Reads the pages array, where each element needs both title and slug. A single bad element,
     * or a body without pages, makes the whole result null.
     */
    public static Instruction[] parseInstructions(String strResponse) {
        try {
            try {
                ArrayList<Instruction> instructions = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(strResponse);
                JSONArray jsonArray = jsonObject.getJSONArray(PAGE_ARRAY);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Instruction instruction = new Instruction(jsonObj.getString(PAGE_TITLE), jsonObj.getString(PAGE_SLUG));
                    instructions.add(instruction);
                }
                Instruction[] insArr = new Instruction[instructions.size()];
                return instructions.toArray(insArr);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception c) {
            c.printStackTrace();
        }
        return null;
    }

    public static String parseProfileId(String strResponse) {
        String value;

        try {
            // The literal body false is passed through as the string "false", which lets callers
            // tell it apart from a parse failure that yields null. A null input throws at equals,
            // and the outer catch swallows it silently, so that also gives null.
            if (strResponse.equals("false"))
                return "false";
            try {
                JSONObject json = new JSONObject(strResponse);
                value = json.getString(PROFILE_ID);
                return value;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e){
        }
        return null;
    }

    /**
     * Maps each notification key to its active flag, stored as a Boolean; a duplicated key keeps
     * the later value. The map is never null: a parse failure returns whatever entries were added
     * before it, possibly none.
     */
    public static HashMap<String, Object> parseNotificationSettings(String strResponse) {
        HashMap<String, Object> settings = new HashMap<String, Object>();

        try {
            JSONObject jObj = new JSONObject(strResponse);

            JSONArray jsonArray = jObj.getJSONArray(NOTIFICATIONS);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject item = jsonArray.getJSONObject(i);
                String key = item.getString("key");
                boolean active = item.getBoolean(ACTIVE);
                settings.put(key, active);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return settings;
    }

    /**
     * Unlike parseListOfCarsResponse, any failure here returns null instead of a partial list.
     * Cars that parseCar rejects still appear as null entries.
     */
    public static ArrayList<ItemCar> parseAllUserCars(String allUserCar) {
        ArrayList<ItemCar> allUserCars = null;
        try {
            JSONArray j = new JSONArray(allUserCar);
            allUserCars = new ArrayList<ItemCar>();

            for (int i = 0; i < j.length(); i++)
                allUserCars.add(parseCar(j.getJSONObject(i).toString()));

        } catch (Exception e) {
            e.printStackTrace();
            allUserCars = null;
        }
        return allUserCars;
    }

    public static HashMap<String, Object> parseListFavoritesCompany(String strResponse) {
        ArrayList<CompanyProfileData> threads;
        HashMap<String, Object> messages;

        try {
            // Always returns a map whose THREADS entry holds the parsed companies. NEXT_PAGE is
            // present only if it could be read, and an invalid body or a missing bookmarks array
            // leaves the list empty.
            threads = new ArrayList<CompanyProfileData>();
            messages = new HashMap<String, Object>();

            JSONObject json;

            try {
                json = new JSONObject(strResponse);
                messages.put(NEXT_PAGE, json.getBoolean(NEXT_PAGE));

                JSONArray jsonArray = json.getJSONArray(BOOKMARKS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // If parseCompanyProfileResponse returns null, the setFavorite call below
                        // throws NullPointerException. The inner catch handles only JSONException,
                        // so the per-item catch takes it and that company is skipped rather than
                        // added as null.
                        CompanyProfileData fc = parseCompanyProfileResponse(jsonArray.getJSONObject(i).toString());

                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            // Reads the same favorite key that parseCompanyProfileResponse already
                            // applies when present. If the key is absent, the exception is printed
                            // and the company is still added.
                            fc.setFavorite(jsonObj.getBoolean("favorite"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        threads.add(fc);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            messages.put(THREADS, threads);
        } catch (Exception e) {
            e.printStackTrace();
            messages = null;
        }

        return messages;
    }



    /**
     * Users are stored under THREADS. Both keys are put only after the whole loop succeeds, so a
     * failing element or a missing data array or nextPage returns an empty map. Only malformed
     * JSON returns null.
     */
    public static HashMap<String, Object> parseListOfUsers(String strResponse) {
        ArrayList<ProfileData> users;
        HashMap<String, Object> res = null;

        try {
            users = new ArrayList<ProfileData>();
            res = new HashMap<String, Object>();

            JSONObject json = new JSONObject(strResponse);

            try {
                JSONArray jsonArray = json.getJSONArray(DATA);

                for (int i = 0; i < jsonArray.length(); i++) {
                    ProfileData user = parseProfile(jsonArray.getJSONObject(i).toString());
                    users.add(user);
                }

                res.put(NEXT_PAGE, json.getBoolean(NEXT_PAGE));
                res.put(THREADS, users);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }

    /**
     * Same structure as parseListOfUsers, but it reads and stores the list under EMPLOYEES and
     * parses elements with parseEmployee. All failure rules are the same: an empty map for a bad
     * shape and null for invalid JSON.
     */
    public static HashMap<String, Object> parseListOfEmployees(String strResponse) {
        ArrayList<ProfileData> users;
        HashMap<String, Object> res = null;

        try {
            users = new ArrayList<ProfileData>();
            res = new HashMap<String, Object>();

            JSONObject json = new JSONObject(strResponse);

            try {
                JSONArray jsonArray = json.getJSONArray(EMPLOYEES);

                for (int i = 0; i < jsonArray.length(); i++) {
                    ProfileData user = parseEmployee(jsonArray.getJSONObject(i).toString());
                    users.add(user);
                }

                res.put(NEXT_PAGE, json.getBoolean(NEXT_PAGE));
                res.put(EMPLOYEES, users);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }

    public static HashMap<String, Object> parseListOfFriends(String strResponse) {
        ArrayList<ProfileData> friends, friendsOffers;
        HashMap<String, Object> res = null;

        try {
            friends = new ArrayList<ProfileData>();
            friendsOffers = new ArrayList<ProfileData>();
            res = new HashMap<String, Object>();

            JSONObject json = new JSONObject(strResponse);

            try {
                // Accepted friends get friendship status 2 and pending offers status 3. These
                // values override whatever parseProfile read from each item's own friendship
                // object.
                JSONArray jsonArrFriendship = json.getJSONArray(FRIENDSHIP_ARR);

                for (int i = 0; i < jsonArrFriendship.length(); i++) {
                    // A profile that fails to parse is null, so setFriendshipStatus throws. All
                    // three keys are put only at the end, so this failure, or a missing array or
                    // nextPage, leaves the returned map empty.
                    ProfileData user = parseProfile(jsonArrFriendship.getJSONObject(i).toString());
                    user.setFriendshipStatus(2);
                    friends.add(user);
                }

                JSONArray jsonArrFriendshipOffers = json.getJSONArray(FRIENDSHIP_OFFERS);
                for (int i = 0; i < jsonArrFriendshipOffers.length(); i++) {
                    ProfileData user = parseProfile(jsonArrFriendshipOffers.getJSONObject(i).toString());
                    user.setFriendshipStatus(3);
                    friendsOffers.add(user);
                }

                res.put(NEXT_PAGE, json.getBoolean(NEXT_PAGE));
                res.put(FRIENDSHIP_ARR, friends);
                res.put(FRIENDSHIP_OFFERS, friendsOffers);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }

    /**
     * Any failure, including a missing newCommentsCount key or invalid JSON, reports 0 unread
     * messages. A failed request therefore cannot be told apart from having no messages.
     */
    public static Integer parseUnreadMsgResponse(String response) {
        Integer unreadMsg;
        try {
            JSONObject json = new JSONObject(response);
            unreadMsg = json.getInt(UNREAD_MSG);
        } catch (Exception e) {
            unreadMsg = 0;
        }
        return unreadMsg;
    }

    /**
     * Returns null on any failure of the outer shape. Individual profiles that fail are kept as
     * null entries.
     */
    public static ArrayList<ProfileData> parseAutoCompleteUserResponse(String response) {
        ArrayList<ProfileData> users = null;
        try {
            JSONObject json = new JSONObject(response);
            users = new ArrayList<ProfileData>();
            JSONArray jsonArray = json.getJSONArray(DATA);

            for (int i = 0; i < jsonArray.length(); i++) {
                ProfileData user = parseProfile(jsonArray.getJSONObject(i).toString());
                users.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            users = null;
        }
        return users;
    }

    /**
     * The talks list goes under THREADS, together with NEXT_PAGE. A missing talks array or
     * nextPage makes the whole result null.
     */
    public static HashMap<String, Object> parseListOfTalks(String response) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<ItemTalk> talks = new ArrayList<ItemTalk>();
        try {
            JSONObject json = new JSONObject(response);

            JSONArray jsonArray = json.getJSONArray(TALKS);
            for (int i = 0; i < jsonArray.length(); i++) {
                // parseItemTalk returns null for a talk that lacks any required field, and that
                // null is added as it is.
                talks.add(parseItemTalk(jsonArray.getJSONObject(i).toString()));
            }
            
            boolean nextPage = json.getBoolean(NEXT_PAGE);

            data.put(THREADS, talks);
            data.put(NEXT_PAGE, nextPage);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    public static ItemTalk parseTalkResponse(String response) {
        ItemTalk talk = new ItemTalk();
        try {
            JSONObject json = new JSONObject(response);

            // The talk object is parsed first. If parseItemTalk returns null, the companions or
            // allowManage step below throws and the result is null; if neither key is present, the
            // null from parseItemTalk is returned directly.
            talk = parseItemTalk(json.getJSONObject("talk").toString());

            if (json.has(TALKS_COMPANIONS)) {
                JSONArray jsonCompanions = json.getJSONArray(TALKS_COMPANIONS);
                // Clearing drops the recipients parseItemTalk already added, so the companions
                // array replaces them rather than adding duplicates.
                talk.getCompanions().clear();
                for (int i = 0; i < jsonCompanions.length(); i++) {
                    ProfileData companion = parseProfile(jsonCompanions.getJSONObject(i).toString());
                    talk.addCompanions(companion);
                }
            }

            // allowManage is optional; without it the talk keeps its default.
            if (json.has(TALKS_ALLOW_MANAGE))
                talk.setAllowManage(json.getBoolean(TALKS_ALLOW_MANAGE));
        } catch (Exception e) {
            e.printStackTrace();
            talk = null;
        }

        return talk;
    }

    private static ItemTalk parseItemTalk(String response) {
        ItemTalk talk = null;
        try {
            JSONObject json = new JSONObject(response);

            // A talk is parsed as a thread first, so its JSON must carry every field
            // parseItemThread requires. A null thread makes toItemTalk throw, and the talk becomes
            // null.
            talk = parseItemThread(json.toString()).toItemTalk();
            talk.setGroup(json.getBoolean(TALKS_IS_GROUP));
            // The unread count sits in a nested read object. group_talk, read and recipients are
            // all required for the talk to survive.
            talk.setUnreadedMsgsCount(json.getJSONObject("read").getInt(TALKS_NEW_COMMENTS_COUNT));

            // last_comment is optional. If it is present but cannot be parsed, the talk gets a
            // null last comment rather than failing.
            if (json.has(LAST_COMMENT))
                talk.setLastComment(parseItemComment(json.getJSONObject(LAST_COMMENT).toString()));

            // Each recipient is added as a companion. A recipient that parseProfile rejects is
            // passed on as null.
            JSONArray jsonCompanions = json.getJSONArray(TALKS_RECIPIENTS);
            for (int i = 0; i < jsonCompanions.length(); i++) {
                ProfileData companion = parseProfile(jsonCompanions.getJSONObject(i).toString());
                talk.addCompanions(companion);
            }

        } catch (Exception e) {
            e.printStackTrace();
            talk = null;
        }

        return talk;
    }

    public static HashMap<String, Object> parseListOfComments(String response) {
        ArrayList<ItemComment> comments = null;
        HashMap<String, Object> c = null;
        try {
            comments = new ArrayList<ItemComment>();
            c = new HashMap<String, Object>();

            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray(THREAD_COMMENTS);

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element may wrap its comment under a comment key or be the comment
                    // itself. A missing comment key throws JSONException, and the element is then
                    // parsed directly.
                    comments.add(parseItemComment(jsonArray.getJSONObject(i).getJSONObject("comment").toString()));
                } catch (JSONException e) {
                    comments.add(parseItemComment(jsonArray.getJSONObject(i).toString()));
                }
            }
            // nextPage is required. Without it the whole result is null, even when every comment
            // parsed.
            boolean nextPage = jsonObject.getBoolean(NEXT_PAGE);
            c.put(THREAD_COMMENTS, comments);
            c.put(NEXT_PAGE, nextPage);
        } catch (Exception e) {
            e.printStackTrace();
            c = null;
        }
        return c;
    }

    /**
     * Reads the reviews array but stores it under THREAD_COMMENTS, the same key
     * parseListOfComments uses, so callers read both results the same way. Wrapped and bare
     * elements are accepted just as for comments.
     */
    public static HashMap<String, Object> parseListOfReviews(String response) {
        ArrayList<ItemComment> comments = null;
        HashMap<String, Object> c = null;
        try {
            comments = new ArrayList<ItemComment>();
            c = new HashMap<String, Object>();

            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray(REVIEWS);

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    comments.add(parseItemComment(jsonArray.getJSONObject(i).getJSONObject("comment").toString()));
                } catch (JSONException e) {
                    comments.add(parseItemComment(jsonArray.getJSONObject(i).toString()));
                }
            }
            boolean nextPage = jsonObject.getBoolean(NEXT_PAGE);
            c.put(THREAD_COMMENTS, comments);
            c.put(NEXT_PAGE, nextPage);
        } catch (Exception e) {
            e.printStackTrace();
            c = null;
        }
        return c;
    }

    public static ItemComment parseItemComment(String response) {
        ItemComment item = new ItemComment();
        try {
            JSONObject jsonObject = new JSONObject(response);

            // The required fields are id, the media array and the author object. Everything else
            // is optional and left unset when missing, and any exception makes the result null.
            item.setId(jsonObject.getInt(COMMENT_ID));

            if (jsonObject.has(COMMENT_THREAD_ID))
                item.setThreadId(jsonObject.getInt(COMMENT_THREAD_ID));
            if (jsonObject.has(COMMENT_CREATED))
                item.setCreated(jsonObject.getString(COMMENT_CREATED));
            if (jsonObject.has(COMMENT_UPDATED))
                item.setUpdated(jsonObject.getString(COMMENT_UPDATED));
            if (jsonObject.has(COMMENT_CONTENT))
                item.setContent(jsonObject.getString(COMMENT_CONTENT));
            // rating is present only on reviews and is read as an int.
            if (jsonObject.has(COMMENT_REVIEW_RATING))
                item.setReviewRating(jsonObject.getInt(COMMENT_REVIEW_RATING));

            JSONArray jsonArray = jsonObject.getJSONArray(COMMENT_MEDIA);
            for (int i = 0; i < jsonArray.length(); i++) {
                item.addMedia(getItemMedia(jsonArray.getJSONObject(i)));
            }
            // The media count comes from the array length, not from a server field. For example,
            // three media entries give 3, even if some failed getItemMedia and were added as null.
            item.setMediaCount(jsonArray.length());

            if (jsonObject.has(COMMENT_LOCATION))
                item.setLocation(jsonObject.getString(COMMENT_LOCATION));
            if (jsonObject.has(COMMENT_LATITUDE))
                item.setLatitude(jsonObject.getString(COMMENT_LATITUDE));
            if (jsonObject.has(COMMENT_LONGITUDE))
                item.setLongitude(jsonObject.getString(COMMENT_LONGITUDE));

            if (jsonObject.has(VOTE_UP))
                item.setVoteUp(jsonObject.getInt(VOTE_UP));
            if (jsonObject.has(VOTE_DOWN))
                item.setVoteDown(jsonObject.getInt(VOTE_DOWN));

            if (jsonObject.has(ABUSED))
                item.setAbused(jsonObject.getBoolean(ABUSED));
            if (jsonObject.has(MY_VOTE))
                item.setMyVote(jsonObject.getInt(MY_VOTE));

            if (jsonObject.has(COMMENT_STATUS))
                item.setStatus(jsonObject.getInt(COMMENT_STATUS));

            // If the author object exists but fails, parseProfile returns null and the comment
            // keeps a null author. A missing author key makes the whole comment null.
            item.setAuthor(parseProfile(jsonObject.getJSONObject(THREAD_AUTHOR).toString()));

        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Returns null when the threads array or nextPage is missing. Threads that fail to parse are
     * kept as null entries.
     */
    public static HashMap<String, Object> parseListOfThreads(String response) {
        ArrayList<ItemMessage> messages = null;
        HashMap<String, Object> m = null;
        try {
            messages = new ArrayList<ItemMessage>();
            m = new HashMap<String, Object>();

            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray(THREADS);

            for (int i = 0; i < jsonArray.length(); i++) {
                messages.add(parseItemThread(jsonArray.getJSONObject(i).toString()));
            }

            boolean nextPage = jsonObject.getBoolean(NEXT_PAGE);

            m.put(THREADS, messages);
            m.put(NEXT_PAGE, nextPage);
        } catch (Exception e) {
            e.printStackTrace();
            m = null;
        }
        return m;
    }

    /**
     * Same as parseListOfThreads, but it reads the bookmarks array; the result still goes under
     * THREADS.
     */
    public static HashMap<String, Object> parseListOfBookmarksThreads(String response) {
        ArrayList<ItemMessage> messages = null;
        HashMap<String, Object> m = null;
        try {
            messages = new ArrayList<ItemMessage>();
            m = new HashMap<String, Object>();

            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("bookmarks");

            for (int i = 0; i < jsonArray.length(); i++) {
                messages.add(parseItemThread(jsonArray.getJSONObject(i).toString()));
            }

            boolean nextPage = jsonObject.getBoolean(NEXT_PAGE);

            m.put(THREADS, messages);
            m.put(NEXT_PAGE, nextPage);
        } catch (Exception e) {
            e.printStackTrace();
            m = null;
        }
        return m;
    }

    public static HashMap<String, Object> parseListOfOffers(String response) {
        ArrayList<ItemMessage> messages = null;
        HashMap<String, Object> m = null;
        try {
            messages = new ArrayList<ItemMessage>();
            m = new HashMap<String, Object>();

            // Offers arrive as a bare JSON array with no paging flag, so the map holds only
            // THREADS. Every item is given TYPE_OFFER.
            JSONArray jsonArray = new JSONArray(response);

            for (int i = 0; i < jsonArray.length(); i++) {
                ItemMessage im = parseItemThread(jsonArray.getJSONObject(i).toString());
                // A thread that fails to parse is null here, so setType throws and a single bad
                // offer makes the whole result null.
                im.setType(ItemList.TYPE_OFFER);
                messages.add(im);
            }
            m.put(THREADS, messages);
        } catch (Exception e) {
            e.printStackTrace();
            m = null;
        }
        return m;
    }

    /**
     * Results go under OFFERS rather than THREADS, each typed as an offer. As in
     * parseListOfOffers, one unparsable offer nulls the whole result.
     */
    public static HashMap<String, Object> parseListOfCompanyOffers(String response) {
        ArrayList<ItemMessage> messages = null;
        HashMap<String, Object> m = null;
        try {
            messages = new ArrayList<ItemMessage>();
            m = new HashMap<>();

            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray(OFFERS);

            for (int i = 0; i < jsonArray.length(); i++) {
                ItemMessage im = parseItemThread(jsonArray.getJSONObject(i).toString());
                im.setType(ItemList.TYPE_OFFER);
                messages.add(im);
            }

            m.put(OFFERS, messages);
            // NEXT_PAGE is stored with json.get, so it keeps the JSON value's own type instead of
            // being read as a boolean. A missing key still throws and nulls the result.
            m.put(NEXT_PAGE, json.get(NEXT_PAGE));
        } catch (Exception e) {
            e.printStackTrace();
            m = null;
        }
        return m;
    }

    public static ItemMessage parseItemThread(String response) {
        ItemMessage item = new ItemMessage();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The required fields, read in this order, are is_commentable, media_count, to_city,
            // type, bookmark, author, comments_count, id, title, content, created and the media
            // array. A missing one makes the whole thread null.
            item.setCommentable(jsonObject.getBoolean(THREAD_COMMENTABLE));
            item.setMediaCount(jsonObject.getInt(THREAD_MEDIA_COUNT));
            if (jsonObject.has(THREAD_CAR))
                item.setCar(parseCar(jsonObject.getString(THREAD_CAR)));
            item.setToCity(jsonObject.getBoolean(THREAD_TO_CITY));
            item.setThreadType(jsonObject.getString(THREAD_TYPE));
            item.setFavorite(jsonObject.getBoolean(IS_FAVORITE));
            item.setAuthor(parseProfile(jsonObject.getJSONObject(THREAD_AUTHOR).toString()));
            item.setCommentCount(jsonObject.getInt(THREAD_COMMENT_COUNT));
            item.setId(jsonObject.getInt(THREAD_ID));
            item.setTitle(jsonObject.getString(THREAD_TITLE));
            item.setContent(jsonObject.getString(THREAD_CONTENT));
            item.setCreatedDif(jsonObject.getString(THREAD_CREATED));

            if (jsonObject.has(THREAD_ALL_COMMENT_COUNT))
                item.setAllCommentCount(jsonObject.getInt(THREAD_ALL_COMMENT_COUNT));
            if (jsonObject.has(THREAD_LOCATION))
                item.setLocation(jsonObject.getString(THREAD_LOCATION));
            if (jsonObject.has(THREAD_LATITUDE))
                item.setLatitude(jsonObject.getString(THREAD_LATITUDE));
            if (jsonObject.has(THREAD_LONGITUDE))
                item.setLongitude(jsonObject.getString(THREAD_LONGITUDE));
            if (jsonObject.has(GENERAL_CATEGORY))
                item.setCategory(parseKeyValue(jsonObject.getJSONObject(GENERAL_CATEGORY).toString()));
            // When both general_category and category are present, category wins because it is set
            // last.
            if (jsonObject.has(CATEGORY))
                item.setCategory(parseKeyValue(jsonObject.getJSONObject(CATEGORY).toString()));
            if (jsonObject.has(THREAD_VISIBILITIES)){
                JSONArray jsonArray = jsonObject.getJSONArray(THREAD_VISIBILITIES);
                // Each visibility element contributes only its integer state, and every element
                // must have one.
                for(int i = 0; i < jsonArray.length(); i++)
                    item.addVisibilities(jsonArray.getJSONObject(i).getInt(VISIBILITIES_STATE));
            }

            if (jsonObject.has(THREAD_OFFER_MAIN_ID))
                item.setMainThreadId(jsonObject.getInt(THREAD_OFFER_MAIN_ID));

            JSONArray jsonArray = jsonObject.getJSONArray(THREAD_MEDIA);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Media that getItemMedia rejects are added as null.
                item.addMedia(getItemMedia(jsonArray.getJSONObject(i)));
            }

            if (jsonObject.has(ABUSED))
                item.setAbused(jsonObject.getBoolean(ABUSED));
            // An offer's main thread is parsed recursively under the same rules. If the main
            // thread lacks a required field, it is set to null while this thread survives.
            if (jsonObject.has(OFFER_MAIN_THREAD))
                item.setMainThread(parseItemThread(jsonObject.getJSONObject(OFFER_MAIN_THREAD).toString()));

        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    public static ItemCar parseCar(String response) {
        ItemCar item = new ItemCar();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Requires id and the user_car_media array. Brand, model and series are optional, but
            // each one present needs both id and title, or the whole car is null.
            item.setId(jsonObject.getInt(CAR_ID));
            if (jsonObject.has(CAR_BRANDS)){
                JSONObject json = jsonObject.getJSONObject(CAR_BRANDS);
                item.setBrand(new KeyValue(json.getInt(ID), json.getString(TITLE)));
            }
            if (jsonObject.has(CAR_MODEL)) {
                JSONObject json = jsonObject.getJSONObject(CAR_MODEL);
                item.setModel(new KeyValue(json.getInt(ID), json.getString(TITLE)));
            }
            if (jsonObject.has(CAR_SERIES)) {
                JSONObject json = jsonObject.getJSONObject(CAR_SERIES);
                item.setSeries(new KeyValue(json.getInt(ID), json.getString(TITLE)));
            }
            if (jsonObject.has(CAR_DESCRIPTION))
                item.setDescription(jsonObject.getString(CAR_DESCRIPTION));

            JSONArray jsonArray = jsonObject.getJSONArray(CAR_MEDIA);
            for (int i = 0; i < jsonArray.length(); i++){
                // Images that parseCarImage rejects are added as null.
                item.addCarImage(parseCarImage(jsonArray.getJSONObject(i).toString()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    private static CarImage parseCarImage(String response) {
        CarImage carImage = new CarImage();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // All five fields are required, and any missing one makes the image null.
            carImage.setId(jsonObject.getInt(CAR_ID));
            carImage.setCover(jsonObject.getBoolean(CAR_COVER));
            carImage.setThumbBig(jsonObject.getString(CAR_THUMB_BIG));
            carImage.setMax(jsonObject.getString(CAR_MAX));
            carImage.setThumb(jsonObject.getString(CAR_THUMB));
        } catch (Exception e) {
            e.printStackTrace();
            carImage = null;
        }
        return carImage;
    }

    public static ProfileData parseProfile(String response) {
        ProfileData profile = new ProfileData();
        try {
            JSONObject jsonObject = new JSONObject(response);

            // Requires id, username and name; every other field is optional. It catches Throwable,
            // so any error makes the result null.
            profile.setId(jsonObject.getInt(PROFILE_ID));
            profile.setUsername(jsonObject.getString(PROFILE_USERNAME));
            profile.setName(jsonObject.getString(PROFILE_NAME));

            // has alone is true for a key holding JSON null, so isNull is also checked. This
            // leaves the photo unset when avatar is null.
            if (jsonObject.has(PROFILE_AVATAR) && !jsonObject.isNull(PROFILE_AVATAR))
                profile.setPhoto(jsonObject.getString(PROFILE_AVATAR));

            if (jsonObject.has(PROFILE_BG))
                profile.setBg(jsonObject.getString(PROFILE_BG));
            if (jsonObject.has(PROFILE_COMPANY_POSITION))
                profile.setCompany_position(jsonObject.getString(PROFILE_COMPANY_POSITION));
            if (jsonObject.has(THREAD_SLUG))
                profile.setSlug(jsonObject.getString(THREAD_SLUG));
            try {
                // A missing cars array is swallowed and leaves cars unset. Cars that fail parseCar
                // are kept as null entries.
                JSONArray jCars = jsonObject.getJSONArray(PROFILE_CARS);
                ArrayList<ItemCar> cars = new ArrayList<ItemCar>();
                for (int i = 0; i < jCars.length(); i++) {
                    cars.add(parseCar(jCars.getJSONObject(i).toString()));
                }
                profile.setCars(cars);
            } catch (JSONException e) {
            }
            if (jsonObject.has(PROFILE_THREAD_COUNT))
                profile.setThreadCount(jsonObject.getInt(PROFILE_THREAD_COUNT));
            if (jsonObject.has(PROFILE_COMMENT_COUNT))
                profile.setCommentCount(jsonObject.getInt(PROFILE_COMMENT_COUNT));

            // The favorites total is set only when both counts are present. For example, 3
            // bookmarked threads and 2 bookmarked companies give 5.
            if (jsonObject.has(PROFILE_FAVORITES_THREAD_COUNT)
                    && jsonObject.has(PROFILE_FAVORITES_COMPANY_COUNT))
                profile.setFavoritesCount(jsonObject.getInt(PROFILE_FAVORITES_THREAD_COUNT) + jsonObject.getInt(PROFILE_FAVORITES_COMPANY_COUNT));

            if (jsonObject.has(PROFILE_FRIEND_COUNT))
                profile.setFriendsCount(jsonObject.getInt(PROFILE_FRIEND_COUNT));
            try {
                // Friendship comes from a nested object with status and from. A missing object or
                // field sets both to 0.
                JSONObject jsonObj = jsonObject.getJSONObject(FRIENDSHIP_ARR);
                int status = jsonObj.getInt(FRIENDSHIP_STATUS);
                int from = jsonObj.getInt(FRIENDSHIP_USER_FROM);
                profile.setFriendshipStatus(status);
                profile.setFriendshipUserFrom(from);
            } catch (Exception e) {
                profile.setFriendshipStatus(0);
                profile.setFriendshipUserFrom(0);
            }

            // Settings are parsed from the same profile JSON, so a profile without setting fields
            // still gets a settings object, possibly with little set.
            profile.setSettings(parseProfileSettingsData(jsonObject.toString()));

        } catch (Throwable e) {
            e.printStackTrace();
            profile = null;
        }
        return profile;
    }

    public static ProfileData parseEmployee(String response) {
        ProfileData profile = new ProfileData();
        try {
            JSONObject jsonObject = new JSONObject(response);

            // Unlike parseProfile, this reads the company name from title and keeps the two
            // bookmark counts separately as well as their sum. It skips cars, friendship and
            // settings.
            if (jsonObject.has(PROFILE_AVATAR) && !jsonObject.isNull(PROFILE_AVATAR))
                profile.setPhoto(jsonObject.getString(PROFILE_AVATAR));

            if (jsonObject.has(PROFILE_BG))
                profile.setBg(jsonObject.getString(PROFILE_BG));
            if (jsonObject.has(PROFILE_COMPANY_POSITION))
                profile.setCompany_position(jsonObject.getString(PROFILE_COMPANY_POSITION));
            if (jsonObject.has(TITLE))
                profile.setCompanyName(jsonObject.getString(TITLE));
            if (jsonObject.has(PROFILE_THREAD_COUNT))
                profile.setThreadCount(jsonObject.getInt(PROFILE_THREAD_COUNT));
            if (jsonObject.has(PROFILE_COMMENT_COUNT))
                profile.setCommentCount(jsonObject.getInt(PROFILE_COMMENT_COUNT));
            if (jsonObject.has(PROFILE_FAVORITES_THREAD_COUNT))
                profile.setBookmarkThreadCount(jsonObject.getInt(PROFILE_FAVORITES_THREAD_COUNT));
            if (jsonObject.has(PROFILE_FAVORITES_COMPANY_COUNT))
                profile.setBookmarkCompanyCount(jsonObject.getInt(PROFILE_FAVORITES_COMPANY_COUNT));
            if (jsonObject.has(PROFILE_FAVORITES_THREAD_COUNT)
                    && jsonObject.has(PROFILE_FAVORITES_COMPANY_COUNT))
                profile.setFavoritesCount(jsonObject.getInt(PROFILE_FAVORITES_THREAD_COUNT) + jsonObject.getInt(PROFILE_FAVORITES_COMPANY_COUNT));
            if (jsonObject.has(PROFILE_FRIEND_COUNT))
                profile.setFriendsCount(jsonObject.getInt(PROFILE_FRIEND_COUNT));

            // id, username and name are required but read last, so optional fields are set first.
            // A missing one still makes the result null.
            profile.setId(jsonObject.getInt(PROFILE_ID));
            profile.setUsername(jsonObject.getString(PROFILE_USERNAME));
            profile.setName(jsonObject.getString(PROFILE_NAME));


        } catch (Throwable e) {
            e.printStackTrace();
            profile = null;
        }
        return profile;
    }

    public static CompanyProfileData parseCompanyProfileResponse(String response) {

        CompanyProfileData companyProfileData = new CompanyProfileData();

        // A null response returns an empty CompanyProfileData, not null. Null comes back only when
        // parsing throws JSONException.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // Required fields are id, title and the user object; the rest are optional.
                companyProfileData.setId(json.getInt(COMPANY_ID));
                companyProfileData.setTitle(json.getString(COMPANY_TITLE));

                // Coordinates are read as doubles here, whereas threads and comments keep them as
                // strings.
                if (json.has(THREAD_LONGITUDE))
                    companyProfileData.setLng(json.getDouble(THREAD_LONGITUDE));
                if (json.has(THREAD_LATITUDE))
                    companyProfileData.setLat(json.getDouble(THREAD_LATITUDE));
                if (json.has(COMPANY_PHOTO))
                    companyProfileData.setPhoto(json.getString(COMPANY_PHOTO));

                // empty strings are stored as null
                if (json.has(COMPANY_ADDRESS)) {
                    if (json.getString(COMPANY_ADDRESS).equals(""))
                        companyProfileData.setAddress(null);
                    else
                        companyProfileData.setAddress(json.getString(COMPANY_ADDRESS));
                }

                if (json.has(COMPANY_EMAIL)) {
                    if (json.getString(COMPANY_EMAIL).equals(""))
                        companyProfileData.setEmail(null);
                    else
                        companyProfileData.setEmail(json.getString(COMPANY_EMAIL));
                }

                if (json.has(COMPANY_PHONE)) {
                    if (json.getString(COMPANY_PHONE).equals(""))
                        companyProfileData.setPhone(null);
                    else
                        companyProfileData.setPhone(json.getString(COMPANY_PHONE));
                }

                if (json.has(COMPANY_SERVICE)) {
                    JSONArray jsonArray = json.getJSONArray(COMPANY_SERVICE);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Services keep only each category's title, so the category ids are
                        // dropped.
                        companyProfileData.addService(jsonArray.getJSONObject(i).getString(TITLE));
                    }
                }

                if (json.has(COMPANY_SITE)) {
                    if (json.getString(COMPANY_SITE).equals(""))
                        companyProfileData.setSite(null);
                    else
                        companyProfileData.setSite(json.getString(COMPANY_SITE));
                }

                if (json.has(COMPANY_INFO)) {
                    if (json.getString(COMPANY_INFO).equals(""))
                        companyProfileData.setInfo(null);
                    else
                        companyProfileData.setInfo(json.getString(COMPANY_INFO));
                }

                if (json.has(COMPANY_SLUG)) {
                    if (json.getString(COMPANY_SLUG).equals(""))
                        companyProfileData.setSlug(null);
                    else
                        companyProfileData.setSlug(json.getString(COMPANY_SLUG));
                }

                // Companies use the favorite key, not the bookmark key that threads use.
                if (json.has(IS_FAVORITE_COMPANIES))
                    companyProfileData.setFavorite(json.getBoolean(IS_FAVORITE_COMPANIES));
                if (json.has(COMPANY_EMPLOYEES))
                    companyProfileData.setEmployeesCount(json.getInt(COMPANY_EMPLOYEES));
                if (json.has(COMPANY_OFFERS))
                    companyProfileData.setOffersCount(json.getInt(COMPANY_OFFERS));
                if (json.has(COMPANY_FAVE_THREADS))
                    companyProfileData.setFaveThreadsCount(json.getInt(COMPANY_FAVE_THREADS));
                if (json.has(COMPANY_USERS_REVIEWS))
                    companyProfileData.setReviewsCount(json.getInt(COMPANY_USERS_REVIEWS));
                if (json.has(COMPANY_NOTIFY_SOS))
                    companyProfileData.setNtfSos(json.getBoolean(COMPANY_NOTIFY_SOS));
                if (json.has(COMPANY_NOTIFY_REPAIR))
                    companyProfileData.setNtfRepair(json.getBoolean(COMPANY_NOTIFY_REPAIR));
                if (json.has(COMPANY_DISTANCE)){
                    companyProfileData.setDistance(json.getInt(COMPANY_DISTANCE));
                }

                // A missing user key throws JSONException and nulls the company. A user object
                // that parseProfile rejects gives a null profile, while the company survives.
                companyProfileData.setProfileData(parseProfile(json.getJSONObject(USER).toString()));

            } catch (JSONException e) {
                e.printStackTrace();
                companyProfileData = null;
            }
        }
        return companyProfileData;
    }

    /**
     * @param response JSON string with profile settings and user data
     * @return ProfileSettingsData with current user settings.
     */
    public static ProfileSettingsData parseProfileSettingsData(String response) {

        // Invalid JSON returns null. Otherwise email and the four notification flags are read in
        // order inside one silent block, so the first missing field leaves that field and every
        // later one unset.
        ProfileSettingsData profileSettingsData = new ProfileSettingsData();
        JSONObject json;
        try {
            json = new JSONObject(response);
            try {
                profileSettingsData.setEmail(json.getString(SETTING_EMAIL));
                profileSettingsData.setNtfUserAnswer(json.getBoolean(SETTING_NTF_USER_ANSWER));
                profileSettingsData.setNtfFriendInvite(json.getBoolean(SETTING_NTF_FRIEND_INVITE));
                profileSettingsData.setNtfFriendSos(json.getBoolean(SETTING_NTF_FRIEND_SOS));
                profileSettingsData.setNtfCompanyOffer(json.getBoolean(SETTING_NTF_COMPANY_OFFER));
            } catch (Exception e) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {

            // A missing lang array leaves lang unset. An empty array becomes {"all"}, so [] gives
            // ["all"], while ["en","uk"] is stored as it is.
            JSONArray jArr = json.getJSONArray(SETTING_LANG);
            String[] langs = new String[jArr.length()];
            for (int i = 0; i < jArr.length(); i++)
                langs[i] = jArr.getString(i);

            if (jArr.length() == 0)
                langs = new String[]{"all"};
            profileSettingsData.setLang(langs);

        } catch (JSONException e2) {
        }

        return profileSettingsData;
    }


    private static ItemMedia getItemMedia(JSONObject jsonObject) {

        ItemMedia item = new ItemMedia();
        try {
            // Requires id, type and thumb, and any missing one makes the item null. String values
            // are trimmed.
            item.setId(jsonObject.getInt(MEDIA_ID));
            item.setType(jsonObject.getString(MEDIA_TYPE));

            // img is read only for image media, where it is required.
            if (item.getType().equals(IMAGE))
                item.setImg(jsonObject.getString(MEDIA_IMG).trim());

            item.setThmb(jsonObject.getString(MEDIA_THUMB).trim());

            // Video media also requires status. A ready video needs src and source, and any other
            // status is replaced with noready, so callers see only those two status values.
            if (item.getType().equals(VIDEO)) {
                item.setStatus(jsonObject.getString(MEDIA_STATUS).trim());

                if (item.getStatus().equals("ready")) {
                    item.setSrc(jsonObject.getString(MEDIA_SRC).trim());
                    item.setSource(jsonObject.getString(MEDIA_SOURCE).trim());
                    // The link is read only for one specific source value. A failure to read it is
                    // swallowed, so the video stays usable without a URL.
                    try {
                        if (item.getSource().equals("youtube"))
                            item.setUrl(jsonObject.getString(MEDIA_URL).trim());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else
                    item.setStatus("noready");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

}
