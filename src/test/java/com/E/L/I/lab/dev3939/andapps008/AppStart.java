/*
 * Robolectric test that works through every entry of the home screen's list. Each click's started
 * intent is built into a real activity, and the main looper is advanced so loaders can finish. The
 * decor view is then drawn to a 480 by 800 PNG. The station server and the shadow player's media
 * info are set up before any screen starts, and the server is stopped in finally.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: launches the launcher activity, opens each listed screen from it as
 * a tap would, and saves a screenshot of each under target/screens/.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // host set-up: the radio stand-in the live items play from, and media info for the shadow player
        StationServer station = ServiceHost.startStation();
        // Every data source reports 600000 ms, ten minutes, and no preparation delay, so playback
        // can start under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        try {
            startScreens();
        } finally {
            station.stop();
        }
    }

    private void startScreens() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        screenshot(home.get(), "home");
        ListView list = (ListView) home.get().findViewById(R.id.screen_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The child index equals the position, which holds only while all entries are laid out
            // on screen.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent intent = shadowOf(home.get()).getNextStartedActivity();
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // Twenty rounds of 100 ms looper time plus 50 ms real sleep give each screen about two
            // seconds of simulated time.
            for (int n = 0; n < 20; n++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50); // lets the screens' background loaders finish
            }
            // Files are named after the screen class listed in SCREENS, for example
            // Audio76696.png.
            screenshot(screen.get(), ((Class<?>) HomeActivity.SCREENS[i][0]).getSimpleName());
            screen.pause().stop().destroy();
        }
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure and layout fixes the view's size, so it matches the bitmap
        // it is drawn into.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
