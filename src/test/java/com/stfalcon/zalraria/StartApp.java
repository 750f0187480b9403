/*
 * Takes a rendered picture of the app's first screen at a fixed device size. The launcher intent
 * is built from the package manager, just as a home screen would build it. AppHost.next is then
 * followed until it returns null, so the picture shows the last activity the launch chain reached,
 * not MainActivity.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does (README: mvn test -Dtest=StartApp): the replacement server, then the app from
 * its launcher under Robolectric, the app's host here; writes the first screen it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server must be running before the first screen loads its data; the finally block
        // below stops it even when launching or drawing throws.
        AppHost.startServer();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = AppHost.launch(MainActivity.class, launcher);
            // Each activity started by the one before replaces the screen; when next returns null,
            // nothing further was started and the chain is over.
            for (Activity next = AppHost.next(); next != null; next = AppHost.next()) {
                screen = next;
            }
            View root = screen.getWindow().getDecorView();
            // The decor view already has its size from the configured qualifiers: at xhdpi one dp
            // is two pixels, so 360 by 640 dp gives a 720 by 1280 bitmap.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing into the bitmap needs the NATIVE graphics mode set on the class; the PNG
            // quality argument of 100 has no effect on the lossless format.
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + screen.getClass().getSimpleName() + "; first screen in target/start.png");
        } finally {
            AppHost.stopServer();
        }
    }
}
