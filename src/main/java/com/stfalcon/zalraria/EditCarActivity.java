/*
 * Lets the user add a new car or edit an existing one by picking a brand, then a model, then a
 * series from one shared list view, and by writing a description. The brand, model and series
 * lists come from DataService through AsyncTasks, and their results decide which rows are visible
 * and what the shared list shows. When the intent carries a car id, DownloadCarTask fills the form
 * and marks each loaded choice with position -2, so saving sends the stored ids. Saving runs
 * AddNewCarTask, which edits or adds the car. On a non-null reply it uploads each queued image in
 * newCarImage, refreshes ZalraRiaApp.MyCarMap and closes the screen.
 */
package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.entity.CarImage;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EditCarActivity extends SherlockActivity {

    /**
     * Images waiting to be uploaded once the car is saved. The list is public and static, and
     * AddNewCarTask reads it only after the add or edit call returns.
     */
    public static ArrayList<CarImage> newCarImage = new ArrayList<CarImage>();

    /**
     * Holds the most recently created instance. It is set in onCreate and never cleared here.
     */
    private static EditCarActivity self;

    public static EditCarActivity getSelf() {
        return self;
    }

    /**
     * Titles of the current choices. They are used as keys into the ZalraRiaApp id maps when the
     * choice came from a list.
     */
    public String selectBrand, selectModel, selectSeries;
    /**
     * Each position is -1 for no choice, -2 for a value loaded from the existing car, or an index
     * into the array that filled the list, for example 3 for the fourth brand.
     */
    public int selectBrandPosition = -1, selectModelPosition = -1, selectSeriesPosition = -1;

    private View view_galery;
    ImageView iv_car_cover;
    private EditText et_description;

    View view_brand, view_model, view_series, devider;
    ListView lv_select;
    TextView tv_brand, tv_model, tv_series;

    /**
     * Empty means a new car. A non-empty id switches the save to editUserCar, and it is also
     * passed to the gallery screen.
     */
    private String carID = "";
    private String carName = "";
    Context context;
    /**
     * These ids are filled only by DownloadCarTask and are sent as they are when the matching
     * position is -2.
     */
    private String brand_id;
    private String model_id;
    private String series_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        self = this;
        setContentView(R.layout.activity_edit_car);

        NavigationUtils.setNavigationSettings(false, this);

        final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);

        // Refreshes the user's car list on entry with isFinish false, so the screen stays open.
        ZalraRiaApp.executeAsyncTask(new DownloadUserCar(false), new String[]{""});

        iv_car_cover = (ImageView) findViewById(R.id.iv_setting_avatar);

        view_galery = findViewById(R.id.ll_car_photo);
        view_galery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, EditCarGalleryActivity.class);
                // The gallery gets an id only for a car that already exists on the server.
                if (carID.length() > 0)
                    intent.putExtra("id", carID);
                startActivity(intent);
            }
        });

        et_description = (EditText) findViewById(R.id.et_car_description);
        devider = findViewById(R.id.divider_series);

        view_brand = findViewById(R.id.ll_select_brand);
        tv_brand = (TextView) findViewById(R.id.tv_brand_item);
        tv_brand.setText(getString(R.string.select_brand));

        view_model = findViewById(R.id.ll_select_model);
        // The model and series rows stay hidden until a brand, a loaded car or a series fetch
        // makes them visible.
        view_model.setVisibility(View.GONE);
        tv_model = (TextView) findViewById(R.id.tv_model_item);
        tv_model.setText(getString(R.string.select_model));

        view_series = findViewById(R.id.ll_select_series);
        view_series.setVisibility(View.GONE);
        tv_series = (TextView) findViewById(R.id.tv_series_item);
        tv_series.setText(getString(R.string.select_series));

        lv_select = (ListView) findViewById(R.id.list_select);
        // One list view serves brands, models and series. Each row tap swaps its adapter and item
        // listener, so a listener must read from the same array as the adapter it was set with.
        lv_select.setDivider(new ColorDrawable(getResources().getColor(R.color.filter_car_divider)));
        lv_select.setDividerHeight(1);

        // Without extras, both fields stay empty and the screen adds a new car.
        if (getIntent().getExtras() != null) {
            try {
                carID = getIntent().getExtras().getString("carID");
                carName = getIntent().getExtras().getString("carName");
            } catch (Exception e) {
            }
        }
        // An empty name falls back to the generic add-car title.
        if (carName.length() > 0)
            bar.setTitle(carName);
        else
            bar.setTitle(getString(R.string.title_add_car));

        // Loads the stored car only in edit mode, to prefill brand, model, series, cover and
        // description.
        if (carID.length() > 0)
            ZalraRiaApp.executeAsyncTask(new DownloadCarTask(), new String[]{carID});


        try {
            view_brand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The first tap only downloads brands into ZalraRiaApp.BRANDS, and
                    // DownloadCarBrands leaves the list hidden. A later tap finds the cached array
                    // and shows it.
                    if (ZalraRiaApp.BRANDS == null) {
                        ZalraRiaApp.executeAsyncTask(new DownloadCarBrands(), new String[]{""});
                    } else {

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                R.layout.simple_list_item,
                                R.id.text1,
                                ZalraRiaApp.BRANDS);

                        lv_select.setAdapter(adapter);
                        lv_select.setVisibility(View.VISIBLE);
                        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // BRANDS was sorted in place before any adapter used it, so the
                                // tapped position indexes the same title the row shows.
                                String selectItem = ZalraRiaApp.BRANDS[position];
                                tv_brand.setText(selectItem);
                                tv_model.setText(getString(R.string.select_model));
                                tv_series.setText(getString(R.string.select_series));
                                lv_select.setVisibility(View.INVISIBLE);

                                // A new brand invalidates the model and series, so both titles are
                                // dropped and both positions reset to -1 before the models are
                                // fetched.
                                selectBrand = ZalraRiaApp.BRANDS[position];
                                selectModel = null;
                                selectSeries = null;
                                selectBrandPosition = position;
                                selectModelPosition = -1;
                                selectSeriesPosition = -1;

                                if (selectBrandPosition != -1) {
                                    // Model and series rows hide until DownloadCarModel returns a
                                    // non-empty list and shows the model row again.
                                    view_model.setVisibility(View.GONE);
                                    devider.setVisibility(View.GONE);
                                    view_series.setVisibility(View.GONE);
                                    // The brand id is looked up by title in brandsMap and sent as
                                    // text.
                                    ZalraRiaApp.executeAsyncTask(new DownloadCarModel(), new String[]{String.valueOf(ZalraRiaApp.brandsMap.get(selectBrand))});

                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            view_model.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The model row does nothing until a brand is chosen or loaded, that is, while
                    // the position is -1.
                    if (selectBrandPosition != -1) {

                        // Models are fetched here only if none are held yet, for example after a
                        // car was loaded with a brand already set to -2. Held models are set back
                        // on the list, which may show brands or series by now, since the item
                        // listener reads carModelsResult by position.
                        if (carModelsResult == null)
                            ZalraRiaApp.executeAsyncTask(new DownloadCarModel(), new String[]{String.valueOf(ZalraRiaApp.brandsMap.get(selectBrand))});
                        else
                            lv_select.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text1, carModelsResult));

                        // The list is shown even while a download is still running.
                        // DownloadCarModel later sets its adapter without changing visibility.
                        lv_select.setVisibility(View.VISIBLE);
                        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    String selectItem = carModelsResult[position];
                                    tv_model.setText(selectItem);
                                    lv_select.setVisibility(View.INVISIBLE);

                                    selectModelPosition = position;
                                    // A list choice gets a real index here, so the save looks the
                                    // model id up in MyModelMap instead of using model_id.
                                    selectModel = carModelsResult[position];
                                    // A series of the previous model does not fit this one.
                                    tv_series.setText(getString(R.string.select_series));
                                    selectSeries = null;
                                    selectSeriesPosition = -1;

                                    if (selectModelPosition != -1) {

                                        // Series stay hidden until DownloadCarSeries returns at
                                        // least one entry for the new model.
                                        view_series.setVisibility(View.GONE);
                                        devider.setVisibility(View.GONE);

                                        // The model id comes from MyModelMap keyed by the tapped
                                        // title.
                                        ZalraRiaApp.executeAsyncTask(new DownloadCarSeries(), new String[]{String.valueOf(ZalraRiaApp.MyModelMap.get(selectModel))});
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            view_series.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A null carSeriesResult, from no fetch yet or a failed one, makes this tap do
                    // nothing.
                    if (selectModelPosition != -1 && carSeriesResult != null) {

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                R.layout.simple_list_item,
                                R.id.text1,
                                carSeriesResult);

                        lv_select.setAdapter(adapter);
                        lv_select.setVisibility(View.VISIBLE);
                        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    String selectItem = carSeriesResult[position];
                                    tv_series.setText(selectItem);
                                    lv_select.setVisibility(View.INVISIBLE);

                                    selectSeriesPosition = position;
                                    // Setting a real index makes the save use MySeriesMap instead
                                    // of the stored series_id.
                                    selectSeries = carSeriesResult[position];
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.edit_car_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            // Both home and cancel close the screen without saving. Queued images are then cleared
            // by onDestroy.
            case android.R.id.home:
                finish();
                break;

            case R.id.btn_cancel:
                finish();
                break;

            case R.id.btn_ok:

                // A description of 50 or more characters stops the save with a toast. A shorter
                // one, empty included, goes on to AddNewCarTask.
                if (et_description.getText().length() >= 50) {

                    ZalraRiaApp.showToastMessage(getString(R.string.msg_must_lest_50_chr), ZalraRiaApp.TOAST_MESSAGE);
                } else {

                    ZalraRiaApp.executeAsyncTask(new AddNewCarTask(), new String[]{""});
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This list is static and outlives the activity. Clearing it when the screen ends keeps
        // queued images from carrying over to another visit.
        newCarImage.clear();
    }

    /**
     * Fetches one car by id and copies its cover, brand, model, series and description into the
     * form. Any exception while filling the form is printed and ends the fill early, leaving the
     * fields set so far in place.
     */
    private class DownloadCarTask extends AsyncTask<String, Integer, ItemCar> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ItemCar doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // The parameter name is a literal key that DataService receives unchanged.
            hm.put("%carId%", param[0]);
            return DataService.getInstance().getCar(hm);
        }

        @Override
        protected void onPostExecute(ItemCar result) {
            super.onPostExecute(result);
            if (result != null) {

                try {
                    if (result.getCover() != null) {
                        ImageLoader.getInstance().displayImage(result.getCover().getThumb(), iv_car_cover);
                    }

                    // 2. Brand
                    if (result.getBrand() != null) {
                        tv_brand.setText(result.getBrand().getTitle());
                        selectBrand = result.getBrand().getTitle();
                        // -2 makes AddNewCarTask send brand_id instead of looking the title up in
                        // brandsMap.
                        selectBrandPosition = -2;
                        brand_id = String.valueOf(result.getBrand().getId());
                    }

                    // 3. Model
                    if (result.getModel() != null) {
                        tv_model.setText(result.getModel().getTitle());
                        selectModel = result.getModel().getTitle();
                        selectModelPosition = -2;
                        // The row is shown here because no model fetch runs for a loaded car.
                        view_model.setVisibility(View.VISIBLE);
                        model_id = String.valueOf(result.getModel().getId());
                    }

                    // 4. Series

                    if (result.getSeries() != null) {
                        tv_series.setText(result.getSeries().getTitle());
                        selectSeries = result.getSeries().getTitle();
                        selectSeriesPosition = -2;
                        view_series.setVisibility(View.VISIBLE);
                        series_id = String.valueOf(result.getSeries().getId());

                        // Fetching the series for the loaded model fills carSeriesResult, so the
                        // series row can be opened. This call reads getModel(), so it assumes the
                        // car has a model whenever it has a series.
                        ZalraRiaApp.executeAsyncTask(new DownloadCarSeries(), new String[]{String.valueOf(result.getModel().getId())});
                    }

                    //5. Description
                    if (result.getDescription() != null) {
                        et_description.setText(result.getDescription());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Builds the request from the current choices and the description, then calls edit or add
     * depending on carID. Its reply decides the id used for the image uploads.
     */
    private class AddNewCarTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // Position -2 marks a value loaded from the existing car
            if (selectBrandPosition != -1) {
                if(selectBrandPosition == -2)
                hm.put("brand", brand_id);
                else
                    hm.put("brand", ZalraRiaApp.brandsMap.get(selectBrand) );
            }
            if (selectModelPosition != -1) {
                if(selectModelPosition == -2)
                    hm.put("model", model_id);
                    else
                        hm.put("model", ZalraRiaApp.MyModelMap.get(selectModel));
            }
            if (selectSeriesPosition != -1) {
                if(selectSeriesPosition == -2)
                    hm.put("series", series_id);
                else
                    hm.put("series", ZalraRiaApp.MySeriesMap.get(selectSeries));
            }

            // An empty description is not sent, so the request omits that key.
            if (et_description.getText().length() > 0)
                hm.put("description", et_description.getText().toString());

            // For example, carID "17" edits car 17 and an empty carID adds a new car. The string
            // reply goes to onPostExecute.
            return (carID.length() > 0) ? DataService.getInstance().editUserCar(hm, carID) : DataService.getInstance().addUserCar(hm);

        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // A numeric reply, for example "42", is taken as the car's id and used for the
                // uploads. Any other non-null reply keeps the current carID.
                if (ZalraRiaApp.isNumeric(result))
                    carID = result;

                // Each queued image gets its own task. All of them start before the refresh task,
                // and none of them is waited on.
                if (newCarImage.size() > 0)
                    for (CarImage carImage : newCarImage) {
                        ZalraRiaApp.executeAsyncTask(new SendCarImageTask(carImage), new String[]{carID, carImage.getPicPath()});
                    }

                // A null reply skips the uploads and the refresh, so the screen stays open.
                ZalraRiaApp.executeAsyncTask(new DownloadUserCar(true), new String[]{""});
            }
        }
    }

    /**
     * Uploads one image file for a car. Its parameters are the car id and the local picture path.
     */
    private class SendCarImageTask extends AsyncTask<String, Integer, String> {

        CarImage carImage;

        SendCarImageTask(CarImage carImage) {
            this.carImage = carImage;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%userCar%", params[0]);

            // The image's own cover flag goes along with the file.
            return DataService.getInstance().addCarImage(hm, params[1], carImage.isCover());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // "true" means success. Any other text is shown to the user as it is, and a null reply
            // is ignored.
            if (result != null && !result.equals("true"))
                ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Refetches the user's cars into ZalraRiaApp.MyCarMap and can close the screen afterwards.
     */
    private class DownloadUserCar extends AsyncTask<String, Integer, ArrayList<ItemCar>> {

        /**
         * Set to true only after a save, so the screen closes once the refresh returns.
         */
        boolean isFinish = false;

        DownloadUserCar(boolean isFinish) {
            this.isFinish = isFinish;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ItemCar> doInBackground(String... url) {

            HashMap<String, Object> hm = new HashMap<String, Object>();
            // Id "0" is sent with the second argument false. How DataService reads them is not
            // shown here.
            hm.put("%id%", "0");
            return DataService.getInstance().getAllUserCar(hm, false);
        }

        @Override
        protected void onPostExecute(ArrayList<ItemCar> result) {
            super.onPostExecute(result);

            // A null or empty reply keeps the existing MyCarMap. Otherwise its contents are
            // replaced as a whole.
            if (result != null && result.size() > 0) {
                ZalraRiaApp.MyCarMap.clear();
                ZalraRiaApp.MyCarMap.addAll(result);
            }

            // The screen closes even if the refresh failed.
            if (isFinish)
                finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Downloads the brand titles once and caches them app-wide in ZalraRiaApp.BRANDS, so later
     * brand taps skip the request.
     */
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
            if (result != null) {
                try {

                    ZalraRiaApp.BRANDS = result;
                    // Sorting in place before the adapter is built keeps list positions equal to
                    // BRANDS indexes in every item listener.
                    Arrays.sort(ZalraRiaApp.BRANDS);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            R.layout.simple_list_item,
                            R.id.text1,
                            ZalraRiaApp.BRANDS);

                    lv_select.setAdapter(adapter);
                    // The list stays hidden after the download, so the user has to tap the brand
                    // row again to see it.
                    lv_select.setVisibility(View.GONE);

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

                            if (selectBrandPosition != -1) {
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Series titles for the current model. A fetch overwrites it even with null, which also
     * disables the series row.
     */
    String[] carSeriesResult;

    private class DownloadCarSeries extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String[] doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%modelId%", param[0]);
            return DataService.getInstance().getCarSeries(hm);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            carSeriesResult = result;
            // Only a non-empty result shows the series row and divider. An empty one leaves them
            // as they were.
            if (carSeriesResult != null && carSeriesResult.length != 0) {
                view_series.setVisibility(View.VISIBLE);
                devider.setVisibility(View.VISIBLE);

            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Model titles for the chosen brand. Unlike carSeriesResult, it is replaced only by a
     * non-empty fetch, so older models stay after a failure.
     */
    private String[] carModelsResult;

    private class DownloadCarModel extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String[] doInBackground(String... param) {

            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%brandId%", param[0]);
            // The brand id arrives as text, from the brandsMap value passed through
            // String.valueOf.
            return DataService.getInstance().getCarModel(hm);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            // Null or empty results leave the model row hidden when the brand tap hid it.
            if (result != null && result.length != 0) {
                carModelsResult = result;

                view_model.setVisibility(View.VISIBLE);
                devider.setVisibility(View.VISIBLE);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        R.layout.simple_list_item,
                        R.id.text1,
                        carModelsResult);

                // Visibility of the list is not changed here, so after a brand tap the models
                // appear only when the model row is tapped.
                lv_select.setAdapter(adapter);


            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
