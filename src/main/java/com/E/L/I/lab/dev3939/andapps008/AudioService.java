/*
 * Runs playback for the app's player screens as a started and bound service. Commands arrive as
 * onStartCommand actions or as direct calls from a bound screen, and both lead through playIndex
 * or playCurrent to startTrack. startTrack resets the single MediaPlayer, sets its source and
 * prepares it asynchronously. The player's prepared, completion and error listeners move
 * playbackState between Preparing, Playing, Paused and Stopped, and each move is broadcast locally
 * along with track, text and position changes. When the requested playlist is not loaded, the
 * service parks itself in waitingService, fires the load PendingIntent and continues once
 * onPlaylistLoaded arrives.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a playlist with MediaPlayer, driven by intents (the get*Action strings) and by a bound
 * screen. Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * setPlaybackState also copies the state into the current playlist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix shared by every action, extra and broadcast name used here.
     */
    private static final String PKG = "com.E.L.I.lab.dev3939.andapps008.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service waiting for a playlist it asked a playlist manager to load. */
    private static AudioService waitingService;

    /** 0 audio, 1/2 soundboard local/remote, 3 radio. */
    public int playerType;
    /**
     * Starts as Stopped and is assigned only in setPlaybackState, so the broadcast and the
     * playlist's copy stay in step.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Built together with the MediaPlayer in createPlayer and null before the first track, which
     * seekTo checks for.
     */
    PlaybackControl player;
    FocusListener focusListener;
    /**
     * Becomes Held only after a granted request, so requestAudioFocus and releaseAudioFocus never
     * ask twice.
     */
    FocusState focusState = FocusState.Released;

    /**
     * One player serves every track: it is reset before each new source and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next reset; position, duration and seeking depend on it.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean autoPlay;
    /**
     * The track to play once a requested playlist arrives; -1 means the playlist's current track.
     */
    private int pendingIndex = -1;
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;
    /**
     * Main-looper handler that moves playlist-manager callbacks onto the main thread.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound screen may set the player type; without the extra the old value is kept.
        playerType = intent.getIntExtra(PKG + "extra.PLAYER_TYPE", playerType);
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Unknown actions fall through and are ignored, as is a null intent.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                // Previous and next need a loaded playlist; without one the command does nothing.
                if (playlist != null) {
                    playlist.previous();
                    playCurrent();
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    // MANUAL marks a button press, while a track that ends uses AUTOMATIC in
                    // moveOn.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    playCurrent();
                }
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((PKG + "audio.action.URL").equals(action)) {
                handleUrl(intent);
            } else if ((PKG + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((PKG + "audio.action.PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // Not sticky, so the service is not restarted with a null intent if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears any pending wait, so a late onPlaylistLoaded no longer finds this destroyed
        // service.
        if (waitingService == this)
            waitingService = null;
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        releaseAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    /*********************** ACTIONS **********************/
    public String getPlayAction() { return PKG + "audio.action.PLAY"; }
    public String getPauseAction() { return PKG + "audio.action.PAUSE"; }
    public String getStopAction() { return PKG + "audio.action.STOP"; }
    public String getPrevAction() { return PKG + "audio.action.PREV"; }
    public String getNextAction() { return PKG + "audio.action.NEXT"; }
    public String getSkipAction() { return PKG + "audio.action.SKIP"; }
    public String getRewindAction() { return PKG + "audio.action.REWIND"; }

    /** The player type for a bundled track; the screen's own type here. */
    int getLocalType() { return playerType; }

    /** The player type for a remote track; the screen's own type here. */
    int getRemoteType() { return playerType; }

    /*********************** SCREEN-FACING STATE **********************/
    public Playlist getPlaylist() { return playlist; }

    /**
     * Replacing the playlist does not stop or restart the current track.
     */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** Whether a playlist handed over by onPlaylistLoaded starts the pending track. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public PlaybackState getState() { return playbackState; }

    public String getNowPlayingText() { return nowPlayingText; }

    public AudioItem getCurrentItem() { return currentItem; }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    public boolean isPaused() { return playbackState == PlaybackState.Paused; }

    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    /**
     * Needs the current item's type to be non-null.
     */
    public boolean isStreaming() { return currentItem != null && currentItem.type.isLive(); }

    public boolean hasTrack() { return currentItem != null; }

    public int getPosition() {
        // -1 when not prepared or stopped; a paused track still reports its position.
        return prepared && playbackState != PlaybackState.Stopped ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Streams report -1 as well, since a live source has no fixed length.
        return prepared && playbackState != PlaybackState.Stopped && !isStreaming() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // player is null until the first track creates it, and supportsAction refuses seeking for
        // streams.
        if (player != null && prepared && player.supportsAction(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(millis);
            onProgress(getTrackName(), millis);
            // Listeners get the target position at once, before the seek completes.
            broadcast(new Intent(PKG + "broadcast.POSITION_CHANGED").putExtra(PKG + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is loaded, so getRepeatMode then still reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /*********************** PLAYLIST MANAGERS **********************/
    /** A playlist manager loaded a playlist: a service waiting for it takes it over. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the check inside the runnable compares against the service that was
        // waiting when this was called.
        final AudioService service = waitingService;
        if (service != null && loaded != null) {
            // The manager may call from any thread; the work is posted to the service's
            // main-looper handler, where its state is changed.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The result is dropped when another request has replaced the wait, or when
                    // its id differs from the one asked for; with no id asked for, any playlist is
                    // taken.
                    if (waitingService != service || (service.pendingPlaylistId != null
                            && !service.pendingPlaylistId.equals(loaded.id)))
                        return;
                    // The wait ends even when autoPlay is off, and in that case the loaded
                    // playlist is not kept.
                    waitingService = null;
                    if (service.autoPlay) {
                        service.setPlaylist(loaded);
                        // A pendingIndex of -1 plays the loaded playlist's current track, or its
                        // first.
                        service.playIndex(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager rebuilt a playlist (and saves it next): a service waiting for it asks for
     * the load again, which the manager runs after the save.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = waitingService;
        // Only a matching expansion, while still waiting and with a load intent on record,
        // triggers a reload.
        if (service != null && expanded != null && service.pendingLoadIntent != null
                && (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(expanded.id))) {
            try {
                // waitingService stays set, so the next onPlaylistLoaded is still accepted.
                service.pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /*********************** PLAYBACK **********************/
    /**
     * Plays the TRACK_INDEX of the playlist (the current one without it). The track already
     * playing carries on, a paused one resumes. Without the playlist named by PLAYLIST_ID, the
     * PLAYLIST_LOAD_INTENT is fired and the track plays once the playlist arrives.
     */
    void play(Intent intent) {
        // The intent's player type replaces the stored one; startTrack may set it again from the
        // track's kind.
        playerType = intent.getIntExtra(PKG + "extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PKG + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PKG + "extra.PLAYLIST_LOAD_INTENT");
        // A load is needed only when a load intent was supplied and either no playlist is held or
        // the held one has another id; a null id with a held playlist plays from it directly.
        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            // All state onPlaylistLoaded reads is stored before send, so a callback that arrives
            // before send returns still finds it.
            pendingIndex = index;
            pendingPlaylistId = playlistId;
            pendingLoadIntent = loadIntent;
            autoPlay = true;
            waitingService = this;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // On a cancelled intent the wait ends and the failure is broadcast; the pending
                // fields keep their values.
                waitingService = null;
                broadcastError(e.toString());
            }
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        // A missing or empty playlist does nothing, and nothing is broadcast.
        if (playlist == null || playlist.size() == 0)
            return;
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        // An index the playlist has no item for is ignored, and the current index stays where it
        // was.
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // A request for the track already loaded does not restart it: a playing or preparing track
        // carries on and a paused one resumes, while a stopped one starts over.
        if (item.isSameTrack(currentItem) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        startTrack(item);
    }

    private void playCurrent() {
        // Callers check that a playlist exists before calling this.
        AudioItem item = playlist.getCurrentItem();
        // Playback stops when the playlist yields no current item.
        if (item != null)
            startTrack(item);
        else
            stop();
    }

    private void startTrack(AudioItem item) {
        if (mediaPlayer == null)
            createPlayer();
        // reset returns the player to idle, which setDataSource requires; prepared is cleared
        // along with it.
        mediaPlayer.reset();
        prepared = false;
        currentItem = item;
        // Both getters return playerType here, so this changes the value only where a subclass
        // overrides them.
        playerType = item.isAsset() ? getLocalType() : getRemoteType();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder music and uri a.mp3 open the asset music/a.mp3; with no folder
                // the uri itself is the asset path.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own copy of the descriptor once setDataSource returns, so
                // it is closed here.
                fd.close();
            } else {
                // Remote addresses are passed as strings, and MediaPlayer fetches them itself
                // while preparing.
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.audio_error_playing, getTrackName()));
            return;
        }
        // The now-playing text and the broadcasts go out before preparation, so screens show the
        // new track while it loads.
        nowPlayingText = getTrackName();
        onSourceChanged(item.uri);
        broadcast(new Intent(PKG + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PKG + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Focus is requested before preparing; preparation goes ahead whatever the answer.
        requestAudioFocus();
        // Preparing must be set before prepareAsync, because onPrepared starts playback only in
        // that state.
        setPlaybackState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        // setAudioAttributes exists from API 21; older versions get the music stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        else
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set even when the track is not started, so a later resume can start
                // it at once.
                prepared = true;
                // A pause while preparing keeps it from starting.
                if (playbackState == PlaybackState.Preparing) {
                    mp.start();
                    onPlaybackStarted();
                    // The service's own onPrepared runs after start and sets the Playing state and
                    // the notification.
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The hook runs before moveOn changes the current track.
                onPlaybackCompleted();
                moveOn();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                stop();
                broadcastError(getString(R.string.audio_error_playing, getTrackName()));
                return true;
            }
        });
        player = new PlaybackControl() {
            @Override
            public boolean supportsAction(Action action) {
                // For a live stream every action is refused, and otherwise every action is
                // allowed; the action argument is not examined.
                return !isStreaming();
            }

            @Override
            public void seekTo(int millis) {
                mediaPlayer.seekTo(millis);
            }
        };
    }

    /** The track ended: the next one by the playlist's order and repeat mode, or stop. */
    private void moveOn() {
        if (playlist == null) {
            stop();
            return;
        }
        // AUTOMATIC applies the playlist's order and repeat mode; when nothing follows,
        // playCurrent stops.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        playCurrent();
    }

    /** Prepared and started (by the listener above): now playing. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackName());
        showNotification();
    }

    private void resume() {
        // Focus is requested again because stop or a focus loss may have released it.
        requestAudioFocus();
        if (prepared) {
            mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
            onPlaybackStarted();
            showNotification();
        } else {
            // An unprepared track is set back to Preparing, so onPrepared starts it once
            // preparation ends.
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /** Pauses playback; force also holds a track that is still preparing. */
    void pause(boolean force) {
        // A plain pause affects only audio that is playing; force also holds a preparing track,
        // which onPrepared then does not start.
        if (playbackState == PlaybackState.Playing || (force && playbackState == PlaybackState.Preparing)) {
            if (playbackState == PlaybackState.Playing) {
                mediaPlayer.pause();
                // The position is reported only when audio was actually playing.
                onProgress(getTrackName(), mediaPlayer.getCurrentPosition());
            }
            setPlaybackState(PlaybackState.Paused);
            // Leaves the foreground and removes the ongoing notification while paused.
            stopForeground(true);
            onPlaybackPaused();
        }
    }

    void stop() {
        // The player is reset, not released, so it is reused; currentItem stays, and a later
        // playIndex of the same item starts it over because the state is Stopped.
        if (mediaPlayer != null)
            mediaPlayer.reset();
        prepared = false;
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    /** Skips the rest of the track, as if it had ended. */
    void skip() {
        // Ignored when stopped; otherwise it takes the same completion path as a track that ended.
        if (playbackState != PlaybackState.Stopped) {
            onPlaybackCompleted();
            moveOn();
        }
    }

    /** Back to the start of the track. */
    void rewind() {
        // Goes through seekTo, so it does nothing for streams or before preparation.
        seekTo(0);
    }

    /** Plays the intent's data address on its own. */
    void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null)
            return;
        String title = intent.getStringExtra(PKG + "extra.TITLE");
        ArrayList<AudioItem> items = new ArrayList<>();
        // Without a TITLE, the address serves as the title.
        items.add(new AudioItem(uri.toString(), title != null ? title : uri.toString(), "", AudioItem.Type.URL));
        // Replaces whatever playlist was loaded.
        playlist = new Playlist(uri.toString(), title, items);
        playIndex(0);
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(false);
    }

    void playIfPaused(Intent intent) {
        // Acts only from Paused; play then resumes the same track or starts the intent's track.
        if (isPaused())
            play(intent);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The state is stored on the playlist as well, when there is one.
        if (playlist != null)
            playlist.state = state;
        // Broadcast on every call, even when the state did not change.
        broadcast(new Intent(PKG + "broadcast.STATE_CHANGED")
                .putExtra(PKG + "extra.STATE", state.name())
                .putExtra(PKG + "extra.PLAYER_TYPE", playerType));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    String getTrackName() {
        if (currentItem == null)
            return "";
        // A null or empty title shows the address instead.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    /** The ongoing notification; a tap reopens the playlist's screen. */
    void showNotification() {
        // Channels exist from API 26; creating an existing channel again does not duplicate it, so
        // this runs on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // Without a screen class, the notification has no tap action.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and no flags, an existing PendingIntent for the same screen is
            // reused as it is.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Called on every start and resume, and puts the service in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PKG + "broadcast.ERROR").putExtra(PKG + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // The default category is added so that receivers whose filters list it still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /*********************** HOOKS **********************/
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * progress is in milliseconds, taken from seekTo or from the position at pause.
     */
    protected void onProgress(String sourceName, long progress) {
    }

    protected void onSourceChanged(String sourceName) {
    }

    /**** AUDIO FOCUS *****/
    AudioAttributes getAudioAttributes() {
        // The player and the focus request share these attributes, so both describe the same kind
        // of use.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        // Asks for full focus and sends changes to focusListener.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestAudioFocus() {
        // Requested only when not already held; a refusal leaves the state Released, so the next
        // call tries again.
        if (focusState != FocusState.Held && focusListener != null) {
            // AudioFocusRequest exists from API 26; older versions use the stream form.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(buildAudioFocusRequest())
                    : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted)
                focusState = FocusState.Held;
        }
    }

    void releaseAudioFocus() {
        // Released only when held; a failed abandon keeps the state Held.
        if (focusState == FocusState.Held && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(buildAudioFocusRequest())
                    : focusListener.abandonFocus();
            if (abandoned)
                focusState = FocusState.Released;
        }
    }

    /** Wraps the AudioManager focus calls; losing the focus pauses playback. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            // Any result other than GRANTED counts as refused.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int stream) {
            return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss drops the held state; after a transient loss no new request is
            // made on resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                focusState = FocusState.Released;
            // Every loss has a negative code and pauses with force, even a track still preparing;
            // regaining focus does not resume playback.
            if (focusChange < 0)
                pause(true);
        }
    }
}
