/*
 * Reviews screen for one company, picked by the slug extra. A ReviewsFragment shows the list while
 * this activity handles writing or editing the user's own review. On create it asks DataService,
 * through a Messenger, for the user's existing review; if one arrives, the activity switches to
 * edit mode and fills the field and rating when the keyboard opens. The send button posts through
 * TaskSendReview, choosing editReview or sendReview. On success it clears the field, fetches the
 * user's review again and refreshes the fragment list. Users who are not authorised get a dialog
 * leading to the login or registration screen.
 */
package com.stfalcon.zalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.views.KeyboardDetectorRelativeLayout;

import java.util.HashMap;

/**
 * This activity for show user reviews
 */

public class ReviewsActivity extends SherlockFragmentActivity implements
		GetDialog.GenerateCallback {

	private static final String LOG_TAG = "zalraria_review_activity";

	private EditText et_review;
	private RelativeLayout rl_ratingBar;
	private ImageButton btn_send;
	private ProgressBar progress;
	private RatingBar rb_rating;
	/**
	 * isEditReview becomes true once the user's existing review has loaded, and it decides whether
	 * a send is an edit. isNowEditingReview is set by the first text change in edit mode and stops
	 * the keyboard listener from overwriting the text.
	 */
	private boolean isEditReview = false;
	private boolean isNowEditingReview = false;

	private Dialog dialog;
	private GetDialog.GenerateCallback mCallback;
	ItemComment userReview;

	/**
	 * Both are static and reassigned in every onCreate; self is cleared when its activity is
	 * destroyed. ReviewsFragment reads slug when it requests its list.
	 */
	static ReviewsActivity self;

	static String slug;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_reviews);

		self = this;
		slug = getIntent().getStringExtra("slug");
		mCallback = this;

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.tv_company_reviews));

		// Must follow the slug assignment, since the request carries it. The reply is posted to
		// handler on the main thread, so it is handled only after onCreate returns and et_review
		// is set.
		getUserReview();

		// The rl_controls block is hidden whenever ZalraRiaApp.getMySlug() returns a non-empty
		// string.
		if (!ZalraRiaApp.getMySlug().equals(""))
			findViewById(R.id.rl_controls).setVisibility(View.GONE);

		rl_ratingBar = (RelativeLayout) findViewById(R.id.rl_rating);
		rb_rating = (RatingBar) findViewById(R.id.rb_review_active);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setVisibility(View.GONE);

		TextView tvReviewText = (TextView) findViewById(R.id.tv_review_text);
		tvReviewText.setTypeface(Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf"));

		et_review = (EditText) findViewById(R.id.et_review);
		et_review.setTypeface(Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf"));
		et_review.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// In edit mode any text change counts as editing, including the setText made when
				// the stored review is filled in. So that fill happens only on the first keyboard
				// opening.
				if (isEditReview)
					isNowEditingReview = true;

				// While the field is empty, send is dimmed to alpha 128 of 255 and made
				// unclickable.
				if (et_review.getText().length() == 0) {
					btn_send.setAlpha(128);
					btn_send.setClickable(false);
				} else {
					btn_send.setAlpha(255);
					btn_send.setClickable(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		KeyboardDetectorRelativeLayout keyboardLayout = (KeyboardDetectorRelativeLayout) findViewById(R.id.rl_new_review);
		keyboardLayout
				.addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.IKeyboardChanged() {
					@Override
					public void onKeyboardShown() {
						rl_ratingBar.setVisibility(View.VISIBLE);
						// Fills the stored content and rating only in edit mode and only until the
						// text has been changed once.
						if (isEditReview && !isNowEditingReview) {
							et_review.setText(userReview.getContent());
							rb_rating.setRating(userReview.getReviewRating());
						}
					}

					@Override
					public void onKeyboardHidden() {
						rl_ratingBar.setVisibility(View.GONE);
					}
				});

		btn_send = (ImageButton) findViewById(R.id.ib_send_review);
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!HttpService.isAuthorized()) {
					// the authorization dialog asks the user to log in
					dialog = GetDialog.getInstance().createDialog(
							ReviewsActivity.this,
							GetDialog.DIALOG_AUTHORIZATION, mCallback, null);
					dialog.show();
				} else {
					// Passes the text, the rating as a string (a rating of 4 becomes "4.0") and
					// the edit flag as "true" or "false". doInBackground reads them back by index.
					ZalraRiaApp.executeAsyncTask(new TaskSendReview(),
							et_review.getText().toString(), String
									.valueOf(rb_rating.getRating()), String
									.valueOf(isEditReview));
				}
			}
		});
		// Starts disabled because the field starts empty; set after the listener, which makes the
		// button clickable. The TextWatcher updates this state only when the text changes.
		btn_send.setClickable(false);
		btn_send.setAlpha(128);
	}

	/**
	 * Get user review
	 */

	private void getUserReview() {
		Intent service = new Intent(ZalraRiaApp.context, DataService.class);
		service.putExtra("method", DataService.GET_USER_REVIEW);
		service.putExtra("update", true);
		service.putExtra("slug", slug);
		service.putExtra("messenger", new Messenger(handler));
		ZalraRiaApp.context.startService(service);
	}

	/**
	 * The result must be both an ItemComment and an ItemList. The first fragment in the manager is
	 * taken to be the ReviewsFragment and gets the updated row. Any exception, such as a failing
	 * cast, is printed. Steps already done stay done, so edit mode can be on even if the list
	 * update failed.
	 */
	protected void setUserReview(Object result) {
		try {
			userReview = (ItemComment) result;
			et_review.setHint(getString(R.string.review_edit));
			isEditReview = true;
			isNowEditingReview = false;
			((ReviewsFragment) getSupportFragmentManager().getFragments()
					.get(0)).updateReview((ItemList) result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced self, so only the owning instance clears it.
		if (self == this)
			self = null;
	}

	@Override
	public void onDialogResult(HashMap<String, Object> result) {
		// A null result only closes the dialog. "reg" true is the enter (log in) button, false the
		// register button; "new_thread" brings the login back to this screen.
		dialog.dismiss();
		if (result == null) {
			return;
		}
		// The map must hold a Boolean under "reg", since it is unboxed directly to choose the
		// screen.
		Intent intent = new Intent(this, (Boolean) result.get("reg") ? LoginActivity.class : RegisterActivity.class);
		intent.putExtra("new_thread", true);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.profile_listsos_actionbar,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages without a payload are dropped. arg1 matches the method number sent in
			// getUserReview().
			if (msg.obj == null)
				return;

			switch (msg.arg1) {
			case DataService.GET_USER_REVIEW:
				setUserReview(msg.obj);
				break;
			}

		}
	};

	/**
	 * Async task for send user review
	 */

	private class TaskSendReview extends AsyncTask<String, Void, String> {
		int id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides send and shows the spinner while the request runs; onPostExecute restores
			// both.
			btn_send.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... param) {
			String response;
			HashMap<String, Object> hashMapID = new HashMap<String, Object>();
			// Keys in hashMapID are wrapped in percent signs and go to DataService separately from
			// the body and rating params.
			hashMapID.put("%slug%", slug);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("body", param[0]);
			params.put("rating", param[1]);

			// Uses the edit flag captured at click time, not the current isEditReview. For an
			// edit, userReview must still be non-null here.
			if (Boolean.parseBoolean(param[2])) { // edit review
				hashMapID.put("%postId%", userReview.getId());
				response = DataService.getInstance().editReview(hashMapID,
						params);
			} else { // send review
				response = DataService.getInstance().sendReview(hashMapID,
						params);
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			btn_send.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			// Success is either a numeric response or "true". Only a numeric one also refreshes
			// the lists. On success the stored review is cleared and fetched again; until it
			// arrives, a send is not an edit.
			if (ZalraRiaApp.isNumeric(result)
					|| Boolean.parseBoolean(result)) {
				try {
					et_review.setText("");
					// If nothing has focus, getCurrentFocus() is null and this throws. The catch
					// below then skips the reset and refetch steps that follow.
					InputMethodManager inputManager = (InputMethodManager) ReviewsActivity.self
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(ReviewsActivity.self
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					userReview = null;
					isEditReview = false;
					getUserReview();
					if (ZalraRiaApp.isNumeric(result)) {
						// Every fragment in the manager is cast to ReviewsFragment and refreshed
						// with its own pull-to-refresh attacher.
						for (Fragment fragment : getSupportFragmentManager()
								.getFragments()) {
							((ReviewsFragment) fragment)
									.refreshList(((ReviewsFragment) fragment).mPullToRefreshAttacher);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// A failure reply with text is shown as a short centred toast; a null or empty
				// reply shows nothing.
				if (result != null && result.length() > 0) {
					Toast mtoast = Toast.makeText(ZalraRiaApp.context, result,
							Toast.LENGTH_SHORT);
					mtoast.setGravity(Gravity.CENTER, 0, 0);
					mtoast.show();
				}
			}
		}
	}

}
