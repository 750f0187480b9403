/*
 * Lists the threads of the profile being viewed, loaded from DataService with the
 * GET_PROFILE_THREADS method. Unlike the favourites fragments, id is read from
 * ProfileListMessageActivity.id on every request. That means each page request uses whichever
 * profile id that static field holds at that moment. Replies go through the handler to
 * setListOfThreads. A row tap opens TopicActivity with the message's id and thread type.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.stfalcon.zalraria.adapters.ProfileItemListMessagesAdapter;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

public class ProfileThreadFragment extends ListMessageFragment {

	public static final String LOG_TAG = "zalraria_profile_thread_fr";
    private int id;
    
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.obj != null) {
    			switch (msg.arg1) {
    				case DataService.GET_PROFILE_THREADS:
    					// Only a true refresh value sets the inherited flag, and nothing here
    					// resets it.
    					if (msg.getData().getBoolean("refresh")) {
                            refresh = true;
                    	}
    					setListOfThreads((HashMap<String, Object>) msg.obj);
    					break;
    				default:
    					break;
    			}
    		}
    	}
    };

    @Override
    public void getThreadsInBackground(int countPage, boolean update, boolean erase) {
    	// Read at request time, so the id must be set by ProfileListMessageActivity before the
    	// first page is requested. Until then it is 0.
    	id = ProfileListMessageActivity.id;
    	Intent msgIntent = new Intent(getActivity(), DataService.class)
    		.putExtra("method", DataService.GET_PROFILE_THREADS)
    		.putExtra("update", update)
    		.putExtra("page", String.valueOf(countPage))
    		.putExtra("id", String.valueOf(id))
    		.putExtra("refresh", erase)
    		.putExtra("messenger", new Messenger(handler));
    	getActivity().startService(msgIntent);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	try {
    		// Exceptions from the cast or from starting the activity are swallowed, so a failed
    		// tap does nothing.
    		ItemMessage currentTm = (ItemMessage) l.getAdapter().getItem(position);

    		Intent topicActivity = new Intent(getActivity(), TopicActivity.class);
    		topicActivity.putExtra("id", currentTm.getId());
    		topicActivity.putExtra("type", currentTm.getThreadType());
    		startActivity(topicActivity);
    		
    	} catch (Exception e) {
    	}
    }

	@Override
	protected BaseAdapter createAdapter() {
		return new ProfileItemListMessagesAdapter(getActivity(), messages);
	}
}
