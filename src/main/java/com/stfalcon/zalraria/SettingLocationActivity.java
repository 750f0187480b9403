/*
 * Lets the user pick a point on a Google map, shows a circle of a chosen distance around it, and
 * returns that point to the caller. onCreate reads the incoming coordinates and distance and adds
 * the map fragment. onPostCreate then draws the user's own position, the incoming point if there
 * is one, and the circle, and starts listening for map taps. Map taps, geocoded searches from the
 * popup and distance changes from the dialog all go through updateMarkerPosition or
 * addDistanceCircle, which share mMarker and mCircle. The done button asks MyLocationListener for
 * an address at the marker and puts it in the activity result.
 */
package com.stfalcon.zalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalraria.R;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Activity for setting the location on a map.
 */
public class SettingLocationActivity extends SherlockFragmentActivity implements GetDialog.GenerateCallback {

    private static final String LOG_TAG = "zalraria_setting_loc_activity";

    /**
     * Set in onPostCreate; every marker and circle method uses it, so they must not run before
     * then.
     */
    private GoogleMap mMap;

    private EditText mEtSearch;
    private TextView tv_distance;

    private Dialog dialog;

    private SupportMapFragment mMapFragment;

    /**
     * Radius is a whole number, multiplied by 1000 to give the circle's radius in meters, so 5
     * draws a 5000 m circle.
     */
    private int mDistance;
    private PopupWindow popup;
    /**
     * Holds -1 when the intent has no coordinates; addCompanyMarker treats -1 as "no incoming
     * point".
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * The one selectable marker: the incoming point or the latest tap or search result. The circle
     * is centered on it and the done button reads it.
     */
    private Marker mMarker;
    /**
     * Assigned in onCreate, before any marker that uses it is built.
     */
    private int mMarker_resource;

    private Circle mCircle;

    //need for dialog;
    private GetDialog.GenerateCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        callback = this;
        NavigationUtils.setNavigationSettings(false, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        getExtras();

        // Must be set before onPostCreate, because addCompanyMarker and updateMarkerPosition build
        // their icons from it.
        mMarker_resource = R.drawable.ic_map_company_pin;

        //getting map fragment
        mMapFragment = SupportMapFragment.newInstance();
        // The fragment is added under the tag "MAP" so that onPostCreate can look it up again.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_map, mMapFragment, "MAP")
                .commit();

        addSearchMenu();
    }

