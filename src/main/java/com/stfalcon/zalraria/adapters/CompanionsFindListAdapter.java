/*
 * Lists users found by a search. Each row shows a name, an "@"-prefixed username and an avatar,
 * and tapping the avatar opens ProfileUserActivity with that user's id. getView inflates a new row
 * on every call and ignores convertView. The holder it stores as the tag is never read back in
 * this adapter.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ProfileData;

import java.util.ArrayList;

public class CompanionsFindListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ProfileData> items;
    private final LayoutInflater layoutInflater;

    public CompanionsFindListAdapter(Context context, ArrayList<ProfileData> results) {
        this.context = context;
        this.items = results;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns ProfileData rather than Object, so callers need no cast.
     */
    @Override
    public ProfileData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than user identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View view;
        // No recycling: each call inflates a new row, even when convertView is supplied.
        view = layoutInflater.inflate(R.layout.interlocutors_find_item, null);
        final ViewHolderInterlocutors holder = new ViewHolderInterlocutors();
        holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
        holder.tv_username =(TextView) view.findViewById(R.id.tv_username);
        holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        view.setTag(holder);

        holder.tv_name.setText(items.get(position).getName());
        // String concatenation turns a null username into "@null".
        holder.tv_username.setText("@" + items.get(position).getUsername());
        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                // The id is looked up from items at tap time, using the position captured when the
                // row was bound.
                intent.putExtra("id", items.get(position).getId());
                context.startActivity(intent);
            }
        });
        ImageLoader.getInstance().displayImage(items.get(position).getPhoto(),
                holder.iv_avatar, ZalraRiaApp.DISPLAY_LIST);

        return view;
    }

    static class ViewHolderInterlocutors {
        TextView tv_name;
        TextView tv_username;
        ImageView iv_avatar;
    }


}
