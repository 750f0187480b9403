/*
 * Renders the top-level screens to PNG files for viewing. The display is fixed at 360x640 dp xhdpi
 * and uses native graphics, so drawing yields real pixels. The RealTabHost shadows make tab views
 * exist. Fixtures create a user, one thread of each kind and a car first. open launches each
 * screen as the side menu does. shot draws the decor view into an ARGB_8888 bitmap and writes it.
 * Apart from the search screen's typed query, nothing compares pixels; the test only checks each
 * view was laid out.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;

/** Draws each top-level screen, on data made through the app, into target/screens/NAME.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ScreensTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Opens the screen as the side menu does (the own profile is id 0). */
    static Activity open(Class<? extends Activity> type) {
        return AppHost.launch(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", 0).putExtra("fromMenu", true));
    }

    static void shot(Activity a, String name) throws IOException {
        View v = a.getWindow().getDecorView();
        // A zero-sized view would make createBitmap throw, so this fails first, naming the screen.
        // At xhdpi one dp is two pixels, so a full-width decor view is 720 px wide.
        assertTrue(name, v.getWidth() > 0 && v.getHeight() > 0);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, so an existing directory is fine.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // PNG is lossless, so the quality argument of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test public void topLevelScreens() throws IOException {
        Fixtures.user("hank");
        Fixtures.thread("general", "Best road to the coast");
        Fixtures.thread("sos", "Flat tyre on the ring road");
        Fixtures.thread("repair", "Clutch slips in third gear");
        Fixtures.car(2, 202, 2003, "Family car");
        shot(open(ListGeneralActivity.class), "list_general");
        shot(open(ListSOSActivity.class), "list_sos");
        shot(open(ListRepairActivity.class), "list_repair");
        shot(open(OnMapActivity.class), "map");
        Activity search = open(ListSearchActivity.class);
        EditText query = (EditText) search.findViewById(R.id.et_search);
        query.setText("road");
        // The editor action starts the search, and the settle that follows lets results arrive
        // before the screen is drawn.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        shot(search, "search");
        shot(open(ProfileUserActivity.class), "profile");
        shot(open(ListPrivateMessagesActivity.class), "private_messages");
        shot(open(SettingsActivity.class), "settings");
    }
}
