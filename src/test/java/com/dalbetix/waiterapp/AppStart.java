package com.dalbetix.waiterapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.Backend;
import woyou.aidlservice.jiuiv5.StandInPrinter;

/**
 * The app's start under Robolectric, its host here: starts the stand-in back end on this machine,
 * points the app's fixed lookup address at it through the proxy setting, runs the launcher, Index,
 * lets the app route itself from screen to screen, and writes a picture of the screen it reaches
 * to target/start.png.
 * Run it with the README's start command; it is no test and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // the built-in printer: the stand-in, bound under the woyou action; it writes target/printer/*.png
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                StandInPrinter.intent(), StandInPrinter.COMPONENT, new StandInPrinter());
        Activity screen = Robolectric.buildActivity(Index.class).setup().get();
        for (int i = 0; i < 200; i++) {
            Waits.until(() -> false, 20);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                i = 0;
            }
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + ", picture in target/start.png");
    }
}
