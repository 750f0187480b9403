/*
 * Binds a list of ItemMessage entries to recycled item_message rows for an Android list. getView
 * reuses a row's ViewHolder when one is passed in, then fills the title, author, counts, car name
 * and avatar. It can also wire a button that hands the message's coordinates to
 * ZalraRiaApp.navigateToPosition. For repair threads not marked getToCity, it shows the distance
 * from the device's position, read from the MyLocationListener singleton, in kilometres or, for
 * English system languages, whole miles.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.utils.MyLocationListener;

import java.util.ArrayList;
import java.util.Locale;

public class MapListMessagesAdapter extends BaseAdapter {

    private final static String LOG_TAG = "zalraria_item_list_msg_adapter";

    /**
     * The backing list is kept by reference, not copied, so changes the caller makes to it appear
     * once the list view redraws.
     */
    private ArrayList<ItemMessage> itemThreadList;
    private final LayoutInflater l_Inflater;
    private final Context context;
    /**
     * When true, rows for messages not marked getToCity show a navigation button; when false,
     * every row hides it.
     */
    protected boolean navigativ;
    /**
     * The same object as context, kept with its Activity type because the navigation click handler
     * passes it to ZalraRiaApp.navigateToPosition.
     */
    private Activity activity;

    public MapListMessagesAdapter(final Activity context, ArrayList<ItemMessage> results, boolean navigativ) {
        itemThreadList = results;
        l_Inflater = LayoutInflater.from(context);
        this.navigativ = navigativ;
        this.activity = context;
        this.context = context;
    }

    public int getCount() {
        return itemThreadList.size();
    }

    public Object getItem(int position) {
        return itemThreadList.get(position);
    }

    /**
     * Row ids are just positions, so an item's id changes if the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means there is no row to recycle. The row is inflated once, each
        // child view is looked up once, and the views are kept in a ViewHolder stored as the row's
        // tag so later calls skip findViewById.
        if (convertView == null) {

            convertView = l_Inflater.inflate(R.layout.item_message, null);
            holder = new ViewHolder();
            assert convertView != null;
            holder.navigate = (ImageButton) convertView.findViewById(R.id.navigate);
            holder.txt_title = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.txt_author_name = (TextView) convertView.findViewById(R.id.tv_thread_name);
            holder.txt_autor_username = (TextView) convertView.findViewById(R.id.tv_thread_username);
            holder.txt_car = (TextView) convertView.findViewById(R.id.tv_topic_cars);
            holder.txt_comment_count = (TextView) convertView.findViewById(R.id.comment_count);
            holder.txt_created = (TextView) convertView.findViewById(R.id.tv_thread_created);
            holder.txt_media_count = (TextView) convertView.findViewById(R.id.media_count);
            holder.author_avatar = (ImageView) convertView.findViewById(R.id.iv_thread_avatar);
            holder.tv_howFar = (TextView) convertView.findViewById(R.id.tv_distance);
            convertView.setTag(holder);
            holder.label_km = (TextView) convertView.findViewById(R.id.label_km);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_topic_content);
            holder.thrad_type = (ImageView) convertView.findViewById(R.id.thread_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These two views are hidden on every bind, recycled rows included, so nothing shows
        // through from an earlier item.
        holder.thrad_type.setVisibility(View.GONE);
        holder.tv_content.setVisibility(View.GONE);
        final ItemMessage itemMessage = itemThreadList.get(position);
        if (itemMessage == null)
            return null;

        // If reading the car throws, only a stack trace is printed and the car view keeps whatever
        // text and visibility it had.
        try {
            if (itemMessage.getCar() != null) {
                holder.txt_car.setText(itemMessage.getCar().getFullName());
                holder.txt_car.setVisibility(View.VISIBLE);
            } else holder.txt_car.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener captures this call's final itemMessage and is replaced each time the row is
        // rebound, so a recycled button navigates to the item it now shows.
        if (navigativ && !itemMessage.getToCity()) {
            holder.navigate.setVisibility(View.VISIBLE);
            holder.navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZalraRiaApp.navigateToPosition(Double.valueOf(itemMessage.getLatitude()),
                            Double.valueOf(itemMessage.getLongitude()), activity);
                }
            });
        } else
            holder.navigate.setVisibility(View.GONE);

        holder.txt_title.setText(itemMessage.getTitle());
        // getAuthor() is dereferenced without a check, so each message needs an author.
        holder.txt_author_name.setText(itemMessage.getAuthor().getName());
        holder.txt_autor_username.setText("@" + itemMessage.getAuthor().getUsername());
        holder.txt_comment_count.setText(String.valueOf(itemMessage.getCommentCount()));
        holder.txt_created.setText(itemMessage.getCreated());
        holder.txt_media_count.setText(String.valueOf(itemMessage.getMediaCount()));

        // Universal Image Loader fetches the avatar asynchronously using the DISPLAY_LIST options
        // from ZalraRiaApp.
        ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(), holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);

        // Distance views are made visible first because a recycled row may have hidden them. The
        // checks below hide them again where no distance applies, for example a thread whose
        // getThreadType() is anything other than "repair".
        holder.tv_howFar.setVisibility(View.VISIBLE);
        holder.label_km.setVisibility(View.VISIBLE);
        if (itemMessage.getToCity() || !itemMessage.getThreadType().equals("repair")) {
            holder.tv_howFar.setVisibility(View.GONE);
            holder.label_km.setVisibility(View.GONE);
        } else try {
            MyLocationListener mGPS = MyLocationListener.getInstance();

            // Without a location fix, the distance views stay visible and show 0.
            if (mGPS.canGetLocation) {
                // A latitude or longitude of exactly 0 counts as "no position", so the distance
                // views are hidden.
                if (Float.valueOf(itemMessage.getLatitude()) != 0 && Float.valueOf(itemMessage.getLongitude()) != 0) {
                    long howFar = MyLocationListener.howFar(MyLocationListener.return_km, Float.valueOf(itemMessage.getLatitude()), Float.valueOf(itemMessage.getLongitude()),
                            (float) mGPS.getLatitude(), (float) mGPS.getLongitude());
                    String language = ZalraRiaApp.getSystemLocale();
                    // Locale.UK and Locale.US both report the language "en", so any English system
                    // language switches to miles. The compound multiply casts back to long and
                    // truncates: 10 km gives 6.21371192, stored as 6.
                    if (language.equals(Locale.UK.getLanguage()) || language.equals(Locale.US.getLanguage())) {
                        // kilometres to miles
                        howFar *= 0.621371192;
                        holder.tv_howFar.setText(String.valueOf(howFar));
                        holder.label_km.setText("mi");
                    } else {
                        holder.tv_howFar.setText(String.valueOf(howFar));
                    }
                } else {
                    holder.tv_howFar.setVisibility(View.GONE);
                    holder.label_km.setVisibility(View.GONE);
                }
            } else
                holder.tv_howFar.setText("0");
        } catch (Exception e) {
        }
        // The row is returned with whatever was bound before any exception in the distance step.
        return convertView;
    }

    /**
     * Caches a row's child views so a recycled row can be rebound without searching its hierarchy
     * again.
     */
    static class ViewHolder {
        TextView txt_title;
        TextView txt_author_name;
        TextView txt_autor_username;
        TextView txt_car;
        TextView txt_comment_count;
        TextView txt_created;
        TextView txt_media_count;
        TextView label_km;
        TextView tv_content;
        ImageView author_avatar;
        ImageView thrad_type;
        TextView tv_howFar;
        ImageButton navigate;
    }
}
