/*
 * Feeds a list view with comment rows showing media previews, like and dislike counts, the user's
 * own vote, and an in-progress spinner. Row views are recycled through a holder kept as the view
 * tag, so each bind first resets state left by the previous item before filling the row again. The
 * media strip is shown only when the comment has media or its id is in the app-wide set of
 * comments being processed. Comment text is parsed as HTML after a colour placeholder is filled
 * in, and tapping an avatar opens the author's profile.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.utils.ImageUtils;

import java.util.ArrayList;

public class SearchCommentsAdapter extends BaseAdapter {

    private final LayoutInflater l_Inflater;
    /**
     * Held by reference from the caller, and every element is cast to ItemComment when bound.
     */
    private ArrayList<ItemList> itemCommentList = null;
    private final Activity context;
    private int displayWidth;

    public SearchCommentsAdapter(Activity context, ArrayList<ItemList> results) {
        this.itemCommentList = results;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
        displayWidth = ImageUtils.getDisplaySize(context)[0];
    }

    @Override
    public int getCount() {
        return itemCommentList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.item_comments, null);
            holder = new ViewHolder();
            assert convertView != null;
            holder.txt_author_name = (TextView) convertView.findViewById(R.id.tv_thread_name);
            holder.txt_author_name.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf"));
            holder.txt_author_username = (TextView) convertView.findViewById(R.id.tv_thread_username);
            holder.txt_author_username.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
            holder.txt_created = (TextView) convertView.findViewById(R.id.tv_thread_created);
            holder.author_avatar = (ImageView) convertView.findViewById(R.id.iv_thread_avatar);
            holder.txt_content = (TextView) convertView.findViewById(R.id.tv_thread_content);
            holder.txt_content.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
            holder.attachments = (LinearLayout) convertView.findViewById(R.id.ll_media);
            holder.ib_vote_up = (ImageButton) convertView.findViewById(R.id.ib_like);
            holder.ib_vote_down = (ImageButton) convertView.findViewById(R.id.ib_dislike);
            holder.txt_likes = (TextView) convertView.findViewById(R.id.tv_likes_count);
            holder.txt_dislikes = (TextView) convertView.findViewById(R.id.tv_dislikes_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row still holds the previous item's previews and visibility. The strip is
        // therefore emptied and hidden before deciding what this item needs.
        holder.attachments.removeAllViews();
        convertView.findViewById(R.id.scroll_media).setVisibility(View.GONE);
        if (((ItemComment) itemCommentList.get(position)).getMediaCount()>0) {
            // Fills the strip with previews, passing the display width measured in the constructor
            // to the utility.
            ImageUtils.loadMediaToLayout(((ItemComment) itemCommentList.get(position)).getMedia(), holder.attachments, context, 2, displayWidth);
            convertView.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        }
        holder.txt_likes.setText(String.valueOf(((ItemComment) itemCommentList.get(position)).getVoteUp()));
        holder.txt_dislikes.setText(String.valueOf(((ItemComment) itemCommentList.get(position)).getVoteDown()));
        // The button for the vote already cast is disabled and the other is enabled; with no
        // matching vote, both are enabled. Every branch sets both buttons, which matters because a
        // recycled row keeps the last item's state.
        if (((ItemComment) itemCommentList.get(position)).getMyVote() == ItemComment.VOTE_UP) {
            holder.ib_vote_up.setEnabled(false);
            holder.ib_vote_down.setEnabled(true);
        } else if (((ItemComment) itemCommentList.get(position)).getMyVote() == ItemComment.VOTE_DOWN) {
            holder.ib_vote_up.setEnabled(true);
            holder.ib_vote_down.setEnabled(false);
        } else {
            holder.ib_vote_up.setEnabled(true);
            holder.ib_vote_down.setEnabled(true);
        }
        // Ids in the shared set are stored as strings, so the comment id is converted before the
        // lookup. On a match, a square spinner sized by the preview dimension is added after any
        // previews, and the strip is made visible even when there is no media.
        if(ZalraRiaApp.processedComment.contains(String.valueOf(((ItemComment) itemCommentList.get(position)).getId()))){
            ProgressBar progressBar = new ProgressBar(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.preview),
                    context.getResources().getDimensionPixelSize(R.dimen.preview));
            // Margins are in raw pixels: left 0, and 10 on the top, right and bottom.
            lp.setMargins(0, 10, 10, 10);
            progressBar.setLayoutParams(lp);
            holder.attachments.addView(progressBar);
            convertView.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        }

        holder.txt_author_name.setText(((ItemComment) itemCommentList.get(position)).getAuthor().getName());
        holder.txt_author_username.setText("@" + ((ItemComment) itemCommentList.get(position)).getAuthor().getUsername());
        holder.txt_created.setText(((ItemComment) itemCommentList.get(position)).getCreated());
        // The placeholder is replaced with a hex colour before HTML parsing, so any markup that
        // carries the placeholder gets that colour.
        String content = ((ItemComment) itemCommentList.get(position)).getContent().replace("%setColor%", "#d14949");
        holder.txt_content.setText(Html.fromHtml(content), TextView.BufferType.SPANNABLE);
        holder.author_avatar.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileUserActivity.class);
                        // The item is read from the list at tap time rather than bind time, so the
                        // tap uses whatever comment sits at this position then.
                        intent.putExtra("id", ((ItemComment) itemCommentList.get(position)).getAuthor().getId());
                        context.startActivity(intent);
                    }
                }
        );
        ImageLoader.getInstance().displayImage(((ItemComment) itemCommentList.get(position)).getAuthor().getPhoto(),
                holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);
        // Stored under its own key so the holder kept in the plain tag is not overwritten, while
        // the position can still be read back from the row view.
        convertView.setTag(R.id.checkBox, position);
        return convertView;
    }


    /**
     * Holds the child views found at inflation so a recycled row skips the lookups.
     */
    static class ViewHolder {
        TextView txt_author_name;
        TextView txt_author_username;
        TextView txt_content;
        TextView txt_created;
        TextView txt_likes;
        TextView txt_dislikes;
        ImageButton ib_vote_up;
        ImageButton ib_vote_down;
        ImageView author_avatar;
        LinearLayout attachments;
    }

}
