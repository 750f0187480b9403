/*
 * Company review list that sets up a pull-to-refresh header when its activity is created and asks
 * DataService for the current page of reviews. The slug is read from ReviewsActivity.slug.
 * DataService replies through a Messenger to the handler, which passes the result map to the
 * inherited setListOfThreads. ReviewsActivity calls updateReview to replace the user's own review
 * in the adapter.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ReviewsAdapter;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Class loads a list of threads and returns it to ReviewsAdapter
 */
public class ReviewsFragment extends ListMessageFragment {
	private static final String LOG_TAG = "zalraria_reviews_fragment";

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PullToRefreshAttacher.Options options = new PullToRefreshAttacher.Options();
        options.headerLayout = R.layout.pull_to_refresh_header;
        // Stored in the inherited field, which ReviewsActivity also reads when it refreshes the
        // list after a successful send.
        mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher(getActivity(), options);
		setPullToRefreshAttacher(mPullToRefreshAttacher);
        getThreadsInBackground(currentPage, true, true);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Casts to ReviewsAdapter, the type createAdapter returns.
     */
    public void updateReview(ItemList result){
    	((ReviewsAdapter) adapter).updateItem(result);
    }

    @Override
    public void getThreadsInBackground(int page, boolean isUpdate, boolean isRefresh) {
         Intent service = new Intent(ZalraRiaApp.context, DataService.class);
         service.putExtra("method", DataService.GET_COMPANY_REVIEWS);
         // Reads the static slug, so ReviewsActivity.onCreate must have assigned it before this
         // request.
         service.putExtra("slug", ReviewsActivity.slug);
         service.putExtra("update", isUpdate);
         service.putExtra("page", String.valueOf(page));
         service.putExtra("refresh", isRefresh);
         service.putExtra("messenger", new Messenger(handler));
        ZalraRiaApp.context.startService(service);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.obj == null) return;

        	switch(msg.arg1) {
        		case DataService.GET_COMPANY_REVIEWS:
        			// A reply flagged refresh sets the inherited refresh flag; no branch here
        			// clears it. Its negation is passed as the second argument, so a refresh reply
        			// passes false.
        			if (msg.getData().getBoolean("refresh")) {
        				refresh = true;	
        			}
        			setListOfThreads((HashMap) msg.obj, refresh ? false : true);
        			break;
        	}
        }
    };

    @Override
    protected BaseAdapter createAdapter() {
        return new ReviewsAdapter(getActivity(), messages);
    }

    @Override
    protected String getTypeOfListObject() {
        return "comments";
    }
}
