/*
 * Activity listing the user's private and group chats, paged and refreshed through DataService.
 * getChatListInBackground starts the service with the page and flags plus a Messenger around
 * handler; GET_LIST_PRIVATE_MSG replies arrive on handler and go to handleReceivedChatsList. That
 * method merges them into allChatsList, rebuilds the adapter at the old scroll position, drops the
 * footer on the last page and ends the pull-to-refresh spinner. Requests start from onResume,
 * pull-to-refresh, scrolling to the end and the com.zalraria.checkpm broadcast, and all these
 * paths share the refresh flag and page counter. While refresh is set, the next reply replaces the
 * list instead of extending it.
 */
package com.stfalcon.zalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ItemListAllPrivateMessagesAdapter;
import com.stfalcon.zalraria.entity.ItemTalk;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class ListPrivateMessagesActivity extends SlidingFragmentActivity implements PullToRefreshAttacher.OnRefreshListener, AbsListView.OnScrollListener {
    private final static String LOG_TAG = "zalraria_list_pm";

    private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    private Context context;

    private ListView lv_chats;
    private ItemListAllPrivateMessagesAdapter chatsListAdapter;
    private ArrayList<ItemTalk> allChatsList;
    private int myID, id;
    /**
     * Static, so every instance of this activity shares it; it records whether some instance
     * currently holds the receiver registration.
     */
    static boolean isReceiverRegisterLS = false;
    /**
     * 1-based page number sent to the service, reset to 1 on each refresh.
     */
    private int page = 1;

    private boolean refresh = false;
    private boolean nextPage = true;

    private View footer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The flag is static and shared by every instance. Only one instance registers the
        // receiver until its onDestroy unregisters it and clears the flag.
        if (!isReceiverRegisterLS) {
            registerReceiver(privateMsgReceiverChat, new IntentFilter("com.zalraria.checkpm"));
            isReceiverRegisterLS = true;
        }
        myID = ZalraRiaApp.getMyId();

        setContentView(R.layout.activity_private_messages_list);
        NavigationUtils.setNavigationSettings(true, this);
        createMenu();
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);


        lv_chats = (ListView) findViewById(R.id.listPrivateMessages);
        lv_chats.setDivider(null);
        lv_chats.setDividerHeight(0);
        lv_chats.setOnScrollListener(this);
        // Until the first reply arrives, the empty view is a progress spinner, which the ListView
        // shows while it has no adapter or no items.
        lv_chats.setEmptyView(getEmptyView(false));

        footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer, null, false);
        footer.setOnClickListener(null);
        footer.setOnTouchListener(null);
        PullToRefreshAttacher.Options ptrOptions = new PullToRefreshAttacher.Options();
        ptrOptions.headerLayout = R.layout.pull_to_refresh_header;
        // Created with a custom header layout and bound to the chat list so that a pull calls
        // onRefreshStarted.
        mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher(this,
                ptrOptions);
        mPullToRefreshAttacher.setRefreshableView(lv_chats, this);

        lv_chats.addFooterView(footer);
        allChatsList = new ArrayList<ItemTalk>();
        lv_chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Clicks before any chats are loaded are ignored; any exception while reading
                    // the item is printed, and no chat opens.
                    if (allChatsList != null && !(allChatsList.size() == 0)) {
                        final ItemTalk item = chatsListAdapter.getItem(position);

                        Intent intent = new Intent(context, ChatActivity.class);
                        // Group chats are opened by chat id, one-to-one chats by a user id.
                        intent.putExtra("isGroup", item.isGroup());
                        if (item.isGroup()) {
                            intent.putExtra("chatId", item.getId());
                        } else {
                            // open the dialog with the other participant
                            if (myID == (item.getAuthor().getId()))
                                intent.putExtra("userId", item.getCompanions().get(0).getId());
                            else
                                intent.putExtra("userId", item.getAuthor().getId());
                        }
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.chats_actionbar, menu);
        // Rebinds the same attacher to the chat list each time the menu is created.
        setPullToRefreshAttacher(mPullToRefreshAttacher);
        return true;
    }

    public void setPullToRefreshAttacher(uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher pullToRefreshAttacher) {
        mPullToRefreshAttacher = pullToRefreshAttacher;
        mPullToRefreshAttacher.setRefreshableView(lv_chats, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the activity reloads page 1 as a refresh, so the list is rebuilt from
        // scratch; this is the only path that sends isUpdate as false.
        refresh = true;
        page = 1;
        getChatListInBackground(page, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // If another instance holds the registration, unregisterReceiver throws, the flag line
            // is skipped and the catch prints the error.
            unregisterReceiver(privateMsgReceiverChat);
            isReceiverRegisterLS = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Home calls toggle() from SlidingFragmentActivity; the other items open the screens
            // for a new message, a new group chat and the blocked-user list.
            case android.R.id.home:
                toggle();
                break;

            case R.id.send_pm:
                Intent intent = new Intent(this, FindCompanionListActivity.class);
                intent.putExtra("isNewPM", true);
                startActivity(intent);
                break;

            case R.id.create_chat:
                final Intent chatIntent = new Intent(context, NewGroupTalkActivity.class);
                startActivity(chatIntent);
                break;

            case R.id.btn_blck_user:
                Intent blockedIntent = new Intent(context, BlockedUserListActivity.class);
                startActivity(blockedIntent);
                break;
            default:
                // Any other item goes to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the service's replies on the main thread; messages with no object or of another
     * type are dropped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                switch (msg.arg1) {
                    case DataService.GET_LIST_PRIVATE_MSG:
                        // When the reply's data carries refresh as true, the flag is set again, so
                        // that reply replaces the list even if the local flag was already cleared.
                        if (msg.getData().getBoolean("refresh")) {
                            refresh = true;
                        }
                        handleReceivedChatsList(msg);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    public void onRefreshStarted(View view) {
        refresh = true;
        page = 1;
        // The footer is removed once the last page arrives, so a refresh puts it back before
        // paging starts again.
        if (lv_chats.getFooterViewsCount() == 0) {
            lv_chats.addFooterView(footer);
        }
        getChatListInBackground(page, true, true);
    }

    private void getChatListInBackground(int page, boolean isUpdate, boolean isRefresh) {
        final Intent intent = new Intent(this, DataService.class);
        intent.putExtra("method", DataService.GET_LIST_PRIVATE_MSG);
        // The page goes as a string extra, and the Messenger lets the service post its result back
        // to handler.
        intent.putExtra("page", String.valueOf(page));
        intent.putExtra("update", isUpdate);
        intent.putExtra("refresh", isRefresh);
        intent.putExtra("messenger", new Messenger(handler));
        startService(intent);
    }

    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // While the footer is attached, getCount includes it: with 20 chats plus the footer the
        // count is 21, so coming to rest with position 20 visible asks for page 2. Once the footer
        // is removed, reaching the last chat sends the same request.
        if (scrollState == SCROLL_STATE_IDLE
                && absListView.getLastVisiblePosition() >= absListView
                .getCount() - 1) {
            page++;
            getChatListInBackground(page, true, false);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @SuppressWarnings("unchecked")
    private void handleReceivedChatsList(Message msg) {
        try {
            int top = 0;

            final HashMap<String, Object> result = (HashMap<String, Object>) msg
                    .obj;
            if (refresh) {
                allChatsList.clear();
            }
            // Items come under the threads key; a missing key or nextPage entry throws, and the
            // catch skips ahead to the empty-view swap at the end.
            allChatsList.addAll((ArrayList<ItemTalk>) result.get("threads"));

            nextPage = (Boolean) result.get("nextPage");
            // An empty result keeps the current adapter and footer, tells the adapter its list
            // was emptied and ends the refresh spinner.
            if (allChatsList.size() > 0) {

                chatsListAdapter = new ItemListAllPrivateMessagesAdapter(
                        context, allChatsList);
                // The first visible row and its pixel offset are saved before the adapter swap;
                // for example, row 5 with top -30 is put back 30 pixels above the list's top by
                // setSelectionFromTop.
                int index = lv_chats.getFirstVisiblePosition();
                int listTop = (lv_chats.getChildAt(0) == null) ? top : lv_chats.getChildAt(0).getTop();
                // The change notice is posted to the UI thread and is also sent directly after the
                // footer update.
                runOnUiThread(new Runnable() {

                    public void run() {
                        chatsListAdapter.notifyDataSetChanged();
                    }
                });

                lv_chats.setAdapter(chatsListAdapter);
                lv_chats.setSelectionFromTop(index, listTop);

                // On the last page the footer is taken off, so no loading row shows below the
                // chats.
                if (!nextPage) {
                    lv_chats.removeFooterView(footer);
                }
                chatsListAdapter.notifyDataSetChanged();
            } else if (chatsListAdapter != null) {
                chatsListAdapter.notifyDataSetChanged();
            }
            if (mPullToRefreshAttacher.isRefreshing()) {
                mPullToRefreshAttacher.setRefreshComplete();
            }
            if (refresh) {
                refresh = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception: the spinner empty view is replaced by the hidden "no
        // messages" label, which the ListView shows whenever it has no items.
        lv_chats.setEmptyView(getEmptyView(true));
    }

    View emptyView;

    /**
     * Removes the previous empty view from the content root so only one stays attached, then adds
     * either a centred progress spinner or a centred 18sp "no messages" text, whose second layout
     * params replace the first. The view starts GONE, and the ListView makes it visible when the
     * list is empty.
     */
    private View getEmptyView(boolean isEmpty) {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        if (emptyView != null){
            root.removeView(emptyView);
        }
        if (!isEmpty) {
            emptyView = new ProgressBar(context);
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            root.addView(emptyView);
        } else {
            emptyView = new TextView(context);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            ((TextView) emptyView).setText(R.string.no_messages);
            ((TextView) emptyView).setTextSize(18);
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            root.addView(emptyView);
        }
        emptyView.setVisibility(View.GONE);

        return emptyView;
    }

    /**
     * A checkpm broadcast reloads page 1 as a refresh unless a refresh is already pending, so
     * repeated broadcasts don't start duplicate requests.
     */
    BroadcastReceiver privateMsgReceiverChat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!refresh) {
                    refresh = true;
                    page = 1;
                    getChatListInBackground(page, true, true);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }

    };

}
