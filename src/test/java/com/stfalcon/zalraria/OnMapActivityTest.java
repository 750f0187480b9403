/*
 * Tests OnMapActivity, the map of SOS threads and companies: previews and opening of pins,
 * clusters that zoom in and then list their points, moving the camera by tapping, address search,
 * the filter popup, and back handling. Before each test the server starts, the device is placed at
 * ME and alice becomes the user. Taps go to the map fragment's view at pixels computed from the
 * map's projection. Camera animations are driven forward by idling the main looper.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.stfalcon.zalraria.services.DataService;

import java.time.Duration;
import java.util.*;

/** The map of SOS threads and companies. The user stands at ME; the company AutoFix is at its seed place. */
@RunWith(RobolectricTestRunner.class)
public class OnMapActivityTest {
    /**
     * Each place is {latitude, longitude}.
     */
    static final double[] ME = {50.4490, 30.5220}, SOS = {50.4505, 30.5250}, AUTOFIX = {50.4501, 30.5234};

    @Before public void up() { AppHost.startServer(); at(ME[0], ME[1]); Fixtures.user("alice"); }
    @After public void down() { AppHost.stopServer(); }

    static GoogleMap map(OnMapActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
    }

    /** A tap on the map at the pixel, or just above the place (pins stand on their place). */
    static void tapAt(OnMapActivity a, Point p) {
        tap(a.getSupportFragmentManager().findFragmentByTag("MAP").getView(), p.x, p.y);
    }

    static void tapAt(OnMapActivity a, double[] place) {
        Point p = map(a).getProjection().toScreenLocation(new LatLng(place[0], place[1]));
        // The tap lands 10 px above the projected point, because a pin is drawn above the place it
        // marks.
        tapAt(a, new Point(p.x, p.y - 10));
    }

    static void assertCameraAt(OnMapActivity a, double lat, double lng) {
        assertEquals(lat, map(a).getCameraPosition().target.latitude, 1e-6);
        assertEquals(lng, map(a).getCameraPosition().target.longitude, 1e-6);
    }

    /** Lets camera animations run to their end. */
    static void animate() {
        // One second of main-looper time is idled so camera animations reach their end, then the
        // work they started is settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static int sos(String title, double[] place) {
        // The "latitude" and "longitude" fields place the thread on the map at the given point.
        return Fixtures.thread("sos", title, "latitude", String.valueOf(place[0]), "longitude", String.valueOf(place[1]));
    }

    @Test public void tappingAnSosPointPreviewsItAndOpensIt() {
        int id = sos("Stuck here", SOS);
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        tapAt(a, SOS);
        View preview = popup().getContentView();
        assertEquals("Stuck here", text(preview, R.id.tv_topic_title));
        // The preview's distance unit label must read "mi".
        assertEquals("mi", text(preview, R.id.label_km));
        preview.performClick();
        Intent topic = opened(TopicActivity.class);
        assertEquals(id, topic.getIntExtra("id", 0));
        assertEquals("sos", topic.getStringExtra("type"));
    }

    @Test public void tappingACompanyPointPreviewsItAndOpensIt() {
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        tapAt(a, AUTOFIX);
        View preview = popup().getContentView();
        assertEquals("AutoFix", text(preview, R.id.tv_company_name));
        preview.performClick();
        assertEquals("autofix", opened(ProfileCompanyActivity.class).getStringExtra("slug"));
    }

    @Test public void aClusterZoomsInThenListsItsThreadsUnderTheMap() {
        // The second thread is only 0.000003 degrees north of the first, so both pins form one
        // cluster. The first tap must zoom to at least 18, and a second tap at the same place
        // lists both threads.
        double[] next = {SOS[0] + 0.000003, SOS[1]};
        sos("First", SOS);
        int second = sos("Second", next);
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        tapAt(a, SOS);
        animate();
        assertTrue(map(a).getCameraPosition().zoom >= 18);
        tapAt(a, SOS);
        ListView list = (ListView) popup().getContentView().findViewById(R.id.alert_list);
        assertEquals(2, list.getAdapter().getCount());
        // The order of the rows is not fixed, so the row showing "Second" is found before clicking
        // it.
        int row = "Second".equals(text(row(list, 0), R.id.tv_topic_title)) ? 0 : 1;
        list.performItemClick(row(list, row), row, 0);
        assertEquals(second, opened(TopicActivity.class).getIntExtra("id", 0));
    }

