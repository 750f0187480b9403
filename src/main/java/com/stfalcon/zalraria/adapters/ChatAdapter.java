/*
 * Renders chat messages. A message whose author id equals the stored user id gets a right-side
 * layout, and any other message gets a left-side one. getView fills text, time and avatar, then
 * hands off to setLocation for the optional location block and to setMedia for attachments.
 * Tapping a location cycles its text through plain text, decimal degrees, degrees-minutes and
 * degrees-minutes-seconds. The chosen format lives in a single adapter field, so every row picks
 * it up on its next bind. updateComment fetches a fresh copy of one message from DataService and
 * swaps it into the list.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.MapActivity;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileCompanyActivity;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends BaseAdapter {
    private static final String LOG_TAG = "zalraria_chat_adapter";
    private ArrayList<ItemComment> itemMessagesList;
    private final LayoutInflater l_Inflater;
    private final Activity acActivity;
    private boolean isGroup;
    /**
     * Sent as "%id%" when a single comment is fetched again.
     */
    private int talkId;
    /**
     * Read from default preferences under "id"; it stays 0 when the key is absent or the read
     * throws, and then only messages whose author id is 0 count as the user's own.
     */
    private int myId;

    /*Map Vars*/
    private static final int LOCATION_TEXT = -1;
    /**
     * One value for the whole adapter: a tap on any row changes how every row's location is shown.
     */
    private int selectedLocFormat = LOCATION_TEXT;
    /**
     * First element of ImageUtils.getDisplaySize, handed to loadMediaToLayout for each row.
     */
    private int displayWidth;

    public ChatAdapter(Activity acActivity, ArrayList<ItemComment> results,
                       int talkId, boolean isGroup) {
        this.itemMessagesList = results;
        this.isGroup = isGroup;
        l_Inflater = LayoutInflater.from(acActivity);
        this.acActivity = acActivity;
        this.talkId = talkId;

        try {
            SharedPreferences shap = PreferenceManager.getDefaultSharedPreferences(acActivity);
            this.myId = shap.getInt("id", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        displayWidth = ImageUtils.getDisplaySize(acActivity)[0];
    }


    public int getCount() {
        return itemMessagesList.size();
    }


    public ItemComment getItem(int i) {

        return itemMessagesList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        TextView txt_content;
        TextView txt_created;
        TextView txt_location;
        ImageView iv_avatar;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ItemComment itemMsg = itemMessagesList.get(i);
        final ViewHolder holder;
        boolean isMyMsg;
        if (myId == itemMsg.getAuthor().getId())
            isMyMsg = true;
        else
            isMyMsg = false;

        // The two sides use different layouts, so convertView is ignored and each bind inflates a
        // new row.
        if (isMyMsg) {
            view = l_Inflater.inflate(R.layout.item_chat_message_right, null);
        } else {
            view = l_Inflater.inflate(R.layout.item_chat_message_left, null);
        }
        holder = new ViewHolder();
        holder.txt_content = (TextView) view.findViewById(R.id.tv_chat_content);
        holder.txt_created = (TextView) view.findViewById(R.id.tv_created);
        holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_thread_avatar);

        holder.txt_location = (TextView) view.findViewById(R.id.topic_location);
        // If the font cannot be loaded, the error is swallowed and the default typeface stays.
        try {
            holder.txt_location.setTypeface(Typeface.createFromAsset(acActivity.getAssets(), "Roboto-Light.ttf"));
        } catch (Exception e) {

        }

        // Runs first so the location block is set up before content and media are filled in.
        setLocation(view, itemMsg, holder);

        holder.txt_created.setText(itemMsg.getCreated());
        String msg = itemMsg.getContent();
        holder.txt_content.setText(msg);
        ImageLoader.getInstance().displayImage(itemMsg.getAuthor().getPhoto(),
                holder.iv_avatar, ZalraRiaApp.DISPLAY_LIST);
        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Authors without a slug open the user profile by id; authors with one open the
                // company profile by slug.
                if (itemMsg.getAuthor().getSlug() == null) {
                    Intent intent = new Intent(acActivity, ProfileUserActivity.class);
                    intent.putExtra("id", itemMsg.getAuthor().getId());
                    acActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(acActivity, ProfileCompanyActivity.class);
                    intent.putExtra("slug", itemMsg.getAuthor().getSlug());
                    acActivity.startActivity(intent);
                }

            }
        });
        setMedia(i, view, itemMsg, isMyMsg);

        return view;
    }

    private void setMedia(final int i, View view, ItemComment itemMsg, boolean isMyMsg) {
        // The media strip is shown only when the message has attachments; the pending check below
        // can show it again.
        if (itemMsg.getMedia().size() > 0) {
            view.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.scroll_media).setVisibility(View.GONE);
        }

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_media);
        ll.removeAllViews();
        if (isMyMsg)
            ImageUtils.loadMediaToLayout(itemMsg.getMedia(), ll, acActivity, 5, displayWidth);
        else
            ImageUtils.loadMediaToLayout(itemMsg.getMedia(), ll, acActivity, 6, displayWidth);

        // A message whose id is in processedPM gets a progress spinner, sized to the preview
        // dimension, appended after its media, and the strip is shown even if the message has no
        // media.
        if (ZalraRiaApp.processedPM.contains(String.valueOf(itemMsg.getId()))) {
            view.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
            ProgressBar progressBar = new ProgressBar(acActivity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(acActivity.getResources().getDimensionPixelSize(R.dimen.preview), acActivity.getResources().getDimensionPixelSize(R.dimen.preview));
            // Margins are raw pixels: none on the left, 10 on the top, right and bottom.
            lp.setMargins(0, 10, 10, 10);
            progressBar.setLayoutParams(lp);
            ll.addView(progressBar);
        }
    }

    private void setLocation(View view, final ItemComment itemMsg, final ViewHolder holder) {

        RelativeLayout rl_navigation = (RelativeLayout) view.findViewById(R.id.rl_location);
        final View ll_navigation_btn = view.findViewById(R.id.ll_navigation_buttons);
        ImageButton link = (ImageButton) view.findViewById(R.id.link_map);
        ImageButton navigation = (ImageButton) view.findViewById(R.id.btn_navigate);
        try {
            // A location counts only when it is non-null and non-empty; otherwise both the
            // location block and the navigation buttons are hidden.
            if (itemMsg.getLocation() != null && itemMsg.getLocation().length() > 0) {
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(acActivity, MapActivity.class);
                        intent.putExtra("latitude", itemMsg.getLatitude());
                        intent.putExtra("longitude", itemMsg.getLongitude());
                        acActivity.startActivity(intent);
                    }
                });
                TextView location = (TextView) view.findViewById(R.id.topic_location);

                try {
                    location.setTypeface(Typeface.createFromAsset(acActivity.getAssets(), "RobotoLight.ttf"));
                } catch (Exception e) {

                }

                location.setVisibility(View.VISIBLE);
                location.setText(itemMsg.getLocation());
                navigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Coordinates are stored as strings and parsed here only when tapped, so a
                        // parse failure would not reach the catch below.
                        ZalraRiaApp.navigateToPosition(Double.valueOf(itemMsg.getLatitude()),
                                Double.valueOf(itemMsg.getLongitude()), acActivity);

                    }
                });

                // The text starts in whatever format is currently shared by the adapter.
                setLocationFormatText(holder.txt_location, itemMsg);
                rl_navigation.setVisibility(View.VISIBLE);
                rl_navigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The format cycles -1, 0, 1, 2 and then back; from 2, the increment gives
                        // 3, which is above 2, so it resets to LOCATION_TEXT. Only this row is
                        // redrawn now, and other rows follow on their next bind.
                        selectedLocFormat++;
                        if (selectedLocFormat > 2) {
                            selectedLocFormat = LOCATION_TEXT;
                        }
                        setLocationFormatText(holder.txt_location, itemMsg);
                    }
                });
            } else {
                rl_navigation.setVisibility(View.GONE);
                ll_navigation_btn.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans the whole list, and every index whose id matches starts its own fetch with talkId and
     * cId as strings.
     */
    public void updateComment(int cId) {
        for (int i = 0; i < itemMessagesList.size(); i++) {
            if (itemMessagesList.get(i).getId() == cId)
                ZalraRiaApp.executeAsyncTask(new UpdateComment(i), String.valueOf(talkId), String.valueOf(cId));
        }
    }

    private class UpdateComment extends AsyncTask<String, Integer, ItemComment> {
        /**
         * Captured when the task is created; the result is written back to this index, so the list
         * must not shrink or reorder before the task finishes.
         */
        int position;

        UpdateComment(int i) {
            this.position = i;
        }

        @Override
        protected ItemComment doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", params[0]);
            hm.put("%cId%", params[1]);
            // isGroup picks the group or the private comment lookup; both take the same two keys.
            if (isGroup)
                return DataService.getInstance().getPmGroupComment(hm);
            return DataService.getInstance().getPmComment(hm);
        }

        @Override
        protected void onPostExecute(ItemComment result) {
            super.onPostExecute(result);
            // A null result leaves the old message in place.
            if (result != null) {
                itemMessagesList.set(position, result);
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    private void setLocationFormatText(TextView textView, ItemComment itemMessage) {
        // There is no default branch: any value outside -1 to 2 would leave the text unchanged,
        // but the tap cycle never produces one.
        switch (selectedLocFormat) {
            case LOCATION_TEXT: {
                textView.setText(itemMessage.getLocation());
                break;
            }
            case android.location.Location.FORMAT_DEGREES: {//lat, long
                // Location.convert formats with the default locale, which may use a comma as the
                // decimal separator; the replace makes it a period, so 50.45 shows as "50.45".
                String lat = android.location.Location.convert(Double.parseDouble(itemMessage.getLatitude()), android.location.Location.FORMAT_DEGREES).replace(",", ".");
                String lon = android.location.Location.convert(Double.parseDouble(itemMessage.getLongitude()), android.location.Location.FORMAT_DEGREES).replace(",", ".");
                textView.setText(lat + ", " + lon);
                break;
            }
            case android.location.Location.FORMAT_MINUTES: {//DMM
                // FORMAT_MINUTES yields degrees:minutes, and the colon becomes a degree sign; 50.5
                // gives "50:30", shown as "50° 30". Negative values keep their minus sign.
                String lat = android.location.Location.convert(Double.parseDouble(itemMessage.getLatitude()), android.location.Location.FORMAT_MINUTES).replace(":", "° ").replace(",", ".");
                String lon = android.location.Location.convert(Double.parseDouble(itemMessage.getLongitude()), android.location.Location.FORMAT_MINUTES).replace(":", "° ").replace(",", ".");
                textView.setText(lat + ", " + lon);
                break;
            }

            case android.location.Location.FORMAT_SECONDS: {//DMS
                // hemisphere letter comes from the sign, the value is shown unsigned
                double latitude = Double.parseDouble(itemMessage.getLatitude());
                double longitude = Double.parseDouble(itemMessage.getLongitude());
                // The absolute value is converted and the sign becomes a letter, so a latitude of
                // -33.5 gives "33:30:0" and then "S33:30:0"; zero counts as N or E.
                String lat = android.location.Location.convert(Math.abs(latitude), android.location.Location.FORMAT_SECONDS);
                lat = ((latitude < 0 ? "S" : "N") + lat).replace(",", ".");
                String lon = android.location.Location.convert(Math.abs(longitude), android.location.Location.FORMAT_SECONDS);
                lon = ((longitude < 0 ? "W" : "E") + lon).replace(",", ".");
                textView.setText(lat + " " + lon);
                break;
            }
        }
    }
}
