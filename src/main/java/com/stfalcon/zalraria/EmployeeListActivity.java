/*
 * Lists the employees of the company named by the "slug" extra. onCreate sets up the list and
 * action bar, then starts DownloadEmployeesTask with the slug. The task's background step passes
 * the slug to DataService.getCompanyEmployees in a filter map. On the UI thread, the task replaces
 * the static profiles list with the result, stores the nextPage flag and installs a fresh adapter.
 * It keeps the list's scroll position while doing so.
 */
package com.stfalcon.zalraria;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ProfileDataListAdapter;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EmployeeListActivity extends SherlockFragmentActivity {
    String slug;

    private ListView lv_employees;

    /**
     * Static, so every instance of this activity shares one list. Each successful download clears
     * it before refilling it.
     */
    private static ArrayList<ProfileData> profiles = new ArrayList<ProfileData>();
    /**
     * Set from the "nextPage" entry of each result, recording whether the server reports more
     * pages.
     */
    private Boolean nextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employees_list_activity);

        // The launching intent must carry extras. Without them, getExtras() returns null and
        // onCreate fails here.
        slug = getIntent().getExtras().getString("slug");
        lv_employees = (ListView) findViewById(R.id.lv_employees);
        lv_employees.setDivider(null);
        lv_employees.setDividerHeight(0);
        NavigationUtils.setNavigationSettings(false, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true) ;
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.profile_company_employees);
        //download data
        ZalraRiaApp.executeAsyncTask(new DownloadEmployeesTask(), slug);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home ://обрабатываем нажатие на логотип
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        } ;
        return result;
    }

    // Задача по загружению списка сотрудников
    private class DownloadEmployeesTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        /**
         * Runs on the UI thread before the download, detaching any scroll listener from the list.
         */
        protected void onPreExecute() {
            //clear scroll listener
            lv_employees.setOnScrollListener(null);
        }

        protected HashMap<String, Object> doInBackground(String ... param) {
            //set filter map
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // The key is the placeholder DataService fills in with the company slug.
            hm.put("%slug%", param[0]);

            return DataService.getInstance().getCompanyEmployees(hm);
        }

        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            try {
                // A null result throws here. A missing "employees" entry throws in addAll below,
                // after profiles has already been cleared. Either way the catch prints it and the
                // old adapter stays on screen.
                ArrayList<ProfileData> profile_arrays = (ArrayList<ProfileData>) result.get("employees");

                profiles.clear();
                profiles.addAll(profile_arrays);

                // check if downloaded page is last
                nextPage = (Boolean) result.get("nextPage");

                // create new adapter and replace old
                ProfileDataListAdapter adapter = new ProfileDataListAdapter(EmployeeListActivity.this, profiles);

                // The first visible row and its pixel offset are saved before the adapter is
                // swapped, then restored afterwards. For example, row 5 scrolled 12 px up gives
                // index 5 and top -12, so the list does not jump back to the top.
                int index = lv_employees.getFirstVisiblePosition();
                View v = lv_employees.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                adapter.notifyDataSetChanged();
                lv_employees.setAdapter(adapter);
                lv_employees.setSelectionFromTop(index, top);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
