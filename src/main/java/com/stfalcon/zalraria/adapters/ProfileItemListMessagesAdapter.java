/*
 * Binds a profile's message threads to list rows and handles each row's actions: favoriting,
 * distance display and a popup menu with copy link, edit, report and close. getView fills a
 * recycled ViewHolder from an ItemMessage and wires the click listeners. The favorite, report and
 * close actions each run an AsyncTask through DataService, and its onPostExecute updates the same
 * ItemMessage; report and close then call notifyDataSetChanged to redraw. The popup field and
 * selectPositionThread are shared by all rows, so only one popup menu and one pending report exist
 * at a time. Reporting takes two steps: the menu stores the row index and opens the abuse dialog,
 * and onDialogResult later reads that index to start the report.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.NewThreadActivity;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.MyLocationListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ProfileItemListMessagesAdapter extends BaseAdapter implements GetDialog.GenerateCallback {
	private static final String LOG_TAG = "zalraria_new_item_list_msg_adapter";
	private ArrayList<ItemList> itemThreadList;
	private final LayoutInflater l_Inflater;
    /**
     * In getView this is compared with the language of Locale.UK and Locale.US, which is "en" for
     * both, to switch distances to miles.
     */
    String countryCode = ZalraRiaApp.getSystemLocale();
	/**
	 * Abuse-reason dialog opened by the Report menu action and dismissed in onDialogResult.
	 */
	Dialog dialogAbuse;
	
	/**
	 * Single popup menu shared by all rows; a tap on any row's menu button closes it if it is
	 * showing, or else replaces it with a new one.
	 */
	PopupWindow dialog;
	ListView lv_menu_actions;
	ArrayAdapter<String> actionsAdapter;
	
	public static final int MENU_DIALOG_ID = 1;
	
	private int displayWidth;
	
	private final Activity context;
	/**
	 * Row index of the thread being reported; it is set before the abuse dialog opens and read
	 * back in onDialogResult.
	 */
	private int selectPositionThread = 0;
	
	/**
	 * The adapter itself, passed to GetDialog so that the abuse dialog's result arrives in
	 * onDialogResult.
	 */
	private GetDialog.GenerateCallback mCallback = this;
	/**
	 * Current user's id from preferences, 0 when absent; it is compared with each thread author's
	 * id to decide whether Edit and Close are offered.
	 */
	private int id;

	public ProfileItemListMessagesAdapter(Activity context, ArrayList<ItemList> results) {
		try {
			// A failure here is only logged and leaves id at 0, so no thread counts as the user's
			// own unless its author's id is 0.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			id = preferences.getInt("id", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		itemThreadList = results;
		l_Inflater = LayoutInflater.from(context);
		// First element of ImageUtils.getDisplaySize, passed to ImageUtils.loadMediaToLayout for
		// every row.
		displayWidth = ImageUtils.getDisplaySize(context)[0];
		this.context = context;
	}

	@Override
	public int getCount() {
		return itemThreadList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemThreadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids move when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every entry must be an ItemMessage; any other ItemList subtype makes this cast throw.
		final ItemMessage itemMessage = (ItemMessage)itemThreadList.get(position);
		final ViewHolder holder;

		// Views are looked up and fonts loaded only when a new row is inflated. Recycled rows
		// reuse the holder kept in the tag, so each field below must be set on every call or the
		// previous row's state shows through.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.item_message_profile, null);
			holder = new ViewHolder();
			holder.txt_title = (TextView) convertView.findViewById(R.id.tv_topic_title);
			holder.txt_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
			holder.txt_comment_count = (TextView)convertView.findViewById(R.id.tv_comment_count);
			holder.txt_created = (TextView)convertView.findViewById(R.id.tv_created);
			holder.tv_howFar = (TextView)convertView.findViewById(R.id.tv_distance);
			holder.label_km = (TextView)convertView.findViewById(R.id.label_km);
			holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			holder.tv_content.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
			holder.cb_favorite = (CheckBox)convertView.findViewById(R.id.cb_add_to_favorite);
			holder.ib_distance = (ImageButton)convertView.findViewById(R.id.ib_distance);
			holder.rl_bottom_panel = (RelativeLayout)convertView.findViewById(R.id.rl_bottom_panel);
			holder.ib_menu = (ImageButton)convertView.findViewById(R.id.btn_topic_settings);
			holder.ib_thread_type = (ImageButton)convertView.findViewById(R.id.ib_thread_type);
			holder.iv_visibility = (ImageView)convertView.findViewById(R.id.iv_visibility);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The favorite checkbox appears only for an authorized session.
		if (HttpService.isAuthorized())
			holder.cb_favorite.setVisibility(View.VISIBLE);
		else
			holder.cb_favorite.setVisibility(View.GONE);
		
		if (itemMessage.isFavorite())
			holder.cb_favorite.setChecked(true);
		else
			holder.cb_favorite.setChecked(false);
		
		// The click fires after the checkbox has toggled, so isChecked gives the new state. The
		// task changes the item's flag only on success, so after a failed request the box shows
		// the new state until the row is redrawn from the unchanged item.
		holder.cb_favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				
				if (cb.isChecked())
					ZalraRiaApp.executeAsyncTask(new AddToFavoriteTask(position), String.valueOf(itemMessage.getId()));
				else
					ZalraRiaApp.executeAsyncTask(new RemoveFromFavoriteTask(position), String.valueOf(itemMessage.getId()));
			}
		});
		
		holder.txt_title.setText(itemMessage.getTitle());
		holder.tv_content.setText(itemMessage.getContent());
		holder.txt_comment_count.setText(String.valueOf(itemMessage.getCommentCount()));
		holder.txt_created.setText(itemMessage.getCreated());

		// Reset to visible first because a recycled row may have had these views hidden.
		holder.tv_howFar.setVisibility(View.VISIBLE);
		holder.label_km.setVisibility(View.VISIBLE);
		holder.ib_distance.setVisibility(View.VISIBLE);

		// City threads and the general and repair types never show a distance.
		if (itemMessage.getToCity() || itemMessage.getThreadType().equals("general") || itemMessage.getThreadType().equals("repair")) {
			holder.tv_howFar.setVisibility(View.GONE);
			holder.ib_distance.setVisibility(View.GONE);
			holder.label_km.setVisibility(View.GONE);
		} else {
			// Any exception in this block, such as an item coordinate that Float.valueOf cannot
			// parse, is ignored and leaves the distance views visible as reset above.
			try {
				MyLocationListener mGPS = MyLocationListener.getInstance();
				if (mGPS.canGetLocation) {
					// A zero latitude or longitude, on either the item or the device, counts as an
					// unknown position, and the distance views are hidden.
					if (((Float.valueOf(itemMessage.getLatitude()) != 0) && (Float.valueOf(itemMessage.getLongitude()) != 0))
						&& ((mGPS.getLatitude() != 0) && (mGPS.getLongitude() != 0))) {
						// Example: for code "en" the unit becomes return_mile and the label "mi";
						// any other code keeps return_km and leaves the label text untouched.
						int returnValue=MyLocationListener.return_km;
						if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
							returnValue = MyLocationListener.return_mile;
							holder.label_km.setText("mi");
						}
						
						// Item coordinates are parsed from strings with Float.valueOf and device
						// coordinates are narrowed from double to float; the result is a whole
						// number in the chosen unit.
						long howFarKm = MyLocationListener.howFar(returnValue, Float.valueOf(itemMessage.getLatitude()),Float.valueOf(itemMessage.getLongitude()),
								(float)mGPS.getLatitude(), (float)mGPS.getLongitude());
						
						holder.tv_howFar.setText(String.valueOf(howFarKm));
					} else {
						holder.tv_howFar.setVisibility(View.GONE);
						holder.ib_distance.setVisibility(View.GONE);
						holder.label_km.setVisibility(View.GONE);
					}
				} else {
					holder.tv_howFar.setVisibility(View.GONE);
					holder.ib_distance.setVisibility(View.GONE);
					holder.label_km.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				
			}
		}
		
		// The bottom panel's top margin depends on whether the thread has media; the existing
		// LayoutParams object is changed in place.
		if (itemMessage.getMediaCount() > 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.rl_bottom_panel.getLayoutParams();
			params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.thread_bottom_panel_margin_with_media), 0, 0);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.rl_bottom_panel.getLayoutParams();
			params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.thread_bottom_panel_margin_without_media), 0, 0);
		}
		
		LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.ll_media);
		// Cleared first because a recycled row still holds the previous thread's media views.
		linearLayout.removeAllViews();
		
		ImageUtils.loadMediaToLayout(itemMessage.getMedia(), linearLayout, context, 3, displayWidth);
		
		// A non-commentable thread always shows the friends-and-companies icon, whatever its
		// visibility number.
		if (itemMessage.isCommentable()) {
			setVisibilityIcon(holder.iv_visibility, itemMessage.getVisibilitiesNumber());	
		} else {
			holder.iv_visibility.setVisibility(View.VISIBLE);
			holder.iv_visibility.setImageResource(R.drawable.ic_visibility_friends_comps);
		}
		
		holder.ib_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Tapping any row's menu button while the shared popup is showing only closes it;
				// the next tap opens a new menu.
				if (dialog!=null && dialog.isShowing())
					dialog.dismiss();
				else {
					int[] loc = new int[2];  
					  
					holder.ib_menu.getLocationOnScreen(loc);
					LayoutInflater inflater = context.getLayoutInflater();
					View layout = inflater.inflate(R.layout.popup_menu,null);
					// The popup does not take focus; setOutsideTouchable together with a
					// background drawable lets a touch outside the popup close it.
					dialog = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
					dialog.setOutsideTouchable(true);
					dialog.setBackgroundDrawable(new BitmapDrawable());
					lv_menu_actions = (ListView)layout.findViewById(R.id.lv_actions);
					
					lv_menu_actions.setDivider(new ColorDrawable(context.getResources().getColor(R.color.popup_menu_divider)));
					lv_menu_actions.setDividerHeight(1);
					
					// Placed just below the button, at the button's screen x minus 5 and its
					// screen y plus its height.
					dialog.showAtLocation(holder.ib_menu, Gravity.TOP, loc[0]-5, loc[1] + holder.ib_menu.getHeight());
					
					// Copy link is always offered. The author gets Edit; anyone else gets Report
					// unless the thread is already reported. The author also gets Close while the
					// thread is commentable. Example: the author of an open thread sees Copy link,
					// Edit and Close.
					ArrayList<String> actionsArrayList = new ArrayList<String>();
					actionsArrayList.add(context.getString(R.string.menu_copy_link));
					if (id == itemMessage.getAuthor().getId()) {
						actionsArrayList.add(context.getString(R.string.menu_edit));
					} else if (!itemMessage.isAbused()) {
						actionsArrayList.add(context.getString(R.string.menu_report));
					}
					
					if (id == itemMessage.getAuthor().getId() && itemMessage.isCommentable()) {
						actionsArrayList.add(context.getString(R.string.menu_close));
					}
					
					// The row position is handed to ActionsAdapter so that the menu acts on this
					// row's thread.
					actionsAdapter = new ActionsAdapter(context.getApplicationContext(), R.layout.popup_menu, actionsArrayList, position);				
					lv_menu_actions.setAdapter(actionsAdapter);
				}
			}
		});
		
		// Types other than these three leave whatever icon the view already showed.
		if (itemMessage.getThreadType().equals("general")) {
			holder.ib_thread_type.setImageResource(R.drawable.ic_general_type);
		} else if (itemMessage.getThreadType().equals("sos")) {
			holder.ib_thread_type.setImageResource(R.drawable.ic_sos_type);
		} else if (itemMessage.getThreadType().equals("repair")) {
			holder.ib_thread_type.setImageResource(R.drawable.ic_repair_type);
		}
		
		return convertView;
	}
	
	/**
	 * A null result only dismisses the dialog. Otherwise "type" in the map selects the action and
	 * "title" holds the abuse reason; only DIALOG_CHANGE_ABUSE_TYPE is handled, and any other type
	 * leaves the dialog open.
	 */
	@Override
	public void onDialogResult(HashMap<String, Object> result) {
		if (result==null) {
			dialogAbuse.dismiss();
		} else {
			Integer type = (Integer)result.get("type");
			String abuse = (String)result.get("title");
			switch (type) {
			case GetDialog.DIALOG_CHANGE_ABUSE_TYPE:
				dialogAbuse.dismiss();
				// Reports the thread at selectPositionThread, the index stored when Report was
				// chosen.
				ZalraRiaApp.executeAsyncTask(new AbuseThreadTask(
						(ItemMessage)itemThreadList.get(selectPositionThread), abuse),
						String.valueOf(((ItemMessage) itemThreadList.get(selectPositionThread)).getId()));
				break;
			}
		}
	}
	
	/**
	 * Maps the visibility number to an icon: 0 is me only, 1 is company, 4 is friends and
	 * companies, and 2 hides the icon. Any other value only makes the view visible and keeps its
	 * current image.
	 */
	private void setVisibilityIcon(ImageView iv_visibility, int visibilitiesNumber) {
		iv_visibility.setVisibility(View.VISIBLE);
		
		switch (visibilitiesNumber) {
		case 0:
			iv_visibility.setImageResource(R.drawable.ic_visibility_meonly);
			break;
		case 1:
			iv_visibility.setImageResource(R.drawable.ic_visibility_company);
			break;
		case 2:
			iv_visibility.setVisibility(View.GONE);
			break;
		case 4:
			iv_visibility.setImageResource(R.drawable.ic_visibility_friends_comps);
			break;
		}
	}
	
	/**
	 * Caches a row's child views in the convertView tag, so findViewById runs only once per
	 * inflated row.
	 */
	static class ViewHolder {
		TextView txt_title;
		TextView txt_created;
		TextView txt_comment_count;
		CheckBox cb_favorite;
		TextView tv_content;
		TextView tv_howFar;
		TextView label_km;
		ImageButton ib_distance;
		ImageButton ib_menu;
		ImageView iv_visibility;
		RelativeLayout rl_bottom_panel;
		ImageButton ib_thread_type;
	}
	
	/**
	 * Renders the popup menu labels and runs the chosen action on the thread at positionThread.
	 * Actions are told apart by comparing the label text with the string resources, and the popup
	 * is dismissed afterwards.
	 */
	class ActionsAdapter extends ArrayAdapter<String> {
		ArrayList<String> actions;
		int positionThread;
		public ActionsAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects, int position) {
			super(context, textViewResourceId, objects);
			actions = objects;
			positionThread = position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh item view is inflated on every call; convertView is not reused.
			View v = ((LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_popup_item, null);
			
			TextView lblContactAction = (TextView)v.findViewById(R.id.tv_sp);
			
			lblContactAction.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
			// append adds the label after any text the layout already holds in the new view.
			lblContactAction.append(actions.get(position));

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actions.get(position).equals(context.getResources().getString(R.string.menu_edit))) {
						
						// Edit serializes the thread to JSON and sends it to NewThreadActivity
						// along with isEdit, the thread id and an edit type taken from the thread
						// type: sos gives newsos, repair gives newrepair, and anything else gives
						// newgeneral.
						GsonBuilder builder = new GsonBuilder();
						Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
						java.lang.reflect.Type type = new TypeToken<ItemMessage>(){}.getType();
						String json = gson.toJson(itemThreadList.get(positionThread), type);
						Intent intent = new Intent(context, NewThreadActivity.class);
						intent.putExtra("isEdit", true);
						String threadType;
						
						if (((ItemMessage) itemThreadList.get(positionThread)).getThreadType().equals("sos"))
							threadType = "newsos";
						else if (((ItemMessage) itemThreadList.get(positionThread)).getThreadType().equals("repair"))
							threadType = "newrepair";
						else 
							threadType = "newgeneral";
						
						intent.putExtra("type", threadType);
						intent.putExtra("id", ((ItemMessage) itemThreadList.get(positionThread)).getId());
						intent.putExtra("item", json);
						context.startActivity(intent);
					}
					if (actions.get(position).equals(context.getResources().getString(R.string.menu_report))) {
						// The index must be stored before the dialog is shown, because
						// onDialogResult reads it once a reason is picked.
						selectPositionThread = positionThread;
						dialogAbuse = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_CHANGE_ABUSE_TYPE, mCallback, null);
						dialogAbuse.show();
					}
					if (actions.get(position).equals(context.getString(R.string.menu_copy_link))) {
						ZalraRiaApp.copyThreadLink(((ItemMessage) itemThreadList.get(positionThread)).getThreadType(),
								String.valueOf(((ItemMessage) itemThreadList.get(positionThread)).getId()), context);
					}
					if (actions.get(position).equals(context.getString(R.string.menu_close))) {
                        // Close is started with execute() directly, while the other tasks are
                        // started through ZalraRiaApp.executeAsyncTask.
                        new CloseThreadTask((ItemMessage) itemThreadList.get(positionThread)).execute();
					}
					// After every action the popup menu is closed.
					if (dialog!=null && dialog.isShowing())
						dialog.dismiss();
				}
			});

			return v;
		}
	}

	/**
	 * Marks a thread as favorite, sending the form fields "type" and "id". No refresh is needed
	 * because the checkbox already shows the new state.
	 */
	private class AddToFavoriteTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Row index captured when the row was bound; onPostExecute updates the item at this index.
		 */
		int position;

		AddToFavoriteTask(int position){
			this.position = position;
		}

		@Override
		protected Boolean doInBackground(String... arg) {
			// arg[0] is the thread id as a string; the request map names the object type and its
			// id.
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("type", "thread");
			hm.put("id", arg[0]);
			return DataService.getInstance().addToFavorite(hm);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null or false result leaves the item's favorite flag unchanged.
			if(result!=null){
				if(result==true){
					((ItemMessage)itemThreadList.get(position)).setFavorite(true);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Counterpart of AddToFavoriteTask: on success the item at the stored position is marked not
	 * favorite, and on failure nothing changes.
	 */
	private class RemoveFromFavoriteTask extends AsyncTask<String, Integer, Boolean> {
		int position;

		RemoveFromFavoriteTask(int position){
			this.position = position;
		}

		@Override
		protected Boolean doInBackground(String... arg) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("%type%", "thread");
			hm.put("%id%", arg[0]);
			return DataService.getInstance().removeFromFavorite(hm);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result!=null){
				if(result==true){
					((ItemMessage)itemThreadList.get(position)).setFavorite(false);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Reports a thread with the chosen reason. The task holds the item itself rather than an
	 * index, so the result applies to that thread.
	 */
	private class AbuseThreadTask extends AsyncTask<String, Integer, Boolean> {
		private ItemMessage itemMessage;
		private String abuse;

		public AbuseThreadTask(ItemMessage itemMessage, String abuse) {
			this.itemMessage = itemMessage;
			this.abuse = abuse;
		}
		
		@Override
		protected Boolean doInBackground(String... arg) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("%id%", arg[0]);
			return DataService.getInstance().abuseThread(hm, abuse);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result!=null){
				// On success the thread is marked reported and the list redrawn, so non-authors no
				// longer see Report in its menu; a confirmation toast follows.
				if(result){
					itemMessage.setAbused(true);
					ProfileItemListMessagesAdapter.this.notifyDataSetChanged();
					
					ZalraRiaApp.showToastMessage(
							context.getString(R.string.your_report_accepted), 
							ZalraRiaApp.TOAST_MESSAGE);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Sends commentable "0" for the thread. On success the item is marked not commentable locally
	 * and redrawn, which removes Close from the menu and swaps the visibility icon.
	 */
	private class CloseThreadTask extends AsyncTask<String, Integer, Boolean> {
        ItemMessage itemMessage;

        CloseThreadTask(ItemMessage itemMessage){
            this.itemMessage = itemMessage;
        }
		@Override
		protected Boolean doInBackground(String... arg) {
			HashMap<String, Object> ids = new HashMap<String, Object>();
            // The thread id goes in a map separate from the fields being changed.
            ids.put("%id%", this.itemMessage.getId());

            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("commentable", "0");

			return DataService.getInstance().editThread(ids, hm);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result!=null){
				if(result){

                    this.itemMessage.setCommentable(false);
                    ProfileItemListMessagesAdapter.this.notifyDataSetChanged();

				}
			}
		}
	}

}
