/*
 * Serves API responses from a disk cache instead of the network. Each query method builds a
 * request URL with UrlBuilder from a template and its params, sometimes appends extra request
 * parameters, and returns the String stored in diskCache under that exact URL. The class only
 * reads and erases entries and never stores them, so a hit needs an entry written under the
 * identical URL string. Several methods read static filter or query fields of list activities at
 * call time, so the same params can map to different keys. The two send methods build nothing and
 * return null.
 */
package com.stfalcon.zalraria.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.noveogroup.android.cache.disk.DiskCache;
import com.stfalcon.zalraria.ListRepairActivity;
import com.stfalcon.zalraria.ListSOSActivity;
import com.stfalcon.zalraria.ListSearchActivity;
import com.stfalcon.zalraria.ZalraRiaApp;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class CacheService extends Service implements IService {
	
    /**
     * Keys are request URL strings and values are read back as String, the value type passed to
     * create(). The field is public, so other classes can reach it directly, and final, so every
     * lookup and cleanCache() act on the single instance built in the constructor.
     */
    public final DiskCache diskCache;

    /**
     * ZalraRiaApp.getInstance() must already return the application object when the service is
     * constructed, because the cache directory comes from it.
     */
    public CacheService() {
        // The cache sits in the application context's cache directory, and Android may delete
        // files there on its own when storage runs low.
        diskCache = DiskCache.create(
        		ZalraRiaApp.getInstance().getBaseContext().getCacheDir(),
                String.class);
    }

    /**
     * The age and size limits are applied here rather than in the constructor, so they take effect
     * once Android creates the service. 604800000 ms is 7 × 24 × 3600 × 1000, and 10485760 bytes
     * is 10 × 1024 × 1024.
     */
    @Override
    public void onCreate() {
        // Persist cached object for one week
        diskCache.setMaxAge(604800000L);
        // Set maximum cache size to 10 MiB
        diskCache.setMaxSize(10485760L);

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null offers no binder, so clients cannot bind to this service.
        return null;
    }

    /**
     * The SOS filter held in ListSOSActivity.filter_params at call time is appended to the
     * thread-list URL, so changing that filter changes which entry is read, even for identical
     * params.
     */
    @Override
    public String getAllSosThreads(HashMap<String, Object> params) {
    	String url = UrlBuilder.setGetParamsRequest(
    			UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%", params),
    			ListSOSActivity.filter_params);

        return (String) diskCache.get(url);
    }
    
    /**
     * This uses the same thread-list template as the SOS and repair methods but appends no filter.
     */
    @Override
    public String getAllGeneralThreads(HashMap<String, Object> params) { 
       String url = UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%", params);
       return (String) diskCache.get(url);
    }

    /**
     * This works like getAllSosThreads, except the appended filter comes from
     * ListRepairActivity.filter_params, so the repair filter in effect at call time is part of the
     * key.
     */
    @Override
    public String getAllRepairThreads(HashMap<String, Object> params) {
        String url = UrlBuilder.setGetParamsRequest(
        		UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%", params),
        		ListRepairActivity.filter_params);

        return (String) diskCache.get(url);
    }

    @Override
    public String getProfileData(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/users/%id%", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getCompanyProfileData(HashMap<String, Object> params) {
       String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%", params);
       return (String) diskCache.get(url);
    }

    @Override
    public String getProfileThreads(HashMap<String, Object> params) {
       String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/threads.json?page=%page%&perPage=%perPage%", params);
       return (String) diskCache.get(url);
    }

    /**
     * This shares its template with getProfileFavoritesCompany, so only the type value in params
     * keeps their cache keys apart.
     */
    @Override
    public String getProfileFavoritesThreads(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/bookmarks/%type%.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getUserThreads(HashMap<String, Object> params) {
    	// The fixed own=true parameter makes this key differ from the general thread-list key for
    	// the same type and page.
    	String url = UrlBuilder.buildUrl("/api/1.0/threads/%type%/list.json?page=%page%&perPage=%perPage%&own=true", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getProfileComments(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/comments.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getThreadData(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%", params);
        return (String) diskCache.get(url);
    }

    /**
     * The text held in ListSearchActivity.query_string at call time is appended, so each search
     * text and page has its own key.
     */
    @Override
    public String getSearchThread(HashMap<String, Object> params) {
    	String url = UrlBuilder.setGetParamsRequest(
    			UrlBuilder.buildUrl("/api/1.0/searches/threads.json?page=%page%&perPage=%perPage%", params),
				ListSearchActivity.query_string);
        return (String) diskCache.get(url);
    }

    @Override
    public String getSearchComment(HashMap<String, Object> params) {
    	String url = UrlBuilder.setGetParamsRequest(
    			UrlBuilder.buildUrl("/api/1.0/searches/comments.json?page=%page%&perPage=%perPage%", params),
				ListSearchActivity.query_string);
        return (String) diskCache.get(url);
    }

    @Override
    public String getTalksComments(HashMap<String, Object> params,
	boolean isGroup) {
    	String url;

		// isGroup only picks the path: group talks use /group/comments and direct talks /comments,
		// each under a separate key.
		if (isGroup) {
			url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/group/comments.json?page=%page%&perPage=%perPage%", params);
		} else {
			url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/comments.json?page=%page%&perPage=%perPage%", params);
		}

        return (String) diskCache.get(url);
    }

    @Override
    public String getHashThread(HashMap<String, Object> params) {
    	// This reads the same ListSearchActivity.query_string field as the search methods, so hash
    	// and text lookups both depend on that one shared field.
    	String url = UrlBuilder.setGetParamsRequest(
    			UrlBuilder.buildUrl("/api/1.0/hashes/threads.json?page=%page%&perPage=%perPage%", params),
				ListSearchActivity.query_string);
        return (String) diskCache.get(url);
    }

    @Override
    public String getHashComment(HashMap<String, Object> params) {
    	String url = UrlBuilder.setGetParamsRequest(
    			UrlBuilder.buildUrl("/api/1.0/hashes/comments.json?page=%page%&perPage=%perPage%", params),
				ListSearchActivity.query_string);
        return (String) diskCache.get(url);
    }

    @Override
    public String getCarModel(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/brands/%brandId%/models", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getCarSeries(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/models/%modelId%/series", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getCarBrands() {
       // Endpoints with no placeholders use the one-argument buildUrl, so their key is fixed and
       // does not depend on params or any activity state.
       String url = UrlBuilder.buildUrl("/api/1.0/brands");
       return (String) diskCache.get(url);
    }

    @Override
    public String getCars() {
        String url = UrlBuilder.buildUrl("/api/1.0/cars");        
        return (String) diskCache.get(url);
    }

    @Override
    public String getCategories() {
    	String url = UrlBuilder.buildUrl("/api/1.0/categories/repair");
        return (String) diskCache.get(url);
    }

    @Override
    public String getAboutPage(HashMap<String, Object> params) {
    	 String url = UrlBuilder.buildUrl("/api/1.0/pages/%slug%", params);
         return (String) diskCache.get(url);
    }

    /**
     * Neither this method nor sendSettingLang builds a request or touches the cache; both return
     * null for any input.
     */
    @Override
    public HttpResponse sendNewSettingParam(HashMap<String, Object> params) {    	
        return null;
    }

    @Override
    public HttpResponse sendSettingLang(String[] params) {
        return null;
    }
    
    @Override
    public String getThreadComments(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/comments.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
    }

    @Override
    public String getGeneralCategories() {
        String url = UrlBuilder.buildUrl("/api/1.0/categories/general");
        return (String) diskCache.get(url);
    }

    @Override
    public String getIDbyUserName(HashMap<String, Object> params) {
    	String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/by/username", params);
        return (String) diskCache.get(url);
    }

	@Override
	public String getCar(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/cars/%carId%", params);		
        return (String) diskCache.get(url);
	}

	@Override
	public String getCarGallery(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/cars/%userCar%/images", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getAllUserCar(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/cars", params);
        return (String) diskCache.get(url);
	}

	/**
	 * This uses the same template as getProfileFavoritesThreads, so a company entry and a thread
	 * entry share a key whenever id, type, page and perPage all match.
	 */
	@Override
	public String getProfileFavoritesCompany(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/bookmarks/%type%.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getListOfFriends(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/users/%id%/friends.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getSearchUsers(HashMap<String, Object> params, String query) {
		// The query goes into a new one-entry map under "query" and is appended after the page
		// values are filled in, so each query text and page gives its own key.
		HashMap<String, Object> paramsQuery = new HashMap<String, Object>();
		paramsQuery.put("query", query);
		String url = UrlBuilder.setGetParamsRequest(
				UrlBuilder.buildUrl("/api/1.0/searches/users.json?page=%page%&perPage=%perPage%", params),
				paramsQuery);
        return (String) diskCache.get(url);
	}

	@Override
	public String getCompanyEmployees(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/employees", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getLisOfTalks(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/talks.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getAllBlockedUsersInTalks(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/talks/blocked/users.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String checkUnreadMsg() {
		String url = UrlBuilder.buildUrl("/api/1.0/talks/unread/count");
        return (String) diskCache.get(url);
	}

	@Override
	public String autoCompleteUser(HashMap<String, Object> params) {
		// The caller's params are not used to fill a template here; they are all appended as
		// request parameters to the fixed autocomplete path.
		String url = UrlBuilder.setGetParamsRequest(
				UrlBuilder.buildUrl("/api/1.0/users/autocomplete"),
				params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getComment(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/comments/%id%", params);
        return (String) diskCache.get(url);
	}

        @Override
        public String getPmComment(HashMap<String, Object> params, boolean isGroup) {
		String url;

		// Group comments use /groups/%cId%/comment and direct ones /comments/%cId%; both paths
		// need id and cId in params.
		if (isGroup) {
			url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/groups/%cId%/comment", params);
		} else {
			url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/comments/%cId%", params);
		}

		return (String) diskCache.get(url);
	}

	@Override
	public String getThreadOffers(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/threads/%id%/offers", params);
        return (String) diskCache.get(url);
	}
	
	@Override
	public String getCompanyOffers(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/offers.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
	}

    @Override
    public String getTalk(HashMap<String, Object> params, boolean isGroup) {
		String url;

		// Group talks add a /group segment, which gives a separate key from the direct talk with
		// the same id.
		if (isGroup) {
			url = UrlBuilder.buildUrl("/api/1.0/talks/%id%/group", params);
		} else {
			url = UrlBuilder.buildUrl("/api/1.0/talks/%id%", params);
		}

        return (String) diskCache.get(url);
	}
	


	@Override
	public String getListOfCompanyReviews(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/reviews.json?page=%page%&perPage=%perPage%", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getUserReview(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/companies/%slug%/user/review", params);
        return (String) diskCache.get(url);
	}

	@Override
	public String getCompanyCategories() {
		String url = UrlBuilder.buildUrl("/api/1.0/categories/company");
        return (String) diskCache.get(url);
	}
	
	@Override
	public String getMapThreads(HashMap<String, Object> params) {
		// All five map values are part of the key, so any change in position, target or zoom looks
		// up a different entry.
		String url = UrlBuilder.buildUrl("/api/1.0/threads/map.json?lat=%lat%&lng=%lng%&latTarget=%latTarget%&lngTarget=%lngTarget%&zoom=%zoom%", params);
        return (String) diskCache.get(url);
	}
	
	@Override
	public String getMapCompany(HashMap<String, Object> params) {
		String url = UrlBuilder.buildUrl("/api/1.0/companies/map.json?lat=%lat%&lng=%lng%&zoom=%zoom%", params);
        return (String) diskCache.get(url);
	}
	
	public void cleanCache() {
		// This delegates to erase() on the single diskCache instance that every lookup in this
		// class reads.
		diskCache.erase();
	}

}
