/*
 * Binds companies to list rows showing name, service, address and photo, with an optional
 * navigation button and an optional favourite checkbox. getView reads each item as a
 * CompanyProfileData and wires the buttons for that row; ticking or unticking the checkbox starts
 * an AsyncTask that asks DataService to add or remove the favourite. When the task reports
 * success, onPostExecute updates the company's favourite flag in the list, and later binds set the
 * checkbox from that flag.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemListCompanyAdapter extends BaseAdapter {
	/*load companies*/
    private static final String LOG_TAG = "zalraria_comp_adapter";
	private ArrayList<ItemList> itemCompanyList;
	private final LayoutInflater l_Inflater;
    /**
     * When true, each row shows a button that navigates to the company's coordinates.
     */
    protected boolean withNavigate;
    private final Context context;
    private Activity activity;
    /**
     * When true, the favourite checkbox may be shown, but only to an authorized user.
     */
    protected boolean withFavorite;


    public ItemListCompanyAdapter(Activity context,
			ArrayList<ItemList> results, boolean navigate, boolean withFavorite) {
		itemCompanyList = results;
		l_Inflater = LayoutInflater.from(context);
		withNavigate = navigate;
        activity = context;
        this.withFavorite = withFavorite;
        this.context = context;
	}


    @Override
    public int getCount() {
        return itemCompanyList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemCompanyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every item must be a CompanyProfileData, since this cast runs for each row.
        final CompanyProfileData companyData = (CompanyProfileData) itemCompanyList.get(position);
	        ViewHolder holder;
	        if (convertView == null) {
	            convertView = l_Inflater.inflate(R.layout.item_company, null);
	            holder = new ViewHolder();
                assert convertView != null;
		        holder.navigate = (ImageButton) convertView.findViewById(R.id.navigateCompany);

		        holder.txt_company_name = (TextView) convertView.findViewById(R.id.tv_company_name);
		        holder.txt_company_service = (TextView) convertView.findViewById(R.id.tv_company_service);
		        holder.txt_company_location = (TextView) convertView.findViewById(R.id.tv_company_location);
		        holder.avatar_company = (ImageView) convertView.findViewById(R.id.company_avatar);
                holder.cb_favorite = (CheckBox) convertView.findViewById(R.id.cb_add_to_favorite);
		        convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
        // The button's listener is replaced on each bind, so it always uses the coordinates of the
        // company at this position.
        if(withNavigate){
            holder.navigate.setVisibility(View.VISIBLE);
            holder.navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZalraRiaApp.navigateToPosition(companyData.getLat(), companyData.getLng(), activity);
                }
            });
        }else{
            holder.navigate.setVisibility(View.GONE);
        }

        if (withFavorite) {
                if (HttpService.isAuthorized()) {
                    holder.cb_favorite.setVisibility(View.VISIBLE);
                } else {
                    holder.cb_favorite.setVisibility(View.GONE);
                }
                // The checkbox is set from the model on every bind, so a recycled row never keeps
                // another company's tick.
                if (companyData.isFavorite()) {
                    holder.cb_favorite.setChecked(true);
                } else {
                    holder.cb_favorite.setChecked(false);
                }
        } else {
            holder.cb_favorite.setVisibility(View.GONE);
        }
        // Set even when the checkbox is hidden; a click on a CheckBox has already toggled it, so
        // isChecked gives the new state.
        holder.cb_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((CheckBox) view).isChecked();
                if (isChecked) {
                    // The slug goes through String.valueOf, so a null slug is sent as the text
                    // "null".
                    ZalraRiaApp.executeAsyncTask(new AddToFavoriteTask( position), String.valueOf(companyData.getSlug()));
                } else {
                    ZalraRiaApp.executeAsyncTask(new RemoveFromFavoriteTask(position), String.valueOf(companyData.getSlug()));
                }
            }
        });

		holder.txt_company_name.setText(companyData.getTitle());
		holder.txt_company_service.setText(companyData.getServiceString());
		holder.txt_company_location.setText(companyData.getAddress());
		ImageLoader.getInstance().displayImage(companyData.getProfileData().getPhoto(), holder.avatar_company, ZalraRiaApp.DISPLAY_LIST_COMPANY);

        return convertView;
    }

    private class RemoveFromFavoriteTask extends AsyncTask<String, Integer, Boolean> {
        int position = -1;

        RemoveFromFavoriteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The map's keys and values, with the slug as id, are what DataService receives for
            // the removal.
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("%type%", "company");
            hm.put("%id%", params[0]);
            return DataService.getInstance().removeFromFavorite(hm);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean isRemovedFromFavorites) {
            super.onPostExecute(isRemovedFromFavorites);
            // Only a true result clears the flag; on false or null the model is unchanged, and the
            // next bind puts the checkbox back from it.
            if (isRemovedFromFavorites != null && isRemovedFromFavorites) {
                ((CompanyProfileData) itemCompanyList.get(position)).setFavorite(false);
            }
        }
    }

    private class AddToFavoriteTask extends AsyncTask<String, Integer, Boolean> {
        int position = -1;

        AddToFavoriteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Builds the request map for DataService with the company type and the slug sent as
            // id.
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("type", "company");
            hm.put("id", params[0]);
            return DataService.getInstance().addToFavorite(hm);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean isAddedToFavorites) {
            super.onPostExecute(isAddedToFavorites);
            // Only a true result marks the company as a favourite; otherwise the next bind unticks
            // the checkbox again.
            if (isAddedToFavorites != null && isAddedToFavorites) {
                ((CompanyProfileData) itemCompanyList.get(position)).setFavorite(true);
            }
        }
    }

    /**
     * Caches a company row's views, stored as the row's tag.
     */
    static class ViewHolder {
        ImageButton navigate;
        TextView txt_company_name;
        TextView txt_company_service;
        TextView txt_company_location;
        ImageView avatar_company;
        CheckBox cb_favorite;
    }
}
