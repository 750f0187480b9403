/*
 * Lists threads of type "repair" the same way: a page request goes to DataService as a
 * started-service Intent carrying a Messenger. The reply Handler passes the returned map to
 * setListOfThreads after copying the reply's refresh flag. A tap opens TopicActivity for rows with
 * a non-zero id. Unlike the general list, the tap does not call the base onListItemClick first.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;

import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

public class AllRepairFragment extends ListMessageFragment {

    @Override
    public void getThreadsInBackground(int page, boolean update, boolean refresh) {
        Intent intent = new Intent(getActivity(), DataService.class);
        intent.putExtra("method", DataService.GET_LIST_OF_THREADS);
        intent.putExtra("update", update);
        intent.putExtra("type", "repair");
        intent.putExtra("page", String.valueOf(page));
        intent.putExtra("refresh", refresh);
        intent.putExtra("messenger", new Messenger(handler));
        getActivity().startService(intent);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Items with id 0 open nothing. Exceptions from a bad position or cast are swallowed.
            if (((ItemMessage) messages.get(position)).getId() != 0) {
                Intent intent = new Intent(getActivity(), TopicActivity.class);
                intent.putExtra("id", ((ItemMessage) messages.get(position)).getId());
                intent.putExtra("type", "repair");
                intent.putExtra("fromParent", true);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (msg.obj != null) {
                switch (msg.arg1) {
                    case DataService.GET_LIST_OF_THREADS: {
                        // refresh is only set true here. Replies without the flag leave it
                        // unchanged.
                        if (bundle.getBoolean("refresh"))
                            refresh = true;
                        HashMap<String, Object> mapData = (HashMap<String, Object>) msg.obj;
                        setListOfThreads(mapData);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };
}
