/*
 * Builds the rows of a list of message threads, inflating a new row for each position and filling
 * it with the author, title, content, car, distance, media and thread-type icon of the ItemMessage
 * at that position. The constructor reads the signed-in user's id from the default shared
 * preferences and the screen width once. The id decides whether a row's popup menu offers Edit,
 * and the width sizes the media thumbnails. Ticking the favorite box starts a background task that
 * updates the shared list item when it succeeds, and the Edit action turns the message into JSON
 * and opens the thread editor.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.MyLocationListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMessagesAdapter extends BaseAdapter {

    /**
     * Signed-in user's id, or 0 when reading the preference fails; compared with each author's id
     * to decide whether the popup menu offers Edit.
     */
    private int id;
    /**
     * Language code compared with Locale.UK and Locale.US languages; both of those are "en", so
     * any English language code selects miles instead of kilometres.
     */
    String countryCode = ZalraRiaApp.getSystemLocale();

    /**
     * Width in pixels, taken from index 0 of getDisplaySize and handed to loadMediaToLayout for
     * every row.
     */
    private int displayWidth;

    private final LayoutInflater l_Inflater;
    /**
     * getView casts each element to ItemMessage, so every entry must be one or the cast throws;
     * the favorite tasks also write back into this list by position.
     */
    private ArrayList<ItemList> itemThreadList;
    private final Activity context;
    /**
     * One popup is shared by all rows: while it is showing, a tap on any row's menu button
     * dismisses it instead of opening a second one.
     */
    PopupWindow dialog;
    ArrayAdapter<String> actionsAdapter;
    ListView lv_menu_actions;

    /**
     * Renders the labels in the popup menu and reacts to a tap on the Edit label.
     */
    class ActionsAdapter extends ArrayAdapter<String> {
        ArrayList<String> actions;
        ItemMessage itemMessage;

        public ActionsAdapter(Context context, int textViewResourceId, ArrayList<String> actionsArrayList, ItemMessage itemMessage) {
            super(context, textViewResourceId, actionsArrayList);
            this.actions = actionsArrayList;
            this.itemMessage = itemMessage;
        }

        /**
         * Inflates a new item on every call without reusing convertView. Here `context` resolves
         * to the outer adapter's Activity field, not the application context passed to the
         * constructor, so the startActivity call below runs from the Activity.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.menu_popup_item, null);

            TextView lblContactAction = (TextView) v.findViewById(R.id.tv_sp);
            lblContactAction.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
            lblContactAction.append(actions.get(position));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped label is matched by its text against the menu_edit string, so the
                    // match depends on the localized text being identical.
                    if (actions.get(position).equals(context.getResources().getString(R.string.menu_edit))) {

                        GsonBuilder builder = new GsonBuilder();
                        // Complex map keys and pretty printing affect only the JSON layout. The
                        // receiving screen reads this text from the "item" extra.
                        final Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
                        final Type intemMessageType = new TypeToken<ItemMessage>() {}.getType();

                        String json = gson.toJson(itemMessage, intemMessageType);

                        Intent intent = new Intent(context, NewThreadActivity.class);
                        intent.putExtra("isEdit", true);

                        String threadType;

                        // Maps the stored type to the editor's mode: "sos" gives "newsos",
                        // "repair" gives "newrepair", and anything else, "general" included, gives
                        // "newgeneral". A null type throws here inside the click handler.
                        if( itemMessage.getThreadType().equals("sos") ){
                            threadType = "newsos";
                        } else if(itemMessage.getThreadType().equals("repair")) {
                            threadType = "newrepair";
                        }else{
                            threadType ="newgeneral";
                        }

                        // isEdit, type, id and item are the extras the editor receives; id is the
                        // message id, not the position.
                        intent.putExtra("type", threadType);
                        intent.putExtra("id", itemMessage.getId());
                        intent.putExtra("item", json);

                        context.startActivity(intent);

                    }
                }
            });

            return v;
        }
    }

    /**
     * The results list is stored by reference, so entries the caller adds or removes later are
     * seen by getCount and getView.
     */
    public SearchMessagesAdapter(final Activity context, ArrayList<ItemList> results) {
        itemThreadList = results;
        l_Inflater = LayoutInflater.from(context);

        this.context = context;
        // getInt throws when the stored "id" value is not an int; the fallback 0 then means Edit
        // appears only for authors whose id is 0.
        try {
            id = PreferenceManager.getDefaultSharedPreferences(context).getInt("id", 0);
        } catch (Exception e) {
            id = 0;
            e.printStackTrace();
        }

        displayWidth = ImageUtils.getDisplaySize(context)[0];

    }


    public int getCount() {
        return itemThreadList.size();
    }

    public Object getItem(int position) {
        return itemThreadList.get(position);
    }

    /**
     * The row id is the position itself, so ids are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is inflated and its holder filled on every call, ignoring convertView, and each text
     * view loads its Typeface from assets again. Visibility is decided in order: title and content
     * first, then the distance views, then the menu and the type icon.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ItemMessage itemMessage = (ItemMessage) itemThreadList.get(position);
        final ViewHolderThread holder;

        View view;

        holder = new ViewHolderThread();
        view = l_Inflater.inflate(R.layout.item_message_main, null);
        assert view != null;

        holder.txt_title = (TextView) view.findViewById(R.id.tv_topic_title);
        holder.txt_title.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));

        holder.txt_author_name = (TextView) view.findViewById(R.id.tv_thread_name);
        holder.txt_author_name.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf"));

        holder.txt_autor_username = (TextView) view.findViewById(R.id.tv_thread_username);
        holder.txt_autor_username.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));

        holder.txt_car = (TextView) view.findViewById(R.id.tv_topic_cars);
        holder.txt_car.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
        holder.txt_comment_count = (TextView) view.findViewById(R.id.tv_comment_count);
        holder.txt_created = (TextView) view.findViewById(R.id.tv_created);
        holder.author_avatar = (ImageView) view.findViewById(R.id.iv_thread_avatar);
        holder.tv_howFar = (TextView) view.findViewById(R.id.tv_distance);
        holder.label_km = (TextView) view.findViewById(R.id.label_km);
        holder.txt_content = (TextView) view.findViewById(R.id.tv_topic_content);
        holder.txt_content.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
        holder.cb_favorite = (CheckBox) view.findViewById(R.id.cb_add_to_favorite);
        holder.ib_distance = (ImageButton) view.findViewById(R.id.ib_distance);
        holder.rl_bottom_panel = (RelativeLayout) view.findViewById(R.id.rl_bottom_panel);
        holder.ib_menu = (ImageButton) view.findViewById(R.id.btn_topic_settings);
        holder.ib_thread_type = (ImageButton) view.findViewById(R.id.ib_thread_type);
        view.setTag(holder);
        // Any visibility set here is reset by the distance block below, and the decision made
        // there is the one that sticks. A null thread type throws and is only logged.
        try {
            if (itemMessage.getToCity() || itemMessage.getThreadType().equals("repair")) {
                holder.tv_howFar.setVisibility(View.GONE);
                holder.label_km.setVisibility(View.GONE);
                holder.ib_distance.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A title holding the placeholder is rendered as HTML with the colour filled in. For
        // example "<font color=%setColor%>SOS</font>" becomes "<font color=#d14949>SOS</font>" and
        // shows in red.
        String title = null;
        if (itemMessage.getTitle() != null) {
            title = itemMessage.getTitle();
            if (title != null && title.length() > 0 && title.contains("%setColor%")) {
                title = title.replace("%setColor%", "#d14949");
                holder.txt_title.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
                holder.txt_title.setVisibility(View.VISIBLE);
            } else {
                holder.txt_title.setText(itemMessage.getTitle());
            }
        }

        // The author must be non-null; name, username, photo and menu all read it without a check.
        holder.txt_author_name.setText(itemMessage.getAuthor().getName());

        holder.txt_autor_username.setText(
                "@" + itemMessage.getAuthor().getUsername());

        ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(), holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);

        // The favorite box is visible only to an authorized user; its ticked state still follows
        // the item either way.
        if (HttpService.isAuthorized()) {
            holder.cb_favorite.setVisibility(View.VISIBLE);
        } else {
            holder.cb_favorite.setVisibility(View.GONE);
        }

        if (itemMessage.isFavorite()) {
            holder.cb_favorite.setChecked(true);
        } else {
            holder.cb_favorite.setChecked(false);
        }
        // The listener reads the box after it has toggled: ticked starts the add task, unticked
        // the remove task. Each task keeps the position so it can mark that list item when the
        // server call succeeds.
        holder.cb_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    ZalraRiaApp.executeAsyncTask(new AddToFavoriteTask(position), String.valueOf(itemMessage.getId()));
                } else {
                    ZalraRiaApp.executeAsyncTask(new RemoveFromFavoriteTask(position), String.valueOf(itemMessage.getId()));
                }
            }
        });
        holder.txt_created.setText(itemMessage.getCreated());


        String content = itemMessage.getContent();

        // Content without the placeholder is hidden here. It may be shown again by the check
        // below.
        if (content != null && content.length() > 0 && content.contains("%setColor%")) {
            content = content.replace("%setColor%", "#d14949");
            holder.txt_content.setText(Html.fromHtml(content), TextView.BufferType.SPANNABLE);
            holder.txt_content.setVisibility(View.VISIBLE);
        } else
            holder.txt_content.setVisibility(View.GONE);
        // Worked case: title "Hi" and content "text", neither holding the placeholder. Content was
        // hidden above, and since neither string contains "<font color=" both are set as plain
        // text and shown. When the content had the placeholder, its replaced text contains "<font
        // color=", so the HTML set above stays. A null title leaves plain content hidden.
        if (title != null) {
            if (!title.contains("<font color=") && (content == null || !content.contains("<font color="))) {
                holder.txt_content.setText(content);
                holder.txt_title.setText(title);
                holder.txt_content.setVisibility(View.VISIBLE);
                holder.txt_title.setVisibility(View.VISIBLE);
            }
        }
        // Always overwrites the previous text, because each row is inflated fresh.
        holder.txt_comment_count.setText(String.valueOf(itemMessage.getCommentCount()));

        if (itemMessage.getCar() != null) {
            holder.txt_car.setVisibility(View.VISIBLE);
            holder.txt_car.setText(itemMessage.getCar().getFullName());
        } else {
            holder.txt_car.setVisibility(View.GONE);
        }

        // Reset to visible before the checks below, which decide alone whether distance shows.
        holder.tv_howFar.setVisibility(View.VISIBLE);
        holder.label_km.setVisibility(View.VISIBLE);
        holder.ib_distance.setVisibility(View.VISIBLE);

        // City-wide, "general" and "repair" threads hide the distance, so only other types such as
        // "sos" reach the location branch. A null thread type throws here without a catch.
        if (itemMessage.getToCity() || itemMessage.getThreadType().equals("general") || itemMessage.getThreadType().equals("repair")) {

            holder.tv_howFar.setVisibility(View.GONE);
            holder.ib_distance.setVisibility(View.GONE);
            holder.label_km.setVisibility(View.GONE);
        } else
            try {

                MyLocationListener mGPS = MyLocationListener.getInstance();
                // When location is available but any coordinate is exactly 0, the views stay
                // visible with the layout's own text. Any exception in this block is swallowed and
                // also leaves them visible.
                if (mGPS.canGetLocation) {
                    if (Float.valueOf(itemMessage.getLatitude()) != 0 && Float.valueOf(itemMessage.getLongitude()) != 0 && mGPS.getLatitude() != 0 && mGPS.getLongitude() != 0) {

                        int returnValue;
                        // Only the miles case changes the unit label; kilometres keep the label
                        // text from the layout.
                        if (countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())) {
                            returnValue = MyLocationListener.return_mile;
                            holder.label_km.setText("mi");

                        } else
                            returnValue = MyLocationListener.return_km;

                        // The thread's coordinates come first and the device's second, with the
                        // unit chosen above; the result is a whole number.
                        long howFarKm = MyLocationListener.howFar(returnValue, Float.valueOf(itemMessage.getLatitude()), Float.valueOf(itemMessage.getLongitude()), (float) mGPS.getLatitude(), (float) mGPS.getLongitude());

                        holder.tv_howFar.setText(String.valueOf(howFarKm));

                    }
                } else {
                    holder.tv_howFar.setVisibility(View.GONE);
                    holder.ib_distance.setVisibility(View.GONE);
                    holder.label_km.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }


        // The cast needs the bottom panel's parent to be a LinearLayout; the top margin grows or
        // shrinks with whether the thread has media.
        if (itemMessage.getMediaCount() > 0) {
            ((LinearLayout.LayoutParams) holder.rl_bottom_panel.getLayoutParams()).setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.thread_bottom_panel_margin_with_media), 0, 0);
        } else {
            ((LinearLayout.LayoutParams) holder.rl_bottom_panel.getLayoutParams()).setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.thread_bottom_panel_margin_without_media), 0, 0);
        }

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_media);
        // Clears the media container before loadMediaToLayout fills it with up to the given count
        // of items sized from the screen width.
        linearLayout.removeAllViews();
        ImageUtils.loadMediaToLayout(itemMessage.getMedia(), linearLayout, context, 3, displayWidth);

        // Builds a new popup each time it opens, so the list of actions always reflects the
        // current item and user.
        holder.ib_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    int[] loc = new int[2];
                    holder.ib_menu.getLocationOnScreen(loc);

                    // initialize a pop up window type
                    LayoutInflater layoutInflater = context.getLayoutInflater();

                    View popupLayout = layoutInflater.inflate(R.layout.popup_menu, null);

                    // Not focusable, touchable outside and given a background drawable, so a touch
                    // outside the popup closes it.
                    dialog = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
                    dialog.setOutsideTouchable(true);
                    dialog.setBackgroundDrawable(new BitmapDrawable());

                    lv_menu_actions = (ListView) popupLayout.findViewById(R.id.lv_actions);

                    lv_menu_actions.setDivider(new ColorDrawable(context.getResources().getColor(R.color.popup_menu_divider)));
                    lv_menu_actions.setDividerHeight(1);
                    // Shown 5 px left of the button and just under it: a button at (600, 300) with
                    // height 48 puts the popup at x 595, y 348.
                    dialog.showAtLocation(holder.ib_menu, Gravity.TOP, loc[0] - 5, loc[1] + holder.ib_menu.getHeight());
                    final ArrayList<String> actionsArrayList = new ArrayList<String>();
                    actionsArrayList.add(context.getString(R.string.menu_copy_link));
                    // Copy link and Report are always offered; Edit is added between them only
                    // when the stored user id equals the author's id.
                    if (id == itemMessage.getAuthor().getId()) {
                        actionsArrayList.add(context.getString(R.string.menu_edit));
                    }
                    actionsArrayList.add(context.getString(R.string.menu_report));

                    // Built with the application context, while the adapter itself uses the outer
                    // Activity for inflating and for starting the editor.
                    actionsAdapter = new ActionsAdapter(context.getApplicationContext(), R.layout.popup_menu, actionsArrayList, itemMessage);
                    lv_menu_actions.setAdapter(actionsAdapter);
                }
            }
        });


        // Opens the author's profile by author id; it does not depend on the favorite or menu
        // state.
        holder.author_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileUserActivity.class);
                profileIntent.putExtra("id", itemMessage.getAuthor().getId());
                context.startActivity(profileIntent);
            }
        });
        ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(), holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);
        // A view keeps only its latest click listener, so this one replaces the menu listener set
        // above. It builds the same actions but does not restyle the list divider.
        holder.ib_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    int[] loc = new int[2];
                    holder.ib_menu.getLocationOnScreen(loc);

                    // initialize a pop up window type
                    LayoutInflater layoutInflater = context.getLayoutInflater();

                    View popupLayout = layoutInflater.inflate(R.layout.popup_menu, null);

                    dialog = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
                    dialog.setOutsideTouchable(true);
                    dialog.setBackgroundDrawable(new BitmapDrawable());

                    lv_menu_actions = (ListView) popupLayout.findViewById(R.id.lv_actions);

                    dialog.showAtLocation(holder.ib_menu, Gravity.TOP, loc[0] - 5, loc[1] + holder.ib_menu.getHeight());
                    final ArrayList<String> actionsArrayList = new ArrayList<String>();
                    actionsArrayList.add(context.getString(R.string.menu_copy_link));
                    if (id == itemMessage.getAuthor().getId()) {
                        actionsArrayList.add(context.getString(R.string.menu_edit));
                    }
                    actionsArrayList.add(context.getString(R.string.menu_report));

                    actionsAdapter = new ActionsAdapter(context.getApplicationContext(), R.layout.popup_menu, actionsArrayList, itemMessage);
                    lv_menu_actions.setAdapter(actionsAdapter);
                }
            }
        });


        // Picks the icon by type. Any other type keeps the layout's default image, and a null type
        // throws here.
        if (itemMessage.getThreadType().equals("general")) {
            holder.ib_thread_type.setImageResource(R.drawable.ic_general_type);
        } else if (itemMessage.getThreadType().equals("sos")) {
            holder.ib_thread_type.setImageResource(R.drawable.ic_sos_type);
        } else if (itemMessage.getThreadType().equals("repair")) {
            holder.ib_thread_type.setImageResource(R.drawable.ic_repair_type);
        }
        return view;
    }

    /**
     * Starts the mention lookup for the given text view; the empty string argument is not read by
     * the task.
     */
    private void createLinker(TextView textView) {
        ZalraRiaApp.executeAsyncTask(new GetIdByUserNameTask(textView), "");
    }

    private class GetIdByUserNameTask extends AsyncTask<String, Integer, ArrayList<ProfileData>> {
        TextView textView;
        ArrayList<String> username = new ArrayList<String>();

        GetIdByUserNameTask(TextView textView) {
            this.textView = textView;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<ProfileData> doInBackground(String... params) {
            ArrayList<ProfileData> ids = new ArrayList<ProfileData>();

            String patternStrProfile = "(?:\\s|^)@([a-zA-Z0-9]+)(?=$|[\\s\\.!,\\?:;])";
            Pattern patternProfile = Pattern.compile(patternStrProfile);

            Matcher matcher = patternProfile.matcher(textView.getText());
            while (matcher.find()) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("%id%", matcher.group(1));
                ProfileData result = DataService.getInstance().getIdByUsername(hm);
                if (result != null) {
                    username.add(matcher.group(1));
                    ids.add(DataService.getInstance().getIdByUsername(hm));
                }
            }

            return ids;
        }

        /**
         * doInBackground always returns a list, so this always runs. replace must run before
         * Linkify, because it resets the text with parsed HTML and would drop spans added earlier.
         */
        @Override
        protected void onPostExecute(ArrayList<ProfileData> result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    replace(textView, result, username);

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    String schemeTopic = "com.zalraria.hashtag://?id=";

                    // A hashtag is "#" followed by 1 to 200 non-space characters, at the start or
                    // after whitespace, and followed by the end, whitespace or punctuation.
                    // Linkify joins the scheme and the matched text to build the link.
                    String patternStrThread = "(?:\\s|^)#[^\\s]{1,200}(?=$|[\\s\\.!,\\?:;])";

                    Pattern patternThread = Pattern.compile(patternStrThread);
                    Linkify.addLinks(textView, patternThread, schemeTopic);

                    String regexWeb = "((?:\\s|^)(?:www\\.|http:\\/\\/|https:\\/\\/)\\S+)";
                    Pattern pattern = Pattern.compile(regexWeb);
                    Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {

                        public final String transformUrl(final Matcher match, String url) {
                            return match.group().startsWith("http") || match.group().startsWith("https") ? url : "http://" + match.group().substring(1);
                        }
                    };
                    Linkify.addLinks(textView, pattern, null, null, mentionFilter);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }
    }

    private synchronized void replace(TextView tv, ArrayList<ProfileData> result, ArrayList<String> username) {
        String s = tv.getText().toString();
        for (int i = 0; i < result.size(); i++) {
            s = s.replace("@" + username.get(i),
                    "<a href = \"com.zalraria.profile://?id=" +
                            String.valueOf(result.get(i))
                            +
                            "\">@" + username.get(i) +
                            "</a>");
        }
        tv.setText(Html.fromHtml(s));

    }

    /**
     * Asks the server to drop a thread from favorites, keyed by "%type%" and "%id%". Only a true
     * result clears the flag on the item at the saved position; false or null leaves it, and the
     * checkbox is not reverted.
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

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result) {
                    ((ItemMessage) itemThreadList.get(position)).setFavorite(false);
                }
            }


        }
    }

    /**
     * Asks the server to add a thread to favorites, keyed by "type" and "id". Only a true result
     * sets the flag on the item at the saved position, so the next getView shows it ticked.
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

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result) {
                    ((ItemMessage) itemThreadList.get(position)).setFavorite(true);
                }
            }


        }
    }

    /**
     * Holds one row's views, looked up once in getView and attached to the row as its tag.
     */
    static class ViewHolderThread {
        ImageView author_avatar;
        TextView txt_title;
        TextView txt_author_name;
        TextView txt_autor_username;
        TextView txt_location;
        TextView txt_car;
        TextView txt_comment_count;
        TextView txt_created;
        CheckBox cb_favorite;
        TextView txt_content;
        TextView tv_howFar;
        TextView label_km;
        RelativeLayout rl_bottom_panel;
        int type = 0;
        ImageButton ib_menu;
        ImageButton ib_distance;
        ImageButton ib_thread_type;
    }

}
