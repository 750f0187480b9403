/*
 * Binds a list of private conversations to rows that show a title, a preview of the last message,
 * a date, an unread badge and either one avatar or a grid of up to four. The constructor fixes the
 * signed-in user's id, and each row's title, avatar click target and avatar choice depend on
 * whether that user wrote the conversation. getView fills the text parts and the click handler,
 * then calls configAvatar, which trims the participant list and picks setGroupAvatar or
 * setPersonalTalkAvatar. The list and the user id are the state these methods share.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileCompanyActivity;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ItemTalk;
import com.stfalcon.zalraria.entity.ProfileData;

import java.util.ArrayList;

public class ItemListAllPrivateMessagesAdapter extends BaseAdapter {

    private static final String LOG_TAG = "zalraria_item_list_pm_adapter";
    /**
     * The caller's list itself, not a copy, so the placeholder added in the constructor also
     * appears in the caller's list.
     */
    private ArrayList<ItemTalk> itemChatsList;
    private final LayoutInflater l_Inflater;
    private final Context context;
    /**
     * Id of the signed-in user, compared with author and companion ids to decide whose name and
     * photo a row shows; stays 0 when the preference is absent.
     */
    private int myId;
    /**
     * Ids of the four image slots in the group avatar grid, indexed 0 to 3 by setGroupAvatar.
     */
    int[] groupCompanionImages = new int[]{
            R.id.groupUserImage1,
            R.id.groupUserImage2,
            R.id.groupUserImage3,
            R.id.groupUserImage4
    };


    public ItemListAllPrivateMessagesAdapter(Context context,
            ArrayList<ItemTalk> results) {
        itemChatsList = results;
        // An empty list gets one blank ItemTalk, so getCount is never 0 and the list shows one row
        // instead of nothing.
        if(itemChatsList.size() == 0){
            ItemTalk no_messages = new ItemTalk();
            itemChatsList.add(no_messages);
        }
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
        try {
            // Read once here, so a change of the stored id later is not seen by this adapter.
            myId = (PreferenceManager.getDefaultSharedPreferences(context)).getInt("id",0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return itemChatsList.size();
    }

    @Override
    public ItemTalk getItem(int position) {
        return itemChatsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // Views and typefaces are looked up only when a row is inflated; recycled rows reuse them
        // through the ViewHolder tag.
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.item_private_message, null);
            holder = new ViewHolder();
            assert convertView != null;
            Typeface typefaceRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            Typeface typefaceRobotoBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
            Typeface typefaceRobotoRegular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");

            holder.txt_chat_theme = (TextView) convertView.findViewById(R.id.tv_chat_theme);
            holder.txt_chat_theme.setTypeface(typefaceRobotoBold);
            holder.txt_message_author_and_text = (TextView) convertView.findViewById(R.id.tv_message_author_and_text);
            holder.txt_message_author_and_text.setTypeface(typefaceRobotoRegular);
            holder.txt_privat_messages_unreaded_count = (TextView) convertView.findViewById(R.id.tv_privat_messages_unreaded_count);
            holder.txt_message_date = (TextView) convertView.findViewById(R.id.tv_message_date);
            holder.txt_message_date.setTypeface(typefaceRobotoLight);
            holder.iv_author_avatarPM = (ImageView) convertView.findViewById(R.id.author_avatarPM);
            holder.rl_group_photo = convertView.findViewById(R.id.author_avatar_group);
            // The layout's own text colours are saved before any binding, so a recycled row that
            // was greyed can get them back when it has unread comments again.
            holder.chat_theme_colors = holder.txt_chat_theme.getTextColors();
            holder.message_author_and_text_colors = holder.txt_message_author_and_text.getTextColors();
            holder.message_date_colors = holder.txt_message_date.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows with unread comments show the count badge and the layout's text colours; rows with
        // none get grey text and a hidden badge.
        if(itemChatsList.get(position).getNewCommentsCount() > 0) {
            holder.txt_chat_theme.setTextColor(holder.chat_theme_colors);
            holder.txt_message_author_and_text.setTextColor(holder.message_author_and_text_colors);
            holder.txt_message_date.setTextColor(holder.message_date_colors);
            holder.txt_privat_messages_unreaded_count.setVisibility(View.VISIBLE);
            // For example, a count of 3 shows "3" in the badge.
            holder.txt_privat_messages_unreaded_count.setText(String.valueOf(itemChatsList.get(position).getNewCommentsCount()));
        }else {
            holder.txt_chat_theme.setTextColor(Color.parseColor("#998F85"));
            holder.txt_message_author_and_text.setTextColor(Color.parseColor("#998F85"));
            holder.txt_message_date.setTextColor(Color.parseColor("#998F85"));
            holder.txt_privat_messages_unreaded_count.setVisibility(View.GONE);
        }

        // Group chats show their own title; for a one-to-one chat the title is the other person:
        // the first companion when the signed-in user is the author, otherwise the author.
        if (itemChatsList.get(position).isGroup()) {
            holder.txt_chat_theme.setText(itemChatsList.get(position).getTitle());
        } else {
            if (itemChatsList.get(position).getAuthor().getId() == myId) {
                    holder.txt_chat_theme.setText(itemChatsList.get(position).getCompanions().get(0).getName());
            } else {
                holder.txt_chat_theme.setText(itemChatsList.get(position).getAuthor().getName());
            }
        }

        try {
            // The preview reads "name: text" from the last comment when there is one, else from
            // the conversation's opening message; any exception while reading is printed and
            // leaves the previous text in place.
            if (itemChatsList.get(position).getLastComment() != null) {
                holder.txt_message_author_and_text.setText(itemChatsList.get(position).getLastComment().getAuthor().getName() +
                        ": " + itemChatsList.get(position).getLastComment().getContent());
                holder.txt_message_date.setText(itemChatsList.get(position).getLastComment().getCreated());
            } else {
                holder.txt_message_author_and_text.setText(itemChatsList.get(position).getAuthor().getName() +
                        ": " + itemChatsList.get(position).getContent());
                holder.txt_message_date.setText(itemChatsList.get(position).getCreated());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // A new listener is set on every bind, so a recycled view always opens the profile for its
        // current position.
        holder.iv_author_avatarPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A first companion without a slug opens a user profile: that companion's when
                    // the signed-in user is the author, else the author's user profile, or the
                    // author's company profile when the author has a slug. A first companion with
                    // a slug opens that company's profile.
                    if (itemChatsList.get(position).getCompanions().get(0).getSlug() == null) {
                        Intent intent = new Intent(context, ProfileUserActivity.class);
                        if (myId == itemChatsList.get(position).getAuthor().getId()) {
                            intent.putExtra("id", itemChatsList.get(position).getCompanions().get(0).getId());
                        } else {
                            if (itemChatsList.get(position).getAuthor().getSlug() == null) {
                                intent.putExtra("id", itemChatsList.get(position).getAuthor().getId());
                            } else {
                                intent = new Intent(context, ProfileCompanyActivity.class);
                                intent.putExtra("slug", itemChatsList.get(position).getAuthor().getSlug());
                            }
                        }
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, ProfileCompanyActivity.class);
                        intent.putExtra("slug", itemChatsList.get(position).getCompanions().get(0).getSlug());
                        context.startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        configAvatar(position, convertView, holder);
        return convertView;
    }

    /**
     * Makes companions hold everyone in the chat except the signed-in user, then shows the grid
     * when more than one remains. For example, companions [me (id 5), B] with author B: B is
     * found, me at index 0 is removed, one remains, so the single avatar is shown.
     */
    private void configAvatar(int position, View convertView, ViewHolder holder) {
        ItemTalk chat = itemChatsList.get(position);

        // The list returned by getCompanions is changed in place by the add and remove below.
        ArrayList<ProfileData> companions = chat.getCompanions();

        int authPos = -1;
        for(ProfileData profile : companions){
            if(profile.getId() == chat.getAuthor().getId()){
                // When several entries match, the last matching index is kept; only the found or
                // not-found result matters here.
                authPos = companions.indexOf(profile);
            }
        }
        if(authPos == -1){
            // The author is added when not already present, so the author counts as a participant.
            companions.add(chat.getAuthor());
        }
        int myPos = -1;
        for(ProfileData profile : companions){
            if(profile.getId() == myId){
                myPos = companions.indexOf(profile);
            }
        }
        if (myPos >= 0) {
            // Only one entry with the signed-in user's id is removed.
            companions.remove(myPos);
        }
        if(companions.size() > 1){
            holder.iv_author_avatarPM.setVisibility(View.GONE);
            holder.rl_group_photo.setVisibility(View.VISIBLE);
            setGroupAvatar(companions, convertView);
        }else {
            holder.rl_group_photo.setVisibility(View.GONE);
            holder.iv_author_avatarPM.setVisibility(View.VISIBLE);
            setPersonalTalkAvatar(chat, holder);
        }
    }

    private void setGroupAvatar(ArrayList<ProfileData> companions, View view) {
        int i;
        for(i = 0; i < 4; i++ ){
            // All four slots are hidden and cleared first, so a recycled row keeps no image from a
            // larger group.
            view.findViewById(groupCompanionImages[i]).setVisibility(View.GONE);
            ((ImageView)view.findViewById(groupCompanionImages[i])).setImageDrawable(null);
        }
        // Slot 0 is always shown, even when companions is empty.
        view.findViewById(groupCompanionImages[0]).setVisibility(View.VISIBLE);

        // At most four photos are loaded; companions beyond the fourth are not shown.
        for(i = 0; i < companions.size() && i <= 3; i++ ){
            ImageLoader.getInstance().displayImage(companions.get(i).getPhoto(), (ImageView)view.findViewById(groupCompanionImages[i]), ZalraRiaApp.DISPLAY_LIST);
            view.findViewById(groupCompanionImages[i]).setVisibility(View.VISIBLE);
        }
    }

    private void setPersonalTalkAvatar(ItemTalk chat, ViewHolder viewHolder) {
        // With no companions, nothing is loaded and the image view keeps what it had.
        if(chat.getCompanions().size() > 0){
            if (myId == chat.getAuthor().getId()) {
                ImageLoader.getInstance().displayImage(chat.getCompanions().get(0).getPhoto(), viewHolder.iv_author_avatarPM, ZalraRiaApp.DISPLAY_LIST);
            } else {
                ImageLoader.getInstance().displayImage(chat.getAuthor().getPhoto(), viewHolder.iv_author_avatarPM, ZalraRiaApp.DISPLAY_LIST);
            }
        }
    }

    /**
     * Caches a row's views and its layout text colours, stored as the row's tag.
     */
    static class ViewHolder {
        TextView txt_chat_theme;
        TextView txt_message_author_and_text;
        TextView txt_message_date;
        TextView txt_privat_messages_unreaded_count;
        ImageView iv_author_avatarPM;
        View rl_group_photo;
        ColorStateList chat_theme_colors;
        ColorStateList message_author_and_text_colors;
        ColorStateList message_date_colors;
    }
}
