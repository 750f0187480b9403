/*
 * Runs a search screen in which text typed into an action-bar field becomes a query entry, either
 * when the keyboard's search action is pressed or after two seconds without typing, posted through
 * a Handler. The entry is stored under "query", or under "tag" when the screen was opened with a
 * data URI. startSearch puts a fresh SearchTitleAdapter into the ViewPager, hides the pager and
 * tabs and shows a progress view. initialiseTabHost then builds three custom tabs from that
 * adapter's page titles and shows them again. Tabs and pager keep each other in step, and static
 * fields share the activity, adapter and query state with other classes.
 */
package com.stfalcon.zalraria;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.SearchTitleAdapter;
import com.stfalcon.zalraria.utils.NavigationUtils;
import com.stfalcon.zalraria.views.SearchEditText;

import java.util.HashMap;
import java.util.StringTokenizer;

public class ListSearchActivity extends SlidingFragmentActivity implements
        OnTabChangeListener {
	private static final String LOG_TAG = "zalraria_listSearchActivity";

	private SearchEditText et_search;
	private TabHost tabHost;
	/**
	 * Replaced with a new empty map on every onCreate.
	 */
	public static HashMap<String, Object> filter_params;
	public static SearchTitleAdapter titleAdapter;
	/**
	 * Holds the current search under "query" or "tag", chosen by isFromHash; nothing here removes
	 * the other key, so an earlier entry under it stays in the map.
	 */
	public static final HashMap<String, Object> query_string = new HashMap<String, Object>();
	/**
	 * Last text searched; a search runs only when the field differs from it, and clearResult
	 * resets it to "" so the same text can be searched again.
	 */
	public static String search_string = "";
	/**
	 * Becomes true when the screen is opened with a data URI; it switches the query key to "tag"
	 * and makes back finish the activity.
	 */
	public boolean isFromHash = false;
	public boolean isTabSetted = false;
	/**
	 * Set in onCreate, so getSelf returns the most recently created instance.
	 */
	private static ListSearchActivity self;
	public static ListSearchActivity getSelf(){
		return self;
	}
	/**
	 * Detaches the adapter so the pager shows no pages, and looks the pager up again by id instead
	 * of using the cached field.
	 */
	public void clearResult(){
		search_string = "";
        mViewPager = (ViewPager) findViewById(R.id.pager_seach);
        mViewPager.setAdapter(null);
	}
	private ViewPager mViewPager;
	private Context context;
	public static Activity activity;

	private final int TRIGGER_SERACH = 1;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 2000;
	// Starts the search once typing has paused for the trigger delay
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: the user types "car" and pauses for 2 s, so "car" is searched; if the text
			// is still "car" when the next message arrives, nothing runs again.
			if (msg.what == TRIGGER_SERACH) {
				if (et_search.getText().length() > 0
						&& !et_search.getText().toString().equals(search_string)) {
					search_string = et_search.getText().toString();
					if (!isFromHash) {
						query_string.put("query",
								search_string);
					} else {
						query_string.put("tag",
								search_string);
					}
                    startSearch();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self=this;
		setContentView(R.layout.search);
		activity = this;
		filter_params = new HashMap<String, Object>();
		NavigationUtils.setNavigationSettings(false, this);
		createMenu();
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(null);
		// Keeps the soft keyboard open so the search field can be typed into as soon as the screen
		// opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		context = this;
		// Cached because startSearch, getViewPager and the menu listeners all use this pager.
		mViewPager = (ViewPager) findViewById(R.id.pager_seach);
	}

	@Override
    public void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from this screen slides in from the right.
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}

	public View getViewPager() {
		return mViewPager;
	}

	/**
	 * Reads titleAdapter, which startSearch assigns, so it expects a search to have been started
	 * first.
	 */
	public void initialiseTabHost() {
		findViewById(R.id.pb_loading).setVisibility(View.GONE);
		mViewPager.setVisibility(View.VISIBLE);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		if(tabHost.getVisibility()==View.GONE){
			tabHost.setVisibility(View.VISIBLE);
		}
    	// setup is required for a TabHost found by id, and clearAllTabs keeps repeated calls from
    	// stacking extra tabs.
    	tabHost.setup();
		tabHost.clearAllTabs();
		tabHost.setOnTabChangedListener(this);
		tabHost.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_scroll_tabs_not_active));

        try {
            Drawable divider_car = activity.getResources().getDrawable(R.drawable.tab_divider_car);
            // setShowDividers exists only from API 11, so older devices get the divider drawable
            // alone.
            if(Build.VERSION.SDK_INT >= 11) {
                tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
            }
            tabHost.getTabWidget().setDividerDrawable(divider_car);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

		// Builds exactly three tabs, so the adapter must supply titles for positions 0 to 2.
		for (int i = 0; i < 3; i++) {
				addTab(i);
		}
		unHighLightAllTabsText();
		HighLightCurrentTabText();
	}
	/**
	 * Every tab uses the tag "messages" and gets its content from TabFactory. The default
	 * indicator's children are removed and replaced by a vertical layout with a title line and a
	 * count line.
	 */
	private void addTab(int position)
	{
		String []arrStr = divideTitle(String.valueOf(titleAdapter.getPageTitle(position)));
		String title1 = arrStr[0];
		String title2 = arrStr[1];
		TabSpec spec = tabHost.newTabSpec("messages").setIndicator(title1);
		spec.setContent(new TabFactory());
		tabHost.addTab(spec);
		
		TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		tw.getChildTabViewAt(position).setBackgroundResource(R.drawable.tabs_search_selector);
		ViewGroup llTabWidget=null;
		// The indicator view can be a LinearLayout or a RelativeLayout; the failed cast selects
		// the RelativeLayout branch.
		try
	        {
	    	if(tw!=null){
	    		llTabWidget =(LinearLayout) tw.getChildTabViewAt(position);
	    		if(llTabWidget!=null){
	    			llTabWidget.removeAllViews();
	    			((LinearLayout)llTabWidget).setOrientation(LinearLayout.HORIZONTAL);
	    			((LinearLayout)llTabWidget).setGravity(Gravity.CENTER_VERTICAL);
	    		}
	    	}
	       
	        } 
	        catch(ClassCastException ex)
	        {
	    		if(tw!=null){
	    			llTabWidget =  (RelativeLayout) tw.getChildTabViewAt(position);
	    			if(llTabWidget!=null){
	    				llTabWidget.removeAllViews();
	    				((RelativeLayout)llTabWidget).setGravity(Gravity.CENTER_VERTICAL);
	    				}
	    		}  
	        }   
		
		LinearLayout llTab =  new LinearLayout (this);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.CENTER_VERTICAL;
    	llTab.setOrientation(LinearLayout.VERTICAL);
    	llTabWidget.addView(llTab,params);
    	
    	TextView tvTitle = new TextView(this);
		tvTitle.setText(title1);
		tvTitle.setTextSize(12.0f);
		// The font is loaded from assets again for every TextView created.
		tvTitle.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER_HORIZONTAL;
		llTab.addView(tvTitle,params1);
		

    	TextView tvCount = new TextView(this);
		tvCount.setText(title2);
		tvCount.setTextSize(12.0f);
		tvCount.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_HORIZONTAL;
		llTab.addView(tvCount,params2);
	}
	/**
	 * Splits a page title on newlines, so "Cars\n12" gives ["Cars", "12"]. Empty lines are skipped
	 * and lines past the second are ignored. A title with only one line makes the second nextToken
	 * throw NoSuchElementException.
	 */
	private String[] divideTitle (String title){
		String[] result = new String[2];
		StringTokenizer stringTokenizer = new StringTokenizer(title, "\n");
		   result[0] = stringTokenizer.nextToken();
		   result[1] = stringTokenizer.nextToken();

		return result;
	}

	private void startSearch() {

        // Moving the pager to item 0 first means the item read back and restored below is page 0.
        mViewPager.setCurrentItem(0);
        int mViewPagerCurrItem = 0;
        if (mViewPager != null) {
            mViewPagerCurrItem = mViewPager.getCurrentItem();
        } else {
            mViewPager = (ViewPager) findViewById(R.id.pager_seach);
        }
        // A new adapter is created for every search; it is stored in the static field so addTab
        // can read its titles.
        titleAdapter = new SearchTitleAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(titleAdapter);
        mViewPager.setCurrentItem(mViewPagerCurrItem);

	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				tabHost.setCurrentTab(position);
				unHighLightAllTabsText();
				HighLightCurrentTabText();
				switch (position) {
				case 0:
					getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;

				default:
					getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
        // Pager and tabs stay hidden behind the progress view until initialiseTabHost reveals
        // them.
        isTabSetted = false;
        mViewPager.setVisibility(View.GONE);
        if(tabHost!=null){
        	tabHost.setVisibility(View.GONE);
        }
        findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the same pager for every tab, so switching tabs only changes the pager's current
	 * item.
	 */
	class TabFactory implements TabHost.TabContentFactory {
        @Override
        public View createTabContent(String tag) {
            return getViewPager();
        }
	}
	@Override
    public void onTabChanged(String tabId) {
        int pos = tabHost.getCurrentTab();
        mViewPager.setCurrentItem(pos);
    }
	/**
	 * Colours the labels inside each tab's first child, the layout added by addTab. Only views
	 * whose class is exactly TextView match, so subclasses are left alone.
	 */
	private void unHighLightAllTabsText(){
		for(int j=0;j<tabHost.getTabWidget().getTabCount();j++){
			View view =tabHost.getTabWidget().getChildTabViewAt(j);
		    View child = ((ViewGroup) view).getChildAt(0);
		    ViewGroup childGroup = null;
		    try{
		        // child is a LinearLayout or RelativeLayout
		    	childGroup = (ViewGroup)child;
		    }catch(ClassCastException cce){
		        // child is a plain view
		    }
		    if(childGroup!=null){
				for(int i=0;i< ((ViewGroup) child).getChildCount();i++){
					View nextChild = ((ViewGroup) child).getChildAt(i);
					if( nextChild.getClass() == TextView.class){
						((TextView) nextChild).setTextColor(activity.getResources().getColor(R.color.strip_no_select));
					}
				}
		    }
		}
	}
	
	/**
	 * Same walk as above but only for the selected tab, using the selected colour and without the
	 * cast guard.
	 */
	private void HighLightCurrentTabText(){
		Log.d(LOG_TAG, "currView "+tabHost.getCurrentTab());
		View view =tabHost.getCurrentTabView();
	    View child = ((ViewGroup) view).getChildAt(0);
		for(int i=0;i< ((ViewGroup) child).getChildCount();i++){
			View nextChild = ((ViewGroup) child).getChildAt(i);
			if( nextChild.getClass() == TextView.class){
				((TextView) nextChild).setTextColor(activity.getResources().getColor(R.color.strip_select));
			}
		}
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, sizes the search field and attaches every search listener, so the
		// handler's message needs this to have run first.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);
		Point size = new Point();
		
		Display display = getWindowManager().getDefaultDisplay();
		int width =0;
		// Screen width comes from getWidth below API 13 and from getSize otherwise. Example: width
		// 720 with a dimension of 120 px gives a field 600 px wide.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
	    } else {
	    	display.getSize(size);
	    	width = size.x;
	    }
		et_search=(SearchEditText) ((RelativeLayout)menu.findItem(R.id.btn_search).getActionView()).findViewById(R.id.et_search);
		et_search.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				et_search.requestFocusFromTouch();
				return false;
			}
		});
		et_search.getLayoutParams().width = (int) (width - 
        		getResources().getDimensionPixelSize(R.dimen.search_action_width));
		et_search.requestLayout();
		et_search.setFocusableInTouchMode(true);
		et_search.requestFocus();
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is handled; any other action returns false and takes
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (et_search.getText().length() > 0
							&& !et_search.getText().toString().equals(search_string)) {
						search_string = et_search.getText().toString();
						if(!isFromHash){
							query_string
								.put("query", search_string);
						}else{
							query_string
							.put("tag", search_string);
						}
                        startSearch();
						
					}
					// Drops a pending delayed search so the same text is not searched again two
					// seconds later, then hides the keyboard.
					handler.removeMessages(TRIGGER_SERACH);
					InputMethodManager imm = (InputMethodManager) getSystemService(
						      Context.INPUT_METHOD_SERVICE);
		
					imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { 
				// Shows the clear icon while there is text, and only the search icon when the
				// field is empty; both the custom setDrawables and the standard compound drawables
				// are updated.
				if (s.length() > 0) {
					et_search.setDrawables(
							null,
							null,
							context.getResources().getDrawable(
									R.drawable.ic_search_clear), null);
					et_search.setCompoundDrawablesWithIntrinsicBounds(
							context.getResources().getDrawable(
									R.drawable.ic_menu_actionbar_input_search),
							null, context.getResources().getDrawable(
									R.drawable.ic_search_clear), null);
				} else {
					et_search.setDrawables(
							context.getResources().getDrawable(
									R.drawable.ic_menu_actionbar_input_search),
							null, null, null);
					et_search.setCompoundDrawablesWithIntrinsicBounds(
							context.getResources().getDrawable(
									R.drawable.ic_menu_actionbar_input_search),
							null, null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each change cancels the pending trigger and schedules a new one. Example: keys
				// pressed at 0, 0.5 and 1.0 s start a search at 3.0 s.
				handler.removeMessages(TRIGGER_SERACH);
				handler.sendEmptyMessageDelayed(TRIGGER_SERACH,
						SEARCH_TRIGGER_DELAY_IN_MS);
			}
		});
		// Touching the pager hides the keyboard; returning false lets the pager still handle the
		// swipe.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				return false;
			}
		});
		if(getIntent().getData()!=null){
			String sData = getIntent().getDataString();
            int index = sData.indexOf("#");
			String hashTag = sData.substring(index+1,
					sData.length());

			et_search.setText(hashTag);
			isFromHash = true;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The home button and the search item both toggle the sliding menu.
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			break;
		case R.id.btn_search:
			toggle();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	@Override
	public void onBackPressed(){
		// A screen opened from a data URI is finished directly instead of going through the
		// default back handling.
		if(isFromHash){
			finish();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A search still waiting for its delay is dropped with the screen.
		handler.removeMessages(TRIGGER_SERACH);
	}
}
