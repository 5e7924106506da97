/*
 * Robolectric tests that open the audio screen through the home list, wait for its four tracks,
 * then drive it through clicks, menu items, seek bar callbacks and looper time while checking the
 * AudioService and the views. setUp gives the shadow media player and metadata retriever fixed
 * values and starts the station server. tearDown destroys the activity, so its local broadcast
 * receivers are unregistered, and stops the server. Every wait advances the main looper while real
 * time passes for background work.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio screen's jobs, opened from the home screen with the radio stand-in running. */
@RunWith(RobolectricTestRunner.class)

public class Audio76696Test {
    /**
     * Ten minutes; the shadow player gives every track this length, so the seek bar maximum and
     * the "10:00" total follow from it.
     */
    private static final int TRACK_MS = 600000;
    private StationServer station;
    private ActivityController<Audio76696> controller;
    private Audio76696 audio;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // host set-up: the shadow media player and metadata retriever know only what they are told
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // A file-descriptor source is keyed by its start offset, so the tags below are tied to
        // where track1.mp3 sits inside the asset data and are found again when the screen opens
        // the same descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Context context = RuntimeEnvironment.getApplication();
        // Only track1.mp3 gets tags here.
        try (AssetFileDescriptor fd = context.getAssets().openFd("Audio76696/track1.mp3")) {
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Ensemble");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Generated Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        }
        station = ServiceHost.startStation();
    }

