/*
 * Lists offer messages on a profile screen, one row per element, showing the thread title,
 * content, comment count and creation text. Rows are recycled through a ViewHolder stored as the
 * view's tag, so view lookups and font setup happen only when a row is first inflated.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;

import java.util.ArrayList;

public class CompanyOffersListAdapter extends BaseAdapter {

    private ArrayList<ItemList> itemThreadList;
    private final LayoutInflater l_Inflater;
    private final Activity context;
    private static final String LOG_TAG = "zalraria_company_offers_list_adapter";

    public CompanyOffersListAdapter(Activity context, ArrayList<ItemList> results) {
        itemThreadList = results;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public int getCount() {
        return itemThreadList.size();
    }

    public Object getItem(int position) {
        return itemThreadList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // Every element must be an ItemMessage; any other ItemList subtype throws
        // ClassCastException here.
        final ItemMessage itemOffer = (ItemMessage) itemThreadList.get(position);

        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.item_offer_profile, null);
            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            // The Roboto typeface is loaded from assets only for newly inflated rows; recycled
            // rows keep the typeface set here.
            holder.tv_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));

            holder.tv_comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder
                    .tv_content = (TextView) convertView.findViewById(R.id.tv_thread_content);
            holder.tv_content.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));

            holder
                    .tv_created = (TextView) convertView.findViewById(R.id.tv_thread_created);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The title comes from the message's main thread, not from the message itself. All four
        // fields are rewritten on every call, so a recycled row shows no old data.
        holder.tv_title.setText(itemOffer.getMainThread().getTitle());
        holder.tv_content.setText(itemOffer.getContent());
        // The comment count is an int, so it is turned into a String first; setText given a bare
        // int would read it as a resource id.
        holder.tv_comment_count.setText(String.valueOf(itemOffer.getCommentCount()));

        holder.tv_created.setText(itemOffer.getCreated());

        return convertView;
    }

    static class ViewHolder {
        TextView tv_title;
        TextView tv_comment_count;
        TextView tv_created;
        TextView tv_content;
    }


}
