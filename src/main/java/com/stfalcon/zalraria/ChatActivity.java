package com.stfalcon.zalraria;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ChatAdapter;
import com.stfalcon.zalraria.adapters.CompanionsListAdapter;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemTalk;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.GcmIntentService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * One private or group talk. Extras: "isGroup", then "chatId" (group talk id) or "userId" (the
 * other user of a private talk). Private-talk requests are addressed by the other user's id, group
 * ones by the talk id, so talkId holds whichever applies.
 */
public class ChatActivity extends SherlockActivity implements GetDialog.GenerateCallback {
    private static final String LOG_TAG = "zalraria_chat";
    private static final int GET_LIST_OF_CHAT = 11;
    private static final int GET_TALK = 12;
    private static final int REQUEST_ADD_COMPANION = 1;

    private Context context;
    private boolean isGroup;
    private int talkId;
    private ItemTalk talk;

    private ListView lv_chat;
    private EditText et_message;
    private View ll_companions;
    private View btn_add_companion;
    private ListView lv_companions;
    private ChatAdapter chatAdapter;
    private CompanionsListAdapter companionsAdapter;
    /**
     * The rows shown: the talk's opening message (its own content, once no older page is left),
     * then every loaded page merged by comment id and kept oldest first, so a reload adds new
     * messages without dropping the ones already shown. ChatAdapter refreshes rows in this list.
     */
    private ArrayList<ItemComment> messages = new ArrayList<ItemComment>();
    private ItemComment opening;

    /**
     * The oldest page asked for. Pages come newest first: page 1 holds the latest messages and is
     * what a reload asks for; older pages load when the list stops at its top.
     */
    private int page = 1;
    /** Whether that page says older messages are left. */
    private boolean olderPages = true;
    private boolean sending = false;

