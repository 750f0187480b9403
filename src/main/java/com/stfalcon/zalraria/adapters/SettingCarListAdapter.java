package com.stfalcon.zalraria.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.services.DataService;

import java.util.ArrayList;
import java.util.HashMap;

/*
* Класс SettingCarListAdapter - адаптер для списка авто с кнопками удаления
* */
public class SettingCarListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private ArrayList<ItemCar> items;

    // Конструктор, принимающий список авто
    public SettingCarListAdapter(Context context, ArrayList<ItemCar> results) {
        // The caller's list itself is held, not a copy, so removals in DeleteUserCarTask also
        // change the caller's list.
        items = results;
        layoutInflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Если новый итем
        if (convertView == null) {
            // Задаем разметку
            convertView = layoutInflater.inflate(R.layout.setting_car_item, null);
            // создаем ViewHolder
            viewHolder = new ViewHolder();
            // Текстовая метка элемента списка
            viewHolder.txt_car = (TextView) (convertView == null ? null : convertView.findViewById(R.id.tv_label_car));
            // кнопка удаления элемента списка
            viewHolder.ib_remove = convertView == null ? null : (ImageButton) convertView.findViewById(R.id.btn_remove);
            // Помещаем viewHolder в convertView
            if (convertView != null) convertView.setTag(viewHolder);
        } else {
            // если не новый итем, берем его из viewHolder'а
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Заполняем текстовую метку
        viewHolder.txt_car.setText(items.get(position).getFullName());

        // Добавляем слушателя нажатий
        viewHolder.ib_remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // удаляем авто через сервис
                ZalraRiaApp.executeAsyncTask(new DeleteUserCarTask(items.get(position)), String.valueOf(items.get(position).getId()));
            }
        });

        // Возвращаем разметку
        return convertView;
    }

    // ViewHolder для итема
    static class ViewHolder {
        TextView txt_car;
        ImageButton ib_remove;
    }

    //------------------------------------------------
    // Обновляем список авто пользователя через сервис
    //------------------------------------------------
    private class DownloadUserCar extends AsyncTask<String, Integer, ArrayList<ItemCar>> {
        @Override
        protected void onPreExecute() {
        }

        // Действие выполняется в фоновом режиме
        @Override
        protected ArrayList<ItemCar> doInBackground(String... url) {
            // Получаем все авто
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", "0");
            return DataService.getInstance().getAllUserCar(hm, false);
        }

        @Override
        protected void onPostExecute(ArrayList<ItemCar> result) {
            super.onPostExecute(result);
            // Добавляем авто в карту
            if (result != null) {
                // Очищаем то, что есть
                ZalraRiaApp.MyCarMap.clear();
                // Clearing and refilling keeps the same MyCarMap collection for everyone holding a
                // reference to it.
                ZalraRiaApp.MyCarMap.addAll(result);
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }

    //------------------------------------------------
    // Удаляем авто
    //------------------------------------------------
    private class DeleteUserCarTask extends AsyncTask<String, Integer, Boolean> {

        ItemCar item;

        DeleteUserCarTask(ItemCar item) {
            // The car of the row whose button was pressed; onPostExecute removes it.
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
        }

        // Действие выполняется в фоновом режиме
        @Override
        protected Boolean doInBackground(String... params) {

            // Параметры метода передаем в карту ключ-значение
            HashMap<String, Object> hashMap = new HashMap<>();
            // params[0] is the car id passed from the click handler.
            hashMap.put("%userCarId%", params[0]);
            return DataService.getInstance().deleteUserCar(hashMap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only true removes the row; null or false leaves the list and MyCarMap untouched.
            if (result != null) {
                if (result) {
                    // удаляем авто из списка
                    items.remove(item);
                    notifyDataSetChanged();
                    // Обновляем список авто пользователя через сервис
                    ZalraRiaApp.executeAsyncTask(new DownloadUserCar(), "");
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }
}
