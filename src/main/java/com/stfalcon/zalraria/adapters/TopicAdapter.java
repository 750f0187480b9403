/*
 * Binds a topic screen's mixed list of items to ListView rows: a head post (a thread, or an offer
 * made on a thread), company offers, a "load more" row and comments. getView picks a layout from
 * each item's type. The list is the caller's own object, and the add, clear and update methods
 * edit it in place; their insert positions assume the head post sits at index 0, offers come next,
 * then the load-more row, then comments. Each row's menu button opens a shared PopupWindow whose
 * actions depend on whether the current user id wrote the item. Picking an action runs a
 * DataService call on an AsyncTask, opens an editor or the abuse dialog, or calls TopicListener.
 * The abuse dialog reports back through onDialogResult, which finds the target through
 * selectPositionComment for comments or index 0 for the thread.
 */
package com.stfalcon.zalraria.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.MapActivity;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.NewThreadActivity;
import com.stfalcon.zalraria.ProfileCompanyActivity;
import com.stfalcon.zalraria.ProfileUserActivity;
import com.stfalcon.zalraria.TopicActivity;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemLoadMore;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.LinksUtils;
import com.stfalcon.zalraria.utils.MyLocationListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own GetDialog.GenerateCallback, through mCallback, so the reason chosen in the abuse
 * dialog comes back to onDialogResult on this same instance.
 */
public class TopicAdapter extends BaseAdapter implements GetDialog.GenerateCallback{

    private static final String LOG_TAG = "zalraria_topic_adapter";
    /**
     * Sentinel meaning "show the plain location string". It is -1 so it sits just below
     * Location.FORMAT_DEGREES (0), FORMAT_MINUTES (1) and FORMAT_SECONDS (2), which lets the row
     * click handler step through the formats by incrementing.
     */
    private static final int LOCATION_TEXT = -1;
    /**
     * Recomputed on every initThreadItem call from item 0's thread type, not from the row being
     * bound. When true, the head row uses company styling and hides navigation.
     */
    private boolean isOffer = false;
    private boolean isEditable = false;
    /**
     * Set only by the four-argument constructor; with the three-argument one it stays null.
     */
    private String slug;

    /**
     * Shared by the whole adapter rather than kept per row, so a rebind after notifyDataSetChanged
     * keeps the coordinate format last chosen by tapping.
     */
    private int selectedLocFormat = LOCATION_TEXT;
    /**
     * List index of the comment whose Report action was picked last. onDialogResult reads it only
     * after the dialog closes, so it has to be written before the dialog is shown.
     */
    private int selectPositionComment = 0;
    /**
     * Id of the comment last chosen for editing; written together with json in
     * ActionsCommentAdapter.
     */
    private int commentId;
    private int displayWidth;
    /**
     * Pretty-printed Gson form of the comment last chosen for editing.
     */
    private String json;
    private final LayoutInflater l_Inflater;
    /**
     * Holds the very list passed to the constructor, not a copy, so every add and removal below
     * also changes the caller's list.
     */
    private ArrayList<ItemList> itemList;
    private TopicListener listener;
    private final Activity activity;
    ArrayAdapter<String> actionsAdapter;
    /**
     * One popup for the whole adapter. A menu tap while it is showing dismisses it instead of
     * opening a second, and each new menu replaces the reference.
     */
    PopupWindow dialog;
    ListView mLvMenuActions;
    ListView mLvMenuCommentActions;
    Dialog dialogAbuse;
    /**
     * Points back at this adapter so GetDialog delivers its result to onDialogResult here.
     */
    private GetDialog.GenerateCallback mCallback = this;
    /**
     * Read once when the adapter is built and compared with author ids to decide Edit, Report,
     * Close and voting. A later change of the current user is not seen here.
     */
    private int id = ZalraRiaApp.getMyId();

    /**
     * Callbacks to the hosting screen. Comment editing is handed off to it, and closeThread fires
     * only after the server accepts closing the thread.
     */
    public interface TopicListener{
        public void onEditComment(ItemComment itemComment);
        public void closeThread();
    }

    /**
     * Caches element 0 of getDisplaySize, the width, which is passed to ImageUtils to size media
     * previews. slug stays null with this constructor.
     */
    public TopicAdapter(Activity context,
                        ArrayList<ItemList> results, TopicListener listener) {
        itemList = results;
        l_Inflater = LayoutInflater.from(context);
        this.activity = context;
        this.listener = listener;
        displayWidth = ImageUtils.getDisplaySize(context)[0];
    }

    /**
     * Same as the other constructor, but also stores the slug.
     */
    public TopicAdapter(Activity context,
                        ArrayList<ItemList> results, String slug, TopicListener listener) {
        itemList = results;
        l_Inflater = LayoutInflater.from(context);
        this.activity = context;
        this.slug = slug;
        this.listener = listener;
        displayWidth = ImageUtils.getDisplaySize(context)[0];
    }

    /**
     * Добавляем комменты
     * @param itemComments массив комментариев для добавления
     */
    public void addComments(ArrayList<ItemComment> itemComments){
        // Appends at the end, so new comments land after whatever is already in the list. The list
        // view is then told to redraw.
        itemList.addAll(itemComments);
        notifyDataSetChanged();
    }

    /**
     * Подсчитываем офферы
     * @return число офферов
     */
    public int getOffersCount(){
        // Counts offers by scanning the whole list. addLoadMoreView uses the count to find the
        // slot right after the offers.
        int result = 0;
        for(ItemList anItemList : itemList)
            if (anItemList.getType() == ItemList.TYPE_OFFER) result++;
        return result;
    }

    /**Добавляем view "Показать еще Х комментариев"*/
    public void addLoadMoreView(){
        // Inserts at getOffersCount() + 1: with the head post at 0 and two offers at 1 and 2, the
        // row goes to index 3. It does not call notifyDataSetChanged, so the list view only shows
        // the row after some later refresh.
        itemList.add(getOffersCount() + 1, new ItemLoadMore());
    }

