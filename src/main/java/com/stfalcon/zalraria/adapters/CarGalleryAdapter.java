/*
 * Backs a gallery of car photos in which each tile can be deleted or made the cover. Images with a
 * positive id go through DeleteCarImageTask or SetCarCoverTask. Those tasks call DataService with
 * the car id and the image id, and change items only when the call succeeds. Images with id zero
 * or less are handled only locally: deleting one removes it at once from both items and
 * newPhotoList, and making it the cover only flips flags. Every cover change, remote or local,
 * ends in setCover, which leaves the chosen image as the only flagged one in items.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.CarImage;
import com.stfalcon.zalraria.services.DataService;

import java.util.ArrayList;
import java.util.HashMap;

public class CarGalleryAdapter extends BaseAdapter {

    private ArrayList<CarImage> items;
    private final LayoutInflater layoutInflater;
    /**
     * Sent as "%userCar%" in both tasks; when it is empty, cover taps only change local flags.
     */
    private String carID;
    /**
     * The caller's list of locally added images; local deletions remove the image here as well as
     * from items.
     */
    private ArrayList<CarImage> newPhotoList;

    public CarGalleryAdapter(Context context, ArrayList<CarImage> results, String car_id, ArrayList<CarImage> newPhotoList) {
        this.items = results;
        layoutInflater = LayoutInflater.from(context);

        carID = car_id;

        this.newPhotoList = newPhotoList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so they shift after a removal.
        return position;
    }

    /**
     * Afterwards at most one image is the cover: all flags are cleared first, then the given
     * image's is set (no image of items is the cover if it was removed meanwhile).
     */
    public void setCover(CarImage image) {

        for (CarImage car_image : items)
            car_image.setCover(false);

        image.setCover(true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled: a new row is inflated only when there is no convertView, and its
        // holder is kept in the tag for later binds.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.gallary_car_image_item, null);
            holder = new ViewHolder();
            holder.iv_image = (ImageView) (convertView != null ? convertView.findViewById(R.id.iv_car_image) : null);
            holder.ib_remove = (ImageButton) convertView.findViewById(R.id.btn_remove);
            holder.ib_cover = (ImageButton) convertView.findViewById(R.id.btn_set_cover);
            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind forces the image to a square whose side is the image_car_gallery dimension in
        // pixels.
        holder.iv_image.getLayoutParams().height = ZalraRiaApp.context.getResources().getDimensionPixelSize(R.dimen.image_car_gallery);
        holder.iv_image.getLayoutParams().width = ZalraRiaApp.context.getResources().getDimensionPixelSize(R.dimen.image_car_gallery);

        ImageLoader.getInstance().displayImage(items.get(position).getThumbBig(), holder.iv_image, ZalraRiaApp.DISPLAY_BG_SETTINGS);

        // The cover button's icon reflects the bound image's flag, which setCover updates before
        // refreshing.
        if ((items.get(position)).isCover())
            holder.ib_cover.setImageDrawable(ZalraRiaApp.context.getResources().getDrawable(R.drawable.ic_is_cover));
        else
            holder.ib_cover.setImageDrawable(ZalraRiaApp.context.getResources().getDrawable(R.drawable.ic_album_cover));


        holder.ib_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A positive id marks an image the server knows, so it is deleted remotely; any
                // other id is removed locally.
                if (items.get(position).getId() > 0) {
                    ZalraRiaApp.executeAsyncTask(new DeleteCarImageTask(items.get(position)),
                            CarGalleryAdapter.this.carID, String.valueOf((items.get(position)).getId()));
                } else {
                    // The image must be read from items before the next line removes it by index;
                    // in the other order, newPhotoList would be asked to remove the following
                    // image, or the get would throw if this was the last one.
                    CarGalleryAdapter.this.newPhotoList.remove(CarGalleryAdapter.this.items.get(position));
                    CarGalleryAdapter.this.items.remove(position);
                    CarGalleryAdapter.this.notifyDataSetChanged();
                }
            }
        });

        holder.ib_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remote call needs both a non-empty car id and a positive image id; otherwise
                // only the local flags change, for example on a car with an empty id.
                if (carID.length() > 0 && items.get(position).getId() > 0) {
                    ZalraRiaApp.executeAsyncTask(new SetCarCoverTask(items.get(position)),
                            CarGalleryAdapter.this.carID, String.valueOf((items.get(position)).getId()));
                } else
                    setCover(items.get(position));
            }
        });

        return convertView;
    }

    private class DeleteCarImageTask extends AsyncTask<String, Integer, Boolean> {

        CarImage image;

        DeleteCarImageTask(CarImage image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // params[0] is the car id and params[1] the image id, in the order the click handler
            // passes them.
            hm.put("%userCar%", params[0]);
            hm.put("%id%", params[1]);
            return DataService.getInstance().deleteCarImage(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only a true result removes the image, and the removal is by object, so rows that
            // shifted meanwhile do not matter.
            if (result) {
                CarGalleryAdapter.this.items.remove(image);
                CarGalleryAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    private class SetCarCoverTask extends AsyncTask<String, Integer, Boolean> {

        CarImage image;

        SetCarCoverTask(CarImage image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%userCar%", params[0]);
            hm.put("%id%", params[1]);
            return DataService.getInstance().setCarCover(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Runs on the UI thread, so clearing the other flags and refreshing is done where
                // the adapter is drawn.
                CarGalleryAdapter.this.setCover(image);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView iv_image;
        ImageButton ib_remove;
        ImageButton ib_cover;
    }
}
