/*
 * Shows a car's photos in a grid and lets the user add more from the device gallery. onCreate
 * takes the car id from the launching intent and looks up the matching car in
 * ZalraRiaApp.MyCarMap. That car's image list goes to CarGalleryAdapter together with
 * newPhotoList. Each picked photo is appended to both lists, so the grid shows it at once. The OK
 * action then copies newPhotoList into EditCarActivity.newCarImage and closes the screen.
 */
package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.CarGalleryAdapter;
import com.stfalcon.zalraria.entity.CarImage;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.io.File;
import java.util.ArrayList;

public class EditCarGalleryActivity extends SherlockActivity {

    Context context;
    GridView gridView;
    /**
     * Starts empty so that, when reading the extras throws before assigning, the car lookup below
     * is skipped and the grid opens with the empty carImages list.
     */
    String carId= "";
    CarGalleryAdapter carGalleryAdapter;
    /**
     * Request code for the gallery pick. onActivityResult uses it to recognise the reply from the
     * picker started by the add button.
     */
    private int RESULT_LOAD_PHOTO = 1;
    ArrayList<CarImage> carImages = new ArrayList<CarImage>();
    /**
     * Holds only the photos picked while this screen is open. They reach EditCarActivity only
     * through the OK action.
     */
    ArrayList<CarImage> newPhotoList = new ArrayList<CarImage>();
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_edit_car_gallery);
        NavigationUtils.setNavigationSettings(false, this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        gridView = (GridView) findViewById(R.id.gv_gallery);
        try {
            carId = getIntent().getExtras().getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (carId.length() > 0)
            for (ItemCar itemCar : ZalraRiaApp.MyCarMap) {
                // carId is parsed with Integer.valueOf on every pass of the loop, so a non-numeric
                // id throws out of onCreate.
                if (Integer.valueOf(carId) == itemCar.getId()) {
                    // The image list is taken from the matching car. If several cars match, the
                    // last one wins, and if none matches the grid starts empty.
                    carImages = itemCar.getCarImages();
                }
            }
        // The adapter receives both the full image list and the list of new photos, along with the
        // car id.
        carGalleryAdapter = new CarGalleryAdapter(context, carImages, carId, newPhotoList);
        carGalleryAdapter.notifyDataSetChanged();
        gridView.setAdapter(carGalleryAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.edit_gallery_menu, menu);
        return true;
    }

    // вызывается при нажатии на кнопки actionbar'а
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home : //обрабатываем нажатие на логотип
                finish();
                break;
            case R.id.btn_ok:
                // Photos picked in this session are added to those queued in EditCarActivity's
                // static field. Leaving by the home button skips this hand-over.
                EditCarActivity.newCarImage.addAll(newPhotoList);
                finish();
                break;
            case R.id.btn_add:
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picker's reply comes back to onActivityResult with RESULT_LOAD_PHOTO as its
                // request code.
                startActivityForResult(i, RESULT_LOAD_PHOTO);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_PHOTO) {
            // If the pick gives no data, no row or no path, the exception is caught and printed,
            // and nothing is added. The cursor is closed either way.
            try {
                // When an Image is picked
                // Get the Image from data

                String picturePath = ImageUtils.getPicturePath(this, data.getData());
                // A picked photo is never marked as the cover. Both image addresses point to a
                // file URI built from the local path, and the raw path is also kept in picPath.
                CarImage carImage = new CarImage();
                carImage.setCover(false);
                carImage.setMax(Uri.fromFile(new File(picturePath)).toString());
                carImage.setThumbBig(Uri.fromFile(new File(picturePath)).toString());
                carImage.setPicPath(picturePath);
                // The photo is added to the displayed list first, then the adapter is refreshed so
                // the grid shows it.
                carImages.add(carImage);
                carGalleryAdapter.notifyDataSetChanged();
                gridView.setAdapter(carGalleryAdapter);
                // Also queued in newPhotoList so the OK action can hand it over. This line is
                // skipped when anything above it throws.
                newPhotoList.add(carImage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
