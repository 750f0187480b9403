/*
 * Runs a paged list of SOS threads with a filter popup under the action bar. The popup's time
 * spinner, distance seek bar (1001 means no limit) and car-brand picker fill the public static
 * filter_params map. Submitting rebuilds the pager, refreshes every ListFragment and, for
 * authorized users, sends the settings to the server on a background task that also stores them
 * locally; cancelling resets the widgets and deletes the stored and server settings.
 * FILTER_HASH_MAP is seeded from the stored settings in onCreate and read back by setFilterParams
 * and onCreateOptionsMenu, which both need the popup widgets that onCreate builds first.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.slidingmenu.lib.SlidingMenu;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.SpinnerFilterAdapter;
import com.stfalcon.zalraria.adapters.TitleAdapter;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.stfalcon.zalraria.utils.NavigationUtils;
import com.stfalcon.zalraria.views.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

/**
 * self and activity are static and point at the most recently created instance; popup is also
 * static and is dismissed from page changes, the home button and back.
 */
public class ListSOSActivity extends SlidingFragmentActivity {

	private static final String LOG_TAG = "zalraria_list_sos";
	/**
	 * When true, onResume rebuilds the pager and refreshes the lists once, then clears it.
	 */
	boolean newSos = false;
	private ViewPager mViewPager;
	private PagerTabStrip pagerTitleStrip;
	public static PopupWindow popup;
	private View popupLayout;
	private Spinner sp_actual;
	private SeekBar sb_far;
	private TextView tv_far;
	private TextView tv_car_item;
	private Context context;
	private PullToRefreshAttacher mPullToRefreshAttacher;

	private MenuItem btn_filter;
	
	public static final String DISTANCE = "distance";
	public static final String TIME = "time";

	/**
	 * Set to 2 or 1 by userIsAuth and passed to every new TitleAdapter; with 1 the tab strip is
	 * hidden.
	 */
	private int frags_count = 2;
	public static Activity activity;
	
	
	
	/**
	 * Can hold TIME, "latitude", "longitude", DISTANCE and "brands[]"; cancel replaces the whole
	 * map rather than clearing it.
	 */
	public static HashMap<String, Object> filter_params = new HashMap<String, Object>();

	/**
	 * Drives the filter icon through filterOn; set on submit and cancel and recomputed in
	 * onCreateOptionsMenu.
	 */
	public static Boolean IS_FILTER_ON = false;
	String[] carsBrands = null;
	/**
	 * Static, so the link-status toast appears only on the first onCreate in the process.
	 */
	private static boolean toastOffline = true;
	/**
	 * Holds two key sets: the popup state from saveFilterInstance (BRANDS_TEXT, BRANDS_ARRAY,
	 * ACTUAL, FAR_STRING, FAR_PROGRESS) and the stored settings from SetFilterTask (BRANDS_TEXT,
	 * TIME, BRANDS as JSON, DISTANCE).
	 */
	private static HashMap<String, Object> FILTER_HASH_MAP = new HashMap<String, Object>();

	public static final String BRANDS = "brands_arr";
	public static final String FILTER = "filter";

	public static final String LAT = "lat";

	public static final String LNG = "lng";
	private static ListSOSActivity self;
	private boolean isBrandsDone = false;
	private boolean isCategoriesDone = false;
	
	public static ListSOSActivity getSelf() {
		return self;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.activity_list);
		activity = ListSOSActivity.this;
		// setFilterParams at the end of onCreate casts TIME and DISTANCE to Integer and
		// BRANDS_TEXT to String, so the stored settings copied here need those entries.
		FILTER_HASH_MAP.putAll(ZalraRiaApp.getFilterSettings());

		if (toastOffline) {
			ZalraRiaApp.CheckLinkStatus(this, Toast.LENGTH_LONG);
			toastOffline = false;
		}
		
		context = ListSOSActivity.this;

