package com.stfalcon.zalraria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.FloatMath;

import com.zalraria.R;
import com.stfalcon.zalraria.ListGeneralActivity;
import com.stfalcon.zalraria.ZalraRiaApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The class for receive current location 
 */
public class MyLocationListener implements LocationListener {

	/** Availability of location data **/
	public boolean canGetLocation = false;
	/** Whether the GPS provider is enabled **/
	@SuppressWarnings("unused")
	private boolean isGPSEnabled = false;
	/** Whether the network provider is enabled **/
	private boolean isNetworkEnabled = false;
	/** Application context **/
	private final Context mContext;
	/** Location **/
	private Location location; 
	/** The minimum time between location update **/
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5; 
	/** The minimum distance between location update **/
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100;
	/** Last known latitude **/
	private double latitude;
	/** Last known longitude **/
	private double longitude;
	/** One of MyLocationListener **/
	private static MyLocationListener self; 
	/** Locator manager **/
	private LocationManager locationManager;
	
	private static final int return_m = 2; 
	/** Returned distance in kilometers. **/
	public final static int return_km = 1; 
	/** Returned distance in miles. **/
	public final static int return_mile = 3; 

	/** 
	 * Returns an instance of the location listener
	 * @return an instance of the location listener
	 */	
	public static MyLocationListener getInstance(){
		// The single instance is created from the application context on first use. Every call,
		// including the first, then re-reads providers and the last known fix before returning.
		if (self == null)
			self = new MyLocationListener(ZalraRiaApp.context);			
		self.getLocation();
		return self;
	}
	
	/** 
	 * Location
	 * @param context
	 */		
	private MyLocationListener(Context context) {
		mContext = context;
		getLocation();	
		// The settings prompt appears only when the instance is created. Later calls never show
		// it, even if both providers are off by then.
		if(!isGPSEnabled && !isNetworkEnabled)
			showSettingsAlert();		
	}
	
	/** 
	 * This method calculates the distance between two points given their longitude and latitude
	 * @param return_type
	 * @param lat_a
	 * @param lng_a
	 * @param lat_b
	 * @param lng_b
	 * @return distance
	 */		
	public static long howFar(int return_type, double lat_a, double lng_a, double lat_b, double lng_b) {
		double a, b;
		// Dividing degrees by this factor converts them to radians for the float trigonometry
		// below.
		float pk = 57.294003f;
		long km, m, mile;
		
		float lat1, lat2, lng1, lng2;
		
		lat1 = (float) (lat_a / pk);
		lng1 = (float) (lng_a / pk);
		lat2 = (float) (lat_b / pk);
		lng2 = (float) (lng_b / pk);		
		
		// This is the cosine of the central angle between the two points (spherical law of
		// cosines). Float rounding can push it just past 1 for identical or very close points.
		// Math.acos then gives NaN, and Math.round turns that into 0.
		a = (double) (FloatMath.cos(lat1) * FloatMath.cos(lng1)* FloatMath.cos(lat2) * FloatMath.cos(lng2)) +
				(double) (FloatMath.cos(lat1) * FloatMath.sin(lng1) * FloatMath.cos(lat2) * FloatMath.sin(lng2)) +
				(double) (FloatMath.sin(lat1) * FloatMath.sin(lat2)); 
		
		b = Math.acos(a);
		
		// 6366000 is the sphere radius in metres, and b is the angle in radians. Example: b =
		// 0.001 gives m = 6366 and km = 6.
		km = Math.round((6366000.0 * b) / 1000);
		m = Math.round(6366000.0 * b);
		mile = Math.round((6366000.0 * b) / 1000 * 0.621371192);

		if (return_type == return_km) 
			return km;
		else if (return_type == return_m) 
			return m;
		else if (return_type == return_mile)
			return mile;
		// Any return_type that matches none of the constants gives 0.
		return 0;

	}
	
	/** 
	 * Get Location
	 * @return location
	 */		
	Location getLocation() {
				
		// Any failure, such as a missing location permission, is only printed. The previously
		// stored location is then returned.
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
 
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
			if (isGPSEnabled || isNetworkEnabled) {
				// This flag is only ever set to true and is never cleared here.
				this.canGetLocation = true;
				
				Location gps_loc = null;
				
				// Network is read before GPS, so a GPS fix, when present, overwrites the network
				// one.
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					// With no network fix this sets location to null, while latitude and longitude
					// keep their earlier values.
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) { 
						latitude = location.getLatitude();
						longitude = location.getLongitude();
					}
				}
				if (isGPSEnabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					if (gps_loc != null) {

						location = gps_loc;

						if(location != null){
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}					
			}	 		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// May be null when no provider has a last known fix.
		return location;
	}

