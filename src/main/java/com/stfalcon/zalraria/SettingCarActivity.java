/*
 * Hosts the garage settings screen behind an action bar with the up arrow enabled. The car list is
 * rebuilt in onResume, so changes made in EditCarActivity show when the user returns.
 */
package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.SettingCarListAdapter;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.utils.NavigationUtils;

/**
 * Lists the user's cars from ZalraRiaApp.MyCarMap. Tapping a car opens EditCarActivity for it, and
 * the add menu item opens EditCarActivity without extras.
 */
public class SettingCarActivity extends SherlockActivity {
    Context context;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_garage);
        NavigationUtils.setNavigationSettings(false, this);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(R.string.settings_garage);
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter over ZalraRiaApp.MyCarMap is set on every resume rather than once in
        // onCreate. This picks up cars added, changed or removed on other screens.
        SettingCarListAdapter carListAdapter = new SettingCarListAdapter(context, ZalraRiaApp.MyCarMap);
        listView = (ListView) findViewById(R.id.lv_setting_cars);
        listView.setAdapter(carListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent editCar = new Intent(context, EditCarActivity.class);
                // The tapped row is read back from the adapter. Its id is sent as a string under
                // "carID" and its full name under "carName".
                editCar.putExtra("carID", String.valueOf(((ItemCar) adapterView.getItemAtPosition(i)).getId()));
                editCar.putExtra("carName", ((ItemCar) adapterView.getItemAtPosition(i)).getFullName());
                startActivity(editCar);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.setting_car_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.btn_add:
                Intent i = new Intent(this, EditCarActivity.class);
                startActivity(i);
                return true;

            // The up arrow only finishes this activity, returning to the one below it in the back
            // stack.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
