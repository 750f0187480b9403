/*
 * Shows the friends of the profile whose id arrives in the launching intent, split into pending
 * friendship offers and accepted friends. onCreate reads the id and starts DownloadFriendListTask
 * for page 1. The task asks DataService for that page in the background. Back on the UI thread, it
 * builds one list with a header row before each non-empty group and sets a fresh
 * FriendsListAdapter on the ListView. When the result reports another page, the task increments
 * page and starts itself again, so pages load one after another, and the Up button finishes the
 * activity.
 */
package com.stfalcon.zalraria;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.FriendsListAdapter;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsListActivity extends SherlockActivity {

    public static final String LOG_TAG = "zalraria_friends_list_activity";
    Context context;

    ListView lv_friends;
    /**
     * Next page to request. It starts at 1 and is advanced only in onPostExecute, just before the
     * next download is chained.
     */
    int page = 1;
    /**
     * Profile id from the intent extra "id". It stays 0 when the extras are absent, because the
     * failing lookup in onCreate is caught and only printed.
     */
    int id;
    ArrayList<ProfileData> offersList = new ArrayList<ProfileData>();
    ArrayList<ProfileData> friendsList = new ArrayList<ProfileData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_friends_list);

        NavigationUtils.setNavigationSettings(false, this);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);

        lv_friends = (ListView) findViewById(R.id.lv_list_friends);
        lv_friends.setDivider(new ColorDrawable(getResources().getColor(R.color.friends_list_divider)));
        lv_friends.setDividerHeight(1);

        try {
            id = getIntent().getExtras().getInt("id");
        } catch (Exception e) {
            e.printStackTrace();
        }


        ZalraRiaApp.executeAsyncTask(new DownloadFriendListTask(),
                new String[]{String.valueOf(id), String.valueOf(page)});

    }

    private class DownloadFriendListTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected HashMap<String, Object> doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // param holds the id and then the page, in the order both callers pass them, and they
            // go under the percent-wrapped keys that getListOfFriends receives.
            hm.put("%id%", param[0]);
            hm.put("%page%", param[1]);

            return DataService.getInstance().getListOfFriends(hm);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    ArrayList<ProfileData> allFriendsList = new ArrayList<ProfileData>();
                    offersList = (ArrayList<ProfileData>) result.get("friendshipOffers");
                    // Friends are appended with addAll while offersList is replaced, so across
                    // pages the friends group keeps every friend loaded so far but the offers
                    // group shows only the latest page's offers.
                    friendsList.addAll((ArrayList<ProfileData>) result.get("friendship"));
                    ProfileData offersHeader = new ProfileData();
                    offersHeader.setName(context.getString(R.string.head_request_from_friends).toUpperCase());
                    // Both header rows get id -1 and an upper-cased title, and they sit in the
                    // same list the adapter receives as the real profiles.
                    offersHeader.setId(-1);
                    ProfileData friendsHeader = new ProfileData();
                    friendsHeader.setName(context.getString(R.string.label_friends).toUpperCase());
                    friendsHeader.setId(-1);


                    // A group appears only when it is non-empty. For example, zero offers and
                    // three friends give four rows: the friends header plus three profiles.
                    if (offersList.size() > 0) {
                        allFriendsList.add(offersHeader);
                        allFriendsList.addAll(offersList);
                    }
                    if (friendsList.size() > 0) {
                        allFriendsList.add(friendsHeader);
                        allFriendsList.addAll(friendsList);
                    }
                    FriendsListAdapter friendsListAdapter = new FriendsListAdapter(context, allFriendsList, id);
                    lv_friends.setAdapter(friendsListAdapter);
                    Boolean nextPage = (Boolean) result.get("nextPage");
                    // Chaining from onPostExecute keeps the requests sequential: page 2 is
                    // requested only after page 1 has been put on screen.
                    if (nextPage) {
                        page++;
                        ZalraRiaApp.executeAsyncTask(new DownloadFriendListTask(),
                                new String[]{String.valueOf(id), String.valueOf(page)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.empty_actionbar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
