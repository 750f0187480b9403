/*
 * Shows one user's profile screen. The profile id comes from a deep-link "id" query parameter or
 * an "id" extra, and the signed-in user's own id becomes 0. onPostCreate then asks DataService for
 * the profile and the user's cars, each request carrying a Messenger around the handler. The
 * handler sends each reply by arg1 to setProfileData or setUserCars, which fill the views and wire
 * click-throughs to the message, favourites, friends and image screens. Friendship controls come
 * from a status code and change after the invite, delete and confirm tasks finish. The shared
 * fields idProfile, title and context link the menu, the listeners and the tasks.
 */
package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.stfalcon.zalraria.entity.CarImage;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.entity.ProfileListData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileUserActivity extends SlidingFragmentActivity {

	private static final String LOG_TAG = "zalraria_profile";
	private TextView tv_name;
	private TextView tv_nickName;
	private TextView tv_company_position;
	private TextView tv_message_count;
	private TextView tv_comments_count;
	private TextView tv_favorites;
	private TextView tv_friends;

	private View view_user_message;
	private View view_user_comments;
	private View view_user_favorites;
	private View view_user_friends;

	private View view_profile;
	private View view_garage;

	private ImageView iv_photo;
	private ImageView iv_bg;
	/**
	 * True only when the launching intent carries a "fromMenu" extra set to true. It picks the
	 * sliding-menu touch mode and decides whether the home button toggles the menu or finishes the
	 * screen.
	 */
	private boolean isFromMenu;
	private final ArrayList<ProfileListData> fetch = new ArrayList<ProfileListData>();
	private Context context;
	/**
	 * 0 stands for the signed-in user's own profile, both when sent to DataService and when
	 * choosing menu items. It also stays 0 if the deep-link id cannot be parsed.
	 */
	private int idProfile = 0;
	private LinearLayout view_cars;

	private LinearLayout ll_add_to_friends;
	private LinearLayout ll_remove_from_friends;
	private LinearLayout ll_request_sent;

	private ImageButton btn_add_to_friend;
	private ImageButton btn_remove_from_friend;

    /**
     * Stays null until setProfileData runs. CheckPmStateTask then passes it to the message screen
     * as its "title".
     */
    private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_user);
		this.overridePendingTransition(R.anim.right_slide_in,
				R.anim.right_slide_out);

		context = this;

		// A data URI takes priority over extras. For example, a link ending in ?id=42 gives 42,
		// while ?id=abc or a missing parameter throws NumberFormatException, which is caught and
		// leaves idProfile at 0.
		try {
			if (getIntent().getData() != null) {
				String sId = getIntent().getData().getQueryParameter("id");
				idProfile = Integer.valueOf(sId);
			} else {
				idProfile = getIntent().getExtras().getInt("id");
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		if (getIntent().hasExtra("fromMenu")) {
			isFromMenu = getIntent().getExtras().getBoolean("fromMenu");
		}

		NavigationUtils.setNavigationSettings(isFromMenu,this);
		// customize the SlidingMenu
		if (isFromMenu) {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		int id = ZalraRiaApp.getMyId();

		// If my id is 7 and the intent asks for 7, idProfile becomes 0. The own profile then
		// follows the same path as a request with no id, so the menu shows logout instead of
		// private message.
		if (idProfile == id) {
			idProfile = 0;

		}

		iv_photo = (ImageView) this.findViewById(R.id.profile_photo);
		// The default avatar stays visible until ImageLoader replaces it in setProfileData.
		iv_photo.setImageResource(R.drawable.def_avatar_profile);
		iv_bg = (ImageView) this.findViewById(R.id.profile_bg);

		createMenu();
		ActionBar bar = this.getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(R.string.profile);

		tv_name = (TextView) this.findViewById(R.id.profile_name);
		tv_nickName = (TextView) this.findViewById(R.id.profile_nickName);
		tv_company_position = (TextView) this
				.findViewById(R.id.tv_profile_company_position);

		tv_message_count = (TextView) this.findViewById(R.id.tv_user_thread);
		tv_comments_count = (TextView) this.findViewById(R.id.tv_user_comments);
		tv_favorites = (TextView) this.findViewById(R.id.tv_user_favorites);
		tv_friends = (TextView) this.findViewById(R.id.tv_user_friends);

		view_user_message = this.findViewById(R.id.rl_user_message);
		view_user_comments = this.findViewById(R.id.rl_user_comments);
		view_user_favorites = this.findViewById(R.id.rl_user_favorites);
		view_user_friends = this.findViewById(R.id.rl_user_friends);

		view_profile = this.findViewById(R.id.ll_profile);
		view_garage = this.findViewById(R.id.rl_garage);
		view_cars = (LinearLayout) this.findViewById(R.id.ll_cars);

		ll_add_to_friends = (LinearLayout) this
				.findViewById(R.id.ll_add_to_friends);
		ll_remove_from_friends = (LinearLayout) this
				.findViewById(R.id.ll_remove_from_friends);
		ll_request_sent = (LinearLayout) this.findViewById(R.id.ll_request_sent);

		btn_add_to_friend = (ImageButton) this
				.findViewById(R.id.btn_add_to_friend);
		btn_remove_from_friend = (ImageButton) this
				.findViewById(R.id.btn_remove_from_friend);

	}

	/**
	 * The requests start here, after onCreate has bound every view the reply handlers write to.
	 * Both replies go to the same handler and touch separate views, so they may arrive in either
	 * order.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getUserData();
		getUserCars();

	}



	/**
	 * Every screen launched from this activity gets the slide-in animation, including those opened
	 * from listeners and task callbacks.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		this.overridePendingTransition(R.anim.right_slide_in,
				R.anim.right_slide_out);
	}

	/**
	 * The id travels as a String, "0" for the own profile. The Messenger lets DataService post its
	 * result back to the handler on the main thread.
	 */
	private void getUserData() {
		Intent i = new Intent(this, DataService.class);
		i.putExtra("id", String.valueOf(idProfile));
		// The method must stay in step with its case in the handler.
		i.putExtra("method", DataService.GET_PROFILE_DATA);
		i.putExtra("messenger", new Messenger(handler));
		startService(i);
	}

	private void getUserCars() {
		Intent i = new Intent(this, DataService.class);
		i.putExtra("id", String.valueOf(idProfile));
		// The method must stay in step with its case in the handler.
		i.putExtra("method", DataService.GET_USER_CARS);
		i.putExtra("messenger", new Messenger(handler));
		startService(i);
	}

	/**
	 * All three friendship helpers run their task through ZalraRiaApp.executeAsyncTask with the
	 * profile id as the only string parameter, read by the task as params[0].
	 */
	private void inviteToFriends(int id) {
		ZalraRiaApp.executeAsyncTask(new InviteToFriendsTask(),
				new String[]{String.valueOf(id)});
	}

	private void deleteFromFriends(int id) {
		ZalraRiaApp.executeAsyncTask(new DeleteFromFriendsTask(),
				new String[]{String.valueOf(id)});
	}

	private void confirmInviteToFriends(int id) {
		ZalraRiaApp.executeAsyncTask(new ConfirmInviteToFriendsTask(),
				new String[]{String.valueOf(id)});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getSupportMenuInflater().inflate(R.menu.profile_actionbar, menu);
		// An id of 0 means the own profile, which gets logout and no private-message item. Any
		// other profile gets the reverse.
		if (idProfile == 0) {
			menu.findItem(R.id.btn_log_out).setVisible(true);
			menu.findItem(R.id.btn_send_pm).setVisible(false);

		} else {
			menu.findItem(R.id.btn_log_out).setVisible(false);
			menu.findItem(R.id.btn_send_pm).setVisible(true);
		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.btn_send_pm: {
			// A private message first asks the server for the thread state, and CheckPmStateTask
			// then decides whether the answer screen opens an existing or a new thread.
			ZalraRiaApp.executeAsyncTask(new CheckPmStateTask(),
					new String[]{String.valueOf(idProfile)});

			break;
		}

		case R.id.btn_log_out: {
			// TaskLogout ignores its parameter, so an empty string is passed only to fill the
			// varargs.
			ZalraRiaApp.executeAsyncTask(new TaskLogout(), new String[]{""});
			break;
		}

		case android.R.id.home: {
			if (isFromMenu) {
				toggle();
			} else {
				this.finish();
			}
			break;
		}

		default: {
			result = super.onOptionsItemSelected(item);
		}
		}

		return result;
	}

	/**
	 * Codes are as follows. 1 shows only the add row, which sends an invite. 2 shows only the
	 * remove row, which deletes. 3 shows both, where add confirms an incoming invitation and
	 * remove deletes. 4 shows only the "request sent" row, with no listener. Any other value, such
	 * as 0, leaves visibility as it is. Each call replaces the earlier click listeners.
	 */
	public void setFriendshipStatus(int status) {

		switch (status) {
		case 1: {
			ll_add_to_friends.setVisibility(View.VISIBLE);
			ll_remove_from_friends.setVisibility(View.GONE);
			ll_request_sent.setVisibility(View.GONE);

			ll_add_to_friends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					inviteToFriends(idProfile);

				}
			});
			break;
		}
		case 2: {
			ll_add_to_friends.setVisibility(View.GONE);
			ll_remove_from_friends.setVisibility(View.VISIBLE);
			ll_request_sent.setVisibility(View.GONE);

			ll_remove_from_friends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteFromFriends(idProfile);

				}
			});
			break;
		}
		case 3: {
			ll_add_to_friends.setVisibility(View.VISIBLE);
			ll_remove_from_friends.setVisibility(View.VISIBLE);
			ll_request_sent.setVisibility(View.GONE);

			ll_add_to_friends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmInviteToFriends(idProfile);

				}
			});

			ll_remove_from_friends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteFromFriends(idProfile);

				}
			});
			break;
		}
		case 4: {
			ll_add_to_friends.setVisibility(View.GONE);
			ll_remove_from_friends.setVisibility(View.GONE);
			ll_request_sent.setVisibility(View.VISIBLE);

			break;
		}

		}

	}

	/**
	 * Status 0 with userFrom 0 means no relation. It gives 1 (offer to add) only when authorized
	 * and viewing someone else, and 0 otherwise. Any other pair gives 3 when the status is above 4
	 * and the request came from the viewed user, 4 when it is above 4 and came from the other
	 * side, and 2 otherwise. For example, status 5, userFrom 42 and idProfile 42 give 3, while
	 * status 2 gives 2.
	 */
	private int getUserFriendshipStatus(int status, int userFrom, int id) {
		int friendshipStatus = 0;

		if ((status == 0) && (userFrom == 0)) {
			if ((idProfile == 0) && (HttpService.isAuthorized())) {
				friendshipStatus = 0;
			} else {
				if (HttpService.isAuthorized()) {
					friendshipStatus = 1;
				}
			}
		} else {
			if (status > 4) {
				if (userFrom == idProfile) {
					friendshipStatus = 3;
				} else {
					friendshipStatus = 4;
				}
			} else {
				friendshipStatus = 2;
			}
		}
		return friendshipStatus;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Swaps the default exit transition for the back-navigation animation.
		this.overridePendingTransition(R.anim.onbackpressed_in, R.anim.onbackpressed_out);
	}

	/*
	 * handles results of the http request service
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// arg1 echoes the "method" extra sent to DataService, so GET_PROFILE_DATA carries ProfileData
				// and GET_USER_CARS the car list. New request methods need a matching case here.
				switch (msg.arg1) {
				case DataService.GET_PROFILE_DATA:
					setProfileData((ProfileData) msg.obj);
					break;

				case DataService.GET_USER_CARS:
					setUserCars((ArrayList<ItemCar>) msg.obj);
					break;
				}
			}

		}
	};

	/**
	 * Asks DataService to log the user out off the main thread. The UI changes only after the call
	 * reports success.
	 */
	public class TaskLogout extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... param) {

			DataService service = DataService.getInstance();
			return service.logoutUser();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, which avoids unboxing a null Boolean.
			if ((result != null) && result) {

				logout();
				Intent intent = new Intent(context, MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the task, the screens above it are
				// finished. The call goes through this class's startActivity, so the slide
				// animation applies.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}

		}

	}

	/*
	 * set profile data to views
	 */

	private void setProfileData(ProfileData result) {

		try {

			// A reply without a username is treated as a missing user. The screen shows a toast
			// and closes without filling any view.
			if ((result == null) || (result.getUsername() == null)) {

				ZalraRiaApp.showToastMessage("User by id " + idProfile
						+ " does not exist", ZalraRiaApp.TOAST_MESSAGE);

				ProfileUserActivity.this.finish();
				return;
			}

			// The photo load has its own try so a failure there does not stop the remaining fields
			// from being filled.
			try {
				ImageLoader.getInstance().displayImage(result.getPhoto(),
						iv_photo, ZalraRiaApp.DISPLAY_PROFILE);
			} catch (Exception e_photo) {
				e_photo.printStackTrace();

			}

			tv_name.setText(result.getName());

			this.title = result.getName();

			tv_nickName.setText("@" + result.getUsername());
			// The company row is made visible only when a value exists. Otherwise it keeps
			// whatever visibility the layout gives it.
			if (result.getCompany_position() != null) {
				tv_company_position.setText(result.getCompany_position());
				tv_company_position.setVisibility(View.VISIBLE);
			}

			tv_message_count.setText(String.valueOf(result.getThreadCount()));
			tv_comments_count.setText(String.valueOf(result.getCommentCount()));
			tv_favorites.setText(String.valueOf(result.getFavoritesCount()));
			tv_friends.setText(String.valueOf(result.getFriendsCount()));

			// The messages and comments rows open the same screen and differ only in the "act"
			// extra, 0 here and 1 below. Each listener reads the photo from the result captured at
			// fill time.
			view_user_message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					try {
						if (context != null) {
							Intent i = new Intent(context,
									ProfileListMessageActivity.class);
							i.putExtra("act", 0);

							i.putExtra("id", idProfile);
							i.putExtra("photo", result.getPhoto());

							startActivity(i);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			view_user_comments.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						if (context != null) {
							Intent i = new Intent(context,
									ProfileListMessageActivity.class);
							i.putExtra("act", 1);

							i.putExtra("id", idProfile);
							i.putExtra("photo", result.getPhoto());

							startActivity(i);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			view_user_favorites.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						if (context != null) {
							Intent i = new Intent(context,
                                    ProfileFavoritesActivity.class);

							i.putExtra("act", 0);
							i.putExtra("id", idProfile);
							i.putExtra("photo", result.getPhoto());

							startActivity(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			view_user_friends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						if (context != null) {
							Intent i = new Intent(context, FriendsListActivity.class);
							i.putExtra("id", idProfile);

							startActivity(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Company accounts skip the friendship computation, so the friendship rows keep their
			// layout visibility.
			if (!ZalraRiaApp.isCompany) {
				int id = result.getId();
				int userFrom = result.getFriendshipUserFrom();
				int status = result.getFriendshipStatus();

				int friendshipStatus = getUserFriendshipStatus(status,
						userFrom, id);
				setFriendshipStatus(friendshipStatus);
			}
			// The background is loaded as a bitmap rather than shown directly, so it can be scaled
			// to the screen width and the profile_background height before it becomes the
			// ImageView background. Failures and cancellations leave the background unchanged.
			if (result.getBg() != null) {
				ImageLoader.getInstance().loadImage(result.getBg(),
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
								Display display = getWindowManager().getDefaultDisplay();
								int width = display.getWidth();
								iv_bg.setBackgroundDrawable(new BitmapDrawable(ImageUtils.createScaledBitmap(bitmap,
												width,
												getResources().getDimensionPixelSize(R.dimen.profile_background),
												true)));

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});

			}
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	/*
	 * set user cars list
	 */
	private void setUserCars(ArrayList<ItemCar> result) {
		// Both the shared car list and the rows are cleared first so a repeated reply does not
		// duplicate entries. After an empty or null reply both stay empty, and the garage section
		// keeps its earlier visibility.
		ZalraRiaApp.MyCarMap.clear();
		view_cars.removeAllViews();

		if ((result != null) && (result.size() > 0)) {

			for (int position = 0; position < result.size(); position++) {
				final ItemCar itemCar = result.get(position);
				TextView tv = (TextView) getLayoutInflater().inflate(
						R.layout.tv_cars, null);

				String title = itemCar.getFullName();
				// For example, a full name "Ford Focus" with the description "2010" becomes "Ford
				// Focus 2010". A null description adds nothing.
				if (itemCar.getDescription() != null) {
					title += " " + itemCar.getDescription();
				}

				tv.setText(title);

				// Only cars with a cover are styled as links. Tapping one opens the image viewer
				// on the first of that car's images, using each image's getMax URI.
				if (itemCar.getCover() != null) {
                    tv.setTextColor(getResources().getColor(R.color.text_link_color));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent open_image = new Intent(ProfileUserActivity.this.context, OpenImageActivity.class);
                            ArrayList<String> uriArr = new ArrayList<>();
                            for (CarImage carImage : itemCar.getCarImages()) {
                                uriArr.add(carImage.getMax());
                            }
                            open_image.putStringArrayListExtra("uri", uriArr);
                            open_image.putExtra("position", 0);
                            ProfileUserActivity.this.startActivity(open_image);

                        }
                    });
                }

				view_cars.addView(tv);
				// The garage section becomes visible as soon as at least one car row is added.
				view_garage.setVisibility(View.VISIBLE);

			}
			// After the loop the shared list holds the same cars, in the same order as the rows on
			// screen.
			ZalraRiaApp.MyCarMap.addAll(result);
		}

	}
	/*
	 * checks the private message state with the user
	 * and opens the answer screen for an existing or a new thread
	 */

	private class CheckPmStateTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... params) {

			HashMap<String, Object> getParams = new HashMap<String, Object>();
			// The viewed user's id goes under the "%userId%" key of the parameter map handed to
			// checkPmState.
			getParams.put("%userId%", params[0]);

			DataService service = DataService.getInstance();
			return service.checkPmState(getParams);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);


			if (result == null) return;
            switch (result) {
                case HttpService.CODE_200: {

                    Intent new_answer = new Intent(context, NewAnswerActivity.class);
                    new_answer.putExtra("id", idProfile);
                    new_answer.putExtra("isNew",false);
                    new_answer.putExtra("isGroup",false);
                    new_answer.putExtra("title",title);
                    startActivity(new_answer);

                    break;
                }

                case HttpService.CODE_204: {

                    Intent  new_answer = new Intent(context, NewAnswerActivity.class);
                    new_answer.putExtra("id", idProfile);
                    new_answer.putExtra("isNew", true);
                    new_answer.putExtra("isGroup",false);
                    new_answer.putExtra("title",title);
                    startActivity(new_answer);
                    break;
                }
            }

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/*
	 * Inviter to friends with user id async task
	 */
	private class InviteToFriendsTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, Object> getParams = new HashMap<String, Object>();
			getParams.put("%id%", params[0]);

			DataService service = DataService.getInstance();
			return service.inviteToFriends(getParams);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				setFriendshipStatus(4);
			}

		}
	}

	/*
	 * delete from friends with user id async task
	 */
	private class DeleteFromFriendsTask extends
			AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, Object> getParams = new HashMap<String, Object>();
			getParams.put("%id%", params[0]);

			DataService service = DataService.getInstance();
			return service.deleteFromFriends(getParams);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				setFriendshipStatus(1);
			}

		}
	}

	/*
	 * confirm to invite to friends with user id async task
	 */
	private class ConfirmInviteToFriendsTask extends
			AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, Object> getParams = new HashMap<String, Object>();
			getParams.put("%id%", params[0]);

			DataService service = DataService.getInstance();
			return service.confirmInviteToFriends(getParams);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				setFriendshipStatus(2);
			}

		}
	}

}
