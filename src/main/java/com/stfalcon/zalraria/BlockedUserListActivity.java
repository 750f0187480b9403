/*
 * Shows blocked users by fetching pages of 10 from DataService on background tasks and
 * accumulating them in allBlockedUsers. Each finished task appends its "threads" list and sets a
 * new adapter over the whole collection. If the reply's "nextPage" is true, it increments page and
 * starts the next task. Pages therefore load one after another until a reply says there are no
 * more, or an error stops the chain.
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
import com.stfalcon.zalraria.adapters.BlockedUsersListAdapter;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedUserListActivity extends SherlockActivity {
    Context context;
    /**
     * Not assigned in this class, so every request sends "%id%" as "0".
     */
    int id;
    ListView lv_blockedUsers;
    /**
     * The next page to request. It starts at 1 and rises only after a reply with nextPage true.
     */
    int page = 1;
    /**
     * Holds only the latest page; allBlockedUsers keeps the running total that the list shows.
     */
    ArrayList<ProfileData> blockedUsersList = new ArrayList<ProfileData>();
    ArrayList<ProfileData> allBlockedUsers = new ArrayList<ProfileData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_blocked_user);
        NavigationUtils.setNavigationSettings(false, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        lv_blockedUsers = (ListView) findViewById(R.id.lv_list_blocked_user);
        lv_blockedUsers.setDivider(new ColorDrawable(getResources().getColor(R.color.friends_list_divider)));
        lv_blockedUsers.setDividerHeight(1);

        ZalraRiaApp.executeAsyncTask(new DownloadBlockedUsersListTask(), String.valueOf(id), String.valueOf(page));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items; returning true still lets the home-up button work through
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private class DownloadBlockedUsersListTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", param[0]);
            hm.put("%page%", param[1]);
            // perPage goes in as an Integer, while id and page are Strings.
            hm.put("%perPage%", 10);

            return DataService.getInstance().getAllBlockedUsersInTalks(hm);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            try {
                // A null result or missing list throws here and is caught. The list is then left
                // as it was and no further pages are requested.
                blockedUsersList = (ArrayList<ProfileData>) result.get("threads");
                if(blockedUsersList.size() > 0){
                    allBlockedUsers.addAll(blockedUsersList);
                }

                // A new adapter over the full list is set after every page. After pages of 10 and
                // 4 users, it shows 14 rows.
                BlockedUsersListAdapter blockedUsersListAdapter = new BlockedUsersListAdapter(context, allBlockedUsers);
                lv_blockedUsers.setAdapter(blockedUsersListAdapter);

                Boolean nextPage = (Boolean) result.get("nextPage");
                // Unboxing a missing "nextPage" throws, is caught below, and ends paging.
                // Otherwise page 1 true leads to page 2, and so on until a reply says false.
                if (nextPage) {
                    page++;
                    ZalraRiaApp.executeAsyncTask(new DownloadBlockedUsersListTask(), String.valueOf(id), String.valueOf(page));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
