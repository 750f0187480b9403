/*
 * Backs a filter spinner from a list of strings. The collapsed view stacks a fixed header over the
 * chosen entry, and each drop-down row shows one entry alone. The count and lookup read the list
 * passed to the constructor. That list is kept as the same object, so later changes to it are seen
 * by getCount. Rows are inflated fresh on each call.
 */
package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalraria.R;

import java.util.List;

/*
* Класс SpinnerFilterAdapter - адаптер для спинера с заголовком
* */
public class SpinnerFilterAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final List<String> items;
    private final String header;

    // Конструктор, принимающий контекст, айтем и строки
    public SpinnerFilterAdapter(Context context, List<String> itemList, String header) {
        // Only the layout is passed to the base adapter, so its internal list stays empty and the
        // overrides read items instead.
        super(context, R.layout.spinner_filter_item);
        this.context = context;
        items = itemList;
        this.header = header;
    }

    //Количество элементов
    @Override
    public int getCount() {
        return items.size();
    }

    //ПОлучаем итем
    @Override
    public String getItem(int i) {
        return items.get(i);
    }

    // Выбранный элемент спинера с заголовком
    @Override
    public View getView(final int position, View arg1, ViewGroup arg2) {
        //Создаем инфлейтер
        LayoutInflater inflter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Накладываем макет
        View row = inflter.inflate(R.layout.spinner_filter_item, null);
        // Задаем текстовые метки
        TextView tv_head = (TextView) row.findViewById(R.id.tv_sp_header);
        // These lookups are not null-checked, so the inflated layout must contain both ids.
        TextView tv_text = (TextView) row.findViewById(R.id.tv_sp_item);
        tv_head.setText(header); // заголовок
        tv_text.setText(items.get(position)); // item
        return row;
    }

    // Выводимые элементы выпадающего списка
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        LayoutInflater inflter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflter.inflate(R.layout.spinner_filter_drop_down_item, null);
        // The drop-down layout shows the entry text in the view with the header id.
        TextView tv_head = (TextView) row.findViewById(R.id.tv_sp_header);
        tv_head.setText(items.get(position));
        return row;
    }
}