    @After
    public void tearDown() {
        // the support LocalBroadcastManager outlives the test: its receivers must go
        if (!audio.isDestroyed())
            controller.pause().stop().destroy();
        station.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 20 ms looper time and 10 ms real sleep, about 20 s simulated and 10
        // s real, before the final assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the screen from the home list, as a tap would, and waits for its tracks. */
    private void open(Intent intent) throws InterruptedException {
        if (intent == null) {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            ListView screens = (ListView) home.get().findViewById(R.id.screen_list);
            // The entry is found by class in SCREENS, so the test keeps working if the list order
            // changes.
            int entry = 0;
            while (HomeActivity.SCREENS[entry][0] != Audio76696.class) entry++;
            screens.performItemClick(screens.getChildAt(entry), entry, entry);
            // The click only records the started intent; the activity is built from that intent
            // below.
            intent = shadowOf(home.get()).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(Audio76696.class, intent).setup();
        audio = controller.get();
        // The wait needs both four items and laid-out children, so rows can be fetched straight
        // after.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4
                && list().getChildCount() > 0);
        service = ServiceHost.get(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) audio.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Scrolling and a short idle make sure the row has a view holder;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        audio.findViewById(id).performClick();
        // idle runs what the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(audio).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String playing() {
        // Reads the service's current item directly, so it reflects the player rather than the
        // views.
        return service.getCurrentItem().title;
    }

    /** Long-presses the row, picks "Track info" and returns the track-info dialog once it shows. */
    private Dialog trackInfo(int position) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        // The long press opens the context menu as an AlertDialog whose first item must be "Track
        // info".
        android.app.AlertDialog contextMenu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(contextMenu.getListView()).performItemClick(0);
        // The info dialog, recognised by its title_text view, appears only after the info has been
        // fetched, so it is waited for.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTracksAutoplaysAndTheControlsWork() throws Exception {
        open(null);
        waitFor(() -> service.isPlaying());
        // The first track starts by itself after the screen opens.
        assertEquals("Morning Tone", playing());
        assertEquals("Evening Tone", text(row(2), R.id.row_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Morning Tone", text(audio.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, audio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        // TRACK_MS shows as "10:00".
        assertEquals("10:00", text(audio.getWindow().getDecorView(), R.id.time_total));

        row(1).performClick();
        waitFor(() -> "Midday Tone".equals(playing()) && service.isPlaying());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
        View time = audio.findViewById(R.id.time_current);
        // While paused the current time blinks, so its visibility flips within 600 ms.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(before, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        waitFor(() -> "Evening Tone".equals(playing()) && service.isPlaying());
        click(R.id.prev);
        waitFor(() -> "Midday Tone".equals(playing()) && service.isPlaying());

        // The listener is called directly with fromUser true, as a drag would call it, so the
        // service seeks to 75000 ms, shown as "1:15".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75000, service.getPosition());
        assertEquals("1:15", text(audio.getWindow().getDecorView(), R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
        assertEquals("", text(audio.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayAndPersist() throws Exception {
        open(null);
        waitFor(() -> service.isPlaying());
        ImageView shuffle = (ImageView) audio.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) audio.findViewById(R.id.indicator_repeat);
        // The tint before shuffle is kept to show that turning shuffle on changes it.
        Object sequentialTint = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        Playlist playing = service.getPlaylist();
        // In shuffle the next track follows shuffledItems; the check is skipped when the current
        // track is last in that order.
        int next = playing.shuffledItems.indexOf(service.getCurrentItem()) + 1;
        if (next < playing.size()) {
            String expected = playing.shuffledItems.get(next).title;
            click(R.id.next);
            waitFor(() -> expected.equals(playing()));
        }

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        String current = playing();
        // Advancing past the track's end makes it finish; with repeat-one the same track must
        // start again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1000));
        waitFor(() -> service.isPlaying());
        assertEquals(current, playing());

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        row(0).performClick();
        // Row 0 is clicked so the run starts from the first track.
        waitFor(() -> "Morning Tone".equals(playing()) && service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1000));
        // With repeat and shuffle off, the end of the first track moves on to the second in list
        // order.
        waitFor(() -> "Midday Tone".equals(playing()));

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The activity is destroyed and opened again to show that shuffle and repeat survive a new
        // launch.
        controller.pause().stop().destroy();
        open(null);
        // The PopupMenu only supplies a Menu to inflate into, so the checked items set by
        // onPrepareOptionsMenu can be read.
        Menu menu = new PopupMenu(audio, list()).getMenu();
        audio.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        audio.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
    }

    @Test
    public void trackInfoShowsStationStatusTagsOrTitleAndDescription() throws Exception {
        open(null);
        // Keeping one connection open makes the station report one listener on its status page.
        try (InputStream listener = new URL("http://127.0.0.1:" + StationServer.PORT + "/stream").openStream()) {
            assertTrue(listener.read() >= 0);
            Dialog live = trackInfo(3);
            // The live row's title holds the station name, a blank line and the current track.
            assertEquals("Stand-in Radio\n\ntrack1", text(live.getWindow().getDecorView(), R.id.title_text));
            String status = text(live.getWindow().getDecorView(), R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Station online\nListeners: 1 now, 1 unique\nPeak listeners: 1"));
            assertTrue(status, status.endsWith("Bitrate: 32 kbit/s"));
            // Live info shows station status, so the tag fields are hidden.
            assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
            live.dismiss();
        }

        View tagged = trackInfo(0).getWindow().getDecorView();
        assertEquals("Morning Tone", text(tagged, R.id.title_text));
        assertEquals("Placeholder Ensemble", text(tagged, R.id.artist_text));
        assertEquals("Generated Tones", text(tagged, R.id.album_text));
        assertEquals("2021", text(tagged, R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();

        ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(1)).uri = "missing.mp3";
        // Item 1 now points at a file that does not exist, so reading its tags fails and the
        // dialog shows only title and description.
        View untagged = trackInfo(1).getWindow().getDecorView();
        assertEquals("Midday Tone", text(untagged, R.id.title_text));
        assertEquals("A generated 554 Hz tone.", text(untagged, R.id.description_text));
        assertEquals(View.GONE, untagged.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareRefreshAndGoToCurrentTrack() throws Exception {
        open(null);
        waitFor(() -> service.isPlaying());
        menu(R.id.share);
        Intent share = shadowOf(audio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        File saved = new File(audio.getFilesDir(), "Audio76696_playlist.json");
        assertTrue(saved.delete());
        menu(R.id.refresh);
        // Deleting the saved playlist makes refresh rebuild it; the wait polls until the status is
        // SAVED and the file is back.
        waitFor(() -> Audio76696_PlaylistManager.getStatus(audio) == PlaylistStatus.SAVED && saved.exists());
        assertEquals(4, list().getAdapter().getItemCount());

        menu(R.id.goto_current_track);
        // After the refresh the menu finds no current track.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        // a later launch loads the saved file
        controller.pause().stop().destroy();
        String[] loaded = new String[1];
        IntentFilter loadedFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before reopening, so the load broadcast of the next launch is
        // caught.
        LocalBroadcastManager.getInstance(audio).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME");
            }
        }, loadedFilter);
        open(null);
        assertEquals("Audio76696_playlist.json", loaded[0]);
        // The row title comes from the loaded file, so the live item is still in place after the
        // reload.
        assertEquals("Stand-in Radio", text(row(3), R.id.row_title));
    }

    @Test
    public void rotationKeepsStateAndTheNotificationDoesNotAutoplay() throws Exception {
        open(null);
        waitFor(() -> service.isPlaying());
        row(1).performClick();
        waitFor(() -> "Midday Tone".equals(playing()) && service.isPlaying());
        // An info dialog is left open to check that it survives the rotation.
        trackInfo(0);
        list().scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // Landscape qualifiers plus recreate act as a rotation; the activity instance changes, so
        // audio is read again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        audio = controller.get();
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // The row that was first fully visible before rotation must still be visible, though the
        // landscape list may show more or fewer rows.
        assertTrue(layout.findFirstCompletelyVisibleItemPosition() + " " + first + " " + layout.findLastCompletelyVisibleItemPosition(), layout.findFirstCompletelyVisibleItemPosition() <= first
                && layout.findLastCompletelyVisibleItemPosition() >= first);
        // Recreating the activity must leave the service playing the same track.
        assertTrue(service.isPlaying());
        assertEquals("Midday Tone", playing());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.pause).getVisibility());
        assertEquals("Midday Tone", text(audio.getWindow().getDecorView(), R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Placeholder Ensemble", text(info.getWindow().getDecorView(), R.id.artist_text));
        info.dismiss();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is the one a tap on it would send.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        menu(R.id.stop);
        controller.pause().stop().destroy();
        // After a stop, opening the screen from that intent must not start playback again.
        open(reopen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second of looper time gives any autoplay the chance to run before the check.
        assertTrue(service.isStopped());
    }

    @Test
    public void liveTrackInfoFromAPageThatIsNoStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        open(null);
        // Port 0 lets the system pick a free port; this server answers /7.html with a plain page
        // that is not a status page.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
        // Counts requests, to show the page is fetched only once across two dialog openings.
        AtomicInteger asked = new AtomicInteger();
        other.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        AudioItem live = (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(3);
        String stationUri = live.uri;
        try {
            // The item's URI is pointed at the other server, so the status page is requested from
            // it.
            live.uri = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(3);
                View info = dialog.getWindow().getDecorView();
                assertEquals("Stand-in Radio", text(info, R.id.title_text));
                assertEquals("The live stream of the local radio stand-in.", text(info, R.id.description_text));
                // The page could not be parsed, so no station status is shown.
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
            }
            // The second opening did not request the page again.
            assertEquals(1, asked.get());
        } finally {
            other.stop(0);
        }
        // With the URI restored, the station's status shows again.
        live.uri = stationUri;
        assertEquals(View.VISIBLE, trackInfo(3).findViewById(R.id.shoutcast_text).getVisibility());
    }
}
