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

/**
 * Favourite threads of the company's user, whose id comes from CompanyOffersActivity.id, using
 * method code 15.
 */
public class CompanyFavoriteThreadsFragment extends ListMessageFragment {

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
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
            if (msg.obj != null && msg.arg1 == DataService.GET_FAVORITES_THREADS) {
                if (msg.getData().getBoolean("refresh")) {
                    refresh = true;
                }
                setListOfThreads((HashMap<String, Object>) msg.obj);
            }
        }
    };

    @Override
    public void getThreadsInBackground(int countPage, boolean update, boolean erase) {
        Intent msgIntent = new Intent(getActivity(), DataService.class)
                .putExtra("method", DataService.GET_FAVORITES_THREADS)
                .putExtra("update", update)
                .putExtra("page", String.valueOf(countPage))
                .putExtra("id", String.valueOf(CompanyOffersActivity.id))
                .putExtra("refresh", erase)
                .putExtra("messenger", new Messenger(handler));
        getActivity().startService(msgIntent);
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ItemListMessagesAdapter(getActivity(), messages, true);
    }
}
