/*
 * Shows a Google map of SOS messages and companies, clustered with Clusterkraf, and opens popups
 * with details of the point or cluster the user taps. onCreate builds the search and filter
 * popups. onPostCreate fetches the map from the fragment tagged MAP, places the position markers
 * and calls updateMap. updateMap writes the camera centre, zoom and target marker into public
 * static fields and asks MapPointsProvider for points filtered by check_sos and check_company. A
 * list handed to onRandomMarkersGenerated is stored in inputPoints and pushed into Clusterkraf
 * through initMap, and every camera change makes the same request again. Marker taps start
 * AsyncTasks that fetch details through DataService, and their onPostExecute fills views held in
 * fields, so those fields must be replaced before each task starts.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.slidingmenu.lib.SlidingMenu;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.adapters.ItemListCompanyAdapter;
import com.stfalcon.zalraria.adapters.MapListMessagesAdapter;
import com.stfalcon.zalraria.adapters.OnMapItemListAdapter;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.entity.MarkerData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.MapMarkerOptionsChooser;
import com.stfalcon.zalraria.utils.MapOnMarkerClickDownstreamListener;
import com.stfalcon.zalraria.utils.MapPointsProvider;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.stfalcon.zalraria.utils.NavigationUtils;
import com.stfalcon.zalraria.views.MySupportMapFragment;
import com.stfalcon.zalraria.views.TouchableWrapper;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own point callback, clustering listener and touch-wrapper listener, so point
 * lists, clustering events and gesture notifications all return to this one instance and its
 * fields.
 */