    private Dialog dialog;
    private GetDialog.GenerateCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mCallback = this;
        setContentView(R.layout.activity_chat);
        NavigationUtils.setNavigationSettings(false, this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");

        isGroup = getIntent().getBooleanExtra("isGroup", false);
        talkId = isGroup ? getIntent().getIntExtra("chatId", 0) : getIntent().getIntExtra("userId", 0);

        lv_chat = (ListView) findViewById(R.id.lv_chat);
        lv_chat.setEmptyView(findViewById(R.id.tv_chat_empty));
        chatAdapter = new ChatAdapter(this, messages, talkId, isGroup);
        lv_chat.setAdapter(chatAdapter);
        lv_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && olderPages) {
                    page++;
                    getChatInBackground(page, true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        ll_companions = findViewById(R.id.ll_companions);
        lv_companions = (ListView) findViewById(R.id.lv_companions);
        btn_add_companion = findViewById(R.id.btn_add_companion);
        btn_add_companion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, FindCompanionListActivity.class), REQUEST_ADD_COMPANION);
            }
        });

        et_message = (EditText) findViewById(R.id.et_chat_message);
        findViewById(R.id.ib_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = et_message.getText().toString().trim();
                // An empty message is never sent.
                if (text.length() > 0 && !sending)
                    ZalraRiaApp.executeAsyncTask(new SendMessageTask(), text);
            }
        });
        // Attachments are written in NewAnswerActivity; the chat reloads when it comes back.
        findViewById(R.id.ib_chat_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewAnswerActivity.class);
                intent.putExtra("id", talkId);
                intent.putExtra("isNew", false);
                intent.putExtra("isGroup", isGroup);
                intent.putExtra("title", getSupportActionBar().getTitle() == null ? ""
                        : getSupportActionBar().getTitle().toString());
                startActivity(intent);
            }
        });

        registerReceiver(pmReceiver, new IntentFilter(GcmIntentService.PM_RECEIVE_ACTION));
        registerReceiver(mediaReceiver, new IntentFilter(HttpService.MEDIA_UPLOAD_RECEIVE_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the talk also marks it read on the server.
        getTalkInBackground(false);
        getChatInBackground(1, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(pmReceiver);
            unregisterReceiver(mediaReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean manage = talk != null && talk.isAllowManage();
        menu.findItem(R.id.chat_members).setVisible(isGroup);
        menu.findItem(R.id.chat_rename).setVisible(isGroup && manage);
        menu.findItem(R.id.chat_block_user).setVisible(!isGroup);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.chat_members:
                ll_companions.setVisibility(ll_companions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.chat_rename:
                if (dialog == null || !dialog.isShowing()) {
                    dialog = GetDialog.getInstance().createDialog(context,
                            GetDialog.DIALOG_CHANGE_GROUP_CHAT_THEME, mCallback, null);
                    dialog.show();
                }
                break;
            case R.id.chat_block_user:
                ZalraRiaApp.executeAsyncTask(new BlockUserTask(), String.valueOf(talkId));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDialogResult(HashMap<String, Object> result) {
        dialog.dismiss();
        if (result != null)
            ZalraRiaApp.executeAsyncTask(new RenameTask(), (String) result.get("title"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FindCompanionListActivity answers with code 1 and the chosen profile as JSON.
        if (requestCode == REQUEST_ADD_COMPANION && resultCode == 1 && data != null) {
            ProfileData profile = new Gson().fromJson(data.getStringExtra("item"), ProfileData.class);
            if (profile != null && talk != null && !isCompanion(talk.getCompanions(), profile.getId()))
                ZalraRiaApp.executeAsyncTask(new AddCompanionTask(profile));
        }
    }

    static boolean isCompanion(ArrayList<ProfileData> companions, int id) {
        for (ProfileData p : companions) {
            if (p.getId() == id)
                return true;
        }
        return false;
    }

    private void getTalkInBackground(boolean isUpdate) {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("method", GET_TALK);
        intent.putExtra("id", String.valueOf(talkId));
        intent.putExtra("isGroup", isGroup);
        intent.putExtra("update", isUpdate);
        intent.putExtra("messenger", new Messenger(new ChatHandler(0)));
        startService(intent);
    }

    private void getChatInBackground(int page, boolean isUpdate) {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("method", GET_LIST_OF_CHAT);
        intent.putExtra("id", String.valueOf(talkId));
        intent.putExtra("page", String.valueOf(page));
        intent.putExtra("isGroup", isGroup);
        intent.putExtra("update", isUpdate);
        intent.putExtra("messenger", new Messenger(new ChatHandler(page)));
        startService(intent);
    }

    /**
     * Knows the page it asked for: the reply for the oldest page asked tells whether older
     * messages are left.
     */
    private class ChatHandler extends Handler {
        private int requestPage;

        ChatHandler(int requestPage) {
            this.requestPage = requestPage;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null)
                return;
            switch (msg.arg1) {
                case GET_TALK:
                    setTalk((ItemTalk) msg.obj);
                    break;
                case GET_LIST_OF_CHAT:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    if (requestPage == page)
                        olderPages = (Boolean) result.get("nextPage");
                    mergeMessages((ArrayList<ItemComment>) result.get("comments"));
                    break;
            }
        }
    }

    private void setTalk(ItemTalk result) {
        talk = result;
        String title;
        if (isGroup) {
            title = talk.getTitle();
        } else {
            // The other participant: the author, or the first companion when I wrote first.
            ProfileData other = talk.getAuthor();
            if (other != null && other.getId() == ZalraRiaApp.getMyId() && talk.getCompanions().size() > 0)
                other = talk.getCompanions().get(0);
            title = other == null ? "" : other.getName();
        }
        getSupportActionBar().setTitle(title);

        // The opening message is the talk's own content, shown as the first row.
        messages.remove(opening);
        opening = null;
        if (talk.getAuthor() != null && talk.getContent() != null && talk.getContent().length() > 0) {
            opening = new ItemComment();
            opening.setId(talk.getId());
            opening.setAuthor(talk.getAuthor());
            opening.setContent(talk.getContent());
            // Already converted; diffTime gives back text it cannot parse as a date unchanged.
            opening.setCreated(talk.getCreated());
            // A new talk's attachments are the talk's own.
            opening.getMedia().addAll(talk.getMedia());
        }
        mergeMessages(new ArrayList<ItemComment>());

        companionsAdapter = new CompanionsListAdapter(this, talk.getCompanions(), talkId, talk.isAllowManage());
        lv_companions.setAdapter(companionsAdapter);
        btn_add_companion.setVisibility(talk.isAllowManage() ? View.VISIBLE : View.GONE);
        supportInvalidateOptionsMenu();
    }

    private void mergeMessages(ArrayList<ItemComment> received) {
        if (received == null)
            return;
        // The list follows new messages only while its end is in view.
        boolean atBottom = lv_chat.getLastVisiblePosition() >= messages.size() - 1;
        messages.remove(opening);
        for (ItemComment comment : received) {
            if (comment == null)
                continue;
            int i = indexOf(comment.getId());
            if (i >= 0)
                messages.set(i, comment);
            else
                messages.add(comment);
        }
        Collections.sort(messages, new Comparator<ItemComment>() {
            @Override
            public int compare(ItemComment a, ItemComment b) {
                return a.getId() < b.getId() ? -1 : (a.getId() == b.getId() ? 0 : 1);
            }
        });
        if (opening != null && !olderPages)
            messages.add(0, opening);
        chatAdapter.notifyDataSetChanged();
        if (atBottom)
            lv_chat.setSelection(messages.size() - 1);
    }

    private int indexOf(int id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * A push for this talk carries the talk id (group) or the sender's id (private talk).
     */
    BroadcastReceiver pmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (String.valueOf(talkId).equals(intent.getStringExtra("id"))) {
                getTalkInBackground(true);
                getChatInBackground(1, true);
            }
        }
    };

    /**
     * When the attachments of a message are uploaded, that message is fetched again.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            try {
                if (type == HttpService.PM)
                    chatAdapter.updateComment(Integer.valueOf(intent.getStringExtra("id")));
                else if (type == HttpService.newPM)
                    getTalkInBackground(true);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    private class SendMessageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected String doInBackground(String... param) {
            return NewAnswerActivity.sendMessage(talkId, isGroup, false, param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            sending = false;
            // A numeric reply is the new message id; anything else is an error text.
            if (ZalraRiaApp.isNumeric(result)) {
                et_message.setText("");
                getChatInBackground(1, true);
            } else {
                Toast.makeText(context, result != null && result.length() > 0 ? result
                        : getString(R.string.talk_not_sent), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class BlockUserTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", param[0]);
            return DataService.getInstance().blockPrivateMsg(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result)
                Toast.makeText(context, R.string.talk_user_blocked, Toast.LENGTH_SHORT).show();
        }
    }

    private class RenameTask extends AsyncTask<String, Void, Boolean> {
        private String title;

        @Override
        protected Boolean doInBackground(String... param) {
            title = param[0];
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", talkId);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("title", title);
            return DataService.getInstance().sendNewGroupChatTheme(hm, params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result && talk != null) {
                talk.setTitle(title);
                getSupportActionBar().setTitle(title);
            }
        }
    }

    private class AddCompanionTask extends AsyncTask<Void, Void, Boolean> {
        private ProfileData profile;

        AddCompanionTask(ProfileData profile) {
            this.profile = profile;
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%talkId%", talkId);
            hm.put("%userId%", profile.getId());
            return DataService.getInstance().addUserInGroupTalk(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result && talk != null) {
                // Saved on the server now, so removing it must go through the server too.
                profile.setNew(false);
                talk.addCompanions(profile);
                companionsAdapter.notifyDataSetChanged();
            }
        }
    }
}
