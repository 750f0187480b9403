/*
 * Searches users by name and picks one. The picked user is either returned to the caller or, when
 * "isNewPM" is set, a private conversation is opened with them. Typing schedules a search one
 * second after the last change through handler, and the keyboard's Search action runs it at once.
 * Both skip empty text and text equal to the last query in queryText. DownloadInterlocutorListTask
 * fetches matches from DataService and shows them. Tapping a row either returns the profile as
 * JSON or runs CheckPmStateTask, whose HTTP status decides how NewAnswerActivity is opened.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.CompanionsFindListAdapter;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.NavigationUtils;
import com.stfalcon.zalraria.views.SearchEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class FindCompanionListActivity extends SherlockActivity{
    private static final String LOG_TAG = "zalraria_find_companion_list";
    Context context;
    Activity activity;
    EditText etSearchText;
    int id;
    int page = 1;
    ListView listView;
    ListView lv_interlocutors;
    /**
     * The message code for a delayed search, paired with a 1000 ms delay below.
     */
    private final int TRIGGER_SEARCH = 1;
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
    /**
     * The last text a search was started for. Repeating the same text does not search again.
     */
    private String queryText;
    /**
     * Stays false when the launching intent has no extras, which is the caller-result mode.
     */
    private boolean isNewPM = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_interlocutors_list);

        context = this;
        activity = this;

        listView = (ListView) findViewById(R.id.lv_list_find_interlocutors);
        NavigationUtils.setNavigationSettings(false, this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true) ;
        actionBar.setHomeButtonEnabled(true);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // With no extras, getExtras() returns null, the call throws and the catch leaves isNewPM
        // false.
        try {
            isNewPM = getIntent().getExtras().getBoolean("isNewPM");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The same view as listView, so the click listener set here and the adapters set by
        // DownloadInterlocutorListTask act on one list.
        lv_interlocutors = (ListView) findViewById(R.id.lv_list_find_interlocutors);
        lv_interlocutors.setDivider(new ColorDrawable(getResources().getColor(R.color.friends_list_divider)));
        lv_interlocutors.setDividerHeight(1);
        lv_interlocutors.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // The tapped profile is serialized with Gson, and the JSON is returned to the
                // caller under "item".
                GsonBuilder builder = new GsonBuilder();

                Gson gson = builder
                        .enableComplexMapKeySerialization()
                        .setPrettyPrinting()
                        .create();
                Type type = new TypeToken<ProfileData>() {}.getType();

                ProfileData selectProfile = ((CompanionsFindListAdapter)parent.getAdapter()).getItem(position);
                // The flag is set before serializing so it appears in the JSON. It also changes
                // the adapter's own item object.
                selectProfile.setNew(true);
                String json = gson.toJson(selectProfile,type);
                // In private-message mode no result is set here. CheckPmStateTask decides what
                // opens next.
                if (isNewPM)
                    ZalraRiaApp.executeAsyncTask(new CheckPmStateTask(selectProfile));
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("item", json);
                    // Result code 1 with the "item" JSON tells the caller a user was picked.
                    activity.setResult(1, intent);
                    finish();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.search_interlocutors_menu, menu);

        // The search field lives in the action view of a menu item, so etSearchText is assigned
        // only here. The listeners that use it are attached here as well.
        RelativeLayout searchItem = (RelativeLayout) menu.findItem(R.id.btn_search_interlocutors).getActionView();
        etSearchText= (SearchEditText) searchItem.findViewById(R.id.et_search_interlocutors);
        etSearchText.requestFocus();
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        Runnable mShowInputMethodTask = new Runnable() {
            public void run() {
                if (imm != null) {
                    imm.showSoftInput(etSearchText, 0);
                }
            }
        };
        Handler mainHandler = new Handler();
        // A zero delay still defers the keyboard request to a later message on the main thread
        // instead of calling it inline.
        mainHandler.postDelayed(mShowInputMethodTask, 0);

        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The Search key starts a query only for non-empty text that differs from the
                    // last query.
                    if (etSearchText.getText().length() > 0 && !etSearchText.getText().toString().equals(queryText)){
                        queryText = etSearchText.getText().toString();
                        startSearch();
                    }
                    //убираем запросы, которые ожидают обработки
                    handler.removeMessages(TRIGGER_SEARCH);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        etSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                //поиск через секунду после последнего изменения текста
                handler.removeMessages(TRIGGER_SEARCH);
                // Each edit cancels the pending message and schedules a new one. Typing "a", "an",
                // "ann" within a second therefore yields one search for "ann", 1000 ms after the
                // last key.
                handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
            }
        });
        return true;
    }

    // вызывается при нажатии на кнопки actionbar'а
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void startSearch() {
        // The empty string argument is not read. The background step takes the query from the
        // queryText field.
        ZalraRiaApp.executeAsyncTask(new DownloadInterlocutorListTask(), "");
    }

    /**
     * Created as a field initializer on the main thread, so delayed searches run there and may
     * touch etSearchText.
     */
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TRIGGER_SEARCH) {
                if (etSearchText.getText().length() > 0 && !etSearchText.getText().toString().equals(queryText)){
                    queryText = etSearchText.getText().toString();
                    startSearch();
                }
            }
        }
    };

    // Задача по загружению списка подходящих собеседников
    private class DownloadInterlocutorListTask extends AsyncTask<String, Integer, ArrayList<ProfileData>> {

        protected void onPreExecute() {
        }

        protected ArrayList<ProfileData> doInBackground(String ... param) {

            HashMap<String, Object> hm = new HashMap<String, Object>();
            // queryText is read when the background step runs, so it sends whatever query was last
            // stored at that moment.
            hm.put("term", queryText);


            return DataService.getInstance().autoCompleteUser(hm);
        }

        protected void onPostExecute(ArrayList<ProfileData> result) {
            super.onPostExecute(result);

            try {
                // Each result replaces the whole adapter. If building it throws, the catch prints
                // the error and the previous list stays.
                CompanionsFindListAdapter adapter = new CompanionsFindListAdapter(activity, result);
                listView.setAdapter(adapter);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    private class CheckPmStateTask extends AsyncTask<String, Integer, Integer> {

        ProfileData profileData;

        CheckPmStateTask(ProfileData profileData)
        {
            this.profileData = profileData;
        }

        protected void onPreExecute() {
        }

        protected Integer doInBackground(String ... param) {

            HashMap<String, Object> hm = new HashMap<String, Object>();
            // The key is the placeholder DataService fills in with the chosen user's id.
            hm.put("%userId%", profileData.getId());


            return DataService.getInstance().checkPmState(hm);
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The status decides the conversation flag: 200 sends isNew false and 204 sends isNew
            // true. For 403 and 404 the method returns, opening nothing and leaving this screen
            // open. A null status or any other code opens the conversation with isNew false.
            boolean state = false;
            if (result != null)
            switch (result) {
                case HttpService.CODE_200 :
                    state = false;
                    break;
                case HttpService.CODE_204 :
                    state = true;
                    break;
                case 403 :
                case HttpService.CODE_404 :
                    return;
            }

            Intent intent = new Intent(context, NewAnswerActivity.class);
            intent.putExtra("id", profileData.getId());
            intent.putExtra("isGroup", false);
            intent.putExtra("isNew", state);
            intent.putExtra("title", profileData.getUsername());

            startActivity(intent);
            // This screen is closed once the conversation opens.
            finish();
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