    /**
     * The launching intent must carry an extras bundle. Absent keys fall back to -1 for the
     * coordinates and 0 for the distance, and a distance of 0 draws a circle of zero radius.
     */
    private void getExtras() {
        mLatitude = getIntent().getExtras().getDouble("latitude", -1);
        mLongitude = getIntent().getExtras().getDouble("longitude", -1);
        mDistance = getIntent().getExtras().getInt("distance", 0);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // Any exception in this block, whether from reading the location or from setting up
            // the map, shows the no-map toast and closes the activity.
            double _latitude = MyLocationListener.getInstance().getLatitude();
            double _longitude = MyLocationListener.getInstance().getLongitude();

            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // addCompanyMarker must run before addDistanceCircle, because the circle is centered
            // on the mMarker it creates. With no incoming point, no circle is drawn until the
            // first tap.
            addMyPositionMarker(_latitude, _longitude);
            addCompanyMarker(_latitude, _longitude);
            addDistanceCircle();

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    updateMarkerPosition(latLng);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZalraRiaApp.showToastMessage(getString(R.string.error_no_gmap), ZalraRiaApp.TOAST_MESSAGE);
            finish();
        }
    }

    private void updateMarkerPosition(final LatLng latLng) {
        // Only the previous selectable marker is replaced; the own-position marker is never stored
        // and stays on the map.
        if (mMarker != null && mMarker.isVisible()) {
            mMarker.remove();
        }
        // Keeps the current zoom level and only pans to the new point.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));

        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.position))
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(mMarker_resource));
        mMarker = mMap.addMarker(markerOptions);
        // Redraws the circle so it follows the marker to its new position.
        addDistanceCircle();

    }

    private void addMyPositionMarker(double latitude, double longitude) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(getString(R.string.my_position))
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_my_position_pin));
        mMap.addMarker(markerOptions);
        // The built-in my-location layer is turned off, so the custom pin added above is the only
        // position mark.
        mMap.setMyLocationEnabled(false);
    }

    private void addCompanyMarker(double myLatitude, double myLongitude) {
        // Both coordinates must differ from the -1 default. Otherwise the camera centers on the
        // user's own position and no selectable marker exists yet.
        if ((mLatitude != -1) && (mLongitude != -1)) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(mLatitude, mLongitude))
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(mMarker_resource));
            mMarker = mMap.addMarker(markerOptions);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLatitude, myLongitude), 15));
        }
    }

    /**
     * Drops any visible old circle first, so only one circle shows. It does nothing further while
     * mMarker is null.
     */
    private void addDistanceCircle() {
        if (mCircle != null && mCircle.isVisible()) {
            mCircle.remove();
        }
        if (mMarker != null) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(mMarker.getPosition())
                    .radius(mDistance * 1000) // In meters
                    .strokeWidth(getResources().getDimensionPixelSize(R.dimen.map_circle_stroke_width))
                    .strokeColor(Color.parseColor("#c8cc1f1e"))
                    .fillColor(Color.parseColor("#50cc1f1e"));

            mCircle = mMap.addCircle(circleOptions);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.select_location_menu, menu);

        // tv_distance is only set here, and onDialogResult writes the updated distance into it.
        tv_distance = (TextView) menu.findItem(R.id.btn_distance).getActionView().findViewById(R.id.tv_distance);
        tv_distance.setText(String.valueOf(mDistance));
        tv_distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the distance dialog preset to the current value; the chosen value comes
                // back through onDialogResult.
                dialog = GetDialog.getInstance().createDialog(SettingLocationActivity.this, GetDialog.DIALOG_COMPANY_DISTANCE, callback, mDistance);
                dialog.show();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btn_search:

                // popup is created in onCreate, so it already exists when the search button is
                // pressed. The popup sits with Gravity.TOP at the map's on-screen top edge, so it
                // lies over the top of the map.
                if (!popup.isShowing()) {
                    int[] location = new int[2];
                    mMapFragment.getView().getLocationOnScreen(location);
                    popup.showAtLocation(mMapFragment.getView(), Gravity.TOP, 0, location[1]);

                } else {
                    popup.dismiss();
                }
                mEtSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                // listening ENTER pressed
                mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                        // Accepts the keyboard's Done, Search and Go actions, and a hardware Enter
                        // key-down. The event may be null for keyboard actions, hence the null
                        // check.
                        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)
                                || (actionId == EditorInfo.IME_ACTION_GO)
                                || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);

                            // The query text is read before the field is cleared two lines below,
                            // so clearing it does not affect the search.
                            ZalraRiaApp.executeAsyncTask(new SearchClicked(mEtSearch.getText().toString()), "");

                            popup.dismiss();
                            mEtSearch.setText("", TextView.BufferType.EDITABLE);
                            return true;
                        }

                        return false;
                    }
                });

                break;
            case R.id.btn_done:
                // Result code 1 carries lat, lng, loc and distance as strings on the launching
                // intent. With no marker or no address, the result is code 0 with no data.
                if (mMarker != null) {
                    LatLng pos = mMarker.getPosition();

                    String location = removeSpaceOnStart(MyLocationListener.getInstance().getAddress(pos.latitude, pos.longitude));

                    if (location != null) {
                        Intent intent = getIntent();
                        intent.putExtra("lat", String.valueOf(pos.latitude));
                        intent.putExtra("lng", String.valueOf(pos.longitude));
                        intent.putExtra("loc", location);
                        intent.putExtra("distance", String.valueOf(mDistance));
                        setResult(1, intent);
                        finish();
                        // This break skips the fallback setResult(0) below.
                        break;
                    }
                }
                setResult(0);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }


        return result;
    }

    /**
     * Strips every leading space by recursion: "  Kyiv" becomes "Kyiv", "   " becomes "", and null
     * or an empty string comes back unchanged. Other leading whitespace such as tabs is kept.
     */
    public static String removeSpaceOnStart(String _addr) {
        if (_addr != null && _addr.startsWith(" ")) {
            _addr = _addr.substring(1);
            if (_addr.startsWith(" ")) {
                _addr = removeSpaceOnStart(_addr);
            }
        }

        return _addr;
    }

    private void addSearchMenu() {
        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();

        View popupLayout = inflater.inflate(R.layout.popup_map_search, null);

        // The popup is focusable, so its EditText can take keyboard input.
        popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set together with outside-touchable, so a touch outside the
        // popup dismisses it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);

        mEtSearch = (EditText) (popupLayout.findViewById(R.id.map_search));
    }

    @Override
    /**
     * need for Dialog callbacks
     */
    public void onDialogResult(HashMap<String, Object> _result) {
        // A null result means the dialog closed without a value, so it is only dismissed.
        if (_result == null) {
            dialog.dismiss();
            return;
        }

        Integer type = (Integer) _result.get("type");

        // Only the distance dialog type is handled; any other type changes nothing.
        switch (type) {
            case GetDialog.DIALOG_COMPANY_DISTANCE:
                // Updates the label and redraws the circle with the new radius around the current
                // marker.
                mDistance = (Integer) _result.get("value");
                tv_distance.setText(String.valueOf(mDistance));
                addDistanceCircle();
                dialog.dismiss();
                break;
        }
    }

    private class SearchClicked extends AsyncTask<String, Void, Address> {
        private final String toSearch;
        private Address address;

        public SearchClicked(String toSearch) {
            this.toSearch = toSearch;
        }

        @Override
        protected Address doInBackground(String... params) {
            Address _address = null;
            try {
                // Uses only the default language, without the country, for geocoder results.
                Locale locale = new Locale(Locale.getDefault().getLanguage());
                Geocoder geoCoder = new Geocoder(getApplicationContext(), locale);
                // Asks for at most one match, and takes the first.
                List<Address> addresses = geoCoder.getFromLocationName(toSearch, 1);

                if (addresses.size() == 0) {
                    // No match: the null result makes onPostExecute show the not-found toast.
                    return null;
                }

                address = addresses.get(0);
                _address = address;
            } catch (Exception e) {
                // A failed lookup shows the not-found toast from here and returns null.
                ZalraRiaApp.executeAsyncTask(new ZalraRiaApp.ToastMessageTask(), ZalraRiaApp.context.getString(R.string.location_not_faund));
            }

            return _address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            if (address != null) {
                // Runs on the UI thread, so it can move the marker and circle to the found place.
                updateMarkerPosition(new LatLng(address.getLatitude(), address.getLongitude()));
            } else {
                ZalraRiaApp.executeAsyncTask(new ZalraRiaApp.ToastMessageTask(), ZalraRiaApp.context.getString(R.string.location_not_faund));
            }
        }
    }
}
