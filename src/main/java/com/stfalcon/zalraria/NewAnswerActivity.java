package com.stfalcon.zalraria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.entity.ItemMedia;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes one private or group message with attachments. Extras: "id" (the other user for a
 * private talk, the talk id for a group), "isNew" (no private talk with that user yet),
 * "isGroup" and "title".
 */
public class NewAnswerActivity extends SherlockActivity {
    private static final String LOG_TAG = "zalraria_new_answer";
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_LOAD_VIDEO = 2;

    private Context context;
    private int id;
    private boolean isNew;
    private boolean isGroup;
    private boolean sending = false;

    private EditText et_answer;
    private LinearLayout ll_attachments;
    private ArrayList<ItemMedia> mediaList = new ArrayList<ItemMedia>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_new_answer);
        NavigationUtils.setNavigationSettings(false, this);

        id = getIntent().getIntExtra("id", 0);
        isNew = getIntent().getBooleanExtra("isNew", false);
        isGroup = getIntent().getBooleanExtra("isGroup", false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("title"));

        et_answer = (EditText) findViewById(R.id.et_answer);
        ll_attachments = (LinearLayout) findViewById(R.id.ll_attachments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_answer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.answer_send:
                String text = et_answer.getText().toString().trim();
                // An empty message is never sent.
                if (text.length() == 0)
                    Toast.makeText(context, R.string.talk_enter_message, Toast.LENGTH_SHORT).show();
                else if (!sending)
                    ZalraRiaApp.executeAsyncTask(new SendAnswerTask(), text);
                break;
            case R.id.answer_attach_image:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
                break;
            case R.id.answer_attach_video:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_VIDEO);
                break;
            case R.id.answer_attach_link:
                showLinkDialog();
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
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            // The upload reads the picked file from its path.
            Uri selected = data.getData();
            String column = requestCode == RESULT_LOAD_IMAGE ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA;
            Cursor cursor = getContentResolver().query(selected, new String[]{column}, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(column));
            cursor.close();
            addMedia(requestCode == RESULT_LOAD_IMAGE ? HttpService.image : HttpService.video, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLinkDialog() {
        final EditText et_link = new EditText(context);
        et_link.setHint(R.string.talk_link_hint);
        new AlertDialog.Builder(context)
                .setTitle(R.string.talk_attach_link)
                .setView(et_link)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String link = et_link.getText().toString().trim();
                        if (link.length() > 0)
                            addMedia("youtube", link);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Adds an attachment and a row naming it; a tap on the row drops the attachment again.
     */
    private void addMedia(String type, String source) {
        final ItemMedia media = new ItemMedia();
        media.setType(type);
        media.setSource(source);
        mediaList.add(media);

        final TextView row = new TextView(context);
        row.setPadding(0, 16, 0, 16);
        row.setText(type.equals("youtube") ? source : new File(source).getName());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaList.remove(media);
                ll_attachments.removeView(row);
            }
        });
        ll_attachments.addView(row);
    }

    /**
     * Sends a message to a group talk (id is the talk) or a private talk (id is the other user;
     * isNew starts the talk). Returns the new id, or the server's message. Runs off the UI thread.
     */
    static String sendMessage(int id, boolean isGroup, boolean isNew, String body) {
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("body", body);
        HashMap<String, Object> hm = new HashMap<String, Object>();
        if (isGroup) {
            hm.put("%id%", id);
            return DataService.getInstance().sendGroupMessage(hm, message);
        }
        hm.put("%userId%", id);
        return DataService.getInstance().sendPrivateMessage(hm, message, isNew);
    }

    private class SendAnswerTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected String doInBackground(String... param) {
            return sendMessage(id, isGroup, isNew, param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            sending = false;
            // A numeric reply is the new talk id (new private talk) or the new message id.
            if (!ZalraRiaApp.isNumeric(result)) {
                Toast.makeText(context, result != null && result.length() > 0 ? result
                        : getString(R.string.talk_not_sent), Toast.LENGTH_SHORT).show();
                return;
            }
            int newId = Integer.valueOf(result);
            if (mediaList.size() > 0) {
                // A new talk takes its media like a thread, a message in a talk like a comment.
                int type = !isGroup && isNew ? HttpService.newPM : HttpService.PM;
                DataService.getInstance().putMedia(newId, newId, mediaList, type);
            }
            Toast.makeText(context, R.string.talk_message_sent, Toast.LENGTH_SHORT).show();
            if (!isGroup && isNew) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("isGroup", false);
                intent.putExtra("userId", id);
                startActivity(intent);
            }
            finish();
        }
    }
}
