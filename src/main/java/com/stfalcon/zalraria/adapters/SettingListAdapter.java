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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
* Класс SettingListAdapter - адаптер для списка с чекбоксами
* */
public class SettingListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private String[] items;
    /**
     * Keyed by position; after the constructor every index from 0 to items.length - 1 has an
     * entry.
     */
    private HashMap<Integer, Boolean> checked_map = new HashMap<Integer, Boolean>();

    // Конструктор, принимающий массив строк и массив отмеченных строк
    public SettingListAdapter(Context context, String[] results, String[] checked) {
        items = results;
        layoutInflater = LayoutInflater.from(context);
        // A null array means everything starts checked; an empty array means nothing does.
        if (checked == null) {
            for (int i = 0; i < items.length; i++) {
                checked_map.put(i, true);
            }
        } else {
            for (int i = 0; i < items.length; i++) {
                // по умолчанию не отмечен
                checked_map.put(i, false);
                for (String g : checked) {
                    // Compared with equals, so duplicate strings in items are all checked by one
                    // match.
                    if(items[i].equals(g)) {
                        checked_map.put(i, true);
                        break;
                    } else {
                        checked_map.put(i, false);
                    }
                }
            }
        }

    }

    @Override
    public int getCount() {
        return items.length;
    }

    public ArrayList<String> getChecked() {
        ArrayList<String> cars = new ArrayList<String>();

        // Follows HashMap iteration order, which is not guaranteed to be position order.
        for(Map.Entry<Integer,Boolean> entry : checked_map.entrySet()) {
            if(entry.getValue()) {
                cars.add(items[entry.getKey()]);
            }
        }
        return cars;
    }

    public ArrayList<Integer> getCheckedPositions() {
        ArrayList<Integer> checkedArray = new ArrayList<Integer>();

        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            if (entry.getValue()) {
                checkedArray.add(entry.getKey());
            }
        }
        return checkedArray;
    }

    /*
    * метод isAllChecked - отмечены ли все чекбоксы
    * */
    public boolean isAllChecked() {
        int i = 0;
        // пробегаем все чекбоксы
        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            // если отмечены - прибавляем i
            if (entry.getValue()) {
                i++;
            }
        }
        // возвращаем - все ли отмечены
        return i == items.length;
    }

    /*
    * метод isAllCheckedOrNo - отмечены ли все чекбоксы или не отмечен ни один
    * */
    public boolean isAllCheckedOrNo() {
        int i = 0;
        // пробегаем все чекбоксы
        for (Map.Entry<Integer, Boolean> entry : checked_map.entrySet()) {
            // если отмечены - прибавляем i
            if (entry.getValue()) {
                i++;
            }
        }
        // возвращаем - все ли отмечены или ни одного
        return i != 0 ? i == items.length : true;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
    * Метод checkedAll - отмечаем или снимаем все чекбоксы
    * */
    public void checkedAll() {
        // отмечены ли все
        boolean b = isAllChecked();
        // пробегаем все чекбоксы
        for(Map.Entry<Integer,Boolean> entry : checked_map.entrySet()) {
            // если не отмечены - ставим все отмеченными
            if(!b) {
                // Only the map changes; checkboxes already on screen keep their look until the
                // list redraws them.
                entry.setValue(true);
            } else {
                // если все отмечены - снимаем отметки
                entry.setValue(false);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Если новый итем
        if (convertView == null) {
            // Задаем разметку
            convertView = layoutInflater.inflate(R.layout.filter_car_listrow, null);
            // создаем ViewHolder
            viewHolder = new ViewHolder();
            // Текстовая метка элемента списка
            viewHolder.txt_car = (TextView) (convertView == null ? null : convertView.findViewById(R.id.label_car));
            // чекбокс элемента списка
            viewHolder.cb_car = convertView == null ? null : (CheckBox) convertView.findViewById(R.id.checkBox);
            // Помещаем viewHolder в convertView
            if (convertView != null) {
                convertView.setTag(viewHolder);
            }
        } else {
            // если не новый итем, берем его из viewHolder'а
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Заполняем текстовую метку
        if (viewHolder.txt_car != null) {
            viewHolder.txt_car.setText(items[position]);
        }
        // Задаем тэг чекбоксу (его позицию)
        viewHolder.cb_car.setTag(position);
        // Если такой есть в map отмеченных, ставим ему true
        viewHolder.cb_car.setChecked(checked_map.get(position));

        // Добавляем слушателя нажатий
        viewHolder.cb_car.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // The position is read from the tag, not captured. setChecked above runs while the
                // previous listener is still attached, and because the tag was already set to the
                // new position, that call writes back the same value.
                checked_map.put((Integer) checkBox.getTag(), isChecked);
            }
        });

        if (convertView != null) {
            final ViewHolder finalViewHolder = viewHolder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the checkbox, which fires the listener
                    // above.
                    finalViewHolder.cb_car.performClick();
                }
            });
        }

        // Возвращаем разметку
        return convertView;
    }

    // ViewHolder для итема
    static class ViewHolder {
        TextView txt_car;
        CheckBox cb_car;
    }
}
