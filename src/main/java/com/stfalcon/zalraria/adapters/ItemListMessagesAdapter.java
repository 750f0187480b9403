/*
 * Binds each entry of a thread list, read as an ItemMessage, into a row view showing author,
 * title, car, content, counts, media, a visibility icon, a favorite checkbox and, for some thread
 * types, the distance from the device's current position. Rows are inflated once and then reused
 * through a ViewHolder, so every bind resets any view state that a previous item may have changed.
 * The per-row menu button builds a popup list through ActionsAdapter, whose choices edit, report,
 * copy a link to or close the thread. Report opens a GetDialog whose answer comes back to
 * onDialogResult, with selectPositionThread linking the two steps. The AsyncTasks send the server
 * calls and, on success, update the shared ItemMessage objects.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.NewThreadActivity;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.MyLocationListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own GetDialog callback, so the abuse dialog it opens reports back to onDialogResult
 * on this same instance.
 */
public class ItemListMessagesAdapter extends BaseAdapter implements GetDialog.GenerateCallback {
    private static final String LOG_TAG = "zalraria_new_item_list_msg_adapter";
    /**
     * The caller's list reference, kept as passed in; getView and the tasks cast entries to
     * ItemMessage, so every entry must be one.
     */
    private ArrayList<ItemList> itemThreadList;

    private LayoutInflater l_Inflater;
    /**
     * First element of ImageUtils.getDisplaySize, read once and passed to loadMediaToLayout on
     * every bind.
     */
    private int displayWidth;
    /**
     * Stays false unless the three-argument constructor is used, and then the thread-type icon is
     * never set.
     */
    boolean isShowThreadType;

    private ListView lv_menu_actions;
    private ArrayAdapter<String> actionsAdapter;
    /**
     * The one popup menu shared by all rows; a tap on any menu button while it is showing only
     * dismisses it.
     */
    private PopupWindow dialog;
    private Activity context;
    /**
     * Read once at construction; Locale.UK and Locale.US both have the language "en", so any
     * English system locale gets miles.
     */
    private String countryCode = ZalraRiaApp.getSystemLocale();
    private Dialog dialogAbuse;
    /**
     * id is the signed-in user's id from the default preferences key "id", or 0;
     * selectPositionThread keeps the row chosen for a report until the dialog answers.
     */
    private int id, selectPositionThread = 0;
    private GetDialog.GenerateCallback mCallback;

    public ItemListMessagesAdapter(Activity context, ArrayList<ItemList> results) {
        init(context, results);
    }

    public ItemListMessagesAdapter(Activity context, ArrayList<ItemList> results, boolean isShowThreadType) {
        this.isShowThreadType = isShowThreadType;
        init(context, results);
    }

