/*
 * Feeds a list view with review rows, each showing the comment author's name, handle, creation
 * time, text, star rating and avatar. Rows are recycled through a holder stored as the view tag,
 * so fonts are loaded and child views looked up only when a row is first inflated. The backing
 * list is shared by reference with the caller. updateItem swaps entries in place and triggers a
 * redraw, and tapping an avatar opens the author's profile screen.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.utils.ImageUtils;

import java.util.ArrayList;

public class ReviewsAdapter extends BaseAdapter {

    private final LayoutInflater l_Inflater;
    /**
     * Every element is cast to ItemComment when read, so the list must hold only comments.
     */
    private ArrayList<ItemList> itemReviewsList = null;
    private final Activity context;
    private int displayWidth;

    public ReviewsAdapter(Activity context, ArrayList<ItemList> results) {
        this.itemReviewsList = results;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
        displayWidth = ImageUtils.getDisplaySize(context)[0];
    }

    /**
     * Replaces every entry whose id matches the given item, so duplicates are all replaced. If
     * nothing matches, the list is unchanged but the view is still refreshed.
     */
    public void updateItem(ItemList itemList) {
        for (int i = 0; i < itemReviewsList.size(); i++) {
            if (((ItemComment) itemReviewsList.get(i)).getId() == ((ItemComment) itemList).getId()) {
                itemReviewsList.set(i, itemList);
            }
        }
        this.notifyDataSetChanged();
    }

    public int getCount() {

        return itemReviewsList.size();
    }

    public Object getItem(int position) {
        return itemReviewsList.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so an item's id changes when it moves in the list.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means no recycled row is available. The holder is built once here and
        // then read back from the tag on later binds.
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.item_review, null);
            holder = new ViewHolder();
            holder.txt_author_name = (TextView) convertView.findViewById(R.id.tv_thread_name);
            holder.txt_author_name.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf"));
            holder.txt_autor_username = (TextView) convertView.findViewById(R.id.tv_thread_username);
            holder.txt_autor_username.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
            holder.txt_created = (TextView) convertView.findViewById(R.id.tv_thread_created);
            holder.author_avatar = (ImageView) convertView.findViewById(R.id.iv_thread_avatar);
            holder.txt_content = (TextView) convertView.findViewById(R.id.tv_thread_content);
            holder.txt_content.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rb_review_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Kept in a final local so the click listener below opens the profile of the author shown
        // when the row was bound.
        final ItemComment itemComment = (ItemComment) itemReviewsList.get(position);
        holder.txt_author_name.setText(itemComment.getAuthor().getName());
        // The handle gets a leading at sign; for example, a username of user1 is shown as @user1.
        holder.txt_autor_username.setText("@" + itemComment.getAuthor().getUsername());
        holder.txt_created.setText(itemComment.getCreated());
        holder.txt_content.setText(itemComment.getContent());
        // A new listener is set on every bind, replacing the one left over from the row's previous
        // item.
        holder.author_avatar.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileUserActivity.class);
                        intent.putExtra("id", itemComment.getAuthor().getId());
                        context.startActivity(intent);
                    }
                }
        );
        holder.ratingBar.setRating(itemComment.getReviewRating());
        ImageLoader.getInstance().displayImage(itemComment.getAuthor().getPhoto(),
                holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);
        return convertView;
    }


    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView txt_author_name;
        TextView txt_autor_username;
        TextView txt_content;
        TextView txt_created;
        ImageView author_avatar;
        RatingBar ratingBar;
    }
}
