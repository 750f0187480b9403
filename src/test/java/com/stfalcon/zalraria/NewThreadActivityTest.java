/*
 * Tests NewThreadActivity, which writes a new SOS, repair or general thread, and holds helpers
 * that other tests reuse: typing and sending, reading list-tab titles, fetching threads from the
 * server, and feeding a picture through the Gallery provider. The create path opens the screen
 * from a list activity's menu, fills it, attaches a photo, sends, and waits for the photo upload.
 * It then resumes the list and checks both tabs and the stored thread. Other tests cover blank
 * fields, a guest being asked to log in, and a video link attachment.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.entity.ItemMedia;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewThreadActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void createsAnSosThreadWithAPhotoAndThePlace() throws Exception {
        // SOS passes category -1, so no spinner choice is made and the stored location is checked
        // instead.
        assertNotNull(create(ListSOSActivity.class, R.id.btn_sos, "sos", -1).getLocation());
    }

    @Test public void createsARepairThreadWithAPhotoInTheChosenCategory() throws Exception {
        // Index 2 of the repair spinner must yield a thread in "Brakes"; index 0 of the general
        // spinner must yield "Roads".
        assertEquals("Brakes", create(ListRepairActivity.class, R.id.btn_repair, "repair", 2).getCategory().getTitle());
    }

    @Test public void createsAGeneralThreadWithAPhotoInTheChosenCategory() throws Exception {
        assertEquals("Roads", create(ListGeneralActivity.class, R.id.btn_general, "general", 0).getCategory().getTitle());
    }

    @Test public void anEmptyTitleOrTextIsRefused() {
        Fixtures.user("alice");
        // The screen is opened directly with type "newgeneral", while server lookups such as mine
        // use the plain "general".
        NewThreadActivity screen = open("newgeneral");
        type(screen, "", "Some text");
        send(screen);
        assertEquals(screen.getString(R.string.thread_fill_title_text), ShadowToast.getTextOfLatestToast());
        // The toast is reset so that the second check cannot pass on the first refusal's toast.
        ShadowToast.reset();
        type(screen, "A title", "  ");
        send(screen);
        assertEquals(screen.getString(R.string.thread_fill_title_text), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Neither refusal reached the server, so alice still has no general threads.
        assertTrue(mine("general").isEmpty());
    }

    @Test public void aGuestIsAskedToLogInInstead() {
        Fixtures.guest();
        NewThreadActivity screen = open("newsos");
        type(screen, "Help", "Stuck");
        send(screen);
        // A guest's send shows a dialog instead of sending, and the screen stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test public void attachesAVideoLink() {
        Fixtures.user("alice");
        NewThreadActivity screen = open("newgeneral");
        type(screen, "Watch", "How to change a wheel");
        screen.findViewById(R.id.btn_thread_attach).performClick();
        // Item 2 of the attach dialog leads to a second AlertDialog, whose EditText takes the
        // video URL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("https://youtu.be/wheel");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        send(screen);
        // The thread's one media item must carry the typed URL as its src.
        assertEquals("https://youtu.be/wheel", thread(uploaded("general")).getMedia().get(0).getSrc());
    }

    /** From the list's menu: write, pick a photo, send; then both tabs of the list show it. */
    private static ItemMessage create(Class<? extends SherlockFragmentActivity> listType, int menuId, String type,
                                      int category) throws Exception {
        String title = "My " + type;
        Fixtures.user("alice");
        // The list is built with a controller so that the same instance can be paused and resumed
        // after sending, which makes it show the new thread.
        ActivityController<? extends SherlockFragmentActivity> list = Robolectric.buildActivity(listType).setup();
        AppHost.settle();
        list.get().onOptionsItemSelected(new ActionMenuItem(list.get(), 0, menuId, 0, 0, ""));
        NewThreadActivity screen = (NewThreadActivity) AppHost.next();
        type(screen, title, "Details");
        // A negative category leaves the spinner untouched.
        if (category >= 0) ((Spinner) screen.findViewById(R.id.sp_thread_category)).setSelection(category);
        pickPhoto(screen);
        send(screen);
        assertTrue(screen.isFinishing());
        // Send returns before the photo upload ends; uploaded blocks until the newest thread of
        // this type has one media item and fails otherwise.
        uploaded(type);
        list.pause().resume();
        AppHost.settle();
        List<Fragment> tabs = list.get().getSupportFragmentManager().getFragments();
        assertEquals(2, tabs.size());
        // Both tabs must list the new title first; tab.toString() names the failing tab in the
        // assertion message.
        for (Fragment tab : tabs) assertEquals(tab.toString(), title, titles((ListFragment) tab).get(0));
        // The id is read from the second tab's first row and the thread is then loaded from the
        // server, so the returned item is the stored thread, not the list's copy.
        ItemMessage made = thread(((ItemMessage) ((ListFragment) tabs.get(1)).getListAdapter().getItem(0)).getId());
        assertEquals(type, made.getThreadType());
        // For SOS, the stored location must equal the text shown in tv_thread_location.
        if (category < 0) assertEquals(((TextView) screen.findViewById(R.id.tv_thread_location)).getText().toString(), made.getLocation());
        return made;
    }

    /** Waits for the photo of the user's newest thread of the type to be uploaded; returns the thread's id. */
    static int uploaded(String type) {
        // Row 0 of the user's threads of the type is taken as the newest. The wait stops once the
        // server reports one media item, and the assert fails if that never happened.
        int id = mine(type).get(0).getId();
        AppHost.settleUntil(() -> thread(id).getMediaCount() == 1);
        assertEquals(1, thread(id).getMediaCount());
        return id;
    }

    static NewThreadActivity open(String type) {
        return AppHost.launch(NewThreadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewThreadActivity.class).putExtra("type", type));
    }

    static void type(NewThreadActivity screen, String title, String text) {
        ((EditText) screen.findViewById(R.id.et_thread_title)).setText(title);
        ((EditText) screen.findViewById(R.id.et_thread_content)).setText(text);
    }

    static void send(NewThreadActivity screen) {
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, R.id.btn_thread_send, 0, 0, ""));
        // Sending counts as done once pb_thread is no longer visible, rather than after a fixed
        // wait.
        AppHost.settleUntil(() -> screen.findViewById(R.id.pb_thread).getVisibility() != View.VISIBLE);
    }

    /** The thread titles a list tab shows. */
    static List<String> titles(ListFragment tab) {
        List<String> out = new ArrayList<String>();
        ListAdapter rows = tab.getListView().getAdapter();
        // A null adapter yields an empty list, and rows whose item is not an ItemMessage are
        // skipped.
        for (int i = 0; rows != null && i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof ItemMessage) out.add(((ItemMessage) rows.getItem(i)).getTitle());
        return out;
    }

    /** The thread as the server now holds it. */
    static ItemMessage thread(int id) {
        // The id reaches the request as the value of the "%id%" placeholder built by
        // TopicActivityTest.params.
        return DataService.getInstance().getThreadData(TopicActivityTest.params("%id%", String.valueOf(id)), false);
    }

    /** The logged-in user's own threads of the type. */
    static ArrayList<ItemMessage> mine(String type) {
        // The "threads" entry of the returned map is cast to a list of ItemMessage; only page 1 is
        // read, so callers see just the first page.
        return (ArrayList<ItemMessage>) DataService.getInstance().getUserThread(
                TopicActivityTest.params("%type%", type, "%page%", "1"), false).get("threads");
    }

    /** A picture file (a 1x1 PNG) in the app's files dir; returns its path. */
    static String photo(Context context) throws Exception {
        // The file always has the same name in the files dir, so every call overwrites the
        // previous picture and returns the same path.
        File file = new File(context.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNoaGj4DwAFhAKAjM1mJgAAAABJRU5ErkJggg=="));
        out.close();
        return file.getAbsolutePath();
    }

    /** The thread's photo uploaded as the screens do after saving; the upload runs on. */
    static void upload(int threadId) throws Exception {
        ItemMedia photo = new ItemMedia();
        photo.setType(HttpService.image);
        photo.setSource(photo(RuntimeEnvironment.getApplication()));
        // One image ItemMedia pointing at the written file is passed to putMedia, with the thread
        // id given for both id arguments and HttpService.thread as the last argument.
        DataService.getInstance().putMedia(threadId, threadId, new ArrayList<ItemMedia>(Arrays.asList(photo)), HttpService.thread);
    }

    /** Attach, "Image", and the gallery answers with the picture, as MediaStore does on a device. */
    static void pickPhoto(Activity screen) throws Exception {
        // Gallery.path is static and must be set before the provider answers. Registering Gallery
        // under MediaStore's authority makes queries on the picked image URI reach it.
        Gallery.path = photo(screen);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // TopicActivity has its own attach button and other screens use btn_thread_attach; item 0
        // of the attach dialog is the image choice.
        screen.findViewById(screen instanceof TopicActivity ? R.id.btn_topic_attach : R.id.btn_thread_attach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries the external-images URI with id "1". Gallery ignores the id and
        // answers with its one row.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    /** The device's MediaStore: one picture, its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same single row, whatever the URI, columns or selection.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
