/*
 * Declares the data operations the app reaches through one type. Most take a params map that
 * supplies the request values and return the response body as a String, while the two send methods
 * return an HttpResponse. In CacheService each getter returns the String cached under its request
 * URL, and both send methods return null.
 */
package com.stfalcon.zalraria.services;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public interface IService {

        public String getAllSosThreads(HashMap<String, Object> params);

        public String getAllGeneralThreads(HashMap<String, Object> params);

        public String getAllRepairThreads(HashMap<String, Object> params);

	public String getProfileData(HashMap<String, Object> params);

	//\ запросы к апи
	public String getProfileThreads(HashMap<String, Object> params);

	public String getProfileFavoritesThreads(HashMap<String, Object> params);

        public String getUserThreads(HashMap<String, Object> params);

	public String getProfileComments(HashMap<String, Object> params);

	public String getThreadComments(HashMap<String, Object> params);

	public String getCarModel(HashMap<String, Object> params);

	public String getCarSeries(HashMap<String, Object> params);

	public String getCarBrands();

	public String getCars();

	public String getCategories();

	public String getSearchThread(HashMap<String, Object> params);

	public String getSearchComment(HashMap<String, Object> params);

	/**
	 * isGroup chooses between the group and direct talk endpoints, which in CacheService give
	 * different URLs and so different cache keys.
	 */
	public String getTalksComments(HashMap<String, Object> params, boolean isGroup);

	public String getHashThread(HashMap<String, Object> params);

	public String getHashComment(HashMap<String, Object> params);

	/**
	 * These two return an HttpResponse rather than a String; CacheService returns null for both.
	 */
	public HttpResponse sendNewSettingParam(HashMap<String, Object> params);

	public HttpResponse sendSettingLang(String[] params);

	public String getAboutPage(HashMap<String, Object> params);
        
	public String getThreadData(HashMap<String, Object> params);

        public String getGeneralCategories();

	//\ карточка пользователя
	public String getIDbyUserName(HashMap<String, Object> params);

	public String getCar(HashMap<String, Object> params);
	
	public String getCarGallery(HashMap<String, Object> params);
	
	public String getAllUserCar(HashMap<String, Object> params);

	public String getCompanyProfileData(HashMap<String, Object> params);

	public String getProfileFavoritesCompany(HashMap<String, Object> params);
	
	public String getListOfFriends(HashMap<String, Object> params);

	/**
	 * query is passed apart from params, and CacheService appends it as a "query" request
	 * parameter after params fill in the page values.
	 */
	public String getSearchUsers(HashMap<String, Object> params, String query);

	public String getCompanyEmployees(HashMap<String, Object> params);

	public String getLisOfTalks(HashMap<String, Object> params);

	public String getAllBlockedUsersInTalks(HashMap<String, Object> params);

	public String checkUnreadMsg();

	/**
	 * In CacheService these params are appended as request parameters instead of filling
	 * placeholders in a path.
	 */
	public String autoCompleteUser(HashMap<String, Object> params);

	public String getComment(HashMap<String, Object> params);
        
        public String getPmComment(HashMap<String, Object> params, boolean isGroup);
	
	public String getThreadOffers(HashMap<String, Object> params);
	
	public String getCompanyOffers(HashMap<String, Object> params);
	
	public String getTalk(HashMap<String, Object> params, boolean isGroup);

	public String getListOfCompanyReviews(HashMap<String, Object> params);

	public String getUserReview(HashMap<String, Object> params);
	
	public String getCompanyCategories();
	
	/**
	 * CacheService reads lat, lng, latTarget, lngTarget and zoom from params for threads, but only
	 * lat, lng and zoom for companies.
	 */
	public String getMapThreads(HashMap<String, Object> params);
	public String getMapCompany(HashMap<String, Object> params);
}