	/** 
	 * Get Address
	 * @param lat
	 * @param lon
	 * @return adress
	 */		
	public String getAddress(Double lat, Double lon){
		String adress = "null";
	    try {
	    	String adressLanguage = "en";
	    	if(this.canGetLocation()){
	    		Location location = getLocation();
	    		if(location != null){
		    		// A null or zero coordinate counts as "not supplied" and is replaced by the
		    		// current fix.
		    		if(lat == null || lon == null || lat ==0 || lon == 0){
						lat = location.getLatitude();
						lon = location.getLongitude();
		    		}   
	    		}        		
    		}
	    	// First pass: an English geocode only to learn the country code, which picks the
	    	// locale for the second pass.
	    	if(ZalraRiaApp.isInternetEnabled()){
				try {
					Geocoder gcd = new Geocoder(ZalraRiaApp.context, Locale.ENGLISH);		
					Address address = gcd.getFromLocation(lat, lon,1).get(0);
					String local = address.getCountryCode().toLowerCase();
					String[] langMass = ZalraRiaApp.context.getResources().getStringArray(R.array.country);
					// R.array.country and R.array.language are read as parallel arrays. Entry i of
					// one matches entry i of the other.
					for(int i=0;i<langMass.length;i++){
						if(langMass[i].trim().equals(local)){
							adressLanguage = ZalraRiaApp.context.getResources().getStringArray(R.array.language)[i];
							break;
						}
					}
					
				} catch (Exception e) {
					// Any first-pass failure (no result, no country code) returns plain
					// coordinates to 4 decimals, or the satellites text for 0,0.
					return coordinatesText(lat, lon);
				}		
		    	Geocoder localGeocoder = new Geocoder(ZalraRiaApp.context, new Locale(adressLanguage));
	        	// An IOException here reaches the outer catch, which returns the coordinates as
	        	// text, as the other failures do.
	        	final List<Address> addresses = localGeocoder.getFromLocation(lat, lon, 1);
	        	try {
		        	adress = "";
					// getMaxAddressLineIndex is inclusive, hence +1. Lines that equal the text
					// "null" are skipped.
					for(int i=0; i<addresses.get(0).getMaxAddressLineIndex()+1; i++){
						if(!addresses.get(0).getAddressLine(i).equals("null"))
							adress += "  "+addresses.get(0).getAddressLine(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
					adress = coordinatesText(lat, lon);
				}
        	}else{        		
        		// Offline there is no geocoding. Null coordinates give a null result instead of
        		// text.
        		if(lat != null && lon != null){
	        		adress = coordinatesText(lat, lon);
				}else{
					adress = null;
				}				
        	}	        	
	       
		} catch (IOException e) {
			e.printStackTrace();
			adress = coordinatesText(lat, lon);
		}
		return adress;
	}

	/** The coordinates as text to 4 decimals, or the satellites text for 0,0. */
	private String coordinatesText(double lat, double lon) {
		if (lat == 0 && lon == 0) {
			return mContext.getString(R.string.satellites_are_found);
		}
		return mContext.getString(R.string.adress_lat) + String.format("%.4f", lat) + "  :  "+ mContext.getString(R.string.adress_lon)+String.format("%.4f", lon);
	}

	/** 
	 * Stop using GPS listener
	 * Calling this function will stop using GPS in your app
	 * */
	public void stopUsingGPS(){
		if(locationManager != null){			
			// One call unregisters both providers, since both were registered with this same
			// listener.
			locationManager.removeUpdates(MyLocationListener.this);			
		}		
	}
	
	/** 
	 * Get Latitude
	 * @return latitude
	 */		
	public double getLatitude(){
		// Without a fix this returns the last stored value, which is 0.0 before any fix was seen.
		if(location != null){
			latitude = location.getLatitude();
		}
		return latitude;
	}
	
	/** 
	 * Get Longitude
	 * @return longitude
	 */	
	public double getLongitude(){
		if(location != null){
			longitude = location.getLongitude();
		}
		return longitude;
	}
	
	/**
	 * Check GPS enabled
	 * @return boolean
	 */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	
	/**
	 * Function to show settings alert dialog
	 * On pressing Settings button will lauch Settings Options
	 */
	void showSettingsAlert(){
		try {			
			// A dialog needs an activity window, so the static activity is used here. Any failure
			// is only printed.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListGeneralActivity.activity);
	
			alertDialog.setTitle(mContext.getString(R.string.alertMsgGPSTitle));
			alertDialog.setMessage(mContext.getString(R.string.alertMsgGPS));
			alertDialog.setPositiveButton(mContext.getString(R.string.gps_dialog), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					ListGeneralActivity.activity.startActivity(intent);
				}
			});
	
			alertDialog.setNegativeButton(mContext.getString(R.string.cancel_dialog), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pushed updates are ignored. Position changes only when getLocation reads the last known fix
	 * again.
	 */
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
