/*
 * Exercises the Radio114951 screen as a user would, from its home list row, against StationServer
 * on its fixed PORT and the AudioService reached through ServiceHost. Each test opens screens and
 * waits for the two-station list and for playback. It then drives rows, buttons, menu items,
 * context menus and recreation, and checks the UI, the service state and the saved playlist file.
 * waitFor keeps the tests in step with other threads by advancing the main Looper in 50 ms steps
 * while also sleeping in real time. Every controller is kept in screens, so tearDown can destroy
 * the live ones before the servers stop.
 */
package com.E.L.I.lab.dev3939.andapps008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Radio114951's jobs, from the home screen, with the radio stand-in running on its port. */
@RunWith(RobolectricTestRunner.class)

public class Radio114951Test {
    /**
     * Its bytes give the bitrate the status text is expected to show.
     */
    private static final File MP3 = new File("src/main/assets/Audio76696/track1.mp3");
    /**
     * The stream URL on StationServer's fixed port; playing() compares the current item's uri with
     * it.
     */
    private static final String STREAM = "http://127.0.0.1:" + StationServer.PORT + "/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer standIn;
    /**
     * Set only by takeStandInDown; tearDown stops whichever server holds the port at the end.
     */
    private HttpServer down;
    private final List<ActivityController<Radio114951>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before each test, so the port answers before any screen expands its list.
        standIn = ServiceHost.startStation();
        // host part: the shadowed MediaPlayer prepares any source as an hour-long track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 10));
    }

    @After
    public void tearDown() {
        // stopped screens leave the broadcast manager (a process-wide singleton) for the next test
        for (ActivityController<Radio114951> screen : screens) {
            // Only screens the test has not already destroyed go through pause, stop and destroy.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        // If down exists, standIn was already stopped by takeStandInDown.
        if (down != null) down.stop(0);
        else standIn.stop();
    }

    /** Swaps the stand-in for a server that has nothing (404) on its port. */
    private void takeStandInDown() throws Exception {
        standIn.stop();
        // Retries the bind every 100 ms for up to 1201 tries, about two minutes, while the port
        // may still be held after the stop; the last BindException is rethrown.
        for (int i = 0; down == null; i++) {
            try {
                down = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.PORT), 0);
                down.start();
            } catch (BindException e) {
                if (i == 1200) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms Looper time plus 20 ms real sleep, about 4 s of wall time;
        // the final call asserts, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static AudioService service() {
        return ServiceHost.get(AudioService.class);
    }

    private static boolean playing(String uri) {
        // service() can be null before the service starts, and that counts as not playing.
        return service() != null && service().isPlaying() && uri.equals(service().getCurrentItem().uri);
    }

    /** Opens the screen from its row in the home list and waits for its station list. */
    private ActivityController<Radio114951> open() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        // Finds the row by its title rather than by position, and clicks every row that matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.Radio114951_activity_title).equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
        }
        return launch(shadowOf(home).getNextStartedActivity());
    }

    private ActivityController<Radio114951> launch(Intent intent) throws Exception {
        final ActivityController<Radio114951> controller = Robolectric.buildActivity(Radio114951.class, intent).setup();
        screens.add(controller);
        // The screen counts as ready only once the adapter exists and shows both stations.
        waitFor(() -> rows(controller.get()).getAdapter() != null && rows(controller.get()).getAdapter().getItemCount() == 2);
        return controller;
    }

    private static RecyclerView rows(Radio114951 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // measure(0,0) is UNSPECIFIED both ways; the explicit 480x800 layout creates the row
        // children that getChildAt reads.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static MenuItem refreshItem(Radio114951 activity) {
        // The refresh item is read from the Toolbar's own menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String text(Object holder, int id) {
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((Radio114951) holder).findViewById(id);
        // Returns null for a view that is not VISIBLE, so a hidden field can be told apart from
        // empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Long-presses the row and picks Track info from its context menu; returns the info dialog. */
    private Dialog trackInfo(Radio114951 activity, int row) throws Exception {
        rows(activity).getChildAt(row).performLongClick();
        // the context menu lists Track info first
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // showingTrackInfo turns true once the info dialog is up, which may be after a network
        // fetch.
        waitFor(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst() throws Exception {
        Radio114951 activity = open().get();
        // The first station starts on its own when the screen opens.
        waitFor(() -> playing(STREAM));
        RecyclerView recycler = rows(activity);
        assertEquals("Stand-in Radio", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Stand-in Radio Two", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Stand-in Radio", text(activity, R.id.track_title));
        // Three seconds of Looper time on an hour-long shadow track should put the clock between
        // 0:02 and 0:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(activity, R.id.time_current).matches("0:0[2-4]"));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapPlaysAStationAndTheButtonsControlIt() throws Exception {
        Radio114951 activity = open().get();
        waitFor(() -> playing(STREAM));
        rows(activity).getChildAt(1).performClick();
        waitFor(() -> playing(STREAM) && "Stand-in Radio Two".equals(service().getCurrentItem().title));
        assertEquals("Stand-in Radio Two", text(activity, R.id.track_title));

        activity.findViewById(R.id.pause).performClick();
        waitFor(() -> service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the time label blinks: invisible after 500 ms and visible again after
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        waitFor(() -> playing(STREAM));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.stop).performClick();
        waitFor(() -> service().isStopped());
        // Stopping clears the title and resets the time to 0:00.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStationsStatusFromIts7html() throws Exception {
        Radio114951 activity = open().get();
        Dialog info = trackInfo(activity, 0);
        assertTrue(info.isShowing());
        assertEquals("Stand-in Radio\n\ntrack1", text(info, R.id.title_text));
        // Computed from the MP3 bytes with StationServer.mp3Bitrate, so the expected text follows
        // the file.
        int bitrate = StationServer.mp3Bitrate(Files.readAllBytes(MP3.toPath()));
        assertEquals("Station online\nListeners: 0 now, 0 unique\nPeak listeners: 0\nMax listeners: 32\nBitrate: " + bitrate + " kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("The live stream of the local radio stand-in.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoWithoutA7htmlStillShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        Radio114951 activity = open().get();
        AtomicInteger asked = new AtomicInteger();
        // A server with a stream but no status page; asked counts the requests it gets for one.
        HttpServer noStatus = ServiceHost.startServerWithoutStatusPage(asked);
        try {
            ((AudioItem) ((AudioListAdapter) rows(activity).getAdapter()).getItem(1)).uri =
                    "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/stream";
            // Opens the info twice, but the missing status page is requested only the first time,
            // so asked ends at 1.
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(activity, 1);
                assertEquals("Stand-in Radio Two", text(info, R.id.title_text));
                assertEquals(null, text(info, R.id.shoutcast_text));
                assertEquals("The radio stand-in's stream, played directly.", text(info, R.id.description_text));
                info.cancel();
                // Runs the work posted by the cancel before the next long-press.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, asked.get());
        } finally {
            noStatus.stop(0);
        }
        // Row 0 still gets its status text after the other server has stopped.
        assertTrue(text(trackInfo(activity, 0), R.id.shoutcast_text).startsWith("Station online"));
    }

    @Test
    public void optionsMenuSharesGoesToTrackShufflesRepeatsAndStops() throws Exception {
        Radio114951 activity = open().get();
        waitFor(() -> playing(STREAM));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to ", the title, a space, then the stream URL.
        assertEquals("Listening to Stand-in Radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // the indicators step on from the modes set
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // From SHUFFLE one tap gives SEQUENTIAL; from ALL_TRACKS, repeat steps to OFF and then to
        // ONE_TRACK.
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service().getPlaylistOrder());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.stop);
        waitFor(() -> service().isStopped());
    }

    @Test
    public void refreshReexpandsAndSavesTheListAndALaterLaunchLoadsIt() throws Exception {
        ActivityController<Radio114951> controller = open();
        final Radio114951 activity = controller.get();
        final File saved = app.getFileStreamPath("Radio114951_playlist.json");
        // The list is saved once after the first expansion; deleting the file lets the test see
        // the refresh write it again.
        waitFor(() -> Radio114951_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner expands as soon as refresh is chosen and collapses when the new expansion
        // ends.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        waitFor(() -> !refreshItem(activity).isActionViewExpanded());
        // the re-expanded list keeps the modes set
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        waitFor(() -> saved.exists() && Radio114951_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        // Ends this screen before the server goes down, so the next launch builds a new one.
        controller.pause().stop().destroy();

        // with the stand-in gone the list can't be expanded: what shows is the saved file
        takeStandInDown();
        // Launched with a plain intent instead of from the home list.
        Radio114951 later = launch(new Intent(app, Radio114951.class)).get();
        assertEquals("Stand-in Radio", ((TextView) rows(later).getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        waitFor(() -> playing(STREAM));
    }

    @Test
    public void refreshWithTheStandInDownKeepsTheListAndStopsTheSpinner() throws Exception {
        final Radio114951 activity = open().get();
        waitFor(() -> Radio114951_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        takeStandInDown();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(activity).isActionViewExpanded());
        waitFor(() -> !refreshItem(activity).isActionViewExpanded());
        // A failed refresh records ERROR_EXPANDING, yet both rows stay.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio114951_PlaylistManager.readStatus(activity));
        assertEquals(2, rows(activity).getAdapter().getItemCount());
    }

    @Test
    public void rotationKeepsThePlayingStationAndTheOpenTrackInfo() throws Exception {
        ActivityController<Radio114951> controller = open();
        waitFor(() -> playing(STREAM));
        trackInfo(controller.get(), 0);
        // The new instance is expected to keep the playing station and show the track info dialog
        // again.
        controller.recreate();
        // One second of Looper time lets the new instance reconnect and redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Radio114951 rotated = controller.get();
        assertTrue(playing(STREAM));
        assertEquals("Stand-in Radio", text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Stand-in Radio\n\ntrack1", text(info, R.id.title_text));
    }

    @Test
    public void reopeningFromTheNotificationDoesNotAutoplay() throws Exception {
        ActivityController<Radio114951> controller = open();
        waitFor(() -> playing(STREAM));
        // The notification's PendingIntent is taken while playing, before the stop.
        Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.get().findViewById(R.id.stop).performClick();
        waitFor(() -> service().isStopped());
        controller.pause().stop().destroy();

        // Unlike open(), relaunching with this intent must leave the service stopped.
        launch(reopen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Radio114951.class.getName(), reopen.getComponent().getClassName());
        assertTrue(service().isStopped());
    }
}