    /**Убираем view "Показать еще Х комментариев"*/
    public void removeLoadMoreView(){
        // Removes items of TYPE_LOAD_MORE in place. Like addLoadMoreView, it does not notify the
        // list view.
        for(int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getType() == ItemList.TYPE_LOAD_MORE)
                itemList.remove(i);
        }
    }

    /**
     * Проверяем наличие view "Показать еще Х комментариев"
     * @return true/false
     */
    public boolean isHaveLoadMoreView(){
        // Stops at the first load-more item found; an empty list gives false.
        for(ItemList anItemList : itemList)
            if (anItemList.getType() == ItemList.TYPE_LOAD_MORE) {
                return true;
            }
        return false;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public ItemList getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed
        // before a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Dispatches by item type. A head thread whose own thread type is "offer" gets the
        // two-part offer layout; other threads get the plain thread layout. A type outside the
        // four handled ones returns convertView unchanged.
        int type = itemList.get(position).getType();

        if(type == ItemList.TYPE_THREAD) {
            // TYPE_THREAD items are cast to ItemMessage, since only that class is read for
            // getThreadType here.
            if(((ItemMessage)itemList.get(position)).getThreadType().equals("offer"))
                convertView = initThreadOfferItem(convertView, position);
            else
                convertView = initThreadItem(convertView, position);
        } else if (type == ItemList.TYPE_COMMENT) {
            convertView = initCommentItem(convertView, position);
        } else if (type == ItemList.TYPE_OFFER) {
            convertView = initOfferItem(convertView, position);
        }else if(type == ItemList.TYPE_LOAD_MORE){
            // Ignores convertView and builds a fresh load-more view each time.
            convertView = initLoadMoreItem();
        }

        return convertView;
    }

    /**
     * Draws an offer posted in reply to a thread. The upper block shows the original thread from
     * getMainThread and its author; the lower block shows the offering company and its text.
     * Always inflates a new view instead of reusing convertView, so no state from an earlier row
     * carries over.
     */
    private View initThreadOfferItem(View convertView, int position) {
        final ItemMessage itemOffer = (ItemMessage)itemList.get(position);

        convertView = l_Inflater.inflate(R.layout.item_offer_main, null);

        final ViewHolderThreadOffer holder = new ViewHolderThreadOffer();
        holder.view_thread = convertView.findViewById(R.id.ll_thread);
        holder.view_offer = convertView.findViewById(R.id.ll_offer);
        holder.tv_thread_name = (TextView)convertView.findViewById(R.id.tv_thread_name);
        holder.tv_thread_username = (TextView)convertView.findViewById(R.id.tv_thread_username);
        holder.iv_thread_avatar = (ImageView)convertView.findViewById(R.id.iv_thread_avatar);
        holder.tv_thread_content = (TextView)convertView.findViewById(R.id.tv_thread_content);
        holder.tv_thread_created = (TextView)convertView.findViewById(R.id.tv_thread_created);
        holder.tv_offer_name = (TextView)convertView.findViewById(R.id.tv_offer_name);
        holder.tv_offer_username = (TextView)convertView.findViewById(R.id.tv_offer_username);
        holder.iv_offer_avatar = (ImageView)convertView.findViewById(R.id.iv_offer_avatar);
        holder.tv_offer_content = (TextView)convertView.findViewById(R.id.tv_offer_content);
        holder.tv_offer_created = (TextView)convertView.findViewById(R.id.tv_offer_created);
        holder.tv_comment_count = (TextView)convertView.findViewById(R.id.tv_comment_count);

        // The tag holds a ViewHolderThreadOffer, so initCommentItem's instanceof check will not
        // reuse this view for a comment.
        convertView.setTag(holder);

        holder.tv_thread_name.setText(itemOffer.getMainThread().getAuthor().getName());
        holder.tv_thread_username.setText("@" + itemOffer.getMainThread().getAuthor().getUsername());
        ImageLoader.getInstance().displayImage(itemOffer.getMainThread().getAuthor().getPhoto(),
                holder.iv_thread_avatar,
                ZalraRiaApp.DISPLAY_LIST);
        // The thread author's avatar opens a user profile by numeric id. The offer avatar below
        // opens a company profile by slug instead.
        holder.iv_thread_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProfileUserActivity.class);
                intent.putExtra("id", itemOffer.getMainThread().getAuthor().getId());
                activity.startActivity(intent);
            }
        });
        holder.tv_thread_content.setText(itemOffer.getMainThread().getContent());
        holder.tv_thread_created.setText(itemOffer.getMainThread().getCreated());

        holder.tv_offer_name.setText(itemOffer.getAuthor().getName());
        holder.tv_offer_username.setText("@" + itemOffer.getAuthor().getUsername());
        ImageLoader.getInstance().displayImage(itemOffer.getAuthor().getPhoto(),
                holder.iv_offer_avatar,
                ZalraRiaApp.DISPLAY_LIST);
        holder.iv_offer_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProfileCompanyActivity.class);
                // String.valueOf turns a null slug into the text "null" rather than passing null
                // in the extra.
                intent.putExtra("slug", String.valueOf(itemOffer.getAuthor().getSlug()));
                activity.startActivity(intent);
            }
        });
        holder.tv_offer_content.setText(itemOffer.getContent());
        holder.tv_offer_created.setText(itemOffer.getCreated());

        holder.tv_comment_count.setText(String.valueOf(itemOffer.getCommentCount()));

        // The media strip is shown only when the offer has attachments; the processing block below
        // can force it visible again.
        if(itemOffer.getMedia().size() > 0)
            convertView.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        else
            convertView.findViewById(R.id.scroll_media).setVisibility(View.GONE);
        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_media);
        // Emptied before loading, so only this offer's previews end up in the strip.
        ll.removeAllViews();
        // Adds previews for each media entry, sized from the display width cached in the
        // constructor.
        ImageUtils.loadMediaToLayout(itemOffer.getMedia(), ll, activity, 1, displayWidth);

        // Ids listed in ZalraRiaApp.processedThread get a spinner after their media. The strip is
        // forced visible for them even when there are no attachments.
        if(ZalraRiaApp.processedThread.contains(String.valueOf(itemOffer.getId()))) {
            convertView.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);

            // The spinner is square, both sides equal to the preview dimension, with 10 px margins
            // on top, right and bottom so it lines up beside the real previews.
            ProgressBar progressBar = new ProgressBar(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.preview),
                    activity.getResources().getDimensionPixelSize(R.dimen.preview));
            lp.setMargins(0, 10, 10, 10);
            progressBar.setLayoutParams(lp);

            ll.addView(progressBar);
        }

        // Tapping the thread block opens TopicActivity for the original thread, passing its id and
        // its thread type.
        holder.view_thread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, TopicActivity.class);
                intent.putExtra("id", itemOffer.getMainThread().getId());
                intent.putExtra("type", itemOffer.getMainThread().getThreadType());
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Builds the "show more" label from item 0's comment count minus 10: with 25 comments on the
     * head post it shows 15 between the two string resources. Item 0 must be an ItemMessage for
     * the cast to work.
     */
    private View initLoadMoreItem(){

        View item = l_Inflater.inflate(R.layout.view_load_more, null);

        TextView textView = (TextView)item.findViewById(R.id.tv_load_more);
        textView.append(activity.getString(R.string.load_more_show_other) + " "
                + (((ItemMessage)itemList.get(0)).getCommentCount() - 10) + " "
                + activity.getString(R.string.load_more_comments));

        return item;
    }

    /**Запускаем вращающийся элемент*/
    public void starLoading(View view){
        view.findViewById(R.id.tv_load_more).setVisibility(View.GONE);
        view.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
    }

    /**
     * Binds the plain head-thread row, always on a newly inflated view. isOffer is taken from item
     * 0 rather than from the item at position, so offer styling follows the head post of the list.
     */
    private View initThreadItem(View convertView, int position) {

        isOffer = ((ItemMessage)itemList.get(0)).getThreadType().equals("offer");

        final ItemMessage itemMessage = (ItemMessage)itemList.get(position);
        final ViewHolderThread holder;

        convertView = l_Inflater.inflate(R.layout.topic_list_item, null);

        final RelativeLayout rl_navigation = (RelativeLayout) convertView.findViewById(R.id.rl_location);
        final View ll_navigation_btn = convertView.findViewById(R.id.ll_navigation_buttons);
        ImageButton link = (ImageButton) convertView.findViewById(R.id.link_map);
        ImageButton navigation = (ImageButton)convertView.findViewById(R.id.btn_navigate);
        LinearLayout ll_distance = (LinearLayout)convertView.findViewById(R.id.ll_distance);
        // Any exception in this block is only printed, and binding continues with the location
        // views as inflated.
        try {
            // The map link, the location text and the navigate button are wired only for threads
            // that are not to a city, are not offers and are not "repair". Every other case hides
            // the location, distance and navigation areas here.
            if (!itemMessage.getToCity()&&
                    !isOffer &&
                    !itemMessage.getThreadType().equals("repair")) {
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, MapActivity.class);
                        intent.putExtra("latitude", itemMessage.getLatitude());
                        intent.putExtra("longitude", itemMessage.getLongitude());
                        activity.startActivity(intent);
                    }
                });

                TextView location = (TextView)convertView.findViewById(R.id.topic_location);
                try {
                    // A failed font load is ignored, and the view keeps its default typeface.
                    location.setTypeface(Typeface.createFromAsset(activity.getAssets(), "RobotoLight.ttf"));
                }catch (Exception e){}

                    location.setVisibility(View.VISIBLE);
                location.setText(itemMessage.getLocation());

                navigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Coordinates are kept as text on the item and are parsed to double only
                        // when the button is tapped.
                        ZalraRiaApp.navigateToPosition(Double.valueOf(itemMessage.getLatitude()),
                                Double.valueOf(itemMessage.getLongitude()),
                                activity);
                    }
                });
            } else {
                rl_navigation.setVisibility(View.GONE);
                ll_distance.setVisibility(View.GONE);
                ll_navigation_btn.setVisibility(View.GONE);
            }
        }catch (Exception e){e.printStackTrace();}

        // A new holder on each bind, because the view is always freshly inflated. It is still
        // stored as the tag so other code can tell what kind of row this is.
        holder = new ViewHolderThread();
        holder.txt_author_name = (TextView)convertView.findViewById(R.id.tv_thread_name);
        holder.txt_author_name.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
            holder.txt_autor_username = (TextView)convertView.findViewById(R.id.tv_thread_username);
            holder.txt_autor_username.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf"));
        holder.txt_created = (TextView)convertView.findViewById(R.id.tv_thread_created);
        holder.author_avatar = (ImageView)convertView.findViewById(R.id.iv_thread_avatar);
        holder.txt_content = (TextView)convertView.findViewById(R.id.tv_topic_content);
        holder.txt_content.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
        holder.txt_title = (TextView)convertView.findViewById(R.id.tv_topic_title);
        holder.txt_title.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
        holder.txt_how_far = (TextView)convertView.findViewById(R.id.tv_distance);
        holder.txt_comment_count = (TextView)convertView.findViewById(R.id.comment_count);
        holder.txt_car = (TextView)convertView.findViewById(R.id.tv_topic_cars);
        holder.txt_car.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf"));
        holder.label_km = (TextView)convertView.findViewById(R.id.label_km);
        holder.cb_favorite = (CheckBox)convertView.findViewById(R.id.cb_add_to_favorite);
        holder.txt_location = (TextView)convertView.findViewById(R.id.topic_location);
        holder.txt_location.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf"));
        holder.ib_menu = (ImageButton) convertView.findViewById(R.id.btn_topic_settings);

        convertView.setTag(holder);

        // Offer heads show the company name as both title and author, hide the @username, and
        // request the avatar with the company display options.
        if(isOffer) {
            holder.txt_title.setText(itemMessage.getAuthor().getName());
            holder.txt_author_name.setText(itemMessage.getAuthor().getName());
            holder.txt_autor_username.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(),
                    holder.author_avatar, ZalraRiaApp.DISPLAY_LIST_COMPANY);
        } else {
            holder.txt_title.setText(itemMessage.getTitle());
            holder.txt_author_name.setText(itemMessage.getAuthor().getName());
            holder.txt_autor_username.setText("@" + itemMessage.getAuthor().getUsername());
            ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(),
                    holder.author_avatar, ZalraRiaApp.DISPLAY_LIST);
        }

        // The favorite box is shown only when HttpService reports an authorized session.
        if(HttpService.isAuthorized()) {
            holder.cb_favorite.setVisibility(View.VISIBLE);
        }else{
            holder.cb_favorite.setVisibility(View.GONE);
        }

        // setChecked does not fire the OnClickListener set below, so restoring the saved state
        // from the model makes no server call.
        if(itemMessage.isFavorite())
            holder.cb_favorite.setChecked(true);
        else
            holder.cb_favorite.setChecked(false);

        holder.cb_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already holds the new state when onClick runs, so "checked" means the
                // user just added the favorite. Both tasks get position 0, so on success they
                // update the item at index 0.
                if(((CheckBox)view).isChecked()) {
                    ZalraRiaApp.executeAsyncTask(new AddToFavoriteTask(0), String.valueOf(itemMessage.getId()));
                } else {
                    ZalraRiaApp.executeAsyncTask(new RemoveFromFavoriteTask(0), String.valueOf(itemMessage.getId()));
                }
            }
        });

        holder.txt_created.setText(itemMessage.getCreated());
        holder.txt_content.setText(itemMessage.getContent());

        // Makes links in the content clickable and then gives them a fixed blue color.
        LinksUtils.getInstance().addLinks(holder.txt_content);
        holder.txt_content.setLinkTextColor(Color.parseColor("#1475B2"));

        holder.txt_comment_count.setText(String.valueOf(itemMessage.getCommentCount()));
        if (itemMessage.getCar() != null){
            holder.txt_car.setVisibility(View.VISIBLE);
            holder.txt_car.setText(itemMessage.getCar().getFullName());
        } else {
            holder.txt_car.setVisibility(View.GONE);
        }

        // A second pass over location visibility by thread type. repair, newrepair, general and
        // newgeneral hide the map and distance, sos and newsos show them, and offer heads hide
        // them. Any exception falls back to hiding both.
        try {
            if (!isOffer) {
                if (itemMessage.getThreadType().equals("repair")
                        || itemMessage.getThreadType().equals("newrepair")
                        || itemMessage.getThreadType().equals("general")) {
                    rl_navigation.setVisibility(View.GONE);
                    ll_distance.setVisibility(View.GONE);
                }

                if(itemMessage.getThreadType().equals("sos")
                        || itemMessage.getThreadType().equals("newsos")){
                    rl_navigation.setVisibility(View.VISIBLE);
                    ll_distance.setVisibility(View.VISIBLE);
                }

                if (itemMessage.getThreadType().equals("general")
                        || itemMessage.getThreadType().equals("newgeneral")) {

                    rl_navigation.setVisibility(View.GONE);
                    ll_distance.setVisibility(View.GONE);
                }
            } else {

                rl_navigation.setVisibility(View.GONE);
                ll_distance.setVisibility(View.GONE);
            }

        } catch (Exception e) {

            rl_navigation.setVisibility(View.GONE);
            ll_distance.setVisibility(View.GONE);
        }

        // Distance is computed only for threads that are not to a city and are neither general nor
        // repair. Otherwise the navigation buttons are hidden.
        if(!itemMessage.getToCity()
                && !itemMessage.getThreadType().equals("general")
                && !itemMessage.getThreadType().equals("repair")) {

            try {

                MyLocationListener mGPS = MyLocationListener.getInstance();

                if (mGPS.canGetLocation) {
                    // A latitude or longitude of exactly 0 is treated as "no coordinates", and the
                    // distance text is left as inflated.
                    if (Float.valueOf(itemMessage.getLatitude()) != 0 && Float.valueOf(itemMessage.getLongitude()) != 0) {
                        long howFarKm = MyLocationListener.howFar(MyLocationListener.return_km, Float.valueOf(itemMessage.getLatitude()), Float.valueOf(itemMessage.getLongitude()),
                                (float) mGPS.getLatitude(), (float) mGPS.getLongitude());

                        String countryCode = ZalraRiaApp.getSystemLocale();

                        // Miles for UK and US locales, kilometres otherwise
                        if(countryCode.equals(Locale.UK.getLanguage()) || countryCode.equals(Locale.US.getLanguage())){
                            // Converts using 0.621371192 miles per kilometre, and the long cast
                            // truncates the result: 10 km gives 6.21, shown as 6 with the label
                            // "mi".
                            howFarKm = (long) (howFarKm*0.621371192);
                            holder.txt_how_far.setText(String.valueOf((howFarKm)));
                            holder.label_km.setText("mi");
                        }else holder.txt_how_far.setText(String.valueOf(howFarKm));
                    }

                } else {
                        // With no location fix available, the distance reads 0.
                        holder.txt_how_far.setText("0");
                }
            } catch (Exception e) {
            }

        } else {
            ll_navigation_btn.setVisibility(View.GONE);
        }

            // A non-null location string makes the location area visible and fills it in the
            // current format. This runs after the type rules above, so it overrides their hiding.
            if(itemMessage.getLocation() != null){
                setLocationFormatText(holder.txt_location, itemMessage);
                rl_navigation.setVisibility(View.VISIBLE);
                // The if has no braces and guards only the listener. Only non-city sos threads let
                // a tap cycle the format: -1 plain text, 0 degrees, 1 minutes, 2 seconds, then
                // back to -1.
                if (itemMessage.getThreadType().equals("sos") &&
                        !itemMessage.getToCity())
                    rl_navigation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedLocFormat++;
                            if (selectedLocFormat > 2) selectedLocFormat = LOCATION_TEXT;
                            setLocationFormatText(holder.txt_location, itemMessage);
                        }
                    });
            }

        // Rebuilds the preview strip for this thread's media.
        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_media);
        ll.removeAllViews();
        ImageUtils.loadMediaToLayout(itemMessage.getMedia(), ll, activity, 1, displayWidth);

        // Adds the same spinner as the offer layout for ids in processedThread. Here the strip's
        // visibility is left as the layout defines it.
        if(ZalraRiaApp.processedThread.contains(String.valueOf(itemMessage.getId()))) {
            ProgressBar progressBar = new ProgressBar(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.preview),
                    activity.getResources().getDimensionPixelSize(R.dimen.preview));
            lp.setMargins(0, 10, 10, 10);
            progressBar.setLayoutParams(lp);

            ll.addView(progressBar);
        }

        // Offer heads open a company profile by slug; other threads open a user profile by author
        // id.
        if(isOffer) {
            holder.author_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ProfileCompanyActivity.class);
                    intent.putExtra("slug", itemMessage.getAuthor().getSlug());
                    activity.startActivity(intent);
                }
            });
        }else{
            holder.author_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ProfileUserActivity.class);
                    intent.putExtra("id", itemMessage.getAuthor().getId());
                    activity.startActivity(intent);
                }
            });
        }

        // Requests the avatar again with DISPLAY_LIST for every head row, offer or not. This is
        // the last image request made for author_avatar in this method.
        ImageLoader.getInstance().displayImage(itemMessage.getAuthor().getPhoto(),
                holder.author_avatar,
                ZalraRiaApp.DISPLAY_LIST);

        // The menu button toggles: if the shared popup is showing it is closed, otherwise a new
        // popup is built just below this button.
        holder.ib_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog!=null && dialog.isShowing()){
                    dialog.dismiss();
                }else {
                    int[] loc = new int[2];
                    holder.ib_menu.getLocationOnScreen(loc);
                    View popupLayout = activity.getLayoutInflater().inflate(R.layout.popup_menu, null);
                    dialog = new PopupWindow(popupLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    // A non-null background together with setFocusable lets the PopupWindow close
                    // on an outside touch or the back key.
                    dialog.setBackgroundDrawable(new BitmapDrawable());
                    dialog.setFocusable(true);

                    mLvMenuActions = (ListView) popupLayout.findViewById(R.id.lv_actions);
                    mLvMenuActions.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.popup_menu_divider)));
                    mLvMenuActions.setDividerHeight(1);
                    // Placed at the button's screen x minus 5, with its top at the button's bottom
                    // edge.
                    dialog.showAtLocation(holder.ib_menu, Gravity.TOP, loc[0] - 5, loc[1] + holder.ib_menu.getHeight());

                    // Copy link is always listed. The author gets Edit and others get Report
                    // unless the thread is already reported; the author also gets Close while the
                    // thread still accepts comments. For example, another user on an unreported
                    // thread sees Copy link and Report.
                    ArrayList<String> actionsArrayList = new ArrayList<>();
                    actionsArrayList.add(activity.getString(R.string.menu_copy_link));
                    if(id == itemMessage.getAuthor().getId())
                        actionsArrayList.add(activity.getString(R.string.menu_edit));
                    else
                        if(!itemMessage.isAbused()) actionsArrayList.add(activity.getString(R.string.menu_report));
                    if ((id == itemMessage.getAuthor().getId()) && (itemMessage.isCommentable()))
                        actionsArrayList.add(activity.getString(R.string.menu_close));

                    // The list adapter gets the application context, but ActionsAdapter inflates
                    // its rows through the activity.
                    actionsAdapter = new ActionsAdapter(activity.getApplicationContext(), R.layout.popup_menu, actionsArrayList, itemMessage);
                    mLvMenuActions.setAdapter(actionsAdapter);
                }
            }
        });

        return convertView;
    }

    /**
     * Writes the coordinates in the format held by selectedLocFormat; any other value leaves the
     * text as it was. Location.convert formats with the default locale, so a decimal comma is
     * turned into a dot, and in minutes format each ':' becomes '° '. The seconds format converts
     * the absolute value and adds N/S and E/W from the sign, so a latitude of -33.5 becomes "S"
     * followed by the converted 33.5.
     */
    private void setLocationFormatText(TextView textView, ItemMessage itemMessage) {
        String lat;
        String lon;
        switch (selectedLocFormat) {
            case LOCATION_TEXT :
                textView.setText(itemMessage.getLocation());
                break;
            case Location.FORMAT_DEGREES :
                lat = Location.convert(Double.parseDouble(itemMessage.getLatitude()), Location.FORMAT_DEGREES).replace(",", ".");
                lon = Location.convert(Double.parseDouble(itemMessage.getLongitude()), Location.FORMAT_DEGREES).replace(",", ".");
                textView.setText(lat + ", " + lon);
                break;
            case Location.FORMAT_MINUTES :
                lat = Location.convert(Double.parseDouble(itemMessage.getLatitude()), Location.FORMAT_MINUTES).replace(":", "° ").replace(",", ".");
                lon = Location.convert(Double.parseDouble(itemMessage.getLongitude()), Location.FORMAT_MINUTES).replace(":", "° ").replace(",", ".");
                textView.setText(lat + ", " + lon);
                break;
            case Location.FORMAT_SECONDS :
                lat = Location.convert(Math.abs(Double.parseDouble(itemMessage.getLatitude())), Location.FORMAT_SECONDS);
                lat = (Double.parseDouble(itemMessage.getLatitude()) < 0 ? "S" : "N") + lat;
                lat = lat.replace(",", ".");
                lon = Location.convert(Math.abs(Double.parseDouble(itemMessage.getLongitude())), Location.FORMAT_SECONDS);
                lon = (Double.parseDouble(itemMessage.getLongitude()) < 0 ? "W" : "E") + lon;
                lon = lon.replace(",", ".");
                textView.setText(lat + " " + lon);
                break;
        }
    }

    /**
     * The only row builder that reuses convertView. Views built by the other methods carry other
     * holder types, so they fail the check and a comment layout is inflated instead.
     */
    private View initCommentItem(View convertView, int position) {
        final ItemComment itemComment = (ItemComment)itemList.get(position);

        final ViewHolderComment holder;
        // The view is reused only when convertView is non-null and carries a ViewHolderComment
        // tag. Because views are reused, every field below must be reset on each bind.
        if(convertView != null && convertView.getTag() instanceof ViewHolderComment) {
                holder = (ViewHolderComment)convertView.getTag();
        }else {
            convertView = l_Inflater.inflate(R.layout.item_comments, null);

            holder = new ViewHolderComment();
            holder.txt_author_name = (TextView) convertView.findViewById(R.id.tv_thread_name);
            holder.txt_author_name.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
            holder.txt_autor_username = (TextView) convertView.findViewById(R.id.tv_thread_username);
            holder.txt_autor_username.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf"));
            holder.txt_created = (TextView) convertView.findViewById(R.id.tv_thread_created);
            holder.author_avatar = (ImageView) convertView.findViewById(R.id.iv_thread_avatar);
            holder.txt_content = (TextView) convertView.findViewById(R.id.tv_thread_content);
            holder.txt_content.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
            holder.attachments = (LinearLayout) convertView.findViewById(R.id.ll_media);
            holder.ll_comment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
            holder.txt_likes = (TextView) convertView.findViewById(R.id.tv_likes_count);
            holder.txt_dislikes = (TextView) convertView.findViewById(R.id.tv_dislikes_count);
            holder.sroll_media = convertView.findViewById(R.id.scroll_media);
            holder.ib_menu = (ImageButton) convertView.findViewById(R.id.ib_comment_menu);
            holder.btnVoteUp = (Button) convertView.findViewById(R.id.btn_vote_up);
            holder.btnVoteDown = (Button) convertView.findViewById(R.id.btn_vote_down);

            convertView.setTag(holder);
        }

        // A comment whose status is not STATUS_VISIBLE keeps its list slot, but its row view is
        // set to GONE.
        if(itemComment.getStatus() != ItemComment.STATUS_VISIBLE)
            convertView.setVisibility(View.GONE);
        else
            convertView.setVisibility(View.VISIBLE);

        // Reset before media is added, because a reused view may still hold another comment's
        // previews and spinner.
        holder.attachments.removeAllViews();

        // Hidden by default; the media and processing checks below turn it back on when needed.
        holder.sroll_media.setVisibility(View.GONE);

        if(itemComment.getMediaCount() > 0) {
            // Comment previews use mode 2 with the cached display width, while the head rows pass
            // 1.
            ImageUtils.loadMediaToLayout(itemComment.getMedia(), holder.attachments, activity, 2, displayWidth);
            // Looks the strip up again by id; it is the same view already held in
            // holder.sroll_media.
            convertView.findViewById(R.id.scroll_media).setVisibility(View.VISIBLE);
        }

        // Ids listed in ZalraRiaApp.processedComment get a spinner, and the strip is shown even
        // with no media.
        if(ZalraRiaApp.processedComment.contains(String.valueOf(itemComment.getId()))) {
            ProgressBar progressBar = new ProgressBar(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.preview),
                    activity.getResources().getDimensionPixelSize(R.dimen.preview));
            lp.setMargins(0, 10, 10, 10);
            progressBar.setLayoutParams(lp);

            holder.attachments.addView(progressBar);
            holder.sroll_media.setVisibility(View.VISIBLE);
        }

        holder.txt_author_name.setText(itemComment.getAuthor().getName());

            holder.txt_autor_username.setText("@" + itemComment.getAuthor().getUsername());

        holder.txt_created.setText(itemComment.getCreated());
        holder.txt_content.setText(itemComment.getContent());
        // Set back to visible on every bind, since a reused view may have been changed before.
        holder.txt_content.setVisibility(View.VISIBLE);

        LinksUtils.getInstance().addLinks(holder.txt_content);

        // An author with no slug is treated as a user and opened by id; one with a slug opens a
        // company profile.
        holder.author_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemComment.getAuthor().getSlug() == null){
                    Intent intent = new Intent(activity, ProfileUserActivity.class);
                    intent.putExtra("id", itemComment.getAuthor().getId());
                    activity.startActivity(intent);
                }else{
                    Intent intent = new Intent(activity, ProfileCompanyActivity.class);
                    intent.putExtra("slug", itemComment.getAuthor().getSlug());
                    activity.startActivity(intent);
                }
            }
        });

        final boolean isMyComment = (id == itemComment.getAuthor().getId());
        // The menu is hidden only for a comment that someone else wrote and that is already
        // reported. Such a viewer would get an empty menu, because Report is dropped for reported
        // items and Edit is for the author only.
        if(itemComment.isAbused() && !isMyComment) holder.ib_menu.setVisibility(View.GONE);
        else holder.ib_menu.setVisibility(View.VISIBLE);

        ImageLoader.getInstance().displayImage(itemComment.getAuthor().getPhoto(),
                holder.author_avatar,
                ZalraRiaApp.DISPLAY_LIST);

        holder.txt_likes.setText(String.valueOf(itemComment.getVoteUp()));
        holder.txt_dislikes.setText(String.valueOf(itemComment.getVoteDown()));

        // Captured so the menu's Report action knows which list index to store in
        // selectPositionComment.
        final int commentPosition = position;
        holder.ib_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog!=null && dialog.isShowing()){
                    dialog.dismiss();
                }else {
                    int[] loc = new int[2];
                    holder.ib_menu.getLocationOnScreen(loc);
                    View popupLayout = activity.getLayoutInflater().inflate(R.layout.popup_menu, null);
                    dialog = new PopupWindow(popupLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.setBackgroundDrawable(new BitmapDrawable());
                    dialog.setFocusable(true);

                    mLvMenuCommentActions = (ListView) popupLayout.findViewById(R.id.lv_actions);
                    mLvMenuCommentActions.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.popup_menu_divider)));
                    mLvMenuCommentActions.setDividerHeight(1);
                    dialog.showAtLocation(holder.ib_menu, Gravity.TOP, loc[0] - 5, loc[1] + holder.ib_menu.getHeight());

                    ArrayList<String> actionsArrayList = new ArrayList<>();
                    // The author gets only Edit. Others get Report unless the comment is already
                    // reported, in which case the button above is hidden.
                    if(id == itemComment.getAuthor().getId())
                        actionsArrayList.add(activity.getString(R.string.menu_edit));
                    else
                        if(!itemComment.isAbused()) actionsArrayList.add(activity.getString(R.string.menu_report));

                    // The argument order is context, then the comment's list index, then the
                    // layout id, which differs from ActionsAdapter.
                    actionsAdapter = new ActionsCommentAdapter(activity.getApplicationContext(),  commentPosition, R.layout.popup_menu, actionsArrayList, itemComment);
                    mLvMenuCommentActions.setAdapter(actionsAdapter);
                }
            }
        });

        // Reset on every bind, because the author branch below may have made the buttons invisible
        // on a reused view.
        holder.btnVoteUp.setVisibility(View.VISIBLE);
        holder.btnVoteDown.setVisibility(View.VISIBLE);

        // The author sees both buttons invisible. A user who voted up gets Up disabled and Down
        // enabled, and a down vote gives the reverse. With no vote (getMyVote() of 0 or less) both
        // are enabled.
        if(itemComment.getMyVote() > 0 && !isMyComment){
            if(itemComment.getMyVote() == ItemComment.VOTE_UP) {
                holder.btnVoteUp.setEnabled(false);
                holder.btnVoteDown.setEnabled(true);
            }
            else if(itemComment.getMyVote() == ItemComment.VOTE_DOWN) {
                holder.btnVoteUp.setEnabled(true);
                holder.btnVoteDown.setEnabled(false);
            }
        }else if(isMyComment) {
            holder.btnVoteUp.setVisibility(View.INVISIBLE);
            holder.btnVoteDown.setVisibility(View.INVISIBLE);
        }else{
            holder.btnVoteUp.setEnabled(true);
            holder.btnVoteDown.setEnabled(true);
        }
        // Listeners are attached only for other users' comments; on the author's row both buttons
        // are invisible.
        if(!isMyComment) {
            holder.btnVoteUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isMyComment) {
                        // Disabled at once so repeat taps send nothing while the request runs. The
                        // button's state is set again when the refreshed comment rebinds the row.
                        holder.btnVoteUp.setEnabled(false);
                        // The task receives the comment id and the direction "up" as its two
                        // string parameters.
                        ZalraRiaApp.executeAsyncTask(new VoteCommentTask(itemComment), String.valueOf(itemComment.getId()), "up");
                    }
                }
            });

            holder.btnVoteDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isMyComment) {
                        holder.btnVoteDown.setEnabled(false);
                        ZalraRiaApp.executeAsyncTask(new VoteCommentTask(itemComment), String.valueOf(itemComment.getId()), "down");
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Company offer rows always inflate a new view. The avatar opens the company profile by slug
     * and is loaded with the company display options.
     */
    private View initOfferItem(View convertView, int position) {

        final ItemMessage itemOffer = (ItemMessage)itemList.get(position);

        final ViewHolderOffer holder;
            convertView = l_Inflater.inflate(R.layout.company_offer_item, null);

            holder = new ViewHolderOffer();
            holder.txt_author_name = (TextView)convertView.findViewById(R.id.tv_thread_name);
            holder.txt_author_name.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
            holder.txt_created = (TextView)convertView.findViewById(R.id.tv_thread_created);
            holder.author_avatar = (ImageView)convertView.findViewById(R.id.iv_thread_avatar);
            holder.txt_content = (TextView)convertView.findViewById(R.id.tv_content);
            holder.txt_content.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
            holder.label_km = (TextView)convertView.findViewById(R.id.label_km);

            convertView.setTag(holder);

        holder.txt_author_name.setText(itemOffer.getAuthor().getName());
        holder.txt_created.setText(itemOffer.getCreated());
        holder.txt_content.setText(itemOffer.getContent());
        holder.author_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfileCompanyActivity.class);
                intent.putExtra("slug", itemOffer.getAuthor().getSlug());
                activity.startActivity(intent);
            }
        });

        ImageLoader.getInstance().displayImage(itemOffer.getAuthor().getPhoto(),
                holder.author_avatar,
                ZalraRiaApp.DISPLAY_LIST_COMPANY);

        return convertView;
    }

    /**
     * Lets a row's tag report what kind of holder it is. getType returns 0 for the thread holder,
     * 1 for the comment holder and 2 for both offer holders.
     */
    public interface Holder {
        public int getType();
    }

    static class ViewHolderOffer implements Holder {
        TextView label_km;
        TextView txt_content;
        TextView txt_created;
        TextView txt_author_name;
        ImageView author_avatar;
        /**
         * Matches the value returned by getType.
         */
        int type = 2;
        @Override
        public int getType(){return 2;}
    }

    static class ViewHolderThread implements Holder{
        ImageButton ib_menu;
        TextView txt_content;
        TextView txt_created;
        TextView txt_autor_username;
        TextView txt_author_name;
        TextView txt_title;
        TextView txt_how_far;
        TextView txt_comment_count;
        TextView txt_car;
        TextView txt_location;
        TextView label_km;
        CheckBox cb_favorite;
        ImageView author_avatar;
        int type = 0;
        @Override
        public int getType(){return 0;}
    }

    static class ViewHolderThreadOffer implements Holder {
        View view_thread;
        View view_offer;
        TextView tv_thread_name;
        TextView tv_thread_username;
        TextView tv_thread_content;
        TextView tv_thread_created;
        TextView tv_offer_name;
        TextView tv_offer_username;
        TextView tv_offer_content;
        TextView tv_offer_created;
        TextView tv_comment_count;
        ImageView iv_thread_avatar;
        ImageView iv_offer_avatar;
        @Override
        public int getType() {return 2;}
    }

    /**
     * Public, with public ll_comment and sroll_media fields, so code outside this adapter can
     * reach those views through a row's tag.
     */
    public static class ViewHolderComment implements Holder {
        TextView txt_content;
        TextView txt_created;
        TextView txt_likes;
        TextView txt_autor_username;
        TextView txt_author_name;
        TextView txt_dislikes;
        ImageView author_avatar;
        LinearLayout attachments;
        public LinearLayout ll_comment;
        public View sroll_media;
        ImageButton ib_menu;
        Button btnVoteUp;
        Button btnVoteDown;
        int type = 1;
        @Override
        public int getType() {return 1;}
    }

    /**
     * The parameter shadows the id field that holds the current user. For each comment with a
     * matching id, it starts an UpdateComment task that will later replace whatever item sits at
     * that index, so inserting or removing earlier items before the task finishes changes which
     * item is replaced.
     */
    public void updateComment(int id){
        for(int i =0; i<itemList.size(); i++) {
            if (itemList.get(i).getType() == ItemList.TYPE_COMMENT) {
                ItemComment itemComment = (ItemComment) itemList.get(i);
                if (itemComment.getId() == id) {
                    ZalraRiaApp.executeAsyncTask(new UpdateComment(i), String.valueOf(id));
                }
            }
        }
    }

    /**
     * Добавляем офферы
     * @param itemOffers массив офферов для добавления
     */
    public void addOffers(ArrayList<ItemMessage> itemOffers) {
        // Inserts right after item 0, ahead of any existing offers: adding [C, D] to [T, A, B]
        // gives [T, C, D, A, B].
        itemList.addAll(1, itemOffers);
        notifyDataSetChanged();
    }

    /**Очищаем массив комментариев в адаптере*/
    public void clearComments(){
        // Steps i back after each removal so the item that slid into index i is checked too. It
        // does not notify the list view.
        for(int i =0; i<itemList.size(); i++) {
            if (itemList.get(i).getType() == ItemList.TYPE_COMMENT) {
                itemList.remove(i);
                i--;
            }
        }
    }

    /**Очищаем массив офферов в адаптере*/
    public void clearOffers(){
        // Same in-place removal as clearComments, applied to offers, with no notification either.
        for(int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getType() == ItemList.TYPE_OFFER) {
                itemList.remove(i);
                i--;
            }
        }
    }

    /**
     * Rows of the head thread's popup menu. A click compares the row's label with string resources
     * to pick the action, so labels must match those resources exactly.
     */
    class ActionsAdapter extends ArrayAdapter<String> {
        ItemMessage itemMessage;

        public ActionsAdapter(Context context, int textViewResourceId, ArrayList<String> actionsArrayList, ItemMessage itemMessage) {
            super(context, textViewResourceId, actionsArrayList);
            this.actions = actionsArrayList;
            this.itemMessage = itemMessage;
        }
        ArrayList<String> actions;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row every time, ignoring convertView, and appends the action label to
            // the row text.
            View v = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_popup_item, null);
            TextView lblContactAction = (TextView)v.findViewById(R.id.tv_sp);
            lblContactAction.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
            lblContactAction.append(actions.get(position));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Edit serializes the thread to pretty-printed JSON and opens
                    // NewThreadActivity in edit mode with the "new" form of the type: sos gives
                    // newsos, repair gives newrepair, and anything else gives newgeneral.
                    if(actions.get(position).equals(activity.getResources().getString(R.string.menu_edit))){
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
                        Type type = new TypeToken<ItemMessage>() {}.getType();
                        String json = gson.toJson(itemMessage, type);

                        Intent intent = new Intent(activity, NewThreadActivity.class);
                        intent.putExtra("isEdit", true);
                        String threadType;
                        if(itemMessage.getThreadType().equals("sos"))
                            threadType = "newsos";
                        else if(itemMessage.getThreadType().equals("repair"))
                            threadType = "newrepair";
                        else
                            threadType = "newgeneral";
                        intent.putExtra("type", threadType);
                        intent.putExtra("id", itemMessage.getId());
                        intent.putExtra("item", json);
                        activity.startActivity(intent);
                    }
                    if(actions.get(position).equals(activity.getResources().getString(R.string.menu_report))){

                            // The abuse dialog with the item type "thread". The result comes back to
                            // onDialogResult, which reports item 0.
                            dialogAbuse = GetDialog.getInstance().createDialog(activity, GetDialog.DIALOG_CHANGE_ABUSE_TYPE, mCallback, "thread");
                            dialogAbuse.show();
                    }
                    // Copies the thread's link, built from its type and id.
                    if(actions.get(position).equals(activity.getString(R.string.menu_copy_link))){
                        ZalraRiaApp.copyThreadLink(itemMessage.getThreadType(), String.valueOf(itemMessage.getId()), activity);
                    }
                    if(actions.get(position).equals(activity.getString(R.string.menu_close))){
                        // Runs on AsyncTask's default executor through execute(), unlike the other
                        // tasks, which start through ZalraRiaApp.executeAsyncTask.
                        new CloseThreadTask(itemMessage).execute();
                    }
                    // Closes the shared popup after any action is picked.
                    if(dialog!=null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });

            return v;
        }
    }

    /**
     * Rows of a comment's popup menu. mPosition is the comment's index in itemList, while
     * getView's position is the index of the menu row.
     */
    class ActionsCommentAdapter extends ArrayAdapter<String> {
        ArrayList<String> actions;
        ItemComment mItemComment;
        int mPosition;
        public ActionsCommentAdapter(Context context, int position, int textViewResourceId, ArrayList<String> actionsArrayList, ItemComment mItemComment) {
            super(context, textViewResourceId, actionsArrayList);
            this.actions = actionsArrayList;
            this.mItemComment = mItemComment;
            this.mPosition = position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_popup_item, null);
            TextView lblContactAction = (TextView)v.findViewById(R.id.tv_sp);
            lblContactAction.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
            lblContactAction.append(actions.get(position));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(actions.get(position).equals(activity.getResources().getString(R.string.menu_edit))){
                        // Stores the comment's id and JSON in adapter fields, then hands the
                        // comment to the listener, which does the editing.
                        commentId = mItemComment.getId();
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.enableComplexMapKeySerialization().setPrettyPrinting().create();
                        Type type = new TypeToken<ItemComment>() {}.getType();
                        json = gson.toJson(mItemComment, type);
                        listener.onEditComment(mItemComment);
                    }
                    if(actions.get(position).equals(activity.getResources().getString(R.string.menu_report))){
                        // Stored before the dialog opens, so onDialogResult can find which comment
                        // is being reported.
                        selectPositionComment = mPosition;

                        // Creates the same abuse dialog as the thread menu, tagged with the item
                        // type "comment" so onDialogResult routes the result to AbuseCommentTask.
                        dialogAbuse = GetDialog.getInstance().createDialog(activity, GetDialog.DIALOG_CHANGE_ABUSE_TYPE, mCallback, "comment");
                        dialogAbuse.show();
                    }
                    if(dialog!=null && dialog.isShowing()) dialog.dismiss();
                }
            });

            return v;
        }
    }

    /**
     * Sends type "thread" and the id under plain keys, unlike the %-wrapped keys used by the other
     * tasks, and on success marks the item at the given position as a favorite.
     */
    private class AddToFavoriteTask extends AsyncTask<String, Integer, Boolean> {

        int position;

        AddToFavoriteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("type", "thread");
            hm.put("id", params[0]);

            return DataService.getInstance().addToFavorite(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The Boolean from DataService may be null, so both null and false count as failure,
            // and the item is left unchanged.
            if (result != null && result) {
                ((ItemMessage)itemList.get(position)).setFavorite(true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Mirrors AddToFavoriteTask with %-wrapped keys, and on success clears the favorite flag of
     * the item at the given position.
     */
    private class RemoveFromFavoriteTask extends AsyncTask<String, Integer, Boolean> {

        int position;

        RemoveFromFavoriteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("%type%", "thread");
            hm.put("%id%", params[0]);

            return DataService.getInstance().removeFromFavorite(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                ((ItemMessage)itemList.get(position)).setFavorite(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Fetches the comment by id, then puts it at the index recorded when the task was created and
     * redraws the list. A null result leaves the list as it was.
     */
    private class UpdateComment extends AsyncTask<String, Integer, ItemComment> {

        int position;

        UpdateComment(int position) {
            this.position = position;
        }

        @Override
        protected ItemComment doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("%id%", params[0]);

            return DataService.getInstance().getComment(hm);
        }

        @Override
        protected void onPostExecute(ItemComment result) {
            super.onPostExecute(result);
            if (result != null) {
                // Replaces the item object itself, so holders and tasks still pointing at the old
                // ItemComment no longer affect what is shown.
                itemList.set(position, result);
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
    /**
     * Reports the thread with the chosen reason. On success it marks the item as abused, which
     * drops Report from its menu the next time the menu opens, redraws the list and shows a toast.
     */
    private class AbuseThreadTask extends AsyncTask<String, Integer, Boolean> {

        private ItemMessage itemMessage;
        private String abuse;

        public AbuseThreadTask(ItemMessage itemMessage, String abuse){
            this.itemMessage = itemMessage;
            this.abuse = abuse;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("%id%", params[0]);

            return DataService.getInstance().abuseThread(hm, abuse);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                itemMessage.setAbused(true);
                notifyDataSetChanged();
                ZalraRiaApp.showToastMessage(activity.getString(R.string.your_report_accepted), ZalraRiaApp.TOAST_MESSAGE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Reports a comment with the chosen reason. On success it shows a toast and refetches the
     * comment through updateComment, so the row shows the server's state.
     */
    private class AbuseCommentTask extends AsyncTask<String, Integer, Boolean> {

        ItemComment itemComment;
        String abuse;

        AbuseCommentTask(ItemComment itemComment, String abuse ){
            this.itemComment = itemComment;
            this.abuse = abuse;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("%id%", params[0]);

            return DataService.getInstance().abuseComment(hm, abuse);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                ZalraRiaApp.showToastMessage(activity.getString(R.string.your_report_accepted), ZalraRiaApp.TOAST_MESSAGE);
                updateComment(itemComment.getId());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Sends "commentable" = "0" to edit the thread. On success it marks the thread as not
     * commentable locally, which removes "Close" from the menu, and then notifies the listener.
     */
    private class CloseThreadTask extends AsyncTask<String, Integer, Boolean> {

        ItemMessage itemMessage;

        CloseThreadTask(ItemMessage itemMessage){
            this.itemMessage = itemMessage;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> ids = new HashMap<>();
            // The thread id goes into its own map, separate from the body fields, and is passed as
            // editThread's first argument.
            ids.put("%id%", itemMessage.getId());

            HashMap<String, Object> hm = new HashMap<>();
            hm.put("commentable", "0");

            return DataService.getInstance().editThread(ids, hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                itemMessage.setCommentable(false);
                notifyDataSetChanged();
                if(listener != null) listener.closeThread();
            }
        }
    }

    /**
     * Sends a vote where params[0] is the comment id and params[1] is "up" or "down". On success
     * it refetches the comment, and the rebind sets the vote buttons from the server's myVote.
     */
    private class VoteCommentTask extends AsyncTask<String, Integer, Boolean> {

        ItemComment itemComment;

        VoteCommentTask(ItemComment itemComment){
            this.itemComment = itemComment;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("%id%", params[0]);

            return DataService.getInstance().voteComment(hm, params[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                updateComment(itemComment.getId());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    public void onDialogResult(HashMap<String, Object> result) {
        // A null result means the dialog was left without a choice, so it is only dismissed.
        if (result == null){
            dialogAbuse.dismiss();
        }else {
            // "title" holds the chosen reason text. Only the abuse dialog is handled. Other
            // types are ignored.
            Integer type = (Integer) result.get("type");
            String abuse = (String)result.get("title");
            switch (type){
                case GetDialog.DIALOG_CHANGE_ABUSE_TYPE:
                    String itemType = (String) result.get("item_type");
                    dialogAbuse.dismiss();
                    // For comments, the target is the item at selectPositionComment, which the
                    // comment menu set before the dialog opened.
                    if (itemType.equals("comment")) {
                        ZalraRiaApp.executeAsyncTask(new AbuseCommentTask((ItemComment) itemList.get(selectPositionComment), abuse), String.valueOf(((ItemComment) itemList.get(selectPositionComment)).getId()));
                    }
                    else {
                        // Thread reports always target item 0, the head post, and cast it to
                        // ItemMessage.
                        ZalraRiaApp.executeAsyncTask(new AbuseThreadTask((ItemMessage) itemList.get(0), abuse), String.valueOf(((ItemMessage) itemList.get(0)).getId()));
                    }
                    break;
            }
        }
    }
}