		// Create a PullToRefreshAttacher instance
		uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options ptrOptions = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options();
		ptrOptions.headerLayout = R.layout.pull_to_refresh_header;
		mPullToRefreshAttacher = new PullToRefreshAttacher(this, ptrOptions);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);

		pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);
		// 8dp converted to pixels for the strip's bottom padding.
		int x = ZalraRiaApp.pxFromDp(8, ListSOSActivity.this);
		pagerTitleStrip.setPadding(0, 0, 0, x);


		// Must run before the TitleAdapter is built so frags_count matches the tabs shown.
		userIsAuth();

		TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager(), frags_count);

		mViewPager.setAdapter(titleAdapter);
		mViewPager.setCurrentItem(0);
		setPagerStripFont(pagerTitleStrip);

		NavigationUtils.setNavigationSettings(true, ListSOSActivity.this);

		createMenu();

		setupActionBar();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The filter popup is closed on a page change only while the sliding menu's view
				// is shown.
				if (getSlidingMenu().isShown()) {
					popup.dismiss();
				}
				// Both cases give the shared pull-to-refresh attacher to the fragment at the same
				// index in the fragment manager's list, treating that list as ordered by page.
				switch (position) {
				case 0: {
					( (ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(getPullToRefreshAttacher());
					break;
				}

				case 1: {
					( (ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(getPullToRefreshAttacher());
					break;
				}

				default: {
					break;
				}
				}

			}
		});

		// FILTER
		popupLayout = getLayoutInflater().inflate(R.layout.popup_filter, null);
		// The final false makes the popup non-focusable.
		popup = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);

		List<String> actualList = Arrays.asList(getResources().getStringArray(R.array.filter_actual));

		SpinnerFilterAdapter actualAdapter = new SpinnerFilterAdapter(popupLayout.getContext(), actualList, getString(R.string.filter_actual));

		actualAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		sp_actual = (Spinner) popupLayout.findViewById(R.id.sp_filter_actual);
		sp_actual.setAdapter(actualAdapter);

		// filter car
		tv_car_item = (TextView) popupLayout.findViewById(R.id.tv_car_item);
		tv_car_item.setText(getResources().getString(R.string.filter_car_all));

		View view_car = popupLayout.findViewById(R.id.ll_filter_car);

		view_car.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(popupLayout.getContext(), FilterCarActivity.class).putExtra("type", "car");
				startActivityForResult(intent, 1);
			}
		});

		// filter far
		sb_far = (SeekBar) popupLayout.findViewById(R.id.seekBar_far);
		tv_far = (TextView) popupLayout.findViewById(R.id.filter_far);

		// Compared with language codes, so "en" selects miles.
		final String countryCode = ZalraRiaApp.getSystemLocale();
		if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
			// Progress is in kilometres; miles are truncated by the int cast, e.g. 100 gives 100 *
			// 0.621371192 = 62.1, shown as "62mi".
			tv_far.setText((int) (sb_far.getProgress() * 0.621371192) + "mi");
		}
		else {
			tv_far.setText(sb_far.getProgress() + getString(R.string.distance));
		}

		// 1001 is the top value and means no distance limit: 1001 * 0.621371192 = 621.99 shows
		// "621+ mi", otherwise "1000+".
		if (sb_far.getProgress() == 1001)
		{
			if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
				tv_far.setText((int) (sb_far.getProgress() * 0.621371192) + "+ mi");
			}
			else {
				tv_far.setText("1000+" + getString(R.string.distance));
			}
		}

		sb_far.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Repeats the startup labelling on every change, reading sb_far rather than the
				// progress argument.
				if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
					tv_far.setText((int) (sb_far.getProgress() * 0.621371192) + "mi");
				}
				else {
					tv_far.setText(sb_far.getProgress() + getString(R.string.distance));
				}

				if (sb_far.getProgress() == 1001)

				{
					if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
						tv_far.setText((int) (sb_far.getProgress() * 0.621371192) + "+ mi");
					}
					else {
						tv_far.setText("1000+" + getString(R.string.distance));
					}
				}

			}
		});

		Button btn_filter_submit = (Button) popupLayout.findViewById(R.id.btn_filter_submit);
		btn_filter_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String actual = getActualTime(sp_actual.getSelectedItemPosition());
				filter_params.put(TIME, actual);

				int distance = sb_far.getProgress();
				// Location and distance go in only when a location is available; otherwise any
				// values from an earlier submit stay in the map.
				if (distance < 1001) {
					MyLocationListener mGPS = MyLocationListener.getInstance();
					try {
						if (mGPS.canGetLocation) {
							filter_params.put("latitude", String.valueOf(mGPS.getLatitude()));
							filter_params.put("longitude", String.valueOf(mGPS.getLongitude()));
							filter_params.put(DISTANCE, String.valueOf(distance));
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					filter_params.remove("latitude");
					filter_params.remove("longitude");
					filter_params.remove(DISTANCE);
				}


				// A fresh adapter rebuilds the pages so they load with the new parameters.
				TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager(), frags_count);
				mViewPager.setAdapter(titleAdapter);
				mViewPager.setCurrentItem(0);

				popup.dismiss();
				IS_FILTER_ON = true;
				filterOn(IS_FILTER_ON);
				// Captures the widget state into FILTER_HASH_MAP so onCreateOptionsMenu can
				// restore it.
				saveFilterInstance();
				refreshList();
				// Local storage through storeFilterSettings happens only inside SetFilterTask, so
				// unauthorized users' settings are not stored.
				if (HttpService.isAuthorized()) {
					ZalraRiaApp.executeAsyncTask(new SetFilterTask(), "");
				}
			}
		});
		Button btn_filter_cancel = (Button) popupLayout.findViewById(R.id.btn_filter_cancel);
		btn_filter_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {



				filter_params = new HashMap<String, Object>();

				tv_car_item.setText(getString(R.string.filter_car_all));

				sp_actual.setSelection(0);

				// 1001 restores the no-limit distance.
				sb_far.setProgress(1001);

				// A null map makes getCheckCarIds return "" and serializes to JSON "null".
				ZalraRiaApp.checked_car_map = null;



				TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager(), frags_count);
				mViewPager.setAdapter(titleAdapter);
				mViewPager.setCurrentItem(0);

				IS_FILTER_ON = false;
				filterOn(IS_FILTER_ON);
				saveFilterInstance();
				popup.dismiss();
				refreshList();
				ZalraRiaApp.deleteFilterSettings();
				if (HttpService.isAuthorized()) {
					ZalraRiaApp.executeAsyncTask(new deleteFilterTask(), "");
				}
			}

		});

		// Runs last, after every popup widget exists, to load the stored settings into them.
		setFilterParams();

	}


	/**
	 * Basic ActionBar setup
	 */
	private void setupActionBar() {

		ActionBar bar = getSupportActionBar();

		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(R.string.nead_help_name);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	}

	/**
	 * Applies the bold asset font at 14sp to each TextView child of the strip; reads assets
	 * through the static activity set earlier in onCreate.
	 */
	private void setPagerStripFont(PagerTabStrip pagerTitleStrip) {
		for (int i = 0; i < pagerTitleStrip.getChildCount(); ++i) {
			View nextChild = pagerTitleStrip.getChildAt(i);
			if (nextChild instanceof TextView) {
				TextView textViewToConvert = (TextView) nextChild;
				textViewToConvert.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
				textViewToConvert.setTextSize(14);
			}
		}
	}

	private void userIsAuth() {
		// Two tabs only for authorized users who are not a company.
		if (HttpService.isAuthorized() && ! ZalraRiaApp.isCompany) {
			pagerTitleStrip.setVisibility(View.VISIBLE);
			frags_count = 2;
		} else {
			pagerTitleStrip.setVisibility(View.GONE);
			frags_count = 1;
		}
	}

	private void refreshList() {
		try {
			// Every fragment is cast to ListFragment; any exception, such as a null fragment list
			// or a bad index, is caught and only printed.
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				((ListFragment) f).refreshList(getPullToRefreshAttacher());
			}
			((ListFragment) getSupportFragmentManager().getFragments().get(mViewPager.getCurrentItem())).setRefreshAttacher(getPullToRefreshAttacher());
		}
			catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Needs btn_filter, which is assigned in onCreateOptionsMenu.
	 */
	private void filterOn(Boolean isFilterOn) {
		if (isFilterOn) {
			btn_filter.setIcon(R.drawable.ic_menu_filter_active);
		} else {
			btn_filter.setIcon(R.drawable.ic_menu_filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		userIsAuth();
		if (newSos) {
			newSos = false;
			TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager(), frags_count);

			mViewPager.setAdapter(titleAdapter);
			mViewPager.setCurrentItem(0);
			refreshList();
		}
	}


	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The car picker returns result code 1, not RESULT_OK.
		if (resultCode == 1) {

			if (intent.getExtras().containsKey("string")) {
				tv_car_item.setText(intent.getExtras().getString("string"));
			}
			if (intent.getExtras().containsKey("car")) {
				// Brand names from the picker become ids through brandsMap, e.g. {"A","B"} gives
				// {brandsMap.get("A"), brandsMap.get("B")}; they stay in filter_params until a
				// submit or cancel.
				String[] tmp_arr = intent.getExtras().getStringArray("car");
				ArrayList<String> arr = new ArrayList<String>();
				for (String aTmp_arr : tmp_arr) {
					arr.add(ZalraRiaApp.brandsMap.get(aTmp_arr));
				}
				String[] filter_param_car = new String[arr.size()];
				carsBrands = arr.toArray(filter_param_car);
				filter_params.put("brands[]", carsBrands);
			} else {
				// "isAll" without "car" means no brand filter.
				if (intent.getExtras().containsKey("isAll")) {
					filter_params.remove("brands[]");
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_actionbar, menu);
		btn_filter = menu.findItem(R.id.btn_filter);
		if(ZalraRiaApp.isCompany)
		{
			menu.findItem(R.id.btn_sos).setVisible(false);
		}
		
		// The icon first follows the stored FILTER flag, then is recomputed below from the widget
		// state.
		Boolean isNewMenuInstance = (Boolean) FILTER_HASH_MAP.get(FILTER);

		filterOn(isNewMenuInstance);


		Log.i("filter", "far = "+sb_far.getProgress());

		if (ZalraRiaApp.BRANDS == null && btn_filter != null) {
			IS_FILTER_ON = false;
		}

		// Progress of exactly 1000 does not switch the filter on here, though submit still treats
		// it as a distance limit.
		if(sb_far.getProgress() < 1000)
		{
			IS_FILTER_ON = true;
		}

		if(!tv_car_item.getText().equals(getString(R.string.filter_car_all)))
		{
			IS_FILTER_ON = true;
		}

		if (IS_FILTER_ON) {
			try {
				// Restores the popup state saved by saveFilterInstance; if entries are missing the
				// cast or unboxing throws and is ignored.
				getFilterInstance();
			}
			catch (Exception e) {
			}

			String actual = getActualTime(sp_actual.getSelectedItemPosition());
			filter_params.put(TIME, actual);

			int distance = sb_far.getProgress();
			if (distance < 1001) {
				MyLocationListener mGPS = MyLocationListener.getInstance();
				try {
					if (mGPS.canGetLocation) {
						filter_params.put("latitude", String.valueOf(mGPS.getLatitude()));
						filter_params.put("longitude", String.valueOf(mGPS.getLongitude()));
						filter_params.put(DISTANCE, String.valueOf(distance));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				filter_params.remove("latitude");
				filter_params.remove("longitude");
				filter_params.remove(DISTANCE);
			}

			// Brands chosen in the picker are added back after the rebuild.
			if (carsBrands != null) {
				filter_params.put("brands[]", carsBrands);
			}

		}
		filterOn(IS_FILTER_ON);
		refreshList();
		return true;
	}

	PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				toggle();
				popup.dismiss();
				break;

			case R.id.btn_sos:
			{
				Intent intentSOS = new Intent(ZalraRiaApp.context, NewThreadActivity.class);
				intentSOS.putExtra("type", "newsos");
				startActivity(intentSOS);
			}
			break;


			case R.id.btn_filter: {
				// Toggles the popup, placing it at the screen y of the tab strip's top.
				if (!popup.isShowing()) {
					int[] loc = new int[2];
					pagerTitleStrip.getLocationOnScreen(loc);
					popup.showAtLocation(mViewPager, Gravity.TOP, 0, loc[1]);
				} else {
					popup.dismiss();
				}
			}
			break;
			default:
				ret = super.onOptionsItemSelected(item);

		}

		return ret;
	}

	private static final String FAR_STRING = "far_string";
	private static final String FAR_PROGRESS = "far_progress";

	private static final String BRANDS_ARRAY = "brandsArray";

	private static final String ACTUAL = "actual";
	private static final String BRANDS_TEXT = "brands";

	/**
	 * Texts are stored as CharSequence and positions as Integer; getFilterInstance reads them back
	 * with matching casts.
	 */
	private void saveFilterInstance() {

		FILTER_HASH_MAP.put(BRANDS_TEXT, tv_car_item.getText());
		FILTER_HASH_MAP.put(BRANDS_ARRAY, carsBrands);
		FILTER_HASH_MAP.put(ACTUAL, sp_actual.getSelectedItemPosition());
		FILTER_HASH_MAP.put(FAR_STRING, tv_far.getText());
		FILTER_HASH_MAP.put(FAR_PROGRESS, sb_far.getProgress());

	}

	private void getFilterInstance() {

		tv_car_item.setText(String.valueOf(FILTER_HASH_MAP.get(BRANDS_TEXT)));
		carsBrands = (String[])FILTER_HASH_MAP.get(BRANDS_ARRAY);
		sp_actual.setSelection((Integer) FILTER_HASH_MAP.get(ACTUAL));
		tv_far.setText(String.valueOf(FILTER_HASH_MAP.get(FAR_STRING)));
		// If the progress changes, setProgress fires the listener, which rewrites tv_far from the
		// progress and replaces the FAR_STRING text set above.
		sb_far.setProgress((Integer) FILTER_HASH_MAP.get(FAR_PROGRESS));

	}

	@Override
	public void onBackPressed() {

		if (popup.isShowing()) {
			popup.dismiss();
		} else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Maps spinner positions to server time keys: 0 "all", 1 "week", 2 "days", 3 "day"; any other
	 * position gives "all".
	 */
	private String getActualTime(int spinnerItemPosition) {
		String s;
		switch (spinnerItemPosition) {
			case 0: {
				s = "all";
				break;
			}
			case 1: {
				s = "week";
				break;
			}
			case 2: {
				s = "days";
				break;
			}
			case 3: {
				s = "day";
				break;
			}
			default: {
				s = "all";
				break;
			}
		}
		return s;
	}

	/**
	 * Builds the server payload from the current widgets and location, and stores FILTER_HASH_MAP
	 * locally with checked_car_map as JSON.
	 */
	private class SetFilterTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(final String... params) {
			// Server payload: BRANDS holds comma-separated checked brand ids, and DISTANCE holds the
			// raw progress, sent even at 1001.
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put(BRANDS, getCheckCarIds());
			hm.put(DISTANCE, String.valueOf(sb_far.getProgress()));
			hm.put(TIME, getActualTime(sp_actual.getSelectedItemPosition()));
			hm.put(LAT, MyLocationListener.getInstance().getLatitude());
			hm.put(LNG, MyLocationListener.getInstance().getLongitude());

			String json = "";
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
			// The TypeToken keeps the Integer keys for Gson; enableComplexMapKeySerialization lets
			// setFilterParams read them back as the same map type.
			java.lang.reflect.Type type = new TypeToken<HashMap<Integer, Boolean>>() {}.getType();
			json = gson.toJson(ZalraRiaApp.checked_car_map, type);

			FILTER_HASH_MAP.put(BRANDS_TEXT, tv_car_item.getText());
			FILTER_HASH_MAP.put(TIME, sp_actual.getSelectedItemPosition());
			FILTER_HASH_MAP.put(BRANDS, json);
			FILTER_HASH_MAP.put(DISTANCE, sb_far.getProgress());

			ZalraRiaApp.storeFilterSettings(FILTER_HASH_MAP);

			return DataService.getInstance().setFilterSettings(hm);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("Loger", "SetFilterTask RESULT " + result);

		}

	}

	/**
	 * Static because it uses no activity state.
	 */
	public static class deleteFilterTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params)
		{
			return DataService.getInstance().deleteFilterSettings();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("Loger", "deleteFilterTask RESULT " + result);
		}

	}

	/**
	 * The brand ids of the checked picker rows (positions in ZalraRiaApp.BRANDS, which the picker
	 * sorts), comma-joined in HashMap iteration order. A null map or no checked rows gives "".
	 */
	private String getCheckCarIds() {
		String s = "";
		if (ZalraRiaApp.checked_car_map != null) {
			for (Map.Entry<Integer, Boolean> entry : ZalraRiaApp.checked_car_map.entrySet()) {
				if(entry.getValue()) s += ZalraRiaApp.brandsMap.get(ZalraRiaApp.BRANDS[entry.getKey()]) + ",";
			}
			// Drops the trailing comma, e.g. "12,34," becomes "12,34".
			if (s.length() > 1) s = s.substring(0, s.length() - 1);
		}

		return s;
	}

	/**
	 * Reverses what SetFilterTask stored: TIME is a spinner position, DISTANCE a seek-bar
	 * progress, and BRANDS the JSON of checked_car_map.
	 */
	private void setFilterParams() {
		sp_actual.setSelection((Integer) FILTER_HASH_MAP.get(TIME));
		// An empty stored label falls back to the "all cars" text.
		if(!((String)FILTER_HASH_MAP.get(BRANDS_TEXT)).equals(""))
		{
			tv_car_item.setText((String) FILTER_HASH_MAP.get(BRANDS_TEXT));
		}
		else
		{
			tv_car_item.setText(R.string.filter_car_all);
		}

		sb_far.setProgress((Integer) FILTER_HASH_MAP.get(DISTANCE));
		// A stored "null" JSON yields a null map, leaving checked_car_map null.
		if(FILTER_HASH_MAP.get(BRANDS) != null) {
			HashMap<Integer, Boolean> arr = new HashMap<Integer, Boolean>();
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
			java.lang.reflect.Type type = new TypeToken<HashMap<Integer, Boolean>>() {
			}.getType();
			arr = gson.fromJson((String) FILTER_HASH_MAP.get(BRANDS), type);
			ZalraRiaApp.checked_car_map = arr;
		}
	}

}
