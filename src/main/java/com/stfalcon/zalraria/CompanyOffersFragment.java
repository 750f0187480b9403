package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.stfalcon.zalraria.adapters.CompanyOffersListAdapter;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

/**
 * Offers of the company whose slug comes from CompanyOffersActivity, using method code 22.
 */
public class CompanyOffersFragment extends ListMessageFragment {

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Opens the offer itself (type "offer"), which TopicActivity shows with its main thread.
            ItemMessage offer = (ItemMessage) l.getAdapter().getItem(position);

            Intent topicActivity = new Intent(getActivity(), TopicActivity.class);
            topicActivity.putExtra("id", offer.getId());
            topicActivity.putExtra("type", offer.getThreadType());
            startActivity(topicActivity);
        } catch (Exception e) {

        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.arg1 == DataService.GET_COMPANY_OFFERS) {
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
                .putExtra("method", DataService.GET_COMPANY_OFFERS)
                .putExtra("update", update)
                .putExtra("page", String.valueOf(countPage))
                .putExtra("slug", CompanyOffersActivity.slug)
                .putExtra("refresh", erase)
                .putExtra("messenger", new Messenger(handler));
        getActivity().startService(msgIntent);
    }

    @Override
    protected String getTypeOfListObject() {
        return "offers";
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new CompanyOffersListAdapter(getActivity(), messages);
    }
}
