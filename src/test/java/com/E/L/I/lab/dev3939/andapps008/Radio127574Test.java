/*
 * Covers the Radio127574 screen under Robolectric while a StationServer runs. The tests cover a
 * fresh launch with autoplay, taps and the transport buttons, and the options menu with its stored
 * preferences. They also cover saving and reloading the expanded station list, the track-info
 * dialog with and without a readable status page, rotation, and reopening from the notification.
 * Every screen controller goes through track into opened, and close removes it before tearing it
 * down, so tearDown can finish whatever a test left open before stopping the servers. Waits
 * interleave main-looper time with real sleeps so posted UI work and server threads both advance.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)

public class Radio127574Test {
    /**
     * Started anew for every test in setUp.
     */
    private StationServer radio;
    /**
     * Set only once stationGone runs, so tearDown stops it only in those tests.
     */
    private HttpServer gone;
    /**
     * Screens still open, oldest first; close and track keep this list in step with them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Zero preparation delay: a stream is prepared as soon as it is set, so looper time maps
        // straight onto the play clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        radio = ServiceHost.startStation();
    }

    @After
    public void tearDown() {
        // stopped screens leave the shared LocalBroadcastManager
        while (!opened.isEmpty()) close(opened.get(0));
        radio.stop();
        if (gone != null) gone.stop(0);
    }

    // the station is replaced by a server that answers 404 to everything
    private void stationGone() throws Exception {
        radio.stop();
        // Binding the station's own port means every URL already in the list or in a saved file
        // now reaches this server; a backlog of 0 takes the system default.
        gone = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.PORT), 0);
        gone.start();
    }

    private void close(ActivityController<?> controller) {
        // Removed before the lifecycle calls, so a failure while destroying cannot leave the same
        // controller for tearDown to close again.
        opened.remove(controller);
        controller.pause().stop().destroy();
    }

    private ActivityController<Radio127574> track(ActivityController<Radio127574> controller) {
        opened.add(controller);
        return controller;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 passes of 10 ms looper time plus a 10 ms real sleep, about ten seconds of
        // each, before the final check fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // opens the screen as a tap on its row of the home list does
    private ActivityController<Radio127574> open() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = (ListView) home.get().findViewById(R.id.screen_list);
        int row = 0;
        while (HomeActivity.SCREENS[row][0] != Radio127574.class) row++;
        // The row's own child view is passed, as a real tap would deliver it.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // The home screen is torn down once its start intent is taken, so only the radio screen
        // stays alive.
        home.pause().stop().destroy();
        return track(Robolectric.buildActivity(Radio127574.class, intent).setup());
    }

    static RecyclerView list(Radio127574 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Layout gives the RecyclerView bounds so that view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(Radio127574 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // the screen after a fresh launch: its list expanded (the .pls entry too), the first station playing
    private ActivityController<Radio127574> playing() throws Exception {
        ActivityController<Radio127574> controller = open();
        // Re-fetched on every poll, because the adapter stays null until the list is loaded.
        waitFor(() -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getItemCount() == 2);
        waitFor(() -> ServiceHost.get(AudioService.class).isPlaying());
        return controller;
    }

    @Test
    public void freshLaunchListsTheStationsAndPlaysTheFirst() throws Exception {
        Radio127574 screen = playing().get();
        // The service's current item and the screen's title must agree on the first station.
        assertEquals("Stand-in FM", ServiceHost.get(AudioService.class).getCurrentItem().title);
        assertEquals("Stand-in FM", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTapPlaysAStationAndTheButtonsControlIt() throws Exception {
        Radio127574 screen = playing().get();
        AudioService service = ServiceHost.get(AudioService.class);
        // Item 1 is compared by identity with what the service plays after the tap.
        AudioItem second = (AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(1);
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> service.isPlaying() && service.getCurrentItem() == second);
        String station = second.title;
        assertEquals(station, text(screen, R.id.track_title));
        // With no preparation delay, 2100 ms of looper time show as 0:02, in whole seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        waitFor(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Visibility is sampled before and after 500 ms of paused time and must have flipped.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        waitFor(service::isPlaying);
        // Resuming shows the clock again and keeps the same station.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(station, service.getCurrentItem().title);

        screen.findViewById(R.id.stop).performClick();
        waitFor(service::isStopped);
        // Stopping clears the title and rewinds the clock.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        Radio127574 screen = playing().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the phrase, then the station title, then the stream URL on the
        // server's port.
        assertEquals("Listening to Stand-in FM http://127.0.0.1:" + StationServer.PORT + "/stream",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesAndALaterLaunchLoadsTheSavedList() throws Exception {
        ActivityController<Radio127574> controller = playing();
        Radio127574 screen = controller.get();
        File saved = screen.getFileStreamPath("Radio127574_playlist.json");
        // Waits for the save that follows launch and deletes its file, so only the refresh can
        // recreate it.
        waitFor(() -> Radio127574_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        RecyclerView.Adapter before = list(screen).getAdapter();
        // The second row's object before the refresh; a different object afterwards shows the list
        // was rebuilt.
        Object oldSecond = ((AudioListAdapter) before).getItem(1);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> saved.exists() && Radio127574_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        waitFor(() -> ((AudioListAdapter) list(screen).getAdapter()).getItem(1) != oldSecond);
        // Title of the newly expanded entry, which the later launch must show with no server to
        // expand against.
        String expandedTitle = ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(1)).title;
        // Closed before the station goes away, so the saved file is what the next launch sees.
        close(controller);

        // without the station the .pls entry cannot be expanded: the list comes from the file
        stationGone();
        Radio127574 later = open().get();
        waitFor(() -> list(later).getAdapter() != null && list(later).getAdapter().getItemCount() == 2);
        assertEquals(expandedTitle, ((AudioItem) ((AudioListAdapter) list(later).getAdapter()).getItem(1)).title);
    }

    @Test
    public void menuStopGotoShuffleAndRepeat() throws Exception {
        Radio127574 screen = playing().get();
        AudioService service = ServiceHost.get(AudioService.class);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // While a station plays, this menu item only shows the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The modes are stored under their enum names in preferences named after AudioActivity,
        // not after this screen.
        SharedPreferences prefs = screen.getSharedPreferences("com.E.L.I.lab.dev3939.andapps008.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(service::isStopped);
        // Stopping from the menu brings back the play button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // long press on the station, then "Track info" in its context menu
    private static Dialog trackInfo(Radio127574 screen, int row) throws Exception {
        // The long press must be consumed; the context menu it opens is a framework AlertDialog
        // whose first row is Track info.
        assertTrue(list(screen).findViewHolderForAdapterPosition(row).itemView.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf(((android.app.AlertDialog) menu).getListView()).performItemClick(0);
        // The info dialog is recognised by its title_text view, which the menu lacks.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStationsStatusListenersAndBitrate() throws Exception {
        Radio127574 screen = playing().get();
        // A limit of 7 keeps any commas inside the last field. The assertions read field 0 as
        // listeners now, field 4 as unique listeners, field 5 as the bitrate and field 6 as text
        // shown after the station title.
        String[] status = radio.statusLine().split(",", 7);
        Dialog info = trackInfo(screen, 0);
        // The title view joins the station title and that last field with a blank line.
        assertEquals("Stand-in FM\n\n" + status[6], text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Station online\n"));
        assertTrue(stats, stats.contains("Listeners: " + status[0] + " now, " + status[4] + " unique"));
        assertTrue(stats, stats.endsWith("Bitrate: " + status[5] + " kbit/s"));
    }

    @Test
    public void trackInfoOfAnUnreadableStationShowsItsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        Radio127574 screen = playing().get();
        AtomicInteger asked = new AtomicInteger();
        // Each request to this server is counted in asked, and it serves no status page.
        HttpServer unreadable = ServiceHost.startServerWithoutStatusPage(asked);
        try {
            ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(0)).uri =
                    "http://127.0.0.1:" + unreadable.getAddress().getPort() + "/stream";
            // Both openings fall back to the item's own title and description and hide the stats
            // view.
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(screen, 0);
                assertEquals("Stand-in FM", text(info, R.id.title_text));
                assertEquals("The radio stand-in's stream", text(info, R.id.description_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                info.dismiss();
            }
            // One request for two openings, so the failed lookup is remembered for that station.
            assertEquals(1, asked.get());
        } finally {
            unreadable.stop(0);
        }
        // another station is still asked for its status
        assertEquals(View.VISIBLE, trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rotationKeepsThePlayingStateAndTheOpenTrackInfo() throws Exception {
        ActivityController<Radio127574> controller = playing();
        // The info dialog is opened and stays open across the recreate.
        String title = text(trackInfo(controller.get(), 0), R.id.title_text);
        controller.recreate();
        Radio127574 rotated = controller.get();
        // The pause button showing means the rotated screen has picked up the playing service.
        waitFor(() -> rotated.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Stand-in FM", text(rotated, R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertTrue(ServiceHost.get(AudioService.class).isPlaying());
    }

    @Test
    public void reopeningFromTheNotificationDoesNotAutoplay() throws Exception {
        ActivityController<Radio127574> controller = playing();
        AudioService service = ServiceHost.get(AudioService.class);
        // The content intent of the foreground notification is the one that reopens the screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        controller.get().findViewById(R.id.stop).performClick();
        waitFor(service::isStopped);
        // Stopped and destroyed before reopening, so any playback afterwards would have to come
        // from autoplay.
        close(controller);

        // Tracked so that tearDown closes it.
        Radio127574 screen = track(Robolectric.buildActivity(Radio127574.class, reopen).setup()).get();
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 2);
        // A second of looper time after the list loads; the service must still be stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isStopped());
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgainNotLoaded() throws Exception {
        ActivityController<Radio127574> controller = playing();
        File saved = controller.get().getFileStreamPath("Radio127574_playlist.json");
        waitFor(() -> Radio127574_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED);
        // The save from launch is removed, so the file read below comes from leaving the screen.
        assertTrue(saved.delete());
        close(controller);
        // leaving saves the list again
        waitFor(() -> saved.exists() && Radio127574_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED);
        // the file as if written a day and a minute earlier
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // A stored timestamp T becomes T minus 86,460,000 ms, one day and one minute older.
        json.put("timestamp", json.getLong("timestamp") - 86400000L - 60000L);
        // Written back as UTF-8 JSON, the form in which it was read.
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));

        // With the server gone expansion must fail, and the outdated file may not be used in its
        // place.
        stationGone();
        Radio127574 later = open().get();
        // The status reports the failed expansion.
        waitFor(() -> Radio127574_PlaylistManager.readStatus(later) == PlaylistStatus.ERROR_EXPANDING);
        // No adapter is set, so an outdated file leaves the list empty rather than being loaded.
        assertNull(list(later).getAdapter());
    }
}
