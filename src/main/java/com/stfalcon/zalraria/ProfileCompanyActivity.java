/*
 * Shows a company profile looked up by a slug, which is taken from the launching intent's data URI
 * or from its extras. onCreate binds the views and row listeners, then starts DataService with
 * GET_COMPANY_PROFILE_DATA. The reply reaches the Handler, which passes the CompanyProfileData to
 * setProfileData. That method fills the fields, hides empty rows, loads the avatar and background,
 * and wires the favorite checkbox. companyUserId and title are set only there, so until the reply
 * arrives the messages row and the send-message action see 0 and null. Favorite changes and the
 * private-message check run as AsyncTasks through ZalraRiaApp.executeAsyncTask.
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
import android.text.Html;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.HashMap;

public class ProfileCompanyActivity extends SlidingFragmentActivity {

    private ImageView iv_photo;
    private ImageView iv_bg;
    private TextView tv_company_name;
    private TextView tv_company_services;
    private TextView tv_company_address;
    private TextView tv_company_phone;
    private TextView tv_company_email;
    private TextView tv_company_website;
    private TextView tv_company_info;
    private TextView tv_company_employees;
    private TextView tv_company_offers;
    private TextView tv_company_messages;
    private TextView tv_company_reviews;
    private View rl_services;
    private View rl_adress;
    private View rl_phone;
    private View rl_email;
    private View rl_web_site;
    private View rl_info;
    private View ll_employees;
    private View ll_offers;
    private View ll_messages;
    private View ll_reviews;
    private View view_profile;
    ActionBar bar;
    private Context context;
    private MenuItem btnSendMessage;
    private CheckBox cb_favorite;
    /**
     * Replaced in onCreate by the slug from the intent; if the intent yields null, the activity
     * finishes before using it.
     */
    private String slug = "";
    /**
     * Company's user id as returned in the profile data; it stays 0 until setProfileData runs and
     * is sent as "id" to the messages list and the private-message check.
     */
    private int companyUserId = 0;
    /**
     * Company title kept for the private-message screen; null until the profile arrives.
     */
    private String title;
    /**
     * True only when the intent carries fromMenu=true; it decides the sliding-menu touch mode and
     * whether Home toggles the menu or finishes.
     */
    private boolean isFromMenu = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_company);
        // Entry animation; the startActivity override below applies the same slide to every screen
        // launched from here.
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        context = this;

        try {
            // A data URI takes precedence and supplies its "slug" query parameter; otherwise the
            // "slug" extra is used.
            if (getIntent().getData() != null)
                slug = getIntent().getData().getQueryParameter("slug");
            else
                slug = getIntent().getExtras().getString("slug");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Left false when the extra is absent.
        if (getIntent().hasExtra("fromMenu"))
            isFromMenu = getIntent().getExtras().getBoolean("fromMenu");

        NavigationUtils.setNavigationSettings(isFromMenu, this);
        // When opened from the sliding menu, the menu can be dragged open from the screen margin;
        // otherwise touch-opening is switched off.
        if (isFromMenu) {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        // A null slug ends the activity here; the return keeps the following findViewById calls
        // and the data request from running against a finishing activity.
        if (slug == null) {
            finish();
            return;
        }

        cb_favorite = (CheckBox) findViewById(R.id.cb_add_to_favorite);
        iv_photo = (ImageView) findViewById(R.id.profile_photo);
        // Placeholder avatar shown until ImageLoader replaces it with the company photo.
        iv_photo.setImageResource(R.drawable.def_avatar_company_profile);
        iv_bg = (ImageView) findViewById(R.id.profile_bg);

        NavigationUtils.setNavigationSettings(false, this);
        createMenu();

        bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(R.string.company_profile);

        tv_company_name = (TextView) findViewById(R.id.tv_company_name);
        tv_company_services = (TextView) findViewById(R.id.tv_company_service);
        tv_company_address = (TextView) findViewById(R.id.tv_company_address);
        tv_company_phone = (TextView) findViewById(R.id.tv_company_phone);
        tv_company_email = (TextView) findViewById(R.id.tv_company_email);
        tv_company_website = (TextView) findViewById(R.id.tv_company_website);
        tv_company_info = (TextView) findViewById(R.id.tv_company_info);
        view_profile = findViewById(R.id.profile_listData);
        tv_company_employees = (TextView) findViewById(R.id.tv_company_employees);
        tv_company_offers = (TextView) findViewById(R.id.tv_company_offers);
        tv_company_messages = (TextView) findViewById(R.id.tv_company_messages);
        tv_company_reviews = (TextView) findViewById(R.id.tv_company_reviews);
        rl_services = findViewById(R.id.rl_company_services);
        rl_adress = findViewById(R.id.rl_company_adress);
        rl_phone = findViewById(R.id.rl_company_phone);
        rl_email = findViewById(R.id.rl_company_email);
        rl_web_site = findViewById(R.id.rl_company_web_site);
        rl_info = findViewById(R.id.rl_company_info);
        ll_employees = findViewById(R.id.ll_company_employees);
        // Each row listener reads slug when clicked; slug is already final at this point.
        ll_employees.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, EmployeeListActivity.class);
                intent.putExtra("slug", slug);
                startActivity(intent);

            }
        });

        ll_offers = findViewById(R.id.ll_company_offers);
        ll_offers.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, CompanyOffersActivity.class);
                intent.putExtra("slug", slug);
                // The offers row and the messages row pass act 0 and 1 respectively to the
                // activities they open.
                intent.putExtra("act", 0);
                startActivity(intent);
            }
        });

        ll_messages = findViewById(R.id.ll_company_messages);
        ll_messages.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, CompanyFavoriteThreadsActivity.class);
                intent.putExtra("slug", slug);
                // Read at click time, so it is 0 if the row is tapped before the profile reply has
                // arrived.
                intent.putExtra("id", companyUserId);
                intent.putExtra("act", 1);
                startActivity(intent);

            }
        });

        ll_reviews = findViewById(R.id.ll_company_reviews);
        ll_reviews.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(context, ReviewsActivity.class);
                intent.putExtra("slug", slug);
                startActivity(intent);


            }
        });
        // Requested last, after every view field is bound, because the reply handler writes into
        // those fields.
        getCompanyProfileData();
    }

    /**
     * Starts DataService for this slug; the result arrives later as a Message to handler, not as a
     * return value.
     */
    private void getCompanyProfileData() {

        Intent i = new Intent(this, DataService.class);
        i.putExtra("slug", slug);
        i.putExtra("method", DataService.GET_COMPANY_PROFILE_DATA);
        i.putExtra("messenger", new Messenger(handler));
        startService(i);
    }

    /**
     * Launches from this activity use this override: row clicks, the map (context is this
     * activity) and the private-message screens all get the slide animation.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.profile_company, menu);
        // Taken as the first item of the profile_company menu; setProfileData hides it when the
        // profile is the user's own.
        btnSendMessage = menu.getItem(0);
        return true;
    }

    /**
     * Runs on the UI thread from handler. Text fields that are null hide their row, counts of 0
     * hide their row, and the reviews count is always shown. The whole body is wrapped in one try,
     * so an exception logs a stack trace and leaves the remaining views as they were.
     */
    private void setProfileData(final CompanyProfileData result) {

        try {
            // finish() does not leave this method: with a null result, the next dereference throws
            // and the outer catch ends the fill.
            if (result == null) {
                ZalraRiaApp.showToastMessage("Company " + slug + " does not exist", ZalraRiaApp.TOAST_MESSAGE);
                finish();
            }

            try {
                // Loaded asynchronously with the DISPLAY_COMPANY_PROFILE options; a failure is
                // logged and does not stop the fill.
                ImageLoader.getInstance().displayImage(result.getProfileData().getPhoto(), iv_photo, ZalraRiaApp.DISPLAY_COMPANY_PROFILE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The profile is the user's own when the slugs match, and messaging oneself is
                // hidden; this step has its own try so a failure here does not stop the fill.
                if (ZalraRiaApp.getMySlug().equals(result.getProfileData().getSlug())) {
                    btnSendMessage.setVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //fav
            if (HttpService.isAuthorized() && !ZalraRiaApp.isCompany) {
                cb_favorite.setVisibility(View.VISIBLE);
            } else {
                cb_favorite.setVisibility(View.GONE);
            }

            // Initial state mirrors the server's favorite flag for this company.
            if (result.isFavorite()) {
                cb_favorite.setChecked(true);
            } else {
                cb_favorite.setChecked(false);
            }

            // By the time onClick runs the box has already toggled, so its new state picks the
            // task: checked adds and unchecked removes. For example, tapping an unchecked box
            // shows it checked and starts AddToFavoriteTask. Each task sets the box again only on
            // a true result; otherwise the box keeps the tapped state.
            cb_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (((CheckBox) v).isChecked()) {
                        // add to favorites
                        ZalraRiaApp.executeAsyncTask(new AddToFavoriteTask(), new String[]{result.getSlug()});
                    } else {
                        // remove from favorite
                        ZalraRiaApp.executeAsyncTask(new RemoveFromFavoriteTask(), new String[]{result.getSlug()});
                    }
                }
            });

            //fill
            tv_company_name.setText(result.getTitle());
            // Kept for the private-message flow and the messages row, which are used after this
            // fill.
            title = result.getTitle();
            companyUserId = result.getProfileData().getId();

            // Each optional text field follows the same rule: null hides the whole row, and any
            // value is shown through String.valueOf and makes the row visible.
            if (result.getServiceString() == null) {
                rl_services.setVisibility(View.GONE);
            } else {
                tv_company_services.setText(String.valueOf(result.getServiceString()));
                rl_services.setVisibility(View.VISIBLE);
            }
            if (result.getAddress() == null) {
                rl_adress.setVisibility(View.GONE);
            } else {
                rl_adress.setVisibility(View.VISIBLE);
                // The address is wrapped in an anchor only to render it as a link; taps are
                // handled by the click listener set further down, which opens MapActivity.
                String linkAdress = "<a href=\"#\">" + result.getAddress() + "</a>";
                tv_company_address.setText(Html.fromHtml(linkAdress));
                tv_company_address.setLinksClickable(false);

            }
            if (result.getPhone() == null) {
                rl_phone.setVisibility(View.GONE);
            } else {
                tv_company_phone.setText(String.valueOf(result.getPhone()));
                rl_phone.setVisibility(View.VISIBLE);
            }
            if (result.getEmail() == null) {
                rl_email.setVisibility(View.GONE);
            } else {
                tv_company_email.setText(String.valueOf(result.getEmail()));
                rl_email.setVisibility(View.VISIBLE);
            }
            if (result.getSite() == null) {
                rl_web_site.setVisibility(View.GONE);
            } else {
                tv_company_website.setText(String.valueOf(result.getSite()));
                rl_web_site.setVisibility(View.VISIBLE);
            }
            if (result.getInfo() == null) {
                rl_info.setVisibility(View.GONE);
            } else {
                tv_company_info.setText(String.valueOf(result.getInfo()));
                rl_info.setVisibility(View.VISIBLE);
            }

            // A count of 0 hides the row; for example, 5 employees shows "5" and leaves the row
            // tappable.
            if (result.getEmployeesCount() == 0) {
                ll_employees.setVisibility(View.GONE);
            } else {
                tv_company_employees.setText(String.valueOf(result.getEmployeesCount()));
                ll_employees.setVisibility(View.VISIBLE);
            }

            if (result.getOffersCount() == 0) {
                ll_offers.setVisibility(View.GONE);
            } else {
                tv_company_offers.setText(String.valueOf(result.getOffersCount()));
                ll_offers.setVisibility(View.VISIBLE);
            }

            if (result.getFaveThreadsCount() == 0) {
                ll_messages.setVisibility(View.GONE);
            } else {
                tv_company_messages.setText(String.valueOf(result.getFaveThreadsCount()));
                ll_messages.setVisibility(View.VISIBLE);
            }

            // The reviews row has no hiding rule, so a count of 0 is shown as "0".
            tv_company_reviews.setText(String.valueOf(result.getReviewsCount()));

            tv_company_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MapActivity.class);
                    // Coordinates travel as strings, and the "company" flag is always true from
                    // this screen.
                    intent.putExtra("latitude", String.valueOf(result.getLat()));
                    intent.putExtra("longitude", String.valueOf(result.getLng()));
                    intent.putExtra("company", true);
                    context.startActivity(intent);
                }
            });

            // The phone number is linkified directly here, while email and site go through
            // setLinkify.
            Linkify.addLinks(tv_company_phone, Linkify.PHONE_NUMBERS);
            setLinkify(tv_company_email);
            setLinkify(tv_company_website);

            // The background is fetched only when a URL is present; the empty callbacks leave
            // iv_bg unchanged on start, failure or cancel.
            if (result.getProfileData().getBg() != null) {

                ImageLoader.getInstance().loadImage(result.getProfileData().getBg(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Display display = getWindowManager().getDefaultDisplay();
                        // The image is scaled to the display width in pixels and to the
                        // profile_background dimension in height before being set as the
                        // background.
                        int width = display.getWidth();
                        iv_bg.setBackgroundDrawable(new BitmapDrawable(ImageUtils.createScaledBitmap(loadedImage, width, getResources().getDimensionPixelSize(R.dimen.profile_background), true)));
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

    /**
     * Only GET_COMPANY_PROFILE_DATA is handled; obj is cast directly and may be null, which
     * setProfileData treats as an unknown company.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.arg1) {
                    case DataService.GET_COMPANY_PROFILE_DATA:
                        CompanyProfileData result = (CompanyProfileData) msg.obj;
                        setProfileData(result);
                        break;
                    default:
                        break;

                }
            }
        }

    };

    /**
     * Sets an auto-link mask for web URLs, email addresses and phone numbers, and marks links as
     * clickable.
     */
    public void setLinkify(TextView textView) {
        textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textView.setLinksClickable(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {

            case R.id.btn_send_pm:
                // The private-message state for companyUserId is checked off the UI thread before
                // a message screen opens.
                ZalraRiaApp.executeAsyncTask(new CheckPmStateTask(), new String[]{String.valueOf(companyUserId)});
                break;
            case android.R.id.home:
                // When opened from the menu, Home toggles the sliding menu; otherwise it closes
                // this screen.
                if (isFromMenu) {
                    toggle();
                } else {
                    finish();
                }
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    /**
     * Asks DataService for a status code. 200 opens NewAnswerActivity with isNew false, and 204
     * opens it with isNew true; both pass the company's id and title. Any other code or a null
     * result opens nothing.
     */
    private class CheckPmStateTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // The user id goes into the request map under the key "%userId%".
            hm.put("%userId%", params[0]);
            return DataService.getInstance().checkPmState(hm);

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != null) {
                switch (result) {
                    case HttpService.CODE_200:
                        Intent intent = new Intent(context, NewAnswerActivity.class);
                        intent.putExtra("id", companyUserId);
                        intent.putExtra("isNew", false);
                        intent.putExtra("isGroup", false);
                        intent.putExtra("title", title);
                        startActivity(intent);
                        break;
                    case HttpService.CODE_204:
                        Intent newTalk = new Intent(context, NewAnswerActivity.class);
                        newTalk.putExtra("id", companyUserId);
                        newTalk.putExtra("isNew", true);
                        newTalk.putExtra("isGroup", false);
                        newTalk.putExtra("title", title);
                        startActivity(newTalk);
                        break;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Sends "company" and the slug under the keys "%type%" and "%id%"; on a true result the box is
     * unchecked again.
     */
    private class RemoveFromFavoriteTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%type%", "company");
            hm.put("%id%", params[0]);
            return DataService.getInstance().removeFromFavorite(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                cb_favorite.setChecked(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Sends "company" and the slug under the keys "type" and "id"; on a true result the box is
     * checked again.
     */
    private class AddToFavoriteTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", "company");
            hm.put("id", params[0]);
            return DataService.getInstance().addToFavorite(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                cb_favorite.setChecked(true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

}
