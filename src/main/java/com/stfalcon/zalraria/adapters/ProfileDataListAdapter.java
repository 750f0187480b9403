/*
 * getView lets CompanionsFindListAdapter build or recycle the row, then adds the employee's
 * position to the username line. Everything else about the row comes from the parent adapter.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.zalraria.entity.ProfileData;
import com.zalraria.R;

import java.util.ArrayList;

/**
 * Rows of users as CompanionsFindListAdapter shows them (avatar, name, "@username"; a tap on the
 * avatar opens the user's profile), with a company employee's position after the username. Row
 * taps are left to the list.
 */
public class ProfileDataListAdapter extends CompanionsFindListAdapter {

    public ProfileDataListAdapter(Context context, ArrayList<ProfileData> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileData item = getItem(position);
        // A user that failed to parse is kept in the list as null and gets an empty row.
        if (item == null) {
            return new View(parent.getContext());
        }
        View view = super.getView(position, convertView, parent);
        // The position is added only when it is set and not empty. For example, "@user" with the
        // position "manager" shows "@user, manager".
        if (item.getCompany_position() != null && item.getCompany_position().length() > 0) {
            ((TextView) view.findViewById(R.id.tv_username)).append(", " + item.getCompany_position());
        }
        return view;
    }
}
