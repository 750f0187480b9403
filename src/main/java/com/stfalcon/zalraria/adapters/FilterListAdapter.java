/*
 * Backs a filter list of labelled checkboxes, one per string, for either categories or cars. The
 * checked state is a position-to-boolean map shared with ZalraRiaApp. The constructor adopts or
 * creates that map and snapshots it, and getView and the checkbox listener read and write it.
 * getChecked, isAllChecked and isAllCheckedOrNoOneChecked query the map, and checkedAll changes
 * it. rollBack hands the snapshot back to ZalraRiaApp, where the next adapter built for the same
 * kind picks it up.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checkbox list whose checked state (position to boolean) lives in one of two app-wide maps in
 * ZalraRiaApp, chosen by isCategoriesFiltering.
 */
public class FilterListAdapter extends BaseAdapter {

    private String[] items;
    private final LayoutInflater layoutInflater;
    private HashMap<Integer, Boolean> checked_map = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> checked_map_backup = new HashMap<Integer, Boolean>();
    private boolean isCategoriesFiltering;

    /**
     * On first use every position starts checked and the new map is published to ZalraRiaApp. Later
     * instances reuse that same map object, so checkbox changes write straight into the app-wide
     * state.
     */
    public FilterListAdapter(Context context, String[] results, boolean isCategoriesFiltering) {
        items = results;
        layoutInflater = LayoutInflater.from(context);
        this.isCategoriesFiltering = isCategoriesFiltering;
        HashMap<Integer, Boolean> currentDatas = getCurrentMap();
        if (currentDatas == null) {

            // Keys 0 to length-1 all map to true; for example, three labels give {0=true, 1=true,
            // 2=true}.
            for (int i = 0; i < items.length; i++) {
                checked_map.put(i, true);
            }
            if (isCategoriesFiltering) {
                ZalraRiaApp.checked_categories_map = checked_map;
            } else {
                ZalraRiaApp.checked_car_map = checked_map;
            }

        } else {
            // An adopted map may hold fewer keys than there are labels; getView shows any missing
            // position as unchecked.
            checked_map = getCurrentMap();
        }
        // Taken with clone once the map is settled. Boolean values are immutable, so later edits
        // to checked_map do not reach this copy.
        checked_map_backup = (HashMap<Integer, Boolean>) checked_map.clone();
    }

    /**
     * Swaps the snapshot into ZalraRiaApp. This adapter keeps using checked_map, which still holds
     * the edits.
     */
    public void rollBack() {
        if (isCategoriesFiltering) {
            ZalraRiaApp.checked_categories_map = checked_map_backup;
        } else {
            ZalraRiaApp.checked_car_map = checked_map_backup;
        }
    }

    private HashMap<Integer, Boolean> getCurrentMap() {
        return isCategoriesFiltering ? ZalraRiaApp.checked_categories_map : ZalraRiaApp.checked_car_map;
    }

    public int getCount() {
        return items.length;
    }

    /**
     * Returns labels of checked positions in HashMap iteration order. For categories it also
     * stores those positions in ZalraRiaApp.checked_categories.
     */
    public ArrayList<String> getChecked() {
        ArrayList<String> cars = new ArrayList<String>();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            if (entry.getValue()) {
                cars.add(items[entry.getKey()]);
                positions.add(entry.getKey());
            }
        }
        if (isCategoriesFiltering) {
            ZalraRiaApp.checked_categories = positions;
        }
        return cars;
    }

    /**
     * Returns true when none or all are checked and false for a partial choice. With five labels,
     * 0 or 5 checked give true and 2 checked give false.
     */
    public boolean isAllCheckedOrNoOneChecked() {
        boolean result = true;
        int i = 0;
        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            if (entry.getValue()) {
                i++;
            }
        }
        if (i != 0) result = (i == items.length);
        return result;
    }

    /**
     * Counts true values against the label count, so a key missing from the map counts as
     * unchecked.
     */
    public boolean isAllChecked() {
        int i = 0;
        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            if (entry.getValue()) {
                i++;
            }
        }
        return (i == items.length);
    }

    public Object getItem(int position) {
        return items[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Toggles the whole group: if every label is checked, all entries become false, otherwise all
     * become true. Only keys already in the map change, and only the map is written; rows on
     * screen show the new state when getView runs again.
     */
    public void checkedAll() {
        boolean b = isAllChecked();
        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            if (!b) {
                entry.setValue(true);
            } else {
                entry.setValue(false);
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.filter_car_listrow, null);

            holder = new ViewHolder();
            holder.txt_car = (TextView) (convertView != null
                    ? convertView.findViewById(R.id.label_car) : null);
            if (convertView != null) {
                holder.cb_car = (CheckBox) convertView.findViewById(R.id.checkBox);
            }

            if (convertView != null) {
                convertView.setTag(holder);
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.txt_car != null) {
            holder.txt_car.setText(items[position]);
        }

        // The tag is set before setChecked. A listener left from this row's earlier binding fires
        // during setChecked and writes under the tag, so it records the new position with the
        // value just read instead of changing the old position.
        holder.cb_car.setTag(position);

        if (checked_map.get(position) != null) {
            holder.cb_car.setChecked(checked_map.get(position));
        } else {
            holder.cb_car.setChecked(false);
        }

        // A new listener is made for each binding. It reads the tag, so it writes the position the
        // row currently shows.
        holder.cb_car.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checked_map.put((Integer) compoundButton.getTag(), b);
            }
        });

        if (convertView != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking anywhere on the row toggles the checkbox, which fires the listener
                    // above and updates the map.
                    holder.cb_car.performClick();
                }
            });
        }

        return convertView;
    }

    static class ViewHolder {
        TextView txt_car;
        CheckBox cb_car;
    }


}
