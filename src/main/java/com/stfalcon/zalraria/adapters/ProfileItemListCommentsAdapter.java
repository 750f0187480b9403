/*
 * Shows a profile's comments as list rows built from the item_comment_profile layout. Each getView
 * call inflates a new row and fills the date, text and vote counts. Media thumbnails are laid out
 * through ImageUtils, sized against the display width taken once at construction. A spinner is
 * added for comments whose ids appear in ZalraRiaApp.processedComment.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.utils.ImageUtils;

import java.util.ArrayList;

public class ProfileItemListCommentsAdapter extends BaseAdapter {
    /**
     * Every entry must be an ItemComment, because getView casts each one before binding.
     */
    private ArrayList<ItemList> itemCommentList;
    private final LayoutInflater l_Inflater;
    /**
     * The first element of ImageUtils.getDisplaySize is read once in the constructor and reused
     * for every row's media layout.
     */
    private int displayWidth;
    private final Activity context;


    public ProfileItemListCommentsAdapter(Activity context, ArrayList<ItemList> results) {
        itemCommentList = results;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
        displayWidth = ImageUtils.getDisplaySize(context)[0];
    }

    public int getCount() {
        return itemCommentList.size();
    }

    public Object getItem(int position) {
        return itemCommentList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call, so convertView is never reused and the holder lives
     * only for this call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemComment itemComment = (ItemComment) itemCommentList.get(position);
        View ret = null;
        ret = l_Inflater.inflate(R.layout.item_comment_profile, null);
        ViewHolderComment holder = new ViewHolderComment();
        holder.txt_created = (TextView) ret.findViewById(R.id.tv_thread_created);
        holder.txt_content = (TextView) ret.findViewById(R.id.tv_thread_content);
        holder.attachments = (LinearLayout) ret.findViewById(R.id.ll_media);
        holder.ll_comment = (LinearLayout) ret.findViewById(R.id.ll_comment);
        holder.txt_likes = (TextView) ret.findViewById(R.id.tv_likes_count);
        holder.txt_dislikes = (TextView) ret.findViewById(R.id.tv_dislikes_count);
        ret.setTag(holder);

        // Clears the media container so only this comment's thumbnails and spinner end up in it.
        // The scroll_media wrapper is made visible only in the branches that add one of them.
        holder.attachments.removeAllViews();
        if (itemComment.getMediaCount() > 0) {
            ImageUtils.loadMediaToLayout(itemComment.getMedia(), holder.attachments, context, 4, displayWidth);
            ret.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        }
        // comment media still being uploaded: show a progress placeholder
        if (ZalraRiaApp.processedComment.contains(String.valueOf(itemComment.getId()))) {
            ProgressBar progressBar = new ProgressBar(context);
            // The spinner is a square with the preview dimension on each side. It has 10 px
            // margins on the top, right and bottom and none on the left.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.preview), context.getResources().getDimensionPixelSize(R.dimen.preview));
            lp.setMargins(0, 10, 10, 10);
            progressBar.setLayoutParams(lp);
            (holder.attachments).addView(progressBar);
            ret.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        }
        holder.txt_created.setText(itemComment.getCreated());
        holder.txt_content.setText(itemComment.getContent());
        holder.txt_content.setVisibility(View.VISIBLE);
        // Up and down votes are shown as plain decimal numbers from getVoteUp and getVoteDown.
        holder.txt_likes.setText(String.valueOf(itemComment.getVoteUp()));
        holder.txt_dislikes.setText(String.valueOf(itemComment.getVoteDown()));

        return ret;
    }

    /**
     * Groups the views that a comment row binds; it is stored as the row's tag.
     */
    static class ViewHolderComment {
        TextView txt_created;
        TextView txt_content;
        TextView txt_likes;
        TextView txt_dislikes;
        LinearLayout attachments;
        public LinearLayout ll_comment;
    }
}