public class OnMapActivity extends SlidingFragmentActivity implements
		MapPointsProvider.GenerateCallback, Clusterkraf.ProcessingListener,
		TouchableWrapper.UpdateMapAfterUserInterection {
	private static final String LOG_TAG = "zalraria_on_map_activity";
	/**
	 * Holds this activity as the GenerateCallback so the anonymous camera listener in initMap can
	 * hand it to MapPointsProvider.
	 */
	private MapPointsProvider.GenerateCallback mCallback;

	private Options options;
	private Clusterkraf clusterkraf;
	private FrameLayout mapArea;
	/**
	 * Latest point list from onRandomMarkersGenerated; it is null until the first list arrives,
	 * and while it is null every cluster refresh returns without doing anything.
	 */
	private ArrayList<InputPoint> inputPoints;
	/**
	 * When non-null, the next cluster refresh moves the camera here once and then clears it, so
	 * later refreshes keep the camera where the user left it.
	 */
	private CameraPosition restoreCameraPosition;
	private GoogleMap map;
	private EditText mapSearch;
	private View popupSOS, popupOneSos;
	private PopupWindow popup, popup_filter, popup_message;
	private View popupCompany;
	/**
	 * Written by updateMap on each refresh: lat and lng hold the camera centre, and targetLat and
	 * targetLng hold the marker_position point. They are static, so code without a reference to
	 * this activity can read them.
	 */
	public static Double lat, lng, targetLat,targetLng;
	public static float zoom;
	private CheckBox checkBox_sos, checkBox_company;
	private MenuItem btn_filter;
	/**
	 * Tracks whether the filter popup is open; the map-click handler, the search item and the
	 * submit button reset it when they dismiss that popup.
	 */
	private boolean isFilterShow = false;
	/**
	 * Filter flags passed to MapPointsProvider. Both start true, and when both are false
	 * initClusterkraf empties the map even if points arrive.
	 */
	private boolean check_sos = true;
	private boolean check_company = true;
	private Activity activity;
	private ListView list;
	private Context context;
	/**
	 * Lists for the cluster popup now shown; each cluster window replaces them with a new list,
	 * and the download tasks compare their captured list with these fields to tell whether their
	 * cluster is still current.
	 */
	private ArrayList<ItemMessage> clasterMessages;
	private ArrayList<ItemList> clasterCompany;
	/**
	 * marker_position is the point whose coordinates updateMap publishes as the target, so it must
	 * exist before updateMap first runs.
	 */
	private Marker marker_my_position, marker_position;
	/**
	 * Taken from the same MAP fragment as map; the user-position and target markers are added
	 * through it.
	 */
	private GoogleMap positionMap;
	private MySupportMapFragment mapFragment;
	private OnMapActivity self;
	private HashMap<String, String> MarkersIDs;

	/**
	 * Builds the popups and their listeners and commits the map fragment; the map itself is read
	 * later, in onPostCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		context = this;
		activity = this;
		MarkersIDs = new HashMap<String, String>();
		NavigationUtils.setNavigationSettings(true, this);
		createMenu();
		// Limits sliding-menu drags to the screen margin, so swipes across the map pan the map
		// instead of opening the menu.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		mCallback = this;
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(R.string.btn_map);
		self = this;
		mapFragment = new MySupportMapFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.frame_map, mapFragment, "MAP").commit();
		mapArea = (FrameLayout) findViewById(R.id.frame_map);

		View popupLayout = getLayoutInflater().inflate(
				R.layout.popup_map_search, null);
		// The search popup is focusable so its EditText can take keyboard input; setting a
		// background drawable lets touches outside dismiss it.
		popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		ImageButton myPosition = (ImageButton) popupLayout
				.findViewById(R.id.my_position);
		mapSearch = (EditText) popupLayout.findViewById(R.id.map_search);

		myPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both markers are replaced here, which needs both fields set already;
				// onPostCreate sets them before the user can open this popup.
				if (marker_my_position.isVisible())
					marker_my_position.remove();
				if (marker_position.isVisible())
					marker_position.remove();
				MarkerOptions options = new MarkerOptions()
						.position(
								new LatLng(MyLocationListener.getInstance()
										.getLatitude(), MyLocationListener
										.getInstance().getLongitude()))
						.title(getString(R.string.my_position))
						.draggable(false)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_my_position_pin));
				marker_my_position = positionMap.addMarker(options);
				
					// The same MarkerOptions is reused with the plain position pin, so
					// marker_position lands on the current location and becomes the new target
					// that updateMap publishes.
					options.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_map_position_pin));
					options.title(getString(R.string.my_position));
					marker_position = positionMap.addMarker(options);
					positionMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(MyLocationListener
									.getInstance().getLatitude(),
									MyLocationListener.getInstance()
											.getLongitude()), 16));
				// Runs after marker_position is replaced, because updateMap reads that marker's
				// position.
				updateMap();
				popup.dismiss();
			}
		});

		popupSOS = getLayoutInflater().inflate(R.layout.popup_sos, null);
		popupOneSos = getLayoutInflater().inflate(R.layout.map_view, null);
		popupCompany = getLayoutInflater().inflate(R.layout.map_company_view, null);
		list = (ListView) popupSOS.findViewById(R.id.alert_list);
		list.setDivider(new ColorDrawable(getResources().getColor(
				R.color.list_devider_color)));
		list.setDividerHeight(1);
		View popupLayoutFilter = getLayoutInflater().inflate(
				R.layout.popup_filter_on_map, null);
		// Unlike the search popup, the filter popup is not focusable, since it only holds
		// checkboxes and a button.
		popup_filter = new PopupWindow(popupLayoutFilter,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup_filter.setBackgroundDrawable(new BitmapDrawable());
		popup_filter.setOutsideTouchable(true);
		popup_filter.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		Button btnFilter = (Button) popupLayoutFilter
				.findViewById(R.id.btn_filter_submit);
		checkBox_sos = (CheckBox) popupLayoutFilter
				.findViewById(R.id.checkBox_sos);
		checkBox_company = (CheckBox) popupLayoutFilter
				.findViewById(R.id.checkBox_company);
		RelativeLayout filterMessage = (RelativeLayout) popupLayoutFilter
				.findViewById(R.id.message);
		filterMessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// performClick toggles the checkbox first, so the flag read next is the new state;
				// the change reaches the map only when the submit button calls updateMap.
				checkBox_sos.performClick();
				check_sos = checkBox_sos.isChecked();
			}
		});
		RelativeLayout filterCompany = (RelativeLayout) popupLayoutFilter
				.findViewById(R.id.company);
		filterCompany.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkBox_company.performClick();
				check_company = checkBox_company.isChecked();
			}
		});

		btnFilter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup_filter.dismiss();
				isFilterShow = false;
				// The plain icon shows that nothing is filtered out, and the active icon shows
				// that at least one type is hidden; btn_filter is set in onCreateOptionsMenu.
				if (check_company && check_sos) {
					btn_filter.setIcon(R.drawable.ic_menu_filter);
				} else {
					btn_filter.setIcon(R.drawable.ic_menu_filter_active);
				}
				updateMap();
				map.stopAnimation();
			}
		});

		options = new Options();

	}

	/**
	 * Any exception here, including a NullPointerException when the fragment returns no map, shows
	 * error_no_gmap and finishes the activity.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		try {
			positionMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentByTag("MAP")).getMap();
			positionMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// Sets the map field, which the next line needs; at this point inputPoints is still
			// null, so no clustering happens yet.
			initMap();
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			setMyPosition();
			MarkerOptions options = new MarkerOptions()
					.position(
							new LatLng(MyLocationListener.getInstance()
									.getLatitude(), MyLocationListener
									.getInstance().getLongitude()))
					.draggable(false)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_map_position_pin))
					.title(getString(R.string.position));

			// marker_position must be set before updateMap below, which reads its position.
			marker_position = positionMap.addMarker(options);
			positionMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(MyLocationListener.getInstance().getLatitude(),
							MyLocationListener.getInstance().getLongitude()),
					16));

			map.setMyLocationEnabled(false);
			updateMap();
			// map is set now, so this call takes the refresh branch, which returns early until a
			// point list has arrived.
			initMap();
			// A tap moves the target marker to the tapped point, centres the camera there at the
			// current zoom and requests points for the new target.
			map.setOnMapClickListener(new OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					mapArea.requestFocus();
					popup.dismiss();
					popup_filter.dismiss();
					isFilterShow = false;
					if (marker_position.isVisible())
						marker_position.remove();

					map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							map.getCameraPosition().zoom));
					MarkerOptions options = new MarkerOptions()
							.position(latLng)
							.title(getString(R.string.position))
							.draggable(false)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_map_position_pin));
					marker_position = positionMap.addMarker(options);
					updateMap();

				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			ZalraRiaApp.showToastMessage(getString(R.string.error_no_gmap),
					ZalraRiaApp.TOAST_MESSAGE);
			finish();
		}
	}

	/**
	 * The first successful call stores the map, limits its gestures and installs the camera
	 * listener; once map is set, each call only refreshes the clusters.
	 */
	private void initMap() {
		if (map == null) {
			SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentByTag("MAP"));
			if (mapFragment != null) {
				map = mapFragment.getMap();

				if (map != null) {
					UiSettings uiSettings = map.getUiSettings();

					// All gestures are turned off and then only scroll and zoom are turned back
					// on, so rotation and tilt stay off.
					uiSettings.setAllGesturesEnabled(false);

					uiSettings.setScrollGesturesEnabled(true);
					uiSettings.setZoomGesturesEnabled(true);

					// On each camera change the current points are reclustered and new points are
					// requested for the moved camera; the trailing initMap takes the refresh
					// branch and reclusters once more.
					map.setOnCameraChangeListener(new OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition arg0) {


							moveMapCameraToBoundsAndInitClusterkraf();
							MapPointsProvider.getInstance().generate(mCallback,
									check_sos, check_company);
							initMap();
						}
					});

				}
			}
		} else {
			moveMapCameraToBoundsAndInitClusterkraf();
		}

	}

	private void moveMapCameraToBoundsAndInitClusterkraf() {

		// Nothing is done until map, options and a point list all exist.
		if (map == null || options == null || inputPoints == null) {
			return;
		}

		try {
			if (restoreCameraPosition != null) {
				map.moveCamera(CameraUpdateFactory
						.newCameraPosition(restoreCameraPosition));
				restoreCameraPosition = null;
			}
			// An IllegalStateException from the camera move or the clustering is ignored, and this
			// refresh is skipped.
			initClusterkraf();
		} catch (IllegalStateException e) {
		}
	}

	private void initClusterkraf() {
		if (map == null || inputPoints == null) {
			return;
		}

		if (inputPoints.size() > 0) {
			// Options are built on every call but reach Clusterkraf only through the constructor
			// on the first call; later lists replace the points through clear and addAll.
			com.twotoasters.clusterkraf.Options clusterkrafOptions = new com.twotoasters.clusterkraf.Options();
			applyDemoOptionsToClusterkrafOptions(clusterkrafOptions);

			if (clusterkraf == null) {
				clusterkraf = new Clusterkraf(map, clusterkrafOptions,
						inputPoints);
			} else {
				clusterkraf.clear();
				clusterkraf.addAll(inputPoints);
			}
			// With both filters off the map is emptied even though the list has points.
			if (!check_sos && !check_company)
				clusterkraf.clear();
		}
		// When the new point list is empty, existing markers are cleared.
		if (map != null && inputPoints != null && inputPoints.size() == 0
				&& clusterkraf != null) {
			clusterkraf.clear();
		}
	}

	private void applyDemoOptionsToClusterkrafOptions(
			com.twotoasters.clusterkraf.Options clusterkrafOptions) {
		clusterkrafOptions.setTransitionDuration(options.transitionDuration);

		Interpolator interpolator = null;
		try {
			// The interpolator is created by reflection from the stored class name; if that fails,
			// the stack trace is printed and a null interpolator is passed on.
			interpolator = (Interpolator) Class.forName(
					options.transitionInterpolator).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		clusterkrafOptions.setTransitionInterpolator(interpolator);

		clusterkrafOptions
				.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());

		clusterkrafOptions.setZoomToBoundsAnimationDuration(options.zoomToBoundsAnimationDuration);
		clusterkrafOptions.setShowInfoWindowAnimationDuration(options.showInfoWindowAnimationDuration);
		clusterkrafOptions.setExpandBoundsFactor(options.expandBoundsFactor);

		clusterkrafOptions
				.setSinglePointClickBehavior(options.singlePointClickBehavior);
		clusterkrafOptions
				.setClusterClickBehavior(options.clusterClickBehavior);
		clusterkrafOptions.setClusterInfoWindowClickBehavior(null);

		// Zoom-to-bounds padding equals the intrinsic height, in pixels, of the group marker icon.
		clusterkrafOptions
				.setZoomToBoundsPadding(getResources()
						.getDrawable(R.drawable.ic_map_group)
						.getIntrinsicHeight());

		clusterkrafOptions
				.setMarkerOptionsChooser(new MapMarkerOptionsChooser(this));
		// A single SOS or company point opens a detail popup. A cluster opens a list popup only at
		// zoom 18 or more. In every other case, or when an exception is caught, the handler
		// returns false and does not consume the tap.
		clusterkrafOptions
				.setOnMarkerClickDownstreamListener(new MapOnMarkerClickDownstreamListener(
						this) {
					@Override
					public boolean onMarkerClick(Marker marker,
							ClusterPoint clusterPoint) {
						
						if (context != null && marker != null) {
							if (clusterPoint != null
									&& clusterPoint.size() == 1) {
								// Tags are MarkerData objects; type 0 marks an SOS thread whose
								// label is its id, and type 1 a company whose label is its slug.
								final MarkerData markerData = (MarkerData) clusterPoint
										.getPointAtOffset(0).getTag();

								// type 0 is an SOS message, type 1 is a company
								if (markerData.getType() == 0) {
									// A fresh view goes into popupOneSos before DownloadMarker
									// starts, because that task's onPostExecute fills whatever
									// view the field holds when it finishes.
									popupOneSos = getLayoutInflater().inflate(
											R.layout.map_view, null);

									popup_message = new PopupWindow(
											popupOneSos,
											getResources()
													.getDimensionPixelSize(
															R.dimen.map_message_width),
											ViewGroup.LayoutParams.WRAP_CONTENT,
											true);
									popup_message
											.setBackgroundDrawable(new BitmapDrawable());

									DisplayMetrics displaymetrics = new DisplayMetrics();
									getWindowManager().getDefaultDisplay()
											.getMetrics(displaymetrics);
									int height = displaymetrics.heightPixels;

									// Example: on a screen 1920 px tall the popup sits 1920 / 2 -
									// 15 = 945 px above the bottom edge.
									popup_message
											.showAtLocation(mapArea,
													Gravity.BOTTOM,
													0, height / 2 - 15);

									// The marker's distance string goes to the constructor and its
									// label goes to doInBackground as the thread id.
									ZalraRiaApp.executeAsyncTask(
											new DownloadMarker(markerData
													.getDistance()),
											markerData.getLabel());
									popupOneSos
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															context,
															TopicActivity.class);
													// The label must parse as an integer, or
													// Integer.valueOf throws when the popup is clicked.
													intent.putExtra(
															"id",
															Integer.valueOf(markerData
																	.getLabel()));
													intent.putExtra("type",
															"sos");
													startActivity(intent);
												}
											});
									// Centres the camera on the tapped marker without changing the
									// zoom.
									map.moveCamera(CameraUpdateFactory
											.newLatLng(new LatLng(marker
													.getPosition().latitude,
													marker.getPosition().longitude)));
									return true;
								} else if (markerData.getType() == 1) {

									// Same sequence as the SOS branch; popupCompany is replaced
									// before DownloadCompany starts, because that task fills the
									// view the field holds.
									popupCompany = getLayoutInflater().inflate(
											R.layout.map_company_view, null);

									popup_message = new PopupWindow(
											popupCompany,
											getResources()
													.getDimensionPixelSize(
															R.dimen.map_message_width),
											ViewGroup.LayoutParams.WRAP_CONTENT,
											true);
									popup_message
											.setBackgroundDrawable(new BitmapDrawable());

									DisplayMetrics displaymetrics = new DisplayMetrics();
									getWindowManager().getDefaultDisplay()
											.getMetrics(displaymetrics);
									int height = displaymetrics.heightPixels;

									popup_message
											.showAtLocation(mapArea,
													Gravity.BOTTOM,
													0, height / 2 - 15);

									String slug = markerData.getLabel();
									ZalraRiaApp.executeAsyncTask(
											new DownloadCompany(), slug);
									popupCompany
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															context,
															ProfileCompanyActivity.class);
													intent.putExtra(
															"slug",
															String.valueOf(markerData
																	.getLabel()));
													startActivity(intent);
												}
											});

									map.moveCamera((CameraUpdateFactory
											.newLatLng(new LatLng(marker
													.getPosition().latitude,
													marker.getPosition().longitude))));
									return true;
								}
							}
							try {
								if (clusterPoint != null
										&& clusterPoint.size() > 1) {
									// is_sos stays true only if no point has type 1, and
									// is_company only if no point has type 0. Example: types 0, 0,
									// 1 clear both flags, which selects the mixed window.
									boolean is_sos = true;
									boolean is_company = true;
									for (int i = 0; i < clusterPoint.size(); i++) {

										if (((MarkerData) clusterPoint
												.getPointAtOffset(i).getTag())
												.getType() == 1) {
											is_sos = false;
										}
										if (((MarkerData) clusterPoint
												.getPointAtOffset(i).getTag())
												.getType() == 0) {
											is_company = false;
										}
									}

									// Below zoom 18 no branch matches and the method returns
									// false. A cluster whose points have neither type 0 nor type 1
									// leaves both flags true and also falls through.
									if (18.0F <= map.getCameraPosition().zoom
											&& is_sos && !is_company) {
										createWindow(clusterPoint);
										return true;
									}

									else if (18.0F <= map
											.getCameraPosition().zoom
											&& !is_sos && is_company) {

										createWindowCompany(clusterPoint);
										return true;
									}

									else if (18.0F <= map
											.getCameraPosition().zoom
											&& !is_sos && !is_company) {

										createWindowSosAndCompany(clusterPoint);
										return true;
									}

								}
							} catch (Exception e) {
							}

						}

						return false;
					}
				});
	}

	private int getPixelDistanceToJoinCluster() {
		
		// Example: 40 dips at density 2.0 gives 80 px, and at 1.5 gives 60 px.
		int radiusDips = options.dipDistanceToJoinCluster;

		return convertDeviceIndependentPixelsToPixels(radiusDips);
	}

	private int convertDeviceIndependentPixelsToPixels(int dips) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Rounds density times dips, so 40 dips at density 0.75 gives exactly 30 px.
		return Math.round(displayMetrics.density * dips);
	}

	/** claster popup sos */
	protected void createWindow(final ClusterPoint marker) {

		// The new list must exist before the tasks are created, because each
		// DownloadClusterSOSTask captures clasterMessages in its constructor.
		clasterMessages = new ArrayList<ItemMessage>();

		((ProgressBar) popupSOS.findViewById(R.id.progressBarCluster))
				.setVisibility(View.VISIBLE);

		for (int i = 0; i < marker.size(); i++) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			MarkerData markerData = (MarkerData) marker.getPointAtOffset(i)
					.getTag();
			hm.put("%id%", String.valueOf(markerData.getLabel()));
			// One task per point receives the point's label and the cluster size as a string; the
			// task whose result brings the list to that size rebuilds the adapter.
			ZalraRiaApp.executeAsyncTask(new DownloadClusterSOSTask(),
					markerData.getLabel(), String.valueOf(marker.size()));
		}

		// popupSOS is one view shared by all three cluster windows; each call wraps it in a new
		// PopupWindow and shows it at the bottom.
		popup_message = new PopupWindow(popupSOS,
				getResources().getDimensionPixelSize(R.dimen.map_message_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup_message.setBackgroundDrawable(new BitmapDrawable());

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		popup_message.showAtLocation(mapArea, Gravity.BOTTOM, 0, 0);
		
		// The adapter shows the still-empty list until the downloads complete.
		MapListMessagesAdapter adapter = new MapListMessagesAdapter(
				activity, clasterMessages, true);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				Intent intent = new Intent(context, TopicActivity.class);
				// Rows follow the order in which downloads finished, so the id is read from the
				// row's own message and not from the cluster point at pos.
				intent.putExtra("id", clasterMessages.get(pos).getId());
				intent.putExtra("type", "sos");
				startActivity(intent);
			}
		});

		LatLng positionClaster = marker.getMapPosition();

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				positionClaster.latitude, positionClaster.longitude), 18));
		// After the first move the cluster sits at the centre. The latitude at screen row
		// map_cluster_offset then becomes the centre, which pushes the cluster down. Example: on a
		// 1000 px map with an offset of 200, the cluster moves from y 500 to y 800.
		LatLng lat = map.getProjection().fromScreenLocation(
				new Point(0, getResources().getDimensionPixelSize(
						R.dimen.map_cluster_offset)));
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat.latitude,
				positionClaster.longitude)));
	}

	/** claster popup company */
	protected void createWindowCompany(final ClusterPoint marker) {

		// Replaced before the tasks start, because each DownloadClusterCompanyTask captures
		// clasterCompany when it is created.
		clasterCompany = new ArrayList<ItemList>();

		ProgressBar uploadProgress = (ProgressBar) popupSOS
				.findViewById(R.id.progressBarCluster);
		uploadProgress.setVisibility(View.VISIBLE);

		for (int i = 0; i < marker.size(); i++) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			MarkerData markerData = (MarkerData) marker.getPointAtOffset(i)
					.getTag();
			hm.put("%id%", String.valueOf(markerData.getLabel()));
			// One profile download per point, each told the cluster size, so the task that
			// completes the list swaps in the filled adapter.
			ZalraRiaApp.executeAsyncTask(new DownloadClusterCompanyTask(),
					markerData.getLabel(), String.valueOf(marker.size()));

		}

		popup_message = new PopupWindow(popupSOS,
				getResources().getDimensionPixelSize(R.dimen.map_message_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup_message.setBackgroundDrawable(new BitmapDrawable());

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = getResources().getDimensionPixelSize(R.dimen.message_window_height);
		popup_message.showAtLocation(mapArea, Gravity.BOTTOM, 0, 0);

		ItemListCompanyAdapter adapter = new ItemListCompanyAdapter(
				activity, clasterCompany, true, false);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				Intent intent = new Intent(context,
						ProfileCompanyActivity.class);
				// Rows stand in the order the downloads finished, so the row's own company is opened.
				intent.putExtra("slug", ((CompanyProfileData) clasterCompany.get(pos)).getSlug());

				startActivity(intent);
			}
		});

		LatLng positionClaster = marker.getMapPosition();

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				positionClaster.latitude, positionClaster.longitude), 18));
		LatLng lat = map.getProjection().fromScreenLocation(
				new Point(0, getResources().getDimensionPixelSize(
						R.dimen.map_cluster_offset)));
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat.latitude,
				positionClaster.longitude)));
	}

	/** claster popup SOS and company */
	protected void createWindowSosAndCompany(final ClusterPoint marker) {

		// An empty local list fills the view until DownloadClusterSosAndCompany sets an adapter
		// over its own result list.
		final ArrayList<ItemList> clasterItem = new ArrayList<ItemList>();

		ProgressBar uploadProgress = (ProgressBar) popupSOS
				.findViewById(R.id.progressBarCluster);
		uploadProgress.setVisibility(View.VISIBLE);
		// Tags are collected in offset order, and the single task downloads them in that order.
		MarkerData[] markerDatas = new MarkerData[marker.size()];
		for (int i = 0; i < marker.size(); i++) {

			markerDatas[i] = (MarkerData) marker.getPointAtOffset(i).getTag();

		}
		ZalraRiaApp.executeAsyncTask(new DownloadClusterSosAndCompany(),
				markerDatas);

		popup_message = new PopupWindow(popupSOS,
				getResources().getDimensionPixelSize(R.dimen.map_message_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup_message.setBackgroundDrawable(new BitmapDrawable());

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = getResources().getDimensionPixelSize(R.dimen.message_window_height);
		popup_message.showAtLocation(mapArea, Gravity.BOTTOM, 0, 0);

		OnMapItemListAdapter adapter = new OnMapItemListAdapter(this,
				clasterItem);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				

				// The row is matched back to the cluster point at the same offset. This holds as
				// long as every point has type 0 or 1, since points of other types add no row.
				if (((MarkerData) marker.getPointAtOffset(pos).getTag())
						.getType() == 0) {
					Intent intent = new Intent(context, TopicActivity.class);
					intent.putExtra(
							"id",
							Integer.valueOf(((MarkerData) marker
									.getPointAtOffset(pos).getTag()).getLabel()));
					intent.putExtra("type", "sos");
					startActivity(intent);
				}

				else if (((MarkerData) marker.getPointAtOffset(pos).getTag())
						.getType() == 1) {

					Intent intent = new Intent(context,
							ProfileCompanyActivity.class);
					intent.putExtra("slug", ((MarkerData) marker
							.getPointAtOffset(pos).getTag()).getLabel());

					startActivity(intent);

				}
			}
		});

		LatLng positionClaster = marker.getMapPosition();

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				positionClaster.latitude, positionClaster.longitude), 18));
		LatLng lat = map.getProjection().fromScreenLocation(
				new Point(0, getResources().getDimensionPixelSize(
						R.dimen.map_cluster_offset)));
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat.latitude,
				positionClaster.longitude)));
	}

	/**
	 * Adds the my-position pin at MyLocationListener's coordinates and stores it in
	 * marker_my_position; positionMap must already be set.
	 */
	public void setMyPosition() {

		MarkerOptions options = new MarkerOptions()
				.position(
						new LatLng(
								MyLocationListener.getInstance().getLatitude(),
								MyLocationListener.getInstance().getLongitude()))
				.draggable(false).title(getString(R.string.my_position))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_map_my_position_pin));
		marker_my_position = positionMap.addMarker(options);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.on_map_menu, menu);
		// Stored so the filter submit button can switch the icon; it stays null until the menu has
		// been created.
		btn_filter = menu.findItem(R.id.btn_filter);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			toggle();
			break;

		case R.id.btn_search:
			// Opening search closes the filter popup; a second tap on the search item closes the
			// search popup.
			if (popup_filter.isShowing()) {
				popup_filter.dismiss();
			}
			isFilterShow = false;
			if (!popup.isShowing()) {
				int[] loc = new int[2];
				mapFragment.getView().getLocationOnScreen(loc);
				// loc[1] is the top of the map view on screen, so the popup appears just below the
				// action bar.
				popup.showAtLocation(mapFragment.getView(), Gravity.TOP,
						0, loc[1]);
			} else {
				popup.dismiss();
			}
			mapSearch.requestFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is toggled with SHOW_FORCED on every tap, whether the popup was just
			// opened or closed.
			inputMethodManager.toggleSoftInputFromWindow(mapArea
					.getApplicationWindowToken(),
					InputMethodManager.SHOW_FORCED, 0);

			// A new listener is installed on each tap and replaces the previous one.
			mapSearch
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// Search, Done, Go, or an Enter key-down from a hardware keyboard
							// submits the query.
							if ((actionId == EditorInfo.IME_ACTION_SEARCH)
									|| (actionId == EditorInfo.IME_ACTION_DONE)
									|| (actionId == EditorInfo.IME_ACTION_GO)
									|| (event != null
											&& (event.getAction() == KeyEvent.ACTION_DOWN) && (event
											.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										mapSearch.getWindowToken(), 0);
								ZalraRiaApp.executeAsyncTask(new SearchClicked(
										mapSearch.getText().toString()), "");
								popup.dismiss();
								mapSearch.setText("", TextView.BufferType.EDITABLE);
								// updateMap runs at once, before SearchClicked finishes, so it
								// still sees the old camera and target marker.
								updateMap();

								handled = true;
							}
							return handled;
						}
					});

			break;
		case R.id.btn_filter:
			// Toggles by isFilterShow instead of isShowing, keeping the flag in step with the
			// popup.
			if (!isFilterShow) {
				int[] loc = new int[2];
				mapFragment.getView().getLocationOnScreen(loc);
				popup_filter.showAtLocation(mapFragment.getView(),
						Gravity.TOP, 0, loc[1]);
				isFilterShow = true;
			} else {
				popup_filter.dismiss();
				isFilterShow = false;
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		mapArea.requestFocus();
		// With no popup open, Back sends the user to the home screen instead of finishing this
		// activity; otherwise it only closes the popups.
		if (!popup.isShowing() && !popup_filter.isShowing()) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else {
			popup.dismiss();
			popup_filter.dismiss();
		}
	}

	/**
	 * Fixed clustering settings copied into Clusterkraf's own Options by
	 * applyDemoOptionsToClusterkrafOptions each time it runs.
	 */
	static class Options implements Serializable {
		final private static long serialVersionUID = 7492713360265465944L;
		final int transitionDuration = 350;
		final String transitionInterpolator = LinearInterpolator.class
				.getCanonicalName();
		/**
		 * Converted to pixels with the display density before use, so points this close on screen
		 * merge on every density.
		 */
		final int dipDistanceToJoinCluster = 40;
		final int zoomToBoundsAnimationDuration = 500;
		final int showInfoWindowAnimationDuration = 400;
		final double expandBoundsFactor = 0.5;
		final com.twotoasters.clusterkraf.Options.SinglePointClickBehavior singlePointClickBehavior = com.twotoasters.clusterkraf.Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
		final com.twotoasters.clusterkraf.Options.ClusterClickBehavior clusterClickBehavior = com.twotoasters.clusterkraf.Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;
		final com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;

		Options() {
		}
	}

	@Override
	public void onClusteringStarted() {
	}

	@Override
	public void onClusteringFinished() {
	}

	/**
	 * Stores the new list and reclusters; if map is still null, initMap first tries to fetch it.
	 */
	@Override
	public void onRandomMarkersGenerated(ArrayList<InputPoint> inputPoints) {
		this.inputPoints = inputPoints;
		initMap();

	}

	@Override
	public void onUpdateMapAfterUserInterection() {
		// Called after the user interacts with the map, so the published camera values and the
		// point request follow the gesture.
		updateMap();
	}

	/**
	 * Both map and marker_position must be non-null, or this throws. The published values are
	 * written before generate, so they are current when points are requested.
	 */
	public void updateMap() {
		LatLng camera_params = map.getCameraPosition().target;
		LatLng target_params = marker_position.getPosition();
		zoom = map.getCameraPosition().zoom;
		lat = camera_params.latitude;
		lng = camera_params.longitude;
		targetLat=target_params.latitude;
		targetLng=target_params.longitude;
		MapPointsProvider pointsProvider = MapPointsProvider.getInstance();
		pointsProvider.generate(this, check_sos, check_company);
	}

	private class SearchClicked extends AsyncTask<String, Void, Address> {
		private final String toSearch;
		private Address address;

		public SearchClicked(String toSearch) {
			this.toSearch = toSearch;
		}

		@Override
		protected Address doInBackground(String... voids) {
			Address p = null;
			try {
				// Only the default language is used, so the country part of the locale does not
				// reach the geocoder.
				Locale locale = new Locale(Locale.getDefault().getLanguage());
				Geocoder geocoder = new Geocoder(getApplicationContext(),
						locale);

				// At most one match is requested, and it becomes the result.
				List<Address> results = geocoder.getFromLocationName(toSearch,
						1);
				if (results.size() == 0) {
					// No match: the null result makes onPostExecute show the not-found toast.
					return p;
				}
				address = results.get(0);
				return address;
			} catch (Exception ex) {
				// On any exception a toast task is started from the background thread and null is
				// returned, and onPostExecute then takes its null branch as well.
				ZalraRiaApp.executeAsyncTask(
						new ZalraRiaApp.ToastMessageTask(),
						ZalraRiaApp.context
								.getString(R.string.location_not_faund));
			}
			return p;
		}

		@Override
		protected void onPostExecute(Address result) {
			super.onPostExecute(result);

			// A found address gets zoom 18 and replaces the target marker; the next updateMap
			// publishes it.
			if (result != null) {
				map.animateCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(result.getLatitude(), result
								.getLongitude()), 18));
				MarkerOptions options = new MarkerOptions()
						.position(
								new LatLng(result.getLatitude(), result
										.getLongitude()))
						.title(getString(R.string.position)).draggable(false)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_position_pin));

				if (marker_position.isVisible())
					marker_position.remove();
				marker_position = positionMap.addMarker(options);
			} else {
				ZalraRiaApp.executeAsyncTask(
						new ZalraRiaApp.ToastMessageTask(),
						ZalraRiaApp.context
								.getString(R.string.location_not_faund));
			}
		}

		public OnMapActivity getInstance() {
			return self;
		}
	}

	private class DownloadCompany extends
			AsyncTask<String, Void, CompanyProfileData> {

		@Override
		protected CompanyProfileData doInBackground(String... param) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			// DataService receives the slug under the key %slug%.
			hm.put("%slug%", param[0]);

			return DataService.getInstance().getCompanyProfileData(hm, false);
		}

		@Override
		protected void onPostExecute(CompanyProfileData result) {
			super.onPostExecute(result);
			try{
			// A null result throws at the first getter; the catch prints it, and the popup's
			// progress bar stays visible.
			final CompanyProfileData mCompany = result;
			TextView company_name = (TextView) popupCompany
					.findViewById(R.id.tv_company_name);
			TextView company_service = (TextView) popupCompany
					.findViewById(R.id.tv_company_service);
			TextView company_location = (TextView) popupCompany
					.findViewById(R.id.tv_company_location);
			ImageView company_avatar = (ImageView) popupCompany
					.findViewById(R.id.company_avatar);
			ProgressBar progress_company = (ProgressBar) popupCompany
					.findViewById(R.id.progressBar);
			// initialization view
			company_name.setText(mCompany.getTitle());
			company_service.setText(mCompany.getServiceString());
			company_location.setText(mCompany.getAddress());

			ImageLoader.getInstance().displayImage(mCompany.getPhoto(),
					company_avatar, ZalraRiaApp.DISPLAY_LIST_COMPANY);

			ImageButton navigateCompany = (ImageButton) popupCompany
					.findViewById(R.id.navigate);
			
			navigateCompany.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The company coordinates are captured in the click listener, so navigation
					// uses this download's profile.
					ZalraRiaApp.navigateToPosition(mCompany.getLat(), mCompany.getLng(), activity);
					
				}
			});

			// gone animation progress
						progress_company.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}
						
		}
	}

	private class DownloadMarker extends
			AsyncTask<String, Void, ItemMessage> {
		/**
		 * The marker's distance string, shown unchanged or converted to miles in onPostExecute.
		 */
		final String distance;
		DownloadMarker(String distance){
			this.distance=distance;
		}
		
		
		@Override
		protected ItemMessage doInBackground(String... param) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("%id%", param[0]);

			return DataService.getInstance().getThreadData(hm, false);
		}

		@Override
		protected void onPostExecute(ItemMessage result) {
			super.onPostExecute(result);
			try{
			// Fills the view in popupOneSos at completion time; a null result or author throws, is
			// printed, and leaves the progress bar showing.
			final ItemMessage result_message = result;

			// sos view
			TextView txt_title = (TextView) popupOneSos
					.findViewById(R.id.tv_topic_title);
			TextView txt_author_name = (TextView) popupOneSos
					.findViewById(R.id.tv_thread_name);
			TextView txt_autor_username = (TextView) popupOneSos
					.findViewById(R.id.tv_thread_username);
			TextView txt_car = (TextView) popupOneSos
					.findViewById(R.id.tv_topic_cars);
			TextView txt_comment_count = (TextView) popupOneSos
					.findViewById(R.id.comment_count);
			TextView txt_created = (TextView) popupOneSos
					.findViewById(R.id.tv_thread_created);
			TextView txt_media_count = (TextView) popupOneSos
					.findViewById(R.id.media_count);

			ImageView author_avatar = (ImageView) popupOneSos
					.findViewById(R.id.iv_thread_avatar);
			TextView tv_howFar = (TextView) popupOneSos
					.findViewById(R.id.tv_distance);
			TextView label_km = (TextView) popupOneSos
					.findViewById(R.id.label_km);
			ProgressBar progress_sos = (ProgressBar) popupOneSos
					.findViewById(R.id.progressBar);

			// initialization view
			txt_title.setText(result_message.getTitle());
			txt_author_name.setText(result_message.getAuthor().getName());
			txt_autor_username.setText("@" + result_message.getAuthor().getUsername());
			if (result_message.getCar() != null) {
				txt_car.setText(result_message.getCar().getFullName());
			}
			txt_comment_count.setText(String.valueOf(result_message
					.getCommentCount()));
			txt_created.setText(result_message.getCreated());
			txt_media_count.setText(String.valueOf(result_message
					.getMediaCount()));

			String countryCode = ZalraRiaApp.getSystemLocale();
			if (countryCode.equals(Locale.UK.getLanguage())
					|| countryCode.equals(Locale.US.getLanguage())) {

				// Locale.UK and Locale.US share the language code "en", so every English locale
				// gets miles. distance is the parser's double string. Example: "12.0" gives 12 *
				// 0.621371192 = 7.456, which the cast truncates to 7.
				long howFarMi = (long) (Double.valueOf(distance) * 0.621371192);

				tv_howFar.setText(String.valueOf(howFarMi));
				label_km.setText("mi");
			} else {
				// Outside English the distance text is shown exactly as received, beside the
				// layout's default unit label.
				tv_howFar.setText(String.valueOf(distance));
			}
			ImageLoader.getInstance().displayImage(
					result_message.getAuthor().getPhoto(), author_avatar,
					ZalraRiaApp.DISPLAY_LIST);
			
			ImageButton navigateSos = (ImageButton) popupOneSos
					.findViewById(R.id.navigateSos);
			
			navigateSos.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The latitude and longitude strings are parsed only when the button is
					// tapped, so a non-numeric value throws then.
					ZalraRiaApp.navigateToPosition(Double.valueOf(result_message.getLatitude()), Double.valueOf(result_message.getLongitude()), activity);
					
				}
			});
			

			// gone animation progress

			progress_sos.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	public class DownloadClusterCompanyTask extends
			AsyncTask<String, Integer, CompanyProfileData> {

		/**
		 * Parsed from the second execute argument in doInBackground; onPostExecute compares the
		 * list size against it.
		 */
		int markerSize;
		/**
		 * Bound to the clasterCompany list current at construction, so results of a closed cluster
		 * never enter the list of a newer one.
		 */
		final ArrayList<ItemList> companies = clasterCompany;

		@Override
		protected CompanyProfileData doInBackground(String... param) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("%slug%", param[0]);
			markerSize = Integer.parseInt(param[1]);

			return DataService.getInstance().getCompanyProfileData(hm, false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(CompanyProfileData result) {
			super.onPostExecute(result);
			companies.add(result);

			
			// Results arrive in completion order, not in cluster point order, and null profiles
			// are added as they are. Tasks of a cluster closed before they finished fill only
			// their own list.
			if (companies == clasterCompany && companies.size() == markerSize) {
				ItemListCompanyAdapter companyAdapter = new ItemListCompanyAdapter(
						activity, clasterCompany, true, false);
				list.setAdapter(companyAdapter);
				((ProgressBar) popupSOS.findViewById(R.id.progressBarCluster))
						.setVisibility(View.GONE);
				popup_message.update();
			}

		}
	}

	public class DownloadClusterSosAndCompany extends
			AsyncTask<MarkerData, Integer, ArrayList<ItemList>> {

		@Override
		protected ArrayList<ItemList> doInBackground(MarkerData... markerDatas) {
			ArrayList<ItemList> itemLists = new ArrayList<ItemList>();
			// Downloads run one after another in point order; points of other types are skipped,
			// and whatever DataService returns is added as is.
			for (MarkerData md : markerDatas) {

				if (md.getType() == 0) {

					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("%id%", md.getLabel());

					itemLists.add(DataService.getInstance().getThreadData(hm,
							false));

				} else if (md.getType() == 1) {

					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("%slug%", md.getLabel());
					itemLists.add(DataService.getInstance().getCompanyProfileData(
							hm, false));

				}

			}

			return itemLists;
		}

		@Override
		protected void onPostExecute(ArrayList<ItemList> result) {
			super.onPostExecute(result);
			try{
			// The result replaces the placeholder adapter and hides the spinner on the shared
			// popupSOS view.
			if (result != null) {
				OnMapItemListAdapter adapter = new OnMapItemListAdapter(
						context, result);
				list.setAdapter(adapter);

				((ProgressBar) popupSOS.findViewById(R.id.progressBarCluster))
						.setVisibility(View.GONE);
				popup_message.update();
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	public class DownloadClusterSOSTask extends
			AsyncTask<String, Integer, ItemMessage> {

		int markerSize;
		/**
		 * Bound to the clasterMessages list current at construction; createWindow replaces that
		 * list before creating its tasks.
		 */
		final ArrayList<ItemMessage> messages = clasterMessages;

		@Override
		protected ItemMessage doInBackground(String... param) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("%id%", param[0]);
			// The second argument is the cluster size, passed as a string and parsed here.
			markerSize = Integer.parseInt(param[1]);

			return DataService.getInstance().getThreadData(hm, false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ItemMessage result) {
			super.onPostExecute(result);
			messages.add(result);

			// markerSize comes from param[1] in doInBackground. AsyncTask makes that write visible
			// here. The adapter is rebuilt only once every task for this cluster has added its
			// result, null results included, and only while it is the cluster shown.
			if (messages == clasterMessages && messages.size() == markerSize) {

				MapListMessagesAdapter adapter = new MapListMessagesAdapter(
						activity, clasterMessages, true);
				list.setAdapter(adapter);
				ProgressBar uploadProgress = (ProgressBar) popupSOS
						.findViewById(R.id.progressBarCluster);
				uploadProgress.setVisibility(View.GONE);
				popup_message.update();
			}

		}
	}

}
