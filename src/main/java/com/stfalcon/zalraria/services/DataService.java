package com.stfalcon.zalraria.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemMedia;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.entity.ItemTalk;
import com.stfalcon.zalraria.entity.KeyValue;
import com.stfalcon.zalraria.entity.ProfileData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * IntentService that answers read requests from intents and also offers direct methods for reads,
 * writes, login and settings. Every read hands the raw response to DataParser, so a parser's
 * output type is what the caller receives. Direct calls run on the caller's thread, network calls
 * included.
 */
public class DataService extends IntentService {
    /**
     * Logcat tag
     */
    private static final String LOG_TAG = "zalraria_data_service";

    //Service extras
    public static final String EXTRA_MESSENGER = "messenger";
    /**
     * METHOD holds one of the type constants below, and onHandleIntent switches on it. Each value
     * must stay distinct, because replies carry it in arg1 and receivers tell them apart by it.
     * REFRESH is echoed back unchanged in every reply.
     */
    public static final String METHOD = "method";
    public static final String REFRESH = "refresh";

    //TYPES
    public static final int GET_PROFILE_DATA = 0;
    public static final int GET_CATEGORIES = 1;
    public static final int GET_CAR_BRANDS = 2;
    public static final int GET_USER_CARS = 3;
    public static final int GET_GENERAL_CATEGORIES = 4;
    public static final int GET_THREAD = 5;
    public static final int GET_OFFERS = 6;
    public static final int GET_COMMENTS = 7;
    public static final int GET_LIST_OF_THREADS = 8;
    public static final int GET_LIST_OF_USER_THREADS = 9;
    public static final int GET_LIST_PRIVATE_MSG = 10;
    public static final int GET_LIST_OF_CHAT = 11;
    public static final int GET_TALK = 12;
    public static final int GET_PROFILE_THREADS = 13;
    public static final int GET_PROFILE_COMMENTS = 14;
    public static final int GET_FAVORITES_THREADS = 15;
    public static final int GET_FAVORITES_COMPANY = 16;
    public static final int GET_SEARCH_THREADS = 17;
    public static final int GET_SEARCH_COMMENTS = 18;
    public static final int GET_COMPANY_PROFILE_DATA = 19;
    public static final int GET_COMPANY_REVIEWS = 20;
    public static final int GET_COMPANY_CATEGORIES = 21;
    public static final int GET_COMPANY_OFFERS = 22;
    public static final int GET_USER_REVIEW = 23;

    /**
     * Read directly whenever isFromCache is true, and used by getActiveService as the offline
     * source.
     */
    public final CacheService cacheService = new CacheService();
    /**
     * Writes, logins, uploads and settings changes always use this field directly, whatever the
     * connectivity.
     */
    private final HttpService httpService = new HttpService();
    private static DataService self;

    /**
     * IntentService uses this name for its worker thread. onHandleIntent runs there, one intent at
     * a time, in arrival order.
     */
    public DataService() {
        super(DataService.class.getName());
   }

    public static DataService getInstance() {
        // Built on the first call and kept for direct method calls. It is a separate object from
        // any instance the system creates to handle intents, and each instance holds its own
        // cacheService and httpService.
        if(self == null) {
            self = new DataService();
        }
        return self;
    }

    /**
     * choose needed service: http or cache
     * @return interface to needed service
     */
    private IService getActiveService(){
        IService service;
        // Connectivity is checked on every call, so two consecutive calls can reach different
        // services. When offline, every "live" read in this class is answered by the cache.
        if(ZalraRiaApp.isInternetEnabled()){
            service = httpService;
        }else{
            service = cacheService;
        }
        return service;
    }

    /**
     * get all SOS threads
     * @param params HashMap<String, Object> params (type, page)
     */
    public HashMap<String, Object> getAllThreads(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;

        // true reads only the cache. false asks getActiveService, which is the cache itself when
        // offline. Both paths feed the same parser, so cache and network must hold the same raw
        // format. The other read methods with an isFromCache flag follow this rule.
        if(isFromCache){
            resultMap = DataParser.parseListOfThreads(cacheService.getAllSosThreads(params));
        }else{
            resultMap = DataParser.parseListOfThreads(getActiveService().getAllSosThreads(params));
        }
        return resultMap;
    }


    /**
     * get all Repair threads
     * @param params HashMap<String, Object> params (type, page)
     */
    public HashMap<String, Object> getAllRepairThreads(HashMap<String, Object> params, boolean isFromCache){
        HashMap<String, Object> resultMap;

        if(isFromCache){
            resultMap = DataParser.parseListOfThreads(cacheService.getAllRepairThreads(params));
        }else{
            resultMap = DataParser.parseListOfThreads(getActiveService().getAllRepairThreads(params));
        }
        return resultMap;
    }


    /**
     * get all General threads
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getAllGeneralThreads(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;

        if(isFromCache){
            resultMap = DataParser.parseListOfThreads(cacheService.getAllGeneralThreads(params));
        }else{
            resultMap = DataParser.parseListOfThreads(getActiveService().getAllGeneralThreads(params));
        }
        return resultMap;
    }


    /**
     * get search threads
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getSearchThreads(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseSearchThread(cacheService.getSearchThread(params));
        }else{
            resultMap = DataParser.parseSearchThread(getActiveService().getSearchThread(params));
        }
        return resultMap;
    }


    /**
     * get search comments
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getSearchComments(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseSearchComments(cacheService.getSearchComment(params));
        }else{
            resultMap = DataParser.parseSearchComments(getActiveService().getSearchComment(params));
        }
        return resultMap;
    }


    /**
     * get search users
     * @param params HashMap<String, Object> param
     * @param query String search query
     */
    public HashMap<String, Object> getSearchUsers(HashMap<String, Object> params, String query) {
        // There is no cache-only variant, so only connectivity decides the source.
        return DataParser.parseListOfUsers(getActiveService().getSearchUsers(params, query));
    }

