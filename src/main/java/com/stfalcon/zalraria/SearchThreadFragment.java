/*
 * List of threads found by search, built like the comment search list. It resets to page 1 when
 * its activity is created, requests found threads from DataService with the isFromHash flag, and
 * fills the list when the Messenger reply arrives. Its setListOfThreads also notifies
 * ListSearchActivity's title adapter and builds that activity's tab host on the first reply,
 * guarded by isTabSetted. Tapping a thread opens TopicActivity with its id and thread type.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.stfalcon.zalraria.adapters.SearchMessagesAdapter;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

/**
 * Class loads a list of found threads and returns it to SearchMessagesAdapter
 */
public class SearchThreadFragment extends ListMessageFragment {
	/**
	 * Holds the most recently created instance, set in onActivityCreated and never cleared here.
	 * getInstance returns null before that.
	 */
	private static SearchThreadFragment self;
	
	public static SearchThreadFragment getInstance() {
		return self;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListShown(true);
        self = this;
        currentPage = 1;
        getThreadsInBackground(currentPage, true, true);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// Drops any adapter left on the list before the parent's view setup runs.
		getListView().setAdapter(null);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows come from SearchMessagesAdapter, so each item is cast to ItemMessage. Unlike
		// comment search, no comment id is passed.
		ItemMessage item = (ItemMessage) l.getAdapter().getItem(position);
		final Intent intent = new Intent(getActivity(), TopicActivity.class);
		intent.putExtra("id", item.getId());
		intent.putExtra("type", item.getThreadType());
		startActivity(intent);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void getThreadsInBackground(int page, boolean isUpdate, boolean isRefresh) {
         Intent service = new Intent(getActivity(), DataService.class);
         service.putExtra("method", DataService.GET_SEARCH_THREADS);
         service.putExtra("update", isUpdate);
         service.putExtra("page", String.valueOf(page));
         // ListSearchActivity.getSelf() must already return the hosting activity here.
         service.putExtra("isFromHash", ListSearchActivity.getSelf().isFromHash);
         service.putExtra("refresh", isRefresh);
         service.putExtra("messenger", new Messenger(handler));
         getActivity().startService(service);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	if (msg.obj == null) return;

        	switch(msg.arg1) {
        		case DataService.GET_SEARCH_THREADS:
        			if (msg.getData().getBoolean("refresh")) {
        				refresh = true;	
        			}
        			setListOfThreads((HashMap) msg.obj);
        			break;
        	}
        }
    };
    
    @Override
    protected void setListOfThreads(HashMap<String, Object> result){
    	// Runs on every reply, before the parent updates the list.
    	ListSearchActivity.titleAdapter.notifyDataSetChanged();
    	// The flag lives on the activity, so initialiseTabHost runs once per ListSearchActivity
    	// even if this fragment is created again.
    	if(!ListSearchActivity.getSelf().isTabSetted){
    	ListSearchActivity.getSelf().initialiseTabHost();
    	ListSearchActivity.getSelf().isTabSetted = true;
    	}
    	super.setListOfThreads(result);
    }
    
    @Override
	protected BaseAdapter createAdapter() {
		return new SearchMessagesAdapter(getActivity(), messages);
	}
}
