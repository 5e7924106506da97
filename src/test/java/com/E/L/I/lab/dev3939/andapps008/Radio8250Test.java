/*
 * End-to-end Robolectric tests of the Radio8250 screen. Each test opens the screen with open(),
 * either through the home screen's list or with a given intent, and waits for its two stations. It
 * then checks playback, controls, menu and dialogs against the AudioService instance that
 * ServiceHost returns. setUp starts a StationServer on the fixed port the stations point at, and
 * tearDown destroys every opened controller before stopping that server. The helpers lay out the
 * RecyclerView by hand so row view holders exist. waitFor mixes looper idling with real sleeps,
 * because the server and the network replies run on other threads.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen Radio8250, opened from the home screen, with the radio stand-in serving its stations. */
@RunWith(RobolectricTestRunner.class)

public class Radio8250Test {
    /**
     * LIVE titles row 0 and RELAY titles row 1; RELAY equals StationServer.STATION, the name the
     * server's .m3u and .pls lists give.
     */
    private static final String LIVE = "Radio 8250 Live", RELAY = "Stand-in Radio";
    /**
     * Every controller that open() builds goes here, the home screen included, so tearDown can
     * take it through pause, stop and destroy. A test that destroys one itself removes it so it is
     * not destroyed twice.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        // Every source reports a duration of 3600000 ms and a preparation delay of 0, so the
        // player prepares at once and a position can run for many seconds without reaching the
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The server must be listening before a screen opens, since the stations name its port;
        // startStation may block while the port is held elsewhere.
        station = ServiceHost.startStation();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        station.stop();
    }

    /**
     * Tries up to 1000 rounds, each running the queued main-looper tasks (posted service starts,
     * callbacks) and then sleeping 10 ms of real time so other threads can progress, about 10 s in
     * all. The closing assert ends the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * With a null intent it follows the user's path: it sets up HomeActivity, clicks each list
     * position whose SCREENS entry starts with Radio8250.class, and takes the intent that click
     * started. A given intent, such as a notification's, skips the home screen. It returns only
     * once the adapter holds exactly two items.
     */
    private ActivityController<Radio8250> open(Intent intent) throws InterruptedException {
        if (intent == null) {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            screens.add(home);
            ListView list = (ListView) home.get().findViewById(R.id.screen_list);
            for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
                // The click goes through the ListView's item listener with no row view, passing
                // position i as both position and id.
                if (HomeActivity.SCREENS[i][0] == Radio8250.class) list.performItemClick(null, i, i);
            }
            intent = shadowOf(home.get()).getNextStartedActivity();
        }
        ActivityController<Radio8250> screen = Robolectric.buildActivity(Radio8250.class, intent).setup();
        screens.add(screen);
        waitFor(() -> list(screen.get()).getAdapter() != null && list(screen.get()).getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the toolbar's menu
        return screen;
    }

    private static RecyclerView list(Radio8250 screen) {
        // Measuring and laying out at 480 by 800 on every call binds the adapter's current rows,
        // so row() can look up their view holders; both rows have to fit in that height.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(Radio8250 screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AudioService service() {
        return ServiceHost.get(AudioService.class);
    }

    private static boolean playing(String title) {
        // The title is read only after isPlaying holds, so a stopped service is never asked for
        // its current item.
        return service().isPlaying() && title.equals(service().getCurrentItem().title);
    }

