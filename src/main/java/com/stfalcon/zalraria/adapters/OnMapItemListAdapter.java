/*
 * Adapts a mixed list of ItemList entries into rows of two kinds, message threads and companies.
 * getView reads each entry's getType() and dispatches. getViewThread binds an ItemMessage into an
 * item_message row, including a distance in kilometres or whole miles for repair threads.
 * getViewCompany binds a CompanyProfileData into an item_company row. Both builders inflate a new
 * row on each call and do not use the recycled view, so no state carries over between rows.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.utils.MyLocationListener;

import java.util.ArrayList;
import java.util.Locale;

public class OnMapItemListAdapter extends BaseAdapter {

    /**
     * Static, so one list is shared by every instance of this adapter, and each constructor call
     * replaces it for all of them.
     */
    private static ArrayList<ItemList> itemList;

    private final LayoutInflater l_Inflater;

    private final Context context;

    public OnMapItemListAdapter(Context context, ArrayList<ItemList> results) {
        itemList = results;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;

    }

    public int getCount() {
        return itemList.size();
    }

    public Object getItem(int position) {
        return itemList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Types other than TYPE_THREAD and TYPE_COMPANY fall through and return the recycled
     * convertView unchanged, which may be null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;
        int type = itemList.get(position).getType();
        // 0 - thread, 2 - company
        if (type == ItemList.TYPE_THREAD) {
            ret = getViewThread(position, convertView);
        } else if (type == ItemList.TYPE_COMPANY) {
            ret = getViewCompany(position, convertView);
        }
        return ret;
    }

    /**
     * Inflating afresh on every call keeps the row free of another item's state, at the cost of a
     * full findViewById pass per row.
     */
    public View getViewThread(int position, View convertView) {
        View ret = null;

        ret = l_Inflater.inflate(R.layout.item_message, null);
        ViewHolder holder = new ViewHolder();
        assert ret != null;
        holder.txt_title = (TextView) ret.findViewById(R.id.tv_topic_title);
        holder.txt_author_name = (TextView) ret.findViewById(R.id.tv_thread_name);
        holder.txt_autor_username = (TextView) ret.findViewById(R.id.tv_thread_username);
        holder.txt_car = (TextView) ret.findViewById(R.id.tv_topic_cars);
        holder.txt_comment_count = (TextView) ret.findViewById(R.id.comment_count);
        holder.txt_created = (TextView) ret.findViewById(R.id.tv_thread_created);
        holder.txt_media_count = (TextView) ret.findViewById(R.id.media_count);
        holder.author_avatar = (ImageView) ret.findViewById(R.id.iv_thread_avatar);
        holder.tv_howFar = (TextView) ret.findViewById(R.id.tv_distance);
        ret.setTag(holder);
        holder.label_km = (TextView) ret.findViewById(R.id.label_km);
        holder.tv_content = (TextView) ret.findViewById(R.id.tv_topic_content);
        holder.thrad_type = (ImageView) ret.findViewById(R.id.thread_type);
        ret.setTag(holder);

        // Entries of TYPE_THREAD must be ItemMessage instances; anything else throws
        // ClassCastException here.
        final ItemMessage item_message = (ItemMessage) itemList.get(position);
        holder.thrad_type.setVisibility(View.GONE);
        holder.tv_content.setVisibility(View.GONE);
        // A failure while reading the car only prints a stack trace; the rest of the row is still
        // bound.
        try {
            if (item_message.getCar() != null) {
                holder.txt_car.setText(item_message.getCar().getFullName());
                holder.txt_car.setVisibility(View.VISIBLE);
            } else holder.txt_car.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.txt_title.setText(item_message.getTitle());
        // The author is used without a null check, so every thread entry needs one.
        holder.txt_author_name.setText(item_message.getAuthor().getName());
        holder.txt_autor_username.setText("@" + item_message.getAuthor().getUsername());
        holder.txt_comment_count.setText(String.valueOf(item_message.getCommentCount()));
        holder.txt_created.setText(item_message.getCreated());
        holder.txt_media_count.setText(String.valueOf(item_message.getMediaCount()));

        // Universal Image Loader loads the avatar asynchronously using the DISPLAY_LIST options.
        ImageLoader.getInstance().displayImage(item_message.getAuthor().getPhoto(), holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);
        holder.tv_howFar.setVisibility(View.VISIBLE);
        holder.label_km.setVisibility(View.VISIBLE);
        // A distance is shown only for threads whose getThreadType() equals "repair" and that are
        // not getToCity. getThreadType() must be non-null for this test to run.
        if (item_message.getToCity() || !item_message.getThreadType().equals("repair")) {
            holder.tv_howFar.setVisibility(View.GONE);
            holder.label_km.setVisibility(View.GONE);
        } else try {
            MyLocationListener mGPS = MyLocationListener.getInstance();

            // Without a location fix, the distance text is set to 0 while the views stay visible.
            if (mGPS.canGetLocation) {
                if (Float.valueOf(item_message.getLatitude()) != 0 && Float.valueOf(item_message.getLongitude()) != 0) {
                    long howFar = MyLocationListener.howFar(MyLocationListener.return_km, Float.valueOf(item_message.getLatitude()), Float.valueOf(item_message.getLongitude()),
                            (float) mGPS.getLatitude(), (float) mGPS.getLongitude());
                    String language = ZalraRiaApp.getSystemLocale();
                    // Both Locale.UK and Locale.US report the language "en", so English system
                    // languages get miles. Multiplying the long truncates: 25 km gives 15.534,
                    // stored as 15.
                    if (language.equals(Locale.UK.getLanguage()) || language.equals(Locale.US.getLanguage())) {
                        // kilometres to miles
                        howFar *= 0.621371192;
                        holder.tv_howFar.setText(String.valueOf(howFar));
                        holder.label_km.setText("mi");
                    } else {
                        holder.tv_howFar.setText(String.valueOf(howFar));
                    }
                }
            } else
                holder.tv_howFar.setText("0");
        } catch (Exception e) {
            // Any exception in the distance step prints a stack trace and leaves the distance
            // views as they were set above.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds a company row. The entry at position must be a CompanyProfileData, and its photo is
     * loaded with the DISPLAY_LIST_COMPANY image options.
     */
    public View getViewCompany(int position, View convertView) {
        View ret = null;

        ret = l_Inflater.inflate(R.layout.item_company, null);
        ViewHolderCompany holder = new ViewHolderCompany();
        assert ret != null;
        holder.txt_company_name = (TextView) ret.findViewById(R.id.tv_company_name);
        holder.txt_company_service = (TextView) ret.findViewById(R.id.tv_company_service);
        holder.txt_company_location = (TextView) ret.findViewById(R.id.tv_company_location);
        holder.avatar_company = (ImageView) ret.findViewById(R.id.company_avatar);
        ret.setTag(holder);

        final CompanyProfileData companyData = (CompanyProfileData) itemList.get(position);
        holder.txt_company_name.setText(companyData.getTitle());
        holder.txt_company_service.setText(companyData.getServiceString());
        holder.txt_company_location.setText(companyData.getAddress());
        ImageLoader.getInstance().displayImage(companyData.getPhoto(), holder.avatar_company, ZalraRiaApp.DISPLAY_LIST_COMPANY);
        return ret;
    }

    /**
     * Holds a thread row's views. Rows are inflated fresh, so the holder is filled and set as the
     * tag but never read back by this adapter.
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
    }

    /**
     * Holds the four views that getViewCompany fills for a company row.
     */
    static class ViewHolderCompany {
        TextView txt_company_name;
        TextView txt_company_service;
        TextView txt_company_location;
        ImageView avatar_company;
    }
}
