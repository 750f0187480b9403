/*
 * Shows the members of one group talk as rows with an avatar, a name and an @username, and lets a
 * manager remove members. getView builds each row. It wires the avatar to open that member's
 * profile and the remove button to start a RemoveCompanionTask. The task calls DataService on a
 * background thread only for members that are not new. Then, on the UI thread, it removes the same
 * ProfileData object from the shared items list and refreshes the list. The talk id given to the
 * constructor is sent with every removal request.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanionsListAdapter extends BaseAdapter {

    private ArrayList<ProfileData> items;
    private final LayoutInflater layoutInflater;
    private Context context;
    /**
     * When false, every row hides its remove button and divider, so the list becomes read-only.
     */
    private boolean isAllowManage = false;
    /**
     * The group talk whose membership the remove button changes; it is sent as the talkId value of
     * each removal request.
     */
    private int talk_id;

    public CompanionsListAdapter(Context context, ArrayList<ProfileData> results, int id, boolean allowManage) {
        this.context = context;
        // The list is kept by reference, so removals made by the task also change the caller's
        // list.
        this.items = results;
        this.layoutInflater = LayoutInflater.from(context);
        this.isAllowManage = allowManage;
        this.talk_id = id;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they shift whenever a member is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolderInterlocutors holder;
        // A fresh row is inflated on every call and convertView is not reused, so the visibility
        // changes below never carry over to another position.
        convertView = layoutInflater.inflate(R.layout.interlocutors_item, null);
        holder = new ViewHolderInterlocutors();
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
        holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        holder.divider = convertView.findViewById(R.id.divider);

        // The avatar loads asynchronously through Universal Image Loader with the app's shared
        // list display options.
        ImageLoader.getInstance().displayImage(items.get(position).getPhoto(), holder.iv_avatar,
                ZalraRiaApp.DISPLAY_LIST);

        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                // The profile screen receives the member id under the "id" extra.
                intent.putExtra("id", items.get(position).getId());
                context.startActivity(intent);
            }
        });

        holder.ib_remove = (ImageButton) convertView.findViewById(R.id.btn_remove_from_interlocutor);

        holder.tv_name.setText(items.get(position).getName());
        holder.tv_username.setText("@" + items.get(position).getUsername());
        if (!isAllowManage) {
            holder.ib_remove.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        holder.ib_remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The user id goes to the task as a string. The task keeps the click-time item
                // so it can drop that row after success.
                ZalraRiaApp.executeAsyncTask(new RemoveCompanionTask(items.get(position)),
                        String.valueOf(items.get(position).getId()));
            }
        });

        return convertView;
    }

    static class ViewHolderInterlocutors {
        View divider;
        TextView tv_name;
        TextView tv_username;
        ImageView iv_avatar;
        ImageButton ib_remove;
    }

    /**
     * Removes one member: the request runs in doInBackground, and the list change runs in
     * onPostExecute on the UI thread, where the adapter's data may be changed.
     */
    private class RemoveCompanionTask extends AsyncTask<String, Integer, Boolean> {

        private ProfileData item;

        RemoveCompanionTask(ProfileData item) {
            this.item = item;
        }

        protected void onPreExecute() {
        }

        ;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;

            // For members that isNew reports as new, no request is sent and the result is simply
            // true, so the row is only removed locally.
            if (!item.isNew()) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                // The map carries the talk id and the user id string passed to execute, and
                // DataService.deleteUserFromGroupTalk receives both in that one map.
                hm.put("%talkId%", talk_id);
                hm.put("%userId%", params[0]);
                result = DataService.getInstance().deleteUserFromGroupTalk(hm);
            } else {
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Removal is by object, not by position, so the clicked member's row goes even if
            // positions shifted while the request ran. On false the row stays and nothing is
            // shown.
            if (result) {
                items.remove(item);
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
