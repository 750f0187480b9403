/*
 * Shows the user's favourite threads as a list, fetched through DataService.
 * getThreadsInBackground starts the service with GET_FAVORITES_THREADS, the page, the update and
 * erase flags, the user id and a Messenger on the handler. The reply arrives in handleMessage and
 * is passed to setListOfThreads. Tapping a row opens TopicActivity with the message's id and
 * thread type, which TopicActivity needs to load the right topic.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.stfalcon.zalraria.adapters.ItemListMessagesAdapter;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

public class ProfileFavoritesThreadsFragment extends ListMessageFragment {

    /**
     * Taken from ProfileFavoritesActivity.id when the fragment is constructed, not when a request
     * is sent.
     */
    private int id = ProfileFavoritesActivity.id;
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // A failed cast or lookup is caught below and ignored, so the tap simply does nothing.
            ItemMessage currentTm = (ItemMessage) l.getAdapter().getItem(position);

            Intent topicActivity = new Intent(getActivity(), TopicActivity.class);
            topicActivity.putExtra("id", currentTm.getId());
            topicActivity.putExtra("type", currentTm.getThreadType());
            startActivity(topicActivity);
        } catch (Exception e) {
            
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                switch (msg.arg1) {
                    case DataService.GET_FAVORITES_THREADS:
                    	// Turns the inherited refresh flag on when the service echoes a refresh
                    	// request. Nothing in this class turns it off.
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
        Intent msgIntent = new Intent(getActivity(), DataService.class)
                .putExtra("method", DataService.GET_FAVORITES_THREADS)
                .putExtra("update", update)
                .putExtra("page", String.valueOf(countPage))
                .putExtra("id",   String.valueOf(id))
                .putExtra("refresh", erase)
                .putExtra("messenger", new Messenger(handler));
        getActivity().startService(msgIntent);
    }
    
	@Override
	protected BaseAdapter createAdapter() {
		return new ItemListMessagesAdapter(getActivity(), messages, true);
	}
}
