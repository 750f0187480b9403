/*
 * Shows the list of blocked users, one row per ProfileData, and lets each one be unblocked.
 * getView fills a row's name, username and avatar, then wires two taps: the avatar opens
 * ProfileUserActivity with the user's id, and the remove button starts UnBlockedUserListTask. The
 * task calls DataService off the UI thread. On a true result it removes the captured user from
 * items and refreshes the list. items is the very list the caller passed in, so those removals
 * also show up in the caller's list.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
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

public class BlockedUsersListAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to start ProfileUserActivity from avatar taps.
     */
    private Context context;
    private ArrayList<ProfileData> items;
    private final LayoutInflater layoutInflater;
    /**
     * When false, getView hides each row's remove button and divider; it starts true and nothing
     * in this class changes it.
     */
    private boolean isMyProfile = true;

    public BlockedUsersListAdapter(Context context, ArrayList<ProfileData> results) {
        this.context = context;
        this.items = results;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Follows items directly, so a user removed by the unblock task drops out of the count
        // once notifyDataSetChanged runs.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids of later rows shift down by one after a removal.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View view;
        // convertView is ignored, so every call inflates and wires a fresh row and the holder is
        // never reused.
        view = layoutInflater.inflate(R.layout.blocked_users_item, null);
        final ViewHolderInterlocutors holder = new ViewHolderInterlocutors();
        holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
        holder.tv_username = (TextView) view.findViewById(R.id.tv_username);
        holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        holder.divider = view.findViewById(R.id.divider);

        ImageLoader.getInstance().displayImage(items.get(position).getPhoto(), holder.iv_avatar, ZalraRiaApp.DISPLAY_LIST);

        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                // The user's numeric id travels under the "id" extra; the item is looked up at tap
                // time, not when the row was bound.
                intent.putExtra("id", items.get(position).getId());
                context.startActivity(intent);
            }
        });

        holder.ib_remove = (ImageButton) view.findViewById(R.id.btn_remove_from_blocked_users);

        holder.tv_name.setText(items.get(position).getName());
        holder.tv_username.setText(items.get(position).getUsername());

        if (!isMyProfile) {
            holder.ib_remove.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }

        holder.ib_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task gets both the ProfileData object, used later to remove the row, and its
                // id as a string, used for the request.
                ZalraRiaApp.executeAsyncTask(new UnBlockedUserListTask(items.get(position)),
                        String.valueOf(items.get(position).getId()));
            }
        });

        Log.i("Logger:", "return view");

        return view;
    }

    /**
     * Unblocks one user off the UI thread; item is the row's user captured when the button was
     * tapped, so rows removed meanwhile do not shift it.
     */
    private class UnBlockedUserListTask extends AsyncTask<String, Integer, Boolean> {

        ProfileData item;

        UnBlockedUserListTask(ProfileData item) {
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // The id string is the only parameter, passed to DataService under the "%id%" key.
            hm.put("%id%", param[0]);
            return DataService.getInstance().unblockPrivateMsgForUser(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Any exception here, such as unboxing a null result, is printed and the list is left
            // as it was.
            try {
                // Only a true result changes the list; false leaves the row in place.
                if (result) {
                    // ArrayList.remove(Object) matches by equals and drops only the first match,
                    // so the removal does not depend on the row's current position.
                    items.remove(item);
                    BlockedUsersListAdapter.this.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Filled once per inflated row; this adapter never reads it back from a tag.
     */
    static class ViewHolderInterlocutors {
        TextView tv_name;
        TextView tv_username;
        ImageView iv_avatar;
        View divider;
        ImageButton ib_remove;
    }

}
