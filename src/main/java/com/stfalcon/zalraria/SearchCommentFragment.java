/*
 * List of comments found by search. Each time its activity is created it registers itself as the
 * static instance, resets to page 1 and asks DataService for found comments, passing
 * ListSearchActivity's isFromHash flag. Replies come back through a Messenger to the handler,
 * which hands the map to the inherited setListOfThreads. Tapping a result opens TopicActivity on
 * the comment's thread and also passes the comment id.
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

import com.stfalcon.zalraria.adapters.SearchCommentsAdapter;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

/**
 * Class loads a list of found comments and returns it to SearchCommentsAdapter
 */
public class SearchCommentFragment extends ListMessageFragment {
	/**
	 * Holds the most recently created instance, set in onActivityCreated and never cleared here.
	 * getInstance returns null until then.
	 */
	private static SearchCommentFragment self;
	
	public static SearchCommentFragment getInstance() {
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
		// Rows come from SearchCommentsAdapter, so each item is cast to ItemComment.
		ItemComment item = (ItemComment) l.getAdapter().getItem(position);
		final Intent intent = new Intent(getActivity(), TopicActivity.class);
		intent.putExtra("id", item.getThreadId());
		intent.putExtra("type", item.getThreadType());
		intent.putExtra("id_comment", item.getId());
		startActivity(intent);
	}
	
    @Override
    public void getThreadsInBackground(int page, boolean isUpdate, boolean isRefresh) {
         Intent service = new Intent(getActivity(), DataService.class);
         service.putExtra("method", DataService.GET_SEARCH_COMMENTS);
         service.putExtra("update", isUpdate);
         service.putExtra("page", String.valueOf(page));
         // ListSearchActivity.getSelf() must already return the hosting activity, or reading
         // isFromHash fails.
         service.putExtra("isFromHash", ListSearchActivity.getSelf().isFromHash);
         service.putExtra("refresh", isRefresh);
         service.putExtra("messenger", new Messenger(handler));
        getActivity().startService(service);
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.obj == null) return;

        	switch(msg.arg1) {
        		case DataService.GET_SEARCH_COMMENTS:
        			// A reply flagged refresh sets the inherited refresh flag before the list is
        			// updated.
        			if (msg.getData().getBoolean("refresh")) {
        				refresh = true;	
        			}
        			setListOfThreads((HashMap) msg.obj);
        			break;
        	}
        }
    };

    @Override
    protected String getTypeOfListObject() {
        return "comments";
    }

	@Override
	protected BaseAdapter createAdapter() {
		return new SearchCommentsAdapter(getActivity(), messages);
	}
}
