/*
 * Feeds a spinner from a fixed string array. The closed spinner shows a header above the selected
 * entry, while the open list shows only the entries. Both kinds of view are inflated anew on every
 * call, so recycled views passed in are ignored. The count and item lookup come from the array,
 * not from ArrayAdapter's own storage.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalraria.R;

/*
* Класс SpinnerConfigAdapter - адаптер для спинера с заголовком в конфигурации
* */
public class SpinnerConfigAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] items;
    private final String header;

    // Конструктор, принимающий контекст, айтем и строки
    public SpinnerConfigAdapter(Context context, int textViewResourceId, String[] itemList, String header) {
        // No objects are passed, so the base adapter's internal list stays empty. getCount and
        // getItem are overridden to read the array instead. The resource id goes only to the base
        // class, because both view methods inflate their own layouts.
        super(context, textViewResourceId);
        this.context = context;
        items = itemList;
        this.header = header;
    }

    //Количество элементов
    @Override
    public int getCount() {
        return items.length;
    }

    //ПОлучаем итем
    @Override
    public String getItem(int i) {
        return items[i];
    }

    // Выбранный элемент спинера с заголовком
    @Override
    public View getView(final int position, View arg1, ViewGroup arg2) {
        //Создаем инфлейтер
        LayoutInflater inflter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Накладываем макет
        View row = inflter.inflate(R.layout.spinner_item, null);
        // Задаем текстовые метки
        TextView tv_head = (TextView) (row == null ? null : row.findViewById(R.id.tv_sp_header));
        // Each lookup is guarded, so a missing view id leaves that text unset instead of throwing.
        TextView tv_text = (TextView) (row == null ? null : row.findViewById(R.id.tv_sp_item));
        if (tv_head != null) {
            tv_head.setText(header); // заголовок
        }
        if (tv_text != null) {
            // position indexes the array directly, so it must be below items.length.
            tv_text.setText(items[position]); // item
        }
        return row;
    }

    // Выводимые элементы выпадающего списка
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        LayoutInflater inflter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Drop-down rows have no header, only the entry text.
        View row = inflter.inflate(R.layout.spinner_drop_down_item, null);
        TextView tv_head = (TextView) (row == null ? null : row.findViewById(R.id.tv_sp));
        if (tv_head != null) {
            tv_head.setText(items[position]);
        }
        return row;
    }
}
