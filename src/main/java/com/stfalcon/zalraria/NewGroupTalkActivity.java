package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.CompanionsListAdapter;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates a group talk: a title, a first message and the people picked in
 * FindCompanionListActivity. The picked people are marked new, so removing one before the talk
 * exists never reaches the server.
 */
public class NewGroupTalkActivity extends SherlockActivity {
    private static final String LOG_TAG = "zalraria_new_group_talk";
    private static final int REQUEST_ADD_COMPANION = 1;

    private Context context;
    private EditText et_title;
    private EditText et_message;
    private ArrayList<ProfileData> companions = new ArrayList<ProfileData>();
    private CompanionsListAdapter companionsAdapter;
    private boolean sending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_new_group_talk);
        NavigationUtils.setNavigationSettings(false, this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.talk_new_group);

        et_title = (EditText) findViewById(R.id.et_group_title);
        et_message = (EditText) findViewById(R.id.et_group_message);
        companionsAdapter = new CompanionsListAdapter(this, companions, 0, true);
        ((ListView) findViewById(R.id.lv_group_companions)).setAdapter(companionsAdapter);
        findViewById(R.id.btn_group_add_companion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, FindCompanionListActivity.class), REQUEST_ADD_COMPANION);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_group_talk_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.group_create:
                String text = et_message.getText().toString().trim();
                if (companions.size() == 0)
                    Toast.makeText(context, R.string.talk_need_companions, Toast.LENGTH_SHORT).show();
                else if (text.length() == 0)
                    Toast.makeText(context, R.string.talk_enter_message, Toast.LENGTH_SHORT).show();
                else if (!sending)
                    ZalraRiaApp.executeAsyncTask(new CreateGroupTalkTask(), et_title.getText().toString().trim(), text);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FindCompanionListActivity answers with code 1 and the chosen profile as JSON.
        if (requestCode == REQUEST_ADD_COMPANION && resultCode == 1 && data != null) {
            ProfileData profile = new Gson().fromJson(data.getStringExtra("item"), ProfileData.class);
            if (profile != null && !ChatActivity.isCompanion(companions, profile.getId())) {
                companions.add(profile);
                companionsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Parameters: title, first message.
     */
    private class CreateGroupTalkTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected String doInBackground(String... param) {
            String[] users = new String[companions.size()];
            for (int i = 0; i < users.length; i++)
                users[i] = String.valueOf(companions.get(i).getId());
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("title", param[0]);
            params.put("body", param[1]);
            params.put("users[]", users);
            return DataService.getInstance().createGroupTalk(params);
        }

        @Override
        protected void onPostExecute(String result) {
            sending = false;
            // A numeric reply is the new talk id; anything else is an error text.
            if (!ZalraRiaApp.isNumeric(result)) {
                Toast.makeText(context, result != null && result.length() > 0 ? result
                        : getString(R.string.talk_not_sent), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("isGroup", true);
            intent.putExtra("chatId", Integer.valueOf(result));
            startActivity(intent);
            finish();
        }
    }
}
