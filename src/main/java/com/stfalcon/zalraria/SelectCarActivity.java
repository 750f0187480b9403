/*
 * Lets the user pick a car filter in two tabs: one of their own cars from ZalraRiaApp.MyCarMap, or
 * a brand, model and series chain fetched from DataService. One shared list, lv_select, shows
 * whichever level's choices are open, and each download task fills it and installs that level's
 * click handler. The choices live in public static fields that outlive the activity. The caller
 * gets result code 4 with a "type" extra saying which fields to use, or RESULT_CANCELED on back.
 * Brands are cached in ZalraRiaApp.BRANDS, models are downloaded on every tap of the model row,
 * and series are fetched only for models listed in ZalraRiaApp.MyModelMap.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalraria.R;
import com.stfalcon.zalraria.services.DataService;

import java.util.Arrays;
import java.util.HashMap;

public class SelectCarActivity extends Activity {
    private static final String LOG_TAG = "zalraria_select_car_activity";

    /**
     * These are the values of the "type" extra on the result Intent. The chosen car itself is not
     * put in extras; the caller reads the static fields below.
     */
    public static final int MY_CAR = 1;
    public static final int ALL_CAR = 2;
    public static final int RESET = 3;

    /**
     * Shared selection state. Picking one of the user's cars nulls the three strings. The reset
     * buttons null them and selectMyCarId but keep the positions. Back clears the positions and
     * sets selectMyCarId to an empty string while keeping the strings.
     */
    public static String selectBrand;
    public static String selectModel;
    public static String selectSeries;
    /**
     * -1 means nothing is chosen at that level. The model row downloads only once a brand position
     * is set, and the series row opens only once a model position is set.
     */
    public static int selectBrandPosition = -1;
    public static int selectModelPosition = -1;
    public static int selectSeriesPosition = -1;
    public static String selectMyCarId;

    TextView tv_brand;
    TextView tv_model;
    TextView tv_series;
    ListView lv_myCar;
    ListView lv_select;
    View view_brand;
    View view_model;
    View view_series;
    View devider;
    Context context;


    /**
     * Series names for the chosen model, written by DownloadCarSeries even when the result is
     * null. The series row checks it before opening.
     */
    String[] carSeriesResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_car);
        context = this;
        final TabHost tabs = (TabHost) findViewById(R.id.tabHost_car);
        tabs.setup();
        try{
            tabs.getTabWidget().setDividerDrawable(R.drawable.tab_divider_car);
            // setShowDividers and setDividerPadding exist only from API level 11, so older devices
            // keep only the divider drawable.
            if (Build.VERSION.SDK_INT >= 11) {
                tabs.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
                tabs.getTabWidget().setDividerPadding(10);
            }
        }catch (NullPointerException e){e.printStackTrace();}


        devider = findViewById(R.id.divider_series);
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");

        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.my_car));
        tabs.addTab(spec);
        spec = tabs.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getString(R.string.all_car));
        tabs.addTab(spec);

        tabs.getTabWidget().getChildTabViewAt(0).setBackgroundResource(R.drawable.tabs_car_selector);
        tabs.getTabWidget().getChildTabViewAt(1).setBackgroundResource(R.drawable.tabs_car_selector);

        lv_myCar = (ListView) findViewById(R.id.listMyCars);
        // Names are read from MyCarMap by index 0 to size minus 1, so row i of lv_myCar is the car
        // at index i; the click handler relies on this.
        String[] cars = new String[ZalraRiaApp.MyCarMap.size()];
        for (int i = 0; i < ZalraRiaApp.MyCarMap.size(); i++) {
            cars[i] = ZalraRiaApp.MyCarMap.get(i).getFullName();
        }
        ArrayAdapter<String> myCarAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text1, cars);
        lv_myCar.setAdapter(myCarAdapter);
        lv_myCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Brand, model and series are cleared so that, under MY_CAR, the caller sees only
                // the own-car choice.
                selectMyCarId = String.valueOf(ZalraRiaApp.MyCarMap.get(position).getId());
                Intent intent = getIntent();
                selectBrand = null;
                selectModel = null;
                selectSeries = null;
                intent.putExtra("type", MY_CAR);
                // Result code 4 is used by every confirming exit: the own-car tap, the Select
                // button and both reset buttons.
                setResult(4, intent);
                finish();
            }

        });

        view_brand = findViewById(R.id.ll_select_brand);
        tv_brand = (TextView) findViewById(R.id.tv_brand_item);
        tv_brand.setText(getString(R.string.select_brand));
        view_model = findViewById(R.id.ll_select_model);
        // The model and series rows start hidden and appear only after the level before them is
        // chosen.
        view_model.setVisibility(View.GONE);
        tv_model = (TextView) findViewById(R.id.tv_model_item);
        tv_model.setText(getString(R.string.select_model));
        view_series = findViewById(R.id.ll_select_series);
        view_series.setVisibility(View.GONE);
        tv_series = (TextView) findViewById(R.id.tv_series_item);
        tv_series.setText(getString(R.string.select_series));

        lv_select = (ListView) findViewById(R.id.list_select);
        lv_select.setDivider(new ColorDrawable(getResources().getColor(R.color.filter_car_divider)));
        lv_select.setDividerHeight(1);
        try {
            view_brand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                        // Brands are fetched once and cached in ZalraRiaApp.BRANDS. Later taps
                        // reuse the cache without a network call.
                        if (ZalraRiaApp.BRANDS == null){
                            ZalraRiaApp.executeAsyncTask((new DownloadCarBrands()), new String[]{""});
                        }else {

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text1, ZalraRiaApp.BRANDS);
                            lv_select.setAdapter(adapter);
                            lv_select.setVisibility(View.VISIBLE);

                            lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Choosing a brand clears the model and series values and
                                    // positions and resets their labels, so a model from an
                                    // earlier brand cannot stay selected. The model row then
                                    // becomes visible. DownloadCarBrands installs the same steps
                                    // after the first fetch.
                                    String selectItem = ZalraRiaApp.BRANDS[position];
                                    tv_brand.setText(selectItem);
                                    tv_model.setText(getString(R.string.select_model));
                                    tv_series.setText(getString(R.string.select_series));
                                    lv_select.setVisibility(View.INVISIBLE);
                                    selectBrand = ZalraRiaApp.BRANDS[position];
                                    selectModel = null;
                                    selectSeries = null;
                                    selectBrandPosition = position;
                                    selectModelPosition = -1;
                                    selectSeriesPosition = -1;
                                    view_model.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            view_model.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (selectBrandPosition != -1) {
                        // The brand id comes from ZalraRiaApp.brandsMap, keyed by the selected
                        // brand name, and is sent as text. The model list is downloaded again on
                        // every tap and is not cached.
                        ZalraRiaApp.executeAsyncTask((new DownloadCarModel()), new String[]{String.valueOf(ZalraRiaApp.brandsMap.get(selectBrand))});
                    }

                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            view_series.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // The row opens only when a model is chosen and its series download has
                    // returned. An empty array passes this check, but DownloadCarSeries hides the
                    // row for it.
                    if (selectModelPosition != -1 && carSeriesResult != null) {

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text1, carSeriesResult);
                            lv_select.setAdapter(adapter);
                            lv_select.setVisibility(View.VISIBLE);
                            lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // A position outside carSeriesResult, for example after a
                                    // later download replaced the array, is only logged.
                                    try {
                                        String selectItem = carSeriesResult[position];
                                        tv_series.setText(selectItem);
                                        lv_select.setVisibility(View.INVISIBLE);
                                        selectSeriesPosition = position;
                                        selectSeries = carSeriesResult[position];
                                    }catch (Exception e){e.printStackTrace();}
                                }
                            });

                    }

                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
        Button btn_select_tab = (Button) findViewById(R.id.btn_select);

        btn_select_tab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = getIntent();
                // Select reports ALL_CAR whenever a brand is chosen, even if model or series are
                // still null. With no brand chosen, it reports RESET.
                if (selectBrand != null){
                    intent.putExtra("type", ALL_CAR);
                }else {
                    intent.putExtra("type", RESET);
                }
                setResult(4, intent);
                finish();
            }
        });
        Button btn_reset_tab1 = (Button) findViewById(R.id.btn_cancel_tab1);
        Button btn_reset_tab2 = (Button) findViewById(R.id.btn_cancel_tab2);

        // The Cancel buttons on both tabs share this listener.
        View.OnClickListener onReset = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = getIntent();
                intent.putExtra("type", RESET);
                setResult(4, intent);
                selectBrand = null;
                selectMyCarId = null;
                selectModel = null;
                selectSeries = null;
                finish();
            }
        };
       btn_reset_tab1.setOnClickListener(onReset);
       btn_reset_tab2.setOnClickListener(onReset);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open choice list; only a second back cancels the screen.
        if(lv_select.getVisibility()== View.VISIBLE){
            lv_select.setVisibility(View.GONE);
        } else {
                setResult(RESULT_CANCELED);
            selectBrandPosition = -1;
            selectSeriesPosition = -1;
            selectModelPosition = -1;
            selectMyCarId = "";
            finish();
            super.onBackPressed();
        }
    }

    private class DownloadCarBrands extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... url) {
            return DataService.getInstance().getCarBrands(false);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
           try {
               // A null result leaves BRANDS null, so the next tap on the brand row tries the
               // download again. The array is sorted in place before it backs the adapter, so row
               // positions and BRANDS indexes match for the click handler.
               if (result != null) {
                   ZalraRiaApp.BRANDS = result;
                // Sorting array by name
                   Arrays.sort(ZalraRiaApp.BRANDS);

                   ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text1, ZalraRiaApp.BRANDS);
                   lv_select.setAdapter(adapter);
                   lv_select.setVisibility(View.VISIBLE);

                   lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                       @Override
                       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                           String selectItem = ZalraRiaApp.BRANDS[position];
                           tv_brand.setText(selectItem);
                           tv_model.setText(getString(R.string.select_model));
                           tv_series.setText(getString(R.string.select_series));
                           lv_select.setVisibility(View.INVISIBLE);
                           selectBrand = ZalraRiaApp.BRANDS[position];
                           selectModel = null;
                           selectSeries = null;
                           selectBrandPosition = position;
                           selectModelPosition = -1;
                           selectSeriesPosition = -1;
                           view_model.setVisibility(View.VISIBLE);
                       }
                   });
               }
           }catch (Exception e){e.printStackTrace();}

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }
    }

    private class DownloadCarModel extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // DataService gets the brand id under the "%brandId%" key.
            hm.put("%brandId%", param[0]);
            return DataService.getInstance().getCarModel(hm);
        }

        @Override
        protected void onPostExecute(final String[] result) {
            super.onPostExecute(result);
            // A null result changes nothing. An empty array hides the model row, so a brand with
            // no models goes no further.
            if (result != null) {
                if (result.length != 0) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text1, result);
                    lv_select.setAdapter(adapter);
                    lv_select.setVisibility(View.VISIBLE);
                    lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The handler indexes the result array it was created with, so
                            // positions match the models shown at that time.
                            String selectItem = result[position];
                            tv_model.setText(selectItem);
                            selectModelPosition = position;
                            selectModel = result[position];
                            selectSeries = null;
                            lv_select.setVisibility(View.INVISIBLE);
                            tv_series.setText(getString(R.string.select_series));
                            // Series are fetched only for models found in MyModelMap, and the
                            // mapped value is passed as the model id. The series row and divider
                            // stay hidden while that download runs.
                            if(ZalraRiaApp.MyModelMap.containsKey(selectModel)){
                                view_series.setVisibility(View.INVISIBLE);
                                devider.setVisibility(View.INVISIBLE);
                                ZalraRiaApp.executeAsyncTask((new DownloadCarSeries()), new String[]{ZalraRiaApp.MyModelMap.get(selectModel)});
                            }
                        }

                    });
                } else {
                    view_model.setVisibility(View.GONE);
                }
            }


        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }
    }

    private class DownloadCarSeries extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... param) { HashMap<String, Object> hm = new HashMap<String, Object>();
            // DataService gets the model id under the "%modelId%" key.
            hm.put("%modelId%", param[0]);
            return DataService.getInstance().getCarSeries(hm);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            carSeriesResult = result;
            // The row and divider show only for a non-empty result; otherwise they stay hidden and
            // the series row cannot be tapped.
            if (result != null && result.length != 0) {
                view_series.setVisibility(View.VISIBLE);
                devider.setVisibility(View.VISIBLE);
            }else{
                view_series.setVisibility(View.INVISIBLE);
                devider.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }
    }
}