    /**
     * If the preference read throws, the exception is printed and id stays 0, so no thread counts
     * as the user's own.
     */
    private void init(Activity context, ArrayList<ItemList> results) {
        mCallback = this;
        try {
            id = PreferenceManager.getDefaultSharedPreferences(context).getInt("id", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        itemThreadList = results;
        l_Inflater = LayoutInflater.from(context);
        displayWidth = ImageUtils.getDisplaySize(context)[0];
        this.context = context;
    }

    public int getCount() {
        return itemThreadList.size();
    }

    public Object getItem(int position) {
        return itemThreadList.get(position);
    }

    /**
     * The position serves as the id, so ids are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cast throws ClassCastException if the entry at this position is not an ItemMessage.
        final ItemMessage itemMessage = (ItemMessage) itemThreadList.get(position);

        final ViewHolder holder;
        // Views are looked up and fonts loaded only when a row is first inflated; reused rows take
        // the cached holder from the tag.
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.item_message_main, null);
            holder = new ViewHolder();

            assert convertView != null;
            holder.txt_title = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.txt_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));

            holder.txt_author_name = (TextView) convertView.findViewById(R.id.tv_thread_name);
            holder.txt_author_name.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf"));
            holder.txt_author_username = (TextView) convertView.findViewById(R.id.tv_thread_username);
            holder.txt_author_username.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));

            holder.txt_car = (TextView) convertView.findViewById(R.id.tv_topic_cars);
            holder.txt_car.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));

            holder.txt_comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder.txt_created = (TextView) convertView.findViewById(R.id.tv_created);
            holder.author_avatar = (ImageView) convertView.findViewById(R.id.iv_thread_avatar);

            holder.tv_howFar = (TextView) convertView.findViewById(R.id.tv_distance);
            holder.label_km = (TextView) convertView.findViewById(R.id.label_km);

            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_topic_content);
            holder.tv_content.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));


            holder.cb_favorite = (CheckBox) convertView.findViewById(R.id.cb_add_to_favorite);
            holder.ib_distance = (ImageButton) convertView.findViewById(R.id.ib_distance);

            //bottom panel
            holder.rl_bottom_panel = (RelativeLayout) convertView.findViewById(R.id.rl_bottom_panel);

            //for menu
            holder.ib_menu = (ImageButton) convertView.findViewById(R.id.btn_topic_settings);
            holder.ib_thread_type = (ImageButton) convertView.findViewById(R.id.ib_thread_type);
            holder.ll_thread_type = convertView.findViewById(R.id.ll_thread_type);
            holder.iv_visibility = (ImageView) convertView.findViewById(R.id.iv_visibility);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        if (itemMessage.getCar() != null) {
            holder.txt_car.setVisibility(View.VISIBLE);
            holder.txt_car.setText(itemMessage.getCar().getFullName());
        } else holder.txt_car.setVisibility(View.GONE);

        // Checked state is set on every bind because a reused checkbox still shows the previous
        // item's state.
        if (HttpService.isAuthorized()) holder.cb_favorite.setVisibility(View.VISIBLE);
        else holder.cb_favorite.setVisibility(View.GONE);
        if (itemMessage.isFavorite()) holder.cb_favorite.setChecked(true);
        else holder.cb_favorite.setChecked(false);
        // By the time onClick runs the checkbox has already toggled, so isChecked gives the new
        // wanted state; the task uses the position captured at bind time.
        holder.cb_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked())
                    ZalraRiaApp.executeAsyncTask(new AddToFavoriteTask(position), String.valueOf(itemMessage.getId()));
                else
                    ZalraRiaApp.executeAsyncTask(new RemoveFromFavoriteTask(position), String.valueOf(itemMessage.getId()));
            }
        });

        holder.txt_title.setText(itemMessage.getTitle());
        holder.txt_author_name.setText(itemMessage.getAuthor().getName());
        // The username is shown with a leading "@", for example "@driver" for username "driver".
        holder.txt_author_username.setText("@" + itemMessage.getAuthor().getUsername());
        holder.tv_content.setText(itemMessage.getContent());
        holder.txt_comment_count.setText(String.valueOf(itemMessage.getCommentCount()));
        holder.txt_created.setText(itemMessage.getCreated());
        // Opens the author's profile, passing the author's id as the "id" extra.
        holder.author_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileUserActivity.class);
                intent.putExtra("id", itemMessage.getAuthor().getId());
                context.startActivity(intent);
            }
        });

        ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(), holder.author_avatar,
                ZalraRiaApp.DISPLAY_LIST);

        //calculate distance
        holder.tv_howFar.setVisibility(View.VISIBLE);
        holder.label_km.setVisibility(View.VISIBLE);
        holder.ib_distance.setVisibility(View.VISIBLE);
        // Threads flagged getToCity, and general or repair threads, never show a distance.
        if (itemMessage.getToCity() || itemMessage.getThreadType().equals("general") || itemMessage.getThreadType().equals("repair")) {
            holder.tv_howFar.setVisibility(View.GONE);
            holder.ib_distance.setVisibility(View.GONE);
            holder.label_km.setVisibility(View.GONE);
        } else
            try {
                MyLocationListener mGPS = MyLocationListener.getInstance();
                if (mGPS.canGetLocation) {
                    // A zero latitude or longitude on either side counts as no position, and the
                    // distance views are hidden.
                    if (Float.valueOf(itemMessage.getLatitude()) != 0.0f && Float.valueOf(itemMessage.getLongitude()) != 0.0f
                            && mGPS.getLatitude() != 0.0 && mGPS.getLongitude() != 0.0) {
                        // Kilometres by default; the English branch switches both the unit passed
                        // to howFar and the label text to miles.
                        int returnValue = MyLocationListener.return_km;
                        if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
                            holder.label_km.setText("mi");
                            returnValue = MyLocationListener.return_mile;
                        }
                        // Passes the item's coordinates first and the device's second, both as
                        // floats; the long result is shown as a whole number.
                        long howFarKm = MyLocationListener.howFar(returnValue, Float.valueOf(itemMessage.getLatitude()),
                                Float.valueOf(itemMessage.getLongitude()), (float) mGPS.getLatitude(),
                                (float) mGPS.getLongitude());
                        holder.tv_howFar.setText(String.valueOf(howFarKm));
                    } else {
                        holder.tv_howFar.setVisibility(View.GONE);
                        holder.ib_distance.setVisibility(View.GONE);
                        holder.label_km.setVisibility(View.GONE);
                    }
                } else {
                    holder.tv_howFar.setVisibility(View.GONE);
                    holder.ib_distance.setVisibility(View.GONE);
                    holder.label_km.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }

        // The gap above the bottom panel depends on whether the thread has media; the cast needs
        // the panel's parent to be a LinearLayout.
        if (itemMessage.getMediaCount() > 0)
            ((LinearLayout.LayoutParams) holder.rl_bottom_panel.getLayoutParams()).setMargins(0,
                    context.getResources().getDimensionPixelSize(R.dimen.thread_bottom_panel_margin_with_media), 0, 0);
        else
            ((LinearLayout.LayoutParams) holder.rl_bottom_panel.getLayoutParams()).setMargins(0,
                    context.getResources().getDimensionPixelSize(R.dimen.thread_bottom_panel_margin_without_media), 0, 0);

        // The media container is looked up on every bind and cleared, so a reused row does not
        // keep the previous item's images before loading this item's media.
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_media);
        linearLayout.removeAllViews();
        ImageUtils.loadMediaToLayout(itemMessage.getMedia(), linearLayout, context, 3, displayWidth);

        // Only commentable threads show their visibility setting; a closed thread always shows the
        // friends-and-companies icon whatever its number.
        if (itemMessage.isCommentable()) setVisibilityIcon(holder.iv_visibility, itemMessage.getVisibilitiesNumber());
        else {
            holder.iv_visibility.setVisibility(View.VISIBLE);
            holder.iv_visibility.setImageResource(R.drawable.ic_visibility_friends_comps);
        }

        holder.ib_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping again while the popup is open closes it; otherwise a new popup and list
                // are built for this row.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                else {
                    int[] loc = new int[2];
                    holder.ib_menu.getLocationOnScreen(loc);

                    View popupLayout = context.getLayoutInflater().inflate(R.layout.popup_menu, null);
                    dialog = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // An empty background plus setFocusable lets a touch outside the popup dismiss
                    // it.
                    dialog.setBackgroundDrawable(new BitmapDrawable());
                    dialog.setFocusable(true);
                    lv_menu_actions = (ListView) popupLayout.findViewById(R.id.lv_actions);
                    lv_menu_actions.setDivider(new ColorDrawable(context.getResources().getColor(R.color.popup_menu_divider)));
                    lv_menu_actions.setDividerHeight(1);
                    // Placed at the button's left edge minus 5 and just under it; a button at
                    // screen (600, 300) with height 48 gives offsets (595, 348).
                    dialog.showAtLocation(holder.ib_menu, Gravity.TOP, loc[0] - 5, loc[1] + holder.ib_menu.getHeight());

                    // Copy link is always offered; Edit only for the user's own thread, else
                    // Report if not yet reported; Close only for the user's own commentable
                    // thread. An own open thread gives Copy, Edit, Close; someone else's reported
                    // thread gives only Copy.
                    ArrayList<String> actionsArrayList = new ArrayList<String>();
                    actionsArrayList.add(context.getString(R.string.menu_copy_link));
                    if (id == itemMessage.getAuthor().getId()) actionsArrayList.add(context.getString(R.string.menu_edit));
                    else if (!itemMessage.isAbused()) actionsArrayList.add(context.getString(R.string.menu_report));
                    if (id == itemMessage.getAuthor().getId() && itemMessage.isCommentable()) actionsArrayList.add(context.getString(R.string.menu_close));

                    // The row position is passed so each action works on this thread; the adapter
                    // gets the application context, but its getView uses the outer Activity field
                    // context.
                    actionsAdapter = new ActionsAdapter(context.getApplicationContext(), R.layout.popup_menu, actionsArrayList, position);
                    lv_menu_actions.setAdapter(actionsAdapter);
                }
            }
        });

        if (isShowThreadType) {
            holder.ll_thread_type.setVisibility(View.VISIBLE);

            // Only the types general, sos and repair set an icon; any other type keeps whatever
            // icon the reused row had.
            if (itemMessage.getThreadType().equals("general"))
                holder.ib_thread_type.setImageResource(R.drawable.ic_general_type);
            else if (itemMessage.getThreadType().equals("sos"))
                holder.ib_thread_type.setImageResource(R.drawable.ic_sos_type);
            else if (itemMessage.getThreadType().equals("repair"))
                holder.ib_thread_type.setImageResource(R.drawable.ic_repair_type);
        }
        return convertView;
    }

    @Override
    public void onDialogResult(HashMap<String, Object> result) {
        // A null result closes the abuse dialog with no report sent.
        if (result == null) dialogAbuse.dismiss();
        else {
            Integer type = (Integer) result.get("type");
            String abuse = (String) result.get("title");
            // Unboxing a missing "type" throws here.
            switch (type) {
                // report dialog
                case GetDialog.DIALOG_CHANGE_ABUSE_TYPE:
                    dialogAbuse.dismiss();
                    // The task receives the item, to mark it on success, and its id as the
                    // parameter sent in the request.
                    ZalraRiaApp.executeAsyncTask(new AbuseThreadTask((ItemMessage) itemThreadList.get(selectPositionThread), abuse),
                            String.valueOf(((ItemMessage) itemThreadList.get(selectPositionThread)).getId()));
                    break;
            }
        }
    }

    /**
     * Maps 0 to me-only, 1 to company, 2 to hidden and 4 to friends-and-companies; any other value
     * leaves the icon visible with its previous image.
     */
    private void setVisibilityIcon(ImageView iv_visibility, int visibilitiesNumber) {
        iv_visibility.setVisibility(View.VISIBLE);
        switch (visibilitiesNumber) {
            case 0:
                iv_visibility.setImageResource(R.drawable.ic_visibility_meonly);
                break;
            case 1:
                iv_visibility.setImageResource(R.drawable.ic_visibility_company);
                break;
            case 2:
                iv_visibility.setVisibility(View.GONE);
                break;
            case 4:
                iv_visibility.setImageResource(R.drawable.ic_visibility_friends_comps);
                break;
        }
    }

    /**
     * Lists the action labels for one thread; positionThread is that thread's row in
     * itemThreadList, and actions is the same list given to the superclass.
     */
    class ActionsAdapter extends ArrayAdapter<String> {
        ArrayList<String> actions;
        int positionThread;

        public ActionsAdapter(Context context, int textViewResourceId, ArrayList<String> actionsArrayList,
                              int position) {
            super(context, textViewResourceId, actionsArrayList);
            this.actions = actionsArrayList;
            this.positionThread = position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call with no reuse, using the outer Activity as
            // context.
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.menu_popup_item, null);
            TextView lblContactAction = (TextView) v.findViewById(R.id.tv_sp);
            lblContactAction.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
            // Appends to the freshly inflated text view, so the label follows whatever text the
            // layout gives it.
            lblContactAction.append(actions.get(position));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Actions are matched by comparing their label with the string resources, so
                    // the labels must differ; after the matching branch runs, the popup is
                    // dismissed.
                    if (actions.get(position).equals(context.getResources().getString(R.string.menu_edit))) {
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
                        // The TypeToken makes Gson serialize the entry as an ItemMessage; the JSON
                        // goes to NewThreadActivity as the "item" extra.
                        Type type = new TypeToken<ItemMessage>() {
                        }.getType();
                        String json = gson.toJson(itemThreadList.get(positionThread), type);
                        Intent intent = new Intent(context, NewThreadActivity.class);
                        intent.putExtra("isEdit", true);

                        String threadType;
                        // The edit screen's type is "new" plus the thread type; any type other
                        // than sos or repair becomes "newgeneral".
                        if (((ItemMessage) itemThreadList.get(positionThread)).getThreadType().equals("sos")) threadType = "newsos";
                        else if (((ItemMessage) itemThreadList.get(positionThread)).getThreadType().equals("repair"))
                            threadType = "newrepair";
                        else threadType = "newgeneral";
                        intent.putExtra("type", threadType);

                        intent.putExtra("id", ((ItemMessage) itemThreadList.get(positionThread)).getId());
                        intent.putExtra("item", json);
                        context.startActivity(intent);
                    }
                    if (actions.get(position).equals(context.getResources().getString(R.string.menu_report))) {
                        // The row is saved before the dialog opens because the dialog's result
                        // carries only the type and reason, not the thread.
                        selectPositionThread = positionThread;
                        dialogAbuse = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_CHANGE_ABUSE_TYPE, mCallback, null);
                        dialogAbuse.show();
                    }
                    if (actions.get(position).equals(context.getString(R.string.menu_copy_link))) {
                        ZalraRiaApp.copyThreadLink(((ItemMessage) itemThreadList.get(positionThread)).getThreadType(),
                                String.valueOf(((ItemMessage) itemThreadList.get(positionThread)).getId()), context);
                    }
                    if (actions.get(position).equals(context.getString(R.string.menu_close))) {
                        // Started with execute() and no parameters; the task reads the id from the
                        // item it holds.
                        new CloseThreadTask((ItemMessage) itemThreadList.get(positionThread)).execute();
                    }
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                }
            });
            return v;
        }
    }

    static class ViewHolder {
        ImageView author_avatar;
        TextView txt_title;
        TextView txt_author_name;
        TextView txt_author_username;
        TextView txt_car;
        TextView txt_comment_count;
        TextView txt_created;
        TextView tv_howFar;
        TextView label_km;
        TextView tv_content;
        CheckBox cb_favorite;
        ImageButton ib_distance;
        RelativeLayout rl_bottom_panel;
        ImageButton ib_menu;
        ImageButton ib_thread_type;
        View ll_thread_type;
        ImageView iv_visibility;
    }

    /**
     * Sends commentable "0" for the thread, with its id under the "%id%" key; on success the item
     * is marked closed and the list redraws, which drops Close from the menu and shows the
     * closed-thread icon.
     */
    private class CloseThreadTask extends AsyncTask<String, Integer, Boolean> {
        ItemMessage itemMessage;

        CloseThreadTask(ItemMessage itemMessage) {
            this.itemMessage = itemMessage;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> ids = new HashMap<String, Object>();
            ids.put("%id%", itemMessage.getId());
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("commentable", "0");

            return DataService.getInstance().editThread(ids, hm);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A null result and false are both treated as failure, and the item is left unchanged.
            if (result != null && result) {
                itemMessage.setCommentable(false);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the chosen reason for the thread whose id comes in params[0]; on success the item is
     * marked abused, so Report is no longer offered, and a confirmation toast is shown.
     */
    private class AbuseThreadTask extends AsyncTask<String, Integer, Boolean> {
        private ItemMessage itemMessage;
        private String abuse;

        public AbuseThreadTask(ItemMessage itemMessage, String abuse) {
            this.itemMessage = itemMessage;
            this.abuse = abuse;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%id%", params[0]);

            return DataService.getInstance().abuseThread(hm, abuse);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                itemMessage.setAbused(true);
                notifyDataSetChanged();
                ZalraRiaApp.showToastMessage(context.getString(R.string.your_report_accepted), ZalraRiaApp.TOAST_MESSAGE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Sends the thread id under "%id%" with type "thread"; on success it clears the favorite flag
     * of the item now at the captured position.
     */
    private class RemoveFromFavoriteTask extends AsyncTask<String, Integer, Boolean> {
        int position;

        RemoveFromFavoriteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("%type%", "thread");
            hm.put("%id%", params[0]);

            return DataService.getInstance().removeFromFavorite(hm);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // No redraw is needed because the checkbox already shows the new state; the flag keeps
            // the next bind in agreement with it.
            if (result != null && result) {
                ((ItemMessage) itemThreadList.get(position)).setFavorite(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Unlike the remove task, the request map uses plain "type" and "id" keys; on success the item
     * at the captured position is marked favorite.
     */
    private class AddToFavoriteTask extends AsyncTask<String, Integer, Boolean> {
        int position;

        AddToFavoriteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", "thread");
            hm.put("id", params[0]);

            return DataService.getInstance().addToFavorite(hm);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                ((ItemMessage) itemThreadList.get(position)).setFavorite(true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
