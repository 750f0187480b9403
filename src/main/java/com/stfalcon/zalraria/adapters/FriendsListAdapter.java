/*
 * Shows a friends list mixed with section headers and pending friend offers, choosing a row layout
 * for each element from its id and friendship status. On offer rows the user can accept through
 * ConfirmFriendTask or decline through RemoveFriendTask. On friend rows the user can remove the
 * friend through RemoveFriendTask. Both tasks call DataService off the UI thread, then change the
 * shared items list or the item itself, and refresh. Accepting changes the item's status, so the
 * same element is drawn with the friend layout on the next pass.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsListAdapter extends BaseAdapter {

    /**
     * Shared with the caller by reference; the tasks remove elements from it directly.
     */
    private ArrayList<ProfileData> items;
    private final LayoutInflater layoutInflater;
    private Context context;
    /**
     * True only when the constructor got id 0; any other id hides the remove controls on friend
     * rows.
     */
    private boolean isMyProfile = true;

    public FriendsListAdapter(Context context, ArrayList<ProfileData> results, int id) {
        this.context = context;
        this.items = results;
        this.layoutInflater = LayoutInflater.from(context);
        if (id != 0) {
            this.isMyProfile = false;
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions and change whenever a row is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // An element with id -1 is a section header whose name is the header text. Status 3 gives
        // an offer row and status 2 a friend row. For any other status the incoming convertView is
        // returned unchanged.
        if (items.get(position).getId() == -1) {
            convertView = getFriendHeaderView(convertView, position);
        } else if (items.get(position).getFriendshipStatus() == 3) {
            convertView = getFriendOfferView(convertView, position);
        } else if (items.get(position).getFriendshipStatus() == 2) {
            convertView = getFriendView(convertView, position);
        }

        return convertView;
    }

    public View getFriendHeaderView(View convertView, final int position) {

        // Each row builder inflates a new view on every call, so convertView is never reused
        // across the three layouts.
        convertView = layoutInflater.inflate(R.layout.list_header, null);
        ViewHolderHeader holder = new ViewHolderHeader();

        holder.tv_text = (TextView) (convertView != null
                ? convertView.findViewById(R.id.tv_header) : null);

        // A header row uses only the element's name; no other field of a header element is read.
        holder.tv_text.setText(items.get(position).getName());
        convertView.setClickable(false);

        return convertView;
    }

    public View getFriendOfferView(View convertView, final int position) {

        convertView = layoutInflater.inflate(R.layout.friends_offer_item, null);
        ViewHolderOffer holder = new ViewHolderOffer();
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tv_username = (TextView) convertView.findViewById(R.id.tv_user_name_offers);
        holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);

        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                // The click reads the list at click time, using the position captured when the row
                // was built.
                intent.putExtra("id", items.get(position).getId());
                context.startActivity(intent);
            }
        });

        ImageLoader.getInstance().displayImage(items.get(position).getPhoto(), holder.iv_avatar,
                ZalraRiaApp.DISPLAY_LIST);

        // Accepting sends the person's id as a string. On success only the item's status changes,
        // and the element stays in the list.
        holder.ib_add = (ImageButton) convertView.findViewById(R.id.btn_add_to_friend);
        holder.ib_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ZalraRiaApp.executeAsyncTask(new ConfirmFriendTask(items.get(position)),
                        String.valueOf(items.get(position).getId()));
            }
        });

        // Declining an offer uses the same removal request as removing a friend, and the row is
        // dropped on success.
        holder.ib_remove = (ImageButton) convertView.findViewById(R.id.btn_remove_from_friend);
        holder.ib_remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ZalraRiaApp.executeAsyncTask(new RemoveFriendTask(items.get(position)),
                        String.valueOf(items.get(position).getId()));
            }
        });
        holder.tv_name.setText(items.get(position).getName());
        holder.tv_username.setText("@" + items.get(position).getUsername());

        return convertView;
    }

    public View getFriendView(View convertView, final int position) {

        convertView = layoutInflater.inflate(R.layout.friends_item, null);
        ViewHolderFriend holder = new ViewHolderFriend();

        // Both the whole row and the avatar open the person's profile with the id under the "id"
        // extra.
        holder.rl_item = (RelativeLayout) convertView.findViewById(R.id.rl_item_friend);
        holder.rl_item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                intent.putExtra("id", items.get(position).getId());
                context.startActivity(intent);
            }
        });

        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
        holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        holder.divider = convertView.findViewById(R.id.divider);

        // Avatars load asynchronously with the app-wide list display options.
        ImageLoader.getInstance().displayImage(items.get(position).getPhoto(), holder.iv_avatar,
                ZalraRiaApp.DISPLAY_LIST);

        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                intent.putExtra("id", items.get(position).getId());
                context.startActivity(intent);
            }
        });

        holder.ib_remove = (ImageButton) convertView.findViewById(R.id.btn_remove_from_friend);

        holder.tv_name.setText(items.get(position).getName());
        holder.tv_username.setText("@" + items.get(position).getUsername());
        // When viewing someone else's friends, the remove button and its divider are hidden.
        // Because each row is freshly inflated, no other row is affected.
        if (!isMyProfile) {
            holder.ib_remove.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        holder.ib_remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ZalraRiaApp.executeAsyncTask(new RemoveFriendTask(items.get(position)),
                        String.valueOf(items.get(position).getId()));
            }
        });

        return convertView;
    }

    static class ViewHolderOffer {
        TextView tv_name;
        TextView tv_username;
        ImageView iv_avatar;
        ImageButton ib_add;
        ImageButton ib_remove;
    }

    static class ViewHolderHeader {
        TextView tv_text;
    }

    static class ViewHolderFriend {
        View divider;
        TextView tv_name;
        TextView tv_username;
        ImageView iv_avatar;
        ImageButton ib_remove;
        RelativeLayout rl_item;
    }

    /**
     * Accepts an offer by passing the person's id under the "%id%" key to
     * DataService.confirmInviteToFriends.
     */
    private class ConfirmFriendTask extends AsyncTask<String, Integer, Boolean> {

        ProfileData item;

        ConfirmFriendTask(ProfileData item) {
            this.item = item;
        }

        protected void onPreExecute() {
        }

        ;

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", params[0]);

            // The returned Boolean decides in onPostExecute whether the item is changed.
            return DataService.getInstance().confirmInviteToFriends(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Status 2 is the value getView draws as a friend, so the refresh moves this
                // element from the offer layout (status 3) to the friend layout.
                item.setFriendshipStatus(2);
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Serves both declining offers and removing friends. On success it drops the row of the item
     * captured at click time.
     */
    private class RemoveFriendTask extends AsyncTask<String, Integer, Boolean> {

        ProfileData item;

        RemoveFriendTask(ProfileData item) {
            this.item = item;
        }

        protected void onPreExecute() {
        }

        ;

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", params[0]);

            // The id also goes under the "%id%" key here, to DataService.deleteFromFriends.
            return DataService.getInstance().deleteFromFriends(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Removal by object keeps the right row even if positions shifted while the
                // request ran; on false the list is left as it is.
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