    /** Long press on the station, Track info in its context menu: the track-info dialog's body. */
    private static View trackInfo(Radio8250 screen, int position) throws InterruptedException {
        row(screen, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's first entry is checked to be Track info before it is clicked, so another menu
        // order stops the test here instead of running some other action.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The dialog appears through posted work; waiting for title_text tells the info dialog
        // apart from the context menu, which stays the latest dialog until then.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsStationsPlaysTheFirstAndATapPlaysAnother() throws Exception {
        Radio8250 screen = open(null).get();
        assertEquals(LIVE, text(row(screen, 0), R.id.row_title));
        assertEquals(RELAY, text(row(screen, 1), R.id.row_title));
        // open() waits only for the list; playback of the first station starts by itself, so it
        // gets its own wait.
        waitFor(() -> playing(LIVE));
        assertEquals(LIVE, text(screen.findViewById(R.id.music_controls), R.id.track_title));

        // Tapping row 1 switches the service to RELAY, and the controls' title follows it.
        row(screen, 1).performClick();
        waitFor(() -> playing(RELAY));
        assertEquals(RELAY, text(screen.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void playPauseAndStopWorkAndTheControlsShowTheState() throws Exception {
        View controls = open(null).get().findViewById(R.id.music_controls);
        View play = controls.findViewById(R.id.play), pause = controls.findViewById(R.id.pause);
        TextView time = (TextView) controls.findViewById(R.id.time_current);
        waitFor(() -> playing(LIVE));
        // 4.5 s of looper time after playback began puts the clock at 0:04, or 0:03 if the count
        // started slightly late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(time.getText().toString().matches("0:0[34]"));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        pause.performClick();
        waitFor(() -> service().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // While paused the time view blinks: sampling its visibility every 500 ms over 2 s must
        // show exactly two distinct values.
        Set<Integer> blink = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blink.add(time.getVisibility());
        }
        assertEquals(2, blink.size());

        play.performClick();
        waitFor(() -> playing(LIVE));
        // Resuming must leave the time visible, whatever blink phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        controls.findViewById(R.id.stop).performClick();
        waitFor(() -> service().isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        // Stopping clears the title and resets the clock to 0:00.
        assertEquals("", text(controls, R.id.track_title));
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void menuSharesStopsGoesToTheCurrentTrackAndSetsShuffleAndRepeat() throws Exception {
        Radio8250 screen = open(null).get();
        waitFor(() -> playing(LIVE));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to ", the station title, a space and the current item's
        // uri.
        assertEquals("Listening to " + LIVE + " " + service().getCurrentItem().uri, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Even while a station plays, goto_current_track on this screen only shows the
        // no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // the indicators step on from the modes set
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service().getPlaylistOrder());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> service().isStopped());
    }

    @Test
    public void refreshReExpandsThroughTheManagerWhichSavesAndALaterLaunchLoadsTheFile() throws Exception {
        ActivityController<Radio8250> first = open(null);
        Radio8250 screen = first.get();
        // The manager keeps the list in this file under the app's files directory. The test waits
        // until the status is SAVED, then deletes the file so that only the refresh can write it
        // again.
        File saved = new File(screen.getFilesDir(), "Radio8250_playlist.json");
        waitFor(() -> Radio8250_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs.
        assertTrue(refresh.isActionViewExpanded());
        // the manager's PLAYLIST_EXPANDED stops the animation
        waitFor(() -> !refresh.isActionViewExpanded());
        // Waiting for the file and the SAVED status together shows that this refresh, not the
        // first launch, did the save.
        waitFor(() -> saved.exists() && Radio8250_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        first.pause().stop().destroy();
        screens.remove(first);

        // without the stand-in the .m3u entry could not be expanded again: the list comes from the file
        station.stop();
        // The second screen opens with the server down, so row 1's title can only come from the
        // saved file.
        assertEquals(RELAY, text(row(open(null).get(), 1), R.id.row_title));
    }

    @Test
    public void trackInfoShowsTheStationStatusOrWithoutItTitleAndDescription() throws Exception {
        Radio8250 screen = open(null).get();
        // Opening /stream directly and reading one byte makes the test a connected listener, so
        // the status page counts 1. The try keeps that connection open while the dialog queries
        // the page.
        try (InputStream listener = new URL("http://127.0.0.1:" + StationServer.PORT + "/stream").openStream()) {
            listener.read();
            View info = trackInfo(screen, 0);
            // The title text is the station title, a blank line, then the server's current title,
            // track1, which is the served file's name without its extension.
            assertEquals(LIVE + "\n\ntrack1", text(info, R.id.title_text));
            // Each line renders a field of the 7.html status line: status 1 as online, current and
            // unique listeners 1, peak 1, max 32, and 32 kbit/s read from the file's first MPEG
            // frame.
            assertEquals("Station online\nListeners: 1 now, 1 unique\nPeak listeners: 1\nMax listeners: 32\nBitrate: 32 kbit/s",
                    text(info, R.id.shoutcast_text));
        }
        // Dismissed so the next trackInfo wait sees its own new dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();

        // a station whose server gives no 7.html, asked once
        AtomicInteger asked = new AtomicInteger();
        HttpServer broken = ServiceHost.startServerWithoutStatusPage(asked);
        try {
            ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(1)).uri =
                    "http://127.0.0.1:" + broken.getAddress().getPort() + "/stream";
            // Row 1's item is pointed at the 404 server through its public uri field. Opening the
            // dialog twice while the server is asked only once shows that the missing status page
            // is remembered.
            for (int i = 0; i < 2; i++) {
                View info = trackInfo(screen, 1);
                assertEquals(RELAY, text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals("The station as its .m3u list gives it", text(info, R.id.description_text));
                ShadowDialog.getLatestDialog().dismiss();
            }
            assertEquals(1, asked.get());
        } finally {
            broken.stop(0);
        }
        // That remembered failure belongs only to the broken station: row 0 still shows its status
        // block.
        assertEquals(View.VISIBLE, trackInfo(screen, 0).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rotationKeepsPlayingAndTheOpenTrackInfo() throws Exception {
        ActivityController<Radio8250> screen = open(null);
        waitFor(() -> playing(LIVE));
        trackInfo(screen.get(), 0);

        // recreate() destroys and rebuilds the activity. The open dialog must come back owned by
        // the new instance, and playback, held in the service, must go on.
        screen.recreate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen.get());
        assertEquals(LIVE + "\n\ntrack1", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        View controls = screen.get().findViewById(R.id.music_controls);
        // The new controls take some looper time to pick up the service's state, so the test waits
        // until pause shows.
        waitFor(() -> controls.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertTrue(playing(LIVE));
        assertEquals(LIVE, text(controls, R.id.track_title));
    }

    @Test
    public void reopeningFromTheNotificationDoesNotAutoplay() throws Exception {
        ActivityController<Radio8250> first = open(null);
        waitFor(() -> playing(LIVE));
        // The reopen intent is taken from the foreground notification's PendingIntent while
        // playing, before stop.
        Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        shadowOf(first.get()).clickMenuItem(R.id.stop);
        waitFor(() -> service().isStopped());
        first.pause().stop().destroy();
        screens.remove(first);

        open(reopen);
        // Two seconds of looper time leave room for any autoplay to start; the service must still
        // be stopped afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service().isStopped());
    }
}
