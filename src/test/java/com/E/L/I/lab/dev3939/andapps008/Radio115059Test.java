/*
 * Drives the Radio115059 screen end to end under Robolectric, asserting on views, dialogs and
 * AudioService. Each test opens the screen through the intent the home list starts, then waits
 * until two stations are listed and the service plays. It then works the buttons, the options
 * menu, the context menu and the activity lifecycle. setUp starts a StationServer before every
 * test, and tearDown stops it unless a test already stopped it and cleared the field. The waiting
 * helpers advance the main looper in small steps between real sleeps, so posted UI work and server
 * threads both make progress before each assertion.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Radio115059's jobs, from the home screen, with the radio stand-in serving its stations. */
@RunWith(RobolectricTestRunner.class)
public class Radio115059Test {
    /**
     * Read only in the track-info test, to work out the bitrate the dialog must report.
     */
    static final File TRACK = new File("src/main/assets/Audio76696/track1.mp3");
    /**
     * Stream URL on the station server; the .pls station must expand to exactly this, and the
     * share text ends with it.
     */
    static final String LIVE = "http://127.0.0.1:" + StationServer.PORT + "/stream";
    /**
     * Set to null by a test that stops the server itself, so tearDown does not stop it again.
     */
    StationServer server;

    @Before
    public void setUp() throws Exception {
        // Host set-up: every stream prepares in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
        server = ServiceHost.startStation();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Polls until the condition holds or 20 s of wall time pass. Each pass advances the main
     * looper by 50 ms and sleeps 10 ms of real time so server and service threads can run. The
     * final check fails the test with an assertion if the condition still does not hold. Looper
     * time runs ahead of wall time here, so main-thread timers may fire many times during one
     * wait.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Advances only main-looper time; unlike waitFor it gives other threads no real time to run.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen from the home list, as a tap on its entry does. */
    static ActivityController<Radio115059> openFromHome() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            // Clicks every row whose SCREENS entry names Radio115059, which makes the home
            // activity record a start intent.
            if (HomeActivity.SCREENS[i][0] == Radio115059.class) list.performItemClick(null, i, i);
        }
        // The screen is built from the very intent the home screen tried to start, so it is
        // created, started and resumed as a tap on the entry would have it.
        return Robolectric.buildActivity(Radio115059.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    static RecyclerView stations(Radio115059 radio) {
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        // An exact 480x800 layout makes the RecyclerView create its child views; with two stations
        // nothing scrolls, so getChildAt(position) is the row at that adapter position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    static int stationCount(Radio115059 radio) {
        RecyclerView.Adapter adapter = ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
        // Before the list is loaded there is no adapter, and that counts as zero stations.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static AudioService service() {
        return ServiceHost.get(AudioService.class);
    }

    static String text(Radio115059 radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static ActivityController<Radio115059> openAndPlay() throws Exception {
        final ActivityController<Radio115059> screen = openFromHome();
        // Two stations and a playing service together mean the list finished loading and autoplay
        // began.
        waitFor(() -> stationCount(screen.get()) == 2 && service() != null && service().isPlaying());
        return screen;
    }

    /** Long press on a station, then "Track info" in its context menu; the info dialog. */
    static Dialog trackInfo(Radio115059 radio, int position) throws Exception {
        // The long press must be consumed; the context menu it opens is then the newest dialog,
        // and its first entry must be Track info before it is clicked.
        assertTrue(stations(radio).getChildAt(position).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(radio.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        // The info dialog becomes the newest dialog in place of the menu; its title_text view is
        // what tells the two apart.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensPlaysFirstStationAndControlsWork() throws Exception {
        ActivityController<Radio115059> screen = openAndPlay();
        Radio115059 radio = screen.get();
        // The .pls station was expanded into the stream it lists.
        AudioItem relay = service().getPlaylist().getItem(1);
        assertEquals(LIVE, relay.uri);
        // Autoplay starts at index 0, the first station.
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Radio 115059 Live", text(radio, R.id.track_title));
        assertTrue(shown(radio.findViewById(R.id.pause)));
        assertFalse(shown(radio.findViewById(R.id.play)));
        // Three seconds of looper time with playback running must show as 0:03 on the clock.
        idle(3000);
        waitFor(() -> text(radio, R.id.time_current).equals("0:03"));

        // A tap plays that station.
        stations(radio).getChildAt(1).performClick();
        // Identity comparison: the service must be on the very AudioItem the playlist holds.
        waitFor(() -> service().isPlaying() && service().getCurrentItem() == relay);
        assertEquals(relay.title, text(radio, R.id.track_title));

        // Pause: the time blinks.
        radio.findViewById(R.id.pause).performClick();
        waitFor(() -> service().isPaused());
        assertTrue(shown(radio.findViewById(R.id.play)));
        View time = radio.findViewById(R.id.time_current);
        // Two samples taken 500 ms apart must differ, so while paused the clock's visibility flips
        // within every half second.
        idle(500);
        boolean first = shown(time);
        idle(500);
        assertNotEquals(first, shown(time));

        // Play resumes, and the time stays shown.
        radio.findViewById(R.id.play).performClick();
        waitFor(() -> service().isPlaying());
        // A full second after resuming the clock is still shown, so the blinking has stopped.
        idle(1000);
        assertTrue(shown(time) && shown(radio.findViewById(R.id.pause)));

        radio.findViewById(R.id.stop).performClick();
        waitFor(() -> service().isStopped());
        // Stopping clears the title and rewinds the clock.
        assertEquals("", text(radio, R.id.track_title));
        assertEquals("0:00", text(radio, R.id.time_current));
        assertTrue(shown(radio.findViewById(R.id.play)));
    }

    @Test
    public void optionsMenuSharesStopsShufflesAndRepeats() throws Exception {
        Radio115059 radio = openAndPlay().get();
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the phrase, then the current station's title, then its stream URL.
        assertEquals("Listening to Radio 115059 Live " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        // Even while a station plays, going to the current track only shows the no_current_track
        // toast.
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Stopping from the menu leaves the service idle at the end of the test.
        shadowOf(radio).clickMenuItem(R.id.stop);
        waitFor(() -> service().isStopped());
    }

    @Test
    public void refreshExpandsAndSavesTheListAndALaterLaunchLoadsIt() throws Exception {
        ActivityController<Radio115059> screen = openAndPlay();
        // The list is saved after launch; deleting the file means its reappearance proves the
        // refresh saved again.
        File saved = screen.get().getFileStreamPath("Radio115059_playlist.json");
        waitFor(saved::exists);
        assertTrue(saved.delete());
        stations(screen.get()).getChildAt(1).performClick();
        // Kept to tell the old Playlist object from the one the refresh installs.
        final Playlist before = service().getPlaylist();
        waitFor(() -> service().isPlaying() && service().getCurrentItem() == before.getItem(1));

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // The new list takes over in the player, on the station playing.
        waitFor(() -> service().getPlaylist() != before && saved.exists()
                && Radio115059_PlaylistManager.readStatus(screen.get()) == PlaylistStatus.SAVED);
        // The playing index 1 carries over into the new list.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        // Destroyed before the server stops, so the later launch is a fresh screen.
        screen.pause().stop().destroy();

        // Without the stand-in nothing can be expanded: the list comes from the saved file.
        server.stop();
        // Null so that tearDown skips the server already stopped.
        server = null;
        final ActivityController<Radio115059> later = openFromHome();
        // Two stations load although no .pls entry can be expanded.
        waitFor(() -> stationCount(later.get()) == 2);
    }

    @Test
    public void trackInfoShowsTheStationsStatsOrJustItsTitleAndDescription() throws Exception {
        final Radio115059 radio = openAndPlay().get();
        Dialog info;
        // An open connection that has read its first 1024 bytes is the one listener the status
        // page must report; the dialog is opened before the connection closes.
        try (InputStream listener = new URL(LIVE).openStream()) {
            listener.read(new byte[1024]);
            info = trackInfo(radio, 0);
        }
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The expected bitrate comes from the asset's bytes through StationServer.mp3Bitrate.
        int bitrate = StationServer.mp3Bitrate(Files.readAllBytes(TRACK.toPath()));
        assertTrue(stats, stats.contains("Station online") && stats.contains("Listeners: 1 now, 1 unique")
                && stats.contains("Bitrate: " + bitrate + " kbit/s"));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // No status page to read: the station's own title and description, and its server is asked once.
        AtomicInteger asked = new AtomicInteger();
        // Each request to this server is counted in asked, and it has no status page.
        HttpServer noStatus = ServiceHost.startServerWithoutStatusPage(asked);
        AudioItem relay = service().getPlaylist().getItem(1);
        // Repointing station 1 in place sends its next info lookup to that server.
        relay.uri = "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/stream";
        try {
            for (int i = 0; i < 2; i++) {
                info = trackInfo(radio, 1);
                assertEquals(relay.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
                assertEquals(relay.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
                assertFalse(shown(info.findViewById(R.id.shoutcast_text)));
                ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Two openings but one request, so the second opening reuses the outcome of the first.
            assertEquals(1, asked.get());
        } finally {
            noStatus.stop(0);
        }
        // Station 0 still gets its stats after the other station's failed lookup.
        assertTrue(shown(trackInfo(radio, 0).findViewById(R.id.shoutcast_text)));
    }

    @Test
    public void rotationKeepsPlaybackAndTrackInfoAndTheNotificationReopensWithoutPlaying() throws Exception {
        ActivityController<Radio115059> screen = openAndPlay();
        // The info dialog is left open across the recreate.
        String title = ((TextView) trackInfo(screen.get(), 0).findViewById(R.id.title_text)).getText().toString();

        screen.recreate();
        final Radio115059 rotated = screen.get();
        waitFor(() -> stationCount(rotated) == 2);
        // After the recreate the newest dialog must be a shown info dialog with the same title.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(service().isPlaying());
        assertEquals("Radio 115059 Live", text(rotated, R.id.track_title));
        assertTrue(shown(rotated.findViewById(R.id.pause)));

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // The content intent of the foreground notification, captured while playing, is what
        // reopens the screen.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        rotated.findViewById(R.id.stop).performClick();
        waitFor(() -> service().isStopped());
        // Stopped before being destroyed, so the reopened screen finds the service stopped.
        screen.pause().stop().destroy();

        final ActivityController<Radio115059> reopened = Robolectric.buildActivity(Radio115059.class, reopen).setup();
        waitFor(() -> stationCount(reopened.get()) == 2);
        // A second of looper time gives autoplay its chance to run; the service must still be
        // stopped.
        idle(1000);
        assertTrue(service().isStopped());
    }
}
