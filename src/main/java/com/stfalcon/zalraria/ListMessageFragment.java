/*
 * Base list fragment for paged message threads. It keeps an accumulated list, a page counter and a
 * refresh flag, and turns pull-to-refresh and scroll-to-end events into calls to
 * getThreadsInBackground with a page number and update/refresh flags. Results come back through
 * setListOfThreads, which clears the list when a refresh is pending, appends the new items,
 * rebuilds the adapter while keeping the scroll position, ends the refresh spinner and shows or
 * hides the loading footer. Subclasses can change the result key and the adapter through
 * getTypeOfListObject and createAdapter. Pull-to-refresh only works after setPullToRefreshAttacher
 * binds an attacher to the list view.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ItemListMessagesAdapter;
import com.stfalcon.zalraria.entity.ItemList;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class ListMessageFragment extends ListFragment implements
        PullToRefreshAttacher.OnRefreshListener, AbsListView.OnScrollListener,
        com.stfalcon.zalraria.views.ListFragment {
    private static final String LOG_TAG = "zalraria_list_message_fragment";

    protected uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
    /**
     * Set by onRefreshStarted and cleared at the end of setListOfThreads; while it is true, the
     * next result replaces the list instead of extending it.
     */
    protected boolean refresh = false;
    /**
     * Read from each result's nextPage entry; it decides whether the footer is shown.
     */
    protected boolean nextPage = true;
    /**
     * 1-based page number sent with each request: reset to 1 on refresh and incremented each time
     * the list is scrolled to its end.
     */
    protected int currentPage = 1;
    protected View footer;
    protected BaseAdapter adapter;
    protected ArrayList<ItemList> messages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messages = new ArrayList<ItemList>();
        // The empty view is a TextView added to the list's parent, and the ListView shows it only
        // while the adapter has no items.
        getListView().setEmptyView(getEmptyView());
        footer = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer,
                null, false);
        footer.setOnClickListener(null);
        // The footer is attached here, before setListOfThreads first sets an adapter, and stays
        // hidden until a result reports another page.
        getListView().addFooterView(footer);
        footer.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(this);
        getListView().setDividerHeight(0);
    }

    public void setPullToRefreshAttacher(
            uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher pullToRefreshAttacher) {
        mPullToRefreshAttacher = pullToRefreshAttacher;
        // Binds the attacher to this fragment's list so a pull gesture calls onRefreshStarted.
        mPullToRefreshAttacher.setRefreshableView(getListView(), this);
    }

    /**
     * Has an empty body in this class, so refresh and paging requests do nothing unless a subclass
     * overrides it.
     */
    public void getThreadsInBackground(int page, boolean isUpdate,
            boolean isRefresh) {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public void onRefreshStarted(View view) {
        refresh = true;
        // Restarts from the first page, and refresh makes the next setListOfThreads clear the old
        // items.
        currentPage = 1;
        getThreadsInBackground(currentPage, true, true);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // getCount includes the footer: with 20 items plus the footer the count is 21, so coming
        // to rest with position 20 visible requests page 2.
        if (scrollState == SCROLL_STATE_IDLE
                && absListView.getLastVisiblePosition() >= absListView
                        .getCount() - 1) {
            currentPage++;
            getThreadsInBackground(currentPage, true, false);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void refreshList(uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher) {
        // Reloads page 1 without setting refresh, so the result is appended unless a refresh is
        // already pending, then rebinds the given attacher.
        currentPage = 1;
        getThreadsInBackground(currentPage, false, true);
        setPullToRefreshAttacher(mPullToRefreshAttacher);
    }

    @Override
    public void setRefreshAttacher(uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher refreshAttacher) {
        setPullToRefreshAttacher(refreshAttacher);
    }

    @SuppressWarnings("unchecked")
    protected void setListOfThreads(HashMap<String, Object> result) {
        setListOfThreads(result, true);
    }

    @SuppressWarnings("unchecked")
    protected void setListOfThreads(HashMap<String, Object> result,
            boolean scroll) {
        try {
            int top = 0;

            if (refresh) {
                messages.clear();
            }
            // Items are read under the key from getTypeOfListObject; a missing key or nextPage
            // entry throws, and the outer catch then skips every later step.
            messages.addAll((ArrayList<ItemList>) result
                    .get(getTypeOfListObject()));

            nextPage = (Boolean) result.get("nextPage");

            // The new adapter wraps the same messages list; the first visible position and its
            // child's top offset are saved so setSelectionFromTop can put that row back at the
            // same pixel after the adapter swap.
            adapter = createAdapter();
            int index = getListView().getFirstVisiblePosition();
            View v = getListView().getChildAt(0);
            if (v != null) {
                top = v.getTop();
            }
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            setListAdapter(adapter);
            if (scroll) {
                getListView().setSelectionFromTop(index, top);
            }
            // A separate try, so a null or failing attacher still lets the footer and the refresh
            // flag be updated.
            try {
                if (mPullToRefreshAttacher.isRefreshing()) {
                    mPullToRefreshAttacher.setRefreshComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (nextPage) {
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.GONE);
            }
            if (refresh) {
                refresh = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result map key for the item list; overriding it lets this class read other kinds of lists.
     */
    protected String getTypeOfListObject() {
        return "threads";
    }

    protected BaseAdapter createAdapter() {
        return new ItemListMessagesAdapter(getActivity(), messages);
    }

    /**
     * Builds a full-size, centred "no messages" label, starts it hidden and inserts it into the
     * list's parent so the ListView can toggle it.
     */
    private TextView getEmptyView() {
        TextView emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        emptyView.setBackgroundColor(getResources()
                .getColor(R.color.list_bg));
        emptyView.setText(R.string.no_messages);
        emptyView.setTextSize(18);
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);

        ((ViewGroup) getListView().getParent()).addView(emptyView);

        return emptyView;
    }

}
