package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ProfileData;
import com.zalraria.R;

import java.util.ArrayList;

/**
 * Rows of users: avatar, name, "@username" and, for a company's employee, the position. A tap on
 * the avatar opens the user's profile; row taps are left to the list.
 */
public class ProfileDataListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ProfileData> items;
    private LayoutInflater layoutInflater;

    public ProfileDataListAdapter(Context context, ArrayList<ProfileData> items) {
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProfileData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ProfileData item = items.get(position);
        // A user that failed to parse is kept in the list as null and gets an empty row.
        if (item == null) {
            return new View(context);
        }
        View view = layoutInflater.inflate(R.layout.interlocutors_find_item, parent, false);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_username = (TextView) view.findViewById(R.id.tv_username);
        ImageView iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);

        tv_name.setText(item.getName());
        String username = "@" + item.getUsername();
        if (item.getCompany_position() != null && item.getCompany_position().length() > 0) {
            username += ", " + item.getCompany_position();
        }
        tv_username.setText(username);
        ImageLoader.getInstance().displayImage(item.getPhoto(), iv_avatar, ZalraRiaApp.DISPLAY_LIST);
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                intent.putExtra("id", item.getId());
                context.startActivity(intent);
            }
        });
        return view;
    }
}
