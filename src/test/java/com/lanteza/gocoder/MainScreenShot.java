package com.lanteza.gocoder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the README says: the device's part comes from Robolectric's shadows, the
 * main screen is drawn into target/main-screen.png. With -Durl=gocoder://publish?... the URL is
 * opened first and OK pressed, and the main screen runs for five seconds, broadcasting when the
 * URL asks for it. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenShot {

    @Test
    public void start() throws IOException, InterruptedException {
        TestDevice.addCameras(2);
        TestDevice.addMicrophone();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty or missing url property means a plain start with ACTION_MAIN and no link.
        String url = System.getProperty("url", "");
        if (url.length() > 0) {
            URLActivity urlActivity = Robolectric.buildActivity(URLActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
            urlActivity.findViewById(R.id.okButton).performClick();
            // MainActivity is then started with the intent URLActivity sent on OK, so it receives
            // whatever the link put into it.
            intent = shadowOf(urlActivity).getNextStartedActivity();
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (url.length() > 0) {
            // Five seconds of wall time, not looper time: idle runs only what is already due, and
            // the 50 ms sleeps let other threads post more.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }

        View screen = controller.get().getWindow().getDecorView();
        // The decor view has a size only after setup, so the bitmap must be made here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        controller.pause().stop().destroy();
        Thread.sleep(500);
    }
}
