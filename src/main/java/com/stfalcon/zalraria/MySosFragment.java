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

/**
 * The signed-in user's own threads of type "sos" (the "my" tab of the SOS list). Pages come
 * from DataService method 9, with replies delivered to handler. MyRepairFragment and
 * MyGeneralFragment are the same tab for their type.
 */
public class MySosFragment extends ListMessageFragment {

    /**
     * The type of the threads listed and opened.
     */
    protected String getThreadType() {
        return "sos";
    }

    @Override
    public void getThreadsInBackground(int page, boolean update, boolean refresh) {
        Intent intent = new Intent(getActivity(), DataService.class);
        // Must match the arg1 case in handler, or replies are dropped.
        intent.putExtra("method", DataService.GET_LIST_OF_USER_THREADS);
        intent.putExtra("update", update);
        intent.putExtra("type", getThreadType());
        intent.putExtra("page", String.valueOf(page));
        intent.putExtra("id", String.valueOf(ZalraRiaApp.getMyId()));
        intent.putExtra("refresh", refresh);
        intent.putExtra("messenger", new Messenger(handler));
        getActivity().startService(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            if (((ItemMessage) messages.get(position)).getId() != 0) {
                Intent intent = new Intent(getActivity(), TopicActivity.class);
                intent.putExtra("id", ((ItemMessage) messages.get(position)).getId());
                intent.putExtra("type", getThreadType());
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
                    case DataService.GET_LIST_OF_USER_THREADS: {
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
