/*
 * Drives AudioService under Robolectric without real audio: ShadowMediaPlayer makes every source a
 * 10 s track that prepares in 100 ms, and idleFor on the main looper advances fake time so
 * preparation and track ends happen on demand. bind creates the service and takes the instance
 * back from its ServiceBinder, and send calls onStartCommand directly, then runs due main-looper
 * work. A local receiver records state names, now-playing texts and seek positions in arrival
 * order, so tests compare whole sequences.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PKG = "com.E.L.I.lab.dev3939.andapps008.";
    final List<String> states = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    final List<Integer> seeks = new ArrayList<>();

    @Before
    public void setUp() {
        // Host set-up: every data source is a 10 s track that prepares in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra is checked on its own, so a value is recorded whichever of the three
                // actions carried it.
                if (intent.hasExtra(PKG + "extra.STATE"))
                    states.add(intent.getStringExtra(PKG + "extra.STATE"));
                if (intent.hasExtra(PKG + "extra.NOW_PLAYING_TEXT"))
                    texts.add(intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
                if (intent.hasExtra(PKG + "extra.SEEK_POSITION"))
                    seeks.add(intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1));
            }
        }, filter);
    }

    /**
     * Binds with a START intent and PLAYER_TYPE 3, then returns the instance held in the binder's
     * serviceRef rather than the one built here.
     */
    static <T extends AudioService> AudioService bind(Class<T> serviceClass) {
        AudioService created = Robolectric.buildService(serviceClass).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(
                new Intent(PKG + "audio.action.START").putExtra(PKG + "extra.PLAYER_TYPE", 3));
        return (AudioService) binder.serviceRef.get();
    }

    static Playlist twoTracks() {
        Playlist.Builder builder = new Playlist.Builder("Radio/test", "Test").addTracks(
                new String[]{"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"url", "url"});
        // Setting className makes the notification's content intent open HomeActivity, which the
        // first test checks.
        builder.className = HomeActivity.class.getName();
        return builder.build();
    }

    static void send(AudioService service, String action, int index) {
        // idle(0) runs only work already due, without moving the clock.
        service.onStartCommand(new Intent(action).putExtra(PKG + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAndControlsATwoTrackPlaylist() {
        AudioService service = bind(AudioService.class);
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);

        send(service, service.getPlayAction(), 0);
        // 200 ms covers the 100 ms preparation, taking the state from Preparing to Playing.
        idle(200);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(Arrays.asList("A"), texts);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 0);
        // Resuming from pause goes straight to Playing with no second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        send(service, service.getNextAction(), 0);
        idle(200);
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service, service.getPrevAction(), 0);
        idle(200);
        assertEquals("A", service.getNowPlayingText());

        service.seekTo(4000);
        idle(0);
        assertEquals(Arrays.asList(4000), seeks);
        // Playback continues after the seek, and idle(0) adds no time, so the position is at least
        // 4000 but under 4500.
        assertTrue(service.getPosition() >= 4000 && service.getPosition() < 4500); // playing on

        // A transient focus loss pauses rather than stops.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        send(service, service.getStopAction(), 0);
        assertEquals("Stopped", states.get(states.size() - 1));
        // After stop the position reads -1 and the foreground notification is removed.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = bind(AudioService.class);
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 0);

        // 10400 ms is the 10 s track plus margin for preparation, so track 0 ends and playback
        // moves to index 1.
        idle(10400);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the end of track 1 replays it instead of advancing.
        idle(10400);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(10400);
        // With OFF the end of the last track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithoutThePlaylistLoadsItFirst() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = bind(AudioService.class);
        // A PendingIntent to the service with action "test.LOAD"; playing an unknown playlist must
        // fire it and stay stopped.
        PendingIntent load = PendingIntent.getService(app, 1, new Intent("test.LOAD", null, app, AudioService.class), 0);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYLIST_ID", "Radio/test")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        assertEquals("test.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing over the loaded playlist resumes the pending play at index 1, so track "B"
        // starts.
        AudioService.onPlaylistLoaded(twoTracks());
        idle(200);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
