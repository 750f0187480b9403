/*
 * Covers EditCarGalleryActivity, the photo grid opened from the car form, for new cars and for
 * saved ones. Photos are added by answering the gallery's ACTION_PICK with a Uri that the Gallery
 * provider resolves to a picture file written by MediaUploadTest. For a new car, picked photos
 * wait in the static EditCarActivity.newCarImage and are uploaded only when the form is saved. For
 * a saved car, removals and cover changes reach the server at once.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.stfalcon.zalraria.entity.*;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NotificationBuilder;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class EditCarGalleryActivityTest {
    /**
     * newCarImage and the NotificationBuilder singleton are static and outlive a test, so both are
     * reset here; the singleton is nulled by reflection through its instance field.
     */
    @Before public void up() {
        AppHost.startServer();
        ZalraRiaApp.MyCarMap.clear();
        EditCarActivity.newCarImage.clear();
        ReflectionHelpers.setStaticField(NotificationBuilder.class, "instance", null);
        Fixtures.user("dave");
    }
    @After public void down() { AppHost.stopServer(); }

    /** Writes a picture and answers the gallery pick with its media row, as the system gallery does. */
    static void pickPhoto(EditCarGalleryActivity gallery, String name) throws IOException {
        String path = MediaUploadTest.picture(name);
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name);
        // setupContentProvider registers Gallery under the MediaStore authority and returns it, so
        // the Uri's file path can be stored before the pick result is resolved.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).files.put(uri.toString(), path);
        EditCarActivityTest.menu(gallery, R.id.btn_add);
        // The add item must start an activity for result; its intent is answered with RESULT_OK
        // and the Uri as data.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.settle();
    }

    /** The media store's rows the pick hands back: the picture's path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Keyed by the full Uri string, which query looks up as it is.
         */
        final HashMap<String, String> files = new HashMap<String, String>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // An unknown Uri gives an empty cursor that still has the DATA column, not null.
            if (files.containsKey(uri.toString())) cursor.addRow(new Object[]{files.get(uri.toString())});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Opens the form's photo gallery, as a tap on its photos row does. */
    static EditCarGalleryActivity gallery(EditCarActivity form) {
        form.findViewById(R.id.ll_car_photo).performClick();
        return (EditCarGalleryActivity) AppHost.next();
    }

    /** Taps a button of the i-th photo. */
    static void tap(EditCarGalleryActivity gallery, int i, int button) {
        GridView grid = (GridView) gallery.findViewById(R.id.gv_gallery);
        // getView with a null convertView builds a fresh row for position i from the adapter's
        // current data, so the tap does not depend on which rows the grid has laid out.
        grid.getAdapter().getView(i, null, grid).findViewById(button).performClick();
        AppHost.settle();
    }

    @Test public void pickedPhotosAreUploadedWithTheChosenCoverWhenTheCarIsSaved() throws IOException {
        EditCarActivity form = AppHost.launch(EditCarActivity.class);
        EditCarGalleryActivity gallery = gallery(form);
        pickPhoto(gallery, "front");
        pickPhoto(gallery, "back");
        pickPhoto(gallery, "side");
        assertEquals(3, ((GridView) gallery.findViewById(R.id.gv_gallery)).getAdapter().getCount());
        // Removing position 2 drops "side", then position 1, "back", becomes the cover; the
        // gallery's ok keeps that choice and the form's ok saves the car and uploads the two
        // photos.
        tap(gallery, 2, R.id.btn_remove);
        tap(gallery, 1, R.id.btn_set_cover);
        EditCarActivityTest.menu(gallery, R.id.btn_ok);
        assertTrue(gallery.isFinishing());
        EditCarActivityTest.menu(form, R.id.btn_ok);
        ItemCar car = EditCarActivityTest.serverCar(ZalraRiaApp.MyCarMap.get(0).getId());
        assertEquals(2, car.getCarImages().size());
        assertTrue(car.getCover().getMax().endsWith("_back.png"));   // the uploads run side by side
        // side by side, two uploads may share one notification (NotificationBuilder's ids are not locked)
        assertEquals(Set.of(gallery.getString(R.string.loadingCompl)), new HashSet<String>(MediaUploadTest.notificationTexts()));
    }

    @Test public void photosOfEachVisitStayQueuedWhileTheFormIsStopped() throws IOException {
        // The form is built through a controller so that the test can drive its lifecycle by hand.
        ActivityController<EditCarActivity> form = Robolectric.buildActivity(EditCarActivity.class).setup();
        AppHost.settle();
        EditCarGalleryActivity gallery = gallery(form.get());
        pickPhoto(gallery, "front");
        EditCarActivityTest.menu(gallery, R.id.btn_ok);
        form.pause().stop();   // the app goes to the background and comes back
        form.restart().resume();
        gallery = gallery(form.get());
        pickPhoto(gallery, "back");
        EditCarActivityTest.menu(gallery, R.id.btn_ok);
        EditCarActivityTest.menu(form.get(), R.id.btn_ok);
        // Both visits count: the first photo is not lost when the form stops and restarts.
        assertEquals(2, EditCarActivityTest.serverCar(ZalraRiaApp.MyCarMap.get(0).getId()).getCarImages().size());
    }

    /** A saved car with the photos one, two and three; returns its id. */
    static int carWithThreePhotos() throws IOException {
        // A saved car created directly on the server, not through the form.
        int id = Fixtures.car(2, 201, 2002, "");
        HashMap<String, Object> car = new HashMap<String, Object>();
        car.put("%userCar%", String.valueOf(id));
        // addCarImage answers with the string "true" on success, and each call uploads one picture
        // to this car id.
        for (String name : new String[]{"one", "two", "three"})
            assertEquals("true", DataService.getInstance().addCarImage(car, MediaUploadTest.picture(name), false));
        return id;
    }

    @Test public void savedPhotosAreRemovedAndMadeCoverOnTheServer() throws IOException {
        int id = carWithThreePhotos();
        EditCarGalleryActivity gallery = gallery(EditCarActivityTest.open(id, "BMW 3 Series F30"));
        // Position 0, "one", is removed on the server; then position 1 of the two left, "three",
        // is made cover, which the server lists as its second image.
        tap(gallery, 0, R.id.btn_remove);
        tap(gallery, 1, R.id.btn_set_cover);
        ItemCar saved = EditCarActivityTest.serverCar(id);
        assertEquals(2, saved.getCarImages().size());
        assertEquals(saved.getCarImages().get(1).getId(), saved.getCover().getId());
        assertTrue(((CarImage) ((GridView) gallery.findViewById(R.id.gv_gallery)).getAdapter().getItem(1)).isCover());
    }

    @Test public void quickTapsAfterARemovalHitTheirOwnPhotos() throws IOException {
        int id = carWithThreePhotos();
        EditCarGalleryActivity gallery = gallery(EditCarActivityTest.open(id, "BMW 3 Series F30"));
        GridView grid = (GridView) gallery.findViewById(R.id.gv_gallery);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_remove).performClick();
        // Only the server's reply to the first removal is awaited; the next two taps use positions
        // 1 and 2 as the grid first showed them, that is "two" and "three".
        AppHost.awaitReplies();
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_remove).performClick();
        tap(gallery, 2, R.id.btn_set_cover);
        // The single photo the server keeps must be the grid's only row and its cover, which holds
        // only if each tap reached the photo it was made on.
        CarImage left = EditCarActivityTest.serverCar(id).getCarImages().get(0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(left.getId(), ((CarImage) grid.getAdapter().getItem(0)).getId());
        assertTrue(((CarImage) grid.getAdapter().getItem(0)).isCover());
    }

    @Test public void homeDiscardsNewPhotos() throws IOException {
        EditCarGalleryActivity gallery = gallery(AppHost.launch(EditCarActivity.class));
        pickPhoto(gallery, "lost");
        // Home leaves the gallery without its ok, and the photo picked on this visit is not kept
        // in newCarImage.
        EditCarActivityTest.menu(gallery, android.R.id.home);
        assertTrue(gallery.isFinishing());
        assertTrue(EditCarActivity.newCarImage.isEmpty());
    }
}
