package com.stfalcon.zalraria;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalraria.R;
import com.stfalcon.zalraria.utils.MyLocationListener;

/**
 * Shows one place on the map: a company address ("company" true) or the place of a thread or a
 * message. The coordinates arrive as Strings in "latitude" and "longitude"; without them the map
 * centres on the device position.
 */
public class MapActivity extends SherlockFragmentActivity {

    private static final String LOG_TAG = "zalraria_map_activity";

    private String mLatitude;
    private String mLongitude;
    private boolean isCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.btn_map);

        mLatitude = getIntent().getStringExtra("latitude");
        mLongitude = getIntent().getStringExtra("longitude");
        isCompany = getIntent().getBooleanExtra("company", false);

        // The plain SupportMapFragment: TouchableWrapper (inside MySupportMapFragment) works only
        // in OnMapActivity.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_map, SupportMapFragment.newInstance(), "MAP")
                .commit();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // The fragment transaction from onCreate has run by now. A null map means there is no
            // Google Maps, and the exception ends in the toast below.
            GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setMyLocationEnabled(false);

            LatLng myPosition = new LatLng(MyLocationListener.getInstance().getLatitude(),
                    MyLocationListener.getInstance().getLongitude());
            map.addMarker(new MarkerOptions()
                    .position(myPosition)
                    .title(getString(R.string.my_position))
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_my_position_pin)));

            LatLng target = myPosition;
            if (mLatitude != null && mLongitude != null) {
                target = new LatLng(Double.valueOf(mLatitude), Double.valueOf(mLongitude));
                map.addMarker(new MarkerOptions()
                        .position(target)
                        .title(getString(R.string.position))
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(isCompany
                                ? R.drawable.ic_map_company_pin : R.drawable.ic_map_sos_pin)));
            }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
        } catch (Exception e) {
            e.printStackTrace();
            ZalraRiaApp.showToastMessage(getString(R.string.error_no_gmap), ZalraRiaApp.TOAST_MESSAGE);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
