/*
 * Shows user search results as a paged list with infinite scroll. onActivityCreated attaches a
 * loading footer and a scroll listener, then requests page 1. Each DownloadUsersTask fetches one
 * page for ListSearchActivity.search_string through DataService, appends it to the static profiles
 * list and replaces the adapter while keeping the scroll position. EndlessScrollListener asks for
 * the next page once the last row is on screen, and the shared nextPage flag from each result
 * decides whether it keeps asking. While a page loads, the task detaches the scroll listener and
 * shows the footer, and it reattaches the endlessScrollListener field when done.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ProfileDataListAdapter;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUsersFragment extends ListFragment {
    /**
     * Set in onActivityCreated, so getInstance returns null until a fragment's activity is first
     * created and afterwards returns the latest such fragment.
     */
    private static SearchUsersFragment self;
    private View footer;
  /**
   * Static and recreated in onActivityCreated. onListItemClick uses list positions as indexes into
   * it, so it must hold rows in adapter order.
   */
  private static ArrayList<ProfileData> profiles;

  /**
   * Taken from each page result. When false, the scroll listener stops requesting pages and
   * removes the footer. Each new EndlessScrollListener sets it back to true.
   */
  private boolean nextPage = true;

    public static SearchUsersFragment getInstance(){
        return self;
    }
    private EndlessScrollListener endlessScrollListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        endlessScrollListener = new EndlessScrollListener();

         setListShown(true);
        self = this;
        profiles = new ArrayList<ProfileData>();
        Log.v("LOGER", "Start");



        footer = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer, null, false);
        footer.setOnClickListener(null);
        footer.setOnTouchListener(null);
        try{
            getListView().addFooterView(footer);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The footer stays attached but hidden. DownloadUsersTask shows it while a page is
        // loading.
        footer.setVisibility(View.GONE);

        // This listener is a different instance from the endlessScrollListener field. The first
        // onPreExecute removes it, and onPostExecute then installs the field instance through
        // setOldScrollListener.
        getListView().setOnScrollListener(new EndlessScrollListener());

        getUsersInBackground(1);

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // With no adapter, the list stays empty until the first page arrives and setListAdapter is
        // called.
        getListView().setAdapter(null);
        getListView().setBackgroundColor(Color.WHITE);
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            Intent profile = new Intent(ListSearchActivity.activity, ProfileUserActivity.class);
            // The list position indexes profiles directly, which works because the footer comes
            // after all rows. A failed tap, such as an index out of range, is only logged.
            profile.putExtra("id", profiles.get(position).getId());
            startActivity(profile);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public  void getUsersInBackground(int page){
        ZalraRiaApp.executeAsyncTask((new DownloadUsersTask()), new String[]{String.valueOf(page)});
    }

    private class DownloadUsersTask extends AsyncTask<String, Integer, HashMap<String,Object>> {


        @Override
        protected void onPreExecute() {

            footer.setVisibility(View.VISIBLE);
            // Removing the scroll listener keeps scroll events from starting another page while
            // this one is still loading.
            getListView().setOnScrollListener(null);

        }

        @Override
        protected HashMap<String,Object> doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // DataService gets the page under the "%page%" key, together with the current search
            // text from ListSearchActivity.
            hm.put("%page%", param[0]);
            return DataService.getInstance().getSearchUsers(hm, ListSearchActivity.search_string);
        }

        @Override
        protected void onPostExecute(final HashMap<String,Object> result) {
            super.onPostExecute(result);
            try {
                ListSearchActivity.titleAdapter.notifyDataSetChanged();
                // The result must map "threads" to an ArrayList<ProfileData> and "nextPage" to a
                // Boolean. A null result or a wrong type ends in the catch, which also hides the
                // footer and restores the scroll listener while the list is still there.
                profiles.addAll((ArrayList<ProfileData>) result.get("threads"));

                nextPage = (Boolean) result.get("nextPage");
                // A new adapter is built over the whole growing profiles list. The first visible
                // index and its child's pixel offset are read first, so that setSelectionFromTop
                // can put the list back where it was instead of at the top.
                final ProfileDataListAdapter adapter = new ProfileDataListAdapter(getActivity(), profiles);
                int index = getListView().getFirstVisiblePosition();
                View v = getListView().getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                final Activity act = getActivity();
                if (act != null)
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });

                setListAdapter(adapter);
                getListView().setSelectionFromTop(index, top);
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            footer.setVisibility(View.GONE);
                        }
                    });
                }
                setOldScrollListener();

            }catch (Exception e) { e.printStackTrace();
                footer.setVisibility(View.GONE);
                if (getView() != null) setOldScrollListener();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int Page = 1;
        private int previousTotal = 0; // The total number of items in the dataset after the last load
        private boolean loadingMore = true; // True if we are still waiting for the last set of data to load.


        public EndlessScrollListener() {
            nextPage = true;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Worked example with a fresh listener: Page is 1, previousTotal is 0 and loadingMore
            // is true. When 20 rows are present, 20 exceeds 0, so loadingMore turns false,
            // previousTotal becomes 20 and Page becomes 2. Once firstVisibleItem plus
            // visibleItemCount reaches 20, page 2 is requested and loadingMore is set to true
            // until the count grows past 20.
            int lastInScreen = firstVisibleItem + visibleItemCount;

            if (nextPage){
                if (loadingMore) {
                    if (totalItemCount > previousTotal) {
                        loadingMore = false;
                        previousTotal = totalItemCount;
                        Page ++;
                    }
                }
                if ((lastInScreen == totalItemCount) && (!loadingMore)) {
                    getUsersInBackground(Page);
                    loadingMore = true;
                    // The footer is added back if an earlier call removed it while nextPage was
                    // false.
                    if (getListView().getFooterViewsCount() == 0)
                        getListView().addFooterView(footer);
                }
            }
            if (!nextPage)
                getListView().removeFooterView(footer);
        }

    }

    public void setOldScrollListener(){
        getListView().setOnScrollListener(endlessScrollListener);
    }

    public void setScrollListener(){
        // A fresh listener restarts at page 1 with zero previous rows and sets nextPage back to
        // true.
        endlessScrollListener = new EndlessScrollListener();
        getListView().setOnScrollListener(endlessScrollListener);
    }

}