    /**
     * get company employees
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getCompanyEmployees(HashMap<String, Object> params) {
        return DataParser.parseListOfEmployees(getActiveService().getCompanyEmployees(params));
    }


    /**
     * get hashes threads
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getHashesThreads(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseSearchThread(cacheService.getHashThread(params));
        }else{
            resultMap = DataParser.parseSearchThread(getActiveService().getHashThread(params));
        }
        return resultMap;
    }


    /**
     * get hashes comments
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getHashesComments(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseSearchComments(cacheService.getHashComment(params));
        }else{
            resultMap = DataParser.parseSearchComments(getActiveService().getHashComment(params));
        }
        return resultMap;
    }


    /**
     * get user threads
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getUserThread(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfThreads(cacheService.getUserThreads(params));
        }else{
            resultMap = DataParser.parseListOfThreads(getActiveService().getUserThreads(params));
        }
        return resultMap;
    }


    /**
     * get profile threads
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getProfileThreads(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfThreads(cacheService.getProfileThreads(params));
        }else{
            resultMap = DataParser.parseListOfThreads(getActiveService().getProfileThreads(params));
        }
        return resultMap;
    }


    /**
     * get profile favorites threads
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getProfileFavoritesThreads(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfBookmarksThreads(cacheService.getProfileFavoritesThreads(params));
        }else{
            resultMap = DataParser.parseListOfBookmarksThreads(getActiveService().getProfileFavoritesThreads(params));
        }
        return resultMap;
    }


    /**
     * get profile favorites company
     * @param params HashMap<String, Object> param
     */
    public HashMap<String, Object> getProfileFavoritesCompany(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListFavoritesCompany(cacheService.getProfileFavoritesCompany(params));
        }else{
            resultMap = DataParser.parseListFavoritesCompany(getActiveService().getProfileFavoritesCompany(params));
        }
        return resultMap;
    }

    /**
     * get profile data
     * @param data HashMap<String, Object> param
     * @return parsed profile data
     */
    public ProfileData getProfileData(HashMap<String, Object> data, boolean isFromCache) {
        ProfileData resultData;
        if(isFromCache){
            resultData = DataParser.parseProfile(cacheService.getProfileData(data));
        }else{
            resultData = DataParser.parseProfile(getActiveService().getProfileData(data));
        }
        return resultData;
    }


    /**
     * get profile comments
     * @param data HashMap<String, Object> param
     * @return parsed profile comments
     */
    public HashMap<String, Object> getProfileComments(HashMap<String, Object> data, boolean isFromCache) {
        HashMap<String, Object> resultData;
        if(isFromCache){
            resultData = DataParser.parseListOfComments(cacheService.getProfileComments(data));
        }else{
            resultData = DataParser.parseListOfComments(getActiveService().getProfileComments(data));
        }
        return resultData;
    }


    /**
     * get thread data
     * @param data HashMap<String, Object> param
     * @return parsed thread data
     */
    public ItemMessage getThreadData(HashMap<String, Object> data, boolean isFromCache) {
        ItemMessage itemMessage;
        if(isFromCache){
            itemMessage = DataParser.parseItemThread(cacheService.getThreadData(data));
        }else{
            itemMessage = DataParser.parseItemThread(getActiveService().getThreadData(data));
        }
        return itemMessage;
    }


    /**
     * get thread comments
     * @param data HashMap<String, Object> param
     * @return parsed thread comments
     */
    public HashMap<String, Object> getThreadComments(HashMap<String, Object> data, boolean isFromCache) {
        HashMap<String, Object> hashMap;

        if(isFromCache){
            hashMap = DataParser.parseListOfComments(cacheService.getThreadComments(data));
        }else{
            hashMap = DataParser.parseListOfComments(getActiveService().getThreadComments(data));
        }
        return hashMap;
    }

    /**
     * get car brands
     * @param isFromCache will call from cache, else from internet
     * @return array of car brands
     */
    public String[] getCarBrands(boolean isFromCache) {
        String[] result;
        if(isFromCache){
            result = DataParser.parseBrandsCarsResponse(cacheService.getCarBrands());
        }else{
            result = DataParser.parseBrandsCarsResponse(getActiveService().getCarBrands());
        }
        return result;
    }

    /**
     * get all cars
     * @return array with all cars
     */
    public String[] getAllCars() {
        return DataParser.parseBrandsCarsResponse(getActiveService().getCars());
    }

    /**
     * get company profile data
     * @param params HashMap<String, Object> link
     * @param isFromCache will call from cache, else from internet
     * @return parsed company profile
     */
    public CompanyProfileData getCompanyProfileData(HashMap<String, Object> params, boolean isFromCache) {
        CompanyProfileData result;
        if(isFromCache){
            result = DataParser.parseCompanyProfileResponse(cacheService.getCompanyProfileData(params));
        }else{
            result = DataParser.parseCompanyProfileResponse(getActiveService().getCompanyProfileData(params));
        }
        return result;
    }


    /**
     * get list threads category
     * @param isFromCache will call from cache, else from internet
     * @return list with categories <ID, Name>
     */
    public ArrayList<KeyValue> getCategories(boolean isFromCache) {
        ArrayList<KeyValue> list;
        if(isFromCache){
            list = DataParser.parseCategories(cacheService.getCategories());
        }else{
            list = DataParser.parseCategories(getActiveService().getCategories());
        }
        return list;
    }


    /**
     * get list general category
     * @param isFromCache will call from cache, else from internet
     * @return list with categories <ID, Name>
     */
    public ArrayList<KeyValue> getGeneralCategories(boolean isFromCache) {
        ArrayList<KeyValue> list;
        if(isFromCache){
            list = DataParser.parseCategories(cacheService.getGeneralCategories());
        }else{
            list = DataParser.parseCategories(getActiveService().getGeneralCategories());
        }
        return list;
    }

    /**
     * get list company category
     * @param isFromCache will call from cache, else from internet
     * @return list with categories <ID, Name>
     */
    public ArrayList<KeyValue> getCompanyCategories(boolean isFromCache) {
        ArrayList<KeyValue> list;
        if(isFromCache){
            list = DataParser.parseCategories(cacheService.getCompanyCategories());
        }else{
            list = DataParser.parseCategories(getActiveService().getCompanyCategories());
        }
        return list;
    }


    /**
     * get threads for map
     * @param params HashMap<String, Object> params
     */
    public ArrayList<ItemMessage> getMapThreads(HashMap<String, Object> params) {
        return DataParser.parseMapThreads(getActiveService().getMapThreads(params));
    }

    /**
     * get companies for map
     * @param params HashMap<String, Object> params
     */
    public ArrayList<ItemMessage> getMapCompany(HashMap<String, Object> params) {
        return DataParser.parseMapThreads(getActiveService().getMapCompany(params));
    }

    /**
     * get car models
     * @param params HashMap<String, Object> params
     */
    public String[] getCarModel(HashMap<String, Object> params) {
        return DataParser.parseModelResponse(getActiveService().getCarModel(params));
    }

    /**
     * get car series
     * @param params HashMap<String, Object> params
     */
    public String[] getCarSeries(HashMap<String, Object> params) {
        return DataParser.parseSeriesResponse(getActiveService().getCarSeries(params));
    }
    /**
     * get about pages list
     * @param params HashMap<String, Object> params
     */
    public String[] getAboutPages(HashMap<String, Object> params) {
        return DataParser.parseAboutPages(getActiveService().getAboutPage(params));
    }


    /**
     * get id from user name, cache first
     * @param params HashMap<String, Object> params (username)
     */
    public ProfileData getIdByUsername(HashMap<String, Object> params) {
        // The cache is tried first, and the active service is asked only when the cached entry
        // parses to null. A cached answer wins even when online.
        ProfileData profileData = DataParser.parseProfile(cacheService.getIDbyUserName(params));
        if(profileData == null){
            profileData = DataParser.parseProfile(getActiveService().getIDbyUserName(params));
        }
        return profileData;
    }



    /**
     * get list of company reviews
     * @param params HashMap<String, Object> (page, slug)
     */
    public HashMap<String, Object> getListOfCompanyReviews(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfReviews(cacheService.getListOfCompanyReviews(params));
        }else{
            resultMap = DataParser.parseListOfReviews(getActiveService().getListOfCompanyReviews(params));
        }
        return resultMap;
    }


    /**
     * send new setting param
     * @param params HashMap<String, Object> params (param, value)
     * @return parsed response
     */
    public String sendNewSettingParam(HashMap<String, Object> params) {
        //parse response
        return DataParser.parseSettingResponse(httpService.sendNewSettingParam(params));
    }


    /**
     * send new email
     * @param params HashMap<String, Object> params (param)
     * @return parsed response
     */
    public String sendNewEmail(HashMap<String, Object> params) {
        //parse response
        return DataParser.parseSettingResponse(httpService.sendNewSettingParam(params));
    }


    /**
     * send new language setting
     * @param params String[] params (param, value)
     * @return parsed response
     */
    public String sendSettingLangMsg(String[] params) {
        //parse response
        return DataParser.parseSettingResponse(httpService.sendSettingLang(params));
    }


    /**
     * log in user again
     * @param login String user name
     * @param password String user password
     * @return true - login done, false - error
     */
    public boolean reLoginUser(String login, String password) {
        // reLoginUser and loginUser both go straight to httpService and return its boolean
        // unchanged.
        return httpService.reLoginUser(login, password);
    }
    /**
     * log in user
     * @param login String user name
     * @param password String user password
     */
    public boolean loginUser(String login, String password) {
        return httpService.loginUser(login, password);
    }


    /**
     * log in user from social network
     * @param params HashMap<String, Object> params
     */
    public HashMap<String, Object> loginFromSocial(HashMap<String, Object> params) {
        // Always sent to the network, whatever the connectivity.
        HashMap<String, Object> resultMap = httpService.loginFromSocial(params);
        try {
            // The cast unboxes an Integer. A missing code throws NullPointerException and a
            // non-Integer throws ClassCastException, and both are caught below so the raw map is
            // still returned.
            int code = (int) resultMap.get("code");
            switch (code){
                // Only code 2 parses the "json" entry. The parsed profile is not kept here, and
                // the map is returned unchanged.
                case 2:
                    DataParser.parseProfile((String) resultMap.get("json"));
                    break;

            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return resultMap;
    }


    /**
     * log out user
     */
    public boolean logoutUser() {
        return httpService.logoutUser();
    }

    /**
     * register user
     * @param username String user name
     * @param userNickname String user nickname
     * @param userEmail String user email
     * @param userPassword String user password
     * @return server response
     */
    public String registerUser(String username, String userNickname, String userEmail, String userPassword) {
        return httpService.registerUser(username, userNickname, userEmail, userPassword);
    }

    /**
     * get user status
     */
    public boolean getStatusUser() {
        return httpService.getStatusUser();
    }

    /**
     * get notifications settings
     * @param url String url
     * @return parsed settings
     */
    public HashMap<String, Object> getNotificationSettings(String url) {
        // The settings come from the given url through httpService, never from the cache.
        return DataParser.parseNotificationSettings(httpService.getData(url));
    }

    /**
     * set notification settings
     * @param params HashMap<String, Object> params
     */
    public String setNotificationSettings(HashMap<String, Object> params) {
        return (httpService.setNotificationSettings(params));
    }

    /**
     * set filter settings
     * @param params HashMap<String, Object> params
     */
    public String setFilterSettings(HashMap<String, Object> params) {
        return (httpService.setFilterSettings(params));
    }

    /**
     * delete filter settings
     */
    public String deleteFilterSettings() {
        return (httpService.deleteFilterSettings());
    }

    /**
     * send image (user avatar or background image)
     * @param path String image path
     * @param type int image type
     * @return parsed response
     */
    public String sendUserImage(String path, int type) {
        return DataParser.parseSettingResponse(httpService.sendUserImage(path, type));
    }

    /**
     * delete user car
     * @param params HashMap<String, Object> link params
     */
    public Boolean deleteUserCar(HashMap<String, Object> params) {
        return httpService.deleteUserCar(params);
    }

    /**
     * add user car
     * @param params HashMap<String, Object> car params
     * @return car ID
     */
    public String addUserCar(HashMap<String, Object>  params) {
        return httpService.addUserCar(params);
    }

    /**
     * Reads one car from the active service and parses it. There is no cache-only variant.
     */
    public ItemCar getCar(HashMap<String, Object> params) {
        return DataParser.parseCar(getActiveService().getCar(params));
    }

    /**
     * edit user car
     * @param params HashMap<String, Object> car params
     * @param carID String car ID to edit
     */
    public String editUserCar(HashMap<String, Object> params, String carID) {
        return httpService.editUserCar(params, carID);
    }

    /**
     * set car cover image
     * @param params HashMap<String, Object> link params
     * @return true or false after setting car cover
     */
    public Boolean setCarCover(HashMap<String, Object> params) {
        return httpService.setCarCover(params);
    }

    /**
     * add image to car
     * @param params HashMap<String, Object> params
     * @param path String image path
     * @param cover boolean use image as cover
     * @return new image_id
     */
    public String addCarImage(HashMap<String, Object> params, String path, boolean cover) {
        return DataParser.parseSettingResponse(httpService.addCarImage( params, path, cover));
    }

    /**
     * delete image from car
     * @param params HashMap<String, Object> params (id, image_id)
     * @return true or false
     */
    public Boolean deleteCarImage(HashMap<String, Object> params) {
        return httpService.deleteCarImage(params);
    }

    /**
     * get all user cars
     * @param params HashMap<String, Object> car params (%id%)
     */
    public ArrayList<ItemCar> getAllUserCar(HashMap<String, Object> params, boolean isFromCache) {
        ArrayList<ItemCar> resultList;
        if(isFromCache){
            resultList = DataParser.parseAllUserCars(cacheService.getAllUserCar(params));
        }else{
            resultList = DataParser.parseAllUserCars(getActiveService().getAllUserCar(params));
        }
        return resultList;
    }


    /**
     * get thread offers
     * @param params HashMap<String, Object> data (thread_id)
     */
    public HashMap<String, Object> getThreadOffers(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfOffers(cacheService.getThreadOffers(params));
        }else{
            resultMap = DataParser.parseListOfOffers(getActiveService().getThreadOffers(params));
        }
        return resultMap;
    }

    /**
     * get company offers
     * @param params HashMap<String, Object> data (slug, page)
     */
    public HashMap<String, Object> getCompanyOffers(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfCompanyOffers(cacheService.getCompanyOffers(params));
        }else{
            resultMap = DataParser.parseListOfCompanyOffers(getActiveService().getCompanyOffers(params));
        }
        return resultMap;
    }

    /**
     * add to favorites
     * @param data HashMap<String, Object> link params
     *             (object_id, object_type)
     * @return true - update, false - error
     */
    public Boolean addToFavorite(HashMap<String, Object> data) {
        return httpService.addToFavorite(data);
    }
    /**
     * remove from favorites
     * @param data HashMap<String, Object> link params
     *             (object_id, object_type)
     * @return true and false
     */
    public Boolean removeFromFavorite(HashMap<String, Object> data) {
        return httpService.removeFromFavorite(data);
    }

    /**
     * invite
     * @param data HashMap<String, Object> link params
     *             (to_user_id)
     * @return true or false
     */
    public Boolean inviteToFriends(HashMap<String, Object> data) {
        return httpService.inviteToFriends(data);
    }

    /**
     * delete from friends
     * @param data HashMap<String, Object> link params
     *             (from_user_id)
     * @return true or false
     */
    public Boolean deleteFromFriends(HashMap<String, Object> data) {
        return httpService.deleteFromFriends(data);
    }

    /**
     * confirm invite
     * @param data HashMap<String, Object> link params
     * @return true and false
     */
    public Boolean confirmInviteToFriends(HashMap<String, Object> data) {
        return httpService.confirmInviteToFriends(data);
    }

    /**
     * get list of all friends
     * @param params HashMap<String, Object> data (page)
     * @return list of all friends
     */
    public HashMap<String, Object> getListOfFriends(HashMap<String, Object> params) {
        return DataParser.parseListOfFriends(getActiveService().getListOfFriends(params));
    }

    /**
     * get list of all talks
     * @param params HashMap<String, Object> data (page)
     */
    public HashMap<String, Object> getListOfTalks(HashMap<String, Object> params, boolean isFromCache) {
        HashMap<String, Object> resultMap;
        if(isFromCache){
            resultMap = DataParser.parseListOfTalks(cacheService.getLisOfTalks(params));
        }else{
            resultMap = DataParser.parseListOfTalks(getActiveService().getLisOfTalks(params));
        }
        return resultMap;
    }

    /**
     * delete avatar or background
     * @param params HashMap<String, Object> data (type)
     * @return true or false
     */
    public Boolean deleteAvatarOrBackground(HashMap<String, Object> params) {
        return httpService.deleteAvatarOrBackground(params);
    }

    /**
     * send private message
     * @param id HashMap<String, Object> (user_id or username)
     * @param message HashMap<String, Object> message
     * @param newMsg boolean , comment or new private msg
     * @return message id
     */
    public String sendPrivateMessage(HashMap<String, Object> id, HashMap<String, Object> message, boolean newMsg) {
        // true starts a new private message. false posts a comment in an existing talk.
        if(newMsg){
            return httpService.sendPrivateMessage(id, message);
        }else{
            return httpService.sendPrivateComment(id, message);
        }
    }

    /**
     * send review
     * @param id HashMap<String, Object> (user_id or username)
     * @param review HashMap<String, Object> message
     * @return message id
     */
    public String sendReview(HashMap<String, Object> id, HashMap<String, Object> review) {
        return httpService.sendReview(id, review);
    }
    /**
     * edit review message
     * @param id HashMap<String, Object> (user_id or username)
     * @param params HashMap<String, Object> message
     * @return message status
     */
    public String editReview(HashMap<String, Object> id, HashMap<String, Object> params) {
        // String.valueOf turns a null result into the text "null" instead of throwing.
        return String.valueOf(httpService.editReview(id, params));
    }
    /**
     * get user review
     * @param params HashMap<String, Object> (slug)
     * @return ItemComment
     */
    public ItemComment getUserReviewId(HashMap<String, Object> params) {
        return  DataParser.parseItemComment(getActiveService().getUserReview(params));
    }

    /**
     * get talk
     * @param idOrUsername HashMap<String, Object> msg id
     * @param isGroup is group or private chat
     */
    public ItemTalk getTalk(HashMap<String, Object> idOrUsername, boolean isGroup, boolean isFromCache) {
        ItemTalk itemTalk;
        if(isFromCache){
            itemTalk = DataParser.parseTalkResponse(cacheService.getTalk(idOrUsername, isGroup));
        }else{
            itemTalk = DataParser.parseTalkResponse(getActiveService().getTalk(idOrUsername, isGroup));
        }
        return itemTalk;
    }


    /**
     * get talk comments
     * @param params HashMap<String, Object> params
     */
    public HashMap<String, Object> getTalkComments(HashMap<String, Object> params, boolean isGroup, boolean isFromCache) {
        HashMap<String, Object> hashMap;

        if(isFromCache){
            hashMap = DataParser.parseListOfComments(cacheService.getTalksComments(params, isGroup));
        }else{
            hashMap = DataParser.parseListOfComments(getActiveService().getTalksComments(params, isGroup));
        }
        return hashMap;
    }

    /**
     * send group message
     * @param idOrUsername HashMap<String, Object> id or username
     * @param message HashMap<String, Object> with message
     * @return message ID
     */
    public String sendGroupMessage(HashMap<String, Object> idOrUsername, HashMap<String, Object> message) {
        return httpService.sendGroupMessage(idOrUsername, message);
    }
    /**
     * edit group title
     * @param idOrUsername HashMap<String, Object> id or username
     * @param message HashMap<String, Object> with title
     * @return true or false
     */
    public Boolean editGroupTitle(HashMap<String, Object> idOrUsername, HashMap<String, Object> message) {
        return httpService.editGroupTitle(idOrUsername, message);
    }

    /**
     * block user in private message
     * @param idOrUsername HashMap<String, Object> id or username
     */
    public Boolean blockPrivateMsg(HashMap<String, Object> idOrUsername) {
        return httpService.blockPrivateMsg(idOrUsername);
    }
    /**
     * un block user in private message
     * @param idOrUsername HashMap<String, Object> id or username
     */
    public Boolean unblockPrivateMsgForUser(HashMap<String, Object> idOrUsername) {
        return httpService.unBlockPrivateMsgForUser(idOrUsername);
    }

    /**
     * create group talks
     * @param params HashMap<String, Object> params
     * @return name of the talk
     */
    public String createGroupTalk(HashMap<String, Object> params) {
        return httpService.createGroupTalk(params);
    }

    /**
     * answer in group talks
     * @param answer HashMap<String, Object> answer
     * @param idOrUsername  HashMap<String, Object> id or username
     * @return message new status
     */
    public Boolean answerInGroupTalk(HashMap<String, Object> idOrUsername, HashMap<String, Object> answer) {
        return httpService.answerInGroupTalk(idOrUsername, answer);
    }

    /**
     * add user in group talks
     * @param idOrUsername HashMap<String, Object> id or username
     * @return message new status
     */
    public Boolean addUserInGroupTalk(HashMap<String, Object> idOrUsername) {
        return httpService.addUserInGroupTalk(idOrUsername);
    }


    /**
     * delete user in group talks
     * @param idOrUsername HashMap<String, Object> id or username
     * @return message new status
     */
    public Boolean deleteUserFromGroupTalk(HashMap<String, Object> idOrUsername) {
        return httpService.deleteUserFromGroupTalk(idOrUsername);
    }

    /**
     * get all users blocked in talks
     * @param params HashMap<String, Object> params (%page%)
     * @return list of blocked users
     */
    public HashMap<String, Object> getAllBlockedUsersInTalks(HashMap<String, Object> params) {
        return DataParser.parseListOfUsers(getActiveService().getAllBlockedUsersInTalks(params));
    }


    /**
     * create talk with user
     * @param idOrUsername HashMap<String, Object> id or username
     * @param answer HashMap<String, Object> params
     * @return true or false
     */
    public Boolean createTalkWithUser(HashMap<String, Object> idOrUsername, HashMap<String, Object> answer) {
        return httpService.createTalkWithUser(idOrUsername, answer);
    }

    /**
     * check all unread msg in all talks
     * @return counter
     */
    public Integer checkUnreadMsg() {
        return DataParser.parseUnreadMsgResponse(getActiveService().checkUnreadMsg());
    }

    /**
     * auto complete user
     * @param params HashMap<String, Object> username
     * @return list of all users
     */
    public ArrayList<ProfileData> autoCompleteUser(HashMap<String, Object> params) {
        return DataParser.parseAutoCompleteUserResponse(getActiveService().autoCompleteUser(params));
    }

    /**
     * check status of block user in talk
     * @param params HashMap<String, Object> params
     * @return block state code
     */
    public Integer checkPmState(HashMap<String, Object> params) {
        return httpService.checkPmState(params);
    }

    /**
     * send new chat name in group talk
     * @param params HashMap<String, Object> params
     * @param idOrUsername HashMap<String, Object> find talk by ID
     * @return false - not send, true - done
     */
    public Boolean sendNewGroupChatTheme(HashMap<String, Object> params, HashMap<String, Object> idOrUsername) {
        return httpService.sendNewGroupChatTheme(params, idOrUsername);
    }

    /**
     * set device lang
     * @return false - not send, true - done
     */
    public Boolean setDeviseLang() {
        return httpService.setDeviceLang();
    }


    /**
     * The arguments go unchanged to httpService.putMedia, and only the list is copied.
     */
    public void putMedia(int refreshId, int id, ArrayList<ItemMedia> mediaList, int type) {
        // Passes a copy, so the caller may change its own list after this call. The ItemMedia
        // objects themselves are shared.
        httpService.putMedia(refreshId, id, new ArrayList<ItemMedia>(mediaList), type);
    }

    /**
     * get comment
     * @param params HashMap<String, Object> params
     */
    public ItemComment getComment(HashMap<String, Object> params) {
        return DataParser.parseItemComment(getActiveService().getComment(params));
    }

    /**
     * get pm comment
     * @param params HashMap<String, Object> params
     */
    public ItemComment getPmComment(HashMap<String, Object> params) {
        // false selects the private-talk comment, and getPmGroupComment passes true for the group
        // one.
        return DataParser.parseItemComment(getActiveService().getPmComment(params, false));
    }

    /**
     * get pm group comment
     * @param params HashMap<String, Object> params
     */
    public ItemComment getPmGroupComment(HashMap<String, Object> params) {
        return DataParser.parseItemComment(getActiveService().getPmComment(params, true));
    }

    /**
     * create thread
     * @param params HashMap<String, Object> thread fields
     * @return thread id, or the server's message
     */
    public String createThread(HashMap<String, Object> params) {
        return httpService.createThread(params);
    }

    /**
     * send thread comment
     * @param id HashMap<String, Object> (thread id)
     * @param comment HashMap<String, Object> comment
     * @return comment id, or the server's message
     */
    public String sendThreadComment(HashMap<String, Object> id, HashMap<String, Object> comment) {
        return httpService.sendThreadComment(id, comment);
    }

    /**
     * send offer
     * @param id HashMap<String, Object> (thread id)
     * @param offer HashMap<String, Object> offer
     * @return offer id, or the server's message
     */
    public String sendOffer(HashMap<String, Object> id, HashMap<String, Object> offer) {
        return httpService.sendOffer(id, offer);
    }

    /**
     * edit thread
     * @param slug HashMap<String, Object> id params
     * @param params HashMap<String, Object> params
     * @return status ok or not
     */
    public Boolean editThread(HashMap<String, Object> slug, HashMap<String, Object> params) {
        return httpService.editThread(slug, params);
    }

    /**
     * edit comment
     * @param threadID HashMap<String, Object> id params
     * @param commentID HashMap<String, Object> params
     * @return status ok or not
     */
    public Boolean editComment(HashMap<String, Object> threadID, HashMap<String, Object> commentID) {
        return httpService.editComment(threadID, commentID);
    }

    /**
     * edit offer
     * @param params HashMap<String, Object> id params
     * @param threadID HashMap<String, Object> params
     * @return status ok or not
     */
    public Boolean editOffer(HashMap<String, Object> params, HashMap<String, Object> threadID) {
        return httpService.editOffer(params, threadID);
    }

    /**
     * delete media from thread
     * @param params HashMap<String, Object> params
     */
    public Boolean deleteMediaFromThread(HashMap<String, Object> params) {
        return httpService.deleteMediaFromThread(params);
    }

    /**
     * abuse thread
     * @param params HashMap<String, Object> id params
     * @param abuse String abuse type
     * @return message status
     */
    public Boolean abuseThread(HashMap<String, Object> params, String abuse) {
        // The abuse type travels in its own map under "type", kept apart from the id params.
        HashMap<String, Object> type = new HashMap<String, Object>();
        type.put("type", abuse);
        return httpService.abuseThread(params , type);
    }

    /**
     * abuse comment
     * @param params HashMap<String, Object> id params
     * @param abuse String abuse type
     * @return message status
     */
    public Boolean abuseComment(HashMap<String, Object> params, String abuse) {
        // As in abuseThread, the type gets a separate map under "type".
        HashMap<String, Object> type = new HashMap<String, Object>();
        type.put("type", abuse);
        return httpService.abuseComment(params , type);
    }

    /**
     * vote answer
     * @param params HashMap<String, Object> id params
     * @param direction String vote direction
     * @return message status
     */
    public Boolean voteComment(HashMap<String, Object> params, String direction) {
        HashMap<String, Object> iParam = new HashMap<String, Object>();
        // The vote direction travels in its own map under "direction".
        iParam.put("direction", direction);
        return httpService.voteComment(params , iParam);
    }

    /**
     * add company review
     * @param params HashMap<String, Object> id params
     * @param review HashMap<String, Object> review
     * @return message status
     */
    public Boolean addCompanyReview(HashMap<String, Object> params, HashMap<String, Object> review) {
        return httpService.addCompanyReview(params , review);
    }

    /**
     * edit company review
     * @param params HashMap<String, Object> id params
     * @param review HashMap<String, Object> review
     * @return message status
     */
    public Boolean editCompanyReview(HashMap<String, Object> params, HashMap<String, Object> review) {
        return httpService.editCompanyReview(params , review);
    }

    /**
     * edit company settings
     * @param params HashMap<String, Object> params
     * @return message status
     */
    public Boolean editCompanySettings(HashMap<String, Object> params) {
        return httpService.editCompanySettings(params);
    }


    /***********************************************************************
     * Service
     ***********************************************************************/

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry extras, since getExtras returns null without them and this line
        // throws. A missing METHOD reads as 0, which is GET_PROFILE_DATA.
        Bundle extras = intent.getExtras();
        int method = extras.getInt(METHOD);
        // When the "update" extra is true, every case skips its first, cache-based reply and the
        // caller gets only the live one.
        boolean liveOnly = extras.getBoolean("update", false);
        // Only GET_OFFERS and GET_COMMENTS read "fromCache", and there true skips the live read.
        // With "update" and "fromCache" both true, those two cases send nothing at all.
        boolean isFromCache = extras.getBoolean("fromCache", false);
        boolean refresh = extras.getBoolean(REFRESH, false);
        // Required. sendResultMessage calls send on this messenger without a null check.
        Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);

        // Most cases reply twice on the same messenger. The cached result goes first, and only
        // when it parsed to non-null and "update" is false. The result from getActiveService
        // follows and is sent even when null. Both replies have the same arg1, so the receiver
        // must let the second replace the first. When offline, the second read also comes from the
        // cache. A method value with no case sends nothing.
        switch (method){
            case GET_PROFILE_DATA:
                String id = extras.getString("id");
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("%id%", id);
                // A cached profile is delivered first, ahead of the live read.
                ProfileData result = getProfileData(data, true);
                if(result != null && !liveOnly){
                    sendResultMessage(result, messenger, method, refresh);
                }
                // Sent even when null, so the receiver must handle a null profile.
                result = getProfileData(data, false);
                sendResultMessage(result, messenger, method, refresh);
                break;

            case GET_CATEGORIES:
                ArrayList<KeyValue> resultList = getCategories(true);
                if(resultList != null && !liveOnly){
                    sendResultMessage(resultList, messenger, method, refresh);
                }
                resultList = getCategories(false);
                sendResultMessage(resultList, messenger, method, refresh);
                break;

            case GET_CAR_BRANDS:
                String[] carsList = getCarBrands(true);
                if(carsList != null && !liveOnly){
                    sendResultMessage(carsList, messenger, method, refresh);
                }
                carsList = getCarBrands(false);
                sendResultMessage(carsList, messenger, method, refresh);
                break;

            case GET_USER_CARS:
                String id_car = extras.getString("id");
                HashMap<String, Object> data_car = new HashMap<String, Object>();
                data_car.put("%id%", id_car);
                ArrayList<ItemCar> carResultList = getAllUserCar(data_car, true);
                if(carResultList != null && !liveOnly){
                    sendResultMessage(carResultList, messenger, method, refresh);
                }
                carResultList = getAllUserCar(data_car, false);
                sendResultMessage(carResultList, messenger, method, refresh);
                break;

            case GET_GENERAL_CATEGORIES:
                ArrayList<KeyValue> generalResultList = getGeneralCategories(true);
                if(generalResultList != null && !liveOnly){
                    sendResultMessage(generalResultList, messenger, method, refresh);
                }
                generalResultList = getGeneralCategories(false);
                sendResultMessage(generalResultList, messenger, method, refresh);
                break;

            case GET_THREAD:
                HashMap<String, Object> threadParams = new HashMap<String, Object>();
                // As in the other cases, keys use the %name% form and ids are read as Strings.
                threadParams.put("%id%", extras.getString("id"));
                ItemMessage itemMessage = getThreadData(threadParams, true);
                if(itemMessage != null && !liveOnly){
                    sendResultMessage(itemMessage, messenger, method, refresh);
                }
                itemMessage = getThreadData(threadParams, false);
                sendResultMessage(itemMessage, messenger, method, refresh);
                break;

            case GET_OFFERS:
                HashMap<String, Object> offersParams = new HashMap<String, Object>();
                offersParams.put("%id%", extras.getString("id"));
                HashMap<String, Object> offersResult = getThreadOffers(offersParams, true);
                if(offersResult != null && !liveOnly){
                    sendResultMessage(offersResult, messenger, method, refresh);
                }
                // Unlike most cases, the live read depends on the fromCache extra.
                if(!isFromCache){
                    offersResult = getThreadOffers(offersParams, false);
                    sendResultMessage(offersResult, messenger, method, refresh);
                }
                break;
            case GET_COMMENTS:
                HashMap<String, Object> commentParams = new HashMap<String, Object>();
                commentParams.put("%id%", extras.getString("id"));
                commentParams.put("%page%", extras.getString("page"));
                // page and perPage are read as Strings. A missing key puts null into the map.
                commentParams.put("%perPage%", extras.getString("perPage"));
                HashMap<String, Object> commentsResult = getThreadComments(commentParams, true);
                if(commentsResult != null && !liveOnly){
                    sendResultMessage(commentsResult, messenger, method, refresh);
                }
                if(!isFromCache){
                    commentsResult = getThreadComments(commentParams, false);
                    sendResultMessage(commentsResult, messenger, method, refresh);
                }
                break;
            case GET_LIST_OF_THREADS:
                HashMap<String, Object> listOfThreadsParams = new HashMap<String, Object>();
                String type = extras.getString("type");
                listOfThreadsParams.put("%type%", type);
                listOfThreadsParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> listOfThreads;
                // "type" must be present, because a null value throws here. "sos" and "repair"
                // select their own lists and any other value selects general threads. The live
                // branch below uses the same mapping, so both replies describe the same list.
                if(type.equals("sos")){
                    listOfThreads = getAllThreads(listOfThreadsParams, true);
                }else if(type.equals("repair")){
                    listOfThreads = getAllRepairThreads(listOfThreadsParams, true);
                }else{
                    listOfThreads = getAllGeneralThreads(listOfThreadsParams, true);
                }
                if(listOfThreads != null && !liveOnly){
                    sendResultMessage(listOfThreads, messenger, method, refresh);
                }
                if(type.equals("sos")){
                    listOfThreads = getAllThreads(listOfThreadsParams, false);
                }else if(type.equals("repair")){
                    listOfThreads = getAllRepairThreads(listOfThreadsParams, false);
                }else{
                    listOfThreads = getAllGeneralThreads(listOfThreadsParams, false);
                }
                sendResultMessage(listOfThreads, messenger, method, refresh);
                break;
            case GET_LIST_OF_USER_THREADS:
                HashMap<String, Object> userThreadsParams = new HashMap<String, Object>();
                userThreadsParams.put("%id%", extras.getString("id"));
                userThreadsParams.put("%type%", extras.getString("type"));
                userThreadsParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> usersThreads = getUserThread(userThreadsParams, true);
                if(usersThreads != null && !liveOnly){
                    sendResultMessage(usersThreads, messenger, method, refresh);
                }
                usersThreads = getUserThread(userThreadsParams, false);
                sendResultMessage(usersThreads, messenger, method, refresh);
                break;
            case GET_LIST_PRIVATE_MSG:
                HashMap<String, Object> listParams = new HashMap<String, Object>();
                listParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> pm = getListOfTalks(listParams, true);
                if(pm != null && !liveOnly){
                    sendResultMessage(pm, messenger, method, refresh);
                }
                pm = getListOfTalks(listParams, false);
                sendResultMessage(pm, messenger, method, refresh);
                break;
            case GET_LIST_OF_CHAT:
                 // A missing "isGroup" reads as false, which selects the private talk.
                 boolean isGroup = extras.getBoolean("isGroup", false);
                HashMap<String, Object> groupForListParams = new HashMap<String, Object>();
                groupForListParams.put("%id%", extras.getString("id"));
                groupForListParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> chatList = getTalkComments(groupForListParams, isGroup, true);
                if(chatList != null && !liveOnly){
                    sendResultMessage(chatList, messenger, method, refresh);
                }
                chatList = getTalkComments(groupForListParams, isGroup, false);
                sendResultMessage(chatList, messenger, method, refresh);
                break;
            case GET_TALK:
                HashMap<String, Object> talkIdParams = new HashMap<String, Object>();
                talkIdParams.put("%id%", extras.getString("id"));
                boolean group = extras.getBoolean("isGroup", false);
                ItemTalk itemTalk = getTalk(talkIdParams, group, true);
                if(itemTalk != null && !liveOnly){
                    sendResultMessage(itemTalk, messenger, method, refresh);
                }
                itemTalk = getTalk(talkIdParams, group, false);
                sendResultMessage(itemTalk, messenger, method, refresh);
                break;
            case GET_PROFILE_THREADS:
                HashMap<String, Object> profileTParams = new HashMap<String, Object>();
                profileTParams.put("%id%", extras.getString("id"));
                profileTParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> profileThreads = getProfileThreads(profileTParams, true);
                if(profileThreads != null && !liveOnly){
                    sendResultMessage(profileThreads, messenger, method, refresh);
                }
                profileThreads = getProfileThreads(profileTParams, false);
                sendResultMessage(profileThreads, messenger, method, refresh);
                break;
            case GET_PROFILE_COMMENTS:
                HashMap<String, Object> profileCParams = new HashMap<String, Object>();
                profileCParams.put("%id%", extras.getString("id"));
                profileCParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> profileComments = getProfileComments(profileCParams, true);
                if(profileComments != null && !liveOnly){
                    sendResultMessage(profileComments, messenger, method, refresh);
                }
                profileComments = getProfileComments(profileCParams, false);
                sendResultMessage(profileComments, messenger, method, refresh);
                break;
            case GET_FAVORITES_THREADS:
                HashMap<String, Object> favParams = new HashMap<String, Object>();
                favParams.put("%id%", extras.getString("id"));
                favParams.put("%page%", extras.getString("page"));
                // The favourite kind is fixed per case: "thread" here and "company" in
                // GET_FAVORITES_COMPANY.
                favParams.put("%type%", "thread");
                HashMap<String, Object> favThreads = getProfileFavoritesThreads(favParams, true);
                if(favThreads != null && !liveOnly){
                    sendResultMessage(favThreads, messenger, method, refresh);
                }
                favThreads = getProfileFavoritesThreads(favParams, false);
                sendResultMessage(favThreads, messenger, method, refresh);
                break;
            case GET_FAVORITES_COMPANY:
                HashMap<String, Object> favCompanyParams = new HashMap<String, Object>();
                favCompanyParams.put("%id%", extras.getString("id"));
                favCompanyParams.put("%page%", extras.getString("page"));
                favCompanyParams.put("%type%", "company");
                HashMap<String, Object> favCompanies = getProfileFavoritesCompany(favCompanyParams, true);
                if(favCompanies != null && !liveOnly){
                    sendResultMessage(favCompanies, messenger, method, refresh);
                }
                favCompanies = getProfileFavoritesCompany(favCompanyParams, false);
                sendResultMessage(favCompanies, messenger, method, refresh);
                break;
            case GET_SEARCH_THREADS:
                // The search cases have no cache step and send exactly one reply. A missing
                // "isFromHash" reads as false and selects the plain search.
                boolean isFromHash = extras.getBoolean("isFromHash");
                HashMap<String, Object> searchThreadParams = new HashMap<String, Object>();
                searchThreadParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> searchThreads;
                if(isFromHash){
                    searchThreads = getHashesThreads(searchThreadParams, false);
                }else{
                    searchThreads = getSearchThreads(searchThreadParams, false);
                }
                sendResultMessage(searchThreads, messenger, method, refresh);
                break;
            case GET_SEARCH_COMMENTS:
                boolean sFromHash = extras.getBoolean("isFromHash");
                HashMap<String, Object> commsSearchParams = new HashMap<String, Object>();
                commsSearchParams.put("%page%", extras.getString("page"));
                HashMap<String, Object> commsResult;
                if(sFromHash){
                    commsResult = getHashesComments(commsSearchParams, false);
                }else{
                    commsResult = getSearchComments(commsSearchParams, false);
                }
                sendResultMessage(commsResult, messenger, method, refresh);
                break;

            case GET_COMPANY_PROFILE_DATA:
                // Company cases key requests by "slug" rather than "id".
                String id_company = extras.getString("slug");
                HashMap<String, Object> data_company = new HashMap<String, Object>();
                data_company.put("%slug%", id_company);
                CompanyProfileData companyProfileData = getCompanyProfileData(data_company, true);
                if(companyProfileData != null && !liveOnly){
                    sendResultMessage(companyProfileData, messenger, method, refresh);
                }
                companyProfileData = getCompanyProfileData(data_company, false);
                sendResultMessage(companyProfileData, messenger, method, refresh);
                break;

             case GET_COMPANY_REVIEWS:
                HashMap<String, Object> reviewsParams = new HashMap<String, Object>();
                reviewsParams.put("%page%", extras.getString("page"));
                reviewsParams.put("%slug%", extras.getString("slug"));
                HashMap<String, Object> listOfReview = getListOfCompanyReviews(reviewsParams, true);
                if(listOfReview != null && !liveOnly){
                    sendResultMessage(listOfReview, messenger, method, refresh);
                }
                listOfReview = getListOfCompanyReviews(reviewsParams, false);
                sendResultMessage(listOfReview, messenger, method, refresh);
                break;

            case GET_COMPANY_CATEGORIES:
                ArrayList<KeyValue> companyResultList = getCompanyCategories(true);
                if(companyResultList != null && !liveOnly){
                    sendResultMessage(companyResultList, messenger, method, refresh);
                }
                companyResultList = getCompanyCategories(false);
                sendResultMessage(companyResultList, messenger, method, refresh);
                break;

            case GET_COMPANY_OFFERS:
                String company_slug = extras.getString("slug");
                HashMap<String, Object> offers_company_params = new HashMap<String, Object>();
                offers_company_params.put("%slug%", company_slug);
                offers_company_params.put("%page%", extras.getString("page"));
                HashMap<String, Object> company_offers = getCompanyOffers(offers_company_params, true);
                if(company_offers != null && !liveOnly){
                    sendResultMessage(company_offers, messenger, method, refresh);
                }
                company_offers = getCompanyOffers(offers_company_params, false);
                sendResultMessage(company_offers, messenger, method, refresh);
                break;

            case GET_USER_REVIEW:
                HashMap<String, Object> reviewParams = new HashMap<String, Object>();
                reviewParams.put("%slug%", extras.getString("slug"));
                ItemComment userReviews = getUserReviewId(reviewParams);
                if(userReviews != null && !liveOnly){
                    sendResultMessage(userReviews, messenger, method, refresh);
                }
                 userReviews = getUserReviewId(reviewParams);
                sendResultMessage(userReviews, messenger, method, refresh);
                break;
        }
    }


    private void sendResultMessage(Object result, Messenger messenger, int method, boolean refresh) {
        // Message.obtain takes a message from the global pool. Once sent, it belongs to the
        // target's queue and is not touched again here.
        Message msg = Message.obtain();
        // Across processes, obj is carried only when it is Parcelable. Results such as HashMap or
        // String[] therefore reach only a Messenger in this process.
        msg.obj = result;
        // arg1 carries the method constant so one handler can route both replies.
        msg.arg1 = method;
        Bundle bundle = new Bundle();
        bundle.putBoolean(REFRESH, refresh);
        msg.setData(bundle);
        try {
            // RemoteException means the receiving side is gone. The reply is dropped after the
            // stack trace is printed.
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * confirm social login
     * @param data HashMap<String, Object> params
     */
    public Boolean confirmSocialLogin(HashMap<String, Object> data) {
        return httpService.confirmSocialLogin(data);
    }

    /**
     * create new account from social
     * @param data HashMap<String, Object> params
     */
    public HashMap<String, Object> createNewAccountFromSocial(HashMap<String, Object> data) {
        return httpService.createNewAccountFromSocial(data);
    }

    /**
     * connect social to account
     * @param data HashMap<String, Object> params
     */
    public Boolean connectSocialToAccount(HashMap<String, Object> data) {
        return httpService.connectSocialToAccount(data);
    }


    /**
     * Delegates to cacheService, which cacheService-only reads rely on afterwards.
     */
    public void cleanCache() {
        cacheService.cleanCache();
    }

    public static void clearHeader(Context ctx){
        // Static, so only a Context is needed. The stored header fields are overwritten with empty
        // values and success with false, rather than the keys being removed.
        SharedPreferences settings = ctx.getSharedPreferences("HttpService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", "");
        editor.putString("digest", "");
        editor.putString("created", "");
        editor.putString("nonce", "");
        editor.putBoolean("success", false);
        // commit writes synchronously and blocks the calling thread until the values are stored.
        editor.commit();
    }
}