    @Test public void aClusterOfCompaniesOpensTheTappedRowsCompany() throws Exception {
        // tyreking logs in and moves its company to 0.000003 degrees from AUTOFIX, so the two
        // companies form one cluster.
        Fixtures.login("tyreking", "tyreking");
        HashMap<String, Object> place = new HashMap<String, Object>();
        for (String[] f : new String[][]{{"saveLocation", "1"}, {"latitude", String.valueOf(AUTOFIX[0] + 0.000003)},
                {"longitude", String.valueOf(AUTOFIX[1])}, {"location", "Next door"}, {"distance", "15"}})
            place.put(f[0], f[1]);
        assertTrue(DataService.getInstance().editCompanySettings(place));
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        tapAt(a, AUTOFIX);
        animate();
        // the companies' downloads finish in the reverse order of the cluster's points
        final List<Runnable> held = new ArrayList<Runnable>();
        // Async tasks are captured instead of run. After reversing, each runs to its end on its
        // own thread, one after another, and idling the main looper then delivers their results.
        // Each row must still open the company it shows.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tapAt(a, AUTOFIX);
        Collections.reverse(held);
        for (Runnable task : held) {
            Thread t = new Thread(task);
            t.start();
            t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) popup().getContentView().findViewById(R.id.alert_list);
        assertEquals(2, list.getAdapter().getCount());
        for (int row = 0; row < 2; row++) {
            list.performItemClick(row(list, row), row, 0);
            // The expected slug follows the name the clicked row shows, so the check holds
            // whichever order the rows arrived in.
            String slug = "AutoFix".equals(text(row(list, row), R.id.tv_company_name)) ? "autofix" : "tyreking";
            assertEquals(slug, opened(ProfileCompanyActivity.class).getStringExtra("slug"));
        }
    }

    @Test public void tappingTheMapMovesThereAndMyPositionComesBack() {
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        // The map point under pixel (40, 60) is read before the tap, and the camera must end
        // centred on it.
        LatLng there = map(a).getProjection().fromScreenLocation(new Point(40, 60));
        tapAt(a, new Point(40, 60));
        animate();
        assertCameraAt(a, there.latitude, there.longitude);
        a.onOptionsItemSelected(item(a, R.id.btn_search));
        // my_position in the search popup must bring the camera back to ME and close the popup.
        popup().getContentView().findViewById(R.id.my_position).performClick();
        animate();
        assertCameraAt(a, ME[0], ME[1]);
        assertFalse(popup().isShowing());
    }

    @Test public void anAddressThatIsNotFoundIsToldSo() {
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        a.onOptionsItemSelected(item(a, R.id.btn_search));
        EditText field = (EditText) popup().getContentView().findViewById(R.id.map_search);
        field.setText("Nowhere street 1");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        assertEquals(str(R.string.location_not_faund), ShadowToast.getTextOfLatestToast());
        // After a search that finds nothing, the field is cleared as well as the toast shown.
        assertEquals("", field.getText().toString());
    }

    @Test public void filterLeavesCompaniesOut() {
        sos("Stuck here", SOS);
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        a.onOptionsItemSelected(item(a, R.id.btn_filter));
        View filter = popup().getContentView();
        // The company option is clicked before submit, and a tap at AUTOFIX must then show no
        // company preview.
        filter.findViewById(R.id.company).performClick();
        filter.findViewById(R.id.btn_filter_submit).performClick();
        AppHost.settle();
        tapAt(a, AUTOFIX);
        assertNull(popup().getContentView().findViewById(R.id.tv_company_name));
    }

    @Test public void sosSwitchedOffWhileItsPointsLoadStaysOff() {
        sos("Stuck here", SOS);
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        a.onOptionsItemSelected(item(a, R.id.btn_filter));
        View filter = popup().getContentView();
        // The first submit starts loading points; SOS ("message") is switched off and submitted
        // again before that load settles, and the SOS pin must stay hidden afterwards.
        filter.findViewById(R.id.btn_filter_submit).performClick();
        a.onOptionsItemSelected(item(a, R.id.btn_filter));
        filter.findViewById(R.id.message).performClick();
        filter.findViewById(R.id.btn_filter_submit).performClick();
        AppHost.settle();
        tapAt(a, SOS);
        assertNull(popup().getContentView().findViewById(R.id.tv_topic_title));
    }

    @Test public void backClosesThePopupsThenGoesHome() {
        OnMapActivity a = AppHost.launch(OnMapActivity.class);
        a.onOptionsItemSelected(item(a, R.id.btn_filter));
        // The first back only closes the filter popup and keeps the activity open; the second back
        // starts the home screen.
        a.onBackPressed();
        assertFalse(popup().isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
