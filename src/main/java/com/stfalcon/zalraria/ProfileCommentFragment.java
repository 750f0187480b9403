/*
 * Shows one profile's comments as a page of the inherited list. Each load starts DataService with
 * GET_PROFILE_COMMENTS for the profile id held statically by ProfileListMessageActivity. The reply
 * comes back through a Messenger to this fragment's Handler, which passes the returned map to
 * setListOfThreads. Tapping a row opens TopicActivity on that comment's thread.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.stfalcon.zalraria.adapters.ProfileItemListCommentsAdapter;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

public class ProfileCommentFragment extends ListMessageFragment {

    public static final String LOG_TAG = "zalraria_profile_comment_fragment";
    /**
     * Re-read from ProfileListMessageActivity.id on every load, so a request always uses whatever
     * profile that static field names at that moment.
     */
    private int id;

    @Override
    public void getThreadsInBackground(int page, boolean update, boolean refresh) {

        id = ProfileListMessageActivity.id;
        Intent i = new Intent(getActivity(), DataService.class);
        i.putExtra("method", DataService.GET_PROFILE_COMMENTS);
        i.putExtra("update", update);
        // Page and id are sent as strings rather than ints; for example, page 2 of profile 15 goes
        // out as "2" and "15".
        i.putExtra("page", String.valueOf(page));
        i.putExtra("id", String.valueOf(id));
        i.putExtra("refresh", refresh);
        // The service can only post its result back through this Messenger, which wraps the
        // handler below.
        i.putExtra("messenger", new Messenger(handler));
        getActivity().startService(i);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Replies with a null obj are ignored, and GET_PROFILE_COMMENTS is the only method
            // acted on.
            if (msg.obj != null) {
                switch (msg.arg1) {
                    case DataService.GET_PROFILE_COMMENTS:
                        // A reply flagged refresh sets the inherited refresh flag before the list
                        // is filled.
                        if (msg.getData().getBoolean("refresh")) {
                            refresh = true;
                        }
                        setListOfThreads((HashMap) msg.obj);
                        break;
                }
            }
        }
    };

    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Any exception while building or starting the intent is swallowed, and the tap then
            // does nothing.
            ItemComment itemComment = (ItemComment) l.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), TopicActivity.class);
            intent.putExtra("id", itemComment.getThreadId()); // this is thread ID!
            intent.putExtra("type", itemComment.getThreadType());
            intent.putExtra("id_comment", itemComment.getId()); // this is comment ID!
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter is built over the inherited messages collection.
        return new ProfileItemListCommentsAdapter(getActivity(), messages);
    }

    @Override
    protected String getTypeOfListObject() {
        // Reports "comments" to the base fragment as the kind of object this list holds.
        return "comments";
    }

}
