/*
 * Lists threads of type "general". It asks DataService for a page through a started-service
 * Intent, and the reply comes back on a Handler through a Messenger. A reply with arg1
 * GET_LIST_OF_THREADS and a non-null obj map is passed to setListOfThreads. Before that, the
 * refresh flag from the reply bundle is copied into the inherited refresh field. Tapping a row
 * whose item has a non-zero id opens TopicActivity for that thread.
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

public class AllGeneralFragment extends ListMessageFragment {

    @Override
    public void getThreadsInBackground(int page, boolean update, boolean refresh) {
        Intent intent = new Intent(getActivity(), DataService.class);
        intent.putExtra("method", DataService.GET_LIST_OF_THREADS);
        intent.putExtra("update", update);
        intent.putExtra("type", "general");
        intent.putExtra("page", String.valueOf(page));
        intent.putExtra("refresh", refresh);
        // Wraps handler so the service's reply reaches the Handler below.
        intent.putExtra("messenger", new Messenger(handler));
        getActivity().startService(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            // Rows whose id is 0 are ignored. Any exception, such as an item that is not an
            // ItemMessage, is swallowed so the tap does nothing.
            if (((ItemMessage) messages.get(position)).getId() != 0) {
                Intent intent = new Intent(getActivity(), TopicActivity.class);
                intent.putExtra("id", ((ItemMessage) messages.get(position)).getId());
                intent.putExtra("type", "general");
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
                        // The flag is only ever raised here. A reply without it leaves refresh as
                        // it was.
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
